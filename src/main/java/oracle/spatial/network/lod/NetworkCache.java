/*
 * Keeps LogicalPartition objects in memory, keyed by partition ID, together with an index from
 * node ID to partition ID, and evicts partitions when adding one would go over the caching
 * policy's node limit. setPartition asks the policy's caching handler which resident partitions to
 * flush, removes them, stores the new partition, indexes its nodes and refreshes its rank.
 * getPartition also refreshes the rank on every hit. update applies a NetworkUpdate's deletions
 * and per-partition changes to each cached partition. The network-wide node and link counts use -1
 * to mean unknown.
 */
package oracle.spatial.network.lod;

import java.util.Iterator;

import oracle.spatial.network.lod.config.CachingPolicy;
import oracle.spatial.util.Logger;

/**
 * The NetworkCache class is a cache of LogicalPartition objects in memory. It also holds metadata on the network such as 
 * number of nodes, and links.
 */
class NetworkCache
{
    private static final Logger logger = Logger.getLogger(NetworkCache.class.getName());
    
    /**
     * -1 marks a count as not known; both clear and update reset the counts to it.
     */
    private int numberOfNodes = -1;
    private int numberOfLinks = -1;
    
    /**
     * Needed alongside isNetworkPartitioned, because a false value there cannot tell "not
     * partitioned" apart from "never set"; setIsNetworkPartitioned sets both fields.
     */
    boolean isNetworkPartitionedSet = false;
    boolean isNetworkPartitioned = false;
    
    private CachingPolicy policy;
    private CachingHandler handler;
    
    private LongHashMap <LogicalPartition> partitions;
    
    /**
     * Filled from each stored partition's nodes, but flushPartition removes only internal
     * non-boundary nodes, so entries for boundary nodes can outlive their partition.
     */
    private LongHashMap <Integer> nodePartitions;
    
    private int[] partitionIds = null;
   
    
    NetworkCache (CachingPolicy policy)
    {
        this.partitions = new LongHashMap <LogicalPartition> (10);
        this.nodePartitions = new LongHashMap <Integer> (1024);
        this.policy = policy;
        // The handler obtained here picks the partitions to evict in setPartition and keeps the
        // access ranks that setPartition and getPartition refresh.
        this.handler = policy.getCachingHandler();
    }
    
    CachingPolicy getCachingPolicy ()
    {
        return policy;
    }
          
    void setPartition(int partitionId, LogicalPartition partition)
        throws LODNetworkException 
    {
        // Make room for the partition objects if necessary.
        //
        int maximum = policy.getMaxNumberOfNodes ();
        int partitionSize = partition.getNumberOfNodes ();
        int numberOfNodesInCache = this.getNumberOfNodesInMemory ();
        // Example: with a maximum of 1000, 900 nodes cached and a new partition of 250 nodes, 250
        // - (1000 - 900) = 150 nodes must be flushed; zero or less means the partition already
        // fits.
        int nodesToFlush = partitionSize - (maximum - numberOfNodesInCache);
        
        // Free up room in the cache, if necessary.
        //
        if (nodesToFlush > 0)
        {
            logger.debug ("Number of partitions in cache " + this.getNumberOfPartitions (), "NetworkCache", "setPartition");
            logger.debug ("Number of nodes in cache " + numberOfNodesInCache, "NetworkCache", "setPartition");
            logger.debug ("Max number of allowed nodes in cache " + maximum, "NetworkCache", "setPartition");
            
            // A null result flushes nothing, and the partition is still stored below, so the cache
            // can then hold more nodes than the maximum.
            int[] partitionsToFlush = handler.getPartitionsToFlushOut (policy.getResidentPartitions(), nodesToFlush);
            if (partitionsToFlush != null)
            {
                for (int p = 0; p < partitionsToFlush.length; p++)
                {
                    this.flushPartition (partitionsToFlush [p]);
                }
            }
        }        

        // An existing entry with the same ID is replaced, although its nodes were still counted in
        // numberOfNodesInCache above.
        partitions.put (partitionId, partition);
        this.updateNodePartitions (partition);
        
        // The rank is refreshed on insert and on each hit in getPartition, which gives the handler
        // an access history to choose flush victims from.
        handler.updateRank (partition);
    }
 
    LogicalPartition getPartition (int partitionId)
    {
        LogicalPartition partition = partitions.get (partitionId);
        
        if (partition != null)
        {
            handler.updateRank (partition);
        }
        
        return (partition);
    }
    
    LongHashMap <LogicalPartition> getPartitions ()
    {
        return (partitions);
    }
    
    private void updateNodePartitions (LogicalPartition p)
        throws LODNetworkException
    {
        LogicalNetNode [] nodes = p.getNodes ();

        for (int n = 0; n < nodes.length; n++)
        {
            long nodeId = nodes [n].getId();
            // The partition is asked for each node's partition ID instead of this partition's own
            // ID being used, and a later partition holding the same node overwrites the entry.
            nodePartitions.put (nodeId, p.getNodePartitionId (nodeId));
        }
    }

    int getNodePartitionId (long nodeId)
    {
        Integer partitionId = nodePartitions.get (nodeId);
        if (partitionId != null)
        {
            return (partitionId.intValue ());
        }
        // -1 means the node is not indexed, the same value NetworkExplorer.getNodePartitionId
        // treats as "ask the reader".
        return (-1);
    }
    
    void setNodePartitionId (long nodeId, int partitionId)
    {
        nodePartitions.put (nodeId, partitionId);
    }
    
