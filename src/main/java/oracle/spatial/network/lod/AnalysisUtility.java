/*
 * Static helpers for network analysis. They flatten path node and link ids into primitive arrays
 * and build per-level NetworkUpdate maps for points lying on links. They also convert paths and
 * sub-paths between full and light forms, merge user data category arrays, and fill an
 * LODAnalysisInfo for the start or end of a path. createNetworkUpdates delegates to
 * createNetworkUpdate, which hands each non-null point to updateNetworkUpdate. The start and end
 * point setters pick ids out of the path arrays and pass them to setAnalysisInfo, which reloads
 * partially loaded links through getFullyLoadedLink.
 */
package oracle.spatial.network.lod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import oracle.spatial.util.Logger;

/**
 * A class with additional analysis utilities, private to the analysis package
 */
class AnalysisUtility
{

    private static final Logger logger = Logger.getLogger(AnalysisUtility.class.getName());

    /**
     * Sentinel for "no link".
     */
    final static long INVALID_LINK_ID = Long.MIN_VALUE;
    final static int INVALID_LINK_LEVEL = -1;
    final static int DUMMY_LINK_LEVEL = -2;

    /**
     * The class holds only static members, so the private constructor blocks instances.
     */
    private AnalysisUtility()
    {
    }

    /**
     * Copies the boxed values in list order into an array of the same size; a null element throws
     * NullPointerException when it is unboxed.
     */
    protected static long[] arrayListToArray(ArrayList<Long> list){
    	long array[] = new long[list.size()];
    	int i = 0;
    	for(Long l : list){
    		array[i++] = l.longValue();
    	}
    	return array;
    }
    
    /**
     * Concatenates the link ids of every path in array order and keeps duplicates, so paths with
     * links [1,2] and [2,3] give [1,2,2,3].
     */
    protected static long[] getPathLinkIds(LogicalPath[] paths) throws LODNetworkException
    {
    	ArrayList<Long> result = new ArrayList<Long>();
    	for (int i = 0; i < paths.length; i++)
    	{
    		long linkIds[] = paths[i].getLinkIds();
    		for (int j = 0; j < linkIds.length; j ++)
    		{
    			result.add(linkIds[j]);
    		}
    	}

    	return arrayListToArray(result);
    }

    /**
     * Concatenates node ids the same way, so a node shared by consecutive paths appears twice:
     * node lists [a,b] and [b,c] give [a,b,b,c].
     */
    protected static long[] getPathNodeIds(LogicalPath[] paths) throws LODNetworkException
    {
    	ArrayList<Long> result = new ArrayList<Long>();
    	for (int i = 0; i < paths.length; i++)
    	{
    		long nodeIds[] = paths[i].getNodeIds();
    		for (int j = 0; j < nodeIds.length; j ++)
    		{
    			result.add(nodeIds[j]);
    		}
    	}

    	return arrayListToArray(result);
    }

    
    /**
     * Builds one update per link level, from 1 up to the higher of the two original links' levels,
     * with a null point counting as level 1. A point is included at a level only if its link's
     * level is at least that level. With p1 on level 3 and p2 on level 1, level 1 gets both points
     * and levels 2 and 3 get p1 alone. Returns null only when both points are null.
     */
    protected static Map<Integer, NetworkUpdate> createNetworkUpdates(PointOnLink p1, PointOnLink p2)
    {
    	if (p1 == null && p2 == null)
    	{
    		return null;
    	}
    	
    	Map<Integer, NetworkUpdate> result = new HashMap<Integer, NetworkUpdate>();

    	int p1Level = p1 == null ? 1 : p1.originalLink.getLevel();
    	int p2Level = p2 == null ? 1 : p2.originalLink.getLevel();
    	int max = p1Level > p2Level ? p1Level : p2Level;
    	
    	// The loop runs up to and including max, so the highest level gets an entry. For example,
    	// with levels 3 and 1 the map holds keys 1, 2 and 3.
    	for (int level = 1; level <= max; level ++)
    	{
    		NetworkUpdate update = null;

    		// A null point passes this test through its default level of 1; createNetworkUpdate
    		// skips null points, so this does no harm.
    		if (level <= p1Level && level <= p2Level)
    		{
    			update = createNetworkUpdate(p1, p2);
    		}
    		else if (level <= p1Level)
    		{
    			update = createNetworkUpdate(p1, null);
    		}
    		else if (level <= p2Level)
    		{
    			update = createNetworkUpdate(null, p2);
    		}

    		result.put(level, update);
    	}
    	
    	return result;
    }
    
