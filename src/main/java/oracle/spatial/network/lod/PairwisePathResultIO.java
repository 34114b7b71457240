/*
 * Store for pairwise sub-path costs addressed by start and end point index. Costs are written in
 * batches as three arrays and read back one index pair at a time.
 */
package oracle.spatial.network.lod;

public abstract interface PairwisePathResultIO
{
  public abstract void resetPairwisePathResultIO()
    throws LODNetworkException;

  public abstract void writeSubPathCosts(int[] startPointIndices, int[] endPointIndices, double[] costs)
    throws LODNetworkException;

  public abstract double readSubPathCost(int startPointIndex, int endPointIndex)
    throws LODNetworkException;
}
