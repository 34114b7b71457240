package oracle.spatial.network.lod;

import java.util.HashMap;

import oracle.spatial.network.lod.config.CachingPolicy;
import oracle.spatial.util.Logger;

/**
 * The NetworkExplorer class is the access point to the objects of a logical network. 
 * The class provides:
 * <ul>
 *  <li>utilities to access network objects</li>
 *  <li>utilities to set or to get information about a NetworkUpdate</li>
 *  <li>methods used to read the objects and populate the caches</li>
 * </ul>
 */
public class NetworkExplorer 
{
    /**
     * DIRECTION_* values are passed as plain ints, and getReverseDirection maps any unknown value
     * to DIRECTION_BOTH.
     */
    private static final Logger logger = Logger.getLogger(NetworkExplorer.class.getName());

    /** Both directions */
    public static final int DIRECTION_BOTH = 0;

    /** Forward direction (from start node to end node) */
    public static final int DIRECTION_FORWARD = 1;

    /** Reverse direction (from end node to start node) */
    public static final int DIRECTION_BACKWARD = 2; 
    
    public static final int MIN_LINK_LEVEL = 1;
    
    /**
     * An invalid link identifier, which indicates that the link does not exist.
     */
    public static final long INVALID_LINK_ID = Long.MIN_VALUE;
    
    /** 
     * An invalid node identifier that indicates that the node does not exist.
     */
    public static final long INVALID_NODE_ID = Long.MIN_VALUE;
    
    /**
     * With no practical node limit, the dynamic caches never flush by size. They hold every
     * partition rebuilt from updates.
     */
    private static int MAX_NODES_IN_CACHE = Integer.MAX_VALUE;

    // IO object for reading/writing Network data
    //
    private NetworkIO reader = null;

    /**
     * Keyed by link level. Lookups by level index this map directly, while getLink and getNode
     * scan every level.
     */
    private HashMap <Integer, NetworkUpdate> networkUpdates = null;

    private LeveledNetworkCache dynamicNetworkCache = null;

    /**
     * Constructs an instance of NetworkExplorer class.
     */
    public NetworkExplorer (NetworkIO reader)
        throws LODNetworkException
    {
        this.reader = reader;
        // One dynamic cache is built per link level reported by the reader.
        int numberOfLinkLevels = reader.readMaximumLinkLevel();
        this.networkUpdates = new HashMap <Integer, NetworkUpdate> ();
        this.dynamicNetworkCache =
            this.initDynamicLeveledNetworkCache (numberOfLinkLevels);
    }

    /** Returns the opposite direction of the original link direction.
     *
     * @param originalDirection The original link direction.
     * @return DIRECTION_BACKWARD if the original direction is DIRECTION_FORWARD;<br>
     *         DIRECTION_FORWARD if the original links direction is DIRECTION_BACKWARD;<br>
     *         DIRECTION_BOTH if the original links direction is DIRECTION_BOTH;<br>
     */
    public static int getReverseDirection(int originalDirection)
    {
        // Any value other than forward or backward, including invalid ones, maps to
        // DIRECTION_BOTH.
        switch (originalDirection)
        {
            case DIRECTION_FORWARD:
                return DIRECTION_BACKWARD;
            case DIRECTION_BACKWARD:
                return DIRECTION_FORWARD;
            default:
                return DIRECTION_BOTH;
        }
    }
    
    private LeveledNetworkCache initDynamicLeveledNetworkCache (int numberOfLinkLevels)
    {
        NetworkCache[] caches = new NetworkCache [numberOfLinkLevels];
        
        for (int l = 0; l < numberOfLinkLevels; l++)
        {
            caches [l] = this.initDynamicNetworkCache ();
        }
    
        return (new LeveledNetworkCache (caches));        
    }
    
    private NetworkCache initDynamicNetworkCache()
    {
        CachingPolicy cachingPolicy = null;
        cachingPolicy = new CachingPolicy ("oracle.spatial.network.lod.LRUCachingHandler", MAX_NODES_IN_CACHE);
        return (new NetworkCache (cachingPolicy));
    }
    
