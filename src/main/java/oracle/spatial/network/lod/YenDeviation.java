/*
 * Computes up to k cheapest paths between two sets of network points. It first runs the configured
 * shortest-path algorithm once, then repeatedly deviates from the path accepted last: at each node
 * along it, a spur search runs from that node with earlier prefix nodes and already-used next
 * links blocked. Each prefix plus spur becomes a candidate in a heap ordered by the first cost.
 * Paths are popped from that heap until k are accepted, the heap empties or the filter rejects
 * one. A set of link-id sequences keeps candidates unique, and a map keyed by search parameters
 * reuses earlier spur results. When init falls back to defaults, setNetworkAnalyst must be called
 * before init.
 */
package oracle.spatial.network.lod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import oracle.spatial.network.lod.util.XMLUtility;
import oracle.spatial.util.Logger;

import org.w3c.dom.Element;

/**
 * This class computes k shortest paths using Yen's deviation algorithm.
 */
public class YenDeviation implements KShortestPaths, XMLConfigurable {
  /**
   * Used only to log a debug message when a spur search finds no path.
   */
  private static final Logger logger = Logger.getLogger(YenDeviation.class.getName());
  /**
   * Link and node calculator arrays are read in parallel by index, and index 0 is the cost that
   * orders candidates and prunes them. The loops size by this array, so the node array must be at
   * least as long.
   */
  private LinkCostCalculator[] linkCostCalculators;
  private NodeCostCalculator[] nodeCostCalculators;
  private NetworkExplorer networkExplorer;
  /**
   * The initial analysis info of this algorithm is replaced before every spur search.
   */
  private ShortestPath spAlgorithm;
  /**
   * Read only by init, which uses it for default calculators and the link level selector.
   */
  private NetworkAnalyst analyst;

  /**
   * Creates an empty instance of this class
   */
  public YenDeviation() {}
  
  /**
   * Creates an instance of YenDeviation.
   * @param networkExplorer The network explorer used to navigate on the network model
   * @param linkCostCalculators The link cost calculators to use
   * @param nodeCostCalculators The node cost calculators to use
   * @param spAlgorithm The algorithm to use to find shortest paths
   */
  public YenDeviation(NetworkExplorer networkExplorer,
                      LinkCostCalculator[] linkCostCalculators, NodeCostCalculator[] nodeCostCalculators,
                      ShortestPath spAlgorithm)
  {
    this.networkExplorer = networkExplorer;
    this.linkCostCalculators = linkCostCalculators;
    this.nodeCostCalculators = nodeCostCalculators;
    this.spAlgorithm = spAlgorithm;
  }
  
  /**
   * Sets the link level selector to use with the shortest path algorithm.
   * @param selector A link level selector
   */
  public void setLinkLevelSelector(LinkLevelSelector selector) {
    // Needs spAlgorithm to be set already, by the constructor or init.
    spAlgorithm.setLinkLevelSelector(selector);
  }
  
  /**
   * Get the user data categories that the algorithm depends on
   * @param constraint The constraint to take into account
   * @return An array of user data categories that the algorithm depends on
   */
  protected int[] getUserDataCategories(LODNetworkConstraint constraint) {
    // Only the constraint and the two calculator arrays feed the category list; the other slots
    // are passed as null.
    return AnalysisUtility.getUserDataCategories(constraint,
                                                 null,
                                                 linkCostCalculators,
                                                 nodeCostCalculators,
                                                 null,
                                                 null);
  }

