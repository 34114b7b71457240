package oracle.spatial.network.lod;

import java.util.ArrayList;
import java.util.HashMap;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.ds.DbDataSource;
import oracle.spatial.network.lod.config.NetworkAnalysisConfig;
import oracle.spatial.network.lod.util.JGeometryUtility;
import oracle.spatial.network.lod.util.XMLUtility;
import oracle.spatial.util.Logger;

import org.w3c.dom.Element;

/**
 * The NetworkAnalyst class provides an interface for executing network analysis algorithms, including path and tree search, network traversal, 
 * clustering, and more. It parses the analysis configuration and wraps a {@link NetworkExplorer} instance which is a layer on top of the {@link NetworkIO} utility to access the underlying network. 
 * Search directions are passed as integers: 1 is forward, 2 is reverse.
 */
public class NetworkAnalyst {

	private static final Logger logger = Logger.getLogger(NetworkAnalyst.class.getName());
	
	/* search options */
	
	public static final int BREADTH_FIRST_SEARCH = 0;
	public static final int DEPTH_FIRST_SEARCH = 1;
	
	public static final int ACCURACY_LEVEL_LOWEST = 1;
	public static final int ACCURACY_LEVEL_LOW = 2;
	public static final int ACCURACY_LEVEL_MEDIUM = 3;
	public static final int ACCURACY_LEVEL_HIGH = 4;
	public static final int ACCURACY_LEVEL_HIGHEST = 5;
	
	private static final int MAX_HIGH_LEVEL_NODES_TO_CONSIDER = 4;
	
	private static final int NUM_MAX_LINKLEVEL_NEIGHBORS_LLS = 4;
	
	private static final int COST_MULTIPLIER = 1;

	/** 
	 * Explorer over the underlying NetworkIO */
	private NetworkExplorer ne;
	
	/* The cost calculators and link level selector used by the algorithms */
	
	private LinkCostCalculator[] lccs;
	private NodeCostCalculator[] nccs;
	private LinkLevelSelector linkLevelSelector;
	
	/* Algorithms that may be given in the configuration */
	
	private ShortestPath spAlgorithm;
	private PairwiseShortestPaths pwspAlgorithm;
	private PairwiseCostCalculator pwcc;
	private TSP tspAlgorithm;
	private KShortestPaths kspAlgorithm;
	
	/** network constraints given in the configuration */
	private LODNetworkConstraint[] networkConstraints;
	
	/** goal node filters given in the configuration */
	private LODGoalNode[] goalNodeFilters;
	
	private double withinCostPolygonTolerance = 0.05;

	
	public NetworkAnalyst(NetworkIO netIo, NetworkAnalysisConfig config) 
		throws LODNetworkException {
		ne = new NetworkExplorer(netIo);	
		parseConfig(config);
	}

	/**
	 * Parses the provided XML config for LOD Network Analysis. It initializes the analysis settings as specified
	 * in the config such as LinkCostCalculator, NodeCostCalculator, LinkLevelSelector, NetworkConstraints etc.
	 *
	 * @param config the config
	 */
	private void parseConfig(NetworkAnalysisConfig config) {
		
		/** Parse out the link cost calculators */
		ArrayList<LinkCostCalculator> list = new ArrayList<LinkCostCalculator>();
		Element[] linkCostCalcs = config.getLinkCostCalculators();
		LinkCostCalculator lcc = null;
		if (linkCostCalcs != null) {
			for (int i = 0; i < linkCostCalcs.length; i++) {
				lcc = (LinkCostCalculator) XMLUtility.parseJavaObject(linkCostCalcs[i]);
				if (lcc != null) {
					XMLUtility.initializeXMLConfigurable(lcc, linkCostCalcs[i]);
					list.add(lcc);
				}
			}
		}
		// A calculator element that parses to null is skipped; if none survive, the default
		// calculator is used, so lccs always has at least one entry after parsing.
		if (list.size() > 0) {		
			lccs = list.toArray(new LinkCostCalculator[0]);
		} else {
			lccs = new LinkCostCalculator[1];
			lccs[0] = DefaultLinkCostCalculator.getLinkCostCalculator();
		}
		
		ArrayList<NodeCostCalculator> nList = new ArrayList<NodeCostCalculator>();
		Element[] nodeCostCalcs = config.getNodeCostCalculators();
		NodeCostCalculator ncc = null;
		if (nodeCostCalcs != null) {
			for (int i = 0; i < nodeCostCalcs.length; i++) {
				ncc = (NodeCostCalculator) XMLUtility.parseJavaObject(nodeCostCalcs[i]);
				if (ncc != null) {
					nList.add(ncc);
				}
			}
		}
		// Same rule as for link costs: nccs never ends up empty after parsing, falling back to the
		// default node cost calculator.
		if (nList.size() > 0) {
			nccs	= nList.toArray(new NodeCostCalculator[0]);		
		} else {
			nccs = new NodeCostCalculator[1];
			nccs[0] = DefaultNodeCostCalculator.getNodeCostCalculator();
		}
		
		/** Parse the Link Level Selector */
		Element lls = config.getLinkLevelSelector();
		if (lls != null) {
			// The selector gets a back reference to this analyst before its XML settings are
			// applied, so initialization may already use the analyst.
			linkLevelSelector = (LinkLevelSelector)XMLUtility.parseJavaObject(lls);
			if (linkLevelSelector != null)	{
				linkLevelSelector.setNetworkAnalyst(this);
				XMLUtility.initializeXMLConfigurable(linkLevelSelector, lls);
			}
		}
		// With no usable selector configured, a fixed selector on level 1 is used, so
		// linkLevelSelector is never null after parsing.
		if (linkLevelSelector == null) {
			linkLevelSelector = new DummyLinkLevelSelector(1);
		}
		
		/** Parse the goal node filters */
		Element[] gnfArray = config.getGoalNodeFilters();
		if (gnfArray != null) {
			ArrayList<LODGoalNode> goalNodeList = new ArrayList<LODGoalNode>();
			for (int i = 0; i < gnfArray.length; i++) {
				Element gnf = gnfArray[i];
				LODGoalNode gn = (LODGoalNode)XMLUtility.parseJavaObject(gnf);
				if (gn != null) {
					gn.setNetworkAnalyst(this);
					XMLUtility.initializeXMLConfigurable(gn, gnf);
					goalNodeList.add(gn);
				}
			}
			// goalNodeFilters stays null, not empty, when no filter element is given or none
			// parses.
			if (goalNodeList.size() > 0) {
				goalNodeFilters = goalNodeList.toArray(new LODGoalNode[0]);
			}
		}
		
		/** Parse out the network constraints */
		Element[] ncArray = config.getNetworkConstraints();
		if (ncArray != null) {
			ArrayList<LODNetworkConstraint> ncList = new ArrayList<LODNetworkConstraint>();
			for (int i = 0; i < ncArray.length; i++) {
				Element nc = ncArray[i];
				LODNetworkConstraint nctr = (LODNetworkConstraint)XMLUtility.parseJavaObject(nc);
				if (nctr != null) {
					nctr.setNetworkAnalyst(this);
					XMLUtility.initializeXMLConfigurable(nctr, nc);
					ncList.add(nctr);
				}
			}
			// networkConstraints stays null, not empty, when no constraint element is given or
			// none parses.
			if (ncList.size() > 0) {
				networkConstraints	= ncList.toArray(new LODNetworkConstraint[0]);		
			}
		}
		
		Element shortestPathAlgorithm = config.getShortestPathAlgorithm();
		if (shortestPathAlgorithm != null) {
			this.spAlgorithm = (ShortestPath)XMLUtility.parseJavaObject(shortestPathAlgorithm);
		}
		
		Element kShortestPathsAlgorithm = config.getKShortestPathsAlgorithm();
		if (kShortestPathsAlgorithm != null) {
			this.kspAlgorithm = (KShortestPaths)XMLUtility.parseJavaObject(kShortestPathsAlgorithm);
		}
		
		Element pairwiseShortestPathsAlgorithm = config.getPairwiseShortestPathsAlgorithm();
		if (pairwiseShortestPathsAlgorithm != null) {
			this.pwspAlgorithm = (PairwiseShortestPaths)XMLUtility.parseJavaObject(pairwiseShortestPathsAlgorithm);
		}
		
		Element pairwiseCostCalculator = config.getPairwiseCostCalculator();
		if (pairwiseCostCalculator != null) {
			this.pwcc = (PairwiseCostCalculator)XMLUtility.parseJavaObject(pairwiseCostCalculator);
		}
		
		Element pairwiseTSP = config.getTspAlgorithm();
		if (pairwiseTSP != null) {
			this.tspAlgorithm = (TSP)XMLUtility.parseJavaObject(pairwiseTSP);
		}
		
		// Overwrites the field default of 0.05 with whatever the configuration returns.
		this.withinCostPolygonTolerance = config.getWithinCostPolygonTolerance();
	}
	
	/**
	 * Gets the NetworkExplorer associated with the NetworkAnalyst instance.
	 *
	 * @return the NetworkExplorer
	 */
	public NetworkExplorer getNetworkExplorer() {
		return this.ne;
	}
	
	
	/**
	 * Sets the current NetworkExplorer context for Network Analysis.
	 *
	 * @param ne the NetworkExplorer instance
	 */
	public void setNetworkExplorer(NetworkExplorer ne) {
		this.ne = ne;
	}
	
	/**
	 *	Sets the network updates on the underlying NetworkExplorer.
	 *
	 * @param nu the network updates
	 */
    public void setNetworkUpdates(HashMap<Integer, NetworkUpdate> nu) {
        this.ne.setNetworkUpdates(nu);
    }	

	/**
	 *	Sets the network updates on the underlying NetworkExplorer.
	 *
	 * @param nu the network updates
	 */
    public void setNetworkUpdate(HashMap<Integer, NetworkUpdate> nu) {
        // Same effect as setNetworkUpdates; both forward to the explorer.
        this.ne.setNetworkUpdates(nu);
    }	

	/**
	 * Gets the goal node filters.
	 *
	 * @return the goal node filters
	 */
	public LODGoalNode[] getGoalNodeFilters() {
		return goalNodeFilters;
	}
	
	/**
	 * Gets the network constraints.
	 *
	 * @return the network constraints
	 */
	public LODNetworkConstraint[] getNetworkConstraints() {
		return networkConstraints;
	}

	
	/**
	 * Gets the link level selector.
	 *
	 * @return the link level selector
	 */
	public LinkLevelSelector getLinkLevelSelector() {
		return linkLevelSelector;
	}
	
	
	/**
	 * Gets the shortest path algorithm.
	 *
	 * @return the shortest path algorithm
	 */
	public ShortestPath getShortestPathAlgorithm() {
		return spAlgorithm;
	}
	
	
	/**
	 * Sets the shortest path algorithm.
	 *
	 * @param sp - the shortest path algorithm
	 */
	public void setShortestPathAlgorithm(ShortestPath sp) {
		this.spAlgorithm = sp;
	}
	
	
	/**
	 * Gets the k shortest paths algorithm.
	 *
	 * @return the k shortest paths algorithm
	 */
	public KShortestPaths getKShortestPathsAlgorithm() {
		return kspAlgorithm;
	}
	
	
	/**
	 * Sets the k shortest paths algorithm.
	 *
	 * @param ksp - the k shortest paths algorithm
	 */
	public void setKShortestPathsAlgorithm(KShortestPaths ksp) {
		this.kspAlgorithm = ksp;
	}
	
	
	/**
	 * Gets the pairwise shortest paths algorithm.
	 *
	 * @return the pairwise shortest paths algorithm
	 */
	public PairwiseShortestPaths getPairwiseShortestPathsAlgorithm() {
		return pwspAlgorithm;
	}
	
	
	/**
	 * Sets the pairwise shortest paths algorithm.
	 *
	 * @param pwsp - the pairwise shortest paths algorithm
	 */
	public void setPairwiseShortestPathsAlgorithm(PairwiseShortestPaths pwsp) {
		this.pwspAlgorithm = pwsp;
	}
	
	
	/**
	 * Gets the Pairwise Cost Calculator.
	 *
	 * @return the pairwise cost calculator
	 */
	public PairwiseCostCalculator getPairwiseCostCalculator() {
		return pwcc;
	}
	
	
	/**
	 * Sets the Pairwise Cost Calculator.
	 *
	 * @param pwcc - the pairwise cost calculator
	 */
	public void setPairwiseCostCalculator(PairwiseCostCalculator pwcc) {
		this.pwcc = pwcc;
	}
	
	
	/**
	 * Gets the tsp algorithm.
	 *
	 * @return the tsp algorithm
	 */
	public TSP getTspAlgorithm() {
		return this.tspAlgorithm;
	}
	
	
	/**
	 * Sets the tsp algorithm.
	 *
	 * @param tsp - the tsp algorithm
	 */
	public void setTspAlgorithm(TSP tsp) {
		this.tspAlgorithm = tsp;
	}

    /**
     * Replaces any configured or set calculators with a single default link and node calculator.
     */
    public void resetCostCalculators(){
        lccs = new LinkCostCalculator[1];
        lccs[0] = DefaultLinkCostCalculator.getLinkCostCalculator();
        nccs = new NodeCostCalculator[1];
        nccs[0] = DefaultNodeCostCalculator.getNodeCostCalculator();
    }

	/**
	 * Sets the link cost calculator.
	 *
	 * @param lcc the new link cost calculator
	 */ 

    public void setLinkCostCalculator(LinkCostCalculator lcc) {
        // Replaces the whole array, dropping any additional cost calculators; lcc is stored as
        // given, including null.
        lccs = new LinkCostCalculator[1];
        lccs[0] = lcc;
    }

    public LinkCostCalculator getLinkCostCalculator() {
        // Returns only the first calculator; throws if lccs was set to an empty array.
        return lccs[0];
    }


	/**
	 * Sets the node cost calculator.
	 *
	 * @param ncc the new node cost calculator
	 */
    public void setNodeCostCalculator(NodeCostCalculator ncc) {
        nccs = new NodeCostCalculator[1];
        nccs[0] = ncc;
    }

	/**
	 * Gets the node cost calculator.
	 *
	 * @return the node cost calculator
	 */ 
    public NodeCostCalculator getNodeCostCalculator() {
        return nccs[0];
    }

	/**
	 * Sets the link cost calculators.
	 *
	 * @param lccs the new link cost calculators
	 */
	public void setLinkCostCalculators(LinkCostCalculator[] lccs) {
		this.lccs = lccs;
	}
	

	/**
	 * Gets the link cost calculators.
	 *
	 * @return the link cost calculators
	 */
	public LinkCostCalculator[] getLinkCostCalculators() {
		return lccs;
	}
	
	
	/**
	 * Sets the node cost calculators.
	 *
	 * @param nccs the new node cost calculators
	 */
	public void setNodeCostCalculators(NodeCostCalculator[] nccs) {
		this.nccs = nccs;
	}
	

	/**
	 * Gets the node cost calculators.
	 *
	 * @return the node cost calculators
	 */
	public NodeCostCalculator[] getNodeCostCalculators() {
		return nccs;
	}
	
	/**
	 * Connect to node on link level.
	 *
	 * @param pts the pts
	 * @param minLinkLevel the min link level
	 * @param searchType the search type
	 * @param searchLinkLevel the search link level
	 * @param nc the nc
	 * @return the logical sub path
	 * @throws LODNetworkException the LOD network exception
	 */
	private LogicalSubPath connectToNodeOnLinkLevel(PointOnNet[] pts, 
	int minLinkLevel, 
	int searchType, 
	int searchLinkLevel, 
	LODNetworkConstraint nc)
	throws LODNetworkException {
		LogicalSubPath startPath = null;
		// Returns null when the points already sit at or above the search level, so callers must
		// handle null.
		if (minLinkLevel < searchLinkLevel) {
			// use "search type" to define direction.
			LogicalLightSubPath[] tmpPaths = nearestNeighborsInternalNoReverse(pts, 1, searchType, 1, searchLinkLevel, nc, null, true);
			if (tmpPaths != null) {
				if (tmpPaths.length > 0) {
					startPath = (LogicalSubPath)tmpPaths[0];
				}
			}
		}
		
		return startPath;
		
	}
	
	/**
	 * Nearest neighbors.
	 *	
	 * @param p PointOnNet 
	 * @param k number of nearest neighbors
	 * @param nc NetworkConstraint
	 * @param nf GoalNodeFilter
	 * @return Nearest neighbor paths
	 * @throws LODNetworkException Network exception
	 */
	public LogicalSubPath[] nearestNeighbors(
	PointOnNet p,
	int k, 
	LODNetworkConstraint nc, 
	LODGoalNode nf) throws LODNetworkException	
	{
		return nearestNeighbors(p, k, 1, 1, nc, nf);
	}
	
	
	/**
	 * Nearest neighbors.
	 *	
	 * @param p PointOnNet
	 * @param k number of nearest neighbors
	 * @param modelLinkLevel link level
	 * @param nc NetworkConstraint
	 * @param nf GoalNodeFilter
	 * @return Nearest neighbor paths
	 * @throws LODNetworkException Network exception
	 */
	public LogicalSubPath[] nearestNeighbors(
	PointOnNet p,
	int k, 
	int modelLinkLevel,
	LODNetworkConstraint nc, 
	LODGoalNode nf) throws LODNetworkException	
	{
		return nearestNeighbors(p, k, 1, modelLinkLevel, nc, nf);
	}
	
	/**
	 * Nearest neighbors.
	 *	
	 * @param p PointOnNet
	 * @param k number of nearest neighbors
	 * @param searchLinkLevel search link level
	 * @param modelLinkLevel link level
	 * @param nc NetworkConstraint
	 * @param nf GoalNodeFilter
	 * @return Nearest neighbor paths
	 * @throws LODNetworkException Network exception
	 */
	public LogicalSubPath[] nearestNeighbors(
	PointOnNet p,
	int k, 
	int searchLinkLevel,
	int modelLinkLevel,
	LODNetworkConstraint nc, 
	LODGoalNode nf) throws LODNetworkException	
	{
		return nearestNeighbors(new PointOnNet[]{p}, k, searchLinkLevel, modelLinkLevel, nc, nf);
	}
	
	
	/**
	 * Nearest neighbors.
	 *	
	 * @param pts PointOnNet array
	 * @param k number of nearest neighbors
	 * @param searchLinkLevel search link level
	 * @param modelLinkLevel link level
	 * @param nc NetworkConstraint
	 * @param nf GoalNodeFilter
	 * @return Nearest neighbor paths
	 * @throws LODNetworkException Network exception
	 */
	public LogicalSubPath[] nearestNeighbors(
	PointOnNet[] pts,
	int k, 
	int searchLinkLevel, 
	int modelLinkLevel, 
	LODNetworkConstraint nc, 
	LODGoalNode nf) throws LODNetworkException	{
		
		return AnalysisUtility.lightSubPathsToSubPaths(nearestNeighborsInternal(pts, k, 
			1, searchLinkLevel, 
			modelLinkLevel, nc, nf, true));
	}
	