    /** Sets the network updates.
     * 
     * @param updates A hash with link level as the key, and network update as the value.
     */
    public void setNetworkUpdates (HashMap <Integer, NetworkUpdate> updates)
    {
        // Update this network explorer.
        //
        this.networkUpdates = updates;
    
        // Set the link levels.
        //
        int numberOfLinkLevels = 0;
        for (int level : updates.keySet())
        {
            if  (level > numberOfLinkLevels) 
            {
                numberOfLinkLevels = level;
            }
        }
        
        this.dynamicNetworkCache = this.initDynamicLeveledNetworkCache (numberOfLinkLevels);
    }    
    
    /** Sets a network update for a specified link level.
     * 
     * @param level The level of the network.
     * @param update The update for that level of the network.
     * 
     * @see NetworkUpdate
     */
    public void setNetworkUpdate (int level, NetworkUpdate update)
    {        
        this.networkUpdates.put (level, update);
        if (level > this.dynamicNetworkCache.getNumberOfLinkLevels ())
        {
            this.dynamicNetworkCache.setNumberOfLinkLevels (level);
        }
        else
        {
            this.dynamicNetworkCache.clear (level);
        }
    }
    
    /** Retrieves a list of {@link HeavyPointOnNet} objects.
     *
     * @param points The PointOnNet objects being mapped to network objects.
     * @param userDataCategories The user data categories to read.
     * @param featureLayerIds The feature layer ids to read.
     * @return The list of HeavyPointOnNet objects, which is the same size as the list of input points.
     *
     * @throws LODNetworkException
     * 
     * @see HeavyPointOnNet
     * @see PointOnNet
     */
    public HeavyPointOnNet[] getHeavyPointsOnNet(PointOnNet[] points, int[] userDataCategories, int[] featureLayerIds)
      throws LODNetworkException
    {
        HeavyPointOnNet[] heavyPoints = new HeavyPointOnNet[points.length];
        // All points are resolved at the lowest link level only.
        int level = MIN_LINK_LEVEL;
        LogicalLink link;
        
        for (int i = 0; i < points.length; i++)
        {
            PointOnNet point = points[i];
            if (point != null)
            {
                if (point.isNode())
                {
                    long nodeId = point.getNodeId();

                    LogicalNetNode node = this.getNetNode (nodeId, level, userDataCategories, featureLayerIds);
                    
                    // Throw an exception if the point on network can't be read.
                    //
                    if (node == null)
                    {
                        throw new NodeNotFoundException ("Node " + nodeId + " cannot be found.");
                    }
                    heavyPoints[i] = new HeavyPointOnNet (node, point.getUserData ());
                }
                else
                {
                    long linkId = point.getLinkId();

                    // The link is looked up with null user data categories only to check that it
                    // exists and to find its start node. The full link then comes from the
                    // partition that holds the start node.
                    link = this.getLink (linkId, null);
                    
                    // Throw an exception if the point on network can't be read.
                    //
                    if (link == null)
                    {
                        throw new LinkNotFoundException ("Link " + linkId + " cannot be found.");
                    }

                    LogicalPartition partition = this.getPartition (this.getNodePartitionId (link.getStartNodeId(), level), level, userDataCategories, featureLayerIds);
                    LogicalNetLink netLink = partition.getLink (linkId);
                    HeavyPointOnNet heavyPoint = new HeavyPointOnNet (netLink, point.getPercentage(), point.getUserData());
                    heavyPoints [i] =  heavyPoint;
                }
            }
        }
        return (heavyPoints);
    }
    
