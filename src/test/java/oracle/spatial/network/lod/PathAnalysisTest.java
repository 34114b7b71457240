package oracle.spatial.network.lod;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Path jobs of NetworkAnalyst on an in-memory network, from LODNetworkFactory through
 * LODNetworkManager.getNetworkIOForInMemoryNetwork and LODNetworkManager.getNetworkAnalyst.
 */
public class PathAnalysisTest {

    private static final double EPS = 1e-9;

    /**
     * One-way links (id: start -> end, cost):
     * <pre>
     * 101: 1 -> 2, 1     102: 2 -> 3, 1     103: 1 -> 3, 3     104: 3 -> 4, 1
     * 105: 2 -> 4, 4     106: 4 -> 5, 2     107: 1 -> 6, 2     108: 6 -> 4, 2.5
     * </pre>
     * Paths from 1 to 5: A = 1-2-3-4-5 (5), B = 1-3-4-5 (6), C = 1-6-4-5 (6.5), D = 1-2-4-5 (7).
     */
    private static NetworkAnalyst analyst() throws LODNetworkException {
        return analyst(new double[][] {{101, 1, 2, 1}, {102, 2, 3, 1}, {103, 1, 3, 3},
            {104, 3, 4, 1}, {105, 2, 4, 4}, {106, 4, 5, 2}, {107, 1, 6, 2}, {108, 6, 4, 2.5}}, 6, null);
    }

    /** Builds one level of one-way links {id, start, end, cost}; xy, if given, goes to user data category 0. */
    private static NetworkAnalyst analyst(double[][] links, int numNodes, double[][] xy)
            throws LODNetworkException {
        LogicalBasicNetwork net = LODNetworkFactory.createLogicalBasicNetwork("NET", 1);
        LogicalNetNode[] nodes = new LogicalNetNode[numNodes + 1];
        for (int id = 1; id <= numNodes; id++) {
            if (xy == null) {
                nodes[id] = LODNetworkFactory.createLogicalNetNode(id, 0, true, (Map<String, Object>) null);
            } else {
                UserData coords = new UserDataImpl(new Object[] {xy[id][0], xy[id][1]});
                nodes[id] = LODNetworkFactory.createLogicalNetNode(id, 0, 1, 0, true, 1, 0, 0,
                    new CategorizedUserDataImpl(new UserData[] {coords}));
            }
            net.addNode(nodes[id]);
        }
        for (double[] l : links) {
            net.addLink(LODNetworkFactory.createLogicalNetLink((long) l[0], nodes[(int) l[1]],
                nodes[(int) l[2]], l[3], true, false, (Map<String, Object>) null));
        }
        return LODNetworkManager.getNetworkAnalyst(
            LODNetworkManager.getNetworkIOForInMemoryNetwork(new LogicalBasicNetwork[] {net}));
    }

    private static Dijkstra dijkstra(NetworkAnalyst analyst) {
        return new Dijkstra(analyst.getNetworkExplorer(),
            new LinkCostCalculator[] {DefaultLinkCostCalculator.getLinkCostCalculator()},
            new NodeCostCalculator[] {DefaultNodeCostCalculator.getNodeCostCalculator()},
            new DummyLinkLevelSelector(1));
    }

    private static PointOnNet[] node(long id) {
        return new PointOnNet[] {new PointOnNet(id)};
    }

    private static void assertPath(LogicalSubPath path, long[] nodeIds, long[] linkIds, double cost) {
        assertArrayEquals(nodeIds, path.getReferencePath().getNodeIds());
        assertArrayEquals(linkIds, path.getReferencePath().getLinkIds());
        assertEquals(cost, path.getCost(), EPS);
    }

    private static final long[] A_NODES = {1, 2, 3, 4, 5}, A_LINKS = {101, 102, 104, 106};
    private static final long[] B_NODES = {1, 3, 4, 5}, B_LINKS = {103, 104, 106};
    private static final long[] C_NODES = {1, 6, 4, 5}, C_LINKS = {107, 108, 106};
    private static final long[] D_NODES = {1, 2, 4, 5}, D_LINKS = {101, 105, 106};

