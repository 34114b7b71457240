/*
 * Reads the networks that DbNetworks builds in the database, through LODNetworkManager's
 * NetworkIO, CachedNetworkIO, NetworkExplorer and NetworkAnalyst, and checks what comes back. Each
 * test first builds its network under its own name on the inherited connection conn. It then gets
 * an IO for that name, either directly or through an analyst over it. Path results are turned into
 * one string by describe, id arrays by sorted and feature results by costs, so that each check
 * compares a single string.
 */
package oracle.spatial.network.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.MBR;
import oracle.spatial.network.lod.CachedNetworkIO;
import oracle.spatial.network.lod.FeaturePath;
import oracle.spatial.network.lod.LODNetworkException;
import oracle.spatial.network.lod.LODNetworkManager;
import oracle.spatial.network.lod.LogicalLink;
import oracle.spatial.network.lod.LongHashMap;
import oracle.spatial.network.lod.LogicalNode;
import oracle.spatial.network.lod.LogicalPartition;
import oracle.spatial.network.lod.LogicalPath;
import oracle.spatial.network.lod.LogicalSubPath;
import oracle.spatial.network.lod.NetworkAnalyst;
import oracle.spatial.network.lod.NetworkExplorer;
import oracle.spatial.network.lod.NetworkIO;
import oracle.spatial.network.lod.PointOnNet;
import oracle.spatial.network.lod.SpatialNetNode;
import oracle.spatial.network.lod.SpatialPartition;

import org.junit.Test;

/**
 * Jobs that read a network from its tables in the database through NetworkIO: analysis, the
 * cached IO and its explorer, elements by id, features. The networks are DbNetworks'.
 */
public class NetworkIOTest extends DbNetworks.WithDatabase {

  /**
   * Tolerance for the double coordinates, ordinates and percentages read back from geometries.
   */
  private static final double EPS = 1e-9;

  /** "1-2-3 [101,102] =2.0" for each path. */
  private static String describe(LogicalSubPath... paths) {
    // Each path becomes its reference path's node ids joined by "-", then its link ids without
    // spaces, then " =" and the sub path's own cost. Paths are joined by ", " in the order given,
    // so the analyst's result order is part of what is checked. For example, nodes 1, 2, 3 with
    // links 101, 102 at cost 2.0 give "1-2-3 [101,102] =2.0".
    List<String> result = new ArrayList<>();
    for (LogicalSubPath p : paths) {
      LogicalPath ref = p.getReferencePath();
      StringBuilder sb = new StringBuilder();
      for (long id : ref.getNodeIds())
        sb.append(sb.length() > 0 ? "-" : "").append(id);
      sb.append(' ').append(Arrays.toString(ref.getLinkIds()).replace(" ", ""));
      // The cost is the sub path's, not the reference path's, so sub path 8 below shows 2.5
      // although its path 7 is stored with cost 4.
      result.add(sb.append(" =").append(p.getCost()).toString());
    }
    return String.join(", ", result);
  }

  @Test
  public void analysisOnNodeAndLinkTables() throws Exception {
    DbNetworks.plain(conn, "IO_PLAIN", false);
    NetworkAnalyst analyst = LODNetworkManager.getNetworkAnalyst(
      LODNetworkManager.getNetworkIO(conn, "IO_PLAIN", null, null));
    // The expected total of 4.0 through node 3 is the cheapest route from 1 to 5 on the single
    // level.
    assertEquals("1-2-3-5 [101,102,105] =4.0",
                 describe(analyst.shortestPathDijkstra(new PointOnNet(1), new PointOnNet(5), null)));
    // Results come in ascending cost: node 2 at 1.0, node 4 at 1.5, node 3 at 2.0, all within the
    // bound 2. nearestNeighbors with 2 keeps the first two of that same order.
    assertEquals("1-2 [101] =1.0, 1-4 [103] =1.5, 1-2-3 [101,102] =2.0",
                 describe(analyst.withinCost(new PointOnNet(1), 2, null, null)));
    assertEquals("1-2 [101] =1.0, 1-4 [103] =1.5",
                 describe(analyst.nearestNeighbors(new PointOnNet(1), 2, null, null)));
  }

