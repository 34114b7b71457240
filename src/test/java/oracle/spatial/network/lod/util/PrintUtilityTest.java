/*
 * Before each test a fresh in-memory network named PRINTED and an analyst over it are built. The
 * tests run analyses on it (a partition, shortest paths, an open tour, a network buffer) and
 * compare what PrintUtility writes with expected lines. The lines helper hands an in-memory
 * PrintStream to a printer callback and splits the captured text into lines, so each expectation
 * is a list of exact strings, including trailing spaces and indentation.
 */
package oracle.spatial.network.lod.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import oracle.spatial.network.lod.LODNetworkFactory;
import oracle.spatial.network.lod.LODNetworkManager;
import oracle.spatial.network.lod.LogicalBasicNetwork;
import oracle.spatial.network.lod.LogicalLightPath;
import oracle.spatial.network.lod.LogicalNetNode;
import oracle.spatial.network.lod.LogicalSubPath;
import oracle.spatial.network.lod.NetworkAnalyst;
import oracle.spatial.network.lod.NetworkBuffer;
import oracle.spatial.network.lod.PointOnNet;
import oracle.spatial.network.lod.TSP;
import oracle.spatial.network.lod.TspPath;

import org.junit.Before;
import org.junit.Test;

/**
 * PrintUtility output for what the analyst returns on a small network.
 * <pre>
 *   1 --101 (1)--> 2 --102 (2)--> 3 --103 (4)--> 17 --104 (2)--> 1      (one-way links)
 *   5 (no links)
 * </pre>
 */
public class PrintUtilityTest
{
  /**
   * A typed null, so that the factory overloads taking a Map are chosen.
   */
  private static final Map<String, Object> NONE = null;

  private LogicalBasicNetwork net;
  private NetworkAnalyst analyst;

  @Before
  public void buildNetwork() throws Exception
  {
    net = LODNetworkFactory.createLogicalBasicNetwork("PRINTED", 1);
    // Sized 18 so that node ids index the array directly up to 17; unused slots stay null.
    LogicalNetNode[] n = new LogicalNetNode[18];
    // Node 5 gets no links, which leaves it unreachable from node 1.
    for (int id : new int[] {1, 2, 3, 5, 17})
    {
      n[id] = LODNetworkFactory.createLogicalNetNode(id, 0, true, NONE);
      net.addNode(n[id]);
    }
    net.addLink(LODNetworkFactory.createLogicalNetLink(101, n[1], n[2], 1, true, false, NONE));
    net.addLink(LODNetworkFactory.createLogicalNetLink(102, n[2], n[3], 2, true, false, NONE));
    // With 103 costing 4, the path 1 -> 17 costs 1 + 2 + 4 = 7.
    net.addLink(LODNetworkFactory.createLogicalNetLink(103, n[3], n[17], 4, true, false, NONE));
    net.addLink(LODNetworkFactory.createLogicalNetLink(104, n[17], n[1], 2, true, false, NONE));
    analyst = LODNetworkManager.getNetworkAnalyst(
        LODNetworkManager.getNetworkIOForInMemoryNetwork(new LogicalBasicNetwork[] {net}));
  }

