package oracle.spatial.network.lod;

/**
 * Stores and reads back one cost for each pair of indices.
 */
public abstract interface PairwisePathResultIO
{
  public abstract void resetPairwisePathResultIO()
    throws LODNetworkException;

  /**
   * The three arrays are read in parallel, one entry per sub-path.
   */
  public abstract void writeSubPathCosts(int[] paramArrayOfInt1, int[] paramArrayOfInt2, double[] paramArrayOfDouble)
    throws LODNetworkException;

  public abstract double readSubPathCost(int paramInt1, int paramInt2)
    throws LODNetworkException;
}
