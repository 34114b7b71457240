/*
 * Runs queue-driven searches over a load-on-demand network: nearest neighbors, nearest or
 * within-cost destination points, within-cost nodes and partial links, network buffers, nearest
 * and within-cost features, all valid paths, detour paths, and one-to-one or one-to-many shortest
 * paths. Most searches reset the constraint and this search, merge the needed user data
 * categories, map start points to heavy points and seed the inherited queue through initialize.
 * They then keep taking the next node and handing it to expand or allPathsExpand until their own
 * stop rule holds. Results are traced back from dequeued nodes with prepareSubPath. The searches
 * share the inherited queue and fields, so calls on one instance must not overlap.
 */
package oracle.spatial.network.lod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import oracle.spatial.util.Logger;

public class BreadthFirstSearch extends NetworkSearch implements ShortestPath {
    private static final Logger logger = Logger
            .getLogger(BreadthFirstSearch.class.getName());

    /**
     * Relies on the superclass's no-argument constructor for every inherited field, including the
     * queue.
     */
    public BreadthFirstSearch() {
        super();
    }

    /**
     * Uses the supplied queue, so the order in which nodes are dequeued, and therefore which path
     * reaches a node first, is decided by that queue and not by this class.
     */
    public BreadthFirstSearch(NetworkExplorer ne, LinkCostCalculator[] lccs,
            NodeCostCalculator[] nccs, LinkLevelSelector lls,
            PriorityQueue queue) {
        super(ne, lccs, nccs, lls, queue);
    }

    /**
     * Supplies an IdentifiableFIFOQueue, whose deleteMin returns the first value its backing map
     * iterates, so nodes are expanded in that map's order and not by the Comparable order of their
     * costs.
     */
    public BreadthFirstSearch(NetworkExplorer ne, LinkCostCalculator[] lccs,
            NodeCostCalculator[] nccs, LinkLevelSelector lls) {
        super(ne, lccs, nccs, lls, new IdentifiableFIFOQueue());
    }

    @Override
    public BreadthFirstSearch clone() {
        BreadthFirstSearch cloned = new BreadthFirstSearch(ne, lccs, nccs, lls);
        return cloned;
    }

    /**
     * Find k nearest neighbors start from a list of points.
     *
     * @param startPoints
     *        An array of start points
     * @param k
     *        Number of neighbors to find
     * @param networkLevel
     *        Cost analysis level
     * @param dataFilter
     *        Filter on only to-be-visited links and nodes
     * @param goalNode
     *        Goal node
     * @param outputFullPath
     *        true for outputing full path which contains link and node
     *        tables; false for outputing compatible paht which contains only
     *        node table and NODE,COST node category only
     * @return
     *        Array of k nearest neighbors
     * @throws LODNetworkException
     */
    public LogicalLightSubPath[] nearestNeighbors(PointOnNet[] startPoints,
            int k, int networkLevel, LODNetworkConstraint dataFilter,
            LODGoalNode goalNode, boolean outputFullPath) throws
            LODNetworkException {
        // The constraint, if any, and then this search are reset before anything is queued, so
        // each call starts from their reset state.
        if (dataFilter != null) {
            dataFilter.reset();
        }
        reset();

        // Visited nodes.
        LongHashMap<VisitedNode> fullyExpandedNodes = new LongHashMap<VisitedNode>(1024);

        // Statistics info. e.g., number of expansions on each link level.
        int numLinkLevels = ne.getNetworkIO().readNumberOfLinkLevels();
        // Counts expansions per link level; link levels are numbered from 1 up to numLinkLevels,
        // matching the logging loop at the end of the method.
        Statistics stat = new Statistics(numLinkLevels);

        LogicalNetLink l = null;
        LogicalNetNode n = null;

        LODAnalysisInfo currAnalysisInfo = new LODAnalysisInfo(lccs, nccs,
                networkLevel);
        LODAnalysisInfo combinedAnalysisInfo;
        // With initial analysis info present, the combined info is a separate object; otherwise
        // both names refer to one object, so every update made through currAnalysisInfo is also
        // what the combined info holds.
        if (initialAnalysisInfo != null) {
            combinedAnalysisInfo = new LODAnalysisInfo(lccs, nccs,
                    networkLevel);
        }
        else {
            combinedAnalysisInfo = currAnalysisInfo;
        }

        // Merges the categories needed by the filter, the cost calculators and the link level
        // selector with this search's own categories; the merged array is used to load the start
        // points and again in every expansion.
        int[] userDataCategories = AnalysisUtility.mergeAscendingIntArray(AnalysisUtility.getUserDataCategories(dataFilter,
                null, lccs, nccs, lls, null), getUserDataCategories());

        // Loading failures propagate here; unlike the destination searches, this method does not
        // retry without categories.
        HeavyPointOnNet[] startIpnt = ne.getHeavyPointsOnNet(startPoints, userDataCategories, null);
        // Seeds the queue from the start points with no cost bound, no trace-back map and no
        // buffer.
        initialize(startIpnt, null, userDataCategories, null, currAnalysisInfo,
                combinedAnalysisInfo, dataFilter, Double.POSITIVE_INFINITY,
                null, null, networkLevel);

        ArrayList<LogicalLightSubPath> resultSubPaths = new ArrayList<LogicalLightSubPath>(10);

        // When all start points are nodes, the first expanded node is not
        // counted as a neighbor.
        boolean firstRound = true;
        // Any start point on a link clears the flag, so the skip applies only when every start
        // point is a node. Example: start points {node 5, node 9} keep firstRound true, while
        // {node 5, a point on link 12} clear it.
        for (int j = 0; j < startPoints.length; j ++) {
            if (startPoints[j].isPointOnLink()) {
                firstRound = false;
                break;
            }
        }

        // rounds counts dequeued nodes for the closing log; nFound counts neighbors actually
        // reported.
        int rounds = 0;
        int nFound = 0;
        // Runs until k neighbors are collected or the queue is empty; with k of zero or less the
        // loop never runs and an empty array is returned.
        while (nFound < k) {
            // A null from deleteMin means the queue is exhausted, which ends the search with fewer
            // than k neighbors and a debug message.
            VisitedNode minNode = (VisitedNode) queue.deleteMin();
            if (minNode == null) {
                logger.debug("Number of neighbors found ("
                        + nFound + ") is less than the number of neighbors requested (" + k + ")");
                break;
            }
            rounds ++;

            long minNodeId = minNode.getId();
            if (logger.getLevel() == 0) logger.finest(String.valueOf(minNodeId));

            // Expands with no cost bound; a null node instance from expand is never counted as a
            // neighbor.
            n = expand(minNode, startIpnt, null, fullyExpandedNodes,  userDataCategories, currAnalysisInfo, combinedAnalysisInfo, Double.POSITIVE_INFINITY, null, null, dataFilter, networkLevel, stat, null, null, false, true);

            // A node counts when the goal predicate accepts it, or when no predicate is given.
            if (n != null && (goalNode == null || goalNode.isGoal(n))) {
                // The flag is read before it is cleared below, so only the very first dequeued
                // node can be skipped, and it is skipped whether or not it met the goal.
                if (!firstRound) {
                    // No end point is passed, because the dequeued node itself is the neighbor;
                    // the sub-path is traced back from it to the start points.
                    resultSubPaths.add(prepareSubPath(startIpnt, null, minNode, networkLevel, outputFullPath, lccs, nccs, ne));
                    nFound ++;
                }
            }
            firstRound = false;
        }

        logger.debug("Total number of rounds to find " + k + " nearest neighbors from/to " + pointArrayToString(startPoints) + " is " + rounds,
                "NetworkSearch", "nearestNeighbors");
        // Expansion counts are logged for each link level from 1 up to the count read from the
        // network.
        for (int i = 1; i <= numLinkLevels; i ++)
            logger.debug("Number of expansions on link level " + i + " is " + stat.getNumExpansions(i),
                    "NetworkSearch", "nearestNeighbors");

        LogicalLightSubPath[] results = (LogicalLightSubPath[]) resultSubPaths.toArray(new LogicalLightSubPath[0]);
        return results;
    }

