package oracle.spatial.network.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import oracle.spatial.network.lod.LODNetworkManager;
import oracle.spatial.network.lod.LogicalPartition;
import oracle.spatial.network.lod.NetworkIO;
import oracle.spatial.network.lod.OrderedLongSet;
import oracle.spatial.network.lod.UserData;
import oracle.spatial.network.lod.config.ConfigManager;
import oracle.spatial.util.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * LODNetworkWrapper's procedures called through SQL, as the server runs them, on an in-memory H2
 * database standing for the server.
 */
public class WrapperProcedureTest {

  /**
   * Each test gets a database name of its own, so in-memory H2 databases never share tables
   * between tests.
   */
  private static final AtomicInteger DB = new AtomicInteger();

  private Connection conn;

  @Before
  public void connect() throws SQLException {
    conn = LODNetworkManager.getConnection("jdbc:h2:mem:WrapperProcedureTest" + DB.incrementAndGet(),
                                           "scott", "tiger");
  }

  @After
  public void restore() throws Exception {
    conn.close();
    // The configuration and the logger level are global. Loading an empty configuration and
    // setting level 7 keeps one test's settings from reaching the next.
    ConfigManager.getConfigManager().loadConfig(
      new ByteArrayInputStream("<LODConfigs/>".getBytes(StandardCharsets.UTF_8)));
    Logger.setGlobalLevel(7);
  }

  /**
   * Values are bound in order to parameters 1, 2, and so on.
   */
  private void call(String sql, Object... values) throws SQLException {
    try (PreparedStatement ps = conn.prepareStatement(sql)) {
      for (int i = 0; i < values.length; i++)
        ps.setObject(i + 1, values[i]);
      ps.execute();
    }
  }

