package oracle.spatial.network.lod;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import oracle.spatial.network.NetworkMetadata;
import oracle.spatial.network.ds.DataSourceException;
import oracle.spatial.network.ds.DbConnection;
import oracle.spatial.network.ds.DbDataSource;
import oracle.spatial.network.lod.util.QueryUtility;
import oracle.spatial.util.Logger;

/**
 * Stores each network buffer in five tables whose names share a prefix taken from a base table
 * name: radius, central nodes, central links, nodes and links. Missing tables are created on first
 * write. The class also deletes sub paths. Rows are sent in JDBC batches of batchSize.
 */
class NetworkIOImpl implements NetworkIO, PairwisePathResultIO {

  private static final Logger logger = Logger.getLogger(NetworkIOImpl.class.getName());

  private int batchSize = 10000;

  private NetworkMetadata metadata = null;

  private DbDataSource dataSource = null;

  // -------------------------------------------------------------------------
  // buffers
  // -------------------------------------------------------------------------

  private static class BufferDescription {
      /**
       * Holds the radius and direction read from the radius table until the NetworkBuffer is built
       * from them.
       */
      private double radius;
      private int direction;
      
      private BufferDescription(double radius, int direction) {
          this.radius = radius;
          this.direction = direction;
      }
  }
  
  @Override
  public void deleteSubPaths(long[] subPathIDs) throws LODNetworkException {
    DbConnection dbConnection = null;
    PreparedStatement stmt = null;
    boolean autocommit = false;
    
    try {
      dbConnection = dataSource.getConnection();
      Connection conn = dbConnection.getUnwrappedConnection();
      
      // Nothing to delete without an existing sub path table
      String subPathTableName = metadata.getSubPathTableName(true);
      // A blank name is treated like a missing table: the call returns without deleting anything
      // and without error.
      if(subPathTableName == null || subPathTableName.trim().length() == 0
        || !tableExists(subPathTableName, conn)) {
        return;
      }

      autocommit = getAutoCommit(conn);
      dbConnection.getUnwrappedConnection().setAutoCommit(false);

      stmt = QueryUtility.prepareDeleteIDListStatement(dbConnection.getUnwrappedConnection(),
        subPathTableName, "s", "s.SUB_PATH_ID", subPathIDs, null, null);
      stmt.execute();
      
    } catch (Exception e) {
      throw new LODNetworkException(e);
    } finally {
      closeStatement(stmt);
      if (dbConnection != null) {
        setAutoCommit(dbConnection.getUnwrappedConnection(), autocommit);
      }
      // A cached connection is left open for reuse, and only uncached ones are closed here.
      if (! dataSource.isConnectionCached()) {
        closeConnection(dbConnection);
      }
    }
  }    
  
  @Override
  public void deleteSubPath(long subPathID) throws LODNetworkException {
    // The single id is wrapped in an array so both entry points share one delete path.
    deleteSubPaths(new long[] {subPathID});
  }    
  
  // -------------------------------------------------------------------------
  // write buffer
  // -------------------------------------------------------------------------

  @Override
  public long writeNetworkBuffer(NetworkBuffer buffer)
    throws LODNetworkException {
    return writeNetworkBuffer(buffer, metadata.getName());
  }

  @Override
  public long writeNetworkBuffer(NetworkBuffer buffer, String baseTableName)
    throws LODNetworkException {
    // The id is taken before anything is written and is returned only if the whole write completes
    // without an exception.
    long retVal = getNextId();

    writeNetworkBuffer(buffer, retVal, baseTableName);

    return retVal;
  }

  @Override
  public void writeNetworkBuffer(NetworkBuffer buffer, long bufferID)
    throws LODNetworkException {
    writeNetworkBuffer(buffer, bufferID, metadata.getName());
  }

