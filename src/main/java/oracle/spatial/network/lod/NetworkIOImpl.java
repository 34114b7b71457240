package oracle.spatial.network.lod;

import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import oracle.spatial.network.NetworkMetadata;
import oracle.spatial.network.ds.DataSourceException;
import oracle.spatial.network.ds.DbConnection;
import oracle.spatial.network.ds.DbDataSource;
import oracle.spatial.network.ds.IDataSource;
import oracle.spatial.network.lod.config.NetworkIOConfig;
import oracle.spatial.network.lod.util.QueryUtility;
import oracle.spatial.network.lod.util.XMLUtility;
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

}
