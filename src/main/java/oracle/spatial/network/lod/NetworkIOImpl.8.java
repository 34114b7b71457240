package oracle.spatial.network.lod;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.NetworkMetadata;
import oracle.spatial.network.ds.DbConnection;
import oracle.spatial.network.ds.DbDataSource;
import oracle.spatial.network.lod.util.JGeometryUtility;
import oracle.spatial.util.Logger;

class NetworkIOImpl implements NetworkIO, PairwisePathResultIO {
  private static final Logger logger = Logger.getLogger(NetworkIOImpl.class.getName());

  /**
   * Default tolerance used when no tolerance is given to readSpatialHeavyPaths.
   */
  private double geometryTolerance = 1.0e-6;

  private NetworkMetadata metadata = null;
  private DbDataSource dataSource = null;

  /**
   * Only LineString geometries can be clipped; any other type is rejected before the index checks.
   */
  private JGeometry clipGeometry(JGeometry geometry, JGeometry[] segments, int linkIdxFrom,
                                 double percentFrom, int linkIdxTo, double percentTo)
      throws LODNetworkException {
    if(!JGeometryUtility.isLineStringGeometry(geometry)) {
      throw new LODNetworkException("Only LineString geometry is supported in clipping!");
    }

    // Without segments the link index is used directly as an ordinate index and the percentage as
    // the ratio within that vertex segment; with segments the limit becomes one more than the
    // number of links.
    int total = geometry.getNumPoints();
    if(segments!=null) {
      total = segments.length + 1;
    }

    // The start must not come after the end, and both percentages must lie in [0, 1] inclusive.
    if(linkIdxFrom<0 || linkIdxFrom>=total ||
       linkIdxTo<0 || linkIdxTo>=total ||
       linkIdxFrom>linkIdxTo) {
      logger.error("Link index error: StartLinkIndex = " + linkIdxFrom +
                   ", EndLinkIndex = " + linkIdxTo);
      throw new LODNetworkException("Link index error!");
    }

    if(percentFrom < 0 || percentFrom > 1 ||
       percentTo < 0 || percentTo > 1) {
      logger.error("Link percentage error: StartPercentage = " + percentFrom +
                   ", EndPercentage = " + percentTo);
      throw new LODNetworkException("Percentage information error!");
    }

    int oIdxFrom = linkIdxFrom;
    int oIdxTo = linkIdxTo;
    double ratioFrom = percentFrom;
    double ratioTo = percentTo;
    if(segments!=null) {
      OrdinateIndexRatio r1 = linkToOrdinateIndexRatio(linkIdxFrom, percentFrom, segments);
      oIdxFrom = r1.index;
      ratioFrom = r1.ratio;

      OrdinateIndexRatio r2 = linkToOrdinateIndexRatio(linkIdxTo, percentTo, segments);
      oIdxTo = r2.index;
      ratioTo = r2.ratio;
    }

    return JGeometryUtility.clipGeometry(geometry, oIdxFrom, ratioFrom, oIdxTo, ratioTo);
  }

  /**
   * Converts a position given as link index plus fraction along that link into a vertex segment
   * index plus fraction along that vertex segment of the joined geometry.
   */
  private OrdinateIndexRatio linkToOrdinateIndexRatio(int linkIdx, double percent,
                                                      JGeometry[] segments) {
    if(segments == null) {
      return new OrdinateIndexRatio(linkIdx, percent);
    }

    double ratio = percent;
    int oIdx = 0;

    //ordinate index initialization
    for(int i=0; i<linkIdx; i++) {
      int n = segments[i].getNumPoints();
      oIdx += (n-1);
    }

    //special case for percent==0.0
    if(percent == 0.0) {
      return new OrdinateIndexRatio(oIdx, ratio);
    }

    //special case for percent==1.0
    int numOfSegment = segments[linkIdx].getNumPoints();
    if(percent == 1.0) {
      // A link of n points covers ordinate indices oIdx to oIdx+n-2, so percent 1.0 maps to the
      // end of its last vertex segment rather than the start of the next link.
      return new OrdinateIndexRatio(oIdx + numOfSegment - 2, ratio);
    }

    // A two-point link has a single vertex segment, so percent is already the ratio within it and
    // no lengths are needed.
    if(numOfSegment > 2) {
      double[] ordinates = segments[linkIdx].getOrdinatesArray();
      int dim = segments[linkIdx].getDimensions();
      double[] segLen = new double[numOfSegment - 1];
      double totLen = 0.0;

      for(int i = 0; i < numOfSegment - 1; i++) {
        double val = 0.0;
        for(int j = 0; j < dim; j++) {
          double diff = ordinates[i * dim + j] - ordinates[(i + 1) * dim + j];
          val += (diff * diff);
        }
        segLen[i] = Math.sqrt(val);
        totLen += segLen[i];
      }

      // Percent is measured along the link's Euclidean length over all getDimensions()
      // coordinates, not by vertex count.
      double target = totLen * percent;
      double temp = 0.0;
      int index = 0;
      // Stops at the first vertex segment whose running length reaches the target, so a target
      // that falls exactly on a vertex selects the earlier segment with ratio 1.0.
      for(; index < numOfSegment - 1; index++) {
        temp += segLen[index];
        if(temp >= target) {
          break;
        }
      }

      oIdx += index;
      // Subtracting back gives the length before the chosen segment, so the ratio is local to that
      // segment.
      temp -= segLen[index]; //previous ordinate total length

      // Fraction along the chosen vertex segment, e.g. vertex segment lengths 3 and 1 with percent
      // 0.5 give target 2, index 0, temp 0 and ratio 2/3.
      ratio = (target - temp) / segLen[index];
    }

    return new OrdinateIndexRatio(oIdx, ratio);
  }

