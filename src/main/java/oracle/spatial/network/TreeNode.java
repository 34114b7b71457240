package oracle.spatial.network;

import oracle.spatial.geometry.JGeometry;

/**
 * Comparable supplies the order used by TreeImpl.bestFirstSearch.
 */
public interface TreeNode extends java.lang.Cloneable,
                                      java.io.Serializable,
                                      java.lang.Comparable
{
    /**
     * Returns the parent node of this node; the method returns null if this
     * node does not have a parent node.
     */
    public TreeNode getParentNode();

    /**
     * Returns a possible empty array of children of this tree node.
     */
    public TreeNode[] getChildNodeArray();

    /**
     * Indicates whether this <code>TreeNode</code> represents a leaf node; a
     * leaf node is a node with no children.
     */
    public boolean isLeafNode();

    /**
     * Checks whether this node sits on a link or on a network node 
     */
    public boolean isNodeOnLink();

    /**
     * Checks whether this node represents a regular network node
     */
    public boolean isRegularNode();

    /**
     * Returns the network node represented by this tree node
     */
    public Node getNode();

    /**
     * Returns the link associated with this tree node
     */
    public Link getLink();

    /**
     * Returns the position of this tree node along its link
     */
    public double getPercentage();

    /**
     * Add a child tree node to this tree node; the child node represents a partial
     * link as described in parameter <code>underlinedLink</code>.
     */
    public void addChildNode(TreeLink underlinedLink, TreeNode childNode);

    public int getDepth();

    /**
     * Return the cost at this tree node from the origin of the tree
     */
    public double getCost();

    /**
     * Return this tree node's tree link
     */
    public TreeLink getTreeLink();

    public JGeometry getGeometry();

    public double getDuration();
}
