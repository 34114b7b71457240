package oracle.spatial.network;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.JDBCUtil;

/**
 * Reads networks, their metadata and the Java objects registered with them from the database,
 * and finds connected components.
 */
public class NetworkManager
{
  /**
   * Reads the metadata of the network named "[owner.]network".
   */
  public static NetworkMetadata readNetworkMetadata(Connection conn, String networkName)
    throws SQLException, NetworkDataException
  {
    return new NetworkMetadataImpl(conn, networkName);
  }

  /**
   * Gives every active node the number of its connected component and returns the number of
   * components.
   */
  public static int findConnectedComponents(Network network)
  {
    return Dfs.findComponents(network);
  }

  /**
   * Reads the network named "[owner.]network" from its node and link tables: the IDs, the end
   * nodes of each link, the costs from the cost columns the metadata names (0 without one) and,
   * for an SDO network, the geometries. Every element is active and on hierarchy level 1; paths
   * and user data are not read. The network comes back unmodified and marked persistent. The whole
   * network is read, so partitionsOnly, which NetworkAdapter gives the partial reads, changes
   * nothing here.
   * @exception NetworkDataException if the metadata is not found or a link names a missing node.
   */
  public static Network readNetwork(Connection conn, String networkName, boolean partitionsOnly)
    throws SQLException, NetworkDataException
  {
    // Reading the metadata first fails with NetworkDataException before any table is queried if
    // the network is unknown.
    NetworkMetadata metadata = readNetworkMetadata(conn, networkName);
    // Geometries are read only for spatial SDO networks; LRS and topology networks get null
    // geometries here.
    boolean sdo = metadata.isSpatial() && metadata.isSDOGeometry();
    HashMap nodes = new HashMap();
    HashMap links = new HashMap();

    PreparedStatement ps = null;
    ResultSet rs = null;
    try
    {
      String costColumn = metadata.getNodeCostColumn();
      String geomColumn = sdo ? metadata.getNodeGeomMetadata().getColumnName() : null;
      // The column list varies, so positions shift. With a cost column but no geometry column,
      // NODE_ID is 1 and the cost is 2; the col counter follows this.
      ps = conn.prepareStatement("SELECT NODE_ID"
                                 + (costColumn == null ? "" : ", " + costColumn)
                                 + (geomColumn == null ? "" : ", " + geomColumn)
                                 + " FROM " + metadata.getNodeTableName(true));
      rs = ps.executeQuery();
      while (rs.next())
      {
        int col = 1;
        int id = rs.getInt(col++);
        double cost = (costColumn == null) ? 0.0 : rs.getDouble(col++);
        JGeometry geom = (geomColumn == null) ? null :
          JGeometry.loadJS(JDBCUtil.getOracleSTRUCT(rs.getObject(col++)));
        // A repeated node ID replaces the earlier entry; the last row wins.
        nodes.put(new Integer(id), new NodeImpl(id, null, true, cost, null, null, geom));
      }
      // These closes are needed because ps and rs are reused for the link query, and finally
      // closes only the last pair.
      rs.close();
      ps.close();

      costColumn = metadata.getLinkCostColumn();
      geomColumn = sdo ? metadata.getLinkGeomMetadata().getColumnName() : null;
      ps = conn.prepareStatement("SELECT LINK_ID, START_NODE_ID, END_NODE_ID"
                                 + (costColumn == null ? "" : ", " + costColumn)
                                 + (geomColumn == null ? "" : ", " + geomColumn)
                                 + " FROM " + metadata.getLinkTableName(true));
      rs = ps.executeQuery();
      while (rs.next())
      {
        int col = 1;
        int id = rs.getInt(col++);
        // End nodes are looked up among the nodes already read, so the node query must run first.
        Node startNode = (Node)nodes.get(new Integer(rs.getInt(col++)));
        Node endNode = (Node)nodes.get(new Integer(rs.getInt(col++)));
        // One link with a missing end node aborts the whole read.
        if (startNode == null || endNode == null)
          throw new NetworkDataException("Link:" + id + " has a start or end node not in the network!");
        double cost = (costColumn == null) ? 0.0 : rs.getDouble(col++);
        JGeometry geom = (geomColumn == null) ? null :
          JGeometry.loadJS(JDBCUtil.getOracleSTRUCT(rs.getObject(col++)));
        // As with nodes, a repeated link ID keeps only the last row.
        links.put(new Integer(id),
                  new LinkImpl(id, null, startNode, endNode, true, cost, 1, geom));
      }
    }
    finally
    {
      if (rs != null)
        rs.close();
      if (ps != null)
        ps.close();
    }

    // the maps are keyed by hierarchy level, then by element ID
    HashMap nodeMap = new HashMap();
    HashMap linkMap = new HashMap();
    // Every element goes into hierarchy level 1.
    nodeMap.put(new Integer(1), nodes);
    linkMap.put(new Integer(1), links);
    NetworkImpl network = new NetworkImpl(metadata, nodeMap, linkMap);
    // In and out links are set only after every link exists, so that each node sees all of its
    // links.
    network.findInOutLinks();
    network.setPersistentFlag(true);
    return network;
  }