    /**
     * Generate k nearest paths (start may be any one of startPoints) from
     * the set of startPoints to endPoints.
     * Each element for endPoints is optional, which means each one is to be
     * matched with the closest start point.
     *
     * @param startPoints Origins
     * @param endPoints Destinations AND Each element of endPoints, consisting
     *        of zero, one or more LRS points, is considered as a
     *        disjunctive destination
     * @param k
     *        Number of shortest paths to find
     * @param networkConstraint
     *        User defined load on demand data filter
     * @param networkLevel
     *        Analysis level
     * @return
     *        Array of k shortest paths
     * @throws LODNetworkException
     */
    public PathToPoint[] nearestPoints(PointOnNet[] startPoints, PointOnNet[][] endPoints,
            int k, LODNetworkConstraint networkConstraint, int networkLevel,
            boolean outputFullPath) throws LODNetworkException {
        if (networkConstraint != null) {
            networkConstraint.reset();
        }
        reset();

        LongHashMap<VisitedNode> fullyExpandedNodes = new LongHashMap<VisitedNode>(1024);
        int numLinkLevels = ne.getNetworkIO().readNumberOfLinkLevels();
        Statistics stat = new Statistics(numLinkLevels);

        LogicalNetLink l = null;
        LogicalNetNode n = null;

        LODAnalysisInfo currAnalysisInfo = new LODAnalysisInfo(lccs, nccs, networkLevel);
        LODAnalysisInfo combinedAnalysisInfo;
        if (initialAnalysisInfo != null) {
            combinedAnalysisInfo = new LODAnalysisInfo(lccs, nccs, networkLevel);
        }
        else {
            combinedAnalysisInfo = currAnalysisInfo;
        }

        // Merges filter and calculator categories with this search's own; when any exist they are
        // logged one per line at debug level.
        int[] userDataCategories = AnalysisUtility.mergeIntArray(
                AnalysisUtility.getUserDataCategories(networkConstraint, null, lccs, nccs, lls, null),
                getUserDataCategories());
        if (userDataCategories != null) {
            logger.debug("User data categories: ");
            for (int i = 0; i < userDataCategories.length; i ++)
                logger.debug(" " + userDataCategories[i]);
        }

        HeavyPointOnNet[] startIpnt = null;
        // One heavy-point array per destination entry, in the same order as endPoints, so index i
        // of endIpnt, paths and sameLinkOutputs always refers to endPoints[i].
        HeavyPointOnNet[][] endIpnt = new HeavyPointOnNet[endPoints.length][];
        // Any Throwable from loading with categories is caught, including errors, not only
        // LODNetworkException.
        try {
            startIpnt = ne.getHeavyPointsOnNet(startPoints, userDataCategories, null);
            for (int i = 0; i < endPoints.length; i ++)
                endIpnt[i] = ne.getHeavyPointsOnNet(endPoints[i], userDataCategories, null);
        }
        catch (Throwable e) {
            // With no categories to drop, the failure is rethrown as LODNetworkException carrying
            // the message; otherwise every start and end point is loaded again with no categories
            // and only a warning is logged, and a failure of that retry propagates.
            if (userDataCategories == null || userDataCategories.length <= 0) {
                logger.error(e.getMessage());
                throw new LODNetworkException(e.getMessage());
            }
            else {
                logger.warn(e.getMessage());
                startIpnt = ne.getHeavyPointsOnNet(startPoints, null, null);
                for (int i = 0; i < endPoints.length; i ++)
                    endIpnt[i] = ne.getHeavyPointsOnNet(endPoints[i], null, null);
            }
        }

        // Set up mapping from end points to array of heavy points on net.
        HashMap<Long, HashSet<HeavyPointOnNet[]>> nodeToEndPoints = buildNodeToEndPointsMap(endIpnt);

        // Set up mapping from LRS end point array to index.
        HashMap<HeavyPointOnNet[], Integer> endPointToIndex = new HashMap<HeavyPointOnNet[], Integer>();
        // Java arrays do not override equals or hashCode, so these keys compare by identity and
        // later lookups succeed only with the very array objects stored in endIpnt.
        for (int i = 0; i < endPoints.length; i ++) {
            endPointToIndex.put(endIpnt[i], i);
        }

        initialize(startIpnt, null, userDataCategories, null, currAnalysisInfo,
                combinedAnalysisInfo, networkConstraint, Double.POSITIVE_INFINITY,
                null, null, networkLevel);

        // # of paths found.
        int nFound = 0;

        // Final results.
        LogicalLightSubPath[] paths = new LogicalLightSubPath[endPoints.length];
        // Candidate outputs in discovery order; it may grow past k entries and is sorted and cut
        // to k only when the method returns.
        ArrayList<PathToPoint> kShortestPaths = new ArrayList<PathToPoint>(k);
        // Remembers each destination's same-link output so that a cheaper same-link candidate can
        // take its place in kShortestPaths.
        PathToPoint[] sameLinkOutputs = new PathToPoint[endPoints.length];

        // The cost bound for terminating searching. It is
        // Double.POSITIVE_INFINITY before finding the k shortest paths, and
        // then updated to path(s) with the most expensive minimum cost found.
        double costBound = Double.POSITIVE_INFINITY;

        // Find in-segment path. Express as single link - unit cost dijkstra.
        {
            // Pairs a start point with a destination point lying on the same link; matched
            // destination arrays are taken out of nodeToEndPoints before the node search starts.
            SameLinkMatchedPointPair[] candPaths = removeSameLinkMatchedPoints(startIpnt, nodeToEndPoints);
            if (candPaths != null) {
                for (int i = 0; i < candPaths.length; i ++) {
                    SameLinkMatchedPointPair p = candPaths[i];
                    LogicalSubPath newPath = createSingleLinkSubPath(p, userDataCategories, networkLevel);
                    // Example: if endPoints[3] has two points on the start's link, two pairs
                    // arrive with index 3; the first fills paths[3] and is counted once, and the
                    // second replaces it only when strictly cheaper.
                    int index = endPointToIndex.get(p.endPoint.points);
                    if (paths[index] == null ||
                        paths[index].getCosts()[0] > newPath.getCosts()[0]) {
                        if (paths[index] == null) {
                            nFound ++;
                        }
                        paths[index] = newPath;
                        PathToPoint output = new PathToPoint(p.endPoint.point, newPath);
                        // Removing null when no earlier output exists leaves the list unchanged,
                        // since the list never holds null entries.
                        kShortestPaths.remove(sameLinkOutputs[index]);
                        sameLinkOutputs[index] = output;
                        kShortestPaths.add(output);
                        // The bound only starts tightening once k destinations are resolved, and
                        // each later assignment can only lower it through Math.min.
                        if (nFound >= k) {
                            costBound = Math.min(costBound, paths[index].getCosts()[0]);
                        }
                    }
                }
            }
        }

        // Every destination was resolved on a shared link, so the node search is skipped entirely.
        if (nFound == endPoints.length) {
            return sortKShortestPaths(kShortestPaths, k);
        }

        // The last visited node id. For logging purpose only.
        long lastNodeId = Long.MIN_VALUE;

        int rounds = 0;
        VisitedNode minNode = null;
        // The test reads the cost of the node dequeued in the previous pass: currCost starts at 0
        // and afterwards takes that node's primary cost. Example: with k = 2 and paths found at
        // cost 3 and then 5, costBound becomes 5, and the loop ends after processing the first
        // dequeued node whose primary cost exceeds 5.
        for (double currCost = 0; currCost <= costBound; currCost = minNode.getCosts()[0]) {
            minNode = queue.deleteMin();
            // An empty queue returns the paths found so far, which may be fewer than k.
            if (minNode == null) {
                // Find as many neighbors as possible.
                return sortKShortestPaths(kShortestPaths, k);
            }

            rounds ++;
            long minNodeId = minNode.getId();
            if (logger.getLevel() <= 0) logger.finest(String.valueOf(minNodeId));

            // Check end points.
            List<MatchedPoint> endPointResults = removeMatchedEndPoints(nodeToEndPoints, minNode,
                    userDataCategories, currAnalysisInfo, combinedAnalysisInfo,
                    networkConstraint, networkLevel);
            if (endPointResults != null) {
                for (MatchedPoint r : endPointResults) {
                    int index = endPointToIndex.get(r.points);
                    // Only the first match for a destination is kept; a same-link path already
                    // stored in its slot also blocks any network path here.
                    if (paths[index] == null) {
                        paths[index] = prepareSubPath(startIpnt, r, minNode, networkLevel, outputFullPath, lccs, nccs, ne);
                        PathToPoint output = new PathToPoint(r.point, paths[index]);
                        kShortestPaths.add(output);

                        nFound ++;
                        if (nFound >= k) {
                            costBound = Math.min(costBound, paths[index].getCosts()[0]);
                        }
                    }
                }
            }

            // Expansion is given the current bound, which stays infinite until k destinations are
            // resolved.
            expand(minNode, startIpnt, null, fullyExpandedNodes, userDataCategories, currAnalysisInfo, combinedAnalysisInfo, costBound, null, null, networkConstraint, networkLevel, stat, null, null, false, true);
        }

        logger.debug("Total number of rounds is " + rounds, "NearestNeighborPairwiseShortestPaths", "shorestPaths");
        for (int i = 1; i <= numLinkLevels; i ++)
            logger.debug("Number of expansions on link level " + i + " is " + stat.getNumExpansions(i),
                    "NearestNeighborPairwiseShortestPaths", "shorestPaths");

        // Ordering comes from PathToPoint's compareTo, applied to all candidates before the cut to
        // k.
        return sortKShortestPaths(kShortestPaths, k);
    }

    /**
     * Sorts the list in place by PathToPoint's natural ordering and copies at most k leading
     * entries; with fewer than k entries all are returned, and k of zero gives an empty array.
     */
    private static PathToPoint[] sortKShortestPaths(List<PathToPoint> paths, int k) {
        Collections.sort(paths);
        int n = Math.min(paths.size(), k);
        PathToPoint[] output = new PathToPoint[n];
        for (int i = 0; i < n; i ++) {
            output[i] = paths.get(i);
        }
        return output;
    }

    /**
     * Generate shortest paths for each of end points within cost bound.
     * Each element for endPoints is optional, which means each one is to be
     * matched with the closest start point.
     *
     * @param startPoints Origins
     * @param endPoints Destinations AND Each element of endPoints, consisting
     *        of zero, one or more LRS points, is considered as a disjunctive
     *        destination
     * @param withinCost
     *        Cost bound
     * @param dataFilter
     *        Load on demand data filter
     * @param networkLevel
     *        Analysis level
     * @param outputFullPath
     *        true for outputing full path which contains link and node
     *        tables; false for outputing compatible paht which contains only
     *        node table and NODE,COST node category only
     * @return
     *        Array of shortest paths
     * @throws LODNetworkException
     */
    public PathToPoint[] withinCostPoints(PointOnNet[] startPoints,
            PointOnNet[][] endPoints, double withinCost, LODNetworkConstraint dataFilter,
            int networkLevel, boolean outputFullPath) throws LODNetworkException {
        if (dataFilter != null) {
            dataFilter.reset();
        }
        reset();

        LongHashMap<VisitedNode> fullyExpandedNodes = new LongHashMap<VisitedNode>(1024);
        int numLinkLevels = ne.getNetworkIO().readNumberOfLinkLevels();
        Statistics stat = new Statistics(numLinkLevels);

        LogicalNetLink l = null;
        LogicalNetNode n = null;

        LODAnalysisInfo currAnalysisInfo = new LODAnalysisInfo(lccs, nccs,
                networkLevel);
        LODAnalysisInfo combinedAnalysisInfo;
        if (initialAnalysisInfo != null) {
            combinedAnalysisInfo = new LODAnalysisInfo(lccs, nccs,
                    networkLevel);
        }
        else {
            combinedAnalysisInfo = currAnalysisInfo;
        }

        int[] userDataCategories = AnalysisUtility.mergeIntArray(
                AnalysisUtility.getUserDataCategories(dataFilter, null, lccs, nccs, lls, null),
                getUserDataCategories());
        if (userDataCategories != null) {
            logger.debug("User data categories: ");
            for (int i = 0; i < userDataCategories.length; i ++)
                logger.debug(" " + userDataCategories[i]);
        }

        HeavyPointOnNet[] startIpnt = null;
        HeavyPointOnNet[][] endIpnt = new HeavyPointOnNet[endPoints.length][];
        try {
            startIpnt = ne.getHeavyPointsOnNet(startPoints, userDataCategories, null);
            for (int i = 0; i < endPoints.length; i ++)
                endIpnt[i] = ne.getHeavyPointsOnNet(endPoints[i], userDataCategories, null);
        }
        catch (Throwable e) {
            if (userDataCategories == null || userDataCategories.length <= 0) {
                logger.error(e.getMessage());
                throw new LODNetworkException(e.getMessage());
            }
            else {
                logger.warn(e.getMessage());
                startIpnt = ne.getHeavyPointsOnNet(startPoints, null, null);
                for (int i = 0; i < endPoints.length; i ++)
                    endIpnt[i] = ne.getHeavyPointsOnNet(endPoints[i], null, null);
            }
        }

        // Set up mapping from end points to array of heavy points on net.
        HashMap<Long, HashSet<HeavyPointOnNet[]>> nodeToEndPoints = buildNodeToEndPointsMap(endIpnt);

        // Set up mapping from LRS end point array to index.
        HashMap<HeavyPointOnNet[], Integer> endPointToIndex = new HashMap<HeavyPointOnNet[], Integer>();
        for (int i = 0; i < endPoints.length; i ++) {
            endPointToIndex.put(endIpnt[i], i);
        }

        // Save the final results
        LogicalLightSubPath[] paths = new LogicalLightSubPath[endPoints.length];
        // Output list; only paths whose primary cost is at most withinCost are added to it.
        ArrayList<PathToPoint> withinCostPaths = new ArrayList<PathToPoint>();
        // Holds each destination's same-link output, or null when its same-link path exceeds the
        // bound, so a cheaper candidate can remove the earlier output from withinCostPaths.
        PathToPoint[] sameLinkOutputs = new PathToPoint[endPoints.length];

        // Initialize the source node.
        initialize(startIpnt, null, userDataCategories, null, currAnalysisInfo,
                combinedAnalysisInfo, dataFilter, Double.POSITIVE_INFINITY, null,
                null, networkLevel);

        // Find in-segment path. Express as single link - unit cost dijkstra.
        {
            SameLinkMatchedPointPair[] candPaths = removeSameLinkMatchedPoints(startIpnt, nodeToEndPoints);
            if (candPaths != null) {
                for (int i = 0; i < candPaths.length; i ++) {
                    SameLinkMatchedPointPair p = candPaths[i];
                    LogicalSubPath newPath = createSingleLinkSubPath(p, userDataCategories, networkLevel);
                    int index = endPointToIndex.get(p.endPoint.points);
                    // A cheaper same-link candidate replaces the stored path and its output; the
                    // new output is added only if its cost is within the bound, so a destination
                    // whose best same-link path is too expensive has a stored path but no output.
                    if (paths[index] == null ||
                            paths[index].getCosts()[0] > newPath.getCosts()[0]) {
                        paths[index] = newPath;
                        withinCostPaths.remove(sameLinkOutputs[index]);
                        sameLinkOutputs[index] = null;
                        if (newPath.getCosts()[0] <= withinCost) {
                            sameLinkOutputs[index] = new PathToPoint(p.endPoint.point, newPath);
                            withinCostPaths.add(sameLinkOutputs[index]);
                        }
                    }
                }
            }
        }

        // All destinations already have in-bound same-link paths, so no node search runs.
        if (withinCostPaths.size() == endPoints.length) {
            return (PathToPoint[]) withinCostPaths.toArray(new PathToPoint[0]);
        }

        // The last visited node id. For logging purpose only.
        long lastNodeId = Long.MIN_VALUE;

        int rounds = 0;
        // Stops on an empty queue, on the first dequeued node whose primary cost is above
        // withinCost, or once every destination has an output; nodes queued behind a stopping node
        // are never examined.
        while (true) {
            VisitedNode minNode = (VisitedNode) queue.deleteMin();
            if (minNode == null ||
                minNode.getCosts()[0] > withinCost ||
                withinCostPaths.size() == endPoints.length) {
                break;
            }

            rounds ++;
            long minNodeId = minNode.getId();
            if (logger.getLevel() <= 0) logger.finest(String.valueOf(minNodeId));

            // Check end points.
            List<MatchedPoint> endPointResults = removeMatchedEndPoints(nodeToEndPoints, minNode,
                    userDataCategories, currAnalysisInfo, combinedAnalysisInfo,
                    dataFilter, networkLevel);
            if (endPointResults != null) {
                for (MatchedPoint r : endPointResults) {
                    int index = endPointToIndex.get(r.points);
                    // The first match fixes the stored path; when its cost is above the bound the
                    // destination is left out, and later matches are ignored because paths[index]
                    // is no longer null.
                    if (paths[index] == null) {
                        paths[index] = prepareSubPath(startIpnt, r, minNode, networkLevel, outputFullPath, lccs, nccs, ne);
                        if (paths[index].getCosts()[0] <= withinCost) {
                            withinCostPaths.add(new PathToPoint(r.point, paths[index]));
                        }
                    }
                }
            }

            // withinCost is passed as the bound, so expand works with the same limit as the loop
            // test.
            expand(minNode, startIpnt, null, fullyExpandedNodes, userDataCategories, currAnalysisInfo, combinedAnalysisInfo, withinCost, null, null, dataFilter, networkLevel, stat, null, null, false, true);
        }

        logger.debug("Total number of rounds is " + rounds, "BreadthFirstSearch", "withCostPoints");
        for (int i = 1; i <= numLinkLevels; i ++)
            logger.debug("Number of expansions on link level " + i + " is " + stat.getNumExpansions(i),
                    "NearestNeighborPairwiseShortestPaths", "shorestPaths");

        return (PathToPoint[]) withinCostPaths.toArray(new PathToPoint[0]);
    }