    @Test
    public void shortestPathBetweenNodesAndBetweenPointsOnLinks() throws Exception {
        NetworkAnalyst analyst = analyst();
        assertPath(analyst.shortestPathDijkstra(new PointOnNet(1), new PointOnNet(5), null),
            A_NODES, A_LINKS, 5);

        // from the middle of 101 to a quarter of 106: 0.5 + 1 + 1 + 0.5
        PointOnNet[] start = {new PointOnNet(101, 0.5)};
        PointOnNet[] end = {new PointOnNet(106, 0.25)};
        LogicalSubPath forward = analyst.shortestPath(start, end, null, dijkstra(analyst));
        assertPath(forward, A_NODES, A_LINKS, 3);
        assertEquals(0.5, forward.getStartPercentage(), EPS);
        assertEquals(0.25, forward.getEndPercentage(), EPS);

        // the reverse search goes back from its first points and returns the path forward
        LogicalSubPath reverse = analyst.reverseShortestPath(end, start, null, dijkstra(analyst));
        assertPath(reverse, A_NODES, A_LINKS, 3);
        assertEquals(0.5, reverse.getStartPercentage(), EPS);
        assertEquals(0.25, reverse.getEndPercentage(), EPS);

        // a search that goes on from an earlier one: at the start point the current node is 1
        Dijkstra goingOn = dijkstra(analyst);
        goingOn.setInitialAnalysisInfo(new LODAnalysisInfo(goingOn.getLinkCostCalculators(),
            goingOn.getNodeCostCalculators(), NetworkExplorer.DIRECTION_FORWARD));
        final List<LogicalNode> current = new ArrayList<LogicalNode>();
        goingOn.shortestPath(start, end, new MaxDepthConstraint(10) {
            public boolean isSatisfied(LODAnalysisInfo info) {
                current.add(info.getCurrentNode());
                return super.isSatisfied(info);
            }
        }, NetworkExplorer.DIRECTION_FORWARD);
        assertEquals(1, current.get(0).getId());
    }

    @Test
    public void aStarReadsNodeCoordinatesFromUserData() throws Exception {
        // x = longitude, y = latitude in degrees; costs in metres stay above the great circle
        // distances (0.001 degree is about 111 m), so the estimate is admissible
        double[][] xy = {null, {0, 0}, {0.001, 0}, {0.002, 0}, {0.001, 0.001}};
        NetworkAnalyst analyst = analyst(new double[][] {{11, 1, 2, 120}, {12, 2, 3, 120},
            {13, 1, 4, 200}, {14, 4, 3, 200}}, 4, xy);
        LogicalSubPath path = analyst.shortestPathAStar(new PointOnNet(1), new PointOnNet(3), null,
            new GeodeticCostFunction(0, 0, 1), (double[]) null);
        assertPath(path, new long[] {1, 2, 3}, new long[] {11, 12}, 240);
    }

    /** The two halves of a two-way search are joined; a clone searches with engines of its own. */
    @Test
    public void bidirectionalSearchJoinsItsHalves() throws Exception {
        NetworkAnalyst analyst = analyst();
        BidirectionalDijkstra both = new BidirectionalDijkstra(dijkstra(analyst), dijkstra(analyst));
        ShortestPath copy = both.clone();
        copy.setLinkCostCalculators(new LinkCostCalculator[] {new DummyLinkCostCalculator(1)});
        assertPath(analyst.shortestPath(node(1), node(5), null, both), A_NODES, A_LINKS, 5);
    }

    @Test
    public void isReachableFollowsLinkDirections() throws Exception {
        NetworkAnalyst analyst = analyst();
        assertTrue(analyst.isReachable(1, 5, 1, null));
        assertFalse(analyst.isReachable(5, 1, 1, null));
    }

    @Test
    public void kShortestPathsForwardAndReverse() throws Exception {
        NetworkAnalyst analyst = analyst();
        LogicalSubPath[] paths = analyst.kShortestPaths(node(1), node(5), 3, null);
        assertEquals(3, paths.length);
        assertPath(paths[0], A_NODES, A_LINKS, 5);
        assertPath(paths[1], B_NODES, B_LINKS, 6);
        assertPath(paths[2], C_NODES, C_LINKS, 6.5);

        // searching back from 5 gives the same paths, turned forward
        paths = analyst.reverseKShortestPaths(node(5), node(1), 3, null);
        assertEquals(3, paths.length);
        assertPath(paths[0], A_NODES, A_LINKS, 5);
        assertPath(paths[1], B_NODES, B_LINKS, 6);
        assertPath(paths[2], C_NODES, C_LINKS, 6.5);
    }

    @Test
    public void detoursWithinCostAndDepthLimits() throws Exception {
        NetworkAnalyst analyst = analyst();
        // the shortest path through each node within the cost: through 1, 2, 3, 4 it is A,
        // through 6 it is C; B and D are no node's shortest path
        LogicalSubPath[] paths = analyst.allDetourShortestPathsWithCostLimit(node(1), node(5), 6.5, null);
        assertEquals(2, paths.length);
        assertPath(paths[0], A_NODES, A_LINKS, 5);
        assertPath(paths[1], C_NODES, C_LINKS, 6.5);
        assertEquals(1, analyst.allDetourShortestPathsWithCostLimit(node(1), node(5), 6.4, null).length);

        // at most 3 links: B, C and D, with their link costs (the depth count is taken out)
        paths = analyst.allDetourShortestPathsWithDepthLimit(node(1), node(5), 3, null);
        Arrays.sort(paths, Comparator.comparingDouble(LogicalSubPath::getCost));
        assertEquals(3, paths.length);
        assertPath(paths[0], B_NODES, B_LINKS, 6);
        assertPath(paths[1], C_NODES, C_LINKS, 6.5);
        assertPath(paths[2], D_NODES, D_LINKS, 7);
        assertEquals(0, analyst.allDetourShortestPathsWithDepthLimit(node(1), node(5), 2, null).length);
    }

