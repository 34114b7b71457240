package oracle.spatial.network.lod;

/**
 * An interface that specifies methods to calculate costs of nodes in Oracle spatial network analyst.
 */
public interface NodeCostCalculator 
{
    /**
     * Returns the cost of the node described by analysisInfo.
     */
    double getNodeCost(LODAnalysisInfo analysisInfo);

    /**
     * Returns the IDs of the user data categories that are used during this analysis. 
     * The user data of the corresponding categories will be read, and set on the LogicalNode objects
     * when they are passed to the node cost calculator. When the node cost calculator returns 
     * null, user data of all categories that have been read for the corresponding network partition 
     * (or network) will be available on the LogicalNode objects. 
     * @return An array of IDs of the user data categories that are used during this analysis
     * or null to make available the user data of all categories.
     */
    int[] getUserDataCategories();
}
