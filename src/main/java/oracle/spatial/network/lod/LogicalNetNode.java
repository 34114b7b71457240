package oracle.spatial.network.lod;

/**
 * Interface of LogicalNetNodeImpl class.
 * A LogicalNetNode object is promoted from a LogicalNode object and thus can contain network 
 * adjacency/neighborhood information
 */
public interface LogicalNetNode extends LogicalNode {
    /**
     * Get the current LOD level of this node
     * @return linkLevel The LOD level where links connecting to this net node are loaded
     */
    public int getLinkLevel();
    
    /**
      * Get the partition id of this net node
      * @return partitionId Return partititon id
      */
    public int getPartitionId();
    
    /**
      * Set partition id to this net node
      * @param partitionId Partition id to set
      */
    public void setPartitionId(int partitionId);
    
    /**
      * Get all the in coming (reverse) LogicalNetLinks connect to this LogicalNetNode object
      * @param includeExternal Include external links?
      * @return Return in coming (reverse) LogicalNetLinks
      */
    public LogicalNetLink[] getInLinks(boolean includeExternal);

    /**
      * Get all the out going (forward) LogicalNetLinks connect to this LogicalNetNode object
      * @param includeExternal Include external links?
      * @return Return out going (forward) LogicalNetLinks
      */
    public LogicalNetLink[] getOutLinks(boolean includeExternal);

    /**
      * Get the number of incoming links of this net node
      * @return linkCount Number of in links
      */
    public int getNumberOfInLinks();
        
    /**
      * Get the number of outgoing links of this net node
      * @return linkCount Number of out links
      */
    public int getNumberOfOutLinks();
        
    /**
      * Add this LogicalNetLink as in link to this LogicalNetNode object
      * @param link LogicalNetLink to be added as in link
      */
    public void addInLink(LogicalNetLink link);

    /**
      * Add this LogicalNetLink as out link to this LogicalNetNode object
      * @param link LogicalNetLink to be added as out link
      */
    public void addOutLink(LogicalNetLink link);

    /**
      * Return all the incident links of this LogicalNetNode
      * @param includeExternal Include external links?
      * @return LogicalNetLink[] All the incident links (particularly, LogicalNetLinkImpl) of this node
      */
    public LogicalNetLink[] getIncidentLinks(boolean includeExternal);
        
    /**
      * Return the ids of all the neighbor nodes that have in links to this node
      * @param includeExternal Include external links?
      * @return long[] Previous level-wise neighbor node ids
      */
    public long[] getPreviousNodeIds(boolean includeExternal);
        
    /**
      * Return the ids of all the neighbor nodes that this node links to
      * @param includeExternal Include external links?
      * @return long[] Next level-wise neighbor node ids
      */
    public long[] getNextNodeIds(boolean includeExternal);
    
    /**
      * Return the ids of all the neighbors of this node
      * @param includeExternal Include external links?
      * @return long[] All the neighbor node ids combined predecessors and successors
      */
    public long[] getAdjacentNodeIds(boolean includeExternal);
    
    /**
      * Remove the LogicalNetLink that has the given link id from in links of this LogicalNetNode object
      * @param linkId The id of the link
      */
    public void removeInLink(long linkId);

    /**
      * Remove the LogicalNetLink that has the given link id from out links of this LogicalNetNode object
      * @param linkId The id of the link
      */
    public void removeOutLink(long linkId);    

    /**
      * Is this logical net node partially loaded?
      * @return boolean Is it partially loaded
      */
    public boolean isPartiallyLoaded();
    
    /**
      * Is this a dummy external node?
      * @return boolean Is it a dummy external node
      */
    public boolean isDummyExternalNode();
    
    /**
      * Convert the logical net node to a stand alone LogicalNode object
      * @return logicalNode The stand alone LogicalNode object
      */
    public LogicalNode toStandAloneNode();
    
    /**
     * Return a new LogicalNode object with exactly the same content of this object
     * Clone is a light weight operation and will not read any data from any IO file.
     * @return new LogicalNetNodeImpl object 
     */
    public Object clone() throws CloneNotSupportedException ;        
}