  @Override
  public SpatialHeavyPath readSpatialHeavyPath(LogicalPath logicalHeavyPath, boolean isAllCategories)
      throws LODNetworkException {
    // A single path goes through the batch method as a one-element array.
    return readSpatialHeavyPaths(new LogicalPath[]{logicalHeavyPath}, isAllCategories)[0];
  }

  @Override
  public SpatialHeavyPath[] readSpatialHeavyPaths(LogicalPath[] logicalHeavyPaths,
                                                  boolean isAllCategories)
      throws LODNetworkException {
    int[] categoryIds = null;
    if(isAllCategories) {
      // Without all categories, null category ids are passed on.
      categoryIds = getAllUserDataCategories();
    }

    return readSpatialHeavyPaths(logicalHeavyPaths, categoryIds);
  }

  @Override
  public SpatialHeavyPath readSpatialHeavyPath(LogicalPath logicalHeavyPath, int[] categoryIds)
      throws LODNetworkException {
    return readSpatialHeavyPaths(new LogicalPath[]{logicalHeavyPath}, categoryIds)[0];
  }

  @Override
  public SpatialHeavyPath[] readSpatialHeavyPaths(LogicalPath[] logicalHeavyPaths, int[] categoryIds)
      throws LODNetworkException {
    LODUserDataIO[] dataIOs = getUserDataIOs(categoryIds);
    return readSpatialHeavyPaths(logicalHeavyPaths, dataIOs);
  }

  public SpatialHeavyPath[] readSpatialHeavyPaths(LogicalPath[] logicalHeavyPaths,
                                                   LODUserDataIO[] userDataIOs)
      throws LODNetworkException {
    return readSpatialHeavyPaths(logicalHeavyPaths, userDataIOs, geometryTolerance);
  }

  public SpatialHeavyPath[] readSpatialHeavyPaths(LogicalPath[] logicalHeavyPaths,
                                                  LODUserDataIO[] userDataIOs,
                                                  double tolerance)
      throws LODNetworkException {
    // sPaths is aligned with logicalHeavyPaths by index, which the per-path user data and reverse
    // flag rely on.
    SpatialPath[] sPaths = readSpatialPaths(logicalHeavyPaths, tolerance);
    SpatialHeavyPath[] sHeavyPaths = new SpatialHeavyPath[sPaths.length];

    // read nodes and links in those paths
    LongHashMap<LogicalNode> nodeMap=
        readPathNodes(metadata, logicalHeavyPaths, userDataIOs, true);
    LongHashMap<LogicalLink> linkMap=
        readPathLinks(metadata, logicalHeavyPaths, userDataIOs, true);

    // create heavy paths
    for(int i=0; i<sPaths.length; i++) {
      // links in paths
      long[] linkIds = sPaths[i].getLinkIds();
      SpatialLink[] links = new SpatialLink[linkIds.length];
      for(int j=0; j<linkIds.length; j++) {
        // The cast holds because the map was read with isSpatial true; an id not found gives a
        // null entry.
        links[j]=(SpatialLink)linkMap.get(linkIds[j]);
      }

      // nodes in paths
      long[] nodeIds = sPaths[i].getNodeIds();
      SpatialNode[] nodes=new SpatialNode[nodeIds.length];
      for(int j=0; j<nodeIds.length; j++) {
        nodes[j]=(SpatialNode)nodeMap.get(nodeIds[j]);
      }

      sHeavyPaths[i]=new SpatialHeavyPathImpl(links, nodes, sPaths[i].getCosts(),
                                              sPaths[i].getGeometry(),
                                              logicalHeavyPaths[i].getCategorizedUserData(),
                                              logicalHeavyPaths[i].isReverse());
    }
    return sHeavyPaths;
  }