  /**
   * Computes k shortest paths between <code>startPoints</code> and <code>endPoints</code>.
   * Stops at the first path which is not valid according to <code>filter</code>.
   * Return <code>null</code> in case there exists no path.
   *
   * @param startPoints start points of the path
   * @param endPoints end points of the path
   * @param k The number of shortest paths to return
   * @param constraint The constraint to take into account
   * @param filter Optional parameter representing path filter to use
   * @param mode The cost calculation mode
   * @return A LogicalSubPath array
   * @throws LODNetworkException
   */
  public LogicalSubPath[] kShortestPaths(PointOnNet[] startPoints, PointOnNet[] endPoints, 
                                         int k, LODNetworkConstraint constraint, PathFilter filter, int mode)
                                         throws LODNetworkException {
    // Clears any state the caller's constraint kept from an earlier run before it is reused by the
    // first search and by every spur search.
    if (constraint != null)
      constraint.reset();

    ArrayList result = new ArrayList();
    PriorityQueue candidates = new BinaryHeap();
    HashSet pathKeys = new HashSet();
    // Cache for the current call only. The first entry uses null avoid sets, so it never equals a
    // spur key, whose sets are always non-null.
    HashMap cache = new HashMap();
    LogicalSubPath current = null;

    int[] userDataCategories = getUserDataCategories(constraint);
    // Resolved once and reused as the end points of every spur search and as the start and end
    // points of the seeded analysis info.
    HeavyPointOnNet[] heavyStarts = networkExplorer.getHeavyPointsOnNet(startPoints, userDataCategories, null);
    HeavyPointOnNet[] heavyEnds = networkExplorer.getHeavyPointsOnNet(endPoints, userDataCategories, null);
    current = spAlgorithm.shortestPath(startPoints, endPoints, constraint, mode);
    cache.put(new ShortestPathParameters(startPoints, endPoints, null, null), current);

    if (current != null) {
      pathKeys.add(new PathKey(current.getReferencePath().getLinkIds()));
      result.add(current);

      // Each pass deviates only from the path accepted last. Candidates from earlier passes stay
      // in the heap, so the next pick is the cheapest among all of them. The result always holds
      // the first path, even when k is 0 or 1.
      while (result.size() < k) {
        addCandidatePathsByDeviatingFromCurrPath(current, pathKeys, candidates, 
                                                 heavyStarts, heavyEnds, cache, 
                                                 constraint, userDataCategories, mode);
        ComparablePath next = (ComparablePath) candidates.deleteMin();
        current = (next != null ? next.subPath : null);
        // A path the filter rejects is not added, and the search stops there instead of skipping
        // it.
        if ((current == null) || ((filter != null) && !filter.isValid(current)))
          break;

        result.add(current);
      }

      return (LogicalSubPath[]) result.toArray(new LogicalSubPath[0]);
    }
    else
      return null;
  }