    /**
     * Generate paths to network nodes within cost bound.
     *
     * @param startPoints An array of start points
     * @param withinCost Cost bound
     * @param networkLevel Network analysis level
     * @param dataFilter Load on demand data filters
     * @param goalNode Goal node predicate
     * @param outputFullPath true to output links; false otherwise
     * @param direction true to keep only paths that are not extended by another path
     * @return
     *        Paths to the nodes within cost bound
     * @throws LODNetworkException
     */
    public LogicalLightSubPath[] withinCost(PointOnNet[] startPoints,
            double withinCost, int networkLevel, LODNetworkConstraint dataFilter,
            LODGoalNode goalNode, boolean outputFullPath,
            boolean direction) throws LODNetworkException {
        // Plain within-cost search with no trace-back map, so no paths ending part-way along a
        // link are produced.
        return withinCost(startPoints, withinCost, networkLevel, dataFilter,
                goalNode, outputFullPath, direction, null);
    }

    /**
     * Linear scan over the start points; only points that are nodes can match, and points on links
     * never do.
     */
    private boolean isStartNode(long nodeId, PointOnNet[] startPoints) throws LODNetworkException {
        for (int i = 0; i < startPoints.length; i ++)
            if (startPoints[i].isNode() &&
                startPoints[i].getNodeId() == nodeId)
                return true;
        return false;
    }

    /**
     * Generate network elements within cost bound that can be traced back to the
     * starting point, including partial links cut off by the cost bound.
     *
     * @param startPoints An array of start points
     * @param withinCost Cost bound
     * @param networkLevel Network analysis level
     * @param dataFilter Load on demand data filters
     * @param goalNode Goal node predicate
     * @param outputFullPath true to output links; false otherwise
     * @param direction true to keep only paths that are not extended by another path
     * @return
     *        Paths to the elements within cost bound
     * @throws LODNetworkException
     */
    public LogicalLightSubPath[] traceOut(PointOnNet[] startPoints,
            double withinCost, int networkLevel, LODNetworkConstraint dataFilter,
            LODGoalNode goalNode, boolean outputFullPath,
            boolean direction) throws LODNetworkException {
        // Supplies an empty trace-back map; initialize and expand receive it, and after the search
        // its entries are turned into paths that end part-way along links.
        return withinCost(startPoints, withinCost, networkLevel, dataFilter,
                goalNode, outputFullPath, direction, new LongHashMap<ArrayList<PartialLinkElement>>());
    }

    private LogicalLightSubPath[] withinCost(PointOnNet[] startPoints,
            double withinCost, int networkLevel, LODNetworkConstraint dataFilter,
            LODGoalNode goalNode, boolean outputFullPath, boolean direction,
            LongHashMap<ArrayList<PartialLinkElement>> traceBack) throws LODNetworkException {
        if (dataFilter != null) {
            dataFilter.reset();
        }
        reset();

        LongHashMap<VisitedNode> fullyExpandedNodes = new LongHashMap<VisitedNode>(1024);
        int numLinkLevels = ne.getNetworkIO().readNumberOfLinkLevels();
        Statistics stat = new Statistics(numLinkLevels);

        LogicalNetLink l = null;
        LogicalNetNode n = null;

        LODAnalysisInfo currAnalysisInfo = new LODAnalysisInfo(lccs, nccs,
                networkLevel);
        LODAnalysisInfo combinedAnalysisInfo;
        if (initialAnalysisInfo != null) {
            combinedAnalysisInfo = new LODAnalysisInfo(lccs, nccs,
                    networkLevel);
        }
        else {
            combinedAnalysisInfo = currAnalysisInfo;
        }

        int[] userDataCategories = AnalysisUtility.mergeAscendingIntArray(AnalysisUtility.getUserDataCategories(dataFilter,
                null, lccs, nccs, lls, null), getUserDataCategories());

        HeavyPointOnNet[] startIpnt = ne.getHeavyPointsOnNet(startPoints, userDataCategories, null);
        initialize(startIpnt, null, userDataCategories, null, currAnalysisInfo,
                combinedAnalysisInfo, dataFilter, withinCost, traceBack, null,
                networkLevel);

        ArrayList<LogicalLightSubPath> resultSubPaths = new ArrayList<LogicalLightSubPath>(10);

        // With direction set, accepted nodes wait in a heap so that a node can be dropped once a
        // later accepted node extends it; without it, each accepted node's paths are added as soon
        // as it is dequeued.
        IdentifiableBinaryHeap<VisitedNode> heap = null;
        if (direction) {
            heap = new IdentifiableBinaryHeap<VisitedNode>(10);
        }

        int rounds = 0;
        // The first node is taken before the loop; each pass ends by taking the next one, so the
        // loop test only checks for an empty queue.
        VisitedNode minNode = (VisitedNode) queue.deleteMin();
        while (minNode != null) {
            // The search ends at the first dequeued node beyond the bound.
            if (minNode.getCosts()[0] > withinCost) {
                break;
            }
            rounds ++;

            long nodeId = minNode.getId();

            // traceBack is passed so expand can record links that the bound cuts.
            n = expand(minNode, startIpnt, null, fullyExpandedNodes,  userDataCategories, currAnalysisInfo, combinedAnalysisInfo, withinCost, traceBack, null, dataFilter, networkLevel, stat, null, null, false, true);

            // Start nodes are never reported, even when they satisfy the goal; they are still
            // expanded above.
            if ((goalNode == null || goalNode.isGoal(n))
                    && !isStartNode(nodeId, startPoints)) {
                if (direction) {
                    // Replace the predecessor by the node extending it.
                    VisitedNode prevNode = minNode.getPrevNode();
                    // Start elements have no predecessor. Example: with A→B→C all accepted,
                    // inserting B removes A and inserting C removes B, so only C remains and
                    // yields one path through A, B and C. Removal happens only when
                    // findElementIndex returns a positive index.
                    if (prevNode != null) {
                        int prevNodeIndex = heap.findElementIndex(prevNode);
                        if (prevNodeIndex > 0) {
                            heap.deleteElementAt(prevNodeIndex);
                        }
                    }
                    heap.insert(minNode);
                }
                else {
                    // Without direction, each accepted node produces its path and any partial-link
                    // extensions immediately.
                    addSubPaths(resultSubPaths, startIpnt, minNode, traceBack, networkLevel, outputFullPath, direction);
                }
            }
            minNode = (VisitedNode) queue.deleteMin();
        }

        logger.debug("Total number of rounds to find nodes within cost " + withinCost + " from/to " + pointArrayToString(startPoints) + " is " + rounds,
                "NetworkSearch", "withinCost");
        for (int i = 1; i <= numLinkLevels; i ++)
            logger.debug("Number of expansions on link level " + i + " is " + stat.getNumExpansions(i),
                    "NetworkSearch", "withinCost");

        // The heap is drained in its deleteMin order; each remaining node becomes a path plus any
        // partial-link extensions recorded at that node.
        if (direction) {
            minNode = (VisitedNode) heap.deleteMin();
            while (minNode != null) {
                addSubPaths(resultSubPaths, startIpnt, minNode, traceBack, networkLevel, outputFullPath, direction);
                minNode = (VisitedNode) heap.deleteMin();
            }
        }

        // Entries still present were not taken by addSubPaths, which removes each node's entry it
        // uses; they become standalone one-link partial paths.
        if (traceBack != null && traceBack.size() > 0) {
            Iterator traceBackIt = traceBack.valuesIterator();
            while (traceBackIt.hasNext()) {
                ArrayList<PartialLinkElement> v = (ArrayList<PartialLinkElement>) traceBackIt.next();
                if (v != null) {
                    // true makes these standalone partial paths carry explicit link and node id
                    // arrays regardless of outputFullPath.
                    addPartialLinkPaths(resultSubPaths, v, networkLevel, true);
                }
            }
        }

        return (LogicalLightSubPath[]) resultSubPaths.toArray(new LogicalLightSubPath[0]);
    }

    /**
     * Builds the path to endNode, then removes that node's trace-back list so the final pass in
     * withinCost does not emit it again. The plain path is added unless direction is set and
     * partial links continue from the node, in which case the extended paths stand in for it.
     * Example: node B with two partial links gives two paths with direction true, and three with
     * direction false.
     */
    private void addSubPaths(ArrayList<LogicalLightSubPath> resultSubPaths,
            HeavyPointOnNet[] startIpnt, VisitedNode endNode,
            LongHashMap<ArrayList<PartialLinkElement>> traceBack,
            int networkLevel, boolean outputFullPath,
            boolean direction)
            throws LODNetworkException {
        LogicalLightSubPath p = prepareSubPath(
                startIpnt, null, endNode, networkLevel, outputFullPath, lccs,
                nccs, ne);
        ArrayList<PartialLinkElement> traceBackInfo = null;
        if (traceBack != null) {
            long nodeId = endNode.getId();
            if (traceBack.containsKey(nodeId)) {
                traceBackInfo = traceBack.get(nodeId);
                traceBack.remove(nodeId);
            }
        }
        if (traceBackInfo == null || traceBackInfo.size() == 0 || !direction) {
            resultSubPaths.add(p);
        }
        if (traceBackInfo != null && traceBackInfo.size() > 0) {
            addPartialLinkPaths(resultSubPaths, p, traceBackInfo, networkLevel, outputFullPath);
        }
    }

    /**
     * Each element becomes a single-link path from currNodeId to nextNodeId that ends part-way
     * along the link at cutoffPercentage with cutoffCosts. The full form stores explicit id
     * arrays; the light form stores two nodes and one link, given as both first and last link id.
     * The last constructor flag is networkLevel == 2.
     */
    private void addPartialLinkPaths(ArrayList<LogicalLightSubPath> resultSubPaths,
            ArrayList<PartialLinkElement> traceBackInfo,
            int networkLevel, boolean outputFullPath) {
        for (PartialLinkElement e : traceBackInfo) {
            LogicalLightSubPathImpl p = null;
            if (outputFullPath) {
                long[] linkIds = new long[]{e.linkId};
                long[] nodeIds = new long[]{e.currNodeId, e.nextNodeId};
                LogicalPath path = new LogicalPathImpl(
                        linkIds, nodeIds, e.nextNodeCosts, null,
                        networkLevel == 2);
                p = new LogicalSubPathImpl(
                        path, 0, 0, path.getNumberOfLinks() - 1,
                        e.cutoffPercentage, e.cutoffCosts, null);
            }
            else {
                LogicalLightPathImpl path = new LogicalLightPathImpl(
                        e.currNodeId, e.nextNodeId, e.linkId, e.linkId,
                        2, 1, e.nextNodeCosts, null, networkLevel == 2);
                p = new LogicalLightSubPathImpl(path, 0, 0, 0,
                        e.cutoffPercentage, e.cutoffCosts, null);
            }

            resultSubPaths.add(p);
        }
    }

