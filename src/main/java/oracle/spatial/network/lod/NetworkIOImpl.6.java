package oracle.spatial.network.lod;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.GeometryMetadata;
import oracle.spatial.network.NetworkMetadata;
import oracle.spatial.network.ds.DbConnection;
import oracle.spatial.network.ds.DbDataSource;
import oracle.spatial.network.lod.util.QueryUtility;
import oracle.spatial.util.JDBCUtil;
import oracle.spatial.util.Logger;

class NetworkIOImpl implements NetworkIO, PairwisePathResultIO {

    /**
      Utility class for sub paths.
    */
    private static class SubPathEntry {
      /**
       * One sub path row kept until its reference path has been read.
       */
      private long   subPathId;
      private long   refPathId;
      private int    startLinkIndex; 
      private int    endLinkIndex;
      private double startPercentage;
      private double endPercentage;
      private double cost;      
      private JGeometry geom;
      
      SubPathEntry(long subPathId, long refPathId, int startLinkIndex, double startPercentage,
                   int endLinkIndex, double endPercentage, double cost, JGeometry geom) {
        this.subPathId      = subPathId;
        this.refPathId      = refPathId;          
        this.startLinkIndex = startLinkIndex; 
        this.startPercentage = startPercentage;
        this.endLinkIndex   = endLinkIndex;
        this.endPercentage  = endPercentage;
        this.cost           = cost;
        this.geom           = geom;
      }
    
    }

    /**
      Utility class to hold information about a path
    */
    private static class PathEntry {
      /**
       * One path row: id, start node, cost and optional geometry.
       */
      long pathId;
      long startNodeId;      
      double cost;
      JGeometry geom;
      
      PathEntry(long pathId, long startNodeId, double cost, JGeometry geom) {
        this.pathId      = pathId;
        this.startNodeId = startNodeId;
        this.cost        = cost;
        this.geom        = geom;
      }
    }