  /**
   * Generates the spur candidates for one path. Deviation nodes are visited in order from the
   * start, so the prefix grows by one node each step while the set of avoided nodes only grows.
   */
  private void addCandidatePathsByDeviatingFromCurrPath(LogicalSubPath path,
                                                        HashSet<PathKey> pathKeys,
                                                        PriorityQueue candidates,
                                                        HeavyPointOnNet[] heavyStarts,
                                                        HeavyPointOnNet[] heavyEnds,
                                                        HashMap<ShortestPathParameters, LogicalSubPath> cache,
                                                        LODNetworkConstraint constraint,
                                                        int[] userDataCategories, int mode)
                                                        throws LODNetworkException {
    LogicalPath referencePath = path.getReferencePath();
    long[] linkIds = referencePath.getLinkIds();
    long[] nodeIds = referencePath.getNodeIds();
    ArrayList prefixNodes = new ArrayList();

    LODAnalysisInfo info = new LODAnalysisInfo(linkCostCalculators, nodeCostCalculators, mode);
    // Cost of the part of the first link that lies before the path's start point. For example, a
    // link cost of 10 with a start percentage of 0.3 gives 3, which is later subtracted from each
    // candidate.
    double[] startCosts = new double[linkCostCalculators.length];

    int startOffset = 0;
    double startPercentage = path.getStartPercentage();
    double endPercentage = path.getEndPercentage();

    // A path that starts partway along its first link cannot deviate at that link's first node, so
    // deviation begins one node later and that node is put in the prefix first.
    if (startPercentage > 0) {
      ++startOffset;
      double[] headCosts = new double[linkCostCalculators.length];
      AnalysisUtility.setAnalysisInfo(info, nodeIds[0], Long.MIN_VALUE, linkIds[0],
                                      headCosts, 0, mode, userDataCategories, networkExplorer);

      for (int index = 0; index < linkCostCalculators.length; index++)
        startCosts[index] += (linkCostCalculators[index].getLinkCost(info) * startPercentage);
    }

    // Deviation nodes range up to the second but last node of the path
    int lastIndex = referencePath.getNumberOfNodes() - 2;

    // If the path ends partway along its last link, the last deviation node is one node earlier
    if (1.0 - endPercentage > 0)
      lastIndex--;

    // The skipped leading nodes join the prefix so that prefix lengths count them.
    for (int j = 0; j < startOffset; j++)
      prefixNodes.add(new Long(nodeIds[j]));

    // nodesToAvoid is never cleared, so at each depth it holds every node before the current one.
    // linksToAvoid is rebuilt at each depth.
    HashSet nodesToAvoid = new HashSet();
    HashSet linksToAvoid = new HashSet();

    // For a path over nodes n0 to n4 that covers its last link in full, lastIndex is 3 and depths
    // 0 to 3 are tried. With an end percentage of 0.5, lastIndex is 2.
    for (int depth = startOffset; depth <= lastIndex; depth++) {
      long nodeId = nodeIds[depth];
      long linkId = linkIds[depth];
      long prevLinkId = Long.MIN_VALUE;

      if (depth > 0)
        prevLinkId = linkIds[depth - 1];

      prefixNodes.add(new Long(nodeId));
      // Number of path links before the deviation node. At depth 2 with startOffset 0, the prefix
      // is n0, n1, n2 and prefixLength is 2.
      int prefixLength = prefixNodes.size() - 1;
      double[] loopCosts = new double[linkCostCalculators.length];

      // The prefix cost is rebuilt from the path start at each depth by adding node and link costs
      // for links 0 to prefixLength-1.
      for (int j = 0; j < prefixLength; j++) {
        long prefixPrevLinkId = Long.MIN_VALUE;

        if (j > 0)
          prefixPrevLinkId = linkIds[j - 1];

        info.reset();
        AnalysisUtility.setAnalysisInfo(info, nodeIds[j], prefixPrevLinkId, linkIds[j], loopCosts,
                                        prefixLength, mode, userDataCategories, networkExplorer);

        for (int c = 0; c < loopCosts.length; c++) {
          double nodeCost = nodeCostCalculators[c].getNodeCost(info);
          double linkCost = linkCostCalculators[c].getLinkCost(info);
          loopCosts[c] += (nodeCost + linkCost);
        }
      }

      // Only nodes before the deviation node are blocked. The deviation node is the spur's start,
      // so it stays open.
      if (depth > 0)
        nodesToAvoid.add(nodeIds[depth - 1]);

      // Avoid the current path's next link and the next links of every known path
      // sharing the same prefix.
      linksToAvoid.clear();
      linksToAvoid.add(new Long(linkId));

      long[] prefixLinks = new long[prefixLength];
      System.arraycopy(linkIds, 0, prefixLinks, 0, prefixLength);

      // Any known path, whether accepted or queued, that shares this prefix has its next link
      // blocked. If keys [4,8,9] and [4,7] exist and the prefix is [4], links 8 and 7 are avoided,
      // so the spur cannot reproduce either path.
      for (PathKey key : pathKeys) {
        if (key.startsWith(prefixLinks) && (key.linkIds.length > prefixLinks.length))
          linksToAvoid.add(new Long(key.linkIds[prefixLinks.length]));
      }

      PointOnNet[] startPoint = { new PointOnNet(nodeId) };
      // The avoid sets are copied so that later changes to the working sets do not alter keys
      // already stored in the cache.
      ShortestPathParameters parameters = new ShortestPathParameters(startPoint, heavyEnds,
                                                                     new HashSet(nodesToAvoid),
                                                                     new HashSet(linksToAvoid));

      LogicalSubPath spPath = (LogicalSubPath) cache.get(parameters);
      if (spPath == null) {
        // The constraints wrap the live working sets. This works because the search runs before
        // those sets change at the next depth.
        LODNetworkConstraint nodeConstraint = new NodesToAvoidConstraint(nodesToAvoid);
        LODNetworkConstraint linkConstraint = new LinksToAvoidConstraint(linksToAvoid);
        LODNetworkConstraint combinedConstraint = null;
        LODNetworkConstraint[] constraints = null;

        if (constraint == null)
          constraints = new LODNetworkConstraint[] { nodeConstraint, linkConstraint };
        else
          constraints = new LODNetworkConstraint[] { constraint, nodeConstraint, linkConstraint };

        // The spur must satisfy the caller's constraint as well as both avoid rules.
        combinedConstraint = ConstraintOperator.and(constraints);

        // Seed the shortest path search with the state reached at the end of the prefix
        info = new LODAnalysisInfo(linkCostCalculators, nodeCostCalculators, mode);
        info.setCurrentDepth(depth);
        info.setCurrentCosts(loopCosts);
        int nodePartitionId = networkExplorer.getNodePartitionId(nodeId, 1);
        info.setCurrentLink(networkExplorer.getNetLink(prevLinkId, 1, nodePartitionId,
                                                       userDataCategories, null));
        info.setStartPoints(heavyStarts);
        info.setEndPoints(heavyEnds);
        // Must be set before the shortestPath call below so that the search picks up this seed.
        spAlgorithm.setInitialAnalysisInfo(info);

        spPath = spAlgorithm.shortestPath(startPoint, heavyEnds, combinedConstraint, mode);

        // Only successful searches are cached, so a failed search with the same parameters runs
        // again.
        if (spPath != null)
          cache.put(parameters, spPath);
      }

      if (spPath == null)
        logger.debug("No path found from " + startPoint[0] + " to " + heavyEnds[0]);
      else {
        LogicalPath refPath = null;
        if (spPath != null)
          refPath = spPath.getReferencePath();

        long[] spurLinkIds = refPath.getLinkIds();
        long[] spurNodeIds = refPath.getNodeIds();
  
        // The full path is the prefix links followed by the spur links. A prefix of 2 links and a
        // spur of 3 links gives 5 links and 6 node slots, filled by the first 2 path nodes and
        // then the spur's nodes.
        long[] fullLinkIds = new long[prefixLength + spurLinkIds.length];
        long[] fullNodeIds = new long[fullLinkIds.length + 1];
        System.arraycopy(linkIds, 0, fullLinkIds, 0, prefixLength);
        System.arraycopy(spurLinkIds, 0, fullLinkIds, prefixLength, spurLinkIds.length);
        System.arraycopy(nodeIds, 0, fullNodeIds, 0, prefixLength);
        System.arraycopy(spurNodeIds, 0, fullNodeIds, prefixLength, spurNodeIds.length);
  
        double[] totalCosts = new double[linkCostCalculators.length];
        double[] refCosts = refPath.getCosts();

        for (int j = 0; j < totalCosts.length; j++)
          totalCosts[j] = loopCosts[j] + refCosts[j];

        LogicalPath fullPath = new LogicalPathImpl(fullLinkIds, fullNodeIds, totalCosts,
                                                   null, mode == 2);
  
        double[] reducedCosts = new double[linkCostCalculators.length];
        double[] spurCosts = spPath.getCosts();

        for (int j = 0; j < reducedCosts.length; j++)
          reducedCosts[j] = totalCosts[j] - startCosts[j] - (refCosts[j] - spurCosts[j]);
  
        startPercentage = path.getStartPercentage();
        double spurEndPercentage = spPath.getEndPercentage();
        // The candidate keeps the current path's start percentage and takes the spur's end
        // percentage.
        LogicalSubPath candidatePath = new LogicalSubPathImpl(fullPath, 0, startPercentage,
                                                              fullPath.getNumberOfLinks() - 1,
                                                              spurEndPercentage, reducedCosts, null);
  
        // Candidates whose first cost is below the current path's first cost are dropped, and so
        // is a NaN cost. With a current cost of 25, a candidate of 24 is skipped and one of 25 is
        // kept.
        if (!(candidatePath.getCosts()[0] >= path.getCosts()[0]))
          continue;
  
        // Skip candidates already known
        PathKey key = new PathKey(fullLinkIds);
        // The key is recorded when queued, so the same link sequence found from another deviation
        // node is never queued twice.
        if (!pathKeys.contains(key)) {
          pathKeys.add(key);
          candidates.insert(new ComparablePath(candidatePath));
        }
      }
    }
  }

