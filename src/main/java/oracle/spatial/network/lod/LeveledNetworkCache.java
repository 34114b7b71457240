package oracle.spatial.network.lod;

import oracle.spatial.network.lod.config.CachingPolicy;
import oracle.spatial.network.lod.config.LODConfigException;
import oracle.spatial.util.Logger;

/**
 * This internal class is a container that holds the network caches
 * at the various link levels (one NetworkCache per link level).
 */
public class LeveledNetworkCache
{
  private static final Logger logger = Logger.getLogger(LeveledNetworkCache.class.getName());
  /**
   * Link levels are 1-based. Level L is stored at index L - 1, so level 0 or a level above
   * getNumberOfLinkLevels() throws ArrayIndexOutOfBoundsException in every per-level method.
   */
  protected static final int MIN_LINK_LEVEL = 1;
  private NetworkCache[] networkCaches = null;

 /**
   * Constructor
   * Note: One network cache is created for each given caching policy.
   */
  protected LeveledNetworkCache(CachingPolicy[] cpArray) throws LODConfigException
  {
    // The number of link levels is fixed by the number of policies. Policy i configures link level
    // i + 1.
    this.networkCaches = new NetworkCache[cpArray.length];
    for(int i=0; i<cpArray.length; i++)
    {
      this.networkCaches[i] = new NetworkCache(cpArray[i]);      
    }
  }

  protected LeveledNetworkCache(NetworkCache[] networkCaches)
  {
    // The given array is kept as is, not copied. Later changes through either reference are seen
    // by both.
    this.networkCaches = networkCaches;
  }

  /**
   * Returns the number of link levels of the network
   * 
   * @return number of link levels for this cache
   */
  public int getNumberOfLinkLevels()
  {
    return this.networkCaches.length;
  }

  // -----------------------------------------------------------
  // Retrieving Network Elements, like logical partitions 
  // -----------------------------------------------------------

  /**
   * Returns a logical network partition for the given partition identifier 
   * and link level
   * 
   * @param partitionId the partition identifier
   * @param linkLevel the link level
   * @return logical network partition for the given partition ID
   */
  protected LogicalPartition getPartition(int partitionId, int linkLevel)
  {
    // For example, linkLevel 1 reads networkCaches[0].
    NetworkCache nc = this.networkCaches[linkLevel - 1];
    return nc.getPartition(partitionId);
  }
  
  /**
   * Returns all logical partitions for the given link level
   * 
   * @param linkLevel the link level
   * @return all logical partitions as a map
   */
  public LongHashMap<LogicalPartition> getPartitions(int linkLevel)
  {
    return this.networkCaches[linkLevel - 1].getPartitions();
  }
  
  // -----------------------------------------------------------
  // Information needed by caching mechanism 
  // -----------------------------------------------------------

  /**
   * Return the partition identifier for a given logical node identifier.
   * 
   * @param nodeId logical network node identifier
   * @param linkLevel link level
   * @return partition identifier containing the given node
   */
  protected int getNodePartitionId(long nodeId, int linkLevel)
  {
    NetworkCache nc = this.networkCaches[linkLevel - 1];
    return nc.getNodePartitionId(nodeId);
  }
  
  /**
   * Return the partition identifiers for a given logical link identifier.
   * 
   * @param linkId logical network link identifier
   * @param linkLevel link level
   * @return partition identifiers containing the given link
   */
  protected int[] getLinkPartitionIds(long linkId, int linkLevel)
  {
    NetworkCache nc = this.networkCaches[linkLevel - 1];
    return nc.getLinkPartitionIds(linkId);
  }

  /**
   * Returns number of nodes in the network
   * 
   * @param linkLevel link level
   * @return number of network nodes 
   */ 
  protected int getNumberOfNodes(int linkLevel)
  {
    return this.networkCaches[linkLevel - 1].getNumberOfNodes();
  }

  /**
   * Returns number of nodes in the network cache
   * 
   * @param linkLevel link level
   * @return number of nodes in the network cache
   */ 
  public int getNumberOfNodesInMemory(int linkLevel)
  {
    return this.networkCaches[linkLevel - 1].getNumberOfNodesInMemory();
  }

  /**
   * Returns number of nodes in the network cache over all link levels
   * 
   * @return number of nodes in the network cache
   */ 
  protected int getNumberOfNodesInMemory()
  {
    // Sums the node counts of all levels in an int.
    int total = 0;
    for(int i=0; i<this.networkCaches.length; i++)
    {
      total += this.networkCaches[i].getNumberOfNodesInMemory();
    }
    return total;
  }  
  
  /**
   *  Returns the number of logical partitions for a network at given link level
   *  
   *  @param linkLevel network level
   *  @return number of network partitions
   * 
   */
  public int getNumberOfPartitions(int linkLevel)
  {
    return this.networkCaches[linkLevel - 1].getNumberOfPartitions();
  }

  /**
   * Returns an array of logical network partition identifiers
   * 
   * @param linkLevel network level
   * @return list of logical partition identifiers
   */
  public int[] getPartitionIds(int linkLevel)
  {
    return this.networkCaches[linkLevel - 1].getPartitionIds();
  }