    /**
     * Reads paths by id, with the node sequence rebuilt from the path's links. Null pathIds
     * returns null.
     */
    private LogicalPath[] readPaths(long[] pathIds,
                                    LODUserDataIO[] userDataIOs,
                                    boolean withGeometry) throws LODNetworkException
    {
      if(pathIds == null) return null;

      ArrayList<PathEntry> simplePaths = new ArrayList<PathEntry>(pathIds.length);
      ArrayList<PathEntry> heavyPaths = null;      
      // Keyed by path id, so a repeated id in pathIds maps to the same path object.
      LongHashMap<LogicalPath> pathMap = new LongHashMap<LogicalPath>(pathIds.length);
      LongHashMap<LogicalPath> heavyPathMap = null;

      PreparedStatement stmt = null;
      ResultSet set = null;
      DbConnection conn = null;
      try 
      {
        conn = dataSource.getConnection();
        
        GeometryMetadata pathGeomMetadata = metadata.getPathGeomMetadata();
        String pathTableName = pathGeomMetadata.getTableName(true);

        String geomColumnName = pathGeomMetadata.getColumnName();        
        String columnNames = "PATH_ID, " +
          "START_NODE_ID"     + ", " +
          "COST";        
        if( withGeometry ) {       
          columnNames += ( ", " + geomColumnName );
        }
        stmt = QueryUtility.prepareIDListStatement( conn.getUnwrappedConnection(),
                                                    pathTableName, 
                                                    "p", 
                                                    columnNames,
                                                    "p.PATH_ID",  
                                                    pathIds, null, null );
        
        set = stmt.executeQuery();
        while(set.next()){
          int col = 0;
          
          // Getters must follow the order of columnNames; the geometry column is read only when it
          // was appended to the select list.
          long pathId = set.getLong(++col);   
          long startNodeId =  set.getLong(++col);          
          double cost = set.getDouble(++col);
          JGeometry pathGeom = null;
          if( withGeometry ) {
            Object geomObject = set.getObject(++col);            
            if( geomObject != null ) {
              pathGeom = JGeometry.loadJS(JDBCUtil.getOracleSTRUCT(geomObject));               
            }
          }           
          // Each row issues its own link-id query and link read while this result set is still
          // open.
          long[] pathLinkIds = readLinkIdsOnPath(pathId);
          long[] pathNodeIds = readNodeIdsOnPath( pathLinkIds, startNodeId );
          double[] costs = new double[] {cost};
          
          LogicalPathImpl path;
          if( withGeometry ) {
            path = new SpatialPathImpl(pathLinkIds, pathNodeIds, costs, 
              pathGeom, (CategorizedUserData)null );  
          } else {
            path = new LogicalPathImpl(pathLinkIds, pathNodeIds, costs, 
              (CategorizedUserData)null );  
          }                  
          pathMap.put( pathId, path );
        }
      } catch (Exception ex) {
        // Any failure, including SQL and geometry decoding errors, is wrapped in
        // LODNetworkException after the finally block releases the result set and statement.
        throw new LODNetworkException(ex);
      } finally {
        closeResultSet(set);
        closeStatement(stmt);
        // A cached connection stays open for reuse; only uncached connections are closed here.
        if( !dataSource.isConnectionCached() ) {
          closeConnection(conn);
        }
      }

      for( PathEntry pe : simplePaths ) {
          long[] pathLinkIds = readLinkIdsOnPath(pe.pathId);
          long[] pathNodeIds = readNodeIdsOnPath( pathLinkIds, pe.startNodeId );
          double[] costs = new double[] {pe.cost};
          
          LogicalPathImpl path;
          if( withGeometry ) {
            path = new SpatialPathImpl(pathLinkIds, pathNodeIds, costs, 
              pe.geom, (CategorizedUserData)null );  
          } else {
            path = new LogicalPathImpl(pathLinkIds, pathNodeIds, costs, 
              (CategorizedUserData)null );  
          }                  
          pathMap.put( pe.pathId, path );
        }
      
      // User data is attached after all paths are built, through the same id map.
      readUserData(pathMap, pathIds, userDataIOs, "PATH" );
      
      // The result is aligned with pathIds; an id with no row gives a null entry.
      LogicalPath[] pathArr = new LogicalPath[pathIds.length];
      for( int i=0; i<pathIds.length; i++ ) {
        pathArr[i] = pathMap.get( pathIds[i] );
      }
      return pathArr;      
    }