    /**
     * Puts both points' changes into one NetworkUpdate, p1 first and then p2; returns null only
     * when both are null.
     */
    protected static NetworkUpdate createNetworkUpdate(PointOnLink p1, PointOnLink p2)
    {
    	if (p1 == null && p2 == null)
    	{
    		return null;
    	}
    	
		NetworkUpdate update = new NetworkUpdate();

		if (p1 != null)
		{
			updateNetworkUpdate(update, p1);
		}
		if (p2 != null)
		{
			updateNetworkUpdate(update, p2);
		}

		return update;
    }
    
    /**
     * In the point's own partition, records the temporary node, both temporary links and the
     * deletion of the original link by id.
     */
    static void updateNetworkUpdate(NetworkUpdate update, PointOnLink p)
    {
			int partitionId = p.partitionId;
    		update.updateNode(p.tmpNode, partitionId, partitionId);
			update.updateLink(p.tmpStartLink, partitionId);
			update.updateLink(p.tmpEndLink, partitionId);
			update.deleteLink(p.originalLink.getId(), partitionId);

			int adjacentPartitionId = p.adjacentPartitionId;
			// When the adjacent partition equals the point's own, this block is skipped so nothing
			// is recorded twice. Otherwise the adjacent partition gets the node, with the own
			// partition as the third argument, but only the end link, plus the same deletion.
			if (adjacentPartitionId != partitionId)
			{
	    		update.updateNode(p.tmpNode, adjacentPartitionId, partitionId);
				update.updateLink(p.tmpEndLink, adjacentPartitionId);
				update.deleteLink(p.originalLink.getId(), adjacentPartitionId);
			}
    }


    /**
     * Wraps a whole path as a sub-path running from link index 0 at 0.0 to the last link index at
     * 1.0, reusing the path's costs and user data; a four-link path gives indices 0 to 3.
     */
    protected static LogicalSubPath pathToSubPath(LogicalPath path)
    {
    	if (path == null)
    	{
    		return null;
    	}
    	return new LogicalSubPathImpl(path, 0, 0.0, path.getNumberOfLinks() - 1, 1.0, path.getCosts(), path.getCategorizedUserData());
    }

    /**
     * Keeps positions, so a null element becomes a null sub-path through pathToSubPath.
     */
    protected static LogicalSubPath[] pathsToSubPaths(LogicalPath[] paths)
    {
    	LogicalSubPath[] result = new LogicalSubPath[paths.length];
    	for (int i = 0; i < paths.length; i++)
    	{
    		result[i] = pathToSubPath(paths[i]);
    	}
    	return result;
    }
    
    /**
     * A plain cast of each element: an element whose runtime class is not a LogicalSubPath throws
     * ClassCastException, and null elements stay null.
     */
    public static LogicalSubPath[]lightSubPathsToSubPaths(LogicalLightSubPath[] lightSubPaths)
    {
    	if (lightSubPaths == null)
    	{
    		return null;
    	}
    	
    	LogicalSubPath[] paths = new LogicalSubPath[lightSubPaths.length];
    	for (int i = 0; i < paths.length; i++)
    	{
    		paths[i] = (LogicalSubPath) lightSubPaths[i];
    	}
    	 
    	 return paths;
    }

    /**
     * Builds a light path from the reference path's end nodes, first and last link ids, counts,
     * costs, user data and reverse flag. It then wraps that path with the sub-path's own link
     * indices, percentages, costs and user data, so the sub-path's range survives the conversion.
     */
    public static LogicalLightSubPath subPathToLightSubPath(LogicalSubPath subPath)
    {

    	LogicalPath path = subPath.getReferencePath();
    	
    	LogicalLightPathImpl lightPath = new LogicalLightPathImpl(
				path.getStartNodeId(), path.getEndNodeId(),
				path.getFirstLinkId(), path.getLastLinkId(), 
				path.getNumberOfNodes(), path.getNumberOfLinks(),
				path.getCosts(), path.getCategorizedUserData(),
				path.isReverse());
    	
    	  return new LogicalLightSubPathImpl(lightPath, subPath.getStartLinkIndex(), 
    			  subPath.getStartPercentage(), subPath.getEndLinkIndex(), 
    			  subPath.getEndPercentage(), subPath.getCosts(), subPath.getCategorizedUserData());
    }
    
