package oracle.spatial.network.lod;

/**
 * Interface of LogicalNodeImpl class. A node of a LOD network, without adjacency information.
 */
public interface LogicalNode extends UserDataHolder {
    /**
     * Get the id of this node
     * @return nodeId Return the id of this node
     */
    public long getId();

    /**
     * Get the cost of this node
     * @return Return the cost of this node
     */
    public double getCost();

    /**
     * Get the node status of this node
     * @return Return true if this node is active
     */
    public boolean isActive();

    /**
     * Get the highest LOD level of the links connecting to this node
     * @return linkLevel Return the maximum link level of this node
     */
    public int getMaxLinkLevel();

    /**
     * Return a new LogicalNodeImpl object with exactly the same content of this object
     * Clone is a light weight operation and will not read any data from any IO file.
     * @return LogicalNodeImpl object
     */
    public Object clone() throws CloneNotSupportedException ;
}
