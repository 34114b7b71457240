package oracle.spatial.network.lod;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.NetworkMetadata;
import oracle.spatial.network.ds.DataSourceException;
import oracle.spatial.network.ds.DbConnection;
import oracle.spatial.network.ds.DbDataSource;
import oracle.spatial.util.JDBCUtil;
import oracle.spatial.util.Logger;

/**
 * Reads nodes, links and partitions of one network, either from its node and link tables or from
 * stored partition blobs. Every database read closes its connection when it finishes, unless the
 * data source caches connections.
 */
class NetworkIOImpl implements NetworkIO, PairwisePathResultIO 
{
  
  // -------------------------------------------------------------------------
  // Member Data
  // -------------------------------------------------------------------------
  private static final Logger logger = Logger.getLogger(NetworkIOImpl.class.getName());
  private NetworkMetadata metadata = null;
  private DbDataSource dataSource = null;
  private PartitionBlobTranslator partitionBlobTranslator = null;
  /**
   * This is the source used by the overloads that take no fromBlob argument.
   */
  private boolean readFromBlob = false;
  private LODUserDataIO[] userDataIOs;
  
  /**
   * @see NetworkIO#readRandomLinkId()
   */
  public long readRandomLinkId() throws LODNetworkException 
  {
    // Asks for a single random link id and returns it.
    return (readRandomLinkIds(1))[0];
  }
  
  /**
   * @see NetworkIO#readRandomLogicalNodes(int, int[])
   */
  public LogicalNode[] readRandomLogicalNodes(int expectedNumOfRecords, int[] categories) 
    throws LODNetworkException 
  {
    DbConnection conn = null;
    LODUserDataIO[] userDataIos = getUserDataIOs(categories);
    LogicalNode[] nodes = null;
    // Turns the wanted count into the percentage that SAMPLE(?) expects. For example, 50 nodes out
    // of 10,000 gives 0.5. SAMPLE picks rows at random, so the returned count only approximates
    // expectedNumOfRecords.
    double percentile = (expectedNumOfRecords * 100.0) / readNumberOfNodes(1);
    LongHashMap<LogicalNode> nodemap = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try 
    {
      conn = dataSource.getConnection();
      String nodeTable = metadata.getNodeGeomMetadata().getTableName(true);
      String costField = metadata.getNodeCostColumn();
      // ACTIVE is optional, so it is selected only when the node table has it.
      boolean activeCol = columnExists(nodeTable, "ACTIVE", 
        conn.getUnwrappedConnection());
      String activeColStr = "";
      if (activeCol) {
        activeColStr = ", ACTIVE";
      }
      String sql = "SELECT NODE_ID, " +  
                   costField + activeColStr + 
                   " FROM " + nodeTable + " SAMPLE(?)";
      logger.debug ("Query String: " + sql, "NetworkIOImpl", "readRandomLogicalNodes");
      stmt = conn.getUnwrappedConnection().prepareStatement(sql);
      stmt.setDouble(1, percentile);
      rs = stmt.executeQuery();
      nodemap = new LongHashMap<LogicalNode>(1024);
      while(rs.next()) 
      {
        // Columns are read in SELECT order: NODE_ID, cost, then ACTIVE only when that column
        // exists.
        int rscolnum=0;
        rscolnum++; long id = rs.getLong(rscolnum);
        rscolnum++; double cost = rs.getDouble(rscolnum);
        boolean active = true;
        if (activeCol) 
        {
          rscolnum++; 
          String tmp = rs.getString(rscolnum);
          // Only "N", in any case, marks a node inactive. NULL or any other value leaves it
          // active.
          if ("N".equalsIgnoreCase(tmp)) 
          {
            active = false;
          }
        }
        LogicalNode node = new LogicalNodeImpl(id, cost, active, 1, (CategorizedUserData)null);
        // Nodes are keyed by id, so a repeated id keeps the last row read.
        nodemap.put(node.getId(), node);
      }
      // Query resources, and an uncached connection, are released before user data is read. The
      // finally block calls the same close helpers a second time.
      closeResultSet(rs);
      closeStatement(stmt);
      if (!dataSource.isConnectionCached()) 
      {
        closeConnection(conn);
      }
      readUserData((LongHashMap)nodemap, nodemap.keys(), userDataIos, "NODE");
      // The array is sized from the map, so the iterator fills it exactly.
      nodes = new LogicalNode[nodemap.size()];
      int i=0;
      Iterator<LogicalNode> riter = nodemap.valuesIterator();
      while(riter.hasNext()) 
      {
        nodes[i++] = (LogicalNode)riter.next();
      }
    }
    catch(Exception e) 
    {
      // Every failure, including SQL and data source errors, reaches the caller as
      // LODNetworkException.
      throw new LODNetworkException(e);
    }
    finally 
    {
      closeResultSet(rs);
      closeStatement(stmt);
      // A cached connection is left open for reuse. Only an uncached one is closed here.
      if (!dataSource.isConnectionCached()) 
      {
        closeConnection(conn);
      }
    }
    return nodes;
  }
  
