package oracle.spatial.network.lod;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import oracle.spatial.network.NetworkMetadata;
import oracle.spatial.network.UserDataMetadata;
import oracle.spatial.network.ds.DbConnection;
import oracle.spatial.network.ds.DbDataSource;
import oracle.spatial.util.Logger;

/**
 * Reads and writes the level-of-detail network tables over JDBC. Each public method takes its own
 * connection from dataSource and closes it afterwards only when the data source does not cache
 * connections.
 */
class NetworkIOImpl implements NetworkIO, PairwisePathResultIO {
	
    private static final Logger logger = Logger.getLogger(NetworkIOImpl.class.getName());

	
    /**
     * Both fields are dereferenced without null checks, so they must be set before any read or
     * write method is called.
     */
    private NetworkMetadata metadata = null;
    private DbDataSource dataSource = null;
    private LODUserDataIO[] userDataIOs;

    /**
     * Returns one entry per row whose LINK_LEVEL equals the level exactly, with levels below 1
     * treated as 1. No rows gives an empty array, not null. The caller owns the connection, so
     * only the statement and result set are closed here.
     */
    private PartitionBlob[] readPartitionBlobEntries(int level, Connection connection) throws LODNetworkException {
		if (level < 1)
			level = 1;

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
        if (ll < 1)
            ll = 1;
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
            statement.execute(queryString);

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
        if (level < 1)
            level = 1;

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

}
