/*
 * Builds a small tree by hand over a four-node directed network and checks Tree's depth-first,
 * breadth-first and best-first orders, its leaf list, lookup by node, depth, and the sub paths
 * from the root to a node or to a point partway along a link. The sub paths are checked both
 * forward and on a backward tree. A second test checks that a tree node past the end of a link is
 * refused. labels turns tree nodes into strings so whole search orders can be compared as arrays.
 */
package oracle.spatial.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * A tree built with NetworkFactory.createTree and createTreeNode: its searches and sub paths.
 */
public class TreeTest {

    private static String[] labels(TreeNode[] nodes) {
        String[] labels = new String[nodes.length];
        for (int i = 0; i < nodes.length; i++) {
            labels[i] = nodes[i].isRegularNode() ? "N" + nodes[i].getNode().getID()
                : "L" + nodes[i].getLink().getID() + "@" + nodes[i].getPercentage();
        }
        return labels;
    }

    @Test
    public void searchesAndSubPathsOfTree() throws Exception {
        // links 1: 1->2 cost 4, 2: 2->3 cost 6, 3: 2->4 cost 2
        Network net = NetworkFactory.createLogicalNetwork("T", 1, true);
        // Sized 5 so node ids 1 to 4 index the array directly; slot 0 stays null.
        Node[] n = new Node[5];
        for (int id = 1; id <= 4; id++) {
            n[id] = NetworkFactory.createNode(id);
            net.addNode(n[id]);
        }
        Link l1 = NetworkFactory.createLink(1, n[1], n[2], 4);
        Link l2 = NetworkFactory.createLink(2, n[2], n[3], 6);
        Link l3 = NetworkFactory.createLink(3, n[2], n[4], 2);
        net.addLinks(new Link[] {l1, l2, l3});

        // root 1, child 2; children of 2: 3, 4 and the middle of link 2
        TreeNode t1 = NetworkFactory.createTreeNode(n[1]);
        TreeNode t2 = NetworkFactory.createTreeNode(n[2]);
        TreeNode t3 = NetworkFactory.createTreeNode(n[3]);
        TreeNode t4 = NetworkFactory.createTreeNode(n[4]);
        // Halfway along link 2 (2 -> 3, cost 6), so it lies 3 past node 2.
        TreeNode mid = NetworkFactory.createTreeNode(l2, 0.5);
        t1.addChildNode(NetworkFactory.createTreeLink(l1), t2);
        t2.addChildNode(NetworkFactory.createTreeLink(l2), t3);
        t2.addChildNode(NetworkFactory.createTreeLink(l3), t4);
        // The children of t2 are added in the order 3, 4, mid, and both the depth-first and the
        // leaf orders below follow that order.
        t2.addChildNode(NetworkFactory.createTreeLink(l2, 0, 0.5), mid);
        Tree tree = NetworkFactory.createTree(t1);

        assertEquals(5, tree.size());
        // Depth-first and breadth-first agree here because node 2 is the root's only child and all
        // of its children are leaves.
        assertArrayEquals(new String[] {"N1", "N2", "N3", "N4", "L2@0.5"}, labels(tree.depthFirstSearch()));
        assertArrayEquals(new String[] {"N1", "N2", "N3", "N4", "L2@0.5"}, labels(tree.breadthFirstSearch()));
        // costs 0, 4, 6 (4 + 2), 7 (4 + 3), 10 (4 + 6)
        assertArrayEquals(new String[] {"N1", "N2", "N4", "L2@0.5", "N3"}, labels(tree.bestFirstSearch()));
        assertArrayEquals(new String[] {"N3", "N4", "L2@0.5"}, labels(tree.getLeafNodeArray()));
        assertSame(t4, tree.get(n[4]));
        // Depth counts links from the root: t1 is 0, t2 is 1, t3 is 2.
        assertEquals(2, t3.getDepth());

        SubPath toNode3 = tree.getSubPath(t3);
        // Cost 10 is link 1 (4) plus link 2 (6); the reference path runs 1 -> 2 -> 3 in full,
        // hence percentages 0 and 1.
        assertEquals(10.0, toNode3.getCost(), 0);
        assertEquals(1, toNode3.getReferencePath().getStartNode().getID());
        assertEquals(3, toNode3.getReferencePath().getEndNode().getID());
        assertEquals(0.0, toNode3.getStartPercentage(), 0);
        assertEquals(1.0, toNode3.getEndPercentage(), 0);

        SubPath toMiddle = tree.getSubPath(mid);
        assertEquals(7.0, toMiddle.getCost(), 0);
        // The end link index counts the reference path's links from 0, so 1 is link 2; the cost 7
        // is 4 + 6 * 0.5.
        assertEquals(1, toMiddle.getEndLinkIndex());
        assertEquals(0.5, toMiddle.getEndPercentage(), 0);

        // a backward tree gives the sub path from the node to the root
        SubPath back = NetworkFactory.createTree(t1, false).getSubPath(mid);
        assertEquals(7.0, back.getCost(), 0);
        // With direction false the reference path runs from 3 back to 1, and the 0.5 of mid moves
        // to the start percentage while the cost stays 7.
        assertEquals(3, back.getReferencePath().getStartNode().getID());
        assertEquals(1, back.getReferencePath().getEndNode().getID());
        assertEquals(0.5, back.getStartPercentage(), 0);
        assertEquals(0.0, back.getEndPercentage(), 0);

        // the root has no sub path, and a node not in the tree is not found
        assertNull(tree.getSubPath(t1));
        // Looking up a node that was never added gives null rather than an exception.
        assertNull(tree.get(NetworkFactory.createNode(9)));
    }

    @Test
    public void treeNodeBeyondEndOfLinkIsRefused() {
        Link link = NetworkFactory.createLink(1, NetworkFactory.createNode(1), NetworkFactory.createNode(2), 1);
        try {
            // 1.5 lies beyond the link's end, so createTreeNode throws; fail() catches the case
            // where it returns normally.
            NetworkFactory.createTreeNode(link, 1.5);
            fail();
        } catch (NetworkDataException e) {
            assertEquals("Invalid information while creating TreeNode", e.getMessage());
        }
    }
}
