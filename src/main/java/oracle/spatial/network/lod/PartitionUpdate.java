package oracle.spatial.network.lod;

import java.util.Iterator;

/**
 * Contains partition updates: the deletion and additions of nodes
 * and links resulting from analysis.
 */
public class PartitionUpdate
{
  
  /**
   * An ID is never both updated and deleted: an update lifts a deletion, and a deletion drops a
   * pending update. nodePartitionIds is not cleared on deletion.
   */
  private int partitionId;
  private LongHashMap<LogicalNode> updatedNodes = new LongHashMap<LogicalNode>();
  private LongHashSet deletedNodes = new LongHashSet();
  private LongHashMap<LogicalLink> updatedLinks = new LongHashMap<LogicalLink>();
  private LongHashSet deletedLinks = new LongHashSet();
  private LongHashMap<Integer> nodePartitionIds = new LongHashMap<Integer>();
  

  /**
   * Creates a PartitionUpdate for the specified partition ID.
   * @param partitionId the partition ID.
   */
  public PartitionUpdate(int partitionId)
  {
    this.partitionId = partitionId;
  }
  
  /**
   * Gets the partition ID
   * @return the partition ID.
   */
  public int getPartitionId()
  {
    return partitionId;
  }
  
  /**
   * Updates a node. If the node is deleted by this update, its deleted
   * status is removed.
   * @param node the node to update.
   * @param partitionId the Partition ID that the node resides.
   */
  public void updateNode(LogicalNode node, int partitionId)
  {
    if (deletedNodes.contains(node.getId()))
    {
    }
    // Removing an absent ID changes nothing, so any earlier deletion is lifted. A repeated update
    // replaces both the node and its partition ID.
    deletedNodes.remove(node.getId());
    updatedNodes.put(node.getId(), node);
    nodePartitionIds.put(node.getId(), partitionId);
  }
  
  /**
   * Deletes a node.
   * @param nodeId the ID of the node to delete.
   */
  public void deleteNode(long nodeId)
  {
    if (updatedNodes.containsKey(nodeId))
    {
      updatedNodes.remove(nodeId);
    }
    // The node's partition ID entry is kept, so getNodePartitionId can still return it after
    // deletion.
    deletedNodes.add(nodeId);
  }
  
  /**
   * Updates a link. If the link is deleted by this update, its deleted
   * status is removed. 
   * @param link the link to update.
   */
  public void updateLink(LogicalLink link)
  {
    if (deletedLinks.contains(link.getId()))
    {
      deletedLinks.remove(link.getId());
    }
    updatedLinks.put(link.getId(), link);
  }
  
 /**
  * Deletes a link.
  * @param linkId the link ID.
  */ 
  public void deleteLink(long linkId)
  {
    if (updatedLinks.containsKey(linkId))
    {
      updatedLinks.remove(linkId);
    }
    deletedLinks.add(linkId);
  }
  
  /**
   * Gets the updated nodes.
   * @return the updated nodes.
   */
  public LogicalNode[] getUpdatedNodes()
  {
   // The array order follows the map's valuesIterator. An empty update gives a zero-length array.
   LogicalNode[] nodes = new LogicalNode[updatedNodes.size()];
   int idx = 0;
   Iterator<LogicalNode> iter = updatedNodes.valuesIterator();
   while(iter.hasNext())
   {
     nodes[idx++] = iter.next();
   }
   return nodes;
  }
  
  /**
   * Gets the IDs of the deleted nodes.
   * @return the IDs of the deleted nodes.
   */
  public long[] getDeletedNodeIds()
  {
    return deletedNodes.toArray();
  }
  
  /**
   * Gets the updated links.
   * @return the updated links.
   */
  public LogicalLink[] getUpdatedLinks()
  {
   LogicalLink[] links = new LogicalLink[updatedLinks.size()];
   int idx = 0;
   Iterator<LogicalLink> iter = updatedLinks.valuesIterator();
   while(iter.hasNext())
   {
     links[idx++] = iter.next();
   }
   return links;
  }
  
