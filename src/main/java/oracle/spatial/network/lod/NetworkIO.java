/*
 * Declares the storage contract that the LOD network code reads and writes through. A JDBC
 * connection or data source, together with the network names and metadata, configures an instance.
 * The remaining calls load logical or spatial networks, partitions, nodes, links, paths and
 * features by link level, partition level or id. Edits go back through commit and rollback, path,
 * sub-path and buffer writes, NetworkUpdate reads and partition blob generation. Every method
 * declares LODNetworkException except the getters, the setters and the two temporary id
 * generators.
 */
package oracle.spatial.network.lod;

import java.sql.Connection;
import java.util.Calendar;
import java.util.Map;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.NetworkMetadata;
import oracle.spatial.network.ds.IDataSource;
import oracle.spatial.network.lod.config.NetworkIOConfig;

/**
 * This interface specifies methods to handle input/output operations with network 
 * objects.
 */
public interface NetworkIO
{

    /**
     * open and close are the only lifecycle calls declared, and both can fail with
     * LODNetworkException, so code that releases resources must also handle a failing close.
     */
    public void open()
          throws LODNetworkException;

    public void close()
           throws LODNetworkException;

    /**
     * Storage access is supplied through two get/set pairs: a JDBC Connection here and an
     * IDataSource just below.
     */
    public Connection getConnection();

    public void setConnection(Connection connection);

    public IDataSource getDataSource();

    public void setDataSource(IDataSource dataSource);

    /**
     * The global network name has a setter, but getNetworkName below has none, so the network name
     * itself can't be changed through this interface.
     */
    public String getGlobalNetworkName();

    public void setGlobalNetworkName(String globalNetworkName);

    public String getNetworkName();

    /**
     * Metadata can be replaced through setNetworkMetadata, while the NetworkIOConfig returned by
     * the next getter has no setter here.
     */
    public NetworkMetadata getNetworkMetadata();

    public NetworkIOConfig getNetworkIOConfig();

    public void setNetworkMetadata(NetworkMetadata metadata);

    /**
     * User data readers are exchanged as a whole array rather than added one at a time.
     */
    public LODUserDataIO[] getUserDataIOs();

    public void setUserDataIOs(LODUserDataIO[] userDataIOs);

    /**
     * The blob read mode and the PartitionBlobTranslator are plain get/set pairs and declare no
     * checked exceptions.
     */
    public boolean isReadFromBlob();

    public void setReadFromBlob(boolean readFromBlob);

    public PartitionBlobTranslator getPartitionBlobTranslator();

    public void setPartitionBlobTranslator(PartitionBlobTranslator translator);

    /**
     * commit and rollback sit beside the connection accessors and may fail with
     * LODNetworkException, so callers must handle a failed commit as well as a failed rollback.
     */
    public void commit()
           throws LODNetworkException;

    public void rollback()
           throws LODNetworkException;

    /**
     * Unlike getNextTmpNodeId and getNextTmpLinkId further down, this id source declares
     * LODNetworkException, so the caller has to handle its failure.
     */
    public long getNextId()
               throws LODNetworkException;

    /**
     * Node existence checks take an array of ids and return a boolean array. isNodesExist and
     * hasNodes have identical signatures, so only their names set them apart.
     */
    public boolean[] isNodesExist(long[] nodeIds)
                   throws LODNetworkException;

    public boolean[] hasNodes(long[] nodeIds)
                   throws LODNetworkException;

    /**
     * Link counterparts of the two node checks, again with identical signatures.
     */
    public boolean[] isLinksExist(long[] linkIds)
                   throws LODNetworkException;

    public boolean[] hasLinks(long[] linkIds)
                   throws LODNetworkException;

    /**
     * Sets the blob info of partition pt_id at link level ll, adding the entry first when it does
     * not exist. The counts ni, ne, il, el, inl and outl are stored as NUM_INODES, NUM_ENODES,
     * NUM_ILINKS, NUM_ELINKS, NUM_INLINKS and NUM_OUTLINKS, and isUserDataIncluded as
     * USER_DATA_INCLUDED.
     */
    public void updatePartitionBlobInfo(int pt_id,
                                        int ll,
                                        int ni,
                                        int ne,
                                        int il,
                                        int el,
                                        int inl,
                                        int outl,
                                        boolean isUserDataIncluded)
                         throws LODNetworkException;

    /**
     * Counts and id lists are each scoped by a single link level argument.
     */
    public int readNumberOfNodes(int linkLevel)
               throws LODNetworkException;