  @Override
  public void writeNetworkBuffer(NetworkBuffer buffer, long bufferID,
    String baseTableName) throws LODNetworkException {
    // The 21 leaves room for the suffixes below. A 21-character prefix plus "_NBCN$" gives a
    // 27-character table name, and the constraint and index names made by appending "PK" or "ID"
    // reach 29 characters.
    String tablePrefix = trimTail(baseTableName, 21);
    String radiusTableName = tablePrefix + "_NBR$";
    String centralNodeTableName = tablePrefix + "_NBCN$";
    String centralLinkTableName = tablePrefix + "_NBCL$";
    String nodeTableName = tablePrefix + "_NBN$";
    String linkTableName = tablePrefix + "_NBL$";

    DbConnection dbConnection = null;

    try {
      dbConnection = dataSource.getConnection();

      Connection conn = dbConnection.getUnwrappedConnection();

      // Tables are created on first use, so the first write for a prefix issues DDL, and later
      // writes only insert.
      if (!tableExists(radiusTableName, conn)) {
        createNetworkBufferRadiusTable(radiusTableName, conn);
      }

      if (!tableExists(centralNodeTableName, conn)) {
        createNetworkBufferCentralNodeTable(centralNodeTableName, conn);
      }

      if (!tableExists(centralLinkTableName, conn)) {
        createNetworkBufferCentralLinkTable(centralLinkTableName, conn);
      }

      if (!tableExists(nodeTableName, conn)) {
        createNetworkBufferNodeTable(nodeTableName, conn);
      }

      if (!tableExists(linkTableName, conn)) {
        createNetworkBufferLinkTable(linkTableName, conn);
      }

      // Each insert helper saves and restores autocommit on its own, so the five tables are
      // written as separate steps. An exception in a later step leaves the rows from the earlier
      // steps in place.
      insertNetworkBufferRadius(bufferID, buffer.getRadius(), 
        buffer.getDirection(), radiusTableName, dbConnection.getUnwrappedConnection());

      PointOnNet[] centralPts = buffer.getCentralPoints();

      // Node points and points on links go to different tables, so they are split here. Within
      // each group the order of centralPts is kept.
      ArrayList centralNodes = new ArrayList(centralPts.length);
      ArrayList centralLinks = new ArrayList(centralPts.length);
      PointOnNet pt = null;

      for (int i = 0; i < centralPts.length; i++) {
        pt = centralPts[i];
        if (pt.isNode()) {
          centralNodes.add(pt);
        } else {
          centralLinks.add(pt);
        }
      }

      if (centralNodes.size() > 0) {
        long[] centralNodeIds = new long[centralNodes.size()];

        for (int i = 0; i < centralNodes.size(); i++) {
          centralNodeIds[i] = ((PointOnNet) centralNodes.get(i)).getNodeId();
        }

        insertNetworkBufferCentralNodes(bufferID, centralNodeIds,
          centralNodeTableName, dbConnection.getUnwrappedConnection());
      }

      if (centralLinks.size() > 0) {
        insertNetworkBufferCentralLinks(bufferID,
          (PointOnNet[]) centralLinks.toArray(new PointOnNet[0]),
          centralLinkTableName, dbConnection.getUnwrappedConnection());
      }

      LogicalNode[] nodes = buffer.getElements().getNodes();

      // A null node array writes no node rows. A null link interval array is handled inside
      // insertNetworkBufferLinks.
      if (nodes != null) {
        LongHashMap nodeIdToCostMap = new LongHashMap(nodes.length);
        LogicalNode node = null;

        for (int i = 0; i < nodes.length; i++) {
          node = nodes[i];

          long nodeId = node.getId();

          // Only the first cost of each node is stored, and any further entries from getNodeCosts
          // are dropped.
          double cost = buffer.getNodeCosts(nodeId)[0];

          nodeIdToCostMap.put(nodeId, cost);
        }

        insertNetworkBufferNodes(bufferID, nodeIdToCostMap, nodeTableName,
          dbConnection.getUnwrappedConnection());
      }

      insertNetworkBufferLinks(bufferID, buffer, linkTableName,
        dbConnection.getUnwrappedConnection());
    } catch (DataSourceException e) {
      throw new LODNetworkException(e);
    } finally {
      if (!dataSource.isConnectionCached()) {
        closeConnection(dbConnection);
      }
    }
  }

