package oracle.spatial.network.lod;

/**
 * A node object visited during a network analysis.<br><br>
 * The cost values at the current node can be accessed by 
 * {@link #getCosts()}. The cost values at the previous node can be accessed by 
 * {@link #getCostsAtPrevNode()}.
 */
public abstract class VisitedNode implements Identifiable, Comparable
{

	private long id;
	/**
	 * Long.MIN_VALUE means no previous link, as on a node set up by the short init.
	 */
	private long prevLink = Long.MIN_VALUE;
	private VisitedNode prevNode;
	private int depth=0;
	private int linkLevel=1;
	private Object userObject = null;
	private int partitionId;
	
	/*
	 * Initialization without previous link, previous node and user object
	 */
	protected void init(long id, 
			int depth, int linkLevel, int partitionId)
	{
		// Leaves prevLink, prevNode and userObject untouched. On a fresh object they stay
		// Long.MIN_VALUE, null and null; on a reused object they keep earlier values.
		this.id  = id;
		this.depth = depth;
		this.linkLevel = linkLevel;
		this.partitionId = partitionId;
	}
	
	/**
	 * Full initialization of the visited node.
	 */
	protected void init(long id, long prevLink, VisitedNode prevNode,
			int depth, int linkLevel, int partitionId, Object userObject)
	{
		this.id  = id;
		this.prevLink = prevLink;
		this.prevNode = prevNode;
		this.depth = depth;
		this.linkLevel = linkLevel;
		this.partitionId = partitionId;
		this.userObject = userObject;
	}
	

	/**
     * <p>
     * Comparison is based on the first cost.
     * <p>
	 **/
	public int compareTo(Object visitedNode)
	{
		// Orders by the first cost only, so nodes with different ids but equal first cost compare
		// as 0, while equals compares ids. Both cost arrays must be non-empty, and a
		// non-VisitedNode argument throws ClassCastException.
		double cost = getCosts()[0];
		double cost1 = ((VisitedNode) visitedNode).getCosts()[0];
		if (cost>cost1)
			return 1;
		else if (cost<cost1)
			return -1;
		else
			return 0;
	}

	/** 
	 * The identification number of the node.
	 **/
	public long getId()
	{
		return id;
	}

	/**
	 * The identification number of the partition that the current
	 * node belongs to.
	 * @return partition i.d.
	 */
	public int getPartitionId() {
		return partitionId;
	}

	/** 
	 * An array of cost values calculated at this node. The cost values in the array
	 * correspond to the cost values defined by the {@link LODNetworkConstraint} used 
	 * for the analysis.
	 * @return a cost value array of the analysis at the current node.
	 */
	public abstract double[] getCosts();
	
	/**
	 * An array of cost values calculated at the previous node from this node
	 * in the analysis. The costs values in the array are the same as the
	 * array of costs in the order. The only different thing is that the cost values
	 * here are for the previous node, while the cost values
	 * returned from {@link #getCosts()} method are for this node.
	 * @return costs at previous node.
	 */
	public abstract double[] getCostsAtPrevNode();

	/**
	 * The id of the link that was traversed to travel from the 
	 * previous node to the current node.
	 **/
	public long getPrevLink()
	{
		return prevLink;
	}
	
	/**
	 * The node that was visited before this node when traveling from a previous 
	 * node to the current node.
	 **/
	public VisitedNode getPrevNode()
	{
		return prevNode;
	}

	/**
	 * Depth number of iteration of the analysis when the current node was visited. 
	 **/
	public int getDepth()
	{
		return depth;
	}

	
	/**
	 * Level of the link traveling from the previous to the current node.
	 **/
	public int getLinkLevel()
	{
		return linkLevel;
	}
	
	/**
	 * An Object associated with this node during the analysis.
	 * @return associated user object or null if no user object is defined
	 **/
	public Object getUserObject()
	{
		return userObject;
	}
	
	/**
	 * Two nodes are equal if their ids are equal.
	 */
	public boolean equals(Object object)
	{
		// Equality uses the id alone; costs, predecessor, depth and partition are ignored.
		if (!(object instanceof VisitedNode))
			return false;
		else
			return ((VisitedNode) object).id == this.id;
	}

    /**
     * hashcode based on the node id
     */
	public int hashCode()
	{
		// Matches equals: nodes with the same id get the same hash.
		return new Long(id).hashCode();
	}
}