    /** Retrieves the {@link LogicalLink} object by looking in the network updates first,
     *  and if not found then reading it through the NetworkIO.
     * 
     * @param linkId The ID of the link.
     * @param userDataCategories The user data categories to read.
     * @return The LogicalLink object with the specified ID, or null if no such object
     *         exists in the network.
     */
    public LogicalLink getLink (long linkId, int[] userDataCategories)
        throws LODNetworkException 
    {
        LogicalLink link = null;
        
        if (networkUpdates != null)
        {
            // A deletion seen in any level's update hides the link right away, even if an update
            // visited later would hold it. Iteration order across levels is that of the HashMap.
            for (NetworkUpdate update : networkUpdates.values ())
            {
                // First see if the link has been deleted in the update
                //
                if (update != null)
                {
                    if (update.isLinkDeleted (linkId))
                    {
                        // A deleted link returns null, which callers such as getHeavyPointsOnNet
                        // turn into LinkNotFoundException.
                        return (null);
                    }
                    link = update.getLink (linkId);
                }
                // Now see if the link is cached in the update                
                //
      
                if (link != null)
                {
                    return (link);
                }
            }
        }
        return (this.reader.readLogicalLink (linkId, userDataCategories));
    }

    /** Retrieves the {@link LogicalNode} object with the specified ID.
     * 
     * @param nodeId The ID of the node.
     * @param userDataCategories The user data categories to read in the node object.
     * @return The LogicalNode object with the specified nodeId, or null if no such object
     * exists in the network.
     */
    public LogicalNode getNode (long nodeId, int[] userDataCategories)
        throws LODNetworkException 
    {
        LogicalNode node = null;
        if (networkUpdates != null)
        {
            for (NetworkUpdate update : networkUpdates.values())
            {
                // First see if the node has been deleted in the update
                //
                if (update != null)
                {
                    if (update.isNodeDeleted (nodeId))
                    {
                        return (null);
                    }
                    node = update.getNode (nodeId);
                }
                // Now see if the node is cached in the update                
                //
                if (node != null)
                {
                    return (node);
                }
            }
        }
        return (this.reader.readLogicalNode (nodeId, userDataCategories));
    }

    /**
     * Get a partition from the NetworkIO, or the cache.
     *
     * @param partitionId The partition ID.
     * @param linkLevel The level of the link.
     * @param userDataCategories An array of user data categories to read.
     * @param featureLayerIds An array of feature layer ids to read.
     * @return The partition object with the specified ID.
     * @throws LODNetworkException
     */
    public LogicalPartition getPartition (int partitionId, int linkLevel, int[] userDataCategories, int[] featureLayerIds)
        throws LODNetworkException 
    {
        LogicalPartition result = null;
        PartitionUpdate partitionUpdate = this.getPartitionUpdate (partitionId, linkLevel);
        NetworkUpdate networkUpdate = (this.networkUpdates != null) ? this.networkUpdates.get (linkLevel) : null;
        // Only partitions of a level with a pending update are cached here. Others are read from
        // the reader every time, and any caching of those is up to NetworkIO.
        if (networkUpdate != null)
        {
            result = this.dynamicNetworkCache.getPartition (partitionId, linkLevel);
            if (result == null)
            {
                LogicalPartition originalPartition = 
                    this.reader.readLogicalPartition (partitionId, linkLevel, userDataCategories, featureLayerIds);
                try 
                {
                    // The reader's partition is cloned before the update is applied, so the copy
                    // the reader returns stays unmodified.
                    result = (LogicalPartition) originalPartition.clone ();
                }
                catch (CloneNotSupportedException e)
                {
                    throw new LODNetworkException (e);
                }
                // Nodes and links deleted network-wide first, as NetworkCache.update does.
                for (long nodeId : networkUpdate.getDeletedNodeIds ())
                {
                    result.removeNode (nodeId);
                }
                for (long linkId : networkUpdate.getDeletedLinkIds ())
                {
                    result.removeLink (linkId);
                }
                result.update (partitionUpdate);
                this.dynamicNetworkCache.setPartition (partitionId, result, linkLevel);
            }
        }
        else 
        {
            result = this.reader.readLogicalPartition (partitionId, linkLevel, userDataCategories, featureLayerIds);
        }
        
        return (result);
    }

