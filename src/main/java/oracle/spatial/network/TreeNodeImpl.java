package oracle.spatial.network;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import oracle.spatial.geometry.JGeometry;

/**
 * A node is regular when it wraps a network node, and lies on a link otherwise, at a percentage
 * (0 to 1, along the direction of the link) of that link. Cost, duration and depth are summed
 * over the tree links from the root, whose cost, duration and depth are 0.
 */
class TreeNodeImpl implements TreeNode
{
    // the network node of a regular node
    private Node p_node = null;
    // the link, and the position along it, of a node on a link; NaN for a regular node
    private Link p_link = null;
    /**
     * NaN never equals itself, so percentages are compared only between nodes on a link.
     */
    private double p_percentage = Double.NaN;

    private TreeNode p_parent = null;
    // the tree link from the parent to this node
    private TreeLink p_treeLink = null;
    private Vector p_children = new Vector();

    /**
     * Construct a regular tree node for a network node
     */
    public TreeNodeImpl(Node node)
    {
        this.p_node = node;
    }

    /**
     * Construct a tree node at the given percentage of a link
     */
    public TreeNodeImpl(Link link, double percentage)
    {
        this.p_link = link;
        this.p_percentage = percentage;
    }

    public TreeNode getParentNode()
    {
        return this.p_parent;
    }

    public TreeNode[] getChildNodeArray()
    {
        // The array is new on each call, so changing it leaves the children list as it is.
        return (TreeNode[])p_children.toArray(new TreeNode[0]);
    }

    public boolean isLeafNode()
    {
        return p_children.isEmpty();
    }

    public boolean isNodeOnLink()
    {
        // This depends only on the node field, so a node built with a null Node counts as on a
        // link even without a link.
        return (this.p_node == null);
    }

    public boolean isRegularNode()
    {
        return !isNodeOnLink();
    }

    /**
     * Returns null for a node on a link
     */
    public Node getNode()
    {
        return this.p_node;
    }

    /**
     * Returns the link a node on a link lies on; null for a regular node
     */
    public Link getLink()
    {
        return this.p_link;
    }

    public double getPercentage()
    {
        return this.p_percentage;
    }

    /**
     * The child must be a TreeNodeImpl; it gets this node as its parent and the tree link as its
     * tree link.
     */
    public void addChildNode(TreeLink underlinedLink, TreeNode childNode)
    {
        // Throws ClassCastException for another TreeNode implementation. A previous parent still
        // lists the child after this call.
        TreeNodeImpl child = (TreeNodeImpl)childNode;
        child.p_parent = this;
        child.p_treeLink = underlinedLink;
        p_children.add(child);
    }

    public int getDepth()
    {
        // Counts the ancestors: the root is at depth 0 and its child at depth 1.
        int depth = 0;
        for (TreeNode n = this.p_parent; n != null; n = n.getParentNode())
            depth ++;
        return depth;
    }

    public double getCost()
    {
        // Walks to the root on every call. For example, tree links costing 2 and 3 give 5. The
        // root adds nothing because it has no tree link.
        double cost = 0.0;
        for (TreeNode n = this; n != null; n = n.getParentNode())
        {
            if (n.getTreeLink() != null)
                cost += n.getTreeLink().getCost();
        }
        return cost;
    }

    public double getDuration()
    {
        double duration = 0.0;
        for (TreeNode n = this; n != null; n = n.getParentNode())
        {
            if (n.getTreeLink() != null)
                duration += n.getTreeLink().getDuration();
        }
        return duration;
    }

    /**
     * Returns null for the root
     */
    public TreeLink getTreeLink()
    {
        return this.p_treeLink;
    }

    /**
     * The node's geometry, or for a node on a link the point at its percentage of the link
     * geometry; null on a logical link.
     */
    public JGeometry getGeometry()
    {
        if (isRegularNode())
          return this.p_node.getGeometry();
        // This also covers a node built with neither a node nor a link.
        if (this.p_link == null || this.p_link.isLogical())
          return null;
        return NetworkUtility.locatePoint(this.p_link.getGeometry(), this.p_percentage);
    }

    /**
     * Regular nodes are equal by node id, nodes on a link by link id and percentage.
     */
    public boolean equals(Object o)
    {
        if (this == o) return true;
        // The class must match exactly, so a subclass instance is never equal to this node.
        if ((o == null) || (o.getClass() != this.getClass()))
          return false;

        TreeNode that = (TreeNode)o;
        // A regular node and a node on a link are never equal.
        if (this.isRegularNode() && that.isRegularNode())
          return (this.getNode().getID() == that.getNode().getID());
        else if (this.isNodeOnLink() && that.isNodeOnLink())
          return (this.getLink().getID() == that.getLink().getID()) &&
                 (this.getPercentage() == that.getPercentage());
        else
          return false;
    }