    // Adds members of the member array to the set
    private static void addNewMembers(HashSet<Integer> set, int[] members)
    {
    	// A null array adds nothing, and values already in the set are absorbed.
    	if (members != null)
    	{
    		for (int i = 0; i < members.length; i++)
    		{
    			set.add(members[i]);
    		}
    	}
    }
    
    // Create a unique array of user data categories requested
    // by other input objects
    protected static int[] getUserDataCategories(LODNetworkConstraint constraint, LODGoalNode goalNode, LinkCostCalculator[] linkCostCalculators, NodeCostCalculator[] nodeCostCalculators, LinkLevelSelector linkLevelSelector, FeatureFilter featureFilter)
    {
    	HashSet<Integer> set = new HashSet<Integer>();
    	
    	if (constraint != null)
    	{
    		addNewMembers(set, constraint.getUserDataCategories());
    	}
    	if (goalNode != null)
    	{
    		addNewMembers(set, goalNode.getUserDataCategories());
    	}
    	if (linkLevelSelector != null)
    	{
    		addNewMembers(set, linkLevelSelector.getUserDataCategories());
    	}
    	if (linkCostCalculators != null)
    	{
    		for (int i = 0 ; i < linkCostCalculators.length; i++)
    		{
        		addNewMembers(set, linkCostCalculators[i].getUserDataCategories());
    		}
    	}
    	if (nodeCostCalculators != null)
    	{
    		for (int i = 0 ; i < nodeCostCalculators.length; i++)
    		{
        		addNewMembers(set, nodeCostCalculators[i].getUserDataCategories());
    		}
    	}
    	if (featureFilter != null)
    	{
        	addNewMembers(set, featureFilter.getUserDataCategories());
    	}
    	
    	int[] result = null;

    	int size = set.size();
    	if (size > 0)
    	{
    	    result = new int[size];
    	
    	    Iterator<Integer> it = set.iterator();
    	    int i = 0;
    	
    	    while (it.hasNext())
    	    {
    	    	result[i++] = it.next().intValue();
    	    }
    	}
    	return result;
    }

    
    /**
     * Union without duplicates in HashSet order; unlike getUserDataCategories it returns an empty
     * array, not null, when both inputs are null or empty.
     */
    protected static int[] mergeIntArray(int[] userDataCategories1, int[] userDataCategories2)
    {
    	
    	HashSet<Integer> set = new HashSet<Integer> ();

    	if (userDataCategories1 != null && userDataCategories1.length != 0)
    	{
    		addNewMembers(set, userDataCategories1);
    	}
    	if (userDataCategories2 != null && userDataCategories2.length != 0)
    	{
    		addNewMembers(set, userDataCategories2);
    	}
    	int[] result = new int [set.size()];
    	Iterator<Integer> it = set.iterator();
    	int i = 0;
    	while (it.hasNext())
    	{
    		result[i++] = it.next().intValue();
    	}
    	return result;

    }


    /**
     * The merge step of a merge sort: it expects both inputs ascending and keeps duplicates. When
     * either input is null or empty the other is returned as the same object, possibly null. Trace
     * [1,3,5] with [2,3]: take 1, then 2, then 3 from the first array, then 3 from the second,
     * which ends it, then append 5, giving [1,2,3,3,5].
     */
    protected static int[] mergeAscendingIntArray(int[] userDataCategories1, int[] userDataCategories2)
    {
    	if (userDataCategories1 == null || userDataCategories1.length == 0)
    	{
    		return userDataCategories2;
    	}
    	
    	if (userDataCategories2 == null || userDataCategories2.length == 0)
    	{
    		return userDataCategories1;
    	}

    	
    	ArrayList<Integer> list = new ArrayList<Integer> ();

    	int i = 0;
    	int j = 0;
    	
    	for (i = 0, j=0; i < userDataCategories1.length && j < userDataCategories2.length;)
    	{
    		int transportDomain1 = userDataCategories1[i];
    		int transportDomain2 = userDataCategories2[j];
    		int transportDomain = 0;
    		// On a tie the first array's value goes first.
    		if (transportDomain1 <= transportDomain2)
    		{
    			transportDomain = transportDomain1;
    			i++;
    		}
    		else
    		{
    			transportDomain = transportDomain2;
    			j++;
    		}

    		list.add(transportDomain);
    	}

    	// Append what is left of the longer array
    	while (i < userDataCategories1.length)
    	{
    		list.add(userDataCategories1[i++]);
    	}
    	while (j < userDataCategories2.length)
    	{
    		list.add(userDataCategories2[j++]);
    	}

    	int[] result = new int[list.size()];
    	
    	for (i = 0; i < result.length; i++)
    	{
    		result[i] = list.get(i).intValue();
    	}
    	
    	return result;

    }
    
