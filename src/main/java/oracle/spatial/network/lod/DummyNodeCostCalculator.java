package oracle.spatial.network.lod;

/**
 *  A dummy NodeCostCalculator.
 */


public class DummyNodeCostCalculator  implements NodeCostCalculator {
    
    /**
     * This defaults to 0, so the no-argument constructor adds no cost at nodes.
     */
    private double cost = 0.0;

    /** Constructor
    */
    public DummyNodeCostCalculator() {
    }
    /** Constructor
    * @param cost all nodes have the same cost
    */
    public DummyNodeCostCalculator(double cost) {
        this.cost = cost;
    }

    /**
     * The analysis info is ignored, and every node returns the same cost.
     */
    public double getNodeCost(LODAnalysisInfo info) {
        return this.cost;    
    }
    public int[] getUserDataCategories() {
        return null;
    }
   
}
