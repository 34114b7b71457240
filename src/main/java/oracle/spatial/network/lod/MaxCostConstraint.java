package oracle.spatial.network.lod;

/**
 * Lets a search go on only while the cost of the next step stays within a limit.
 */
public class MaxCostConstraint implements LODNetworkConstraint {
  private double maxCost;

  /**
   * @param maxCost the largest cost (first cost) a path may reach.
   */
  public MaxCostConstraint(double maxCost) {
    this.maxCost = maxCost;
  }

  /**
   * The limit is inclusive: a next cost equal to it passes.
   */
  public boolean isSatisfied(LODAnalysisInfo info) {
    // For example, a limit of 10 lets a next cost of 10 pass and 10.5 fail. A NaN cost always
    // fails.
    return info.getNextCost() <= maxCost;
  }

  /**
   * This constraint needs no user data and keeps no state, so these methods have nothing to report
   * or reset.
   */
  public boolean isCurrentNodePartiallyExpanded(LODAnalysisInfo info) {
    return false;
  }

  public int[] getUserDataCategories() {
    return null;
  }

  public int getNumberOfUserObjects() {
    return 0;
  }

  public void reset() {}

  public void setNetworkAnalyst(NetworkAnalyst analyst) {}
}
