package oracle.spatial.network.lod.algo;

import oracle.spatial.network.lod.LODNetworkException;

/**
 * A computation the AnalysisEngine can run on one of its threads.
 */
public interface Algorithm {

  /**
   * Runs the computation.
   * @param input the arguments of the computation.
   * @return the result of the computation.
   * @throws LODNetworkException
   */
  public Object compute(Object... input) throws LODNetworkException;
}
