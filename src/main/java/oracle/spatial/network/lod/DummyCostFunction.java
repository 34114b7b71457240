package oracle.spatial.network.lod;

/**
 *  A dummy HeuristicCostFunction.
 */

public class DummyCostFunction implements HeuristicCostFunction{
	
	double cost = 0.0;
	/** Constructor 
	 * @param cost the constant travel cost
	 */
	public DummyCostFunction(double cost){
		this.cost = cost;
	}
	public double getHeuristicCost(HeavyPointOnNet start,
			HeavyPointOnNet end) {
		
		// The start and end points are ignored. Every pair gets the same constant estimate.
		return this.cost;
	}
	public int[] getUserDataCategories() {
		return null;
	}

	
	
}
