package oracle.spatial.network.lod;

/**
 * Default LinkCostCalculator
 */
public class DefaultLinkCostCalculator implements LinkCostCalculator {

	/**
	 * One shared stateless instance; callers of getLinkCostCalculator all receive the same object.
	 */
	private static LinkCostCalculator instance = new DefaultLinkCostCalculator(); 
	
	/**
	 * Returns default link cost calculator
	 * @return default link cost calculator
	 */
	public static LinkCostCalculator getLinkCostCalculator() {
		return instance;
	}
	
	/**
	 * returns cost of the next link of parameter <code>info</code>
	 * @param info analysis info 
	 */
	public double getLinkCost(LODAnalysisInfo info) {
		double linkCost = 0;
		// Cost is that of the next link. When there is no next link, it is 0.
		LogicalLink nextLink = info.getNextLink();
		if(nextLink!=null) 
			linkCost = nextLink.getCost();
		return(linkCost);
	}

	/**
	 * Returns a null reference; there is no user data to be loaded
	 * by this implementation
	 */
	public int[] getUserDataCategories() {
		return null;
	}

}
