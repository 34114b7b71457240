/*
 * Serves network reads from a LeveledNetworkCache first and falls back to the database-backed
 * NetworkIOImpl superclass on a miss, usually storing what it read back into the cache. Cached
 * values are keyed by link level, and most lookups walk the levels from 1 up to the cache's number
 * of link levels, taking the first level whose partition holds the entity. Batch readers gather
 * the ids the cache could not answer, fetch only those from the superclass in one call, and put
 * each result back into its original slot. User data and feature layers are loaded into cached
 * partitions on demand before entities are taken from them.
 */
package oracle.spatial.network.lod;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;

import oracle.spatial.network.NetworkMetadata;
import oracle.spatial.network.ds.DbDataSource;
import oracle.spatial.network.lod.config.CachingPolicy;
import oracle.spatial.network.lod.config.NetworkIOConfig;
import oracle.spatial.util.Logger;

/**
 * This class is the implementation of the CachedNetworkIO interface.
 * It extends NetworkIOImpl.
 */
class CachedNetworkIOImpl extends NetworkIOImpl implements CachedNetworkIO
{
  /**
   * Shared by all instances; used to log when a user data category is loaded into an already
   * cached partition.
   */
  private static final Logger logger = Logger.getLogger(CachedNetworkIOImpl.class.getName());
  /**
   * Every read in this class consults this cache; it is set by either constructor and can be
   * replaced through setNetworkCache.
   */
  private LeveledNetworkCache cache;
  private HashMap<Integer, CachingPolicy> cachingPolicies = new HashMap<Integer, CachingPolicy>();

  /**
   *  Instantiates a new CachedNetworkIOImpl.
   *  
   * @param ds The database data source to fetch data.
   * @param owner The owner of the logical network.
   * @param name The name of the logical network, must be valid.
   * @param metadata The metadata of the logical network.
   * @param config The network I/O configuration.
   * @param cache The network cache.
   * @throws oracle.spatial.network.lod.LODNetworkException on database or metadata error. 
   */
  protected CachedNetworkIOImpl(DbDataSource ds, String owner, String name, 
                                NetworkMetadata metadata, NetworkIOConfig config,
                                LeveledNetworkCache cache) throws LODNetworkException 
  {
    super(ds, owner, name, metadata, config);
    this.cache = cache;
  }
  
  /**
   *  Instantiates a new CachedNetworkIOImpl.
   *  
   * @param conn The database connection to fetch data.
   * @param owner The owner of the logical network.
   * @param name The name of the logical network, must be valid.
   * @param metadata The metadata of the logical network.
   * @param config The network I/O configuration.
   * @param cache The network cache.
   * @throws oracle.spatial.network.lod.LODNetworkException on database or metadata error. 
   */
  protected CachedNetworkIOImpl(Connection conn, String owner, String name, 
                                NetworkMetadata metadata, NetworkIOConfig config,
                                LeveledNetworkCache cache) throws LODNetworkException 
  {
    super(conn, owner, name, metadata, config);
    this.cache = cache;
  }
  
  /**
   * Memoizes the superclass answer per link level, so the database is asked at most once for each
   * level until the cache entry is cleared.
   */
  @Override
  public boolean isNetworkPartitioned(int linkLevel) throws LODNetworkException 
  {
    if (cache.isNetworkPartitionedSet(linkLevel))
      return cache.isNetworkPartitioned(linkLevel);

    boolean bIsNetworkPartitioned = super.isNetworkPartitioned(linkLevel);
    cache.setIsNetworkPartitioned(bIsNetworkPartitioned, linkLevel);
    return bIsNetworkPartitioned;
  }

  /**
   * The cache reports -1 when no count is stored for the level; only then is the count read from
   * the superclass and recorded, so later calls for the same level skip the database.
   */
  @Override
  public int readNumberOfNodes(int linkLevel) throws LODNetworkException 
  {
    int nNumberOfNodes = cache.getNumberOfNodes(linkLevel);
    if (nNumberOfNodes == -1) {
      nNumberOfNodes = super.readNumberOfNodes(linkLevel);
      cache.setNumberOfNodes(nNumberOfNodes, linkLevel);
    }

    return nNumberOfNodes;
  }