  /**
   * Reverses in place by swapping ends toward the middle, so [1,2,3] becomes [3,2,1]. Null arrays
   * and arrays of length 0 or 1 are left as they are.
   */
  private void reverseArray(long[] ids) {
    if (ids == null || ids.length < 2)
      return;
    
    int length = ids.length;
    int second;
    for (int i = 0; i < length / 2; i++) {
      long tmp = ids[i];
      second = length - 1 - i;
      ids[i] = ids[second];
      ids[second] = tmp;
    }    
  }
  
  /**
   * Joins ids with ':', so {5,7,9} gives "5:7:9". Null or empty input gives an empty string.
   */
  private String concatenateIds(long[] ids) {
    if (ids != null && ids.length > 0) {
      final StringBuffer buffer = new StringBuffer(String.valueOf(ids[0]));
      for (int i = 1; i < ids.length; i++) {
        buffer.append(':').append(ids[i]);
      }
      return buffer.toString();
    } else {
      return "";
    }
  }

  /**
   * Sets the NetworkAnalyst whose network explorer is used to navigate on the network graph
   * @param analyst A NetworkAnalyst instance
   */
  public void setNetworkAnalyst(NetworkAnalyst analyst) {
    this.analyst = analyst;
    // Replaces any explorer passed to the constructor.
    this.networkExplorer = analyst.getNetworkExplorer();
  }
  
