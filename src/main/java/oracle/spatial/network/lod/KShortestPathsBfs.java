/*
 * Finds up to numPaths cheapest sub-paths between sets of start and end points by expanding nodes
 * from the queue inherited from BreadthFirstSearch. Start and end points matched on the same link
 * become single-link paths first. Then each round takes the next node, turns an end point matched
 * there into a sub-path, keeps it if the filter accepts it, and expands the node under a cost
 * threshold. Kept paths sit in a bounded heap whose top is the costliest. The loop ends when no
 * node remains or the timeout has passed, and the paths are then returned cheapest first.
 */
package oracle.spatial.network.lod;

import java.util.List;

import oracle.spatial.util.Logger;

public class KShortestPathsBfs extends BreadthFirstSearch implements KShortestPaths
{
  private static final Logger logger = Logger.getLogger(BreadthFirstSearch.class.getName());

  /**
   * Until numPaths paths are kept, expansion is bounded by the cheapest cost times this factor;
   * for example, 5 × 2 = 10.
   */
  private double maxToMinBound = 2;
  /**
   * Milliseconds allowed for the search loop; the default means no limit in practice.
   */
  private long timeout = Long.MAX_VALUE;
 
  public KShortestPathsBfs()
  {
  }

  public KShortestPathsBfs(NetworkExplorer ne, LinkCostCalculator[] lccs, NodeCostCalculator[] nccs,
    LinkLevelSelector lls, PriorityQueue queue, double maxToMinBound, long timeout)
  {
    super(ne, lccs, nccs, lls, queue);
    this.maxToMinBound = maxToMinBound;
    this.timeout = timeout;
  }

  public KShortestPathsBfs(NetworkExplorer ne, LinkCostCalculator[] lccs, NodeCostCalculator[] nccs,
    LinkLevelSelector lls, double maxToMinBound, long timeout)
  {
    super(ne, lccs, nccs, lls, new FIFOQueue());
    this.maxToMinBound = maxToMinBound;
    this.timeout = timeout;
  }
 
  @Override
  public KShortestPathsBfs clone()
  {
    // The copy always gets a fresh FIFOQueue, whatever queue this instance was built with.
    return new KShortestPathsBfs(ne, lccs, nccs, lls, maxToMinBound, timeout);
  }

  @Override
  public LogicalSubPath[] kShortestPaths(PointOnNet[] startPoints, PointOnNet[] endPoints, int numPaths, 
      LODNetworkConstraint constraint, PathFilter filter, int direction) throws LODNetworkException
  {
    long startTime = System.currentTimeMillis();
    int pathsEncounteredCount = 0;
    int validPathsEncounteredCount = 0;

    // Starts at MAX_VALUE rather than infinity. getCostBound doubles it to positive infinity by
    // overflow, so no bound applies until a path is found.
    double minCost = Double.MAX_VALUE;
    // Keeps at most numPaths sub-paths; findMin/deleteMin yield the most costly one kept.
    BinaryHeap<LogicalSubPath> shortestSubPathsQueue = new BinaryHeap<>(numPaths, false);

    TmpSearchData tsd = initSearch(startPoints, endPoints, constraint, direction);
    SameLinkMatchedPointPair[] sameLinkMatchedPointPairs = removeSameLinkMatchedPoints(tsd.heavyStartPoints, tsd.nodeToEndPoints);
    if (sameLinkMatchedPointPairs != null && sameLinkMatchedPointPairs.length > 0)
    {
      LogicalSubPath[] subPaths = createSingleLinkSubPaths(sameLinkMatchedPointPairs, tsd.userDataCategories, direction);
      for (int i = 0; i < subPaths.length; i++)
      {
        pathsEncounteredCount++;
        if (filter == null || filter.isValid(subPaths[i]))
        {
          double cost = subPaths[i].getCosts()[0];
          if (cost < minCost)
          {
            minCost = cost;
          }
          addSubPath(subPaths[i], shortestSubPathsQueue, numPaths);
          validPathsEncounteredCount++;
          if (logger.getLevel() <= 0)
          {
            logger.finest(pathsEncounteredCount + " paths found");
          }
        }
      }
    }

    long prevFromId = Long.MIN_VALUE;
    int roundCount = 0; // for statistics
    Object prevUserDataCategory = null;

    VisitedNode nodeToExpand = getNextNodeToExpand();

    // Time is checked only between rounds, so a single expansion can run past the timeout.
    while (nodeToExpand != null && (System.currentTimeMillis() - startTime <= timeout))
    {
      roundCount++;
      long fromId = nodeToExpand.getId();
      if (logger.getLevel() == 0)
      {
        logger.finest(String.valueOf(fromId));
      }

      List<MatchedPoint> matchedPoints = getMatchedEndPoints(tsd.nodeToEndPoints.get(fromId), nodeToExpand, 
          tsd.userDataCategories, tsd.currAnalysisInfo, tsd.combinedAnalysisInfo, constraint, direction);
      if (matchedPoints != null && matchedPoints.size() > 0)
      {        
        // Only the first matched end point at this node yields a sub-path in this round.
        MatchedPoint endPoint = matchedPoints.get(0);
        LogicalSubPath subPath = (LogicalSubPath) prepareSubPath(tsd.heavyStartPoints, endPoint,
                  nodeToExpand, direction, true, lccs, nccs, ne);
        pathsEncounteredCount++;

        if (filter == null || filter.isValid(subPath))
        {
          double cost = subPath.getCosts()[0];
          if (cost < minCost)
          {
            minCost = cost;
          }
          addSubPath(subPath, shortestSubPathsQueue, numPaths);
          validPathsEncounteredCount++;
          if (logger.getLevel() <= 0)
          {
            logger.finest(validPathsEncounteredCount + " valid paths found");
          }
        }
      }

      // Once numPaths paths are kept, nodes costlier than the worst kept path cannot help, so that
      // path's cost becomes the threshold. Otherwise the min-cost ratio bound is used.
      double threshold = getMaxCost(shortestSubPathsQueue, numPaths);
      if (threshold == Double.POSITIVE_INFINITY)
      {
        threshold = getCostBound(minCost, maxToMinBound);
      }

      allPathsExpand(nodeToExpand, tsd.heavyStartPoints, tsd.heavyEndPoints, tsd.fullyExpandedNodes, tsd.userDataCategories,
        tsd.currAnalysisInfo, tsd.combinedAnalysisInfo, threshold, constraint, direction, tsd.stat, null);

      nodeToExpand = getNextNodeToExpand();
    }

    logger.debug(startPoints[0] + " - " + endPoints[0] + ". Total number of rounds is " + roundCount,
            KShortestPathsBfs.class.getSimpleName(), "kShortestPaths");
    for (int i = 1; i <= tsd.stat.getNumLinkLevels(); i++)
    {
      logger.debug("Number of expansions on link level " + i + " is " + tsd.stat.getNumExpansions(i), 
              KShortestPathsBfs.class.getSimpleName(), "kShortestPaths");
    }
    logger.debug("Encountered " + pathsEncounteredCount + " paths.");
    logger.debug("Encountered " + validPathsEncounteredCount + " valid paths.");

    return getSortedSubPaths(shortestSubPathsQueue);
  }