    /**
     * Reads sub paths in two phases: their own rows first, then all referenced paths in one batch.
     * Null subPathIds returns null.
     */
    private LogicalSubPath[] readSubPaths( long[] subPathIds,
                                           LODUserDataIO[] userDataIOs,
                                           boolean withGeometry ) throws LODNetworkException
    {
      if (subPathIds == null) return null;
      ArrayList<SubPathEntry> simpleSubPaths;
      ArrayList<SubPathEntry> heavySubPaths;
      LongHashMap<LogicalSubPath> subPathMap = new LongHashMap<LogicalSubPath>(subPathIds.length);
      LongHashMap<LogicalSubPath> heavySubPathMap;
      simpleSubPaths = new ArrayList<SubPathEntry>(subPathIds.length);
      heavySubPaths  = null;
      heavySubPathMap  = null;

      PreparedStatement stmt = null;
      ResultSet set = null;
      DbConnection conn = null;
      // A set, so each reference path is read only once even when many sub paths share it.
      LongHashSet refPathIds = new LongHashSet(subPathIds.length);          
      try 
      {
        conn = dataSource.getConnection();
        
        GeometryMetadata subPathGeomMetadata = metadata.getSubPathGeomMetadata();
        String pathTableName = subPathGeomMetadata.getTableName(true);        
        String geomColumnName = subPathGeomMetadata.getColumnName();        
        String columnNames = "SUBPATH_ID, " +
          "REFERENCE_PATH_ID, " +
          "START_LINK_INDEX,  " +
          "END_LINK_INDEX, " +          
          "START_PERCENTAGE, " +
          "END_PERCENTAGE, " +          
          "COST";

        if( withGeometry ) {           
          columnNames += ( ", " + geomColumnName );
        }
        stmt = QueryUtility.prepareIDListStatement( conn.getUnwrappedConnection(),
                                                    pathTableName, 
                                                    "s", 
                                                    columnNames,
                                                    "s.SUBPATH_ID",  
                                                    subPathIds, null, null );
        
        set = stmt.executeQuery();
        int col;  
        while(set.next()){
          col = 0;
          
          long subPathId = set.getLong(++col);   
          long refPathId = set.getLong(++col);          
          int startLinkIndex = set.getInt(++col);
          int endLinkIndex = set.getInt(++col);          
          double startPercentage = set.getDouble(++col);
          double endPercentage = set.getDouble(++col);
          double cost = set.getDouble(++col);
          JGeometry geom = null;
          if( withGeometry ) {
            Object geomObject = set.getObject(++col);            
            if( geomObject != null ) {
              geom = JGeometry.loadJS(JDBCUtil.getOracleSTRUCT(geomObject));               
            }
          }          
          simpleSubPaths.add( new SubPathEntry( subPathId, refPathId, startLinkIndex, startPercentage,
            endLinkIndex, endPercentage, cost, geom) );
          refPathIds.add( refPathId );
        }
      } catch (Exception ex) {
        throw new LODNetworkException(ex);
      } finally {
        closeResultSet(set);
        closeStatement(stmt);
        if( !dataSource.isConnectionCached() ) {
          closeConnection(conn);
        }
      }
      long[] pathIds = refPathIds.toArray();

      // The same withGeometry flag is passed so that reference paths are SpatialPathImpl when the
      // cast below expects SpatialPath.
      LogicalPath paths[] = readPaths(pathIds, userDataIOs, withGeometry);      
      LongHashMap<LogicalPath> pathMap = new LongHashMap<LogicalPath>();
      // Relies on readPaths returning an array aligned with pathIds.
      for(int i = 0; i < paths.length; i++ ){
        pathMap.put(pathIds[i], paths[i]);
      }
      
      for( SubPathEntry se : simpleSubPaths) {
        double costs[] = new double[] {se.cost};
        LogicalPath path = pathMap.get(se.refPathId);
        // A reference path id with no row comes back as null from readPaths and is reported here.
        if( path == null ) {
          throw new LODNetworkException("Reference path " + se.refPathId + " does not exist for sub path " + se.subPathId);
        }
        
        LogicalSubPathImpl subPath;
          
        if( withGeometry ) {            
          subPath = new SpatialSubPathImpl( (SpatialPath)path, 
            se.startLinkIndex, se.startPercentage, se.endLinkIndex, se.endPercentage, 
            costs, se.geom, null );  
        } else {
          subPath = new LogicalSubPathImpl( path, se.startLinkIndex, se.startPercentage, 
            se.endLinkIndex, se.endPercentage, costs, (CategorizedUserData)null);
        }                  
        subPathMap.put( se.subPathId, subPath );
      }      
                  
      readUserData( subPathMap, subPathIds, userDataIOs, 
        "SUBPATH" );
                
      // Aligned with subPathIds; an id with no row gives a null entry.
      LogicalSubPath[] subPathArr = new LogicalSubPath[subPathIds.length];
      for( int i=0; i<subPathIds.length; i++ ) {
        subPathArr[i] = subPathMap.get( subPathIds[i] );
      }
      return subPathArr;      
    }

    /**
     * Returns one more node id than there are links, in path order. The walk depends on linkIds
     * being in sequence order and on the links coming back in the same order.
     */
    private long[] readNodeIdsOnPath(long[] linkIds, long startNodeId) throws LODNetworkException {
      LogicalLink[] links = readLogicalLinks(linkIds, (LODUserDataIO[])null );
      long[] nodeIds = new long[links.length+1];
      nodeIds[0] = startNodeId;       
      for( int i=0; i<links.length; i++ ) {
        LogicalLink link = links[i];
        long startNode = link.getStartNodeId();
        // If the link starts at the previous node, it is walked forward and its end node comes
        // next. Otherwise it is taken as walked in reverse and its start node comes next. For
        // start node 5, link A (5→7) and link B (9→7), the result is 5, 7, 9.
        if( startNode == nodeIds[i] ) {
          nodeIds[i+1] = link.getEndNodeId();          
        } else {
          nodeIds[i+1] = startNode;
        }
      }      
      return nodeIds;      
    }
    