  /**
   * @see NetworkIO#readRandomLogicalLinks(int, int[])
   */
  public LogicalLink[] readRandomLogicalLinks(int expectedNumOfRecords, int[] categories) 
    throws LODNetworkException 
  {
    DbConnection conn = null;
    LODUserDataIO[] userDataIos = getUserDataIOs(categories);
    LogicalLink[] links = null;
    double percentile = (expectedNumOfRecords * 100.0) / readNumberOfLinks(1);
    LongHashMap<LogicalLink> rlinks = new LongHashMap<LogicalLink>(1024);
    LogicalLink link = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try 
    {
      conn = dataSource.getConnection();
      String linkTable = metadata.getLinkGeomMetadata().getTableName(true);
      String costField = metadata.getLinkCostColumn();
      boolean leveled = columnExists(linkTable, "LINK_LEVEL", 
        conn.getUnwrappedConnection());
      String levelStr = "";
      if (leveled) 
      {
        levelStr = ", LINK_LEVEL";
      }
      // BIDIRECTED and LINK_LEVEL are optional too, and each is appended only if present. Their
      // order here must match readSingleLinkRecord.
      boolean bidirected = columnExists(linkTable, "BIDIRECTED", 
        conn.getUnwrappedConnection());
      String bdirStr = "";
      if (bidirected) 
      {
        bdirStr = ", BIDIRECTED";
      }
      boolean activeCol = columnExists(linkTable, "ACTIVE", 
        conn.getUnwrappedConnection());
      String activeColStr = "";
      if (activeCol) 
      {
        activeColStr = ", ACTIVE";
      }
      String sql = "SELECT LINK_ID, START_NODE_ID, END_NODE_ID, " + 
                   costField + levelStr + bdirStr + activeColStr + 
                   " FROM " + linkTable + " SAMPLE(?)";
      logger.debug ("Query String: " + sql, "NetworkIOImpl", "readRandomLogicalLinks");
      stmt = conn.getUnwrappedConnection().prepareStatement(sql);
      stmt.setDouble(1, percentile);
      rs = stmt.executeQuery();
      while (rs.next()) 
      {
        link = readSingleLinkRecord(rs, leveled, bidirected, activeCol, false);
        rlinks.put(link.getId(), link);
      }
      closeResultSet(rs);
      closeStatement(stmt);
      if (!dataSource.isConnectionCached()) 
      {
        closeConnection(conn);
      }
      readUserData((LongHashMap)rlinks, rlinks.keys(), userDataIos, "LINK");
      links = new LogicalLink[rlinks.size()];
      int i=0;
      Iterator<LogicalLink> riter = rlinks.valuesIterator();
      while(riter.hasNext()) 
      {
        links[i++] = (LogicalLink)riter.next();
      }
    }
    catch(Exception e) 
    {
      throw new LODNetworkException(e);
    }
    finally 
    {
      closeResultSet(rs);
      closeStatement(stmt);
      if (!dataSource.isConnectionCached()) 
      {
        closeConnection(conn);
      }
    }
    return links;
  }
  
