/*
 * Tests for the legacy in-memory network API: networks are built from NetworkFactory nodes, links,
 * paths and sub paths, then checked for counts, lookups, cascading deletes, component numbers,
 * costs, independent clones and serialisation round trips. The roads helper builds a fresh
 * four-node chain for each test that needs one, so no test sees another's edits. The serialised
 * helper turns a network into a separate copy by writing it to bytes and reading it back. The last
 * tests add node costs, A* searches over a small diamond-shaped graph, and link creation by node
 * ids.
 */
package oracle.spatial.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.junit.Test;

/**
 * A legacy network built with NetworkFactory: its elements, counts, connectivity, path and sub
 * path costs, clone and serialisation.
 */
public class NetworkFactoryTest {

    /**
     * Directed logical network ROADS: nodes 1 A, 2 B, 3 C, 4 D; links 10 (1->2, cost 2),
     * 11 (2->3, cost 3), 12 (3->4, cost 5); path 100 "P100" over 10, 11, 12.
     */
    private static Network roads() throws NetworkDataException {
        Network net = NetworkFactory.createLogicalNetwork("ROADS", 1, true);
        String[] names = {"A", "B", "C", "D"};
        // Sized 5 so that each node sits at the index equal to its id; slot 0 stays empty.
        Node[] n = new Node[5];
        for (int id = 1; id <= 4; id++) {
            // names[id - 1] gives node 1 the name "A" through node 4 the name "D".
            n[id] = NetworkFactory.createNode(id, names[id - 1]);
            net.addNode(n[id]);
        }
        Link[] l = {
            NetworkFactory.createLink(10, "L10", n[1], n[2], 2.0),
            NetworkFactory.createLink(11, "L11", n[2], n[3], 3.0),
            NetworkFactory.createLink(12, "L12", n[3], n[4], 5.0)};
        net.addLinks(l);
        // The path is built over the same link objects just added, so its cost is their sum, 2 + 3
        // + 5 = 10.
        Path path = NetworkFactory.createPath(100, n[1], n[4], l);
        // The name is what lets getPath("P100") find this path in later tests.
        path.setName("P100");
        net.addPath(path);
        return net;
    }

    /** The network written to an object stream and read back. */
    private static Network serialised(Network net) throws Exception {
        // Java serialisation writes the whole object graph reachable from the network, and reading
        // it back creates new objects, so the result can be edited without touching the input.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(net);
        out.close();
        return (Network) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    }

    @Test
    public void buildNetworkWithPathAndSubPath() throws Exception {
        Network net = roads();
        Path path = net.getPath(100);

        assertEquals(4, net.getNoOfNodes());
        assertEquals(3, net.getNoOfLinks());
        assertEquals(1, net.getNoOfPaths());
        // 2 + 3 + 5
        assertEquals(10.0, path.getCost(), 0);
        assertEquals(3, path.getNoOfLinks());
        assertTrue(net.isConnected());
        assertTrue(net.isModified());

        // from half way along link 10 to 40 % of link 12: 1 + 3 + 2
        SubPath sub = NetworkFactory.createSubPath(200, path, 0, 0.5, 2, 0.4);
        net.addSubPath(sub);
        // A tolerance is used because the fractional parts are products of doubles.
        assertEquals(6.0, sub.getCost(), 1e-9);
        assertEquals(1, net.getNoOfSubPaths());
        assertSame(sub, net.getSubPath(200));
    }

    @Test
    public void findByIdAndByNameAndFilterByType() throws Exception {
        Network net = roads();
        // From the start of the first link to the end of the second, so the sub path covers links
        // 10 and 11 whole.
        SubPath sub = NetworkFactory.createSubPath(200, net.getPath(100), 0, 0, 1, 1);
        sub.setName("S200");
        net.addSubPath(sub);

        assertEquals("C", net.getNode(3).getName());
        assertEquals(3.0, net.getLink(11).getCost(), 0);
        // Looks the link up by its start and end node ids rather than by its own id.
        assertEquals(11, net.getLink(2, 3).getID());

        // Every lookup by name below comes after this call.
        net.setStringIDIndex();
        assertEquals(3, net.getNode("C").getID());
        assertEquals(11, net.getLink("L11").getID());
        assertEquals(100, net.getPath("P100").getID());
        assertEquals(200, net.getSubPath("S200").getID());

        net.getNode(2).setType("JUNCTION");
        net.getLink(11).setType("BRIDGE");
        net.getPath(100).setType("TOUR");
        // Type filters ignore case here: "junction" finds the node typed "JUNCTION" and "Tour" the
        // path typed "TOUR".
        assertEquals(2, net.getNodeArray("junction")[0].getID());
        assertEquals(1, net.getNodeArray("junction").length);
        assertEquals(11, net.getLinkArray("BRIDGE")[0].getID());
        assertEquals(1, net.getLinkArray("BRIDGE").length);
        assertEquals(100, net.getPathArray("Tour")[0].getID());
    }

