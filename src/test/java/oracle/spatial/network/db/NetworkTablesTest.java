/*
 * Creates, registers and reads network tables and their metadata on H2, through NetworkFactory,
 * NetworkManager and LODNetworkManager. Before each test, connect opens an in-memory database
 * under a name made new by the DB counter, and close shuts it afterwards, so every test starts
 * with no tables. A network is registered by inserting rows into the USER_SDO_NETWORK_* and
 * USER_SDO_GEOM_METADATA views through register and execute. Tests then check table layouts
 * through columns, or check what the managers read back. Column lists are compared as
 * List.toString strings, so their order counts.
 */
package oracle.spatial.network.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.Link;
import oracle.spatial.network.Network;
import oracle.spatial.network.NetworkDataException;
import oracle.spatial.network.NetworkFactory;
import oracle.spatial.network.NetworkManager;
import oracle.spatial.network.NetworkMetadata;
import oracle.spatial.network.Node;
import oracle.spatial.network.lod.LODNetworkException;
import oracle.spatial.network.lod.LODNetworkManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Network tables and metadata in the database, on an in-memory H2 database standing for the
 * server. The user SCOTT works in its own schema, as on the server.
 */
public class NetworkTablesTest {

  /**
   * Each incrementAndGet gives 1, 2, 3 and so on, so each test's database URL is different.
   */
  private static final AtomicInteger DB = new AtomicInteger();

  private Connection conn;

  @Before
  public void connect() throws SQLException {
    conn = LODNetworkManager.getConnection("jdbc:h2:mem:NetworkTablesTest" + DB.incrementAndGet(),
                                           "scott", "tiger");
  }

  @After
  public void close() throws SQLException {
    conn.close();
  }

  /** The column names of a table, in order. */
  private List<String> columns(String table) throws SQLException {
    // The SELECT needs no rows, only the result metadata, and gives the columns in table order.
    // The name is pasted in unquoted, so a schema prefix such as "SCOTT.ROADS_LRS$" works.
    List<String> names = new ArrayList<>();
    try (Statement stmt = conn.createStatement();
         ResultSet rs = stmt.executeQuery("SELECT * FROM " + table)) {
      ResultSetMetaData md = rs.getMetaData();
      for (int i = 1; i <= md.getColumnCount(); i++)
        names.add(md.getColumnName(i));
    }
    return names;
  }

  /**
   * Binds the values to parameters 1, 2 and so on in the order given, then runs the statement as
   * an update, so it cannot be used for queries.
   */
  private void execute(String sql, Object... values) throws SQLException {
    try (PreparedStatement ps = conn.prepareStatement(sql)) {
      for (int i = 0; i < values.length; i++)
        ps.setObject(i + 1, values[i]);
      ps.executeUpdate();
    }
  }

  /** Registers a network as a user does on the server: node and link tables, their columns. */
  private void register(String network, String category, String nodeGeom, String linkDirection,
                        int levels, String userData) throws SQLException {
    // Table names come from the network name plus the suffixes _NODE$, _LINK$, _PATH$ and _PLINK$,
    // for example "CITY" gives CITY_NODE$. A null nodeGeom leaves GEOMETRY_TYPE and both geometry
    // columns null. Otherwise the same column name serves nodes and links. The cost column is
    // always COST.
    execute("INSERT INTO USER_SDO_NETWORK_METADATA (NETWORK, NETWORK_CATEGORY, GEOMETRY_TYPE,"
            + " NO_OF_HIERARCHY_LEVELS, NODE_TABLE_NAME, NODE_GEOM_COLUMN, LINK_TABLE_NAME,"
            + " LINK_GEOM_COLUMN, LINK_DIRECTION, LINK_COST_COLUMN, PATH_TABLE_NAME,"
            + " PATH_LINK_TABLE_NAME, USER_DEFINED_DATA) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)",
            network, category, nodeGeom == null ? null : "SDO_GEOMETRY", levels,
            network + "_NODE$", nodeGeom, network + "_LINK$", nodeGeom, linkDirection, "COST",
            network + "_PATH$", network + "_PLINK$", userData);
  }

