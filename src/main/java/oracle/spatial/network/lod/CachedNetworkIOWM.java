package oracle.spatial.network.lod;

/**
 * This interface extends CachedNetworkIO interface, and defines the workspace
 *  related method that updates the network cache.
 */
public interface CachedNetworkIOWM extends CachedNetworkIO
{
  /**
   * Refreshes the network cache when workspace has been changed. 
   * 
   * @param partitionId partition id.
   * @param curWSName The workspace of the partition that will be called to be cached.
   * @param curWSOwner The workspace Owner of the partition that will be called to be cached.
   * @param nextWSName The workspace that is being merged with the current partition.
   * @param nextWSOwner The workspace Owner that is being merged with the current partition.
   */
  void updateNetworkCacheForWorkspaceChange(int partitionId,
                                            String curWSName,
                                            String curWSOwner,
                                            String nextWSName,
                                            String nextWSOwner) throws LODNetworkException;
}