	/**
	 * Nearest neighbors light.
	 *
	 * @param pts the pts
	 * @param k the k
	 * @param searchLinkLevel the search link level
	 * @param modelLinkLevel the model link level
	 * @param nc the nc
	 * @param nf the nf
	 * @return the logical light sub path[]
	 * @throws LODNetworkException the LOD network exception
	 */
	public LogicalLightSubPath[] nearestNeighborsLight(
	PointOnNet[] pts, 
	int k, 
	int searchLinkLevel, 
	int modelLinkLevel, 
	LODNetworkConstraint nc, 
	LODGoalNode nf) throws LODNetworkException	{
		return nearestNeighborsInternal(pts, k, 1, 
							searchLinkLevel, modelLinkLevel, nc, nf, false);
							
	}
	
	/**
	 * nearest Reaching Neighbors.
	 *	
	 * @param p PointOnNet
	 * @param k number of nearest neighbors
	 * @param nc NetworkConstraint
	 * @param nf GoalNodeFilter
	 * @return Nearest neighbor paths
	 * @throws LODNetworkException Network exception
	 */
	public LogicalSubPath[] nearestReachingNeighbors(
	PointOnNet p,
	int k, 
	LODNetworkConstraint nc, 
	LODGoalNode nf) throws LODNetworkException	{
		return nearestReachingNeighbors(p, k, 
		1, nc, nf);
	}
	
	/**
	 * nearest Reaching Neighbors.
	 *	
	 * @param p PointOnNet 
	 * @param k number of reaching neighbors
	 * @param modelLinkLevel link level
	 * @param nc NetworkConstraint
	 * @param nf GoalNodeFilter
	 * @return Nearest neighbor paths
	 * @throws LODNetworkException Network exception
	 */
	public LogicalSubPath[] nearestReachingNeighbors(
	PointOnNet p,
	int k, 
	int modelLinkLevel, 
	LODNetworkConstraint nc, 
	LODGoalNode nf) throws LODNetworkException	{
		return nearestReachingNeighbors(p, k, 
		1, modelLinkLevel, nc, nf);
	}
	
	/**
	 * nearest Reaching Neighbors.
	 *	
	 * @param p  PointOnNet
	 * @param k number of reaching neighbors
	 * @param searchLinkLevel search link level
	 * @param modelLinkLevel model link level
	 * @param nc Network Constraint
	 * @param nf Goal Node Filter
	 * @return Reaching neighbor paths
	 * @throws LODNetworkException Network exception
	 */
	public LogicalSubPath[] nearestReachingNeighbors(
	PointOnNet p,
	int k, 
	int searchLinkLevel, 
	int modelLinkLevel, 
	LODNetworkConstraint nc, 
	LODGoalNode nf) throws LODNetworkException	{
		return nearestReachingNeighbors(new PointOnNet[]{p}, 
			k, searchLinkLevel, modelLinkLevel, nc, nf);
	}
	
	/**
	 * nearest Reaching Neighbors.
	 *	
	 * @param pts  PointOnNet array
	 * @param k number of reaching neighbors
	 * @param searchLinkLevel search link level
	 * @param modelLinkLevel model link level
	 * @param nc Network Constraint
	 * @param nf Goal Node Filter
	 * @return Reaching neighbor paths
	 * @throws LODNetworkException Network exception
	 */
	public LogicalSubPath[] nearestReachingNeighbors(
	PointOnNet[] pts,
	int k, 
	int searchLinkLevel, 
	int modelLinkLevel,
	LODNetworkConstraint nc, 
	LODGoalNode nf) throws LODNetworkException	{
		
		return AnalysisUtility.lightSubPathsToSubPaths((nearestNeighborsInternal(pts, k, 
			2, searchLinkLevel, modelLinkLevel, nc, nf, true)));
	}
	

	
	/**
	 * nearest Reaching Neighbors light.
	 *	
	 * @param pts PointOnNet array
	 * @param k number of reaching neighbors
	 * @param searchLinkLevel search link level
	 * @param modelLinkLevel model link level
	 * @param nc Network Constraint
	 * @param nf Goal Node Filter
	 * @return Reaching neighbor paths
	 * @throws LODNetworkException Network exception
	 */
	public LogicalLightSubPath[] nearestReachingNeighborsLight(
	PointOnNet[] pts, 
	int k, 
	int searchLinkLevel, 
	int modelLinkLevel, 
	LODNetworkConstraint nc, 
	LODGoalNode nf) throws LODNetworkException	
	{
		return nearestNeighborsInternal(pts, k,
		2, searchLinkLevel, modelLinkLevel, 
		nc, nf, false);
	}
	
	
	/**
	 * Nearest neighbors; reverse results are turned around to run forward.
	 *	
	 * @param pts PointOnNet array
	 * @param k number of neighbors
	 * @param searchType search direction
	 * @param searchLinkLevel search link level
	 * @param goalLinkLevel model link level
	 * @param nc NetworkConstraint
	 * @param node GoalNode
	 * @param scale whether full logical sub paths are returned
	 * @return Nearest neighbor paths
	 * @throws LODNetworkException Network exception
	 */
	private LogicalLightSubPath[] nearestNeighborsInternal(
	PointOnNet[] pts, 
	int k, 
	int searchType, 
	int searchLinkLevel, 
	int goalLinkLevel, 
	LODNetworkConstraint nc, 
	LODGoalNode node,
	boolean scale)
		throws LODNetworkException
	{
		LogicalLightSubPath[] paths = nearestNeighborsInternalNoReverse(pts, k,
			searchType, searchLinkLevel, goalLinkLevel, nc, node, scale);
		// 2 is the reverse direction
		if (searchType == 2 && paths != null) {
			for (int i = 0; i < paths.length; i++) {
				// reverse
				if (paths[i].getReferenceLightPath().isReverse()) {
					paths[i].reverse();
				}
			}
		}
		return paths;
	}
	
	/**
	 * Nearest neighbors.
	 *	
	 * @param pts PointOnNet  array
	 * @param k number of neighbors
	 * @param searchType search direction
	 * @param searchLinkLevel search link level
	 * @param linkLevel model link level
	 * @param nc NetworkConstraint
	 * @param node GoalNode
	 * @param scale whether full logical sub paths are returned
	 * @return Nearest neighbor paths
	 * @throws LODNetworkException Network exception
	 */
	private LogicalLightSubPath[] nearestNeighborsInternalNoReverse(
	PointOnNet[] pts, 
	int k, 
	int searchType, 
	int searchLinkLevel, 
	int linkLevel, 
	LODNetworkConstraint nc, 
	LODGoalNode node,
	boolean scale)
	    throws LODNetworkException
	{
		// Levels below 1 are clamped to 1, so 0 or negative inputs behave like the bottom level.
		if (searchLinkLevel < 1) {
			searchLinkLevel = 1;	
		}
		
		if (linkLevel < 1) {
			linkLevel = 1;	
		}

		LODGoalNode lgn = node;
		LinkLevelGoalNode llgn = null;
		// Above level 1 the goal test is narrowed by and-ing a link level goal with the caller's
		// filter.
		if (linkLevel > 1) {
			llgn = new LinkLevelGoalNode(linkLevel, searchType);
			lgn = GoalNodeOperator.and(new LODGoalNode[]{llgn, node});
		}

		LogicalLightSubPath[] subPaths = null;
		LogicalSubPath startPath = null;
		LogicalLightSubPath[] paths = null;
		
		if (searchLinkLevel <= 1) {
			return nearestNeighborsOnLinkLevel(pts, k, searchType,
					1, nc, lgn, scale);
			
		} else {
			// The lowest level among all points decides whether they must first be connected
			// upward.
			int minPtLevel = getMinimumLinkLevel(pts, searchType);
			if (minPtLevel >= searchLinkLevel) {
				return nearestNeighborsOnLinkLevel(pts, k, searchType, 
					searchLinkLevel, nc, lgn, scale);
			} else {
				startPath = connectToNodeOnLinkLevel(pts, minPtLevel, 
						searchType, searchLinkLevel, nc);
				if (startPath == null) {
					throw new LODNetworkException("Cannot find path from the start node to the search link level.");   
				}
				
				// The search level is entered at the connecting path's end node; its partition is
				// read on minPtLevel, the level the connecting path started from.
				long startNodeId = startPath.getReferenceLightPath().getEndNodeId();
				int partId = ne.getNodePartitionId(startNodeId, minPtLevel);

				LogicalPartition ps = ne.getPartition(partId, 
					minPtLevel, 
					AnalysisUtility.getUserDataCategories(nc, lgn, lccs, nccs, null, null), 
					null);
				
				LogicalNetNode startNode = ps.getNode(startNodeId);
				
				// Has to consider the case when the start node is a goal node
				boolean startNodeInGoal = (lgn == null || lgn.isGoal(startNode));
				// If the connecting node already counts as a goal it takes one result slot, so
				// only k - 1 more are searched for; k of 1 then searches for 0.
				int startNodeAddition = 0;
				int newK = k;
				
				PointOnNet tmpStart = new PointOnNet(startNode.getId());
				PointOnNet[] tmppts = new PointOnNet[]{tmpStart};
				
				if ( startNodeInGoal ) {
					startNodeAddition = 1;
					newK = k - 1;
				}
					
				paths = nearestNeighborsOnLinkLevel(tmppts, newK, 
					searchType, searchLinkLevel, nc, lgn, scale);
				
				int index = 0;
				
				// With no further results the output is just the connecting path, or null when
				// that node is not a goal.
				if (paths == null || paths.length == 0) {
					if ( startNodeInGoal ) {
						subPaths = new LogicalSubPath[1];
						subPaths[index++] = startPath;
					}
					return subPaths;
				} 

				// The connecting path, if a goal, sits at index 0; search results are shifted by
				// startNodeAddition.
				subPaths = new LogicalLightSubPath[paths.length + startNodeAddition];
				
				// Add to the result if the first point is a goal!!
				if ( startNodeInGoal ) {
					subPaths[index++] = startPath;
				}
				
				for (int j = 0; j < paths.length; j++) {
					// Scaled results are built by appending full sub paths; otherwise costs and
					// counts are summed into light paths.
					if (scale) {
						subPaths[j + startNodeAddition] = startPath.append((LogicalSubPath)paths[j]);
					} else {
						// append
						// add previous costs to it...
						double[] pathCosts = startPath
									.getReferenceLightPath().getCosts();
						double[] tmpCosts  = paths[j]
									.getReferenceLightPath().getCosts();
						// Costs are summed per cost kind; both cost arrays must be at least as
						// long as the start path's.
						double[] totalCosts = new double[pathCosts.length];
						for (int k1 = 0; k1 < totalCosts.length; k1 ++) {
							totalCosts[k1] = pathCosts[k1] + tmpCosts[k1];
						}
						
						double[] linkPathCosts = startPath.getCosts();
						double[] currLinkCosts  = paths[j].getCosts();
						double[] linkTotalCosts = new double[linkPathCosts.length];
						for (int k1 = 0; k1 < linkTotalCosts.length; k1 ++) {
							linkTotalCosts[k1] = linkPathCosts[k1] + currLinkCosts[k1];
						}
						
						long fl = startPath.getReferenceLightPath().getFirstLinkId();
						long ll = paths[j].getReferenceLightPath().getLastLinkId();
						// Long.MIN_VALUE marks a path without links; then the other part's first
						// or last link is used.
						if (fl == Long.MIN_VALUE) {
							fl = paths[j].getReferenceLightPath().getFirstLinkId();
						}
						
						if (ll == Long.MIN_VALUE) {
							ll = startPath.getReferenceLightPath().getLastLinkId();
						}
							
						// generate a new LogicalPath
						int numNodes = startPath.getReferenceLightPath()
										.getNumberOfNodes() +  
										paths[j].getReferenceLightPath().
										getNumberOfNodes() - 1;
										
						int numLinks = startPath.getReferenceLightPath()
										.getNumberOfLinks() +  
										paths[j].getReferenceLightPath().
										getNumberOfLinks();
						
						LogicalLightPath tmpLightPath = new LogicalLightPathImpl(
								startPath.getReferenceLightPath().getStartNodeId(), 
								paths[j].getReferenceLightPath().getEndNodeId(), 
								fl, 
								ll, 
								numNodes, 
								numLinks, 
								totalCosts, 
								null, 
								searchType == 2);

						subPaths[j + startNodeAddition] = 
							new LogicalLightSubPathImpl(tmpLightPath, 
									startPath.getStartLinkIndex(), 
									startPath.getStartPercentage(),
									tmpLightPath.getNumberOfLinks() - 1, 
									1.0, 
									linkTotalCosts, null);
				
					}
				}
			}				
		}
		return subPaths;
	}
	
	
	/**
	 * Nearest neighbors on link level.
	 *
	 * @param pts the pts
	 * @param k the k
	 * @param searchType the search type
	 * @param linkLevelValue the link level value
	 * @param nc the nc
	 * @param lgn the lgn
	 * @param scale the scale
	 * @return the logical light sub path[]
	 * @throws LODNetworkException the LOD network exception
	 */
	private LogicalLightSubPath[] nearestNeighborsOnLinkLevel(
	PointOnNet[] pts, 
	int k, 
	int searchType, 
	int linkLevelValue, 
	LODNetworkConstraint nc, 
	LODGoalNode lgn,
	boolean scale) throws LODNetworkException {
		// Dijkstra search on the given link level
		// Each call builds a new Dijkstra pinned to one link level rather than using the
		// configured selector.
		LinkLevelSelector _lls = new DummyLinkLevelSelector(linkLevelValue);
		return (new Dijkstra(ne, lccs, nccs, _lls)).nearestNeighbors(
							pts, k, searchType, nc, lgn, scale);
	}
	
	
	

	/**
	 *  Returns all paths within the cost limit from a point on net p, 
	 *  searching forward on link level 1.
	 *
	 * @param p the point on net
	 * @param costLimit the cost limit
	 * @param nc the network constraint
	 * @param nf the goal node
	 * @return the logical sub path[]
	 * @throws LODNetworkException the LOD network exception
	 */
	public LogicalSubPath[] withinCost(
	PointOnNet p, 
	double costLimit, 
	LODNetworkConstraint nc, 
	LODGoalNode nf)
	throws LODNetworkException {
		return withinCost(p, costLimit, 1, nc, nf);
	}

	/**
	 *  Returns all paths within the cost limit from a point on net p, 
	 * using the modelling link level.
	 * The direction is forward.
	 *
	 * @param p the point on net
	 * @param costLimit the cost limit
	 * @param linkLevelValue the modelling link level
	 * @param nc the network constraint
	 * @param nf the goal node
	 * @return the logical sub path[]
	 * @throws LODNetworkException the LOD network exception
	 */
	public LogicalSubPath[] withinCost(
	PointOnNet p, 
	double costLimit, 
	int linkLevelValue, 
	LODNetworkConstraint nc, 
	LODGoalNode nf)
	throws LODNetworkException {
		return withinCost(p, costLimit, 1, 
			linkLevelValue, nc, nf);
	}	

	/**
	 *  Returns all paths within the cost limit from a point on net p, 
	 *  using the search link level and modelling link level. 
	 *  The returned paths are not scaled.
	 *
	 * @param p the point on net
	 * @param costLimit the cost limit
	 * @param searchLinkLevel the link level to be searched
	 * @param linkLevelValue the modelling link level
	 * @param nc the network constraint
	 * @param nf the goal node
	 * @return the logical sub path[]
	 * @throws LODNetworkException the LOD network exception
	 */
	public LogicalSubPath[] withinCost(
	PointOnNet p, 
	double costLimit, 
	int searchLinkLevel, 
	int linkLevelValue, 
	LODNetworkConstraint nc, 
	LODGoalNode nf)
	throws LODNetworkException {
		return withinCost(new PointOnNet[]{p}, 
		costLimit, searchLinkLevel, linkLevelValue, nc, nf, false);
	}	
	
	/**
	 *  Returns all paths within the cost limit from the points on net pts, 
	 *  using the search link level and modelling link level, searching forward.
	 *
	 * @param pts the points array
	 * @param costLimit the cost limit
	 * @param searchLinkLevel the search link level
	 * @param linkLevelValue the modelling link level
	 * @param nc the nc
	 * @param nf the nf
	 * @param scale for scaled boundary return points
	 * @return the logical sub path[]
	 * @throws LODNetworkException the LOD network exception
	 */
	public LogicalSubPath[] withinCost(
	PointOnNet[] pts, 
	double costLimit, 
	int searchLinkLevel, 
	int linkLevelValue, 
	LODNetworkConstraint nc, 
	LODGoalNode nf, boolean scale)
	throws LODNetworkException {
		return AnalysisUtility.lightSubPathsToSubPaths(withinCostInternal(pts, costLimit, 
			1, searchLinkLevel, linkLevelValue, nc, nf, true, scale));
	}
	
	/**
	 * Within cost light.
	 *
	 * @param pts the pts
	 * @param costLimit the cost limit
	 * @param searchLinkLevel the search link level
	 * @param linkLevelValue the link level value
	 * @param nc the nc
	 * @param nf the nf
	 * @param scale the scale
	 * @return the logical light sub path[]
	 * @throws LODNetworkException the LOD network exception
	 */
	public LogicalLightSubPath[] withinCostLight(
	PointOnNet[] pts, 
	double costLimit, 
	int searchLinkLevel, 
	int linkLevelValue, 
	LODNetworkConstraint nc, 
	LODGoalNode nf, boolean scale)
	throws LODNetworkException {
				return withinCostInternal(pts, costLimit, 
					1, searchLinkLevel, linkLevelValue, nc, nf, false, scale);
	}