  @Test
  public void createNetworkTablesMakesTheNetworksTables() throws Exception {
    Network network = NetworkFactory.createLogicalNetwork("ROADS", 1, true);
    NetworkFactory.createNetworkTables(conn, network);
    // a second time finds the tables there and leaves them as they are
    NetworkFactory.createNetworkTables(conn, network);
    NetworkFactory.createLRSTable(conn, "ROADS_LRS$", "GEOM");
    NetworkFactory.createPartitionTable(conn, "ROADS_PART$");

    assertEquals("[NODE_ID, ACTIVE, PARTITION_ID]", columns("ROADS_NODE$").toString());
    assertEquals("[LINK_ID, START_NODE_ID, END_NODE_ID, ACTIVE, LINK_LEVEL, COST, BIDIRECTED]",
                 columns("ROADS_LINK$").toString());
    assertEquals("[PATH_ID, PATH_NAME, PATH_TYPE, START_NODE_ID, END_NODE_ID, COST, SIMPLE]",
                 columns("ROADS_PATH$").toString());
    assertEquals("[PATH_ID, LINK_ID, SEQ_NO]", columns("ROADS_PLINK$").toString());
    assertEquals("[SUBPATH_ID, SUBPATH_NAME, SUBPATH_TYPE, REFERENCE_PATH_ID, START_LINK_INDEX,"
                 + " END_LINK_INDEX, START_PERCENTAGE, END_PERCENTAGE, COST]",
                 columns("ROADS_SPATH$").toString());
    // Reading the table with the user's schema prefix shows that the LRS table was made in that
    // schema.
    assertEquals("[GEOM_ID, GEOM]", columns("SCOTT.ROADS_LRS$").toString());
    assertEquals("[NODE_ID, PARTITION_ID, LINK_LEVEL]", columns("ROADS_PART$").toString());
  }

  @Test
  public void readMetadataGivesTheRegisteredNetwork() throws Exception {
    register("CITY", "SPATIAL", "GEOM", "DIRECTED", 2, "Y");
    // The SRID 8307 set on the node geometry column is what getSrid reports below, and isGeodetic
    // holds for it.
    execute("INSERT INTO USER_SDO_GEOM_METADATA VALUES (?, ?, SDO_DIM_ARRAY("
            + "SDO_DIM_ELEMENT('X', -180, 180, 0.05), SDO_DIM_ELEMENT('Y', -90, 90, 0.05)), ?)",
            "CITY_NODE$", "GEOM", 8307);
    // NUMBER has a NULL length, while the VARCHAR2 name has 32, which getNodeDataLength returns.
    execute("INSERT INTO USER_SDO_NETWORK_USER_DATA (NETWORK, TABLE_TYPE, DATA_NAME, DATA_TYPE,"
            + " DATA_LENGTH) VALUES ('CITY', 'LINK', 'SPEED', 'NUMBER', NULL),"
            + " ('CITY', 'NODE', 'NAME', 'VARCHAR2', 32)");

    // Asked for as lower-case "city", the network is still found as CITY, owned by the connected
    // user.
    NetworkMetadata metadata = LODNetworkManager.getNetworkMetadata(conn, "city", null);

    assertEquals("SCOTT", metadata.getUser());
    assertEquals("CITY", metadata.getName());
    assertTrue(metadata.isSpatial() && metadata.isSDOGeometry() && metadata.isDirected());
    assertEquals(2, metadata.getNoOfHierarchyLevels());
    // With true, the table names come qualified by the owner.
    assertEquals("SCOTT.CITY_NODE$", metadata.getNodeTableName(true));
    assertEquals("SCOTT.CITY_LINK$", metadata.getLinkTableName(true));
    assertEquals("SCOTT.CITY_PLINK$", metadata.getPathLinkTableName(true));
    assertEquals("GEOM", metadata.getNodeGeomMetadata().getColumnName());
    assertEquals(8307, metadata.getNodeGeomMetadata().getSrid());
    assertTrue(metadata.isGeodetic());
    assertEquals("COST", metadata.getLinkCostColumn());
    assertEquals("NUMBER", metadata.getUserDataMetadata().getLinkDataType("SPEED"));
    assertEquals(32, metadata.getUserDataMetadata().getNodeDataLength("NAME"));
    // the same network, named with its owner
    assertEquals("SCOTT.CITY_NODE$",
                 NetworkManager.readNetworkMetadata(conn, "scott.city").getNodeTableName(true));

    try {
      // An unregistered name fails with a LODNetworkException whose cause is a
      // NetworkDataException.
      LODNetworkManager.readMetadata(conn, "TOWN");
      fail("a network that is not registered has no metadata");
    }
    catch (LODNetworkException e) {
      assertTrue(e.getCause() instanceof NetworkDataException);
    }
  }