  /**
   * The level count always comes from the cache, never from the database, and it bounds the level
   * loops in the node and link readers below.
   */
  @Override
  public int readMaximumLinkLevel() throws LODNetworkException
  {
    return cache.getNumberOfLinkLevels();
  }

  /**
   * Uses isReadFromBlob() as the conversion flag, so the cached and uncached overloads share one
   * code path.
   */
  @Override
  public LogicalPartition readLogicalPartition(int id, int linkLevel,
                                               int[] userDataCategories, 
                                               int[] featureLayers) throws LODNetworkException 
  {
    return readLogicalPartition(id, linkLevel, userDataCategories, featureLayers, isReadFromBlob());
  }

  /**
   * On a miss, the partition is read with the requested user data and feature layers and then
   * cached; on a hit, only the categories and layers it does not yet hold are loaded into it.
   */
  @Override
  public LogicalPartition readLogicalPartition(int id, int linkLevel,
                                                int[] userDataCategories, 
                                                int[] featureLayers,
                                               boolean unparsedLODUserDataConversion) throws LODNetworkException 
  {
    LogicalPartition lparts = cache.getPartition(id, linkLevel);
    if (lparts == null) {
      lparts = super.readLogicalPartition(id, linkLevel, userDataCategories,
                                          featureLayers, unparsedLODUserDataConversion);
      cache.setPartition(id, lparts, linkLevel);
    }
    else {
      //POLICY: Load the user data categories for the partition if not already loaded.
      if (userDataCategories != null && userDataCategories.length > 0) {
        // Each missing category is read through its own user data IO, which loads it into the
        // cached partition object itself.
        for (int i = 0; i < userDataCategories.length; i++) {
          if (!lparts.isUserDataCategoryLoaded(userDataCategories[i])) {
            logger.debug("Loading user data category " + userDataCategories[i] +
            " for partition " + id);
            getUserDataIO(userDataCategories[i]).readUserData(lparts);
          }
        }
      }  
      
      //POLICY: Load the feature layers for partition if not already loaded.
      if (featureLayers != null && featureLayers.length > 0) {
        // Only layers not yet loaded are collected; if all are loaded the database is not touched.
        ArrayList<Integer> layers = new ArrayList();
        for (int i = 0; i < featureLayers.length; i++) {
          if (!lparts.isFeatureLayerLoaded(featureLayers[i]))
            layers.add(featureLayers[i]);
        }
        if (layers.size() > 0) {
          // Converts the list to an int array for readFeatureData; userDataCategories is passed
          // along as well.
          int[] fl = new int[layers.size()];
          for (int i = 0; i < fl.length; i++) {
             fl[i] = layers.get(i);
          }
          super.readFeatureData(lparts, fl, userDataCategories);
        }
      }
    }
  
    return lparts;
  }
  
  /**
   * Reads every partition of a level through the cached single-partition reader, so each one is
   * served from or added to the cache.
   */
  public LogicalPartition[] readLogicalPartitions(int linkLevel, int[] userDataCategories, 
                                                  int[] featureLayers, 
                                                  boolean unparsedLODUserDataConversion) throws LODNetworkException 
  {
    // A null or empty id list is treated as a network with one partition whose id is 0; for
    // example, a null result becomes {0}, and partition 0 is read once.
    int[] ids = readPartitionIds(linkLevel);
    if (ids == null || ids.length == 0)
    {
      ids = new int[1];
      ids[0] = 0;
    }

    LogicalPartition[] lparts = new LogicalPartition[ids.length];
    for (int i = 0; i < ids.length; i++)
    {
      lparts[i] = readLogicalPartition(ids[i], linkLevel, userDataCategories, featureLayers, unparsedLODUserDataConversion);
    }

    return lparts;
  }
  
  @Override
  public LogicalPartition[] readLogicalPartitions(int linkLevel, int[] userDataCategories, 
                                                  int[] featureLayers) throws LODNetworkException 
  {
    return readLogicalPartitions(linkLevel, userDataCategories, featureLayers, isReadFromBlob());
  }
  
