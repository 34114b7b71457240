package oracle.spatial.network.lod;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.NetworkMetadata;
import oracle.spatial.network.ds.DbConnection;
import oracle.spatial.network.ds.DbDataSource;
import oracle.spatial.network.lod.util.JGeometryUtility;
import oracle.spatial.network.lod.util.QueryUtility;
import oracle.spatial.util.JDBCUtil;
import oracle.spatial.util.Logger;

/**
 * Reads spatial network objects from the database: partition MBRs, node and link geometries,
 * spatial networks, links, nodes, paths and subpaths. Each query closes its connection afterwards
 * unless the data source caches connections.
 */
class NetworkIOImpl implements NetworkIO, PairwisePathResultIO
{
    private static final Logger logger = Logger.getLogger(NetworkIOImpl.class.getName());

    /**
     * Default path geometry computation tolerance.
     */
    private double       geometryTolerance = 0.000001;
    
    
    /**
     * Both metadata and dataSource must be set before any read method is called, because every
     * database read dereferences them.
     */
    private NetworkMetadata metadata        = null;
    private DbDataSource    dataSource      = null;
    
    /**
     * Pairs the built paths with the link geometries used to build them. Subpath clipping can then
     * reuse those geometries without querying again.
     */
    private static class SpatialPathsAndLinkGeoms
    {
        SpatialPath[] spatialPaths;
        HashMap<Long, JGeometry> linkGeoms;
        
        private SpatialPathsAndLinkGeoms(SpatialPath[] spatialPaths,  
                                         HashMap<Long, JGeometry> linkGeoms)
        {
            this.spatialPaths = spatialPaths; 
            this.linkGeoms = linkGeoms;
        }
    }
    
    /**
     * Computes the link geometries from the corresponding node geometries.
     * The computed link geometries should be approximately the same
     * as what the link geometries are supposed to be. <br>
     * <br>
     * @param partition 
     * the network partition
     * 
     * @param nodeGeoms 
     * the node geometries
     * 
     * @return the link geometries
     */
    private HashMap<Long, JGeometry> computeLinkGeomFromNodeGeom(LogicalPartition partition,
                                                                 HashMap<Long, JGeometry> nodeGeoms)
    {
        // Each link becomes a two-point geometry from its start node geometry to its end node
        // geometry, keyed by link id.
        LogicalNetLink[] links = partition.getLinks();
        HashMap<Long, JGeometry> linkGeoms = new HashMap<Long, JGeometry>(links.length);
        
        for (int i = 0; i < links.length; i++)
        {
            LogicalNetLink link = links[i];
            long startNodeId = link.getStartNode().getId();
            long endNodeId = link.getEndNode().getId();
            JGeometry[] points = new JGeometry[2];
            points[0] = nodeGeoms.get(startNodeId);
            points[1] = nodeGeoms.get(endNodeId);
            JGeometry linkGeom = JGeometryUtility.connectPoints(points);
            linkGeoms.put(link.getId(), linkGeom);
        }
        
        return linkGeoms;
    }

