package oracle.spatial.network.lod;

/**
 *  DefaultSingleSourceShortestPaths provides an implementation of the interface SingleSourceShortestPaths.
 *  It applies the algorithm, specified by parameter, to calculate shortest paths among 
 *  pairs of nodes.
 *
 */
public class DefaultSingleSourceShortestPaths implements SingleSourceShortestPaths
{
	private ShortestPath spAlgorithm;

	/**
	 * Constructor
	 * @param algorithm the shortest path algorithm.
	 */
	public DefaultSingleSourceShortestPaths(ShortestPath algorithm)
	{
        spAlgorithm = algorithm;
	}
    
    /* see SingleSourceShortestPaths interface.*/
    public LogicalSubPath[] shortestPaths(PointOnNet[] source, PointOnNet[][] targets,
			LODNetworkConstraint constraint, int direction) throws LODNetworkException {

		// Each target pool is solved separately from the same source pool, so the results match
		// targets index for index.
		LogicalSubPath[] sPaths = new LogicalSubPath[targets.length];
		for(int i=0; i<targets.length; i++) {
			PointOnNet[] target = targets[i];
			// Exceptions are not caught here, so one failing target aborts the whole call.
			sPaths[i] = spAlgorithm.shortestPath(source, target, constraint, direction);
		}

        return sPaths;
    }
    
    /* see SingleSourceShortestPaths interface.*/
    public LogicalLightSubPath[] shortestPathsLight(PointOnNet[] source, PointOnNet[][] targets,
			LODNetworkConstraint constraint, int direction) throws LODNetworkException {

		LogicalLightSubPath[] sPaths = new LogicalLightSubPath[targets.length];
		for(int i=0; i<targets.length; i++) {
			PointOnNet[] target = targets[i];
			sPaths[i] = AnalysisUtility.subPathToLightSubPath(spAlgorithm.
			        shortestPath(source, target, constraint, direction));
		}

        return sPaths;
        
    }
    
    public void setNetworkAnalyst(NetworkAnalyst analyst){
    	
    }
    
    /**
     * Generate a copy for potential parallel usage, with internal states separate
     * @return a DefaultSingleSourceShortestPaths instance 
     */
    public DefaultSingleSourceShortestPaths clone(){
    	// The clone wraps a clone of the algorithm, so copies do not share search state.
    	return new DefaultSingleSourceShortestPaths(this.spAlgorithm.clone());
    }

}