  @Override
  public SpatialPartition readSpatialPartition(int id,
                                               int linkLevel, 
                                               int[] userDataCategories, 
                                               int[] featureLayers) throws LODNetworkException 
  {
    return readSpatialPartition(id, linkLevel, userDataCategories, featureLayers, isReadFromBlob());
  }

  /**
   * A cached entry is reused only if it is already a SpatialPartition; otherwise any plain logical
   * partition for that id is flushed and replaced by a freshly read spatial one.
   */
  @Override
  public SpatialPartition readSpatialPartition(int id,
                                               int linkLevel, 
                                               int[] userDataCategories, 
                                               int[] featureLayers,
                                               boolean unparsedLODUserDataConversion) throws LODNetworkException 
  {
    LogicalPartition lparts = cache.getPartition(id, linkLevel);
    SpatialPartition sp = null;
    if (lparts != null && lparts instanceof SpatialPartition)
    {
      sp = (SpatialPartition)lparts; 
    }
    else
    {
      if (lparts != null)
        cache.flushPartition(id, linkLevel);

      // The logical partition is read from the superclass, not from the cache, and then converted
      // to a spatial partition.
      sp = super.readSpatialPartition(super.readLogicalPartition(id, linkLevel, userDataCategories, featureLayers, unparsedLODUserDataConversion));
      cache.setPartition(id, sp, linkLevel);
    }

    // Returns null when the superclass could not produce a spatial partition.
    if (sp == null)
        return null;

    //POLICY: Load the user data categories for the partition.
    if (userDataCategories != null && userDataCategories.length > 0)
        super.readUserData(sp, userDataCategories);
    
    return sp;
  }

  /**
   * Partition lookup by id is treated as a node partition lookup.
   */
  @Override
  public int readPartitionId(long id, int linkLevel) throws LODNetworkException
  {
    return readNodePartitionId(id, linkLevel);
  }

  /**
   * -1 from the cache means the node's partition is unknown at this level. For a non-partitioned
   * level the answer is 0 without a database query; either way the result is cached.
   */
  @Override
  public int readNodePartitionId(long id, int linkLevel) throws LODNetworkException 
  {
    int nPartId = cache.getNodePartitionId(id, linkLevel);

    if (nPartId == -1) {
      if (isNetworkPartitioned(linkLevel))
        nPartId = super.readNodePartitionId(id, linkLevel);
      else
        nPartId = 0;
      cache.setNodePartitionId(id, nPartId, linkLevel);
    }
    return nPartId;
  }
  
  @Override
  public int[] readNodePartitionIds(long[] ids, int linkLevel) throws LODNetworkException 
  {
    // Scans until the first id missing from the cache; for ids {7, 8, 9} with 8 missing, the scan
    // stops at 8 and the whole array is re-read.
    boolean bFullyCached = true;
    int[] nPartId = new int[ids.length];
    for (int i = 0; i < ids.length; i++) {
      nPartId[i] = cache.getNodePartitionId(ids[i], linkLevel);
      if (nPartId[i] == -1) {
        bFullyCached = false;
        break;
      }
    }

    if (!bFullyCached) {
      // On a partial miss all ids are resolved again, by the superclass when partitioned or as all
      // zeros otherwise, and the cached values are discarded.
      if (isNetworkPartitioned(linkLevel))
        nPartId = super.readNodePartitionIds(ids, linkLevel);
      else
      {
        nPartId = new int[ids.length];
        for (int i = 0; i < nPartId.length; i++) {
          nPartId[i] = 0;
        }
      }
    }

    // Cache the node partitions ...
    for (int i = 0; i < nPartId.length; i++) {
      // Writes every entry back, including ones that were already cached.
      cache.setNodePartitionId(ids[i], nPartId[i], linkLevel);
    }
    return nPartId;
  }

  @Override
  public int[] readLinkPartitionIds(long id, 
                                    int linkLevel) throws LODNetworkException 
  {
    // A null result means the link is not cached at this level.
    int[] lkpids = cache.getLinkPartitionIds(id, linkLevel);
    if (lkpids == null) {
      if (isNetworkPartitioned(linkLevel)) {
        lkpids = super.readLinkPartitionIds(id, linkLevel);
      }
      else {
        //Non partitioned
        lkpids = new int[2];
        // A non-partitioned level has only partition 0, so both entries of the two-element result
        // are 0.
        lkpids[0] = 0;
        lkpids[1] = 0;
      }
    }

    return lkpids;
  }
  
