package oracle.spatial.network.lod;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/**
 * Trace, within-cost, nearest-neighbour and reachability jobs of NetworkAnalyst on a small
 * directed in-memory network (all links one way):
 * <pre>
 *   101: 1->2 cost 2    102: 2->3 cost 3    103: 1->3 cost 6
 *   104: 3->4 cost 1    105: 4->1 cost 4    106: 5->4 cost 2
 * </pre>
 */
public class TraceAndSearchTest {

    /**
     * Rebuilt before every test, so no test sees the state of another.
     */
    private NetworkAnalyst analyst;

    @Before
    public void setUp() throws Exception {
        LogicalBasicNetwork net = LODNetworkFactory.createLogicalBasicNetwork("TRACE", 1);
        // Sized 6 so node ids 1..5 index it directly.
        LogicalNetNode[] n = new LogicalNetNode[6];
        for (int i = 1; i <= 5; i++) {
            n[i] = LODNetworkFactory.createLogicalNetNode(i, 0, true, (Map<String, Object>) null);
            net.addNode(n[i]);
        }
        // Costs are whole numbers here, so an int row is enough; they widen to double in the call.
        int[][] links = {{101, 1, 2, 2}, {102, 2, 3, 3}, {103, 1, 3, 6},
                         {104, 3, 4, 1}, {105, 4, 1, 4}, {106, 5, 4, 2}};
        for (int[] l : links) {
            net.addLink(LODNetworkFactory.createLogicalNetLink(l[0], n[l[1]], n[l[2]], l[3],
                    true, false, (Map<String, Object>) null));
        }
        analyst = LODNetworkManager.getNetworkAnalyst(
                LODNetworkManager.getNetworkIOForInMemoryNetwork(new LogicalBasicNetwork[] {net}));
    }

    /** "1-2-3 [101,102] 0:0.000-1:1.000 =5.000" for a full sub path, "1>3 n2/3 ..." (links/nodes) for a light one. */
    private static List<String> describe(LogicalLightSubPath[] paths) {
        List<String> result = new ArrayList<String>();
        for (LogicalLightSubPath p : paths) {
            StringBuilder sb = new StringBuilder();
            // A full sub path lists every node and link id; a light one gives only its end nodes
            // and the link and node counts.
            if (p instanceof LogicalSubPath) {
                LogicalPath ref = ((LogicalSubPath) p).getReferencePath();
                long[] nodes = ref.getNodeIds();
                for (int i = 0; i < nodes.length; i++) {
                    sb.append(i > 0 ? "-" : "").append(nodes[i]);
                }
                // Spaces are dropped so the link list reads "[101,102]".
                sb.append(' ').append(Arrays.toString(ref.getLinkIds()).replace(" ", ""));
            } else {
                LogicalLightPath ref = p.getReferenceLightPath();
                sb.append(ref.getStartNodeId()).append('>').append(ref.getEndNodeId())
                  .append(" n").append(ref.getNumberOfLinks()).append('/').append(ref.getNumberOfNodes());
            }
            // Locale.ROOT keeps the decimal point a '.', whatever the default locale; 5/6 prints
            // as 0.833.
            sb.append(String.format(Locale.ROOT, " %d:%.3f-%d:%.3f =%.3f", p.getStartLinkIndex(),
                    p.getStartPercentage(), p.getEndLinkIndex(), p.getEndPercentage(), p.getCost()));
            result.add(sb.toString());
        }
        return result;
    }

    private static List<String> describe(PathToPoint[] paths) {
        List<String> result = new ArrayList<String>();
        for (PathToPoint p : paths) {
            // Each path is wrapped in a one-element array to reuse the sub path format.
            result.add(p.getPoint() + " " + describe(new LogicalLightSubPath[] {p.getSubPath()}).get(0));
        }
        return result;
    }

    @Test
    public void traceOutAndTraceInWithinCost() throws Exception {
        // From 1 within 5: node 2 at 2, node 3 at 5 through 2, and link 103 (cost 6) cut at 5/6.
        assertEquals(Arrays.asList(
                "1-2 [101] 0:0.000-0:1.000 =2.000",
                "1-2-3 [101,102] 0:0.000-1:1.000 =5.000",
                "1-3 [103] 0:0.000-0:0.833 =5.000"),
                describe(analyst.traceOut(new PointOnNet(1), 5, null, null)));

        // Into 4 within 4: 3 at 1, 5 at 2, 2 at 4, and the second half of 103 (3 + 1 = 4);
        // the paths run forward, towards 4.
        assertEquals(Arrays.asList(
                "3-4 [104] 0:0.000-0:1.000 =1.000",
                "1-3-4 [103,104] 0:0.500-1:1.000 =4.000",
                "5-4 [106] 0:0.000-0:1.000 =2.000",
                "2-3-4 [102,104] 0:0.000-1:1.000 =4.000"),
                describe(analyst.traceIn(new PointOnNet(4), 4, null, null)));

        // The light form gives the same paths as end nodes and link counts.
        assertEquals(Arrays.asList(
                "3>4 n1/2 0:0.000-0:1.000 =1.000",
                "1>4 n2/3 0:0.500-1:1.000 =4.000",
                "5>4 n1/2 0:0.000-0:1.000 =2.000",
                "2>4 n2/3 0:0.000-1:1.000 =4.000"),
                describe(analyst.traceInLight(new PointOnNet[] {new PointOnNet(4)}, 4, 1, 1,
                        null, null, false)));

        // Mistake: an unknown start node.
        NodeNotFoundException e = assertThrows(NodeNotFoundException.class,
                () -> analyst.traceOut(new PointOnNet(99), 5, null, null));
        assertEquals("Node 99 cannot be found.", e.getMessage());
    }