    public int readNumberOfLinks(int linkLevel)
               throws LODNetworkException;

    /**
     * Ids come back as primitive long arrays, which avoids boxing one Long per id when a link
     * level is large.
     */
    public long[] readNodeIds(int linkLevel)
           throws LODNetworkException;

    public long[] readLinkIds(int linkLevel)
           throws LODNetworkException;

    /**
     * Returns one node at the link level without a caller-chosen id. This is handy as a starting
     * point when any node will do.
     */
    public LogicalNode readArbitraryLogicalNode(int linkLevel,int[] userDataCategories)
                   throws LODNetworkException;

    /**
     * Link counterpart of readArbitraryLogicalNode, taking the same link level and category
     * arguments.
     */
    public LogicalLink readArbitraryLogicalLink(int linkLevel,int[] userDataCategories)
                   throws LODNetworkException;

    /**
     * number caps how many nodes are returned. The array may be shorter when the link level holds
     * fewer nodes.
     */
    public LogicalNode[] readArbitraryLogicalNodes(int linkLevel, 
                                                   int number,
                                                   int[] userDataCategories)
                         throws LODNetworkException;

    /**
     * Link counterpart of readArbitraryLogicalNodes; number plays the same role as it does there.
     */
    public LogicalLink[] readArbitraryLogicalLinks(int linkLevel, 
                                                   int number,
                                                   int[] userDataCategories)
                         throws LODNetworkException;

    /**
     * Five overloads choose what a whole link level carries: node and link switches, a single user
     * data switch, separate node and link category arrays with or without in-memory ids, or one
     * shared category array.
     */
    public LogicalBasicNetwork readLogicalNetwork(int linkLevel,
                                                  boolean withNodes,
                                                  boolean withLinks)
                               throws LODNetworkException;

    public LogicalBasicNetwork readLogicalNetwork(int linkLevel,
                                                  boolean withUserData)
                               throws LODNetworkException;

    public LogicalBasicNetwork readLogicalNetwork(int linkLevel,
                                                  int[] nodeUserDataCategories,
                                                  int[] linkUserDataCategories,
                                                  boolean withInMemoryIds)
                               throws LODNetworkException;

    public LogicalBasicNetwork readLogicalNetwork(int linkLevel,
                                                  int[] nodeUserDataCategories,
                                                  int[] linkUserDataCategories)
                               throws LODNetworkException;

    public LogicalBasicNetwork readLogicalNetwork(int linkLevel,
                                                  int[] userDataCategories)
                               throws LODNetworkException;

    /**
     * partitionId names a partition within the link level selected by linkLevel.
     */
    public LogicalPartition readLogicalPartition(int partitionId,
                                                 int linkLevel,
                                                 boolean withNodes,
                                                 boolean withLinks)
                            throws LODNetworkException;

    /**
     * Besides forms that mirror readLogicalNetwork, this overload pairs a single category array
     * with withInMemoryIds.
     */
    public LogicalPartition readLogicalPartition(int partitionId,
                                                 int linkLevel,
                                                 int[] userDataCategories,
                                                 boolean withInMemoryIds)
                            throws LODNetworkException;

    public LogicalPartition readLogicalPartition(int partitionId,
                                                 int linkLevel,
                                                 int[] nodeUserDataCategories,
                                                 int[] linkUserDataCategories,
                                                 boolean withInMemoryIds)
                            throws LODNetworkException;

    /**
     * Overload resolution separates these forms by argument type: a boolean third argument picks
     * the user data switch, and an int[] picks the category array.
     */
    public LogicalPartition readLogicalPartition(int partitionId,
                                                 int linkLevel,
                                                 boolean withUserData)
                            throws LODNetworkException;

    public LogicalPartition readLogicalPartition(int partitionId,
                                                 int linkLevel,
                                                 int[] userDataCategories)
                            throws LODNetworkException;

    public LogicalPartition readLogicalPartition(int partitionId,
                                                 int linkLevel,
                                                 int[] nodeUserDataCategories,
                                                 int[] linkUserDataCategories)
                            throws LODNetworkException;

    /**
     * These load every partition of a level in one call, so they take partitionLevel instead of a
     * partitionId and linkLevel pair and return an array.
     */
    public LogicalPartition[] readLogicalPartitions(int partitionLevel,
                                                    boolean withNodes,
                                                    boolean withLinks)
                              throws LODNetworkException;