  /**
   * Initialize the configurable through an XML element
   * @param xml An XML representation of the implementation
   */
  public void init(Element xml) {
    Element[] elements = XMLUtility.getChildElements(xml, "*", "linkCostCalculator");

    ArrayList list = new ArrayList();

    if (elements != null) 
      for (int i = 0; i < elements.length; i++) {
        // Elements that parse to null are skipped.
        LinkCostCalculator calc = (LinkCostCalculator) XMLUtility.parseJavaObject(elements[i]);

        if (calc != null) {
          XMLUtility.initializeXMLConfigurable(calc, elements[i]);
          list.add(calc);
        }
      }

    // With no calculators parsed, those of the analyst are used, so the analyst must already be
    // set.
    if (list.size() > 0)
      linkCostCalculators = (LinkCostCalculator[]) list.toArray(new LinkCostCalculator[0]);
    else
      linkCostCalculators = analyst.getLinkCostCalculators();

    elements = XMLUtility.getChildElements(xml, null, "nodeCostCalculator");
    list = new ArrayList();

    if (elements != null)
      for (int i = 0; i < elements.length; i++) {
        NodeCostCalculator calc = (NodeCostCalculator) XMLUtility.parseJavaObject(elements[i]);

        if (calc != null) {
          XMLUtility.initializeXMLConfigurable(calc, elements[i]);
          list.add(calc);
        }
      }

    if (list.size() > 0)
      nodeCostCalculators = (NodeCostCalculator[]) list.toArray(new NodeCostCalculator[0]);
    else
      nodeCostCalculators = analyst.getNodeCostCalculators();

    Element elem = XMLUtility.getFirstChildElement(xml, null, "shortestPathAlgorithm");

    if (elem != null) {
      // The parsed algorithm receives the analyst before its own XML settings are applied.
      spAlgorithm = (ShortestPath) XMLUtility.parseJavaObject(elem);
      spAlgorithm.setNetworkAnalyst(analyst);
      XMLUtility.initializeXMLConfigurable(spAlgorithm, elem);
    }
    else {
      LinkLevelSelector selector = analyst.getLinkLevelSelector();
      if (selector == null)
        selector = new DummyLinkLevelSelector(1);
      // The default Dijkstra uses the calculators chosen above, so the calculators must be
      // resolved before this step.
      spAlgorithm = new Dijkstra(networkExplorer, linkCostCalculators, nodeCostCalculators, selector);
    }
  }

