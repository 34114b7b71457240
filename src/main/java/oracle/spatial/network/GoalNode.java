package oracle.spatial.network;

/**
 * Tells a search which nodes are goals.
 */
public interface GoalNode
{
  /**
   * Returns true if the node is a goal of the search.
   */
  public boolean isGoal(Node node);
}