	/**
	 *  Returns all paths within the reaching cost limit to a point 
	 *  on net p on link level 1.
	 *
	 * @param p the point on net
	 * @param costLimit the cost limit
	 * @param nc the network constraint
	 * @param nf the goal node
	 * @return the logical sub path[]
	 * @throws LODNetworkException the LOD network exception
	 */
	public LogicalSubPath[] withinReachingCost(
	PointOnNet p, 
	double costLimit, 
	LODNetworkConstraint nc, 
	LODGoalNode nf)
	throws LODNetworkException {
		return withinReachingCost(p, costLimit, 1, nc, nf);
	}

	/**
	 *  Returns all paths within the reaching cost limit to a 
	 * point on net p, using the modelling link level.
	 *
	 * @param p the point on net
	 * @param costLimit the cost limit
	 * @param linkLevelValue the modelling link level
	 * @param nc the network constraint
	 * @param nf the goal node
	 * @return the logical sub path[]
	 * @throws LODNetworkException the LOD network exception
	 */
	public LogicalSubPath[] withinReachingCost(
	PointOnNet p, 
	double costLimit, 
	int linkLevelValue, 
	LODNetworkConstraint nc, 
	LODGoalNode nf)
	throws LODNetworkException {
		return withinReachingCost(p, costLimit, 1, 
			linkLevelValue, nc, nf);
	}	

	/**
	 *  Returns all paths within the reaching cost limit to a point 
	 *  on net p, using the search link level and modelling link level.
	 *  The returned paths are not scaled.
	 *
	 * @param p the point on net
	 * @param costLimit the cost limit
	 * @param searchLinkLevel the search link level
	 * @param linkLevelValue the modelling link level
	 * @param nc the nc
	 * @param nf the nf
	 * @return the logical sub path[]
	 * @throws LODNetworkException the LOD network exception
	 */
	public LogicalSubPath[] withinReachingCost(
	PointOnNet p, 
	double costLimit, 
	int searchLinkLevel, 
	int linkLevelValue, 
	LODNetworkConstraint nc, 
	LODGoalNode nf)
	throws LODNetworkException {
		return withinReachingCost(new PointOnNet[]{p}, costLimit, 
			searchLinkLevel, linkLevelValue, nc, nf, false);
	}	
	
	
	/**
	 *  Returns all paths within the reaching cost limit to the points 
	 *  on net pts, using the search link level and modelling link level.
	 *
	 * @param pts the points array
	 * @param costLimit the cost limit
	 * @param searchLinkLevel the search link level
	 * @param linkLevelValue the modelling link level
	 * @param nc the nc
	 * @param nf the nf
	 * @param scale for scaled boundary return points
	 * @return the logical sub path[]
	 * @throws LODNetworkException the LOD network exception
	 */
	public LogicalSubPath[] withinReachingCost(
	PointOnNet[] pts, 
	double costLimit, 
	int searchLinkLevel, 
	int linkLevelValue, 
	LODNetworkConstraint nc, 
	LODGoalNode nf, boolean scale)
	throws LODNetworkException {
		return AnalysisUtility.lightSubPathsToSubPaths(((withinCostInternal(pts, costLimit, 
			2, searchLinkLevel, linkLevelValue, nc, nf, true, scale))));
	}

	/**
	 * Within reaching cost light.
	 *
	 * @param pts the pts
	 * @param costLimit the cost limit
	 * @param searchLinkLevel the search link level
	 * @param linkLevelValue the link level value
	 * @param nc the nc
	 * @param nf the nf
	 * @param scale the scale
	 * @return the logical light sub path[]
	 * @throws LODNetworkException the LOD network exception
	 */
	public LogicalLightSubPath[] withinReachingCostLight(
	PointOnNet[] pts, 
	double costLimit, 
	int searchLinkLevel, 
	int linkLevelValue, 
	LODNetworkConstraint nc, 
	LODGoalNode nf, boolean scale)
	throws LODNetworkException {
		return withinCostInternal(pts, costLimit, 
			2, searchLinkLevel, 
			linkLevelValue, nc, nf, false, scale);
	}
	
	/**
	 *  Returns all paths within the cost limit in the given direction;
	 *  reverse results are turned around to run forward.
	 *
	 * @param pts the points array
	 * @param costLimit the cost limit
	 * @param dir the search direction
	 * @param searchLinkLevel the search link level
	 * @param linkLevelValue the modelling link level
	 * @param nc the nc
	 * @param nf the nf
	 * @param returnLogicalSubPaths whether full logical sub paths are returned
	 * @param scale for scaled boundary return points
	 * @return the logical sub path[]
	 * @throws LODNetworkException the LOD network exception
	 */
	protected LogicalLightSubPath[] withinCostInternal(
	PointOnNet[] pts, 
	double costLimit, 
	int dir, 
	int searchLinkLevel, 
	int linkLevelValue, 
	LODNetworkConstraint nc, 
	LODGoalNode nf, 
	boolean returnLogicalSubPaths,
	boolean scale)
	throws LODNetworkException {
		
		LogicalLightSubPath[] subPaths = withinCostInternalNoReverse(pts, 
			costLimit, dir, searchLinkLevel, linkLevelValue, 
			nc, nf, returnLogicalSubPaths, scale);
		if (dir == 2 && subPaths != null) {
			for (int i = 0; i < subPaths.length; i++) {
				if (subPaths[i].getReferenceLightPath().isReverse()) {
					subPaths[i].reverse();
				}
			}
		}
		return subPaths;
	}
	
	
	/**
	 * Within cost internal no reverse.
	 *
	 * @param pts the pts
	 * @param costLimit the cost limit
	 * @param dir the dir
	 * @param searchLinkLevel the search link level
	 * @param linkLevelValue the link level value
	 * @param nc the nc
	 * @param nf the nf
	 * @param returnLogicalSubPaths the return logical sub paths
	 * @param scale the scale
	 * @return the logical light sub path[]
	 * @throws LODNetworkException the LOD network exception
	 */
	protected LogicalLightSubPath[] withinCostInternalNoReverse(
	PointOnNet[] pts, 
	double costLimit, 
	int dir, 
	int searchLinkLevel, 
	int linkLevelValue, 
	LODNetworkConstraint nc, 
	LODGoalNode nf, 
	boolean returnLogicalSubPaths,
	boolean scale)
	throws LODNetworkException {
		
		if (searchLinkLevel < 1) {
			searchLinkLevel = 1;	
		}
		
		if (linkLevelValue < 1) {
			linkLevelValue = 1;	
		}

		LogicalLightSubPath[] subPaths = null;
		LogicalLightSubPath[] paths = null;

		LODGoalNode lgn = nf;
		LinkLevelGoalNode llgn = null;
		if (linkLevelValue > 1) {
			llgn = new LinkLevelGoalNode(linkLevelValue, dir);
			lgn = GoalNodeOperator.and(new LODGoalNode[]{llgn, nf});
		}

		if (searchLinkLevel <= 1) {
			return withinCostOnLinkLevel(pts, costLimit, 
				dir, searchLinkLevel, nc, lgn, returnLogicalSubPaths, scale);
		} else {
			int minPtLevel = getMinimumLinkLevel(pts, dir);
			if (minPtLevel >= searchLinkLevel) {
				return withinCostOnLinkLevel(pts, costLimit,
					dir, searchLinkLevel, nc, lgn, returnLogicalSubPaths, scale);
			} else {
				// Unlike nearest neighbors, the connecting search always starts from level 1, not
				// from minPtLevel.
				LogicalSubPath startPath = 
					connectToNodeOnLinkLevel(pts, 1, 
						dir, searchLinkLevel, nc);
				if (startPath == null) {
					throw new LODNetworkException("Cannot find path from the start point on link to the search link level.");   
				}
				
				// The search level is entered at the connecting path's end node, read through the
				// full reference path.
				long startNodeId = startPath.getReferencePath().getEndNodeId();
				int partId = ne.getNodePartitionId(startNodeId, 1);

				LogicalPartition ps = ne.getPartition(partId, 
					1, 
					AnalysisUtility.getUserDataCategories(nc, lgn, lccs, nccs, null, null), 
					null);

				LogicalNetNode startNode = ps.getNode(startPath.getReferencePath().getEndNodeId());
				
				// Has to consider the case when the start node is a goal node
				boolean startNodeInGoal = (lgn == null || lgn.isGoal(startNode));
				int startNodeAddition = 0;
				
				// only one pt...
				PointOnNet tmpStart = new PointOnNet(startNode.getId());
				PointOnNet[] tmpPts = new PointOnNet[]{tmpStart};
				
				// A start node that is a goal adds one result slot.
				if ( startNodeInGoal ) {
					startNodeAddition = 1;
				}
					
				// The connecting path has already spent part of the cost limit.
				paths = withinCostOnLinkLevel(tmpPts, costLimit - startPath.getCost(), 
					dir, searchLinkLevel, nc, lgn, returnLogicalSubPaths, scale);
				
				// With no further results the output is only the connecting path when its end node
				// is a goal, otherwise null.
				if (paths == null || paths.length == 0) {
					if ( startNodeInGoal ) {
						subPaths = new LogicalSubPath[1];
						subPaths[0] = startPath;
					}
					return subPaths;
				} 

				subPaths = new LogicalLightSubPath[paths.length + startNodeAddition];
				
				// Add to the result if the first point is a goal!!
				if ( startNodeInGoal ) {
					// Search results start at index 1 when the connecting path occupies index 0.
					subPaths[0] = startPath;
				}
				
				for (int j = 0; j < paths.length; j++) {
					if (returnLogicalSubPaths) {
						subPaths[j + startNodeAddition] = startPath.append((LogicalSubPath)paths[j]);
					} else {
						// append
						double[] pathCosts = startPath
									.getReferenceLightPath().getCosts();
						double[] tmpCosts  = paths[j]
									.getReferenceLightPath().getCosts();
						double[] totalCosts = new double[pathCosts.length];
						// Costs of the connecting path and each found path are summed per cost
						// kind.
						for (int k = 0; k < totalCosts.length; k ++) {
							totalCosts[k] = pathCosts[k] + tmpCosts[k];
						}

						double[] linkPathCosts = startPath.getCosts();
						double[] currLinkCosts  = paths[j].getCosts();
						double[] linkTotalCosts = new double[linkPathCosts.length];
						for (int k = 0; k < linkTotalCosts.length; k ++) {
							linkTotalCosts[k] = linkPathCosts[k] + currLinkCosts[k];
						}
						
						// assemble the link path
						long fl = startPath.getReferenceLightPath().getFirstLinkId();
						long ll = paths[j].getReferenceLightPath().getLastLinkId();
						
						if (fl == Long.MIN_VALUE) {
							fl = paths[j].getReferenceLightPath().getFirstLinkId();
						}
						
						if (ll == Long.MIN_VALUE) {
							ll = startPath.getReferenceLightPath().getLastLinkId();
						}
					
						// generate a new LogicalPath
						int numNodes = startPath.getReferenceLightPath()
										.getNumberOfNodes() +  
										paths[j].getReferenceLightPath().
										getNumberOfNodes() - 1;
										
						int numLinks = startPath.getReferenceLightPath()
										.getNumberOfLinks() +  
										paths[j].getReferenceLightPath().
										getNumberOfLinks();
										
						LogicalLightPath tmpLightPath = new LogicalLightPathImpl(
								startPath.getReferenceLightPath().getStartNodeId(), 
								paths[j].getReferenceLightPath().getEndNodeId(), 
								fl, 
								ll, 
								numNodes, 
								numLinks, 
								totalCosts, 
								null, 
								dir == 2);
								
						subPaths[j + startNodeAddition] = new LogicalLightSubPathImpl(tmpLightPath, 
									startPath.getStartLinkIndex(), 
									startPath.getStartPercentage(),
									tmpLightPath.getNumberOfLinks() - 1, 
									1.0, 
									linkTotalCosts, null);

					}
				}
			}	
		}
		return subPaths;			
	}

	
	/**
	 * Within cost on link level.
	 *
	 * @param pts the pts
	 * @param costLimit the cost limit
	 * @param searchType the search type
	 * @param linkLevelValue the link level value
	 * @param nc the nc
	 * @param lgn the goal node
	 * @param returnLogicalSubPaths the return logical sub paths
	 * @param scale the scale
	 * @return the logical light sub path[]
	 * @throws LODNetworkException the LOD network exception
	 */
	protected LogicalLightSubPath[] withinCostOnLinkLevel(
	PointOnNet[] pts, 
	double costLimit, 
	int searchType, 
	int linkLevelValue, 
	LODNetworkConstraint nc, 
	LODGoalNode lgn, 
	boolean returnLogicalSubPaths,
	boolean scale)
	throws LODNetworkException {
		// Dijkstra search on the given link level
		LinkLevelSelector _lls = new DummyLinkLevelSelector(linkLevelValue);			
		return (new Dijkstra(ne, lccs, 
			nccs, _lls)).withinCost(pts, costLimit, searchType, 
			nc, lgn, returnLogicalSubPaths, scale);
		
	}

	
	/**
	 * Within cost polygon.
	 *
	 * @param pts the pts
	 * @param costLimit the cost limit
	 * @param nc the nc
	 * @param nf the nf
	 * @return the j geometry
	 * @throws LODNetworkException the LOD network exception
	 */
	public JGeometry withinCostPolygon(PointOnNet[] pts, 
		double costLimit, 
		LODNetworkConstraint nc, LODGoalNode nf) throws LODNetworkException {
		return withinCostPolygonInternal(pts, costLimit, 1, nc, nf);
	}
	
	/**
	 * Within cost polygon.
	 *
	 * @param pts the pts
	 * @param costLimit the cost limit
	 * @param nc the nc
	 * @param nf the nf
	 * @param method the method
	 * @return the j geometry
	 * @throws LODNetworkException the LOD network exception
	 */
	public JGeometry withinCostPolygon(PointOnNet[] pts, 
		double costLimit, 
		LODNetworkConstraint nc, 
		LODGoalNode nf, 
		int method) throws LODNetworkException {
		return withinCostPolygonInternal(pts, costLimit, 
			1, nc, nf, method);
	}

	
	/**
	 * Within reaching cost polygon.
	 *
	 * @param pts the pts
	 * @param costLimit the cost limit
	 * @param nc the nc
	 * @param nf the nf
	 * @return the j geometry
	 * @throws LODNetworkException the LOD network exception
	 */
	public JGeometry withinReachingCostPolygon(PointOnNet[] pts, 
		double costLimit, 
		LODNetworkConstraint nc, LODGoalNode nf) throws LODNetworkException {
		return withinCostPolygonInternal(pts, costLimit, 2, nc, nf);
	}
	
	
	/**
	 * Within reaching cost polygon.
	 *
	 * @param pts the pts
	 * @param costLimit the cost limit
	 * @param nc the nc
	 * @param nf the nf
	 * @param method the method
	 * @return the j geometry
	 * @throws LODNetworkException the LOD network exception
	 */
	
	public JGeometry withinReachingCostPolygon(PointOnNet[] pts, 
		double costLimit, 
		LODNetworkConstraint nc, 
		LODGoalNode nf, 
		int method) throws LODNetworkException {
		return withinCostPolygonInternal(pts, costLimit, 
			2, nc, nf, method);
	}

	/**
	 * Within cost polygon.
	 *
	 * @param pts the pts
	 * @param costLimit the cost limit
	 * @param withinFlag the within flag
	 * @param nc the nc
	 * @param nf the nf
	 * @return the j geometry
	 * @throws LODNetworkException the LOD network exception
	 */
	private JGeometry withinCostPolygon(
	PointOnNet[] pts, 
	double costLimit, 
	boolean withinFlag,
	LODNetworkConstraint nc, 
	LODGoalNode nf) throws LODNetworkException {
		return withinCostPolygonInternal(pts, costLimit, withinFlag, 
			1, nc, nf);
	}
	
	/**	
	 * Within reaching cost polygon.
	 *
	 * @param pts the pts
	 * @param costLimit the cost limit
	 * @param withinFlag the within flag
	 * @param nc the nc
	 * @param nf the nf
	 * @return the j geometry
	 * @throws LODNetworkException the LOD network exception
	 */
	private JGeometry withinReachingCostPolygon(
	PointOnNet[] pts, 
	double costLimit, 
	boolean withinFlag,
	LODNetworkConstraint nc, 
	LODGoalNode nf) throws LODNetworkException {
		return withinCostPolygonInternal(pts, costLimit, withinFlag, 
			2, nc, nf);
	}
	
	/**
	 * Within cost polygon internal. Retries in strict mode when the
	 * non-strict attempt fails with error code 1.
	 *
	 * @param pts the pts
	 * @param costLimit the cost limit
	 * @param searchType the search type
	 * @param nc the nc
	 * @param nf the nf
	 * @return the j geometry
	 * @throws LODNetworkException the LOD network exception
	 */
	protected JGeometry withinCostPolygonInternal(
	PointOnNet[] pts, 
	double costLimit, 
	int searchType, 
	LODNetworkConstraint nc, 
	LODGoalNode nf) throws LODNetworkException {
		JGeometry polygon = null;
		try	 {
			polygon = withinCostPolygonInternal(pts, costLimit, 
				false, searchType, nc, nf);
		} catch (LODNetworkException e) {
			// Error code 1 from the non strict attempt triggers one retry in strict mode; any
			// other error propagates.
			if ( e.getErrorCode() == 1) {
				polygon = withinCostPolygonInternal(pts, costLimit, 
				true, searchType, nc, nf);
			} else {
				throw e;
			}
		}
		return polygon;				
	}

	/**
	 * Within cost polygon internal.
	 *
	 * @param pts the pts
	 * @param costLimit the cost limit
	 * @param strict the strict
	 * @param searchType the search type
	 * @param nc the nc
	 * @param nf the nf
	 * @return the j geometry
	 * @throws LODNetworkException the LOD network exception
	 */
	protected JGeometry withinCostPolygonInternal(
	PointOnNet[] pts, 
	double costLimit, 
	boolean strict,
	int searchType, 
	LODNetworkConstraint nc, 
	LODGoalNode nf) throws LODNetworkException {

        // Non strict uses method 5, which falls to the network buffer branch; strict uses method
        // 3, the strict boundary point method.
        int searchMethod = 5;

        if (strict) {
        	searchMethod = 3; 
        }

		return withinCostPolygonInternal(pts, costLimit, searchType, 
			nc, nf, searchMethod);

	}

