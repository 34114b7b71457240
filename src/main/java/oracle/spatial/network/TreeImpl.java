package oracle.spatial.network;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * forward is true unless it is set otherwise. withPartialLinks stays false until setType is
 * called.
 */
class TreeImpl implements Tree
{
    // the root node of this tree
    private TreeNode root = null;
    // Indicates whether partial links (partial start link, or partial end link) exist
    // in the tree, use when creating tree
    private boolean withPartialLinks = false;
	//indicate whether this is a forward tree
	private boolean forward = true;

    /**
     * Create a tree with a root node of this tree
     */
    public TreeImpl(TreeNode root, boolean forward)
    {
        this.root = root;
		this.forward = forward;
    }

    public TreeImpl(TreeNode root)
    {
        this.root = root;
    }

    public TreeNode getRootNode()
    {
        return this.root;
    }

    public boolean containsPartialLinks() 
    {
        return withPartialLinks;
    }

    /**
     * The root must be a TreeNodeImpl, or the cast throws.
     */
    public void clear()
    {
        TreeNode tree = null;
        tree = this.root;
        if (this.root != null)
          ((TreeNodeImpl)this.root).clear();
    }

    public void setType(boolean withPartialLinks)
    {
        this.withPartialLinks = withPartialLinks;
    }

    /**
     * Traverse this tree in depth-first order starting from the root node 
     * of this tree and return an array of tree nodes
     */
    public TreeNode[] depthFirstSearch()
    {
        // An empty tree gives null, not an empty array, so callers must check for null.
        if (this.root == null) return null;
        Vector myFinishedVector = new Vector();
        // The visited set skips a node reached twice. It relies on the equals and hashCode of
        // TreeNode.
        Set myVisitedSet = new HashSet();
        List myPendingList = new ArrayList();
        myPendingList.add(this.root);
        TreeNode currNode = null;
        while (myPendingList.isEmpty() == false)
        {
          currNode = (TreeNode)myPendingList.remove(0);
          if (myVisitedSet.contains(currNode)) continue;
          myVisitedSet.add(currNode);
          myFinishedVector.add(currNode);
          TreeNode[] childNodes = currNode.getChildNodeArray();
          if (childNodes !=  null)
          {
            // Children are pushed onto the front in reverse order, so the first child is taken
            // next (preorder). With root R, children A and B, and C under A, the order is R, A, C,
            // B.
            for (int i = childNodes.length - 1; i >= 0; i --)
            {
               myPendingList.add(0, childNodes[i]);
            }
          }//for
        }//while

        if ((myFinishedVector == null) || (myFinishedVector.size() == 0))
        {
          return null;
        }
        return (TreeNode[])myFinishedVector.toArray(new TreeNode[0]);
    }

    /**
     * Traverse this tree in breadth-first order starting from the root node
     * of this tree and return an array of tree nodes
     */
    public TreeNode[] breadthFirstSearch()
    {
        if (this.root == null) return null;
        Vector myFinishedVector = new Vector();
        Set myVisitedSet = new HashSet();
        List myPendingList = new ArrayList();
        myPendingList.add(this.root);
        TreeNode currNode = null;
        while (myPendingList.isEmpty() == false)
        {
          currNode = (TreeNode)myPendingList.remove(0);
          if (myVisitedSet.contains(currNode)) continue;
          myVisitedSet.add(currNode);
          myFinishedVector.add(currNode);
          TreeNode[] childNodes = currNode.getChildNodeArray();
          if (childNodes !=  null)
          {
            for (int i = 0; i < childNodes.length; i ++)
            {
               // Children go to the back of the list, giving level order. For the same tree the
               // order is R, A, B, C.
               myPendingList.add(childNodes[i]);
            }
          }//for
        }//while

        if ((myFinishedVector == null) || (myFinishedVector.size() == 0))
        {
          return null;
        }
        return (TreeNode[])myFinishedVector.toArray(new TreeNode[0]);
    }

