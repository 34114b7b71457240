package oracle.spatial.network.lod;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/**
 * Tours (NetworkAnalyst.tsp) and vehicle routes (vrpNoDepot, vrpSingleDepot) on small in-memory
 * networks, with the default planner TspOp2.
 */
public class TspVrpTest {

    /** Nodes 1..n; node i carries the user data {x[i], y[i]} in category 0. */
    private static LogicalNetNode[] nodes(LogicalBasicNetwork net, double[][] xy) {
        // One slot more than the nodes so a node id is its own index; xy[0] is never read.
        LogicalNetNode[] n = new LogicalNetNode[xy.length];
        for (int i = 1; i < xy.length; i++) {
            CategorizedUserData ud = new CategorizedUserDataImpl(new UserData[] {
                new UserDataImpl(new Object[] { xy[i][0], xy[i][1] }) });
            // The coordinates are user data category 0, which vrp reads with x at index 0 and y at
            // index 1.
            n[i] = LODNetworkFactory.createLogicalNetNode(i, 0, 1, 0, true, 1, 0, 0, ud);
            net.addNode(n[i]);
        }
        return n;
    }

    /** Directed link a -> b with id 10a + b. */
    private static void link(LogicalBasicNetwork net, LogicalNetNode[] n, int a, int b, double cost) {
        // The id 10a + b is unique only while node ids stay below 10; 4 -> 1 gets 41.
        net.addLink(LODNetworkFactory.createLogicalNetLink(10 * a + b, 1, n[a], n[b], cost, true, false,
                                                           (CategorizedUserData) null));
    }

    private static NetworkAnalyst analyst(LogicalBasicNetwork net) throws LODNetworkException {
        return LODNetworkManager.getNetworkAnalyst(
            LODNetworkManager.getNetworkIOForInMemoryNetwork(new LogicalBasicNetwork[] { net }));
    }

    private static PointOnNet[][] stops(long... nodeIds) {
        PointOnNet[][] pts = new PointOnNet[nodeIds.length][];
        for (int i = 0; i < nodeIds.length; i++) {
            pts[i] = new PointOnNet[] { new PointOnNet(nodeIds[i]) };
        }
        return pts;
    }

    /**
     * A directed ring 1 -> 2 -> 3 -> 4 -> 1 costing 1, 2, 3, 4, and each way back costing 10.
     * Stops: index 0 = node 1, 1 = node 3, 2 = node 2, 3 = node 4.
     */
    private static NetworkAnalyst ring() throws LODNetworkException {
        LogicalBasicNetwork net = LODNetworkFactory.createLogicalBasicNetwork("RING", 1);
        // All nodes share the coordinates (0, 0), so only link costs steer the tour.
        LogicalNetNode[] n = nodes(net, new double[5][2]);
        for (int i = 1; i <= 4; i++) {
            // i % 4 + 1 wraps 4 to 1; the forward link out of node i costs i.
            link(net, n, i, i % 4 + 1, i);
            link(net, n, i % 4 + 1, i, 10);
        }
        return analyst(net);
    }

    private static final long[] RING_STOPS = { 1, 3, 2, 4 };

    @Test
    public void tsp() throws Exception {
        NetworkAnalyst analyst = ring();

        // Around the ring once: 1 + 2 + 3 + 4.
        TspPath closed = analyst.tsp(stops(RING_STOPS), TSP.TourFlag.CLOSED, null);
        // Stop indices 0, 2, 1, 3 are nodes 1, 2, 3, 4; the closing 0 repeats the first stop.
        assertArrayEquals(new int[] { 0, 2, 1, 3, 0 }, closed.getTspOrder());
        assertArrayEquals(new double[] { 10 }, closed.getCosts(), 0);
        LogicalSubPath[] legs = closed.getPaths();
        assertEquals(4, legs.length);
        // One leg per step of the tour, each a single forward ring link.
        long[] legLinks = { 12, 23, 34, 41 };
        for (int k = 0; k < 4; k++) {
            assertArrayEquals(new long[] { legLinks[k] }, legs[k].getReferencePath().getLinkIds());
        }

        // Open: the dearest side 4 -> 1 is left out.
        TspPath open = analyst.tsp(stops(RING_STOPS), TSP.TourFlag.OPEN, null);
        assertArrayEquals(new int[] { 0, 2, 1, 3 }, open.getTspOrder());
        assertArrayEquals(new double[] { 6 }, open.getCosts(), 0);
        assertEquals(3, open.getPaths().length);

        // Node 3 (stop 1) before node 2 (stop 2): best is 3 -> 4 -> 1 -> 2 = 3 + 4 + 1.
        TspPath ordered = analyst.tsp(stops(RING_STOPS), TSP.TourFlag.OPEN, null,
                                      new TspOrderConstraint(1, 2));
        // Nodes 3, 4, 1, 2 in stop indices.
        assertArrayEquals(new int[] { 1, 3, 0, 2 }, ordered.getTspOrder());
        assertArrayEquals(new double[] { 8 }, ordered.getCosts(), 0);
        // Node 2 (stop 2) before node 1 (stop 0): 2 -> 3 -> 4 -> 1 = 2 + 3 + 4.
        TspPath firstAfter = analyst.tsp(stops(RING_STOPS), TSP.TourFlag.OPEN, null,
                                         new TspOrderConstraint(2, 0));
        assertArrayEquals(new int[] { 2, 1, 3, 0 }, firstAfter.getTspOrder());
        assertArrayEquals(new double[] { 9 }, firstAfter.getCosts(), 0);

        // Node 4 (stop 3) reached within cost 2: only by starting there, 4 -> 1 -> 2 -> 3 = 7.
        TimeWindow[] windows = new TimeWindow[4];
        // Only stop 3 gets a window; the other slots stay null.
        windows[3] = new TimeWindow(0, 2);
        TspPath timed = analyst.tsp(stops(RING_STOPS), TSP.TourFlag.OPEN, null,
                                    new TspTimeWindowConstraint(windows, 0));
        // Starting anywhere else reaches node 4 after at least 3 (from node 3).
        assertArrayEquals(new int[] { 3, 0, 2, 1 }, timed.getTspOrder());
        assertArrayEquals(new double[] { 7 }, timed.getCosts(), 0);
    }