    @Test
    public void deleteCascadesAndSplitsComponents() throws Exception {
        Network net = roads();
        // Sub path 200 spans the whole path, from index 0 at 0 to index 2 at 1; sub path 201
        // covers only link 11.
        net.addSubPath(NetworkFactory.createSubPath(200, net.getPath(100), 0, 0, 2, 1));
        net.addSubPath(NetworkFactory.createSubPath(201, net.getPath(100), 1, 0, 1, 1));

        // Deleting 201 leaves 200, which the link deletion below must then remove through the
        // path.
        net.deleteSubPath(201);
        assertEquals(1, net.getNoOfSubPaths());

        // the path runs over link 11, and sub path 200 over the path: both go with it
        net.deleteLink(11);
        assertEquals(2, net.getNoOfLinks());
        assertEquals(0, net.getNoOfPaths());
        assertEquals(0, net.getNoOfSubPaths());
        assertFalse(net.isConnected());
        // components {1, 2} and {3, 4}, numbered 1 and 2
        int c1 = net.getNode(1).getComponentNo();
        int c3 = net.getNode(3).getComponentNo();
        assertEquals(c1, net.getNode(2).getComponentNo());
        assertEquals(c3, net.getNode(4).getComponentNo());
        assertNotEquals(c1, c3);
        assertEquals(3, c1 + c3);

        // link 12 ends at node 4
        net.deleteNode(4);
        // Deleting node 4 also removes link 12, leaving only link 10; node 3 then has no out
        // links, and the result is null rather than an empty array.
        assertEquals(3, net.getNoOfNodes());
        assertEquals(1, net.getNoOfLinks());
        assertNull(net.getNode(3).getOutLinks());
    }

    @Test
    public void cloneAndSerialisationRoundTrip() throws Exception {
        Network net = roads();
        net.setStringIDIndex();

        // Deleting node 2 from the clone leaves the original with four nodes and with link 10
        // still arriving at its node 2, so the clone does not share these structures.
        Network copy = (Network) net.clone();
        assertEquals(4, copy.getNoOfNodes());
        assertEquals(3, copy.getNoOfLinks());
        assertEquals(10.0, copy.getPath("P100").getCost(), 0);
        assertEquals(2, copy.getNode("B").getID());
        copy.deleteNode(2);
        assertEquals(4, net.getNoOfNodes());
        assertEquals(1, net.getNode(2).getInLinks().length);

        // Both changes are made before writing so the round trip can be checked for them.
        net.getLink(10).setBidirected(true);
        net.getMetadata().setPartitionBlobTableName("ROADS_PBLOB$");
        Network read = serialised(net);

        assertEquals("ROADS", read.getName());
        assertEquals(4, read.getNoOfNodes());
        // After reading, links point at the read network's nodes in both directions: link 11
        // leaves node 2 and link 10 enters it.
        assertEquals(2, read.getLink(11).getStartNode().getID());
        assertEquals(3, read.getLink(11).getEndNode().getID());
        assertEquals(11, read.getNode(2).getOutLinks()[0].getID());
        assertEquals(10, read.getNode(2).getInLinks()[0].getID());
        assertEquals(10.0, read.getPath(100).getCost(), 0);
        // The path's third link is the very object the read network holds as link 12, not a
        // separate copy.
        assertSame(read.getLink(12), read.getPath(100).getLinkAt(2));
        assertTrue(read.isConnected());
        assertEquals(4, read.getMaxNodeID());
        // names, the two-way link, the simple path and the table names come back as they were
        assertEquals("B", read.getNode(2).getName());
        assertEquals("L11", read.getLink(11).getName());
        assertTrue(read.getLink(10).isBidirected());
        assertTrue(read.getPath(100).isSimple());
        assertEquals("ROADS_PBLOB$", read.getMetadata().getPartitionBlobTableName(false));
        // the copy read is a network of its own: unchanged until it is edited
        assertFalse(read.isModified());
        // The new link joins node 4 to the new node 5, and only these edits set the modified flag
        // again.
        read.addNode(NetworkFactory.createNode(5));
        read.addLink(NetworkFactory.createLink(13, read.getNode(4), read.getNode(5), 1.0));
        assertEquals(5, read.getNoOfNodes());
        assertTrue(read.isModified());
    }