    /**
     * Reads the spatial partition minimum bounding rectangle (MBR) 
     * that contains all network nodes (of the specified link level) 
     * from the underlying database. <br>
     * <br>
     * 
     * @param partitionId 
     *  the spatial partition id
     * @param linkLevel
     *  the link level (values below 1 are treated as 1)
     *
     * @return the MBR of the spatial partition that contains all 
     *         network nodes (of the specified link level)
     */   
    public JGeometry readSpatialPartitionMBR(int partitionId, int linkLevel) throws LODNetworkException 
    {
        // Levels below 1 are read as level 1; for example, 0 and -3 both query level 1.
        if (linkLevel < 1)
            linkLevel = 1;
        JGeometry geom = null;
        
        PreparedStatement ps = null;
        ResultSet rs = null;
        DbConnection conn = null;

        try
        {
            conn = dataSource.getConnection();
            
            String tableName = metadata.getNodeGeomMetadata().getTableName(true);
            String partitionTableName = metadata.getPartitionTableName(true);
            String columnName = metadata.getNodeGeomMetadata().getColumnName();
            
            // Table and column names come from the network metadata and are concatenated into the
            // text. Only the partition id and link level are bind variables. The bounds use the
            // SDO_POINT coordinates of the node geometries.
            String sql = new StringBuilder("SELECT ")
                    .append("MIN(n.").append(columnName).append(".SDO_POINT.X) MIN_X, ")
                    .append("MIN(n.").append(columnName).append(".SDO_POINT.Y) MIN_Y, ")
                    .append("MAX(n.").append(columnName).append(".SDO_POINT.X) MAX_X, ")
                    .append("MAX(n.").append(columnName).append(".SDO_POINT.Y) MAX_Y  ")
                    .append("FROM ").append(tableName).append(" n, ").append(partitionTableName).append(" p ")
                    .append("WHERE n.NODE_ID = p.NODE_ID ")
                    .append("AND p.PARTITION_ID = ? ")
                    .append("AND p.LINK_LEVEL = ?")
                    .toString();
            logger.debug("Query String: " + sql + "[" + partitionId + "]", "NetworkIOImpl", "readSpatialPartitionMBR");

            ps = conn.getUnwrappedConnection().prepareStatement(sql);
            ps.setInt(1, partitionId);
            ps.setInt(2, linkLevel);

            rs = ps.executeQuery();

            // An aggregate query without GROUP BY returns one row even when no node matches. Its
            // NULL values read as 0 through getDouble, so an empty partition or level yields a
            // degenerate rectangle at (0,0,0,0) rather than null.
            if (rs.next())
            {
                double minx = rs.getDouble(1);
                double miny = rs.getDouble(2);
                double maxx = rs.getDouble(3);
                double maxy = rs.getDouble(4);
                
                // Builds a rectangle using the SRID of the node geometry metadata, so the MBR
                // shares the nodes' coordinate system.
                geom = new JGeometry(minx, miny, maxx, maxy, 
                                     metadata.getNodeGeomMetadata().getSrid());
            }
        }
        catch (Exception e)
        {
            // Every failure, SQL or otherwise, reaches the caller wrapped in LODNetworkException.
            throw new LODNetworkException(e);
        }
        finally
        {           
            closeResultSet(rs);   
            closeStatement(ps);

            // Cached connections stay open for reuse; any other connection is closed here. The
            // result set and statement are closed first in either case.
            if (!dataSource.isConnectionCached())
                closeConnection(conn);
        }

        return geom;
    }
    
    /**
     * Reads the spatial partition minimum bounding rectangle (MBR) 
     * for the partitions that each contains at least one network node
     * (of the specified link level) from the underlying database. <br>
     * <br>
     * 
     * @param linkLevel
     *  the link level
     *
     * @return a list partition indexes (PARTITION_ID) and 
     *         their corresponding MBRs.
     */   
    public LinkedHashMap<Integer, JGeometry> readSpatialPartitionMBRs(int linkLevel) throws LODNetworkException
    {
        // Levels below 1 are read as level 1.
        if (linkLevel < 1)
            linkLevel = 1;
        
        // A LinkedHashMap keeps the ascending partition order produced by the ORDER BY.
        LinkedHashMap<Integer, JGeometry> mbrs = new LinkedHashMap<Integer, JGeometry>();
        
        PreparedStatement ps = null;
        ResultSet rs = null;
        DbConnection conn = null;

        try
        {
            conn = dataSource.getConnection();
            
            String tableName = metadata.getNodeGeomMetadata().getTableName(true);
            String partitionTableName = metadata.getPartitionTableName(true);
            String columnName = metadata.getNodeGeomMetadata().getColumnName();
            
            // Only partitions with at least one node at this level appear, one row per partition.
            // A partition with no such node is absent from the map rather than mapped to an empty
            // rectangle.
            String sql = new StringBuilder("SELECT ")
                    .append("p.PARTITION_ID, ")
                    .append("MIN(n.").append(columnName).append(".SDO_POINT.X) MIN_X, ")
                    .append("MIN(n.").append(columnName).append(".SDO_POINT.Y) MIN_Y, ")
                    .append("MAX(n.").append(columnName).append(".SDO_POINT.X) MAX_X, ")
                    .append("MAX(n.").append(columnName).append(".SDO_POINT.Y) MAX_Y  ")
                    .append("FROM ").append(tableName).append(" n, ").append(partitionTableName).append(" p ")
                    .append("WHERE n.NODE_ID = p.NODE_ID ")
                    .append("AND p.LINK_LEVEL = ? ")
                    .append("GROUP BY p.PARTITION_ID ")
                    .append("ORDER BY p.PARTITION_ID")
                    .toString();
            logger.debug("Query String: " + sql, "NetworkIOImpl", "readSpatialPartitionMBR");

            ps = conn.getUnwrappedConnection().prepareStatement(sql);
            ps.setInt(1, linkLevel);

            rs = ps.executeQuery();

            while (rs.next())
            {
                int partitionId = rs.getInt(1);
                double minx = rs.getDouble(2);
                double miny = rs.getDouble(3);
                double maxx = rs.getDouble(4);
                double maxy = rs.getDouble(5);
                
                JGeometry geom = new JGeometry(minx, miny, maxx, maxy, 
                                               metadata.getNodeGeomMetadata().getSrid());
                
                mbrs.put(partitionId, geom);
            }
        }
        catch (Exception e)
        {
            throw new LODNetworkException(e);
        }
        finally
        {           
            closeResultSet(rs);   
            closeStatement(ps);

            if (!dataSource.isConnectionCached())
                closeConnection(conn);
        }

        return mbrs;
    }