    private long[] readLinkIdsOnPath(long pathId) throws LODNetworkException{

      ArrayList<Long> linkIds = new ArrayList<Long>(); 
      
      DbConnection conn = null;
      PreparedStatement stmt = null;
      ResultSet set = null;
      try {
        conn = dataSource.getConnection();
        String tableName = metadata.getPathLinkTableName(true);
        String columnName = null;
        String query    
          = new StringBuilder().append("SELECT LINK_ID ")
            .append(" FROM " + tableName )
            .append(" WHERE PATH_ID = ? ")
            .append(" ORDER BY SEQ_NO").toString();
        stmt = conn.getUnwrappedConnection().prepareStatement(query);

        stmt.setLong(1, pathId);  
        logger.debug("Query String: " + query + "[" + pathId + "]", "NetworkIOImpl", "readLinkIdsOnPath[" + pathId + "]");
        set = stmt.executeQuery();
        while(set.next()){
          linkIds.add( set.getLong(1) );
        }
      } catch (Exception ex) {
        throw new LODNetworkException(ex);
      } finally {
        closeResultSet(set);
        closeStatement(stmt);
        if( !dataSource.isConnectionCached() ) {
          closeConnection(conn);
        }
      }      
      long[] lids = new long[linkIds.size()];      
      int i = 0;
      for( Long l : linkIds ) {
        lids[i++] = l;
      }
      return lids;      
    }
      
    private static final Logger      logger = Logger.getLogger(NetworkIOImpl.class.getName());
    private NetworkMetadata   metadata = null;
    private DbDataSource      dataSource = null;
    private boolean           readFromBlob = false;    

    @Override
    public LogicalNode readLogicalNode(long nodeId, boolean withUserData) throws LODNetworkException {
      // Single-id forms return element 0 of the batch result.
      return readLogicalNodes(new long[] {nodeId}, withUserData)[0];
    }
    
    @Override
    public LogicalNode[] readLogicalNodes(
      long[] nodeIds, boolean withUserData) throws LODNetworkException{
      int[] categories = null;
      // When withUserData is false, null categories are passed on.
      if( withUserData ) {
        categories = getAllUserDataCategories();
      }
      return readLogicalNodes( nodeIds, categories);
    }  
    
    @Override
    public LogicalNode readLogicalNode(long nodeId, int[] categories) throws LODNetworkException{
      return readLogicalNodes(new long[] {nodeId}, categories)[0];
    }
    
    @Override
    public LogicalNode[] readLogicalNodes(
      long[] nodeIds, int[] categories) throws LODNetworkException{
      return readLogicalNodes(nodeIds, getUserDataIOs(categories));
    }   

    protected LogicalNode[] readLogicalNodesNoCache(
      long[] nodeIds, int[] categories) throws LODNetworkException {
      return readLogicalNodesNoCache(nodeIds, getUserDataIOs(categories));
    }   
    
    public LogicalNode[] readLogicalNodes(
      long[] nodeIds, LODUserDataIO[] userDataIOs) throws LODNetworkException{
      // In this class the cached and uncached variants both end in readNodes.
      return readLogicalNodesNoCache(nodeIds, userDataIOs );
    }
    
    protected LogicalNode[] readLogicalNodesNoCache(
      long[] nodeIds, LODUserDataIO[] userDataIOs) throws LODNetworkException{
      return readNodes( nodeIds, userDataIOs, false );
    }
        
    @Override
    public LogicalPath readLogicalPath(long pathId, boolean withUserData) throws LODNetworkException {
      // Null if no path row has this id.
      return readLogicalPaths(new long[] {pathId}, withUserData)[0];
    }
    
