package oracle.spatial.network.lod;

/**
 * A path of a LOD network that keeps the ids of all its links and nodes and the costs up to and at
 * each node.
 */
public interface LogicalPath extends LogicalLightPath {
    /**
     * Get the ids of the links of this path, in path order
     * @return linkIds Return the link ids
     */
    public long[] getLinkIds();

    /**
     * Get the ids of the nodes of this path, in path order
     * @return nodeIds Return the node ids
     */
    public long[] getNodeIds();

    /**
     * Is this path simple, that is, does it pass no node twice?
     * @return boolean
     */
    public boolean isSimple();

    /**
     * Get the costs from the start node of this path to the node at the given index
     * @param nodeIndex Node index in this path
     * @return costs Return the costs to the node
     */
    public double[] getCostsToNode(int nodeIndex);

    /**
     * Get the costs from the start node of this path to each of its nodes
     * @return costs Return one row of costs per node
     */
    public double[][] getCostsToNodes();

    /**
     * Get the costs charged at each node of this path
     * @return costs Return one row of costs per node
     */
    public double[][] getCostsAtNodes();

    /**
     * Append the given path, which must start where this path ends, to this path
     * @param logicalPath The path to append
     * @return path Return this path, extended
     * @exception LODNetworkException if the paths do not connect
     */
    public LogicalPath append(LogicalPath logicalPath) throws LODNetworkException;
}