  /**
   * Builds a link from the current row: id, start node, end node and cost,
   * followed by the optional level, bidirected, active and geometry columns.
   */
  private LogicalLink readSingleLinkRecord(ResultSet rs, boolean leveled, 
    boolean bidirected, boolean activeCol, boolean geom) throws SQLException, Exception 
  {
    LogicalLinkImpl link = null;
    // The column counter must follow the SELECT list built by the callers: id, start, end, cost,
    // then LINK_LEVEL, BIDIRECTED and ACTIVE, each only if present, then geometry.
    int rscolnum = 0;
    rscolnum++; long id = rs.getLong(rscolnum);
    rscolnum++; long sNode = rs.getLong(rscolnum);
    rscolnum++; long eNode = rs.getLong(rscolnum);
    rscolnum++; double cost = rs.getDouble(rscolnum);
    int level = 1;
    int cid = 0;
    boolean bidir = true;
    boolean active = true;
    if (leveled) 
    {
      rscolnum++; level = rs.getInt(rscolnum);
      // Levels below 1 are raised to 1. This also covers SQL NULL, which getInt reads as 0.
      if (level < 1) 
      {
        level = 1;
      }
    }
    if (bidirected) 
    {
      rscolnum++; 
      String tmp = rs.getString(rscolnum);
      // Only "Y", in any case, marks a link as two-way. NULL or any other value makes it one-way.
      // ACTIVE works the other way round: only "N" changes the default.
      if ("Y".equalsIgnoreCase(tmp)) 
      {
        bidir = true;
      }
      else 
      {
        bidir = false;
      }
    }
    else 
    {
      // Without a BIDIRECTED column, every link takes its direction from the network: two-way
      // exactly when the network is undirected.
      bidir = (!metadata.isDirected());
    }
    if (activeCol) 
    {
      rscolnum++; 
      String tmp = rs.getString(rscolnum);
      if ("N".equalsIgnoreCase(tmp)) 
      {
        active = false;
      }
    }
    // The geometry column must come after every optional column. A NULL geometry still gives a
    // SpatialLinkImpl, with a null geometry.
    if (geom) 
    {
      JGeometry jg = null;
      rscolnum++; 
      Object lgeom = rs.getObject(rscolnum);
      if (lgeom != null) 
      {
        jg = JGeometry.loadJS(JDBCUtil.getOracleSTRUCT(lgeom));
      }
      link = new SpatialLinkImpl(id, level, sNode, eNode, cost, bidir, active, jg, 
        (CategorizedUserData)null);
      return link;
    }
    link = new LogicalLinkImpl(id, level, sNode, eNode, cost, bidir, active, 
      (CategorizedUserData)null);
    return link;
  }

