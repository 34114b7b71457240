package oracle.spatial.network.lod;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

/**
 * Network buffers, connected components and the minimum cost spanning tree on a small directed
 * in-memory network (all links one way):
 * <pre>
 *   101: 1->2 cost 2    102: 2->3 cost 3    103: 1->3 cost 6
 *   104: 3->4 cost 1    105: 4->1 cost 4    106: 5->4 cost 2
 *   (island) 107: 6->7 cost 1
 * </pre>
 */
public class BufferComponentTreeTest {

    private NetworkIO io;

    /**
     * Builds the test network. Nodes 6 and 7 and the island link 107 exist only when withIsland is
     * true.
     */
    private NetworkAnalyst analyst(boolean withIsland) throws Exception {
        LogicalBasicNetwork net = LODNetworkFactory.createLogicalBasicNetwork("BUFFER", 1);
        int numNodes = withIsland ? 7 : 5;
        // Indexed by node id, so slot 0 stays null and n[i] is node i.
        LogicalNetNode[] n = new LogicalNetNode[numNodes + 1];
        for (int i = 1; i <= numNodes; i++) {
            n[i] = LODNetworkFactory.createLogicalNetNode(i, 0, true, (Map<String, Object>) null);
            net.addNode(n[i]);
        }
        // Each row is {link id, start node, end node, cost}. Link 107 is kept last so a loop bound
        // of 6 can leave it out.
        int[][] links = {{101, 1, 2, 2}, {102, 2, 3, 3}, {103, 1, 3, 6},
                         {104, 3, 4, 1}, {105, 4, 1, 4}, {106, 5, 4, 2}, {107, 6, 7, 1}};
        // Bound 6 drops link 107, whose end nodes 6 and 7 are not created without the island.
        for (int i = 0; i < (withIsland ? 7 : 6); i++) {
            int[] l = links[i];
            // The two flags are active and not bidirected, so each link can be travelled only from
            // start to end.
            net.addLink(LODNetworkFactory.createLogicalNetLink(l[0], n[l[1]], n[l[2]], l[3],
                    true, false, (Map<String, Object>) null));
        }
        // Kept in the field so the buffer test can write, read and delete buffers through the same
        // IO.
        io = LODNetworkManager.getNetworkIOForInMemoryNetwork(new LogicalBasicNetwork[] {net});
        return LODNetworkManager.getNetworkAnalyst(io);
    }

    /** "nodes={1=0.0, 2=2.0} links={101=[0.000>1.000]}": node costs and link intervals. */
    private static String describe(NetworkBuffer b) {
        // TreeMap orders by id, so the string does not depend on the order the buffer returns
        // elements in.
        TreeMap<Long, Double> nodes = new TreeMap<Long, Double>();
        for (LogicalNode node : b.getElements().getNodes()) {
            // Only the first cost is shown, which is enough for a single-cost network.
            nodes.put(node.getId(), b.getNodeCosts(node.getId())[0]);
        }
        TreeMap<Long, String> links = new TreeMap<Long, String>();
        for (NetworkBuffer.LinkIntervals li : b.getElements().getLinkIntervals()) {
            StringBuilder sb = new StringBuilder();
            for (NetworkBuffer.DoubleInterval iv : li.getIntervals()) {
                // Locale.ROOT keeps '.' as the decimal mark whatever the default locale is.
                sb.append(String.format(Locale.ROOT, "[%.3f>%.3f]", iv.getStart(), iv.getEnd()));
            }
            links.put(li.getLink().getId(), sb.toString());
        }
        return "nodes=" + nodes + " links=" + links;
    }

