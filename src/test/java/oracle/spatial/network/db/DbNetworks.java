package oracle.spatial.network.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.NetworkFactory;
import oracle.spatial.network.ds.DbDataSource;
import oracle.spatial.network.lod.LODNetworkManager;
import oracle.spatial.network.lod.PointOnNet;

import org.junit.After;
import org.junit.Before;

/**
 * Small networks in a fresh in-memory database standing for the server (user SCOTT), made,
 * registered in USER_SDO_NETWORK_METADATA and filled as a user does, for the tests of the jobs
 * that read and write networks in a database. Each network has node, link, path, path-link and
 * sub-path tables named NAME_NODE$, NAME_LINK$, NAME_PATH$, NAME_PLINK$, NAME_SPATH$; link costs
 * are in COST. Network names are to be unique in a test run: the library keeps its caches and
 * metadata by network name.
 * <pre>
 * plain:       1 --101 (1)--> 2 --102 (1)--> 3 --105 (2)--> 5       one-way links (cost)
 *              1 --103 (1.5)--> 4 --104 (3)--> 3
 *              spatial: nodes at 1 (0,0), 2 (1,0), 3 (2,0), 4 (1,1), 5 (3,0)
 * partitioned: 1 --201 (1)--> 2 --202 (1)--> 3 --204 (1)--> 4 --205 (1)--> 5 --206 (1)--> 6
 *              1 --203 (3)--> 3,  4 --207 (3)--> 6,  6 --208 (10)--> 1
 *              level 1: partition 1 = {1, 2, 3}, partition 2 = {4, 5, 6};
 *              level 2: links 203, 204, 207, 208, nodes 1, 3, 4, 6, all in partition 1
 *              (NAME_PART$, node levels in NAME_NLEVEL$)
 *              spatial: nodes at 1 (0,0), 2 (1,1), 3 (2,0), 4 (3,0), 5 (4,1), 6 (5,0)
 * features:    layer 7 (F7, relation table NAME_F7_REL$) on the plain network: 11 on node 2,
 *              12 on link 105 at 0.25, 13 on link 104 from 0.5 to 1
 * </pre>
 * A spatial network has its node, link, path and sub-path geometries in column GEOMETRY (links
 * straight lines between their nodes), registered in USER_SDO_GEOM_METADATA.
 */
public final class DbNetworks {

  /**
   * A new number for each open() gives each connection its own database, so no two tests share
   * tables, even when they run at the same time.
   */
  private static final AtomicInteger DB = new AtomicInteger();

  // the plain network's links {id, start, end, cost, level}
  private static final double[][] PLAIN_LINKS = {{101, 1, 2, 1, 1}, {102, 2, 3, 1, 1},
    {103, 1, 4, 1.5, 1}, {104, 4, 3, 3, 1}, {105, 3, 5, 2, 1}};

  /**
   * Not to be instantiated: the class only holds static helpers and the WithDatabase base.
   */
  private DbNetworks() {
  }

  /** A test with a connection of open() for each test method. */
  public abstract static class WithDatabase {
    protected Connection conn;

    @Before
    public void openDatabase() throws SQLException {
      // Each test method gets a new, empty database. Network names need only be unique within a
      // test run because the library keeps its caches by name.
      conn = open();
    }

    @After
    public void closeDatabase() throws SQLException {
      conn.close();
    }

    protected static PointOnNet[] at(long nodeId) {
      return new PointOnNet[] {new PointOnNet(nodeId)};
    }
  }

  /** A connection (user SCOTT, auto-commit off) to a new, empty in-memory database. */
  public static Connection open() throws SQLException {
    // Auto-commit is off on this connection, so rows become visible to other connections only
    // after a commit. register and features commit for that reason.
    return LODNetworkManager.getConnection("jdbc:h2:mem:DbNetworks" + DB.incrementAndGet(),
                                           "scott", "tiger");
  }

  /** A data source connecting (as SCOTT) to the database of a connection of open(). */
  public static DbDataSource dataSource(Connection conn) throws SQLException {
    // The data source takes the URL of conn, so it reaches the same in-memory database and the
    // tables made through conn.
    return new DbDataSource(LODNetworkManager.getOracleDataSource(conn.getMetaData().getURL(),
                                                                  "scott", "tiger"));
  }