  private void createNetworkBufferRadiusTable(String tableName,
    Connection conn) throws LODNetworkException {
    CallableStatement stmt = null;
    String strSql = null;

    try {
      strSql = "create table " + tableName
        + " ( BUFFER_ID NUMBER, RADIUS NUMBER, DIRECTION VARCHAR2(1) )";
      logger.debug("SQL String 1: " + strSql, "NetworkIOImpl",
        "createNetworkBufferRadiusTable");
      stmt = conn.prepareCall(strSql);
      stmt.execute();

      strSql = "alter table " + tableName + " add constraint " + tableName
        + "PK primary key ( BUFFER_ID )";
      logger.debug("SQL String 2: " + strSql, "NetworkIOImpl",
        "createNetworkBufferRadiusTable");
      stmt = conn.prepareCall(strSql);
      stmt.execute();
    } catch (Exception e) {    
      logger.error(e);
      throw new LODNetworkException(e);
    } finally {
      closeStatement(stmt);
    }
  }

  private void createNetworkBufferCentralNodeTable(String tableName,
    Connection conn) throws LODNetworkException {
    CallableStatement stmt = null;
    String strSql = null;

    try {
      strSql = "create table " + tableName
        + " ( BUFFER_ID NUMBER, NODE_ID NUMBER )";
      logger.debug("SQL String 1: " + strSql, "NetworkIOImpl",
        "createNetworkBufferCentralNodeTable");
      stmt = conn.prepareCall(strSql);
      stmt.execute();

      // Duplicate central node ids within one buffer violate this key and make the write fail.
      strSql = "alter table " + tableName + " add constraint " + tableName
        + "PK primary key ( BUFFER_ID, NODE_ID )";
      logger.debug("SQL String 2: " + strSql, "NetworkIOImpl",
        "createNetworkBufferCentralNodeTable");
      stmt = conn.prepareCall(strSql);
      stmt.execute();

      strSql = "create index " + tableName + "ID" + " on " + tableName
        + " ( BUFFER_ID )";
      stmt = conn.prepareCall(strSql);
      stmt.execute();
    } catch (Exception e) {    
      logger.error(e);
      throw new LODNetworkException(e);
    } finally {
      closeStatement(stmt);
    }
  }

  private void createNetworkBufferCentralLinkTable(String tableName,
    Connection conn) throws LODNetworkException {
    CallableStatement stmt = null;

    String strSql = null;

    try {
      strSql = "create table " + tableName
        + " ( BUFFER_ID NUMBER, LINK_ID NUMBER, PERCENTAGE NUMBER )";
      logger.debug("SQL String 1: " + strSql, "NetworkIOImpl",
        "createNetworkBufferCentralLinkTable");
      stmt = conn.prepareCall(strSql);
      stmt.execute();

      // Percentage is part of the key so that one link can hold several central points at
      // different positions. Only an exact repeat is rejected.
      strSql = "alter table " + tableName + " add constraint " + tableName
        + "PK primary key ( BUFFER_ID, LINK_ID, PERCENTAGE )";
      logger.debug("SQL String 2: " + strSql, "NetworkIOImpl",
        "createNetworkBufferCentralLinkTable");
      stmt = conn.prepareCall(strSql);
      stmt.execute();

      strSql = "create index " + tableName + "ID" + " on " + tableName
        + " ( BUFFER_ID )";
      logger.debug("SQL String 3: " + strSql, "NetworkIOImpl",
        "createNetworkBufferCentralLinkTable");
      stmt = conn.prepareCall(strSql);
      stmt.execute();
    } catch (Exception e) {    
      logger.error(e);
      throw new LODNetworkException(e);
    } finally {
      closeStatement(stmt);
    }
  }

