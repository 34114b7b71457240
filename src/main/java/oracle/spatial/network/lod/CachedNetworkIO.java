package oracle.spatial.network.lod;

/**
 * This interface extends NetworkIO interface, and defines the methods
 * that access and update the cache used for reading network entities.
 */
public interface CachedNetworkIO extends NetworkIO 
{
  /** Retrieves the associated LeveledNetworkCache for the logical network.
   *
   * @return The associated LeveledNetworkCache of the logical network.
   */
  public LeveledNetworkCache getNetworkCache();
  
  /** 
   * Sets the LeveledNetworkCache for the logical network.
   * @param networkCache The LeveledNetworkCache to be set. 
   */
  public void setNetworkCache(LeveledNetworkCache networkCache); 

  /**
   * Applies the specified update to the network cache.
   * @param partitionId The partition id
   * @param update The network update to apply
   */
  public void updateNetworkCache(int partitionId, NetworkUpdate update) throws LODNetworkException;
}