  /** Runs one statement with the values bound in order. */
  public static void execute(Connection conn, String sql, Object... values) throws SQLException {
    try (PreparedStatement ps = conn.prepareStatement(sql)) {
      // JDBC parameters count from 1, so values[0] binds to the first '?'.
      for (int i = 0; i < values.length; i++)
        ps.setObject(i + 1, values[i]);
      ps.executeUpdate();
    }
  }

  /** The plain network above, logical or spatial. */
  public static void plain(Connection conn, String name, boolean spatial) throws SQLException {
    tables(conn, name, spatial, 1, false);
    // Row 0 is null because node ids start at 1 and fill reads xy[id]. Five nodes need six rows.
    fill(conn, name, spatial ? new double[][] {null, {0, 0}, {1, 0}, {2, 0}, {1, 1}, {3, 0}} : null,
         PLAIN_LINKS);
    // This goes last: register commits, and only then do connections of dataSource(conn) see the
    // tables and rows.
    register(conn, name, spatial, 1, false, false);
  }

  /**
   * The plain logical network above with user data of category 0, registered in
   * USER_SDO_NETWORK_USER_DATA: node NAME VARCHAR2(20) ('N' + id), POP INTEGER (100 * id); link
   * SPEED NUMBER (10 * cost).
   */
  public static void plainWithUserData(Connection conn, String name) throws SQLException {
    tables(conn, name, false, 1, false);
    fill(conn, name, null, PLAIN_LINKS);
    execute(conn, "ALTER TABLE " + name + "_NODE$ ADD (NAME VARCHAR2(20), POP INTEGER)");
    // Node 3, for example, gets NAME 'N3' and POP 300.
    execute(conn, "UPDATE " + name + "_NODE$ SET NAME = 'N' || NODE_ID, POP = 100 * NODE_ID");
    execute(conn, "ALTER TABLE " + name + "_LINK$ ADD SPEED NUMBER");
    // Link 103, for example, with cost 1.5 gets SPEED 15.
    execute(conn, "UPDATE " + name + "_LINK$ SET SPEED = 10 * COST");
    // Each of the three rows has one '?', so the name is bound three times.
    execute(conn, "INSERT INTO USER_SDO_NETWORK_USER_DATA (NETWORK, TABLE_TYPE, DATA_NAME,"
            + " DATA_TYPE, DATA_LENGTH, CATEGORY_ID) VALUES (?, 'NODE', 'NAME', 'VARCHAR2', 20, 0),"
            + " (?, 'NODE', 'POP', 'INTEGER', NULL, 0), (?, 'LINK', 'SPEED', 'NUMBER', NULL, 0)",
            name, name, name);
    // userData true writes USER_DEFINED_DATA 'Y', so the user-data rows above are read with the
    // network.
    register(conn, name, false, 1, false, true);
  }

  /** The partitioned two-level network above, logical or spatial. */
  public static void partitioned(Connection conn, String name, boolean spatial)
    throws SQLException {
    // Two levels and the partition tables: PART$ and the hand-made NLEVEL$.
    tables(conn, name, spatial, 2, true);
    fill(conn, name,
         spatial ? new double[][] {null, {0, 0}, {1, 1}, {2, 0}, {3, 0}, {4, 1}, {5, 0}} : null,
         new double[][] {{201, 1, 2, 1, 1}, {202, 2, 3, 1, 1}, {203, 1, 3, 3, 2},
                         {204, 3, 4, 1, 2}, {205, 4, 5, 1, 1}, {206, 5, 6, 1, 1},
                         {207, 4, 6, 3, 2}, {208, 6, 1, 10, 2}});
    for (int id = 1; id <= 6; id++) {
      // Nodes 1, 3, 4 and 6 are the ends of the level-2 links 203, 204, 207 and 208. Nodes 2 and 5
      // are on level 1 only.
      boolean upper = id != 2 && id != 5;
      // Every node has a level-1 row: nodes 1 to 3 in partition 1, nodes 4 to 6 in partition 2.
      execute(conn, "INSERT INTO " + name + "_PART$ (NODE_ID, PARTITION_ID, LINK_LEVEL)"
              + " VALUES (?, ?, 1)", id, id <= 3 ? 1 : 2);
      // A level-2 node gets a second row, in the single level-2 partition 1. Node 4, for example,
      // has two PART$ rows.
      if (upper)
        execute(conn, "INSERT INTO " + name + "_PART$ (NODE_ID, PARTITION_ID, LINK_LEVEL)"
                + " VALUES (?, 1, 2)", id);
      // NLEVEL$ keeps one row per node, holding the highest level the node is on.
      execute(conn, "INSERT INTO " + name + "_NLEVEL$ (NODE_ID, LINK_LEVEL) VALUES (?, ?)", id,
              upper ? 2 : 1);
    }
    // The partitioned network is registered with 2 levels and 2 partitions.
    register(conn, name, spatial, 2, true, false);
  }