    public LogicalPartition[] readLogicalPartitions(int partitionLevel,
                                                    int[] nodeUserDataCategories,
                                                    int[] linkUserDataCategories,
                                                    boolean withInMemoryIds)
                              throws LODNetworkException;

    public LogicalPartition[] readLogicalPartitions(int partitionLevel,
                                                    int[] userDataCategories,
                                                    boolean withInMemoryIds)
                              throws LODNetworkException;

    public LogicalPartition[] readLogicalPartitions(int partitionLevel,
                                                    boolean withUserData)
                              throws LODNetworkException;

    public LogicalPartition[] readLogicalPartitions(int partitionLevel,
                                                    int[] userDataCategories)
                              throws LODNetworkException;

    public LogicalPartition[] readLogicalPartitions(int partitionLevel,
                                                    int[] nodeUserDataCategories,
                                                    int[] linkUserDataCategories)
                              throws LODNetworkException;

    /**
     * Returns nothing, so any data it reads can reach the caller only through the partition
     * argument.
     */
    public void readUserData(LogicalPartition partition,
                             int[] userDataCategories)
                throws LODNetworkException;

    /**
     * Each partition lookup has a single-id form and an array form, both scoped by partitionLevel.
     */
    public int readPartitionId(long id,
                               int partitionLevel)
               throws LODNetworkException;

    public int[] readPartitionIds(long[] ids,
                                  int partitionLevel)
                 throws LODNetworkException;

    public int readNodePartitionId(long id,
                                   int partitionLevel)
               throws LODNetworkException;

    public int[] readNodePartitionIds(long[] ids,
                                      int partitionLevel)
                 throws LODNetworkException;

    /**
     * Even the single-id form for links returns int[], whereas the single-id node and generic
     * forms return one int.
     */
    public int[] readLinkPartitionIds(long id,
                                      int partitionLevel)
                 throws LODNetworkException;

    public int[] readLinkPartitionIds(long[] ids,
                                      int partitionLevel)
                 throws LODNetworkException;

    /**
     * Results come back as a LongHashMap with long keys and int[] values, one map for the whole
     * batch.
     */
    public LongHashMap<int[]> readAdjacentPartitionIdsForNodes(
           long[] nodeIds,
           int partitionLevel)
           throws LODNetworkException;

    public LongHashMap<int[]> readAdjacentPartitionIdsForLinks(
           long[] linkIds,
           int partitionLevel)
           throws LODNetworkException;

    /**
     * This overload takes only a partitionLevel, so a call with a single int argument resolves
     * here rather than to readPartitionIds(long[], int).
     */
    public int[] readPartitionIds(int partitionLevel)
           throws LODNetworkException;

    public int readNumberOfPartitions(int partitionLevel)
               throws LODNetworkException;

    /**
     * Component queries are scoped by partition level; readComponentId maps one node id to an int.
     */
    public int readNumberOfConnectedComponents(int partitionLevel)
                throws LODNetworkException;

    public int[] readComponentIds(int partitionLevel)
           throws LODNetworkException;

    public int readComponentId(long nodeId,
                               int partitionLevel)
               throws LODNetworkException;

    /**
     * Logical link and node reads come in single and array forms, each taking either a
     * withUserData switch or a category array.
     */
    public LogicalLink readLogicalLink(long linkId, boolean withUserData)
                       throws LODNetworkException;

    public LogicalLink readLogicalLink(long linkId, int[] userDataCategories)
                       throws LODNetworkException;

    public LogicalLink[] readLogicalLinks(long[] linkIds, boolean withUserData)
                         throws LODNetworkException;


    public LogicalLink[] readLogicalLinks(long[] linkIds, int[] userDataCategories)
                         throws LODNetworkException;

    public LogicalNode readLogicalNode(long nodeId, boolean withUserData)
                       throws LODNetworkException;

    public LogicalNode[] readLogicalNodes(long[] nodeIds, boolean withUserData)
                        throws LODNetworkException;

    public LogicalNode readLogicalNode(long nodeId, int[] userDataCategories)
                       throws LODNetworkException;

    public LogicalNode[] readLogicalNodes(long[] nodeIds, int[] userDataCategories)
                        throws LODNetworkException;

    /**
     * These overloads differ from the by-id forms in their first argument: readLogicalNodes(2,
     * cats) passes an int and resolves to this link-level form, while a long[] first argument
     * selects the by-id form.
     */
    public LogicalNode[] readLogicalNodes(int linkLevel, 
                                          int[] nodeDataCategories)
                         throws LODNetworkException;

