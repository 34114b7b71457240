package oracle.spatial.network.lod;

/**
 * Heuristic cost function general interface. Heuristic functions estimate (the
 * minimum) cost from every point in the network to the goal for a given 
 * instance of an analysis. This can be for 1 network point to another, 1 
 * network point to multiple network points or multiple network points to
 * multiple network points. The heuristic function must be 'admissible' which 
 * means it does not overestimate the actual network distances for any  given
 * pair of points on the network. This is an essential feature for performing a
 * valid A* search for shortest paths. Underestimated heuristic values will
 * cause the search process to take a longer time but the resulting paths are
 * still clean and valid. Overestimated heuristic values can result in
 * incorrect and unpredictable results.
 * 
 */
public interface HeuristicCostFunction
{
  /**
   * Get the heuristic cost function, that is the minimum cost estimation
   * between the start point and end point.
   * 
   * @param startPoint The start point
   * @param endPoint The end point
   * @return The estimated cost of the point pair
   */
  double getHeuristicCost(HeavyPointOnNet startPoint, HeavyPointOnNet endPoint);

  /**
   * Get the user data categories required for the estimation function.
   * 
   * @return The user data categories
   */
  int[] getUserDataCategories();
}