  @Test
  public void addColumnsAddsUserDataAndBidirectedColumns() throws Exception {
    Network network = NetworkFactory.createLogicalNetwork("CITY", 1, false);
    NetworkFactory.createNetworkTables(conn, network);
    register("CITY", "LOGICAL", null, "UNDIRECTED", 1, "Y");
    execute("INSERT INTO USER_SDO_NETWORK_USER_DATA (NETWORK, TABLE_TYPE, DATA_NAME, DATA_TYPE,"
            + " DATA_LENGTH) VALUES ('CITY', 'NODE', 'POP', 'INTEGER', NULL),"
            + " ('CITY', 'LINK', 'ROADNAME', 'VARCHAR2', 20)");

    // Adds a column for each user data row to its table: POP to the node table and ROADNAME to the
    // link table.
    NetworkFactory.addUserDataSchema(conn, NetworkManager.readNetworkMetadata(conn, "CITY"));
    NetworkFactory.addBidirectedLinkColumn(conn, network);
    NetworkFactory.addColumn(conn, "CITY_PATH$", "NOTE", "VARCHAR2(40)");

    assertEquals("[NODE_ID, ACTIVE, PARTITION_ID, POP]", columns("CITY_NODE$").toString());
    // BIDIRECTED follows ROADNAME because addBidirectedLinkColumn runs after the user data columns
    // are added.
    assertEquals("[LINK_ID, START_NODE_ID, END_NODE_ID, ACTIVE, LINK_LEVEL, COST, ROADNAME,"
                 + " BIDIRECTED]", columns("CITY_LINK$").toString());
    // Index 7 is just past the seven columns that ROADS_PATH$ is made with above, so NOTE was
    // appended at the end.
    assertEquals("NOTE", columns("CITY_PATH$").get(7));
    try (Statement stmt = conn.createStatement();
         ResultSet rs = stmt.executeQuery("SELECT CHARACTER_MAXIMUM_LENGTH FROM"
           + " INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = 'CITY_LINK$'"
           + " AND COLUMN_NAME = 'ROADNAME'")) {
      assertTrue(rs.next());
      // The VARCHAR2 column gets the DATA_LENGTH of 20 from its user data row.
      assertEquals(20, rs.getInt(1));
    }

    try {
      // A table that is not there makes addColumn throw NetworkDataException.
      NetworkFactory.addColumn(conn, "TOWN_PATH$", "NOTE", "VARCHAR2(40)");
      fail("no column is added to a table that does not exist");
    }
    catch (NetworkDataException e) {
      // expected
    }
  }

  @Test
  public void createPartitionNetworkSumsUpThePartitions() throws Exception {
    Network network = NetworkFactory.createSDONetwork("GRID", 1, true, 0, 2);
    NetworkFactory.createNetworkTables(conn, network);
    register("GRID", "SPATIAL", "GEOMETRY", "DIRECTED", 1, null);
    // partition 1: nodes 1 (0,0) and 2 (2,0); partition 2: nodes 3 (10,10), 4 (10,12), 5 (13,11)
    double[][] xy = {{0, 0}, {2, 0}, {10, 10}, {10, 12}, {13, 11}};
    // Node i + 1 goes to partition 1 for the first two points and to partition 2 for the rest.
    for (int i = 0; i < xy.length; i++)
      execute("INSERT INTO GRID_NODE$ (NODE_ID, PARTITION_ID, GEOMETRY) VALUES (?, ?, ?)",
              i + 1, i < 2 ? 1 : 2, JGeometry.storeJS(new JGeometry(xy[i][0], xy[i][1], 0), conn));
    // 1->2 and 3->4 stay in their partitions; 2->3 goes from 1 to 2; 3->1 and 4->2 from 2 to 1
    int[][] links = {{1, 2}, {3, 4}, {2, 3}, {3, 1}, {4, 2}};
    // Link ids are 1 to 5 in array order, each costing 1.
    for (int i = 0; i < links.length; i++)
      execute("INSERT INTO GRID_LINK$ (LINK_ID, START_NODE_ID, END_NODE_ID, COST) VALUES (?,?,?,1)",
              i + 1, links[i][0], links[i][1]);

    // Builds a network with one node per partition of GRID's node table.
    Network partitions = NetworkFactory.createPartitionNetwork(conn, "GRID", "GRID_PARTITIONS");

    assertEquals(2, partitions.getNoOfNodes());
    Node p1 = partitions.getNode(1);
    Node p2 = partitions.getNode(2);
    // each node sits at the mean of its partition's nodes and counts them in its partition id
    assertArrayEquals(new double[] {1, 0}, p1.getGeometry().getPoint(), 1e-9);
    assertArrayEquals(new double[] {11, 11}, p2.getGeometry().getPoint(), 1e-9);
    assertEquals(2, p1.getPartitionID());
    assertEquals(3, p2.getPartitionID());
    // one link a direction, its cost the number of links that cross that way
    assertEquals(2, partitions.getNoOfLinks());
    Link[] out1 = p1.getOutLinks();
    Link[] out2 = p2.getOutLinks();
    assertEquals(1, out1.length);
    assertEquals(1, out2.length);
    assertNotNull(out1[0].getEndNode());
    assertEquals(2, out1[0].getEndNode().getID());
    assertEquals(1.0, out1[0].getCost(), 0);
    assertEquals(1, out2[0].getEndNode().getID());
    assertEquals(2.0, out2[0].getCost(), 0);
  }
}
