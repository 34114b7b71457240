package oracle.spatial.network.lod;

import oracle.spatial.util.Logger;

/**
 *  A class to find shortest paths using bidirectional breadth-first search.
 *  <br><br>
 *  Applications prepare three sets of input values:
 *  <ol>
 *  <li> Start points (i.e. sources). In a single-source search, there is only one point in the start points.
 *  <li> End points (i.e. targets). In a single-target search, there is only one point in the end points.
 *  In a multi-target search, there are multiple points in the end points.
 *  <li> Analysis constraints. In addition, applications can set the analysis constraint for this object.
 *  </ol>
 *  
 *  @see BreadthFirstSearch
 *  @see LODNetworkConstraint
 */
public class BidirectionalBfs implements ShortestPath {

	private static final Logger logger = Logger.getLogger(BidirectionalBfs.class.getName());
	
	/**
	 *  Breadth First Search search engine for exploring from the source
	 */
	protected BreadthFirstSearch fs;
	
	/**
	 *  Breadth First Search search engine for exploring from the target
	 */
	protected BreadthFirstSearch bs;
	/**
	 *   The found shortest path
	 */
	protected LogicalSubPath bestPath = null;
	/**
	 *  The cost of the currently found shortest path
	 */
	protected double bestCost = Double.POSITIVE_INFINITY;
		
	/**
	 * Constructor for Bidirectional Breadth First Search
	 * @param ne Network explorer for this search
	 * @param lcc Link cost calculator for this search
	 * @param ncc Node cost calculator for this search
	 * @param fsLinkLevelSelector Link level selector for exploring from the source
	 * @param bsLinkLevelSelector Link level selector for exploring from the target
	 */
	public BidirectionalBfs(NetworkExplorer ne, LinkCostCalculator[] lcc, NodeCostCalculator[] ncc, LinkLevelSelector fsLinkLevelSelector, LinkLevelSelector bsLinkLevelSelector)
	{
		this(new BreadthFirstSearch(ne, lcc, ncc, fsLinkLevelSelector), new BreadthFirstSearch(ne, lcc, ncc, bsLinkLevelSelector));
	}

	/**
	 * Constructor for Bidirectional Breadth First Search
	 * @param fs Breadth first search object used as the search engine for the forward exploration
	 * @param bs Breadth first search object used as the search engine for the backward exploration
	 */
	public BidirectionalBfs(BreadthFirstSearch fs, BreadthFirstSearch bs)
	{
		this.fs = fs;
		this.bs = bs;
	}

	protected BidirectionalBfs()
	{
	}

	
	/** {@inheritDoc}	 */
	public LogicalSubPath shortestPath(PointOnNet[] startPoints, PointOnNet[] endPoints, LODNetworkConstraint constraint, int direction) throws LODNetworkException
	{
		bestPath = null;
		bestCost = Double.POSITIVE_INFINITY;
		NetworkSearch.TmpSearchData sData = fs.initSearch(startPoints, endPoints, constraint, direction);
		NetworkSearch.TmpSearchData tData = bs.initSearch(endPoints, startPoints, constraint, NetworkExplorer.getReverseDirection(direction));

		// When a start and an end point lie on the same link, the search stops here and returns
		// the cheapest single-link sub-path. No graph search is run.
		NetworkSearch.SameLinkMatchedPointPair[] sameLinkMatchPointPairs = fs.removeSameLinkMatchedPoints(sData.heavyStartPoints, sData.nodeToEndPoints);
		if (sameLinkMatchPointPairs != null && sameLinkMatchPointPairs.length > 0)
		{
			LogicalSubPath[] shortestPaths = fs.createSingleLinkSubPaths(sameLinkMatchPointPairs, sData.userDataCategories, direction);
			return fs.getMinSubPath(shortestPaths);
		}

		// Cost of the last node expanded from the target side
		double nextNodeEstimatedCost = Double.MAX_VALUE / 2;
		// Cost of the last node expanded from the source side
		double currentNodeCost = Double.MAX_VALUE / 2;

		VisitedNode currentNode = fs.getNextNodeToExpand();
		VisitedNode reverseCurrentNode = bs.getNextNodeToExpand();

		while (currentNode != null || reverseCurrentNode != null)
		{
			if (currentNode != null)
			{
				long currentNodeId = currentNode.getId();

				fs.logExpandedNode(currentNodeId, direction);

				// The forward stop test uses the cost of the last backward-expanded node as its
				// lower bound for the remaining distance.
				boolean noNeedToProceed = expandNode(fs, bs, currentNode, direction, false, sData, nextNodeEstimatedCost, constraint, this); 

				if (noNeedToProceed)
				{
					return bestPath;
				}

				currentNodeCost = currentNode.getCosts()[0];
			}

			// The backward step runs whenever the backward queue holds a node
			if (reverseCurrentNode != null)
			{
					long reverseCurrentNodeId = reverseCurrentNode.getId();

					bs.logExpandedNode(reverseCurrentNodeId, NetworkExplorer.getReverseDirection(direction));

					boolean noNeedToProceed = expandNode(bs, fs, reverseCurrentNode, NetworkExplorer.getReverseDirection(direction), true, tData, currentNodeCost, constraint, this); 

					if (noNeedToProceed)
					{
						break;
					}

					// Saved for the next forward step's stop test.
					nextNodeEstimatedCost = reverseCurrentNode.getCosts()[0];
			}

			// Both queues are polled every round, so each side advances at most one node per
			// round.
			currentNode = fs.getNextNodeToExpand();
			reverseCurrentNode = bs.getNextNodeToExpand();
		}

		logger.debug("Number of expansions: " + (sData.stat.getNumExpansions() + tData.stat.getNumExpansions()));
		return bestPath;
	}

