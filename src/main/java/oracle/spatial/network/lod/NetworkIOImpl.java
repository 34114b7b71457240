package oracle.spatial.network.lod;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Struct;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.StringTokenizer;
import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleResultSet;
import oracle.jdbc.OracleTypes;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.GeometryMetadata;
import oracle.spatial.network.NetworkMetadata;
import oracle.spatial.network.UserDataMetadata;
import oracle.spatial.network.ds.DataSourceException;
import oracle.spatial.network.ds.DbConnection;
import oracle.spatial.network.ds.DbDataSource;
import oracle.spatial.network.ds.IDataSource;
import oracle.spatial.network.lod.config.NetworkIOConfig;
import oracle.spatial.network.lod.util.JGeometryUtility;
import oracle.spatial.network.lod.util.QueryUtility;
import oracle.spatial.network.lod.util.XMLUtility;
import oracle.spatial.util.JDBCUtil;
import oracle.spatial.util.Logger;

import org.w3c.dom.Element;

/**
 * This class reads and writes network data through a DbDataSource. Connections from the data
 * source are closed after each call unless the source caches them.
 */
class NetworkIOImpl implements NetworkIO, PairwisePathResultIO {

  private static final Logger logger =
    Logger.getLogger(NetworkIOImpl.class.getName());

  private static final String OPERATION_DELETE = "DEL";
  private static final int MIN_LINK_LEVEL = 1;

  private static final int FEAT_ELEM_TYPE_POINT_ON_NODE = 1;

  private int batchSize = 10000;
  private double geometryTolerance = 1.0E-6;

  private String globalNetworkName = null;
  private NetworkMetadata metadata = null;
  private DbDataSource dataSource = null;
  private NetworkIOConfig config = null;

  private PartitionBlobTranslator partitionBlobTranslator = null;
  private boolean readFromBlob = false;
  private LODUserDataIO[] userDataIOs;

  private long tmpNodeId = Long.MIN_VALUE + 1;
  private long tmpLinkId = Long.MIN_VALUE + 1;

  public NetworkIOImpl() {
  }

  public NetworkIOImpl(DbDataSource dataSource, String networkName,
    String globalNetworkName, NetworkMetadata metadata, NetworkIOConfig config)
      throws LODNetworkException {
    this.config = config;
    this.dataSource = dataSource;
    ConfigParams params = parseConfig(config);
    init(networkName, globalNetworkName, metadata, params.readFromBlob,
         params.userDataIOs, params.translator, params.batchSize,
         params.geometryTolerance);
  }

  public NetworkIOImpl(Connection connection, String networkName,
    String globalNetworkName, NetworkMetadata metadata,
      NetworkIOConfig config) throws LODNetworkException {
    this.config = config;
    this.dataSource = new DbDataSource(new DbConnection(connection));
    ConfigParams params = parseConfig(config);
    init(networkName, globalNetworkName, metadata, params.readFromBlob,
         params.userDataIOs, params.translator, params.batchSize,
         params.geometryTolerance);
  }

  /**
   * The config must be non-null. A missing user data IO list yields null, but the translator
   * element is always parsed.
   */
  private ConfigParams parseConfig(NetworkIOConfig config) {
    LODUserDataIO[] userDataIOs =
      parseUserDataIOs(config.getUserDataIOs());
    PartitionBlobTranslator translator =
      parsePartitionBlobTranslator(config.getPartitionBlobTranslator());
    boolean readFromBlob = config.isReadFromBlob();
    int batchSize = config.getBatchSize();
    double geometryTolerance = config.getGeometryTolerance();
    return new ConfigParams(readFromBlob, userDataIOs, translator, batchSize,
                            geometryTolerance);
  }

  protected void init(String networkName, String globalNetworkName,
    NetworkMetadata metadata, boolean readFromBlob,
      LODUserDataIO[] userDataIOs, PartitionBlobTranslator translator,
        int batchSize, double geometryTolerance) throws LODNetworkException {

    this.globalNetworkName = globalNetworkName;
    this.metadata = metadata;
    this.readFromBlob = readFromBlob;
    this.partitionBlobTranslator = translator;
    this.batchSize = batchSize;
    this.geometryTolerance = geometryTolerance;
    this.userDataIOs = userDataIOs;

    if (this.userDataIOs != null) {
      for (int i = 0; i < this.userDataIOs.length; i++) {
        if (this.userDataIOs[i] != null) {
          this.userDataIOs[i].setNetworkMetadata(this.metadata);
          // Only user data IOs that opt in receive the network's data source. The others keep
          // whatever source they have.
          if (this.userDataIOs[i].shareNetworkDataSource()) {
            this.userDataIOs[i].setDataSource(dataSource);
          }
        }
      }
    }
  }

  protected static LODUserDataIO[] parseUserDataIOs(Element[] userDataIOElems) {
    if (userDataIOElems == null) {
      return null;
    }
    ArrayList userDataIOList = new ArrayList();
    int maxCategoryId = -1;
    for (int i = 0; i < userDataIOElems.length; i++) {
      Element userDataIOElem = userDataIOElems[i];
      // A categoryId attribute that is not an integer throws NumberFormatException, which aborts
      // parsing of the whole configuration.
      int categoryId = Integer.parseInt(userDataIOElem.getAttribute(
        "categoryId"));
      LODUserDataIO userDataIO =
        (LODUserDataIO) XMLUtility.parseJavaObject(userDataIOElem);
      userDataIO.setCategoryId(categoryId);
      XMLUtility.initializeXMLConfigurable(userDataIO, userDataIOElem);
      userDataIOList.add(userDataIO);
      maxCategoryId = categoryId > maxCategoryId ? categoryId : maxCategoryId;
    }
    // The array is indexed directly by categoryId, so its length is the largest id plus one. For
    // example, ids 0 and 2 give length 3 with slot 1 left null. If an id appears twice, the later
    // element wins. A negative id throws ArrayIndexOutOfBoundsException. An empty element array
    // yields a zero-length array, not null.
    LODUserDataIO[] userDataIOs = new LODUserDataIO[maxCategoryId + 1];
    for (int i = 0; i < userDataIOList.size(); i++) {
      LODUserDataIO userDataIO = (LODUserDataIO) userDataIOList.get(i);
      userDataIOs[userDataIO.getCategoryId()] = userDataIO;
    }
    return userDataIOs;
  }

  protected static PartitionBlobTranslator parsePartitionBlobTranslator(
    Element partitionBlobTranslatorElem) {
    PartitionBlobTranslator translator = (PartitionBlobTranslator)
      XMLUtility.parseJavaObject(partitionBlobTranslatorElem);
    XMLUtility.initializeXMLConfigurable(translator, partitionBlobTranslatorElem);
    return translator;
  }

  public String getGlobalNetworkName() {
    return globalNetworkName;
  }

  public void setGlobalNetworkName(String value) {
    this.globalNetworkName = value;
  }

  public String getNetworkName() {
    return metadata.getName();
  }

  public void open() throws LODNetworkException {
    try {
      dataSource.open();
    } catch (DataSourceException e) {
      throw new LODNetworkException(e);
    }
  }

  public void close() throws LODNetworkException {
    try {
      dataSource.close();
    } catch (DataSourceException e) {
      throw new LODNetworkException(e);
    }
  }

  @Deprecated
  public Connection getConnection() {
    DbConnection conn = dataSource.getExternalConnection();
    if (conn != null) {
      return conn.getUnwrappedConnection();
    }
    return null;
  }

  @Deprecated
  public void setConnection(Connection connection) {
    // The new connection is applied only when the data source already uses an external connection.
    // Otherwise the call has no effect.
    if (dataSource.isExternalConnectionUsed()) {
      dataSource.setExternalConnection(new DbConnection(connection));
    }
  }

  public DbDataSource getDataSource() {
    return dataSource;
  }

  public void setDataSource(IDataSource dataSource) {
    // A data source that is not a DbDataSource throws ClassCastException before any user data IO
    // is updated.
    this.dataSource = (DbDataSource) dataSource;
    if (userDataIOs != null) {
      for (int i = 0; i < userDataIOs.length; i++) {
        if ((userDataIOs[i] != null) && (userDataIOs[i].shareNetworkDataSource())) {
          userDataIOs[i].setDataSource(dataSource);
        }
      }
    }
  }

  public NetworkIOConfig getNetworkIOConfig() {
    return config;
  }

  public void setReadFromBlob(boolean readFromBlob) {
    this.readFromBlob = readFromBlob;
  }

  public boolean isReadFromBlob() {
    return readFromBlob;
  }

  public void setPartitionBlobTranslator(PartitionBlobTranslator translator) {
    this.partitionBlobTranslator = translator;
  }

  public PartitionBlobTranslator getPartitionBlobTranslator() {
    return partitionBlobTranslator;
  }

  /**
   * The array grows to categoryId + 1 and keeps existing entries; it never shrinks. For example, a
   * length-2 array set at id 4 becomes length 5, with slots 2 and 3 null.
   */
  public void setUserDataIO(int categoryId, LODUserDataIO userDataIO) {
    if (this.userDataIOs == null) {
      this.userDataIOs = new LODUserDataIO[categoryId + 1];
    }
    if (categoryId >= userDataIOs.length) {
      LODUserDataIO[] tmpUserDataIOs = userDataIOs;
      userDataIOs = new LODUserDataIO[categoryId + 1];
      System.arraycopy(tmpUserDataIOs, 0, userDataIOs, 0, tmpUserDataIOs.length);
    }
    userDataIOs[categoryId] = userDataIO;
  }

  public LODUserDataIO getUserDataIO(int categoryId) {
    // This throws if categoryId is outside the array or no user data IOs were ever set. A null
    // return means that slot was never filled.
    return userDataIOs[categoryId];
  }

  public void setUserDataIOs(LODUserDataIO[] userDataIOs) {
    this.userDataIOs = userDataIOs;
  }

  public LODUserDataIO[] getUserDataIOs() {
    return userDataIOs;
  }

  public NetworkMetadata getNetworkMetadata() {
    return metadata;
  }

  public void setNetworkMetadata(NetworkMetadata metadata) {
    this.metadata = metadata;
    if (userDataIOs != null) {
      for (int i = 0; i < userDataIOs.length; i++) {
        if (userDataIOs[i] != null) {
          userDataIOs[i].setNetworkMetadata(this.metadata);
        }
      }
    }
  }

  public void commit() throws LODNetworkException {
    try {
      dataSource.commit();
    } catch (DataSourceException e) {
      throw new LODNetworkException(e);
    }
  }

  private void commit(Connection conn) throws LODNetworkException {
    try {
      conn.commit();
    } catch (SQLException e) {
      throw new LODNetworkException(e);
    }
  }

  public void rollback() throws LODNetworkException {
    try {
      dataSource.rollback();
    } catch (DataSourceException e) {
      throw new LODNetworkException(e);
    }
  }

  /**
   * A null connection is ignored. A rollback failure is logged rather than thrown, so it does not
   * replace an exception already in flight.
   */
  private void rollback(Connection conn) {
    if (conn == null) {
      return;
    }
    try {
      conn.rollback();
    } catch (SQLException e) {
      logger.error(e);
    }
  }

  public boolean[] isNodesExist(long[] nodeIds) throws LODNetworkException {
    return hasNodes(nodeIds);
  }

  public boolean[] hasNodes(long[] nodeIds) throws LODNetworkException {
    // A null input gives null and an empty input gives an empty array, both without touching the
    // database.
    if (nodeIds == null) {
      return null;
    }
    if (nodeIds.length == 0) {
      return new boolean[0];
    }
    DbConnection conn = null;
    boolean[] hasNodes = new boolean[nodeIds.length];
    LongHashSet exists = new LongHashSet(nodeIds.length);
    PreparedStatement pStmt = null;
    ResultSet rs = null;
    try {
      conn = dataSource.getConnection();

      String nodeTableName = metadata.getNodeGeomMetadata().getTableName(true);
      // This is thrown before any statement is prepared, then wrapped again by the catch below.
      if ((nodeTableName == null) || (nodeTableName.trim().length() == 0)) {
        throw new LODNetworkException("Invalid node table name: " + nodeTableName);
      }
      pStmt = QueryUtility.prepareIDListStatement(conn.getUnwrappedConnection(),
        nodeTableName, "n", "n.NODE_ID", "n.NODE_ID",
        nodeIds, null, null);

      rs = pStmt.executeQuery();
      while (rs.next()) {
        long id = rs.getLong(1);
        exists.add(id);
      }
      // Each result slot lines up with its input index. Duplicate ids in the input each get the
      // same answer, and ids absent from the table stay false.
      for (int i = 0; i < nodeIds.length; i++) {
        hasNodes[i] = exists.contains(nodeIds[i]);
      }
    } catch (Exception e) {
      throw new LODNetworkException(e);
    } finally {
      closeResultSet(rs);
      closeStatement(pStmt);
      // A cached connection is left open for reuse. Only a connection the data source does not
      // cache is closed here.
      if (!dataSource.isConnectionCached()) {
        closeConnection(conn);
      }
    }
    return hasNodes;
  }

  public boolean[] isLinksExist(long[] linkIds) throws LODNetworkException {
    return hasLinks(linkIds);
  }

  public boolean[] hasLinks(long[] linkIds) throws LODNetworkException {
    if (linkIds == null) {
      return null;
    }
    if (linkIds.length == 0) {
      return new boolean[0];
    }
    DbConnection conn = null;
    boolean[] hasLinks = new boolean[linkIds.length];
    LongHashSet exists = new LongHashSet(linkIds.length);
    PreparedStatement pStmt = null;
    ResultSet rs = null;
    try {
      conn = dataSource.getConnection();

      String linkTableName = metadata.getLinkGeomMetadata().getTableName(true);
      if ((linkTableName == null) || (linkTableName.trim().length() == 0)) {
        throw new LODNetworkException("Invalid link table name: " + linkTableName);
      }
      pStmt = QueryUtility.prepareIDListStatement(conn.getUnwrappedConnection(),
        linkTableName, "l", "l.LINK_ID", "l.LINK_ID", linkIds, null, null);

      rs = pStmt.executeQuery();
      while (rs.next()) {
        long id = rs.getLong(1);
        exists.add(id);
      }
      for (int i = 0; i < linkIds.length; i++) {
        hasLinks[i] = exists.contains(linkIds[i]);
      }
    } catch (Exception e) {
      throw new LODNetworkException(e);
    } finally {
      closeResultSet(rs);
      closeStatement(pStmt);
      if (!dataSource.isConnectionCached()) {
        closeConnection(conn);
      }
    }
    return hasLinks;
  }

  private boolean tableExists(String tableName) throws LODNetworkException {
    DbConnection conn = null;
    try {
      conn = dataSource.getConnection();
      return tableExists(tableName, conn.getUnwrappedConnection());
    } catch (DataSourceException e) {
      throw new LODNetworkException(e);
    } finally {
      if (!dataSource.isConnectionCached()) {
        closeConnection(conn);
      }
    }
  }

  private boolean tableExists(String tableName, Connection conn)
    throws LODNetworkException {
    boolean exists = false;
    // One token checks the current user's objects. Two or more tokens are read as schema.table
    // through ALL_OBJECTS, and tokens after the second are ignored. Names are upper-cased to match
    // how Oracle stores unquoted identifiers in the dictionary.
    String[] tokens = splitString(tableName, ".");
    if (tokens.length == 0) {
      return false;
    }

    String SQL1 =
    "SELECT COUNT(*) FROM USER_OBJECTS WHERE OBJECT_NAME = ? AND OBJECT_TYPE IN ('VIEW', 'TABLE')";
    String SQL2 =
    "SELECT COUNT(*) FROM ALL_OBJECTS "
    + " WHERE OWNER = ? AND OBJECT_NAME = ? AND OBJECT_TYPE IN ('VIEW', 'TABLE')";
    String SQL = null;
    String schema = null;
    PreparedStatement pStmt = null;
    ResultSet rs = null;
    String tname = null;

    try {
      if (tokens.length == 1) {
        tname = tokens[0].toUpperCase();
        SQL = SQL1;
        logger.debug("Query String: " + SQL + " [" + tname + "]",
                     "NetworkIOImpl", "tableExists");
        pStmt = conn.prepareStatement(SQL);
        pStmt.setString(1, tname);
      }
      else { // tokens.length > 1
        schema = tokens[0].toUpperCase();
        tname = tokens[1].toUpperCase();
        SQL = SQL2;
        logger.debug("Query String: " + SQL + " [" + schema + "," + tname + "]",
                     "NetworkIOImpl", "tableExists");
        pStmt = conn.prepareStatement(SQL);
        pStmt.setString(1, schema);
        pStmt.setString(2, tname);
      }
      rs = pStmt.executeQuery();
      int count = 0;
      if (rs.next()) {
        count = rs.getInt(1);
      }
      if (count > 0) {
        exists = true;
      }
    } catch (Exception e) {
      throw new LODNetworkException(e);
    } finally {
      closeResultSet(rs);
      closeStatement(pStmt);
    }
    return exists;
  }

  private boolean columnExists(String tableName, String columnName,
                               Connection conn) throws LODNetworkException {
    RSMetaStmt rsMetaStmt = null;
    try {
      rsMetaStmt = readTableMetadata(tableName, conn);
      return columnExists(rsMetaStmt.rsMeta, columnName);
    } finally {
      if (rsMetaStmt != null) {
        rsMetaStmt.closeResultSet();
        rsMetaStmt.closeStatement();
      }
    }
  }

  private boolean columnExists(ResultSetMetaData rsMeta, String columnName)
    throws LODNetworkException {
    try {
      // JDBC column indexes start at 1, and names are compared without regard to case.
      for (int i = 1; i <= rsMeta.getColumnCount(); i++) {
        if (rsMeta.getColumnName(i).equalsIgnoreCase(columnName)) {
          return true;
        }
      }
    } catch (SQLException e) {
      throw new LODNetworkException(e);
    }
    return false;
  }

  private RSMetaStmt readTableMetadata(String tableName, Connection conn)
    throws LODNetworkException {
    // ROWNUM < 2 fetches at most one row, since only the column metadata is needed. This also
    // works on an empty table. The table name is concatenated into the SQL, not bound.
    String SQL = "SELECT * FROM " + tableName + " WHERE 1 < 2 AND ROWNUM < 2";
    logger.debug("Query String: " + SQL, "NetworkIOImpl", "readTableMetadata");
    PreparedStatement pStmt = null;
    ResultSet rs = null;
    ResultSetMetaData rsMeta = null;
    try {
      pStmt = conn.prepareStatement(SQL);
      rs = pStmt.executeQuery();
      rsMeta = rs.getMetaData();
    } catch (SQLException e) {
      logger.error(e);
      closeResultSet(rs);
      closeStatement(pStmt);
      throw new LODNetworkException(e);
    }
    // Ownership of the open statement and result set passes to the caller, which must close both.
    // columnExists does this in its finally block.
    return new RSMetaStmt(rsMeta, pStmt, rs);
  }

  private OutputStream openPartitionBlobOutputStream(int partitionId, int linkLevel,
    Connection conn) throws LODNetworkException {
    OutputStream os = null;
    // This existence check runs on a connection taken from the data source, not on conn. A row
    // inserted on conn but not yet visible to that other connection may be counted as missing.
    boolean blobEntryExists = partitionBlobExists(partitionId, linkLevel);
    try {
      // The row is inserted first so the SELECT ... FOR UPDATE below always finds a locator to
      // write into.
      if (!blobEntryExists) {
        insertPartitionBlob(partitionId, linkLevel, conn);
      }
      Blob blob = readPartitionBlobForUpdate(partitionId, linkLevel, conn);
      // Truncating first keeps bytes from a longer earlier blob from trailing the new content.
      // JDBC blob positions start at 1, so 1L writes from the start. The caller must close the
      // stream and commit on conn.
      blob.truncate(0);
      os = blob.setBinaryStream(1L);
    } catch (Exception e) {
      throw new LODNetworkException(e);
    }
    return os;
  }

  private boolean partitionBlobExists(int partitionId, int linkLevel)
    throws LODNetworkException {
    // Link levels below MIN_LINK_LEVEL are clamped up to it, so level 0 and level 1 address the
    // same blob row.
    if (linkLevel < MIN_LINK_LEVEL) {
      linkLevel = MIN_LINK_LEVEL;
    }
    int count = 0;
    PreparedStatement pStmt = null;
    ResultSet rs = null;
    DbConnection conn = null;
    try {
      conn = dataSource.getConnection();
      String blobTable = metadata.getPartitionBlobTableName(true);
      String SQL =
      "SELECT count(PARTITION_ID) " +
      " FROM " + blobTable + " WHERE PARTITION_ID = ? AND LINK_LEVEL = ?";
      logger.debug("Query String: " + SQL + " [" + partitionId + "," + linkLevel + "]",
                   "NetworkIOImpl", "readPartitionBlobEntry");
      pStmt = conn.getUnwrappedConnection().prepareStatement(SQL);
      pStmt.setInt(1, partitionId);
      pStmt.setInt(2, linkLevel);
      rs = pStmt.executeQuery();
      if (rs.next()) {
        count = rs.getInt(1);
      }
    } catch (Exception e) {
      throw new LODNetworkException(e);
    } finally {
      closeResultSet(rs);
      closeStatement(pStmt);
      if (!dataSource.isConnectionCached()) {
        closeConnection(conn);
      }
    }
    return count > 0;
  }

  private PartitionBlob readPartitionBlobEntry(int partitionId, int linkLevel,
    Connection conn) throws LODNetworkException {
    if (linkLevel < MIN_LINK_LEVEL) {
      linkLevel = MIN_LINK_LEVEL;
    }
    PartitionBlob pblob = null;
    Blob blob = null;
    PreparedStatement pStmt = null;
    ResultSet rs = null;
    try {
      String blobTable = metadata.getPartitionBlobTableName(true);
      String SQL =
      "SELECT BLOB, NUM_INODES, NUM_ENODES, NUM_ILINKS, NUM_ELINKS, " +
      "NUM_INLINKS, NUM_OUTLINKS, USER_DATA_INCLUDED " +
      " FROM " + blobTable + " WHERE PARTITION_ID = ? AND LINK_LEVEL = ?";
      logger.debug("Query String: " + SQL + " [" + partitionId + "," + linkLevel + "]",
                   "NetworkIOImpl", "readPartitionBlobEntry");
      pStmt = conn.prepareStatement(SQL);
      pStmt.setInt(1, partitionId);
      pStmt.setInt(2, linkLevel);
      rs = pStmt.executeQuery();
      // Column positions follow the SELECT list order, so the list and these reads must be changed
      // together.
      int colPosition = 0;
      if (rs.next()) {
        colPosition++;
        blob = rs.getBlob(colPosition);
        colPosition++;
        int ctINodes = rs.getInt(colPosition);
        colPosition++;
        int ctENodes = rs.getInt(colPosition);
        colPosition++;
        int ctILinks = rs.getInt(colPosition);
        colPosition++;
        int ctELinks = rs.getInt(colPosition);
        colPosition++;
        int ctINLinks = (rs.getInt(colPosition));
        colPosition++;
        int ctOutLinks = rs.getInt(colPosition);
        colPosition++;
        String uDIncluded = rs.getString(colPosition);
        boolean userDataIncluded = false;
        // Only "Y" in any case means included. Null or any other value means not included.
        if ("Y".equalsIgnoreCase(uDIncluded)) {
          userDataIncluded = true;
        }
        pblob = new PartitionBlob(partitionId, blob, ctINodes, ctENodes,
          ctILinks, ctELinks, ctINLinks, ctOutLinks, userDataIncluded);
      }
    } catch (Exception e) {
      throw new LODNetworkException(e);
    } finally {
      // blob is not closed
      closeResultSet(rs);
      closeStatement(pStmt);
    }
    // This stays null when no row matches the partition and link level.
    return pblob;
  }

  private static class ConfigParams {
    boolean readFromBlob;
    LODUserDataIO[] userDataIOs;
    PartitionBlobTranslator translator;
    int batchSize;
    double geometryTolerance;

    ConfigParams(boolean readFromBlob, LODUserDataIO[] userDataIOs,
                 PartitionBlobTranslator translator, int batchSize,
                 double geometryTolerance) {
      this.readFromBlob = readFromBlob;
      this.userDataIOs = userDataIOs;
      this.translator = translator;
      this.batchSize = batchSize;
      this.geometryTolerance = geometryTolerance;
    }

  }

  /**
   * This holds the metadata together with the statement and result set it came from, because the
   * metadata is only usable while those stay open.
   */
  private static class RSMetaStmt {
    private ResultSetMetaData rsMeta;
    private Statement stmt;
    private ResultSet rs;

    RSMetaStmt(ResultSetMetaData rsMeta, Statement stmt, ResultSet rs) {
      this.rsMeta = rsMeta;
      this.stmt = stmt;
      this.rs = rs;
    }

    private void closeStatement() {
      if (stmt != null) {
        try {
          stmt.close();
        } catch (Exception ex) {
          // Ignore
        }
      }
    }

