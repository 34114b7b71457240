/*
 * Checks jobs that write results to a network's tables through its NetworkIO. Each test builds the
 * plain logical network under its own name with network(), computes something with NetworkAnalyst
 * or the pairwise shortest paths, writes it, and then checks it twice: once by reading it back
 * through NetworkIO and once by querying the tables directly with query(). Most tests then delete
 * what they wrote or try a wrong input and check the exception message. Each test method gets a
 * fresh in-memory database from WithDatabase. describe renders buffers in id order so that
 * expected strings compare exactly.
 */
package oracle.spatial.network.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import oracle.spatial.network.lod.DefaultPairwiseShortestPaths;
import oracle.spatial.network.lod.Dijkstra;
import oracle.spatial.network.lod.LODNetworkException;
import oracle.spatial.network.lod.LODNetworkFactory;
import oracle.spatial.network.lod.LODNetworkManager;
import oracle.spatial.network.lod.LogicalNode;
import oracle.spatial.network.lod.LogicalPath;
import oracle.spatial.network.lod.LogicalSubPath;
import oracle.spatial.network.lod.Matrix;
import oracle.spatial.network.lod.NetworkAnalyst;
import oracle.spatial.network.lod.NetworkBuffer;
import oracle.spatial.network.lod.NetworkIO;
import oracle.spatial.network.lod.OrderedLongSet;
import oracle.spatial.network.lod.PairwisePathResultIO;
import oracle.spatial.network.lod.PointOnNet;
import oracle.spatial.util.Logger;

import org.junit.Test;

/**
 * Jobs that write to a network's tables through its NetworkIO and read back what they wrote:
 * paths and sub paths, network buffers, pairwise path costs, connected components. The network
 * is DbNetworks' plain logical one: 1 -101 (1)-> 2 -102 (1)-> 3 -105 (2)-> 5,
 * 1 -103 (1.5)-> 4 -104 (3)-> 3.
 */
public class DatabaseWriteTest extends DbNetworks.WithDatabase {

  /** The plain network and its NetworkIO. */
  private NetworkIO network(String name) throws Exception {
    // The names differ between tests because the library keeps caches and metadata by network
    // name; false builds the logical, non-spatial variant.
    DbNetworks.plain(conn, name, false);
    return LODNetworkManager.getNetworkIO(conn, name, null, null);
  }