  /**
   * Check if the network is partitioned
   * @param linkLevel network level
   * @return true if network is in partitioned form, false otherwise
   */
  protected boolean isNetworkPartitioned(int linkLevel)
  {
    return this.networkCaches[linkLevel - 1].isNetworkPartitioned();
  }

  /**
   * Check if the network is partitioned by finding whether network partition ID values are set
   * @param linkLevel network level
   * @return true if network partition ids are set, false otherwise
   */
  protected boolean isNetworkPartitionedSet(int linkLevel)
  {
    return this.networkCaches[linkLevel - 1].isNetworkPartitionedSet();
  }

  // -----------------------------------------------------------
  // Manipulation methods 
  // -----------------------------------------------------------

  protected synchronized void setNetworkCache(int linkLevel, NetworkCache nc)
  {
    this.networkCaches[linkLevel-1] = nc;
  }

  /**
   * Shrinking drops the caches of the removed top levels. Growing keeps the existing caches. For
   * example, going from 2 to 4 levels copies indices 0 and 1, then creates new caches at indices 2
   * and 3 using the policy of index 1.
   */
  protected synchronized void setNumberOfLinkLevels(int nLevel)
  {
    if(this.networkCaches.length != nLevel)
    {
      NetworkCache [] prevNC = this.networkCaches;
      
      this.networkCaches = new NetworkCache[nLevel];
      
      int minLength = Math.min(prevNC.length, nLevel);
      
      System.arraycopy(prevNC, 0, this.networkCaches, 0, minLength);
      
      // New levels reuse the caching policy of the previous highest level
      for(int i=prevNC.length; i<nLevel ;i++)
      {
        // This reads index prevNC.length - 1, so growing needs at least one existing level.
        this.networkCaches[i] = new NetworkCache(this.networkCaches[prevNC.length - 1].getCachingPolicy());
      }
    }
  }

  /**
   * Set the partition for a given ID and link level
   * @param partitionId the logical partition identifier
   * @param partition network partition data
   * @param linkLevel link level 
   */
  public synchronized void setPartition(int partitionId, LogicalPartition partition, int linkLevel) throws LODNetworkException
  {
    NetworkCache nc = this.networkCaches[linkLevel-1];
    nc.setPartition(partitionId, partition);
  }

  /**
   * Set the partition ID for given logical node ID 
   * @param nodeId network node ID
   * @param partitionId partition ID of the node
   * @param linkLevel link level 
   */
  protected synchronized void setNodePartitionId(long nodeId, int partitionId, int linkLevel)
  {
    NetworkCache nc = this.networkCaches[linkLevel-1];
    nc.setNodePartitionId(nodeId, partitionId);
  }

  protected synchronized void setNumberOfLinks(int nLink, int linkLevel)
  {
    NetworkCache nc = this.networkCaches[linkLevel-1];
    nc.setNumberOfLinks(nLink);  
  }

  protected synchronized void setNumberOfNodes(int nNode, int linkLevel)
  {
    NetworkCache nc = this.networkCaches[linkLevel-1];
    nc.setNumberOfNodes(nNode);  
  }

  protected synchronized void setPartitionIds(int[] pids, int linkLevel)
  {
    NetworkCache nc = this.networkCaches[linkLevel-1];
    nc.setPartitionIds(pids);  
  }

  /**
   * Set if network is partitioned or not
   * @param b true means network is partitioned, false means not partitioned
   * @param linkLevel link level 
   */
  protected synchronized void setIsNetworkPartitioned(boolean b, int linkLevel)
  {
    NetworkCache nc = this.networkCaches[linkLevel-1];
    nc.setIsNetworkPartitioned(b);
  }

  /**
   * Flush the given logical partition from memory
   * 
   * @param id the logical partition identifier
   * @param linkLevel link level
   */
  public synchronized void flushPartition(int id, int linkLevel)
  {
    NetworkCache nc = this.networkCaches[linkLevel-1];
    nc.flushPartition(id);
  }

  /**
   * Clears the contents of one level. The level itself and its cache object remain.
   */
  public synchronized void clear(int linkLevel)
  {
    this.networkCaches[linkLevel-1].clear();
  }

  /**
   * Clears every level but keeps the number of levels.
   */
  public synchronized void clear()
  {
    for(int i=0; i<this.networkCaches.length; i++)
    {
      this.networkCaches[i].clear();
    }
  }

  /**
   * Update the network stored in the cache
   * @param linkLevel link level  
   * @param networkUpdate network update
   */
  public synchronized void update(int linkLevel, NetworkUpdate networkUpdate)
      throws LODNetworkException
  {
    this.networkCaches[linkLevel-1].update(networkUpdate);
  }

  // -----------------------------------------------------------
  // Miscellaneous methods
  // -----------------------------------------------------------

  @Override
  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    if (this.networkCaches != null && this.networkCaches.length != 0)
    {
      for (int i = 0; i < this.networkCaches.length; i++)
      {
        // Prints the 1-based link level, not the array index.
        sb.append("Leveled Network Cache at Link Level: " + (i + 1) + " \n");
        sb.append(this.networkCaches[i]);
      }
    }
    else
    {
      sb.append("Empty Leveled Network Cache...\n");
    }

    return sb.toString();
  }

}