    private void closeResultSet() {
      if (rs != null) {
        try {
          rs.close();
        } catch (Exception ex) {
          // Ignore
        }
      }
    }

    public void destroy() {
      closeResultSet();
      closeStatement();
    }

  }

/**
 * Reads and writes the level-of-detail network tables over JDBC. Each public method takes its own
 * connection from dataSource and closes it afterwards only when the data source does not cache
 * connections.
 */

    /**
     * Returns one entry per row whose LINK_LEVEL equals the level exactly, with levels below 1
     * treated as 1. No rows gives an empty array, not null. The caller owns the connection, so
     * only the statement and result set are closed here.
     */
    private PartitionBlob[] readPartitionBlobEntries(int level, Connection connection) throws LODNetworkException {
		if (level < MIN_LINK_LEVEL)
			level = MIN_LINK_LEVEL;

		PartitionBlob[] nb = null;
		ArrayList<PartitionBlob> b = new ArrayList<PartitionBlob>();

		PreparedStatement ps = null;
		ResultSet res = null;

		try {
			String pbTableName = metadata.getPartitionBlobTableName(true);

			String queryString = "SELECT PARTITION_ID, BLOB, NUM_INODES, NUM_ENODES, NUM_ILINKS, NUM_ELINKS, NUM_INLINKS, NUM_OUTLINKS, USER_DATA_INCLUDED " +
			        " FROM " + pbTableName + " WHERE LINK_LEVEL = ?" ;

			logger.debug("Query String: " + queryString + " [" + level + "]" , "NetworkIOImpl", "readPartitionBlobEntries");

			ps = connection.prepareStatement(queryString);
			ps.setInt(1, level);

			res = ps.executeQuery();

			int i = 0;
			int k = 0;
			while (res.next()) {
				// The column index restarts at 0 for every row. The order of the getX calls must
				// match the SELECT column list exactly.
				i = 0;
				int partitionId = res.getInt(++i);
				Blob blob = res.getBlob(++i);
				int numInodes = res.getInt(++i), numEnodes = res.getInt(++i), numIlinks = res.getInt(++i), numElinks = res.getInt(++i);
				int numInlinks = res.getInt(++i), numOutlinks = res.getInt(++i);
				// Only "Y" (any case) counts as included; NULL or any other value reads as false.
				boolean isUserDataIncluded = "Y".equalsIgnoreCase(res.getString(++i)); 
				b.add(new PartitionBlob(partitionId, blob, numInodes, numEnodes, numIlinks, numElinks, numInlinks, numOutlinks, isUserDataIncluded));
				k++;
			}
			nb = new PartitionBlob[b.size()];
			k = 0;
			for (PartitionBlob partitionBlobEntry : b)
				nb[k++] = partitionBlobEntry;

		} catch (Exception e) {
			throw new LODNetworkException(e);
		} finally {
			closeResultSet(res);
			closeStatement(ps);
		}

		return nb;
    }

    /**
     * The optional insert and the update run with auto-commit turned off. On any failure the
     * connection is rolled back and the exception is wrapped.
     */
    public void updatePartitionBlobInfo(int pt_id, int ll, int ni, int ne, int il, int el, int inl,
            int outl, boolean isUserDataIncluded) throws LODNetworkException {
        DbConnection connection = null;
        Connection con = null;
        boolean autoCommit = false;
        try {
            connection = dataSource.getConnection();
            con = connection.getUnwrappedConnection();
            // The caller's auto-commit setting is saved so the finally block can restore it. A
            // cached connection is handed to later callers.
            autoCommit = getAutoCommit(con);
            setAutoCommit(connection.getUnwrappedConnection(), false);
            // UPDATE on its own changes no row when the entry is missing, so a row for this
            // partition and level is inserted first.
            if (!partitionBlobExists(pt_id, ll)) { // insert a blob entry
                insertPartitionBlob(pt_id, ll, connection.getUnwrappedConnection());
            }
            updatePartitionBlobInfoInternal(pt_id, ll, ni, ne, il, el, inl, outl, isUserDataIncluded, con); //update 
        } catch (Exception e) {
            if (con != null)
                rollback(con);
            throw new LODNetworkException(e);
        } finally {
            // Auto-commit is restored even after a failure, so a cached connection is not left in
            // manual-commit mode.
            if (connection != null)
                setAutoCommit(connection.getUnwrappedConnection(), autoCommit);
            if (!dataSource.isConnectionCached())
                closeConnection(connection);
        }

    }

    /**
     * All values are written into the SQL text as literals, and levels below 1 are stored as 1.
     * USER_DATA_INCLUDED is written as 'Y' or 'N', matching how readPartitionBlobEntries parses
     * it.
     */
    private void updatePartitionBlobInfoInternal(int pt_id, int ll, int ni, int ne, int il, int el,
            int inl, int outl, boolean isUserDataIncluded, Connection connection) throws LODNetworkException {
        if (ll < MIN_LINK_LEVEL)
            ll = MIN_LINK_LEVEL;
        String queryString = null;
        PreparedStatement statement = null;
        String ud = isUserDataIncluded ? "Y" : "N";
        try {
            String pbTableName = metadata.getPartitionBlobTableName(true);
            queryString = new StringBuilder("UPDATE ").append(pbTableName).append(" SET NUM_INODES = ").append(ni)
                    .append(", NUM_ENODES = ").append(ne).append(", NUM_ILINKS = ").append(il).append(", NUM_ELINKS = ")
                    .append(el).append(", NUM_INLINKS = ").append(inl).append(", NUM_OUTLINKS = ").append(outl)
                    .append(", USER_DATA_INCLUDED = '").append(ud).append("'").
                    append(" WHERE PARTITION_ID = ").append(pt_id).append(" AND LINK_LEVEL = ").append(ll).toString();

            logger.debug("Query String: " + queryString, "NetworkIOImpl", "updatePartitionBlobInfoInternal");

            statement = connection.prepareStatement(queryString);
            statement.execute();

        } catch (Exception e) {
            throw new LODNetworkException(e);
        } finally {
            closeStatement(statement);
        }
    }

    /**
     * Returns -1 if the count query yields no row.
     */
    public int readNumberOfNodes(int level) throws LODNetworkException {
        DbConnection connection = null;
        int result = -1;
        PreparedStatement ps = null;
        ResultSet res = null;
        try {

            connection = dataSource


                    .getConnection();

            String nodesTableName = metadata.getNodeGeomMetadata().getTableName(true);

            String queryString; 
            // Level 0 and negative levels count every node, the same as level 1.
            if (level <= 1) {
                queryString = "SELECT COUNT(*) FROM "+ nodesTableName;
                ps = connection.getUnwrappedConnection().prepareStatement(queryString);
            }
            else {
                String linkTable = metadata.getLinkGeomMetadata().getTableName(true);
                StringBuilder sb = new StringBuilder();
                // UNIQUE is needed because the join yields one row per qualifying incident link.
                // For example, a node at the end of three links with LINK_LEVEL >= level is still
                // counted once.
                sb.append("SELECT COUNT( UNIQUE ").append("n.").append("NODE_ID").append(" ) ");
                sb.append("FROM ").append(nodesTableName).append(" n, ").append(linkTable).append(" l ");
                sb.append(" WHERE l.").append("LINK_LEVEL").append(" >= ? ");
                sb.append(" AND ( n.").append("NODE_ID").append(" = ").append("l.").append("START_NODE_ID");
                sb.append(" OR n.").append("NODE_ID").append(" = ").append("l.").append("END_NODE_ID").append( " )");
                queryString = sb.toString();
                ps = connection.getUnwrappedConnection().prepareStatement(queryString);
                ps.setInt(1, level);
            }

            logger.debug("Query String: " + queryString, "NetworkIOImpl", "readNumberOfNodes");

            res = ps.executeQuery();
            if (res.next())
                result = res.getInt(1);
        } catch (Exception e) {
            throw new LODNetworkException(e);
        } finally {
            closeResultSet(res);
            closeStatement(ps);
            if (!dataSource.isConnectionCached())
                closeConnection(connection);
        }
        return result;

    }

    /**
     * Level 1 or lower counts every link; higher levels count links with LINK_LEVEL >= level.
     * Returns -1 if the query yields no row.
     */
    public int readNumberOfLinks(int level) throws LODNetworkException {

        DbConnection connection = null;
        int result = -1;
        PreparedStatement ps = null;
        ResultSet res = null;
        try {
            connection = dataSource
                    .getConnection();

            String linksTableName = metadata.getLinkGeomMetadata().getTableName(true);

            StringBuilder sb = new StringBuilder();
            String queryString = null;
            if (level <= 1) {
                queryString = "SELECT COUNT(*) FROM " + linksTableName;
                ps = connection.getUnwrappedConnection().prepareStatement(queryString);
            }
            else {
                sb.append("SELECT COUNT(*) FROM ").
                append(linksTableName).append(" WHERE ").append("LINK_LEVEL").append(" >= ?");
                queryString = sb.toString();
                ps = connection.getUnwrappedConnection().prepareStatement(queryString);
                ps.setInt(1, level);
            }

            logger.debug("Query String: " + queryString, "NetworkIOImpl", "readNumberOfLinks");

            res = ps.executeQuery();
            if (res.next())
                result = res.getInt(1);

        } catch (Exception e) {
            throw new LODNetworkException(e);
        } finally {
            closeResultSet(res);
            closeStatement(ps);
            if (!dataSource.isConnectionCached())
                closeConnection(connection);
        }
        return result;

    }

    /**
     * Counts distinct partitions at exactly this level, with levels below 1 treated as 1.
     */
    public int readNumberOfPartitions(int level) throws LODNetworkException {
        DbConnection connection = null;
        if (level < MIN_LINK_LEVEL)
            level = MIN_LINK_LEVEL;

        int result = -1;
        PreparedStatement ps = null;
        ResultSet res = null;
        try {

            connection = dataSource

                    .getConnection();

            String pTableName = metadata.getPartitionTableName(true);

            // With no partition table configured the count is 0. The finally block still releases
            // the connection.
            if (pTableName == null || pTableName.trim().length() == 0)
                return 0;

            StringBuilder sb = new StringBuilder();
            sb.append("SELECT COUNT(UNIQUE " + "PARTITION_ID" + ")").append(" FROM ").append(pTableName)
                .append(" WHERE ").append("LINK_LEVEL").append(" = ?");

            String queryString = sb.toString();

            logger.debug("Query String: " + queryString, "NetworkIOImpl", "readNumberOfPartitions");

            ps = connection.getUnwrappedConnection().prepareStatement(queryString);

            ps.setInt(1, level);

            res = ps.executeQuery();
            if (res.next())
                result = res.getInt(1);

        } catch (Exception e) {
            new LODNetworkException(e);
        } finally {
            closeResultSet(res);
            closeStatement(ps);
            if (!dataSource.isConnectionCached())
                closeConnection(connection);
        }
        return result;
    }

    /**
     * Levels above 1 return ids of nodes that touch at least one link with LINK_LEVEL >= level.
     * The join yields one row per such link, so the same id can appear more than once.
     */
    public long[] readNodeIds(int level) throws LODNetworkException {
        DbConnection connection = null;
        long[] ids = null;
        ArrayList<Long> nodeIds = new ArrayList<Long>();
        PreparedStatement ps = null;
        ResultSet res = null;

        try {
            connection = dataSource

            .getConnection();

            String nodesTableName = metadata.getNodeGeomMetadata().getTableName(true);

            if (level <= 1) {

                String queryString = "SELECT " + "NODE_ID" + " FROM " + nodesTableName;
                logger.debug("Query String: " + queryString, "NetworkIOImpl", "getNodeIds");

                ps = connection.getUnwrappedConnection().prepareStatement(queryString);
            }
            else {
                String linkTable = metadata.getLinkGeomMetadata().getTableName(true);
                StringBuilder sb = new StringBuilder();
                sb.append("SELECT ").append("n.").append("NODE_ID").append(" ");
                sb.append("FROM ").append(nodesTableName).append(" n, ").append(linkTable).append(" l ");
                sb.append(" WHERE l.").append("LINK_LEVEL").append(" >= ? ");
                sb.append(" AND ( n.").append("NODE_ID").append(" = ").append("l.").append("START_NODE_ID");
                sb.append(" OR n.").append("NODE_ID").append(" = ").append("l.").append("END_NODE_ID").append( " )");
                String queryString = sb.toString();
                logger.debug("Query String: " + queryString + "[" + level + "]", "NetworkIOImpl", "getNodeIds");

                ps = connection.getUnwrappedConnection().prepareStatement(queryString);
                ps.setInt(1, level);
            }

            res = ps.executeQuery();

            while (res.next())
                nodeIds.add(res.getLong(1));

            ids = new long[nodeIds.size()];

            int i = 0;
            for (Long id : nodeIds)
                ids[i++] = id;

        } catch (Exception e) {
            throw new LODNetworkException(e);
        } finally {
            closeResultSet(res);
            closeStatement(ps);
            if (!dataSource.isConnectionCached())
                closeConnection(connection);
        }

        return ids;
    }

    /**
     * Level 1 or lower returns every link id; higher levels return links with LINK_LEVEL >= level.
     * No rows gives an empty array.
     */
    public long[] readLinkIds(int level) throws LODNetworkException {
        DbConnection connection = null;
        long[] ids = null;
        ArrayList<Long> linkIds = new ArrayList<Long>();
        PreparedStatement ps = null;
        ResultSet res = null;

        try {
            connection = dataSource

            .getConnection();

            String linksTableName = metadata.getLinkGeomMetadata().getTableName(true);

            if (level <= 1) {
                String queryString = "SELECT " + "LINK_ID" + " FROM " + linksTableName;
                logger.debug("Query String: " + queryString, "NetworkIOImpl", "readLinkIds");

                ps = connection.getUnwrappedConnection().prepareStatement(queryString);
            }
            else {
                String queryString = "SELECT " + "LINK_ID" + " FROM " + linksTableName +
                " WHERE " + "LINK_LEVEL" + " >= ? ";
                logger.debug("Query String: " + 
                        queryString + "[" + level + "]", "NetworkIOImpl", "getLinkIds");

                ps = connection.getUnwrappedConnection().prepareStatement(queryString);
                ps.setInt(1, level);
            }

            res = ps.executeQuery();

            while (res.next())
                linkIds.add(res.getLong(1));

            ids = new long[linkIds.size()];

            int i = 0;
            for (Long id : linkIds)
                ids[i++] = id;

        } catch (Exception e) {
            throw new LODNetworkException(e);
        } finally {
            closeResultSet(res);
            closeStatement(ps);
            if (!dataSource.isConnectionCached())
                closeConnection(connection);
        }

        return ids;
    }

    /**
     * Returns null when there is no user data metadata or it has no categories. Otherwise category
     * ids run from 0 to n-1; for example, 3 categories give {0, 1, 2}.
     */
    private int[] getAllUserDataCategories() {
        UserDataMetadata udm = metadata.getUserDataMetadata();
        int[] categoryIds = null;
        if (udm == null || udm.getNumberOfCategories() <= 0)
            return categoryIds;
        categoryIds = new int[udm.getNumberOfCategories()];
        for (int i = 0; i < categoryIds.length; i++)
            categoryIds[i] = i;
        return categoryIds;
        
    }
    /**
     * Null or empty input gives null rather than an empty array. Otherwise there is one IO per
     * category, in the same order.
     */
    protected LODUserDataIO[] getUserDataIOs(int[] categoryIds) {
        if (categoryIds == null || categoryIds.length == 0)
            return null;
        LODUserDataIO[] ios = new LODUserDataIO[categoryIds.length];
        for (int i = 0; i < ios.length; i++) 
            ios[i] = getUserDataIO(categoryIds[i]);
        return ios;
    }
    
    /**
     * When includeUserData is false the category array stays null, so no user data IOs are
     * created.
     */
    public LogicalNode[] readLogicalNodes(int level, boolean includeUserData) throws LODNetworkException {
    	int[] categoryIds = null;
        if (includeUserData) 
            categoryIds = getAllUserDataCategories();
        return readLogicalNodes(level, categoryIds);
    }

    /**
     * Nodes are collected in a map keyed by node id. A node that the level > 1 join returns once
     * per qualifying link is therefore kept under a single key.
     */
    public LogicalNode[] readLogicalNodes(int level, int[] userDataCategories) throws LODNetworkException {
        DbConnection connection = null;
        LODUserDataIO[] udios = getUserDataIOs(userDataCategories);
        LogicalNode[] nodes = null;
        LongHashMap<LogicalNode> nodeMap = new LongHashMap<LogicalNode>(1024);
        LogicalNode node = null;
        PreparedStatement ps = null;
        ResultSet res = null;

        try {
            connection = dataSource

            .getConnection();
            Connection con = connection.getUnwrappedConnection();

            String nodesTableName = metadata.getNodeGeomMetadata().getTableName(true);
            String costColumnName = metadata.getNodeCostColumn();
            // ACTIVE is optional. When the column is absent, every node is read as active.
            boolean hasActiveColumn = columnExists(nodesTableName, "ACTIVE", con);
            String queryString = null;
            String activeColunmStr = "";
            if (hasActiveColumn)
            	activeColunmStr = ", n." + "ACTIVE";
            if (level <= 1) {
                queryString = "SELECT n."+ "NODE_ID" + ", n." + costColumnName + activeColunmStr + " FROM " + nodesTableName + " n";
                logger.debug("Query String: " + queryString, "NetworkIOImpl", "readLogicalNodes");

                ps = con.prepareStatement(queryString);
            }
            else {
                String linkTable = metadata.getLinkGeomMetadata().getTableName(true);
                StringBuilder sb = new StringBuilder();
                sb.append("SELECT n.").append("NODE_ID").append(", n.").append(costColumnName).append(activeColunmStr);
                sb.append(" FROM ").append(nodesTableName).append(" n, ").append(linkTable).append(" l ");
                sb.append(" WHERE l.").append("LINK_LEVEL").append(" >= ? ");
                sb.append(" AND ( n.").append("NODE_ID").append(" = ").append("l.").append("START_NODE_ID");
                sb.append(" OR n.").append("NODE_ID").append(" = ").append("l.").append("END_NODE_ID").append( " )");
                queryString = sb.toString();
                logger.debug("Query String: " + queryString + "[" + level + "]", "NetworkIOImpl", "getLogicalNodes");

                ps = con.prepareStatement(queryString);
                ps.setInt(1, level);
            }
            res = ps.executeQuery();

            while (res.next()) {
                int i = 0;
                long id = res.getLong(++i);
                double cost = res.getDouble(++i);
                boolean isActive = true;
                if (hasActiveColumn)
                	isActive = !"N".equalsIgnoreCase(res.getString(++i));
                // Nodes start without user data; readUserData attaches it once all rows are read.
                node = new LogicalNodeImpl(id, cost, isActive, 1, (CategorizedUserData) null);
                nodeMap.put(id, node);
            }
            
            // The result set, statement and uncached connection are released before user data is
            // read, so they are not held during readUserData. The finally block closes them again.
            closeResultSet(res);
            closeStatement(ps);
            if (!dataSource.isConnectionCached())
                closeConnection(connection);

            // The result array is sized from the key count, so it relies on the map holding one
            // value per key.
            long[] nodeIds = nodeMap.keys();
            this.readUserData(nodeMap, nodeIds, udios, "NODE");
    		
            nodes = new LogicalNode[nodeIds.length];

            int i = 0;
            Iterator<LogicalNode> nodeMapIterator = nodeMap.valuesIterator();
            while (nodeMapIterator.hasNext())
                nodes[i++] = nodeMapIterator.next();

        } catch (Exception e) {
            throw new LODNetworkException(e);
        } finally {
            closeResultSet(res);
            closeStatement(ps);
            if (!dataSource.isConnectionCached())
                closeConnection(connection);
        }

        return nodes;

    }

    public LogicalLink[] readLogicalLinks(int level, boolean includeUserData) throws LODNetworkException {
    	int[] categoryIds = null;
        if (includeUserData) 
            categoryIds = getAllUserDataCategories();
    	return readLogicalLinks(level, categoryIds);
    }

    /**
     * LINK_LEVEL, BIDIRECTED and ACTIVE are selected only when the column exists. Levels above 1
     * keep links with LINK_LEVEL >= level; no rows gives an empty array.
     */
    public LogicalLink[] readLogicalLinks(int level, int[] userDataCategories) throws LODNetworkException {
        DbConnection connection = null;
        LODUserDataIO[] udios = getUserDataIOs(userDataCategories);
        LogicalLink[] links = null;
        LongHashMap<LogicalLink> linkMap = new LongHashMap<LogicalLink>(1024);
        LogicalLink link = null;
        PreparedStatement ps = null;
        ResultSet res = null;

        try {
            connection = dataSource

            .getConnection();

            String linksTableName = metadata.getLinkGeomMetadata().getTableName(true);
            String costColumnName = metadata.getLinkCostColumn();
            boolean isLinkLevelColumnPresent = columnExists(linksTableName, "LINK_LEVEL", connection.getUnwrappedConnection());
            String levelColunnStr = "";
            if (isLinkLevelColumnPresent)
            	levelColunnStr = ", " + "LINK_LEVEL";

            boolean isBidirectedColumnPresent = columnExists(linksTableName, "BIDIRECTED", connection.getUnwrappedConnection());
            String bidirectedColunnStr = "";
            if (isBidirectedColumnPresent)
            	bidirectedColunnStr = ", " + "BIDIRECTED";
            
            boolean hasActiveColumn = columnExists(linksTableName, "ACTIVE", connection.getUnwrappedConnection());
            String activeColunmStr = "";
            if (hasActiveColumn)
            	activeColunmStr = ", " + "ACTIVE";
            
            String queryString = null;
            if (level <= 1) {
                queryString = "SELECT " + "LINK_ID" + ", " + "START_NODE_ID" + ", "
                    + "END_NODE_ID" + ", " + costColumnName + levelColunnStr + bidirectedColunnStr + activeColunmStr 
                    + " FROM " + linksTableName;
                logger.debug("Query String: " + queryString, "NetworkIOImpl", "readLogicalLinks");

                ps = connection.getUnwrappedConnection().prepareStatement(queryString);
            }
            else {
                queryString = "SELECT " + "LINK_ID" + ", " + "START_NODE_ID" + ", "
                    + "END_NODE_ID" + ", " + costColumnName + levelColunnStr + bidirectedColunnStr + activeColunmStr 
                    + " FROM " + linksTableName + " WHERE " + "LINK_LEVEL" + " >= ?";
                logger.debug("Query String: " + queryString, "NetworkIOImpl", "readLogicalLinks");

                ps = connection.getUnwrappedConnection().prepareStatement(queryString);
                ps.setInt(1,  level);
            }
            
            res = ps.executeQuery();

            while (res.next()) { 
                // The presence flags tell readSingleLinkRecord which optional columns follow the
                // cost column. They must match the order in which they are appended to the SELECT
                // list: level, then bidirected, then active.
                link = readSingleLinkRecord(res, isLinkLevelColumnPresent, isBidirectedColumnPresent, hasActiveColumn, false);
                linkMap.put(link.getId(), link);
            }

            // Released before user data is read, as in readLogicalNodes.
            closeResultSet(res);
            closeStatement(ps);
            if (!dataSource.isConnectionCached())
                closeConnection(connection);
            long[] linkIds = linkMap.keys();
            this.readUserData(linkMap, linkIds, udios, "LINK");

            links = new LogicalLink[linkIds.length];

            int i = 0;
            Iterator<LogicalLink> linkMapIterator = linkMap.valuesIterator();
            while (linkMapIterator.hasNext())
                links[i++] = linkMapIterator.next();

        } catch (Exception e) {
            throw new LODNetworkException(e);
        } finally {
            closeResultSet(res);
            closeStatement(ps);
            if (!dataSource.isConnectionCached())
                closeConnection(connection);
        }

        return links;
    }

    /**
     * The number of rows returned is only roughly num, because SAMPLE picks each row at random by
     * percentage. It can be more or fewer than num, including none.
     */
    public long[] readRandomNodeIds(int num) throws LODNetworkException {
        DbConnection connection = null;

        // Level 1 is passed so that every node is counted.
        final int totalNumberOfNodes = readNumberOfNodes(1);

        // Multiplying by 100.0 first keeps the arithmetic in double. For example, 5 of 1000 nodes
        // gives 0.5 percent, where integer division would give 0.
        double percentage = num * 100.0;

        percentage = percentage / totalNumberOfNodes;

        long[] nodeIds;
        ArrayList<Long> nodesList = null;
        PreparedStatement ps = null;
        ResultSet res = null;
        try {
            connection = dataSource

            .getConnection();

            String nodeGeomTableName = metadata.getNodeGeomMetadata().getTableName(true);
            String queryString = "SELECT " + "NODE_ID" + " FROM " + nodeGeomTableName + " SAMPLE(?)";
            logger.debug("Query String: " + queryString, "NetworkIOImpl", "readRandomNodeIds");
            ps = connection.getUnwrappedConnection().prepareStatement(queryString);

            ps.setDouble(1, percentage);

            res = ps.executeQuery();
            nodesList = new ArrayList<Long>();
            while (res.next())
                nodesList.add(res.getLong(1));

            nodeIds = new long[nodesList.size()];
            int i = 0;
            for (Long id : nodesList)
                nodeIds[i++] = id;
        } catch (Exception e) {
            throw new LODNetworkException(e);
        } finally {
            closeResultSet(res);
            closeStatement(ps);
            if (!dataSource.isConnectionCached())
                closeConnection(connection);
        }

        return nodeIds;
    }