    /**
     * Reads a spatial basic network that corresponds to the specified 
     * logical basic network, loading the node and link geometries
     * from the underlying database. <br>
     * <br>
     * 
     * @param network 
     *  the logical basic network
     *
     * @return the spatial basic network corresponding to the specified
     *         logical basic network
     */   
    public SpatialBasicNetwork readSpatialNetwork(LogicalBasicNetwork network) throws LODNetworkException
    {
        // read the node geometrys
        long[] nodeIds = network.getNodeIds();
        // nodeGeoms is null when there are no node ids or no node geometry column; every node then
        // gets a null geometry.
        HashMap<Long, JGeometry> nodeGeoms = readNodeGeometries(nodeIds);
        
        SpatialBasicNetwork spatialNetwork = LODNetworkFactory.createSpatialBasicNetwork
                (network.getName(), network.getLinkLevel(), network.getNumberOfNodes(), network.getNumberOfLinks());

        // Nodes are added before links because each link looks up its end nodes in spatialNetwork
        // by id.
        for (int i = 0; i < nodeIds.length; i++)
        {
            LogicalNetNode node = network.getNode(nodeIds[i]);
            
            JGeometry geom = null;
            if (nodeGeoms != null) 
                geom = nodeGeoms.get(nodeIds[i]);
            
            SpatialNetNode spatialNode = new SpatialNetNodeImpl(
               node.getId(), node.getPartitionId(), node.getLinkLevel(),
               node.getCost(), node.isActive(), node.getMaxLinkLevel(),
               0, 0, geom, (CategorizedUserData)null);

            spatialNetwork.addNode(spatialNode);
        }

        long[] linkIds = network.getLinkIds();
        // linkGeoms is null when there are no link ids or no link geometry column; every link then
        // gets a null geometry.
        HashMap<Long, JGeometry> linkGeoms = readLinkGeometries(linkIds);

        for (int i = 0; i < linkIds.length; i++)
        {
            LogicalNetLink link = network.getLink(linkIds[i]);
            JGeometry geom = null;
            if (linkGeoms != null) 
                geom = linkGeoms.get(linkIds[i]);
  
            // The casts rely on the nodes added above being SpatialNetNode instances.
            SpatialNetLink spatialLink = new SpatialNetLinkImpl(link.getId(), link.getLevel(),
                    (SpatialNetNode) spatialNetwork.getNode(link.getStartNode().getId()),
                    (SpatialNetNode) spatialNetwork.getNode(link.getEndNode().getId()),
                    link.getCost(), link.isBidirected(), link.isActive(), geom, 
                    (CategorizedUserData)null);
            
            spatialNetwork.addLink(spatialLink);
        }

        return spatialNetwork;
    }
    
    // READ SPATIAL LINK OBJECTS