    @Test
    public void withinCostAndNearestNeighbors() throws Exception {
        // Unlike a trace, the cut link 103 is not reported.
        assertEquals(Arrays.asList(
                "1-2 [101] 0:0.000-0:1.000 =2.000",
                "1-2-3 [101,102] 0:0.000-1:1.000 =5.000"),
                describe(analyst.withinCost(new PointOnNet(1), 5, null, null)));
        // Into 4 within 4, link 103 is left out because only its second half fits.
        assertEquals(Arrays.asList(
                "3-4 [104] 0:0.000-0:1.000 =1.000",
                "5-4 [106] 0:0.000-0:1.000 =2.000",
                "2-3-4 [102,104] 0:0.000-1:1.000 =4.000"),
                describe(analyst.withinReachingCost(new PointOnNet(4), 4, null, null)));
        assertEquals(Arrays.asList(
                "3>4 n1/2 0:0.000-0:1.000 =1.000",
                "5>4 n1/2 0:0.000-0:1.000 =2.000",
                "2>4 n2/3 0:0.000-1:1.000 =4.000"),
                describe(analyst.withinReachingCostLight(new PointOnNet[] {new PointOnNet(4)}, 4,
                        1, 1, null, null, false)));

        // From the middle of link 101 (1 to node 2): the three nearest are 2, 3 and 4.
        assertEquals(Arrays.asList(
                "1-2 [101] 0:0.500-0:1.000 =1.000",
                "1-2-3 [101,102] 0:0.500-1:1.000 =4.000",
                "1-2-3-4 [101,102,104] 0:0.500-2:1.000 =5.000"),
                describe(analyst.nearestNeighbors(new PointOnNet(101, 0.5), 3, null, null)));
        // Asking for 2 keeps 3 and 5, at 1 and 2, and drops 2 at 4.
        assertEquals(Arrays.asList(
                "3-4 [104] 0:0.000-0:1.000 =1.000",
                "5-4 [106] 0:0.000-0:1.000 =2.000"),
                describe(analyst.nearestReachingNeighbors(new PointOnNet(4), 2, null, null)));

        // Point forms: targets in the middle of 102, 104 and 105.
        PointOnNet[][] targets = {{new PointOnNet(102, 0.5)}, {new PointOnNet(104, 0.5)},
                                  {new PointOnNet(105, 0.5)}};
        // From 1: 2 + 1.5, 5 + 0.5 (and 6 + 2 for 105, not among the two nearest).
        assertEquals(Arrays.asList(
                "102@0.5 1>3 n2/3 0:0.000-1:0.500 =3.500",
                "104@0.5 1>4 n3/4 0:0.000-2:0.500 =5.500"),
                describe(analyst.nearestPoints(new PointOnNet[] {new PointOnNet(1)}, targets, 2,
                        null, false)));
        // Into 4 within 6: 0.5 and 1.5 + 1; 105 needs 2 + 6.
        assertEquals(Arrays.asList(
                "104@0.5 3>4 n1/2 0:0.500-0:1.000 =0.500",
                "102@0.5 2>4 n2/3 0:0.500-1:1.000 =2.500"),
                describe(analyst.withinReachingCostPoints(new PointOnNet[] {new PointOnNet(4)},
                        targets, 6, null, false)));

        // Mistake: a start point on an unknown link.
        LinkNotFoundException e = assertThrows(LinkNotFoundException.class,
                () -> analyst.withinCost(new PointOnNet(999, 0.5), 5, null, null));
        assertEquals("Link 999 cannot be found.", e.getMessage());
    }