    /**
     * A directed ring 1 -> 2 -> 3 -> 4 -> 5 -> 1 costing 2 a link and 10 each way back, with the
     * chords 1 -> 4 and 4 -> 2 costing 3.
     */
    private static NetworkAnalyst chordedRing() throws LODNetworkException {
        LogicalBasicNetwork net = LODNetworkFactory.createLogicalBasicNetwork("CHORDS", 1);
        // Nodes 1..5, all at (0, 0).
        LogicalNetNode[] n = nodes(net, new double[6][2]);
        for (int i = 1; i <= 5; i++) {
            link(net, n, i, i % 5 + 1, 2);
            link(net, n, i % 5 + 1, i, 10);
        }
        // The chords are the only way to make node 4 come before node 2 cheaply.
        link(net, n, 1, 4, 3);
        link(net, n, 4, 2, 3);
        return analyst(net);
    }

    /**
     * From node 1, nodes 2, 3, 4, 5 in turn is the cheapest tour (8). With node 4 before node 2,
     * or node 4 reached within cost 3, the cheapest is 1 -> 4 -> 5 -> 2 -> 3 (3 + 2 + 4 + 2 = 11),
     * however the stops are listed: the tour in index order must not be taken when it breaks the
     * constraint.
     */
    @Test
    public void tspConstraintBrokenByIndexOrder() throws Exception {
        NetworkAnalyst analyst = chordedRing();
        long[][] listings = { { 1, 2, 3, 4, 5 }, { 1, 3, 5, 2, 4 }, { 1, 5, 4, 3, 2 } };
        for (long[] ids : listings) {
            // Sized 6 for node ids 1..5.
            int[] at = new int[6]; // the stop index of each node
            for (int i = 0; i < ids.length; i++) {
                at[(int) ids[i]] = i;
            }
            // 1 -> 4 -> 5 -> 2 -> 3 written in stop indices of this listing.
            int[] best = { at[1], at[4], at[5], at[2], at[3] };
            String listed = Arrays.toString(ids);

            TspPath plain = analyst.tsp(stops(ids), TSP.TourFlag.OPEN_FIXED_START, null);
            // Every listing puts node 1 first, and OPEN_FIXED_START keeps stop 0 first.
            assertArrayEquals(listed, new int[] { 0, at[2], at[3], at[4], at[5] }, plain.getTspOrder());
            assertArrayEquals(listed, new double[] { 8 }, plain.getCosts(), 0);

            TspPath ordered = analyst.tsp(stops(ids), TSP.TourFlag.OPEN_FIXED_START, null,
                                          new TspOrderConstraint(at[4], at[2]));
            // Order constraint: stop at[4] (node 4) before stop at[2] (node 2).
            assertArrayEquals(listed, best, ordered.getTspOrder());
            assertArrayEquals(listed, new double[] { 11 }, ordered.getCosts(), 0);

            TimeWindow[] windows = new TimeWindow[5];
            // Node 4 is only within 3 of node 1 by the chord, so it must come second.
            windows[at[4]] = new TimeWindow(0, 3);
            TspPath timed = analyst.tsp(stops(ids), TSP.TourFlag.OPEN_FIXED_START, null,
                                        new TspTimeWindowConstraint(windows, 0));
            assertArrayEquals(listed, best, timed.getTspOrder());
            assertArrayEquals(listed, new double[] { 11 }, timed.getCosts(), 0);
        }
    }

    /** A tour of a single stop has nothing to travel: the order is that stop, with no legs. */
    @Test
    public void tspOfOneStop() throws Exception {
        TspPath tour = ring().tsp(stops(3), TSP.TourFlag.CLOSED, null);
        assertArrayEquals(new int[] { 0 }, tour.getTspOrder());
        assertEquals(0, tour.getPaths().length);
        // The costs are null, not an empty array, for a single stop.
        assertNull(tour.getCosts());
    }

