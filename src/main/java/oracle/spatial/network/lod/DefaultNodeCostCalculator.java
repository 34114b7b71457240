package oracle.spatial.network.lod;

/**
 * Default NodeCostCalculator implementation
 */
public class DefaultNodeCostCalculator implements NodeCostCalculator {

	/**
	 * The shared instance uses the no-argument constructor, so ignoreStartNodeCost is false. Use
	 * the flag constructor for the other behavior.
	 */
	private static NodeCostCalculator instance = new DefaultNodeCostCalculator();
	
	private boolean ignoreStartNodeCost = false;
	
	/**
	 * Returns default node cost calculator
	 * @return default node cost calculator
	 */
	public static NodeCostCalculator getNodeCostCalculator() {
		return instance;
	}

	/**
         * Constructor
         */
         public DefaultNodeCostCalculator() {}
	
	/**
	 * Constructor
	 * @param ignoreStartNodeCost if set to <code>true</code>,
         *        then node cost of the currently examined node
         *        is neglected when currently examined link is NULL
	 */
	public DefaultNodeCostCalculator(boolean ignoreStartNodeCost) {
		this.ignoreStartNodeCost = ignoreStartNodeCost;
	}

	/**
	 * returns cost of the currently examined node of parameter <code>info</code>
	 * @param info analysis info
	 */
	public double getNodeCost(LODAnalysisInfo info) {
		// With the flag set, a node examined with no current link, as the constructor doc
		// describes, costs 0. Otherwise it is the node's own cost, or 0 when there is no current
		// node.
		if(ignoreStartNodeCost && info.getCurrentLink() == null)
			return(0);
		
		double nodeCost = 0;
		LogicalNode currentNode = info.getCurrentNode();
		if(currentNode!=null)
			nodeCost = currentNode.getCost();
		
		return(nodeCost);
	}

	/**
	 * Returns null reference: there is no user data to be loaded
	 * by this implementation
	 */
	public int[] getUserDataCategories() {
		return null;
	}
}
