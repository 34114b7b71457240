package oracle.spatial.network;

import java.util.HashSet;
import java.util.Vector;

/**
 * Contract a node must meet for AStar: goal tests, expansion, parent link, g/h/f costs, and
 * marking in a caller-owned HashSet.
 */
interface AStarNode extends Comparable
{
  // This method should return true if the node is a solution
  // If GOAL state is implicitly specified by this method
  public boolean isGoal();
  // Explicit GOAL state use the following method
  public boolean isGoal(AStarNode gState);

  // This method should return all the expanded nodes from the node
  public AStarNode[] expand();
  // This method should return all the expanded nodes from the node
  public Vector expandToVector();

  // This method should return a pointer to the parent of the node
  // This method should set the pointer to the parent
  public AStarNode getParent();
  /**
   * AStar overwrites the parent on every generation, and path rebuilding follows this link.
   */
  public void setParent(AStarNode parentNode);

  // This method should return the g(n) - cost from the root node
  // This method should set the g(n) cost
  public double gCost();
  public void setGCost(double gCost);
  public void setGCost(double gCost, AStarNode goal);
  /**
   * The weight and cost function shape h(n). AStar calls this overload with a null costFunction
   * from the plain search overloads.
   */
  public void setGCost(double gCost, AStarNode goal,
		       AStarCostFunction costFunction, double weight);

  // This method should return the k(n1,n2) cost
  public double kCost(AStarNode currentNode);

  // If you are performing an intelligence based search then you should
  // put the h function here
  // The equation used is f(x) = g(x) + h(x)

  // This method should calculate the h(n) - cost to reach the goal
  // Return h(n) - cost to reach goal
  public double hCost();
  // h(n) - cost to reach the given goal
  public double hCost(AStarNode goal);
  // Use your own costFunction instead of the default h(n)
  public double hCost(AStarNode goal, AStarCostFunction costFunction, 
    double weight);

  // This method should calculate the f(n) - cost function
  public double getCost();

  // This method should setup a mark on the node
  public void markNode(HashSet nodeHashSet);

  // This method should check if the node is mark
  public boolean isMarked(HashSet nodeHashSet);

  // This method should return an Object: your node representation.
  public Object getNodeObject();

}