    /**
     *  Expand one node in the bidirectional Breadth First Search
     *  @param data Search data such as START points, END points and fully expanded nodes
     *  @param reverse Indication that the search is going backward. This is important because the Path object always
     *  starts from the START of a path.
     *  @param fromNodeCost Estimated cost of the next node to be expanded in the other exploration direction
     *  @param constraint Search constraint
     *  @param bPathSaver Object that contains shortest path so far
     *  @return true if the search can stop
     */
    private static boolean expandNode(BreadthFirstSearch fs, BreadthFirstSearch bs, VisitedNode currentEntry, int direction, boolean reverse, NetworkSearch.TmpSearchData data, double fromNodeCost, LODNetworkConstraint constraint, BidirectionalBfs bPathSaver) throws LODNetworkException
    {
			double currentCost = currentEntry.getCosts()[0];

			long currentNodeId = currentEntry.getId();

			// A node whose partition cannot be loaded is skipped. It is neither expanded nor
			// marked fully expanded.
			LogicalPartition node_p = fs.getElementPartition(currentEntry, data.userDataCategories, null);
			
			if (node_p == null)
			{
				return false;
			}

			LogicalNetNode currentLogicalNode = node_p.getNode(currentNodeId);

			data.stat.incNumExpansions(currentEntry.getLinkLevel());

			fs.setCurrLinkNodeAnalysisInfo(data.currAnalysisInfo, data.combinedAnalysisInfo, currentLogicalNode, currentEntry, node_p, constraint);
				
			LogicalNetNode neighbor = null;

			LogicalNetLink[] neighborLinks = fs.getNextLinks(currentLogicalNode, direction);
			if (neighborLinks != null)
			{
			
			LogicalNetLink nextLink = null;
				
			for (int i = 0; i < neighborLinks.length; i ++)
			{
				nextLink = neighborLinks[i];

				if (nextLink == null)
				{
					continue;
				}

				if (nextLink.isPartiallyLoaded())
				{
					nextLink = AnalysisUtility.getFullyLoadedLink(nextLink, data.userDataCategories, null, fs.ne);
				}

				if (!nextLink.isActive())
				{
					continue;
				}

				neighbor = fs.getNextNode(currentLogicalNode, nextLink, currentEntry, direction, data.userDataCategories, null); 
				if (neighbor == null)
				{
					logger.info("Node next to link " + nextLink.getId() + " does not exist on link level " + currentEntry.getLinkLevel() + ", or navigation direction is incorrect.");
					continue;
				}

				if (!neighbor.isActive())
				{
					continue;
				}

				HeavyPointOnNet[] sp = data.heavyStartPoints;
				HeavyPointOnNet[] ep = data.heavyEndPoints;
				
				VisitedNode nextEntry = fs.relax(currentEntry, nextLink, currentLogicalNode, neighbor, sp, ep, data.fullyExpandedNodes, data.userDataCategories, data.currAnalysisInfo, data.combinedAnalysisInfo, Double.POSITIVE_INFINITY, null, null, constraint, direction, null, null, false, true); 
				if (nextEntry != null)
				{
					long nextNodeId = nextEntry.getId();
					
					// The two searches meet at a node the other side has already expanded. The sum
					// of the two costs is a candidate path cost.
					VisitedNode meetingEntry = bs.getExpandedNode(nextNodeId);
					if (meetingEntry != null)
					{
						if ((nextEntry.getCosts()[0] +  meetingEntry.getCosts()[0]) < bPathSaver.bestCost) //Found a path better than the current best path. 
						{
							
							LogicalNode node = fs.ne.getNode(nextEntry.getId(), data.userDataCategories);
							HeavyPointOnNet[] heavyPoint = new HeavyPointOnNet[1];
							heavyPoint[0] = new HeavyPointOnNet(node, node.getCategorizedUserData());
							NetworkSearch.MatchedPoint meetingPoint = new NetworkSearch.MatchedPoint(heavyPoint[0], heavyPoint, true);
			
							LogicalSubPath fsPath = (LogicalSubPath) NetworkSearch.prepareSubPath(sp, meetingPoint, nextEntry, direction, true, fs.getLinkCostCalculators(), fs.getNodeCostCalculators(), fs.ne);
							LogicalSubPath bsPath = (LogicalSubPath) NetworkSearch.prepareSubPath(ep, meetingPoint, meetingEntry, NetworkExplorer.getReverseDirection(direction), true, bs.getLinkCostCalculators(), bs.getNodeCostCalculators(), bs.ne);
							
							LogicalSubPath bPath = null;
							// Each half starts at its own search's points. The half from the side
							// just expanded is reversed and appended, so the joined path runs from
							// the side that did not expand this node.
							if (reverse)
							{
								fsPath.reverse();
								bPath = bsPath.append(fsPath);
							}
							else
							{
								bsPath.reverse();
								bPath = fsPath.append(bsPath);
							}
							
							bPathSaver.bestPath = bPath;
							// The best cost is taken from the joined path, which may differ from
							// the sum tested above.
							bPathSaver.bestCost = bPath.getCosts()[0];
						}
					}
				}
			}

			// A node that the constraint marks as partially expanded is not recorded, so the other
			// side cannot meet at it.
			if ((constraint == null || !constraint.isCurrentNodePartiallyExpanded(data.combinedAnalysisInfo))
					&& data.fullyExpandedNodes != null)
			{
				data.fullyExpandedNodes.put(currentNodeId, currentEntry);
			}
			
			}

			// The search stops once the best path costs no more than this node's cost plus the
			// other side's cost bound.
			return (bPathSaver.bestCost <= currentCost + fromNodeCost);
	}