    /**
     * At the start of a path there is no link before the first node, so the current link is
     * INVALID_LINK_ID and the next link is the first link. Both arrays must be non-empty.
     */
    protected static void setAnalysisInfoForStartPoint(LODAnalysisInfo analysisInfo, long[] nodePath, long[] linkPath, double[] costs, int depth, int navigationDirection, int[] userDataCategories, NetworkExplorer ne) throws LODNetworkException
    {
    	long currentNodeId = nodePath[0];
    	long nextLinkId = linkPath[0];
    	setAnalysisInfo(analysisInfo, currentNodeId, INVALID_LINK_ID, nextLinkId, costs, depth, navigationDirection, userDataCategories, ne);
    }
    
    /**
     * With nodes [a,b,c] and links [x,y], the current node is b, the current link is x and the
     * next link is y. With a single link the current link stays INVALID_LINK_ID. nodePath needs at
     * least two entries.
     */
    protected static void setAnalysisInfoForEndPoint(LODAnalysisInfo analysisInfo, long[] nodePath, long[] linkPath, double[] costs, int depth, int navigationDirection, int[] userDataCategories, NetworkExplorer ne) throws LODNetworkException
    {
    	long currentNodeId = nodePath[nodePath.length - 2];
    	long currentLinkId = INVALID_LINK_ID;

    	if (linkPath.length > 1)
    	{
    		currentLinkId = linkPath[linkPath.length - 2];
    	}
    	
    	long nextLinkId = linkPath[linkPath.length - 1];
    	
    	setAnalysisInfo(analysisInfo, currentNodeId, currentLinkId, nextLinkId, costs, depth, navigationDirection, userDataCategories, ne);	
    }

