package oracle.spatial.network.lod;

/**
 * Interface of LogicalNetLinkImpl class. 
 * A LogicalNetLink object is promoted from a LogicalLink object and thus can contain network 
 * adjacency/neighborhood information
 */
public interface LogicalNetLink extends LogicalLink {
    /**
     * Get the start LogicalNetNode object of this LogicalNetLink
     * @return startNetNode Return the start LogicalNetNode object
     */
    public LogicalNetNode getStartNode();
    
    /**
     * Get the end LogicalNetNode object of this LogicalNetLink
     * @return endNetNode Return the end LogicalNetNode object
     */
    public LogicalNetNode getEndNode();

    /**
     * Set the start LogicalNetNode object of this LogicalNetLink
     * @param startNetNode The LogicalNetNode object to be set as the start node
     */
    public void setStartNode(LogicalNetNode startNetNode);

    /**
     * Set the end LogicalNetNode object of this LogicalNetLink
     * @param endNetNode The LogicalNetNode object to be set as the end node
     */
    public void setEndNode(LogicalNetNode endNetNode);

    /**
      * Get the partition id of this net link
      * @return partitionId Return partititon id
      */
    public int getPartitionId();
    
    /**
      * Set partition id to this net link
      * @param partitionId Partition id to set
      */
    public void setPartitionId(int partitionId);
    
    /**
      * Is this logical net link partially loaded?
      * @return boolean Is it partially loaded
      */
    public boolean isPartiallyLoaded();
    
    /**
      * Convert the logical net link to a stand alone logical link
      * @return logicalLink The stand alone logical link
      */
    public LogicalLink toStandAloneLink();
    
    /**
     * Return a new LogicalNetLinkImpl object with exactly the same content of this object
     * Clone is a light weight operation and will not read any data from any IO file.
     * @return LogicalNetLinkImpl object
     */
    public Object clone() throws CloneNotSupportedException;
}