    public SpatialLink readSpatialLink(long linkId, boolean resolveMetadata) throws LODNetworkException
    {
        long[] linkIds = new long[]{linkId};
        // Wraps the id in a one-element array and returns the first result.
        return readSpatialLinks(linkIds, resolveMetadata)[0];
    }
    
    public SpatialLink[] readSpatialLinks(long[] linkIds, boolean resolveMetadata) throws LODNetworkException
    {
        int[] categories = null;
        // When resolveMetadata is true, every user data category is requested; when false,
        // categories stay null.
        if (resolveMetadata)
            categories = getAllUserDataCategories();
        
        return readSpatialLinks(linkIds, categories);
    }
    
    public SpatialLink readSpatialLink(long linkId, int[] categories) throws LODNetworkException
    {
        long[] linkIds = new long[]{linkId};
        return readSpatialLinks(linkIds, categories)[0];
    }
    
    public SpatialLink[] readSpatialLinks(long[] linkIds, int[] categories) throws LODNetworkException
    {
        // Unlike readSpatialNodes(long[], int[]), the categories are passed on even when null or
        // empty.
        LODUserDataIO[] userDataIOs = getUserDataIOs(categories);
        
        return readSpatialLinks(linkIds, userDataIOs);
    }

    public SpatialLink[] readSpatialLinks(long[] linkIds, LODUserDataIO[] userDataIOs) throws LODNetworkException
    {
        return readSpatialLinksNoCache(linkIds, userDataIOs);
    }
    
    protected SpatialLink[] readSpatialLinksNoCache(long[] linkIds, LODUserDataIO[] userDataIOs) throws LODNetworkException
    {
        // The cast below requires readLinks to return SpatialLink instances when its last argument
        // is true; otherwise it throws ClassCastException.
        LogicalLink[] logicalLinks = readLinks(linkIds,userDataIOs,true);
        SpatialLink[] links = new SpatialLink[logicalLinks.length];
        for (int i=0; i<logicalLinks.length; i++)
            links[i] = (SpatialLink)logicalLinks[i];
        
        return links;
    }
    
       
    // READ SPATIAL NODE OBJECTS
    public SpatialNode readSpatialNode(long nodeId, boolean resolveMetadata) throws LODNetworkException
    {
        long[] nodeIds = new long[]{nodeId};
        return readSpatialNodes(nodeIds, resolveMetadata)[0];
    }
    
    public SpatialNode[] readSpatialNodes(long[] nodeIds, boolean resolveMetadata) throws LODNetworkException
    {
        int[] categories = null;
        if (resolveMetadata)
        {
            categories = getAllUserDataCategories();
        }
        
        return readSpatialNodes(nodeIds, categories); 
    }
    
    public SpatialNode readSpatialNode(long nodeId, int[] categories) throws LODNetworkException
    {
        long[] nodeIds = new long[]{nodeId};
        return readSpatialNodes(nodeIds, categories)[0];
    }
    
    public SpatialNode[] readSpatialNodes(long[] nodeIds, int[] categories) throws LODNetworkException
    {
        LODUserDataIO[] userDataIOs = null;
        // Null or empty categories leave userDataIOs null, so no user data readers are used.
        if (categories!=null && categories.length>0)
            userDataIOs = getUserDataIOs(categories);
        
        return readSpatialNodes(nodeIds, userDataIOs);
    }

    public SpatialNode[] readSpatialNodes(long[] nodeIds, LODUserDataIO[] userDataIOs) throws LODNetworkException
    {
        return readSpatialNodesNoCache(nodeIds, userDataIOs);        
    }

    protected SpatialNode[] readSpatialNodesNoCache(long[] nodeIds, LODUserDataIO[] userDataIOs) throws LODNetworkException
    {
        // The cast below requires readNodes to return SpatialNode instances when its last argument
        // is true.
        LogicalNode[] logicalNodes = readNodes(nodeIds,userDataIOs,true);
        SpatialNode[] nodes = new SpatialNode[logicalNodes.length];
        for (int i=0; i<logicalNodes.length; i++)
            nodes[i] = (SpatialNode)logicalNodes[i];

        return nodes;
    }

    
    
    
    // READ SPATIAL PATH OBJECTS
    
    
    public SpatialPath readSpatialPath(long id, boolean resolveMetadata) throws LODNetworkException
    {
        long[] ids = new long[]{id};
        return readSpatialPaths(ids, resolveMetadata)[0];
    }