  /**
   * @see NetworkIO#readArbitraryLogicalNodes(int, int, int[])
   */
  public LogicalNode[] readArbitraryLogicalNodes(int level, int maxRows, int[] categories) 
    throws LODNetworkException 
  {
    DbConnection conn = null;
    LODUserDataIO[] userDataIos = getUserDataIOs(categories);
    LogicalNode[] nodes = null;
    LongHashMap<LogicalNode> nodemap = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try 
    {
      conn = dataSource.getConnection();
      String nodeTable = metadata.getNodeGeomMetadata().getTableName(true);
      String costField = metadata.getNodeCostColumn();
      // The alias is needed because the level join also selects from the link table. A null cost
      // column stays unprefixed, so the text "null" is concatenated, the query selects SQL NULL,
      // and getDouble reads 0.0.
      if (costField != null) 
      {
        costField = "n." + costField;
      }

      boolean activeCol = columnExists(nodeTable, "ACTIVE", 
        conn.getUnwrappedConnection());
      String activeColStr = "";
      if (activeCol) 
      {
        activeColStr = ", n.ACTIVE";
      }

      // At level 1 or below, any node qualifies and no join is needed. Above that, only nodes at
      // either end of a link with LINK_LEVEL at or above the requested level are read.
      if (level <= 1) 
      {
        String sql = 
          "SELECT n.NODE_ID" + 
          ", " + costField + activeColStr + 
          " FROM " + nodeTable + " n" + 
          " WHERE ROWNUM <= ?";
        logger.debug ("Query String: " + sql, "NetworkIOImpl", "readArbitraryLogicalNodes");
        stmt = conn.getUnwrappedConnection().prepareStatement(sql);
        stmt.setInt(1, maxRows);
      }
      else 
      {
        String linkTable = metadata.getLinkGeomMetadata().getTableName(true);
        // ROWNUM limits the joined rows, not distinct nodes. A node that ends several qualifying
        // links can appear more than once, and the map collapses the copies, so fewer than maxRows
        // nodes can come back. For example, maxRows 10 could yield 6 nodes if four rows repeat an
        // id.
        String sql = 
          "SELECT n.NODE_ID" + 
          ", " + costField + activeColStr + 
          " FROM " + nodeTable + " n" +
          ", " + linkTable + " l " + 
          " WHERE l.LINK_LEVEL >= ? " +
          " AND ( n.NODE_ID = l.START_NODE_ID" + 
          " OR n.NODE_ID = l.END_NODE_ID ) " + 
          " AND ROWNUM <= ?";
        logger.debug ("Query String: " + sql + "[" + level + "]", 
          "NetworkIOImpl", "readArbitraryLogicalNodes");
        stmt = conn.getUnwrappedConnection().prepareStatement(sql);
        stmt.setInt(1, level);
        stmt.setInt(2, maxRows);
      }

      rs = stmt.executeQuery();
      // maxRows serves as the initial capacity, since no more rows than that can arrive.
      nodemap = new LongHashMap<LogicalNode>(maxRows);
      while(rs.next()) 
      {
        int rscolnum = 0;
        rscolnum++; long id = rs.getLong(rscolnum);
        rscolnum++; double cost = rs.getDouble(rscolnum);
        boolean active = true; 
        if (activeCol) 
        {
          rscolnum++; 
          String tmp = rs.getString(rscolnum);
          if ("N".equalsIgnoreCase(tmp)) 
          {
            active = false;
          }
        }
        LogicalNode node = new LogicalNodeImpl(id, cost, active, 1, (CategorizedUserData)null);
        nodemap.put(node.getId(), node);
      }
      closeResultSet(rs);
      closeStatement(stmt);
      if (!dataSource.isConnectionCached()) 
      {
        closeConnection(conn);
      }

      readUserData((LongHashMap)nodemap, nodemap.keys(), userDataIos, "NODE");
      nodes = new LogicalNode[nodemap.size()];
      int i=0;
      Iterator<LogicalNode> riter = nodemap.valuesIterator();
      while(riter.hasNext()) 
      {
        nodes[i++] = (LogicalNode)riter.next();
      }
    }
    catch(Exception e) 
    {
      throw new LODNetworkException(e);
    }
    finally 
    {
      closeResultSet(rs);
      closeStatement(stmt);
      if (!dataSource.isConnectionCached()) 
      {
        closeConnection(conn);
      }
    }
    return nodes;
  }