  private void createNetworkBufferNodeTable(String tableName, Connection conn)
    throws LODNetworkException {
    CallableStatement stmt = null;

    String strSql = null;

    try {
      // The element tables get no primary key, so writing the same buffer id again adds rows
      // instead of failing.
      strSql = "create table " + tableName
        + " ( BUFFER_ID NUMBER, NODE_ID NUMBER, COST NUMBER ) NOLOGGING";
      logger.debug("SQL String 1: " + strSql, "NetworkIOImpl",
        "createNetworkBufferNodeTable");
      stmt = conn.prepareCall(strSql);
      stmt.execute();
    } catch (Exception e) {    
      logger.error(e);
      throw new LODNetworkException(e);
    } finally {
      closeStatement(stmt);
    }
  }

  private void createNetworkBufferLinkTable(String tableName, Connection conn)
    throws LODNetworkException {
    CallableStatement stmt = null;

    String strSql = null;

    try {
      strSql = "create table " + tableName
        + " ( BUFFER_ID NUMBER, LINK_ID NUMBER, PREV_LINK_ID NUMBER, "
        + " START_PERCENTAGE NUMBER, END_PERCENTAGE NUMBER, "
        + " START_COST NUMBER, END_COST NUMBER ) NOLOGGING";
      logger.debug("SQL String 1: " + strSql, "NetworkIOImpl",
        "createNetworkBufferLinkTable");
      stmt = conn.prepareCall(strSql);
      stmt.execute();
    } catch (Exception e) {    
      logger.error(e);
      throw new LODNetworkException(e);
    } finally {
      closeStatement(stmt);
    }
  }

  private void insertNetworkBufferRadius(long bufferID, double radius,
    int direction, String tableName, Connection conn)
    throws LODNetworkException {
    CallableStatement stmt = null;
    String strSql = null;
    boolean autocommit = false;

    try {
      autocommit = getAutoCommit(conn);
      // Autocommit is switched off while the rows are sent. The finally block puts back the
      // caller's setting even when the insert fails.
      conn.setAutoCommit(false);

      strSql = "insert into " + tableName + " (BUFFER_ID, RADIUS, DIRECTION) "
        + " values (?, ?, ?)";
      logger.debug(
        "SQL String 1: " + strSql + "[" + bufferID + ", " + radius + "]",
        "NetworkIOImpl", "insertNetworkBufferRadius");
      stmt = conn.prepareCall(strSql);
      stmt.setLong(1, bufferID);
      stmt.setDouble(2, radius);

      // direction 2 is stored as backward, anything else as forward
      String directionStr = "F";

      if (direction == 2) {
        directionStr = "B";
      }

      stmt.setString(3, directionStr);
      stmt.execute();
    } catch (Exception e) {
      logger.error(e);
      throw new LODNetworkException(e);
    } finally {
      closeStatement(stmt);
      setAutoCommit(conn, autocommit);
    }
  }

  private void insertNetworkBufferCentralNodes(long bufferID,
    long[] centralNodeIds, String tableName, Connection conn)
    throws LODNetworkException {
    PreparedStatement pStmt = null;
    String strSql = null;
    boolean autocommit = false;

    try {
      autocommit = getAutoCommit(conn);
      conn.setAutoCommit(false);

      strSql = "insert into " + tableName + " (BUFFER_ID, NODE_ID) "
        + "values (?, ?)";
      logger.debug("SQL String 1: " + strSql, "NetworkIOImpl",
        "insertNetworkBufferCentralNodes");
      pStmt = conn.prepareStatement(strSql);

      for (int i = 0; i < centralNodeIds.length; i++) {
        pStmt.setLong(1, bufferID);
        pStmt.setLong(2, centralNodeIds[i]);
        pStmt.addBatch();

        // Each full batch is flushed here. With 25000 ids this runs at rows 10000 and 20000, and
        // the check after the loop sends the remaining 5000.
        if ((i + 1) % batchSize == 0) {
          pStmt.executeBatch();
        }
      }

      // This is skipped when the length is an exact multiple of batchSize, because the last full
      // batch already went out in the loop. An empty array never executes a batch.
      if ((centralNodeIds.length % batchSize) != 0) {
        pStmt.executeBatch();
      }
    } catch (Exception e) {
      logger.error(e);
      throw new LODNetworkException(e);
    } finally {
      closeStatement(pStmt);
      setAutoCommit(conn, autocommit);
    }
  }