    private void addPartialLinkPaths(ArrayList<LogicalLightSubPath> resultSubPaths,
            LogicalLightSubPath prevSubPath, ArrayList<PartialLinkElement> traceBackInfo,
            int networkLevel, boolean outputFullPath) {
        // Its id arrays are read only in full-path mode, which requires the reference path to be a
        // LogicalPath, since otherwise the casts throw ClassCastException.
        LogicalLightPath path0 = prevSubPath.getReferenceLightPath();
        long[] linkIds = null;
        long[] nodeIds = null;
        if (outputFullPath) {
            linkIds = ((LogicalPath) path0).getLinkIds();
            nodeIds = ((LogicalPath) path0).getNodeIds();
        }

        for (PartialLinkElement e : traceBackInfo) {
            LogicalLightSubPathImpl p = null;
            if (outputFullPath) {
                // Example: nodes [A, B, C] and links [x, y] plus an element with link z to D give
                // nodes [A, B, C, D] and links [x, y, z]; the link array is sized by the old node
                // count, which is one more than the old link count.
                long[] nodeIdsExt = new long[nodeIds.length + 1];
                long[] linkIdsExt = new long[nodeIds.length];
                System.arraycopy(nodeIds, 0, nodeIdsExt, 0, nodeIds.length);
                // A path with no link array gets only the new link: nodes [A] become [A, D] with
                // links [z].
                if (linkIds != null) {
                    System.arraycopy(linkIds, 0, linkIdsExt, 0, linkIds.length);
                }
                nodeIdsExt[nodeIdsExt.length - 1] = e.nextNodeId;
                linkIdsExt[linkIdsExt.length - 1] = e.linkId;
                LogicalPath path1 = new LogicalPathImpl(
                        linkIdsExt, nodeIdsExt, e.nextNodeCosts, null,
                        networkLevel == 2);
                // The extended sub-path keeps the earlier sub-path's start link index and start
                // percentage, and ends on the new last link at the cut-off point.
                p = new LogicalSubPathImpl(path1, prevSubPath.getStartLinkIndex(),
                        prevSubPath.getStartPercentage(), path1.getNumberOfLinks() - 1,
                        e.cutoffPercentage, e.cutoffCosts, null);
            }
            else {
                // The light form keeps only the end nodes and the first and last link ids, so its
                // node and link counts are the previous ones plus one.
                LogicalLightPath path1 = new LogicalLightPathImpl(
                        path0.getStartNodeId(), e.nextNodeId, path0.getFirstLinkId(), e.linkId,
                        path0.getNumberOfNodes() + 1, path0.getNumberOfLinks() + 1,
                        e.nextNodeCosts, null, networkLevel == 2);
                p = new LogicalLightSubPathImpl(path1, prevSubPath.getStartLinkIndex(),
                        prevSubPath.getStartPercentage(), path1.getNumberOfLinks() - 1,
                        e.cutoffPercentage, e.cutoffCosts, null);
            }

            resultSubPaths.add(p);
        }
    }

    /**
     * Return network buffer, which is a collection of network nodes within
     * cost bound from the given start points.
     *
     * @param startPoints An array of start points
     * @param withinCost Cost bound
     * @param networkLevel Network analysis level
     * @param dataFilter Load on demand data filters
     * @return
     *        Network buffer
     * @throws LODNetworkException
     */
    public NetworkBuffer networkBuffer(PointOnNet[] startPoints,
            double withinCost, int networkLevel, LODNetworkConstraint dataFilter)
            throws LODNetworkException {
        if (dataFilter != null) {
            dataFilter.reset();
        }
        // The buffer is created before reset() and is passed to initialize and expand as well as
        // filled below.
        NetworkBuffer buffer = new NetworkBuffer(withinCost, networkLevel);

        reset();

        LongHashMap<VisitedNode> fullyExpandedNodes = new LongHashMap<VisitedNode>(1024);
        int numLinkLevels = ne.getNetworkIO().readNumberOfLinkLevels();
        Statistics stat = new Statistics(numLinkLevels);

        LogicalNetLink l = null;
        LogicalNetNode n = null;

        LODAnalysisInfo currAnalysisInfo = new LODAnalysisInfo(lccs, nccs,
                networkLevel);
        LODAnalysisInfo combinedAnalysisInfo;
        if (initialAnalysisInfo != null) {
            combinedAnalysisInfo = new LODAnalysisInfo(lccs, nccs,
                    networkLevel);
        }
        else {
            combinedAnalysisInfo = currAnalysisInfo;
        }

        int[] userDataCategories = AnalysisUtility.mergeAscendingIntArray(AnalysisUtility.getUserDataCategories(dataFilter,
                null, lccs, nccs, lls, null), getUserDataCategories());

        HeavyPointOnNet[] startIpnt = ne.getHeavyPointsOnNet(startPoints, userDataCategories, null);
        initialize(startIpnt, null, userDataCategories, null, currAnalysisInfo,
                combinedAnalysisInfo, dataFilter, withinCost, null, buffer,
                networkLevel);

        int rounds = 0;
        VisitedNode minNode = (VisitedNode) queue.deleteMin();
        while (minNode != null) {
            if (minNode.getCosts()[0] > withinCost) {
                break;
            }
            rounds ++;

            n = expand(minNode, startIpnt, null, fullyExpandedNodes, userDataCategories, currAnalysisInfo, combinedAnalysisInfo, withinCost, null, buffer, dataFilter, networkLevel, stat, null, null, false, true);

            double[] costs = minNode.getCosts();
            // A null n means expand could not load the node's partition, so it is not added.
            if (n != null) {
                // Each dequeued node within the bound is stored as a stand-alone node with the
                // costs it had when dequeued.
                buffer.addNode(n.toStandAloneNode(), costs);
            }

            minNode = (VisitedNode) queue.deleteMin();
        }

        logger.debug("Total number of rounds to find network buffer within cost " + withinCost + " from/to " + pointArrayToString(startPoints) + " is " + rounds,
                "NetworkSearch", "networkBuffer");
        for (int i = 1; i <= numLinkLevels; i ++)
            logger.debug("Number of expansions on link level " + i + " is " + stat.getNumExpansions(i),
                    "NetworkSearch", "networkBuffer");

        return buffer;
    }


    /**
     * Returns the node ids reached within the bound and, for links the bound cuts, a point on the
     * link at the cut. With outputFullPath set, start nodes, nodes extended by a later dequeued
     * node and nodes with cut links are dropped, leaving only frontier points; otherwise every
     * reached node is returned alongside the cut points.
     */
    protected PointOnNet[] withinCostNodesAndBoundaryPoints(PointOnNet[] startPoints,
            double withinCost,
            int networkLevel,
            LODNetworkConstraint networkConstraint,
            boolean outputFullPath) throws LODNetworkException {
        if (networkConstraint != null) {
            networkConstraint.reset();
        }
        reset();

        // A set, so a node dequeued more than once is listed once; in full-path mode extended
        // nodes are taken out again.
        LongHashSet allNodeIds = new LongHashSet();
        ArrayList<PointOnNet> allPoints = new ArrayList<PointOnNet>();
        // Always created here, so links cut by the bound are always reported as boundary points.
        LongHashMap<ArrayList<PartialLinkElement>> traceBack = new LongHashMap<ArrayList<PartialLinkElement>>();

        LongHashMap<VisitedNode> fullyExpandedNodes = new LongHashMap<VisitedNode>(1024);
        int numLinkLevels = ne.getNetworkIO().readNumberOfLinkLevels();
        Statistics stat = new Statistics(numLinkLevels);

        LogicalNetLink l = null;
        LogicalNetNode n = null;

        LODAnalysisInfo currAnalysisInfo = new LODAnalysisInfo(lccs, nccs,
                networkLevel);
        LODAnalysisInfo combinedAnalysisInfo;
        if (initialAnalysisInfo != null) {
            combinedAnalysisInfo = new LODAnalysisInfo(lccs, nccs,
                    networkLevel);
        }
        else {
            combinedAnalysisInfo = currAnalysisInfo;
        }

        int[] userDataCategories = AnalysisUtility.mergeAscendingIntArray(AnalysisUtility.getUserDataCategories(networkConstraint,
                null, lccs, nccs, lls, null), getUserDataCategories());
        HeavyPointOnNet[] startIpnt = ne.getHeavyPointsOnNet(startPoints, userDataCategories, null);
        initialize(startIpnt, null, userDataCategories, null, currAnalysisInfo,
                combinedAnalysisInfo, networkConstraint, withinCost, traceBack, null, networkLevel);

        int rounds = 0;
        VisitedNode minNode = (VisitedNode) queue.deleteMin();
        while (minNode != null) {
            if (minNode.getCosts()[0] > withinCost) {
                break;
            }

            rounds ++;

            long nodeId = minNode.getId();

            n = expand(minNode, startIpnt, null, fullyExpandedNodes, userDataCategories, currAnalysisInfo, combinedAnalysisInfo, withinCost, traceBack, null, networkConstraint, networkLevel, stat, null, null, outputFullPath, true);

            // Start nodes are skipped only in full-path mode, and only after being expanded above.
            if (isStartNode(nodeId, startPoints) &&
                outputFullPath) {
                minNode = (VisitedNode) queue.deleteMin();
                continue;
            }

            allNodeIds.add(nodeId);
            if (outputFullPath) {
                VisitedNode prevNode = minNode.getPrevNode();
                // Removing the predecessor leaves only nodes that no later dequeued node extends.
                // Example: A→B→C keeps C only.
                if (prevNode != null) {
                    long prevNodeId = prevNode.getId();
                    allNodeIds.remove(prevNodeId);
                }
            }

            minNode = (VisitedNode) queue.deleteMin();
        }

        logger.debug("Total number of rounds to find network elemenets within cost " + withinCost + " from/to " + pointArrayToString(startPoints) + " is " + rounds,
                "BreadthFirstSearch", "withinCostNodesAndBoundaryPoints");
        for (int i = 1; i <= numLinkLevels; i ++)
            logger.debug("Number of expansions on link level " + i + " is " + stat.getNumExpansions(i),
                    "BreadthFirstSearch", "withinCostNodesAndBoundaryPoints");

        if (traceBack != null && traceBack.size() > 0) {
            // Each trace-back key is a node from which links were cut by the bound; its cut points
            // are added, and in full-path mode the node itself is dropped because the partial
            // links reach past it.
            for (long key : traceBack.keys()) {
                ArrayList<PartialLinkElement> v = traceBack.get(key);
                if (v != null) {
                    addPartialLinkEnds(allPoints, key, v, networkLevel);
                }
                if (outputFullPath) {
                    allNodeIds.remove(key);
                }
            }
        }

        // Remaining node ids become node points after all link points, in the order
        // LongHashSet.toArray gives them.
        for (long nodeId : allNodeIds.toArray()) {
            allPoints.add(new PointOnNet(nodeId));
        }

        return allPoints.toArray(new PointOnNet[0]);
    }


    private void addPartialLinkEnds(ArrayList<PointOnNet> allPoints, long nodeId,
            ArrayList<PartialLinkElement> nodeParents, int networkLevel) {
        for (PartialLinkElement e : nodeParents) {
            double percentage = e.cutoffPercentage;
            // cutoffPercentage is measured from currNodeId, while a point on a link is measured
            // from the link's start node, so the value is mirrored when currNodeId is not the
            // start node. Example: a cut at 0.3 reached from the link's end node becomes the point
            // at 0.7.
            if (e.linkStartNodeId != e.currNodeId) {
                percentage = 1 - percentage;
            }
            allPoints.add(new PointOnNet(e.linkId, percentage));
        }
    }