  /** The rows of a query, "a b, c d". */
  private String query(String sql, Object... values) throws SQLException {
    // Rows are joined with ", " and columns with " ". A null column is shown as "null".
    StringBuilder sb = new StringBuilder();
    try (PreparedStatement ps = conn.prepareStatement(sql)) {
      for (int i = 0; i < values.length; i++)
        ps.setObject(i + 1, values[i]);
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          sb.append(sb.length() > 0 ? ", " : "");
          for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
            sb.append(i > 1 ? " " : "").append(rs.getString(i));
        }
      }
    }
    return sb.toString();
  }

  private static int batchSize(String network) {
    return ConfigManager.getConfigManager().getConfig(network).getNetworkIOConfig().getBatchSize();
  }

  @Test
  public void loggingLevelAndConfigAreSetThroughSql() throws Exception {
    // wrapper level 1 (fatal) is the logger's 9
    call("CALL SDO_NET.SET_LOGGING_LEVEL(?)", 1);
    // The wrapper's level 1 becomes the logger's 9.
    assertEquals(9, Logger.getLogger("any").getLevel());

    call("CALL SDO_NET.LOAD_CONFIG(?)",
         "<LODConfigs><networkConfig><networkName>NET</networkName>"
         + "<networkIO><batchSize>50</batchSize></networkIO></networkConfig></LODConfigs>");
    assertEquals(50, batchSize("NET"));
    // A network with no configuration of its own keeps the default batch size of 10000.
    assertEquals(10000, batchSize("OTHER"));

    // a networkConfig without its networkName: refused, the loaded configuration stays
    try {
      call("CALL SDO_NET.LOAD_CONFIG(?)",
           "<LODConfigs><networkConfig><networkIO><batchSize>60</batchSize></networkIO>"
           + "</networkConfig></LODConfigs>");
      fail();
    }
    catch (SQLException e) {
      // The driver wraps the procedure's message, so the test only checks that the message is
      // contained.
      assertTrue(e.getMessage(), e.getMessage().contains("A networkConfig element has no networkName."));
    }
    // The refused load left NET's earlier batch size of 50 in place.
    assertEquals(50, batchSize("NET"));
  }

  @Test
  public void partitionBlobsThroughSqlWithTheDefaultConfiguration() throws Exception {
    // the whole network (no partition table) is partition 0; its blob takes its user data
    DbNetworks.plainWithUserData(conn, "WP_BLOB");
    DbNetworks.execute(conn, "CREATE TABLE WP_BLOB_PBLOB$ (PARTITION_ID NUMBER, LINK_LEVEL NUMBER,"
                       + " BLOB BLOB, NUM_INODES NUMBER, NUM_ENODES NUMBER, NUM_ILINKS NUMBER,"
                       + " NUM_ELINKS NUMBER, NUM_INLINKS NUMBER, NUM_OUTLINKS NUMBER,"
                       + " USER_DATA_INCLUDED VARCHAR2(1), PRIMARY KEY (PARTITION_ID, LINK_LEVEL))");
    // link level 1, the blob table, with user data, no commit after each blob
    call("CALL SDO_NET.GENERATE_PARTITION_BLOBS(?, 1, ?, TRUE, FALSE)", "WP_BLOB",
         "WP_BLOB_PBLOB$");
    // 5 internal nodes and 5 internal links, with no external nodes and no boundary links because
    // partition 0 is the whole network. Y means the user data is in the blob.
    assertEquals("0 1 5 0 5 0 0 0 Y", query("SELECT PARTITION_ID, LINK_LEVEL, NUM_INODES,"
      + " NUM_ENODES, NUM_ILINKS, NUM_ELINKS, NUM_INLINKS, NUM_OUTLINKS, USER_DATA_INCLUDED"
      + " FROM WP_BLOB_PBLOB$"));

    // the tables change; the partition read from the blob has the user data as it was
    DbNetworks.execute(conn, "UPDATE WP_BLOB_NODE$ SET NAME = 'X'");
    NetworkIO io = LODNetworkManager.getNetworkIO(conn, "WP_BLOB", null, null);
    io.setReadFromBlob(true);
    LogicalPartition partition = io.readLogicalPartition(0, 1, true);
    UserData node3 = partition.getNode(3).getUserData(0);
    // The table now holds 'X' for every name, so N3 can only come from the blob.
    assertEquals("N3 300", node3.get(0) + " " + node3.get(1));
    assertEquals(30.0, partition.getLink(104).getUserData(0).get(0));
  }

  @Test
  public void connectedComponentsThroughSql() throws Exception {
    // the plain network and an island, 6 -106-> 7
    DbNetworks.plain(conn, "WP_COMP", false);
    // Nodes 6 and 7 get no link to nodes 1 to 5, so they form a second component.
    DbNetworks.execute(conn, "INSERT INTO WP_COMP_NODE$ (NODE_ID) VALUES (6), (7)");
    DbNetworks.execute(conn, "INSERT INTO WP_COMP_LINK$ (LINK_ID, START_NODE_ID, END_NODE_ID,"
                       + " COST, LINK_LEVEL) VALUES (106, 6, 7, 1, 1)");
    DbNetworks.execute(conn, "CREATE TABLE WP_COMP_COMP$ (NODE_ID NUMBER, COMPONENT_ID NUMBER,"
                       + " LINK_LEVEL NUMBER)");
    call("CALL SDO_NET.FIND_CONNECTED_COMPONENTS(?, 1, ?)", "WP_COMP", "WP_COMP_COMP$");
    // the largest component first, numbered from 1
    assertEquals("1 1, 2 1, 3 1, 4 1, 5 1, 6 2, 7 2",
                 query("SELECT NODE_ID, COMPONENT_ID FROM WP_COMP_COMP$ WHERE LINK_LEVEL = 1"
                       + " ORDER BY NODE_ID"));

    // the components of partition 0 (the whole network), numbered from 10; the value is the
    // last number, the nodes and their components come back as two arrays
    try (CallableStatement cs = conn.prepareCall(
           "{? = call SDO_NET.FIND_CONNECTED_COMPONENTS_IN_PARTITION(?, ?, ?, ?, ?, ?)}")) {
      // Parameter 1 is the return value, so the inputs start at 2.
      cs.registerOutParameter(1, Types.INTEGER);
      cs.setString(2, "WP_COMP");
      cs.setInt(3, 1);
      cs.setInt(4, 0);
      cs.setInt(5, 10);
      cs.registerOutParameter(6, Types.ARRAY);
      cs.registerOutParameter(7, Types.ARRAY);
      cs.execute();
      // Nodes 1 to 5 are numbered 10 and nodes 6 and 7 are numbered 11. The last number used is
      // 11.
      assertEquals(11, cs.getInt(1));
      Object[] nodes = (Object[]) cs.getArray(6).getArray();
      Object[] components = (Object[]) cs.getArray(7).getArray();
      // The TreeMap orders entries by node id, so the check does not depend on the order of the
      // two arrays.
      TreeMap<Long, Integer> componentOfNode = new TreeMap<>();
      for (int i = 0; i < nodes.length; i++)
        componentOfNode.put(((Number) nodes[i]).longValue(), ((Number) components[i]).intValue());
      assertEquals("{1=10, 2=10, 3=10, 4=10, 5=10, 6=11, 7=11}", componentOfNode.toString());
    }
  }

  /**
   * The timeout turns a search that does not end into a failure instead of a stalled run.
   */
  @Test(timeout = 20000)
  public void componentsOfPartitionsThatDoNotTouch() throws Exception {
    // the partitioned network and, in a partition 3 of its own, 7 -209-> 8
    DbNetworks.partitioned(conn, "WP_PCOMP", false);
    DbNetworks.execute(conn, "INSERT INTO WP_PCOMP_NODE$ (NODE_ID) VALUES (7), (8)");
    DbNetworks.execute(conn, "INSERT INTO WP_PCOMP_LINK$ (LINK_ID, START_NODE_ID, END_NODE_ID,"
                       + " COST, LINK_LEVEL) VALUES (209, 7, 8, 1, 1)");
    // Partition 3 holds only nodes 7 and 8 and has no link to partitions 1 and 2.
    DbNetworks.execute(conn, "INSERT INTO WP_PCOMP_PART$ (NODE_ID, PARTITION_ID, LINK_LEVEL)"
                       + " VALUES (7, 3, 1), (8, 3, 1)");
    // Like the other nodes, 7 and 8 need their rows in NLEVEL$.
    DbNetworks.execute(conn, "INSERT INTO WP_PCOMP_NLEVEL$ (NODE_ID, LINK_LEVEL) VALUES (7, 1), (8, 1)");
    DbNetworks.execute(conn, "CREATE TABLE WP_PCOMP_COMP$ (NODE_ID NUMBER, COMPONENT_ID NUMBER,"
                       + " LINK_LEVEL NUMBER)");
    OrderedLongSet[] components = LODNetworkManager.getNetworkAnalyst(
      LODNetworkManager.getNetworkIO(conn, "WP_PCOMP", null, null)).findConnectedComponents(1);
    // Both arrays are sorted, so the check does not depend on the order in which the sets hand
    // back their ids.
    long[] first = components[0].toArray(), second = components[1].toArray();
    Arrays.sort(first);
    Arrays.sort(second);
    assertEquals("2 [1, 2, 3, 4, 5, 6] [7, 8]", components.length + " " + Arrays.toString(first)
                 + " " + Arrays.toString(second));

    call("CALL SDO_NET.FIND_CONNECTED_COMPONENTS(?, 1, ?)", "WP_PCOMP", "WP_PCOMP_COMP$");
    assertEquals("1 1, 2 1, 3 1, 4 1, 5 1, 6 1, 7 2, 8 2",
                 query("SELECT NODE_ID, COMPONENT_ID FROM WP_PCOMP_COMP$ ORDER BY NODE_ID"));
  }

  @Test
  public void partitionSizeThroughSql() throws Exception {
    // This network is built with true, unlike WP_SIZE_LOGICAL below, and the size with geometries
    // needs that.
    DbNetworks.partitioned(conn, "WP_SIZE", true);
    // A node counts 13 bytes (id, maximum link level, active), a link 30 (id, start and end
    // node ids, link level, active, bidirected), a cost 8, an ordinate 8.
    // Link level 1, partition 1: nodes 1, 2, 3 and the external 4 and 6 (points, 2 ordinates),
    // links 201, 202, 203, 204, 208 (straight lines, 4 ordinates), with geometries and costs:
    // 5 * (13 + 8 + 16) + 5 * (30 + 8 + 32) = 535.
    // Link level 2, partition 1: nodes 1, 3, 4, 6, links 203, 204, 207, 208, neither:
    // 4 * 13 + 4 * 30 = 172.
    assertEquals("535 172", query("SELECT SDO_NET.GET_PARTITION_SIZE(?, 1, 1, TRUE, TRUE),"
      + " SDO_NET.GET_PARTITION_SIZE(?, 1, 2, FALSE, FALSE) FROM DUAL", "WP_SIZE", "WP_SIZE"));

    // Mistake: the size with geometries of a logical network.
    DbNetworks.plain(conn, "WP_SIZE_LOGICAL", false);
    try {
      // Partition 0 is the whole network, and TRUE asks for geometries that a logical network
      // lacks.
      query("SELECT SDO_NET.GET_PARTITION_SIZE(?, 0, 1, TRUE, FALSE) FROM DUAL",
            "WP_SIZE_LOGICAL");
      fail();
    }
    catch (SQLException e) {
      assertTrue(e.getMessage(), e.getMessage().contains(
        "No geometry information is associated to the logical network"));
    }
  }
}
