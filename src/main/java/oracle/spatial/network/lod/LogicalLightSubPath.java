package oracle.spatial.network.lod;

/**
 * Lightweight representation of a sub path.
 */
public interface LogicalLightSubPath extends UserDataHolder, Comparable  { 
    /**
     * Get the reference LightLogicalPath of this SubPath
     * @return referencePath Return the reference path
     */
    public LogicalLightPath getReferenceLightPath();

    /**
     * Get the start percentage of this SubPath
     * @return startPercentage Return start percentage
     */
    public double getStartPercentage();
    
    /**
     * Get the end percentage of this SubPath
     * @return endPercentage Return end percentage
     */
    public double getEndPercentage();
    
    /**
     * Get the start link index of this SubPath
     * @return startLinkIndex Return start link index
     */
    public int getStartLinkIndex();
    
    /**
     * Get the end link index of this SubPath
     * @return endLinkIndex Return end link index
     */
    public int getEndLinkIndex();

    /**
     * Get the cost of this subPath
     * @return cost Return subPath cost
     */
    public double getCost();
        
    /**
     * Get the costs of this subPath
     * @return costs Return subPath costs
     */
    public double[] getCosts();
    
    /**
     * Set the reference LightLogicalPath of this SubPath
     */
    public void setReferenceLightPath(LogicalLightPath referencePath);

    /**
     * Set the start percentage of this SubPath
     * @param startPercentage start percentage
     */
    public void setStartPercentage(double startPercentage);

    /**
     * Set the end percentage of this SubPath
     * @param endPercentage end percentage
     */
    public void setEndPercentage(double endPercentage);

    /**
     * Set the start link index of this SubPath
     * @param startLinkIndex start link index
     */
    public void setStartLinkIndex(int startLinkIndex);

    /**
     * Set the end link index of this SubPath
     * @param endLinkIndex end link index
     */
    public void setEndLinkIndex(int endLinkIndex);
  
    /**
     * Set subPath costs
     * @param costs subPath costs
     */
    public void setCosts(double[] costs);
    
    /**
     * Is this subPath object a full path
     * @return boolean
     */     
    public boolean isFullPath();

    /**
     * Reverse the direction of this object
     */
    public void reverse();
}