    private PartitionUpdate getPartitionUpdate (int partitionId, int linkLevel)
    {
        PartitionUpdate partitionUpdate = null;

        if (this.networkUpdates != null)
        {
            NetworkUpdate networkUpdate = networkUpdates.get (linkLevel);
            if (networkUpdate != null)
            {
                partitionUpdate = networkUpdate.getPartitionUpdate (partitionId);
            }
        }
        
        return (partitionUpdate);
    }

    /**
     * The update for the level takes precedence, and -1 from it falls back to the reader. -1 from
     * the reader as well means the node is not found.
     */
    public int getNodePartitionId (long nodeId, int linkLevel)
        throws LODNetworkException
    {
        int partitionId = -1;
        
        if (this.networkUpdates != null)
        {
            NetworkUpdate networkUpdate = networkUpdates.get (linkLevel);
            if (networkUpdate != null)
            {
                partitionId = networkUpdate.getNodePartitionId (nodeId);
            }
        }
        
        if (partitionId == -1)
        {
            partitionId = this.reader.readNodePartitionId (nodeId, linkLevel);
        }
        return (partitionId);
    }

    public LogicalNetNode getNetNode (long nodeId, int linkLevel, int[] userDataCategories, int[] featureLayerIds)
        throws LODNetworkException
    {
        int partitionId = this.getNodePartitionId (nodeId, linkLevel);
        if (partitionId == -1)
        {
            throw new LODNetworkException ("Getting partition ID for node " + nodeId + " failed.");
        }
        LogicalPartition partition = this.getPartition (partitionId, linkLevel, userDataCategories, featureLayerIds);
        return (partition.getNode (nodeId));
    }
    
    /**
     * Returns the node at the other end of the given link from nodeId. If the end node is nodeId,
     * the start node is returned.
     */
    public LogicalNetNode getNetNodeForDummyExternalNode (int partitionId, long nodeId, long linkId, int linkLevel, int[] userDataCategories, int[] featureLayerIds)
        throws LODNetworkException
    {
        LogicalPartition partition = this.getPartition (partitionId, linkLevel, userDataCategories, featureLayerIds);
        LogicalNetLink link = partition.getLink (linkId);
        LogicalNetNode node = link.getEndNode();
        if (node.getId() != nodeId)
        {
            return (node);
        }
        else 
        {
            return (link.getStartNode ());
        }
    }
    
    public LogicalNetLink getNetLink (long linkId, int linkLevel, int partitionId, int[] userDataCategories, int[] featureLayerIds)
        throws LODNetworkException
    {
        LogicalPartition partition = this.getPartition (partitionId, linkLevel, userDataCategories, featureLayerIds);
        if (partition != null)
        {
            return (partition.getLink (linkId));        
        }
        return (null);
    }

    /**
     * Specifies the NetworkIO that this NetworkExplorer is to use to retrieve the logical network objects. 
     *
     * @param reader The NetworkIO object.
     * @throws LODNetworkException
     *
     * @see oracle.spatial.network.lod.NetworkIO 
     */
    public void setReader (NetworkIO reader)
        throws LODNetworkException
    {
        this.reader = reader;
        int numberOfLinkLevels = reader.readMaximumLinkLevel();
        // The cache is resized only when the level count changes; existing cached partitions at
        // surviving levels are kept even though the reader changed.
        if (this.dynamicNetworkCache.getNumberOfLinkLevels() != numberOfLinkLevels)
        {
            this.dynamicNetworkCache.setNumberOfLinkLevels (numberOfLinkLevels);
        }
    }

    public NetworkIO getReader ()
    {
        return (reader);
    }

    public NetworkIO getNetworkIO()
    {
        return (reader);
    }
    
    public HashMap<Integer, NetworkUpdate> getNetworkUpdates ()
    {
        return (this.networkUpdates);
    }
    
    public LeveledNetworkCache getDynamicNetworkCache ()
    {
        return (this.dynamicNetworkCache);
    }
}