	/**
	 * Within cost polygon internal.
	 *
	 * @param pts the pts
	 * @param costLimit the cost limit
	 * @param searchType the search type
	 * @param nc the nc
	 * @param nf the nf
	 * @param searchMethod the search method
	 * @return the j geometry
	 * @throws LODNetworkException the LOD network exception
	 */
	protected JGeometry withinCostPolygonInternal(
	PointOnNet[] pts, 
	double costLimit, 
	int searchType, 
	LODNetworkConstraint nc, 
	LODGoalNode nf, 
	int searchMethod) 
	throws LODNetworkException {
		
		// methods up to 3 are strict, method 4 is not; anything else uses the network buffer
	    
	    if (searchMethod <= 3) {
            // Methods at or below 3, including 0 and negatives, use the strict boundary points.
            return withinCostPolygonUsingWithinCostPoints( 
                pts, costLimit, searchType, nc, nf, true);
	    } else if (searchMethod == 4) {
	        return withinCostPolygonUsingWithinCostPoints( 
                pts, costLimit, searchType, nc, nf, false);
	    } else {
	    	// use the network buffer method here
	    	return withinCostPolygonUsingNetworkBuffer(pts, costLimit, searchType, nc);
	    }
	}
	

	
	/**
	 * Within cost polygon using within cost nodes.
	 *
	 * @param pts the pts
	 * @param costLimit the cost limit
	 * @param searchType the search type
	 * @param nc the nc
	 * @param nf the nf
	 * @param strict the strict
	 * @return the j geometry
	 * @throws LODNetworkException the LOD network exception
	 */
	protected JGeometry withinCostPolygonUsingWithinCostNodes(
	PointOnNet[] pts, 
	double costLimit, 
	int searchType, 
	LODNetworkConstraint nc, 
	LODGoalNode nf, boolean strict) throws LODNetworkException {
		
		JGeometry polygon = null;
		LogicalLightSubPath[] lightSubPaths = 
			withinCostInternal(pts, costLimit, searchType, 
			1, 
			1, 
			nc, nf, false, strict);
			
		// Returns null when no node is within the cost limit.
		if (lightSubPaths == null || lightSubPaths.length == 0) {
			return polygon;
		} else {

			// Based on the lightSubPaths to get to the nodes
			long[] nodeIds = new long[lightSubPaths.length];
			for (int i = 0; i < lightSubPaths.length; i ++) {
				nodeIds[i] = lightSubPaths[i].getReferenceLightPath().getEndNodeId();
			}

			SpatialNode[] nds = 
				ne.getNetworkIO().readSpatialNodes(nodeIds, null);
			
			// Collect all points to get a multi-points
			
			if (nds == null || nds.length == 0) {
				return polygon;
			}
			
			// Dimension and SRID are taken from the first node and assumed for all nodes.
			int dimension = nds[0].getGeometry().getDimensions();
			int srid = nds[0].getGeometry().getSRID();
			double[][] pointCollection = new double[nds.length][];
			for (int i = 0; i < nds.length; i ++) {
				double[] ds = nds[i].getGeometry().getPoint();
				pointCollection[i] = ds;
			}
			
			JGeometry mp = JGeometry.createMultiPoint(pointCollection, dimension, srid);
			DbDataSource dds = (DbDataSource)ne.getNetworkIO().getDataSource();
			polygon = 
				JGeometryUtility.concaveHull(mp, withinCostPolygonTolerance, strict, dds);
		}
		
		return polygon;
		

	}
	
	/**
	 * Within cost polygon using within cost points.
	 *
	 * @param pts the pts
	 * @param costLimit the cost limit
	 * @param searchType the search type
	 * @param nc the nc
	 * @param nf the nf
	 * @param strict the strict
	 * @return the j geometry
	 * @throws LODNetworkException the LOD network exception
	 */
	protected JGeometry withinCostPolygonUsingWithinCostPoints(
                PointOnNet[] pts, 
                double costLimit, 
                int searchType, 
                LODNetworkConstraint nc, 
                LODGoalNode nf, boolean strict) throws LODNetworkException {
		JGeometry polygon = null;

		LinkLevelSelector _lls = new DummyLinkLevelSelector(1);
		PointOnNet[] bnds = 
		(new Dijkstra(ne, lccs, nccs, _lls)).withinCostNodesAndBoundaryPoints(
		pts, costLimit, searchType, 
		nc, strict);
		
		// Returns null when the search yields no boundary points.
		if (bnds == null || bnds.length == 0) {
			return polygon;
		} else {

			 // the bnd points should be categorized..., 
			ArrayList<Long> nodeList = new ArrayList<Long>();
			ArrayList<PointOnNet> ponList = new ArrayList<PointOnNet>();
			
			// Boundary points are split: nodes are read as node geometry, other points are placed
			// along their link.
			for (PointOnNet bnd: bnds) {
				if (bnd.isNode()) {
					// add nodeId to the nodeArray
					nodeList.add(bnd.getNodeId());
				} else {
					ponList.add(bnd);
				}				
			}
			
			// read out the nodes and points
			long[] nodeArray = new long[nodeList.size()];
			int index = 0;
			for (Long n: nodeList) {
				nodeArray[index++] = n.longValue();
			}
			
			SpatialNode[] nds = 
				ne.getNetworkIO().readSpatialNodes(nodeArray, null);
				
			long[] linkArray = new long[ponList.size()];
			index = 0;
			for (PointOnNet pn: ponList) {
				linkArray[index++] = pn.getLinkId();
			}
			
			SpatialLink[] lnks = 
				ne.getNetworkIO().readSpatialLinks(linkArray, null);
			
			// Collect all points to get a multi-points	
			int dimension = 0;
			// If neither nodes nor links are read, the multipoint is built with dimension 0 and
			// SRID -1.
			int srid = -1;
			ArrayList<double[]> pc = new ArrayList<double[]>();
			
			if (nds != null && nds.length > 0) {
				dimension = nds[0].getGeometry().getDimensions();
				srid = nds[0].getGeometry().getSRID();
				for (int i = 0; i < nds.length; i ++) {
					double[] ds = nds[i].getGeometry().getPoint();
					pc.add(ds);
				}			
			}
			
			// When links exist their dimension and SRID override those taken from nodes.
			if (lnks != null && lnks.length > 0) {
				dimension = lnks[0].getGeometry().getDimensions();
				srid = lnks[0].getGeometry().getSRID();
				for (int i = 0; i < lnks.length; i ++) {
					// find point on link...
					JGeometry line = lnks[i].getGeometry();
					// Relies on readSpatialLinks returning links in the same order as ponList,
					// since the i-th percentage is matched to the i-th link.
					PointOnNet tmpBnd = ponList.get(i);
					double per = tmpBnd.getPercentage();
					double[] point = JGeometryUtility.getPointOnLineString(line, per);
					pc.add(point);
				}					
			}
				
			JGeometry mp = JGeometry.createMultiPoint(pc.toArray(new double[0][]), dimension, srid);
		
			DbDataSource dds = (DbDataSource)ne.getNetworkIO().getDataSource();
			polygon = 
				JGeometryUtility.concaveHull(mp, withinCostPolygonTolerance, strict, dds);
		}		            
		return polygon;
		
	}

	/**
	 * Within cost polygon using trace out points.
	 *
	 * @param pts the pts
	 * @param costLimit the cost limit
	 * @param searchType the search type
	 * @param nc the nc
	 * @param nf the nf
	 * @param strict the strict
	 * @return the j geometry
	 * @throws LODNetworkException the LOD network exception
	 */
	protected JGeometry withinCostPolygonUsingTraceOutPoints(
	PointOnNet[] pts, 
	double costLimit, 
	int searchType, 
	LODNetworkConstraint nc, 
	LODGoalNode nf, boolean strict) throws LODNetworkException {
		JGeometry polygon = null;

		LogicalLightSubPath[] subPaths = 
			traceOutInternal(pts, costLimit, searchType, 
				1, 
				1, 
				nc, nf, false, strict);
		
		if (subPaths == null || subPaths.length == 0) {
			return polygon;
		} else {

			// the subPaths have to be categorized..., 
			ArrayList<Long> nodeList = new ArrayList<Long>();
			LongHashMap hashMap = new LongHashMap();
			
			// Full paths contribute their end node; partial paths contribute the point where they
			// stop on their last link.
			for (int i = 0; i < subPaths.length; i ++) {
				LogicalLightPath lightPath = subPaths[i].getReferenceLightPath();
				if (subPaths[i].isFullPath()) {
					// it is a node!
					nodeList.add(lightPath.getEndNodeId());
				} else {
					// need to find out how much of the end link it has covered, 
					// get the end link, the cut off percentage, and the node!
					long linkId = lightPath.getLastLinkId();
					double percentage = subPaths[i].getEndPercentage();
					long endNodeId = lightPath.getEndNodeId();
					// Keyed by link id, so if several partial paths end on one link only the last
					// one is kept.
					hashMap.put(linkId, new SubPathEndLinkInfo(linkId, endNodeId, percentage));
				}
			}
			
			// use the nodeList and hashMap to find out.
			long[] nodeArray = new long[nodeList.size()];
			int index = 0;
			for (Long n: nodeList) {
				nodeArray[index++] = n.longValue();
			}
			SpatialNode[] nds = 
				ne.getNetworkIO().readSpatialNodes(nodeArray, null);
				
			long[] linkArray = hashMap.keys();
			SpatialLink[] lnks = 
				ne.getNetworkIO().readSpatialLinks(linkArray, null);
			
			// Collect all points to get a multi-points	
			int dimension = 0;
			int srid = -1;
			
			ArrayList<double[]> pc = new ArrayList<double[]>();
			
			if (nds != null && nds.length > 0) {
				dimension = nds[0].getGeometry().getDimensions();
				srid = nds[0].getGeometry().getSRID();
				for (int i = 0; i < nds.length; i ++) {
					double[] ds = nds[i].getGeometry().getPoint();
					pc.add(ds);
				}			
			}
			
			if (lnks != null && lnks.length > 0) {
				dimension = lnks[0].getGeometry().getDimensions();
				srid = lnks[0].getGeometry().getSRID();
				for (int i = 0; i < lnks.length; i ++) {
					// find point on link...
					JGeometry line = lnks[i].getGeometry();
					SubPathEndLinkInfo set = (SubPathEndLinkInfo)hashMap.get(lnks[i].getId());
					double per = 0.0;
					// Percentages run from the path's direction; when the path ends at the link's
					// start node it is mirrored, e.g. 0.3 becomes 0.7.
					if (set.pathEndNodeId == lnks[i].getEndNodeId()) {
						per = set.percentage;
					} else {
						per = 1.0 - set.percentage;
					}
					
					double[] point = JGeometryUtility.getPointOnLineString(line, per);
					pc.add(point);
				}					
			}
				
			JGeometry mp = JGeometry.createMultiPoint(pc.toArray(new double[0][]), dimension, srid);
		
			DbDataSource dds = (DbDataSource)ne.getNetworkIO().getDataSource();
			polygon = 
				JGeometryUtility.concaveHull(mp, withinCostPolygonTolerance, strict, dds);
					            
		}		            
		return polygon;
		
	}
	
	private JGeometry withinCostPolygonUsingNetworkBuffer(
	PointOnNet[] pts, double costLimit, int type, LODNetworkConstraint nc) throws LODNetworkException {
	    
	    // The buffer is always searched on link level 1.
	    NetworkBuffer.LinkIntervals[] intervals = networkBuffer(pts, costLimit, type, nc).getElements().getLinkIntervals();    
	    // read the links
	    long[] linkIdArray = new long[intervals.length];
	    for (int i = 0; i < intervals.length; i ++) {
	        linkIdArray[i] = intervals[i].getLink().getId();
	    }
	    SpatialLink[] lnks = 
            ne.getNetworkIO().readSpatialLinks(linkIdArray, null);
            
        // find dimension and srid
        int dimension = -1;
        int srid = -1;
        if (lnks != null && lnks.length > 0) {
            dimension = lnks[0].getGeometry().getDimensions();
            srid = lnks[0].getGeometry().getSRID();
        }
         
        ArrayList<double[]> pc = new ArrayList<double[]>();  
        // collect the points of the covered part of each link
        for (int i = 0; i < lnks.length; i ++) {
            JGeometry line = lnks[i].getGeometry();
            NetworkBuffer.LinkInterval[] lia = intervals[i].getLinkIntervalArray();
            
            for (int j = 0; j < lia.length; j ++) {
                double s = lia[j].getInterval().getStart();
                double e = lia[j].getInterval().getEnd();
                // Intervals may be given end-to-start; swapping ensures s <= e, e.g. 0.8..0.2
                // becomes 0.2..0.8.
                if (s > e) {
                    // exchange them.
                    double tmpV = s;
                    s = e;
                    e = tmpV;
                }
                
                JGeometry seg = line;
                // extract the line based on the s and e
                if (s!= 0.0 || e != 1.0) {
                	seg = JGeometryUtility.clipGeometry(line, s, e);
                }
                
                // add that line to it!
                int length = seg.getNumPoints();
                double[] lineCor = seg.getOrdinatesArray();
                // Ordinates are flat, dimension values per vertex, so vertex k starts at k *
                // dimension.
                for (int k = 0; k < length; k ++) {
                    // add it
                    double[] point = new double[dimension];
                    for (int l = 0; l < dimension; l++) {
                        point[l] = lineCor[k*dimension + l];
                    }
                    pc.add(point);
                }
            }
        }
        
		JGeometry mp = JGeometry.createMultiPoint(pc.toArray(new double[0][]), dimension, srid);
		DbDataSource dds = (DbDataSource)ne.getNetworkIO().getDataSource();
		// The network buffer hull is always built in non strict mode.
		return JGeometryUtility.concaveHull(mp, withinCostPolygonTolerance, false, dds);
	}
	

	/**
	 * Trace out.
	 *
	 * @param p the point on the net
	 * @param costLimit the search cost limit
	 * @param nc the network constraint
	 * @param nf the goal filter node
	 * @return the logical sub path[]
	 * @throws LODNetworkException the LOD network exception
	 */
	public LogicalSubPath[] traceOut(
	PointOnNet p, 
	double costLimit, 
	LODNetworkConstraint nc, 
	LODGoalNode nf) throws LODNetworkException {
		return traceOut(p, costLimit, 1, nc, nf);
	}
	
	
	/**
	 * Trace out.
	 *
	 * @param p the point on the net
	 * @param costLimit the search cost limit
	 * @param linkLevelValue the modelling link level
	 * @param nc the network constraint
	 * @param nf the goal filter node
	 * @return the logical sub path[]
	 * @throws LODNetworkException the LOD network exception
	 */
	public LogicalSubPath[] traceOut(
	PointOnNet p, 
	double costLimit, 
	int linkLevelValue, 
	LODNetworkConstraint nc, 
	LODGoalNode nf) throws LODNetworkException {
		return traceOut(p, costLimit, 1, 
		linkLevelValue, nc, nf);
	}

	
	/**
	 * Trace out.
	 *
	 * @param p the point on the net
	 * @param costLimit the search cost limit
	 * @param searchLinkLevel the search link level
	 * @param linkLevelValue the modelling link level
	 * @param nc the network constraint
	 * @param nf the goal filter node
	 * @return the logical sub path[]
	 * @throws LODNetworkException the LOD network exception
	 */
	public LogicalSubPath[] traceOut(
	PointOnNet p, 
	double costLimit, 
	int searchLinkLevel, 
	int linkLevelValue, 
	LODNetworkConstraint nc, 
	LODGoalNode nf) throws LODNetworkException {
		return 
		traceOut(new PointOnNet[] {p}, costLimit, 
			searchLinkLevel, linkLevelValue, nc, nf, false);
	}

	/**
	 * Trace out.
	 *
	 * @param pts the point on the net
	 * @param costLimit the search cost limit
	 * @param searchLinkLevel the initial link level to search
	 * @param linkLevelValue the modelling link level
	 * @param nc the network constraint
	 * @param nf the goal filter node
	 * @param scale if return scaled
	 * @return the logical sub path[]
	 * @throws LODNetworkException
	 */
	public LogicalSubPath[] traceOut(
	PointOnNet[] pts, 
	double costLimit, 
	int searchLinkLevel, 
	int linkLevelValue, 
	LODNetworkConstraint nc, 
	LODGoalNode nf,
	boolean scale) throws LODNetworkException {

		return AnalysisUtility.lightSubPathsToSubPaths(
			traceOutInternal(pts, costLimit, 
			1, searchLinkLevel, 
		    linkLevelValue, nc, nf, true, scale));
	}

	/**
	 * Trace out light.
	 *
	 * @param pts the pts
	 * @param costLimit the cost limit
	 * @param searchLinkLevel the search link level
	 * @param linkLevelValue the link level value
	 * @param nc the nc
	 * @param nf the nf
	 * @param scale the scale
	 * @return the logical light sub path[]
	 * @throws LODNetworkException the LOD network exception
	 */
	public LogicalLightSubPath[] traceOutLight(
	PointOnNet[] pts, 
	double costLimit, 
	int searchLinkLevel, 
	int linkLevelValue, 
	LODNetworkConstraint nc, 
	LODGoalNode nf,
	boolean scale) throws LODNetworkException {

		return 
			traceOutInternal(pts, costLimit, 
				1, searchLinkLevel, 
				 linkLevelValue, nc, nf, false, scale);
	}
	
	
	/**
	 * Trace in.
	 *
	 * @param p the point on the net
	 * @param costLimit the search cost limit
	 * @param nc the network constraint
	 * @param nf the goal filter node
	 * @return the logical sub path[]
	 * @throws LODNetworkException the LOD network exception
	 */
	public LogicalSubPath[] traceIn(
	PointOnNet p, 
	double costLimit, 
	LODNetworkConstraint nc, 
	LODGoalNode nf) throws LODNetworkException {
		return traceIn(p, costLimit, 1, nc, nf);
	}
	
	
	/**
	 * Trace in.
	 *
	 * @param p the point on the net
	 * @param costLimit the search cost limit
	 * @param linkLevelValue the modelling link level
	 * @param nc the network constraint
	 * @param nf the goal filter node
	 * @return the logical sub path[]
	 * @throws LODNetworkException the LOD network exception
	 */
	public LogicalSubPath[] traceIn(
	PointOnNet p, 
	double costLimit, 
	int linkLevelValue, 
	LODNetworkConstraint nc, 
	LODGoalNode nf) throws LODNetworkException {
		return traceIn(p, costLimit, 1,
		 linkLevelValue, nc, nf);
	}

