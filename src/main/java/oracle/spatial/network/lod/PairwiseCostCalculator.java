/*
 * calculate takes grids of source and target points, a constraint and a flags matrix, and reports
 * only a boolean. The pairwise paths and costs are read afterwards from the two Matrix getters.
 */
package oracle.spatial.network.lod;

public abstract interface PairwiseCostCalculator
{
  public abstract boolean calculate(PointOnNet[][] sources, PointOnNet[][] targets, LODNetworkConstraint constraint, Matrix<Integer> flags)
    throws LODNetworkException;

  public abstract Matrix<LogicalSubPath> getPairwisePaths();

  public abstract Matrix<double[]> getPairwiseCosts();
  
  public abstract void setNetworkAnalyst(NetworkAnalyst analyst);
}
