package oracle.spatial.network.lod;

/**
 * Contract for tour solvers. The analyst must be set before tspPath is called.
 */
public interface TSP {
    /**
     * CLOSED returns to the first point. The OPEN_FIXED variants pin the first index, the last
     * index, or both, and Tsp2Opt builds and refines tours with those positions kept in place.
     */
    public enum TourFlag {CLOSED, OPEN, OPEN_FIXED_START, OPEN_FIXED_END,
                          OPEN_FIXED_START_END};
    
    /**
     * Set the parent analyst
     * @param networkAnalyst
     */
    void setNetworkAnalyst(NetworkAnalyst networkAnalyst);

    /**
     * Finds the shortest tour which passes through each point specified in <code>pointSet</code>, exactly once.
     * @param pointSet a two dimensional array of <code>PointOnNet</code>. A minimum cost tour passing through all these points will be computed. Each row of <code>pointSet</code> specifies an optional set of <code>PointOnNet</code>s. The tour needs only to pass through one point from each set.
     * @param flag a flag specifies the type of tour (closed or open).
     * @param spe a current network or model space.
     * @param constraint
     * @return a minimum cost tour as a <code>TspPath</code>.
     * @exception LODNetworkException typically thrown if there exists one or more points in <code>pointSet</code> which are not reachable from the other points.
     */
    TspPath tspPath(PointOnNet[][] pointSet, TourFlag flag,
                    LODNetworkConstraint spe,
                    TspConstraint constraint) throws LODNetworkException;
}
