/*
 * Splits a basic network's nodes into internal and external id sets and derives link
 * classifications from them on each call. Boundary links are found through the links of the
 * external nodes, and internal links are all remaining links. Incoming or outgoing status comes
 * from the link's direction and which end is internal. Nothing is cached, so every count method
 * rebuilds its full id array. The copy constructor from another subnetwork shares both sets, while
 * clone gives the copy its own sets.
 */
package oracle.spatial.network.lod;

import java.util.ArrayList;

import oracle.spatial.util.Logger;

class LogicalSubNetworkImpl extends LogicalBasicNetworkImpl
  implements LogicalSubNetwork {
  private static final Logger logger =
    Logger.getLogger(LogicalSubNetworkImpl.class.getName());

  private static final int DIRECTION_IN = 1;
  private static final int DIRECTION_OUT = 2;

  private LongHashSet internalNodes;
  private LongHashSet externalNodes;

  /**
   * Default capacities of 10+2 nodes and 30+5 links give the base network room for 12 nodes and 35
   * links.
   */
  protected LogicalSubNetworkImpl(String subNetworkName, int level) {
    this(subNetworkName, level, 10, 2, 30, 5);
  }
  protected LogicalSubNetworkImpl(String subNetworkName, int level,
                               int internalNodeCapacity,
                               int externalNodeCapacity,
                               int internalLinkCapacity,
                               int externalLinkCapacity) {
    super(subNetworkName, level, internalNodeCapacity + externalNodeCapacity,
        internalLinkCapacity + externalLinkCapacity);
    internalNodes = new LongHashSet(internalNodeCapacity);
    externalNodes = new LongHashSet(externalNodeCapacity);
  }

  /** Constructs a new LOD subnetwork from the input LOD basic network.
  * All nodes of the input network become internal nodes.
  *
  * @param logicalBasicNetwork LOD basic network to be copied
  */
  protected LogicalSubNetworkImpl(LogicalBasicNetworkImpl logicalBasicNetwork) {
    super(logicalBasicNetwork);
    internalNodes = new LongHashSet(logicalBasicNetwork.getNumberOfNodes());
    long[] nodeIds = logicalBasicNetwork.getNodeIds();
    for (int i = 0; i < nodeIds.length; i++) {
      internalNodes.add(nodeIds[i]);
    }
    externalNodes = new LongHashSet(0);
  }

  /** Constructs a new subnetwork from the input subnetwork. The internal
  * and external node sets are shared with the input subnetwork.
  *
  * @param logicalSubNetwork Subnetwork to be copied
  */
  protected LogicalSubNetworkImpl(LogicalSubNetworkImpl logicalSubNetwork) {
    super(logicalSubNetwork);
    internalNodes = logicalSubNetwork.internalNodes;
    externalNodes = logicalSubNetwork.externalNodes;
  }

  public int getNumberOfInternalNodes() {
    return internalNodes.size();
  }

  public int getNumberOfExternalNodes() {
    return externalNodes.size();
  }

  public long[] getInternalNodeIds() {
    return internalNodes.toArray();
  }

  /**
   * The ids are collected from the internal neighbors of external nodes, each listed once.
   */
  public long[] getInternalBoundaryNodeIds() {
    long[] externalNodeIds = getExternalNodeIds();
    ArrayList boundaryNodeIdList = new ArrayList();
    LongHashSet boundaryNodeIdSet = new LongHashSet();
    for (int i = 0; i < externalNodeIds.length; i++) {
      LogicalNetNode externalNode = getNode(externalNodeIds[i]);
      // Uses the adjacent nodes that getAdjacentNodeIds(false) returns, keeping only internal
      // nodes not already listed.
      long[] adjacentNodeIds = externalNode.getAdjacentNodeIds(false);
      for (int j = 0; j < adjacentNodeIds.length; j++) {
        if (isInternalNode(adjacentNodeIds[j]) &&
            !boundaryNodeIdSet.contains(adjacentNodeIds[j])) {
          boundaryNodeIdSet.add(adjacentNodeIds[j]);
          boundaryNodeIdList.add(adjacentNodeIds[j]);
        }
      }
    }
    long[] boundaryNodeIds = new long[boundaryNodeIdList.size()];
    for (int i = 0; i < boundaryNodeIds.length; i++) {
      boundaryNodeIds[i] = ((Long) boundaryNodeIdList.get(i)).longValue();
    }
    return boundaryNodeIds;
  }

  /**
   * The local array hides the internalNodes field; the set is read through this.internalNodes.
   */
  public long[] getInternalNonBoundaryNodeIds() {
    long[] internalBoundaryNodeIds = getInternalBoundaryNodeIds();
    LongHashSet internalBoundaryNodeIdSet = new LongHashSet();
    for (int i = 0; i < internalBoundaryNodeIds.length; i++) {
      internalBoundaryNodeIdSet.add(internalBoundaryNodeIds[i]);
    }
    ArrayList nonBoundaryNodeIdList = new ArrayList();
    long[] internalNodes = this.internalNodes.toArray();
    for (int i = 0; i < internalNodes.length; i++) {
      long nodeId = internalNodes[i];
      if (!internalBoundaryNodeIdSet.contains(nodeId)) {
        nonBoundaryNodeIdList.add(nodeId);
      }
    }
    long[] nonboundaryNodeIds = new long[nonBoundaryNodeIdList.size()];
    for (int i = 0; i < nonboundaryNodeIds.length; i++) {
      nonboundaryNodeIds[i] = ((Long) nonBoundaryNodeIdList.get(i)).longValue();
    }
    return nonboundaryNodeIds;
  }

  public long[] getExternalNodeIds() {
    return externalNodes.toArray();
  }

  public boolean isInternalNode(long nodeId) {
    return internalNodes.contains(nodeId);
  }

  /**
   * A link is internal only when both of its end nodes are in the internal set.
   */
  public boolean isInternalLink(long linkId) {
    LogicalNetLink link = getLink(linkId);
    long startNodeId = link.getStartNode().getId();
    long endNodeId = link.getEndNode().getId();
    return isInternalNode(startNodeId) && isInternalNode(endNodeId);
  }
  public boolean isIncomingLink(long linkId) {
    return isBoundaryLink(linkId, DIRECTION_IN);
  }
  public boolean isOutgoingLink(long linkId) {
    return isBoundaryLink(linkId, DIRECTION_OUT);
  }
  /**
   * A link with both ends internal is never a boundary link. A bidirected link with an external
   * end counts as both incoming and outgoing. A directed link is incoming when its end node is
   * internal, and outgoing when its start node is internal. For example, a directed link from an
   * external node to an internal node is incoming only.
   */
  private boolean isBoundaryLink(long linkId, int direction) {
    LogicalNetLink link = getLink(linkId);
    long startNodeId = link.getStartNode().getId();
    long endNodeId = link.getEndNode().getId();
    if (isInternalNode(startNodeId) && isInternalNode(endNodeId)) {
      return false;
    }
    if (link.isBidirected()) {
      return true;
    }

    // directed links
    if ((direction == DIRECTION_IN && isInternalNode(endNodeId)) ||
        (direction == DIRECTION_OUT && isInternalNode(startNodeId))) {
      return true;
    }
    return false;
  }
  /**
   * Uses OrderedLongSet to deduplicate boundary ids and to collect the ids of links that are not
   * boundary links.
   */
  public long[] getInternalLinkIds() {
    long[] boundaryLinkIds = getBoundaryLinkIds();
    LogicalNetLink[] links = getLinks();
    OrderedLongSet internalLinkIdSet = new OrderedLongSet();
    OrderedLongSet boundaryLinkIdSet = new OrderedLongSet();
    for (int i = 0; i < boundaryLinkIds.length; i++) {
      boundaryLinkIdSet.add(boundaryLinkIds[i]);
    }
    for (int i = 0; i < links.length; i++) {
      long linkId = links[i].getId();
      if (!boundaryLinkIdSet.contains(linkId)) {
        internalLinkIdSet.add(linkId);
      }
    }
    long[] internalLinkIds = internalLinkIdSet.toArray();
    return internalLinkIds;
  }
  /**
   * Ids are not deduplicated: a link is added once for each external node whose incident links
   * include it.
   */
  public long[] getBoundaryLinkIds() {
    long[] externalNodeIds = getExternalNodeIds();
    ArrayList boundaryLinkIdList = new ArrayList();
    for (int i = 0; i < externalNodeIds.length; i++) {
      LogicalNetNode externalNode = getNode(externalNodeIds[i]);
      LogicalNetLink[] connectedLinks = externalNode.getIncidentLinks(false);
      for (int j = 0; j < connectedLinks.length; j++) {
        LogicalNetLink connectedLink = connectedLinks[j];
        boundaryLinkIdList.add(connectedLink.getId());
      }
    }
    long[] boundaryLinkIds = new long[boundaryLinkIdList.size()];
    for (int i = 0; i < boundaryLinkIds.length; i++) {
      boundaryLinkIds[i] = ((Long) boundaryLinkIdList.get(i)).longValue();
    }
    return boundaryLinkIds;
  }
  public long[] getIncomingLinkIds() {
    return getBoundaryLinkIds(DIRECTION_IN);
  }
  public long[] getOutgoingLinkIds() {
    return getBoundaryLinkIds(DIRECTION_OUT);
  }
  /**
   * A direction other than DIRECTION_IN or DIRECTION_OUT matches no case, so connectedLinks stays
   * null and the result is an empty array.
   */
  private long[] getBoundaryLinkIds(int direction) {
    long[] externalNodeIds = getExternalNodeIds();
    ArrayList boundaryLinkIdList = new ArrayList();

    for (int i = 0; i < externalNodeIds.length; i++) {
      LogicalNetNode externalNode = getNode(externalNodeIds[i]);
      LogicalNetLink[] connectedLinks = null;
      // Links leaving an external node enter the subnetwork, and vice versa
      switch(direction) {
        case DIRECTION_IN:
          connectedLinks = externalNode.getOutLinks(false);
          break;
        case DIRECTION_OUT:
          connectedLinks = externalNode.getInLinks(false);
      }
      if (connectedLinks != null) {
        for (int j = 0; j < connectedLinks.length; j++) {
          LogicalNetLink connectedLink = connectedLinks[j];
          boundaryLinkIdList.add(connectedLink.getId());
        }
      }
    }
    long[] boundaryLinkIds = new long[boundaryLinkIdList.size()];
    for (int i = 0; i < boundaryLinkIds.length; i++) {
      boundaryLinkIds[i] = ((Long) boundaryLinkIdList.get(i)).longValue();
    }
    return boundaryLinkIds;
  }

  public int getNumberOfInternalLinks() {
    return getInternalLinkIds().length;
  }

  public int getNumberOfBoundaryLinks() {
    return getBoundaryLinkIds().length;
  }

  public int getNumberOfIncomingLinks() {
    return getIncomingLinkIds().length;
  }

  public int getNumberOfOutgoingLinks() {
    return getOutgoingLinkIds().length;
  }

  /**
   * Each call adds the id to exactly one of the two sets, chosen by isInternal.
   */
  public void addNode(LogicalNetNode lodNode, boolean isInternal) {
    // This method does not add the links.
    super.addNode(lodNode);
    if (isInternal) {
      internalNodes.add(lodNode.getId());
    } else {
      externalNodes.add(lodNode.getId());
    }
  }

  protected LongHashSet getInternalNodes() {
    return internalNodes;
  }

  /**
   * The id is removed from both sets, so the caller does not need to know which set held it.
   */
  public void removeNode(long node) {
    super.removeNode(node);
    internalNodes.remove(node);
    externalNodes.remove(node);
  }

  /**
   * The basic-network constructor fills internalNodes with every node id; that set is then
   * replaced by copies of this object's two sets, so the clone keeps the internal and external
   * split.
   */
  public Object clone() throws CloneNotSupportedException {
    LogicalBasicNetworkImpl logicalBasicNetworkImpl =
      (LogicalBasicNetworkImpl) super.clone();
    LogicalSubNetworkImpl logicalSubNetwork =
      new LogicalSubNetworkImpl(logicalBasicNetworkImpl);
    logicalSubNetwork.internalNodes = (LongHashSet) internalNodes.clone();
    logicalSubNetwork.externalNodes = (LongHashSet) externalNodes.clone();
    return logicalSubNetwork;
  }
}