  /**
   * Gets the IDs of deleted links.
   * @return the IDs of deleted links.
   */
  public long[] getDeletedLinkIds()
  {
    return deletedLinks.toArray();
  }

  /**
   * Gets the partition ID for the specified node, or -1
   * if this node is not updated.
   * @param nodeId the ID of the node.
   * @return the partition ID.
   */
  public int getNodePartitionId(long nodeId)
  {
    // Returns -1 only for IDs never passed to updateNode. An ID updated and then deleted keeps its
    // last partition ID.
    int partitionId = -1;
    if (nodePartitionIds.containsKey(nodeId))
    {
      partitionId = nodePartitionIds.get(nodeId);
    }
    return partitionId;
  }
  
  /**
   * Gets a node from this PartitionUpdate by ID.
   * @param nodeId the ID of the node.
   * @return the node, or null if not found.
   */
  public LogicalNode getNode(long nodeId)
  {
    return updatedNodes.get(nodeId);
  }
  
  /**
   * Gets a link from this PartitionUpdate by ID.
   * @param linkId the ID of the link.
   * @return the link, or null if not found.
   */
  public LogicalLink getLink(long linkId)
  {
    return updatedLinks.get(linkId);
  }
  
 
  /**
   * Determines if a link has been deleted.
   * @param linkId the ID of the link.
   * @return true if deleted, otherwise false.
   */
  public boolean isLinkDeleted(long linkId)
  {
    return deletedLinks.contains(linkId);
  }
  
  /**
   * Determines if a node has been deleted.
   * @param nodeId the ID of the node.
   * @return true if deleted, otherwise false.
   */
  public boolean isNodeDeleted(long nodeId)
  {
    return deletedNodes.contains(nodeId);
  }
  
  /**
   * Combines specified PartitionUpdate with this PartitionUpdate
   * (this PartitionUpdate's state is changed)
   * @param partitionUpdate the partition update to combine into
   * this one.
   */
  public PartitionUpdate combine(PartitionUpdate partitionUpdate)
  {
    // The argument's changes are applied through the same methods, so its deletions override
    // updates held here and its updates lift deletions held here. The argument itself is not
    // modified.
    Iterator<LogicalNode> nodeIter = partitionUpdate.updatedNodes.valuesIterator();
    while(nodeIter.hasNext())
    {
        LogicalNode node = nodeIter.next();
        // The partition ID is taken from the argument's map, not from this object's map.
        updateNode(node, partitionUpdate.getNodePartitionId(node.getId()));
    }
    long[] deletedNodeIds = partitionUpdate.deletedNodes.toArray();
    for (int i = 0; i < deletedNodeIds.length; i++)
    {
      deleteNode(deletedNodeIds[i]);
    }

    
    // combine updated links and deleted links
    Iterator<LogicalLink> linkIter = partitionUpdate.updatedLinks.valuesIterator();
    while(linkIter.hasNext())
    {
      LogicalLink link = linkIter.next();
      updateLink(link);
    }
    
    long[] deletedLinkIds = partitionUpdate.deletedLinks.toArray();
    for (int i = 0; i < deletedLinkIds.length; i++){
      deleteLink(deletedLinkIds[i]);
    }

    return this;
  }
  
  /**
   * Clones this PartitionUpdate.
   * @return a clone of this PartitionUpdate.
   */
  public Object clone()
  {
    // Each collection is cloned instead of being shared with the new instance.
    PartitionUpdate partitionUpdate = new PartitionUpdate(partitionId);
    partitionUpdate.updatedNodes = (LongHashMap<LogicalNode>)updatedNodes.clone();
    partitionUpdate.deletedNodes = (LongHashSet)deletedNodes.clone();
    partitionUpdate.updatedLinks = (LongHashMap<LogicalLink>)updatedLinks.clone();
    partitionUpdate.deletedLinks = (LongHashSet)deletedLinks.clone();
    partitionUpdate.nodePartitionIds = (LongHashMap<Integer>)nodePartitionIds.clone();
    return partitionUpdate;
  }
}
