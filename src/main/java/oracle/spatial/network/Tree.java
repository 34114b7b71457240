package oracle.spatial.network;

/**
 * A tree of TreeNodes built by a network search, rooted at one node.
 */
public interface Tree extends    java.lang.Cloneable,
                               java.io.Serializable
{
    /**
     * Returns the root tree node of this tree; null if this tree is empty 
     */
    public TreeNode getRootNode();

    /**
     * True when some tree link covers only part of a network link.
     */
    public boolean containsPartialLinks();

    /**
     * Remove references to components of this tree
     */
    public void clear();

    /**
     * Traverse this tree in depth-first order starting from the root node 
     * of this tree and return an array of tree nodes
     */
    public TreeNode[] depthFirstSearch();

    /**
     * Traverse this tree in breadth-first order starting from the root node
     * of this tree and return an array of tree nodes
     */
    public TreeNode[] breadthFirstSearch();

    /**
     * Traverse this tree in best-first order starting from the root node
     * of this tree and return an array of tree nodes
     */
    public TreeNode[] bestFirstSearch();

    /**
     * Return the leaf nodes of this tree with no specific ordering
     */
    public TreeNode[] getLeafNodeArray();

    /**
     * Check if this tree is composed of only Logical Links?
     */
    public boolean isLogical();

    /**
     * * Return the tree node of the tree assocaited to the network node;
     * * null if there is no <code>TreeNode</code> corresponding to this node
     * * in the tree
     */
    public TreeNode get(Node node);

   /**
    * * Return the count of tree nodes in the tree
    */
    public int size();
	
	/**
	 * TreeImpl passes this flag to the node when it builds a sub path.
	 */
	public boolean isForward();
	
	/**
	 * In TreeImpl the node must be a TreeNodeImpl.
	 */
	public SubPath getSubPath(TreeNode node) throws NetworkDataException;
}