  public String getXMLSchema() {
    return null;
  }

  /**
   * Heap element that orders sub-paths by first cost ascending, with equal costs comparing as 0.
   */
  private class ComparablePath implements Comparable<ComparablePath>{
    private LogicalSubPath subPath;

    private ComparablePath(LogicalSubPath subPath) {
      this.subPath = subPath;
    }

    public int compareTo(ComparablePath other) {
      double thatCost = subPath.getCosts()[0];
      double otherCost = other.subPath.getCosts()[0];

      if (thatCost < otherCost)
        return -1;
      else if (thatCost > otherCost)
        return 1;
      else
        return 0;
    }
  }

  /**
   * Rejects any step whose next node is in the set, and any step with no next node. When built
   * from a set, it keeps that set by reference.
   */
  private class NodesToAvoidConstraint implements LODNetworkConstraint {
    private HashSet<Long> nodesToAvoid = new HashSet<Long>();

    private NodesToAvoidConstraint(long[] nodeIds) {
      for (int i = 0; i < nodeIds.length; i++)
        nodesToAvoid.add(nodeIds[i]);
    }
    
    private NodesToAvoidConstraint(HashSet<Long> nodesToAvoid) {
      this.nodesToAvoid = nodesToAvoid;
    }
    
    public boolean isSatisfied(LODAnalysisInfo info) {
      LogicalNode nextNode = info.getNextNode();
      if (nextNode == null)
        return false;
      return !nodesToAvoid.contains(new Long(nextNode.getId()));
    }

    public int getNumberOfUserObjects() {
      return 0;
    }

    public boolean isCurrentNodePartiallyExpanded(LODAnalysisInfo info) {
      return false;
    }

    public boolean isNextNodePartiallyExpanded(LODAnalysisInfo info) {
      return false;
    }

    public int[] getUserDataCategories() {
      return null;
    }
    public void reset() {}

    public void setNetworkAnalyst(NetworkAnalyst analyst) {}
  }

  /**
   * Rejects any step whose next link is in the set, and any step with no next link. When built
   * from a set, it keeps that set by reference.
   */
  private class LinksToAvoidConstraint implements LODNetworkConstraint {
    private HashSet<Long> linksToAvoid = new HashSet<Long>();

    private LinksToAvoidConstraint(long[] linkIds) {
      for (int i = 0; i < linkIds.length; i++)
        linksToAvoid.add(linkIds[i]);
    }
    
    private LinksToAvoidConstraint(HashSet<Long> linksToAvoid) {
      this.linksToAvoid = linksToAvoid;
    }

    public boolean isSatisfied(LODAnalysisInfo info) {
      LogicalLink nextLink = info.getNextLink();
      if (nextLink == null)
        return false;
      return !linksToAvoid.contains(new Long(nextLink.getId()));     
    }

    public int getNumberOfUserObjects() {
      return 0;
    }

    public boolean isCurrentNodePartiallyExpanded(LODAnalysisInfo info) {
      return false;
    }
    
    public boolean isNextNodePartiallyExpanded(LODAnalysisInfo info) {
      return false;
    }

    public int[] getUserDataCategories() {
      return null;
    }
    public void reset() {}

    public void setNetworkAnalyst(NetworkAnalyst analyst) {}
  }

  /**
   * Cache key for one shortest-path search.
   */
  private static class ShortestPathParameters {
    PointOnNet[] startPoints;
    PointOnNet[] endPoints;
    HashSet<Long> nodeIdsToAvoid;
    HashSet<Long> linkIdsToAvoid;

    ShortestPathParameters(PointOnNet[] startPoints, PointOnNet[] endPoints,
                           HashSet<Long> nodeIdsToAvoid, HashSet<Long> linkIdsToAvoid) {
      this.startPoints = startPoints;
      this.endPoints = endPoints;
      this.nodeIdsToAvoid = nodeIdsToAvoid;
      this.linkIdsToAvoid = linkIdsToAvoid;
    }