    @Test
    public void hierarchicalSearchGoesThroughTheSecondLinkLevel() throws Exception {
        // level 1: 1 -> 2 -> 3 -> 4 -> 5 -> 6, costs 1, 5, 5, 5, 1, a direct 1 -> 6 (4.5) and
        // the level-2 link 20: 2 -> 5 (3); level 2 holds nodes 2 and 5 and link 20
        LogicalBasicNetwork level1 = LODNetworkFactory.createLogicalBasicNetwork("H", 1);
        LogicalBasicNetwork level2 = LODNetworkFactory.createLogicalBasicNetwork("H", 2);
        LogicalNetNode[] n = new LogicalNetNode[7];
        for (int id = 1; id <= 6; id++) {
            int maxLevel = (id == 2 || id == 5) ? 2 : 1;
            n[id] = LODNetworkFactory.createLogicalNetNode(id, 0, true, maxLevel, (Map<String, Object>) null);
            level1.addNode(n[id]);
        }
        double[][] links = {{11, 1, 2, 1}, {12, 2, 3, 5}, {13, 3, 4, 5}, {14, 4, 5, 5}, {15, 5, 6, 1},
            {16, 1, 6, 4.5}};
        for (double[] l : links) {
            level1.addLink(LODNetworkFactory.createLogicalNetLink((long) l[0], 1, n[(int) l[1]],
                n[(int) l[2]], l[3], true, false, (Map<String, Object>) null));
        }
        level1.addLink(LODNetworkFactory.createLogicalNetLink(20, 2, n[2], n[5], 3, true, false,
            (Map<String, Object>) null));
        LogicalNetNode n2 = LODNetworkFactory.createLogicalNetNode(2, 0, true, 2, (Map<String, Object>) null);
        LogicalNetNode n5 = LODNetworkFactory.createLogicalNetNode(5, 0, true, 2, (Map<String, Object>) null);
        level2.addNode(n2);
        level2.addNode(n5);
        level2.addLink(LODNetworkFactory.createLogicalNetLink(20, 2, n2, n5, 3, true, false,
            (Map<String, Object>) null));
        NetworkAnalyst analyst = LODNetworkManager.getNetworkAnalyst(
            LODNetworkManager.getNetworkIOForInMemoryNetwork(new LogicalBasicNetwork[] {level1, level2}));

        // 1 reaches level 2 at node 2, 6 is reached from node 5; level 2 joins them by link 20
        LogicalSubPath path = analyst.shortestPathHierarchical(node(1), node(6), 2, 4, null, dijkstra(analyst));
        assertPath(path, new long[] {1, 2, 5, 6}, new long[] {11, 20, 15}, 5);
        // on level 1 alone the direct link wins
        assertPath(analyst.shortestPathDijkstra(new PointOnNet(1), new PointOnNet(6), null),
            new long[] {1, 6}, new long[] {16}, 4.5);
    }


    @Test
    public void breadthFirstSearchTakesTheNearerPointOfADestination() throws Exception {
        NetworkAnalyst analyst = analyst();
        BreadthFirstSearch bfs = new BreadthFirstSearch(analyst.getNetworkExplorer(),
            new LinkCostCalculator[] {DefaultLinkCostCalculator.getLinkCostCalculator()},
            new NodeCostCalculator[] {DefaultNodeCostCalculator.getNodeCostCalculator()},
            new DummyLinkLevelSelector(1));
        // from 0.2 along link 101 (cost 1) to a destination at 0.9 or 0.5: the nearer, 0.3
        LogicalLightSubPath[] near = bfs.shortestPathsLight(new PointOnNet[] {new PointOnNet(101, 0.2)},
            new PointOnNet[][] {{new PointOnNet(101, 0.9), new PointOnNet(101, 0.5)}}, null, 1);
        assertEquals(0.3, near[0].getCosts()[0], EPS);
    }

    @Test
    public void unknownElementsAndStartEqualToEnd() throws Exception {
        NetworkAnalyst analyst = analyst();
        try {
            analyst.shortestPathDijkstra(new PointOnNet(1), new PointOnNet(99), null);
            fail("unknown node");
        } catch (NodeNotFoundException e) {
            assertEquals("Node 99 cannot be found.", e.getMessage());
        }
        try {
            analyst.shortestPathDijkstra(new PointOnNet(999, 0.5), new PointOnNet(5), null);
            fail("unknown link");
        } catch (LinkNotFoundException e) {
            assertEquals("Link 999 cannot be found.", e.getMessage());
        }
        // a start equal to the end: a path of that one node, no link, cost 0
        assertPath(analyst.shortestPathDijkstra(new PointOnNet(1), new PointOnNet(1), null),
            new long[] {1}, new long[0], 0);
        // and a node with no way to the end gives no path
        assertNull(analyst.shortestPathDijkstra(new PointOnNet(5), new PointOnNet(1), null));
    }
}