  private LongHashMap<LogicalNode> readPathNodes(
      NetworkMetadata metadata, LogicalPath[] logicalHeavyPaths,
      LODUserDataIO[] userDataIOs, boolean isSpatial)
      throws LODNetworkException {
    // read nodes in those paths
    long[] nodeIds = AnalysisUtility.getPathNodeIds(logicalHeavyPaths);
    LogicalNode[] nodes;
    if(!isSpatial) {
      nodes = readLogicalNodes(nodeIds, userDataIOs);
    }
    else {
      nodes = readSpatialNodes(nodeIds, userDataIOs);
    }

    LongHashMap<LogicalNode> nodeMap = new LongHashMap<LogicalNode>(nodes.length);
    for(int i=0; i<nodes.length; i++) {
      // Ids that could not be read come back as null and are left out of the map, so later lookups
      // for them return null.
      if(nodes[i] == null) {
        continue;
      }
      nodeMap.put(nodes[i].getId(), nodes[i]);
    }
    return nodeMap;
  }

  private LongHashMap<LogicalLink> readPathLinks(NetworkMetadata metadata,
                                                 LogicalPath[] logicalHeavyPaths,
                                                 LODUserDataIO[] userDataIOs,
                                                 boolean isSpatial)
      throws LODNetworkException {
    long[] linkIds = AnalysisUtility.getPathLinkIds(logicalHeavyPaths);
    LogicalLink[] links;
    if(!isSpatial) {
      links = readLogicalLinks(linkIds, userDataIOs);
    }
    else {
      links = readSpatialLinks(linkIds, userDataIOs);
    }

    LongHashMap<LogicalLink> linkMap = new LongHashMap<LogicalLink>(links.length);
    for(int i=0; i<links.length; i++) {
      if(links[i]==null) {
        continue;
      }
      linkMap.put(links[i].getId(), links[i]);
    }
    return linkMap;
  }

  @Override
  public int readNumberOfLinkLevels() throws LODNetworkException {
    // The number of levels is taken to be the highest LINK_LEVEL.
    return readMaximumLinkLevel();
  }

  @Override
  public int readMaximumLinkLevel() throws LODNetworkException {
    PreparedStatement sentence = null;
    ResultSet result = null;
    DbConnection conn = null;
    int level = 1;

    try {
      conn = this.dataSource.getConnection();

      String tableName = metadata.getLinkGeomMetadata().getTableName(true);
      // A link table without LINK_LEVEL is treated as a single level; the early return still runs
      // the finally block.
      if(!columnExists(tableName, "LINK_LEVEL", conn.getUnwrappedConnection())) {
        return 1;
      }

      // Negative levels are excluded from the maximum here but not in the per-node queries.
      String queryString = "SELECT MAX(" + "LINK_LEVEL" + ") " +
          " FROM " + tableName + " WHERE " + "LINK_LEVEL" + " > -1";

      sentence = conn.getUnwrappedConnection().prepareStatement(queryString);
      logger.debug("Query String: " + queryString, NetworkIOImpl.class.getSimpleName(),
                   "readMaximumLinkLevel");
      result = sentence.executeQuery();

      if(result.next()) {
        // MAX over no matching rows is SQL NULL, which getInt reports as 0, so the result is then
        // 0 rather than the default 1.
        level = result.getInt(1);
      }
    }
    catch(Exception e) {
      throw new LODNetworkException(e);
    }
    finally {
      closeResultSet(result);
      closeStatement(sentence);
      // Connections handed out by a caching data source are kept open for reuse; only the
      // statement and result set are always closed.
      if(!this.dataSource.isConnectionCached()) {
        closeConnection(conn);
      }
    }
    return level;
  }

