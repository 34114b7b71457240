package oracle.spatial.network.lod;

/**
 *  A dummy LinkCostCalculator.
 */


public class DummyLinkCostCalculator implements LinkCostCalculator {
    
     /**
      * This defaults to 0, so the no-argument constructor makes every link free.
      */
     private double cost = 0.0;

    /** Constructor
    */
    public DummyLinkCostCalculator() {
    }
    /** Constructor
    * @param cost all links have the same cost
    */
    public DummyLinkCostCalculator(double cost) {
        this.cost = cost;
    }

    /**
     * The analysis info is ignored, and every link returns the same cost.
     */
    public double getLinkCost(LODAnalysisInfo info) {
        return this.cost;
    }

    public int[] getUserDataCategories() {
        return null;
    }
    
}
