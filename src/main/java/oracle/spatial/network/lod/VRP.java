package oracle.spatial.network.lod;

/**
 * Interface describing Vehicle Route Problem Function.
 */
public interface VRP
{
    /**
     * Compute VRP given a list of data points and a list of depots.
     * It is possible to use only one depot by having only one array in the depots 
     * parameter.
     *   
     * @param points data points to analyze.
     * @param tspFlag type of TSP to calculate. 
     * @param numberOfPaths number of route paths
     * @param depots depots (starting points) for the paths
     * @param constraint analysis constraints on the number of network levels, network partitions
     * of the analysis
     * @param tspConstraint TSP analysis constraints on the TSP tour
     * @return an array of TspPath each of which is a TSP tour that is a solution for this TSP problem.
     */
	public TspPath[] vrp(PointOnNet[][] points, TSP.TourFlag tspFlag, int numberOfPaths, 
            PointOnNet[][] depots, LODNetworkConstraint constraint, TspConstraint tspConstraint)
        throws LODNetworkException;
}