  @Override
  public int readMaximumLinkLevel(long nodeId) throws LODNetworkException {
    PreparedStatement sentence = null;
    ResultSet result = null;
    DbConnection conn = null;
    int level = 1;

    try {
      conn = this.dataSource.getConnection();

      String tableName = metadata.getLinkGeomMetadata().getTableName(true);
      if(!columnExists(tableName, "LINK_LEVEL", conn.getUnwrappedConnection())) {
        return 1;
      }

      String queryString = "SELECT MAX(" + "LINK_LEVEL" + ") " +
          " FROM " + tableName +
          " WHERE " + "START_NODE_ID" + " = ? OR " + "END_NODE_ID" + " = ?";

      sentence = conn.getUnwrappedConnection().prepareStatement(queryString);
      sentence.setLong(1, nodeId);
      sentence.setLong(2, nodeId);

      logger.debug("Query String: " + queryString, NetworkIOImpl.class.getSimpleName(),
                   "readMaximumLinkLevel");

      result = sentence.executeQuery();
      if(result.next()) {
        level = result.getInt(1);
      }
    }
    catch(Exception e) {
      throw new LODNetworkException(e);
    }
    finally {
      closeResultSet(result);
      closeStatement(sentence);

      if(!this.dataSource.isConnectionCached()) {
        closeConnection(conn);
      }
    }
    return level;
  }

  @Override
  public int readMaximumIncomingLinkLevel(long nodeId) throws LODNetworkException {
    PreparedStatement sentence = null;
    ResultSet result = null;
    DbConnection conn = null;
    int level = 1;

    try {
      conn = this.dataSource.getConnection();
      String tableName=metadata.getLinkGeomMetadata().getTableName(true);
      if(!columnExists(tableName, "LINK_LEVEL", conn.getUnwrappedConnection())) {
        return 1;
      }

      String queryString;
      boolean isDirected = metadata.isDirected();
      boolean isBidirected = columnExists(tableName, "BIDIRECTED", conn.getUnwrappedConnection());
      if(isDirected) {
        if(isBidirected) {
          // In a directed network a link comes into the node when it ends there, or when it starts
          // there and BIDIRECTED is 'Y'.
          queryString = "SELECT MAX(" + "LINK_LEVEL" + ") " +
              " FROM " + tableName +
              " WHERE " + "END_NODE_ID" + " = ? " +
              " OR ( " + "START_NODE_ID" + " = ? AND " +
              "BIDIRECTED" + " = 'Y' " + ") ";

          sentence = conn.getUnwrappedConnection().prepareStatement(queryString);
          sentence.setLong(1, nodeId);
          sentence.setLong(2, nodeId);
        }
        else {
          queryString = "SELECT MAX(" + "LINK_LEVEL" + ") " +
              " FROM " + tableName + " WHERE " + "END_NODE_ID" + " = ?";

          sentence = conn.getUnwrappedConnection().prepareStatement(queryString);
          sentence.setLong(1, nodeId);
        }
      }
      else {
        if(isBidirected) {
          // Undirected with a BIDIRECTED column: a link touching the node counts unless flagged
          // 'N'; links flagged 'N' or NULL count only when they end at the node. The three
          // placeholders must match the three setLong calls.
          queryString = "SELECT MAX(" + "LINK_LEVEL" + ") " +
              " FROM " + tableName +
              " WHERE ( ( " + "END_NODE_ID" + " = ? OR " + "START_NODE_ID" + " = ? ) AND " +
              "BIDIRECTED" + " <> 'N' ) " +
              " OR ( " + "END_NODE_ID" + " = ? AND (" + "BIDIRECTED" + " IS NULL OR " +
              "BIDIRECTED" + " = 'N' " + "))";

          sentence = conn.getUnwrappedConnection().prepareStatement(queryString);
          sentence.setLong(1, nodeId);
          sentence.setLong(2, nodeId);
          sentence.setLong(3, nodeId);
        }
        else {
          // Without a BIDIRECTED column an undirected network counts every link touching the node,
          // so incoming and outgoing queries are identical.
          queryString = "SELECT MAX(" + "LINK_LEVEL" + ") " +
              " FROM " + tableName + " WHERE " + "END_NODE_ID" + " = ? OR " + "START_NODE_ID" +
              " = ?";

          sentence = conn.getUnwrappedConnection().prepareStatement(queryString);
          sentence.setLong(1, nodeId);
          sentence.setLong(2, nodeId);
        }
      }

      logger.debug("Query String: " + queryString, NetworkIOImpl.class.getSimpleName(),
                   "readMaximumIncomingLinkLevel");

      result = sentence.executeQuery();
      if(result.next()) {
        level = result.getInt(1);
      }
    }
    catch(Exception e) {
      throw new LODNetworkException(e);
    }
    finally {
      closeResultSet(result);
      closeStatement(sentence);

      if(!this.dataSource.isConnectionCached()) {
        closeConnection(conn);
      }
    }
    return level;
  }