    public LogicalLink[] readLogicalLinks(int linkLevel, 
                                          int[] linkDataCategories)
                         throws LODNetworkException;

    /**
     * The two temporary id generators declare no checked exception, unlike getNextId.
     */
    public long getNextTmpNodeId();

    public long getNextTmpLinkId();

    /**
     * Path and sub-path reads follow the same single/array and switch/category pattern as the node
     * and link reads.
     */
    public LogicalPath readLogicalPath(long pathId, boolean withUserData)
                       throws LODNetworkException;

    public LogicalPath readLogicalPath(long pathId, int[] userDataCategories)
                       throws LODNetworkException;

    public LogicalPath[] readLogicalPaths(long[] pathIds, boolean withUserData)
                         throws LODNetworkException;

    public LogicalPath[] readLogicalPaths(long[] pathIds, int[] userDataCategories)
                         throws LODNetworkException;

    public LogicalSubPath readLogicalSubPath(long subPathId, boolean withUserData)
                          throws LODNetworkException;

    public LogicalSubPath readLogicalSubPath(long subPathId, int[] userDataCategories)
                          throws LODNetworkException;

    public LogicalSubPath[] readLogicalSubPaths(long[] subPathIds,
                                                boolean withUserData)
                            throws LODNetworkException;


    public LogicalSubPath[] readLogicalSubPaths(long[] subPathIds,
                                                int[] userDataCategories)
                            throws LODNetworkException;

        /**
         * Heavy path reads start from LogicalPath objects the caller already holds, not from path
         * ids.
         */
        public LogicalHeavyPath readLogicalHeavyPath(LogicalPath path,
                                                 boolean withUserData)
                            throws LODNetworkException;
    
    public LogicalHeavyPath[] readLogicalHeavyPaths(LogicalPath[] paths,
                                                boolean withUserData)
                         throws LODNetworkException;

    public LogicalHeavyPath readLogicalHeavyPath(LogicalPath path,
                                                 int[] userDataCategories)
                            throws LODNetworkException;
    
    public LogicalHeavyPath[] readLogicalHeavyPaths(LogicalPath[] paths,
                                                int[] userDataCategories)
                         throws LODNetworkException;


    /**
     * Spatial reads take either a logical object to build on, or ids with the same loading options
     * as the logical reads.
     */
    public SpatialBasicNetwork readSpatialNetwork(LogicalBasicNetwork logicalNetwork)
                               throws LODNetworkException;

    public SpatialPartition readSpatialPartition(LogicalPartition partition)
                            throws LODNetworkException;

    public SpatialPartition readSpatialPartition(int partitionId,
                                                 int linkLevel,
                                                 boolean withUserData)
                            throws LODNetworkException;

    public SpatialPartition readSpatialPartition(int partitionId,
                                                 int linkLevel,
                                                 int[] nodeUserDataCategories,
                                                 int[] linkUserDataCategories)
                            throws LODNetworkException;

    public SpatialPartition readSpatialPartition(int partitionId,
                                                 int linkLevel,
                                                 int[] nodeUserDataCategories,
                                                 int[] linkUserDataCategories,
                                                 boolean withInMemoryIds)
                            throws LODNetworkException;

    public SpatialPartition readSpatialPartition(int partitionId,
                                                 int linkLevel,
                                                 boolean withNodes,
                                                 boolean withLinks)
                            throws LODNetworkException;

    /**
     * The MBR reads return JGeometry: one geometry for a partition at a link level, or a Map keyed
     * by Integer for a partition level.
     */
    public JGeometry readSpatialPartitionMBR(int partitionId, int linkLevel)
                    throws LODNetworkException;

    public Map<Integer, JGeometry> readSpatialPartitionMBRs(int partitionLevel)
                                   throws LODNetworkException;
    
    public SpatialLink readSpatialLink(long linkId, boolean withUserData)
                       throws LODNetworkException;

    public SpatialLink[] readSpatialLinks(long[] linkIds, boolean withUserData)
                         throws LODNetworkException;

    public SpatialLink readSpatialLink(long linkId, int[] userDataCategories)
                       throws LODNetworkException;

    public SpatialLink[] readSpatialLinks(long[] linkIds, int[] userDataCategories)
                         throws LODNetworkException;

    public SpatialNode readSpatialNode(long nodeId, boolean withUserData)
                       throws LODNetworkException;