    /**
     * Links are sampled at num / nodeCount percent. The expected size therefore scales with the
     * link-to-node ratio: num 10 with 1000 nodes and 3000 links gives 1 percent, about 30 links.
     */
    public long[] readRandomLinkIds(int num) throws LODNetworkException {
        DbConnection connection = null;

        // the sampling percentage is based on the node count
        final int totalNumberOfNodes = readNumberOfNodes(1);

        double percentage = num * 100.0;

        percentage = percentage / totalNumberOfNodes;

        long[] linkIds;
        ArrayList<Long> linkList = null;
        PreparedStatement ps = null;
        ResultSet res = null;
        try {
            connection = dataSource

            .getConnection();

            String linkGeomTableName = metadata.getLinkGeomMetadata().getTableName(true);
            String queryString = "SELECT " + "LINK_ID" + " FROM " + linkGeomTableName + " SAMPLE(?)";
            logger.debug("Query String: " + queryString, "NetworkIOImpl", "readRandomLinkIds");
            ps = connection.getUnwrappedConnection().prepareStatement(queryString);

            ps.setDouble(1, percentage);

            res = ps.executeQuery();
            linkList = new ArrayList<Long>();
            while (res.next())
                linkList.add(res.getLong(1));

            linkIds = new long[linkList.size()];
            int i = 0;
            for (Long id : linkList)
                linkIds[i++] = id;
        } catch (Exception e) {
            throw new LODNetworkException(e);
        } finally {
            closeResultSet(res);
            closeStatement(ps);
            if (!dataSource.isConnectionCached())
                closeConnection(connection);
        }

        return linkIds;
    }

