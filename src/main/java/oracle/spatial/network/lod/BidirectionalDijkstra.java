package oracle.spatial.network.lod;

import oracle.spatial.util.Logger;

/**
 *  A class to find shortest paths using bidirectional Dijkstra's algorithm.
 *  <br><br>
 *  Applications prepare three sets of input values:
 *  <ol>
 *  <li> Start points (i.e. sources). In a single-source search, there is only one point in the start points.
 *  <li> End points (i.e. targets). In a single-target search, there is only one point in the end points.
 *  In a multi-target search, there are multiple points in the end points.
 *  <li> Analysis constraints. In addition, applications can set the analysis constraint for this object.
 *  </ol>
 *  
 *  @see oracle.spatial.network.lod.LODNetworkConstraint
 *  @see BidirectionalBfs
 */
public class BidirectionalDijkstra extends BidirectionalBfs implements ShortestPath
{

	private static final Logger logger = Logger.getLogger(BidirectionalDijkstra.class.getName());
	
	/**
	 *  Constructor
	 *
	 * @param ne Network explorer that provides the logical network view
	 * @param linkCostCalculator Link cost calculator used in this search
	 * @param nodeCostCalculator Node cost calculator used in this search
	 * @param fsLinkLevelSelector Link level selector for exploring from the source
	 * @param bsLinkLevelSelector Link level selector for exploring from the target
	 */
	public BidirectionalDijkstra(NetworkExplorer ne,  LinkCostCalculator[] linkCostCalculator, NodeCostCalculator[] nodeCostCalculator, LinkLevelSelector fsLinkLevelSelector, LinkLevelSelector bsLinkLevelSelector)
	{
		// Uses the bidirectional meeting and stop logic from BidirectionalBfs, with Dijkstra
		// engines doing the node ordering and relaxation.
		this(new Dijkstra(ne, linkCostCalculator, nodeCostCalculator, fsLinkLevelSelector), new Dijkstra(ne, linkCostCalculator, nodeCostCalculator, bsLinkLevelSelector));
	}

	public BidirectionalDijkstra(Dijkstra fs, Dijkstra bs)
	{
		super(fs, bs);	
	}

	/** {@inheritDoc}  */
	public ShortestPath clone()
	{
		// The casts hold because both constructors only ever store Dijkstra engines. The clone
		// gets its own copies of them.
		return new BidirectionalDijkstra(((Dijkstra) this.fs).clone(), ((Dijkstra) this.bs).clone());
	}

}
