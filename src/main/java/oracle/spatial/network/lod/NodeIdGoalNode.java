/*
 * Goal test under which a node is a goal exactly when its id is among the ids given at
 * construction; it requests no user data categories (null) and ignores the analyst.
 */
package oracle.spatial.network.lod;

import java.util.HashSet;

class NodeIdGoalNode implements LODGoalNode
{
    HashSet<Long> nodeIdSet = new HashSet<Long>();

    /**
     * Ids are boxed into a HashSet, so duplicates collapse and isGoal is a hash lookup. A null
     * array throws NullPointerException.
     */
    NodeIdGoalNode(long[] nodeIds)
    {
        for(int i = 0; i < nodeIds.length; i++)
        {
            nodeIdSet.add(nodeIds[i]);
        }
    }

    public boolean isGoal(LogicalNetNode node)
    {
        return nodeIdSet.contains(node.getId());
    }

    public int[] getUserDataCategories()
    {
        return null;
    }

    public void setNetworkAnalyst(NetworkAnalyst analyst)
    {
    }
}