    public int hashCode()
    {
        int hash = 7;
        if (this.isRegularNode())
          return 31*hash + this.p_node.getID();
        // The percentage bits are folded as Double.hashCode does, so nodes equal on link id and
        // percentage hash alike.
        long bits = Double.doubleToLongBits(this.p_percentage);
        return 31*hash + this.p_link.getID() + (int)(bits ^ (bits >>> 32));
    }

    /**
     * Orders by cost from the root, the order of TreeImpl.bestFirstSearch.
     */
    public int compareTo(Object o)
    {
        // Both costs are recomputed by walking to the root on each comparison.
        return Double.compare(this.getCost(), ((TreeNode)o).getCost());
    }

    /**
     * Removes the references to the parent, tree link and children, in this node and below.
     */
    public void clear()
    {
        // An explicit stack instead of recursion, so a deep tree cannot overflow the call stack.
        List pending = new ArrayList();
        pending.add(this);
        while (pending.isEmpty() == false)
        {
            TreeNodeImpl n = (TreeNodeImpl)pending.remove(pending.size() - 1);
            // The children must be queued before the list is cleared, or the nodes below would
            // keep their references.
            pending.addAll(n.p_children);
            n.p_children.clear();
            n.p_parent = null;
            n.p_treeLink = null;
        }
    }

    public String toString()
    {
        if (isRegularNode())
          return " Node[" + p_node.getID() + "] cost: " + getCost() + " ";
        else
          return " Link[" + p_link.getID() + "] @ " + p_percentage * 100 + " % cost: " + getCost() + " ";
    }

    /**
     * Returns the sub path along the tree links between the root and this node; null for the root.
     * When start is true the sub path runs from the root to this node, otherwise from this node to
     * the root. An end at a regular node is at 0 or 1 of its link, an end on a link at the node's
     * percentage.
     */
    public SubPath getSubPath(boolean start) throws NetworkDataException
    {
        // tree nodes and their links from this node up to the root
        List treeNodes = new ArrayList();
        List links = new ArrayList();
        TreeNode n = this;
        treeNodes.add(n);
        // links[k] is the tree link between treeNodes[k] and treeNodes[k + 1], so treeNodes always
        // holds one entry more than links.
        while (n.getParentNode() != null)
        {
            links.add(n.getTreeLink().getLink());
            n = n.getParentNode();
            treeNodes.add(n);
        }
        // Only the root has no parent, and so no links.
        if (links.isEmpty())
          return null;
        // Reversing both lists keeps each link between the same two tree nodes and puts the root
        // first.
        if (start)
        {
            Collections.reverse(treeNodes);
            Collections.reverse(links);
        }
        TreeNode first = (TreeNode)treeNodes.get(0);
        TreeNode last = (TreeNode)treeNodes.get(treeNodes.size() - 1);
        Link firstLink = (Link)links.get(0);
        Link lastLink = (Link)links.get(links.size() - 1);

        Node startNode, endNode;
        double startPercentage, endPercentage;
        if (first.isRegularNode())
        {
            startNode = first.getNode();
            // The sub path starts at 0 when the start node is the link's start node, and at 1 when
            // it enters from the link's end.
            startPercentage = (firstLink.getStartNode().getID() == startNode.getID()) ? 0 : 1;
        }
        else
        {
            startPercentage = first.getPercentage();
            // the path enters the link at the end away from the next node
            boolean forward;
            // With one link and both ends on it, the percentages give the direction. For example,
            // 0.2 to 0.7 runs forward, from the link's start node.
            if (links.size() == 1 && last.isNodeOnLink())
              forward = (first.getPercentage() <= last.getPercentage());
            else
            {
                // Otherwise the link runs forward when its end node is the next tree node.
                Node next = ((TreeNode)treeNodes.get(1)).getNode();
                forward = (firstLink.getEndNode().getID() == next.getID());
            }
            startNode = forward ? firstLink.getStartNode() : firstLink.getEndNode();
        }
        if (last.isRegularNode())
        {
            endNode = last.getNode();
            // The sub path ends at 1 when the end node is the link's end node, and at 0 otherwise.
            endPercentage = (lastLink.getEndNode().getID() == endNode.getID()) ? 1 : 0;
        }
        else
        {
            endPercentage = last.getPercentage();
            boolean forward;
            if (links.size() == 1 && first.isNodeOnLink())
              forward = (first.getPercentage() <= last.getPercentage());
            else
            {
                // The last link runs forward when it starts at the tree node before the last one.
                Node previous = ((TreeNode)treeNodes.get(treeNodes.size() - 2)).getNode();
                forward = (lastLink.getStartNode().getID() == previous.getID());
            }
            endNode = forward ? lastLink.getEndNode() : lastLink.getStartNode();
        }

        Path path = NetworkFactory.createPath(startNode, endNode,
                                              (Link[])links.toArray(new Link[0]));
        // The sub path covers link 0 from startPercentage through the last link to endPercentage.
        // For one link from 0.2 to 0.7, both are on link 0.
        return NetworkFactory.createSubPath(path, 0, startPercentage,
                                            links.size() - 1, endPercentage);
    }
}