  /**
   * @see NetworkIO#readArbitraryLogicalLinks(int, int, int[])
   */
  public LogicalLink[] readArbitraryLogicalLinks(int level, int maxRows, int[] categories)
    throws LODNetworkException 
  {
    DbConnection conn = null;
    LODUserDataIO[] userDataIos = getUserDataIOs(categories);
    LogicalLink[] links = null;
    LongHashMap<LogicalLink> rlinks = new LongHashMap<LogicalLink>(maxRows);
    LogicalLink link = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    long[] linkIds;
    try 
    {
      conn = dataSource.getConnection();
      String linkTable = metadata.getLinkGeomMetadata().getTableName(true);
      String costField = metadata.getLinkCostColumn();
      boolean leveled = columnExists(linkTable, "LINK_LEVEL", 
        conn.getUnwrappedConnection());
      String levelStr = "";
      if (leveled) 
      {
        levelStr = ", LINK_LEVEL";
      }
      boolean bidirected = columnExists(linkTable, "BIDIRECTED", 
        conn.getUnwrappedConnection());
      String bdirStr = "";
      if (bidirected) 
      {
        bdirStr = ", BIDIRECTED";
      }

      boolean activeCol = columnExists(linkTable, "ACTIVE", 
        conn.getUnwrappedConnection());
      String activeColStr = "";
      if (activeCol) 
      {
        activeColStr = ", ACTIVE";
      }
      // At level 1 or below, links of every level are read. A higher level filters on LINK_LEVEL,
      // so the link table must then have that column or the query fails.
      if (level <= 1) 
      {
        String sql = 
          "SELECT LINK_ID" + 
          ", START_NODE_ID, END_NODE_ID" + 
          ", " + costField + levelStr + bdirStr + activeColStr + 
          " FROM " + linkTable + 
          " WHERE ROWNUM <= ?";
        logger.debug ("Query String: " + sql + "[" + maxRows + "]", 
          "NetworkIOImpl", "readArbitraryLogicalLinks");
        stmt = conn.getUnwrappedConnection().prepareStatement(sql);
        stmt.setInt(1, maxRows);
      }
      else 
      {
        String sql = 
          "SELECT LINK_ID" + 
          ", START_NODE_ID, END_NODE_ID" + 
          ", " + costField + levelStr + bdirStr + activeColStr + 
          " FROM " + linkTable + 
          " WHERE LINK_LEVEL >= ? " + 
          " AND ROWNUM <= ?";
        logger.debug ("Query String: " + sql + "[" + level + "," + maxRows + "]", 
          "NetworkIOImpl", "readArbitraryLogicalLinks");
        stmt = conn.getUnwrappedConnection().prepareStatement(sql);
        stmt.setInt(1, level);
        stmt.setInt(2, maxRows);
      }

      rs = stmt.executeQuery();
      while(rs.next()) 
      {
        link = readSingleLinkRecord(rs, leveled, bidirected, activeCol, false);
        rlinks.put(link.getId(), link);
      }
      closeResultSet(rs);
      closeStatement(stmt);
      if (!dataSource.isConnectionCached()) 
      {
        closeConnection(conn);
      }
      // The keys are taken once, and their count sizes the result array.
      linkIds = rlinks.keys();
      readUserData((LongHashMap)rlinks, linkIds, userDataIos, "LINK");
      links = new LogicalLink[linkIds.length];
      int i=0;
      Iterator<LogicalLink> riter = rlinks.valuesIterator();
      while(riter.hasNext()) 
      {
        links[i++] = (LogicalLink)riter.next();
      }
    }
    catch(Exception e) 
    {
      throw new LODNetworkException(e);
    }
    finally 
    {
      closeResultSet(rs);
      closeStatement(stmt);
      if (!dataSource.isConnectionCached()) 
      {
        closeConnection(conn);
      }
    }
    return links;
  }
  
  /**
   * @see NetworkIO#readArbitraryLogicalNode(int, int[])
   */
  public LogicalNode readArbitraryLogicalNode(int level, int[] categories) 
    throws LODNetworkException 
  {
    LogicalNode node = null;
    // Asks for at most one row. The result is null when nothing matches.
    LogicalNode[] nodes = readArbitraryLogicalNodes(level, 1, categories);
    if ((nodes != null) && (nodes.length >= 1)) 
    {
      node = nodes[0];
    }
    return node;
  }
  
