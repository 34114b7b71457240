package oracle.spatial.network.lod;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Struct;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleResultSet;
import oracle.jdbc.OracleTypes;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.GeometryMetadata;
import oracle.spatial.network.NetworkMetadata;
import oracle.spatial.network.ds.DbConnection;
import oracle.spatial.network.ds.DbDataSource;
import oracle.spatial.network.lod.util.QueryUtility;
import oracle.spatial.util.Logger;

/** Implementation of {@link NetworkIO} and {@link PairwisePathResultIO}.
 */
class NetworkIOImpl implements NetworkIO, PairwisePathResultIO{
    
    private static final Logger logger = Logger.getLogger( NetworkIOImpl.class.getName() );
    
    /**
     * Number of path link rows sent per JDBC batch in writePath.
     */
    private int batchSize = 10000;

    private NetworkMetadata metadata = null;
    private DbDataSource dataSource = null;
    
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
        OracleResultSet nodeUpdates = null;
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
            
            nodeUpdates = (OracleResultSet) st.getObject(4);
            nodeRs = nodeUpdates;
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
                if ("DEL".equalsIgnoreCase(operation)) {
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
                if ( "DEL".equalsIgnoreCase(operation) ) {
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
            LogicalNode[] nodes = this.readLogicalNodes(ids, userDataIOs);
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
            LogicalLink[] links = this.readLogicalLinks(ids, userDataIOs);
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
                if ("DEL".equalsIgnoreCase(operation)) {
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
                if ( "DEL".equalsIgnoreCase(operation) ) {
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
        LogicalNode[] nodes = this.readLogicalNodes(nodeIds.toArray(), userDataIOs);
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
        LogicalLink[] links = this.readLogicalLinks(linkIds.toArray(), userDataIOs);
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

}