  private void insertNetworkBufferCentralLinks(long bufferID,
    PointOnNet[] centralLinks, String tableName, Connection conn)
    throws LODNetworkException {
    PreparedStatement pStmt = null;
    String strSql = null;
    boolean autocommit = false;

    try {
      autocommit = getAutoCommit(conn);
      conn.setAutoCommit(false);

      strSql = "insert into " + tableName + " (BUFFER_ID, LINK_ID, PERCENTAGE) "
        + "values (?, ?, ?)";
      pStmt = conn.prepareStatement(strSql);

      PointOnNet pt = null;

      for (int i = 0; i < centralLinks.length; i++) {
        pt = centralLinks[i];
        pStmt.setLong(1, bufferID);
        pStmt.setLong(2, pt.getLinkId());

        pStmt.setDouble(3, pt.getPercentage());
        pStmt.addBatch();

        if ((i + 1) % batchSize == 0) {
          pStmt.executeBatch();
        }
      }

      if ((centralLinks.length % batchSize) != 0) {
        pStmt.executeBatch();
      }
    } catch (Exception e) {
      logger.error(e);
      throw new LODNetworkException(e);
    } finally {
      closeStatement(pStmt);
      setAutoCommit(conn, autocommit);
    }
  }

  private void insertNetworkBufferNodes(long bufferID,
    LongHashMap<Double> nodeIdToCost, String tableName, Connection conn)
    throws LODNetworkException {
    PreparedStatement pStmt = null;
    String strSql = null;
    boolean autocommit = false;

    try {
      autocommit = getAutoCommit(conn);
      conn.setAutoCommit(false);

      strSql = "insert /*+ APPEND */ into " + tableName
        + " (BUFFER_ID, NODE_ID, COST) " + "values (?, ?, ?)";
      pStmt = conn.prepareStatement(strSql);

      long[] keys = nodeIdToCost.keys();
      long key = 0;
      double cost = 0D;

      for (int i = 0; i < keys.length; i++) {
        key = keys[i];
        cost = ((Double) nodeIdToCost.get(key)).doubleValue();
        pStmt.setLong(1, bufferID);
        pStmt.setLong(2, key);
        pStmt.setDouble(3, cost);
        pStmt.addBatch();

        if ((i + 1) % batchSize == 0) {
          pStmt.executeBatch();
        }
      }

      if ((keys.length % batchSize) != 0) {
        pStmt.executeBatch();
      }
    } catch (Exception e) {
      logger.error(e);
      throw new LODNetworkException(e);
    } finally {
      closeStatement(pStmt);
      setAutoCommit(conn, autocommit);
    }
  }

