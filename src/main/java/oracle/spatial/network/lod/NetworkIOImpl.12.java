package oracle.spatial.network.lod;
import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;
import oracle.jdbc.OracleConnection;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.NetworkMetadata;
import oracle.spatial.network.ds.DbConnection;
import oracle.spatial.network.ds.DbDataSource;
import oracle.spatial.network.lod.util.JGeometryUtility;
import oracle.spatial.network.lod.util.QueryUtility;
import oracle.spatial.util.Logger;

/**
 * This class provides the interface for reading the network and feature
 * metadata, features, and link segments, and for writing the pairwise 
 * path results.  
 */


class NetworkIOImpl implements NetworkIO, PairwisePathResultIO {
    private static final Logger logger = Logger.getLogger(NetworkIOImpl.class.getName());

    /** Batch size */
    private int batchSize = 10000;

    /** Geometry tolerance for operations */
    private double geometryTolerance = 1e-6;
    
    /** Network metadata */
    private NetworkMetadata metadata = null;
    
    private DbDataSource dataSource = null;
    
    /** Read-from-blob flag */
    private boolean readFromBlob = false;
         
    private LODUserDataIO[] userDataIOs;
    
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
                             "    ( FEAT_ELEM_TYPE = " + 1 + " AND  " +
                             "      NET_ELEM_ID IN ( SELECT column_value FROM table(:varray1) ) ) " +
                             "    OR " +
                             "    ( FEAT_ELEM_TYPE != " + 1 + " AND " +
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
                    // Do nothing
                }
            }
        }

        private void closeResultSet() {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception ex) {
                    // Do nothing
                }
            }
        }

        public void destroy() {
            // The result set is closed before the statement that produced it.
            closeResultSet();
            closeStatement();
        }
    }
    
    private static class SpatialPathsAndLinkGeoms {
        SpatialPath[] spatialPaths;
        HashMap<Long, JGeometry> linkGeoms;

        private SpatialPathsAndLinkGeoms(SpatialPath[] spatialPaths, HashMap<Long, JGeometry> linkGeoms) {
            this.spatialPaths = spatialPaths;
            this.linkGeoms = linkGeoms;
        }
    }

    private static class OrdinateIndexRatio {
        int index;
        double ratio;

        private OrdinateIndexRatio(int index, double ratio) {
            this.index = index;
            this.ratio = ratio;
        }
    }

    private static class UpdatedNodeEntry {
        private long id;
        private int enclosingPartitionId;
        private int assignedPartitionId;

        private UpdatedNodeEntry(long id, int enclosingPartitionId, int assignedPartitionId) {
            this.id = id;
            this.enclosingPartitionId = enclosingPartitionId;
            this.assignedPartitionId = assignedPartitionId;
        }
    }

    private static class UpdatedLinkEntry {
        private long id;
        private int enclosingPartitionId;

        private UpdatedLinkEntry(long id, int enclosingPartitionId) {
            this.id = id;
            this.enclosingPartitionId = enclosingPartitionId;
        }
    }    

    private static class BufferDescription {
        private double radius;
        private int direction;
        
        private BufferDescription(double radius, int direction) {
            this.radius = radius;
            this.direction = direction;
        }
    }
    
    private static class LinkIntervalCost {
        long linkId;
        long prevLinkId;        
        double startPercentage;
        double endPercentage;
        double startCost;
        double endCost;

        LinkIntervalCost(long linkId, long prevLinkId, double startPercentage, double endPercentage, double startCost, double endCost) {
            this.linkId = linkId;
            this.prevLinkId = prevLinkId;
            this.startPercentage = startPercentage;
            this.endPercentage = endPercentage;
            this.startCost = startCost;
            this.endCost = endCost;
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

    private static class ConfigParams {
        boolean readFromBlob;
        LODUserDataIO[] userDataIOs;
        PartitionBlobTranslator translator;
        int batchSize;
        double geometryTolerance;

        ConfigParams(boolean readFromBlob,
                     LODUserDataIO[] userDataIOs,
                     PartitionBlobTranslator translator,
                     int batchSize,
                     double geometryTolerance) {
            this.readFromBlob = readFromBlob;
            this.userDataIOs = userDataIOs;
            this.translator = translator;
            this.batchSize = batchSize;
            this.geometryTolerance = geometryTolerance;
        }
    }

    private static class SubPathEntry {
        private long subPathId;
        private long refPathId;
        private int startLinkIndex, endLinkIndex;
        private double startPercentage, endPercentage;
        private double cost;
        private JGeometry geom;
        
        SubPathEntry(long subPathId,
                     long refPathId,
                     int startLinkIndex,
                     double startPercentage,
                     int endLinkIndex,
                     double endPercentage,
                     double cost, JGeometry geom) {
            this.subPathId = subPathId;
            this.refPathId = refPathId;
            this.startLinkIndex = startLinkIndex;
            this.startPercentage = startPercentage;
            this.endLinkIndex = endLinkIndex;
            this.endPercentage = endPercentage;
            this.cost = cost;
            this.geom = geom;
        }
    }
    
    private static class PathEntry {
        long pathId;
        long startNodeId;
        double cost;
        JGeometry geom;

        PathEntry(long pathId, long startNodeId, double cost, JGeometry geom) {
            this.pathId = pathId;
            this.startNodeId = startNodeId;
            this.cost = cost;
            this.geom = geom;
        }
    }

}
