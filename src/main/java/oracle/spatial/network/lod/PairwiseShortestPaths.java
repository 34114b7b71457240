package oracle.spatial.network.lod;

/**
 * The four forms differ in output. They return full sub-paths, light sub-paths, results streamed
 * to a PairwisePathResultIO, or only a cost matrix.
 */
public abstract interface PairwiseShortestPaths
{
    public abstract Matrix<LogicalSubPath> shortestPaths(PointOnNet[][] paramArrayOfPointOnNet1, PointOnNet[][] paramArrayOfPointOnNet2, LODNetworkConstraint paramLODNetworkConstraint, Matrix<Integer> paramMatrix, int paramInt)
            throws LODNetworkException;

    public abstract Matrix<LogicalLightSubPath> shortestPathsLight(PointOnNet[][] paramArrayOfPointOnNet1, PointOnNet[][] paramArrayOfPointOnNet2, LODNetworkConstraint paramLODNetworkConstraint, Matrix<Integer> paramMatrix, int paramInt)
            throws LODNetworkException;

    /**
     * This form returns nothing because results go to the supplied result IO.
     */
    public abstract void shortestPathsLight(PointOnNet[][] paramArrayOfPointOnNet1, PointOnNet[][] paramArrayOfPointOnNet2, LODNetworkConstraint paramLODNetworkConstraint, Matrix<Integer> paramMatrix, int paramInt, PairwisePathResultIO paramPairwisePathResultIO)
            throws LODNetworkException;

    public abstract double[][] shortestPathCosts(PointOnNet[][] paramArrayOfPointOnNet1, PointOnNet[][] paramArrayOfPointOnNet2, LODNetworkConstraint paramLODNetworkConstraint, Matrix<Integer> paramMatrix, int paramInt)
            throws LODNetworkException;

    public abstract void setNetworkAnalyst(NetworkAnalyst paramNetworkAnalyst);
}