    /** ROADS again, with node costs: node i costs i, so the path costs 10 + 1 + 2 + 3 + 4. */
    @Test
    public void nodeCostsCountInPathUpdatesAndSubPaths() throws Exception {
        // The named node and link tables with their COST columns give this network node costs that
        // count in path costs.
        Network net = NetworkFactory.createLogicalNetwork("ROADS", 1, true, "ROADS_NODE$", "COST",
            "ROADS_LINK$", "COST", "ROADS_PATH$", "ROADS_PLINK$");
        Node[] n = new Node[5];
        for (int id = 1; id <= 4; id++) {
            n[id] = NetworkFactory.createNode(id);
            n[id].setCost(id);
            net.addNode(n[id]);
        }
        Link[] l = {
            NetworkFactory.createLink(10, n[1], n[2], 2.0),
            NetworkFactory.createLink(11, n[2], n[3], 3.0),
            NetworkFactory.createLink(12, n[3], n[4], 5.0)};
        net.addLinks(l);
        net.addPath(NetworkFactory.createPath(100, n[1], n[4], l));
        // Link costs 2 + 3 + 5 = 10 plus node costs 1 + 2 + 3 + 4 = 10 give 20.
        assertEquals(20.0, net.getPath(100).getCost(), 0);

        // the whole path as a sub path counts every node once
        assertEquals(20.0, NetworkFactory.createSubPath(200, net.getPath(100), 0, 0, 2, 1).getCost(), 1e-9);

        // a new link cost is taken up by the path, node costs and all
        net.getLink(11).setCost(4.0);
        // Link costs 2 + 4 + 5 = 11 plus the unchanged node costs of 10 give 21, so the stored
        // path picks up the change without being rebuilt.
        assertEquals(21.0, net.getPath(100).getCost(), 0);
    }

    /** A link moved to another start node is read back from its stream at that node. */
    @Test
    public void rewiredLinkKeepsItsNewStartThroughSerialisation() throws Exception {
        Network net = roads();
        // Link 12 now starts at node 1 instead of node 3; it still ends at node 4.
        net.getLink(12).setStartNode(net.getNode(1));
        assertEquals(1, serialised(net).getLink(12).getStartNode().getID());
    }

    /**
     * A* over the network's links: 1 -> 2 -> 4, 1 -> 3 -> 4 and 1 -> 5 -> 6 -> 4, each link
     * costing 1.
     */
    @Test
    public void searchAllKeepsToItsLimitsAndConstraintsSeeEachPathOnce() throws Exception {
        Network net = NetworkFactory.createLogicalNetwork("DIAMOND", 1, true);
        Node[] n = new Node[7];
        for (int id = 1; id <= 6; id++) {
            n[id] = NetworkFactory.createNode(id);
            net.addNode(n[id]);
        }
        // Each row is {link id, start node id, end node id}; each of these links costs 1.0.
        int[][] links = {{10, 1, 2}, {11, 2, 4}, {12, 1, 3}, {13, 3, 4}, {14, 1, 5}, {15, 5, 6}, {16, 6, 4}};
        for (int[] l : links)
            net.addLink(NetworkFactory.createLink(l[0], n[l[1]], n[l[2]], 1.0));

        // at most 2 links: the two short paths, each from its own parent
        AStarSolution[] found = AStar.searchAll(new NetNode(n[1]), new NetNode(n[4]), 2,
                                                Double.POSITIVE_INFINITY, 5);
        // Each solution becomes the string of its node ids in order, for example "124" for 1 -> 2
        // -> 4, so a set can compare the paths without regard to order.
        Set<String> paths = new HashSet<String>();
        for (AStarSolution solution : found) {
            StringBuilder ids = new StringBuilder();
            for (AStarNode node : solution.getNodeArray())
                ids.append(((NetNode) node).getNode().getID());
            paths.add(ids.toString());
        }
        // The third route, 1 -> 5 -> 6 -> 4, has three links and is over the limit of 2.
        assertEquals(2, found.length);
        assertEquals(new HashSet<String>(Arrays.asList("124", "134")), paths);

        // a constraint that goes on from an earlier search sees the earlier path and this one once
        final List<Integer> seen = new ArrayList<Integer>();
        // Records the size of the path link vector at every check and accepts every state, so it
        // only watches the search.
        NetworkConstraint pathLength = new NetworkConstraint() {
            public boolean isSatisfied(AnalysisInfo info) {
                seen.add(info.getPathLinkVec().size());
                return true;
            }

            // Returns true so that the info handed to isSatisfied carries the path links it reads.
            public boolean requiresPathLinks() {
                return true;
            }
        };
        // The earlier search's path is the single link 16, held in a vector the test checks
        // afterwards.
        Vector earlierLinks = new Vector(Arrays.asList(net.getLink(16)));
        AnalysisInfo earlier = new AnalysisInfoImpl(n[6], n[1], null, null, null, 1, 1.0,
                                                    earlierLinks, new Vector());
        AStar.search(new NetNode(n[1], new NetworkConstraint[] {pathLength}, earlier), new NetNode(n[4]));
        // Only sizes 1 and 2 are seen: the earlier one-link path, then that path grown by one
        // link.
        assertEquals(new HashSet<Integer>(Arrays.asList(1, 2)), new HashSet<Integer>(seen));
        // The caller's vector still holds one link, so the search does not add to it.
        assertEquals(1, earlierLinks.size());
    }

    @Test
    public void linkByIdsToNodeNotInNetworkIsNotCreated() throws Exception {
        Network net = roads();
        // Node 99 is not in the network, so no link is made and null comes back; the link count
        // stays at 3.
        assertNull(NetworkFactory.createLink(13, net, 4, 99, 1.0));
        assertEquals(3, net.getNoOfLinks());
    }
}