  private void insertNetworkBufferLinks(long bufferID,
    NetworkBuffer networkBuffer, String tableName, Connection conn)
    throws LODNetworkException {
    NetworkBuffer.LinkIntervals[] ls = networkBuffer.getElements().getLinkIntervals();

    if (ls == null) {
      return;
    }

    PreparedStatement pStmt = null;

    String strSql = null;
    boolean autocommit = false;

    try {
      autocommit = getAutoCommit(conn);
      conn.setAutoCommit(false);

      strSql = "insert /*+ APPEND */ into " + tableName
        + " (BUFFER_ID, LINK_ID, PREV_LINK_ID, START_PERCENTAGE, "
        + "END_PERCENTAGE, START_COST, END_COST) "
        + " values (?, ?, ?, ?, ?, ?, ?)";
      pStmt = conn.prepareStatement(strSql);

      NetworkBuffer.LinkIntervals linkIntervals = null;
      NetworkBuffer.LinkInterval[] intervalArr = null;
      NetworkBuffer.LinkInterval interval = null;
      long linkId = 0;
      long prevLinkId = 0;
      NetworkBuffer.DoubleInterval linkIntv = null;
      double linkY = 0;
      double linkX = 0;
      NetworkBuffer.DoubleInterval[] cs = null;
      double y = 0;
      double x = 0;
      int count = 0;

      for (int i = 0; i < ls.length; i++) {
        linkIntervals = ls[i];
        linkId = linkIntervals.getLink().getId();
        intervalArr = linkIntervals.getLinkIntervalArray();

        // Each interval of a link becomes its own row carrying that link's id.
        for (int j = 0; j < intervalArr.length; j++) {
          interval = intervalArr[j];
          count++;
          prevLinkId = interval.getPrevLinkId();
          linkIntv = interval.getInterval();
          linkY = linkIntv.getStart();
          linkX = linkIntv.getEnd();

          // Likewise, only the first cost interval of each link interval is stored.
          cs = networkBuffer.getLinkIntervalCosts(linkId, linkIntv);
          y = cs[0].getStart();
          x = cs[0].getEnd();

          int argcnt = 0;
          pStmt.setLong(++argcnt, bufferID);
          pStmt.setLong(++argcnt, linkId);

          // Long.MIN_VALUE marks an interval with no previous link, and it is stored as NULL
          // rather than as a number.
          if (prevLinkId == Long.MIN_VALUE) {
            pStmt.setNull(++argcnt, java.sql.Types.NUMERIC);
          } else {
            pStmt.setLong(++argcnt, prevLinkId);
          }

          pStmt.setDouble(++argcnt, linkY);
          pStmt.setDouble(++argcnt, linkX);
          pStmt.setDouble(++argcnt, y);
          pStmt.setDouble(++argcnt, x);
          pStmt.addBatch();

          // count runs across all links, so one batch can hold intervals of several links and is
          // flushed every batchSize rows wherever a link happens to end.
          if (count % batchSize == 0) {
            pStmt.executeBatch();
          }
        }
      }

      if ((count % batchSize) != 0) {
        pStmt.executeBatch();
      }
    } catch (Exception e) {
      logger.error(e);
      throw new LODNetworkException(e);
    } finally {
      closeStatement(pStmt);
      setAutoCommit(conn, autocommit);
    }
  }

  // -------------------------------------------------------------------------
  // read buffer
  // -------------------------------------------------------------------------

  @Override
  public NetworkBuffer readNetworkBuffer(long bufferID)
    throws LODNetworkException {
    return readNetworkBuffer(bufferID, metadata.getName());
  }

  @Override
  public NetworkBuffer readNetworkBuffer(long bufferID, String baseTableName)
    throws LODNetworkException {
    // This must build the same prefix and suffixes as the write path, or the reads look in tables
    // that never received this buffer's rows.
    String tablePrefix = trimTail(baseTableName, 21);
    String radiusTableName = tablePrefix + "_NBR$";
    String centralNodeTableName = tablePrefix + "_NBCN$";
    String centralLinkTableName = tablePrefix + "_NBCL$";
    String nodeTableName = tablePrefix + "_NBN$";
    String linkTableName = tablePrefix + "_NBL$";
    DbConnection dbConnection = null;

    try {
      dbConnection = dataSource.getConnection();
      BufferDescription description = readNetworkBufferRadius(bufferID, radiusTableName,
          dbConnection.getUnwrappedConnection());
      NetworkBuffer networkBuffer = new NetworkBuffer(description.radius, description.direction);

      long[] centralNodeIds = readNetworkBufferCentralNodes(bufferID,
          centralNodeTableName, dbConnection.getUnwrappedConnection());

      // The read helpers return null, not an empty array, when a buffer has no rows of that kind.
      if (centralNodeIds != null) {
        for (int i = 0; i < centralNodeIds.length; i++) {
          // Central nodes are added before central links, so after a read the central points are
          // grouped by kind rather than kept in the order they were written.
          networkBuffer.addCentralPoint(new PointOnNet(centralNodeIds[i]));
        }
      }

      PointOnNet[] centralLinks = readNetworkBufferCentralLinks(bufferID,
          centralLinkTableName, dbConnection.getUnwrappedConnection());

      if (centralLinks != null) {
        for (int i = 0; i < centralLinks.length; i++) {
          networkBuffer.addCentralPoint(centralLinks[i]);
        }
      }

      readNetworkBufferNodes(bufferID, nodeTableName, networkBuffer,
        dbConnection.getUnwrappedConnection());
      readNetworkBufferLinks(bufferID, linkTableName, networkBuffer,
        dbConnection.getUnwrappedConnection());

      return networkBuffer;
    } catch (DataSourceException e) {
      throw new LODNetworkException(e);
    } finally {
      if (!dataSource.isConnectionCached()) {
        closeConnection(dbConnection);
      }
    }
  }