	/**
	 * Trace in.
	 *
	 * @param p the point on the net
	 * @param costLimit the search cost limit
	 * @param searchLinkLevel the search link level
	 * @param linkLevelValue the modelling link level
	 * @param nc the network constraint
	 * @param nf the goal filter node
	 * @return the logical sub path[]
	 * @throws LODNetworkException the LOD network exception
	 */
	public LogicalSubPath[] traceIn(
	PointOnNet p, 
	double costLimit, 
	int searchLinkLevel, 
	int linkLevelValue, 
	LODNetworkConstraint nc, 
	LODGoalNode nf) throws LODNetworkException {
		return
		traceIn(new PointOnNet[] {p}, costLimit, 
			searchLinkLevel, linkLevelValue, nc, nf, false);
	}

	/**
	 * Trace in.
	 *
	 * @param pts the point on the net
	 * @param costLimit the search cost limit
	 * @param searchLinkLevel the search link level 
	 * @param linkLevelValue the modelling link level
	 * @param nc the network constraint
	 * @param nf the goal filter node
	 * @param scale if scaled
	 * @return the logical sub path[]
	 * @throws LODNetworkException the LOD network exception
	 */
	public LogicalSubPath[] traceIn(
	PointOnNet[] pts, 
	double costLimit, 
	int searchLinkLevel, 
	int linkLevelValue, 
	LODNetworkConstraint nc, 
	LODGoalNode nf, boolean scale) throws LODNetworkException {

		return AnalysisUtility.lightSubPathsToSubPaths(traceOutInternal(pts, costLimit, 
			2, searchLinkLevel, 
	    	linkLevelValue, nc, nf, true, scale));
	}
	
	
	/**
	 * Trace in light.
	 *
	 * @param pts the pts
	 * @param costLimit the cost limit
	 * @param searchLinkLevel the search link level
	 * @param linkLevelValue the link level value
	 * @param nc the nc
	 * @param nf the nf
	 * @param scale the scale
	 * @return the logical light sub path[]
	 * @throws LODNetworkException the LOD network exception
	 */
	public LogicalLightSubPath[] traceInLight(
	PointOnNet[] pts, 
	double costLimit, 
	int searchLinkLevel, 
	int linkLevelValue, 
	LODNetworkConstraint nc, 
	LODGoalNode nf, boolean scale) throws LODNetworkException {

		return traceOutInternal(pts, costLimit, 
			2, searchLinkLevel, 
		    linkLevelValue, nc, nf, false, scale);
	}
	
	
	/**
	 * Trace out internal.
	 *
	 * @param pts the search point-on-net
	 * @param costLimit the search cost limit
	 * @param searchType the search direction
	 * @param searchLinkLevel the initial search link level
	 * @param linkLevelValue the modelling link level
	 * @param nc the network constraint
	 * @param nf the goal filter node
	 * @param returnLogicalSubPath whether full logical sub paths are returned
	 * @param scale if scaled return
	 * @return the logical sub path[]
	 * @throws LODNetworkException the LOD network exception
	 */
	protected LogicalLightSubPath[] traceOutInternal(
	PointOnNet[] pts, 
	double costLimit, 
	int searchType, 
	int searchLinkLevel, 
	int linkLevelValue, 
	LODNetworkConstraint nc, 
	LODGoalNode nf,
	boolean returnLogicalSubPath, 
	boolean scale) throws LODNetworkException {
			
		LogicalLightSubPath[] subPaths = 
			traceOutInternalNoReversePath(pts, costLimit,
		    searchType, searchLinkLevel, linkLevelValue, 
		    nc, nf, returnLogicalSubPath, scale);
		    
		if (searchType == 2 && subPaths != null) {
			for (int i = 0; i < subPaths.length; i ++) {
				if (subPaths[i].getReferenceLightPath().isReverse()) {
					subPaths[i].reverse();
				}
			}
		}
		
		return subPaths;
	}
	
	/**
	 * Trace out internal no reverse path.
	 *
	 * @param pts the pts
	 * @param costLimit the cost limit
	 * @param searchType the search type
	 * @param searchLinkLevel the search link level
	 * @param linkLevelValue the link level value
	 * @param nc the nc
	 * @param nf the nf
	 * @param returnLogicalSubPath the return logical sub path
	 * @param scale the scale
	 * @return the logical light sub path[]
	 * @throws LODNetworkException the LOD network exception
	 */
	protected LogicalLightSubPath[] traceOutInternalNoReversePath(
	PointOnNet[] pts, 
	double costLimit, 
	int searchType, 
	int searchLinkLevel, 
	int linkLevelValue, 
	LODNetworkConstraint nc, 
	LODGoalNode nf,
	boolean returnLogicalSubPath, 
	boolean scale) throws LODNetworkException {

		LogicalLightSubPath[] subPaths = null;
		LogicalLightSubPath[] lightSubPaths = null;
		
		LODGoalNode lgn = nf;
		LinkLevelGoalNode llgn = null;
		
		if (linkLevelValue > 1) {
			llgn = new LinkLevelGoalNode(linkLevelValue, searchType);
			lgn = GoalNodeOperator.and(new LODGoalNode[]{llgn, nf});
		}

		if (searchLinkLevel <= 1) {
			// search bottom level
			return traceOutOnLinkLevel(pts, costLimit, searchType, 
				searchLinkLevel, nc, lgn, returnLogicalSubPath, scale);			
		} else {

			int minPtLevel = getMinimumLinkLevel(pts, searchType);
			if (minPtLevel >= searchLinkLevel) {
				// the points are already on the search level
				return traceOutOnLinkLevel(pts, costLimit, searchType, 
					searchLinkLevel, nc, lgn, returnLogicalSubPath, scale);
			} else {
				// connect to a node on the search level first
				LogicalSubPath startPath = 
					connectToNodeOnLinkLevel(pts, 1, 
						searchType, searchLinkLevel, nc);
				if (startPath == null) {
					throw new LODNetworkException("Cannot find path from the start point on link to the search link level.");   
				}
		
				double[] startPathCosts = startPath.getCosts();

				// bottom level
				int partId = 
					ne.getNodePartitionId(startPath.getReferenceLightPath().getEndNodeId(), 
					 					  1);
						
				LogicalPartition ps = ne.getPartition(partId, 
					1, 
					AnalysisUtility.getUserDataCategories(nc, lgn, lccs, nccs, null, null), 
					null);

				LogicalNetNode startNode = ps.getNode(startPath.getReferenceLightPath().getEndNodeId());
				
				PointOnNet tmpStart = new PointOnNet(startNode.getId());
				PointOnNet[] tmppts = new PointOnNet[]{tmpStart};

				// The connecting path has already spent part of the cost limit.
				lightSubPaths = traceOutOnLinkLevel(tmppts, costLimit - startPath.getCost(), searchType,
					searchLinkLevel, nc, lgn, returnLogicalSubPath, scale);

				// Has to consider the case when the start node is a goal node
				boolean startNodeInGoal = (lgn == null || lgn.isGoal(startNode));
				int startNodeAddition = 0;
				
				// Add to the result if the first point is a goal.
				if ( startNodeInGoal ) {
					startNodeAddition = 1;
				} 

				if (lightSubPaths == null || lightSubPaths.length == 0) {
					if ( startNodeInGoal ) {
						subPaths = new LogicalSubPath[1];	
						subPaths[0] = startPath;
						return subPaths;
					}					
					// Returns null rather than an empty array when nothing is found and the start
					// node is not a goal.
					return null;
				} else {
					subPaths = new LogicalLightSubPath[lightSubPaths.length + startNodeAddition];
					if ( startNodeInGoal ) {
						subPaths[0] = startPath;
					}
				}

				for (int j = 0; j < lightSubPaths.length; j++) {
					// add the start path costs to the costs of each sub path
					double[] tmpCosts =  new double[startPathCosts.length];
					
					// from the lightSubPath to get its costs
					double[] currCosts  = lightSubPaths[j].getCosts();
					for (int k = 0; k < tmpCosts.length; k ++) {
						tmpCosts[k] = startPathCosts[k] + currCosts[k];
					}

					if (returnLogicalSubPath) {
						// create new path!
						LogicalPath tmpPath;
						// The start path is cloned before append so the shared start path is not
						// changed for the next result.
						try {
							tmpPath = 
							(LogicalPath)((LogicalPathImpl)startPath.getReferencePath()).clone();
						} catch (CloneNotSupportedException e) {
							throw new LODNetworkException(e);
						}
						tmpPath = tmpPath.append(((LogicalSubPath)lightSubPaths[j]).getReferencePath());
						// A failed append leaves that result slot null.
						if (tmpPath != null) {
							subPaths[j + startNodeAddition] =
							new LogicalSubPathImpl(tmpPath, 
								startPath.getStartLinkIndex(), 
								startPath.getStartPercentage(), 
								tmpPath.getNumberOfLinks() - 1, 
								lightSubPaths[j].getEndPercentage(), tmpCosts, null);							
						}
					} else {

						LogicalLightPath sp = startPath.getReferenceLightPath();
						LogicalLightPath clp = lightSubPaths[j].getReferenceLightPath();

						// similarly calculate its cost
						double[] tmpCosts2 =  new double[lccs.length];
						double[] currCosts2 = sp.getCosts();
						double[] currCosts3 = clp.getCosts();
						
						for (int k = 0; k < tmpCosts2.length; k ++) {
							tmpCosts2[k] = currCosts2[k] + currCosts3[k];
						}
						
						// generate a new LogicalPath
						LogicalLightPath tmpLightPath = new LogicalLightPathImpl(sp.getStartNodeId(), 
							clp.getEndNodeId(), sp.getFirstLinkId(), 
							clp.getLastLinkId(), 
							sp.getNumberOfNodes() + clp.getNumberOfNodes() - 1, 
							sp.getNumberOfLinks() + clp.getNumberOfLinks(), 
							tmpCosts2, null, (2 == searchType));
							
						if (tmpLightPath != null) {
							
							subPaths[j + startNodeAddition] = 
								new LogicalLightSubPathImpl(tmpLightPath, 
									startPath.getStartLinkIndex(), 
									startPath.getStartPercentage(), 
									tmpLightPath.getNumberOfLinks() - 1,
									lightSubPaths[j].getEndPercentage(), tmpCosts, null);
						}
					}
				}
			}
		}
		return subPaths;
	}
	
	
	/**
	 * Trace out on link level.
	 *
	 * @param pts the pts
	 * @param costLimit the cost limit
	 * @param searchType the search type
	 * @param linkLevelValue the link level value
	 * @param nc the nc
	 * @param lgn the lgn
	 * @param returnLogicalSubPath the return logical sub path
	 * @param scale the scale
	 * @return the logical light sub path[]
	 * @throws LODNetworkException the LOD network exception
	 */
	private LogicalLightSubPath[] traceOutOnLinkLevel(
	PointOnNet[] pts, 
	double costLimit, 
	int searchType, 
	int linkLevelValue, 
	LODNetworkConstraint nc, 
	LODGoalNode lgn, 
	boolean returnLogicalSubPath,
	boolean scale) throws LODNetworkException{
		// Dijkstra search on the given link level
		LinkLevelSelector _lls = new DummyLinkLevelSelector(linkLevelValue);
		return (new Dijkstra(ne, lccs, nccs, _lls)).traceOut(
		pts, costLimit, searchType, nc, lgn, returnLogicalSubPath, scale);
		
	}
	
	
	/**
	 * Find connected nodes.
	 *
	 * @param searchType the search type
	 * @param sp the start node id
	 * @param linkLevelValue the link level value
	 * @param nc the network constraint
	 * @param nf the goal node
	 * @return the ordered long set
	 * @throws LODNetworkException 
	 */
	public OrderedLongSet findConnectedNodes(int searchType, 
	long sp, 
	int linkLevelValue, 
	LODNetworkConstraint nc, 
	LODGoalNode nf) throws LODNetworkException {
		return findConnectedNodes(searchType, new PointOnNet[]{new PointOnNet(sp)}, linkLevelValue, nc, nf);
	}

	
	/**
	 * Find connected nodes.
	 *
	 * @param searchType the search type
	 * @param sp the starting point on net
	 * @param linkLevelValue the link level value
	 * @throws LODNetworkException 
	 */
	public OrderedLongSet findConnectedNodes(int searchType, PointOnNet[] sp,
			int linkLevelValue, LODNetworkConstraint nc, LODGoalNode nf) throws LODNetworkException {

		OrderedLongSet connectedNodeIds = null;
		LinkLevelSelector _lls = new DummyLinkLevelSelector(linkLevelValue);

		// Any value other than DEPTH_FIRST_SEARCH, including invalid ones, selects breadth first
		// search.
		switch (searchType){
	        case DEPTH_FIRST_SEARCH:
	            // Using a Stack structure...
	            connectedNodeIds = 
	            (new DepthFirstSearch(ne, lccs, nccs, _lls)).findConnectedNodes(sp, 0, false, nc, nf);
	            break;
	        default: 
	            connectedNodeIds = 
	            (new BreadthFirstSearch(ne, lccs, nccs, _lls)).findConnectedNodes(sp, nc, nf);
		}
		return connectedNodeIds;
	}
	

	public OrderedLongSet findReachableNodes(int searchType, 
	long sp, 
	int linkLevelValue,
	LODNetworkConstraint nc, 
	LODGoalNode nf) throws LODNetworkException {
		return findReachableNodes(searchType, new PointOnNet[]{new PointOnNet(sp)}, linkLevelValue, nc, nf);
	}
	
	
	public OrderedLongSet findReachableNodes(int searchType, PointOnNet[] sp,
			int linkLevelValue, LODNetworkConstraint nc, LODGoalNode nf) throws LODNetworkException {

		OrderedLongSet connectedNodeIds = null;
		LinkLevelSelector _lls = new DummyLinkLevelSelector(linkLevelValue);

		switch (searchType){
	        case DEPTH_FIRST_SEARCH:
	            // Using a Stack structure...
	            connectedNodeIds = 
	            (new DepthFirstSearch(ne, lccs, nccs, _lls)).findReachableNodes(sp, nc, nf);
	            break;
	        default: 
	            connectedNodeIds = 
	            (new BreadthFirstSearch(ne, lccs, nccs, _lls)).findReachableNodes(sp, nc, nf);
		}
		return connectedNodeIds;
	}
	
	
	/**
	 * Find reaching nodes using depth/breadth first search. 
	 *
	 * @param searchType the search type
	 * @param sp the start node id
	 * @param linkLevelValue the link level value
	 * @throws LODNetworkException 
	 */
	public OrderedLongSet findReachingNodes(int searchType, long sp,
			int linkLevelValue, LODNetworkConstraint nc, LODGoalNode nf) throws LODNetworkException {
		return findReachingNodes(searchType, new PointOnNet[]{new PointOnNet(sp)}, linkLevelValue, nc, nf);
	}


	/**
	 * Find reaching nodes using depth/breadth first search. 
	 *
	 * @param searchType the search type
	 * @param sp the starting point on net
	 * @param linkLevelValue the link level value
	 * @throws LODNetworkException 
	 */
	public OrderedLongSet findReachingNodes(int searchType, PointOnNet[] sp, int linkLevelValue, LODNetworkConstraint nc, LODGoalNode nf) throws LODNetworkException {
		
		OrderedLongSet connectedNodeIds = null;
		LinkLevelSelector _lls = new DummyLinkLevelSelector(linkLevelValue);
	            
		switch (searchType){
	        case DEPTH_FIRST_SEARCH:
	            // Using a Stack structure...
	            connectedNodeIds = 
	            (new DepthFirstSearch(ne, lccs, nccs, _lls)).findReachingNodes(sp, nc, nf);
	            break;
	        default: 
	            connectedNodeIds = 
	            (new BreadthFirstSearch(ne, lccs, nccs, _lls)).findReachingNodes(sp, nc, nf);
		}
		return connectedNodeIds;
	}

	
	/**
	 * Is the destination node reachable from the source node. 
	 */
	public boolean isReachable(
	long sp,
	long ep, 
	int linkLevelValue,
	LODNetworkConstraint nc) throws LODNetworkException {
		return isReachable(new PointOnNet[]{new PointOnNet(sp)}, 
		new PointOnNet[]{new PointOnNet(ep)}, linkLevelValue, nc);
	}


	/**
	 * Is reachable from arrays using baseline Breadth First Search. 
	 */
	public boolean isReachable(PointOnNet[] sp, PointOnNet[] ep, int linkLevelValue, LODNetworkConstraint nc) throws LODNetworkException {
		LinkLevelSelector _lls = new DummyLinkLevelSelector(linkLevelValue);
		BreadthFirstSearch bfs = new BreadthFirstSearch(ne, lccs, nccs, _lls);
		return bfs.isReachable(sp, ep, nc);
	}
	
	
	/**
	 * Find Connected Components
	 */	
	public OrderedLongSet[] findConnectedComponents(int linkLevelValue) throws LODNetworkException {
		LinkLevelSelector _lls = new DummyLinkLevelSelector(linkLevelValue);
		BreadthFirstSearch bfs = new BreadthFirstSearch(ne, lccs, nccs, _lls);
		return bfs.findConnectedComponents(linkLevelValue);
	}
	
	
	
		
	/**
	 * Find Connected Components in a partition
	 */	
	public int findConnectedComponentsInPartition(int partitionId, 
	int partitionLinkLevel, 
	int minimumOrderLevel, 
	ArrayList<AnalysisUtility.NodeComponent> componentList) throws LODNetworkException {
		LinkLevelSelector _lls = new DummyLinkLevelSelector(partitionLinkLevel);
		BreadthFirstSearch bfs = new BreadthFirstSearch(ne, lccs, nccs, _lls);
		return bfs.findConnectedComponentsInPartition(partitionId, partitionLinkLevel,
		minimumOrderLevel, componentList);
	}
	