    /**
     * An empty sample makes nodeIds[0] throw ArrayIndexOutOfBoundsException.
     */
    public long readRandomNodeId() throws LODNetworkException {
        long[] nodeIds = this.readRandomNodeIds(1);

        return nodeIds[0];
    }

/**
 * Reads nodes, links and partitions of one network, either from its node and link tables or from
 * stored partition blobs. Every database read closes its connection when it finishes, unless the
 * data source caches connections.
 */
  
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
      if (level < MIN_LINK_LEVEL) 
      {
        level = MIN_LINK_LEVEL;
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
    return part;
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

/**
 * Reads logical partitions, partition ids and user data for one network from its database tables.
 * The table and column names come from the network metadata.
 */

  /**
   * Builds one partition at a given link level from the node, link and partition tables. User data
   * is loaded after the connection is released. A category the partition already holds is skipped,
   * so calling this again does not read it twice.
   */
  private LogicalPartition readLogicalPartitionFromTable(int partitionId, int linkLevel, LODUserDataIO[] userDataIOs) 
    throws LODNetworkException {
    LogicalPartition partition = LODNetworkFactory.createLogicalPartition(
        metadata.getName(), partitionId, linkLevel);
    DbConnection conn = null;
    try {
      int maxLinkLevel = readMaximumLinkLevel();

      String nodeTableName = metadata.getNodeGeomMetadata().getTableName(true);
      String nodeCostColumn = metadata.getNodeCostColumn();
      String partitionTableName = metadata.getPartitionTableName(true);
      String linkTableName = metadata.getLinkGeomMetadata().getTableName(true);
      String nodeLevelTableName = metadata.getNodeLevelTableName(true);

      String separator = System.getProperty("line.separator");

      // A network with more than one link level needs the node level table, because the
      // multi-level queries outer-join it to get each node's level.
      if ((maxLinkLevel != 1) && 
          (nodeLevelTableName == null || nodeLevelTableName.trim().length() == 0 ||
          !tableExists(nodeLevelTableName))) {
        throw new LODNetworkException(
          "For multi-level network, node level "
            + separator + "table is required in order to read partitions from tables. "
            + separator + "To generate the node level table, call SDO_NET.GENERATE_NODE_LEVELS.");
      }

      // Get a connection
      conn = dataSource.getConnection();

      // A maximum link level of 1 or less counts as single-level. Those queries select a literal
      // level of 1 and do not touch the node level table.
      if (maxLinkLevel <= 1) {
        addInternalNodes(partition, nodeTableName, nodeCostColumn, 
          partitionTableName, nodeLevelTableName, linkLevel, true, conn.getUnwrappedConnection());
      } else {
        addInternalNodes(partition, nodeTableName, nodeCostColumn, 
          partitionTableName, nodeLevelTableName, linkLevel, false, conn.getUnwrappedConnection());
      }
      // With no internal nodes there is nothing to attach links to. The partition is returned
      // without links and without user data.
      if (partition.getNumberOfNodes() == 0) {
        logger.debug("return empty partition", "NetworkIOImpl", "readPartition");
        return partition;
      }
    		
      String linkCostColumn = metadata.getLinkCostColumn();
      boolean directed = metadata.isDirected();

      // Links must be read after the internal nodes. Whether a link end is internal or external is
      // decided by looking it up in the partition.
      if (maxLinkLevel <= 1) {
        addLinksAndExternalNodes(partition, linkTableName, 
          linkCostColumn, directed, nodeTableName, nodeCostColumn, 
          partitionTableName, nodeLevelTableName, linkLevel, true, conn.getUnwrappedConnection());
      } else {
        addLinksAndExternalNodes(partition, linkTableName, 
          linkCostColumn, directed, nodeTableName, nodeCostColumn, 
          partitionTableName, nodeLevelTableName, linkLevel, false, conn.getUnwrappedConnection());
      }
    } catch (Exception e) {
      throw new LODNetworkException(e);
    } finally {
      // A cached connection stays open for reuse. Only an uncached one is closed here.
      if (!dataSource.isConnectionCached()) {
        closeConnection(conn);
      }
    }
	if (userDataIOs != null) {
     for (int i = 0; i < userDataIOs.length; i++) {
       if (userDataIOs[i] != null && !partition.isUserDataCategoryLoaded(userDataIOs[i].getCategoryId())) {
         userDataIOs[i].readUserData(partition);
         partition.addUserDataCategory(userDataIOs[i].getCategoryId());
       }
     }
    }
    return partition;
  }

  private LogicalPartition[] readLogicalPartitionsFromTable(int linkLevel, LODUserDataIO[] userDataIOs, int[] featureIds) 
    throws LODNetworkException {
    // When no partition ids are stored, the whole network is read as the single partition 0.
    int[] partitionIds = readPartitionIds(linkLevel);
    if (partitionIds == null || partitionIds.length == 0) {
      partitionIds = new int[1];
      partitionIds[0] = 0;
    }

    LogicalPartition[] localTopos =
      new LogicalPartition[partitionIds.length];

    for (int i = 0; i < partitionIds.length; i++) {
      localTopos[i] = readLogicalPartitionFromTable(partitionIds[i], linkLevel, userDataIOs);
      readFeatureData(localTopos[i], featureIds, userDataIOs);
    }

    return localTopos;

  }
  	
  public void readUserData(LogicalPartition partition, int[] categories) throws LODNetworkException {
    LODUserDataIO[] userDataIOs = getUserDataIOs(categories);
    readUserData(partition, userDataIOs);
  }
  
  public void readUserData(LogicalPartition partition, LODUserDataIO[] userDataIOs) throws LODNetworkException {
    if (userDataIOs != null) {
      for (int i = 0; i < userDataIOs.length; i++) {
        if (userDataIOs[i] != null)
          userDataIOs[i].readUserData(partition);
      }
    }
  }

  /**
   * Adds the nodes that belong to the partition. Every row has the columns NODE_ID, cost, optional
   * ACTIVE and level, in that order, which the reading loop depends on.
   */
  private void addInternalNodes(LogicalPartition partition, 
    String nodeTableName, String nodeCostColumn, String partitionTableName, 
    String nodeLevelTableName, int linkLevel, boolean singleLevel, Connection conn) 
    throws LODNetworkException {
    // Link levels start at 1, so smaller values are treated as level 1.
    if (linkLevel <= 1) {
      linkLevel = 1;
    }

    int partitionId = partition.getPartitionId();

    PreparedStatement pstmt = null;
    ResultSet rset = null;

    String sql;
    String nodeCostName;
    // Without a cost column a NULL is selected in its place. getDouble then yields 0 for every
    // node.
    if (nodeCostColumn != null) {
      nodeCostName = ", n." + nodeCostColumn;
    } else {
      nodeCostName = ", null";
    }

    boolean activeColumnExists = columnExists(nodeTableName, "ACTIVE", conn);
    String activeColumnName;

    activeColumnName = "";
    if (activeColumnExists) {
      activeColumnName = ", n.ACTIVE";
    }

    try {
      if (singleLevel) {
        // Partition 0 means the whole node table, with no partition join.
        if (partitionId == 0) {
          sql =
            "SELECT n.NODE_ID "
              + nodeCostName + activeColumnName +", " + 1
              + " FROM " + nodeTableName + " n";
          pstmt = conn.prepareStatement(sql);
        } else {
          sql =
            "SELECT n.NODE_ID " + nodeCostName + activeColumnName
              + ", " + 1
              + " FROM " + nodeTableName + " n, " + partitionTableName + " p "
              + " WHERE p.PARTITION_ID = ? "
              + " AND n.NODE_ID = p.NODE_ID ";
          pstmt = conn.prepareStatement(sql);
          pstmt.setInt(1, partitionId);
        }
      } else { // multi-level
        if (nodeLevelTableName == null
          || nodeLevelTableName.trim().length() == 0) {
          throw new LODNetworkException(
            "For multi-level network, node level table is required in order to read partitions from tables. "
              + "To generate the node level table, call SDO_NET.GENERATE_NODE_LEVELS.");
        }
        if (partitionId == 0) {
          // At level 1 every node is kept, and the outer join leaves the level NULL for nodes
          // missing from the level table. Higher levels keep only nodes whose level is at least
          // the requested one.
          if (linkLevel <= 1) {
            sql =
              "SELECT n.NODE_ID " + nodeCostName + activeColumnName
                + ", l.LINK_LEVEL "
                + " FROM " + nodeTableName + " n "
                + " LEFT OUTER JOIN " + nodeLevelTableName + " l "
                + " ON n.NODE_ID = l.NODE_ID";
            pstmt = conn.prepareStatement(sql);
          } else {
            sql =
              "SELECT n.NODE_ID " + nodeCostName + activeColumnName
                + ", l.LINK_LEVEL "
                + " FROM " + nodeTableName + " n, " + nodeLevelTableName + " l"
                + " WHERE l.LINK_LEVEL >= ?"
                + " AND n.NODE_ID = l.NODE_ID ";
            pstmt = conn.prepareStatement(sql);
            pstmt.setInt(1, linkLevel);
          }
        } else {
          // The partition table is filtered by both partition id and link level, because a node
          // can appear in a different partition at each level.
          sql =
            "SELECT n.NODE_ID " + nodeCostName + activeColumnName + ", l.LINK_LEVEL "
              + " FROM (" + partitionTableName + " p INNER JOIN " + nodeTableName + " n  "
              + "        ON p.NODE_ID = n.NODE_ID "
              + "        AND p.PARTITION_ID = ? "
              + "        AND p.LINK_LEVEL = ? ) "
              + " LEFT OUTER JOIN " + nodeLevelTableName + " l "
              + " ON p.NODE_ID = l.NODE_ID ";
          pstmt = conn.prepareStatement(sql);
          pstmt.setInt(1, partitionId);
          pstmt.setInt(2, linkLevel);
        }
      }
      logger.debug("Query String 1: " + sql, "NetworkIOImpl", "addInternalNodes");
      // Rows are fetched from the database 100 at a time.
      pstmt.setFetchSize(100);
      rset = pstmt.executeQuery();

      long nodeId;
      double nodeCost;
      boolean isActive;
      int nodeLinkLevel;
      int pos;

      while (rset.next()) {
        // The column position advances only when ACTIVE was selected, so the level is read from
        // column 3 or column 4.
        pos = 0;
        nodeId = rset.getLong(++pos);
        nodeCost = rset.getDouble(++pos);

        isActive = true;
        if (activeColumnExists) {
          // Only an ACTIVE value of "N", in either case, marks a node inactive. Any other value,
          // including NULL, leaves it active.
          if ("N".equalsIgnoreCase(rset.getString(++pos))) {
            isActive = false;
          }
        }

        nodeLinkLevel = rset.getInt(++pos);
        // A NULL level from the outer join defaults to level 1.
        if (rset.wasNull()) {
          nodeLinkLevel = 1;
        }

        partition.addNode(new LogicalNetNodeImpl(nodeId, partitionId, 
          linkLevel, nodeCost, isActive, nodeLinkLevel, 0, 0, (CategorizedUserData) null), partitionId);
      }

    } catch (Exception e) {
      throw new LODNetworkException(e);
    } finally {
      closeResultSet(rset);
      closeStatement(pstmt);
    }
  }

  /**
   * Reads the links that touch the partition. For a real partition it also loads the nodes at
   * their far ends, which lie outside the partition. Links are added only after all their end
   * nodes are present.
   */
  private void addLinksAndExternalNodes(LogicalPartition partition, 
    String linkTableName, String linkCostColumn, boolean directed, 
    String nodeTableName, String nodeCostColumn, String partitionTableName, 
    String nodeLevelTableName, int linkLevel, boolean singleLevel, Connection conn) 
    throws LODNetworkException {
    int partitionId = partition.getPartitionId();

    ResultSet rset = null;
    ArrayList linkList = new ArrayList();
    ArrayList externalNodeIds = new ArrayList();
    LogicalNetLink netLink;

    PreparedStatement pstmt = null;
    try {
      boolean bidirectedColumnExists =
        columnExists(linkTableName, "BIDIRECTED", conn);

      boolean activeColumnExists =
        columnExists(linkTableName, "ACTIVE", conn);

      boolean linkLevelColumnExists =
        columnExists(linkTableName, "LINK_LEVEL", conn);
      pstmt = getLinkQueryStatement(conn, linkTableName, linkCostColumn, 
        bidirectedColumnExists, activeColumnExists, linkLevelColumnExists, partitionTableName, linkLevel, partitionId);

      pstmt.setFetchSize(100);
      rset = pstmt.executeQuery();

      LogicalLink link;
      LogicalNetNode node;

      while (rset.next()) {
        link = readSingleLinkRecord(rset, linkLevelColumnExists, bidirectedColumnExists, activeColumnExists, false);

        node = partition.getNode(link.getStartNodeId());
        // In partition 0 every wanted node is already loaded. A link with an unknown end is
        // dropped there, for example when the node was filtered out by level.
        if (node == null) {
          if (partitionId > 0) {
            // A node id is added once for each link that reaches it, so the list can repeat an id.
            externalNodeIds.add(Long.valueOf(link.getStartNodeId()));
          } else {
        	continue;
          }
        }

        node = partition.getNode(link.getEndNodeId());
        if (node == null) {
          if (partitionId > 0) {
            externalNodeIds.add(Long.valueOf(link.getEndNodeId()));
          } else {
        	continue;
          }
        }

        linkList.add(link);
      }
    } catch (Exception e) {
      throw new LODNetworkException(e);
    } finally {
      closeResultSet(rset);
      closeStatement(pstmt);
    }

    // The external node rows carry their own partition id. Each such node is added under that id,
    // not under this partition's id.
    try {
        if (externalNodeIds.size() > 0 && partitionId > 0) {
      long[] nodeIds = AnalysisUtility.arrayListToArray(externalNodeIds);

      boolean activeColumnExists =
        columnExists(nodeTableName, "ACTIVE", conn);

      // The ids are queried in chunks, one statement per chunk.
      long[][] nodeIdsArrays = QueryUtility.splitLongArray(nodeIds);
      for (int i = 0; i < nodeIdsArrays.length; i++) {
        pstmt =
          getExternalNodeQueryStatement(
            nodeTableName,
            nodeCostColumn,
            activeColumnExists,
            nodeIdsArrays[i],
            partitionTableName, 
            linkTableName,
            nodeLevelTableName,
            linkLevel, singleLevel, conn);
        pstmt.setFetchSize(100);
        rset = pstmt.executeQuery();

        long nodeId;
        double nodeCost;
        boolean isActive;
        int nodePartitionId;
        int nodeLevel;
        int pos;

        while (rset.next()) {
          pos = 0;
          nodeId = rset.getLong(++pos);
          nodeCost = rset.getDouble(++pos);
          isActive = true;
          if (activeColumnExists) {
            if ("N".equalsIgnoreCase(rset.getString(++pos))) {
              isActive = false;
            }
          }

          // The column order here is NODE_ID, cost, optional ACTIVE, PARTITION_ID, then level.
          nodePartitionId = rset.getInt(++pos);
          nodeLevel = rset.getInt(++pos);

          partition.addNode(new LogicalNetNodeImpl(nodeId, nodePartitionId, 
            linkLevel, nodeCost, isActive, nodeLevel, 0, 0, (CategorizedUserData) null), nodePartitionId);
        }
      }
        }
    } catch (Exception e) {
      throw new LODNetworkException(e);
    } finally {
      closeResultSet(rset);
      closeStatement(pstmt);
    }

    LogicalLink link = null;
    for (Object aLinkList : linkList) {
      link = (LogicalLink) aLinkList;
      // Links are converted against the partition only now, after the external nodes exist. A link
      // that yields null is left out.
      netLink = link.toLogicalNetLink(partition);
      if (netLink != null) {
        partition.addLink(netLink);
      }
    }

  }

  /**
   * Builds the query for external nodes. Its columns must follow the order read in
   * addLinksAndExternalNodes.
   */
  private PreparedStatement getExternalNodeQueryStatement(
    String nodeTableName, String nodeCostColumn, boolean activeColumnExists,
    long[] arrayNodeIds, String partitionTableName, String linkTableName,
    String nodeLevelTableName, int linkLevel, boolean singleLevel, Connection conn) 
    throws SQLException, LODNetworkException {
    if (linkLevel < MIN_LINK_LEVEL) {
      linkLevel = MIN_LINK_LEVEL;
    }

    String sql = null;
    PreparedStatement pstmt = null;

    String nodeCostName;
    if (nodeCostColumn == null || nodeCostColumn.trim().length() == 0) {
      nodeCostName = ", NULL";
    } else {
      nodeCostName = ", n." + nodeCostColumn;
    }

    String activeColumnName;

    activeColumnName = "";
    if (activeColumnExists) {
      activeColumnName = ", n.ACTIVE";
    }

    if (singleLevel) {
      pstmt =
        QueryUtility.prepareIDListStatement(conn,
        nodeTableName, "n",
          "n.NODE_ID "
            + nodeCostName
            + activeColumnName
            + ", p.PARTITION_ID, "+ 1,
          "n.NODE_ID", arrayNodeIds,
          partitionTableName + " p ",
          "AND n.NODE_ID = p.NODE_ID "
          + "AND p.LINK_LEVEL = " + linkLevel);
    } else {
      if (nodeLevelTableName == null
        || nodeLevelTableName.trim().length() == 0) {
        throw new LODNetworkException(
          "For multi-level network, node level table is required in order to read partitions from tables. "
            + "To generate the node level table, call SDO_NET.GENERATE_NODE_LEVELS.");
      }
      sql =
        "SELECT n.NODE_ID "
          + nodeCostName
          + activeColumnName
          + ", p.PARTITION_ID, l.LINK_LEVEL "
          + " FROM table(:varray) v, ( "
          + nodeTableName + " n INNER JOIN " + partitionTableName + " p "
          + "       ON n.NODE_ID = p.NODE_ID ) "
          + " LEFT OUTER JOIN " + nodeLevelTableName + " l "
          + " ON n.NODE_ID = l.NODE_ID "
          + " WHERE n.NODE_ID = v.column_value "
          + " AND p.LINK_LEVEL = ?";
      pstmt = conn.prepareStatement(sql);
      // The id chunk is bound to table(:varray) as an SDO_NUMBER_ARRAY. This needs the connection
      // to be an OracleConnection.
      pstmt.setArray(1, (
        (OracleConnection) conn).createOracleArray(
        "SDO_NUMBER_ARRAY",
        arrayNodeIds));
      pstmt.setInt(2, linkLevel);
      logger.debug("Query String 2: " + sql, "NetworkIOImpl", "getExternalNodeQueryStatement");
    }

    return pstmt;
  }

  /**
   * Builds the link query. Its columns are LINK_ID, START_NODE_ID, END_NODE_ID, cost, then the
   * optional LINK_LEVEL, BIDIRECTED and ACTIVE columns that exist. readSingleLinkRecord receives
   * the same flags so it reads the same layout.
   */
  private PreparedStatement getLinkQueryStatement(Connection conn, 
    String linkTableName, String linkCostColumn, boolean bidirectedColumnExists, 
    boolean activeColumnExists, boolean linkLevelColumnExists, String partitionTableName, 
    int linkLevel, int partitionId) throws SQLException {
    String sql = null;
    PreparedStatement pstmt = null;
    
    boolean partitioned = false;
    if (partitionId != 0) {
      partitioned = true;
    }

    String linkCostName;
    if (linkCostColumn == null || linkCostColumn.trim().length() == 0) {
      linkCostName = ", NULL";
    } else {
      linkCostName = ", l." + linkCostColumn;
    }


    String linkLevelName = "";
    if (linkLevelColumnExists) {
      linkLevelName = ", l.LINK_LEVEL";
    }

    String bidirectedColumnName = "";
    if (bidirectedColumnExists) {
      bidirectedColumnName = ", l.BIDIRECTED";
    }

    String activeColumnName = "";
    if (activeColumnExists) {
      activeColumnName = ", l.ACTIVE";
    }

    if (!partitioned) {
      if (linkLevel <= 1) {
        sql =
          "SELECT l.LINK_ID, l.START_NODE_ID, l.END_NODE_ID "
          + linkCostName + linkLevelName + bidirectedColumnName + activeColumnName
          + " FROM " + linkTableName + " l ";
        pstmt = conn.prepareStatement(sql);
      } else {
        sql =
          "SELECT l.LINK_ID, l.START_NODE_ID, l.END_NODE_ID "
          + linkCostName + linkLevelName + bidirectedColumnName + activeColumnName
          + " FROM " + linkTableName + " l "
          + " WHERE l.LINK_LEVEL >= ?";
        pstmt = conn.prepareStatement(sql);
        pstmt.setInt(1, linkLevel);
      }
    } else {
      if (linkLevel <= 1) {
        // UNIQUE is needed because a link with both ends in the partition matches two partition
        // rows.
        sql =
          "SELECT UNIQUE l.LINK_ID, l.START_NODE_ID, l.END_NODE_ID "
          + linkCostName + linkLevelName + bidirectedColumnName + activeColumnName
          + " FROM " + linkTableName + " l, " + partitionTableName + " p "
          + " WHERE p.PARTITION_ID = ? "
          + " AND (l.START_NODE_ID = p.NODE_ID OR l.END_NODE_ID = p.NODE_ID)"
          + " AND p.LINK_LEVEL = ?";
        pstmt = conn.prepareStatement(sql);
        pstmt.setInt(1, partitionId);
        pstmt.setInt(2, linkLevel);
      } else {
        // Only links at or above the requested level are kept. The bind order is partition id,
        // link level, then link level again.
        sql =
          "SELECT UNIQUE l.LINK_ID, l.START_NODE_ID, l.END_NODE_ID "
          + linkCostName + linkLevelName + bidirectedColumnName + activeColumnName
          + " FROM " + linkTableName + " l, " + partitionTableName + " p "
          + " WHERE p.PARTITION_ID = ? "
          + " AND l.LINK_LEVEL >= ? "
          + " AND (l.START_NODE_ID = p.NODE_ID OR l.END_NODE_ID = p.NODE_ID)"
          + " AND p.LINK_LEVEL = ?";
        pstmt = conn.prepareStatement(sql);
        pstmt.setInt(1, partitionId);
        pstmt.setInt(2, linkLevel);
        pstmt.setInt(3, linkLevel);
      }
    }

    logger.debug("Query String 1: " + sql + "[" + partitionId + ", " + linkLevel + "]", "NetworkIOImpl", "addLinksAndExternalNodes");

    return pstmt;
  }

  /**
   * userData[j] belongs to ids[j]. Ids with no holder in the map are skipped.
   */
  private void readUserData(LongHashMap<? extends UserDataHolder> idMap, long[] ids, 
    LODUserDataIO[] userDataIOs, String fieldPrefix) {
    UserData[] userData = null;

    if (userDataIOs != null && userDataIOs.length > 0) {
      for (int i = 0; i < userDataIOs.length; i++) {
        if (userDataIOs[i] != null) {
          int category = userDataIOs[i].getCategoryId();
          userData = userDataIOs[i].readUserData(fieldPrefix, ids);
          if (userData != null) {
            for (int j = 0; j < userData.length; j++) {
              UserDataHolder uDHolder = idMap.get(ids[j]);
              if (uDHolder != null) {
                uDHolder.setUserData(category, userData[j]);
              }
            }
          }
        }
      }
    }
  }
  	
  public int readPartitionId(long nodeId, int linkLevel) throws LODNetworkException {
    return readNodePartitionId(nodeId, linkLevel);
  }

  public int[] readPartitionIds(long[] nodeIds, int linkLevel) throws LODNetworkException {
    return readNodePartitionIds(nodeIds, linkLevel);
  }

  public int readNodePartitionId(long nodeId, int linkLevel) throws LODNetworkException {
    // Returns the single entry for the one node, which is -1 when it has no partition row at that
    // level.
    return readNodePartitionIds(new long[]{nodeId}, linkLevel)[0];
  }
  
  public int[] readNodePartitionIds(long[] nodeIds, int linkLevel) throws LODNetworkException {
    return readNodePartitionIdsNoCache(nodeIds, linkLevel);
  }
  
  /**
   * Returns null for null input. Every node is in partition 0 when the level has no partitions,
   * and a node with no partition row at the level gets -1.
   */
  protected int[] readNodePartitionIdsNoCache(long[] nodeIds, int linkLevel) throws LODNetworkException {
    if (nodeIds == null) return null;
    if (linkLevel < MIN_LINK_LEVEL) {
      linkLevel = MIN_LINK_LEVEL;
    }

    if (!isNetworkPartitioned(linkLevel)) {
      int[] retPartitionIds = new int[nodeIds.length];
      for (int i = 0; i < retPartitionIds.length; i++) {
        retPartitionIds[i] = 0;
      }
      return retPartitionIds;
    }

    DbConnection conn = null;
    String partitionTableName;
    LongHashMap<Integer> partitionIdMap = new LongHashMap<Integer>(nodeIds.length);
    PreparedStatement pstmt = null;
    ResultSet rset = null;
    try {
      conn = dataSource.getConnection();
      partitionTableName = metadata.getPartitionTableName(true);
      pstmt =
        QueryUtility.prepareIDListStatement(conn
          .getUnwrappedConnection(),
          partitionTableName, "p",
          "NODE_ID, PARTITION_ID", "p.NODE_ID", nodeIds, null,
          " AND LINK_LEVEL = ?");
      // The id list comes first in the statement, so the link level is parameter 2.
      pstmt.setInt(2, linkLevel);
      logger.debug(
        "Query linkLevel = " + linkLevel,
        "NetworkIOImpl",
              "readNodePartitionIds");

      rset = pstmt.executeQuery();

      while (rset.next()) {
        partitionIdMap.put(rset.getLong(1), rset.getInt(2));
      }
    } catch (Exception ex) {
      throw new LODNetworkException(ex);
    } finally {
      closeResultSet(rset);
      closeStatement(pstmt);
      if (!dataSource.isConnectionCached()) {
        closeConnection(conn);
      }
    }
    int[] retPartitionIds = new int[nodeIds.length];
    Integer id = null;
    for (int i = 0; i < nodeIds.length; i++) {
      id = partitionIdMap.get(nodeIds[i]);
      if (id != null) {
        retPartitionIds[i] = id;
      } else {
        retPartitionIds[i] = -1;
      }
    }

    return retPartitionIds;
  }

  public int[] readLinkPartitionIds(long linkId, int linkLevel) throws LODNetworkException {
    int[] partitionIds = readLinkPartitionIds(new long[] {linkId}, linkLevel);
    int[] retPartitionIds = new int[2];
    // Only the first two entries of the result for the one link are returned.
    System.arraycopy(partitionIds, 0, retPartitionIds, 0, 2);
    return retPartitionIds;
  }
 	
  /**
   * A level counts as partitioned when the partition table exists and has at least one row for
   * that level. ROWNUM = 1 stops at the first match.
   */
  public boolean isNetworkPartitioned(int linkLevel) throws LODNetworkException {
    if (linkLevel < MIN_LINK_LEVEL) {
      linkLevel = MIN_LINK_LEVEL;
    }

    DbConnection conn = null;
    String partitionTableName;
    PreparedStatement pstmt = null;
    ResultSet rset = null;

    String sql;	
    try {
      conn = dataSource.getConnection();
      partitionTableName = metadata.getPartitionTableName(true);
      // A network without a partition table is never partitioned. The connection is still closed
      // in the finally block.
      if (partitionTableName == null || partitionTableName.trim().length() == 0) {
        return false;
      } else {
        sql =
          "SELECT p.PARTITION_ID FROM "
            + partitionTableName + " p "
            + " WHERE p.LINK_LEVEL = ? AND ROWNUM = 1";
        logger.debug("Query String: " + sql + " [" + linkLevel + "]", "NetworkIOImpl", "isNetworkPartitioned");
        pstmt = conn.getUnwrappedConnection().prepareStatement(sql);
        pstmt.setInt(1, linkLevel);

        rset = pstmt.executeQuery();
        if (!rset.next()) {
          return false;
        } else {
          return true;
        }
      }
    } catch (Exception ex) {
      throw new LODNetworkException(ex);
	} finally {
      closeResultSet(rset);
      closeStatement(pstmt);
      if (!dataSource.isConnectionCached()) {
        closeConnection(conn);
      }
	}
  }

  public int[] readLinkPartitionIds(long[] linkIds, int linkLevel) throws LODNetworkException {
    return readLinkPartitionIdsNoCache(linkIds, linkLevel);
  }

/**
 * Reads partition, component, link and node data for one network from its tables. Every reader
 * takes a connection from dataSource and closes it afterwards only when the data source does not
 * cache connections.
 */

	/**
	 * Returns two partition ids per link: slot 2*i holds the start node's partition and slot 2*i+1
	 * holds the end node's partition for linkIds[i]. A null input gives null, and link levels
	 * below 1 are read as level 1.
	 */
	protected int[] readLinkPartitionIdsNoCache(
			long[]  linkIds,
			int     linkLevel
			) throws LODNetworkException
    {

        // if input linkId array is null
        if(linkIds==null)
            return null;

        // correct parameters if necessary
        if(linkLevel<MIN_LINK_LEVEL) linkLevel = MIN_LINK_LEVEL;        

        // check if the network is partitioned for the input link level
        if(!isNetworkPartitioned(linkLevel))
        {
            // On an unpartitioned level every end of every link is reported in partition 0, which
            // keeps the same two-slots-per-link layout.
            int[] retArray = new int[linkIds.length*2];
            for(int i=0; i<retArray.length; i++) retArray[i] = 0;
            return retArray;
        }

        // Both maps are keyed by link id. If a link matched more than one partition row, the row
        // read last wins.
        LongHashMap<Integer> startNodePartition = new LongHashMap<Integer>(linkIds.length);
        LongHashMap<Integer> endNodePartition = new LongHashMap<Integer>(linkIds.length);

        PreparedStatement pstmt = null;
		ResultSet rset = null;
		DbConnection dbConn = null;

		try {
			dbConn = dataSource.getConnection();

            String tableName1 = metadata.getPartitionTableName(true);
            String tableName2 = metadata.getLinkTableName(true);

            // Prepare and execute first query to get start node partitions
            String selectBefore = "l.LINK_ID, p.PARTITION_ID";
            String columnName   = "l.LINK_ID";
            String tableClause  = tableName1+" p ";
            String whereClause  = " AND l.START_NODE_ID = p.NODE_ID "+
                                  " AND p.LINK_LEVEL = ?";

            pstmt =  QueryUtility.prepareIDListStatement(dbConn.getUnwrappedConnection(), tableName2, "l", selectBefore, columnName, linkIds, tableClause, whereClause);
            // The link level is bound at index 2, so the statement built from the id list must
            // have exactly one placeholder ahead of the one in whereClause.
            pstmt.setInt(2,linkLevel);

			logger.debug("Query1 linkLevel = " + linkLevel,"NetworkIOImpl", "readLinkPartitionIds");

			rset = pstmt.executeQuery();
            while (rset.next())
                startNodePartition.put(rset.getLong(1), rset.getInt(2));

            // The first result set and statement are closed here because the variables are reused
            // below, and the finally block only closes whatever they hold last.
            closeResultSet(rset);
            closeStatement(pstmt);

            // Prepare and execute second query to get end node partitions
            selectBefore = "l.LINK_ID, p.PARTITION_ID";
            columnName   = "l.LINK_ID";
            tableClause  = tableName1+" p ";
            whereClause  = " AND l.END_NODE_ID = p.NODE_ID "+
                                  " AND p.LINK_LEVEL = ?";

            pstmt =  QueryUtility.prepareIDListStatement(dbConn.getUnwrappedConnection(), tableName2, "l", selectBefore, columnName, linkIds, tableClause, whereClause);
            pstmt.setInt(2,linkLevel);

			logger.debug("Query2 linkLevel = " + linkLevel,"NetworkIOImpl", "readLinkPartitionIds");

			rset = pstmt.executeQuery();
            while (rset.next())
                endNodePartition.put(rset.getLong(1), rset.getInt(2));

		} catch (Exception e) {
			throw new LODNetworkException(e);
		} finally {
			closeResultSet(rset);
            closeStatement(pstmt);
            if(!dataSource.isConnectionCached())
                closeConnection(dbConn);
		}

        // Create and populate the array of partition ids
        int[] linkPartitions = new int[linkIds.length*2];
        // Slots whose link or end node has no partition row get -1. For example, linkIds {7, 9}
        // where link 7 runs from partition 3 to partition 5 and link 9 has no rows gives {3, 5,
        // -1, -1}.
        Integer pid;
        for(int i=0; i<linkIds.length; i++)
        {
            pid = startNodePartition.get(linkIds[i]);
            if(pid != null)
                linkPartitions[2*i] = pid.intValue();
            else
                linkPartitions[2*i] = -1;

            pid = endNodePartition.get(linkIds[i]);
            if(pid != null)
                linkPartitions[2*i+1] = pid.intValue();
            else
                linkPartitions[2*i+1] = -1;
        }

        return linkPartitions;
    }

    @Override
    public LongHashMap<int[]> readAdjacentPartitionIdsForNodes(
            long[]  nodeIds,
            int     linkLevel
    ) throws LODNetworkException
    {
        // The nodes' own partitions are read first so that they can stand in for nodes that have
        // no neighbouring links.
        int[] nodePartitions = readNodePartitionIdsNoCache(nodeIds, linkLevel);
        return readAdjacentPartitionIdsForNodesNoCache(nodeIds, nodePartitions, linkLevel);
    }

    /**
     * nodePartitions is read in step with nodeIds and is used only when a node has no adjacent
     * partition. It must therefore cover every index of nodeIds whenever the level is partitioned.
     */
    protected LongHashMap<int[]> readAdjacentPartitionIdsForNodesNoCache(
            long[]  nodeIds,
            int[]   nodePartitions,
			int     linkLevel
			) throws LODNetworkException
    {

        // if input nodeId array is null
        if(nodeIds==null)
            return null;

        // correct parameters if necessary
        if(linkLevel<MIN_LINK_LEVEL) linkLevel = MIN_LINK_LEVEL;

        LongHashMap<int[]> partitions = new LongHashMap<int[]>(nodeIds.length);
        PreparedStatement pstmt = null;
        ResultSet rset = null;
		DbConnection dbConn = null;
        String sql = null;

        try {
            String partitionTable = metadata.getPartitionTableName(true);
            String linkTable      = metadata.getLinkGeomMetadata().getTableName(true);

            // check if the network is partitioned for the input link level
            if(!isNetworkPartitioned(linkLevel))
            {
                // On an unpartitioned level every node maps to the single partition {0}.
                int[] p;
                for(int i=0; i<nodeIds.length; i++)
                {
                    p = new int[1];
                    p[0] = 0;
                    partitions.put(nodeIds[i], p);
                }
                return partitions;
            }

            dbConn = dataSource.getConnection();
            int pid,i,j;
            List<Integer> plist = new ArrayList<Integer>();

            // create the query: get adjacent partitions for each node
            sql =  "SELECT UNIQUE p.PARTITION_ID FROM "+partitionTable+" p, "+linkTable+" l "+
                " WHERE ( ( l.END_NODE_ID = ? AND l.START_NODE_ID = p.NODE_ID ) "+
                "      OR ( l.START_NODE_ID = ? AND l.END_NODE_ID = p.NODE_ID ) ) "+
                "   AND p.LINK_LEVEL = ? ";
            pstmt = dbConn.getUnwrappedConnection().prepareStatement(sql);

            // get adjacent partitions for each node
            for(i=0; i<nodeIds.length; i++)
            {
                logger.debug("Query String: "+sql+"["+nodeIds[i]+", "+nodeIds[i]+", "+linkLevel+"]","NetworkIOImpl", "readPartitionIds");
                pstmt.setLong(1, nodeIds[i]);
                pstmt.setLong(2, nodeIds[i]);
                pstmt.setInt (3, linkLevel);

                rset = pstmt.executeQuery();

                // clear the list of partitions
                plist.clear();

                while(rset.next())
                {
                    pid = rset.getInt(1);
                    plist.add(pid);
                }

                // no adjacent partition found: use the node's own partition
                if(plist.size()==0)
                    plist.add(nodePartitions[i]);

                int[] p = new int[plist.size()];
                j = 0;
                for(Iterator<Integer> it=plist.iterator(); it.hasNext(); )
                    p[j++] = it.next();

                partitions.put(nodeIds[i], p);
            }

		} catch (Exception e) {
			throw new LODNetworkException(e);
		} finally {
			closeResultSet(rset);
            closeStatement(pstmt);
            if(!dataSource.isConnectionCached())
                closeConnection(dbConn);
		}

        return partitions;

    }

    @Override
    public LongHashMap<int[]> readAdjacentPartitionIdsForLinks(
            long[]  linkIds,
            int     linkLevel
    ) throws LODNetworkException
    {
        return readAdjacentPartitionIdsForLinksNoCache(linkIds, linkLevel);
    }

    /**
     * Maps each link id to the distinct partitions of its two end nodes. A link with both ends in
     * one partition gets one entry, and a link with no matching rows gets an empty array.
     */
    protected LongHashMap<int[]> readAdjacentPartitionIdsForLinksNoCache(
            long[]  linkIds,
			int     linkLevel
			) throws LODNetworkException
    {

        // if input linkId array is null
        if(linkIds==null)
            return null;

        // correct parameters if necessary
        if(linkLevel<MIN_LINK_LEVEL) linkLevel = MIN_LINK_LEVEL;

        LongHashMap<int[]> partitions = new LongHashMap<int[]>(linkIds.length);
        PreparedStatement pstmt = null;
        ResultSet rset = null;
		DbConnection dbConn = null;
        String sql = null;

        try {
            String partitionTable = metadata.getPartitionTableName(true);
            String linkTable      = metadata.getLinkGeomMetadata().getTableName(true);

            // check if network is partitioned
            if(partitionTable == null || partitionTable.trim().length()==0)
            {
                int[] p;
                for(int i=0; i<linkIds.length; i++)
                {
                    p = new int[1];
                    p[0] = 0;
                    partitions.put(linkIds[i], p);
                }
                return partitions;
            }

            dbConn = dataSource.getConnection();
            int pid,i,j;
            List<Integer> plist = new ArrayList<Integer>();
            // UNIQUE collapses the case where both end nodes fall in the same partition.
            sql =  "SELECT UNIQUE p.PARTITION_ID FROM "+partitionTable+" p, "+linkTable+" l "+
                " WHERE l.LINK_ID = ? \n"+
                "      AND ( l.START_NODE_ID = p.NODE_ID "+
                "           OR l.END_NODE_ID = p.NODE_ID ) \n"+
                "      AND p.LINK_LEVEL = ? ";

            pstmt = dbConn.getUnwrappedConnection().prepareStatement(sql);
            for(i=0; i<linkIds.length; i++)
            {
                logger.debug("Query String: "+sql+"["+linkIds[i]+", "+linkLevel+"]","NetworkIOImpl", "readPartitionIds");
                pstmt.setLong(1, linkIds[i]);
                pstmt.setInt (2, linkLevel);

                rset = pstmt.executeQuery();

                // clear the list of partitions
                plist.clear();

                while(rset.next())
                {
                    pid = rset.getInt(1);
                    plist.add(pid);
                }

                int[] p = new int[plist.size()];
                j = 0;
                for(Iterator<Integer> it=plist.iterator(); it.hasNext(); )
                    p[j++] = it.next();

                partitions.put(linkIds[i], p);
            }

		} catch (Exception e) {
			throw new LODNetworkException(e);
		} finally {
			closeResultSet(rset);
            closeStatement(pstmt);
            if(!dataSource.isConnectionCached())
                closeConnection(dbConn);
		}

        return partitions;

    }

    /**
     *  Retrieve distinct partition ids.
     *
     *  @param linkLevel - int
     *  @return Returns an array of int containing the ids of the partitions for the specified level
     *  @throws oracle.spatial.network.lod.LODNetworkException
     */
    @Override
    public int[] readPartitionIds(int linkLevel) throws LODNetworkException
	{
        // Returns null when the network has no partition table, and an empty array when the level
        // has no partitions.
        DbConnection dbConn = null;
		try {
            dbConn = dataSource.getConnection();
			return readPartitionIds(linkLevel,  dbConn.getUnwrappedConnection());
		} catch (DataSourceException e) {
			throw new LODNetworkException(e);
		} finally {
            if(!dataSource.isConnectionCached())
                closeConnection(dbConn);
		}
	}

    /**
     *  Retrieve the distinct partition ids of the network for the specified link level.
     *
     *  @param linkLevel - int
     *  @param conn - Connection
     *  @return Returns an array of int containing the ids of the partitions for the specified level
     *  @throws oracle.spatial.network.lod.LODNetworkException
     */
    private int[] readPartitionIds(int linkLevel,  Connection conn) throws LODNetworkException
	{
        if(linkLevel<MIN_LINK_LEVEL) linkLevel = MIN_LINK_LEVEL;

		ResultSet rset = null;
		List<Integer> keyList = new ArrayList<Integer>();
		String sql = null;
		PreparedStatement pstmt = null;
		try {
            String tableName = metadata.getPartitionTableName(true);

            // if partition table_name == null, the network is not partitioned
            if(tableName==null || tableName.trim().length() == 0 )
                return null;

			sql = "SELECT DISTINCT PARTITION_ID FROM "+tableName+
                  " WHERE LINK_LEVEL = ?";

			logger.debug("Query String: "+sql,"NetworkIOImpl", "readPartitionIds");

			pstmt = conn.prepareStatement(sql);
			pstmt.setInt(1, linkLevel);
			rset = pstmt.executeQuery();

			while (rset.next())
				keyList.add(rset.getInt(1));

            int[] ids = new int[keyList.size()];
            for(int i=0; i<keyList.size(); i++)
                ids[i] = keyList.get(i);
            return ids;
        }
		catch (Exception e) {
			throw new LODNetworkException(e);
		}
		finally
		{
			closeResultSet(rset);
            closeStatement(pstmt);
		}
    }

    /**
     *  Returns the number of connected components found in the network for the specified link level.
     *
     *  @param linkLevel - int
     *  @return int - returns the number of connected components, or -1 if there is no component table
     *  @throws LODNetworkException
     */
	@Override
	public int readNumberOfConnectedComponents(int linkLevel)
	throws LODNetworkException
	{
        // correct parameters if necessary
        if(linkLevel<MIN_LINK_LEVEL)
            linkLevel = MIN_LINK_LEVEL;

        // The count stays -1 only when there is no component table. An empty level yields 0 from
        // COUNT.
        int nComp = -1;

        PreparedStatement pstmt = null;
        ResultSet rset = null;
		DbConnection dbConn = null;
        String sql = null;
        try {
            String tableName = metadata.getComponentTableName(true);

            // if the table name for components is null, return -1
            if(tableName == null || tableName.trim().length()==0 )
                return -1;

            sql = "SELECT COUNT(UNIQUE COMPONENT_ID) FROM "+tableName+" WHERE LINK_LEVEL = ?";

            logger.debug("Query String: "+sql+"["+linkLevel+"]","NetworkIOImpl", "readNumberOfConnectedComponents");

            dbConn = dataSource.getConnection();
            pstmt = dbConn.getUnwrappedConnection().prepareStatement(sql);
            pstmt.setInt(1, linkLevel);
            rset = pstmt.executeQuery();
            if (rset.next())
                nComp = rset.getInt(1);
        }
		catch (Exception e) {
			throw new LODNetworkException(e);
		}
		finally {
			closeResultSet(rset);
            closeStatement(pstmt);
            if(!dataSource.isConnectionCached())
                closeConnection(dbConn);
        }

        return nComp;
    }

    /**
     *  Retrieve the ids of connected components found in the network for the specified link level.
     *
     *  @param linkLevel - int
     *  @return int[] - returns an array of integers containing the ids of connected components
     *  @throws LODNetworkException
     */
	@Override
	public int[] readComponentIds( int linkLevel)
	throws LODNetworkException
	{
        if(linkLevel<MIN_LINK_LEVEL) linkLevel = MIN_LINK_LEVEL;

		ResultSet rset = null;
		List<Integer> keyList = new ArrayList<Integer>();
		String sql = null;
		PreparedStatement pstmt = null;
        DbConnection dbConn = null;
		try {
            // Returns null without a component table and an empty array when the level has no
            // rows, so callers must tell these two cases apart.
            String tableName = metadata.getComponentTableName(true);

            // if the table name for components is null, return null
            if(tableName == null || tableName.trim().length()==0 )
                return null;

			sql = "SELECT DISTINCT COMPONENT_ID FROM "+tableName+" WHERE LINK_LEVEL = ?";
            
			logger.debug("Query String: "+sql,"NetworkIOImpl", "readComponentIds");
            
            dbConn = dataSource.getConnection();
			pstmt = dbConn.getUnwrappedConnection().prepareStatement(sql);
			pstmt.setInt(1, linkLevel);
			rset = pstmt.executeQuery();

			while (rset.next())
				keyList.add(Integer.valueOf(rset.getInt(1)));
        }
		catch (Exception e) {
			throw new LODNetworkException(e);
		}
		finally
		{
			closeResultSet(rset);
            closeStatement(pstmt);
            if(!dataSource.isConnectionCached())
                closeConnection(dbConn);
		}

        int[] ids = new int[keyList.size()];
        for(int i=0; i<keyList.size(); i++)
            ids[i] = keyList.get(i).intValue();

		return ids;
	}

    /**
     *	Returns the id of the connected component to which the node belongs.
     *
     *  @param nodeId - long
     *  @param linkLevel - int
     *  @return int - the id of the connected component to which the node belongs.
     *  @throws LODNetworkException
     */
    @Override
    public int readComponentId( long nodeId,  int linkLevel)
	throws LODNetworkException
	{
        if(linkLevel<MIN_LINK_LEVEL) linkLevel = MIN_LINK_LEVEL;

        int cid = -1;
		PreparedStatement pstmt = null;
        ResultSet rset = null;
        String sql = null;
        DbConnection dbConn = null;

        try {

            // get the node table and component table
            String nodeTable = metadata.getNodeGeomMetadata().getTableName(true);
            String compTable = metadata.getComponentTableName(true);

            // if the component table is null, return the default value
            if( compTable == null || compTable.trim().length()==0 )
                return 0;

            // join the node table with the component table
            sql = "SELECT c.COMPONENT_ID "+
                  "FROM "+nodeTable+" n, "+compTable+" c "+
                  " WHERE n.NODE_ID = ? "+
                  " AND n.NODE_ID = c.NODE_ID"+
                  " AND c.LINK_LEVEL = ?";


            logger.debug("Query String: "+sql+" ["+nodeId+", "+linkLevel+"]","NetworkIOImpl", "readComponentId");

            dbConn = dataSource.getConnection();
            pstmt = dbConn.getUnwrappedConnection().prepareStatement(sql);
            pstmt.setLong(1, nodeId);
            pstmt.setLong(2, linkLevel);
            rset = pstmt.executeQuery();
            if (rset.next())
                cid = rset.getInt(1);
            else
                throw new LODNetworkException("Node "+nodeId+" does not exist");

		} catch (Exception e) {
			throw new LODNetworkException(e);
		} finally {
            closeResultSet(rset);
            closeStatement(pstmt);
            if(!dataSource.isConnectionCached())
                closeConnection(dbConn);
		}

        return cid;
	}

    /**
     *  Reads logical link data from the network data tables.
     *  @param linkId - the ID of the link to read.
     *  @param allCategories - whether all link categories should be read
     *  @return - the corresponding logical link.
     *  @throws <code>LODNetworkException</code> if an error occurs
     */
	@Override
	public LogicalLink readLogicalLink(long linkId, boolean allCategories) throws LODNetworkException
    {
        // The element is null when no link row matches linkId.
        return readLogicalLinks(new long[]{linkId}, allCategories)[0];
    }

    /**
     *  Reads an array of logical link data from the network data tables.
     *
	 *  @param linkIds  - An array of link ids to return.
     *  @param allCategories - whether all link categories should be read
     *  @return Returns an array of LogicalLink instances
     *  @throws LODNetworkException
     */
	@Override
	public LogicalLink[] readLogicalLinks(long[] linkIds, boolean allCategories) throws LODNetworkException
    {
        int[] linkCategories = null;
        // When allCategories is false the categories stay null, and that null is what is passed on
        // to getUserDataIOs.
        if(allCategories)
            linkCategories = getAllUserDataCategories();
            
        return readLogicalLinks(linkIds, linkCategories);
    }
    
    /**
     *  Reads logical link data from the network data tables.
     *  @param linkId - the ID of the link to read.
	 *  @param linkCategories - The user data categories to read.
     *  @return Returns the corresponding LogicalLink instance
     *  @throws <code>LODNetworkException</code> if an error occurs
     */
	@Override
	public LogicalLink readLogicalLink(long linkId, int[] linkCategories) throws LODNetworkException
    {
        return readLogicalLinks(new long[]{linkId}, linkCategories)[0];
    }
    
	/**
     *  Reads an array of logical link data from the network data tables.
     *
	 *  @param linkIds  - An array of link ids to return.
	 *  @param linkCategories - The user data categories to read.
     *  @return Returns an array of LogicalLink instances
	 *  @throws LODNetworkException
	 */
	@Override
	public LogicalLink[] readLogicalLinks(long[] linkIds, int[] linkCategories) throws LODNetworkException
    {
        return readLogicalLinks(linkIds, getUserDataIOs(linkCategories));
    }

	public LogicalLink[] readLogicalLinks(long[] linkIds, LODUserDataIO[] userDataIOs) throws LODNetworkException
    {
        return readLogicalLinksNoCache(linkIds, userDataIOs);
    }

	protected LogicalLink[] readLogicalLinksNoCache(long[] linkIds, LODUserDataIO[] userDataIOs) throws LODNetworkException
    {
        return readLinks(linkIds, userDataIOs, false);
    }

    
    /**
     * The result is parallel to linkIds. A missing id gives a null slot, and an id listed twice
     * gives the same object in both slots. Null input gives null, and an empty input gives an
     * empty array.
     */
    private LogicalLink[] readLinks(long[] linkIds, LODUserDataIO[] userDataIOs, boolean readGeometry) throws LODNetworkException
    {
		if (linkIds == null)
			return null;

		if(linkIds.length == 0)
			return new LogicalLink[0];

		LongHashMap<LogicalLink> linkMap = new LongHashMap<LogicalLink>(linkIds.length);
		PreparedStatement pstmt = null;
		ResultSet rset = null;
		DbConnection dbConn = null;
		
		try {
			GeometryMetadata geomMD = metadata.getLinkGeomMetadata();
			String tableName = geomMD.getTableName(true);
			String columnName = geomMD.getColumnName();
			String costColumnName = metadata.getLinkCostColumn();

			dbConn = dataSource.getConnection();

            // if the link level column exists
            boolean bLevelColumn = columnExists(tableName, "LINK_LEVEL", dbConn.getUnwrappedConnection());
            String levelColumn = "";
            if(bLevelColumn)
                levelColumn = ", LINK_LEVEL";
                
			boolean bBidirectedColumn = columnExists(tableName, "BIDIRECTED", dbConn.getUnwrappedConnection());
            String biColumn = "";
            if(bBidirectedColumn)
                biColumn = ", BIDIRECTED";

			boolean bActiveColumn = columnExists(tableName, "ACTIVE", dbConn.getUnwrappedConnection());
            String activeColumn = "";
            if(bActiveColumn)
                activeColumn = ", ACTIVE";                

            // The column order must match the order in which readSingleLinkRecord reads them: id,
            // start, end, cost, then level, bidirected and active only when present, and geometry
            // last.
            String columns = "LINK_ID, START_NODE_ID, END_NODE_ID, "+costColumnName+levelColumn+biColumn+activeColumn;
            if(readGeometry)
                columns += ", "+columnName;

            pstmt =  QueryUtility.prepareIDListStatement(dbConn.getUnwrappedConnection(), tableName, "l", columns, "l.LINK_ID", linkIds, null, null);
            
			rset = pstmt.executeQuery();
			while (rset.next()) 
            {
                LogicalLink linkObj = readSingleLinkRecord(rset, bLevelColumn, bBidirectedColumn, bActiveColumn, readGeometry);
                linkMap.put(linkObj.getId(), linkObj);
			}
		} catch (Exception e) {
			throw new LODNetworkException(e);
		} finally {
			closeResultSet(rset);
            closeStatement(pstmt);
            if(!dataSource.isConnectionCached())
                closeConnection(dbConn);
		}

        // User data is attached only after the link query's connection has been released.
        readUserData(linkMap, linkIds, userDataIOs, "LINK");

        // create the array of links to return
		LogicalLink[] logicalLinks = new LogicalLink[linkIds.length];
        for(int i=0; i<linkIds.length; i++)
            logicalLinks[i] = linkMap.get(linkIds[i]);
        return logicalLinks;
	}
    
    /**
     * Node counterpart of readLinks with the same rules: the result is parallel to nodeIds, a
     * missing id gives a null slot, and null or empty input is handled the same way.
     */
    private LogicalNode[] readNodes(long[] nodeIds, LODUserDataIO[] userDataIOs, boolean readGeometry) throws LODNetworkException
    {
		if (nodeIds == null)
			return null;

		if(nodeIds.length == 0)
			return new LogicalNode[0];

		LongHashMap<LogicalNode> nodeMap = new LongHashMap<LogicalNode>(nodeIds.length);

		PreparedStatement pstmt = null;
		ResultSet rset = null;
		DbConnection dbConn = null;
		
		try {

			dbConn = dataSource.getConnection();

			GeometryMetadata geomMD = metadata.getNodeGeomMetadata();
			String tableName = geomMD.getTableName(true);
			String columnName = geomMD.getColumnName();
            String costColumnName = metadata.getNodeCostColumn();
                       
			boolean bActiveColumn = columnExists(tableName, "ACTIVE", dbConn.getUnwrappedConnection());
            String activeColumn = "";
            if(bActiveColumn)
                activeColumn = ", ACTIVE";                

            // The columns are read positionally through ind, so their order here must match the
            // reads in the loop below. The active flag and geometry are read only when they are
            // selected.
            String columns = "NODE_ID, "+costColumnName+activeColumn;
            if(readGeometry)
                columns += ", "+columnName;

            double cost;
            boolean active;
            int level;
            pstmt = QueryUtility.prepareIDListStatement(dbConn.getUnwrappedConnection(), tableName, "n", columns, "n.NODE_ID", nodeIds, null, null);
            rset = pstmt.executeQuery();
			while (rset.next()) 
            {
                int ind = 0;
                long nodeId = rset.getLong(++ind);
                cost = rset.getDouble(++ind);

                // get active flag. If there is no active column, by default the active field is true, as well as the level field
                active = true; level = 1;
				if(bActiveColumn)
                {
                    String sActive = rset.getString(++ind);
					// Only "N", in either case, marks a node inactive. Any other value, including
					// null, leaves it active.
					if ("N".equalsIgnoreCase(sActive))
						active = false;
                }
                
                LogicalNodeImpl nodeObj;
                if(readGeometry)
                {
                    JGeometry ngeom = null;
                    Object obj = rset.getObject(++ind);
                    // A null geometry value yields a SpatialNodeImpl whose geometry is null.
                    if(obj != null)
                        ngeom = JGeometry.loadJS(JDBCUtil.getOracleSTRUCT(obj));
                    nodeObj = new SpatialNodeImpl(nodeId, cost, active, level, ngeom, (CategorizedUserData)null);
                }
                else
                {
                    nodeObj = new LogicalNodeImpl(nodeId, cost, active, level, (CategorizedUserData)null);
                }
				nodeMap.put(nodeId, nodeObj);
			}
		} catch (Exception e) {
			throw new LODNetworkException(e);
		} finally {
			closeResultSet(rset);
			closeStatement(pstmt);
            if(!dataSource.isConnectionCached())
                closeConnection(dbConn);
		}

        readUserData(nodeMap, nodeIds, userDataIOs, "NODE");

        // create the array of nodes to return
		LogicalNode[] logicalNodes = new LogicalNode[nodeIds.length];
        for(int i=0; i<nodeIds.length; i++)
            logicalNodes[i] = nodeMap.get(nodeIds[i]);
        return logicalNodes;
	}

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

/**
 * Reads spatial network objects from the database: partition MBRs, node and link geometries,
 * spatial networks, links, nodes, paths and subpaths. Each query closes its connection afterwards
 * unless the data source caches connections.
 */
    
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
        if (linkLevel < MIN_LINK_LEVEL)
            linkLevel = MIN_LINK_LEVEL;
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
        if (linkLevel < MIN_LINK_LEVEL)
            linkLevel = MIN_LINK_LEVEL;
        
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
  public NetworkUpdate readNetworkUpdate(int linkLevel,
                                         long[] updatedNodeIds, long[] deletedNodeIds,
                                         long[] updatedLinkIds, long[] deletedLinkIds,
                                         int[] categoryIds)
      throws LODNetworkException {

    LODUserDataIO[] userDataIOs = getUserDataIOs(categoryIds);
    NetworkUpdate result = readNetworkUpdate(linkLevel,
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

  public NetworkUpdate readNetworkUpdate(int linkLevel,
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

    if(isNetworkPartitioned(linkLevel)) {
      return readNetworkUpdateForPartitionedNetwork(linkLevel, updatedNodeIds, deletedNodeIds,
                                                    updatedLinkIds, deletedLinkIds, userDataIOs);
    }
    else {
      return readNetworkUpdateForUnPartitionedNetwork(updatedNodeIds, deletedNodeIds,
                                                      updatedLinkIds, deletedLinkIds, userDataIOs);
    }
  }

  public NetworkUpdate readNetworkUpdateForPartitionedNetwork(int linkLevel,
                                                              long[] updatedNodeIds, long[] deletedNodeIds,
                                                              long[] updatedLinkIds, long[] deletedLinkIds,
                                                              LODUserDataIO[] userDataIOs)
      throws LODNetworkException {

    NetworkUpdate result = new NetworkUpdate();

    //updated nodes
    if(updatedNodeIds != null && updatedNodeIds.length > 0) {
      LogicalNode[] updatedNodes = readLogicalNodesNoCache(updatedNodeIds, userDataIOs);
      int[] partitions = readNodePartitionIdsNoCache(updatedNodeIds, linkLevel);
      LongHashMap<int[]> adjacentPartitionsMap = readAdjacentPartitionIdsForNodesNoCache(updatedNodeIds, partitions, linkLevel);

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
      LongHashMap<int[]> adjacentPartitionsMap = readAdjacentPartitionIdsForLinksNoCache(updatedLinkIds, linkLevel);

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
  public NetworkUpdate readNetworkUpdate(int linkLevel,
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

    return readNetworkUpdate(linkLevel,
                             updatedNodeIds, deletedNodeIds,
                             updatedLinkIds, deletedLinkIds,
                             categoryIds);
  }

  @Override
  public NetworkUpdate readNetworkUpdate(int linkLevel,
                                         Calendar timeStamp, int[] categoryIds)
      throws LODNetworkException {

    LODUserDataIO[] userDataIOs = getUserDataIOs(categoryIds);
    return readNetworkUpdate(linkLevel, timeStamp, userDataIOs);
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

/** Implementation of {@link NetworkIO} and {@link PairwisePathResultIO}.
 */
    
    /** Holds information for a perturbed node */
    private static class UpdatedNodeEntry {
    	/**
    	 * enclosingPartitionId takes the cursor's new_partition_id and assignedPartitionId its
    	 * synced_partition_id; both go unchanged to NetworkUpdate.updateNode.
    	 */
    	private long id;
    	private int enclosingPartitionId;
    	private int assignedPartitionId;
    	private UpdatedNodeEntry(long id, int enclosingPartitionId, int assignedPartitionId) {
    		this.id = id;
    		this.enclosingPartitionId = enclosingPartitionId;
    		this.assignedPartitionId = assignedPartitionId;
    	}
    }
    
    /** Holds information for a perturbed link */
    private static class UpdatedLinkEntry {
    	/**
    	 * enclosingPartitionId takes the link cursor's partition_id column.
    	 */
    	private long id;
    	private int enclosingPartitionId;
    	private UpdatedLinkEntry(long id, int enclosingPartitionId) {
    		this.id = id;
    		this.enclosingPartitionId = enclosingPartitionId;
    	}
    }
 
    /** Reads a {@link NetworkUpdate} that contains changes after a specified time for a user-specified level.
     * @param level  LOD link level
     * @param timestamp  start time of the requested changes
     * @param userDataIOs  Includes an object for writing or reading each user specified attributes
     * @return NetworkUpdates - never returns null. If there is no update, may return empty NetworkUpdate
     * @throws LODNetworkException  Throws if history metadata is null, db connection fails or 
     * database environment is not suitable.  
     */
    public NetworkUpdate readNetworkUpdate(int level, Calendar timestamp, LODUserDataIO[] userDataIOs) throws LODNetworkException {
        // sdo_net.db_sync_get_update returns the end time of the update set and two cursors:
        //  node cursor: node, level, new_partition_id, synced_partition_id, operation
        //  link cursor: link, level, partition_id, operation
        
        // Check whether history is activated or not
        if (metadata.getHistoryMetadata() == null) {
            throw new LODNetworkException("Cannot read network update without history metadata.");
        }
        
        CallableStatement st = null;
        // Only the instant is passed on; the calendar's time zone is not carried into the
        // Timestamp.
        Timestamp ts = new Timestamp(timestamp.getTimeInMillis());
        OracleResultSet nodeRs = null;
        OracleResultSet linkRs = null;
        String networkName = metadata.getName();
        ArrayList<UpdatedNodeEntry> itemNodes = new ArrayList<UpdatedNodeEntry>();
        ArrayList<UpdatedLinkEntry> itemLinks = new ArrayList<UpdatedLinkEntry>();
        
        NetworkUpdate ret = new NetworkUpdate();
        
        String sqlString = "{? = call sdo_net.db_sync_get_update(?, ?, ?, ?)}";
        DbConnection conn = null;
        try {
            conn = this.dataSource.getConnection();
            st = (OracleCallableStatement) conn.getUnwrappedConnection().prepareCall(sqlString);
            st.registerOutParameter(1, Types.TIMESTAMP);             // end timestamp ( OUT DATE)
            st.setString(2, networkName);
            st.setTimestamp(3, ts);                                              // timestamp
            st.registerOutParameter(4, OracleTypes.CURSOR);          // node       cursor
            st.registerOutParameter(5, OracleTypes.CURSOR);          // link       cursor
            st.execute();
            
            st.getTimestamp(1);
            
            nodeRs = (OracleResultSet) st.getObject(4);
            linkRs = (OracleResultSet) st.getObject(5);
            
            logger.debug("SQL String: " + sqlString + " [" + networkName + ", " + ts.toString() + "]", "NetworkIOImpl","readNetworkUpdate");

            // Collect node changes of the requested level
            while (nodeRs.next()) {                
                long nodeId = nodeRs.getLong(1);          // node
                // Read level
                int cLevel = nodeRs.getInt(2);
                // Rows of other levels are skipped, so the update holds only changes of the
                // requested level.
                if (cLevel != level) {
                    continue;
                }
                int newPartitionId = nodeRs.getInt(3);  // new_partition_id
                int syncedPartitionId = nodeRs.getInt(4); // synced_partition_id
                String operation = nodeRs.getString(5);         // operation
                // Deletions need no node data and are recorded straight away; adds and updates are
                // queued, and their full nodes are read after the cursors are closed.
                if (OPERATION_DELETE.equalsIgnoreCase(operation)) {
                    ret.deleteNode(nodeId, newPartitionId);
                } else { 
                    itemNodes.add(new UpdatedNodeEntry(nodeId, newPartitionId, syncedPartitionId));
                }
                
            }
            
            while ( linkRs.next() ) {
                int linkId = linkRs.getInt( 1 );
                int cLevel = linkRs.getInt(2);
                if (cLevel != level) {
                    continue;
                }
                int newPartitionId = linkRs.getInt( 3 );
                String operation = linkRs.getString( 4 );
                if ( OPERATION_DELETE.equalsIgnoreCase(operation) ) {
                    ret.deleteLink( linkId, newPartitionId );
                } else {
                    itemLinks.add(new UpdatedLinkEntry(linkId, newPartitionId));
                }
            }
            
        } catch (Exception e) {
            throw new LODNetworkException(e);
        } finally {
            closeResultSet(nodeRs);
            closeResultSet(linkRs);
            closeStatement(st);
            // A cached connection stays open for reuse; only an uncached one is closed here.
            if (!dataSource.isConnectionCached()) {
                closeConnection(conn);
            }
        }
        
        
        // The node and link reads below run only after the finally block has closed both cursors
        // and the statement.
        int size = 0;
        // Read added/updated NODEs from NodeTable
        size = itemNodes.size();
        if (size > 0) {
            long ids[] = new long[size];
            UpdatedNodeEntry[] items = new UpdatedNodeEntry[size];
            for (int i = 0 ; i < size ; i++) {
            	items[i] = itemNodes.get(i);
                ids[i] = items[i].id;
            }
            LogicalNode[] nodes = readLogicalNodesNoCache(ids, userDataIOs);
            // Pairing is by index: nodes[i] is taken as the node for ids[i], so readLogicalNodes
            // must return one node per id in request order.
            for (int i = 0 ; i < size ; i++) {
                ret.updateNode(nodes[i], items[i].enclosingPartitionId, items[i].assignedPartitionId);
            }
        }
        
        // Read selected/updated LINKs from LinkTable
        size = itemLinks.size();
        if (size > 0) {
        	long ids[] = new long[size];
            UpdatedLinkEntry[] items = new UpdatedLinkEntry[size];
            for (int i = 0 ; i < size ; i++) {
            	items[i] = itemLinks.get(i);
                ids[i] = items[i].id;
            }
            LogicalLink[] links = readLogicalLinksNoCache(ids, userDataIOs);
            // Same index pairing as for nodes: links[i] belongs to items[i].
            for (int i = 0 ; i < size ; i++ ) {
                ret.updateLink(links[i], items[i].enclosingPartitionId);
            }
        }
        
        return ret;
    }    	  

    /**
     * Maps the categories to user data IO objects and delegates.
     */
    @Override
    public NetworkUpdate[] readNetworkUpdates(Calendar timestamp, int[] userDataCategories) throws LODNetworkException {
        return readNetworkUpdates(timestamp, getUserDataIOs(userDataCategories));
    }

    /** Reads the network updates after a specified time for all link levels.
     * @param timestamp  start time of the requested changes
     * @param userDataIOs  Includes an object for writing or reading each user specified attributes
     * @return one NetworkUpdate per link level; an entry is null if the level has no update
     * @throws LODNetworkException  Throws if history metadata is null or db access fails
     */
    @SuppressWarnings("unchecked")
    public NetworkUpdate[] readNetworkUpdates(Calendar timestamp, LODUserDataIO[] userDataIOs) throws LODNetworkException {
        // Check whether history is activated or not
        if (metadata.getHistoryMetadata() == null) {
            throw new LODNetworkException("Cannot read network update without history metadata.");
        }
        
        CallableStatement st = null;
        Timestamp ts = new Timestamp(timestamp.getTimeInMillis());
        OracleResultSet linkRs = null;
        String networkName = metadata.getName();
        OracleResultSet nodeRs = null;
        // Read before the update call, it fixes the size of the per-level arrays: one slot per
        // link level.
        int numberOfLevels = readNumberOfLinkLevels();
        NetworkUpdate[] ret = new NetworkUpdate[numberOfLevels];
        ArrayList<UpdatedNodeEntry>[] itemNodes = new ArrayList[numberOfLevels];
        ArrayList<UpdatedLinkEntry>[] itemLinks = new ArrayList[numberOfLevels];
        LongHashSet nodeIds = new LongHashSet();
        LongHashSet linkIds = new LongHashSet();
        
        String sqlString = "{? = call sdo_net.db_sync_get_update(?, ?, ?, ?)}";
        DbConnection conn = null;
        try {
            conn = this.dataSource.getConnection();
            st = (OracleCallableStatement) conn.getUnwrappedConnection().prepareCall(sqlString);
            st.registerOutParameter(1, Types.TIMESTAMP);             // end timestamp ( OUT DATE)
            st.setString(2, networkName);
            st.setTimestamp(3, ts);                                              // timestamp
            st.registerOutParameter(4, OracleTypes.CURSOR);          // node       cursor
            st.registerOutParameter(5, OracleTypes.CURSOR);          // link       cursor
            st.execute();
            
            st.getTimestamp(1);
            
            nodeRs = (OracleResultSet) st.getObject(4);
            linkRs = (OracleResultSet) st.getObject(5);
            
            logger.debug("SQL String: " + sqlString + " [" + networkName + ", " + ts.toString() + "]", "NetworkIOImpl","readNetworkUpdates");

            while (nodeRs.next()) {
                long nodeId = nodeRs.getLong(1);
                // Levels are 1-based
                int cLevel = nodeRs.getInt(2);
                // Levels are used as 1-based indexes, so level 3 lands in ret[2]; a level below 1
                // or above readNumberOfLinkLevels() raises an index error that the catch wraps in
                // LODNetworkException. Levels with no rows keep a null entry.
                if (ret[cLevel - 1] == null) {
                    ret[cLevel - 1] = new NetworkUpdate();
                }
                int newPartitionId = nodeRs.getInt(3);
                int syncedPartitionId = nodeRs.getInt(4);
                String operation = nodeRs.getString(5);
                if (OPERATION_DELETE.equalsIgnoreCase(operation)) {
                    ret[cLevel - 1].deleteNode(nodeId, newPartitionId);
                } else {
                    // The set gathers ids across all levels, so each node is read once even when
                    // it changes on several levels or appears in several rows.
                    nodeIds.add(nodeId);
                    if (itemNodes[cLevel - 1] == null) {
                        itemNodes[cLevel - 1] = new ArrayList<UpdatedNodeEntry>();
                    }
                    itemNodes[cLevel - 1].add(new UpdatedNodeEntry(nodeId, newPartitionId, syncedPartitionId));
                }
            }
            
            while ( linkRs.next() ) {
                int linkId = linkRs.getInt( 1 );
                int cLevel = linkRs.getInt(2);
                if (ret[cLevel - 1] == null) {
                    ret[cLevel - 1] = new NetworkUpdate();
                }
                int newPartitionId = linkRs.getInt( 3 );
                String operation = linkRs.getString( 4 );
                if ( OPERATION_DELETE.equalsIgnoreCase(operation) ) {
                    ret[cLevel - 1].deleteLink( linkId, newPartitionId );
                } else {
                    linkIds.add(linkId);
                    if (itemLinks[cLevel - 1] == null) {
                        itemLinks[cLevel - 1] = new ArrayList<UpdatedLinkEntry>();
                    }
                    itemLinks[cLevel - 1].add(new UpdatedLinkEntry(linkId, newPartitionId));
                }
            }
        } catch (Exception e) {
            throw new LODNetworkException(e);
        } finally {
            closeResultSet(nodeRs);
            closeResultSet(linkRs);
            closeStatement(st);
            if (!dataSource.isConnectionCached()) {
                closeConnection(conn);
            }
        }
        
        // Read added/updated NODEs of all levels at once
        LogicalNode[] nodes = readLogicalNodesNoCache(nodeIds.toArray(), userDataIOs);
        // If no nodes come back, no level receives updateNode calls and each update holds only its
        // deletions.
        if (nodes != null && nodes.length > 0) {
            LongHashMap<LogicalNode> nodeMap = new LongHashMap<>();
            for (int i = 0 ; i < nodes.length ; i++) {
                nodeMap.put(nodes[i].getId(), nodes[i]);
            }
            // ret[i] is non-null wherever itemNodes[i] is, because the level's entry is created
            // before any of its rows is stored.
            for (int i = 0 ; i < numberOfLevels ; i++) {
                int size = 0;
                if (itemNodes[i] != null) {
                    size = itemNodes[i].size();
                }
                if (size > 0) {
                    for (int j = 0 ; j < size ; j++) {
                        UpdatedNodeEntry item = itemNodes[i].get(j);
                        // Entries are matched by id through the map, so the order returned by
                        // readLogicalNodes does not matter here.
                        ret[i].updateNode(nodeMap.get(item.id), item.enclosingPartitionId, item.assignedPartitionId);
                    }
                }
            }
        }
        
        // Read added/updated LINKs of all levels at once
        LogicalLink[] links = readLogicalLinksNoCache(linkIds.toArray(), userDataIOs);
        if (links != null && links.length > 0) {
            LongHashMap<LogicalLink> linkMap = new LongHashMap<>();
            for (int i = 0 ; i < links.length ; i++) {
                linkMap.put(links[i].getId(), links[i]);
            }
            for (int i = 0 ; i < numberOfLevels ; i++) {
                int size = 0;
                if (itemLinks[i] != null) {
                    size = itemLinks[i].size();
                }
                if (size > 0) {
                    for (int j = 0 ; j < size ; j++) {
                        UpdatedLinkEntry item = itemLinks[i].get(j);
                        // Links are matched by id the same way as nodes.
                        ret[i].updateLink(linkMap.get(item.id), item.enclosingPartitionId);
                    }
                }
            }
        }
        
        return ret;
    }
    
    /* Creates the path table */
    private void createPathTable( String tableName, String columnName ) throws LODNetworkException {
        // Creates the table through sdo_net.create_path_table; failures are logged before being
        // wrapped.
        DbConnection conn = null;
        CallableStatement st = null;
        try {
            conn = this.dataSource.getConnection();
            String sqlString1 = "{call sdo_net.create_path_table(?, ?)}";
            st = conn.getUnwrappedConnection().prepareCall( sqlString1 );
            st.setString(1, tableName);
            st.setString(2, columnName);
            st.execute();
        
        } catch ( Exception ee ) {
            logger.error(ee);
            throw new LODNetworkException(ee);
        } finally {
            closeStatement(st);
            if (!dataSource.isConnectionCached()) {
                closeConnection(conn);
            }
        }
    }
    
    private void createSubPathTable( String tableName, String columnName ) throws LODNetworkException {
        DbConnection conn = null;
        CallableStatement st = null;
        try {
            conn = this.dataSource.getConnection();
            String sqlString1 = "{call sdo_net.create_subpath_table(?, ?)}";
            st = conn.getUnwrappedConnection().prepareCall( sqlString1 );
            st.setString( 1, tableName );
            st.setString( 2, columnName );
            st.execute();
        } catch ( Exception e ) {
            throw new LODNetworkException( e );
        } finally {
            closeStatement(st);
            if ( !dataSource.isConnectionCached() ) {
                closeConnection(conn);
            }
        }
    }
    
    private void createPathLinkTable( String tableName) throws LODNetworkException {
        DbConnection conn = null;
        CallableStatement st = null;
        try {
            conn = this.dataSource.getConnection();
            String sqlString1 = "{call sdo_net.create_path_link_table(?)}";
            st = conn.getUnwrappedConnection().prepareCall( sqlString1 );
            st.setString( 1, tableName );
            st.execute();
        } catch ( Exception ee ) {
            logger.error(ee);
            throw new LODNetworkException(ee);
        } finally {
            closeStatement(st);
            if (!dataSource.isConnectionCached()) {
                closeConnection(conn);
            }
        }
    }
    
    
    
	@Override
	public void writePath( LogicalPath path, long pathId, String pathName, String pathType ) throws LODNetworkException {
	    boolean autoCommit = false;
		PreparedStatement insertStmt = null;
		PreparedStatement linkStmt = null;
		String pathTableName = null;
		String pathLinkTableName = null;
        String pathColumnName = null;
		
		GeometryMetadata gMetaData = this.metadata.getPathGeomMetadata();
		
		if ( gMetaData != null ) {
		    pathTableName = gMetaData.getTableName( true );
		    pathColumnName = gMetaData.getColumnName();
		}
		
		// Create path table if not exists
		if ( pathTableName == null || pathTableName.trim().length() == 0 ) {
		    // A blank name counts as missing, as does absent path geometry metadata.
		    throw new LODNetworkException("Path table missing in network metadata.");
		}
		// Tables are created before auto-commit is switched off, so the table DDL is not part of
		// the insert transaction below.
		if (!tableExists( pathTableName ) ) {
		    this.createPathTable( pathTableName, pathColumnName );
		}

        // Create path_link table if not exists
        pathLinkTableName = this.metadata.getPathLinkTableName( true );
        if ( pathLinkTableName == null || "".equals( pathLinkTableName ) ) {
            throw new LODNetworkException("Path link table missing in network metadata.");
        }        
        if (!tableExists( pathLinkTableName ) ) {
            this.createPathLinkTable( pathLinkTableName );
        }
		
        DbConnection conn = null;
		// Write to path table
		try {
		    conn = this.dataSource.getConnection();
            autoCommit = getAutoCommit(conn.getUnwrappedConnection());
            // Auto-commit is turned off so the path row and all its link rows go out as one
            // transaction; the prior mode is saved first so finally can restore it.
            conn.getUnwrappedConnection().setAutoCommit(false);
		    
            StringBuilder sb;
		    boolean geometry = path instanceof SpatialPath;
    		// A SpatialPath adds the geometry column named by the path geometry metadata as the
    		// eighth bind value.
    		if ( geometry ) {
    		    sb = new StringBuilder();
    		    sb.append("INSERT INTO " + pathTableName +           
                        " ( PATH_ID, PATH_NAME, PATH_TYPE, START_NODE_ID, END_NODE_ID, COST, SIMPLE, " );
    		    sb.append( pathColumnName );
    		    sb.append(") ");
    		    sb.append(" VALUES ( ?, ?, ?, ?, ?, ?, ?, ? )");
    		} else {
    		    sb = new StringBuilder();
                sb.append("INSERT INTO " + pathTableName +           
                        " ( PATH_ID, PATH_NAME, PATH_TYPE, START_NODE_ID, END_NODE_ID, COST, SIMPLE ) " );
                sb.append(" VALUES (?, ?, ?, ?, ?, ?, ? )");                
    		}
    		String insertSql =  sb.toString();
    		logger.debug("SQL String 1: " + insertSql, "NetworkIOImpl","writePath");
    		
    		insertStmt = conn.getUnwrappedConnection().prepareStatement( insertSql );
    		int index = 0;
    		insertStmt.setLong(++index, pathId);
    		insertStmt.setString(++index, pathName);
    		insertStmt.setString(++index, pathType); 
    		insertStmt.setLong( ++index, path.getStartNodeId() );
    		insertStmt.setLong( ++index, path.getEndNodeId() );
    		// Only the first cost is stored
    		insertStmt.setDouble( ++index, path.getCosts()[0]);
    		
    		// SIMPLE is stored as the character flag Y or N.
    		if ( path.isSimple() ) {
    		    insertStmt.setString( ++index, "Y");
    		} else {
    		    insertStmt.setString(++index, "N");
    		}
    		
    		if ( geometry ) {
    		    Struct struct = null;
    		    JGeometry jGeom = ((SpatialPath)path).getGeometry();
    		    // A path without geometry binds a null struct, so the row is still written with an
    		    // empty geometry column.
    		    if ( jGeom != null )
    		        struct = JGeometry.storeJS( jGeom, conn.getUnwrappedConnection() );
    		    insertStmt.setObject( ++index, struct);
    		}

    		insertStmt.execute();
    		// Closed early so its cursor is freed before the link statement is prepared; the close
    		// in finally then has nothing left to do.
    		closeStatement(insertStmt);
    		
    		// Write links
    		long[] linkIds = path.getLinkIds();
    		String linkSql =  "INSERT INTO " + pathLinkTableName +
    		        " ( PATH_ID, LINK_ID, SEQ_NO ) VALUES (?, ?, ?)";
    		linkStmt = conn.getUnwrappedConnection().prepareStatement( linkSql );
    		
    		// SEQ_NO is 1-based and follows the link order of the path. Rows are flushed every
    		// batchSize rows: with 25000 links and batchSize 10000, batches run after rows 10000
    		// and 20000, and the last 5000 go in the flush below.
    		for ( int i = 0; i < linkIds.length; i++ ) {
    		    linkStmt.setLong( 1, pathId );
    		    linkStmt.setLong( 2, linkIds[i] );
    		    linkStmt.setInt( 3, i+1 );
    		    linkStmt.addBatch();
    		    if ( ( i+1 ) % this.batchSize == 0 ) {
    		        linkStmt.executeBatch();
    		    }
    		}
    		// Flushes only a partial last batch; with exactly 20000 links both batches already
    		// ran, and an empty link list executes nothing.
    		if ( linkIds.length % this.batchSize != 0 ) {
    		    linkStmt.executeBatch();
    		}
		    
		} catch ( Exception e ) {
		    throw new LODNetworkException( e );
		} finally {
		    closeStatement( insertStmt );
		    closeStatement( linkStmt );
            if (conn != null) {
                // Restoring auto-commit to true commits the inserts made above, since JDBC commits
                // a pending transaction when the mode changes; if the saved mode was false, the
                // rows stay uncommitted and the caller's transaction owns them.
                setAutoCommit(conn.getUnwrappedConnection(), autoCommit);
            }
		    if ( !dataSource.isConnectionCached() ) {
		        closeConnection( conn );		        
		    }
		}
	}
    
    @Override
    public long writePath(LogicalPath path, String pathName, String pathType) throws LODNetworkException {
        // The id comes from getNextId and is returned so the caller can refer to the stored path,
        // for example as the reference path of a subpath.
        long id = this.getNextId();
        this.writePath( path, id, pathName, pathType );
        return id;
    }
    
    @Override
    public void writeSubPath(LogicalSubPath path, long subPathId, long pathId, String subPathName, String subPathType) throws LODNetworkException {
        
        boolean autoCommit = false;
        PreparedStatement insertStmt = null;
        String subPathTableName = null;
        String subPathColumnName = null;
        DbConnection conn = null;
        GeometryMetadata gMetaData = metadata.getSubPathGeomMetadata();          
        if (gMetaData != null) {
            subPathTableName = gMetaData.getTableName(true);
            subPathColumnName = gMetaData.getColumnName();
        } 
        // Missing subpath geometry metadata or a blank table name stops the write before any
        // connection is taken.
        if (subPathTableName == null || subPathTableName.trim().length() == 0) {
            throw new LODNetworkException("Subpath table missing in network metadata.");
        }
        if (!tableExists(subPathTableName)) {
            createSubPathTable( subPathTableName, subPathColumnName );
        }
        // Write to subpath table
        try {
            conn = dataSource.getConnection();
            autoCommit = getAutoCommit(conn.getUnwrappedConnection());
            conn.getUnwrappedConnection().setAutoCommit(false);
            
            String subpathTableName = metadata.getSubPathGeomMetadata().getTableName(true);
            StringBuilder sb;
            boolean geometry = path instanceof SpatialSubPath;
            if ( geometry ) {
                sb = new StringBuilder();
                sb.append("INSERT INTO ").append( subpathTableName );
                sb.append(" ( SUBPATH_ID, SUBPATH_NAME, SUBPATH_TYPE, REFERENCE_PATH_ID, ");
                sb.append(" START_LINK_INDEX, END_LINK_INDEX, START_PERCENTAGE, END_PERCENTAGE, COST, ");
                sb.append(subPathColumnName ).append(" ) ");
                sb.append(" VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )");
            } else {
                sb = new StringBuilder();
                sb.append("INSERT INTO ").append( subpathTableName );
                sb.append(" ( SUBPATH_ID, SUBPATH_NAME, SUBPATH_TYPE, REFERENCE_PATH_ID, ");
                sb.append(" START_LINK_INDEX, END_LINK_INDEX, START_PERCENTAGE, END_PERCENTAGE, COST ) ");
                sb.append(" VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ? )");
            }
            logger.debug("SQL String 1: " + sb, "NetworkIOImpl","writeSubPath");
            
            insertStmt = conn.getUnwrappedConnection().prepareStatement( sb.toString() );
            int index = 0;
            insertStmt.setLong(++index, subPathId);
            insertStmt.setString(++index, subPathName);
            insertStmt.setString(++index, subPathType);
            insertStmt.setLong( ++index, pathId );
            insertStmt.setInt( ++index, path.getStartLinkIndex() );
            insertStmt.setInt( ++index, path.getEndLinkIndex());
            insertStmt.setDouble( ++index, path.getStartPercentage());
            insertStmt.setDouble( ++index, path.getEndPercentage() );
            // Only the first cost is stored
            insertStmt.setDouble( ++index, path.getCosts()[0]);
            
            if ( geometry ) {
                Struct struct = null;
                JGeometry jGeom = ((SpatialSubPath)path).getGeometry();
                // Same rule as for paths: a null geometry binds a null struct.
                if ( jGeom != null )
                    struct = JGeometry.storeJS( jGeom, conn.getUnwrappedConnection() );
                insertStmt.setObject( ++index, struct);
            }

            insertStmt.execute();            
        } catch ( Exception e ) {
            throw new LODNetworkException( e );
        } finally {
            closeStatement( insertStmt );
            if (conn != null) {
                // Same restore as in writePath: switching back to true commits the pending insert.
                setAutoCommit(conn.getUnwrappedConnection(), autoCommit);
            }
            if ( !dataSource.isConnectionCached() ) {
                closeConnection( conn );                
            }
        }        
    }
    
    @Override
    public long writeSubPath(LogicalSubPath path, long pathId, String subPathName, String subPathType) throws LODNetworkException {
        // The subpath id is drawn from the same getNextId sequence as path ids.
        long subPathId = this.getNextId();
        writeSubPath( path, subPathId, pathId, subPathName, subPathType );
        return subPathId;
    }
    
    @Override
    public void deletePath(long pathId) throws LODNetworkException {
        // A single id goes through the list delete, so both share the same table order and
        // auto-commit handling.
        this.deletePaths( new long[]{pathId} );
    }    
    
    /**
     * Deletes in dependency order: subpaths referring to the paths through REFERENCE_PATH_ID, then
     * path link rows, then the path rows. A table whose name is blank or which does not exist is
     * skipped. All deletes share one connection with auto-commit off.
     */
    @Override
    public void deletePaths(long[] pathIds) throws LODNetworkException {
        PreparedStatement deleteStmt = null;
        String n=null, c=null;
        String pathTableName = null;
        DbConnection conn = null;
        
        boolean autoCommit = false;
        try {
            conn = this.dataSource.getConnection();
            Connection uns = conn.getUnwrappedConnection();
            String col = null;
            autoCommit = getAutoCommit(conn.getUnwrappedConnection());
            conn.getUnwrappedConnection().setAutoCommit(false);

            // Subpath table
            pathTableName = metadata.getSubPathTableName(true);
            if (pathTableName != null && pathTableName.trim().length() != 0) {
                // Existence is checked on the same unwrapped connection that runs the deletes.
                if (tableExists(pathTableName, uns )) {
                    col = "s.REFERENCE_PATH_ID";
                    deleteStmt = QueryUtility.prepareDeleteIDListStatement( uns, pathTableName, "s", col, pathIds, n, c );
                    deleteStmt.execute();
                    closeStatement(deleteStmt);
                }
            }
      
            // Path link table
            pathTableName = this.metadata.getPathLinkTableName( true );
            if ( pathTableName != null && pathTableName.trim().length() != 0 ) {
                if ( tableExists( pathTableName, uns ) ) {
                    col = "p.PATH_ID";
                    deleteStmt = QueryUtility.prepareDeleteIDListStatement( uns, pathTableName, "p", col, pathIds, n, c );
                    deleteStmt.execute();    
                    closeStatement(deleteStmt);
                }
            }

            // Path table
            pathTableName = this.metadata.getPathTableName( true );
            if (pathTableName != null && pathTableName.trim().length() != 0) {
                if (tableExists(pathTableName, uns )) {
                    col = "p.PATH_ID";
                    deleteStmt = QueryUtility.prepareDeleteIDListStatement( uns, pathTableName, "p", col, pathIds, n, c );
                    deleteStmt.execute();
                }
            }

        } catch (Exception ee) {
            throw new LODNetworkException(ee);
        } finally {
            // Only the last delete statement can still be open here; the earlier ones are closed
            // right after they run.
            closeStatement(deleteStmt);
            if (conn != null) {
                // Same restore as in writePath: switching back to true commits the pending
                // deletes.
                setAutoCommit(conn.getUnwrappedConnection(), autoCommit);
            }
            if (!dataSource.isConnectionCached()) {
                closeConnection(conn);
            }
        }
    }

/**
 * Stores each network buffer in five tables whose names share a prefix taken from a base table
 * name: radius, central nodes, central links, nodes and links. Missing tables are created on first
 * write. The class also deletes sub paths. Rows are sent in JDBC batches of batchSize.
 */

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
        subPathTableName, "s", "s.SUBPATH_ID", subPathIDs, null, null);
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
      double startPercentage = 0;
      double endPercentage = 0;
      NetworkBuffer.DoubleInterval[] cs = null;
      double startCost = 0;
      double endCost = 0;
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
          startPercentage = linkIntv.getStart();
          endPercentage = linkIntv.getEnd();

          // Likewise, only the first cost interval of each link interval is stored.
          cs = networkBuffer.getLinkIntervalCosts(linkId, linkIntv);
          startCost = cs[0].getStart();
          endCost = cs[0].getEnd();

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

          pStmt.setDouble(++argcnt, startPercentage);
          pStmt.setDouble(++argcnt, endPercentage);
          pStmt.setDouble(++argcnt, startCost);
          pStmt.setDouble(++argcnt, endCost);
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

/**
 * This is part of the NetworkIO implementation
 */
	
	/**
	 * A private member class used in readNetworkBufferLinks(long, String, NetworkBuffer, Connection)
	 * to represent an entry in the link records table
	 */
	private static class LinkIntervalCost {
		/**
		 * One row of the NBL$ table: a cost range over a percentage range of one link.
		 */
		long linkId;
		/**
		 * Long.MIN_VALUE when the row has no previous link.
		 */
		long prevLinkId;
		double startPercentage;
		double endPercentage;
		double startCost;
		double endCost;
		
		LinkIntervalCost(long linkId, long prevLinkId, double startPercentage, double endPercentage, double startCost, double endCost)
		{
			this.linkId = linkId;
			this.prevLinkId = prevLinkId;
			this.startPercentage = startPercentage;
			this.endPercentage = endPercentage;
			this.startCost = startCost;
			this.endCost = endCost;
		}
	}
	
	/**
	 * A private helper function to read a network buffer nodes from the NBN$ table. 
	 * @param bufferId input. The buffer ID to read
	 * @param tableName input. the table name.
	 * @param buffer in/out. The {@link NetworkBuffer} object to populate with the data
	 * @param conn input. The database connection object
	 * @throws LODNetworkException when there is an error reading
	 */
	private void readNetworkBufferNodes(long bufferId, String tableName, NetworkBuffer buffer, Connection conn) throws LODNetworkException
	{
		PreparedStatement pstmt = null;  
    	String query = null;
    	ResultSet rset = null;
    	LongHashMap nodeCosts = new LongHashMap();  // Map from node ID to the cost value (Double)
    	
		try {
	    	query = "select NODE_ID, COST from " + tableName + " where BUFFER_ID = ?";				    		    		    	
	    	pstmt = conn.prepareStatement(query);
	    	pstmt.setLong(1, bufferId);
	    	rset = pstmt.executeQuery();
			while(rset.next()) 
			{
				nodeCosts.put(rset.getLong(1), rset.getDouble(2));
			}
		}
		catch (Exception e) {
			logger.error(e);
			throw new LODNetworkException(e);
		}
		finally {
			closeResultSet(rset);
			closeStatement(pstmt);
		}
		// With no rows for the buffer, no logical nodes are read and the buffer is left unchanged.
		if (nodeCosts.size() == 0)
			return;
		
		// Read the nodes from the logical node table
		LogicalNode[] nodes = this.readLogicalNodes(nodeCosts.keys(), (LODUserDataIO[])null);
		for (int i = 0; i < nodes.length; i++)
		{
			LogicalNode node = nodes[i];
			// Each node gets a single cost, taken from its NBN$ row.
			double[] costs = new double[]{(Double)nodeCosts.get(node.getId())};
			buffer.addNode(node, costs);
		}
	}

	/**
	 * A private helper function to read a network buffer links  from the NBL$ table. 
	 * @param bufferId input. The buffer ID to read
	 * @param tableName input. the table name.
	 * @param buffer in/out. The {@link NetworkBuffer} object to populate with the data
	 * @param conn input. The database connection object
	 * @throws LODNetworkException when there is an error reading
	 */
	private void readNetworkBufferLinks(long bufferId, String tableName, NetworkBuffer buffer, Connection conn) throws LODNetworkException
	{
		PreparedStatement pstmt = null;
		String query = null;
		ResultSet rset = null;
		LinkIntervalCost[] linkCosts = null;  

		try {
			query = "select LINK_ID, PREV_LINK_ID, START_PERCENTAGE, END_PERCENTAGE,  START_COST, END_COST from " + tableName + " where BUFFER_ID = ?";				    		    		    	
			pstmt = conn.prepareStatement(query);
			pstmt.setLong(1, bufferId);
			rset = pstmt.executeQuery();
			ArrayList linksArray = new ArrayList();
			
			while(rset.next()) 
			{
				int col = 0;
				long linkId = rset.getLong(++col);
				long prevLinkId = rset.getLong(++col);
				// getLong returns 0 for SQL NULL, so wasNull is the only way to tell a missing
				// previous link. It is stored as Long.MIN_VALUE, a value the temporary ID counters
				// never return.
				if (rset.wasNull())
					prevLinkId = Long.MIN_VALUE;
				double startPercentage = rset.getDouble(++col);
				double endPercentage = rset.getDouble(++col);
				double startCost = rset.getDouble(++col);
				double endCost = rset.getDouble(++col);
				linksArray.add(new LinkIntervalCost(linkId, prevLinkId, startPercentage, endPercentage, startCost, endCost));
			}
			int size = linksArray.size();
			if (size > 0) {
			  linkCosts = new LinkIntervalCost[size];
			  for (int i = 0; i < size; i ++) {
			    linkCosts[i] = (LinkIntervalCost) linksArray.get(i);
			  }
			}
		}
		catch (Exception e) {
			logger.error(e);
			throw new LODNetworkException(e);
		}
		finally {
			closeResultSet(rset);
			closeStatement(pstmt);
		}
		// With no link rows, no links are read and the buffer is left unchanged.
		if (linkCosts == null || linkCosts.length == 0)
			return;
		
		// Read the links
		LongHashSet linkIds = new LongHashSet(linkCosts.length);
		for (int i = 0; i < linkCosts.length; i++)
			linkIds.add(linkCosts[i].linkId);
		LogicalLink[] links = this.readLogicalLinks(linkIds.toArray(), (LODUserDataIO[])null);
		LongHashMap linksMap = new LongHashMap(links.length);
		for (int i = 0; i < links.length; i++)
			linksMap.put(links[i].getId(), links[i]);
		
		// Add them to the buffer
		for (int i = 0; i < linkCosts.length; i++)
		{
			LinkIntervalCost lcost = linkCosts[i];
			// Every row is matched to its link by ID, so rows sharing a link reuse the same
			// object.
			LogicalLink link = (LogicalLink)linksMap.get(lcost.linkId);
			double[] forwardConstants = null; 
			double[] forwardSlopes = null;
			double[] backwardConstants = null;
			double[] backwardSlopes = null;
			double deltaCost = lcost.endCost - lcost.startCost;
			double deltaPercentage = lcost.endPercentage - lcost.startPercentage;
			// Zero-length intervals are never added to the buffer; this also keeps the division
			// below from dividing by zero.
			if (deltaPercentage != 0)
			{
				double slope = deltaCost / deltaPercentage;
				// Linear equation: y = c + mx ==> c = y - mx
				if (lcost.startPercentage <= lcost.endPercentage)
				{
					forwardSlopes = new double[1];
					forwardSlopes[0] = slope;
					forwardConstants = new double[1];
					// Example: start 0.2, end 0.8, start cost 5, end cost 11 gives slope 10 and
					// constant 5 - 0.2 * 10 = 3. That yields cost 11 at 0.8.
					forwardConstants[0] = lcost.startCost - lcost.startPercentage * forwardSlopes[0];
				}
				else
				{
					backwardSlopes = new double[1];
					backwardSlopes[0] = - slope;
					backwardConstants = new double[1];
					// Backward intervals (start above end) are stored against the reverse measure
					// 1 - percentage. The sign of the slope is flipped so cost still grows along
					// travel. Example: start 0.8, end 0.2, start cost 0, end cost 6 gives slope
					// -10 and backward slope 10. The constant is 0 - 0.2 * 10 = -2, so the cost is
					// 0 at 1 - 0.8 and 6 at 1 - 0.2.
					backwardConstants[0] = lcost.startCost - (1 - lcost.startPercentage) * backwardSlopes[0];
				}
				long[] prevLinkIds = new long[]{lcost.prevLinkId};
				NetworkBuffer.DoubleInterval[] intervals = new NetworkBuffer.DoubleInterval[]{new NetworkBuffer.DoubleInterval(lcost.startPercentage, lcost.endPercentage)};
				NetworkBuffer.LinkIntervals linkIntervals = new NetworkBuffer.LinkIntervals(link, prevLinkIds, intervals);
				buffer.addLinkIntervals(linkIntervals, forwardConstants, forwardSlopes, backwardConstants, backwardSlopes);
			}
		}
	}

	/*
	 * 
	 * Deleting network buffers
	 * 
	 */
	public void deleteNetworkBuffer(long bufferId) throws LODNetworkException
	{
		deleteNetworkBuffer(bufferId, this.metadata.getName());
	}
	
    /**
     * Delete a network buffer and its associated records
     * @param bufferId the buffer's (integer) ID
     * @param netName the network name the buffer table names are derived from
     * @throws LODNetworkException
     */
    public void deleteNetworkBuffer(long bufferId, String netName) throws LODNetworkException
    {
        // All five buffer table names share this trimmed base and differ only by suffix.
        String baseName = this.trimTail(netName, 21);
        String nbrName = baseName + "_NBR$";
        String nbcnName = baseName + "_NBCN$";
        String nbclName = baseName + "_NBCL$";
        String nbnName = baseName + "_NBN$";
        String nblName = baseName + "_NBL$";
        
        DbConnection conn = null;
        try
        {
            conn = this.dataSource.getConnection();
            Connection sqlConn = conn.getUnwrappedConnection();
            // With no NBR$ table there are no buffers, so there is nothing to delete.
            if (!tableExists(nbrName, sqlConn))  // No nbr$ table means no buffers
                return;
            // Detail tables are cleared first and the NBR$ record last. A failure partway still
            // leaves the buffer's record, so the delete can be repeated.
            deleteBuffer(bufferId, nbnName, sqlConn);
            deleteBuffer(bufferId, nblName, sqlConn);
            deleteBuffer(bufferId, nbcnName, sqlConn);
            deleteBuffer(bufferId, nbclName, sqlConn);
            deleteBuffer(bufferId, nbrName, sqlConn); 
        }
        catch(DataSourceException e)
        {
            throw new LODNetworkException(e);
        }
        finally
        {
            // A cached connection stays open for reuse; only uncached connections are closed here.
            if (!this.dataSource.isConnectionCached())
                closeConnection(conn);
        }
    }
    
    private void deleteBuffer(long bufferId, String nbrName, Connection sqlConn)throws LODNetworkException
    {
	    PreparedStatement pstmt = null;
	    try {
	    	String query = "delete from " + nbrName +  " where BUFFER_ID = ?";
	        pstmt = sqlConn.prepareStatement(query);
	        pstmt.setLong(1, bufferId);
	        pstmt.execute();
	    }
		catch(Exception e) {
			logger.error(e);
			throw new LODNetworkException(e);
		}
		finally {
			closeStatement(pstmt);
		}

    }
	/*
	 * 
	 * PartitionBLOB production
	 * 
	 */
	
	/*
	 * (non-Javadoc)
	 * @see oracle.spatial.network.lod.NetworkIO#generatePartitionBlobs(int, boolean, boolean)
	 */
	public void generatePartitionBlobs(int linkLevel, boolean includeCreatedTime, boolean enableLogging)
	throws LODNetworkException
	{
		generatePartitionBlobs(linkLevel, includeCreatedTime, enableLogging, false);
	}
	
	/* (non-Javadoc)
	 * @see oracle.spatial.network.lod.NetworkIO#generatePartitionBlob(int, int, boolean)
	 */
	public void generatePartitionBlob(int partitionId, int linkLevel, boolean includeCreatedTime) throws LODNetworkException {
		generatePartitionBlob(partitionId, linkLevel, includeCreatedTime, false); 
	}	

	private Calendar getLastUpdateTime(String tableName){
		Calendar updateTime_in_cal = Calendar.getInstance();
		
		//set 0 as default value , which means all the blobs should be updated first time.
		updateTime_in_cal.setTimeInMillis(0);
		return updateTime_in_cal;
		
	}
	
	
	/* (non-Javadoc)
	 * @see oracle.spatial.network.lod.NetworkIO#generatePartitionBlobs(boolean, boolean, boolean)
	 * generate PartitionBlob for all linkLevels
	 */
	public void generatePartitionBlobs(boolean includeCreatedTime, boolean enableLogging, boolean incrementFlag)
	throws LODNetworkException {
		DbConnection conn = null;
		// One-element array holding 0, passed to the reads below.
		int[] userDataCategories = new int[] { 0 };
		int maxLinkLevel = this.readMaximumLinkLevel();
		
		try {
			conn = this.dataSource.getConnection();
			
			if (incrementFlag) {
				// Please note that PartitionUpdate is managed in per link level.
				NetworkUpdate[] updates = readNetworkUpdates(
						getLastUpdateTime(metadata.getPartitionBlobTableName(true)), 
						userDataCategories);
				//logic partition and after update
				for (int curLinkLevel =1; curLinkLevel <= maxLinkLevel; curLinkLevel++) {
				    // Updates are indexed from 0 while link levels start at 1, so updates[0] holds
				    // link level 1.
				    NetworkUpdate curNetworkUpdate = updates[curLinkLevel-1];
				    int[] updatedPartitionIds = curNetworkUpdate.getUpdatedPartitionIds();
				    if ((updatedPartitionIds != null) && (updatedPartitionIds.length > 0)) {
				    	for(int ii =0; ii< updatedPartitionIds.length; ii ++){
				    		PartitionUpdate curPartitionUpdate = curNetworkUpdate.getPartitionUpdate(updatedPartitionIds[ii]);
				    		if(curPartitionUpdate != null){
		    					
				    			LogicalPartition lp = readLogicalPartition(updatedPartitionIds[ii],curLinkLevel, userDataCategories, null,true);
				    			// A partition with updates but no stored data starts as a new
				    			// empty partition, and the update is applied to it.
				    			if (lp == null) {
				    				lp = LODNetworkFactory.createLogicalPartition(metadata.getName(), updatedPartitionIds[ii], curLinkLevel);
		    				    }
				    		
				    			//Updating individual LP.
				    			lp.update(curPartitionUpdate);
				    			//updating BLOB.
				    			this.writePartitionBlobEntry(lp, curLinkLevel, includeCreatedTime, conn.getUnwrappedConnection());
				    			//commit per LP
				    			if (enableLogging) {
				    				this.commit();
			    				}
				    		}
				    	}
				    }
				}
			}
			else {
				for (int curLinkLevel =1; curLinkLevel <= maxLinkLevel; curLinkLevel++) {
					int[] pIds = readPartitionIds(curLinkLevel);
					// With no partition IDs, partition 0 stands for the entire network.
					if (pIds == null || pIds.length == 0) {					
						logger.info("0. Generating BLOB for partition " + 0 + " - the entire network");
						this.generatePartitionBlob(0, curLinkLevel, includeCreatedTime, false, 	conn.getUnwrappedConnection());
						// If the network has a single partition, there are no PARTITION$ records
					}
					else {
					
						for (int i = 0; i < pIds.length; i++){
							logger.info(i + ". Generating BLOB for " + "link level " + curLinkLevel + ", partition " + pIds[i]);
							this.generatePartitionBlob(pIds[i], curLinkLevel, includeCreatedTime, false, 	conn.getUnwrappedConnection());
							//commit per LP
							if (enableLogging) {
								this.commit();
							}
						}
					}
				}				
			}

		} catch (DataSourceException e) {
			throw new LODNetworkException(e);
		} finally {
			if (!this.dataSource.isConnectionCached())
				closeConnection(conn);
		}

	}

	
	/* (non-Javadoc)
	 * @see oracle.spatial.network.lod.NetworkIO#generatePartitionBlobs(int, boolean, boolean, boolean)
	 * generate PartitionBlob just for one LinkLevel
	 */
	public void generatePartitionBlobs(int linkLevel, boolean includeCreatedTime, boolean enableLogging, boolean incrementFlag)
	throws LODNetworkException
	{
		DbConnection conn = null;
		int[] userDataCategories = new int[] { 0 };
		
		try {
			
			conn = this.dataSource.getConnection();
			if (incrementFlag) {
				// Please note that PartitionUpdate is managed in per link level.
					
					NetworkUpdate curNetworkUpdate = readNetworkUpdate(linkLevel
							, getLastUpdateTime(metadata.getPartitionBlobTableName(true))
							, userDataCategories);

						
					//logic partition and after update
				    int[] updatedPartitionIds = curNetworkUpdate.getUpdatedPartitionIds();
				    if ((updatedPartitionIds != null) && (updatedPartitionIds.length > 0)) {
				    	for(int ii =0; ii< updatedPartitionIds.length; ii ++){
				    		PartitionUpdate curPartitionUpdate = curNetworkUpdate.getPartitionUpdate(updatedPartitionIds[ii]);
				    		if(curPartitionUpdate != null){
		    					
				    			LogicalPartition lp = readPartitionFromBlob(updatedPartitionIds[ii],linkLevel,true);
				    			if (lp == null) {
				    				lp = LODNetworkFactory.createLogicalPartition(metadata.getName(), updatedPartitionIds[ii], linkLevel);
		    				    }
				    		
				    			//Updating individual LP.
				    			lp.update(curPartitionUpdate);
				    			//updating BLOB.
				    			this.writePartitionBlobEntry(lp, linkLevel, includeCreatedTime, conn.getUnwrappedConnection());
				    			//commit per LP
				    			if (enableLogging) {
				    				this.commit(conn.getUnwrappedConnection());
			    				}
				    		}
				    	}
				    }
				
			} else {
				
				// read userdata IOs, once and reuse
				LODUserDataIO[] uIO = getUserDataIOs(userDataCategories);
				int[] partitionIds = this.readPartitionIds(linkLevel);

				if (partitionIds == null || partitionIds.length == 0) {
					logger.info("0. Generating BLOB for partition " + 0 + " - the entire network");
					LogicalPartition lp = this.readLogicalPartitionFromTable(0, linkLevel, uIO);
					if (lp == null) {
						// A partition that cannot be read ends the whole run. Partitions after it
						// are not written, and no error is raised.
						return;
					}
					this.writePartitionBlobEntry(lp, linkLevel, includeCreatedTime, conn.getUnwrappedConnection());
					
					// If the network has a single partition, there are no PARTITION$ records
				}
				else {
					for (int i = 0; i < partitionIds.length; i++) {
						logger.info(i + ". Generating BLOB for partition " + partitionIds[i]);
						LogicalPartition lp = this.readLogicalPartitionFromTable(partitionIds[i], linkLevel, uIO);
						if (lp == null) {
							// As above, a null partition returns at once, leaving the remaining
							// partition IDs unprocessed.
							return;
						}
						this.writePartitionBlobEntry(lp, linkLevel, includeCreatedTime, conn.getUnwrappedConnection());
						
						//commit per LP
						if (enableLogging) {
							this.commit(conn.getUnwrappedConnection());
						}
					}
				}
			}
		} catch (DataSourceException e) {
			throw new LODNetworkException(e);
		} finally {
			if (!this.dataSource.isConnectionCached())
				closeConnection(conn);
		}

	}
	
	
	/* (non-Javadoc)
	 * @see oracle.spatial.network.lod.NetworkIO#generatePartitionBlob(int, int, boolean, boolean)
	 */
	public void generatePartitionBlob(int partitionId, int linkLevel, boolean includeCreatedTime, boolean incrementFlag) throws LODNetworkException {
		DbConnection conn = null;
		try {
			conn = this.dataSource.getConnection();
			this.generatePartitionBlob(partitionId, linkLevel, includeCreatedTime, incrementFlag, conn.getUnwrappedConnection()); 
		} catch (DataSourceException e) {
			throw new LODNetworkException(e);
		} finally {
			if (!this.dataSource.isConnectionCached())
				closeConnection(conn);
		}
	}

	protected void generatePartitionBlob(int partitionId, int linkLevel, boolean includeCreatedTime, boolean incrementFlag, Connection sqlConn) throws LODNetworkException {
		LogicalPartition lp = null;
		int[] userDataCategories = new int[] { 0 };
		//If incremental is true, do the increment update, otherwise replace the entire PartitionBlob
		if (incrementFlag) {
			// Please note that PartitionUpdate is managed in per link level.
			
			NetworkUpdate curNetworkUpdate = readNetworkUpdate(linkLevel
					, getLastUpdateTime(metadata.getPartitionBlobTableName(true))
					, userDataCategories);
			PartitionUpdate curPartitionUpdate = curNetworkUpdate.getPartitionUpdate(partitionId);
			// A partition with no pending update is not rewritten; its stored BLOB stays as it is.
			if(curPartitionUpdate == null)
				return;
				
			lp = readPartitionFromBlob(partitionId, linkLevel, includeCreatedTime);
			if(lp == null)
				lp = LODNetworkFactory.createLogicalPartition(metadata.getName(), partitionId, linkLevel);
			//updating
			lp.update(curPartitionUpdate);
		}
		else {			
			LODUserDataIO[] uIO = getUserDataIOs(userDataCategories);
			lp = this.readLogicalPartitionFromTable(partitionId, linkLevel, uIO);
		}
		
		if (lp == null) {
			return;
		}
		this.writePartitionBlobEntry(lp, linkLevel, includeCreatedTime, sqlConn);
	}

	/**
	 * A private helper function, not a public API, to store the partition BLOB byte
	 * array in the partition BLOB$ table
	 * @param partition Input. A {@link LogicalPartition} to store
	 * @param linkLevel the link level to store
	 * @param includeCreatedTime Input. a boolean whether to include the created time in the 
	 *  partition BLOB.
	 * @param conn Input. A SQL connection object
	 * @throws LODNetworkException
	 */
	private void writePartitionBlobEntry(LogicalPartition partition, int linkLevel, 
			boolean includeCreatedTime, Connection conn) throws LODNetworkException
	{
		int partitionId = partition.getPartitionId();
		// Auto-commit is turned off so the BLOB contents and its info row succeed or roll back as
		// one transaction.
		boolean autoCommitOldValue = getAutoCommit(conn);
		setAutoCommit(conn, false);
		
		try {						
			OutputStream blobOutputStream = this.openPartitionBlobOutputStream(partitionId, linkLevel, conn);
			boolean bNeighborIndex = this.partitionBlobTranslator.partitionToBlob(
					partition, blobOutputStream, includeCreatedTime);
			
			//close outputStream --> this would terminate BLOB writing.
			try {
				// An IOException on close is only logged, so the info row below is still updated.
				blobOutputStream.close();
			}catch (IOException ie){
				logger.error(ie);			
			}


			// Write information about the number of nodes and links in the partition,
			// as collected from the partition written to the BLOB.
			this.updatePartitionBlobInfo(partitionId, linkLevel, partition.getNumberOfInternalNodes(),
					partition.getNumberOfExternalNodes(),
					partition.getNumberOfInternalLinks(),
					partition.getNumberOfBoundaryLinks(),
					partition.getNumberOfIncomingLinks(),
					partition.getNumberOfOutgoingLinks(),
					bNeighborIndex);
			
		} catch (Exception e) {
			rollback(conn);
			throw new LODNetworkException(e);
		}
		finally
		{
			// Restores the caller's auto-commit mode. Under JDBC, switching back to true commits
			// the BLOB write and the info update together. If it was false, the caller must
			// commit.
			setAutoCommit(conn, autoCommitOldValue);
		}
	}
	
	/**
	 * Save the connected components results in the CONNECTED_COMPONENTS$ table
	 * @param components an array of set of node IDs, each set of IDs represents a conneted component
	 * @param linkLevel the link level for these components.
	 * @throws LODNetworkException when there is an error saving the components
	 */
	public void saveConnectedComponents(OrderedLongSet[] components, int linkLevel) throws LODNetworkException
	{
		DbConnection conn = null;
		boolean autoCommitOldValue = false;
		PreparedStatement pstmt = null;
		try {
			conn = this.dataSource.getConnection();
			autoCommitOldValue = getAutoCommit(conn.getUnwrappedConnection());
			setAutoCommit(conn.getUnwrappedConnection(), false);
			
			String query = "INSERT INTO " + this.metadata.getComponentTableName(true) +
			        " ( NODE_ID, COMPONENT_ID, LINK_LEVEL ) VALUES (?, ?, ?)";		
			pstmt = conn.getUnwrappedConnection().prepareStatement(query);
			
			for (int i = 0; i < components.length; i++)
				this.insertNodesToComponent(components[i].toArray(), i + 1, linkLevel, pstmt);
		} catch (Exception e) {
			// conn is null when getConnection failed, so there is nothing to roll back or reset.
			if (conn != null)
				rollback(conn.getUnwrappedConnection());
			throw new LODNetworkException(e);
		}
		finally
		{
			closeStatement(pstmt);
			if (conn != null)
				setAutoCommit(conn.getUnwrappedConnection(), autoCommitOldValue);
			if (!this.dataSource.isConnectionCached())
				closeConnection(conn);
		}
	}
	
	// The statement is shared across components and closed by the caller
	private void insertNodesToComponent(long[] nodes, int componentId, int linkLevel, PreparedStatement pstmt) throws LODNetworkException
	{
		int batchRows = 0;
		try {
			for (int i = 0; i < nodes.length; i++)
			{
				batchRows ++;
				pstmt.setLong(1, nodes[i]);
				pstmt.setInt(2, componentId);
				pstmt.setInt(3, linkLevel);
				pstmt.addBatch();
				
				// Flushes every batchSize rows. Example: 25000 nodes give two batches of 10000 in
				// the loop and 5000 after it. No rows remain pending when the method returns, even
				// though the statement is shared across components.
				if (batchRows == this.batchSize) {		            
					pstmt.executeBatch();
					batchRows = 0;
				}
			}
			if (batchRows > 0) {		            
				pstmt.executeBatch();
			}
		} catch (Exception e) {
			throw new LODNetworkException(e);
		}
	}
	
	
	/**
	 * Inserts an empty BLOB row for a partition into the PARTITION_BLOB table.
	 * 
	 * @param partitionId
	 * @param linkLevel
	 * @param partitionBlobDestConnection
	 * @throws SQLException
	 */
	private void insertPartitionBlob(int partitionId, int linkLevel, Connection partitionBlobDestConnection) throws SQLException {
		Statement stmt = null;
		String insertString = null;
		
		try {
			//set atocommit false
			partitionBlobDestConnection.setAutoCommit(false);

			String partitionBlobTable = this.metadata.getPartitionBlobTableName(true);		
			
			insertString = "INSERT INTO " + partitionBlobTable + 
					" (LINK_LEVEL, PARTITION_ID, BLOB ) " +
					" VALUES ( " + linkLevel + ", " + partitionId + ", EMPTY_BLOB())";
			
			stmt = partitionBlobDestConnection.createStatement();

			stmt.execute(insertString);

		} finally {
			this.closeStatement(stmt);
		}
	}	
	
	/**
	 * Selects the partition BLOB for update from the PARTITION_BLOB table.
	 * 
	 * @param partitionId
	 * @param linkLevel
	 * @param partBlobConnection
	 * @return the BLOB, or null if there is no such row
	 * @throws SQLException
	 */
	private Blob readPartitionBlobForUpdate(int partitionId, int linkLevel, Connection partBlobConnection) throws SQLException {
		
		// Link levels below 1 are read as level 1.
		if (linkLevel < MIN_LINK_LEVEL) 
			linkLevel = MIN_LINK_LEVEL;
		

		Blob partitionBlob = null;
		PreparedStatement pstmt = null;
		ResultSet rset = null;
		String blobTable;
		String query;
		try{
			blobTable = this.metadata.getPartitionBlobTableName(true);
			// FOR UPDATE locks the row until the transaction ends, so auto-commit must be off
			// while the BLOB is written.
			query = "SELECT BLOB FROM " + blobTable + " WHERE PARTITION_ID = ?  AND LINK_LEVEL = ? FOR UPDATE";
			
			logger.debug("Query String: " + query + " [" + partitionId + "]", "NetworkIOImpl", "readPartitionBlobForUpdate");
			
			pstmt = partBlobConnection.prepareStatement(query);
			pstmt.setInt(1, partitionId);
			pstmt.setInt(2, linkLevel);

			
			rset = pstmt.executeQuery();
			// Leaves partitionBlob null when no row matches.
			if (rset.next()) {
				//get blobstream
				partitionBlob = rset.getBlob(1);
				
			}
		} finally {
			this.closeResultSet(rset);
			this.closeStatement(pstmt);
		}
		return partitionBlob;
	}
	
	/*
	 * Get the next ID from the database sequence.
	 * 
	 * @see oracle.spatial.network.lod.NetworkIO#getNextId()
	 */
	public long getNextId() throws LODNetworkException {
		DbConnection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rset = null;
		
		try {
			conn = this.dataSource.getConnection();
	    	StringBuilder queryBuf = new StringBuilder(); 
	    	queryBuf.append("SELECT mdsys.sdo_ndm_id_seq.nextval");	    	
	    	queryBuf.append(" FROM DUAL");	    	

	    	String query = queryBuf.toString();
			pstmt = conn.getUnwrappedConnection().prepareStatement(query);
			logger.debug("Query String: " + query, "NetworkIOImpl", "getNextId");
			rset = pstmt.executeQuery();
			
			// A sequence select from DUAL returns exactly one row, so the result of next() is not
			// checked.
			rset.next();

			long nextId = rset.getLong(1);
			
			return nextId;
		}		
		catch (Exception e) {
			throw new LODNetworkException(e);
		} finally {
			this.closeResultSet(rset);
			this.closeStatement(pstmt);
			if (!this.dataSource.isConnectionCached())
				closeConnection(conn);
		}
	}

	public long getNextTmpNodeId() {
		// Temporary IDs start at Long.MIN_VALUE + 1 and rise by one per call. They stay negative
		// and never equal Long.MIN_VALUE, which marks "no previous link".
		return tmpNodeId ++;
	}
	
	public long getNextTmpLinkId() {
		return tmpLinkId ++;
	}
	
	// No cache to clear
	public void clearCache() {
	}	

	/**
	 * @see oracle.spatial.network.lod.NetworkIO#readFeatureData(oracle.spatial.network.lod.LogicalPartition, int[], int[])
	 */
	public void readFeatureData(LogicalPartition partition, int[] layerIds, int[] userDataIds) throws LODNetworkException {
		LODUserDataIO[] uIO = this.getUserDataIOs(userDataIds);
		this.readFeatureData(partition, layerIds, uIO);
	}


	private void readFeatureData(LogicalPartition partition, int[] layerIds, LODUserDataIO[] uIO) throws LODNetworkException {
		// With null or no layer IDs, the partition's feature data is left untouched and nothing is
		// read.
		if (layerIds == null || layerIds.length == 0)
			return;
		
		long[] innerNodeIds = partition.getInternalNodeIds();
		long[] linkIds = partition.getLinkIds();

		FeatureData featureData = partition.getFeatureData();
		// Feature data is created only when missing and then attached to the partition.
		if (featureData == null) {
			featureData = new FeatureDataImpl();
			partition.setFeatureData(featureData);
		}

		for (int i = 0; i < layerIds.length; i++) {
			// read relevant features from the corresponding table
			LongHashMap fMap = this.readRelevantFeatures(layerIds[i], innerNodeIds, linkIds, uIO);
			// Every requested layer gets a layer object, which is empty when no feature matched.
			FeatureLayer layer = new FeatureLayerImpl();
			if (fMap != null && fMap.size() > 0)
			{
				Iterator iter = fMap.valuesIterator();
				while(iter.hasNext())
					layer.addFeature((Feature)iter.next());
			}
			featureData.setFeatureLayer(layerIds[i], layer);
		}
	}


	private LongHashMap<Feature> readRelevantFeatures(int layerId, long[] innerNodeIds, long[] linkIds, LODUserDataIO[] uIO) throws LODNetworkException {
		FeatureLayerMetadata layerMetadata = this.metadata.getFeatureMetadata().getFeatureLayerMetadata(layerId);
		// get relevant feature Ids
		long[] relIds = this.readRelevantFeatureIds(layerMetadata, innerNodeIds, linkIds);
		// read features
		Feature[] features = this.readFeatures(layerMetadata, relIds, uIO);
		// construct a map from feature Id to feature
		LongHashMap<Feature> fMap = new LongHashMap<Feature>(relIds.length);
		// features[i] corresponds to relIds[i]. Null entries are left out of the map, so the map
		// can hold fewer entries than relIds.
		for (int i = 0; i < relIds.length; i++) {
			if (features[i] == null)
				continue;
			fMap.put(relIds[i], features[i]);
		}
		return fMap;
	}	

/**
 * This class provides the interface for reading the network and feature
 * metadata, features, and link segments, and for writing the pairwise 
 * path results.  
 */
    
    /**
     * Reads the IDs of the features related to the given nodes and links.
     */
    private long[] readRelevantFeatureIds(FeatureLayerMetadata flm,
                                          long[] nodeIds,
                                          long[] linkIds) throws LODNetworkException {

        // Relation rows of element type 1 are matched against the node IDs, and all other types
        // against the link IDs. There is no DISTINCT, so a feature ID appears once per matching
        // row and may repeat in the result.
        String queryString = "SELECT FEATURE_ID " +
                             " FROM " + flm.getRelationTableName() +
                             "  WHERE " +
                             "    ( FEAT_ELEM_TYPE = " + FEAT_ELEM_TYPE_POINT_ON_NODE + " AND  " +
                             "      NET_ELEM_ID IN ( SELECT column_value FROM table(:varray1) ) ) " +
                             "    OR " +
                             "    ( FEAT_ELEM_TYPE != " + FEAT_ELEM_TYPE_POINT_ON_NODE + " AND " +
                             "      NET_ELEM_ID IN ( SELECT column_value FROM table(:varray2) ) ) ";        
        
        logger.debug("Query String: " + queryString,
                     "NetworkIOImpl",
                     "readRelevantFeatureIds");

        // The ID arrays are formatted only at logger level 0, so long arrays are not turned into
        // strings on every call.
        if (logger.getLevel() == 0) {
            logger.finest("Node ID Array: [" + QueryUtility.arrayToString(nodeIds) + "]");
            logger.finest("Link ID Array: [" + QueryUtility.arrayToString(linkIds) + "]");
        }

        PreparedStatement pstmt = null;
        ResultSet rs = null;
        DbConnection conn = null;

        try {
            
            conn = dataSource.getConnection();
            pstmt = conn.getUnwrappedConnection().prepareStatement(queryString);

            // Each ID list is bound as one SDO_NUMBER_ARRAY collection that the query reads
            // through table(), so the statement text stays the same whatever the number of IDs.
            Array nodeArray = ((OracleConnection) conn.getUnwrappedConnection()).createOracleArray("SDO_NUMBER_ARRAY", nodeIds);
            Array linkArray = ((OracleConnection) conn.getUnwrappedConnection()).createOracleArray("SDO_NUMBER_ARRAY", linkIds);

            // Binding is positional. Index 1 fills :varray1 with the node IDs and index 2 fills
            // :varray2 with the link IDs, so swapping them would match nodes against link rows.
            pstmt.setArray(1, nodeArray);
            pstmt.setArray(2, linkArray);

            rs = pstmt.executeQuery();

            ArrayList featureIdList = new ArrayList();

            while (rs.next()) {
                featureIdList.add(rs.getLong(1));
            }

            long[] featureIds = new long[featureIdList.size()];
            for (int i=0; i<featureIds.length; i++) {
                featureIds[i] = (Long)featureIdList.get(i);
            }

            return featureIds;
            
        } catch (Exception ex) {
            logger.error(ex);
            throw new LODNetworkException(ex);
        } finally {
            closeResultSet(rs);
            closeStatement(pstmt);
            // When the data source caches its connection, it stays open for later calls. Otherwise
            // each call closes the one it obtained.
            if (!dataSource.isConnectionCached()) {
                closeConnection(conn);
            }
        }
    }

    
    /**
     * Reads feature information from the database.
     *
     * @param featureLayerIndex  feature layer index
     * @param featureIds         feature IDs
     * @param ioIndices          user data IO indices
     *
     * @return Features
     */
    public Feature[] readFeatures(int featureLayerIndex,
                                  long[] featureIds,
                                  int[] ioIndices) throws LODNetworkException {

        LODUserDataIO[] userDataIOs = getUserDataIOs(ioIndices);
        
        return readFeatures(metadata.getFeatureMetadata().getFeatureLayerMetadata(featureLayerIndex),
                            featureIds,
                            userDataIOs);
    }
    
    /**
     * Reads the given features for the given feature layer.
     *
     * @param flm          feature layer metadata
     * @param featureIds   feature IDs
     * @param userDataIOs  user data IOs
     *
     * @return Features
     */
    private Feature[] readFeatures(FeatureLayerMetadata flm,
                                   long[] featureIds,
                                   LODUserDataIO[] userDataIOs) throws LODNetworkException {

        PreparedStatement pstmt = null;
        ResultSet rs = null;

        LongHashMap features = new LongHashMap();
        DbConnection conn = null;

        try {

            conn = dataSource.getConnection();
            
            // The ORDER BY clause is what the grouping loop below depends on. Removing it or
            // changing its keys would split features into several entries or scramble their
            // element order.
            pstmt = QueryUtility.prepareIDListStatement(
                conn.getUnwrappedConnection(),
                flm.getRelationTableName(),
                "r",
                "FEATURE_ID, FEAT_ELEM_TYPE, NET_ELEM_ID, START_PERCENTAGE, END_PERCENTAGE, SEQUENCE",
                "FEATURE_ID",
                featureIds,
                null,
                " ORDER BY FEATURE_ID, SEQUENCE");

            rs = pstmt.executeQuery();
            
            // Rows arrive ordered by FEATURE_ID then SEQUENCE, so all elements of one feature are
            // adjacent and in sequence order, and a feature is emitted when the ID changes. For
            // rows with IDs 7, 7, 9, the two 7 elements become feature 7 when the 9 row is read,
            // and feature 9 is emitted after the loop. -1 means no feature seen yet.
            long lastFeatureId = -1;
            ArrayList fes = new ArrayList();
            while (rs.next()) {
                int offset = 1;
                long featureId = rs.getLong(offset++);
                int feType = rs.getInt(offset++);
                // An unknown type code aborts the whole read, and the catch below wraps the
                // exception in a second LODNetworkException.
                FeatureElement.FeatureElementType type = FeatureLayerMetadata.numberToFeatureElementType(feType);
                long netId = rs.getLong(offset++);
                double startPercent = rs.getDouble(offset++);
                double endPercent = rs.getDouble(offset++);
                FeatureElementImpl fe = null;
                if (type == FeatureElement.FeatureElementType.POINT_ON_NODE)
                    fe = new FeatureElementImpl(netId);
                else if (type == FeatureElement.FeatureElementType.POINT_ON_LINK)
                    fe = new FeatureElementImpl(netId, startPercent);
                else if (type == FeatureElement.FeatureElementType.LINE)
                    fe = new FeatureElementImpl(netId, startPercent, endPercent);
                else
                    throw new LODNetworkException("Invalid feature element type " + feType);

                if (featureId != lastFeatureId) {
                    if (lastFeatureId != -1) {
                        FeatureElement[] fEs = (FeatureElement[]) fes.toArray(new FeatureElement[0]);
                        Feature feature = new FeatureImpl(lastFeatureId, fEs, null);
                        features.put(lastFeatureId, feature);
                    }
                    fes.clear();
                    fes.add(fe);
                    lastFeatureId = featureId;
                } else {
                    fes.add(fe);
                }
            }

            // Emits the last group. An empty query result leaves lastFeatureId at -1 and adds
            // nothing.
            if (lastFeatureId != -1) {
                FeatureElement[] fEs = (FeatureElement[]) fes.toArray(new FeatureElement[0]);
                Feature feature = new FeatureImpl(lastFeatureId, fEs, null);
                features.put(lastFeatureId, feature);
            }
            
        } catch (Exception ex) {
            logger.error(ex);
            throw new LODNetworkException(ex);
        } finally {
            closeResultSet(rs);
            closeStatement(pstmt);
            if (!dataSource.isConnectionCached()) {
                closeConnection(conn);
            }
        }

        if (userDataIOs != null && userDataIOs.length > 0) {
            // The inner arrays allocated here are replaced by whatever readUserData returns. Each
            // returned array is indexed like featureIds and must have at least featureIds.length
            // entries, since the loop below reads udArray[j][i] for every feature position.
            UserData[][] udArray = new UserData[userDataIOs.length][featureIds.length];
            for (int i=0; i<userDataIOs.length; i++) {
                udArray[i] = userDataIOs[i].readUserData(flm.getFeatureLayerName(), featureIds);
            }

            CategorizedUserData[] catUdArray = new CategorizedUserData[featureIds.length];
            for (int i=0; i<catUdArray.length; i++) {
                // Slot j of each categorized user data holds the data from userDataIOs[j], so
                // categories follow the order of the IO indices passed in.
                catUdArray[i] = new CategorizedUserDataImpl(userDataIOs.length);
                for (int j=0; j<userDataIOs.length; j++) {
                    catUdArray[i].setUserData(j, udArray[j][i]);
                }
            }

            for (int i = 0; i<featureIds.length; i++) {
                Feature feature = (Feature)features.get(featureIds[i]);
                // IDs with no relation rows have no Feature, so their user data is dropped. If an
                // ID repeats in featureIds, the same Feature receives the data of its last
                // position.
                if (feature != null) {
                    feature.setCategorizedUserData(catUdArray[i]);                    
                }
            }
        }
        
        // The result is parallel to featureIds: result[i] is the feature for featureIds[i], or
        // null when no relation row had that ID.
        Feature[] result = new Feature[featureIds.length];
        for (int i=0; i<featureIds.length; i++)
            result[i] = (Feature) features.get(featureIds[i]);
        return result;
    }

    /**
     * Computes the feature geometries.  Each feature geometry is constructed by concatenating
     * a set of node geometries and linestring geometries read from the user data.
     *
     * @param features            The feature array for which the geometries need to be computed
     * @param nodeUserDataIOIndex index of the node user data IO that contains the node geometry data
     * @param nodeGeomColumnIndex column number of the column in the node user data that stores the node geometry data
     * @param linkUserDataIOIndex index of the link user data IO that contains the linestring geometry data
     * @param linkGeomColumnIndex column number of the column in the link user data that stores the linestring geometry data
     * @param concatMLS           concatenation flag (not used)
     *
     * @return Feature geometries
     */
    public JGeometry[] computeFeatureGeometries(Feature[] features,
                                                int nodeUserDataIOIndex,
                                                int nodeGeomColumnIndex,
                                                int linkUserDataIOIndex,
                                                int linkGeomColumnIndex,
                                                boolean concatMLS) throws LODNetworkException {

        LODUserDataIO nodeUserDataIO = null;
        LODUserDataIO linkUserDataIO = null;
        // With both indices negative there is nothing to read, and null is returned instead of an
        // array. With only one negative, that kind's IO stays null and readGeomUserData leaves its
        // map values null.
        if (nodeUserDataIOIndex < 0) {
            if (linkUserDataIOIndex < 0) {
                return null;
            }
            linkUserDataIO = this.getUserDataIO(linkUserDataIOIndex);
        } else {
            nodeUserDataIO = this.getUserDataIO(nodeUserDataIOIndex);
            if (linkUserDataIOIndex >= 0) {
                linkUserDataIO = this.getUserDataIO(linkUserDataIOIndex);
            }
        }        

        LongHashMap nodeGeoms = new LongHashMap(); // node geometries
        LongHashMap linkGeoms = new LongHashMap(); // link geometries

        // Collect unique node and link IDs
        for (int i = 0; i < features.length; i++) {
            // Every entry of features must be non-null, though readFeatures leaves null slots for
            // IDs it did not find.
            FeatureElement[] elements = features[i].getElements();
            for (int j = 0; j < elements.length; j++) {
                FeatureElement element = elements[j];
                // Every element that is not POINT_ON_NODE is taken as a link element. The map keys
                // act as a set, so each node or link geometry is fetched once even when features
                // share it.
                if (element.getType() == FeatureElement.FeatureElementType.POINT_ON_NODE) {
                    nodeGeoms.put(element.getNodeId(), null);
                } else {
                    linkGeoms.put(element.getLinkId(), null);
                }
            }
        }

        // Read geometries from user data
        readGeomUserData("NODE", nodeGeoms, nodeUserDataIO, nodeGeomColumnIndex);
        readGeomUserData("LINK", linkGeoms, linkUserDataIO, linkGeomColumnIndex);

        JGeometry[] result = new JGeometry[features.length];

        // Construct final feature geometries
        for (int i = 0; i < features.length; i++) {
            FeatureElement[] elements = features[i].getElements();
            JGeometry geom2 = null;

            for (int j = 0; j < elements.length; j++) {
                FeatureElement element = elements[j];
                // Reset per element, so an element whose geometry is missing contributes nothing
                // instead of repeating the previous element's geometry.
                geom2 = null;
                FeatureElement.FeatureElementType type = element.getType();
                if (type  == FeatureElement.FeatureElementType.POINT_ON_NODE) {
                    geom2 = (JGeometry) nodeGeoms.get(element.getNodeId());
                } else {
                    JGeometry linkGeom = (JGeometry) linkGeoms.get(element.getLinkId());

                    if (type == FeatureElement.FeatureElementType.POINT_ON_LINK) {
                        double[] coords = JGeometryUtility.getPointOnLineString(linkGeom, element.getStartPercentage());
                        // A 2-D link yields a 2-D point from the first two ordinates. Any other
                        // dimension count yields a 3-D point from the first three.
                        if (linkGeom.getDimensions() == 2)
                            geom2 = new JGeometry(coords[0], coords[1], linkGeom.getSRID());
                        else
                            geom2 = new JGeometry(coords[0], coords[1], coords[2], linkGeom.getSRID());
                    } else {
                        geom2 = JGeometryUtility.clipGeometry(linkGeom, element.getStartPercentage(), element.getEndPercentage());
                    }
                }

                // Pieces are joined in element order, which readFeatures takes from SEQUENCE,
                // passing geometryTolerance (1e-6 by default). A feature where no element has a
                // geometry keeps a null entry.
                if (geom2 != null) {
                    if (result[i] == null)
                        result[i] = geom2;
                    else
                        result[i] = JGeometryUtility.concatenateGeometry(result[i], geom2, geometryTolerance);
                }
            }
        }

        return result;
    }

    /**
     * Reads geometries from user data.
     */
    private static void readGeomUserData(String userDataName,
                                         LongHashMap<JGeometry> geoms,
                                         LODUserDataIO uio,
                                         int geomColumnIndex) {
        // No user data IO configured for this element kind
        if (uio == null)
            return;

        // The key order taken here is what lines up ids[i] with udArray[i]. IDs whose user data
        // comes back null keep a null geometry. geomColumnIndex is passed to UserData.get
        // unchanged.
        long[] ids = geoms.keys();

        UserData[] udArray = uio.readUserData(userDataName, ids);

        for (int i = 0; i < udArray.length; i++) {
            UserData ud = udArray[i];
            if (ud != null) {
                JGeometry geom = (JGeometry) ud.get(geomColumnIndex);
                geoms.put(ids[i], geom);
            }
        }
    }

    /**
     *  @param str    String to be tokenized
     *  @param delims Delimiters to be used for tokenization
     *  @return Array of tokens
     */
    private static String[] splitString(String str, String delims) {
        // null gives null and "" gives an empty array. StringTokenizer drops empty tokens, so
        // "a,,b" with delimiter "," gives {"a", "b"}, and a string made only of delimiters gives
        // an empty array.
        if (str == null)
            return null;

        if (str.length() == 0)
            return new String[0];

        ArrayList l = new ArrayList();
        StringTokenizer st = new StringTokenizer(str, delims);
        while (st.hasMoreTokens())
            l.add(st.nextToken());
        return (String[]) l.toArray(new String[0]);
    }

    /**
     * Trims string to maximum specified length.
     *
     * @param s Input string
     * @param maxLength Maximum string length
     * @return Trimmed string
     */
    protected static String trimTail(String s, int maxLength) {
        // For "abcdef" and maxLength 4 the result is "abcd". A negative maxLength makes substring
        // throw for any non-null string.
        if (s != null && s.length() > maxLength)
            return s.substring(0, maxLength);
        else
            return s;
    }

    /**
     * Trims the beginning part of string to maximum specified length.
     *
     * @param s Input string
     * @param maxLength Maximum string length
     * @return Trimmed string
     */
    protected static String trimHead(String s, int maxLength) {
        // Keeps the last maxLength characters, so "abcdef" with maxLength 4 gives "cdef". A
        // negative maxLength makes substring throw for any non-null string.
        if (s != null && s.length() > maxLength)
            return s.substring(s.length() - maxLength);
        else
            return s;
    }

    /**
     * Closes a statement
     * @param stmt Statement
     */
    protected static void closeStatement(Statement stmt) {
        // Close failures are swallowed so that cleanup in a finally block never replaces the
        // exception that is already propagating.
        if (stmt != null) {
            try {
                stmt.close();
            } catch (Exception ex) {
                // Do nothing
            }
        }
    }

    /**
     * Closes a result set
     * @param rs ResultSet
     */
    protected static void closeResultSet(ResultSet rs) {
        if (rs != null) {
            try {
                rs.close();
            } catch (Exception ex) {
                // Do nothing
            }
        }
    }

    /**
     * Closes a connection
     * @param dbcon Database connection
     */
    protected static void closeConnection(DbConnection dbcon) {
        // Failures are swallowed for the same reason as in closeStatement, so a failed close
        // cannot mask the caller's own error.
        if (dbcon != null) {
            try {
                dbcon.close();
            } catch (Exception ex) {
                // Do nothing
            }
        }
    }

    /**
     * Closes a connection
     * @param conn Connection
     */
    protected static void closeConnection(Connection conn) {
        if (conn != null) {
            try {
                conn.close();
            } catch (Exception ex) {
                // Do nothing
            }
        }
    }

    /**
     * Gets the connection autocommit mode.
     * @param conn Connection
     */
    protected static boolean getAutoCommit(Connection conn) {
        // Returns false both for a null connection and when the driver throws. Only the message is
        // logged.
        boolean autoCommit = false;
        if (conn != null) {
            try {
                autoCommit = conn.getAutoCommit();
            } catch (Exception ex) {
                logger.error(ex.getMessage());
            }
        }
        return autoCommit;
    }

    /**
     * Sets the connection autocommit mode.
     * @param conn Connection
     * @param autocommit connection autocommit setting
     */
    protected static void setAutoCommit(Connection conn, boolean autocommit) {        
        // A null connection or a driver error leaves the mode unchanged. The error is only logged,
        // never thrown.
        if (conn != null) {
            try {
                conn.setAutoCommit(autocommit);
            } catch (Exception ex) {
                logger.error(ex.getMessage());
            }
        }
    }

    private void createPathResultTable(String tableName) throws LODNetworkException {
        
        DbConnection dbconn = null;
        PreparedStatement pstmt = null;
        try {
            dbconn = dataSource.getConnection();
            // Column order must match the positional insert in insertPathResultTable: start_index,
            // end_index, subpath_id, cost. The table name is spliced into the SQL text because
            // identifiers cannot be bind parameters.
            String sqlStr = "create table " + tableName +
                            " (start_index number, end_index number, subpath_id number, cost number)";

            pstmt = dbconn.getUnwrappedConnection().prepareStatement(sqlStr);
            pstmt.execute();  
        } catch (Exception ex) {
            logger.error(ex);
            throw new LODNetworkException(ex);
        } finally {
            closeStatement(pstmt);
            if (!dataSource.isConnectionCached()) {
                closeConnection(dbconn);
            }          
        }
    }

    private void truncatePathResultTable(String tableName) throws LODNetworkException {

        DbConnection dbconn = null;
        PreparedStatement pstmt = null;
        try {
            dbconn = dataSource.getConnection();
            String sqlStr = "truncate table " + tableName;
            pstmt = dbconn.getUnwrappedConnection().prepareStatement(sqlStr);
            pstmt.execute();
        } catch (Exception ex) {
            logger.error(ex);
            throw new LODNetworkException(ex);
        } finally {
            closeStatement(pstmt);
            if (!dataSource.isConnectionCached()) {
                closeConnection(dbconn);
            }
        }
    }

    private long findSubPathId(int startIndex, int endIndex) throws LODNetworkException {        

        DbConnection dbconn = null;
        PreparedStatement pstmt = null;
        try {
            dbconn = dataSource.getConnection();
            String sqlStr = "select subpath_id from " + getPathResultTableName() +
                            " where start_index = ? and end_index = ?";

            pstmt = dbconn.getUnwrappedConnection().prepareStatement(sqlStr);
            pstmt.setInt(1, startIndex);
            pstmt.setInt(2, endIndex);
            // Closing the statement in finally also closes this result set, since JDBC closes a
            // statement's current result set with it. The not-found exception raised here is
            // caught below and wrapped in a second LODNetworkException.
            ResultSet rs = pstmt.executeQuery();
            if (rs.next()) {
                return rs.getLong(1);                
            } else {
                throw new LODNetworkException("Cannot find saved sub-path for (" + startIndex + ", " + endIndex + ").");
            }
        } catch (Exception ex) {
            logger.error(ex);
            throw new LODNetworkException(ex);
        } finally {
            closeStatement(pstmt);
            if (!dataSource.isConnectionCached()) {
                closeConnection(dbconn);
            }
        }
    }

    private void insertPathResultTable(int[] startIndices,
                                       int[] endIndices,
                                       long[] subPathIds,
                                       double[] costs) throws LODNetworkException {
        
        DbConnection dbconn = null;
        PreparedStatement pstmt = null;
        int cnt = 0;
        try {

            dbconn = dataSource.getConnection();

            String sqlStr = "insert into " + getPathResultTableName() +
                            " values (?, ?, ?, ?)";

            pstmt = dbconn.getUnwrappedConnection().prepareStatement(sqlStr);

            for (int i=0; i<startIndices.length; i++) {
                
                cnt++;
                
                pstmt.setInt(1, startIndices[i]);
                pstmt.setInt(2, endIndices[i]);
                pstmt.setLong(3, subPathIds[i]);
                pstmt.setDouble(4, costs[i]);
                pstmt.addBatch();

                // Rows are sent every batchSize rows, and the remainder at the end. With 25000
                // rows and batchSize 10000 that is two full batches and one of 5000. endIndices,
                // subPathIds and costs must each be at least as long as startIndices.
                if (cnt == batchSize) {
                    pstmt.executeBatch();
                    cnt = 0;
                }
            }

            if (cnt > 0)
                pstmt.executeBatch();
        } catch (Exception ex) {
            logger.error(ex);
            throw new LODNetworkException(ex);
        } finally {
            closeStatement(pstmt);
            if (!dataSource.isConnectionCached()) {
                closeConnection(dbconn);
            }
        }
    }

    public LogicalSubPath readSubPath(int startIndex, int endIndex) throws LODNetworkException {
        // The sub-path is found through the subpath_id saved for the index pair. A missing pair
        // raises LODNetworkException.
        return readLogicalSubPath(findSubPathId(startIndex, endIndex), null);
    }

    public LogicalLightSubPath readLightSubPath(int startIndex, int endIndex) {
        // Light sub-paths are not stored by this class: reads return null and writes are
        // discarded.
        return null;
    }

    public void writeLightSubPath(int startIndex, int endIndex, LogicalLightSubPath subpath) {
    }
    
    public void resetPairwisePathResultIO() throws LODNetworkException {
        String tableName = this.getPathResultTableName();
        // An existing table is truncated, which keeps its definition; otherwise it is created.
        // Either way the table is empty afterwards.
        if (tableExists(tableName))
            truncatePathResultTable(tableName);
        else
            createPathResultTable(tableName);
    }

    public void openPairwisePathResultIO() throws LODNetworkException {
        // Do nothing
    }
    
    public void closePairwisePathResultIO() throws LODNetworkException {
        // Do nothing
    }    

    private String getPathResultTableName() {
        // A network named "NET" gives table "NET_PR$". Every path-result operation uses this one
        // name, so each network has a single result table.
        return metadata.getName() + "_PR$";
    }
    
    public void writeSubPathCosts(int[] startIndices,
                                  int[] endIndices,
                                  double[] costs) throws LODNetworkException {
        // Cost-only rows get subpath_id 0, since the new array is zero-filled.
        insertPathResultTable(startIndices, endIndices, new long[startIndices.length], costs);
    }

    public double readSubPathCost(int startIndex, int endIndex) throws LODNetworkException {

        DbConnection dbconn = null;
        PreparedStatement pstmt = null;
        try {
            dbconn = dataSource.getConnection();
            String sqlStr = "select cost from " + getPathResultTableName() +
                            " where start_index = ? and end_index = ?";

            pstmt = dbconn.getUnwrappedConnection().prepareStatement(sqlStr);
            pstmt.setInt(1, startIndex);
            pstmt.setInt(2, endIndex);
            ResultSet rs = pstmt.executeQuery();
            if (rs.next()) {
                return rs.getDouble(1);
            } else {
                throw new LODNetworkException("Cannot find saved sub-path cost for (" + startIndex + ", " + endIndex + ").");
            }
        } catch (Exception ex) {
            logger.error(ex);
            throw new LODNetworkException(ex);
        } finally {
            closeStatement(pstmt);
            if (!dataSource.isConnectionCached()) {
                closeConnection(dbconn);
            }
        }
    }

    private static class FeatureIdType {
        long featureId;
        Feature.FeatureType featureType;

        FeatureIdType(long featureId, Feature.FeatureType featureType) {
            this.featureId = featureId;
            this.featureType = featureType;
        }
    }

}