  @Override
  public int readMaximumOutgoingLinkLevel(long nodeId) throws LODNetworkException {
    PreparedStatement sentence = null;
    ResultSet result = null;
    DbConnection conn = null;
    int level = 1;

    try {
      conn = this.dataSource.getConnection();
      String tableName=metadata.getLinkGeomMetadata().getTableName(true);
      if(!columnExists(tableName, "LINK_LEVEL", conn.getUnwrappedConnection())) {
        return 1;
      }

      String queryString;
      boolean isDirected = metadata.isDirected();
      boolean isBidirected = columnExists(tableName, "BIDIRECTED", conn.getUnwrappedConnection());
      if(isDirected) {
        if(isBidirected) {
          // Mirror of the incoming case: links starting at the node, or ending there and flagged
          // 'Y'.
          queryString = "SELECT MAX(" + "LINK_LEVEL" + ") " +
              " FROM " + tableName +
              " WHERE " + "START_NODE_ID" + " = ? " +
              " OR ( " + "END_NODE_ID" + " = ? AND " +
              "BIDIRECTED" + " = 'Y' " + ") ";

          sentence = conn.getUnwrappedConnection().prepareStatement(queryString);
          sentence.setLong(1, nodeId);
          sentence.setLong(2, nodeId);
        }
        else {
          queryString = "SELECT MAX(" + "LINK_LEVEL" + ") " +
              " FROM " + tableName + " WHERE " + "START_NODE_ID" + " = ?";

          sentence = conn.getUnwrappedConnection().prepareStatement(queryString);
          sentence.setLong(1, nodeId);
        }
      }
      else {
        if(isBidirected) {
          // Links flagged 'N' or NULL count as outgoing only when they start at the node.
          queryString = "SELECT MAX(" + "LINK_LEVEL" + ") " +
              " FROM " + tableName +
              " WHERE ( ( " + "END_NODE_ID" + " = ? OR " + "START_NODE_ID" + " = ? ) AND " +
              "BIDIRECTED" + " <> 'N' ) " +
              " OR ( " + "START_NODE_ID" + " = ? AND (" + "BIDIRECTED" + " IS NULL OR " +
              "BIDIRECTED" + " = 'N' " + "))";

          sentence = conn.getUnwrappedConnection().prepareStatement(queryString);
          sentence.setLong(1, nodeId);
          sentence.setLong(2, nodeId);
          sentence.setLong(3, nodeId);
        }
        else {
          queryString = "SELECT MAX(" + "LINK_LEVEL" + ") " +
              " FROM " + tableName + " WHERE " + "END_NODE_ID" + " = ? OR " + "START_NODE_ID" +
              " = ?";

          sentence = conn.getUnwrappedConnection().prepareStatement(queryString);
          sentence.setLong(1, nodeId);
          sentence.setLong(2, nodeId);
        }
      }

      logger.debug("Query String: " + queryString, NetworkIOImpl.class.getSimpleName(),
                   "readMaximumOutgoingLinkLevel");

      result = sentence.executeQuery();
      if(result.next()) {
        level = result.getInt(1);
      }
    }
    catch(Exception e) {
      throw new LODNetworkException(e);
    }
    finally {
      closeResultSet(result);
      closeStatement(sentence);

      if(!this.dataSource.isConnectionCached()) {
        closeConnection(conn);
      }
    }
    return level;
  }

  @Override
  public NetworkUpdate readNetworkUpdate(int networkId,
                                         long[] updatedNodeIds, long[] deletedNodeIds,
                                         long[] updatedLinkIds, long[] deletedLinkIds,
                                         int[] categoryIds)
      throws LODNetworkException {

    LODUserDataIO[] userDataIOs = getUserDataIOs(categoryIds);
    NetworkUpdate result = readNetworkUpdate(networkId,
                                             updatedNodeIds, deletedNodeIds,
                                             updatedLinkIds, deletedLinkIds,
                                             userDataIOs);

    return result;
  }

