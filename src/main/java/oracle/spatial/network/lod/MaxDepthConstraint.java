package oracle.spatial.network.lod;

/**
 * Lets a search go on only while the depth (number of links) of the next step stays within a
 * limit.
 */
public class MaxDepthConstraint implements LODNetworkConstraint {
  private int maxDepth;

  /**
   * @param maxDepth the largest number of links a path may have.
   */
  public MaxDepthConstraint(int maxDepth) {
    this.maxDepth = maxDepth;
  }

  /**
   * The limit is inclusive: a next depth equal to it passes.
   */
  public boolean isSatisfied(LODAnalysisInfo info) {
    // For example, a limit of 3 allows a path of 3 links and stops a fourth.
    return info.getNextDepth() <= maxDepth;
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
