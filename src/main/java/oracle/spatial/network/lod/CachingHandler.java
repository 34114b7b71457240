package oracle.spatial.network.lod;

import java.util.Collection;

/**
 * Interface for Caching Handling used for flush-out of Logical Partitions.
 */
public interface CachingHandler {
    
    /**
     * Returns array of flush-out Partitions.
     * Chosen Partitions must not be from the required Partitions Collection set.
     * @param reqParts required Partitions
     * @param numPartitionsToFlush number of Partitions to flush out
     */
    int[] getPartitionsToFlushOut(Collection<Integer> reqParts,
                                  int numPartitionsToFlush) throws LODNetworkException;
    
    /**
     * Take required actions of Partition usage update.
     * To be used by NetworkManager when a Partition is needed.
     */
    void updateRank(LogicalPartition p);
    
    /**
     * Object.clone is protected, so redeclaring it here lets callers holding only a CachingHandler
     * copy it.
     */
    public Object clone() throws CloneNotSupportedException;
}
