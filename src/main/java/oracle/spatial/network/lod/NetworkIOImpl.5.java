package oracle.spatial.network.lod;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.GeometryMetadata;
import oracle.spatial.network.NetworkMetadata;
import oracle.spatial.network.ds.DataSourceException;
import oracle.spatial.network.ds.DbConnection;
import oracle.spatial.network.ds.DbDataSource;
import oracle.spatial.network.lod.util.QueryUtility;
import oracle.spatial.util.JDBCUtil;
import oracle.spatial.util.Logger;

/**
 * Reads partition, component, link and node data for one network from its tables. Every reader
 * takes a connection from dataSource and closes it afterwards only when the data source does not
 * cache connections.
 */
class NetworkIOImpl implements NetworkIO, PairwisePathResultIO
{
	private static final Logger logger = Logger.getLogger(NetworkIOImpl.class.getName());
	
    /**
     * Both fields are dereferenced without checks by every reader, so they must be set before any
     * read is made.
     */
    private NetworkMetadata metadata                   = null;
    private DbDataSource    dataSource                 = null;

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
        if(linkLevel<1) linkLevel = 1;        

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
        if(linkLevel<1) linkLevel = 1;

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
        if(linkLevel<1) linkLevel = 1;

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
        if(linkLevel<1) linkLevel = 1;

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
        if(linkLevel<1)
            linkLevel = 1;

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
        if(linkLevel<1) linkLevel = 1;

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
        if(linkLevel<1) linkLevel = 1;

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
}