    /**
     * Two directed triangles far apart, clustered by the coordinates their nodes carry:
     * 1 -> 2 -> 3 -> 1 (costs 1, 2, 3) near x = 0 and 4 -> 5 -> 6 -> 4 (1, 2, 3) near x = 100;
     * depot 7 in between, 7 -> 1, 3 -> 7, 7 -> 4, 6 -> 7 at cost 10.
     */
    private static NetworkAnalyst triangles() throws LODNetworkException {
        LogicalBasicNetwork net = LODNetworkFactory.createLogicalBasicNetwork("TRIANGLES", 1);
        // Index 0 is null since nodes() starts at 1.
        LogicalNetNode[] n = nodes(net, new double[][] { null, { 0, 0 }, { 1, 1 }, { 0, 2 },
                                                         { 100, 0 }, { 101, 1 }, { 100, 2 }, { 50, 1 } });
        link(net, n, 1, 2, 1);
        link(net, n, 2, 3, 2);
        link(net, n, 3, 1, 3);
        link(net, n, 4, 5, 1);
        link(net, n, 5, 6, 2);
        link(net, n, 6, 4, 3);
        link(net, n, 7, 1, 10);
        link(net, n, 3, 7, 10);
        link(net, n, 7, 4, 10);
        link(net, n, 6, 7, 10);
        return analyst(net);
    }

    /** Routes as "order cost" strings, sorted, as the clusters come in no set order. */
    private static String[] routes(TspPath[] paths) {
        String[] s = new String[paths.length];
        for (int i = 0; i < paths.length; i++) {
            // Arrays.toString of order and costs, such as "[1, 5, 3] [3.0]".
            s[i] = Arrays.toString(paths[i].getTspOrder()) + " " + Arrays.toString(paths[i].getCosts());
        }
        // Sorting makes the check independent of the order the clusters are returned in.
        Arrays.sort(s);
        return s;
    }

    @Test
    public void vrp() throws Exception {
        NetworkAnalyst analyst = triangles();
        // Stops 0..5 at nodes 5, 1, 6, 3, 4, 2; coordinates: category 0, x at 0, y at 1, no geometry.
        PointOnNet[][] stops = stops(5, 1, 6, 3, 4, 2);

        // Open routes 1 -> 2 -> 3 (stops 1, 5, 3) and 4 -> 5 -> 6 (stops 4, 0, 2), each 1 + 2.
        TspPath[] open = analyst.vrpNoDepot(stops, 2, null, null, 0, 0, 1, -1);
        assertArrayEquals(new String[] { "[1, 5, 3] [3.0]", "[4, 0, 2] [3.0]" }, routes(open));

        // From depot 7 (index -1) and back: 10 + 1 + 2 + 10 on each side.
        TspPath[] closed = analyst.vrpSingleDepot(stops, 2, new PointOnNet[] { new PointOnNet(7) },
                                                  null, null, 0, 0, 1, -1);
        // The depot shows as -1 at both ends of each route.
        assertArrayEquals(new String[] { "[-1, 1, 5, 3, -1] [23.0]", "[-1, 4, 0, 2, -1] [23.0]" },
                          routes(closed));
    }

    /**
     * The network constraint reaches the routes: without link 23, node 2 (stop 5) can only come
     * last, after 3 -> 1 -> 2 (3 + 1); the other triangle keeps its route.
     */
    @Test
    public void vrpWithNetworkConstraint() throws Exception {
        // No cost limit; only link 23 (2 -> 3) is refused.
        LODNetworkConstraint avoid23 = new MaxCostConstraint(Double.POSITIVE_INFINITY) {
            // Anonymous subclass of MaxCostConstraint: the infinite limit never binds, and this
            // override refuses only link 23.
            public boolean isSatisfied(LODAnalysisInfo info) {
                // Link 23 is 2 -> 3 by the 10a + b rule.
                return info.getNextLink().getId() != 23;
            }
        };
        TspPath[] open = triangles().vrpNoDepot(stops(5, 1, 6, 3, 4, 2), 2, avoid23, null,
                                                0, 0, 1, -1);
        // Stops 3, 1, 5 are nodes 3, 1, 2: 3 + 1 = 4.
        assertArrayEquals(new String[] { "[3, 1, 5] [4.0]", "[4, 0, 2] [3.0]" }, routes(open));
        for (TspPath route : open) {
            for (LogicalSubPath leg : route.getPaths()) {
                for (long linkId : leg.getReferencePath().getLinkIds()) {
                    assertNotEquals(23, linkId);
                }
            }
        }
    }

    /** A stop on a node the network does not have is reported when its coordinates are read. */
    @Test
    public void vrpWithUnknownStop() throws Exception {
        try {
            triangles().vrpNoDepot(stops(5, 1, 6, 3, 4, 99), 2, null, null, 0, 0, 1, -1);
            fail();
        } catch (NodeNotFoundException e) {
            // The message text is checked word for word.
            assertEquals("Node 99 cannot be found.", e.getMessage());
        }
    }
}
