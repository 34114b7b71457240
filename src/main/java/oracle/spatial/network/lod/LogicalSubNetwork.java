package oracle.spatial.network.lod;

/**
* This interface represents a LOD logical network that governs the
* hierarchical structure.
*/
public interface LogicalSubNetwork extends LogicalBasicNetwork {

  // Node Related


  /**
  * @return Total number of nodes of internal type in this network
  */
  public int getNumberOfInternalNodes();

  /**
  * @return Total number of nodes of external type in this network
  */
  public int getNumberOfExternalNodes();

  /**
  * @return Array of LOD Network internal node identifiers
  */
  public long[] getInternalNodeIds();

  /**
  * This method returns the (currently) internal nodes that are adjacent to
  * at least one external node.
  *
  * @return Array of LOD Network internal node identifiers that are
  *                     adjacent to at least one external node
  */
  public long[] getInternalBoundaryNodeIds();

  /**
  * @return Array of LOD Network internal node identifiers that are
  *                     not internal boundary nodes
  */
  public long[] getInternalNonBoundaryNodeIds();

  /**
  * @return Array of LOD Network external node identifiers
  */
  public long[] getExternalNodeIds();

  /**
  * Indicates whether a node with the specified identifier is internal
  *
  * @param nodeId Node identifier
  * @return true if the node is internal; false otherwise
  */
  public boolean isInternalNode(long nodeId);

  // Link Related

  /**
  * Indicates whether a link with the specified identifier is internal (no
  * boundary link)
  *
  * @param linkId Link identifier
  * @return True if the link is internal; false otherwise
  */
  public boolean isInternalLink(long linkId);

  /**
  * Indicates whether a link with the specified identifier
  * is incoming (boundary link adjacent to at least one external node)
  *
  * @param linkId Link identifier
  * @return True if the link is an incoming link
  */
  public boolean isIncomingLink(long linkId);

  /**
  * Indicates whether a link with the specified identifier is outgoing
  * (boundary link adjacent to at least one external node)
  *
  * @param linkId Link identifier
  * @return True if the link is an outgoing link
  */
  public boolean isOutgoingLink(long linkId);

  /**
  * @return IDs of internal links
  */
  public long[] getInternalLinkIds();

  /**
  * @return Boundary link identifiers
  */
  public long[] getBoundaryLinkIds();

  /**
  * @return Link IDs for the incoming links
  */
  public long[] getIncomingLinkIds();

  /**
  * @return Link IDs for the outgoing links
  */
  public long[] getOutgoingLinkIds();

  /**
  * @return Number of internal links in the network
  */
  public int getNumberOfInternalLinks();

  /**
  * @return Total number of boundary links
  */
  public int getNumberOfBoundaryLinks();

  /**
  * @return Total number of incoming links
  */
  public int getNumberOfIncomingLinks();

  /**
  * @return Total number of outgoing links
  */
  public int getNumberOfOutgoingLinks();


  // Basic Graph Management



  /**
  * Adds a node to this subnetwork as an internal or external node.
  * <p>
  * <b>Note:</b> This method does not add the links of this subnetwork.
  *
  * @param lodNode Node to be added
  * @param isInternal          true for an internal node, false for an external node
  */
  public void addNode(LogicalNetNode lodNode, boolean isInternal);

}
