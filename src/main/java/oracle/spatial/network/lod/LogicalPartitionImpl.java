package oracle.spatial.network.lod;

/**
 * A subnetwork holding one partition: its nodes are internal, the nodes of other partitions at the
 * far end of its boundary links are external.
 */
public class LogicalPartitionImpl extends LogicalSubNetworkImpl
  implements LogicalPartition {

  private int partitionId;

  protected LogicalPartitionImpl(String networkName, int partitionId, int linkLevel) {
    super(networkName, linkLevel);
    this.partitionId = partitionId;
  }

  protected LogicalPartitionImpl(String networkName, int partitionId, int linkLevel,
                                 int numberOfInternalNodes, int numberOfExternalNodes,
                                 int numberOfInternalLinks, int numberOfBoundaryLinks) {
    // The numbers only size the node and link maps.
    super(networkName, linkLevel, numberOfInternalNodes, numberOfExternalNodes,
          numberOfInternalLinks, numberOfBoundaryLinks);
    this.partitionId = partitionId;
  }

  /**
   * The copy shares the nodes, links and node sets of the given partition.
   */
  protected LogicalPartitionImpl(LogicalPartitionImpl logicalPartition) {
    super(logicalPartition);
    this.partitionId = logicalPartition.partitionId;
  }

  /**
   * Wraps a subnetwork as the partition with the given id, sharing its nodes, links and node sets.
   */
  protected LogicalPartitionImpl(LogicalSubNetworkImpl logicalSubNetwork, int partitionId) {
    super(logicalSubNetwork);
    this.partitionId = partitionId;
  }

  public int getPartitionId() {
    return partitionId;
  }

  /**
   * Internal nodes belong to this partition; an external node carries the id of its own.
   */
  public int getNodePartitionId(long nodeId) {
    // An internal node is answered with this partition's id, whatever id the node itself carries.
    if (isInternalNode(nodeId)) {
      return partitionId;
    }
    LogicalNetNode node = getNode(nodeId);
    // A node this partition does not hold gives -1.
    return node == null ? -1 : node.getPartitionId();
  }

  public int[] getLinkPartitionIds(long linkId) throws LinkNotFoundException {
    LogicalNetLink link = getLink(linkId);
    if (link == null) {
      throw new LinkNotFoundException("Link " + linkId + " is not in partition " + partitionId);
    }
    // Either entry is -1 when that end node is not held here.
    return new int[] { getNodePartitionId(link.getStartNodeId()),
                       getNodePartitionId(link.getEndNodeId()) };
  }

  public void addNode(LogicalNetNode node, int partitionId) {
    // The node is internal exactly when the given id equals this partition's id.
    addNode(node, partitionId == this.partitionId);
  }

  /**
   * Deleted links and nodes are removed first. An updated node replaces the node with its id and
   * takes over that node's links; an updated link replaces the link with its id, and is left out
   * when one of its end nodes is not in this partition.
   */
  public void update(PartitionUpdate partitionUpdate) {
    // NetworkCache passes null for a partition that the network update does not touch.
    if (partitionUpdate == null) {
      return;
    }

    // Deletions go first, so an id that is both deleted and updated ends up with the updated
    // content.
    long[] linkIds = partitionUpdate.getDeletedLinkIds();
    for (int i = 0; i < linkIds.length; i++) {
      removeLink(linkIds[i]);
    }
    long[] nodeIds = partitionUpdate.getDeletedNodeIds();
    for (int i = 0; i < nodeIds.length; i++) {
      removeNode(nodeIds[i]);
    }

    LogicalNode[] nodes = partitionUpdate.getUpdatedNodes();
    for (int i = 0; i < nodes.length; i++) {
      LogicalNode node = nodes[i];
      long nodeId = node.getId();
      int nodePartitionId = partitionUpdate.getNodePartitionId(nodeId);
      LogicalNetLink[] links = null;
      LogicalNetNode oldNode = getNode(nodeId);
      if (oldNode != null) {
        // The old node's incident links are removed before the node and re-added after the new
        // node is in. Afterwards they point at the new node object, not the replaced one.
        links = oldNode.getIncidentLinks(true);
        for (int j = 0; j < links.length; j++) {
          removeLink(links[j].getId());
        }
        removeNode(nodeId);
      }
      // The node is rebuilt at this partition's link level, with the partition id the update gives
      // for it.
      LogicalNetNode netNode =
        new LogicalNetNodeImpl(nodeId, nodePartitionId, getLinkLevel(), node.getCost(),
                               node.isActive(), node.getMaxLinkLevel(), 0, 0,
                               node.getCategorizedUserData());
      addNode(netNode, nodePartitionId);
      if (links != null) {
        for (int j = 0; j < links.length; j++) {
          LogicalNetLink link = links[j];
          // Both checks run, so a link from the node back to itself gets both ends replaced.
          if (link.getStartNodeId() == nodeId) {
            link.setStartNode(netNode);
          }
          if (link.getEndNodeId() == nodeId) {
            link.setEndNode(netNode);
          }
          addLink(link);
        }
      }
    }

    LogicalLink[] links = partitionUpdate.getUpdatedLinks();
    for (int i = 0; i < links.length; i++) {
      // Removing first turns the update into a replacement. When toLogicalNetLink returns null,
      // the link is simply gone.
      removeLink(links[i].getId());
      LogicalNetLink netLink = links[i].toLogicalNetLink(this);
      if (netLink != null) {
        addLink(netLink);
      }
    }
  }

  /**
   * Nodes and links are cloned; the clone is wired to its own nodes.
   */
  public Object clone() throws CloneNotSupportedException {
    // The subnetwork clone is wrapped, keeping this partition's id.
    LogicalSubNetworkImpl logicalSubNetwork = (LogicalSubNetworkImpl) super.clone();
    return new LogicalPartitionImpl(logicalSubNetwork, partitionId);
  }
}
