package oracle.spatial.network.lod;

/**
 * Interface of LogicalLinkImpl class. A link that connect exactly two LogicalNode objects. 
 */
public interface LogicalLink extends UserDataHolder {
    /**
     * Get the id of this link
     * @return linkId Return the id of this link
     */
    public long getId();

    /**
     * Get the LOD level of this link
     * @return linkLevel Return the LOD level of this link
     */
    public int getLevel();

    /**
     * Get the id of the node where this link starts
     * @return nodeId Return the id of the node where this link starts
     */
    public long getStartNodeId();

    /**
     * Set the start node id of this link
     * @param startNodeId The node id to set as the start node
     */
    public void setStartNodeId(long startNodeId);

    /**
     * Get the id of the node where this link ends
     * @return nodeId Return the id of the node where this link ends
     */
    public long getEndNodeId();

    /**
     * Set the end node id of this link
     * @param endNodeId The node id to set as the end node
     */
    public void setEndNodeId(long endNodeId);

    /**
     * Get the cost of this link
     * @return Return the cost of this link
     */
    public double getCost();

    /**
     * Set the cost to this link
     * @param cost Cost value to be set to this link
     */
    public void setCost(double cost);
        
    /**
     * Get the two-way information on the link.
     * @return isBidirected Return true if this link is bi-directed, otherwise, return false
     */
    public boolean isBidirected();

    /**
     * Set the isBidirected property
     * @param isBidirected Set to 'true' to indicate that this is a bi-directed link
     */
    public void setIsBidirected(boolean isBidirected);

    /**
     * Get the link status of this link
     * @return Return true if this link is active
     */
    public boolean isActive();

    /**
     * Set the active status of this link
     * @param isActive Set to 'true' to indicate that this is an active link
     */
    public void setIsActive(boolean isActive);

    /**
     * Promote the this link to a LogicalNetLink. Promoted LogicalNetLink object still uses user data from
     * this link instead of duplicating. LogicalNetLink also has extra methods to set/get adjacency
     * and neighborhood information 
     * @return link Return the promoted LogicalNetLink object
     */
    public LogicalNetLink toLogicalNetLink(LogicalPartition partition);
    
    /**
      * Update this link from the given link with the same id. After this method is called, this link
      * shares the same user data as the given link.
      * @param link The link to copy from
      */  
    public void update(LogicalLink link);
    
    /**
     * Return a new LogicalLinkImpl object with exactly the same content of this object
     * Clone is a light weight operation and will not read any data from any IO file.
     * @return LogicalLinkImpl object
     */
    public Object clone() throws CloneNotSupportedException ;
}
