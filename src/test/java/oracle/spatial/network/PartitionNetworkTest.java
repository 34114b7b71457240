/*
 * Tests for collapsing a network into a network of its partitions, and for in-memory multilevel
 * partitioning. A spatial network of five nodes in three partitions shows where each partition
 * node is placed, the count it holds, and one counted link for each direction in which links cross
 * partitions. A logical network whose nodes are never given a partition collapses into a single
 * node. The last test lets PartitionMultilevel assign partition ids in place and checks that each
 * of two components stays whole.
 */
package oracle.spatial.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * NetworkFactory.createPartitionNetwork(Network, name): one node per partition, one link per
 * ordered pair of partitions that links cross.
 */
public class PartitionNetworkTest {

    @Test
    public void partitionsBecomeNodesAndCrossingLinksBecomeCountedLinks() throws Exception {
        // nodes 1 (0,0) and 2 (4,2) in partition 1, 3 (10,0) and 4 (10,4) in 2, 5 (20,0) in 3
        Network net = NetworkFactory.createSDONetwork("CITY", 1, true, 0, 2);
        double[][] xy = {{0, 0}, {4, 2}, {10, 0}, {10, 4}, {20, 0}};
        // partition[i] is the partition of node i + 1: nodes 1 and 2 in partition 1, nodes 3 and 4
        // in partition 2, node 5 in partition 3.
        int[] partition = {1, 1, 2, 2, 3};
        Node[] n = new Node[6];
        for (int id = 1; id <= 5; id++) {
            n[id] = NetworkFactory.createNode(id, xy[id - 1][0], xy[id - 1][1]);
            n[id].setPartitionID(partition[id - 1]);
            net.addNode(n[id]);
        }
        // 1->2 stays inside partition 1; 2->3 and 1->3 go from 1 to 2, 4->5 from 2 to 3, 3->1 from 2 to 1
        int[][] ends = {{1, 2}, {2, 3}, {1, 3}, {4, 5}, {3, 1}};
        // Link ids run from 1 to 5 in the order of ends, each link costing 1.0.
        for (int i = 0; i < ends.length; i++)
            net.addLink(NetworkFactory.createLink(i + 1, n[ends[i][0]], n[ends[i][1]], 1.0));

        Network parts = NetworkFactory.createPartitionNetwork(net, "CITY_PARTS");

        assertEquals("CITY_PARTS", parts.getName());
        // The partition network comes out spatial and directed, like the network it was built
        // from.
        assertTrue(parts.isSpatial());
        assertTrue(parts.isDirected());
        assertEquals(3, parts.getNoOfNodes());
        // a partition node stands at the centroid of its nodes and holds their number
        assertArrayEquals(new double[] {2, 1}, parts.getNode(1).getMDPoint().toArray(), 0);
        assertArrayEquals(new double[] {10, 2}, parts.getNode(2).getMDPoint().toArray(), 0);
        assertArrayEquals(new double[] {20, 0}, parts.getNode(3).getMDPoint().toArray(), 0);
        // Partitions 1 and 2 hold two nodes each and partition 3 holds one.
        assertEquals(2, parts.getNode(1).getPartitionID());
        assertEquals(2, parts.getNode(2).getPartitionID());
        assertEquals(1, parts.getNode(3).getPartitionID());

        // link cost = number of links between the two partitions, in that direction
        Map<String, Double> links = new HashMap<String, Double>();
        // Keys each link as "start->end" so the check does not depend on the order or ids of the
        // links.
        for (Link link : parts.getLinkArray())
            links.put(link.getStartNode().getID() + "->" + link.getEndNode().getID(), link.getCost());
        Map<String, Double> expected = new HashMap<String, Double>();
        // Links 2 and 3 both go from partition 1 to 2 and so give cost 2; link 1 stays inside
        // partition 1 and gives no link.
        expected.put("1->2", 2.0);
        expected.put("2->1", 1.0);
        expected.put("2->3", 1.0);
        assertEquals(expected, links);
    }

    @Test
    public void nodesLeftInDefaultPartitionGiveOneNodeAndNoLinks() throws Exception {
        // No node here gets setPartitionID, so both are counted in the same partition.
        Network net = NetworkFactory.createLogicalNetwork("FLAT", 1, false);
        Node a = NetworkFactory.createNode(1);
        Node b = NetworkFactory.createNode(2);
        net.addNode(a);
        net.addNode(b);
        net.addLink(NetworkFactory.createLink(1, a, b, 3.0));

        Network parts = NetworkFactory.createPartitionNetwork(net, "FLAT_PARTS");

        // The only link joins two nodes of the same partition, so it gives no link.
        assertEquals(1, parts.getNoOfNodes());
        assertEquals(0, parts.getNoOfLinks());
        // partition 0, holding both nodes
        assertEquals(2, parts.getNode(0).getPartitionID());
    }

    /** Two components of three nodes in two partitions: each component is one partition. */
    @Test
    public void multilevelPartitionGivesEachComponentAPartition() throws Exception {
        Network net = NetworkFactory.createLogicalNetwork("TWO", 1, false);
        Node[] n = new Node[7];
        for (int id = 1; id <= 6; id++) {
            n[id] = NetworkFactory.createNode(id);
            net.addNode(n[id]);
        }
        int[][] links = {{1, 1, 2}, {2, 2, 3}, {3, 4, 5}, {4, 5, 6}};
        for (int[] l : links)
            net.addLink(NetworkFactory.createLink(l[0], n[l[1]], n[l[2]], 1.0));

        // Sets partition ids on the network's own nodes; the test reads them back from net.
        new PartitionMultilevel().partitionNetworkMem(net, 2);

        int[] partition = new int[7];
        for (int id = 1; id <= 6; id++)
            partition[id] = net.getNode(id).getPartitionID();
        // Nodes 1 to 3 are joined by links 1 and 2, and nodes 4 to 6 by links 3 and 4, with no
        // link between the groups.
        assertEquals(partition[1], partition[3]);
        assertEquals(partition[4], partition[6]);
        assertTrue(partition[1] != partition[4]);
    }
}