    /**
     * Start and end points count as equal when any point of one array equals any point of the
     * other. The avoid sets are compared by content, and null equals only null.
     */
    public boolean equals(Object obj) {
      if (obj == null || !(obj instanceof ShortestPathParameters))
        return false;

      ShortestPathParameters otherKey = (ShortestPathParameters) obj;

      if (!areTherMatchingPoints(startPoints, otherKey.startPoints))
        return false;
      if (!areTherMatchingPoints(endPoints, otherKey.endPoints))
        return false;
      if (!equals(nodeIdsToAvoid, otherKey.nodeIdsToAvoid))
        return false;
      if (!equals(linkIdsToAvoid, otherKey.linkIdsToAvoid))
        return false;

      return true;
    }

    /**
     * Returns true at the first equal pair found. Null entries in the first array are skipped, and
     * an empty array yields false.
     */
    private static boolean areTherMatchingPoints(PointOnNet[] topPoints, PointOnNet[] bottomPoints) {
      for (int i = 0; i < topPoints.length; i++) {
        for (int j = 0; j < bottomPoints.length; j++) {
          if (topPoints[i] != null && topPoints[i].equals(bottomPoints[j]))
            return true;          
        }
      }
      
      return false;
    }

    /**
     * Two sets of the same size are equal when every element of the first is in the second.
     */
    private boolean equals(HashSet<Long> set1, HashSet<Long> set2) {
      if (((set1 == null) && (set2 != null)) || ((set1 != null) && (set2 == null)))
        return false;
      else if ((set1 != null) && (set2 != null)) {
        if (set1.size() != set2.size())
          return false;

        for (Object id : set1) {
          if (!set2.contains(id))
            return false;
        }
      }

      return true;
    }

    public int hashCode() {
      // The hash uses only the first start point, the first end point and the first link id
      // returned by the iterator.
      long code = startPoints[0].hashCode() + endPoints[0].hashCode();

      if (linkIdsToAvoid != null && linkIdsToAvoid.size() > 0)
        code += (linkIdsToAvoid.iterator().next()).longValue();

      return (int) (code % Integer.MAX_VALUE);
    }

    public int getNumberOfUserObjects() {
      return 0;
    }
  }
  
  private class PathKey {
    private long[] linkIds = null;

    private PathKey(long[] linkIds) {
      this.linkIds = linkIds;
    }

    /**
     * A null or empty prefix matches every key. Key [4,8,9] starts with [4,8] but not with [4,9].
     */
    private boolean startsWith(long[] possibleStart) {
      if (possibleStart == null || possibleStart.length == 0)
        return true;
      if (possibleStart.length > this.linkIds.length)
        return false;

      for (int i = 0; i < possibleStart.length; i++)
        if (possibleStart[i] != this.linkIds[i])
          return false;

      return true;
    }

    /**
     * Two keys are equal when they hold the same link ids in the same order.
     */
    public boolean equals(Object obj) {
      PathKey thePathKey = (PathKey) obj;

      if ((((linkIds == null) && (thePathKey.linkIds != null)) && (thePathKey.linkIds.length > 0)) ||
          (((thePathKey.linkIds == null) && (this.linkIds != null)) && (this.linkIds.length > 0)) ||
          (this.linkIds.length != thePathKey.linkIds.length))
        return false;

      for (int linkCtr = 0; linkCtr < linkIds.length; linkCtr++) {
        if (linkIds[linkCtr] != thePathKey.linkIds[linkCtr])
          return false;
      }

      return true;
    }

    /**
     * Adds each link id modulo the constant. The sum does not depend on order, so [5,7] and [7,5]
     * share the hash 12 but are not equal.
     */
    public int hashCode() {
      if (linkIds == null)
        return 0;
      
      int returnValue = 0;
      final int bucketSize = 214748;

      int nrOfLinks = linkIds.length;
      for (int linkCtr = 0; linkCtr < nrOfLinks; linkCtr++) {
        returnValue += linkIds[linkCtr] % bucketSize;
      }

      return returnValue;
    }
  }
}