    /**
     * Return nearest features with specified category ids as features of
     * interests starting from start point.
     *
     * @param sourcePoints
     *        The source points on the network.
     * @param numberOfFeatures
     *        The maximum number of features to be returned.
     * @param featureCategoryIds
     *        The category id for features of interests.
     * @param networkConstraint
     *        The filter object, which contain filters to both nodes and links in the network.
     * @param featureFilter
     *        The filter object for features.
     * @param networkLevel
     *        The analysis level.
     * @return
     *        Array of nearest features
     * @throws LODNetworkException
     */
    public FeaturePath[] nearestFeatures(PointOnNet[] sourcePoints,
            int numberOfFeatures,
            int[] featureCategoryIds,
            LODNetworkConstraint networkConstraint,
            FeatureFilter featureFilter,
            int networkLevel) throws LODNetworkException {
        if (networkConstraint != null) {
            networkConstraint.reset();
        }
        reset();

        LongHashMap<VisitedNode> fullyExpandedNodes = new LongHashMap<VisitedNode>(1024);
        int numLinkLevels = ne.getNetworkIO().readNumberOfLinkLevels();
        Statistics stat = new Statistics(numLinkLevels);

        LogicalNetLink l = null;
        LogicalNetNode n = null;

        LODAnalysisInfo currAnalysisInfo = new LODAnalysisInfo(lccs, nccs,
                networkLevel);
        LODAnalysisInfo combinedAnalysisInfo;
        if (initialAnalysisInfo != null) {
            combinedAnalysisInfo = new LODAnalysisInfo(lccs, nccs,
                    networkLevel);
        }
        else {
            combinedAnalysisInfo = currAnalysisInfo;
        }

        // The feature filter adds its own categories to the merge, besides those of the
        // constraint, calculators and link level selector.
        int[] userDataCategories = AnalysisUtility.mergeAscendingIntArray(AnalysisUtility.getUserDataCategories(networkConstraint,
                null, lccs, nccs, lls, featureFilter), getUserDataCategories());

        HeavyPointOnNet[] sourceIpnt = null;
        // Unlike the point searches, any failure is retried once without categories, even when
        // there were none to drop, and a failure of the retry propagates.
        try {
            sourceIpnt = ne.getHeavyPointsOnNet(sourcePoints, userDataCategories, featureCategoryIds);
        }
        catch (Throwable e) {
            logger.warn(e.getMessage());
            sourceIpnt = ne.getHeavyPointsOnNet(sourcePoints, null, featureCategoryIds);
        }

        initialize(sourceIpnt, null, userDataCategories, featureCategoryIds,
                currAnalysisInfo, combinedAnalysisInfo, networkConstraint,
                Double.POSITIVE_INFINITY, null, null, networkLevel);

        // One-element array through which expand reports a distance; after each expansion it can
        // become the new cost bound.
        double[] maxDist = new double[]{0};
        LongHashMap<FeaturePath> featureResults = new LongHashMap<FeaturePath>();

        int rounds = 0;
        VisitedNode minNode = (VisitedNode) queue.deleteMin();
        // Infinite until more features than requested have been found.
        double costBound = Double.POSITIVE_INFINITY;
        // Through this bundle expand records matching features into featureResults, keyed by a
        // long id.
        FeatureBundle featureBundle = new FeatureBundle(
                featureCategoryIds, featureResults, null, null, featureFilter,
                null);

        // Runs until the queue is empty; the bound only limits what expand is given, so it never
        // ends the loop directly.
        while (minNode != null) {
            rounds ++;

            long nodeId = minNode.getId();
            if (logger.getLevel() == 0) logger.finest(String.valueOf(nodeId));

            n = expand(minNode, sourceIpnt, null, fullyExpandedNodes,  userDataCategories, currAnalysisInfo, combinedAnalysisInfo, costBound, null, null, networkConstraint, networkLevel, stat, featureBundle, maxDist, false, true);

            // Once more features than requested are found, tighten the cost bound.
            if (featureResults.size() > numberOfFeatures) {
                // The test is strict: with 3 features requested, the bound is first set after a
                // fourth is found, and it is refreshed from maxDist after every later expansion.
                costBound = maxDist[0];
            }
            minNode = (VisitedNode) queue.deleteMin();
        }

        logger.debug("Number of features found is " + featureResults.size() + ", while the number of features requested is " + numberOfFeatures + ".");
        logger.debug("Cost bound is " + costBound, "NetworkSearch", "nearestFeatures");
        logger.debug("Total number of rounds to find " + numberOfFeatures + " nearest features from/to " + pointArrayToString(sourcePoints) + " is " + rounds,
                "NetworkSearch", "nearestFeatures");
        for (int i = 1; i <= numLinkLevels; i ++)
            logger.debug("Number of expansions on link level " + i + " is " + stat.getNumExpansions(i),
                    "NetworkSearch", "nearestFeatures");

        // Collects every feature found, sorts by FeaturePath's natural ordering and then keeps at
        // most numberOfFeatures.
        FeaturePath[] finalResults = new FeaturePath[featureResults.size()];
        int idx = 0;
        Iterator resultIt = featureResults.valuesIterator();
        while (resultIt.hasNext()) {
            FeaturePath path = (FeaturePath) resultIt.next();
            finalResults[idx ++] = path;
        }
        Arrays.sort(finalResults);

        FeaturePath[] results = null;
        // Truncation happens only here, after sorting, so the cheapest features by that ordering
        // are the ones returned.
        if (finalResults.length > numberOfFeatures) {
            results = new FeaturePath[numberOfFeatures];
            System.arraycopy(finalResults, 0, results, 0, numberOfFeatures);
        }
        else {
            results = finalResults;
        }

        return results;
    }

    /**
     * Return features with specified category ids as features of
     * interests starting from start point, while the cost to any features is
     * within given cost bound.
     *
     * @param sourcePoints
     *        The source points on the network.
     * @param withinCostBound
     *        Cost bound.
     * @param featureCategoryIds
     *        The category id for features of interests.
     * @param networkConstraint
     *        The filter object, which contain filters to both nodes and links in the network.
     * @param featureFilter
     *        The filter object for features.
     * @param networkLevel
     *        The analysis level.
     * @return
     *        Array of features
     * @throws LODNetworkException
     */
    public FeaturePath[] withinCostFeatures(PointOnNet[] sourcePoints,
            double withinCostBound,
            int[] featureCategoryIds,
            LODNetworkConstraint networkConstraint,
            FeatureFilter featureFilter,
            int networkLevel) throws LODNetworkException {
        if (networkConstraint != null) {
            networkConstraint.reset();
        }
        reset();

        LongHashMap<VisitedNode> fullyExpandedNodes = new LongHashMap<VisitedNode>(1024);
        int numLinkLevels = ne.getNetworkIO().readNumberOfLinkLevels();
        Statistics stat = new Statistics(numLinkLevels);

        LogicalNetLink l = null;
        LogicalNetNode n = null;

        LODAnalysisInfo currAnalysisInfo = new LODAnalysisInfo(lccs, nccs,
                networkLevel);
        LODAnalysisInfo combinedAnalysisInfo;
        if (initialAnalysisInfo != null) {
            combinedAnalysisInfo = new LODAnalysisInfo(lccs, nccs,
                    networkLevel);
        }
        else {
            combinedAnalysisInfo = currAnalysisInfo;
        }

        int[] userDataCategories = AnalysisUtility.mergeAscendingIntArray(AnalysisUtility.getUserDataCategories(networkConstraint,
                null, lccs, nccs, lls, featureFilter), getUserDataCategories());

        // No retry here: a failure while loading the source points propagates to the caller.
        HeavyPointOnNet[] sourceIpnt = ne.getHeavyPointsOnNet(sourcePoints, userDataCategories, featureCategoryIds);

        initialize(sourceIpnt, null, userDataCategories, featureCategoryIds,
                currAnalysisInfo, combinedAnalysisInfo, networkConstraint,
                withinCostBound, null, null, networkLevel);

        LongHashMap<FeaturePath> featureResults = new LongHashMap<FeaturePath>();
        FeatureBundle featureBundle = new FeatureBundle(
                featureCategoryIds, featureResults, null, null, featureFilter,
                null);

        int rounds = 0;
        VisitedNode minNode = (VisitedNode) queue.deleteMin();
        // The bound is given to expand and also checked at dequeue, so the loop ends at the first
        // dequeued node past it.
        while (minNode != null && minNode.getCosts()[0] <= withinCostBound) {
            rounds ++;

            n = expand(minNode, sourceIpnt, null, fullyExpandedNodes,  userDataCategories, currAnalysisInfo, combinedAnalysisInfo, withinCostBound, null, null, networkConstraint, networkLevel, stat, featureBundle, null, false, true);

            minNode = (VisitedNode) queue.deleteMin();
        }

        logger.debug("Total number of rounds to find nodes within cost " + withinCostBound + " from/to " + pointArrayToString(sourcePoints) + " is " + rounds,
                "NetworkSearch", "withinCost");
        for (int i = 1; i <= numLinkLevels; i ++)
            logger.debug("Number of expansions on link level " + i + " is " + stat.getNumExpansions(i),
                    "NetworkSearch", "withinCost");

        // Every feature found is returned in sorted order, with no count limit.
        FeaturePath[] finalResults = new FeaturePath[featureResults.size()];
        int idx = 0;
        Iterator resultIt = featureResults.valuesIterator();
        while (resultIt.hasNext()) {
            FeaturePath path = (FeaturePath) resultIt.next();
            finalResults[idx ++] = path;
        }
        Arrays.sort(finalResults);

        return finalResults;
    }


    /**
     * Compute and return an array of all valid paths to destination points.
     * It is assumed that both the number of such paths and destination points are
     * finite.
     *
     * @param startPoints
     *        Origins
     * @param endPoints
     *        Destinations
     * @param dataFilter
     *        Load on demand data filter
     * @param pathRequestInfo
     *        Which is used to filter out invalid path candidates.
     * @param networkLevel
     *        Cost analysis level
     * @return
     *        Array of valid paths
     * @throws LODNetworkException
     */
    LogicalSubPath[] allPaths(PointOnNet[] startPoints,
            PointOnNet[] endPoints,
            LODNetworkConstraint dataFilter,
            PathFilter pathRequestInfo,
            int networkLevel) throws LODNetworkException {
        // Counts every path reached, valid or not; numValidPaths counts only those the filter
        // accepts.
        int numPathsFound = 0;
        int numValidPaths = 0;
        double shortestPathCost = Double.MAX_VALUE;
        ArrayList<LogicalSubPath> validPaths = new ArrayList<LogicalSubPath>(10);

        // Prepare data structures for searching.
        TmpSearchData tmpData = initSearch(startPoints, endPoints,
                dataFilter, networkLevel);

        // Find in-segment path. Express as single link - unit cost dijkstra.
        {
            // Same-link pairs become single-link paths and go through the same filter as network
            // paths.
            SameLinkMatchedPointPair[] candPaths = removeSameLinkMatchedPoints(tmpData.heavyStartPoints, tmpData.nodeToEndPoints);
            if (candPaths != null && candPaths.length > 0) {
                LogicalSubPath[] paths = createSingleLinkSubPaths(candPaths, tmpData.userDataCategories, networkLevel);
                for (int i = 0; i < paths.length; i ++) {
                    numPathsFound ++;
                    // A null filter accepts every path.
                    if (pathRequestInfo == null ||
                            pathRequestInfo.isValid(paths[i])) {
                        double pathCost = paths[i].getCosts()[0];
                        if (pathCost < shortestPathCost) {
                            shortestPathCost = pathCost;
                        }
                        addSubPath(paths[i], validPaths);
                        numValidPaths ++;
                        if (logger.getLevel() <= 0) logger.finest(numPathsFound + " paths found");
                    }
                }
            }
        }

        // The last visited node id. For logging purpose only.
        long lastNodeId = Long.MIN_VALUE;

        int rounds = 0;
        VisitedNode minNode = null;
        // Nodes come from getNextNodeToExpand instead of reading the queue directly.
        minNode = getNextNodeToExpand();
        while (minNode != null) {
            rounds ++;

            long minNodeId = minNode.getId();
            if (logger.getLevel() == 0) logger.finest(String.valueOf(minNodeId));

            // Check destination nodes.
            List<MatchedPoint> endPointResults = getMatchedEndPoints(
                    tmpData.nodeToEndPoints.get(minNodeId), minNode,
                    tmpData.userDataCategories, tmpData.currAnalysisInfo,
                    tmpData.combinedAnalysisInfo, dataFilter, networkLevel);
            // The node's destination set is looked up here, not taken out of
            // tmpData.nodeToEndPoints, so later arrivals at the same node can produce further
            // paths; only the first match is used each time.
            if (endPointResults != null && endPointResults.size() > 0) {
                MatchedPoint point = endPointResults.get(0);
                // Always built as a full sub-path, which the cast to LogicalSubPath depends on.
                LogicalSubPath path = (LogicalSubPath) prepareSubPath(tmpData.heavyStartPoints, point, minNode, networkLevel, true, lccs, nccs, ne);
                numPathsFound ++;
                if (pathRequestInfo == null ||
                        pathRequestInfo.isValid(path)) {
                    double pathCost = path.getCosts()[0];
                    if (pathCost < shortestPathCost) {
                        shortestPathCost = pathCost;
                    }
                    addSubPath(path, validPaths);
                    numValidPaths ++;
                    if (logger.getLevel() <= 0) logger.finest(numValidPaths + " valid paths found");

                }
            }

            // allPathsRelax enqueues every relaxed neighbor without comparing against an earlier
            // arrival, which is how separate paths to one node are kept apart.
            allPathsExpand(minNode, tmpData.heavyStartPoints,
                    tmpData.heavyEndPoints, tmpData.fullyExpandedNodes,
                    tmpData.userDataCategories, tmpData.currAnalysisInfo, tmpData.combinedAnalysisInfo,
                    Double.POSITIVE_INFINITY, dataFilter, networkLevel, tmpData.stat, null);

            minNode = getNextNodeToExpand();
        }

        // Reads startPoints[0] and endPoints[0], so both arrays need at least one element.
        logger.debug(startPoints[0] + " - " + endPoints[0] + ". Total number of rounds is " + rounds, "BreadthFirstSearch", "kShortestPaths");
        for (int i = 1; i <= tmpData.stat.getNumLinkLevels(); i ++)
            logger.debug("Number of expansions on link level " + i + " is " + tmpData.stat.getNumExpansions(i),
                    "BreadthFirstSearch", "kShortestPaths");

        logger.debug("Encountered " + numPathsFound + " paths.");
        logger.debug("Encountered " + numValidPaths + " valid paths.");

        return (LogicalSubPath[]) validPaths.toArray(new LogicalSubPath[0]);
    }