  /**
   * @see NetworkIO#readArbitraryLogicalLink(int, int[])
   */
  public LogicalLink readArbitraryLogicalLink(int level, int[] categories) 
    throws LODNetworkException 
  {
    LogicalLink link = null;
    LogicalLink[] links = readArbitraryLogicalLinks(level, 1, categories);
    if ((links != null) && (links.length >= 1)) 
    {
      link = links[0];
    }
    return link;
  }
  
  /**
   * @see NetworkIO#readLogicalNetwork(int, boolean, boolean)
   */
  public LogicalBasicNetwork readLogicalNetwork(int level, boolean withAllUserDataCategories,
    boolean fromBlob) throws LODNetworkException 
  {
    // Categories stay null unless every category is requested.
    int[] categories = null;
    if (withAllUserDataCategories) 
    {
      categories = getAllUserDataCategories();
    }
    return readLogicalNetwork(level, categories, null, fromBlob);
  }
  
  /**
   * @see NetworkIO#readLogicalNetwork(int, int[], int[], boolean)
   */
  public LogicalBasicNetwork readLogicalNetwork(int level, int[] userDataCategories, 
    int[] featureIds, boolean fromBlob) throws LODNetworkException 
  {
    // The whole network is read as partition 0.
    return readLogicalPartition(0, level,
    userDataCategories, featureIds, fromBlob);
  }
  
  /**
   * @see NetworkIO#readLogicalNetwork(int, boolean)
   */
  public LogicalBasicNetwork readLogicalNetwork(int level, boolean withAllUserDataCategories) 
    throws LODNetworkException 
  {
    int[] categories = null;
    if (withAllUserDataCategories) 
    {
      categories = getAllUserDataCategories();
    }
    return readLogicalNetwork(level, categories, null);
  }
  
  /**
   * @see NetworkIO#readLogicalNetwork(int, int[])
   */
  public LogicalBasicNetwork readLogicalNetwork(int level, int[] userDataCategories) 
    throws LODNetworkException 
  {
    // Uses the instance's readFromBlob setting as the source.
    return readLogicalPartition(0, level,
    userDataCategories, readFromBlob);
  }
  
  /**
   * @see NetworkIO#readLogicalNetwork(int, int[], int[])
   */
  public LogicalBasicNetwork readLogicalNetwork(int level, int[] userDataCategories, 
    int[] featureIds) throws LODNetworkException 
  {
    return readLogicalPartition(0, level,
    userDataCategories, featureIds);
  }
  
  /**
   * @see NetworkIO#readLogicalPartition(int, int, boolean, boolean)
   */
  public LogicalPartition readLogicalPartition(int partitionId, int level, 
    boolean withAllUserDataCategories, boolean fromBlob) throws LODNetworkException 
  {
    int[] categories = null;
    if (withAllUserDataCategories) 
    {
      categories = getAllUserDataCategories();
    }
    return readLogicalPartition(partitionId, level, categories, null, fromBlob);
  }
  
  /**
   * @see NetworkIO#readLogicalPartition(int, int, int[], boolean)
   */
  public LogicalPartition readLogicalPartition(int partitionId, int level, 
    int[] userDataCategories, boolean fromBlob) throws LODNetworkException 
  {
    return readLogicalPartition(partitionId, level, userDataCategories, null, fromBlob);
  }
  
  /**
   * @see NetworkIO#readLogicalPartition(int, int, int[], int[], boolean)
   */
  public LogicalPartition readLogicalPartition(int partitionId, int level, 
    int[] userDataCategories, int[] featureIds, boolean fromBlob) 
    throws LODNetworkException 
  {
    // The user data readers are resolved once and then used on either path.
    LODUserDataIO[] userDataIos = getUserDataIOs(userDataCategories);
    if (fromBlob) 
    {
      logger.debug("Read partition from blob table: partition " + partitionId + 
        ", level " + level, "NetworkIOImpl", "readLogicalPartition");
      // The blob is decoded with all the user data it carries. Readers below fill in only the
      // requested categories and features.
      LogicalPartition part = readPartitionFromBlob(partitionId, level, true);
      // Make sure user data and features are loaded
      readUserData(part, userDataCategories);
      readFeatureData(part, featureIds, userDataIos);
      return part;
    }
    logger.debug("Read partition from node and link tables: partition " + partitionId + 
      ", level " + level, "NetworkIOImpl", "readLogicalPartition");
    // On the table path, user data is read together with the partition.
    LogicalPartition part = readLogicalPartitionFromTable(partitionId, 
      level, userDataIos);
    readFeatureData(part, featureIds, userDataCategories);
    return (LogicalPartition)part;
  }
  
