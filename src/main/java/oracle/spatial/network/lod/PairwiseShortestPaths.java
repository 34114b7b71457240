/*
 * Shortest paths between source and target point groups, in four result shapes that share the same
 * inputs: point grids, constraint, flags matrix and an int direction. Results come as a
 * LogicalSubPath matrix, a lighter LogicalLightSubPath matrix, costs written to a
 * PairwisePathResultIO, or a plain double[][] of costs.
 */
package oracle.spatial.network.lod;

public abstract interface PairwiseShortestPaths
{
    public abstract Matrix<LogicalSubPath> shortestPaths(PointOnNet[][] sources, PointOnNet[][] targets, LODNetworkConstraint constraint, Matrix<Integer> flags, int direction)
            throws LODNetworkException;

    public abstract Matrix<LogicalLightSubPath> shortestPathsLight(PointOnNet[][] sources, PointOnNet[][] targets, LODNetworkConstraint constraint, Matrix<Integer> flags, int direction)
            throws LODNetworkException;

    /**
     * This form returns nothing, so its results reach the caller only through the
     * PairwisePathResultIO argument.
     */
    public abstract void shortestPathsLight(PointOnNet[][] sources, PointOnNet[][] targets, LODNetworkConstraint constraint, Matrix<Integer> flags, int direction, PairwisePathResultIO result)
            throws LODNetworkException;

    public abstract double[][] shortestPathCosts(PointOnNet[][] sources, PointOnNet[][] targets, LODNetworkConstraint constraint, Matrix<Integer> flags, int direction)
            throws LODNetworkException;

    public abstract void setNetworkAnalyst(NetworkAnalyst analyst);
}