  @Override
  public int[] readPartitionIds(int linkLevel) throws LODNetworkException 
  {
    // The partition id list for a level is read once from the superclass and then served from the
    // cache.
    int[] lnkparids = cache.getPartitionIds(linkLevel);
    if (lnkparids == null) {
      lnkparids = super.readPartitionIds(linkLevel);
      cache.setPartitionIds(lnkparids, linkLevel);
    }

    return lnkparids;
  }
  
  /**
   * Tries each link level in turn and returns the node from the first cached partition that holds
   * it; user data is loaded into that partition first so the stand-alone copy carries it.
   */
  @Override
  public LogicalNode readLogicalNode(long id, int[] ud) throws LODNetworkException 
  {
    int linkLevel = -1;        
    for (int i = 1; i <= cache.getNumberOfLinkLevels(); i++)
    {
      int partId = cache.getNodePartitionId(id, i);
      if (partId != -1)
      {
        LogicalPartition lparts = cache.getPartition(partId, i);
        if (lparts != null)
        {
          //POLICY: Load the user data categories for the partition if not already loaded.
          if (ud != null && ud.length > 0)
            super.readUserData(lparts, ud);
          
          LogicalNetNode node = lparts.getNode(id);
          if (node != null)
            return node.toStandAloneNode();
        }
      }
    }
    
    // Reached when no cached partition at any level holds the node.
    return super.readLogicalNode(id, ud);
  }
  
  /**
   * Resolves each id from the cache as readLogicalNode does, then fetches only the misses from the
   * superclass in one batch.
   */
  @Override
  public LogicalNode[] readLogicalNodes(long[] ids, LODUserDataIO[] ios) throws LODNetworkException 
  {
    LogicalNode[] nodes = new LogicalNode[ids.length];
    int maxLinkLevel = readMaximumLinkLevel();
    
    int numberRead = 0;
    for (int n = 0; n < ids.length; n++) {
      long id = ids[n];
      int linkLevel = -1;        
      // Stops at the first level that yields the node, so lower levels take precedence.
      for (int i = 1; i <= maxLinkLevel; i++)
      {
        int partId = cache.getNodePartitionId(id, i);
        if (partId != -1)
        {
          LogicalPartition lparts = cache.getPartition(partId, i);
          if (lparts != null)
          {
            //POLICY: Load the user data for the partition if not already loaded.
            if (ios != null && ios.length > 0)
              super.readUserData(lparts, ios);

            LogicalNetNode node = lparts.getNode(id);
            if (node != null) {
              nodes[n] = node.toStandAloneNode();
              numberRead++;
              break;
            }
          }
        }
      }
    }

    if (numberRead < ids.length)
    {
      // Parallel arrays: toReadIdIdx[k] is the slot in the result for toReadIds[k]. For ids {5, 6,
      // 7} with only 6 missing, they are {1} and {6}.
      int[] toReadIdIdx = new int[ids.length - numberRead];
      long[] toReadIds = new long[toReadIdIdx.length];
      int index = 0;
      for (int i = 0; i < nodes.length; i++)
      {
        if (nodes[i] == null)
        {
          toReadIdIdx[index] = i;
          toReadIds[index] = ids[i];
          index++;          
        }
      }

      LogicalNode[] nodesRead = super.readLogicalNodes(toReadIds, ios);
      for (int i = 0; i < nodesRead.length; i++)
      {
        // Results are mapped back by position, so the k-th node read fills slot toReadIdIdx[k].
        nodes[toReadIdIdx[i]] = nodesRead[i];
      }
    }
    
    return nodes;
  }

