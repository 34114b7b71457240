package oracle.spatial.network.lod;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import oracle.spatial.network.NetworkMetadata;
import oracle.spatial.network.ds.DataSourceException;
import oracle.spatial.network.ds.DbConnection;
import oracle.spatial.network.ds.DbDataSource;
import oracle.spatial.util.Logger;

/**
 * This is part of the NetworkIO implementation
 */
class NetworkIOImpl implements NetworkIO, PairwisePathResultIO {
	
	// Static data
	private static final Logger logger = Logger.getLogger(NetworkIOImpl.class.getName());

	// Members
	private int batchSize = 10000;
	private NetworkMetadata metadata = null;
	private DbDataSource dataSource = null;
	private PartitionBlobTranslator partitionBlobTranslator = null;
	private LODUserDataIO[] userDataIOs = null;
	
	// Temporary IDs are negative, starting just above Long.MIN_VALUE
	private long tmpNodeId = Long.MIN_VALUE + 1;
	private long tmpLinkId = Long.MIN_VALUE + 1;
	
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
		LogicalNode[] nodes = this.readLogicalNodes(nodeCosts.keys(), null);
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
		LogicalLink[] links = this.readLogicalLinks(linkIds.toArray(), null);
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
		int[] tmpPartitionId = new int[] { 0 };
		int maxLinkLevel = this.readMaximumLinkLevel();
		
		try {
			conn = this.dataSource.getConnection();
			
			if (incrementFlag) {
				// Please note that PartitionUpdate is managed in per link level.
				NetworkUpdate[] updates = readNetworkUpdates(
						getLastUpdateTime(metadata.getPartitionBlobTableName(true)), 
						tmpPartitionId);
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
		    					
				    			LogicalPartition lp = readLogicalPartition(updatedPartitionIds[ii],curLinkLevel, tmpPartitionId, null,true);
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
		int[] tmpPartitionId = new int[] { 0 };
		
		try {
			
			conn = this.dataSource.getConnection();
			if (incrementFlag) {
				// Please note that PartitionUpdate is managed in per link level.
					
					NetworkUpdate curNetworkUpdate = readNetworkUpdate(linkLevel
							, getLastUpdateTime(metadata.getPartitionBlobTableName(true))
							, tmpPartitionId);

						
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
				LODUserDataIO[] uIO = getUserDataIOs(tmpPartitionId);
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
		int[] tmpPartitionId = new int[] { 0 };
		//If incremental is true, do the increment update, otherwise replace the entire PartitionBlob
		if (incrementFlag) {
			// Please note that PartitionUpdate is managed in per link level.
			
			NetworkUpdate curNetworkUpdate = readNetworkUpdate(linkLevel
					, getLastUpdateTime(metadata.getPartitionBlobTableName(true))
					, tmpPartitionId);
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
			LODUserDataIO[] uIO = getUserDataIOs(tmpPartitionId);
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
		if (linkLevel < 1) 
			linkLevel = 1;
		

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
}