  @Test
  public void analysisOnPartitionedTwoLevelNetwork() throws Exception {
    DbNetworks.partitioned(conn, "IO_PART", false);
    // Unlike the plain test, the IO here is made from DbNetworks.dataSource(conn) rather than from
    // the connection itself.
    NetworkAnalyst analyst = LODNetworkManager.getNetworkAnalyst(
      LODNetworkManager.getNetworkIO(DbNetworks.dataSource(conn), "IO_PART", null, null));
    // on level 1 across both partitions; on level 2 over its links 203, 204, 207
    assertEquals("1-2-3-4-5-6 [201,202,204,205,206] =5.0",
                 describe(analyst.shortestPathDijkstra(new PointOnNet(1), new PointOnNet(6), null)));
    // With level 2 passed, the search uses only that level's links, so the cost is 7.0 where level
    // 1 gives 5.0.
    assertEquals("1-3-4-6 [203,204,207] =7.0",
                 describe(analyst.shortestPathDijkstra(new PointOnNet(1), new PointOnNet(6), 2, null)));
    assertEquals("3-4 [204] =1.0, 3-4-5 [204,205] =2.0",
                 describe(analyst.withinCost(new PointOnNet(3), 2, null, null)));
    assertEquals("2-3 [202] =1.0, 2-3-4 [202,204] =2.0",
                 describe(analyst.nearestNeighbors(new PointOnNet(2), 2, null, null)));

    // Mistake: a node that the partition table does not know.
    try {
      analyst.shortestPathDijkstra(new PointOnNet(1), new PointOnNet(99), null);
      fail("node 99 has no partition");
    }
    catch (LODNetworkException e) {
      // The analyst reports the failed partition lookup with this exact message.
      assertEquals("Getting partition ID for node 99 failed.", e.getMessage());
    }
  }

  @Test
  public void cachedNetworkIOKeepsThePartitionsItReads() throws Exception {
    DbNetworks.partitioned(conn, "IO_CACHED", false);
    // A caching IO, so partitions read by one search stay in its network cache.
    CachedNetworkIO io = LODNetworkManager.getCachedNetworkIO(conn, "IO_CACHED", null, null);
    NetworkAnalyst analyst = LODNetworkManager.getNetworkAnalyst(io);
    assertEquals("1-2-3-4-5-6 [201,202,204,205,206] =5.0",
                 describe(analyst.shortestPathDijkstra(new PointOnNet(1), new PointOnNet(6), null)));
    // The search from 1 to 6 read both partitions of level 1 into the cache.
    LongHashMap<LogicalPartition> cached = io.getNetworkCache().getPartitions(1);
    assertEquals(2, cached.size());

    // partition 2 as the explorer sees it is the cached one: nodes 4, 5, 6, the far ends 3
    // (of 204) and 1 (of 208), and the links that touch it
    NetworkExplorer explorer = analyst.getNetworkExplorer();
    LogicalPartition p2 = explorer.getPartition(2, 1, null, null);
    // assertSame shows that the explorer returns the cached partition object rather than reading
    // it anew.
    assertSame(cached.get(2), p2);
    // Internal node ids hold only the partition's own nodes; getNodeIds adds the far ends 1 and 3.
    assertEquals("[4, 5, 6]", sorted(p2.getInternalNodeIds()));
    assertEquals("[1, 3, 4, 5, 6]", sorted(p2.getNodeIds()));
    assertEquals("[204, 205, 206, 207, 208]", sorted(p2.getLinkIds()));
    // Node 4's first in-link is 204, the link that enters partition 2 from node 3.
    assertEquals(204, explorer.getNetNode(4, 1, null, null).getInLinks(false)[0].getId());

    // Mistake: a partition that is not in the partition table is empty.
    assertEquals(0, explorer.getPartition(9, 1, null, null).getNumberOfNodes());
  }

  /**
   * Sorts a clone, so the array handed in keeps its order; the result reads like "[4, 5, 6]".
   */
  private static String sorted(long[] ids) {
    long[] copy = ids.clone();
    Arrays.sort(copy);
    return Arrays.toString(copy);
  }

