/*
 * Lets callers plug in their own estimate of the remaining cost from one node object to a goal
 * object.
 */
package oracle.spatial.network;

public interface AStarCostFunction {

  public double getHeuristicCost(Object startObj, Object goalObj);

}