	private int getMinimumLinkLevel(PointOnNet[] pts, int searchType) throws LODNetworkException {
		// An empty array yields Integer.MAX_VALUE, which callers treat as already on the search
		// level.
		int level = Integer.MAX_VALUE;
		for (int i = 0; i < pts.length; i ++) {
			int tmpLevel = getLinkLevel(pts[i], searchType);
			if (tmpLevel < level) {
				level = tmpLevel;
			}
		}
		return level;
	}
	
	
	// searchType 0: any link, 1: outgoing links, 2: incoming links
	private int getLinkLevel(PointOnNet p, int searchType) throws LODNetworkException {
		int returnValue = 1;
		NetworkIO nio = ne.getNetworkIO();		
		if (p.isNode()) {
			switch (searchType){
	        case 0:
	            returnValue = nio.readMaximumLinkLevel(p.getNodeId());
				break;
	        case 1:
	            returnValue = nio.readMaximumOutgoingLinkLevel(p.getNodeId());
				break;
	        case 2:
	            returnValue = nio.readMaximumIncomingLinkLevel(p.getNodeId());
				break;
	        // Unknown search types keep the default level 1 for nodes.
	        default:
	            break;
			}
		} else {
			returnValue = nio.readLogicalLink(p.getLinkId(), null).getLevel();
		}
		return returnValue;
	}
	
	/**
	 *  Calculate the shortest path from a PointOnNet array to an array
	 *  with the given shortest path algorithm.
	 */
	public LogicalSubPath shortestPath(PointOnNet[] sourceArray, 
		PointOnNet[] targetArray, 
		LODNetworkConstraint nc, ShortestPath sp)
		throws LODNetworkException {
		return sp.shortestPath(sourceArray, 
			targetArray, nc, 1);
	}
	
	/**
	 *  Calculate the shortest path searching in reverse direction
	 *  with the given shortest path algorithm; the result is reversed.
	 */
	public LogicalSubPath reverseShortestPath(PointOnNet[] pts, 
		PointOnNet[] pts2, 
		LODNetworkConstraint nc, ShortestPath sp)
		throws LODNetworkException {
		
		LogicalSubPath asp = 
			sp.shortestPath(pts, pts2, nc, 2);

		if (asp != null) {
			asp.reverse();
		}

		return asp;
	}
	
	
	/**
	 *  Calculate the shortest path between two points with Dijkstra
	 *  on link level 1.
	 *
	 * @param source the source point
	 * @param destination the target point
	 * @param networkConstraint the network constraint
	 * @return LogicalSubPath the shortest path between these two points
	 * @throws LODNetworkException
	 */
	
	public LogicalSubPath shortestPathDijkstra(
	PointOnNet source,
	PointOnNet destination, 
	LODNetworkConstraint networkConstraint) 
		throws LODNetworkException {
		return shortestPathDijkstra(
			new PointOnNet[]{source}, 
			new PointOnNet[]{destination}, 
			1, networkConstraint);
	}
	
	
	/**
	 *  Calculate the shortest path between two points with Dijkstra,
	 *  searching on the maximum link level of the network.
	 */
	public LogicalSubPath shortestPathDijkstraMaxLevel(
			PointOnNet source, PointOnNet destination, LODNetworkConstraint networkConstraint
			) throws LODNetworkException {
		return shortestPathDijkstra(source, destination, ne.getNetworkIO().readMaximumLinkLevel(), networkConstraint);
	}
	
	
	/**
	 *  Calculate the shortest path between two points with Dijkstra
	 *  on the given search level.
	 */
	public LogicalSubPath shortestPathDijkstra(PointOnNet source, 
		PointOnNet destination, 
		int searchLevel,
		LODNetworkConstraint networkConstraint) 
		throws LODNetworkException {
		return shortestPathDijkstra(new PointOnNet[]{source}, 
			new PointOnNet[]{destination}, searchLevel, networkConstraint);
	}
	
		
	/**
	 *  Calculate the shortest path from a PointOnNet array to an array
	 *  with Dijkstra on the given search level and accuracy level 4.
	 */
	public LogicalSubPath shortestPathDijkstra(
	PointOnNet[] sourceArray, 
	PointOnNet[] targetArray, 
	int searchLevel,
	LODNetworkConstraint networkConstraint) 
	throws LODNetworkException {
		return shortestPathDijkstra(sourceArray, 
			targetArray, searchLevel, ACCURACY_LEVEL_HIGH, networkConstraint);
	}
	
	
	/**
	 *  Calculate the shortest path from a PointOnNet array to an array
	 *  with a hierarchical Dijkstra search.
	 */
	public LogicalSubPath shortestPathDijkstra(
	PointOnNet[] sourceArray, 
	PointOnNet[] targetArray, 
	int searchLevel,
	int accuracyLevel,
	LODNetworkConstraint networkConstraint) 
		throws LODNetworkException {
		
		DummyLinkLevelSelector lls = 
		new DummyLinkLevelSelector(1);		

		Dijkstra sp = new Dijkstra(ne, lccs, nccs, lls);

		return shortestPathHierarchical(sourceArray, targetArray,
			 searchLevel, accuracyLevel, networkConstraint, sp);
		
	}

	

	/**
	 * Shortest path dijkstra.
	 *
	 * @param sourceArray the source array
	 * @param targetArray the target array
	 * @param networkConstraint the network constraint
	 * @param linkLevelSelector the link level selector
	 * @return the logical sub path
	 * @throws LODNetworkException the LOD network exception
	 */
	public LogicalSubPath shortestPathDijkstra(
			PointOnNet[] sourceArray, 
			PointOnNet[] targetArray, 
			LODNetworkConstraint networkConstraint,
			LinkLevelSelector linkLevelSelector) 
		throws LODNetworkException {
		return (new Dijkstra(ne, lccs, nccs, linkLevelSelector)).shortestPath(
			sourceArray, targetArray, networkConstraint, 1);
	}

	private long getNearestNodeId(PointOnNet p) throws LODNetworkException {
		if (p.isNode()) {
			return p.getNodeId();
		} else {
			long linkId = p.getLinkId();
			double percentage = p.getPercentage();
			LogicalLink ll = ne.getLink(linkId, null);
			long nodeId = 0;
			// Points on a bidirected link before its middle map to the start node; one-way links
			// always map to the end node.
			if (ll.isBidirected() && percentage < 0.5) {
				nodeId = ll.getStartNodeId();
			} else {
				nodeId = ll.getEndNodeId();
			}
			return nodeId;
		}
	}
	
	
	public LogicalSubPath shortestPathAStar(
	PointOnNet startNode, 
	PointOnNet endNode, 
	LODNetworkConstraint networkConstraint,
	HeuristicCostFunction heuristicCostFunction, double[] weights) 
	throws LODNetworkException {
		return shortestPathAStar(startNode, endNode, 
			ne.getNetworkIO().readMaximumLinkLevel(), networkConstraint, heuristicCostFunction, weights);
	}
	
	
	public LogicalSubPath shortestPathAStar(
	PointOnNet startNode, 
	PointOnNet endNode, 
	int searchLevel,
	LODNetworkConstraint networkConstraint,
	HeuristicCostFunction heuristicCostFunction, double[] weights) 
	throws LODNetworkException {
		
		// A fixed accuracy level of 4 is passed to the dynamic selector.
		int accuracyLevel = ACCURACY_LEVEL_HIGH;
		
		LinkLevelSelector lls = new DynamicLinkLevelSelector(this, searchLevel,
		                            heuristicCostFunction, 
		                            weights, accuracyLevel,
		                            1.0, networkConstraint);
		return shortestPathAStar(startNode, endNode, networkConstraint, heuristicCostFunction, lls);
	}
	
	
	public LogicalSubPath shortestPathAStar(
	PointOnNet startNode, 
	PointOnNet endNode, 
	LODNetworkConstraint networkConstraint,
	HeuristicCostFunction heuristicCostFunction, 
	LinkLevelSelector linkLevelSelector) 
	throws LODNetworkException {
		return 	shortestPathAStar(
			new PointOnNet[]{startNode}, new PointOnNet[]{endNode}, 
				networkConstraint, heuristicCostFunction, linkLevelSelector);
	}
	
	
	/**
	 *  Calculate the shortest path from a PointOnNet array to an array
	 *  with A*. Without a heuristic function, a zero cost function is used.
	 */
	public LogicalSubPath shortestPathAStar(
	PointOnNet[] sourceArray, 
	PointOnNet[] targetArray, 
	LODNetworkConstraint networkConstraint,
	HeuristicCostFunction heuristicCostFunction, 
	LinkLevelSelector linkLevelSelector) 
		throws LODNetworkException {
		
		// A zero heuristic makes A* expand like Dijkstra.
		if (heuristicCostFunction == null) {
			heuristicCostFunction = new DummyCostFunction(0.0);
		}
		
		AStar sp = 
		new AStar(ne, lccs, nccs, heuristicCostFunction, linkLevelSelector);
		return sp.shortestPath(sourceArray, targetArray, 
							   networkConstraint, 1);
	}
	
	/**
	 *  Calculate the shortest path from a PointOnNet array to an array
	 *  by connecting the points to the search level, searching there with
	 *  the given algorithm and joining the pieces.
	 */
	public LogicalSubPath shortestPathHierarchical(PointOnNet[] sourceArray, 
		PointOnNet[] targetArray, 
		int searchLevel,
		int accuracyLevel,
		LODNetworkConstraint networkConstraint,
		ShortestPath sp) 
		throws LODNetworkException {
		
		LogicalSubPath asp = null;
				
		LogicalSubPath startPath = null;
		LogicalSubPath endPath = null;
		
		LogicalSubPath _asp = null;
		
		LogicalSubPath[] startPaths = null;
		LogicalSubPath[] endPaths = null;

		/* not necessary to continue search thru all hierarchies*/
		if (searchLevel <= 1) {
			DummyLinkLevelSelector lls = 
			new DummyLinkLevelSelector(1);
			
			sp.setLinkLevelSelector(lls);
			
			return sp.shortestPath(sourceArray, 
				targetArray, networkConstraint, 1);
		}  
		
		int sourceLevel = getMinimumLinkLevel(sourceArray, 1);
		int targetLevel = getMinimumLinkLevel(targetArray, 2);
		
		// accuracyLevel doubles as the number of candidate entry paths into the search level.
		if (sourceLevel < searchLevel) {
			// go from the start to the search level.
			LogicalSubPath[] lsps = nearestNeighbors(sourceArray, 
				accuracyLevel, 1, 
				searchLevel, networkConstraint, null);
			
			if (lsps == null || lsps.length == 0) {
				throw new LODNetworkException("Cannot find a path from the start point to the search link level.");
			}

			startPaths = new LogicalSubPath[lsps.length];
			for (int i = 0; i < lsps.length; i++){
				startPaths[i] = lsps[i];
			}
				
		} else {
			// the start is already on the search level; the first entry stays empty
			LogicalSubPath[] lsps = 
				nearestNeighbors(sourceArray, 
				accuracyLevel - 1, 1, 
				searchLevel, networkConstraint, null);

			int index = 0;
			if (lsps == null || lsps.length == 0) {
				startPaths = new LogicalSubPath[1];
				startPaths[index] = null;
			} else {
				startPaths = new LogicalSubPath[lsps.length + 1];
				for (int i = 0; i < lsps.length; i++, index++) {
					// Candidates are shifted one slot to keep the null first entry.
					startPaths[index + 1] = lsps[i];
				}
			}
		}
			
		if (targetLevel < searchLevel) {
			
			// go from the search level to the end.
			LogicalSubPath[] lsps = 
				nearestReachingNeighbors(targetArray, 
					accuracyLevel, 1, 
					searchLevel, networkConstraint, null);
					
			if (lsps == null || lsps.length == 0) {
				throw new LODNetworkException("Cannot find a path from the search link level to the end point.");
			}

			endPaths = new LogicalSubPath[lsps.length];
			for (int i = 0; i < lsps.length; i ++) {
				endPaths[i] = lsps[i];
			}
			
		} else {
			// the end is already on the search level; the first entry stays empty
			LogicalSubPath[] lsps = nearestReachingNeighbors(targetArray, 
				accuracyLevel - 1, 1, 
				searchLevel, networkConstraint, null);
					
			int index = 0;
			if (lsps == null || lsps.length == 0) {
				endPaths = new LogicalSubPath[1];
				endPaths[index] = null;
			} else {
				endPaths =  new LogicalSubPath[lsps.length + 1];
				
				for (int i = 0; i < lsps.length; i++, index++) {
					// Same layout as startPaths: a null first entry means searching to the
					// original targets.
					endPaths[index + 1] = lsps[i];
				}
			}
		}
		
		// try the combinations of start and end paths until a path is found
		for (int tep = 0; tep < endPaths.length; tep++) {

			for (int tsp = 0; tsp < startPaths.length; tsp ++) {
				startPath = startPaths[tsp];
				endPath = endPaths[tep];

				PointOnNet[] tmpPts;
				
				// When the sources already reach the search level they are searched directly, even
				// if a start path was chosen for this slot.
				if (searchLevel <= sourceLevel) {
					tmpPts = sourceArray;
				} else {
					tmpPts = new PointOnNet[1];
					tmpPts[0] =
					new PointOnNet(startPath.getReferencePath().getEndNodeId());
				}
				
				PointOnNet[] tmpPt2;
				
				if (searchLevel <= targetLevel) {
					tmpPt2 = targetArray;
				} else {
					tmpPt2 = new PointOnNet[1];
					tmpPt2[0] = 
					new PointOnNet(endPath.getReferencePath().getStartNodeId());
				}

				// The algorithm's link level selector is replaced and stays set to searchLevel
				// after returning.
				LinkLevelSelector _lls = new DummyLinkLevelSelector(searchLevel);			
				sp.setLinkLevelSelector(_lls);		
				
				_asp = sp.shortestPath(tmpPts, tmpPt2, 
						networkConstraint, 1);
						
				if (_asp != null) {
					
					asp = _asp;
					LogicalPath clp = asp.getReferencePath();
					
					// The start path's costs are added and its reference path is prepended to the
					// search level path.
					if (startPath != null) {
						// append them...
						double[] startCosts = startPath.getCosts();
						double[] currCosts =  _asp.getCosts();						
						double[] tmpCosts = new double[startCosts.length];
						for (int m = 0; m < tmpCosts.length; m ++) {
							tmpCosts[m] = startCosts[m] + currCosts[m];
						}
						
						clp = startPath.getReferencePath().append(_asp.getReferencePath());
						asp = new LogicalSubPathImpl(clp, 
								startPath.getStartLinkIndex(), startPath.getStartPercentage(),
								clp.getNumberOfLinks() - 1, 
								_asp.getEndPercentage(), tmpCosts, null);
					}

					// The joining node's cost is added explicitly along with the end path's costs.
					if (endPath != null) {
						// add the cost of the connecting node
						LogicalNetNode inm = ne.getNetNode(_asp.getReferencePath().getEndNodeId(), 1, AnalysisUtility.getUserDataCategories(null, null, null, nccs, null, null), null);

						LODAnalysisInfo ai =
							new LODAnalysisInfo(lccs, nccs, 1);
						ai.setCurrentNode(inm);						
						double[] tmpCosts = new double[nccs.length];
						
						for (int m = 0; m < tmpCosts.length; m ++) {
							double weightForKind = 
								 nccs[m].getNodeCost(ai);
							tmpCosts[m] = weightForKind;		
						}
						
						double[] linkCosts =  asp.getCosts();
						double[] currCosts = endPath.getCosts();
						
						double[] totalCosts = new double[linkCosts.length];
						for (int m = 0; m < totalCosts.length; m ++) {
							totalCosts[m] = linkCosts[m] + tmpCosts[m] + currCosts[m];
						}
						
						LogicalPath ep2p = clp.append(endPath.getReferencePath());
						asp = new LogicalSubPathImpl(ep2p, 
								asp.getStartLinkIndex(), asp.getStartPercentage(),
								ep2p.getNumberOfLinks() - 1, 
								endPath.getEndPercentage(), totalCosts, null);						
					}
				}
				
				// The first combination that yields a path is returned; later ones are not
				// compared.
				if (asp != null) {
					return asp;
				}

			}
		}
		return asp;
	}

	
	/**
	 *  Calculate a minimum spanning tree with Prim's algorithm.
	 */
	public SpanningTree mst(
	int linkLevel, 
	LODNetworkConstraint nc) 
	throws LODNetworkException {
		return mst(linkLevel, nc, new Prim(ne, lccs, nccs));
	}

	
	/**
	 *  Calculate a minimum spanning tree with the given algorithm.
	 */
	public SpanningTree mst(
	int linkLevel, 
	LODNetworkConstraint nc, 
	MinimumSpanningTree mst) 
		throws LODNetworkException {
		return mst.minimumSpanningTree(linkLevel, nc);
	}
		
	/**
	 *  Calculate the links of a minimum cost spanning tree 
	 *  with Prim's algorithm.
	 */
	public long[] mcst(int level, LODNetworkConstraint nc) throws LODNetworkException{
		return mst(level, nc, new Prim(ne, lccs, nccs)).getLinks();
	}
	
	public long[] mcst(int level, LODNetworkConstraint nc, NetworkUpdate nu) throws LODNetworkException {
		// The update argument is not used; the result matches the two argument form.
		return mst(level, nc, new Prim(ne, lccs, nccs)).getLinks();
	}
	
	/**
	 *  Solve the traveling salesman problem; the level is not used. 
	 */
	public TspPath tsp(
	PointOnNet[][] inputs, 
	TSP.TourFlag tourType,
	int level,
	LODNetworkConstraint nc) 
		throws LODNetworkException {
		return tsp(inputs, tourType, nc);
	}

	
	/**
	 *  Solve the traveling salesman problem; the level is not used.
	 *
	 * @param inputs the input
	 * @param tourType the tour type
	 * @param level the level
	 * @param nc the nc
	 * @param tspPlanner the tsp planner
	 * @return the tsp path
	 * @throws LODNetworkException the LOD network exception
	 */
	public TspPath tsp(
	PointOnNet[][] inputs, 
	TSP.TourFlag tourType,
	int level,
	LODNetworkConstraint nc,
	TSP tspPlanner) 
		throws LODNetworkException {
		return tsp(inputs, tourType, nc, tspPlanner);
	}
	

