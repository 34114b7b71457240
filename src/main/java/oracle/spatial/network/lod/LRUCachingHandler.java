package oracle.spatial.network.lod;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

import oracle.spatial.util.Logger;

/**
 * LRU (Least Recently Used) caching handler. Defines a partition eviction policy based on
 * how recently each partition was accessed.
 */
public class LRUCachingHandler implements CachingHandler
{
  Logger logger = Logger.getLogger(LRUCachingHandler.class.getName());
  private HashMap<Integer, PartitionScore> partitionScores = new HashMap<Integer, PartitionScore>();
  /**
   * Monotonic use counter. Each updateRank takes the next value, so a smaller score always means a
   * partition was touched less recently, and no two scored partitions share a score.
   */
  private long counter = 0;

  // Return the partition with the smallest score, ignoring the given partition ids
  //
  private PartitionScore getLRUPartition(Collection<Integer> skippedPartitionIds)
  {
    PartitionScore p = null;
    long minScore = Long.MAX_VALUE;
    // Simple linear search over all scored partitions.
    for (PartitionScore ps : this.partitionScores.values())
    {
      if (ps.score < minScore && !skippedPartitionIds.contains(ps.getPartitionId()))
      {
        p = ps;
        minScore = ps.score;
      }
    }
    return p;
  }

  /**
   * Get least recently used logical partitions to flush out in order to free the required size
   * 
   * @param residentPartitionIds identifiers of resident partitions, which must not be flushed out
   * @param sizeToFree size to free in the network cache
   * @return logical partition identifiers to flush out to free the required size
   * @throws LODNetworkException if not enough non-resident partitions can be found
   */
  public int[] getPartitionsToFlushOut( Collection<Integer> residentPartitionIds, int sizeToFree) throws LODNetworkException
  {
    ArrayList<Integer> partitionsToFlushOut = new ArrayList<Integer>();
    HashSet<Integer> visitedPartitionIds = new HashSet<Integer>();

    // Each pass rescans every scored partition. Selecting k partitions therefore costs about k
    // full scans.
    PartitionScore p = getLRUPartition(visitedPartitionIds);

    int freedSize = 0;
    // If sizeToFree is zero or negative, the loop never runs and an empty array is returned.
    while (p != null && freedSize < sizeToFree)
    {
      int partitionId = p.getPartitionId();
      // Resident partitions are marked visited so the next scan skips them. They keep their scores
      // and stay in the map.
      visitedPartitionIds.add(partitionId);
      // Don't have to evict the resident partition
      if (!residentPartitionIds.contains(partitionId))
      {
        partitionsToFlushOut.add(partitionId);
        freedSize += p.getPartitionSize();
      }
      p = getLRUPartition(visitedPartitionIds);
    }

    // This is thrown before any score is removed, so a failed call leaves the ranking unchanged.
    if (freedSize < sizeToFree)
    {
      throw new LODNetworkException(
          "Cannot find enough partitions to flush out. Note resident partitions cannot be flushed out.");
    }

    // Convert to an integer array
    int[] partitionIds = new int[partitionsToFlushOut.size()];
    for (int i = 0; i < partitionIds.length; i++)
    {
      partitionIds[i] = partitionsToFlushOut.get(i);
      // Only partitions returned to the caller lose their score. A later updateRank for such a
      // partition re-enters it as the most recent one.
      this.partitionScores.remove(partitionIds[i]);
      logger.debug("Partition " + partitionIds[i] + " is to be flushed out.", "LRUCachingHandler",
          "getPartitionsToFlushOut");
    }

    return partitionIds;
  }

  /**
   * Mark the given logical partition as the most recently used one
   * @param partition logical partition to update
   */
  public void updateRank(LogicalPartition partition)
  {
    // Get existing score object
    int partitionId = partition.getPartitionId();
    PartitionScore score = this.partitionScores.get(partitionId);

    // Update the score
    if (score != null)
    {
      // Pre-increment, so the first partition ever ranked gets score 1.
      score.score = ++this.counter;
    }
    else
    {
      score = new PartitionScore(partition, ++this.counter);
      this.partitionScores.put(partitionId, score);
    }
  }

  /**
   * Clone this caching handler.
   */
  public Object clone()
  {
    LRUCachingHandler handler = new LRUCachingHandler();
    handler.counter = this.counter;
    // Each score is copied, so re-ranking a partition in one handler leaves the other's order.
    for (PartitionScore ps : this.partitionScores.values())
      handler.partitionScores.put(ps.getPartitionId(), new PartitionScore(ps.partition, ps.score));
    return handler;
  }

  // Helper class to keep statistics of the partition usage.
  private class PartitionScore
  {
    private LogicalPartition partition = null;
    private long score;

    PartitionScore(LogicalPartition p, long s)
    {
      partition = p;
      score = s;
    }

    int getPartitionId()
    {
      return this.partition.getPartitionId();
    }

    int getPartitionSize()
    {
      // Size is counted in nodes, which is the unit sizeToFree is compared against.
      return this.partition.getNumberOfNodes();
    }
  }
}
