package oracle.spatial.network.lod;

/**
 * The LinkCostCalculator interface lets you define your own link cost
 * calculation methods, used during network analysis instead of the
 * stored link costs.
 */
public interface LinkCostCalculator
{

  /**
   * Get link cost.
   * @param lodAnalysisInfo Best route analysis metadata object
   * @return cost value
   */
  public double getLinkCost(LODAnalysisInfo lodAnalysisInfo);
  
  /**
   * Get the user data categories required for this calculator.
   * The caller must be able to load the user data categories returned
   * by this method after it obtains a partition from the network cache.
   */
  public int[] getUserDataCategories();
}
