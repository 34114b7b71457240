/*
 * Combines goal tests with AND, OR and NOT by wrapping them in a CombinedGoalNode, which judges a
 * node by asking its parts. The given array is kept by reference, not copied. isGoal, the category
 * lookup and setNetworkAnalyst each walk that array, so combinations can be nested.
 */
package oracle.spatial.network.lod;

import java.util.HashSet;
import java.util.Iterator;

/**
 * Utility class to provide a combination of goal nodes so that a goal
 * node can be AND, OR or NOT combination of other goal nodes.
 * 
 * 
 */
public class GoalNodeOperator
{
  private static final int AND = 1;

  private static final int OR = 2;

  private static final int NOT = 3;

  private static class CombinedGoalNode implements LODGoalNode
  {
    private int operator;

    private LODGoalNode[] goalNodes;

    CombinedGoalNode(LODGoalNode[] goalNodes, int operator)
    {
      this.operator = operator;
      this.goalNodes = goalNodes;
    }

    public boolean isGoal(LogicalNetNode toJudge)
    {
      switch (this.operator)
      {
      // Null entries are skipped, and a null or empty array yields true. The first part that fails
      // ends the loop.
      case AND:
      {
        if (this.goalNodes == null)
          return true;

        for (int i = 0; i < this.goalNodes.length; i++)
        {
          if (this.goalNodes[i] == null)
            continue;

          if (!this.goalNodes[i].isGoal(toJudge))
            return false;
        }

        return true;
      }
      case OR:
      {
        if (this.goalNodes == null)
          return true;

        for (int i = 0; i < this.goalNodes.length; i++)
        {
          // A null entry counts as a match, but only once the loop reaches it: or({a, null}) still
          // calls a first. An empty array yields false.
          if (this.goalNodes[i] == null)
            return true;
            
          if (this.goalNodes[i].isGoal(toJudge))
            return true;
        }

        return false;
      }
      case NOT:
      {
        if (this.goalNodes == null)
          return false;
        
        // Only the first entry is used, so not(null) never matches.
        if (this.goalNodes[0] == null)
          return false;

        return !this.goalNodes[0].isGoal(toJudge);
      }
      default:
      {
        // Reached only by an operator other than the three constants, and the factory methods
        // never pass one.
        return true;
      }
      }
    }

    public int[] getUserDataCategories()
    {
      if (this.goalNodes == null)
        return null;

      // The set removes categories shared by several parts. Its iteration order, and so the order
      // of the result, is not fixed.
      HashSet<Integer> ucs = new HashSet<Integer>();
      int[] tmp;

      for (int i = 0; i < this.goalNodes.length; i++)
      {
        if (this.goalNodes[i] == null)
          continue;

        tmp = this.goalNodes[i].getUserDataCategories();
        if (tmp != null)
        {
          for (int j = 0; j < tmp.length; j++)
            ucs.add(tmp[j]);
        }
      }

      // Returns null rather than an empty array when no part reports a category.
      if (ucs.size() == 0)
        return null;

      tmp = new int[ucs.size()];
      int i = 0;
      Iterator<Integer> it = ucs.iterator();
      while (it.hasNext())
        tmp[i++] = it.next();

      return tmp;
    }

    public void setNetworkAnalyst(NetworkAnalyst na)
    {
      if (this.goalNodes == null)
        return;

      for (int i = 0; i < this.goalNodes.length; i++)
      {
        if (this.goalNodes[i] == null)
          continue;

        this.goalNodes[i].setNetworkAnalyst(na);
      }
    }
  }

  public static LODGoalNode and(LODGoalNode[] goalNodes)
  {
    return new CombinedGoalNode(goalNodes, AND);
  }

  public static LODGoalNode or(LODGoalNode[] goalNodes)
  {
    return new CombinedGoalNode(goalNodes, OR);
  }

  public static LODGoalNode not(LODGoalNode goalNode)
  {
    LODGoalNode[] gn = { goalNode };

    return new CombinedGoalNode(gn, NOT);
  }
}