    public SpatialNode[] readSpatialNodes(long[] nodeIds,boolean withUserData)
                        throws LODNetworkException;

    public SpatialNode readSpatialNode(long nodeId, int[] userDataCategories)
                       throws LODNetworkException;

    public SpatialNode[] readSpatialNodes(long[] nodeIds,int[] userDataCategories)
                        throws LODNetworkException;

    public SpatialPath readSpatialPath(long pathId, boolean withUserData)
                        throws LODNetworkException;

    public SpatialPath readSpatialPath(long pathId, int[] userDataCategories)
                        throws LODNetworkException;

    public SpatialPath[] readSpatialPaths(long[] pathIds,
                                          boolean withUserData)
                         throws LODNetworkException;

    public SpatialPath[] readSpatialPaths(long[] pathIds,
                                          int[] userDataCategories)
                         throws LODNetworkException;

    public SpatialHeavyPath readSpatialHeavyPath(LogicalPath path, boolean withUserData)
                           throws LODNetworkException;

    public SpatialHeavyPath readSpatialHeavyPath(LogicalPath path, int[] userDataCategories)
                           throws LODNetworkException;

    public SpatialHeavyPath[] readSpatialHeavyPaths(LogicalPath[] paths, boolean withUserData)
                              throws LODNetworkException;

    public SpatialHeavyPath[] readSpatialHeavyPaths(LogicalPath[] paths, int[] userDataCategories)
                              throws LODNetworkException;

    /**
     * These overloads take no user data options and build spatial paths from LogicalPath objects.
     */
    public SpatialPath readSpatialPath(LogicalPath logicalPath)
                        throws LODNetworkException;

    public SpatialPath[] readSpatialPaths(LogicalPath[] logicalPaths)
                         throws LODNetworkException;

    public SpatialSubPath readSpatialSubPath(long subPathId, boolean withUserData)
                          throws LODNetworkException;

    public SpatialSubPath readSpatialSubPath(long subPathId, int[] userDataCategories)
                          throws LODNetworkException;

    public SpatialSubPath[] readSpatialSubPaths(long[] subPathIds,
                                                boolean withUserData)
                            throws LODNetworkException;

    public SpatialSubPath[] readSpatialSubPaths(long[] subPathIds, int[] userDataCategories)
                            throws LODNetworkException;

    /**
     * Sub-path versions of the two calls above, starting from LogicalSubPath objects.
     */
    public SpatialSubPath readSpatialSubPath(LogicalSubPath logicalSubPath)
                          throws LODNetworkException;

    public SpatialSubPath[] readSpatialSubPaths(LogicalSubPath[] logicalSubPaths)
                            throws LODNetworkException;

    /**
     * The network-wide forms take no argument; the per-node forms take a node id, and all of them
     * return an int level.
     */
    public int readNumberOfLinkLevels()
                         throws LODNetworkException;

    public int readMaximumLinkLevel()
                         throws LODNetworkException;

    public int readMaximumLinkLevel(long nodeId)
                         throws LODNetworkException;

    public int readMaximumIncomingLinkLevel(long nodeId)
                         throws LODNetworkException;

    public int readMaximumOutgoingLinkLevel(long nodeId)
                         throws LODNetworkException;



    /**
     * Builds the edits for one link level from explicit id lists. Temporary id arrays cover objects
     * that exist only in memory.
     */
    public NetworkUpdate readNetworkUpdate(int linkLevel, 
                                           long[] nodeIds,
                                           long[] linkIds,
                                           long[] tempNodeIds,
                                           long[] tempLinkIds,
                                           int[] userDataCategories)
                         throws LODNetworkException;


   /**
    * Node-only form of readNetworkUpdate: it takes arrays of node ids and temporary node ids but
    * no link arrays.
    */
   public NetworkUpdate readNetworkUpdate(int linkLevel, 
                                           long[] nodeIds,
                                           long[] tempNodeIds,
                                           int[] userDataCategories)
               throws LODNetworkException;

    
    /**
     * The Calendar forms select edits by a last edit timestamp instead of id lists.
     * readNetworkUpdates also drops linkLevel and returns an array of updates.
     */
    public NetworkUpdate readNetworkUpdate(int linkLevel,
                                           Calendar lastEditTimeStamp, 
                                           int[] userDataCategories)
                         throws LODNetworkException;

   public NetworkUpdate[] readNetworkUpdates(Calendar lastEditTimeStamp, 
                                              int[] userDataCategories)
               throws LODNetworkException;