  private BufferDescription readNetworkBufferRadius(long bufferID,
    String tableName, Connection conn) throws LODNetworkException {
    PreparedStatement pStmt = null;
    ResultSet rset = null;
    BufferDescription description = null;

    try {
      String strSql = "select radius, direction from " + tableName
        + " where BUFFER_ID = ?";
      pStmt = conn.prepareStatement(strSql);
      pStmt.setLong(1, bufferID);
      rset = pStmt.executeQuery();

      // The primary key on BUFFER_ID allows at most one row. When no row exists, null is returned.
      if (rset.next()) {
        double radius = rset.getDouble(1);
        String directionStr = rset.getString(2);
        int direction = 1;

        // This mirrors the write side: only "B", in any case, becomes 2, and every other value,
        // including NULL, becomes 1. A buffer written with a direction other than 1 or 2 therefore
        // reads back as 1.
        if ("B".equalsIgnoreCase(directionStr)) {
          direction = 2;
        }

        description = new BufferDescription(radius, direction);
      }
    } catch (Exception e) {
      logger.error(e);
      throw new LODNetworkException(e);
    } finally {
      closeResultSet(rset);
      closeStatement(pStmt);
    }

    return description;
  }

  private long[] readNetworkBufferCentralNodes(long bufferID,
    String tableName, Connection conn) throws LODNetworkException {
    PreparedStatement pStmt = null;
    ResultSet rset = null;
    long[] centralNodeIds = null;

    try {
      // There is no ORDER BY, so ids come back in whatever order the database returns them. The
      // same holds for central links below.
      String strSql = "select NODE_ID from " + tableName
        + " where BUFFER_ID = ?";
      pStmt = conn.prepareStatement(strSql);
      pStmt.setLong(1, bufferID);
      rset = pStmt.executeQuery();

      ArrayList nodeIdList = new ArrayList();

      while (rset.next()) {
        long nodeId = rset.getLong(1);
        nodeIdList.add(Long.valueOf(nodeId));
      }

      int size = nodeIdList.size();

      if (size > 0) {
        centralNodeIds = new long[size];

        for (int i = 0; i < size; i++) {
          centralNodeIds[i] = ((Long) nodeIdList.get(i)).longValue();
        }
      }
    } catch (Exception e) {
      logger.error(e);
      throw new LODNetworkException(e);
    } finally {
      closeResultSet(rset);
      closeStatement(pStmt);
    }

    return centralNodeIds;
  }

  private PointOnNet[] readNetworkBufferCentralLinks(long bufferID,
    String tableName, Connection conn) throws LODNetworkException {
    PreparedStatement pStmt = null;
    ResultSet rset = null;
    PointOnNet[] centralLink = null;

    try {
      String strSql = "select LINK_ID, PERCENTAGE from " + tableName
        + " where BUFFER_ID = ?";
      pStmt = conn.prepareStatement(strSql);
      pStmt.setLong(1, bufferID);
      rset = pStmt.executeQuery();

      ArrayList linkList = new ArrayList();
      PointOnNet pt = null;

      while (rset.next()) {
        pt = new PointOnNet(rset.getLong(1), rset.getDouble(2));
        linkList.add(pt);
      }

      int size = linkList.size();

      if (size > 0) {
        centralLink = new PointOnNet[size];

        for (int i = 0; i < size; i++) {
          centralLink[i] = (PointOnNet) linkList.get(i);
        }
      }
    } catch (Exception e) {
      logger.error(e);
      throw new LODNetworkException(e);
    } finally {
      closeResultSet(rset);
      closeStatement(pStmt);
    }

    return centralLink;
  }

}