  /**
   * Null or empty input on either side never counts as overlapping.
   */
  private boolean isOverlap(long[] longArray1, long[] longArray2) {
    if(longArray1 == null || longArray1.length == 0 ||
       longArray2 == null || longArray2.length == 0) {
      //one of input longs is null or empty, then these two arrays
      //are not overlap.
      return false;
    }

    // The hash set is built from the longer or equal-length array and the other array is probed
    // against it.
    long[] short_longs = longArray1;
    long[] long_longs = longArray2;
    if(longArray1.length < longArray2.length) {
      short_longs = longArray2;
      long_longs = longArray1;
    }

    LongHashSet set = new LongHashSet(short_longs.length);
    for(int i=0; i<short_longs.length; i++) {
      set.add(short_longs[i]);
    }

    for(int i=0; i<long_longs.length; i++) {
      if(set.contains(long_longs[i])) {
        return true;
      }
    }

    return false;
  }

  public NetworkUpdate readNetworkUpdate(int networkId,
                                         long[] updatedNodeIds, long[] deletedNodeIds,
                                         long[] updatedLinkIds, long[] deletedLinkIds,
                                         LODUserDataIO[] userDataIOs)
      throws LODNetworkException {

    //if node array and deleted node array contain same node IDs, then induce exception.
    if(isOverlap(updatedNodeIds, deletedNodeIds)) {
      throw new LODNetworkException("Invalid input: updated and deleted nodes cannot overlap!");
    }

    //if link array and deleted link array contain same link IDs, then induce exception.
    if(isOverlap(updatedLinkIds, deletedLinkIds)) {
      throw new LODNetworkException("Invalid input: updated and deleted links cannot overlap!");
    }

    if(isNetworkPartitioned(networkId)) {
      return readNetworkUpdateForPartitionedNetwork(networkId, updatedNodeIds, deletedNodeIds,
                                                    updatedLinkIds, deletedLinkIds, userDataIOs);
    }
    else {
      return readNetworkUpdateForUnPartitionedNetwork(updatedNodeIds, deletedNodeIds,
                                                      updatedLinkIds, deletedLinkIds, userDataIOs);
    }
  }

  public NetworkUpdate readNetworkUpdateForPartitionedNetwork(int networkId,
                                                              long[] updatedNodeIds, long[] deletedNodeIds,
                                                              long[] updatedLinkIds, long[] deletedLinkIds,
                                                              LODUserDataIO[] userDataIOs)
      throws LODNetworkException {

    NetworkUpdate result = new NetworkUpdate();

    //updated nodes
    if(updatedNodeIds != null && updatedNodeIds.length > 0) {
      LogicalNode[] updatedNodes = readLogicalNodesNoCache(updatedNodeIds, userDataIOs);
      int[] partitions = readNodePartitionIdsNoCache(updatedNodeIds, networkId);
      LongHashMap<int[]> adjacentPartitionsMap = readAdjacentPartitionIdsForNodesNoCache(updatedNodeIds, partitions, networkId);

      for(int i = 0; i < updatedNodes.length; i++) {
        LogicalNode node = updatedNodes[i];

        //check adjacents
        int[] adjacentPartitions = adjacentPartitionsMap.get(node.getId());
        for(int p = 0; p < adjacentPartitions.length; p++) {
          result.updateNode(node, adjacentPartitions[p], partitions[i]);
        }
      }
    }

    //updated links
    if(updatedLinkIds != null && updatedLinkIds.length > 0) {
      LogicalLink[] updatedLinks = readLogicalLinksNoCache(updatedLinkIds, userDataIOs);
      LongHashMap<int[]> adjacentPartitionsMap = readAdjacentPartitionIdsForLinksNoCache(updatedLinkIds, networkId);

      for(int i = 0; i < updatedLinks.length; i++) {
        LogicalLink link = updatedLinks[i];

        //check adjacents
        int[] adjacentPartitions = adjacentPartitionsMap.get(link.getId());
        for(int p = 0; p < adjacentPartitions.length; p++) {
          result.updateLink(link, adjacentPartitions[p]);
        }
      }
    }

    //deleted links
    if(deletedLinkIds != null && deletedLinkIds.length > 0) {
      for(int i = 0; i < deletedLinkIds.length; i++) {
        result.deleteLink(deletedLinkIds[i]);
      }
    }

    //deleted nodes
    if(deletedNodeIds != null && deletedNodeIds.length > 0) {
      for(int i = 0; i < deletedNodeIds.length; i++) {
        result.deleteNode(deletedNodeIds[i]);
      }
    }

    return result;
  }