    @Test
    public void networkBufferAndKeepingItThroughNetworkIO() throws Exception {
        NetworkAnalyst analyst = analyst(false);
        // From 1 within 5: nodes 1, 2, 3; links 101 and 102 whole, 103 (cost 6) up to 5/6.
        NetworkBuffer b = analyst.networkBuffer(new PointOnNet[] {new PointOnNet(1)}, 5, null);
        assertEquals("nodes={1=0.0, 2=2.0, 3=5.0} "
                + "links={101=[0.000>1.000], 102=[0.000>1.000], 103=[0.000>0.833]}", describe(b));
        // Halfway along 103, which costs 6: 6 * 0.5 = 3.
        assertArrayEquals(new double[] {3.0}, b.getCosts(new PointOnNet(103, 0.5)), 1e-9);
        // At 0.9 the cost is 6 * 0.9 = 5.4, past the limit of 5, which ends the interval at 5/6 =
        // 0.833.
        assertFalse(b.isCovered(new PointOnNet(103, 0.9)));

        // Into 4 within 4: the intervals run backward, from each link's end.
        NetworkBuffer rb = analyst.reachingNetworkBuffer(new PointOnNet[] {new PointOnNet(4)}, 4,
                null);
        assertEquals(2, rb.getDirection());
        // Node 2 is 3 + 1 = 4 from node 4, and node 5 is 2. Node 1 is left out: via 101 it costs 2
        // + 4, via 103 it costs 6 + 1. From node 3 at cost 1, 3 of link 103's 6 remain, so it is
        // covered from 1.0 back to 0.5.
        assertEquals("nodes={2=4.0, 3=1.0, 4=0.0, 5=2.0} links={102=[1.000>0.000], "
                + "103=[1.000>0.500], 104=[1.000>0.000], 106=[1.000>0.000]}", describe(rb));
        // A quarter of 103 is left to node 3 (6 * 0.25 = 1.5), plus 1 on 104: 2.5.
        assertArrayEquals(new double[] {2.5}, rb.getCosts(new PointOnNet(103, 0.75)), 1e-9);

        // From the middle of 101 within 2: node 2 at 1, then a third of 102 (cost 3).
        assertEquals("nodes={2=1.0} links={101=[0.500>1.000], 102=[0.000>0.333]}",
                describe(analyst.networkBuffer(new PointOnNet[] {new PointOnNet(101, 0.5)}, 2,
                        null)));

        long id = io.writeNetworkBuffer(b);
        // The in-memory IO hands back the very object that was written.
        assertSame(b, io.readNetworkBuffer(id));
        io.deleteNetworkBuffer(id);
        assertNull(io.readNetworkBuffer(id));

        // Mistake: an unknown centre node.
        assertThrows(NodeNotFoundException.class, () ->
                analyst.networkBuffer(new PointOnNet[] {new PointOnNet(99)}, 5, null));
    }

    @Test
    public void connectedComponents() throws Exception {
        NetworkAnalyst analyst = analyst(true);
        // Links count in either direction; the largest component comes first.
        OrderedLongSet[] components = analyst.findConnectedComponents(1);
        // The island 6 -> 7 has no link to the rest, so it forms a second component.
        assertEquals(2, components.length);
        long[] first = components[0].toArray();
        long[] second = components[1].toArray();
        Arrays.sort(first);
        Arrays.sort(second);
        assertArrayEquals(new long[] {1, 2, 3, 4, 5}, first);
        assertArrayEquals(new long[] {6, 7}, second);

        // In the partition (the whole in-memory network is partition 0), numbering from 1.
        ArrayList<AnalysisUtility.NodeComponent> list = new ArrayList<AnalysisUtility.NodeComponent>();
        assertEquals(2, analyst.findConnectedComponentsInPartition(0, 1, 1, list));
        TreeMap<Long, Integer> componentOfNode = new TreeMap<Long, Integer>();
        for (AnalysisUtility.NodeComponent nc : list) {
            componentOfNode.put(nc.nodeId, nc.componentId);
        }
        assertEquals("{1=1, 2=1, 3=1, 4=1, 5=1, 6=2, 7=2}", componentOfNode.toString());

        // Mistake: a partition the in-memory network does not have.
        LODNetworkException e = assertThrows(LODNetworkException.class,
                () -> analyst.findConnectedComponentsInPartition(1, 1, 1,
                        new ArrayList<AnalysisUtility.NodeComponent>()));
        assertEquals("Partition id must be 0 for non-partitioned network", e.getMessage());
    }

    @Test
    public void minimumCostSpanningTree() throws Exception {
        NetworkAnalyst analyst = analyst(false);
        // Cheapest links joining all five nodes: 104 (1), 101 (2), 106 (2), 102 (3); the root is
        // picked at random, so only the set of links is fixed.
        long[] links = analyst.mcst(1, null);
        Arrays.sort(links);
        assertArrayEquals(new long[] {101, 102, 104, 106}, links);
        // The tree's cost is the sum of its links: 1 + 2 + 2 + 3 = 8.
        SpanningTree tree = analyst.mst(1, null);
        links = tree.getLinks();
        Arrays.sort(links);
        assertArrayEquals(new long[] {101, 102, 104, 106}, links);
        assertArrayEquals(new double[] {8.0}, tree.getCosts(), 1e-9);
    }
}