    int[] getLinkPartitionIds (long linkId)
    {
        LogicalPartition partition;
        int[] partitionIds = null;

        // Cached partitions are scanned in iteration order and the first non-null answer wins; a
        // LinkNotFoundException only skips that partition, and null is returned when no cached
        // partition knows the link.
        for (Iterator <LogicalPartition> i = partitions.valuesIterator(); i.hasNext();)
        {
            partition = i.next();
            try 
            {
                partitionIds = partition.getLinkPartitionIds (linkId);
            }
            catch (LinkNotFoundException e)
            {
                partitionIds = null;
                continue;
            }
            if (partitionIds != null)
            {
                break;
            }
        }
        
        return (partitionIds);
    }
    /** Returns the number of links in the network.
     *
     * @return The number of links in the network.
     */
    int getNumberOfLinks ()
    {
        return (numberOfLinks);
    }

    int getNumberOfNodes ()
    {
        return (numberOfNodes);
    }

    /**
     * Recomputed by summing all cached partitions on every call, including each call to
     * setPartition, so its cost grows with the number of partitions.
     */
    int getNumberOfNodesInMemory ()
    {
        LogicalPartition partition;
        int numberOfNodes = 0;
        for (Iterator <LogicalPartition> i = partitions.valuesIterator(); i.hasNext();)
        {
            partition = i.next();
            numberOfNodes += partition.getNumberOfNodes ();
        }
        
        return (numberOfNodes);
    }

    int getNumberOfPartitions ()
    {
        return (partitions.size());
    }

    void setNumberOfLinks (int linkCount)
    {
        this.numberOfLinks = linkCount;
    }

    void setNumberOfNodes (int nodeCount)
    {
        this.numberOfNodes = nodeCount;
    }
    
    void setPartitionIds (int[] partitionIds)
    {
        this.partitionIds = partitionIds;
    }
    
    int[] getPartitionIds ()
    {
        return (partitionIds);
    }

    boolean isNetworkPartitioned ()
    {
        return (isNetworkPartitioned);
    }

    boolean isNetworkPartitionedSet ()
    {
        return (isNetworkPartitionedSet);
    }

    void setIsNetworkPartitioned (boolean partitioned)
    {
        this.isNetworkPartitioned = partitioned;
        this.isNetworkPartitionedSet = true;
    }
    
    void flushPartition (int partitionId)
    {
        // Unknown partition IDs are ignored.
        if (partitions.containsKey (partitionId))
        {
            LogicalPartition p = partitions.get (partitionId);
            
            // Only internal non-boundary nodes are dropped from the node index, so a boundary
            // node's entry may still point to the flushed partition.
            long [] nodeIds = p.getInternalNonBoundaryNodeIds();
            for (int n = 0; n < nodeIds.length; n++)
            {
                nodePartitions.remove (nodeIds [n]);
            }
            p = null;
            
            partitions.remove (partitionId);            
        }        
    }

    // Clear the caches in memory.
    // 
    void clear ()
    {
        numberOfNodes = -1;
        numberOfLinks = -1;
        partitions.clear();
        nodePartitions.clear();
        partitionIds = null;
    }

    void update (NetworkUpdate update)
        throws LODNetworkException
    {
        // Deleted nodes leave the node index first, then every cached partition removes the same
        // nodes and the deleted links.
        long [] nodeIds = update.getDeletedNodeIds();
        if (nodeIds != null)
        {
            for (int i = 0; i < nodeIds.length; i++)
            {
                nodePartitions.remove (nodeIds [i]);
            }
        }
        
        long [] linkIds = update.getDeletedLinkIds();
        
        LogicalPartition partition;
        for (Iterator <LogicalPartition> i = partitions.valuesIterator(); i.hasNext(); )
        {
            partition = i.next();
            int partitionId = partition.getPartitionId();
            
            if (nodeIds != null)
            {
                for (int n = 0; n < nodeIds.length; n++)
                {
                    partition.removeNode (nodeIds [n]);
                }
            }
            if (linkIds != null)
            {
                for (int l = 0; l < linkIds.length; l++)
                {
                    partition.removeLink (linkIds [l]);
                }
            }
            
            // Partition-specific changes are applied after the deletions and are looked up by each
            // cached partition's own ID.
            partition.update (update.getPartitionUpdate (partitionId));
        }
        
        // Set the number of nodes and links to invalid.
        //
        this.setNumberOfNodes (-1);
        this.setNumberOfLinks (-1);
    }
    
    public String toString()
    {
        StringBuffer strBufStringValue = new StringBuffer();
   
        // An empty cache gives a short fixed text without the node counts.
        if (this.getNumberOfPartitions() == 0)
        {
            return "\tEmpty Cache...\n"; 
        }
        else
        {
            strBufStringValue.append("\tNo. of Partitions in Cache: " + this.getNumberOfPartitions() + "\n");
      
            // Get ID of each Partition in Cache
       
        
            LogicalPartition partition;
            strBufStringValue.append("\t( "); 
            for (Iterator <LogicalPartition> i = partitions.valuesIterator(); i.hasNext();) 
            { 
                partition = i.next();           
                strBufStringValue.append(partition.getPartitionId() + " ");
            }
            strBufStringValue.append(")\n");
        
            strBufStringValue.append("\tNo. of Nodes in Cache: " + this.getNumberOfNodesInMemory() + "\n");        
                
            strBufStringValue.append("\tNo. of Max. Nodes Allowed in Cache: " + this.policy.getMaxNumberOfNodes() + "\n");        
            
            return strBufStringValue.toString();
        }
    }
}