  /** The rows of a query, "a b, c d". */
  private String query(String sql) throws Exception {
    StringBuilder sb = new StringBuilder();
    // Try-with-resources closes the result set and the statement even if reading a row throws.
    try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
      while (rs.next()) {
        // Rows are joined by ", " and columns by a space. A SQL NULL comes back from getString as
        // null, which append writes as the text null, as in "MIDDLE SUB null".
        sb.append(sb.length() > 0 ? ", " : "");
        for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
          sb.append(i > 1 ? " " : "").append(rs.getString(i));
      }
    }
    return sb.toString();
  }

  @Test
  public void pathsAndSubPaths() throws Exception {
    NetworkIO io = network("DW_PATH");
    // the path tables are made by the first write
    DbNetworks.execute(conn, "DROP TABLE DW_PATH_PATH$");
    DbNetworks.execute(conn, "DROP TABLE DW_PATH_PLINK$");
    DbNetworks.execute(conn, "DROP TABLE DW_PATH_SPATH$");
    // The shortest route 1 -> 5 goes through 2 and 3 at cost 1 + 1 + 2 = 4, beating the route
    // through 4 at 1.5 + 3 + 2 = 6.5.
    LogicalPath path = LODNetworkManager.getNetworkAnalyst(io)
      .shortestPathDijkstra(new PointOnNet(1), new PointOnNet(5), null).getReferencePath();
    // writePath returns the new path's id, which writeSubPath stores as the reference path. The
    // sub path's link indexes count the path's links from 0, so index 2 is link 105.
    long pathId = io.writePath(path, "TO5", "SHORTEST");
    // from half way along 101 to half way along 105: 0.5 + 1 + 1
    long subPathId = io.writeSubPath(LODNetworkFactory.createLogicalSubPath(path, 0, 0.5, 2, 0.5,
      2.5, (Map<String, Object>) null), pathId, "MIDDLE", "SUB");

    // The sub-path table has no SIMPLE column, so the union selects NULL in its place to line up
    // with the path rows.
    assertEquals("TO5 SHORTEST Y, MIDDLE SUB null",
                 query("SELECT PATH_NAME, PATH_TYPE, SIMPLE FROM DW_PATH_PATH$ UNION ALL"
                       + " SELECT SUBPATH_NAME, SUBPATH_TYPE, NULL FROM DW_PATH_SPATH$"));
    LogicalPath read = io.readLogicalPath(pathId, false);
    assertArrayEquals(new long[] {1, 2, 3, 5}, read.getNodeIds());
    assertArrayEquals(new long[] {101, 102, 105}, read.getLinkIds());
    assertEquals(4.0, read.getCosts()[0], 0);
    LogicalSubPath sub = io.readLogicalSubPath(subPathId, false);
    assertArrayEquals(new long[] {101, 102, 105}, sub.getReferencePath().getLinkIds());
    // Start index and percentage, end index and percentage, and cost all come back exactly as
    // written.
    assertEquals("0:0.5 2:0.5 =2.5", sub.getStartLinkIndex() + ":" + sub.getStartPercentage()
                 + " " + sub.getEndLinkIndex() + ":" + sub.getEndPercentage() + " =" + sub.getCost());

    io.deleteSubPaths(new long[] {subPathId});
    assertEquals(null, io.readLogicalSubPath(subPathId, false));
    // After deletion each read returns null instead of throwing. The count query shows that
    // deletePaths empties PLINK$ as well as PATH$.
    io.deletePaths(new long[] {pathId});
    assertEquals(null, io.readLogicalPath(pathId, false));
    assertEquals("0 0", query("SELECT (SELECT COUNT(*) FROM DW_PATH_PATH$),"
                              + " (SELECT COUNT(*) FROM DW_PATH_PLINK$)"));

    // Mistake: a sub path of a path that was never written.
    long orphan = io.writeSubPath(LODNetworkFactory.createLogicalSubPath(path, 0, 0, 0, 1, 1,
      (Map<String, Object>) null), 999, "ORPHAN", "SUB");
    // The write of the orphan goes through; the missing reference path 999 only comes up on the
    // read, and the message names the sub path's own id.
    try {
      io.readLogicalSubPath(orphan, false);
      fail("a sub path of path 999");
    }
    catch (LODNetworkException e) {
      assertEquals("Reference path 999 does not exist for sub path " + orphan, e.getMessage());
    }
  }

  /** "nodes={1=0.0, 2=1.0} links={101=[0.000>1.000]}": node costs and link intervals. */
  private static String describe(NetworkBuffer b) {
    // TreeMap sorts by id, so the description does not depend on the order in which the buffer
    // returns its elements.
    TreeMap<Long, Double> nodes = new TreeMap<>();
    for (LogicalNode node : b.getElements().getNodes())
      nodes.put(node.getId(), b.getNodeCosts(node.getId())[0]);
    TreeMap<Long, String> links = new TreeMap<>();
    for (NetworkBuffer.LinkIntervals li : b.getElements().getLinkIntervals()) {
      StringBuilder sb = new StringBuilder();
      for (NetworkBuffer.DoubleInterval iv : li.getIntervals())
        sb.append(String.format(Locale.ROOT, "[%.3f>%.3f]", iv.getStart(), iv.getEnd()));
      links.put(li.getLink().getId(), sb.toString());
    }
    return "nodes=" + nodes + " links=" + links;
  }

  @Test
  public void networkBuffers() throws Exception {
    NetworkIO io = network("DW_BUF");
    // Mistake: deleting a buffer before any was written; there are no buffer tables to delete
    // from, and none are made.
    io.deleteNetworkBuffer(1);
    // The pattern covers the four buffer tables NBR$, NBCN$, NBN$ and NBL$ that are counted at the
    // end.
    assertEquals("0", query("SELECT COUNT(*) FROM USER_OBJECTS WHERE OBJECT_NAME LIKE 'DW_BUF_NB%'"));

    // from 1 within 2: 104 (cost 3) is reached at 4 with 1.5 left to go, up to 0.5 / 3
    NetworkBuffer buffer = LODNetworkManager.getNetworkAnalyst(io)
      .networkBuffer(new PointOnNet[] {new PointOnNet(1)}, 2, null);
    // Node 3 is reached at cost 2 through 101 and 102, exactly the radius, so link 105 does not
    // appear.
    String expected = "nodes={1=0.0, 2=1.0, 3=2.0, 4=1.5} links={101=[0.000>1.000],"
      + " 102=[0.000>1.000], 103=[0.000>1.000], 104=[0.000>0.167]}";
    assertEquals(expected, describe(buffer));
    // The returned id is the key for the read and the delete below; comparing the read buffer with
    // the same expected string checks that the costs and intervals survive the round trip.
    long id = io.writeNetworkBuffer(buffer);
    NetworkBuffer read = io.readNetworkBuffer(id);
    assertEquals(expected, describe(read));
    assertEquals("2.0 1 1", read.getRadius() + " " + read.getDirection() + " "
                 + read.getCentralPoints()[0].getNodeId());
    // a quarter along 104: 1.5 + 3 * 0.25
    assertEquals(2.25, read.getCosts(new PointOnNet(104, 0.25))[0], 1e-9);

    io.deleteNetworkBuffer(id);
    // All four buffer tables are empty again after deleteNetworkBuffer.
    assertEquals("0 0 0 0", query("SELECT (SELECT COUNT(*) FROM DW_BUF_NBR$),"
      + " (SELECT COUNT(*) FROM DW_BUF_NBCN$), (SELECT COUNT(*) FROM DW_BUF_NBN$),"
      + " (SELECT COUNT(*) FROM DW_BUF_NBL$)"));
  }

  @Test
  public void pairwisePathCostsInTheResultTable() throws Exception {
    NetworkIO io = network("DW_PAIR");
    NetworkAnalyst analyst = LODNetworkManager.getNetworkAnalyst(io);
    // The Dijkstra is built from the analyst's explorer, cost calculators and level selector, so
    // the pairwise costs use the same network and costs as the analyst.
    DefaultPairwiseShortestPaths pairwise = new DefaultPairwiseShortestPaths(
      new Dijkstra(analyst.getNetworkExplorer(), analyst.getLinkCostCalculators(),
                   analyst.getNodeCostCalculators(), analyst.getLinkLevelSelector()));
    // The NetworkIO is also used as the result store; the cast throws ClassCastException if it
    // does not implement PairwisePathResultIO.
    PairwisePathResultIO result = (PairwisePathResultIO) io;
    result.resetPairwisePathResultIO();
    // from 1 and 2 to 3, 5 and 2; the pair 2 -> 3 is left out (flag 0) and costs infinity
    PointOnNet[][] sources = {{new PointOnNet(1)}, {new PointOnNet(2)}};
    PointOnNet[][] targets = {{new PointOnNet(3)}, {new PointOnNet(5)}, {new PointOnNet(2)}};
    // Rows are sources and columns are targets, so (1, 0) is the pair from node 2 to node 3.
    Matrix<Integer> flags = new Matrix<>(2, 3, Integer.class);
    flags.set(1, 0, 0);
    pairwise.shortestPathsLight(sources, targets, null, flags, 1, result);
    StringBuilder costs = new StringBuilder();
    for (int i = 0; i < 2; i++)
      for (int j = 0; j < 3; j++)
        costs.append(costs.length() > 0 ? " " : "").append(result.readSubPathCost(i, j));
    // Row by row: 1->3 = 1 + 1, 1->5 = 4, 1->2 = 1, then the flagged 2->3, 2->5 = 1 + 2, and 2->2
    // = 0.
    assertEquals("2.0 4.0 1.0 Infinity 3.0 0.0", costs.toString());
    // Six rows, one per pair, the flagged pair included.
    assertEquals("6", query("SELECT COUNT(*) FROM DW_PAIR_PR$"));

    // Mistake: the cost of a pair that was not computed (the errors it logs are kept quiet).
    int level = Logger.getLogger("any").getLevel();
    Logger.setGlobalLevel(9);
    try {
      // The exception wraps the error that carries the message; only the cause's message is
      // checked.
      result.readSubPathCost(2, 0);
      fail("there is no source 2");
    }
    catch (LODNetworkException e) {
      assertEquals("Cannot find saved sub-path cost for (2, 0).", e.getCause().getMessage());
    }
    finally {
      Logger.setGlobalLevel(level);
    }
  }

  @Test
  public void connectedComponentsSaved() throws Exception {
    NetworkIO io = network("DW_COMP");
    // an island, 6 -106-> 7, and the component table, named as LODNetworkWrapper names it
    DbNetworks.execute(conn, "INSERT INTO DW_COMP_NODE$ (NODE_ID) VALUES (6), (7)");
    DbNetworks.execute(conn, "INSERT INTO DW_COMP_LINK$ (LINK_ID, START_NODE_ID, END_NODE_ID,"
                       + " COST, LINK_LEVEL) VALUES (106, 6, 7, 1, 1)");
    DbNetworks.execute(conn, "CREATE TABLE DW_COMP_COMP$ (NODE_ID NUMBER, COMPONENT_ID NUMBER,"
                       + " LINK_LEVEL NUMBER)");
    // Setting the name in the metadata is what points saveConnectedComponents at the table created
    // just above.
    io.getNetworkMetadata().setComponentTableName("DW_COMP_COMP$");
    // The 1 is the link level, and the query below reads only rows with LINK_LEVEL = 1.
    OrderedLongSet[] components = LODNetworkManager.getNetworkAnalyst(io).findConnectedComponents(1);
    io.saveConnectedComponents(components, 1);

    // the largest component first, numbered from 1
    assertEquals("1 1, 1 2, 1 3, 1 4, 1 5, 2 6, 2 7",
                 query("SELECT COMPONENT_ID, NODE_ID FROM DW_COMP_COMP$ WHERE LINK_LEVEL = 1"
                       + " ORDER BY 2"));
    assertEquals(2, io.readNumberOfConnectedComponents(1));
    int[] ids = io.readComponentIds(1);
    // Sorted so that the check does not rely on the order in which readComponentIds returns ids.
    Arrays.sort(ids);
    assertArrayEquals(new int[] {1, 2}, ids);
    // Node 7 is on the island, which is component 2.
    assertEquals(2, io.readComponentId(7, 1));

    // Mistake: the component of a node that the network does not have.
    try {
      io.readComponentId(99, 1);
      fail("there is no node 99");
    }
    catch (LODNetworkException e) {
      // As with the pairwise cost, the message is on the wrapped cause rather than on the
      // LODNetworkException itself.
      assertEquals("Node 99 does not exist", e.getCause().getMessage());
    }
  }
}
