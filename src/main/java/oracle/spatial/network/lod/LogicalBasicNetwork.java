package oracle.spatial.network.lod;

/**
 * This interface represents a logical network at a given link level.
 */
public interface LogicalBasicNetwork extends Cloneable {

  /** Get the name corresponding to the logical network
   * @return the name of the logical network
   */
  public String getName();
 
  /** Get the link level  corresponding to the logical network
   * @return the link level of the logical network
   */
  public int getLinkLevel();
  
  /** Add a link to the logical network
   * @param link the link object to be added
   */
  public void addLink(LogicalNetLink link);
  
  /** Add a node to the logical network
   * @param node the node object to be added
   */
  public void addNode(LogicalNetNode node);
  
  /** Returns the number of nodes in the logical network
   * @return the number of nodes 
   */  
  public int getNumberOfNodes();
  
  /** Returns the number of links in the logical network
   * @return the number of links 
   */  
  public int getNumberOfLinks();
  
  /** Returns all the nodes in the logical network
   * @return an array of nodes
   */  
  public LogicalNetNode[] getNodes();
  
  /** Returns all the links in the logical network
   * @return an array of links
   */  
  public LogicalNetLink[] getLinks();
  
  /**
   * Returns a node inside the logical network
   * @param id the node id
   * @return the node with the given id if found
   */
  public LogicalNetNode getNode(long id);
  
  /**
   * Returns a link inside the logical network
   * @param id the link id
   * @return the link with the given id if found
   */
  public LogicalNetLink getLink(long id);
  
  /**
   * Returns node ids within the logical network
   * @return the list of node ids
   */
  public long[] getNodeIds();
  
  /**
   * Returns link ids within the logical network
   * @return the list of link ids
   */
  public long[] getLinkIds();
  
  /** 
   * Indicates whether any user data is loaded for the network partition
   */
  public boolean isUserDataLoaded();
  
  /**
   * Sets whether any user data is loaded for the network partition
   */
  public void setIsUserDataLoaded(boolean b);
  
  /**
   * Returns ids of user data categories for the network partition.
   * @return user data categories as an int array
   */
  public int[] getUserDataCategories();
 
  /**
   * Add the id of a user data category to the logical network.
   * @param udc user data category
   */
  public void addUserDataCategory(int udc);
  
  /**
   * Return if the user data for a category is loaded or not.
   * @param udc user data category
   */  
  public boolean isUserDataCategoryLoaded(int udc);
  
  /**
   * Remove the node with the given identifier from the local network partition 
   * 
   * @param nodeId node identifier
   */
  public void removeNode(long nodeId);  
  
  /**
   * Remove the link with the given identifier from the local network partition 
   * 
   * @param linkId link identifier
   */
  public void removeLink(long linkId);  
  
  /**
   * Get user attribute data collection associated to this network
   * @return user attribute data
   */
  FeatureData getFeatureData();
  
  /**
   * Set user attribute data collection associated to this network.
   * @param data user attribute data
   */
  void setFeatureData(FeatureData data);
  
  /**
   * Add user attribute data of a feature category to this network.
   * @param featureCategory user attribute data category
   * @param featureData user attribute data
   */
  void addFeatureLayer(int featureCategory, FeatureLayer featureData);

  /**
   * Check if a feature layer of a feature category is loaded into memory
   * @param featureCategory feature category layer to test
   */
  boolean isFeatureLayerLoaded(int featureCategory);
  
  /**
   * Declared public here so callers can clone through the interface; extending Cloneable alone
   * does not expose Object.clone. LogicalBasicNetworkImpl builds new nodes and links, points each
   * cloned link at the cloned end nodes, and shares its feature data with the original.
   */
  public Object clone() throws CloneNotSupportedException;
}
