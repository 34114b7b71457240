package oracle.spatial.network.lod;

/**
 * A LinkLevelSelector that expands a node on a higher link level when it is far from the ends of
 * the search. Near a start or end point the search stays on link level 1; away from them it
 * climbs as high as the node's maximum link level and the search level allow.
 * <p>
 * Distance is the heuristic cost between the node and the nearest start or end point. A node is
 * expanded on link level L (L &gt; 1) only when that distance is at least
 * <code>factor * accuracyLevel * weights[L - 1]</code>; a level without a weight is never used.
 * A higher accuracy level thus keeps the search longer on the lower levels.
 */
public class DynamicLinkLevelSelector implements LinkLevelSelector {

  private NetworkAnalyst analyst;
  private int searchLevel;
  private HeuristicCostFunction heuristicCostFunction;
  private double[] weights;
  private int accuracyLevel;
  private double factor;

  /** The start points and the end points of the current search, set by reset. */
  private HeavyPointOnNet[][] endPoints;

  /**
   * @param analyst the network analyst.
   * @param searchLevel the highest link level to expand on.
   * @param heuristicCostFunction measures the distance from a node to the start and end points.
   * @param weights weights[L - 1] is the distance scale of link level L.
   * @param accuracyLevel one of the NetworkAnalyst.ACCURACY_LEVEL_ values.
   * @param factor multiplies every distance threshold.
   * @param constraint the network constraint of the search; it is not consulted.
   */
  public DynamicLinkLevelSelector(NetworkAnalyst analyst, int searchLevel,
                                  HeuristicCostFunction heuristicCostFunction,
                                  double[] weights, int accuracyLevel,
                                  double factor, LODNetworkConstraint constraint) {
    this.analyst = analyst;
    this.searchLevel = searchLevel;
    this.heuristicCostFunction = heuristicCostFunction;
    this.weights = weights;
    this.accuracyLevel = accuracyLevel;
    this.factor = factor;
  }

  /**
   * Start elements (no next node yet) are expanded on link level 1.
   */
  public int getLinkLevelToExpand(LODAnalysisInfo info) throws LODNetworkException {
    LogicalNode node = info.getNextNode();
    // Before reset there are no end points, and a start element has no next node yet.
    if (node == null || endPoints == null) {
      return 1;
    }
    // Never above the search level or the node's own maximum link level.
    int level = Math.min(searchLevel, node.getMaxLinkLevel());
    if (level <= 1) {
      return 1;
    }
    // With no end points the distance stays infinite. Infinity is not below any threshold, even an
    // infinite one, so the capped level is returned.
    double distance = getDistanceToEnds(new HeavyPointOnNet(node, (CategorizedUserData) null));
    // Only levels above 1 are tested, so weights[0] is never read. For example, factor 1, accuracy
    // 2 and weights {0, 10, 50} need a distance of 100 for level 3 and 20 for level 2, so a
    // distance of 30 gives level 2.
    while (level > 1 && distance < getMinimumDistance(level)) {
      level--;
    }
    return level;
  }

  private double getDistanceToEnds(HeavyPointOnNet point) {
    double distance = Double.POSITIVE_INFINITY;
    for (int i = 0; i < endPoints.length; i++) {
      // A null row adds no distance.
      if (endPoints[i] == null) {
        continue;
      }
      for (int j = 0; j < endPoints[i].length; j++) {
        // the start points (i = 0) lead to the node, the node leads to the end points
        double d = (i == 0) ?
          heuristicCostFunction.getHeuristicCost(endPoints[i][j], point) :
          heuristicCostFunction.getHeuristicCost(point, endPoints[i][j]);
        distance = Math.min(distance, d);
      }
    }
    return distance;
  }

  private double getMinimumDistance(int level) {
    // A level past the end of the weights gets an infinite threshold, so any finite distance drops
    // below it.
    if (weights == null || level > weights.length) {
      return Double.POSITIVE_INFINITY;
    }
    return factor * accuracyLevel * weights[level - 1];
  }

  public boolean requiresAnalysisInfo() {
    return true;
  }

  /**
   * The heuristic cost function reads the positions of the nodes from these categories.
   */
  public int[] getUserDataCategories() {
    return heuristicCostFunction.getUserDataCategories();
  }

  /**
   * @param hps the start points and the end points of the search.
   */
  public void reset(HeavyPointOnNet[][] hps) throws LODNetworkException {
    // The array is kept as given, so later changes by the caller show in the search.
    this.endPoints = hps;
  }

  public void setNetworkAnalyst(NetworkAnalyst networkAnalyst) {
    this.analyst = networkAnalyst;
  }
}