  public NetworkUpdate readNetworkUpdateForUnPartitionedNetwork(
      long[] updatedNodeIds, long[] deletedNodeIds,
      long[] updatedLinkIds, long[] deletedLinkIds,
      LODUserDataIO[] userDataIOs)
      throws LODNetworkException {

    NetworkUpdate result = new NetworkUpdate();

    //updated nodes
    if(updatedNodeIds != null && updatedNodeIds.length > 0) {
      LogicalNode[] updatedNodes = readLogicalNodesNoCache(updatedNodeIds, userDataIOs);
      for(int i = 0; i < updatedNodes.length; i++) {
        // An unpartitioned network puts every element in partition 0.
        result.updateNode(updatedNodes[i], 0, 0);
      }
    }

    //updated links
    if(updatedLinkIds != null && updatedLinkIds.length > 0) {
      LogicalLink[] updatedLinks = readLogicalLinksNoCache(updatedLinkIds, userDataIOs);
      for(int i = 0; i < updatedLinks.length; i++) {
        result.updateLink(updatedLinks[i], 0);
      }
    }

    //deleted links
    if(deletedLinkIds != null && deletedLinkIds.length > 0) {
      for(int i = 0; i < deletedLinkIds.length; i++) {
        result.deleteLink(deletedLinkIds[i]);
      }
    }

    //deleted nodes
    if(deletedNodeIds != null && deletedNodeIds.length > 0) {
      for(int i = 0; i < deletedNodeIds.length; i++) {
        result.deleteNode(deletedNodeIds[i]);
      }
    }

    return result;
  }

  @Override
  public NetworkUpdate readNetworkUpdate(int networkId,
                                         long[] nodeIds, long[] linkIds, int[] categoryIds)
      throws LODNetworkException {

    //classify nodes into updated nodes and deleted nodes
    boolean[] nodeFlags = hasNodes(nodeIds);
    ArrayList<Long> updatedNodes = new ArrayList<Long>();
    ArrayList<Long> deletedNodes = new ArrayList<Long>();
    for(int i=0; i<nodeFlags.length; i++) {
      if(nodeFlags[i]) {
        updatedNodes.add(nodeIds[i]);
      }
      else {
        deletedNodes.add(nodeIds[i]);
      }
    }

    int pos = 0;
    long[] updatedNodeIds = new long[updatedNodes.size()];
    for(long id : updatedNodes) {
      updatedNodeIds[pos++] = id;
    }

    pos = 0;
    long[] deletedNodeIds = new long[deletedNodes.size()];
    for(long id : deletedNodes) {
      deletedNodeIds[pos++] = id;
    }


    //classify links into updated links and deleted links
    boolean[] linkFlags = hasLinks(linkIds);
    // The node lists are cleared and reused to collect the link ids.
    updatedNodes.clear();
    deletedNodes.clear();
    for(int i=0; i<linkFlags.length; i++) {
      if(linkFlags[i]) {
        updatedNodes.add(linkIds[i]);
      }
      else {
        deletedNodes.add(linkIds[i]);
      }
    }

    pos = 0;
    long[] updatedLinkIds = new long[updatedNodes.size()];
    for(long id : updatedNodes) {
      updatedLinkIds[pos++] = id;
    }

    pos = 0;
    long[] deletedLinkIds = new long[deletedNodes.size()];
    for(long id : deletedNodes) {
      deletedLinkIds[pos++] = id;
    }

    return readNetworkUpdate(networkId,
                             updatedNodeIds, deletedNodeIds,
                             updatedLinkIds, deletedLinkIds,
                             categoryIds);
  }

  @Override
  public NetworkUpdate readNetworkUpdate(int networkId,
                                         Calendar timeStamp, int[] categoryIds)
      throws LODNetworkException {

    LODUserDataIO[] userDataIOs = getUserDataIOs(categoryIds);
    return readNetworkUpdate(networkId, timeStamp, userDataIOs);
  }

  /**
   * Vertex segment index within the joined geometry plus the fraction along that vertex segment.
   */
  private static class OrdinateIndexRatio {
    int index;
    double ratio;

    private OrdinateIndexRatio(int index, double ratio) {
      this.index = index;
      this.ratio = ratio;
    }
  }
}