	/**
	 *  Solve the traveling salesman problem without a tsp constraint. 
	 */
	public TspPath tsp(
	PointOnNet[][] inputs, 
	TSP.TourFlag tourType, 
	LODNetworkConstraint nc) 
		throws LODNetworkException {
			
		return tsp(inputs, tourType, nc, (TspConstraint)null);

	}
	

	/**
	 *  Solve the traveling salesman problem with the default planner,
	 *  based on Dijkstra pairwise costs. 
	 */
	public TspPath tsp(
		PointOnNet[][] inputs, 
		TSP.TourFlag tourType, 
		LODNetworkConstraint nc,
		TspConstraint tspConstraint) 
			throws LODNetworkException {

		int level = 1;
		LinkLevelSelector _lls = new DummyLinkLevelSelector(level);
		
		Dijkstra sp = 
		new Dijkstra(ne, lccs, nccs, _lls);

    	DefaultPairwiseShortestPaths cm = new DefaultPairwiseShortestPaths(sp);
   
		DefaultPairwiseCostCalculator dcc = new DefaultPairwiseCostCalculator(cm);

		TSP ts = new TspOp2(dcc, sp);
		
		return tsp(inputs, tourType, nc, tspConstraint, ts);
	}

	
	/**
	 *  Solve the traveling salesman problem with the given planner. 
	 */
	public TspPath tsp(
	PointOnNet[][] inputs, 
	TSP.TourFlag tourType, 
	LODNetworkConstraint nc,
	TSP tspPlanner) 
	throws LODNetworkException {
		return tsp(inputs, tourType, nc, null, tspPlanner);
	}
	

	/**
	 *  Solve the traveling salesman problem with the given planner,
	 *  or the default planner if none is given. 
	 */
	public TspPath tsp(
	PointOnNet[][] inputs, 
	TSP.TourFlag tourType, 
	LODNetworkConstraint nc,
	TspConstraint tspConstraint,
	TSP tspPlanner) 
	throws LODNetworkException {
		TspPath tspPath = null;
		if (tspPlanner != null) {
			tspPath = 
			tspPlanner.tspPath(inputs, tourType, nc, tspConstraint);
		}
		else {
			// Without a planner, a TspOp2 planner over Dijkstra pairwise costs on level 1 is built
			// per call.
			tspPath = tsp(inputs, tourType, nc, tspConstraint);			
		}
		return tspPath;
	}
		

	
	/**
	 *  Calculate the k shortest paths.
	 * 
	 *  @param pts the start points on net
	 *  @param pts2 the end points on net
	 *  @param numberOfPaths number of shortest paths to compute
	 *  @param nc the network constraint object
	 */	
	public LogicalSubPath[] kShortestPaths(
			PointOnNet[] pts,
			PointOnNet[] pts2,
			int numberOfPaths,
			LODNetworkConstraint nc) 
			throws LODNetworkException {
		
		return kShortestPaths(pts, pts2, numberOfPaths, nc, null);
		
	}

	public LogicalSubPath[] kShortestPathsBfs(
		PointOnNet[] pts,
		PointOnNet[] pts2,
		int numberOfPaths,
		double costBoundRatio,
		long hopBound,
		LODNetworkConstraint nc,
		PathFilter pathFilter) 
		throws LODNetworkException {
		return kShortestPathsInternal(pts, pts2, numberOfPaths, nc, 
			pathFilter, new KShortestPathsBfs(ne, lccs, nccs, 
		    new DummyLinkLevelSelector(1), 
			new BreadthFirstSearch.FIFOQueue(), costBoundRatio, hopBound), 1);
	}
	
	
	
	/**
	 *  Calculate the k shortest paths with a binary heap.
	 * 
	 *  @param pts the start points on net
	 *  @param pts2 the end points on net
	 *  @param numberOfPaths number of shortest paths to compute
	 *  @param nc the network constraint object
	 */	
	public LogicalSubPath[] kShortestPathsDijkstra(
		PointOnNet[] pts,
		PointOnNet[] pts2,
		int numberOfPaths,
		double costBoundRatio,
		long hopBound,
		LODNetworkConstraint nc,
		PathFilter pathFilter) 
		throws LODNetworkException {
		return kShortestPathsInternal(pts, pts2, numberOfPaths, nc, 
			pathFilter, new KShortestPathsBfs(ne, lccs, nccs, 
		    new DummyLinkLevelSelector(1), 
			new BinaryHeap(), costBoundRatio, hopBound), 1);
	}
	
	public LogicalSubPath[] reverseKShortestPathsBfs(
		PointOnNet[] pts,
		PointOnNet[] pts2,
		int numberOfPaths,
		double costBoundRatio,
		long hopBound,
		LODNetworkConstraint nc,
		PathFilter pathFilter) 
		throws LODNetworkException {
		return kShortestPathsInternal(pts, pts2, numberOfPaths, nc, 
			pathFilter, new KShortestPathsBfs(ne, lccs, nccs, 
		    new DummyLinkLevelSelector(1), 
			new BreadthFirstSearch.FIFOQueue(), costBoundRatio, hopBound), 2);
	}
	
	
	public LogicalSubPath[] reverseKShortestPathsDijkstra(
		PointOnNet[] pts,
		PointOnNet[] pts2,
		int numberOfPaths,
		double costBoundRatio,
		long hopBound,
		LODNetworkConstraint nc,
		PathFilter pathFilter) 
		throws LODNetworkException {
		return kShortestPathsInternal(pts, pts2, numberOfPaths, nc, 
			pathFilter, new KShortestPathsBfs(ne, lccs, nccs, 
		    new DummyLinkLevelSelector(1), 
			new BinaryHeap(), costBoundRatio, hopBound), 2);
	}
	
	

	/**
	 *  Calculate the k shortest paths with the given algorithm.
	 * 
	 *  @param pts the start points on net
	 *  @param pts2 the end points on net
	 *  @param numberOfPaths number of shortest paths to compute
	 *  @param nc the network constraint object
	 */	
	public LogicalSubPath[] kShortestPaths(
			PointOnNet[] pts,
			PointOnNet[] pts2,
			int numberOfPaths,
			LODNetworkConstraint nc, 
			KShortestPaths kpAlgorithm) 
			throws LODNetworkException {
		
		return kShortestPathsInternal(pts, pts2, numberOfPaths, 
											nc, null, kpAlgorithm, 1);
		
	}
	
	public LogicalSubPath[] kShortestPaths(
			PointOnNet[] pts,
			PointOnNet[] pts2,
			int numberOfPaths,
			LODNetworkConstraint nc, 
			PathFilter pathFilter, KShortestPaths kpAlgorithm) 
			throws LODNetworkException {
		
		return kShortestPathsInternal(pts, pts2, numberOfPaths, 
											nc, pathFilter, kpAlgorithm, 1);
		
	}
	
	
	/**
	 *  Calculate the k shortest paths searching in reverse direction.
	 * 
	 *  @param pts the start points on net
	 *  @param pts2 the end points on net
	 *  @param numberOfPaths number of shortest paths to compute
	 *  @param nc the network constraint object
	 */	
	public LogicalSubPath[] reverseKShortestPaths(
			PointOnNet[] pts,
			PointOnNet[] pts2,
			int numberOfPaths,
			LODNetworkConstraint nc) 
			throws LODNetworkException {
		return reverseKShortestPaths(pts, pts2, numberOfPaths, nc, null);
	}
	
	
	/**
	 *  Calculate the k shortest paths searching in reverse direction
	 *  with the given algorithm.
	 * 
	 *  @param pts the start points on net
	 *  @param pts2 the end points on net
	 *  @param numberOfPaths number of shortest paths to compute
	 *  @param nc the network constraint object
	 */	
	public LogicalSubPath[] reverseKShortestPaths(
			PointOnNet[] pts,
			PointOnNet[] pts2,
			int numberOfPaths,
			LODNetworkConstraint nc, 
			KShortestPaths kspAlgorithm) 
			throws LODNetworkException {
		
				return kShortestPathsInternal(pts, pts2, numberOfPaths, nc, null,
					kspAlgorithm, 2);
		
	}
	
	
	public LogicalSubPath[] reverseKShortestPaths(
			PointOnNet[] pts,
			PointOnNet[] pts2,
			int numberOfPaths,
			LODNetworkConstraint nc, 
			PathFilter pathFilter, KShortestPaths kspAlgorithm) 
			throws LODNetworkException {
		
				return kShortestPathsInternal(pts, pts2, numberOfPaths, nc, pathFilter, 
				kspAlgorithm, 2);
		
	}
	
	
	private LogicalSubPath[] kShortestPathsInternal(
			PointOnNet[] pts,
			PointOnNet[] pts2,
			int numberOfPaths,
			LODNetworkConstraint nc, 
			PathFilter pathFilter, KShortestPaths kspAlgorithm, int type) 
			throws LODNetworkException {
		
		// Without an algorithm, Yen deviation over level 1 Dijkstra is used.
		if (kspAlgorithm == null) {
			DummyLinkLevelSelector lls = 
			new DummyLinkLevelSelector(1);

			Dijkstra dij = 
			new Dijkstra(ne, lccs, nccs, lls);	
			kspAlgorithm = 
			new YenDeviation(ne, lccs, nccs, dij);
		}
		
		LogicalSubPath[] subPaths = kspAlgorithm.kShortestPaths(pts, pts2, 
			numberOfPaths, nc, pathFilter, type);
	
		if (type == 2 && subPaths != null) {
			for (int i = 0; i < subPaths.length; i ++) {
				if (subPaths[i].getReferenceLightPath().isReverse()) {
					subPaths[i].reverse();
				}
			}
		}
		
		return subPaths;
	}
	

	
	/**
	 *  Network buffer.
	 *
	 * @param ph the point on net
	 * @param costLimit the cost limit
	 * @param nc the network constraint
	 * @return the network buffer
	 * @throws LODNetworkException the LOD network exception
	 */
	public NetworkBuffer networkBuffer(PointOnNet[] ph, 
	double costLimit, 
	LODNetworkConstraint nc) throws LODNetworkException {

		return networkBuffer(ph, costLimit, 1, nc);
	}


	/**
	 * Reaching network buffer.
	 *
	 * @param pn the point on net
	 * @param costLimit the cost limit
	 * @param nc the network constraint
	 * @return the network buffer
	 * @throws LODNetworkException the LOD network exception
	 */
	public NetworkBuffer reachingNetworkBuffer(PointOnNet[] pn, 
	double costLimit, 
	LODNetworkConstraint nc) throws LODNetworkException {

		return networkBuffer(pn, costLimit, 2, nc);
	}
	
	
	/**
	 *  Network buffer.
	 *
	 * @param ph the point on net
	 * @param costLimit the cost limit
	 * @param type the forward or reverse type
	 * @param nc the network constraint
	 * @return the network buffer
	 * @throws LODNetworkException the LOD network exception
	 */
	private NetworkBuffer networkBuffer(PointOnNet[] ph, 
	double costLimit, 
	int type, 
	LODNetworkConstraint nc) throws LODNetworkException {

		LinkLevelSelector _lls = 
		new DummyLinkLevelSelector(1);	
		return (new Dijkstra(ne, lccs, nccs, _lls)).networkBuffer(ph, costLimit, type, nc);
	}
	
	
	/**
	 *  Gets all detour shortest paths within a cost limit.
	 *
	 * @param pts the start
	 * @param pts2 the end
	 * @param costLimit cost limit
	 * @param nc the network constraint object
	 */
		
	public LogicalSubPath[] allDetourShortestPathsWithCostLimit(PointOnNet[] pts,
			PointOnNet[] pts2,
			double costLimit,
			LODNetworkConstraint nc) 
			throws LODNetworkException {

		DummyLinkLevelSelector lls = 
			new DummyLinkLevelSelector(1);
		Dijkstra dij = 
			new Dijkstra(ne, lccs, nccs, lls);	
		MaxCostConstraint mcc = new MaxCostConstraint(costLimit);
		// The cost limit is enforced both as a constraint and as an argument to the search.
		LODNetworkConstraint boundedNc = mcc;
		
		if (nc != null) {
			boundedNc = ConstraintOperator.and(new LODNetworkConstraint[]{mcc, nc});	
		} 
		
		return dij.allDetourShortestPaths(pts, pts2, costLimit, boundedNc, 1);
	}

	
	/**
	 *  Gets all detour shortest paths within a depth limit.
	 *
	 * @param pts the start
	 * @param pts2 the end
	 * @param maxDepth depth limit
	 * @param nc the network constraint object
	 */
		
	public LogicalSubPath[] allDetourShortestPathsWithDepthLimit(PointOnNet[] pts,
			PointOnNet[] pts2, int maxDepth,
			LODNetworkConstraint nc) 
			throws LODNetworkException {
			
		// a unit link cost is put first to count the depth
		LinkCostCalculator[] costCalculators = new LinkCostCalculator[lccs.length + 1];
		// A unit link cost in slot 0 makes that cost equal to hop count, which the depth
		// constraint bounds.
		costCalculators[0] = new DummyLinkCostCalculator(COST_MULTIPLIER);
		System.arraycopy(lccs, 0, costCalculators, 1, lccs.length);

		NodeCostCalculator[] nCostCalculators = new NodeCostCalculator[nccs.length + 1];
		// The node cost in slot 0 is 0 so node visits do not add depth.
		nCostCalculators[0] = new DummyNodeCostCalculator(0);
		System.arraycopy(nccs, 0, nCostCalculators, 1, nccs.length);
				
		DummyLinkLevelSelector lls = 
			new DummyLinkLevelSelector(1);
		
		BreadthFirstSearch bfs = 
			new BreadthFirstSearch(ne, costCalculators, nCostCalculators, lls);	
		MaxDepthConstraint mdc = new MaxDepthConstraint(maxDepth);
		LODNetworkConstraint boundedNc = mdc;
		
		if (nc != null) {
			boundedNc = ConstraintOperator.and(new LODNetworkConstraint[]{mdc, nc});	
		}
		
		LogicalSubPath[] subPaths = null;
		
		subPaths = 
		bfs.allDetourShortestPaths(pts, pts2, maxDepth,
				boundedNc, 1);

		if (subPaths == null) {
			return null;
		}

		// Slot 0 is removed from both the sub path and its reference path so callers see only the
		// configured cost kinds.
		for (int i = 0; i < subPaths.length; i ++) {

			// remove the first cost!
			LogicalSubPath sbp = subPaths[i];
			
			double[] costs = sbp.getCosts();
			double[] costs2 = new double[costs.length - 1];
			System.arraycopy(costs, 1, costs2, 0, costs2.length);
			sbp.setCosts(costs2);
			
			LogicalPath lp = sbp.getReferencePath();
			costs = lp.getCosts();
			costs2 = new double[costs.length - 1];
			System.arraycopy(costs, 1, costs2, 0, costs2.length);
			lp.setCosts(costs2);
		}
		
		return subPaths;
	}
	

	/**
	 *  Calculate the shortest path between features with the given
	 *  shortest path algorithm.
	 */
		
	public PathFeature shortestPath(Feature[] sourceArray, 
			Feature[] targetArray, 
			LODNetworkConstraint nc, ShortestPath sp)
			throws LODNetworkException {
		PointOnNet[] pn1 = featuresToPointsOnNet(sourceArray);
		PointOnNet[] pn2 = featuresToPointsOnNet(targetArray);
		
		LogicalSubPath lsp = shortestPath(pn1, pn2, nc, sp);
		return NetworkSearch.preparePathFeature(lsp, getNetworkExplorer().getNetworkIO().getNextId());
	}

	public PathFeature shortestPathAStar(Feature[] source, 
		Feature[] destination, 
		LODNetworkConstraint networkConstraint,
		HeuristicCostFunction heuristicCostFunction, LinkLevelSelector linkLevelSelector) 
	throws LODNetworkException {
		PointOnNet[] pn1 = featuresToPointsOnNet(source);
		PointOnNet[] pn2 = featuresToPointsOnNet(destination);
		
		LogicalSubPath lsp = shortestPathAStar(pn1, pn2, networkConstraint, heuristicCostFunction, linkLevelSelector);
		if (lsp != null && lsp.getReferencePath().isReverse()) {
			lsp.reverse();
		}
		return NetworkSearch.preparePathFeature(lsp, getNetworkExplorer().getNetworkIO().getNextId());
	}
	
	
	
	
	/**
	 *  Calculate the shortest path between features with Dijkstra.
	 */
	public PathFeature shortestPathDijkstra(Feature[] source, 
		Feature[] target, 
			LODNetworkConstraint networkConstraint,
			LinkLevelSelector linkLevelSelector) 
		throws LODNetworkException {
		LogicalSubPath sp= shortestPathDijkstra(featuresToPointsOnNet(source), 
				featuresToPointsOnNet(target), networkConstraint, linkLevelSelector);
		return 	 BreadthFirstSearch.preparePathFeature(sp, getNetworkExplorer().getNetworkIO().getNextId());
	}
	