  /**
   * Fills the heap up to maxSubPaths, then swaps out the costliest kept path only when the new one
   * compares lower. For example, with kept costs 4, 6 and 9, a new path costing 7 evicts 9.
   */
  private static void addSubPath(LogicalSubPath path, PriorityQueue<LogicalSubPath> priorityQueue,
    int maxSubPaths)
  {
    if (priorityQueue.size() < maxSubPaths)
    {
      priorityQueue.insert(path);
    }
    else
    {
      LogicalSubPath pathWithHighestCost = priorityQueue.findMin();
      if (pathWithHighestCost != null && path.compareTo(pathWithHighestCost) < 0)
      {
        priorityQueue.deleteMin();
        priorityQueue.insert(path);
      }
    }
  }

  /**
   * deleteMin hands out the costliest path first, so filling the array from its end leaves it
   * ascending; for example, 9, 6, 4 land as 4, 6, 9.
   */
  private LogicalSubPath[] getSortedSubPaths(PriorityQueue<LogicalSubPath> queue)
  {
    LogicalSubPath[] subPaths = new LogicalSubPath[queue.size()];
    for (int i = 0; i < subPaths.length; i++)
    {
      subPaths[subPaths.length - 1 - i] = queue.deleteMin();
    }
    return subPaths;
  }

  private static double getCostBound(double minCost, double maxToMinBound)
  {
    double maxCostBound = Double.POSITIVE_INFINITY;
    // A zero minimum would give a zero bound and stop all expansion, so zero, like infinity,
    // leaves the bound unlimited.
    if (minCost != 0 && minCost < Double.POSITIVE_INFINITY)
    {
      maxCostBound = minCost * maxToMinBound;
    }
    return maxCostBound;
  }

  private static double getMaxCost(PriorityQueue<LogicalSubPath> subPathPriorityQueue, int numPaths)
  {
    // With fewer than numPaths kept paths there is no k-th cost, so infinity tells the caller to
    // fall back to the ratio bound.
    if (subPathPriorityQueue != null && subPathPriorityQueue.size() >= numPaths)
    {
      LogicalSubPath subPathWithMaxCost = subPathPriorityQueue.findMin();
      return subPathWithMaxCost.getCosts()[0];
    }
    return Double.POSITIVE_INFINITY;
  }
}