  @Test
  public void readElementsAndPathsById() throws Exception {
    // The flag is true here, as for IO_READP below, so readSpatialNode and the path lines have
    // geometry to return.
    DbNetworks.plain(conn, "IO_READ", true);
    NetworkIO io = LODNetworkManager.getNetworkIO(conn, "IO_READ", null, null);

    // Mistake: an id that is not in the tables gives a null entry.
    LogicalNode[] nodes = io.readLogicalNodes(new long[] {4, 99, 2}, false);
    assertEquals(4, nodes[0].getId());
    assertNull(nodes[1]);
    assertEquals(2, nodes[2].getId());
    LogicalLink link = io.readLogicalLinks(new long[] {104}, false)[0];
    assertEquals("4 -> 3 costs 3.0",
                 link.getStartNodeId() + " -> " + link.getEndNodeId() + " costs " + link.getCost());
    assertArrayEquals(new double[] {1, 1}, io.readSpatialNode(4, false).getGeometry().getPoint(),
                      EPS);

    // path 7: 1-2-3-5, stored with its line; sub path 8: from half 101 to half 105
    DbNetworks.execute(conn, "INSERT INTO IO_READ_PATH$ (PATH_ID, START_NODE_ID, END_NODE_ID,"
                       + " COST, GEOMETRY) VALUES (7, 1, 5, 4, ?)", JGeometry.storeJS(
                         JGeometry.createLinearLineString(new double[] {0, 0, 3, 0}, 2, 0), conn));
    DbNetworks.execute(conn, "INSERT INTO IO_READ_PLINK$ (PATH_ID, LINK_ID, SEQ_NO)"
                       + " VALUES (7, 101, 1), (7, 102, 2), (7, 105, 3)");
    DbNetworks.execute(conn, "INSERT INTO IO_READ_SPATH$ (SUBPATH_ID, REFERENCE_PATH_ID,"
                       + " START_LINK_INDEX, END_LINK_INDEX, START_PERCENTAGE, END_PERCENTAGE,"
                       + " COST) VALUES (8, 7, 0, 2, 0.5, 0.5, 2.5)");
    // readLogicalPath gives nodes and links in the SEQ_NO order of the path link rows.
    LogicalPath path = io.readLogicalPath(7, false);
    assertArrayEquals(new long[] {1, 2, 3, 5}, path.getNodeIds());
    assertArrayEquals(new long[] {101, 102, 105}, path.getLinkIds());
    // Read by id, the path returns the line stored in its GEOMETRY column: two points.
    assertArrayEquals(new double[] {0, 0, 3, 0},
                      io.readSpatialPath(7, false).getGeometry().getOrdinatesArray(), EPS);
    // the line of a path read without its own: its links' lines joined
    assertArrayEquals(new double[] {0, 0, 1, 0, 2, 0, 3, 0},
                      io.readSpatialPath(path).getGeometry().getOrdinatesArray(), EPS);
    // The sub path starts at 0.5 of link index 0 (101) and ends at 0.5 of link index 2 (105). Its
    // cost of 2.5 is the stored COST column.
    LogicalSubPath sub = io.readLogicalSubPath(8, false);
    assertEquals("1-2-3-5 [101,102,105] =2.5", describe(sub));
    assertEquals(0.5, sub.getStartPercentage(), EPS);
    // The line starts halfway along 101, at (0.5, 0), and ends halfway along 105, at (2.5, 0).
    // Between those points lie the whole of 102 and the nodes at x = 1 and x = 2.
    assertArrayEquals(new double[] {0.5, 0, 1, 0, 2, 0, 2.5, 0},
                      io.readSpatialSubPath(sub).getGeometry().getOrdinatesArray(), EPS);

    // partition 2 of the spatial partitioned network: nodes 4 (3,0), 5 (4,1), 6 (5,0) and the
    // far ends 3 (2,0) and 1 (0,0); the MBR of the partition table's nodes leaves those out
    DbNetworks.partitioned(conn, "IO_READP", true);
    NetworkIO pio = LODNetworkManager.getNetworkIO(conn, "IO_READP", null, null);
    SpatialPartition part = pio.readSpatialPartition(2, 1, false);
    assertArrayEquals(new double[] {4, 1},
                      ((SpatialNetNode) part.getNode(5)).getGeometry().getPoint(), EPS);
    // The read partition's MBR spans node 1 at (0,0) to node 6 at (5,0) and node 5 at (4,1), so it
    // runs from x 0 to 5 and from y 0 to 1.
    MBR mbr = part.getMBR();
    assertArrayEquals(new double[] {0, 0, 5, 1},
                      new double[] {mbr.getLow(0), mbr.getLow(1), mbr.getHigh(0), mbr.getHigh(1)},
                      EPS);
    assertArrayEquals(new double[] {3, 0, 5, 1}, pio.readSpatialPartitionMBR(2, 1).getMBR(), EPS);
  }

  @Test
  public void featuresRegisteredForTheNetwork() throws Exception {
    DbNetworks.plain(conn, "IO_FEAT", false);
    DbNetworks.features(conn, "IO_FEAT");
    // Mistake: feature 14 lies on link 999, which the network does not have; it is never found.
    DbNetworks.execute(conn, "INSERT INTO IO_FEAT_F7_REL$ VALUES (14, 2, 999, 0.5, 0, 1)");
    NetworkIO io = LODNetworkManager.getNetworkIO(conn, "IO_FEAT", null, null);
    // Layer 7 is named F7 in the feature metadata that the IO read.
    assertEquals("F7", io.getNetworkMetadata().getFeatureMetadata().getFeatureLayerMetadata(7)
                         .getFeatureLayerName());
    NetworkAnalyst analyst = LODNetworkManager.getNetworkAnalyst(io);
    int[] layers = {7};
    // from 1: 11 at node 2 costs 1; 12 costs 1 + 1 + 2 * 0.25 = 2.5; 13 costs 1.5 + 3 * 0.5 = 3
    assertEquals("11:1.0 12:2.5", costs(analyst.nearestFeatures(at(1), 2, layers, null, null)));
    // With a bound of 10, all three features on real links come back in ascending cost, and 14 is
    // still absent.
    assertEquals("11:1.0 12:2.5 13:3.0",
                 costs(analyst.withinCostFeatures(at(1), 10, layers, null, null)));
  }

  /** "id:cost" of each result, in the order returned. */
  private static String costs(FeaturePath[] paths) {
    StringBuilder sb = new StringBuilder();
    for (FeaturePath p : paths)
      sb.append(sb.length() == 0 ? "" : " ").append(p.getFeature().getId()).append(':')
        .append(p.getPath().getCosts()[0]);
    return sb.toString();
  }
}
