package oracle.spatial.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.awt.geom.Point2D;
import java.util.Arrays;

import org.junit.Test;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.clustering.HilbertClustering;

/**
 * NetworkFactory's MBRs, points and convex hulls, the nearest node and link of a spatial
 * network, and Hilbert clusters of points.
 */
public class GeometryTest {

    private static double[] xy(MDPoint[] points) {
        // x and y are interleaved as x0, y0, x1, y1, and only the first two ordinates are kept.
        double[] xy = new double[2 * points.length];
        for (int i = 0; i < points.length; i++) {
            xy[2 * i] = points[i].getOrd(0);
            xy[2 * i + 1] = points[i].getOrd(1);
        }
        return xy;
    }

    private static int[] ids(Node[] nodes) {
        int[] ids = new int[nodes.length];
        for (int i = 0; i < nodes.length; i++) ids[i] = nodes[i].getID();
        return ids;
    }

    private static int[] ids(Link[] links) {
        int[] ids = new int[links.length];
        for (int i = 0; i < links.length; i++) ids[i] = links[i].getID();
        return ids;
    }

    @Test
    public void mbrPointsAndConvexHulls() throws Exception {
        // The points (1,5), (4,2) and (6,7) span the box (1,2)-(6,7).
        JGeometry line = JGeometry.createLinearLineString(new double[] {1, 5, 4, 2, 6, 7}, 2, 0);
        MBR mbr = NetworkFactory.createMBR(line);
        assertArrayEquals(new double[] {1, 2}, mbr.getLow().toArray(), 0);
        assertArrayEquals(new double[] {6, 7}, mbr.getHigh().toArray(), 0);
        // corners given in any order; the overlap with the line's box is (2,2)-(5,3)
        MBR box = NetworkFactory.createMBR(new double[] {5, 1}, new double[] {2, 3});
        MBR overlap = mbr.intersect(box);
        assertArrayEquals(new double[] {2, 2, 5, 3},
            new double[] {overlap.getLow(0), overlap.getLow(1), overlap.getHigh(0), overlap.getHigh(1)}, 0);
        assertEquals(true, box.contains(NetworkFactory.createMDPoint(3, 2)));
        // (1,3)-(9,5) and (4,0)-(6,8) cross like a plus sign, holding no corner of each other
        MBR wide = NetworkFactory.createMBR(new double[] {1, 3}, new double[] {9, 5});
        assertEquals(true, wide.interacts(NetworkFactory.createMBR(new double[] {4, 0}, new double[] {6, 8})));
        assertEquals(false, wide.interacts(NetworkFactory.createMBR(new double[] {10, 0}, new double[] {12, 8})));

        assertEquals(5.0, NetworkFactory.createMDPoint(3, 4).distance(NetworkFactory.createMDPoint(0, 0)), 0);
        assertEquals(1, NetworkFactory.createMDPoint(7.5).getNoOfDims());
        assertEquals(3, NetworkFactory.createMDPoint(1, 2, 3).getNoOfDims());

        // a 4 x 4 square with (2,2) and (1,3) inside; the hull starts at the lowest point, (4,0)
        double[] ords = {0, 0, 4, 0, 2, 2, 4, 4, 1, 3, 0, 4};
        // (2,2) and (1,3) drop out. The hull runs counterclockwise from (4,0), and (0,0) closes it
        // without repeating (4,0).
        double[] hull = {4, 0, 4, 4, 0, 4, 0, 0};
        MDPoint[] points = new MDPoint[6];
        for (int i = 0; i < 6; i++) points[i] = NetworkFactory.createMDPoint(ords[2 * i], ords[2 * i + 1]);
        assertArrayEquals(hull, xy(NetworkFactory.createConvexHull(points)), 0);
        // The same six points given as a line string and, below, as network nodes must give the
        // same hull.
        assertArrayEquals(hull, xy(NetworkFactory.createConvexHull(JGeometry.createLinearLineString(ords, 2, 0))), 0);
        Network net = NetworkFactory.createSDONetwork("HULL", 1, false, 0, 2);
        for (int i = 0; i < 6; i++) net.addNode(NetworkFactory.createNode(i + 1, ords[2 * i], ords[2 * i + 1]));
        assertArrayEquals(hull, xy(NetworkFactory.createConvexHull(net)), 0);
    }

    @Test
    public void convexHullOfTwoPointsIsThePointsThemselves() {
        MDPoint[] two = {NetworkFactory.createMDPoint(0, 0), NetworkFactory.createMDPoint(1, 1)};
        // With only two points the hull is the very array passed in, not a copy.
        assertSame(two, NetworkFactory.createConvexHull(two));
    }