  /**
   * Only the lowest level where the node's partition id is cached is examined; there is no
   * fall-through to higher levels.
   */
  @Override
  public SpatialNode readSpatialNode(long id, int[] ud) throws LODNetworkException  
  {        
    int partitionId = -1;        
    int linkLevel = -1;        
    for (int i = 1; i <= cache.getNumberOfLinkLevels(); i++)
    {
      partitionId = cache.getNodePartitionId(id, i);
      if (partitionId != -1)
      {
        linkLevel = i;
        break;
      }
    }
    
    // Uses the cached partition only if it is spatial and its node converts to a SpatialNode; any
    // other outcome falls back to the superclass.
    if (partitionId != -1)
    {                    
      LogicalPartition lparts = cache.getPartition(partitionId, linkLevel);
      if (lparts != null && lparts instanceof SpatialPartition)
      {
        //POLICY: Load the user data for the partition if not already loaded.
        if (ud != null && ud.length > 0)
          super.readUserData(lparts, ud);

        LogicalNetNode node = lparts.getNode(id);
        if (node != null)
        {
          LogicalNode lnode = node.toStandAloneNode();
          if (lnode instanceof SpatialNode)
            return (SpatialNode)lnode;
        }
      }          
    }
    
    return super.readSpatialNode(id, ud);
  }

  /**
   * bRead, not a null check on links, marks resolved slots, because some slots are resolved on
   * purpose to null.
   */
  @Override
  public LogicalLink[] readLogicalLinks(long[] ids, LODUserDataIO[] ios) throws LODNetworkException 
  {
    LogicalLink[] links = new LogicalLink[ids.length];
    boolean[] bRead = new boolean[ids.length];
    int linkLevel;
    int maxLinkLevels = readMaximumLinkLevel();
    int numberRead = 0;

    for (int idx = 0; idx < ids.length; idx++) {
      long id = ids[idx];
      // An id of Long.MIN_VALUE is taken as no link: its slot stays null, it counts as read, and
      // it is never sent to the database.
      if (id == Long.MIN_VALUE) {
        links[idx] = null;
        bRead[idx] = true;
        numberRead++;
        continue;
      }
      
      LogicalNetLink link = null;
        
      for (linkLevel = 1; linkLevel <= maxLinkLevels; linkLevel++) {
        int[] lpIds = null;        
        // For a partitioned level the link's partitions come from the cache; a non-partitioned
        // level only has partition 0.
        if (isNetworkPartitioned(linkLevel))
          lpIds = cache.getLinkPartitionIds(id, linkLevel);
        else {
          lpIds = new int[1];
          lpIds[0] = 0;
        }
        if (lpIds != null) {
          // A link may be listed under more than one partition; each cached one is tried until the
          // link is found.
          for (int j = 0; j < lpIds.length; j++) {
            LogicalPartition lparts = cache.getPartition(lpIds[j], linkLevel);
            if (lparts != null) {
              //POLICY: Load the user data for the partition if not already loaded.
              if (ios != null && ios.length > 0)
                super.readUserData(lparts, ios);
              link = lparts.getLink(id);
              if (link != null) {
                links[idx] = link.toStandAloneLink();
                bRead[idx] = true;
                numberRead++;
                break;
              }
            }
          }
          // Leaves the level loop once the link is found, so the lowest level holding it wins.
          if (links[idx] != null)
            break;
        }
      }
    }

    // links cannot be found in the cache, read them from database ...
    if (numberRead < ids.length) {
      // Gathers unresolved slots and their ids in parallel arrays for one superclass call, as in
      // readLogicalNodes.
      int[] toReadIdIdx = new int[ids.length - numberRead];
      long[] toReadIds = new long[toReadIdIdx.length];
      int index = 0;
      for (int i = 0; i < links.length; i++) {
        if (!bRead[i]) {
          toReadIdIdx[index] = i;
          toReadIds[index] = ids[i];
          index++;
        }
      }

      LogicalLink[] linksRead = super.readLogicalLinks(toReadIds, ios);
      for (int i = 0; i < linksRead.length; i++) {
        links[toReadIdIdx[i]] = linksRead[i];
      }
    }
        
    return links;
  }

