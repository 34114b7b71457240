package oracle.spatial.network.lod;

/**
 * This interface lets you define your own link level selection algorithm,
 * which decides the level of the links that shall be expanded during an
 * exploration.
 */
public interface LinkLevelSelector
{
  /**
   * Find link level to expand.
   * @param lodAnalysisInfo Best route analysis metadata object
   * @return link level to use in best route analysis
   * @throws LODNetworkException
   */
  public int getLinkLevelToExpand(LODAnalysisInfo lodAnalysisInfo) throws LODNetworkException;
  
  /**
   * Returns true if this link level selector uses LODAnalysisInfo in its
   * link level selection method.
   */
  public boolean requiresAnalysisInfo();
  
  /**
   * Get the user data categories required for this selector.
   * The caller must be able to load the user data categories returned
   * by this method after it obtains a partition from the network cache.
   */
  public int[] getUserDataCategories();

  /**
   * Reset the state of the link level selector (if any).
   * @param hps heavy points of the analysis
   * @throws LODNetworkException
   */
  public void reset(HeavyPointOnNet[][] hps) throws LODNetworkException;


  /**
   * Set network analyst object.
   * @param networkAnalyst network analyst
   */
  public void setNetworkAnalyst(NetworkAnalyst networkAnalyst);
}