	/** {@inheritDoc}	 */
	public void setInitialAnalysisInfo(LODAnalysisInfo initialAnalysisInfo)
	{
		fs.setInitialAnalysisInfo(initialAnalysisInfo);
	}
	
	/** {@inheritDoc}   */
	public LinkLevelSelector getLinkLevelSelector()
	{
		// Only the forward engine is read. The setters keep both engines in step.
		return fs.getLinkLevelSelector();
	}

	/** {@inheritDoc}	 */
	public void setLinkLevelSelector(LinkLevelSelector linkLevelSelector)
	{
		fs.setLinkLevelSelector(linkLevelSelector);
		bs.setLinkLevelSelector(linkLevelSelector);
	}
	
	/** {@inheritDoc}	 */
	public LinkCostCalculator[] getLinkCostCalculators()
	{
		return fs.getLinkCostCalculators();
	}

	/** {@inheritDoc}	 */
	public void setLinkCostCalculators(LinkCostCalculator[] linkCostCalculators)
	{
		fs.setLinkCostCalculators(linkCostCalculators);
		bs.setLinkCostCalculators(linkCostCalculators);
	}
	
	/** {@inheritDoc}	 */
	public NodeCostCalculator[] getNodeCostCalculators()
	{
		return fs.getNodeCostCalculators();
	}

	/** {@inheritDoc}	 */
	public void setNodeCostCalculators(NodeCostCalculator[] nodeCostCalculators)
	{
		fs.setNodeCostCalculators(nodeCostCalculators);
		bs.setNodeCostCalculators(nodeCostCalculators);	
	}
	
	/** {@inheritDoc}	 */
	public void setNetworkAnalyst(NetworkAnalyst networkAnalyst)
	{
		fs.setNetworkAnalyst(networkAnalyst);
		bs.setNetworkAnalyst(networkAnalyst);	
	}
	
	/** {@inheritDoc}  */
	public ShortestPath clone()
	{
		// The clone gets its own search engines, so the two can search at the same time.
		return new BidirectionalBfs(this.fs.clone(), this.bs.clone());
	}

}
