package oracle.spatial.network.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Map;

import oracle.spatial.network.NetworkDataException;
import oracle.spatial.network.lod.LODAnalysisInfo;
import oracle.spatial.network.lod.LODNetworkConstraint;
import oracle.spatial.network.lod.LODNetworkFactory;
import oracle.spatial.network.lod.LODNetworkManager;
import oracle.spatial.network.lod.LogicalBasicNetwork;
import oracle.spatial.network.lod.LogicalNetNode;
import oracle.spatial.network.lod.LogicalSubPath;
import oracle.spatial.network.lod.NetworkAnalyst;
import oracle.spatial.network.lod.PointOnNet;

import org.junit.Test;

/**
 * Network constraints registered in the database with their class file, as a user registers a
 * class the application does not have, read back by LODNetworkManager and used in a search.
 */
public class StoredConstraintTest {

  /** The constraint the user registers: a path never enters node 2. */
  public static class Avoid2 implements LODNetworkConstraint {
    /**
     * This is false only when the search would step into node 2, so no link ending at node 2 is
     * ever taken.
     */
    public boolean isSatisfied(LODAnalysisInfo info) {
      return info.getNextNode().getId() != 2;
    }
    public boolean isCurrentNodePartiallyExpanded(LODAnalysisInfo info) {
      return false;
    }
    public int[] getUserDataCategories() {
      return null;
    }
    public int getNumberOfUserObjects() {
      return 0;
    }
    public void reset() {}
    public void setNetworkAnalyst(NetworkAnalyst analyst) {}
  }

  /** The name it is stored under, which the application's class loader does not know. */
  private static final String STORED = Avoid2.class.getName().replace("$Avoid2", "$AVOID2");

  /** The class file of Avoid2 renamed to STORED (same length, so only the name changes). */
  private static byte[] storedClassFile() throws Exception {
    // This reads the compiled class file of Avoid2 from the classpath next to this class.
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (InputStream in = Avoid2.class.getResourceAsStream("StoredConstraintTest$Avoid2.class")) {
      in.transferTo(out);
    }
    // ISO-8859-1 maps each byte to one char and back, so the bytes survive the string replace
    String file = new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
    // Class names are stored in the file with their length. Equal length keeps the file valid, and
    // every occurrence of the old name is replaced.
    return file.replace(Avoid2.class.getName().replace('.', '/'), STORED.replace('.', '/'))
               .getBytes(StandardCharsets.ISO_8859_1);
  }

  /** One-way links 11: 1 -> 2 and 12: 2 -> 3 of cost 1, 13: 1 -> 4 and 14: 4 -> 3 of cost 2. */
  private static NetworkAnalyst analyst() throws Exception {
    LogicalBasicNetwork net = LODNetworkFactory.createLogicalBasicNetwork("NET", 1);
    // The array has five slots so that a node is found at its own id, 1 to 4. Slot 0 is never
    // used.
    LogicalNetNode[] nodes = new LogicalNetNode[5];
    for (int id = 1; id <= 4; id++) {
      nodes[id] = LODNetworkFactory.createLogicalNetNode(id, 0, true, (Map<String, Object>) null);
      net.addNode(nodes[id]);
    }
    // Each row is {link id, start node, end node, cost}.
    int[][] links = {{11, 1, 2, 1}, {12, 2, 3, 1}, {13, 1, 4, 2}, {14, 4, 3, 2}};
    for (int[] l : links)
      net.addLink(LODNetworkFactory.createLogicalNetLink(l[0], nodes[l[1]], nodes[l[2]], l[3],
                                                          true, false, (Map<String, Object>) null));
    return LODNetworkManager.getNetworkAnalyst(
      LODNetworkManager.getNetworkIOForInMemoryNetwork(new LogicalBasicNetwork[] {net}));
  }

  @Test
  public void storedConstraintIsLoadedFromTheDatabaseAndSteersTheSearch() throws Exception {
    // The in-memory database is new for this name, so the constraint table starts empty.
    try (Connection conn = LODNetworkManager.getConnection("jdbc:h2:mem:StoredConstraintTest1",
                                                           "scott", "tiger")) {
      // CONSTRAINT is quoted because it is a reserved word in SQL.
      try (PreparedStatement ps = conn.prepareStatement(
             "INSERT INTO USER_SDO_NETWORK_CONSTRAINTS (\"CONSTRAINT\", CLASS_NAME, CLASS)"
             + " VALUES (?, ?, ?)")) {
        ps.setString(1, "AVOID_2");
        ps.setString(2, STORED);
        ps.setBytes(3, storedClassFile());
        ps.executeUpdate();
      }

      // the user's own constraint by its name (JDBCClassLoader10g), any owner's by owner.name
      // (JDBCClassLoader): each defines the class from the stored bytes
      Object own = LODNetworkManager.readNetworkConstraint(conn, "avoid_2");
      Object owners = LODNetworkManager.readJavaObject(conn, "SCOTT.AVOID_2");
      assertEquals(STORED, own.getClass().getName());
      assertEquals("oracle.spatial.network.JDBCClassLoader10g",
                   own.getClass().getClassLoader().getClass().getName());
      assertEquals(STORED, owners.getClass().getName());
      assertEquals("oracle.spatial.network.JDBCClassLoader",
                   owners.getClass().getClassLoader().getClass().getName());
      // Two loaders each define their own class from the same bytes, so the two class objects
      // differ even though the names match.
      assertNotSame(own.getClass(), owners.getClass());

      // 1-2-3 costs 2, but node 2 is barred: 1-4-3 costs 4
      NetworkAnalyst analyst = analyst();
      // The unconstrained cost of 2 is checked first, so 1-4-3 below shows the constraint at work
      // and not the shape of the network.
      assertEquals(2, analyst.shortestPathDijkstra(new PointOnNet(1), new PointOnNet(3), null)
                             .getCost(), 0);
      for (Object constraint : new Object[] {own, owners}) {
        // The cast on the next line needs this.
        assertTrue(constraint instanceof LODNetworkConstraint);
        LogicalSubPath path = analyst.shortestPathDijkstra(
          new PointOnNet(1), new PointOnNet(3), (LODNetworkConstraint) constraint);
        assertArrayEquals(new long[] {1, 4, 3}, path.getReferencePath().getNodeIds());
        assertArrayEquals(new long[] {13, 14}, path.getReferencePath().getLinkIds());
        assertEquals(4, path.getCost(), 0);
      }

      // a name nothing is registered under
      try {
        LODNetworkManager.readNetworkConstraint(conn, "AVOID_3");
        fail();
      }
      catch (NetworkDataException e) {
        assertEquals("Java object AVOID_3 not found!", e.getMessage());
      }
    }
  }
}