  /**
   * Builds each heavy path from two id-keyed maps that readPathNodesLinks fills once for all
   * paths, so a node or link shared by several paths is read only once.
   */
  @Override
  public LogicalHeavyPath[] readLogicalHeavyPaths(LogicalPath[] lps,
                                                  int[] userDataCategories) throws LODNetworkException
  {
    LogicalHeavyPath[] heavypaths = new LogicalHeavyPath[lps.length];
        
    Object[] nodesLinksObjs = readPathNodesLinks(lps, getUserDataIOs(userDataCategories));
    LongHashMap nodes = (LongHashMap)nodesLinksObjs[0];
    LongHashMap links = (LongHashMap)nodesLinksObjs[1];
    
    for (int pathIdx = 0; pathIdx < lps.length; pathIdx ++) {
      long[] lpathLinkIds = lps[pathIdx].getLinkIds();
      LogicalLink[] lpathlinks = new LogicalLink[lpathLinkIds.length];
      for (int j = 0; j < lpathLinkIds.length; j++) {
          // Looks up each link and node by id; every id of every path was put into one of the sets
          // or maps by readPathNodesLinks.
          lpathlinks[j] = (LogicalLink)links.get(lpathLinkIds[j]);  
      }

      long[] lpathNodeIds = lps[pathIdx].getNodeIds();
      LogicalNode[] lpathnodes = new LogicalNode[lpathNodeIds.length];        
      for (int j = 0; j < lpathNodeIds.length; j++) {
          lpathnodes[j] = (LogicalNode)nodes.get(lpathNodeIds[j]);
      }

      // Costs, categorized user data and direction are taken unchanged from the light path.
      LogicalHeavyPath lp = new LogicalHeavyPathImpl(lpathlinks, lpathnodes,
                                                     lps[pathIdx].getCosts(),
                                                     lps[pathIdx].getCategorizedUserData(),
                                                     lps[pathIdx].isReverse());
      heavypaths[pathIdx] = lp;
    }    
    return heavypaths;
  }

  /**
   * Reads the nodes and links of the light paths by cache.
   * 
   * @param paths light paths.
   * @param ios user data io.
   *
   * @return Object[] nodes and links. Array of 2 LongHashMaps 
   *        - first LongHashMap is id/value<LogicalNode> of all nodes included in the paths.
   *        - second LongHashMap is id/value<LogicalLink> of all links included in the paths.
   *  
   */
  private Object[] readPathNodesLinks(LogicalPath[] paths, LODUserDataIO[] ios) throws LODNetworkException 
  {
    // The sets collect ids to fetch from the database; being sets, an id shared by several paths
    // is fetched once.
    LongHashMap nodes = new LongHashMap();
    LongHashMap links = new LongHashMap();
    LongHashSet nodeIds = new LongHashSet();
    LongHashSet linkIds = new LongHashSet();

    for (int i = 0; i < paths.length; i++)
    {
        LogicalPath curPath = paths[i];
        long[] curPathNodeIds = curPath.getNodeIds();  
        long[] curPathLinkIds = curPath.getLinkIds();
        // Size of the per-level scratch array that getCachedNodes fills.
        int linkLevels = readMaximumLinkLevel();

        LogicalNetNode[] tempLpts = new LogicalNetNode[linkLevels];
        // Node n is paired with link n, the link leaving it; the last node has no outgoing link
        // and is handled after the loop, so each path needs at least one node and at least one
        // link fewer than it has nodes.
        for (int n = 0; n < curPathNodeIds.length - 1; n++)
        {
          long id = curPathNodeIds[n];
          long linkId = curPathLinkIds[n];

          LogicalNetNode lpts = getCachedNodes(id, ios, tempLpts);

          // If the node is not cached at any level, both it and its outgoing link are queued for
          // the database without searching the cache for the link.
          if (lpts == null) 
          {
            nodeIds.add(id);
            linkIds.add(linkId);
            continue;
          }

          LogicalNode stlogicalnode = lpts.toStandAloneNode();
          nodes.put(id, stlogicalnode);
          
          // get link
          LogicalNetLink lptl = getCachedLink(tempLpts, linkId);
          // The link is looked for only in the partitions that hold the node at some level, via
          // the entries getCachedNodes left in tempLpts.
          if (lptl != null)
            links.put(linkId, lptl.toStandAloneLink());
          else
            linkIds.add(linkId);
          
          // Clear tempLpts
          for (int t = 0; t < linkLevels; t++)
            tempLpts[t] = null;
        }
        
        // is the path node in cache?
        long id = curPathNodeIds[curPathNodeIds.length - 1];
        // The last node of the path has no outgoing link, so only the node itself is resolved
        // here.
        LogicalNetNode lpts = getCachedNodes(id, ios, tempLpts);
        if (lpts != null) {
          LogicalNode stlogicalnode = lpts.toStandAloneNode();
          nodes.put(id, stlogicalnode);
        }
        else
          nodeIds.add(id);
    }
    
    if (nodeIds.size() > 0) {
      // Nodes are read through the non-caching reader, so the results are not added to the cache.
      LogicalNode[] ldnodes = super.readLogicalNodesNoCache(nodeIds.toArray(), ios);
      for (int i = 0; i < ldnodes.length; i++) {
        LogicalNode node = ldnodes[i];
        nodes.put(node.getId(), node);
      }
    }
    if (linkIds.size() > 0) {
      // Links are read through the superclass, not this class's cached readLogicalLinks, so the
      // cache is not consulted again.
      LogicalLink[] ldlinks = super.readLogicalLinks(linkIds.toArray(), ios);
      for (int i = 0; i < ldlinks.length; i++) {
        LogicalLink link = ldlinks[i];
        links.put(link.getId(), link);
      }
    }

    return new Object[] {nodes, links};
  }
  
