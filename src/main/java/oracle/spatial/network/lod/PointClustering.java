package oracle.spatial.network.lod;

/**
 * Clusters points located on the network.
 *
 */
public interface PointClustering{
	/**
	 * Cluster PointOnNet array into clusters.
	 * @param pList input array of PointOnNet
	 * @return ClusterResult, from which you can get clustered PointOnNet return.
	 */
  public ClusterResult cluster(PointOnNet[] pList)  throws LODNetworkException;
  
  /**
   * Set clustering constraint.
   * @param constraint
   */
  public void setClusteringConstraint(ClusteringConstraint constraint);
    
  /**
   * Get clustering constraint.
   * @return the clustering constraint
   */
  public ClusteringConstraint getClusteringConstraint();
}
