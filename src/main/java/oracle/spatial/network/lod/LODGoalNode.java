/*
 * Decides whether a logical node is a goal and reports the user data categories it needs.
 */
package oracle.spatial.network.lod;

public interface LODGoalNode
{

  public boolean isGoal(LogicalNetNode logicalNode);

  public int[] getUserDataCategories();

  public void setNetworkAnalyst(NetworkAnalyst analyst);
}