    @Override
    public LogicalPath[] readLogicalPaths(
      long[] pathIds, boolean withUserData) throws LODNetworkException{
      int[] categories = null;
      if( withUserData ) {
        categories = getAllUserDataCategories();
      }
      return readLogicalPaths( pathIds, categories);
    } 
    
    @Override
    public LogicalPath readLogicalPath(long pathId, int[] categories) throws LODNetworkException {
      return readLogicalPaths(new long[] {pathId}, categories)[0];
    }
    
    @Override
    public LogicalPath[] readLogicalPaths(
      long[] pathIds, int[] categories) throws LODNetworkException{
      return readPaths(pathIds, getUserDataIOs(categories), false);
    }    
    
    @Override
    public LogicalSubPath readLogicalSubPath(long subPathId, boolean withUserData) throws LODNetworkException {
      return readLogicalSubPaths(new long[] {subPathId}, withUserData)[0];
    }
    
    @Override
    public LogicalSubPath[] readLogicalSubPaths(
      long[] subPathIds, boolean withUserData) throws LODNetworkException{
      int[] categories = null;
      if( withUserData ) {
        categories = getAllUserDataCategories();
      }
      return readLogicalSubPaths( subPathIds, categories);
    } 
    
    @Override
    public LogicalSubPath readLogicalSubPath(long subPathId, int[] categories) throws LODNetworkException {
      return readLogicalSubPaths(new long[] {subPathId}, categories)[0];
    }
    
    @Override
    public LogicalSubPath[] readLogicalSubPaths(
      long[] subPathIds, int[] categories) throws LODNetworkException{
      return readSubPaths(subPathIds, getUserDataIOs(categories), false);
    }

    @Override
    public LogicalHeavyPath readLogicalHeavyPath(
      LogicalPath path, boolean withUserData) throws LODNetworkException {
      return readLogicalHeavyPaths(new LogicalPath[] {path}, withUserData)[0];
    }
    
    @Override
    public LogicalHeavyPath[] readLogicalHeavyPaths(
      LogicalPath[] paths, boolean withUserData) throws LODNetworkException{
      int[] categories = null;
      if( withUserData ) {
        categories = getAllUserDataCategories();
      }
      return readLogicalHeavyPaths( paths, categories);
    }

    @Override
    public LogicalHeavyPath readLogicalHeavyPath(
      LogicalPath path, int[] categories) throws LODNetworkException {
      return readLogicalHeavyPaths(new LogicalPath[] {path}, categories)[0];
    }
    
    @Override
    public LogicalHeavyPath[] readLogicalHeavyPaths(
      LogicalPath[] paths, int[] categories) throws LODNetworkException{
      return readLogicalHeavyPaths(paths, getUserDataIOs(categories));
    }

    public LogicalHeavyPath[] readLogicalHeavyPaths(
      LogicalPath[] paths, LODUserDataIO[] userDataIOs) throws LODNetworkException {
      // All links and nodes of all paths are read in two batch calls, then placed per path by id.
      // An id that was not found leaves a null slot.
      LogicalHeavyPath[] heavyPaths = new LogicalHeavyPath[paths.length];      
      LongHashMap<LogicalLink> links = 
        readPathLinks(paths, userDataIOs, false );
      LongHashMap<LogicalNode> nodes = 
        readPathNodes(paths, userDataIOs, false );
      for( int i=0; i<paths.length; i++ ) {
        long[] linkIds = paths[i].getLinkIds();
        LogicalLink[] pathLinks = new LogicalLink[linkIds.length];
        for ( int j=0; j<linkIds.length; j++ ) {
          pathLinks[j] = links.get( linkIds[j] );
        }
        long[] nodeIds = paths[i].getNodeIds();
        LogicalNode[] pathNodes = new LogicalNode[nodeIds.length];
        for ( int j=0; j<nodeIds.length; j++ ) {
          pathNodes[j] = nodes.get( nodeIds[j] );
        }                
        // Costs, user data and the reverse flag are taken from the logical path unchanged.
        heavyPaths[i] = new LogicalHeavyPathImpl(pathLinks, pathNodes, 
          paths[i].getCosts(), paths[i].getCategorizedUserData(),
          paths[i].isReverse() );
      }
      return heavyPaths;
    }
    
