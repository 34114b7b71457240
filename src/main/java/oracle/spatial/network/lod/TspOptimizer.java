package oracle.spatial.network.lod;

/**
 * Orders the points of a tour from their pairwise costs.
 */
public interface TspOptimizer {
  /**
   * Finds a tour order.
   * @param costMatrix cost vectors between the points; cell (i, j) is null when j cannot be
   * reached from i.
   * @param flag the type of tour.
   * @param constraint a constraint every tour must satisfy; may be null.
   * @return the point indices in visiting order (a closed tour repeats its first index at the
   * end), or null if no tour is found.
   * @throws LODNetworkException
   */
  public int[] optimize(Matrix<double[]> costMatrix, TSP.TourFlag flag,
                        TspConstraint constraint) throws LODNetworkException;
}