    /**
     * Traverse this tree in best-first order starting from the root node
     * of this tree and return an array of tree nodes
     */
    public TreeNode[] bestFirstSearch()
    {
        if (this.root == null) return null;
        Vector myFinishedVector = new Vector();
        Set myVisitedSet = new HashSet();
        // Nodes are taken in the order deleteMin yields them, which relies on TreeNode being
        // Comparable.
        PriorityQueue myPendingQueue   = new PriorityQueue();
        myPendingQueue.insert(this.root);
        TreeNode currNode = null;
        while (myPendingQueue.isEmpty() == false)
        {
          currNode = (TreeNode)myPendingQueue.deleteMin();
          if (myVisitedSet.contains(currNode)) continue;
          myVisitedSet.add(currNode);
          myFinishedVector.add(currNode);
          TreeNode[] childNodes = currNode.getChildNodeArray();
          if (childNodes !=  null)
          {
            for (int i = 0; i < childNodes.length; i ++)
            {
               myPendingQueue.insert(childNodes[i]);
            }
          }//for
        }//while

        if ((myFinishedVector == null) || (myFinishedVector.size() == 0))
        {
          return null;
        }
        return (TreeNode[])myFinishedVector.toArray(new TreeNode[0]);
    }

    /**
     * Return the leaf nodes of this tree with no specific ordering
     */
    public TreeNode[] getLeafNodeArray()
    {
       // The leaves come out in depth-first order. If there are no leaves the result is null.
       TreeNode[] treeNodes = this.depthFirstSearch();
       if (treeNodes == null) return null; // empty tree

       Vector leafNodes = new Vector();
       for (int i = 0; i < treeNodes.length; i ++)
       {
          if (treeNodes[i].isLeafNode())
          {
            leafNodes.add(treeNodes[i]);
          }
       }
       if ((leafNodes == null) || (leafNodes.size() == 0))
        return null;
       return (TreeNode[])leafNodes.toArray(new TreeNode[0]);
    }

    public String toString()
    {
        TreeNode[] nodes = this.breadthFirstSearch();
        if (nodes == null) return "Empty Tree... ";
        StringBuffer buff = new StringBuffer();
        buff.append("Tree with " + nodes.length + " nodes... : " + " forward: " + this.forward + "\n");
        for (int i = 0; i < nodes.length; i ++)
        {
           buff.append(nodes[i] + "\n");
        }
        return buff.toString();
    }

	public void setForward(boolean forward)
	{
		this.forward = forward;
	}

    /**
     * Check if this tree is composed of only Logical Links?
     */
    public boolean isLogical()
    {
		// Only the root is inspected. An empty tree, or a link root with no link, counts as
		// logical.
		if(root == null) return true;
		if(root.isRegularNode()) {
			return root.getNode().isLogical();
		}
		else {
			Link ln = root.getLink();
			if(ln == null) return true;
			return ln.isLogical();
		}
    }

    /* * Return the tree node of the tree assocaited to the network node;
     * * null if there is no <code>TreeNode</code> corresponding to this node
     * * in the tree
     */
    public TreeNode get(Node node)
    {
		if(root == null || node == null) return null;
		// A match depends on TreeNode.equals against a fresh node built from the network node. The
		// search is breadth-first with no visited set, and the first match wins.
		TreeNode testTN = NetworkFactory.createTreeNode(node);
		List myPendingList = new ArrayList();
		myPendingList.add(this.root);
		TreeNode currNode = null;
		while(myPendingList.isEmpty() == false)
		{
			currNode = (TreeNode)myPendingList.remove(0);
			if(currNode.equals(testTN)) return currNode;
			TreeNode[] children = currNode.getChildNodeArray();
			if(children == null) continue;
			for(int i=0; i<children.length; i++)
			{
				if(children[i].equals(testTN)) return children[i];
				myPendingList.add(children[i]);
			}
		}
		return null;
    }

    /**
	 * * Return the count of tree nodes in the tree
     */
    public int size()
    {
		// Counts the root plus the length of every child array, with no visited set. A root with
		// two children, one of which has a child, gives 4.
		int res = 0;
		if(root == null) return res;
		res = 1;
		Vector myVector = new Vector();
		myVector.add(root);
		while(myVector.isEmpty() == false)
		{
			TreeNode fromTN = (TreeNode)myVector.remove(0);
			if(fromTN == null) continue;
			TreeNode[] toTNs = fromTN.getChildNodeArray();
			if(toTNs == null) continue;
			for(int i=0; i<toTNs.length; i++)
			{
				myVector.add(toTNs[i]);
			}
			res += toTNs.length;
		}//end of while for the tree
		return res;
    }
	
	public boolean isForward()
	{
		return forward;
	}
	
	public SubPath getSubPath(TreeNode node) throws NetworkDataException
	{
		// The node must be a TreeNodeImpl. The tree direction is passed as the start flag.
		boolean start = isForward();
		return ((TreeNodeImpl)node).getSubPath(start);	
	}
}