  /**
   * Because split uses limit -1, output ending in a line break leaves an empty last element, which
   * is why most expected lists end with "".
   */
  private static List<String> lines(Consumer<PrintStream> printer)
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    PrintStream ps = new PrintStream(bytes, true);
    printer.accept(ps);
    // \R matches any line break sequence, so both \n and \r\n separate lines.
    return Arrays.asList(bytes.toString().split("\\R", -1));
  }

  @Test
  public void printsAnalysisResults() throws Exception
  {
    assertEquals(Arrays.asList("Network name is PRINTED", "User data categories loaded are ",
                               "Number of links is 4", "Number of nodes is 5", ""),
                 lines(ps -> PrintUtility.print(ps, net, 0)));
    assertEquals("Number of nodes is 5", lines(ps -> PrintUtility.print(ps, net.getNodes(), false, 0)).get(0));

    // getPartition throws checked exceptions, which a Consumer cannot, so they are wrapped in
    // RuntimeException; indent level 1 gives the four leading spaces expected below.
    List<String> partition =
      lines(ps -> { try { PrintUtility.print(ps, analyst.getNetworkExplorer().getPartition(0, 1, null, null), 1); }
                    catch (Exception e) { throw new RuntimeException(e); } });
    assertEquals("    Partition ID is 0", partition.get(0));
    // All five nodes are internal and there are no boundary links, since the whole network lies in
    // partition 0.
    assertEquals("    Number of internal nodes is 5", partition.get(5));
    assertEquals("    Number of boundary links is 0", partition.get(8));

    // 1 -> 17 over 101, 102, 103: costs to the nodes 1, 3, 7.
    final LogicalSubPath full = analyst.shortestPathDijkstra(new PointOnNet(1), new PointOnNet(17), null);
    // The cost printed after each link is cumulative to its end node: 1, then 1 + 2 = 3, then 3 +
    // 4 = 7.
    List<String> pathLines = Arrays.asList("1 -> 17", "    Costs are 7 ", "    Number of links is 3",
                                           "        101: 1 - 2 | [0] | [1]",
                                           "        102: 2 - 3 | [0] | [3]",
                                           "        103: 3 - 17 | [0] | [7]", "");
    // The cast picks the print overload for a LogicalLightPath.
    assertEquals(pathLines, lines(ps -> PrintUtility.print(ps, (LogicalLightPath) full.getReferencePath(), true, 10, 0)));

    // From the middle of 101 to a quarter of 103: 0.5 + 2 + 1; 0.5 to node 2, 2.5 to node 3.
    final LogicalSubPath part = analyst.shortestPathDijkstra(new PointOnNet(101, 0.5), new PointOnNet(103, 0.25), null);
    // Starting half way along 101 (cost 1) gives 0.5 to node 2, adding 102 gives 2.5 to node 3,
    // and a quarter of 103 (cost 4) adds 1, for 3.5 in total.
    List<String> subPath = lines(ps -> PrintUtility.print(ps, part, true, true, 10, 0));
    // Only the first seven lines are compared.
    assertEquals(Arrays.asList("0.5 on 101 -> 0.25 on 103", "    Total costs are 3.5", "    Intermediate costs: ",
                               "        1. 0.5", "        2. 2.5", "    Reference Path:", "        1 -> 17"),
                 subPath.subList(0, 7));

    // Open tour from 1 over 2 and 3: 1 -> 2 (1), 2 -> 3 (2).
    final PointOnNet[][] stops = {{new PointOnNet(1)}, {new PointOnNet(3)}, {new PointOnNet(2)}};
    // Stops 0, 1, 2 are nodes 1, 3, 2, so the index order 0 2 1 visits nodes 1, 2, 3, with
    // cumulative costs 0, 1 and 1 + 2 = 3.
    final TspPath tour = analyst.tsp(stops, TSP.TourFlag.OPEN, null);
    assertEquals(Arrays.asList("TSP Points Index Order:", "    0 2 1 ", "TSP Points Order:", "    1 2 3 ", "Paths:",
                               "    Number of subPaths is 2", "        1 -> 2", "            Costs are 1 ",
                               "        2 -> 3", "            Costs are 2 ",
                               "Cumulative costs to reach each point:", "    1 costs 0.0", "    2 costs 1", "    3 costs 3", ""),
                 lines(ps -> PrintUtility.print(ps, tour, stops, false, 10, 0)));

    // Within 7 of node 2: nodes 2 (0), 3 (2), 17 (6), all of 102 and 103, half of 104.
    final NetworkBuffer buffer = analyst.networkBuffer(new PointOnNet[] {new PointOnNet(2)}, 7, null);
    // From node 2 with a limit of 7: node 3 is reached at 2 and node 17 at 6, leaving 1 for link
    // 104 (cost 2), which covers (0, 0.5) of it; node 1 would cost 8, so it is not in the buffer.
    assertEquals(Arrays.asList("Network buffer contains 3 nodes and 3 links.", "Nodes: ",
                               "2 costs 0 ", "3 costs 2 ", "17 costs 6 ", "", "Links: ",
                               "102: 2 - 3 costs 2  ",
                               "    interval (0, 1) from link null with entering cost 0 range (0, 2)",
                               "103: 3 - 17 costs 4  ",
                               "    interval (0, 1) from link 102 with entering cost 2 range (2, 6)",
                               "104: 17 - 1 costs 2  ",
                               "    interval (0, 0.5) from link 103 with entering cost 6 range (6, 7)", "", ""),
                 lines(ps -> PrintUtility.print(ps, buffer, true, 10, 10, 0)));
  }

  @Test
  public void printsAPathThatWasNotFound() throws Exception
  {
    // Node 5 has no links, so no path is found, and the printed result shows the returned subpath
    // is null.
    final LogicalSubPath none = analyst.shortestPathDijkstra(new PointOnNet(1), new PointOnNet(5), null);
    assertEquals(Arrays.asList("SubPath is null.", ""), lines(ps -> PrintUtility.print(ps, none, true, 10, 0)));
  }
}