    // a search that finds nothing widens its window for ever
    @Test(timeout = 5000)
    public void nearestNodeAndLinkOfSpatialNetwork() throws Exception {
        // square (0,0) 1, (10,0) 2, (10,10) 3, (0,10) 4; links 1: 1-2, 2: 2-3, 3: 3-4
        Network net = NetworkFactory.createSDONetwork("SQUARE", 1, false, 0, 2);
        double[][] xy = {{0, 0}, {10, 0}, {10, 10}, {0, 10}};
        Node[] n = new Node[5];
        for (int id = 1; id <= 4; id++) {
            n[id] = NetworkFactory.createNode(id, xy[id - 1][0], xy[id - 1][1]);
            net.addNode(n[id]);
        }
        for (int id = 1; id <= 3; id++) net.addLink(NetworkFactory.createLink(id, n[id], n[id + 1], 10));

        assertArrayEquals(new double[] {0, 0, 10, 10},
            new double[] {net.getMBR().getLow(0), net.getMBR().getLow(1), net.getMBR().getHigh(0), net.getMBR().getHigh(1)}, 0);
        // (9,1) is 1.41 from node 2 at (10,0), nearer than any other node.
        assertArrayEquals(new int[] {2}, ids(net.nearestNode(9, 1)));
        // (1,6) is 6 from link 1, 9 from link 2 and 4 from link 3
        assertArrayEquals(new int[] {3}, ids(net.nearestLink(1, 6)));
        // (5,1) lies 1 above link 1, which runs along y = 0.
        assertArrayEquals(new int[] {1}, ids(net.nearestLink(5, 1)));

        // without node 2 (and links 1, 2), (9,2) is nearest to node 3: 8.06 against 9.22 to node 1
        net.deleteNode(2);
        assertArrayEquals(new int[] {3}, ids(net.nearestNode(9, 2)));
        // Deleting node 2 also removed links 1 and 2, so link 3 is the only one left.
        assertArrayEquals(new int[] {3}, ids(net.nearestLink(9, 2)));
    }

    @Test
    public void nearestNodeAndLinkOutsideTheFirstWindow() throws Exception {
        // nodes 1 (0,0), 2 (10,0), 3 (10,10), 4 (0,10), 5 (4,8); links 1: 1-2, 2: 3-4, 3: 5-3
        Network net = NetworkFactory.createSDONetwork("WINDOW", 1, false, 0, 2);
        double[][] xy = {{0, 0}, {10, 0}, {10, 10}, {0, 10}, {4, 8}};
        Node[] n = new Node[6];
        for (int id = 1; id <= 5; id++) net.addNode(n[id] = NetworkFactory.createNode(id, xy[id - 1][0], xy[id - 1][1]));
        int[][] ends = {{1, 2}, {3, 4}, {5, 3}};
        for (int id = 1; id <= 3; id++) net.addLink(NetworkFactory.createLink(id, n[ends[id - 1][0]], n[ends[id - 1][1]], 1));

        // the first window about (0,5.5), half-width sqrt(100/5) = 4.47, holds only node 5 and link 3,
        // 4.72 away; node 4 and link 2 lie 4.5 away, just above it
        assertArrayEquals(new int[] {4}, ids(net.nearestNode(0, 5.5)));
        assertArrayEquals(new int[] {2}, ids(net.nearestLink(0, 5.5)));
        // (0,5) is 5 from nodes 1, 4 and 5: all kept, each once
        int[] tied = ids(net.nearestNode(0, 5));
        // The order of tied nodes is not asserted, so the ids are sorted first.
        Arrays.sort(tied);
        assertArrayEquals(new int[] {1, 4, 5}, tied);
    }

    // an extent without area gave a first window of half-width 0, widened for ever
    @Test(timeout = 5000)
    public void nearestNodeAndLinkOfAnExtentWithoutArea() throws Exception {
        // nodes 1 (3,3) and 2 (5,3), link 1: 1-2, all on y = 3
        Network net = NetworkFactory.createSDONetwork("LINE", 1, false, 0, 2);
        Node a = NetworkFactory.createNode(1, 3, 3), b = NetworkFactory.createNode(2, 5, 3);
        net.addNode(a);
        net.addNode(b);
        net.addLink(NetworkFactory.createLink(1, a, b, 2));
        // (4.1,3) is 0.9 from node 2 and 1.1 from node 1.
        assertArrayEquals(new int[] {2}, ids(net.nearestNode(4.1, 3)));
        // The point lies on the link itself, at distance 0.
        assertArrayEquals(new int[] {1}, ids(net.nearestLink(4.1, 3)));
        // one node left: (7,1) is 4.47 from it
        net.deleteNode(2);
        assertArrayEquals(new int[] {1}, ids(net.nearestNode(7, 1)));
    }

    /** On a grid of side 1024, the points near (0, 0) and those near (100, 100) part. */
    @Test
    public void hilbertClustersOnAGridOfTheGivenSize() {
        Point2D[] pts = { new Point2D.Double(0, 0), new Point2D.Double(100, 100), new Point2D.Double(3, 1),
                          new Point2D.Double(97, 98), new Point2D.Double(1, 4), new Point2D.Double(99, 96) };
        // The results are indices into pts, split into 2 clusters.
        int[][] clusters = HilbertClustering.cluster(pts, 1024, 2);
        for (int[] c : clusters) Arrays.sort(c);
        // The order of the clusters is not asserted, so they are sorted by their smallest index.
        Arrays.sort(clusters, (a, b) -> a[0] - b[0]);
        assertArrayEquals(new int[] {0, 2, 4}, clusters[0]);
        assertArrayEquals(new int[] {1, 3, 5}, clusters[1]);
    }

    @Test
    public void logicalNetworkHasNoNearestNode() throws Exception {
        Network net = NetworkFactory.createLogicalNetwork("LOGICAL", 1, false);
        net.addNode(NetworkFactory.createNode(1, 0, 0));
        // A logical network gives null, not an empty array, for both the nearest node and the
        // nearest link.
        assertNull(net.nearestNode(0, 0));
        assertNull(net.nearestLink(0, 0));
    }
}
