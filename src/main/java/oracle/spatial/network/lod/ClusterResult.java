package oracle.spatial.network.lod;

/**
 * Info contained in the clustering result.
 */
public interface ClusterResult
{
  /**
   * Get the cluster ID of the given element.
   * @param elementIndex The element index.
   * @return The cluster ID of the element if it is in a cluster.  Otherwise
   * -1 is returned.
   */
  public long getClusterId(long elementIndex);
  
  /**
   * Get the Iterable Clusters interface.
   * @return Iterable Clusters interface.
   */
  public Iterable<Cluster> getClusters();

  /**
   * Get the number of clusters.
   * @return the number of clusters.
   */
  public long size();
}
