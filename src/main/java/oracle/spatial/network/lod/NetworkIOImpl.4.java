package oracle.spatial.network.lod;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import oracle.jdbc.OracleConnection;
import oracle.spatial.network.NetworkMetadata;
import oracle.spatial.network.ds.DbConnection;
import oracle.spatial.network.ds.DbDataSource;
import oracle.spatial.network.lod.util.QueryUtility;
import oracle.spatial.util.Logger;

/**
 * Reads logical partitions, partition ids and user data for one network from its database tables.
 * The table and column names come from the network metadata.
 */
class NetworkIOImpl implements NetworkIO, PairwisePathResultIO {

  private static final Logger logger = Logger.getLogger(NetworkIOImpl.class.getName());

  private NetworkMetadata metadata = null;

  private DbDataSource dataSource = null;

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

  private LogicalPartition[] readLogicalPartitionsFromTable(int linkLevel, LODUserDataIO[] userDataIOs, int[] models) 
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
      readFeatureData(localTopos[i], models, userDataIOs);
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
    if (linkLevel < 1) {
      linkLevel = 1;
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
    LODUserDataIO[] userDataIOs, String nodeTableName) {
    UserData[] userData = null;

    if (userDataIOs != null && userDataIOs.length > 0) {
      for (int i = 0; i < userDataIOs.length; i++) {
        if (userDataIOs[i] != null) {
          int category = userDataIOs[i].getCategoryId();
          userData = userDataIOs[i].readUserData(nodeTableName, ids);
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
    if (linkLevel < 1) {
      linkLevel = 1;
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
    if (linkLevel < 1) {
      linkLevel = 1;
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

}
