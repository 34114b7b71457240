package oracle.spatial.network.lod;

/**
 * Lightweight representation of a path.
 */
public interface LogicalLightPath extends UserDataHolder {
    /**
     * Get path cost. When multiple cost types are provided. the first cost type will be returned.
     * @return cost Return the cost for this path
     */
    public double getCost();

    /**
     * Get path costs.
     * @return costs Return the costs for this path
     */
    public double[] getCosts();

    /**
     * Set path cost to this particular path. The costs set not need to be the same size as
     * it was created.
     * @param costs The costs to be set to the path
     */
    public void setCosts(double[] costs);

    /**
     * Get the id of the start node of this path
     * @return nodeId Return the id of the start node
     */
    public long getStartNodeId();

    /**
     * Get the id of the end node of this path
     * @return nodeId Return the id of the end node
     */
    public long getEndNodeId();

    /**
     * Get the id of the first link of this path
     * @return linkId Return the id of the first link
     */
    public long getFirstLinkId();

    /**
     * Get the id of the last link of this path
     * @return linkId Return the id of the last link
     */
    public long getLastLinkId();

    /**
     * Get the number of nodes that consist this path
     * @return n Return the number of nodes
     */
    public int getNumberOfNodes();

    /**
     * Get the number of links that consist this path
     * @return n Return the number of links
     */
    public int getNumberOfLinks();

    /**
      * Return whether this path is equivalent to a corresponding reverse path.
      * @return boolean
      */
    public boolean isReverse();

    /**
     * Reverse the direction of this object
     */
    public void reverse();
}