  /**
   * @see NetworkIO#readLogicalPartition(int, int, boolean)
   */
  public LogicalPartition readLogicalPartition(int partitionId, int level, boolean withAllUserDataCategories) 
    throws LODNetworkException 
  {
    return readLogicalPartition(partitionId, level, withAllUserDataCategories, readFromBlob);
  }
  
  /**
   * @see NetworkIO#readLogicalPartition(int, int, int[])
   */
  public LogicalPartition readLogicalPartition(int partitionId, int level, int[] userDataCategories) 
    throws LODNetworkException 
  {
    return readLogicalPartition(partitionId, level, userDataCategories, null);
  }
  
  /**
   * @see NetworkIO#readLogicalPartition(int, int, int[], int[])
   */
  public LogicalPartition readLogicalPartition(int partitionId, int level, 
    int[] userDataCategories, int[] featureIds) throws LODNetworkException 
  {
    return readLogicalPartition(partitionId, level, userDataCategories, featureIds, 
      readFromBlob);
  }
  
  /**
   * @see NetworkIO#readLogicalPartitions(int, boolean, boolean)
   */
  public LogicalPartition[] readLogicalPartitions(int level, 
    boolean withAllUserDataCategories, boolean fromBlob) 
    throws LODNetworkException 
  {
    int[] categories = null;
    if (withAllUserDataCategories) 
    {
      categories = getAllUserDataCategories();
    }
    return readLogicalPartitions(level, categories, null, fromBlob);
  }
  
  /**
   * @see NetworkIO#readLogicalPartitions(int, int[], boolean)
   */
  public LogicalPartition[] readLogicalPartitions(int level, int[] userDataCategories, 
    boolean fromBlob) throws LODNetworkException 
  {
    return readLogicalPartitions(level, userDataCategories, null, fromBlob);
  }
  
  /**
   * @see NetworkIO#readLogicalPartitions(int, int[], int[], boolean)
   */
  public LogicalPartition[] readLogicalPartitions(int level, int[] userDataCategories, 
    int[] featureIds, boolean fromBlob) throws LODNetworkException 
  {
    // The blob path resolves the user data readers itself. The table path resolves them here.
    if (fromBlob) 
    {
      logger.debug("Read partitions from blob table: level " + level, 
        "readLogicalPartitions", "NetworkIOImpl");
      return readPartitionsFromBlob(level, userDataCategories, featureIds);
    }
    logger.debug("Read partitions from node and link tables: level " + level, 
      "readLogicalPartitions", "NetworkIOImpl");
    LODUserDataIO[] userDataIos = getUserDataIOs(userDataCategories);
    return readLogicalPartitionsFromTable(level, userDataIos, featureIds);
  }
  
  /**
   * @see NetworkIO#readLogicalPartitions(int, boolean)
   */
  public LogicalPartition[] readLogicalPartitions(int level, 
    boolean withAllUserDataCategories) throws LODNetworkException 
  {
    int[] categories = null;
    if (withAllUserDataCategories) 
    {
      categories = getAllUserDataCategories();
    }
    return readLogicalPartitions(level, categories, null);
  }
  
  /**
   * @see NetworkIO#readLogicalPartitions(int, int[])
   */
  public LogicalPartition[] readLogicalPartitions(int level, int[] userDataCategories) 
    throws LODNetworkException 
  {
    return readLogicalPartitions(level, userDataCategories, null);
  }
  