    /**
     * Null results are skipped, so ids not found are simply absent from the map.
     */
    private LongHashMap<LogicalNode> readPathNodes(
      LogicalPath[] paths, LODUserDataIO[] userDataIOs,
      boolean withGeometry) throws LODNetworkException {

      long[] pathNodeIds = AnalysisUtility.getPathNodeIds( paths );
      LogicalNode tmpNodes[];
      if (!withGeometry) {
        tmpNodes = readLogicalNodes(pathNodeIds, userDataIOs);
      } else {
        tmpNodes = readSpatialNodes(pathNodeIds, userDataIOs);
      }
      LongHashMap<LogicalNode> nodeMap = new LongHashMap<LogicalNode>(tmpNodes.length);
      for( int i=0; i<tmpNodes.length; i++ ) {
        if( tmpNodes[i] != null ) {
          nodeMap.put( tmpNodes[i].getId(), tmpNodes[i] );
        }
      }
      return nodeMap;
    }  
    
    
    private LongHashMap<LogicalLink> readPathLinks(
      LogicalPath[] paths, LODUserDataIO[] userDataIOs,
      boolean withGeometry) throws LODNetworkException {
      
      long[] pathLinkIds = AnalysisUtility.getPathLinkIds( paths );
      LogicalLink tmpLinks[];
      if (!withGeometry) {
        tmpLinks = readLogicalLinks(pathLinkIds, userDataIOs);
      } else {
        tmpLinks = readSpatialLinks(pathLinkIds, userDataIOs);
      } 
      LongHashMap<LogicalLink> linkMap = new LongHashMap<LogicalLink>(tmpLinks.length);
      for( int i=0; i<tmpLinks.length; i++ ) {
        if( tmpLinks[i] != null ) {
          linkMap.put( tmpLinks[i].getId(), tmpLinks[i] );
        }
      }
      return linkMap;
    }

    @Override
    public SpatialPartition readSpatialPartition(int partitionId, int level, boolean withUserData) throws LODNetworkException {
      // readFromBlob is false unless changed elsewhere.
      return readSpatialPartition(partitionId, level, withUserData, this.readFromBlob);
    }
    
    @Override
    public SpatialPartition readSpatialPartition(
      int partitionId, int level, int[] nodeCategories, int[] linkCategories) throws LODNetworkException {
      return readSpatialPartition(partitionId, level, nodeCategories, linkCategories, this.readFromBlob);
    }
    
    @Override
    public SpatialPartition readSpatialPartition(int partitionId, int level, boolean withUserData, boolean fromBlob) throws LODNetworkException  {
      LogicalPartition partition = readLogicalPartition(partitionId, level, withUserData, fromBlob);
      return readSpatialPartition(partition);
    }
    
    @Override
    public SpatialPartition readSpatialPartition(int partitionId, int level,  
      int[] nodeCategories, int[] linkCategories, boolean withUserData) throws LODNetworkException  {
      LogicalPartition partition = readLogicalPartition(partitionId, level, 
        nodeCategories, linkCategories, withUserData);
      return readSpatialPartition(partition);
    }