    public SpatialPath[] readSpatialPaths(long[] ids, boolean resolveMetadata) throws LODNetworkException
    {
        int[] categories = null;
        if (resolveMetadata)
        {
            categories = getAllUserDataCategories();
        }
        
        return readSpatialPaths(ids, categories);
    }

    public SpatialPath readSpatialPath(long id, int[] categories) throws LODNetworkException
    {
        long[] ids = new long[]{id};
        return readSpatialPaths(ids,categories)[0];
    }

    public SpatialPath[] readSpatialPaths(long[] ids, int[] categories) throws LODNetworkException
    {
        LODUserDataIO[] userDataIOs = getUserDataIOs(categories);
        return readSpatialPaths(ids, userDataIOs);
    }

    public SpatialPath[] readSpatialPaths(long[] ids, LODUserDataIO[] userDataIOs) throws LODNetworkException
    {
        // The cast below requires readPaths to return SpatialPath instances when its last argument
        // is true.
        LogicalPath[] logicalPaths = readPaths(ids,userDataIOs,true);
        SpatialPath[] spatialPaths = new SpatialPath[logicalPaths.length];
        for (int i=0; i<logicalPaths.length; i++)
            spatialPaths[i] = (SpatialPath)logicalPaths[i];
        return spatialPaths;
    }
    
    public SpatialPath readSpatialPath(LogicalPath path) throws LODNetworkException
    {
        return readSpatialPaths(new LogicalPath[]{path})[0];
    }
    
    public SpatialPath[] readSpatialPaths(LogicalPath[] paths) throws LODNetworkException
    {
        // Uses the instance tolerance, 0.000001 by default.
        return readSpatialPaths(paths, geometryTolerance);
    }
    
    /**
     * Computes the path geometries for the specified logical paths.
     * This method first retrieves the geometry values for the links
     * that make up the specified logical paths from the database.
     * Based on these link geometries, a logical path geometry will be
     * computed (connected) using the specified tolerance.
     * 
     * @param paths
     *   the logical paths
     *   
     * @param tolerance
     *   the tolerance
     *
     * @return the spatial paths
     */
    private SpatialPath[] readSpatialPaths(LogicalPath[] paths, double tolerance) 
                               throws LODNetworkException
    {
        SpatialPathsAndLinkGeoms spatialPathsAndLinkGeoms = 
                readSpatialPathsAndLinkGeoms(paths, tolerance);
        
        return spatialPathsAndLinkGeoms.spatialPaths;
    }
    