  /**
   * Reads the network constraint registered under the name "[owner.]constraint"; it is read as
   * readJavaObject reads any object of the constraint metadata.
   */
  public static Object readNetworkConstraintObject(Connection conn, String constraintName)
    throws SQLException, NetworkDataException, ClassNotFoundException,
           InstantiationException, IllegalAccessException
  {
    return readJavaObject(conn, constraintName);
  }

  /**
   * Returns a new instance of the class registered under the name "[owner.]name" in the network
   * constraint metadata. With an owner the class is looked up in ALL_SDO_NETWORK_CONSTRAINTS and
   * loaded by JDBCClassLoader; without one in USER_SDO_NETWORK_CONSTRAINTS and loaded by
   * JDBCClassLoader10g. A class the application can load itself is taken from there; any other is
   * defined from the bytes kept in the metadata.
   * @exception NetworkDataException if no object is registered under the name.
   */
  public static Object readJavaObject(Connection conn, String objectName)
    throws SQLException, NetworkDataException, ClassNotFoundException,
           InstantiationException, IllegalAccessException
  {
    // name is "[owner.]name"
    String[] names = NetworkUtility.splitString(objectName, ".");
    String className = null;
    PreparedStatement ps = null;
    ResultSet rs = null;
    try
    {
      // names[0] holds the owner and is null when the name has none; names[1] holds the object
      // name.
      if (names[0] != null)
      {
        // CONSTRAINT is a reserved word in SQL, so the column name is quoted.
        ps = conn.prepareStatement("SELECT CLASS_NAME FROM ALL_SDO_NETWORK_CONSTRAINTS "
                                   + " WHERE \"CONSTRAINT\" = ? AND OWNER = ?");
        ps.setString(1, names[1]);
        ps.setString(2, names[0]);
      }
      else
      {
        ps = conn.prepareStatement("SELECT CLASS_NAME FROM USER_SDO_NETWORK_CONSTRAINTS "
                                   + " WHERE \"CONSTRAINT\" = ?");
        ps.setString(1, names[1]);
      }
      rs = ps.executeQuery();
      // Only the first matching row is used.
      if (rs.next())
        className = rs.getString(1);
    }
    finally
    {
      if (rs != null)
        rs.close();
      if (ps != null)
        ps.close();
    }
    if (className == null)
      throw new NetworkDataException("Java object " + objectName + " not found!");

    Class cls;
    if (names[0] != null)
      cls = new JDBCClassLoader(conn).loadClass(names[0] + ":" + className);
    else
      cls = new JDBCClassLoader10g(conn).loadClass(className);
    // The class needs an accessible no-argument constructor; otherwise the instantiation
    // exceptions propagate to the caller.
    return cls.newInstance();
  }
}