    /**
     * Appends without removing duplicates.
     */
    private static void addSubPath(LogicalSubPath s, List<LogicalSubPath> result) {
        result.add(s);
    }

    /**
     * Explores everything reachable from the start points with no cost bound and records each
     * dequeued node in the tree, which is created from the nodes adjacent to the start points.
     */
    private NetworkSearchTree computeNetworkSearchTree(PointOnNet[] startPoints,
            int networkLevel, LODNetworkConstraint networkConstraint)
            throws LODNetworkException {
        if (networkConstraint != null) {
            networkConstraint.reset();
        }
        reset();

        LongHashMap<VisitedNode> fullyExpandedNodes = new LongHashMap<VisitedNode>(5096);
        int numLinkLevels = ne.getNetworkIO().readNumberOfLinkLevels();
        Statistics stat = new Statistics(numLinkLevels);

        LogicalNetLink l = null;
        LogicalNetNode n = null;

        LODAnalysisInfo currAnalysisInfo = new LODAnalysisInfo(lccs, nccs,
                networkLevel);
        LODAnalysisInfo combinedAnalysisInfo;
        if (initialAnalysisInfo != null) {
            combinedAnalysisInfo = new LODAnalysisInfo(lccs, nccs,
                    networkLevel);
        }
        else {
            combinedAnalysisInfo = currAnalysisInfo;
        }

        int[] userDataCategories = AnalysisUtility.mergeAscendingIntArray(AnalysisUtility.getUserDataCategories(networkConstraint,
                null, lccs, nccs, lls, null), getUserDataCategories());

        HeavyPointOnNet[] startIpnt = ne.getHeavyPointsOnNet(startPoints, userDataCategories, null);
        initialize(startIpnt, null, userDataCategories, null, currAnalysisInfo,
                combinedAnalysisInfo, networkConstraint, Double.POSITIVE_INFINITY,
                null, null, networkLevel);

        // The analysis level doubles as the tree's direction; allDetourShortestPaths passes
        // opposite values for its two trees.
        int direction = networkLevel;
        NetworkSearchTree tree = new NetworkSearchTree(getAdjacentNodes(
                startIpnt), direction);

        int rounds = 0;
        VisitedNode minNode = (VisitedNode) queue.deleteMin();
        while (minNode != null) {
            rounds ++;

            // Each node is expanded before being added, so its neighbors are queued before it
            // enters the tree.
            expand(minNode, startIpnt, null, fullyExpandedNodes, userDataCategories, currAnalysisInfo, combinedAnalysisInfo, Double.POSITIVE_INFINITY, null, null, networkConstraint, networkLevel, stat, null, null, false, true);

            tree.addNode(minNode);

            minNode = (VisitedNode) queue.deleteMin();
        }

        logger.debug("Total number of rounds from/to " + pointArrayToString(startPoints) + " is " + rounds,
                "NetworkSearch", "computeNetworkSearchTree");
        for (int i = 1; i <= numLinkLevels; i ++)
            logger.debug("Number of expansions on link level " + i + " is " + stat.getNumExpansions(i),
                    "NetworkSearch", "computeNetworkSearchTree");


        return tree;
    }

    /**
     * Builds a forward tree from the start points at networkLevel and a backward tree from the end
     * points at the other level (1 becomes 2, 2 becomes 1, and any other value becomes 2), then
     * joins them at shared nodes.
     */
    LogicalSubPath[] allDetourShortestPaths(PointOnNet[] startPoints, PointOnNet[] endPoints,
            double detourPercentage,
            LODNetworkConstraint dataFilter,
            int networkLevel) throws LODNetworkException {

        NetworkSearchTree startNodeTree = computeNetworkSearchTree(startPoints,
                networkLevel, dataFilter);
        int newDirection = 2;
        if (networkLevel == 2) {
            newDirection = 1;
        }
        NetworkSearchTree toNodeTree = computeNetworkSearchTree(endPoints,
                newDirection, dataFilter);

        return mergeForwardBackwardTrees(startNodeTree, toNodeTree, startPoints,
                endPoints, detourPercentage, dataFilter, networkLevel);
    }

    /**
     * For each forward-tree node that the backward tree also holds and that is not inside an
     * earlier detour, the combined primary cost is compared with detourPercentage as an absolute
     * limit. Example: forward cost 4 plus backward cost 3 against 8 gives 7, so a path is built;
     * against 6 it is skipped.
     */
    private LogicalSubPath[] mergeForwardBackwardTrees(NetworkSearchTree startPointTree,
            NetworkSearchTree toPointTree, PointOnNet[] startPoints,
            PointOnNet[] endPoints, double detourPercentage, LODNetworkConstraint dataFilter,
            int networkLevel)
            throws LODNetworkException {
        int[] userDataCategories = AnalysisUtility.mergeAscendingIntArray(
                AnalysisUtility.getUserDataCategories(dataFilter, null, lccs, nccs, lls, null),
                getUserDataCategories());
        // Both point sets are projected again because prepareSubPath needs heavy points for each
        // half.
        HeavyPointOnNet[] projectedStartPoints = ne.getHeavyPointsOnNet(startPoints,
                userDataCategories, null);
        HeavyPointOnNet[] projectedEndPoints = ne.getHeavyPointsOnNet(endPoints,
                userDataCategories, null);

        ArrayList<LogicalSubPath> allDetourPaths = new ArrayList<LogicalSubPath>();
        LongHashSet intersectionNodes = new LongHashSet();
        Iterator<VisitedNode> startPointIt = startPointTree.nodeIterator();
        while (startPointIt.hasNext()) {
            VisitedNode vNode = startPointIt.next();
            long nodeId = vNode.getId();
            // Nodes on a detour already built are skipped, so the same path is not produced again
            // from each of its inner nodes.
            if (intersectionNodes.contains(nodeId)) {
                continue;
            }
            double[] vNodeCosts = vNode.getCosts();
            LogicalSubPath forwardSubPath = null;
            LogicalSubPath backwardSubPath = null;
            // Only nodes reached from both sides can be meeting points.
            VisitedNode mNode = toPointTree.getNode(nodeId);
            if (mNode == null) {
                continue;
            }
            double[] mNodeCosts = mNode.getCosts();

            if (vNodeCosts[0] + mNodeCosts[0] <= detourPercentage) {
                PointOnNet[] matchedNodes = new PointOnNet[]{new PointOnNet(nodeId)};
                // The meeting node is wrapped as the matched end point for both halves.
                MatchedPoint newResult = new MatchedPoint(ne.getHeavyPointsOnNet(
                        matchedNodes, null, null)[0], projectedEndPoints, true);
                forwardSubPath = (LogicalSubPath) prepareSubPath(projectedStartPoints,
                        newResult, vNode, startPointTree.getDirection(),
                        true, lccs, nccs, ne);
                backwardSubPath = (LogicalSubPath) prepareSubPath(projectedEndPoints,
                        newResult, mNode, toPointTree.getDirection(),
                        true, lccs, nccs, ne);
                // The backward half runs from the end points to the meeting node, so it is
                // reversed before being appended to the forward half.
                backwardSubPath.reverse();
                // Costs are summed for every calculator index, not only the primary one used in
                // the test above.
                double[] sumCosts = new double[vNodeCosts.length];
                for (int i = 0; i < sumCosts.length; i ++) {
                    sumCosts[i] = vNodeCosts[i] + mNodeCosts[i];
                }
                LogicalPath combinedPath = forwardSubPath.getReferencePath().append(
                        backwardSubPath.getReferencePath());
                long[] nodeIds = combinedPath.getNodeIds();
                // Marks every node after the first on the combined path; the first node is not
                // marked.
                for (int i = 1; i < combinedPath.getNumberOfNodes(); i ++)
                    intersectionNodes.add(nodeIds[i]);
                // The combined sub-path starts at the forward half's start percentage and ends on
                // its last link at the backward half's end percentage.
                allDetourPaths.add(new LogicalSubPathImpl(combinedPath, 0,
                        forwardSubPath.getStartPercentage(),
                        combinedPath.getNumberOfLinks() - 1,
                        backwardSubPath.getEndPercentage(),
                        sumCosts, null));
            }
        }

        return (LogicalSubPath[]) allDetourPaths.toArray(new LogicalSubPath[0]);
    }

    /**
     * One path per pair in the same order, so index i of the result matches points[i];
     * shortestPathsInternal relies on this when pairing them.
     */
    protected LogicalSubPath[] createSingleLinkSubPaths(SameLinkMatchedPointPair[] points,
            int[] userDataCategories, int networkLevel) throws LODNetworkException {
        LogicalSubPath[] paths = new LogicalSubPath[points.length];
        for (int i = 0; i < points.length; i ++) {
            paths[i] = createSingleLinkSubPath(points[i], userDataCategories, networkLevel);
        }
        return paths;
    }

    /**
     * Builds a one-link path for two points on one link. Travel runs from the start node to the
     * end node when the start percentage is not past the end percentage, and otherwise from the
     * end node back with both percentages mirrored, so each is measured from the node the path
     * starts at.
     */
    protected LogicalSubPath createSingleLinkSubPath(SameLinkMatchedPointPair points,
            int[] userDataCategories, int networkLevel) throws LODNetworkException {
        LogicalLink link = points.startPont.point.getLink();

        long[] linkIds = new long[]{link.getId()};
        long[] nodeIds = new long[2];

        double start = points.startPont.point.getPercentage();
        double end = points.endPoint.point.getPercentage();

        if (start <= end) {
            nodeIds[0] = link.getStartNodeId();
            nodeIds[1] = link.getEndNodeId();
        }
        else {
            nodeIds[0] = link.getEndNodeId();
            nodeIds[1] = link.getStartNodeId();
        }

        LODAnalysisInfo analysisInfo = new LODAnalysisInfo(lccs, nccs, networkLevel);
        AnalysisUtility.setAnalysisInfoForStartPoint(analysisInfo, nodeIds, linkIds, null, 0, networkLevel, userDataCategories, ne);
        // One entry per link cost calculator, each adding the node calculator at the same index,
        // so nccs must be at least as long as lccs.
        double[] costs = new double[lccs.length];
        for (int i = 0; i < costs.length; i ++) {
            costs[i] = nccs[i].getNodeCost(analysisInfo) + lccs[i].getLinkCost(analysisInfo);
        }

        LogicalPath path = new LogicalPathImpl(linkIds, nodeIds, costs, null,
                networkLevel == 2);

        // Example: start 0.8 and end 0.3 run end to start and become 0.2 and 0.7.
        double startPercentage = 0;
        double endPercentage = 0;
        if (start <= end) {
            startPercentage = start;
            endPercentage = end;
        }
        else {
            startPercentage = 1 - start;
            endPercentage = 1 - end;
        }

        double[] subCosts = new double[costs.length];
        for (int i = 0; i < subCosts.length; i ++) {
            // Full-link costs are scaled by the covered fraction. Example: cost 10 over 0.2 to 0.7
            // gives 10 × 0.5 = 5, whichever way the link is travelled.
            subCosts[i] = costs[i] * (endPercentage - startPercentage);
        }

        return new LogicalSubPathImpl(path, 0, startPercentage, 0, endPercentage, subCosts,
                null);
    }