    /**
     * Returns the spatial paths created from the specified logical
     * paths along with the link geometries (accessed from the database)
     * used to construct the spatial paths.
     * 
     * @param paths
     *   the logical paths
     *   
     * @param tolerance
     *   the tolerance
     *
     * @return the spatial paths and the link geometries
     */
    private SpatialPathsAndLinkGeoms readSpatialPathsAndLinkGeoms(LogicalPath[] paths, double tolerance) 
                                     throws LODNetworkException
    {
        // Link geometries are read once for the distinct link ids of all paths. A link shared by
        // several paths is queried only once.
        HashMap<Long, JGeometry> linkGeoms = readLinkGeometries(getLinkIds(paths));        
        
        // with link geometries only the start nodes are needed, otherwise all path nodes
        long[] nodeIds = null;
        // The choice is made once for the whole batch. If any link geometry was found, each path
        // is built from link geometries, and only the start and end node geometries are read to
        // anchor each chain. Otherwise every path node is read and the nodes are joined point to
        // point.
        if (linkGeoms!=null && linkGeoms.size()>0)
            nodeIds = getStartEndNodeIds(paths);
        else
            nodeIds = getNodeIds(paths);
        
        HashMap<Long, JGeometry> nodeGeoms = readNodeGeometries(nodeIds);
        // Null here means there were no node ids or the node table has no geometry column. A node
        // whose row has a NULL geometry is simply missing from the map, and get returns null for
        // it.
        if (nodeGeoms==null) throw new LODNetworkException("Geometry information cannot be found for the nodes.");
        
        SpatialPath[] spatialPaths = new SpatialPath[paths.length];
        for (int i=0; i<paths.length; i++)
        {       
            LogicalPath logicalPath = paths[i];
            JGeometry pathGeom;
            // This repeats the batch-wide test above, so a path whose own links have no stored
            // geometry still takes the link branch whenever another path's links do.
            if (linkGeoms!=null && linkGeoms.size()>0)
            {
                // The start node geometry is passed along with the tolerance to anchor the chain
                // of link geometries.
                JGeometry startNodeGeom = nodeGeoms.get(logicalPath.getStartNodeId());
                pathGeom = JGeometryUtility.computePathGeometryFromLinks(
                        logicalPath.getLinkIds(), linkGeoms, startNodeGeom, tolerance);
            }
            else
            {
                pathGeom = JGeometryUtility.computePathGeometryFromNodes(
                        logicalPath.getNodeIds(), nodeGeoms);
            }
            
            // create the spatial path           
            spatialPaths[i] = new SpatialPathImpl(
                    logicalPath.getLinkIds(),
                    logicalPath.getNodeIds(),
                    logicalPath.getCosts(),
                    pathGeom,
                    (CategorizedUserData)null,
                    logicalPath.isReverse());
        }
        
        return new SpatialPathsAndLinkGeoms(spatialPaths, linkGeoms); 
    }
    
    /**
     * Returns the distinct start and end node ids of the specified paths.
     *
     * @param paths
     *   the paths to be processed
     * 
     * @return the start and end node ids
     */
    private long[] getStartEndNodeIds(LogicalPath[] paths)
    {
        // Each path adds at most two ids, so paths.length*2 bounds the set size. Endpoints shared
        // between paths collapse into one id.
        LongHashSet hashSet = new LongHashSet(paths.length*2);
        for (int i=0; i<paths.length; i++)
        {
            hashSet.add(paths[i].getStartNodeId());
            hashSet.add(paths[i].getEndNodeId());
        }

        long[] nodeIds = hashSet.toArray();

        return nodeIds;
    }
    
    /**
     * Returns the link ids that define all to-be-processed
     * paths from all the link and node id arrays.
     *
     * @param paths
     *   the paths to be processed
     *
     * @return the distinct link ids
     */
    private long[] getLinkIds(LogicalPath[] paths)
    {
        return getLinkOrNodeIds(paths, true);
    }
    
    /**
     * Returns the node ids that define all to-be-processed
     * paths from all the link and node id arrays.
     *
     * @param paths
     *   the paths to be processed
     *
     * @return the distinct node ids
     */
    private long[] getNodeIds(LogicalPath[] paths)
    {
        return getLinkOrNodeIds(paths, false);
    }
    
    /**
     * Helper method to extract link or node ids to be processed for a set of paths.
     *
     * @param paths
     *   the paths to be processed
     *
     * @param isLink
     *   true for extracting link ids, and false for extracting node ids.
     *
     * @return the distinct link or node ids
     */
    private long[] getLinkOrNodeIds(LogicalPath[] paths, boolean isLink)
    {
        // Ids repeated within or across paths are kept once, so each geometry is read only once.
        LongHashSet hashSet = new LongHashSet();
        for (int i=0; i<paths.length; i++)
        {
            long[] ids = isLink ? paths[i].getLinkIds() : paths[i].getNodeIds();
            for (int j=0; j<ids.length; j++)
            {
                hashSet.add(ids[j]);
            }
        }

        long[] nodeIds = hashSet.toArray();

        return nodeIds;
    }
    