    @Test
    public void searchesClimbFromTheFirstToTheSecondLinkLevel() throws Exception {
        // Level 1 holds every link, level 2 only 105 and 106 (one-way):
        //   101: 1->2 (4)  102: 1->3 (1)  103: 3->4 (1)  105: 2->5 (3)  106: 5->6 (3)
        //   107: 6->7 (1)  108: 5->8 (1)
        // From node 1 the nearest node with an out-link on level 2 is 2, at 4.
        NetworkAnalyst levels = twoLevels(new int[][] {{101, 1, 2, 4, 1, 0}, {102, 1, 3, 1, 1, 0},
                {103, 3, 4, 1, 1, 0}, {105, 2, 5, 3, 2, 0}, {106, 5, 6, 3, 2, 0}, {107, 6, 7, 1, 1, 0},
                {108, 5, 8, 1, 1, 0}}, 2, 5, 6);
        // Only nodes 2, 5 and 6 are also on level 2.
        PointOnNet one = new PointOnNet(1);

        // Level-2 goals (nodes with a level-2 out-link): 2, then 5 over 105.
        assertEquals(Arrays.asList(
                "1-2 [101] 0:0.000-0:1.000 =4.000",
                "1-2-5 [101,105] 0:0.000-1:1.000 =7.000"),
                describe(levels.nearestNeighbors(one, 2, 2, 2, null, null)));
        // Within 8 the same two goals as for the two nearest: 2 at 4 and 5 at 7.
        assertEquals(Arrays.asList(
                "1-2 [101] 0:0.000-0:1.000 =4.000",
                "1-2-5 [101,105] 0:0.000-1:1.000 =7.000"),
                describe(levels.withinCost(one, 8, 2, 2, null, null)));
        // Every node is a goal; 4 of the limit 8 is left on level 2, so 6 (at 10) is not reached
        // and 106 is cut at a third.
        assertEquals(Arrays.asList(
                "1-2 [101] 0:0.000-0:1.000 =4.000",
                "1-2-5 [101,105] 0:0.000-1:1.000 =7.000"),
                describe(levels.withinCost(one, 8, 2, 1, null, null)));
        // The trace also reports 106 cut at (8 - 7) / 3, a third of its cost 3.
        assertEquals(Arrays.asList(
                "1-2 [101] 0:0.000-0:1.000 =4.000",
                "1-2-5 [101,105] 0:0.000-1:1.000 =7.000",
                "1-2-5-6 [101,105,106] 0:0.000-2:0.333 =8.000"),
                describe(levels.traceOut(one, 8, 2, 1, null, null)));
    }

    /** Nodes 1..8, those given also on level 2; links as {id, start, end, cost, level, two-way}. */
    private static NetworkAnalyst twoLevels(int[][] links, Integer... level2Nodes) throws Exception {
        LogicalBasicNetwork level1 = LODNetworkFactory.createLogicalBasicNetwork("LEVELS", 1);
        LogicalBasicNetwork level2 = LODNetworkFactory.createLogicalBasicNetwork("LEVELS", 2);
        LogicalNetNode[] n = new LogicalNetNode[9];
        for (int i = 1; i <= 8; i++) {
            // level2Nodes is an Integer array, so contains(i) compares boxed ids; with int... the
            // list would hold a single int[] and never match.
            int level = Arrays.asList(level2Nodes).contains(i) ? 2 : 1;
            n[i] = LODNetworkFactory.createLogicalNetNode(i, 0, true, level, (Map<String, Object>) null);
            level1.addNode(n[i]);
            if (level == 2) {
                // Level 2 gets a separate node object for the same id.
                level2.addNode(LODNetworkFactory.createLogicalNetNode(i, 0, true, 2, (Map<String, Object>) null));
            }
        }
        // Every link goes to level 1 with its own level; level-2 links are also copied to level 2.
        for (int[] l : links) {
            level1.addLink(LODNetworkFactory.createLogicalNetLink(l[0], l[4], n[l[1]], n[l[2]], l[3],
                    true, l[5] == 1, (Map<String, Object>) null));
            if (l[4] == 2) {
                // getNode finds the level-2 copies, so the nodes must be added before the links.
                level2.addLink(LODNetworkFactory.createLogicalNetLink(l[0], 2, level2.getNode(l[1]),
                        level2.getNode(l[2]), l[3], true, l[5] == 1, (Map<String, Object>) null));
            }
        }
        return LODNetworkManager.getNetworkAnalyst(
                LODNetworkManager.getNetworkIOForInMemoryNetwork(new LogicalBasicNetwork[] {level1, level2}));
    }

