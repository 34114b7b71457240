package oracle.spatial.network.lod;

/**
 * The evaluate function evaluates the goodness of a clustering result with
 * the given input data.
 */
public interface ClusterEvaluator
{
    /**
     * This method evaluates the goodness of the given clustering result.
     * @param geoCenters Geocenter data indexed by element index (same element index as in cr).
     * @param cr ClusterResult being evaluated.
     * @return The 'goodness' of the clustering result with respect to the given input data.
     * @throws LODNetworkException
     */
    public double evaluate(PointOnNet[] geoCenters, ClusterResult cr) 
        throws LODNetworkException;  
}