    /**
     * Reads the node geometries for the specified nodes from the underlying database.
     * 
     * @param nodeIds
     *   an array of node ids
     * 
     * @return a mapping from node ids to their geometries
     */
    private HashMap<Long, JGeometry> readNodeGeometries(long[] nodeIds) throws LODNetworkException
    {
        // Returns null, not an empty map, for null or empty input. Callers test for null before
        // using the result.
        if (nodeIds==null || nodeIds.length==0) return null;

        // Without a node geometry column, null is returned and nodes carry no geometry.
        if (metadata.getNodeGeomMetadata().getColumnName()!=null)
        {
            return readGeometries(metadata.getNodeGeomMetadata().getTableName(true), 
                                  metadata.getNodeGeomMetadata().getColumnName(), 
                                  "NODE_ID", nodeIds);
        }
        else
        {
            return null;
        }
    }
    
    /**
     * Reads the link geometries for the specified links from the underlying database.
     * 
     * @param linkIds
     *   an array of link ids
     * 
     * @return a mapping from link ids to their geometries
     */
    private HashMap<Long, JGeometry> readLinkGeometries(long[] linkIds) throws LODNetworkException
    {
        if (linkIds==null || linkIds.length==0) return null;
        
        String colName = metadata.getLinkGeomMetadata().getColumnName();
        // Without a link geometry column, null is returned, which sends path building down the
        // node-to-node branch.
        if (colName!=null)
        {
            return readGeometries(metadata.getLinkGeomMetadata().getTableName(true),
                                  colName, "LINK_ID", linkIds);
        }
        else
        {
            return null;
        }
    }
    
    private HashMap<Long, JGeometry> readGeometries
      (String tableName, String colName, String idColName, long[] ids) throws LODNetworkException
    {       
        DbConnection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        // Sized for one entry per requested id, the most the query can return.
        HashMap<Long, JGeometry> geoms = new HashMap<Long, JGeometry>(ids.length);

        try
        {
            conn = dataSource.getConnection();

            // The id column must come first and the geometry second, because the loop below reads
            // them with getLong(1) and getObject(2).
            String additionalCols = idColName + ", " + colName;
            // The alias "a" qualifies the id column passed to prepareIDListStatement; the two must
            // stay in step.
            String linkNamePrefix = "a";
            String linkIdColName = linkNamePrefix + "." + idColName;

            ps = QueryUtility.prepareIDListStatement(conn.getUnwrappedConnection(), tableName,
                        linkNamePrefix, additionalCols, linkIdColName, ids, null, null);

            rs = ps.executeQuery();

            while (rs.next())
            {
                long id = rs.getLong(1);

                Object obj = rs.getObject(2);
                // Rows with a NULL geometry are skipped. Ids with no row or a NULL geometry are
                // therefore absent from the map, and callers get null from get.
                if (obj!=null)
                {
                    JGeometry geom = JGeometry.loadJS(JDBCUtil.getOracleSTRUCT(obj));
                    geoms.put(id, geom);
                    if (logger.getLevel()==0)
                        logger.finest("link " + id + " geom: " + geom.toStringFull());
                }
            }
        }
        catch (Exception e)
        {
            throw new LODNetworkException(e);
        }
        finally
        {            
            closeResultSet(rs);
            closeStatement(ps);

            if (!dataSource.isConnectionCached())
                closeConnection(conn);
        }
        
        return geoms;
    }
    
    
    // READ SPATIAL SUB PATH OBJECTS

    public SpatialSubPath readSpatialSubPath(long id, boolean resolveMetadata) throws LODNetworkException
    {
        long[] ids = new long[]{id};
        return readSpatialSubPaths(ids, resolveMetadata)[0];
    }

    public SpatialSubPath[] readSpatialSubPaths(long[] ids, boolean resolveMetadata) throws LODNetworkException
    {
        int[] categories = null;
        if (resolveMetadata)
        {
            categories = getAllUserDataCategories();
        }
        
        return readSpatialSubPaths(ids, categories);
    }

    public SpatialSubPath readSpatialSubPath(long id, int[] categories) throws LODNetworkException
    {
        long[] ids = new long[]{id};
        return readSpatialSubPaths(ids, categories)[0];
    }
    
    public SpatialSubPath[] readSpatialSubPaths(long[] ids, int[] categories) throws LODNetworkException
    {
        LODUserDataIO[] userDataIOs = getUserDataIOs(categories);
        
        return readSpatialSubPaths(ids, userDataIOs);
    }

