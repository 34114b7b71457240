package oracle.spatial.network.lod;

/**
 * TSP tour represented by an array of LogicalSubPath plus the 
 * tour order saved as the order of matrices in the PointOnNet[][]
 * input array.
 */
public class TspPath {
    /**
     * Both arrays are kept as given, not copied, so callers share them.
     */
    private LogicalSubPath[] paths;
    private int[] tspOrder;
    
    public TspPath(LogicalSubPath[] paths, int[] tspOrder)
    {
    	this.paths = paths;
    	this.tspOrder = tspOrder;
    }

    /**
     * @return Returns the paths.
     */
    public LogicalSubPath[] getPaths() {
        return paths;
    }

    /**
     * @return Returns the array of original data points index according to 
     * TSP tour order. 
     */
    public int[] getTspOrder() {
        return tspOrder;
    }

    /**
     * Get sum of costs of the TSP tour
     * @return summed costs, or null if there are no paths or no costs
     */
    public double[] getCosts()
    {
        if (paths == null || paths.length == 0 )
            return null;
        // The summed array takes its length from the first path, so a first path without costs
        // makes the whole result null.
        if (paths[0].getCosts() == null)
        	return null;
        
        double[] cost = new double[paths[0].getCosts().length];
        
        for (int i = 0; i < paths.length; i++) {
        	double[] pathCosts = paths[i].getCosts();
        	// Paths with null costs add nothing. Example: {3,1} and {2,4} sum to {5,5}.
        	if (pathCosts != null)
        		for (int j = 0; j < cost.length; j++)
                    cost[j] += pathCosts[j];
        }
        return cost;
    }
}