  /** Feature layer 7 above on a plain network, registered in USER_SDO_NETWORK_FEATURE. */
  public static void features(Connection conn, String name) throws SQLException {
    // Call this after plain(conn, name, ...): the rows refer to node 2 and links 104 and 105 of
    // that network.
    String relation = name + "_F7_REL$";
    execute(conn, "CREATE TABLE " + relation + " (FEATURE_ID NUMBER, FEAT_ELEM_TYPE NUMBER,"
            + " NET_ELEM_ID NUMBER, START_PERCENTAGE NUMBER, END_PERCENTAGE NUMBER,"
            + " SEQUENCE NUMBER)");
    // element types: 1 a point on a node, 2 a point on a link, 3 a line on a link
    double[][] rows = {{11, 1, 2, 0, 0}, {12, 2, 105, 0.25, 0}, {13, 3, 104, 0.5, 1}};
    // Ids and element types are cast to long and int, so they are stored as whole numbers.
    // SEQUENCE is always 1 because each feature has one element.
    for (double[] r : rows)
      execute(conn, "INSERT INTO " + relation + " VALUES (?, ?, ?, ?, ?, 1)", (long) r[0],
              (int) r[1], (long) r[2], r[3], r[4]);
    execute(conn, "INSERT INTO USER_SDO_NETWORK_FEATURE (NETWORK, FEATURE_LAYER_NAME,"
            + " FEATURE_LAYER_ID, FEATURE_LAYER_TYPE, FEATURE_TABLE_NAME, RELATION_TABLE_NAME)"
            + " VALUES (?, 'F7', 7, 5, ?, ?)", name, name + "_F7$", relation);
    // This commits on its own, because plain has already committed before these rows were added.
    conn.commit();
  }

  /** The network's tables, made as NetworkFactory makes them, and its partition tables. */
  private static void tables(Connection conn, String name, boolean spatial, int levels,
                             boolean partitioned) throws SQLException {
    // With null type and column, the tables are made without a geometry column, giving a logical
    // network.
    String type = spatial ? "SDO_GEOMETRY" : null;
    String geom = spatial ? "GEOMETRY" : null;
    NetworkFactory.createNodeTable(conn, name + "_NODE$", type, geom, null, levels);
    // The cost column is COST, the same name register writes as LINK_COST_COLUMN.
    NetworkFactory.createLinkTable(conn, name + "_LINK$", type, geom, "COST", levels);
    NetworkFactory.createPathTable(conn, name + "_PATH$", geom);
    NetworkFactory.createPathLinkTable(conn, name + "_PLINK$");
    NetworkFactory.createSubPathTable(conn, name + "_SPATH$", geom);
    if (partitioned) {
      NetworkFactory.createPartitionTable(conn, name + "_PART$");
      // NODE_ID is the primary key, so a node can have only one level row.
      execute(conn, "CREATE TABLE " + name + "_NLEVEL$ (NODE_ID NUMBER PRIMARY KEY,"
              + " LINK_LEVEL NUMBER)");
    }
  }