    @Override
    public SpatialPartition readSpatialPartition(LogicalPartition partition) throws LODNetworkException  {
      long[] nids = partition.getNodeIds();
      HashMap<Long, JGeometry> nodeGeoms = readNodeGeometries(nids);
      long[] lids = partition.getLinkIds();
      HashMap<Long, JGeometry> linkGeoms = readLinkGeometries(lids);
      // When only one kind of geometry is stored, it is derived from the other; with neither, no
      // spatial partition can be built.
      if(nodeGeoms == null && linkGeoms== null){
        throw new LODNetworkException("No geometry information is associated to the logical network");
      } else if(nodeGeoms == null && linkGeoms!= null){
        nodeGeoms = computeNodeGeomFromLinkGeom(partition, linkGeoms);
      } else if(nodeGeoms != null && linkGeoms == null){
        linkGeoms = computeLinkGeomFromNodeGeom(partition, nodeGeoms);
      }
      SpatialPartition spPartition = LODNetworkFactory.createSpatialPartition(
        partition.getName(),
        partition.getPartitionId(),
        partition.getLinkLevel(),
        partition.getNumberOfInternalNodes(), 
        partition.getNumberOfExternalNodes(), 
        partition.getNumberOfInternalLinks(), 
        partition.getNumberOfBoundaryLinks());

      for(int i=0;i<nids.length;i++){
        LogicalNetNode lNode = partition.getNode(nids[i]);
        SpatialNetNode spNode = new SpatialNetNodeImpl(
          lNode.getId(),
          lNode.getPartitionId(),
          lNode.getLinkLevel(),
          lNode.getCost(),
          lNode.isActive(),
          lNode.getMaxLinkLevel(),
          lNode.getNumberOfInLinks(),
          lNode.getNumberOfOutLinks(),
          nodeGeoms.get(nids[i]),
          lNode.getCategorizedUserData());
        // Each node is added with the partition id recorded for it in the logical partition.
        spPartition.addNode(spNode, partition.getNodePartitionId(nids[i]));
      }
      for(int i=0; i<lids.length; i++){
        LogicalNetLink lLink = partition.getLink(lids[i]);
        // Spatial nodes must already be in spPartition, which is why all nodes are added before
        // any link; links look up their start and end nodes there by id.
        SpatialNetNode spStartNode = (SpatialNetNode)spPartition.getNode(lLink.getStartNode().getId());
        SpatialNetNode spEndNode = (SpatialNetNode)spPartition.getNode(lLink.getEndNode().getId());
        SpatialNetLink spLink = new SpatialNetLinkImpl(
          lLink.getId(),
          lLink.getLevel(),
          spStartNode,
          spEndNode,
          lLink.getCost(),
          lLink.isBidirected(),
          lLink.isActive(),
          linkGeoms.get(lids[i]),
          lLink.getCategorizedUserData());
        spPartition.addLink(spLink);
      }
      
      return spPartition;
    }
    
    /**
     * Each node's point is taken from its first in-link, or from its first out-link if it has
     * none. A node with no links gets no entry, so its spatial node is built with a null geometry.
     * The point keeps the link geometry's dimensions and SRID.
     */
    private HashMap<Long, JGeometry> computeNodeGeomFromLinkGeom(LogicalPartition partition, HashMap<Long, JGeometry> linkGeoms) {
      LogicalNetNode[] lNodes = partition.getNodes();
      HashMap<Long, JGeometry> nodeGeoms = new HashMap(lNodes.length);
      for(int i=0;i<lNodes.length;i++){
        LogicalNetNode node = lNodes[i];
        LogicalNetLink[] links = node.getInLinks(false);
        if(links != null && links.length>0){
          LogicalNetLink link = links[0];
          JGeometry geom = linkGeoms.get(link.getId());
          double[] coords;            
          // A node takes the link endpoint that touches it. For a link drawn from (0,0) to (3,4),
          // its end node gets point (3,4) and its start node gets (0,0).
          if(link.getEndNode().getId() == node.getId()){
            coords = geom.getLastPoint();
          } else {
            coords = geom.getFirstPoint();
          }
          JGeometry nodeGeom = JGeometry.createPoint(coords, geom.getDimensions(), geom.getSRID());
          nodeGeoms.put(node.getId(), nodeGeom);
        } else {
          links = node.getOutLinks(false);
          if(links != null && links.length>0){
            LogicalNetLink link = links[0];
            JGeometry geom = linkGeoms.get(link.getId());
            double[] coords;            
            if(link.getEndNode().getId() == node.getId()){
              coords = geom.getLastPoint();
            } else {
              coords = geom.getFirstPoint();
            }
            JGeometry nodeGeom = JGeometry.createPoint(coords, geom.getDimensions(), geom.getSRID());
            nodeGeoms.put(node.getId(), nodeGeom);
          }
        }
      }
      return nodeGeoms;
    }
    
}