	/**
	 * Features to points on net.
	 *
	 * @param features the features
	 * @return the point on net[]
	 */
	private PointOnNet[] featuresToPointsOnNet(Feature[] features) {
		ArrayList<PointOnNet> list = new ArrayList<PointOnNet>();
		for (int i = 0; i < features.length; i++) {
			Feature feature = features[i];
			FeatureElement[] elements = feature.getElements();
			for (int j = 0; j < elements.length; j++) {
				// Link points use the start percentage; anything other than a link point or node
				// adds both start and end points of its link range.
				if (elements[j].getType() == FeatureElement.FeatureElementType.POINT_ON_LINK) {
					list.add(new PointOnNet(elements[j].getLinkId(), 
						elements[j].getStartPercentage(), 
							feature.getCategorizedUserData()));
				} else if (elements[j].getType() == FeatureElement.FeatureElementType.POINT_ON_NODE) {
					list.add(new PointOnNet(elements[j].getNodeId(), 
							feature.getCategorizedUserData()));
				} else {
					list.add(new PointOnNet(elements[j].getLinkId(), 
							elements[j].getStartPercentage(), 
								feature.getCategorizedUserData()));
					list.add(new PointOnNet(elements[j].getLinkId(), 
							elements[j].getEndPercentage(), 
								feature.getCategorizedUserData()));
				}
			}
		}
		return list.toArray(new PointOnNet[0]);
	}

	
	public PathFeature[] kShortestPaths(Feature[] sourceArray, 
			Feature[] targetArray, 
			int numberOfPaths,
			LODNetworkConstraint nc, KShortestPaths kspAlgorithm)
	throws LODNetworkException {
		PointOnNet[] pn1 = featuresToPointsOnNet(sourceArray);
		PointOnNet[] pn2 = featuresToPointsOnNet(targetArray);
		LogicalSubPath[] lsp = kShortestPaths(pn1, pn2, numberOfPaths, nc, kspAlgorithm);
		if (lsp == null) {
			return null;
		}
		PathFeature[] pf = new PathFeature[lsp.length];
		for (int i = 0; i < lsp.length; i++) {
			long id = getNetworkExplorer().getNetworkIO().getNextId();
			pf[i] = BreadthFirstSearch.preparePathFeature(lsp[i], id);
		}
		return pf;
	}
	
	
	public PathFeature[] reverseKShortestPaths(Feature[] sourceArray, 
		Feature[] targetArray, 
		int numberOfPaths,
		LODNetworkConstraint nc, KShortestPaths kspAlgorithm)
		throws LODNetworkException {
		PointOnNet[] pn1 = featuresToPointsOnNet(sourceArray);
		PointOnNet[] pn2 = featuresToPointsOnNet(targetArray);
		LogicalSubPath[] lsp = 
		reverseKShortestPaths(pn1, pn2, numberOfPaths, nc, kspAlgorithm);
		if (lsp == null) {
			return null;
		}
		PathFeature[] pf = new PathFeature[lsp.length];
		for (int i = 0; i < lsp.length; i++) {
			if (lsp[i].getReferencePath().isReverse()) {
				lsp[i].reverse();
			}
			long id = getNetworkExplorer().getNetworkIO().getNextId();
			pf[i] = NetworkSearch.preparePathFeature(lsp[i], id);
		}
		return pf;
	}

	
	public PathFeature reverseShortestPath(Feature[] pn1, 
		Feature[] pn2, 
		LODNetworkConstraint nc, ShortestPath sp)
		throws LODNetworkException {
		LogicalSubPath asp = 
			reverseShortestPath(featuresToPointsOnNet(pn1), 
			featuresToPointsOnNet(pn2), nc, sp);

		if (asp != null && asp.getReferencePath().isReverse()) {
			asp.reverse();
		}
		return BreadthFirstSearch.preparePathFeature(asp, getNetworkExplorer().getNetworkIO().getNextId());
	}

	
	public PathToPoint[] nearestPoints(
	PointOnNet[] pn,
	PointOnNet[][] pn2,
	int maxNumberOfNearestPoints,
	LODNetworkConstraint nc,
	boolean appendPaths) throws LODNetworkException {
		Dijkstra dij = 
		new Dijkstra(ne, lccs, nccs, new DummyLinkLevelSelector(1));
		return dij.nearestPoints(pn, pn2, maxNumberOfNearestPoints, nc, 
				1, appendPaths);
	}
	
	
	public PathToPoint[] nearestReachingPoints(
	PointOnNet[] pn,
	PointOnNet[][] pn2,
	int maxNumberOfNearestPoints,
	LODNetworkConstraint nc,
	boolean appendPaths) 
		throws LODNetworkException {
		Dijkstra dij = 
		new Dijkstra(ne, lccs, nccs, new DummyLinkLevelSelector(1));
		
		PathToPoint[] ptps = dij.nearestPoints(pn, pn2, maxNumberOfNearestPoints, nc, 
				2, appendPaths);
				
		if (ptps == null) {
			return null;
		}
				
		// reverse all paths
		for (PathToPoint ptp: ptps) {
			// Assumes every result carries a sub path; all reaching paths are flipped to run
			// forward, without checking a reverse flag.
			LogicalLightSubPath lsp2 = ptp.getSubPath();
			lsp2.reverse();
		}
				
		return ptps;
	}
	
	public PathToPoint[] withinCostPoints(
		PointOnNet[] pn,
		PointOnNet[][] pn2,
		double costUpperBound,
		LODNetworkConstraint nc,
		boolean appendPaths)  
	throws LODNetworkException {
		Dijkstra dij = 
		new Dijkstra(ne, lccs, nccs, new DummyLinkLevelSelector(1));
		return dij.withinCostPoints(pn, pn2, costUpperBound, nc, 
				1, appendPaths);
	}
	
	public PathToPoint[] withinReachingCostPoints(
		PointOnNet[] pn,
		PointOnNet[][] pn2,
		double costUpperBound,
		LODNetworkConstraint nc,
		boolean appendPaths)  
	throws LODNetworkException {
		Dijkstra dij = 
			new Dijkstra(ne, lccs, nccs, new DummyLinkLevelSelector(1));
		PathToPoint[] ptps = 
			dij.withinCostPoints(pn, pn2, costUpperBound, nc, 
				2, appendPaths);

		if (ptps == null) {
			return null;
		}

		for (PathToPoint ptp: ptps) {
			LogicalLightSubPath lsp2 = ptp.getSubPath();
			lsp2.reverse();
		}

		return ptps;				
	}
	
	
	public FeaturePath[] nearestFeatures(Feature[] pn,
		int maxNumberOfNearestPoints,
		int[] elementTypes,
		LODNetworkConstraint nc,	FeatureFilter filter) 
		throws LODNetworkException {
		
		return nearestFeaturesInternal(pn, maxNumberOfNearestPoints, 
					elementTypes, nc, filter, 1);	
	}

	
	public FeaturePath[] nearestFeatures(PointOnNet[] pn,
			int maxNumberOfNearestPoints,
			int[] elementTypes,
			LODNetworkConstraint nc,	FeatureFilter filter) 
			throws LODNetworkException {
		return nearestFeaturesInternal(pn, maxNumberOfNearestPoints,
		 elementTypes, nc, filter, 1);
	}
	
	
	public FeaturePath[] nearestReachingFeatures(Feature[] pn,
			int maxNumberOfNearestPoints,
			int[] elementTypes,
			LODNetworkConstraint nc,	FeatureFilter filter) 
			throws LODNetworkException {
		return nearestFeaturesInternal(pn, maxNumberOfNearestPoints,
		 elementTypes, nc, filter, 2);
	}
	
	
	public FeaturePath[] nearestReachingFeatures(PointOnNet[] pn,
			int maxNumberOfNearestPoints,
			int[] elementTypes,
			LODNetworkConstraint nc,	FeatureFilter filter)
			throws LODNetworkException {
		return nearestFeaturesInternal(pn, maxNumberOfNearestPoints,
		 elementTypes, nc, filter, 2);
	}
	
	
	private FeaturePath[] nearestFeaturesInternal(Feature[] pn,
			int maxNumberOfNearestPoints,
			int[] elementTypes,
			LODNetworkConstraint nc,	FeatureFilter filter, int direction) 
			throws LODNetworkException {
		return nearestFeaturesInternal(featuresToPointsOnNet(pn), 
			maxNumberOfNearestPoints, 
					elementTypes, nc, filter, direction);	
	}
	
	
	private FeaturePath[] nearestFeaturesInternal(PointOnNet[] pn,
		int maxNumberOfNearestPoints,
		int[] elementTypes,
		LODNetworkConstraint nc,	FeatureFilter filter, int direction) 
		throws LODNetworkException {

		Dijkstra dij = new Dijkstra(ne, lccs, nccs, 
								new DummyLinkLevelSelector(1));
		return dij.nearestFeatures(pn, maxNumberOfNearestPoints, elementTypes,
					nc, filter, direction);		
	}

	
	public FeaturePath[] withinCostFeatures(Feature[] pn,
			double costLimit,
			int[] elementTypes,
			LODNetworkConstraint nc,	FeatureFilter filter) 
			throws LODNetworkException {
		return withinCostFeaturesInternal(pn, costLimit, elementTypes, 
													nc, filter, 1);	
	}

	
	public FeaturePath[] withinCostFeatures(PointOnNet[] pn,
			double costLimit,
			int[] elementTypes,
			LODNetworkConstraint nc,	FeatureFilter filter) 
			throws LODNetworkException {
		return withinCostFeaturesInternal(pn, costLimit, elementTypes, 
													nc, filter, 1);	
	}
	
	public FeaturePath[] withinReachingCostFeatures(Feature[] pn,
			double costLimit,
			int[] elementTypes,
			LODNetworkConstraint nc,	FeatureFilter filter) 
			throws LODNetworkException {
		return withinCostFeaturesInternal(pn, costLimit, elementTypes, 
													nc, filter, 2);	
	}
	
	public FeaturePath[] withinReachingCostFeatures(PointOnNet[] pn,
			double costLimit,
			int[] elementTypes,
			LODNetworkConstraint nc,	FeatureFilter filter) 
			throws LODNetworkException {
		return withinCostFeaturesInternal(pn, costLimit, elementTypes, 
													nc, filter, 2);	
	}
	
	
	private FeaturePath[] withinCostFeaturesInternal(Feature[] pn,
		double costLimit,
		int[] elementTypes,
		LODNetworkConstraint nc,	FeatureFilter filter, int direction) 
		throws LODNetworkException {
		return withinCostFeaturesInternal(featuresToPointsOnNet(pn), 
		costLimit, elementTypes, nc, filter, direction);	
	}

	
	private FeaturePath[] withinCostFeaturesInternal(PointOnNet[] pn,
			double costLimit,
			int[] elementTypes,
			LODNetworkConstraint nc,	FeatureFilter filter, int direction) 
			throws LODNetworkException {
				Dijkstra dij = new Dijkstra(ne, lccs, nccs, 
								new DummyLinkLevelSelector(1));
			return dij.withinCostFeatures(pn, costLimit, elementTypes, 
													nc, filter, direction);		
	}

	
	public JGeometry withinCostPolygon(Feature[] pn,
			double costLimit, LODNetworkConstraint nc, LODGoalNode gn) 
			throws LODNetworkException {
		
		// The Feature overloads pass true as the within flag, which is ignored by the polygon path
		// they reach.
		return withinCostPolygon(featuresToPointsOnNet(pn), 
			costLimit, true, nc, gn);	
	}
	
	public JGeometry withinReachingCostPolygon(Feature[] pn,
		double costLimit, LODNetworkConstraint nc, LODGoalNode gn) 
		throws LODNetworkException {
		return withinReachingCostPolygon(featuresToPointsOnNet(pn), costLimit,
		 true, nc, gn);	
	}
		
	public TspPathFeature tsp(Feature[][] inputs, 
		TSP.TourFlag tourFlag,
		LODNetworkConstraint nc, TSP tspPlanner) 
	throws LODNetworkException {
		return tsp(inputs, tourFlag, nc, null, tspPlanner);
	}
	

	public TspPathFeature tsp(Feature[][] inputs, 
	TSP.TourFlag tourFlag,
	LODNetworkConstraint nc, TspConstraint tspConstraint, TSP tspPlanner) 
		throws LODNetworkException {
		
		PointOnNet[][] source = new PointOnNet[inputs.length][];

		for (int i = 0; i < inputs.length; i ++) {
			source[i] = 
			featuresToPointsOnNet(inputs[i]);
		}

		TspPath tp = 
		tsp(source, tourFlag, nc, tspConstraint, tspPlanner);

		// Throws if the planner returns a null path.
		LogicalSubPath[] lsps = tp.getPaths();
		PathFeature[] pfs = new PathFeature[lsps.length];

		for (int i = 0; i < lsps.length; i++) {
			long id = getNetworkExplorer().getNetworkIO().getNextId();
			pfs[i] = BreadthFirstSearch.preparePathFeature(lsps[i], id);
		}

		// here generate FeatureTspPath

		return new TspPathFeature(pfs, tp.getTspOrder());
	}

	public boolean isReachable(Feature[] networkFeatureArray, 
			Feature[] networkTargetArray, int linkLevelValue, LODNetworkConstraint nc) throws LODNetworkException {
		PointOnNet[] pt1 = featuresToPointsOnNet(networkFeatureArray);
		PointOnNet[] pt2 = featuresToPointsOnNet(networkTargetArray);
		LinkLevelSelector _lls = new DummyLinkLevelSelector(linkLevelValue);
		BreadthFirstSearch bfs = new BreadthFirstSearch(ne, lccs, nccs, _lls);
		return bfs.isReachable(pt1, pt2, nc);
	}
	
	
	public Feature[] findReachableFeatures(int searchType, 
			PointOnNet[] startPoints, 
			int linkLevel,
			int[] elementTypes,
			LODNetworkConstraint nc,
			FeatureFilter filter) 
			throws LODNetworkException {
		
		Feature[] features = null;
		LinkLevelSelector _lls = new DummyLinkLevelSelector(linkLevel);
		
		switch (searchType){
			case DEPTH_FIRST_SEARCH:
			// Using a Stack structure...	            
			features = 
			(new DepthFirstSearch(ne, lccs, nccs, _lls)).
				findConnectedFeatures(startPoints, elementTypes, nc, filter, 1);   
			break;
			default: 
			// BFS
			features = 
			(new BreadthFirstSearch(ne, lccs, nccs, _lls)).
			findConnectedFeatures(startPoints, elementTypes, nc, filter, 1);
		}							
		return features;
	}
	
	
	public Feature[] findReachingFeatures(int searchType, 
	PointOnNet[] startPoints, int linkLevel,		
	int[] elementTypes,
	LODNetworkConstraint nc,
	FeatureFilter filter) 
		throws LODNetworkException {
		
		Feature[] features = null;
		LinkLevelSelector _lls = new DummyLinkLevelSelector(linkLevel);
		
		switch (searchType) {
			case DEPTH_FIRST_SEARCH:
			// Using a Stack structure...	            
			features =  
			(new DepthFirstSearch(ne, lccs, nccs, _lls)).
			findConnectedFeatures(startPoints, elementTypes, nc, filter, 2);
			break;
			default: 
			// BFS
			features = 
			(new BreadthFirstSearch(ne, lccs, nccs, _lls)).
			findConnectedFeatures(startPoints, elementTypes, nc, filter, 2);
		}
							
		return features;
	}
	
	
	public ClusterResult bisectClustering(PointOnNet[] pts, int k,
		int minSize, int type, int maxIteration, int matrixIterations)
	throws LODNetworkException {
	    return new SpatialBisectClustering(k, ne, minSize, type, maxIteration, matrixIterations).cluster(pts);
	}

	public ClusterResult kMeansClustering(PointOnNet[] pts, int k,
	int minSize, int type, int maxIteration, int matrixIterations,
	int refreshStep, int numRuns)
	throws LODNetworkException {
	    return new SpatialKMeansClustering(k, minSize, type, ne, maxIteration, 
	    	matrixIterations, refreshStep, numRuns).cluster(pts);
	}

	public TspPath[] vrpNoDepot(
			PointOnNet[][] inputs, 
			int vehicleNo,
			LODNetworkConstraint nc, 
			TspConstraint tc, VRP vrp) throws LODNetworkException {
		
		return vrp.vrp(inputs, TSP.TourFlag.OPEN, vehicleNo, 
				(PointOnNet[][])null, nc, tc);  
	}
	
	

	public TspPath[] vrpSingleDepot(
		PointOnNet[][] inputs, 
		int vehicleNo,
		PointOnNet[] depot,  
		LODNetworkConstraint nc, 	
		TspConstraint tc, VRP vrp) throws LODNetworkException {
		
		PointOnNet[][] ps = new PointOnNet[][]{depot};
		
		// A single depot array is wrapped as the only depot group; tours with a depot are closed,
		// tours without are open.
		return vrp.vrp(inputs, TSP.TourFlag.CLOSED, 
			vehicleNo, ps, nc, tc);
		
	}
	
	
	public TspPath[] vrpNoDepot(
		PointOnNet[][] inputs, 
		int vehicleNo,
		LODNetworkConstraint nc, 
		TspConstraint tc, 
		int minSize, 
		int type,
		int maxIteration,
		int matrixIterations)
	throws LODNetworkException {
		SpatialBisectClustering sbc = 
		new SpatialBisectClustering(vehicleNo, ne, minSize, type, maxIteration, matrixIterations);
		
		Dijkstra dij = new Dijkstra(ne, lccs, nccs, new DummyLinkLevelSelector(1));
    	DefaultPairwiseShortestPaths cm = new DefaultPairwiseShortestPaths(dij);
		DefaultPairwiseCostCalculator dcc = new DefaultPairwiseCostCalculator(cm);
		TSP tsp = new TspOp2(dcc, dij);
		return vrpNoDepot(inputs, vehicleNo, nc, tc, new VrpClusterAndRoute(sbc, tsp));
	}

	
	public TspPath[] vrpSingleDepot(
	PointOnNet[][] inputs, 
	int vehicleNo,
	PointOnNet[] depot,  
	LODNetworkConstraint nc, 	
	TspConstraint tc,
	int minSize, 
	int type,
	int maxIteration,
	int matrixIterations)
	throws LODNetworkException {
		SpatialBisectClustering sbc = 
		new SpatialBisectClustering(vehicleNo, ne, minSize, type, maxIteration, matrixIterations);
		
		Dijkstra dij = new Dijkstra(ne, lccs, nccs, new DummyLinkLevelSelector(1));
    	DefaultPairwiseShortestPaths cm = new DefaultPairwiseShortestPaths(dij);
		DefaultPairwiseCostCalculator dcc = new DefaultPairwiseCostCalculator(cm);
		TSP tsp = new TspOp2(dcc, dij);
		return vrpSingleDepot(inputs, vehicleNo, depot, nc, tc, new VrpClusterAndRoute(sbc, tsp));
	}
	
	
	/**
	 * Records where a partial trace out path stops on its last link, and which link end it
	 * approached, so the stopping point can be located.
	 */
	private static class SubPathEndLinkInfo {
		private long endLinkId;
		private long pathEndNodeId;
		private double percentage;
		
		private SubPathEndLinkInfo(long endLinkId, long pathEndNodeId, double percentage) {
			this.endLinkId = endLinkId;
			this.pathEndNodeId = pathEndNodeId;
			this.percentage = percentage;
			
		}
	}

}
