package oracle.spatial.network.lod;

/**
 * TSP tour represented by an array of PathFeatures plus the 
 * tour order saved as the order of matrices in the PointOnNet[][]
 * input array.
 */
public class TspPathFeature
{

    /**
     * Both arrays are kept as given, not copied.
     */
    private PathFeature[] paths;
    private int[] tspOrder;
    
    public TspPathFeature(PathFeature[] paths, int[] tspOrder)
    {
    	this.paths = paths;
    	this.tspOrder = tspOrder;
    }

    /**
     * @return Returns the path features.
     */
    public PathFeature[] getPaths() {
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
        if (paths == null || paths.length == 0)
            return null;
        // The first path fixes the length of the summed array; if it has no costs, the result is
        // null.
        if (paths[0].getCosts() == null)
        	return null;
        
        double[] cost = new double[paths[0].getCosts().length];
        
        for (int i = 0; i < paths.length; i++) {
        	double[] pathCosts = paths[i].getCosts();
        	// Paths with null costs are skipped. Example: {3,1} plus {2,4} gives {5,5}.
        	if (pathCosts != null)
	            for (int j=0; j<cost.length; j++)
	                cost[j] += pathCosts[j];
        }
        return cost;
    }

    public String toString()
    {
    	// The first line lists the tour order, then one line per path; needs tspOrder and paths
    	// non-null.
    	StringBuffer sb = new StringBuffer();
		sb.append("TSP Points Index Order:").append('\n');
		for (int i=0; i<tspOrder.length; i++)
			sb.append(tspOrder[i]).append(' ');
		sb.append('\n');
		for (int i=0; i<paths.length; i++)
			sb.append(paths[i]).append('\n');
		return sb.toString();
    }
}