    /**
     * Returns the first start and target pair found on one link where the target is at or past the
     * start or the link is bidirected, scanning start points in order and targets within each;
     * null when there is none.
     */
    protected HeavyPointOnNet[] getPointsWithCommonLink(HeavyPointOnNet[] allPoints,
            HeavyPointOnNet[] targetPoints) throws LODNetworkException {
        for (int i = 0; i < allPoints.length; i ++) {
            HeavyPointOnNet startPoint = allPoints[i];
            // Only points on links can share a link; node points are skipped.
            if (startPoint.isPointOnLink()) {
                long startLinkId = startPoint.getLinkId();
                for (int j = 0; j < targetPoints.length; j ++) {
                    HeavyPointOnNet endPoint = targetPoints[j];
                    if (endPoint.isPointOnLink() &&
                        endPoint.getLinkId() == startLinkId) {
                        if ((endPoint.getPercentage() >= startPoint.getPercentage())) {
                            return new HeavyPointOnNet[]{startPoint, endPoint};
                        }
                        if (endPoint.getLink().isBidirected()) {
                            return new HeavyPointOnNet[]{startPoint, endPoint};
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * For each start point on a link, every destination array in nodeToEndPoints is scanned for
     * points on that link that the start can reach along it. Each hit becomes a pair and its array
     * is later removed from the node sets, with nodes whose sets empty dropped from the map. One
     * array can yield several pairs when several of its points lie on the link.
     */
    protected SameLinkMatchedPointPair[] removeSameLinkMatchedPoints(HeavyPointOnNet[] startPoints,
            HashMap<Long, HashSet<HeavyPointOnNet[]>> nodeToEndPoints)
            throws LODNetworkException {
        List<SameLinkMatchedPointPair> results = new ArrayList<SameLinkMatchedPointPair>();
        // Collected across the whole call, so removeAll on each later set also drops arrays
        // matched for earlier entries or earlier start points.
        List<HeavyPointOnNet[]> allRemovedEndPoints = new ArrayList<HeavyPointOnNet[]>();
        List<Long> allRemovedEndNodes = new ArrayList<Long>();

        for (int i = 0; i < startPoints.length; i ++) {
            HeavyPointOnNet startPoint = startPoints[i];
            if (startPoint.isPointOnLink()) {
                long startLinkId = startPoint.getLinkId();

                for (Map.Entry<Long, HashSet<HeavyPointOnNet[]>> entry : nodeToEndPoints.entrySet()) {
                    Long endNodeId = entry.getKey();
                    HashSet<HeavyPointOnNet[]> endPointsSet = entry.getValue();

                    Iterator<HeavyPointOnNet[]> endPointsIt = endPointsSet.iterator();
                    while (endPointsIt.hasNext()) {
                        HeavyPointOnNet[] allEndPoints = endPointsIt.next();

                        for (int j = 0; j < allEndPoints.length; j ++) {
                            HeavyPointOnNet endPoint = allEndPoints[j];
                            if (endPoint.isPointOnLink() &&
                                    endPoint.getLinkId() == startLinkId) {
                                // Reachable along the link means at or beyond the start
                                // percentage, or anywhere when the link is bidirected. Example: a
                                // start at 0.6 matches an end at 0.4 only on a bidirected link.
                                if ((endPoint.getPercentage() >= startPoint.getPercentage()) ||
                                        (endPoint.getLink().isBidirected())) {
                                    MatchedPoint mp1 = new MatchedPoint(startPoint, startPoints, false);
                                    MatchedPoint mp2 = new MatchedPoint(endPoint, allEndPoints, false);
                                    results.add(new SameLinkMatchedPointPair(mp1, mp2));
                                    allRemovedEndPoints.add(allEndPoints);
                                }
                            }
                        }
                    }

                    // Removal waits until the set's iterator is finished, since changing the set
                    // during that iteration would break the iterator.
                    endPointsSet.removeAll(allRemovedEndPoints);
                    if (endPointsSet.isEmpty()) {
                        allRemovedEndNodes.add(endNodeId);
                    }
                }

                // Node entries are removed only after the entry-set loop ends, because removing
                // from the map during that loop would break its iterator.
                Iterator<Long> removalIt = allRemovedEndNodes.iterator();
                while (removalIt.hasNext()) {
                    nodeToEndPoints.remove(removalIt.next());
                }
            }
        }

        return (SameLinkMatchedPointPair[]) results.toArray(new SameLinkMatchedPointPair[0]);
    }

    @Override
    public LogicalSubPath shortestPath(PointOnNet[] startPoints,
            PointOnNet[] endPoints,
            LODNetworkConstraint dataFilter, int networkLevel)
            throws LODNetworkException {
        // tmpData carries the heavy points, the destination map, the merged categories, the
        // analysis info and the statistics used below.
        TmpSearchData tmpData = initSearch(startPoints, endPoints, dataFilter,
                networkLevel);

        // Find in-segment path. Express as single link - unit cost dijkstra.
        {
            SameLinkMatchedPointPair[] candPaths = removeSameLinkMatchedPoints(tmpData.heavyStartPoints, tmpData.nodeToEndPoints);
            if (candPaths != null && candPaths.length > 0) {
                // When any same-link pair exists, the cheapest single-link path is returned and no
                // node search runs.
                return getMinSubPath(createSingleLinkSubPaths(candPaths, tmpData.userDataCategories, networkLevel));
            }
        }

        // The last visited node id. For logging purpose only.
        long lastNodeId = Long.MIN_VALUE;

        int rounds = 0;
        VisitedNode minNode = null;
        minNode = getNextNodeToExpand();
        double costBound = Double.POSITIVE_INFINITY;
        while (minNode != null) {
            rounds ++;

            lastNodeId = minNode.getId();
            if (logger.getLevel() == 0) logger.finest(String.valueOf(lastNodeId));

            // Check destination nodes.
            List<MatchedPoint> endPointResults = removeMatchedEndPoints(tmpData.nodeToEndPoints, minNode,
                    tmpData.userDataCategories, tmpData.currAnalysisInfo, tmpData.combinedAnalysisInfo,
                    dataFilter, networkLevel);
            // The first dequeued node that matches any destination ends the search, using that
            // node's first match.
            if (endPointResults != null && endPointResults.size() > 0) {
                MatchedPoint point = endPointResults.get(0);

                logger.debug(pointArrayToString(startPoints) + " - " + point.point + " costs " + minNode.getCosts()[0] + ". Total number of rounds is " + rounds,
                        "NetworkSearch", "shorestPath");
                for (int i = 1; i <= tmpData.stat.getNumLinkLevels(); i ++)
                    logger.debug("Number of expansions on link level " + i + " is " + tmpData.stat.getNumExpansions(i),
                            "NetworkSearch", "shorestPath");

                return (LogicalSubPath) prepareSubPath(tmpData.heavyStartPoints, point, minNode, networkLevel, true, lccs, nccs, ne);
            }

            // End points are passed to expand here, while the multi-destination searches pass
            // null.
            expand(minNode, tmpData.heavyStartPoints, tmpData.heavyEndPoints, tmpData.fullyExpandedNodes,
                    tmpData.userDataCategories, tmpData.currAnalysisInfo, tmpData.combinedAnalysisInfo,
                    costBound,
                    null, null, dataFilter, networkLevel, tmpData.stat, null, null, false, true);

            minNode = getNextNodeToExpand();
        }

        logger.info("No path found from " + pointArrayToString(startPoints) + " to " + pointArrayToString(endPoints) + ". Last node at round " + rounds + " is: " + lastNodeId,
                "NetworkSearch", "shorestPath");

        // null means the queue ran out without reaching any destination.
        return null;
    }

    public LogicalSubPath[] shortestPaths(PointOnNet[] startPoint,
            PointOnNet[][] endPoints,
            LODNetworkConstraint dataFilter, int networkLevel)
            throws LODNetworkException {
        // The internal search builds full sub-paths, with fullSubPath true, before they are
        // converted.
        return AnalysisUtility.lightSubPathsToSubPaths(shortestPathsInternal(startPoint,
                endPoints, dataFilter, networkLevel, true));
    }

    public LogicalLightSubPath[] shortestPathsLight(PointOnNet[] startPoints,
            PointOnNet[][] endPoints,
            LODNetworkConstraint dataFilter, int networkLevel)
            throws LODNetworkException {
        // fullSubPath false lets prepareSubPath build light sub-paths.
        return shortestPathsInternal(startPoints, endPoints, dataFilter,
                networkLevel, false);
    }

    /**
     * Lists the remaining destination arrays for the log inside a single pair of brackets, with no
     * separator between arrays.
     */
    private static String endPointsToString(HashMap<Long, HashSet<HeavyPointOnNet[]>> nodeToEndPoints) {
        StringBuilder buf = new StringBuilder();
        buf.append('[');
        for (HashSet<HeavyPointOnNet[]> set : nodeToEndPoints.values()) {
            for (HeavyPointOnNet[] points : set) {
                buf.append(pointArrayToString(points));
            }
        }
        buf.append(']');
        return buf.toString();
    }

    private LogicalLightSubPath[] shortestPathsInternal(PointOnNet[] startPoints,
            PointOnNet[][] endPoints,
            LODNetworkConstraint dataFilter, int networkLevel,
            boolean fullSubPath)
            throws LODNetworkException {
        if (dataFilter != null) {
            dataFilter.reset();
        }
        reset();

        LongHashMap<VisitedNode> fullyExpandedNodes = new LongHashMap<VisitedNode>(1024);
        int numLinkLevels = ne.getNetworkIO().readNumberOfLinkLevels();
        Statistics stat = new Statistics(numLinkLevels);
        LODAnalysisInfo currAnalysisInfo = new LODAnalysisInfo(lccs, nccs,
                networkLevel);
        LODAnalysisInfo combinedAnalysisInfo;
        if (initialAnalysisInfo != null) {
            combinedAnalysisInfo = new LODAnalysisInfo(lccs, nccs,
                    networkLevel);
        }
        else {
            combinedAnalysisInfo = currAnalysisInfo;
        }

        // # of paths found.
        int numPathsFound = 0;

        int[] userDataCategories = AnalysisUtility.mergeIntArray(
                AnalysisUtility.getUserDataCategories(dataFilter, null, lccs, nccs, lls, null),
                getUserDataCategories());
        if (userDataCategories != null) {
            logger.debug("User data categories: ");
            for (int i = 0; i < userDataCategories.length; i ++)
                logger.debug(" " + userDataCategories[i]);
        }

        HeavyPointOnNet[] startIpnt = null;
        HeavyPointOnNet[][] endIpnt = new HeavyPointOnNet[endPoints.length][];
        try {
            startIpnt = ne.getHeavyPointsOnNet(startPoints, userDataCategories, null);
            for (int i = 0; i < endPoints.length; i ++)
                endIpnt[i] = ne.getHeavyPointsOnNet(endPoints[i], userDataCategories, null);
        }
        catch (Throwable e) {
            if (userDataCategories == null || userDataCategories.length <= 0) {
                logger.error(e.getMessage());
                throw new LODNetworkException(e.getMessage());
            }
            else {
                logger.warn(e.getMessage());
                startIpnt = ne.getHeavyPointsOnNet(startPoints, null, null);
                for (int i = 0; i < endPoints.length; i ++)
                    endIpnt[i] = ne.getHeavyPointsOnNet(endPoints[i], null, null);
            }
        }

        // Set up mapping from end points to array of heavy points on net.
        HashMap<Long, HashSet<HeavyPointOnNet[]>> nodeToEndPoints = buildNodeToEndPointsMap(endIpnt);

        // Set up mapping from LRS end point array to index.
        HashMap<HeavyPointOnNet[], Integer> endPointToIndex = new HashMap<HeavyPointOnNet[], Integer>();
        for (int i = 0; i < endPoints.length; i ++) {
            endPointToIndex.put(endIpnt[i], i);
        }

        initialize(startIpnt, null, userDataCategories, null, currAnalysisInfo,
                combinedAnalysisInfo, dataFilter, Double.POSITIVE_INFINITY,
                null, null, networkLevel);

        // Final results.
        LogicalLightSubPath[] results = new LogicalLightSubPath[endPoints.length];

        // Find in-segment path. Express as single link - unit cost dijkstra.
        {
            SameLinkMatchedPointPair[] candPaths = removeSameLinkMatchedPoints(startIpnt, nodeToEndPoints);
            if (candPaths != null) {
                LogicalSubPath[] tmpPaths = createSingleLinkSubPaths(candPaths, userDataCategories, networkLevel);
                for (int i = 0; i < tmpPaths.length; i ++) {
                    // candPaths and tmpPaths share indices; a later, cheaper pair for the same
                    // destination replaces the earlier one without being counted again. results is
                    // indexed like endPoints, and null marks a destination not yet reached.
                    int index = endPointToIndex.get(candPaths[i].endPoint.points);
                    if (results[index] == null) {
                        numPathsFound ++;
                        results[index] = tmpPaths[i];
                    }
                    else if (results[index].getCosts()[0] > tmpPaths[i].getCosts()[0]) {
                        results[index] = tmpPaths[i];
                    }
                }
            }
        }

        // Every destination was resolved on a shared link, so no node search runs.
        if (numPathsFound == endPoints.length) {
            return results;
        }

        // The last visited node id. For logging purpose only.
        long lastNodeId = Long.MIN_VALUE;

        int rounds = 0;
        VisitedNode minNode = (VisitedNode) queue.deleteMin();
        // costBound is never lowered in this method, so every expansion is unbounded.
        double costBound = Double.POSITIVE_INFINITY;

        while (minNode != null) {
            rounds ++;

            lastNodeId = minNode.getId();
            if (logger.getLevel() <= 0) logger.finest(String.valueOf(lastNodeId));

            // Check end points.
            List<MatchedPoint> endPointResults = removeMatchedEndPoints(nodeToEndPoints, minNode,
                    userDataCategories, currAnalysisInfo, combinedAnalysisInfo,
                    dataFilter, networkLevel);
            if (endPointResults != null) {
                for (MatchedPoint r : endPointResults) {
                    int index = endPointToIndex.get(r.points);
                    // The first match for a destination wins; later matches for the same index are
                    // ignored.
                    if (results[index] == null) {
                        results[index] = prepareSubPath(startIpnt, r, minNode, networkLevel, fullSubPath, lccs, nccs, ne);
                        numPathsFound ++;
                    }
                }
            }

            // Checked before expanding, so the node that resolves the last destination is never
            // expanded.
            if (numPathsFound == endPoints.length) {
                logger.debug("Total number of rounds is " + rounds, "NearestNeighborPairwiseShortestPaths", "shorestPaths");
                for (int i = 1; i <= numLinkLevels; i ++)
                    logger.debug("Number of expansions on link level " + i + " is " + stat.getNumExpansions(i),
                            "NearestNeighborPairwiseShortestPaths", "shorestPaths");
                return results;
            }

            expand(minNode, startIpnt, null, fullyExpandedNodes, userDataCategories, currAnalysisInfo, combinedAnalysisInfo, costBound, null, null, dataFilter, networkLevel, stat, null, null, false, true);


            minNode = (VisitedNode) queue.deleteMin();
        }

        // Reached only when the queue empties first; results keeps null at each unresolved index.
        String msg = "Not all paths found from " + pointArrayToString(startPoints) + ". Number of paths found is " + numPathsFound + ". Last node at round " + rounds + " is: " + lastNodeId;
        // Remaining destinations are appended to the message only when more than 50000 rounds ran.
        if (rounds > 50000) {
            msg += ". Remaining points :" + endPointsToString(nodeToEndPoints);
        }
        logger.info(msg, "Dijkstra", "shorestPathsInternal");
        return results;
    }

    /**
     * Runs a full shortest path search at analysis level 1, whatever level the caller works at,
     * and reports whether it returned a path.
     */
    boolean isReachable(PointOnNet[] startPoints,
            PointOnNet[] endPoints,
            LODNetworkConstraint dataFilter)
            throws LODNetworkException {
        LogicalSubPath shortestPath = shortestPath(startPoints,
                endPoints, dataFilter, 1);
        return shortestPath != null;
    }

    /**
     * Returns the cheapest of the given sub paths.
     *
     * @param subPaths
     *        Array of LogicalSubPath.
     * @return
     *        Shortest path.
     */
    protected LogicalSubPath getMinSubPath(LogicalSubPath[] subPaths) {
        // null or empty input gives null.
        if (subPaths == null || subPaths.length == 0) {
            return null;
        }

        // Default element for comparison.
        LogicalSubPath result = subPaths[0];

        double minCosts = result.getCosts()[0];
        // Starts at index 0, so the first path is compared with itself; the strict comparison
        // keeps the earliest path on ties.
        for (int i = 0; i < subPaths.length; i ++) {
            double currCost = subPaths[i].getCosts()[0];
            if (currCost < minCosts) {
                minCosts = currCost;
                result = subPaths[i];
            }
        }

        return result;
    }

    /**
     * Expand a node: relax all its incident links and queue the reachable
     * adjacent nodes.
     *
     * @param fromNode
     *        The node to be expanded.
     * @param startIpnt
     *        An array of start points.
     * @param endIpnt
     *        An array of end points.
     * @param fullyExpandedNodes
     *        Nodes that are not expanded further.
     * @param userDataCategories
     *        An array of user data categories.
     * @param currAnalysisInfo
     *        The current analysis information object on current destination graph level.
     * @param heuristicAnalysisInfo
     *        The heuristic analysis information objects on all other graph levels.
     * @param withinCost
     *        Cost bound for terminating search.
     * @param dataFilter
     *        The data filter.
     * @param networkLevel
     *        The network analysis level (i.e., the level being explored).
     * @param stat
     *        Statistics object, which records information such as number of expansions at each link level.
     * @param maxDist
     *        Passed on to the relaxation of each link.
     * @return
     *        The expanded node instance.
     * @throws LODNetworkException
     */
    protected LogicalNetNode allPathsExpand(VisitedNode fromNode,
            HeavyPointOnNet[] startIpnt,
            HeavyPointOnNet[] endIpnt,
            LongHashMap<VisitedNode> fullyExpandedNodes,
            int[] userDataCategories,
            LODAnalysisInfo currAnalysisInfo,
            LODAnalysisInfo heuristicAnalysisInfo,
            double withinCost,
            LODNetworkConstraint dataFilter,
            int networkLevel,
            Statistics stat,
            double[] maxDist)
            throws LODNetworkException {
        long nodeId = fromNode.getId();
        if (nodeId == 522602943726614L) System.out.println("Prepare to expand node 522602943726614");
        // A null partition gives the caller null, and the node is neither expanded nor recorded.
        LogicalPartition partition = getElementPartition(fromNode, userDataCategories, null);
        if (partition == null) {
            return null;
        }

        LogicalNetNode fromNodeInstance = partition.getNode(nodeId);

        // Only nodes strictly below the bound are expanded; a node at or above it is recorded in
        // fullyExpandedNodes, so allPathsRelax will not queue it again. With the infinite bound
        // allPaths passes, only a node of infinite cost is recorded.
        if (fromNode.getCosts()[0] < withinCost) {
            stat.incNumExpansions(fromNode.getLinkLevel());

            // Set up current and combined heuristic analysis info.
            setCurrLinkNodeAnalysisInfo(currAnalysisInfo, heuristicAnalysisInfo, fromNodeInstance, fromNode, partition, dataFilter);

            // Attempt to relax all incident edges.
            LogicalNetLink[] fromLinks = getNextLinks(fromNodeInstance, networkLevel);
            // A null link array leaves nothing to relax.
            if (fromLinks != null) {
                LogicalNetLink l = null;
                for (int i = 0; i < fromLinks.length; i ++) {
                    l = fromLinks[i];
                    // Null slots in the link array are skipped.
                    if (l == null) {
                        continue;
                    }
                    if (l.getId() == 1000000000007296192L) System.out.println("Got link 1000000000007296192");

                    // Load the full link when only part of it is loaded.
                    if (l.isPartiallyLoaded()) {
                        // Partially loaded links are replaced with fully loaded copies before
                        // their state and far node are read.
                        l = AnalysisUtility.getFullyLoadedLink(l, userDataCategories, null, ne);
                    }
                    if (l.isActive()) {
                        LogicalNetNode nextNode = getNextNode(fromNodeInstance, l, fromNode, networkLevel, userDataCategories, null);
                        // The next node might not on partition at expanding level.
                        if (nextNode == null) {
                            // A missing neighbor is logged and skipped without ending the
                            // expansion.
                            logger.info("Node next to link "  + l.getId() + " does not exist on link level " + fromNode.getLinkLevel() + ", or navigation direction is incorrect.");
                            continue;
                        }
                        // Inactive neighbors are skipped before relaxation; allPathsRelax checks
                        // activity again.
                        if (!nextNode.isActive()) {
                            continue;
                        }
                        allPathsRelax(fromNode, l, fromNodeInstance, nextNode, startIpnt, endIpnt, fullyExpandedNodes, userDataCategories, currAnalysisInfo, heuristicAnalysisInfo, withinCost, dataFilter, networkLevel, maxDist);
                    }
                }
            }
        }
        else {
            fullyExpandedNodes.put(nodeId, fromNode);
        }

        // The node instance is returned even when the node was only recorded and not expanded.
        return fromNodeInstance;
    }

    protected VisitedNode allPathsRelax(VisitedNode currNode,
            LogicalNetLink link,
            LogicalNetNode currNodeInstance,
            LogicalNetNode nextNodeInstance,
            HeavyPointOnNet[] startIpnt,
            HeavyPointOnNet[] endIpnt,
            LongHashMap<VisitedNode> fullyExpandedNodes,
            int[] userDataCategories,
            LODAnalysisInfo currAnalysisInfo,
            LODAnalysisInfo heuristicAnalysisInfo,
            double withinCost,
            LODNetworkConstraint dataFilter,
            int networkLevel,
            double[] maxDist)
            throws LODNetworkException {
        // Loads the next link and node values into both analysis info objects first, because the
        // filter reads the heuristic info and the calculators read the current info.
        setAnalysisInfoForNextNode(link, nextNodeInstance, currAnalysisInfo, heuristicAnalysisInfo);

        if (link.getId() == 1000000000007296192L) System.out.println("Got link 1000000000007296192");
        // Check data filter for the next link before applying both link and
        // node costs.
        if (dataFilter != null &&
                !dataFilter.isSatisfied(heuristicAnalysisInfo)) {
            return null;
        }

        // Only the first link and node calculators decide the cost used for the bound.
        double edgeCost = lccs[0].getLinkCost(currAnalysisInfo);
        double nodeCost = nccs[0].getNodeCost(currAnalysisInfo);
        // The next element's cost is derived from currNode's cost plus these two values by
        // computeNextElementCost.
        double nextCosts = computeNextElementCost(currNode, nodeCost, edgeCost);

        if (!nextNodeInstance.isActive()) {
            return null;
        }
        long nextNodeId = nextNodeInstance.getId();
        // Nodes recorded as fully expanded are never queued again.
        if (fullyExpandedNodes.containsKey(nextNodeId)) {
            return null;
        }
        // A neighbor strictly above the bound is dropped; one equal to it is kept.
        if (nextCosts > withinCost) {
            return null;
        }

        // Locate the next node's partition on link level to be expanded.
        int linkLevelToExpand = lls.getLinkLevelToExpand(currAnalysisInfo);
        // A level below 1 from the selector means this neighbor is not queued at all.
        if (linkLevelToExpand < 1) {
            return null;
        }
        int partitionId = nextNodeInstance.getPartitionId();
        // When the level to expand differs from currNode's, the partition id is looked up for the
        // new level instead of taken from the node instance.
        if (currNode.getLinkLevel() != linkLevelToExpand) {
            partitionId = ne.getNodePartitionId(nextNodeId, linkLevelToExpand);
        }

        VisitedNode nextNode = null;
        Object userObject = null;
        if (currAnalysisInfo != null) {
            userObject = currAnalysisInfo.getNextUserObject();
        }

        nextNode = createNextElement(currNode, currAnalysisInfo,
                userObject, nextCosts, nodeCost, linkLevelToExpand,
                partitionId, endIpnt, networkLevel);

        // Every relaxed neighbor is inserted, even when the same node was queued before along
        // another path.
        queue.insert(nextNode);

        return nextNode;
    }

    /**
     * PriorityQueue that ignores the Comparable order: findMin and deleteMin return the oldest
     * inserted element, so a search using it expands nodes first in, first out. Duplicate elements
     * are kept as separate entries.
     */
    static class FIFOQueue<E extends Comparable> implements PriorityQueue<E> {
        Queue<E> queue = null;

        FIFOQueue() {
            queue = new LinkedList<E>();
        }

        public void clear() {
            queue.clear();
        }

        public int size() {
            return queue.size();
        }

        public void insert(E element) {
            queue.add(element);
        }

        public boolean isEmpty() {
            return queue.isEmpty();
        }

        public E findMin() {
            // An empty queue yields null, which is the value the searches test to stop.
            if (queue.isEmpty()) {
                return null;
            }
            return queue.peek();
        }

        public E deleteMin() {
            if (queue.isEmpty()) {
                return null;
            }
            return queue.poll();
        }
    }

    /**
     * Queue keyed by element id on a LongLinkedHashMap: insert stores the element under its id,
     * and findMin and deleteMin take the first value the map's iterator returns. getElement and
     * replaceElement let callers reach a queued element by id.
     */
    static class IdentifiableFIFOQueue<E extends Identifiable & Comparable>
            implements IdentifiablePriorityQueue<E> {
        LongLinkedHashMap<E> queue = null;

        IdentifiableFIFOQueue() {
            queue = new LongLinkedHashMap<E>();
        }

        public void clear() {
            queue.clear();
        }

        public int size() {
            return queue.size();
        }

        public void insert(E element) {
            // The element is stored under getId(), so a second insert with an id already present
            // goes to the same key instead of adding another entry.
            long id = element.getId();
            queue.put(id, element);
        }

        public boolean isEmpty() {
            return queue.isEmpty();
        }

        public E findMin() {
            if (queue.isEmpty()) {
                return null;
            }
            return queue.valuesIterator().next();
        }

        public E deleteMin() {
            if (queue.isEmpty()) {
                return null;
            }
            // The element is read from the iterator and then removed by its id.
            E element = queue.valuesIterator().next();
            queue.remove(element.getId());
            return element;
        }

        public E getElement(long id) {
            return queue.get(id);
        }

        public E replaceElement(long id, E element) {
            // Removes first and then puts, so the new element is stored afresh under the id; the
            // removed element is returned.
            E oldElement = queue.remove(id);
            queue.put(id, element);
            return oldElement;
        }
    }
}