    /**
     * Reloads the link by id in its own partition through the explorer, with the level argument 1
     * and the given categories. A null result throws LODNetworkException naming the link and the
     * partition.
     */
    protected static LogicalNetLink getFullyLoadedLink(LogicalNetLink nextLink, int[] userDataCategories, int[] userDomains, NetworkExplorer ne) throws LODNetworkException
    {
			long nextLinkId = nextLink.getId();
			int nextLinkPartitionId = nextLink.getPartitionId();
			LogicalNetLink result = ne.getNetLink(nextLinkId, 1, nextLinkPartitionId, userDataCategories, userDomains);
			if (result == null)
			{
				throw new LODNetworkException("Link " + nextLinkId + " does not exist in partition " + nextLinkPartitionId);
			}
			return result;
    }

    
    /**
     * Direction 1 takes the current link from the node's in-links and the next link from its
     * out-links, and direction 2 swaps them. Any other value searches incident links for both.
     * Each search stops at the first id match. Partially loaded links are then reloaded before
     * everything is written into analysisInfo.
     */
    protected static void setAnalysisInfo(LODAnalysisInfo analysisInfo, long currentNodeId, long currentLinkId, long nextLinkId, double[] costs, int depth, int navigationDirection, int[] userDataCategories, NetworkExplorer ne) throws LODNetworkException
    {
    	LogicalNetNode currentNode = ne.getNetNode(currentNodeId, 1, userDataCategories, null);
    	LogicalNetNode nextNode = null;

    	LogicalNetLink currentLink = null;

		LogicalNetLink[] candidateNextLinks = null;

    	LogicalNetLink nextLink = null;

    	if (currentLinkId != INVALID_LINK_ID)
    	{
    		LogicalNetLink[] candidateCurrentLinks = null;
    		if (navigationDirection == 1)	// forward
    		{
    			candidateCurrentLinks = currentNode.getInLinks(false);
    		}
    		else if (navigationDirection == 2)	// backward
    		{
    			candidateCurrentLinks = currentNode.getOutLinks(false);
    		}
    		else
    		{
       			candidateCurrentLinks = currentNode.getIncidentLinks(false);
    		}
    		for (int i = 0; i < candidateCurrentLinks.length; i ++)
    		{
    			currentLink = candidateCurrentLinks[i];
    			if (currentLink.getId() == currentLinkId)
    			{
    				break;
    			}
    		}
    	}

    	if (navigationDirection == 1)	// forward
    	{
			candidateNextLinks = currentNode.getOutLinks(false);
    	}
    	else if (navigationDirection == 2)	// backward
    	{
			candidateNextLinks = currentNode.getInLinks(false);
    	}
    	else
    	{
    		candidateNextLinks = currentNode.getIncidentLinks(false);
    	}

    	for (int i = 0; i < candidateNextLinks.length; i ++)
    	{
			nextLink = candidateNextLinks[i];
			nextNode = nextLink.getEndNode();

    		if (nextLink.getId() == nextLinkId)
    		{
            	nextNode = nextLink.getStartNode();
            	// Picks whichever end of the matched link is not the current node. A forward
            	// out-link current→m yields m, and a backward in-link n→current yields n.
            	if (nextNode.getId() == currentNodeId)
            	{
            		nextNode = nextLink.getEndNode();
            	}
    			break;
    		}
    	}
    	
    	// Partially loaded links are replaced with fully loaded copies before analysisInfo
    	// receives them.
    	if (currentLink != null && currentLink.isPartiallyLoaded())
    	{
	    	currentLink = getFullyLoadedLink(currentLink, userDataCategories, null, ne);
    	}
    	if (nextLink != null && nextLink.isPartiallyLoaded())
    	{
	    	nextLink = getFullyLoadedLink(nextLink, userDataCategories, null, ne);
    	}
    	analysisInfo.setCurrentNode(currentNode);
    	analysisInfo.setNextNode(nextNode);
    	analysisInfo.setCurrentLink(currentLink);
    	analysisInfo.setNextLink(nextLink);
    	analysisInfo.setCurrentCosts(costs);
    	analysisInfo.setCurrentDepth(depth);
    }

	/**
	 * Pairs a node id with a connected component id in package-visible fields.
	 */
	protected static class NodeComponent
    {
    	long nodeId;
    	int componentId;

    	NodeComponent(long nodeId, int connectedComponentId)
    	{
    		this.nodeId = nodeId;
    		this.componentId = connectedComponentId;
    	}
    }

    /**
     * A VisitedNode that also keeps the costs to reach this node, returned by getCosts, and the
     * costs at the previous node. Both arrays are stored by reference. All other fields go through
     * VisitedNode.init.
     */
    protected static class DefaultVisitedNode extends VisitedNode
	{
    	private double[] costsToNode;
    	private double[] costsAtPrevNode;
    	
		DefaultVisitedNode(long nodeId, double[] costsToNode, double[] costsAtPrevNode, long fromLinkId, VisitedNode fromNode, int depth, int linkLevel, int partitionId, Object userObject)
		{
			super.init(nodeId, fromLinkId, fromNode, depth, linkLevel, partitionId, userObject);
			this.costsToNode = costsToNode;
    		this.costsAtPrevNode = costsAtPrevNode;
		}

		public double[] getCosts()
		{
			return costsToNode;
		}
		
		public double[] getCostsAtPrevNode()
		{
			return costsAtPrevNode;
		}
		
	}

    /**
     * A location on an original link, with the temporary node and the two temporary links that
     * updateNetworkUpdate records, the point's partition and the adjacent partition.
     */
    static class PointOnLink
    {
        LogicalLink originalLink;
        double location;
        LogicalNode tmpNode;
        LogicalLink tmpStartLink;
        LogicalLink tmpEndLink;
        int partitionId;
        int adjacentPartitionId;
        
        PointOnLink(LogicalLink originalLink, double location, LogicalNode tmpNode, LogicalLink tmpStartLink, LogicalLink tmpEndLink, int partitionId, int adjacentPartitionId)
        {
            this.originalLink = originalLink;
            this.location = location;
            this.tmpNode = tmpNode;
            this.tmpStartLink = tmpStartLink;
            this.tmpEndLink = tmpEndLink;
            this.partitionId = partitionId;
            this.adjacentPartitionId = adjacentPartitionId;
        }

    }

}
