/*
 * Tests for networks built in memory with LODNetworkFactory. The logical test builds three nodes
 * joined by one-way and two-way links and checks each node's in links, out links and neighbour
 * ids, then a link that is given its nodes after it is made. The spatial test places nodes and
 * line geometries along the x axis, checks the bounding box, and runs Dijkstra both ways to show
 * that one-way links are followed only forward.
 */
package oracle.spatial.network.lod;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Map;

import oracle.spatial.geometry.JGeometry;

import org.junit.Test;

/**
 * An in-memory network built with LODNetworkFactory: the links a node gets and its neighbours.
 */
public class LogicalNetworkTest {

    /**
     * Collects link ids in array order, so the checks below also test the order in which a node
     * returns its links.
     */
    private static long[] ids(LogicalNetLink[] links) {
        long[] ids = new long[links.length];
        for (int i = 0; i < links.length; i++) {
            ids[i] = links[i].getId();
        }
        return ids;
    }

    @Test
    public void nodeKnowsItsInAndOutLinksAndNeighbours() {
        // 10: 1 -> 2 one-way, 11: 2 <-> 3 two-way, 12: 3 -> 1 one-way
        LogicalBasicNetwork net = LODNetworkFactory.createLogicalBasicNetwork("NET", 1);
        LogicalNetNode[] n = new LogicalNetNode[4];
        for (int id = 1; id <= 3; id++) {
            // The cast picks the overload that takes a Map of user data.
            n[id] = LODNetworkFactory.createLogicalNetNode(id, 0, true, (Map<String, Object>) null);
            net.addNode(n[id]);
        }
        // Only link 11 has its second boolean set to true, and it is the one isBidirected reports
        // as two-way.
        net.addLink(LODNetworkFactory.createLogicalNetLink(10, n[1], n[2], 1, true, false, (Map<String, Object>) null));
        net.addLink(LODNetworkFactory.createLogicalNetLink(11, n[2], n[3], 1, true, true, (Map<String, Object>) null));
        net.addLink(LODNetworkFactory.createLogicalNetLink(12, n[3], n[1], 1, true, false, (Map<String, Object>) null));

        assertEquals(3, net.getNumberOfNodes());
        assertEquals(3, net.getNumberOfLinks());
        LogicalNetLink link11 = net.getLink(11);
        assertEquals(true, link11.isBidirected());
        assertEquals(true, link11.isActive());
        assertEquals(false, net.getLink(10).isBidirected());

        LogicalNetNode node2 = net.getNode(2);
        // the two-way link is both an in and an out link of either end
        assertArrayEquals(new long[] {10, 11}, ids(node2.getInLinks(false)));
        // Node 2's out links are only the two-way 11; link 10 enters node 2 but does not leave it.
        assertArrayEquals(new long[] {11}, ids(node2.getOutLinks(false)));
        assertEquals(2, node2.getNumberOfInLinks());
        assertEquals(1, node2.getNumberOfOutLinks());
        // Node 1 comes before node 2 by link 10 and node 3 by the two-way link 11, while only node
        // 3 follows node 2; the adjacent ids list node 3 once, not twice.
        assertArrayEquals(new long[] {1, 3}, node2.getPreviousNodeIds(false));
        assertArrayEquals(new long[] {3}, node2.getNextNodeIds(false));
        assertArrayEquals(new long[] {1, 3}, node2.getAdjacentNodeIds(false));

        LogicalNetNode node1 = net.getNode(1);
        // Node 1 has only one-way links: 12 arrives from node 3 and 10 leaves for node 2.
        assertArrayEquals(new long[] {12}, ids(node1.getInLinks(false)));
        assertArrayEquals(new long[] {10}, ids(node1.getOutLinks(false)));
        assertArrayEquals(new long[] {3}, node1.getPreviousNodeIds(false));
        assertArrayEquals(new long[] {2}, node1.getNextNodeIds(false));

        // a link made before its nodes and given them afterwards
        LogicalNetLinkImpl link13 = new LogicalNetLinkImpl(13, 1, true, true, null);
        link13.setStartNode(n[1]);
        link13.setEndNode(n[3]);
        assertEquals(3, link13.getEndNodeId());
    }

    @Test
    public void spatialLinksKeepTheirDirectionAndAvailability() throws LODNetworkException {
        // 12: 1 -> 2 and 23: 2 -> 3, one-way and available, along the x axis
        SpatialBasicNetwork net = LODNetworkFactory.createSpatialBasicNetwork("SPATIAL", 1);
        SpatialNetNode[] n = new SpatialNetNode[4];
        for (int id = 1; id <= 3; id++) {
            // Each node carries a point geometry at x = id on the x axis.
            n[id] = LODNetworkFactory.createSpatialNetNode(id, 1, 0, true, new JGeometry(id, 0, 0),
                (Map<String, Object>) null);
            net.addNode(n[id]);
        }
        for (int id = 1; id <= 2; id++) {
            // id * 11 + 1 gives link 12 for id 1 and link 23 for id 2, each a two-dimensional line
            // from (id, 0) to (id + 1, 0).
            net.addLink(LODNetworkFactory.createSpatialNetLink(id * 11 + 1, n[id], n[id + 1], 1, true,
                false, JGeometry.createLinearLineString(new double[] {id, 0, id + 1, 0}, 2, 0),
                (Map<String, Object>) null));
        }
        // the box of the nodes and links
        assertArrayEquals(new double[] {1, 0}, net.getMBR().getLow().getOrd(), 0);
        // The box runs from x = 1 to x = 3, the ends of the nodes and lines, with y = 0 at both
        // corners.
        assertArrayEquals(new double[] {3, 0}, net.getMBR().getHigh().getOrd(), 0);
        NetworkAnalyst analyst = LODNetworkManager.getNetworkAnalyst(
            LODNetworkManager.getNetworkIOForInMemoryNetwork(new LogicalBasicNetwork[] {net}));
        LogicalSubPath path = analyst.shortestPathDijkstra(new PointOnNet(1), new PointOnNet(3), null);
        // The path runs forward over both links, 12 then 23.
        assertArrayEquals(new long[] {12, 23}, path.getReferencePath().getLinkIds());
        // one-way: no way back
        assertEquals(null, analyst.shortestPathDijkstra(new PointOnNet(3), new PointOnNet(1), null));
    }
}