  /**
   * @see NetworkIO#readLogicalPartitions(int, int[], int[])
   */
  public LogicalPartition[] readLogicalPartitions(int level, int[] userDataCategories, 
    int[] featureIds) throws LODNetworkException 
  {
    return readLogicalPartitions(level, userDataCategories, featureIds, readFromBlob);
  }
  
  // -------------------------------------------------------------------------
  // Reading from blob
  // -------------------------------------------------------------------------
  
  private LogicalPartition readPartitionFromBlob(int partitionId, int level, 
    boolean readAllUserData) throws LODNetworkException 
  {
    DbConnection conn = null;
    try
    {
      conn = dataSource.getConnection();
      // This overload owns the DbConnection and closes it if uncached. The inner overload only
      // uses the raw JDBC connection.
      return readPartitionFromBlob(partitionId, level, readAllUserData, conn.getUnwrappedConnection());
    }
    catch(DataSourceException e) {
      throw new LODNetworkException(e);
    }
    finally
    {
      if (!dataSource.isConnectionCached()) closeConnection(conn);
    }
  }

  private LogicalPartition readPartitionFromBlob(int partitionId, int linkLevel, 
      boolean readAllUserData, Connection conn) throws LODNetworkException 
  {
    try
    {
      InputStream blob = readPartitionBlobEntry(partitionId, linkLevel, conn).getBlob().getBinaryStream();
      return partitionBlobTranslator.blobToPartition(metadata.getName(), partitionId, linkLevel, blob, readAllUserData);
    }
    catch (Exception e) 
    {
      // Logs which partition and level failed before the cause is rethrown wrapped.
      logger.error("Reading partition " + partitionId + " on link level " + linkLevel + " failed!");
      throw new LODNetworkException(e);
    }
  }
      
  private LogicalPartition[] readPartitionsFromBlob(int linkLevel, int[] userDataCategories,
    int[] featureIds) throws LODNetworkException 
  {
    return readPartitionsFromBlob(linkLevel, getUserDataIOs(userDataCategories), featureIds);
  }
  
  private LogicalPartition[] readPartitionsFromBlob(int linkLevel, LODUserDataIO[] userDataIOs,
    int[] featureIds) throws LODNetworkException 
  {
    LogicalPartition[] partitions = null;
    DbConnection conn = null;
    try
    {
      conn = dataSource.getConnection();      
      // Reads the blob entries for every partition of this level in one query. The result array
      // follows the entry order.
      PartitionBlob[] entries = readPartitionBlobEntries(linkLevel, conn.getUnwrappedConnection());
      partitions = new LogicalPartition[entries.length];
      // Every partition is decoded with all of its stored user data.
      boolean readAllUserData = true; 
      for (int i = 0; i < entries.length; i++)
      {
        InputStream blob = entries[i].getBlob().getBinaryStream();
        partitions[i] = partitionBlobTranslator.blobToPartition(metadata.getName(), 
          entries[i].getPartitionId(), linkLevel, blob, readAllUserData);
      }
    }
    catch (Exception e) 
    {
      throw new LODNetworkException(e);
    }
    finally
    {
      if (!dataSource.isConnectionCached()) closeConnection(conn);
    }

    // User data and features are added after the connection is released. A failure above rethrows
    // before this loop, so partitions is never null here.
    for (int i = 0; i < partitions.length; i++)
    {
      if (userDataIOs != null) 
      {
        for (int k = 0; k < userDataIOs.length; k++)
        {
          // A category is read only when its reader exists and the blob did not already load it.
          // Marking it afterwards keeps it from being read twice.
          if ((userDataIOs[k] != null) && 
              (!partitions[i].isUserDataCategoryLoaded(userDataIOs[k].getCategoryId())))
          {
            userDataIOs[k].readUserData(partitions[i]);
            partitions[i].addUserDataCategory(userDataIOs[k].getCategoryId());
          }
        }
      }
      // Features are read even when no user data readers were requested.
      readFeatureData(partitions[i], featureIds, userDataIOs);
    }
    return partitions;
  }
}
