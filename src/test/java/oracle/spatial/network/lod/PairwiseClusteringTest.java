package oracle.spatial.network.lod;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Pairwise shortest paths and costs, plain and parallel, with their results written to a file;
 * and clustering of nodes by the coordinates they carry.
 */
public class PairwiseClusteringTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Nodes 1..4 at the corners of an 8 x 6 rectangle: (0,0), (0,6), (8,0), (8,6), with their
     * coordinates as user data {x, y} in category 0; a directed ring 1 -> 2 -> 3 -> 4 -> 1
     * costing 1, 2, 3, 4, and each way back costing 10 (link id 10a + b for a -> b).
     */
    private static NetworkAnalyst network() throws LODNetworkException {
        LogicalBasicNetwork net = LODNetworkFactory.createLogicalBasicNetwork("RECT", 1);
        // Indexed by node id; row 0 is unused.
        double[][] xy = { null, { 0, 0 }, { 0, 6 }, { 8, 0 }, { 8, 6 } };
        LogicalNetNode[] n = new LogicalNetNode[5];
        for (int i = 1; i <= 4; i++) {
            // Category 0 holds {x, y}: x at index 0, y at index 1, which the clustering calls rely
            // on.
            CategorizedUserData ud = new CategorizedUserDataImpl(new UserData[] {
                new UserDataImpl(new Object[] { xy[i][0], xy[i][1] }) });
            n[i] = LODNetworkFactory.createLogicalNetNode(i, 0, 1, 0, true, 1, 0, 0, ud);
            net.addNode(n[i]);
        }
        for (int i = 1; i <= 4; i++) {
            // The next node around the ring; node 4 wraps to 1.
            int j = i % 4 + 1;
            // Forward link 10i + j costs i: 12 costs 1, 23 costs 2, 34 costs 3, 41 costs 4.
            net.addLink(LODNetworkFactory.createLogicalNetLink(10 * i + j, 1, n[i], n[j], i, true, false,
                                                               (CategorizedUserData) null));
            // Backward link 10j + i (21, 32, 43, 14) costs 10, dearer than going round the ring.
            net.addLink(LODNetworkFactory.createLogicalNetLink(10 * j + i, 1, n[j], n[i], 10, true, false,
                                                               (CategorizedUserData) null));
        }
        return LODNetworkManager.getNetworkAnalyst(
            LODNetworkManager.getNetworkIOForInMemoryNetwork(new LogicalBasicNetwork[] { net }));
    }

    private static PointOnNet[][] points(long... nodeIds) {
        PointOnNet[][] pts = new PointOnNet[nodeIds.length][];
        for (int i = 0; i < nodeIds.length; i++) {
            pts[i] = new PointOnNet[] { new PointOnNet(nodeIds[i]) };
        }
        return pts;
    }

    private static Dijkstra dijkstra(NetworkAnalyst analyst) {
        return new Dijkstra(analyst.getNetworkExplorer(), analyst.getLinkCostCalculators(),
                            analyst.getNodeCostCalculators(), analyst.getLinkLevelSelector());
    }

    /** From nodes 1 and 3 to nodes 2, 4 and 1, along the ring. */
    private static final PointOnNet[][] SOURCES = points(1, 3);
    private static final PointOnNet[][] TARGETS = points(2, 4, 1);
    /**
     * Costs from 1: to 2 is 1, to 4 is 1 + 2 + 3 = 6, to itself is 0. Costs from 3: to 2 is 3 + 4
     * + 1 = 8, cheaper than 10 back on 32; to 4 is 3; to 1 is 3 + 4 = 7.
     */
    private static final double[][] COSTS = { { 1, 6, 0 }, { 8, 3, 7 } };
    /**
     * A path from a node to itself has no links.
     */
    private static final long[][][] LINKS = { { { 12 }, { 12, 23, 34 }, {} },
                                              { { 34, 41, 12 }, { 34 }, { 34, 41 } } };

    private void assertPairwise(PairwiseShortestPaths pwsp, String file) throws Exception {
        double[][] costs = pwsp.shortestPathCosts(SOURCES, TARGETS, null, null, 1);
        Matrix<LogicalSubPath> paths = pwsp.shortestPaths(SOURCES, TARGETS, null, null, 1);
        FilePairwisePathResultIO io = new FilePairwisePathResultIO(new File(tmp.getRoot(), file).getPath(), 3);
        // Cleared first, so no results left in the file are read back.
        io.resetPairwisePathResultIO();
        // The light variant writes its results to io rather than returning them, so costs are read
        // back from the file.
        pwsp.shortestPathsLight(SOURCES, TARGETS, null, null, 1, io);
        for (int i = 0; i < 2; i++) {
            assertArrayEquals(COSTS[i], costs[i], 0);
            for (int j = 0; j < 3; j++) {
                assertArrayEquals(LINKS[i][j], paths.get(i, j).getReferencePath().getLinkIds());
                assertEquals(COSTS[i][j], paths.get(i, j).getCost(), 0);
                assertEquals(COSTS[i][j], io.readSubPathCost(i, j), 0);
            }
        }
    }

    @Test
    public void pairwiseShortestPaths() throws Exception {
        NetworkAnalyst analyst = network();
        assertPairwise(new DefaultPairwiseShortestPaths(dijkstra(analyst)), "plain.dat");
        // Within cost 2 only 1 -> 2 and 1 -> 1 have a path; the others cost infinity, not 0.
        double inf = Double.POSITIVE_INFINITY;
        // Under a limit of 2 only 1 -> 2 (1) and 1 -> 1 (0) fit; even 3 -> 4 costs 3.
        double[][] capped = new DefaultPairwiseShortestPaths(dijkstra(analyst))
            .shortestPathCosts(SOURCES, TARGETS, new MaxCostConstraint(2), null, 1);
        assertArrayEquals(new double[] { 1, inf, 0 }, capped[0], 0);
        assertArrayEquals(new double[] { inf, inf, inf }, capped[1], 0);

        AnalysisEngine engine = AnalysisEngine.getAnalysisEngine();
        engine.startup();
        try {
            assertPairwise(new ParallelPairwiseShortestPaths(
                new DefaultSingleSourceShortestPaths(dijkstra(analyst))), "parallel.dat");
        } finally {
            engine.shutdown();
        }
    }

    /** Parallel paths need the engine started first. */
    @Test
    public void parallelPathsWithoutEngine() throws Exception {
        // Shut down first, so the outcome does not depend on which tests ran before.
        AnalysisEngine.getAnalysisEngine().shutdown();
        try {
            new ParallelPairwiseShortestPaths(new DefaultSingleSourceShortestPaths(dijkstra(network())))
                .shortestPathCosts(SOURCES, TARGETS, null, null, 1);
            fail();
        } catch (LODNetworkException e) {
            assertEquals("AnalysisEngine must be running in order to carry out parallel computation.",
                         e.getMessage());
        }
    }

    /** The clusters as sets of element indexes. */
    private static Set<Set<Long>> clusters(ClusterResult result) {
        Set<Set<Long>> sets = new HashSet<Set<Long>>();
        for (Cluster c : result.getClusters()) {
            Set<Long> s = new TreeSet<Long>();
            // Element indexes are positions in the points array, not node ids.
            for (Long i : c.getElementIndexes()) {
                s.add(i);
            }
            sets.add(s);
        }
        return sets;
    }

    @Test
    public void clustering() throws Exception {
        NetworkAnalyst analyst = network();
        // Points 0..3 at nodes 1, 3, 2, 4: x = 0 for points 0 and 2, x = 8 for points 1 and 3.
        PointOnNet[] pts = { new PointOnNet(1), new PointOnNet(3), new PointOnNet(2), new PointOnNet(4) };
        Set<Set<Long>> expected = new HashSet<Set<Long>>();
        expected.add(new TreeSet<Long>(Arrays.asList(0L, 2L)));
        expected.add(new TreeSet<Long>(Arrays.asList(1L, 3L)));

        // Coordinates: user data category 0, x at 0, y at 1, no geometry (-1); k-means takes the
        // largest and smallest cluster sizes before them.
        ClusterResult bisect = analyst.bisectClustering(pts, 2, 0, 0, 1, -1);
        assertEquals(expected, clusters(bisect));
        ClusterResult kMeans = analyst.kMeansClustering(pts, 2, Integer.MAX_VALUE, 0, 0, 0, 1, -1);
        assertEquals(expected, clusters(kMeans));
        assertEquals(expected, clusters(new SpatialKMeansClustering(2, analyst.getNetworkExplorer(), 0, 0, 1, -1)
                                            .cluster(pts)));

        // Each point: 6 to its partner, 8 and 10 to the other two, so (9 - 6) / 9.
        SilhouetteClusterEvaluator evaluator =
            new SilhouetteClusterEvaluator(analyst.getNetworkExplorer(), 0, 0, 1, -1);
        // Every point scores the same 1/3, so the mean is 1/3 as well.
        assertEquals(1.0 / 3, evaluator.evaluate(pts, kMeans), 1e-12);
    }

    /** Clustering no points gives no result. */
    @Test
    public void clusteringNoPoints() throws Exception {
        // An empty points array gives null, not an empty result.
        assertNull(network().bisectClustering(new PointOnNet[0], 2, 0, 0, 1, -1));
    }
}