  /**
   * Reads a node from the cache.
   * 
   * @param id node id
   * @param ios user data io
   * @param nodes (this is referenced) array of NetNode objects to store all NetNode objects found 
   *              in the cache per node id
   * 
   * @return LogicalNetNode its also found in the nodes, if null, the node is not in cache
   * 
   * @throws LODNetworkException 
   */
  private LogicalNetNode getCachedNodes(long id, 
                                        LODUserDataIO[] ios, LogicalNetNode[] nodes) throws LODNetworkException
  {
        // The scratch array's length sets how many levels are searched; it is sized from
        // readMaximumLinkLevel by the caller.
        LogicalNetNode node = null;
        int linkLevels = nodes.length;
        for (int i = 1; i <= linkLevels; i++)
        {
          // Each level with a cached partition for the node is visited, not only the first, so the
          // caller can search every level's partition for the link.
          int partId = cache.getNodePartitionId(id, i);
          if (partId != -1)
          {
            LogicalPartition part = cache.getPartition(partId, i);
            if (part != null)
            {
              // User data is loaded into each cached partition visited, before its node is taken.
              if (ios != null && ios.length > 0)
                super.readUserData(part, ios);
              
              // Level i is stored at index i-1; the returned node is the one from the lowest level
              // where it was found.
              nodes[i-1] = part.getNode(id);
              if (node == null)
                node = nodes[i-1];
            }
          }
        }
        
        return node;
  }
  
  /**
   * Reads a link from the cache.
   * 
   * @param nodes (this is referenced) array of NetNode objects of all partitions 
   *              in the cache containing this node of a path
   * @param id link id
   * 
   * @return LogicalNetLink if null, the link is not in cache
   */
  private LogicalNetLink getCachedLink(LogicalNetNode[] nodes, long id)
  {
        // Looks in each partition recorded for the node and returns the first fully loaded copy of
        // the link.
        for (int i = 0; i < nodes.length; i++)
        {
          if (nodes[i] != null)
          {
            int partitionId = nodes[i].getPartitionId();
            int linkLevel = nodes[i].getLinkLevel();
            LogicalPartition part = cache.getPartition(partitionId, linkLevel);
            if (part != null)
            {
              LogicalNetLink lptl = part.getLink(id);
              // A partially loaded link is skipped, so the caller fetches a complete one from the
              // database.
              if (lptl != null && !lptl.isPartiallyLoaded())
                return lptl;
            }
          }
        }
        
        return null;
  }

  @Override
  public LeveledNetworkCache getNetworkCache() 
  {
    return this.cache;
  }

  /**
   * Later reads use the new cache; the old cache's contents are not carried over.
   */
  @Override
  public void setNetworkCache(LeveledNetworkCache cache) 
  {
    this.cache = cache;
  }

  /**
   * The update is applied to the cache as a whole; this class adds nothing beyond delegating to
   * it.
   */
  @Override
  public void updateNetworkCache(final int partitionId, 
                                 final NetworkUpdate update) throws LODNetworkException 
  {
    getNetworkCache().update(partitionId, update);
  }
}