  /** The nodes 1, 2, ... (at the points xy[id] if given) and the links {id, start, end, cost, level}. */
  private static void fill(Connection conn, String name, double[][] xy, double[][] links)
    throws SQLException {
    // The nodes are 1 up to the largest link end. In the plain network that is 5, so ids 1 to 5
    // are made.
    int nodes = 0;
    for (double[] l : links)
      nodes = (int) Math.max(nodes, Math.max(l[1], l[2]));
    for (int id = 1; id <= nodes; id++)
      if (xy == null)
        execute(conn, "INSERT INTO " + name + "_NODE$ (NODE_ID) VALUES (?)", id);
      else
        execute(conn, "INSERT INTO " + name + "_NODE$ (NODE_ID, GEOMETRY) VALUES (?, ?)", id,
                JGeometry.storeJS(new JGeometry(xy[id][0], xy[id][1], 0), conn));
    for (double[] l : links) {
      // Ids are cast to long and the level to int, so whole numbers are bound, not doubles.
      Object[] values = {(long) l[0], (long) l[1], (long) l[2], l[3], (int) l[4]};
      if (xy == null)
        execute(conn, "INSERT INTO " + name + "_LINK$ (LINK_ID, START_NODE_ID, END_NODE_ID, COST,"
                + " LINK_LEVEL) VALUES (?, ?, ?, ?, ?)", values);
      else
        execute(conn, "INSERT INTO " + name + "_LINK$ (LINK_ID, START_NODE_ID, END_NODE_ID, COST,"
                + " LINK_LEVEL, GEOMETRY) VALUES (?, ?, ?, ?, ?, ?)", values[0], values[1],
                values[2], values[3], values[4], JGeometry.storeJS(JGeometry.createLinearLineString(
                  new double[] {xy[(int) l[1]][0], xy[(int) l[1]][1], xy[(int) l[2]][0],
                                xy[(int) l[2]][1]}, 2, 0), conn));
    }
  }

  /** Registers the network in USER_SDO_NETWORK_METADATA, its geometry columns in USER_SDO_GEOM_METADATA. */
  private static void register(Connection conn, String name, boolean spatial, int levels,
                               boolean partitioned, boolean userData) throws SQLException {
    String geom = spatial ? "GEOMETRY" : null;
    // LINK_DIRECTION is always DIRECTED, so every link is one-way, as in the diagrams above.
    execute(conn, "INSERT INTO USER_SDO_NETWORK_METADATA (NETWORK, NETWORK_CATEGORY,"
            + " GEOMETRY_TYPE, NO_OF_HIERARCHY_LEVELS, NO_OF_PARTITIONS, NODE_TABLE_NAME,"
            + " NODE_GEOM_COLUMN, LINK_TABLE_NAME, LINK_GEOM_COLUMN, LINK_DIRECTION,"
            + " LINK_COST_COLUMN, PATH_TABLE_NAME, PATH_GEOM_COLUMN, PATH_LINK_TABLE_NAME,"
            + " SUBPATH_TABLE_NAME, SUBPATH_GEOM_COLUMN, PARTITION_TABLE_NAME,"
            + " NODE_LEVEL_TABLE_NAME, USER_DEFINED_DATA)"
            + " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
            name, spatial ? "SPATIAL" : "LOGICAL", spatial ? "SDO_GEOMETRY" : null, levels,
            partitioned ? 2 : 1, name + "_NODE$", geom, name + "_LINK$", geom, "DIRECTED", "COST",
            name + "_PATH$", geom, name + "_PLINK$", name + "_SPATH$", geom,
            partitioned ? name + "_PART$" : null, partitioned ? name + "_NLEVEL$" : null,
            userData ? "Y" : "N");
    // PLINK$ has no geometry, so it is not registered. The bounds of ±100 cover every node
    // coordinate used here, which are at most 5.
    if (spatial)
      for (String table : new String[] {"_NODE$", "_LINK$", "_PATH$", "_SPATH$"})
        execute(conn, "INSERT INTO USER_SDO_GEOM_METADATA VALUES (?, 'GEOMETRY', SDO_DIM_ARRAY("
                + "SDO_DIM_ELEMENT('X', -100, 100, 0.005), SDO_DIM_ELEMENT('Y', -100, 100, 0.005)),"
                + " NULL)", name + table);
    // After this commit, other connections of the same database see the network.
    conn.commit();
  }
}
