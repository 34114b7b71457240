package oracle.spatial.network.lod;

/**
 * This interface represents a partition of a LOD network at one link level: the nodes of the
 * partition are internal, the nodes of other partitions that its boundary links reach are
 * external.
 */
public interface LogicalPartition extends LogicalSubNetwork {

  /**
  * @return The id of this partition
  */
  public int getPartitionId();

  /**
  * @param nodeId Node identifier
  * @return The id of the partition the node belongs to; -1 if the node is not in this partition
  */
  public int getNodePartitionId(long nodeId);

  /**
  * @param linkId Link identifier
  * @return The partition ids of the start node and of the end node of the link
  * @exception LinkNotFoundException if the link is not in this partition
  */
  public int[] getLinkPartitionIds(long linkId) throws LinkNotFoundException;

  /**
  * Adds a node to this partition; the node is internal if it belongs to this partition and
  * external otherwise.
  * <p>
  * <b>Note:</b> This method does not add the links of the node.
  *
  * @param node Node to be added
  * @param partitionId The id of the partition the node belongs to
  */
  public void addNode(LogicalNetNode node, int partitionId);

  /**
  * Applies the node and link changes of the given update to this partition.
  *
  * @param partitionUpdate The changes; null changes nothing
  */
  public void update(PartitionUpdate partitionUpdate);

}