    public SpatialSubPath[] readSpatialSubPaths(long[] ids, LODUserDataIO[] userDataIOs) throws LODNetworkException
    {
        // The cast below requires readSubPaths to return SpatialSubPath instances when its last
        // argument is true.
        LogicalSubPath[] logicalSubPaths = readSubPaths(ids, userDataIOs, true);
        SpatialSubPath[] subPaths = new SpatialSubPath[logicalSubPaths.length];
        for (int i=0; i<logicalSubPaths.length; i++)
            subPaths[i] = (SpatialSubPath)logicalSubPaths[i];
        return subPaths;
    }
    
    public SpatialSubPath readSpatialSubPath(LogicalSubPath subPath) throws LODNetworkException
    {
        return readSpatialSubPaths(new LogicalSubPath[]{subPath})[0];
    }

    public SpatialSubPath[] readSpatialSubPaths(LogicalSubPath[] subPaths) throws LODNetworkException
    {
        // Uses the instance tolerance, 0.000001 by default.
        return readSpatialSubPaths(subPaths, geometryTolerance);
    }
    
    /**
     * Reads the spatial geometries for the specified 
     * logical subpaths from the database.
     * 
     * @param subPaths
     *   the subpaths
     * 
     * @param tolerance
     *   the tolerance used in computing the subpath geometry
     *
     * @return the spatial subpaths with geometries
     */
    private SpatialSubPath[] readSpatialSubPaths(LogicalSubPath[] subPaths, double tolerance) throws LODNetworkException
    {
         // 1. retrieve the spatial subpaths            
        // 1.1. create the reference paths associated with the subpath
        SpatialSubPath[] spatialSubPaths = new SpatialSubPath[subPaths.length];
        // referencePaths[i], spatialPaths[i] and spatialSubPaths[i] all belong to subPaths[i]. The
        // loops below depend on this shared index.
        LogicalPath[] referencePaths = new LogicalPath[subPaths.length];
        for (int i=0; i<subPaths.length; i++)
        {
            referencePaths[i] = subPaths[i].getReferencePath();
        }
        
        // 1.2. read the spatial paths associated with the reference paths
        SpatialPathsAndLinkGeoms spatialPathsAndLinkGeoms =          
                readSpatialPathsAndLinkGeoms(referencePaths, tolerance);
        SpatialPath[] spatialPaths = spatialPathsAndLinkGeoms.spatialPaths;
        HashMap<Long, JGeometry> linkGeoms = spatialPathsAndLinkGeoms.linkGeoms;
                
        // 2. construct the spatial subpaths with geometry
        for (int i=0; i<spatialPaths.length; i++)
        {
            int startLinkIndex = subPaths[i].getStartLinkIndex();
            int endLinkIndex = subPaths[i].getEndLinkIndex();
            double startPct = subPaths[i].getStartPercentage();
            double endPct = subPaths[i].getEndPercentage();
            double[] costs = subPaths[i].getCosts();
            CategorizedUserData userData = subPaths[i].getCategorizedUserData();            
            JGeometry subPathGeom = spatialPaths[i].getGeometry();
            
            // A full path reuses the whole reference path geometry unclipped.
            if (!subPaths[i].isFullPath())
            {
                // compute geometry if it is a sub path
                
                // get the link geoms of the associated reference path
                long[] linkIds = subPaths[i].getReferencePath().getLinkIds();
                // geoms[j] is the geometry of the j-th link of the reference path. The start and
                // end link indexes of the subpath index into this array.
                JGeometry[] geoms = new JGeometry[linkIds.length];
                for (int j=0; j<geoms.length; j++)
                {
                    geoms[j] = linkGeoms.get(linkIds[j]);
                }
                
                // The geometry is cut from startPct along the start link to endPct along the end
                // link.
                subPathGeom = clipGeometry(subPathGeom, geoms, startLinkIndex, 
                                           startPct, endLinkIndex, endPct);
            }
            
            // create the spatial subpath
            spatialSubPaths[i] = new SpatialSubPathImpl(
                    spatialPaths[i], startLinkIndex, startPct,
                    endLinkIndex, endPct, costs, subPathGeom, userData); 
        }
        
        return spatialSubPaths;
    }
    
   
}