    /**
     * writePath and writeSubPath each come in two forms: one returns a long id, the other writes
     * under an id the caller gives and returns nothing. Sub-path writes always take the pathId
     * they belong to.
     */
    public long writePath(LogicalPath path,
                          String pathName,
                          String pathType)
                throws LODNetworkException;

    public void writePath(LogicalPath path,
                          long pathId,
                          String pathName,
                          String pathType)
                throws LODNetworkException;

    public long writeSubPath(LogicalSubPath subPath,
                          long pathId,
                          String subPathName,
                          String subPathType)
                throws LODNetworkException;

    public void writeSubPath(LogicalSubPath subPath,
                          long subPathId,
                          long pathId,
                          String subPathName,
                          String subPathType)
                throws LODNetworkException;

    /**
     * Paths and sub-paths can each be deleted by a single id or by an array of ids.
     */
    public void deletePath(long pathId)
                throws LODNetworkException;

    public void deletePaths(long[] pathIds)
                throws LODNetworkException;

    public void deleteSubPath(long subPathId)
                throws LODNetworkException;

    public void deleteSubPaths(long[] subPathIds)
                throws LODNetworkException;


    /**
     * Buffer calls come with and without an explicit bufferTableName. Writes either return a new
     * long id or take the id to write under.
     */
    public NetworkBuffer readNetworkBuffer(long bufferId)
                         throws LODNetworkException;

    public NetworkBuffer readNetworkBuffer(long bufferId,String bufferTableName)
                         throws LODNetworkException;

    public long writeNetworkBuffer(NetworkBuffer buffer)
                         throws LODNetworkException;

    public long writeNetworkBuffer(NetworkBuffer buffer,String bufferTableName)
                         throws LODNetworkException;

    public void writeNetworkBuffer(NetworkBuffer buffer, long bufferId)
                         throws LODNetworkException;

    public void writeNetworkBuffer(NetworkBuffer buffer, long bufferId,String bufferTableName)
                         throws LODNetworkException;

    public void deleteNetworkBuffer(long bufferId)
                         throws LODNetworkException;

    public void deleteNetworkBuffer(long bufferId,String bufferTableName)
                         throws LODNetworkException;


    /**
     * Components arrive as an OrderedLongSet array for one partition level. OrderedLongSet
     * iterates in insertion order, so each set yields its ids in the order they were added.
     */
    public void saveConnectedComponents(OrderedLongSet[] components,
                                        int partitionLevel)
                throws LODNetworkException;

    /**
     * Blob generation overloads add an optional persistInMemory switch; the overload without
     * partitionLevel takes only the three switches.
     */
    public void generatePartitionBlobs(int partitionLevel, 
                                       boolean includeNodes,
                                       boolean includeLinks)
                throws LODNetworkException;
 
    public void generatePartitionBlobs(int partitionLevel, 
                                       boolean includeNodes,
                                       boolean includeLinks,
                                       boolean persistInMemory)
                throws LODNetworkException;

    public void generatePartitionBlobs(boolean includeNodes,
                                       boolean includeLinks,
                                       boolean persistInMemory)
               throws LODNetworkException;


    /**
     * Single-partition form that takes includeLinks without includeNodes; the next overload takes
     * both.
     */
    public void generatePartitionBlob(int partitionLevel, 
                                      int partitionId,
                                      boolean includeLinks)
                throws LODNetworkException;

    public void generatePartitionBlob(int partitionLevel, 
                                      int partitionId,
                                      boolean includeNodes,
                                      boolean includeLinks)
                throws LODNetworkException;

    /**
     * As with readUserData, the method is void, so anything it reads reaches the caller only
     * through the partition argument.
     */
    public void readFeatureData(LogicalPartition partition,
                                int[] nodeDataCategories,
                                int[] linkDataCategories)
                throws LODNetworkException;

    /**
     * Features are read by level and id array, with a category array selecting user data.
     */
    public Feature[] readFeatures(int featureLevel,
                                           long[] featureIds,
                                           int[] userDataCategories) 
               throws LODNetworkException;

    /**
     * Works on Feature objects already in hand rather than ids, and returns a JGeometry array.
     */
    public JGeometry[] computeFeatureGeometries(Feature[] features,
                                                int featureLevel,
                                                int idx,
                                                int nLODMBRs,          
                                                int nPoints,
                                                boolean clusterFeatures)
                 throws LODNetworkException;

}