    @Test
    public void reachingAndLightSearchesClimbToTheSecondLinkLevel() throws Exception {
        // 105 (5<->6) and 106 (6->4) on level 2, the rest on level 1; 102 and 105 two-way.
        NetworkAnalyst levels = twoLevels(new int[][] {{101, 1, 2, 30, 1, 0}, {102, 2, 3, 30, 1, 1},
                {103, 3, 4, 30, 1, 0}, {104, 1, 5, 40, 1, 0}, {105, 5, 6, 28, 2, 1}, {106, 6, 4, 40, 2, 0},
                {107, 2, 6, 55, 1, 0}, {108, 6, 3, 25, 1, 0}, {109, 4, 7, 25, 1, 0}, {110, 8, 5, 35, 1, 0}},
                4, 5, 6);
        PointOnNet[] three = {new PointOnNet(3)};
        PointOnNet[] one = {new PointOnNet(1)};
        // Towards 3: 6 reaches it over 108 and climbs to level 2, where 5 reaches 6 over 105.
        List<String> reaching = Arrays.asList("6-3 [108] 0:0.000-0:1.000 =25.000",
                "5-6-3 [105,108] 0:0.000-1:1.000 =53.000");
        assertEquals(reaching, describe(levels.nearestReachingNeighbors(three, 3, 2, 1, null, null)));
        assertEquals(reaching, describe(levels.withinReachingCost(three[0], 120, 2, 1, null, null)));
        // With 40, 15 of 105's 28 is left, so the path starts at 1 - 15/28 = 0.464 along it.
        assertEquals(Arrays.asList("6-3 [108] 0:0.000-0:1.000 =25.000",
                "5-6-3 [105,108] 0:0.464-1:1.000 =40.000"),
                describe(levels.traceIn(three[0], 40, 2, 1, null, null)));
        assertEquals(Arrays.asList("6-3 [108] 0:0.000-0:1.000 =25.000", "5>3 n2/3 0:0.000-1:1.000 =53.000"),
                describe(levels.nearestReachingNeighborsLight(three, 3, 2, 1, null, null)));
        assertEquals(Arrays.asList("6-3 [108] 0:0.000-0:1.000 =25.000", "5>3 n2/3 0:0.464-1:1.000 =40.000"),
                describe(levels.traceInLight(three, 40, 2, 1, null, null, false)));
        // From 1: 5 over 104, then 6 and 4 on level 2.
        List<String> light = Arrays.asList("1-5 [104] 0:0.000-0:1.000 =40.000",
                "1>6 n2/3 0:0.000-1:1.000 =68.000", "1>4 n3/4 0:0.000-2:1.000 =108.000");
        assertEquals(light, describe(levels.nearestNeighborsLight(one, 3, 2, 1, null, null)));
        assertEquals(light, describe(levels.withinCostLight(one, 120, 2, 1, null, null, false)));
        // Within 80, 12 of 106's 40 is covered: 0.300.
        assertEquals(Arrays.asList("1-5 [104] 0:0.000-0:1.000 =40.000", "1>6 n2/3 0:0.000-1:1.000 =68.000",
                "1>4 n3/4 0:0.000-2:0.300 =80.000"),
                describe(levels.traceOutLight(one, 80, 2, 1, null, null, false)));
    }

    @Test
    public void reachableReachingAndConnectedNodes() throws Exception {
        int bfs = NetworkAnalyst.BREADTH_FIRST_SEARCH;
        int dfs = NetworkAnalyst.DEPTH_FIRST_SEARCH;
        // 1 reaches 2 and 3, then 4 (4 -> 1 leads back to the start, which is left out).
        assertArrayEquals(new long[] {2, 3, 4},
                analyst.findReachableNodes(bfs, 1, 1, null, null).toArray());
        // Depth first goes on from 3 to 4 before coming back for 2.
        assertArrayEquals(new long[] {3, 4, 2},
                analyst.findReachableNodes(dfs, 1, 1, null, null).toArray());
        // 4 is reached from 3 and 5, they from 2 and 1.
        assertArrayEquals(new long[] {3, 5, 2, 1},
                analyst.findReachingNodes(bfs, 4, 1, null, null).toArray());
        assertArrayEquals(new long[] {5, 3, 1, 2},
                analyst.findReachingNodes(dfs, 4, 1, null, null).toArray());
        // 5 has no in-link, yet every node is connected to it.
        assertArrayEquals(new long[] {4, 3, 1, 2},
                analyst.findConnectedNodes(bfs, 5, 1, null, null).toArray());
        // Node 5 has no in-link, so nothing reaches it; the start itself is never listed.
        assertArrayEquals(new long[0], analyst.findReachingNodes(bfs, 5, 1, null, null).toArray());
        // From the middle of 102 the search starts at its end node 3 and comes round to 2.
        assertArrayEquals(new long[] {3, 4, 1, 2}, analyst.findReachableNodes(bfs,
                new PointOnNet[] {new PointOnNet(102, 0.5)}, 1, null, null).toArray());

        // Mistake: an unknown start node.
        assertThrows(NodeNotFoundException.class,
                () -> analyst.findReachableNodes(bfs, 99, 1, null, null));
    }
}
