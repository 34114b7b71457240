/*
 * Finds least-cost routes over a network of nodes and links with a priority-queue search, then
 * turns the search results into paths, subpaths and trees. Each search method starts from one node
 * and keeps per-node Hashtables of best cost, accumulated duration, depth, parent node and parent
 * link. It returns these inside one Hashtable under the keys "NODE", "LINK", "COST" and
 * "DURATION". tracePath and traceReachingPath walk those parent tables to build Path objects,
 * which the query methods collect, filter by cost or count, and number upward from
 * network.getMaxPathID(). Positions inside a link are handled by adding a temporary node,
 * searching from it, splicing the whole original link back into each result and deleting the
 * temporary node; traceOut and traceIn cut within-cost paths at the cost boundary into SubPaths,
 * which addSubPathToTree merges into a Tree.
 */
package oracle.spatial.network;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * This class calculates the shortest paths.
 */
class Dijkstra {

    /**
     * Returned by getPathCost and getPathDuration for a node with no recorded entry, so any finite
     * candidate cost is lower and a node is accepted the first time any link reaches it.
     */
    private final static double INFINITY = Double.POSITIVE_INFINITY;

    /**
     * Wraps a non-null constraint in a one-element array; a null constraint stays a null array, so
     * the search sees hasNC false, skips constraint evaluation and does not track depths.
     */
    protected static Path[] shortestPaths(Network network, int nodeID,
                                          NetworkConstraint constraint) throws NetworkDataException {
        NetworkConstraint[] nc = null;
        if (constraint != null) {
            nc = new NetworkConstraint[1];
            nc[0] = constraint;
        }
        return shortestPaths(network, nodeID, nc);
    }

    /**
     * Runs an unbounded search from nodeID and traces one path from the source to every node that
     * received a parent. The paths pass through a PriorityQueue, so the returned array follows
     * that queue's order for Path values. Returns null when the source is missing or has state
     * false, or when no other node can be reached.
     */
    protected static Path[] shortestPaths(Network network, int nodeID,
                                          NetworkConstraint[] nc) throws NetworkDataException {
        Hashtable table = findParentTable(network, nodeID, nc);
        // The shown search methods return an empty Hashtable rather than null when the start node
        // is missing or its state is false; in that case get("NODE") below is null and this method
        // returns null.
        if (table == null) {
            return null;
        }
        Hashtable parent = (Hashtable) table.get("NODE");
        if (parent == null) {
            return null;
        }
        Node sNode = network.getNode(nodeID);
        PriorityQueue queue = new PriorityQueue();
        // The source is a parent-table key only if some relaxation recorded a cheaper cost for it;
        // tracePath returns null for the source itself and for any node whose parent chain is
        // broken, and those nulls are dropped here.
        for (Enumeration enum1 = parent.keys(); enum1.hasMoreElements();) {
            Node node = (Node) (enum1.nextElement());
            Path shortestPath =
                tracePath(table, sNode, node);
            if (shortestPath != null) {
                queue.insert(shortestPath);
            }
        }
        // An empty result is reported as null, not as an empty array; withinCost and the other
        // callers test for both.
        if (queue.size() == 0) {
            return null;
        }
        Object obj = null;
        Vector pv = queue.toVector();
        Path[] result = null;
        if (pv.size() > 0) {
            result = (Path[]) (pv.toArray(new Path[0]));
            // IDs run upward from the network's current maximum in result order; for example, a
            // maximum of 40 and three paths give IDs 41, 42 and 43. This method only reads the
            // maximum and does not advance it.
            int max = network.getMaxPathID();
            for (int i = 0; i < result.length; i++) {
                // A failing setID is printed and leaves that path's ID as it was; numbering
                // continues with the next index, so the remaining paths still get the IDs their
                // positions give them.
                try {
                    result[i].setID(max + 1 + i);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        pv = null;
        return result;
    }

    /**
     * Reverse counterpart of shortestPaths: findReachingParentTable follows incoming links from
     * nodeID, so each traced path runs from some other node into nodeID. Null is returned under
     * the same conditions as in shortestPaths.
     */
    protected static Path[] shortestReachingPaths(Network network,
                                                  int nodeID, NetworkConstraint[] nc) throws NetworkDataException {
        // A limit of Integer.MAX_VALUE turns off the goal-cost bound, so every node that can reach
        // nodeID is expanded.
        Hashtable table =
            findReachingParentTable(network, nodeID, nc, Integer.MAX_VALUE);
        if (table == null) {
            return null;
        }
        Hashtable parent = (Hashtable) table.get("NODE");
        if (parent == null) {
            return null;
        }
        // tNode is the root of the reaching search and is passed as the sNode argument of
        // traceReachingPath, which walks each reached node's parent chain toward it.
        Node tNode = network.getNode(nodeID);
        PriorityQueue queue = new PriorityQueue();
        for (Enumeration enum1 = parent.keys(); enum1.hasMoreElements();) {
            Node node = (Node) (enum1.nextElement());
            Path shortestPath =
                traceReachingPath(table, tNode, node);
            if (shortestPath != null) {
                queue.insert(shortestPath);
            }
        }
        if (queue.size() == 0) {
            return null;
        }
        Object obj = null;
        Vector pv = queue.toVector();
        Path[] result = null;
        if (pv.size() > 0) {
            result = (Path[]) (pv.toArray(new Path[0]));
            int max = network.getMaxPathID();
            for (int i = 0; i < result.length; i++) {
                try {
                    result[i].setID(max + 1 + i);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        pv = null;
        return result;
    }

    /**
     * Single-constraint form of the unbounded single-source search; it only adapts the argument to
     * the array form.
     */
    static Hashtable findParentTable(Network network, int nodeID,
                                     NetworkConstraint constraint) throws NetworkDataException {
        NetworkConstraint[] nc = null;
        if (constraint != null) {
            nc = new NetworkConstraint[1];
            nc[0] = constraint;
        }
        return findParentTable(network, nodeID, nc);

    }

    /**
     * Single-constraint form of the point-to-point search between nodeID and tnodeID.
     */
    static Hashtable findParentTable(Network network, int nodeID,
                                     int tnodeID,
                                     NetworkConstraint constraint) throws NetworkDataException {
        NetworkConstraint[] nc = null;
        if (constraint != null) {
            nc = new NetworkConstraint[1];
            nc[0] = constraint;
        }
        return findParentTable(network, nodeID, tnodeID, nc);
    }

    /**
     * Integer.MAX_VALUE as the limit means the bounded search never collects goal costs and never
     * prunes, so every reachable node is expanded.
     */
    static Hashtable findParentTable(Network network, int nodeID,
                                     NetworkConstraint[] nc) throws NetworkDataException {
        return findParentTable(network, nodeID, nc, Integer.MAX_VALUE);
    }

    /**
     * Point-to-point search from nodeID toward tnodeID. It relaxes links exactly as the
     * single-source search does, but also keeps tCostValue, the lowest candidate cost seen on any
     * link into the target, and stops the whole loop as soon as a dequeued node costs more than
     * that. The returned tables may still lack the target if it cannot be reached, in which case
     * tracePath yields null.
     */
    static Hashtable findParentTable(Network network, int nodeID,
                                     int tnodeID,
                                     NetworkConstraint[] nc) throws NetworkDataException {

        // An early return hands back this empty table, so callers find no "NODE" entry and produce
        // no path.
        Hashtable parents = new Hashtable();
        Hashtable parentNodes = new Hashtable(); // the following hashtables all have keys of nodes
        Hashtable parentLinks = new Hashtable();
        Hashtable costs = new Hashtable();
        Hashtable timeCosts = new Hashtable();
        Hashtable depths = new Hashtable();
        PriorityQueue queue = new PriorityQueue();
        Node sNode = network.getNode(nodeID);
        // A node whose getState() is false is treated as removed from the graph; a search never
        // starts from one.
        if (sNode == null || !(sNode.getState())) {
            return parents;
        }
        // The target must exist and have state true as well; otherwise no search runs at all.
        Node tNode = network.getNode(tnodeID);
        if (tNode == null || !(tNode.getState())) {
            return parents;
        }
        boolean hasNodeCost =
            network.hasNodeCost();
        // Depths are stored only when constraints exist, because only AnalysisInfoImpl receives
        // them; without constraints curDepth stays 0.
        boolean hasNC = (nc != null ? true : false);
        boolean hasTimeCost = false;
        // Durations are accumulated only when the metadata names a link or node duration column;
        // otherwise timeCosts stays empty and curTCost stays 0. Duration never affects the queue
        // order, which is driven by cost alone.
        if (network.getMetadata().getLinkDurationColumn() != null
            || network.getMetadata().getNodeDurationColumn() != null) {
            hasTimeCost = true;
        }
        // The start node's own cost seeds the path cost, so every recorded cost includes it. For
        // example, a start cost of 2, a link cost of 3 and a next-node cost of 1 give the next
        // node a cost of 6.
        setPathCost(sNode, costs, sNode.getCost()); // set cost of root to be the cost of root

        if (hasTimeCost) {
            setPathDuration(sNode, timeCosts, sNode.getDuration()); // set timeCost of root to be the timeCost of root
        }

        if (hasNC) {
            setPathDepth(sNode, depths, 0); // set depth of root to be zero
        }

        // The search relies on deleteMin returning the queued entry with the lowest cost; the
        // queue holds CostNode wrappers pairing a node with the cost at which it was queued.
        CostNode snode = new CostNode(sNode, sNode.getCost());
        queue.insert(snode);

        NodeImpl cNode = null;
        Node pNode = null;
        Link link = null;
        Node nextNode = null;
        Vector links = null;
        Link nextLink = null;
        double curCost = 0, cost = 0, curTCost = 0, tCost = 0;
        int curDepth = 0, depth;
        Node prev = null;
        Node next = null;
        // Starts at Double.MAX_VALUE, so the early stop cannot fire before the target has been
        // reached. Example: if the target is first reached at cost 7, nodes costing up to 7 are
        // still expanded, and the first dequeued node costing 8 ends the loop.
        double tCostValue = Double.MAX_VALUE;

        boolean isDirected = network.isDirected();
        // Nodes are queued again whenever their cost improves instead of being updated in place. A
        // dequeue reads the node's best cost from costs rather than the entry's own cost, so an
        // outdated entry re-expands the node at its best cost, and those relaxations add nothing
        // because they cannot beat costs already recorded from that same cost.
        while (!queue.isEmpty()) {
            // The cast requires every node reached by the search to be a NodeImpl; any other Node
            // type fails with a ClassCastException here.
            cNode = (NodeImpl) (((CostNode) (queue.deleteMin())).getNode());
            curCost = getPathCost(cNode, costs);
            if (hasNC) {
                curDepth = getPathDepth(cNode, depths);
            }

            if (hasTimeCost) {
                curTCost = getPathDuration(cNode, timeCosts);
            }

            // the target has already been reached more cheaply
            if (curCost > tCostValue)
                break;
            links = null;
            // A null link list means cNode has no links the search may leave by, so it is a dead
            // end and is skipped.
            links = cNode.getNextLinkVector();
            if (links == null) {
                continue;
            }
            Iterator linkIter = links.iterator();
            while (linkIter.hasNext()) {
                nextLink = (Link) (linkIter.next());
                // A link can be stored in either direction, so the neighbour is whichever endpoint
                // is not cNode; for a link that starts and ends at cNode this yields cNode itself.
                nextNode = cNode == nextLink.getStartNode() ? nextLink.getEndNode() : nextLink.getStartNode();
                boolean skipLink = false;
                if (nc != null) {
                    // The source has no parent, so the link by which cNode was reached stays null
                    // for it; every other expanded node has both a parent node and a parent link.
                    pNode = (Node) parentNodes.get(cNode);
                    Link nextLink2nextNode = null;
                    if (pNode != null) {
                        nextLink2nextNode = (Link)parentLinks.get(cNode);
                    }
                    for (int m = 0; m < nc.length; m++) {
                        NetworkConstraint constraint = nc[m];
                        // A fresh AnalysisInfoImpl is built for each constraint, carrying the
                        // source, the current node, the candidate neighbour, the link into the
                        // current node, the candidate link, the current depth and the cost so far;
                        // the current duration is added just after.
                        AnalysisInfoImpl info =
                            new AnalysisInfoImpl(sNode, cNode, nextNode,
                                                 nextLink2nextNode,
                                                 nextLink,
                                                 curDepth, // necessary info for analysis
                                                 curCost, null, null);
                        info.setCurrentDuration(curTCost);
                        // Only constraints that ask for it pay for rebuilding the current path;
                        // both vectors are derived by walking parentNodes from cNode back to the
                        // source, once per link and constraint.
                        if (constraint.requiresPathLinks()) {
                            Vector linkVec = getPathLinkVec(parentNodes, cNode, sNode);
                            Vector nodeVec = getPathNodeVec(parentNodes, cNode, sNode);
                            info.setPathLinkVec(linkVec);
                            info.setPathNodeVec(nodeVec);
                        }
                        // A constraint that reports unsatisfied excludes this link. The first
                        // failing constraint ends the check.
                        if (!(constraint.isSatisfied(info))) {
                            skipLink = true;
                            break;
                        } //exclude the link from graph
                        else if (nextLink != null && !(nextLink.getState())) {
                            skipLink = true;
                            break;
                        } //exclude the link from graph
                        else if (nextNode != null && !(nextNode.getState())) {
                            skipLink = true;
                            break;
                        } //exclude the link from graph
                    }
                }
                // These state checks run whether or not constraints exist, so a link with state
                // false, or one leading to a node with state false, is never traversed.
                if (((nextLink != null) && !(nextLink.getState())) ||
                    ((nextNode != null) && !(nextNode.getState()))) { //exclude the link from graph
                    skipLink = true;
                }
                if (skipLink) {
                    continue;
                }
                cost = 0;
                tCost = 0;
                // The candidate cost is the cost so far plus the link's cost plus the cost of the
                // node entered. Example: curCost 4, a link costing 3 and a node costing 1 give 8.
                double tempCost = curCost + nextLink.getCost() + nextNode.getCost();
                if (hasTimeCost) {
                    // Duration accumulates the same way from link and node durations,
                    // independently of cost; the stored duration belongs to the route accepted by
                    // cost, not to the route with the least duration.
                    tCost = curTCost + nextLink.getDuration() +
                      nextNode.getDuration();
                }

                // tCostValue is lowered before the relaxation test, so it always holds the
                // cheapest candidate seen on any link into the target.
                if (nextNode == tNode) {
                    if (tempCost < tCostValue)
                        tCostValue = tempCost;
                }

                // The strict comparison keeps the first parent found among equal-cost routes; a
                // node with no recorded cost compares against INFINITY and is always accepted.
                if (getPathCost(nextNode, costs) > tempCost) {

                    setPathCost(nextNode, costs, tempCost);
                    if (hasTimeCost)
                        setPathDuration(nextNode, timeCosts, tCost);
                    if (hasNC)
                        setPathDepth(nextNode, depths, curDepth + 1);
                    // The node is queued with its new cost while any older entry stays in the
                    // queue, which the dequeue step tolerates.
                    queue.insert(new CostNode(nextNode, tempCost));
                    // parentNodes and parentLinks are always written together, so each key in one
                    // is a key in the other; tracePath depends on that pairing.
                    parentNodes.put(nextNode, cNode);
                    parentLinks.put(nextNode, nextLink);
                } //end enqueue
            }
        } // end dequeue
        // The depth table is not returned; the result holds parent nodes, parent links, costs and
        // durations.
        parents.put("NODE", parentNodes);
        parents.put("LINK", parentLinks);
        parents.put("COST", costs);
        parents.put("DURATION", timeCosts);
        return parents;
    }

    /**
     * No goal test: with a finite limit, every accepted relaxation counts toward it.
     */
    static Hashtable findParentTable(Network network, int nodeID,
                                     NetworkConstraint[] nc, int tnodeLimit) throws NetworkDataException {
        return findParentTable(network, nodeID, nc, tnodeLimit, (GoalNode)null);
    }

    /**
     * Single-source search with an optional bound, used by nearestNeighbors. With a finite
     * tnodeLimit, the cost of each accepted relaxation is added to visitedGoalNodes, counting
     * every node or only nodes goalNode accepts. Once the set holds at least tnodeLimit values,
     * the largest becomes goalCost, and any later dequeued node costing more is left unexpanded.
     * The set holds cost values rather than nodes, so two goals at the same cost count once, while
     * one node improved twice can count twice.
     */
    static Hashtable findParentTable(Network network, int nodeID,
                                     NetworkConstraint[] nc, int tnodeLimit,
                                     GoalNode goalNode) throws NetworkDataException {

        Hashtable parents = new Hashtable();
        Hashtable parentNodes = new Hashtable(); // the following hashtables all have keys of nodes
        Hashtable parentLinks = new Hashtable();
        Hashtable costs = new Hashtable();
        Hashtable timeCosts = new Hashtable();
        Hashtable depths = new Hashtable();
        PriorityQueue queue = new PriorityQueue();
        Node sNode = network.getNode(nodeID);
        if (sNode == null || !(sNode.getState())) {
            return parents;
        }
        boolean hasNodeCost =
            network.hasNodeCost();
        boolean hasNC = (nc != null ? true : false);
        boolean hasTimeCost = false;
        if (network.getMetadata().getLinkDurationColumn() != null
            || network.getMetadata().getNodeDurationColumn() != null) {
            hasTimeCost = true;
        }
        setPathCost(sNode, costs, sNode.getCost()); // set cost of root to be the cost of root

        if (hasTimeCost) {
            setPathDuration(sNode, timeCosts, sNode.getDuration()); // set timeCost of root to be the timeCost of root
        }

        if (hasNC) {
            setPathDepth(sNode, depths, 0); // set depth of root to be zero
        }

        CostNode snode = new CostNode(sNode, sNode.getCost());
        queue.insert(snode);

        NodeImpl cNode = null;
        Node pNode = null;
        Link link = null;
        Node nextNode = null;
        Vector links = null;
        Link nextLink = null;
        double curCost = 0, cost = 0, curTCost = 0, tCost = 0;
        int curDepth = 0, depth;
        Node prev = null;
        Node next = null;
        // Starts at Double.MAX_VALUE so nothing is pruned until the goal limit has been met.
        double goalCost = Double.MAX_VALUE;

        boolean isDirected = network.isDirected();
        // findGoalCost makes goalCost be computed only once; later goal costs are still collected
        // but never change the bound.
        boolean findGoalCost = true;
        Set visitedGoalNodes = new HashSet();
        while (!queue.isEmpty()) {
            cNode = (NodeImpl) (((CostNode) (queue.deleteMin())).getNode());
            curCost = getPathCost(cNode, costs);
            if (hasNC) {
                curDepth = getPathDepth(cNode, depths);
            }

            if (hasTimeCost) {
                curTCost = getPathDuration(cNode, timeCosts);
            }

            links = null;
            links = cNode.getNextLinkVector();
            // A node without links is skipped before the goal check, so the bound is only computed
            // when a node with links is dequeued. Example: with tnodeLimit 2 and collected costs
            // {3, 6}, goalCost becomes 6 and a later node costing 6.5 is not expanded.
            if (links == null) {
                continue;
            }
            // once enough goals are reached, their largest cost bounds the search
            if (tnodeLimit != Integer.MAX_VALUE && findGoalCost && visitedGoalNodes.size() >= tnodeLimit) {
                Iterator values = visitedGoalNodes.iterator();
                double max = Double.MIN_VALUE;
                while(values.hasNext()){
                   double d = ((Double)(values.next())).doubleValue();
                   if(d > max)
                       max = d;
                }
                goalCost = max;
                findGoalCost = false;
            }
            // Pruned nodes keep any cost and parent already recorded for them; they just add no
            // neighbours. The loop keeps draining the queue rather than stopping.
            if(getPathCost(cNode, costs) > goalCost){
                continue;
            }
            Iterator linkIter = links.iterator();
            while (linkIter.hasNext()) {
                nextLink = (Link) (linkIter.next());
                nextNode = cNode==nextLink.getStartNode()?nextLink.getEndNode():nextLink.getStartNode();
                boolean skipLink = false;
                if (nc != null) {
                    pNode = (Node) parentNodes.get(cNode);
                    Link nextLink2nextNode = null;
                    if (pNode != null) {
                        nextLink2nextNode = (Link)parentLinks.get(cNode);
                    }
                    for (int m = 0; m < nc.length; m++) {
                        NetworkConstraint constraint = nc[m];
                        // Null entries are skipped, which lets nearestNeighbors pass a one-element
                        // array holding a null constraint; such an array still makes hasNC true,
                        // so depths are tracked.
                        if(constraint == null)
                            continue;
                        AnalysisInfoImpl info =
                            new AnalysisInfoImpl(sNode, cNode, nextNode,
                                                 nextLink2nextNode,
                                                 nextLink,
                                                 curDepth, // necessary info for analysis
                                                 curCost, null, null);
                        info.setCurrentDuration(curTCost);
                        if (constraint.requiresPathLinks()) {
                            Vector linkVec = getPathLinkVec(parentNodes, cNode, sNode);
                            Vector nodeVec = getPathNodeVec(parentNodes, cNode, sNode);
                            info.setPathLinkVec(linkVec);
                            info.setPathNodeVec(nodeVec);
                        }
                        if (!(constraint.isSatisfied(info))) {
                            skipLink = true;
                            break;
                        } //exclude the link from graph
                        else if (nextLink != null && !(nextLink.getState())) {
                            skipLink = true;
                            break;
                        } //exclude the link from graph
                        else if (nextNode != null && !(nextNode.getState())) {
                            skipLink = true;
                            break;
                        } //exclude the link from graph
                    }
                }
                if (((nextLink != null) && !(nextLink.getState())) ||
                    ((nextNode != null) && !(nextNode.getState()))) { //exclude the link from graph
                    skipLink = true;
                }
                if (skipLink) {
                    continue;
                }
                cost = 0;
                tCost = 0;
                double tempCost = curCost + nextLink.getCost() + nextNode.getCost();
                if (hasTimeCost) {
                    tCost = curTCost + nextLink.getDuration() +
                      nextNode.getDuration();
                }

                if (getPathCost(nextNode, costs) > tempCost) {

                    setPathCost(nextNode, costs, tempCost);
                    if (hasTimeCost)
                        setPathDuration(nextNode, timeCosts, tCost);
                    if (hasNC)
                        setPathDepth(nextNode, depths, curDepth + 1);
                    queue.insert(new CostNode(nextNode, tempCost));
                    parentNodes.put(nextNode, cNode);
                    parentLinks.put(nextNode, nextLink);
                    // Goal costs are collected when a relaxation is accepted, not when a node is
                    // dequeued, so a value can later be undercut by a cheaper path to the same
                    // node, which then adds a second value.
                    if(tnodeLimit != Integer.MAX_VALUE){
                        if(goalNode == null) {
                            visitedGoalNodes.add(new Double(tempCost));
                        } else if(goalNode.isGoal(nextNode)) {
                            visitedGoalNodes.add(new Double(tempCost));
                        }
                    }
                } //end enqueue
            }
        } // end dequeue
        parents.put("NODE", parentNodes);
        parents.put("LINK", parentLinks);
        parents.put("COST", costs);
        parents.put("DURATION", timeCosts);
        return parents;
    }

    /**
     * Single-constraint form of the multi-target search.
     */
    static Hashtable findParentTable(Network network, int nodeID,
                                     int[] tnodeIDs, NetworkConstraint constraint) throws NetworkDataException {
        NetworkConstraint[] nc = null;
        if (constraint != null) {
            nc = new NetworkConstraint[1];
            nc[0] = constraint;
        }
        return findParentTable(network, nodeID, tnodeIDs, nc);
    }

/**
 * Search toward a set of target IDs. visitedGoalNodes maps each reached target ID to the last cost
 * accepted for it, so each target counts once and improvements overwrite. When the map's size
 * equals len, its largest cost becomes goalCost and costlier dequeued nodes are no longer
 * expanded. With tnodeIDs null no target is tracked and this is a plain full search.
 */
static Hashtable findParentTable(Network network, int nodeID,
                                 int[] tnodeIDs, NetworkConstraint[] nc) throws NetworkDataException {

        Hashtable parents = new Hashtable();
        Hashtable parentNodes = new Hashtable(); // the following hashtables all have keys of nodes
        Hashtable parentLinks = new Hashtable();
        Hashtable costs = new Hashtable();
        Hashtable timeCosts = new Hashtable();
        Hashtable depths = new Hashtable();
        PriorityQueue queue = new PriorityQueue();

        // len counts array entries, so it matches the number of distinct target IDs only when
        // tnodeIDs holds no repeats.
        int len = Integer.MAX_VALUE;
        if(tnodeIDs != null)
            len = tnodeIDs.length;
        HashSet targetNodeIDs = new HashSet();
        if (tnodeIDs != null) {
            for(int i=0; i<tnodeIDs.length; i++) {
                targetNodeIDs.add(new Integer(tnodeIDs[i]));
            }
        }

        Node sNode = network.getNode(nodeID);
        if (sNode == null || !(sNode.getState())) {
            return parents;
        }
        boolean hasNodeCost =
            network.hasNodeCost();
        boolean hasNC = (nc != null ? true : false);
        boolean hasTimeCost = false;
        if (network.getMetadata().getLinkDurationColumn() != null
            || network.getMetadata().getNodeDurationColumn() != null) {
            hasTimeCost = true;
        }
        setPathCost(sNode, costs, sNode.getCost()); // set cost of root to be the cost of root

        if (hasTimeCost) {
            setPathDuration(sNode, timeCosts, sNode.getDuration()); // set timeCost of root to be the timeCost of root
        }

        if (hasNC) {
            setPathDepth(sNode, depths, 0); // set depth of root to be zero
        }

        CostNode snode = new CostNode(sNode, sNode.getCost());
        queue.insert(snode);

        NodeImpl cNode = null;
        Node pNode = null;
        Link link = null;
        Node nextNode = null;
        Vector links = null;
        Link nextLink = null;
        double curCost = 0, cost = 0, curTCost = 0, tCost = 0;
        int curDepth = 0, depth;
        Node prev = null;
        Node next = null;
        double goalCost = Double.MAX_VALUE;

        boolean isDirected = network.isDirected();
        boolean findGoalCost = true;
        HashMap visitedGoalNodes = new HashMap();
        while (!queue.isEmpty()) {
            cNode = (NodeImpl) (((CostNode) (queue.deleteMin())).getNode());
            curCost = getPathCost(cNode, costs);
            if (hasNC) {
                curDepth = getPathDepth(cNode, depths);
            }

            if (hasTimeCost) {
                curTCost = getPathDuration(cNode, timeCosts);
            }

            links = null;
            links = cNode.getNextLinkVector();
            // As in the bounded search, the goal bound is checked only after a node with links is
            // dequeued. Example: targets 5 and 9 reached at costs 4 and 11 give goalCost 11.
            if (links == null) {
                continue;
            }
            // once all targets are reached, their largest cost bounds the search
            if (tnodeIDs != null && findGoalCost && visitedGoalNodes.size() == len) {
                double max = Double.MIN_VALUE;
                Iterator values = visitedGoalNodes.values().iterator();
                while(values.hasNext()){
                   double d = ((Double)(values.next())).doubleValue();
                   if(d > max)
                       max = d;
                }
                goalCost = max;
                findGoalCost = false;
            }
            if(getPathCost(cNode, costs) > goalCost){
                continue;
            }
            Iterator linkIter = links.iterator();
            while (linkIter.hasNext()) {
                nextLink = (Link) (linkIter.next());
                nextNode = cNode==nextLink.getStartNode()?nextLink.getEndNode():nextLink.getStartNode();
                // A link straight back to cNode's parent node is skipped before any constraint
                // runs; this drops every link between cNode and its parent, not only the one it
                // was reached by.
                pNode = (Node) parentNodes.get(cNode);
                if(pNode == nextNode)
                    continue;
                boolean skipLink = false;
                if (nc != null) {
                    Link nextLink2nextNode = null;
                    // The source has no entry here, so the incoming link handed to the constraints
                    // is null for it.
                    nextLink2nextNode = (Link)parentLinks.get(cNode);
                    for (int m = 0; m < nc.length; m++) {
                        NetworkConstraint constraint = nc[m];
                        if(constraint == null)
                            continue;
                        AnalysisInfoImpl info =
                            new AnalysisInfoImpl(sNode, cNode, nextNode,
                                                 nextLink2nextNode,
                                                 nextLink,
                                                 curDepth, // necessary info for analysis
                                                 curCost, null, null);
                        info.setCurrentDuration(curTCost);
                        if (constraint.requiresPathLinks()) {
                            Vector linkVec = getPathLinkVec(parentNodes, cNode, sNode);
                            Vector nodeVec = getPathNodeVec(parentNodes, cNode, sNode);
                            info.setPathLinkVec(linkVec);
                            info.setPathNodeVec(nodeVec);
                        }
                        if (!(constraint.isSatisfied(info))) {
                            skipLink = true;
                            break;
                        } //exclude the link from graph
                        else if (nextLink != null && !(nextLink.getState())) {
                            skipLink = true;
                            break;
                        } //exclude the link from graph
                        else if (nextNode != null && !(nextNode.getState())) {
                            skipLink = true;
                            break;
                        } //exclude the link from graph
                    }
                }
                if (((nextLink != null) && !(nextLink.getState())) ||
                    ((nextNode != null) && !(nextNode.getState()))) { //exclude the link from graph
                    skipLink = true;
                }
                if (skipLink) {
                    continue;
                }
                cost = 0;
                tCost = 0;
                double tempCost = curCost + nextLink.getCost() + nextNode.getCost();
                if (hasTimeCost) {
                    tCost = curTCost + nextLink.getDuration() +
                      nextNode.getDuration();
                }

                if (getPathCost(nextNode, costs) > tempCost) {

                    setPathCost(nextNode, costs, tempCost);
                    if (hasTimeCost)
                        setPathDuration(nextNode, timeCosts, tCost);
                    if (hasNC)
                        setPathDepth(nextNode, depths, curDepth + 1);
                    queue.insert(new CostNode(nextNode, tempCost));
                    parentNodes.put(nextNode, cNode);
                    parentLinks.put(nextNode, nextLink);
                    // Only IDs in targetNodeIDs are recorded, keyed by ID, so a target improved
                    // later keeps only its newest cost.
                    if (tnodeIDs != null) {
                        int nid = nextNode.getID();
                        if(targetNodeIDs.contains(new Integer(nid)))
                           visitedGoalNodes.put(new Integer(nid), new Double(tempCost));
                    }
                } //end enqueue
            }
        } // end dequeue
        parents.put("NODE", parentNodes);
        parents.put("LINK", parentLinks);
        parents.put("COST", costs);
        parents.put("DURATION", timeCosts);
        return parents;
    }

    /**
     * Reverse search: it expands getPrevLinkVector instead of the next links, so costs are those
     * of reaching nodeID from each node, and a node's recorded parent is the next node on its way
     * toward nodeID. Goal collection and pruning follow the same tnodeLimit and goalNode rules as
     * the forward bounded search. All tables except depths are pre-sized with the network's node
     * count.
     */
    static Hashtable findReachingParentTable(Network network,
                                             int nodeID, NetworkConstraint[] nc,
                                             int tnodeLimit, GoalNode goalNode)
        throws NetworkDataException {
        Hashtable parents = new Hashtable(network.getNoOfNodes());
        Hashtable parentNodes = new Hashtable(network.getNoOfNodes());
        Hashtable parentLinks = new Hashtable(network.getNoOfNodes());
        Hashtable costs = new Hashtable(network.getNoOfNodes());
        Hashtable timeCosts = new Hashtable(network.getNoOfNodes());
        Hashtable depths = new Hashtable();
        PriorityQueue queue = new PriorityQueue();
        Node sNode = network.getNode(nodeID);
        // A missing start node, or one with state false, skips the whole search, and the outer
        // table is returned empty with no "NODE" entry.
        if (sNode != null && sNode.getState()) {
            network.hasNodeCost();
            boolean hasNC = (nc != null ? true : false);
            boolean hasTimeCost = false;
            if (network.getMetadata().getLinkDurationColumn() != null
                || network.getMetadata().getNodeDurationColumn() != null) {
                hasTimeCost = true;
            }
            setPathCost(sNode, costs, sNode.getCost());
            if (hasTimeCost) {
                setPathDuration(sNode, timeCosts, sNode.getDuration());
            }
            if (hasNC) {
                setPathDepth(sNode, depths, 0);
            }
            CostNode snode = new CostNode(sNode, sNode.getCost());
            queue.insert(snode);
            NodeImpl cNode = null;
            Node pNode = null;
            Link nextLink2curNode = null;
            Node nextNode = null;
            Vector links = null;
            Link nextLink = null;
            double curCost = 0.0;
            double curTCost = 0.0;
            int curDepth = 0;
            Node next = null;
            network.isDirected();
            // goalCosts plays the role of visitedGoalNodes in the forward search and holds cost
            // values, so equal costs collapse into one entry.
            Set goalCosts = new HashSet();
            double goalCost = Double.MAX_VALUE;
            boolean findGoalCost = true;
            while (!queue.isEmpty()) {
                cNode =
                    (NodeImpl)((CostNode) queue.deleteMin()).getNode();
                curCost = getPathCost(cNode, costs);
                if (hasNC) {
                    curDepth = getPathDepth(cNode, depths);
                }
                if (hasTimeCost) {
                    curTCost = getPathDuration(cNode, timeCosts);
                }
                links = null;
                // The search moves along the links by which other nodes reach cNode, which is what
                // makes every recorded route lead toward the start node.
                links = cNode.getPrevLinkVector();
                if (links == null) {
                    continue;
                }
                // Same once-only bound as the forward search: the largest of at least tnodeLimit
                // collected costs caps which dequeued nodes are expanded.
                if (tnodeLimit != Integer.MAX_VALUE && findGoalCost &&
                    goalCosts.size() >= tnodeLimit) {
                    Iterator values = goalCosts.iterator();
                    double max = Double.MIN_VALUE;
                    while (values.hasNext()) {
                        double d = ((Double)values.next()).doubleValue();
                        if (d > max) {
                            max = d;
                        }
                    }
                    goalCost = max;
                    findGoalCost = false;
                }
                if (getPathCost(cNode, costs) > goalCost) {
                    continue;
                }
                Iterator linkIter = links.iterator();
                while (linkIter.hasNext()) {
                    nextLink = (Link)linkIter.next();
                    // The neighbour is the endpoint other than cNode, regardless of how the link
                    // is stored.
                    nextNode =
                            cNode ==
                            nextLink.getStartNode() ? nextLink.getEndNode() :
                            nextLink.getStartNode();
                    boolean skipLink = false;
                    if (nc != null) {
                        pNode = (Node)parentNodes.get(cNode);
                        // Reset for each link so a value from an earlier link is never passed on;
                        // it stays null at the start node.
                        nextLink2curNode = null;
                        if (pNode != null) {
                            nextLink2curNode =
                                    (Link)parentLinks.get(cNode);
                        }
                        for (int m = 0; m < nc.length; m++) {
                            NetworkConstraint constraint = nc[m];
                            if (constraint == null)
                                continue;
                            AnalysisInfoImpl info =
                                new AnalysisInfoImpl(sNode, cNode, nextNode,
                                                     nextLink2curNode,
                                                     nextLink, curDepth,
                                                     curCost, null, null);
                            info.setCurrentDuration(curTCost);
                            if (constraint.requiresPathLinks()) {
                                Vector linkVec =
                                    getPathLinkVec(parentNodes, cNode, sNode);
                                Vector nodeVec =
                                    getPathNodeVec(parentNodes, cNode, sNode);
                                info.setPathLinkVec(linkVec);
                                info.setPathNodeVec(nodeVec);
                            }
                            // The constraint must be satisfied and the link and neighbour must
                            // have state true; any failure excludes this link and stops checking
                            // further constraints.
                            if (!constraint.isSatisfied(info)) {
                                skipLink = true;
                                break;
                            }
                            if (nextLink != null && !nextLink.getState()) {
                                skipLink = true;
                                break;
                            }
                            if (nextNode != null && !nextNode.getState()) {
                                skipLink = true;
                                break;
                            }
                        }
                    }
                    if (nextLink != null && !nextLink.getState() ||
                        nextNode != null && !nextNode.getState()) {
                        skipLink = true;
                    }
                    if (skipLink)
                        continue;
                    double cost = 0.0;
                    double tCost = 0.0;
                    double tempCost =
                        curCost + nextLink.getCost() + nextNode.getCost();
                    if (hasTimeCost) {
                        tCost =
                                curTCost + nextLink.getDuration() + nextNode.getDuration();
                    }
                    // An accepted relaxation records cost, duration, depth, parent and link for
                    // nextNode exactly as in the forward search, with cNode, the node nearer the
                    // start, as the parent.
                    if (getPathCost(nextNode, costs) > tempCost) {
                        setPathCost(nextNode, costs, tempCost);
                        if (hasTimeCost) {
                            setPathDuration(nextNode, timeCosts, tCost);

                        }
                        if (hasNC) {
                            setPathDepth(nextNode, depths, curDepth + 1);
                        }
                        queue.insert(new CostNode(nextNode, tempCost));
                        parentNodes.put(nextNode, cNode);
                        parentLinks.put(nextNode, nextLink);
                        // With a finite limit each accepted cost is collected, from every node
                        // when goalNode is null, otherwise only from nodes goalNode accepts.
                        if (tnodeLimit != Integer.MAX_VALUE) {
                            if (goalNode == null) {
                                goalCosts.add(new Double(tempCost));
                            } else if (goalNode.isGoal(nextNode)) {
                                goalCosts.add(new Double(tempCost));
                            }
                        }
                    }
                }
            }
            // The four tables are stored only when the search ran, which is why the early-exit
            // case returns an empty outer table.
            parents.put("NODE", parentNodes);
            parents.put("LINK", parentLinks);
            parents.put("COST", costs);
            parents.put("DURATION", timeCosts);
        }
        return parents;
    }

    /**
     * Bounded reverse search with no goal filter.
     */
    static Hashtable findReachingParentTable(Network network,
                                             int nodeID, NetworkConstraint[] nc,
                                             int tnodeLimit) throws
        NetworkDataException {

        return findReachingParentTable(network, nodeID, nc, tnodeLimit, (GoalNode)null);
    }

    /**
     * Prints each parent-table entry as a node ID and its parent node ID to standard output; the
     * values must be Nodes or the cast fails.
     */
    private static void printNodeTable(Node sNode, Hashtable nodes) {
        Set keys = nodes.keySet();
        System.out.println("StartNode:" + sNode.getID());
        for (Iterator it = keys.iterator(); it.hasNext(); ) {
            Node nnode = (Node) it.next();
            Node temp = (Node) nodes.get(nnode);
            System.out.println("Node: " + nnode.getID() + "-> P Node: " +
                               temp.getID());
        }
        System.out.println("\n");
    }

    /**
     * Same listing for a parent-link table; the values must be Links.
     */
    private static void printLinkTable(Node sNode, Hashtable nodes) {
        Set keys = nodes.keySet();
        System.out.println("StartNode:" + sNode.getID());
        for (Iterator it = keys.iterator(); it.hasNext(); ) {
            Node nnode = (Node) it.next();
            Link temp = (Link) nodes.get(nnode);
            System.out.println("Node: " + nnode.getID() + "-> P Link: " +
                               temp.getID());
        }
        System.out.println("\n");
    }

    /**
     * Same listing for a cost table; the values must be Doubles.
     */
    private static void printCostTable(Node sNode, Hashtable nodes) {
        Set keys = nodes.keySet();
        System.out.println("StartNode:" + sNode.getID());
        for (Iterator it = keys.iterator(); it.hasNext(); ) {
            Node nnode = (Node) it.next();
            Double temp = (Double) nodes.get(nnode);
            System.out.println("Node: " + nnode.getID() + "-> Cost: " +
                               temp.doubleValue());
        }
        System.out.println("\n");
    }

    /**
     * Counts the parent steps from node up to rootNode, giving 0 when any argument is null or node
     * is the root. Example: C's parent B and B's parent A with root A give 2. If rootNode is not
     * on the chain, the walk reaches a node with no parent and Hashtable.get(null) throws
     * NullPointerException.
     */
    private static int getDepth(Node node, Node rootNode, Hashtable parent) {
        int depth = 0;
        if (node == null || rootNode == null || parent == null) {
            return depth;
        }
        Node tempNode = node;
        while (tempNode != rootNode) {
            tempNode = (Node) parent.get(tempNode);
            depth++;
        }
        return depth;
    }

    /**
     * Returns Integer.MAX_VALUE for a node with no stored depth; nodes reached while constraints
     * were present always have one.
     */
    private static int getPathDepth(Node cNode, Hashtable depths) {
        int result = 0;
        Integer temp = (Integer) depths.get(cNode);
        if (temp != null)
            return temp.intValue();
        else
            return Integer.MAX_VALUE;
    }

    /**
     * A null table is ignored, as in the other setters.
     */
    private static void setPathDepth(Node node, Hashtable depths, int i) {
        if (depths != null)
            depths.put(node, new Integer(i));
    }

    /**
     * Unrecorded nodes read as INFINITY, the value every relaxation test compares against.
     */
    private static double getPathCost(Node cNode, Hashtable costs) {
        Double temp = (Double) costs.get(cNode);
        if (temp != null)
            return temp.doubleValue();
        else
            return INFINITY;

    }

    /**
     * A null table is ignored; otherwise the duration is stored boxed under the node.
     */
    private static void setPathDuration(Node cNode, Hashtable timeCosts,
                                        double nextTCost) {
        if (timeCosts != null)
            timeCosts.put(cNode, new Double(nextTCost));
    }

    private static void setPathCost(Node cNode, Hashtable costs, double cost) {
        if (costs != null)
            costs.put(cNode, new Double(cost));
    }

    /**
     * Unlike the setter, this needs a non-null table; it is only called when durations are
     * tracked, and unrecorded nodes read as INFINITY.
     */
    private static double getPathDuration(Node cNode, Hashtable timeCosts) {
        Double temp = (Double) timeCosts.get(cNode);
        if (temp != null)
            return temp.doubleValue();
        else
            return INFINITY;

    }

    /**
     * Rebuilds the links of the current path from its node sequence rather than from the
     * parent-link table. For each consecutive pair it asks node1.findLinks(node2) and keeps the
     * link with state true and the lowest cost, so with parallel links the chosen link can differ
     * from the one the search used. Returns null when cNode is not in parents or the sequence has
     * one node. A pair with no links adds nothing, while a pair whose links all have state false
     * adds a null element.
     */
    private static Vector getPathLinkVec(Hashtable parents, Node cNode,
                                         Node sNode) {
        Vector result = null;
        Vector nodeVec = getPathNodeVec(parents, cNode, sNode);
        if (nodeVec == null || nodeVec.size() <= 1) {
            return result;
        }
        result = new Vector();
        Node node1 = null;
        Node node2 = null;
        Link link = null;
        Link tempLink = null;
        Link[] links = null;
        double cost = Double.MAX_VALUE;
        double tempCost = 0;
        boolean isUndirected = true;
        if (cNode.getNetwork().isDirected()) {
            isUndirected = false;
        }
        int linkCount = 1;
        for (int i = 0; i < nodeVec.size() - 1; i++) {
            node1 = (Node) nodeVec.elementAt(i);
            node2 = (Node) nodeVec.elementAt(i + 1);
            links = node1.findLinks(node2);
            if (links == null) {
                continue;
            }
            // pick the cheapest active link between the two nodes
            cost = Double.MAX_VALUE;
            // The cost and link are reset for each node pair so the cheapest choice from one pair
            // cannot carry over into the next.
            link = null;
            for (int m = 0; m < links.length; m++) {
                tempLink = links[m];
                if (!tempLink.getState()) {
                    continue;
                }
                tempCost = tempLink.getCost();
                if (tempCost < cost) {
                    cost = tempCost;
                    link = tempLink;
                }
            }
            result.add(link);
        }
        return result;
    }

    /**
     * Builds the node sequence from the source to cNode by walking parents from cNode and
     * inserting each node at the front. Example: parents C→B and B→A with source A give [A, B, C].
     * Returns null when cNode has no parent entry, such as the source when no relaxation recorded
     * a parent for it.
     */
    private static Vector getPathNodeVec(Hashtable parents, Node cNode,
                                         Node sNode) {
        Vector result = null;
        if (parents == null || cNode == null || !parents.containsKey(cNode)) {
            return result;
        }
        result = new Vector();
        Node tempNode = cNode;
        while (tempNode != sNode) {
            result.insertElementAt(tempNode, 0);
            tempNode = (Node) parents.get(tempNode);
        }
        result.insertElementAt(sNode, 0);
        return result;
    }

    //----------------------all paths from one node ---------------------------


    protected static Path[] shortestPaths(Network network, int nodeID) throws
        NetworkDataException {
        // Unconstrained single-source paths to every reachable node.
        return shortestPaths(network, nodeID, (NetworkConstraint)null);
    }


    /**
     * Limits the search with a SystemConstraint whose maximum distance is set. When the caller
     * gives a constraint it goes first in the array, and since checking stops at the first
     * unsatisfied constraint, it is evaluated before the distance limit. The returned paths are
     * not filtered by distance afterwards.
     */
    protected static Path[] withinDistance(Network network, int nodeID,
                                           double distance,
                                           NetworkConstraint constraint) throws
        NetworkDataException {
        NetworkConstraint[] nc = null;
        if (constraint == null) {
            SystemConstraint sc =
                new SystemConstraint(network);
            sc.setMaxDistance(distance);
            nc = new NetworkConstraint[1];
            nc[0] = (NetworkConstraint)sc;
        } else {
            nc = new NetworkConstraint[2];
            nc[0] = constraint;
            SystemConstraint sc =
                new SystemConstraint(network);
            sc.setMaxDistance(distance);
            nc[1] = (NetworkConstraint)sc;
        }
        return shortestPaths(network, nodeID, nc);
    }

    /**
     * Distance limit with no caller constraint.
     */
    protected static Path[] withinDistance(Network network, int nodeID,
                                           double distance) throws
        NetworkDataException {
        return withinDistance(network, nodeID, distance, (NetworkConstraint)null);
    }


    /**
     * Requires a node attached to a network; otherwise returns null.
     */
    protected static Path[] shortestPaths(Node node) throws NetworkDataException {
        if (node == null || node.getNetwork() == null) {
            return null;
        }
        return shortestPaths(node.getNetwork(), node.getID());

    }


    /**
     * Same as above but passes one constraint to the single-source search.
     */
    protected static Path[] shortestPaths(Node node,
                                          NetworkConstraint constraint) throws
        NetworkDataException {
        if (node == null || node.getNetwork() == null) {
            return null;
        }
        Network network = node.getNetwork();
        return shortestPaths(network, node.getID(), constraint);
    }


    /**
     * Only a null node is rejected here; the node's network is passed on unchecked.
     */
    protected static Path[] withinCost(Node node, double cost) throws
        NetworkDataException {
        if (node == null) {
            return null;
        }
        Network network = node.getNetwork();
        return withinCost(network, node.getID(), cost);

    }


    /**
     * Adds a SystemConstraint holding the maximum cost, then keeps only paths whose cost is at
     * most cost, so paths exactly at the limit stay. The survivors are renumbered from the
     * network's maximum path ID, replacing the IDs shortestPaths gave them. Returns null when
     * nothing is left.
     */
    protected static Path[] withinCost(Network network, int nodeID,
                                       double cost, NetworkConstraint constraint) throws
        NetworkDataException {
        NetworkConstraint[] nc = null;
        if (constraint == null) {
            SystemConstraint sc =
                new SystemConstraint(network);
            sc.setMaxCost(cost);
            nc = new NetworkConstraint[1];
            nc[0] = (NetworkConstraint)sc;
        } else {
            nc = new NetworkConstraint[2];
            nc[0] = constraint;
            SystemConstraint sc =
                new SystemConstraint(network);
            sc.setMaxCost(cost);
            nc[1] = (NetworkConstraint)sc;
        }
        Path[] result = shortestPaths(network, nodeID, nc);
        if (result == null || result.length == 0) {
            return null;
        }
        Vector pv = new Vector();
        for (int i = 0; i < result.length; i++) {
            // Example: with cost 10, paths costing 9.5 and 10 are kept and one costing 10.5 is
            // dropped.
            if (result[i].getCost() <= cost) {
                pv.addElement(result[i]);
            }
        }
        result = null;
        if (pv.size() > 0) {
            result = (Path[]) (pv.toArray(new Path[0]));
            int max = network.getMaxPathID();
            for (int i = 0; i < result.length; i++) {
                try {
                    result[i].setID(max + i + 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        pv = null;
        return result;

    }


    /**
     * Cost limit with no caller constraint.
     */
    protected static Path[] withinCost(Network network, int nodeID,
                                       double cost) throws NetworkDataException {
        return withinCost(network, nodeID, cost, (NetworkConstraint)null);
    }


    /**
     * Reverse counterpart of withinCost: the paths lead into nodeID from nodes whose cost of
     * reaching it is at most cost, with the same filtering and renumbering.
     */
    protected static Path[] withinReachingCost(Network network, int nodeID,
                                               double cost,
                                               NetworkConstraint constraint) throws
        NetworkDataException {
        NetworkConstraint[] nc = null;
        if (constraint == null) {
            SystemConstraint sc =
                new SystemConstraint(network);
            sc.setMaxCost(cost);
            nc = new NetworkConstraint[1];
            nc[0] = (NetworkConstraint)sc;
        } else {
            nc = new NetworkConstraint[2];
            nc[0] = constraint;
            SystemConstraint sc =
                new SystemConstraint(network);
            sc.setMaxCost(cost);
            nc[1] = (NetworkConstraint)sc;
        }
        Path[] result = shortestReachingPaths(network, nodeID, nc);
        if (result == null || result.length == 0) {
            return null;
        }
        Vector pv = new Vector();
        for (int i = 0; i < result.length; i++) {
            if (result[i].getCost() <= cost) {
                pv.addElement(result[i]);
            }
        }
        result = null;
        if (pv.size() > 0) {
            result = (Path[]) (pv.toArray(new Path[0]));
            int max = network.getMaxPathID();
            for (int i = 0; i < result.length; i++) {
                try {
                    result[i].setID(max + i + 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        pv = null;
        return result;
    }


    /**
     * Reverse cost limit with no caller constraint.
     */
    protected static Path[] withinReachingCost(Network network, int nodeID,
                                               double cost) throws
        NetworkDataException {
        return withinReachingCost(network, nodeID, cost,
                                  (NetworkConstraint)null);
    }


    /**
     * A null node yields null; otherwise the search uses the node's network and ID.
     */
    protected static Path[] nearestNeighbors(Node node, int n) throws
        NetworkDataException {
        if (node == null) {
            return null;
        }
        Network network = node.getNetwork();
        return nearestNeighbors(network, node.getID(), n);
    }


    /**
     * Delegates with no goal filter.
     */
    protected static Path[] nearestNeighbors(Network network, int nodeID, int n,
                                             NetworkConstraint constraint) throws
        NetworkDataException {
        return nearestNeighbors(network, nodeID, n, constraint, (GoalNode)null);
    }

    /**
     * The constraint is wrapped even when null; the bounded search skips null entries.
     */
    protected static Path[] nearestNeighbors(Network network, int nodeID, int n,
                                             NetworkConstraint constraint,
                                             GoalNode goalNode) throws
    NetworkDataException  {
        NetworkConstraint[] nc = new NetworkConstraint[1];
        nc[0] = constraint;
        return nearestNeighbors(network, nodeID, n, nc, goalNode);
    }


    /**
     * Runs the search bounded by n goal costs, then queues every node that got a parent by its
     * recorded cost and traces paths to the cheapest n of them. The source is skipped, and so are
     * nodes goalNode rejects when a goalNode is given. Example: with n 2 and reached nodes costing
     * 3, 5 and 8, paths to the nodes at 3 and 5 are returned. The result is numbered upward from
     * the network's maximum path ID.
     */
    protected static Path[] nearestNeighbors(Network network, int nodeID, int n,
                                             NetworkConstraint[] nc, GoalNode goalNode) throws
        NetworkDataException  {

        Hashtable parentTable = findParentTable(network, nodeID, nc, n, goalNode);
        if (parentTable == null) {
            return null;
        }
        Hashtable parent = (Hashtable) parentTable.get("NODE");
        Hashtable cost = (Hashtable) parentTable.get("COST");
        if (parent == null) {
            return null;
        }
        Node sNode = network.getNode(nodeID);
        PriorityQueue queue = new PriorityQueue();
        PriorityQueue resultQ = new PriorityQueue();
        for (Iterator it = parent.keySet().iterator(); it.hasNext(); ) {
            Node node = (Node) it.next();
            // Every parent-table key also has a cost entry, since both are written in the same
            // relaxation, so this cast does not meet a missing value.
            double tCost = ((Double)cost.get(node)).doubleValue();
            queue.insert(new CostNode(node, tCost));
        }
        int i = 0;
        Node node = null;
        // Skipped nodes do not count toward n, so the loop ends only after n accepted nodes or
        // when the queue is empty.
        while (i < n && queue.size()>0) {
            node = ((CostNode)queue.deleteMin()).getNode();
            if(node == sNode)
                continue;
            if (goalNode != null && !goalNode.isGoal(node))
                continue;
            resultQ.insert(tracePath(parentTable, sNode, node));
            i++;
        }
        if (resultQ.size() == 0) {
            return null;
        }
        Vector pv = resultQ.toVector();
        Object obj = null;
        Path[] result = null;
        if (pv.size() > 0) {
            result = (Path[]) (pv.toArray(new Path[0]));
            int max = network.getMaxPathID();
            for (int j = 0; j < result.length; j++) {
                try {
                    result[j].setID(max + 1 + j);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        pv = null;
        return result;
    }

    /**
     * Nearest n with no constraint; the null is wrapped into a one-element array further down.
     */
    protected static Path[] nearestNeighbors(Network network, int nodeID, int n) throws
        NetworkDataException {
        return nearestNeighbors(network, nodeID, n,
                                (NetworkConstraint)null);
    }


    /**
     * Returns the single path from the query for one neighbour, or null when there is none.
     */
    protected static Path nearestNeighbor(Network network, int nodeID) throws
        NetworkDataException {
        Path[] path = new Path[1];
        path = nearestNeighbors(network, nodeID, 1);
        if (path == null) {
            return null;
        }
        return path[0];
    }


    /**
     * A null node yields null; otherwise delegates by network and ID.
     */
    protected static Path nearestNeighbor(Node node) throws
        NetworkDataException {
        if (node == null) {
            return null;
        }
        Network network = node.getNetwork();
        int nodeID = node.getID();
        return nearestNeighbor(network, nodeID);
    }


    /**
     * Reverse nearest neighbours with no goal filter.
     */
    protected static Path[] nearestReachingNeighbors(Network network,
                                                     int nodeID, int n) throws
    NetworkDataException {

        return nearestReachingNeighbors(network, nodeID, n, (GoalNode)null);
    }

    /**
     * Reverse nearest-neighbour query: the same selection as nearestNeighbors, but over the
     * reaching search, so each path runs from a neighbour into nodeID. Costs are read through
     * getPathCost, so a missing cost would queue at INFINITY rather than fail.
     */
    protected static Path[] nearestReachingNeighbors(Network network,
                                                     int nodeID, int n,
                                                     NetworkConstraint constraint,
                                                     GoalNode goalNode) throws
        NetworkDataException {
        NetworkConstraint[] nc = null;
        if (constraint != null) {
            nc = new NetworkConstraint[1];
            nc[0] = constraint;
        }
        Hashtable parentTable =
            findReachingParentTable(network, nodeID, nc, n, goalNode);
        if (parentTable == null) {
            return null;
        }
        Hashtable parent = (Hashtable) parentTable.get("NODE");
        Hashtable cost = (Hashtable) parentTable.get("COST");
        if (parent == null) {
            return null;
        }
        Node sNode = network.getNode(nodeID);
        PriorityQueue queue = new PriorityQueue();
        PriorityQueue resultQ = new PriorityQueue();
        for (Iterator it = parent.keySet().iterator(); it.hasNext(); ) {
            Node node = (Node) it.next();
            double tCost = getPathCost(node,cost);
            queue.insert(new CostNode(node, tCost));
        }
        int i = 0;
        Node node = null;
        while (i < n&& queue.size()>0) {
            node = ((CostNode)queue.deleteMin()).getNode();
            if(node == sNode)
                continue;
            if (goalNode != null && !goalNode.isGoal(node))
                continue;
            resultQ.insert(traceReachingPath(parentTable, sNode, node));

            i++;
        }
        if (resultQ.size() == 0) {
            return null;
        }
        Vector pv = resultQ.toVector();
        Object obj = null;
        Path[] result = null;
        if (pv.size() > 0) {
            result = (Path[]) (pv.toArray(new Path[0]));
            int max = network.getMaxPathID();
            for (int j = 0; j < result.length; j++) {
                try {
                    result[j].setID(max + 1 + j);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        pv = null;
        return result;
    }

    /**
     * Convenience form without a constraint.
     */
    protected static Path[] nearestReachingNeighbors(Network network, int nodeID, int n,
                                                     GoalNode goalNode) throws
            NetworkDataException {
        return nearestReachingNeighbors(network, nodeID, n, (NetworkConstraint)null, goalNode);
    }

    //----------------------shortestpath from one node to the other ---------------------------


    protected static Path shortestPath(Node start, Node end) throws
        NetworkDataException {
        // Both nodes must belong to a network, but the search runs in the start node's network and
        // looks the end node up there by ID.
        if (start == null || end == null || start.getNetwork() == null ||
            end.getNetwork() == null) {
            return null;
        }
        return shortestPath(start.getNetwork(), start.getID(), end.getID());
    }


    protected static Path shortestPath(Node start, Node end,
                                       NetworkConstraint constraint) throws
        NetworkDataException {
        if (start == null || end == null || start.getNetwork() == null ||
            end.getNetwork() == null) {
            return null;
        }
        return shortestPath(start.getNetwork(), start.getID(), end.getID(),
                            constraint);
    }


    /**
     * Point-to-point search followed by a trace from the first node to the second; a found path
     * gets the ID one above the network's current maximum. Returns null when either node is
     * missing or has state false, or when no route exists.
     */
    protected static Path shortestPath(Network network, int nodeID1,
                                       int nodeID2,
                                       NetworkConstraint constraint) throws
        NetworkDataException {
        new NDMTimer();
        Hashtable table = findParentTable(network, nodeID1, nodeID2, constraint);
        if (table == null) {
            return null;
        }
        Path result;
        result = tracePath(table, network.getNode(nodeID1),
                           network.getNode(nodeID2));
        if (result != null) {
            try {
                result.setID(network.getMaxPathID() + 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        table = null;
        return result;
    }

    /**
     * Same as the single-constraint form, taking the constraints as an array.
     */
    protected static Path shortestPath(Network network, int startNodeID,
                                       int endNodeID,
                                       NetworkConstraint[] nc) throws
        NetworkDataException {
        Hashtable table =
            findParentTable(network, startNodeID, endNodeID, nc);
        if (table == null) {
            return null;
        }
        Path result;
        result = tracePath(table, network.getNode(startNodeID),
                           network.getNode(endNodeID));
        if (result != null) {
            try {
                result.setID(network.getMaxPathID() + 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        table = null;
        return result;
    }


    /**
     * Shortest route between positions on two links, each given as a fraction between 0 and 1
     * along its link. A fraction of 0 or 1 uses the link's start or end node; any other fraction
     * inserts a temporary node on the link and looks up the two partial links joining it to the
     * link's ends. The node search then runs between the two points, and the result becomes a
     * SubPath from peri1 on its first link to peri2 on its last. Temporary nodes are deleted
     * whether or not a route was found.
     */
    protected static SubPath shortestPath(Network network,
                                          int linkID1,
                                          double peri1,
                                          int linkID2,
                                          double peri2,
                                          NetworkConstraint constraint) throws
        NetworkDataException {
        Link link1 = network.getLink(linkID1);
        Link link2 = network.getLink(linkID2);
        if (link1 == null || link2 == null) {
            throw new NetworkDataException(
                "shortestPath start link:" + linkID1 + " or end link:" +
                linkID2 + " not found!");
        }
        if (peri1 < 0 || peri1 > 1) {
            throw new NetworkDataException(
                "shortestPath start percentage information invalid!");
        }
        if (peri2 < 0 || peri2 > 1) {
            throw new NetworkDataException(
                "shortestPath end percentage information invalid!");
        }
        Path result = null;
        Path resultMain = null;
        Node temp1 = null;
        Node temp2 = null;
        Link link11 = null;
        Link link12 = null;
        Link link21 = null;
        Link link22 = null;
        Node node1 = null;
        Node node2 = null;
        if (peri1 == 0) {
            temp1 = link1.getStartNode();
        } else if (peri1 == 1) {
            temp1 = link1.getEndNode();
        } else {
            temp1 =
                    network.addTemporaryNode(link1, peri1 / (1.0));
            // Each partial link is taken as the first link found between an endpoint and the
            // temporary node; link11 touches the start node and link12 the end node.
            link11 = (Link)link1.getStartNode().findLinks(temp1)[0];
            link12 = (Link)temp1.findLinks(link1.getEndNode())[0];
        }
        if (peri2 == 0) {
            temp2 = link2.getStartNode();
        } else if (peri2 == 1) {
            temp2 = link2.getEndNode();
        } else {
            temp2 =
                    network.addTemporaryNode(link2, peri2 / (1.0));
            link21 = (Link)link2.getStartNode().findLinks(temp2)[0];
            link22 = (Link)temp2.findLinks(link2.getEndNode())[0];
        }

        // The original links and their partial links are passed along so the search result can
        // have each partial link replaced by its whole original link.
        resultMain =
                shortestPath(network, temp1, link1, link11, link12, 
                             temp2, link2, link21, link22, constraint);
        if (resultMain == null) {
            deleteTemporaryNodes(network, temp1, temp2);
            return null;
        }
        // The fractions stay those of the original links because the first and last links of
        // resultMain are link1 and link2 again after the splice.
        SubPath sp =
                NetworkFactory.createSubPath(resultMain,
                                             0, peri1,
                                             resultMain.getNoOfLinks() - 1,
                                             peri2);
        deleteTemporaryNodes(network, temp1, temp2);
        return sp;
    }


    /**
     * From a position on a link to a node: the start side works as in the two-link form, and the
     * end is the given node, which is deleted only if isTemporary reports it as temporary.
     */
    protected static SubPath shortestPath(Network network,
                                          int linkID1,
                                          double peri1,
                                          int nodeID2,
                                          NetworkConstraint constraint) throws
        NetworkDataException {
        Link link1 = network.getLink(linkID1);
        Link link2 = null;
        if (link1 == null) {
            throw new NetworkDataException("shortestPath start link:" + linkID1 +
                                           " not found!");
        }
        if (peri1 < 0 || peri1 > 1) {
            throw new NetworkDataException(
                "shortestPath start percentage information invalid!");
        }
        Path result = null;
        Path resultMain = null;
        Node temp1 = null;
        Node temp2 = null;
        Link link11 = null;
        Link link12 = null;
        Link link21 = null;
        Link link22 = null;
        Node node1 = null;
        Node node2 = null;
        if (peri1 == 0) {
            temp1 = link1.getStartNode();
        } else if (peri1 == 1) {
            temp1 = link1.getEndNode();
        } else {
            temp1 =
                    network.addTemporaryNode(link1, peri1 / (1.0));
            link11 = (Link)link1.getStartNode().findLinks(temp1)[0];
            link12 = (Link)temp1.findLinks(link1.getEndNode())[0];
        }
        temp2 = network.getNode(nodeID2);
        resultMain =
                shortestPath(network, temp1, link1, link11, link12, 
                             temp2, link2, link21, link22, constraint);
        if (resultMain == null) {
            deleteTemporaryNodes(network, temp1, temp2);
            return null;
        }

        // The end fraction is 1 when the last link runs from its start to the target, and 0 when
        // the target is that link's start node, meaning the link was traversed backwards.
        int startIndex = 0;
        int endIndex = resultMain.getNoOfLinks() - 1;
        
        Link link = (Link)resultMain.getLinkAt(endIndex);
        double endPeriod = 1;
        if(link.getStartNode() == temp2)
            endPeriod = 0;

        SubPath sp =
                NetworkFactory.createSubPath(resultMain,
                                             startIndex, peri1, endIndex, endPeriod);
        deleteTemporaryNodes(network, temp1, temp2);
        return sp;
    }


     /**
      * From a node to a position on a link; the end side works as in the two-link form.
      */
     protected static SubPath shortestPath(Network network,
                                          int nodeID,
                                          int linkID2,
                                          double peri2,
                                          NetworkConstraint constraint) throws
        NetworkDataException {
        Link link1 = null;
        Link link2 = network.getLink(linkID2);
        if (link2 == null) {
            throw new NetworkDataException("shortestPath  end link:" + linkID2 +
                                           " not found!");
        }
        if (peri2 < 0 || peri2 > 1) {
            throw new NetworkDataException(
                "shortestPath end percentage information invalid!");
        }
        Path result = null;
        Path resultMain = null;
        Node temp1 = null;
        Node temp2 = null;
        Link link11 = null;
        Link link12 = null;
        Link link21 = null;
        Link link22 = null;
        Node node1 = null;
        Node node2 = null;
        temp1 = network.getNode(nodeID);
        if (peri2 == 0) {
            temp2 = link2.getStartNode();
        } else if (peri2 == 1) {
            temp2 = link2.getEndNode();
        } else {
            temp2 =
                    network.addTemporaryNode(link2, peri2 / (1.0));
            link21 = (Link)link2.getStartNode().findLinks(temp2)[0];
            link22 = (Link)temp2.findLinks(link2.getEndNode())[0];
        }
        resultMain = shortestPath(network, temp1, link1, link11, link12, 
                                  temp2, link2, link21, link22, constraint);

        if (resultMain == null) {
            deleteTemporaryNodes(network, temp1, temp2);
            return null;
        }

        // The start fraction is 0 when the first link leaves from its start node, and 1 when the
        // given node is that link's end node, meaning the link was traversed backwards.
        int startIndex = 0;
        int endIndex = resultMain.getNoOfLinks() - 1;
        Link link = (Link)resultMain.getLinkAt(startIndex);
        double startPeriod = 0;
        if(link.getEndNode() == temp1)
            startPeriod = 1;

        SubPath sp =
                NetworkFactory.createSubPath(resultMain,
                                             startIndex, startPeriod, endIndex,
                                             peri2);
        deleteTemporaryNodes(network, temp1, temp2);
        return sp;
    }


    /**
     * Deletes whichever of the two end nodes is a temporary node added for a point on a link.
     */
    private static void deleteTemporaryNodes(Network network, Node temp1, Node temp2)
        throws NetworkDataException {
        // The isTemporary check keeps real nodes, chosen for fractions 0 and 1 or passed by ID,
        // from being deleted.
        if (temp1 != null && temp1.isTemporary())
            network.deleteNode(temp1.getID());
        if (temp2 != null && temp2.isTemporary())
            network.deleteNode(temp2.getID());
    }

   /**
    * Searches between two nodes that may be temporary, traces the route and gives it the next path
    * ID, then swaps partial links at either end for the whole original links. The partial-link
    * arguments are null when the matching end is a real node, and then no swap is made at that
    * end.
    */
   protected static Path shortestPath(Network network, Node temp1,
                                       Link link1,
                                       Link link11,
                                       Link link12,
                                       Node temp2,
                                       Link link2,
                                       Link link21,
                                       Link link22,
                                       NetworkConstraint constraint) throws
        NetworkDataException {
        int nodeID1 = temp1.getID();
        int nodeID2 = temp2.getID();
        Hashtable table = findParentTable(network, nodeID1, nodeID2, constraint);
        if (table == null) {
            return null;
        }
        Path result;
        result = tracePath(table, network.getNode(nodeID1),
                           network.getNode(nodeID2));
        if (result != null) {
            try {
                result.setID(network.getMaxPathID() + 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        table = null;

        // After this check, a route that leaves temp1 along link11 heads toward link1's start
        // node, so link11 is replaced by all of link1 and the path starts at link1's end node;
        // leaving along link12 is the mirror case, starting at link1's start node.
        if (result == null) {
            return null;
        }
        // replace the partial links at the temporary nodes by the original links
        if (result.getLinkAt(0) == link11) {
            ((PathImpl)result).removeLink(link11);
            ((PathImpl)result).setStartNode(link1.getEndNode());
            ((PathImpl)result).insertLink(link1);
        } else if (result.getLinkAt(0) == link12) {
            ((PathImpl)result).removeLink(link12);
            ((PathImpl)result).setStartNode(link1.getStartNode());
            ((PathImpl)result).insertLink(link1);
        }
        // At the far end, arriving along link21 means coming from link2's start node, so link21
        // becomes all of link2 and the path ends at link2's end node; arriving along link22 is the
        // mirror case, ending at link2's start node.
        if (result.getLinkAt(result.getNoOfLinks() - 1) == link21) {
            ((PathImpl)result).removeLink(link21);
            ((PathImpl)result).setEndNode(link2.getEndNode());
            ((PathImpl)result).appendLink(link2);
        } else if (result.getLinkAt(result.getNoOfLinks() - 1) == link22) {
            ((PathImpl)result).removeLink(link22);
            ((PathImpl)result).setEndNode(link2.getStartNode());
            ((PathImpl)result).appendLink(link2);
        }
        return result;

    }


    /**
     * Shortest route between link positions without temporary nodes. It searches from link1's end
     * node to link2's start node, then adds the whole of link1 before and the whole of link2
     * after, so both links are traversed forward. If link1 ends where link2 starts, tracePath
     * returns null for the equal nodes and this method returns null.
     */
    protected static SubPath shortestPathNonTemp(Network network,
                                          int linkID1,
                                          double peri1,
                                          int linkID2,
                                          double peri2,
                                          NetworkConstraint constraint) throws
        NetworkDataException {
        Link link1 = network.getLink(linkID1);
        Link link2 = network.getLink(linkID2);
        if (link1 == null || link2 == null) {
            throw new NetworkDataException(
                "shortestPath start link:" + linkID1 + " or end link:" +
                linkID2 + " not found!");
        }
        if (peri1 < 0 || peri1 > 1) {
            throw new NetworkDataException(
                "shortestPath start percentage information invalid!");
        }
        if (peri2 < 0 || peri2 > 1) {
            throw new NetworkDataException(
                "shortestPath end percentage information invalid!");
        }
        Path result = null;
        Node temp1 = link1.getEndNode();
        Node temp2 = link2.getStartNode();
        if (temp1 == null || temp2 == null) {
            throw new NetworkDataException(
                "shortestPath start node of link:" + linkID1 + " or end node of link:" +
                linkID2 + " not found!");
        }
        Hashtable table =
            findParentTable(network, temp1.getID(), temp2.getID(), constraint);
        if (table == null) {
            return null;
        }
        Path resultMain = tracePath(table, temp1, temp2);
        if (resultMain != null) {
            try {
                resultMain.setID(network.getMaxPathID() + 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        table = null;
        // When a route exists, its start and end nodes are reset to link1's start and link2's end,
        // and then link1 is put first and link2 last.
        if (resultMain == null) {
            return null;
        }

        ((PathImpl)resultMain).setStartNode(link1.getStartNode());
        ((PathImpl)resultMain).setEndNode(link2.getEndNode());
        ((PathImpl)resultMain).insertLink(link1);
        ((PathImpl)resultMain).appendLink(link2);

        // The fractions apply to link1 as the first link and link2 as the last link of the
        // extended path.
        SubPath sp = NetworkFactory.createSubPath(resultMain, 0, peri1, resultMain.getNoOfLinks()-1, peri2);
        return sp;
    }

    /**
     * Unconstrained point-to-point route.
     */
    protected static Path shortestPath(Network network, int nodeID1,
                                       int nodeID2) throws NetworkDataException {
        return shortestPath(network, nodeID1, nodeID2,
                            (NetworkConstraint)null);
    }

    /**
     * Paths from sNode to each of the given nodes, using one unbounded search and one trace per
     * target; unreachable targets and sNode itself are dropped. A null target array falls back to
     * paths to every reachable node.
     */
    protected static Path[] shortestPaths(Node sNode, Node[] tNodes,
                                          NetworkConstraint constraint) throws
        NetworkDataException {
        if (sNode == null) {
            return null;
        }
        if (tNodes == null) {
            return shortestPaths(sNode, constraint);
        }
        Network network = sNode.getNetwork();
        Hashtable table =
            findParentTable(network, sNode.getID(), constraint);
        if (table == null) {
            return null;
        }
        PriorityQueue queue = new PriorityQueue();
        Comparable temp = null;
        Path path = null;
        Vector v = new Vector();
        for (int i = 0; i < tNodes.length; i++) {
            path = tracePath(table, sNode, tNodes[i]);
            if (path != null) {
                queue.insert(path);
            }
        }
        table = null;
        path = null;
        // Drains the queue with deleteMin until it returns null, collecting paths in the queue's
        // priority order.
        while ( (temp = queue.deleteMin()) != null) {
            v.addElement(temp);
        }
        Path[] result = null;
        if (v.size() > 0) {
            result = (Path[]) (v.toArray(new Path[0]));
            int max = network.getMaxPathID();
            // IDs are assigned consecutively from the network's maximum; max advances only after a
            // successful setID, so a path whose setID fails does not use up an ID.
            for (int i = 0; i < result.length; i++) {
                try {
                    result[i].setID(max + 1);
                    max++;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        v = null;
        queue = null;
        temp = null;
        return result;
    }

    /**
     * Trace with no constraint.
     */
    private static Path tracePath(Hashtable nodeTable, Node sNode, Node tNode) {
        return tracePath(nodeTable, sNode, tNode, (NetworkConstraint)null);
    }


    /**
     * Builds the path from sNode to tNode by starting at tNode, looking up its parent node and the
     * link to it, and inserting each link at the front until sNode is reached. Example: parents
     * C→B via link 2 and B→A via link 1 give links [1, 2] for A to C. Returns null when the tables
     * are missing, an end is null, both ends are the same node, a node on the way has no parent,
     * or a node is its own parent.
     */
    private static Path tracePath(Hashtable nodeTable, Node sNode, Node tNode,
                                  NetworkConstraint constraint) {
        Hashtable nodes = (Hashtable) nodeTable.get("NODE");
        Hashtable links = (Hashtable) nodeTable.get("LINK");
        if (nodes == null || links == null) {
            return null;
        }
        Path result = null;
        result = NetworkFactory.createPath(sNode, tNode);
        Node tempNode = tNode;
        if (sNode == null || tNode == null) {
            return null;
        }
        if (sNode == tNode) {
            return null;
        }
        Node nextNode = null;
        Link link = null;
        Network network = sNode.getNetwork();
        Vector nodePath = new Vector();

        // walk back from the target to the source through the parent table
        while (tempNode != sNode) {
            nextNode = (Node) nodes.get(tempNode);
            if (nextNode == null) {
                return null;
            }
            // A node recorded as its own parent would make the walk loop forever, so the trace
            // returns null instead.
            if (tempNode == nextNode) {
                return null;
            }
            link = (Link) links.get(tempNode);
            ((PathImpl)result).insertLink(link);
            tempNode = nextNode;
        }
        return result;
    }

    private static Path traceReachingPath(Hashtable nodeTable, Node sNode,
                                          Node tNode) {
        return traceReachingPath(nodeTable, sNode, tNode, null);
    }

    /**
     * Reaching counterpart: sNode is the root of the reverse search and tNode a node that can
     * reach it. The path is created from tNode to sNode, and walking parents from tNode appends
     * each link in travel order. Example: parents C→B via link 2 and B→A via link 1 with root A
     * give links [2, 1] for C to A. It returns null in the same cases as tracePath.
     */
    private static Path traceReachingPath(Hashtable nodeTable, Node sNode,
                                          Node tNode, NetworkConstraint constraint) {
        Hashtable nodes = (Hashtable) nodeTable.get("NODE");
        Hashtable links = (Hashtable) nodeTable.get("LINK");
        if (nodes == null || links == null) {
            return null;
        }
        Path result = null;
        result = NetworkFactory.createPath(tNode, sNode);
        Node tempNode = tNode;
        if (sNode == null || tNode == null) {
            return null;
        }
        if (sNode == tNode) {
            return null;
        }
        Node nextNode = null;
        Link link = null;
        Network network = sNode.getNetwork();
        Vector nodePath = new Vector();

        // walk from the start node towards the reached node through the parent table
        while (tempNode != sNode) {
            nextNode = (Node) nodes.get(tempNode);
            if (nextNode == null) {
                return null;
            }
            if (tempNode == nextNode) {
                return null;
            }
            link = (Link) links.get(tempNode);
            ((PathImpl)result).appendLink(link);
            tempNode = nextNode;
        }
        return result;
    }

    //-----------------furthest shortest paths----------------------------------

    protected static Path farthestShortestPath(Node sNode,
                                               Node[] tNodes) throws
        NetworkDataException {
        // Takes the last path of the shortest-path array, to the given targets or to every
        // reachable node when tNodes is null, and returns it as the farthest; this relies on that
        // array's order. Each call also prints every path's end node ID and cost to standard
        // output.
        Path[] shortestPaths = null;
        if (tNodes != null) {
            shortestPaths = shortestPaths(sNode, tNodes, null);
        } else {
            shortestPaths = shortestPaths(sNode);
        }
        if (shortestPaths == null) {
            return null;
        }

        System.out.println("\n\nFarthest Shortest Path: N["+sNode.getID()+"]:");
        for(int k=0; k<shortestPaths.length; k++) {
            System.out.print("["+shortestPaths[k].getEndNode().getID()+"]: "+shortestPaths[k].getCost()+"  ");
        }

        return shortestPaths[shortestPaths.length - 1];
    }

    /**
     * A null Vector means every reachable node is a target; otherwise its elements must be Nodes.
     */
    protected static Path farthestShortestPath(Node sNode,
                                               Vector tNodez) throws
        NetworkDataException {
        if (tNodez == null) {
            return farthestShortestPath(sNode);
        }
        Node[] tNodes = (Node[]) (tNodez.toArray(new Node[0]));
        return farthestShortestPath(sNode, tNodes);
    }

    protected static Path farthestShortestPath(Node sNode) throws
        NetworkDataException {
        // Farthest over every reachable node.
        return farthestShortestPath(sNode, (Node[])null);
    }

//-------------------------------Tree-----------------------------------------------


    protected static Tree traceOutTree(Network network, int nodeID, double cost,
                                       NetworkConstraint nc) throws NetworkDataException {
        // Builds an outgoing tree rooted at the node and merges every SubPath from traceOutSubPath
        // into it, sharing branches that match; returns null when the node is missing or no
        // subpath exists.
        Node node = network.getNode(nodeID);
        if (node == null) { return (Tree) null; }
        SubPath[] subPaths =
            traceOutSubPath(network, nodeID, cost, nc);
        OraTst.print("TraceOutSubPath");
        OraTst.print(subPaths);

        if (subPaths == null) { return (Tree) null; }
        Tree tree = null;
        TreeNode root =
            NetworkFactory.createTreeNode(node);
        tree = NetworkFactory.createTree(root);
        boolean isOut = true;
        for (int i = 0; i < subPaths.length; i++) {
            addSubPathToTree(tree, subPaths[i], isOut);
        }
        return tree;
    }


    /**
     * Same traversal as traceOutTree, but returns the subpaths as an array instead of merging
     * them.
     */
    protected static SubPath[] traceOut(Network network, int nodeID,
                                        double cost,
                                        NetworkConstraint nc) throws
        NetworkDataException {
        Node node = network.getNode(nodeID);
        if (node == null) {
            return (SubPath[]) null;
        }
        SubPath[] result =
            traceOutSubPath(network, nodeID, cost, nc);
        if (result == null) {
            return (SubPath[]) null;
        }
        return result;
    }


    /**
     * Outgoing tree from a position on a link: the root tree node is that point on the link, and
     * the subpaths come from the link-position traceOutSubPath.
     */
    protected static Tree traceOutTree(Network network, int linkID,
                                       double period, double cost,
                                       NetworkConstraint nc) throws
        NetworkDataException {
        Link link = network.getLink(linkID);
        if (link == null) {
            return (Tree) null;
        }
        SubPath[] subPaths = traceOutSubPath(network, linkID, period, cost, nc);
        if (subPaths == null) {
            return (Tree) null;
        }
        Tree tree = null;
        TreeNode root =
            NetworkFactory.createTreeNode(link, period);
        tree = NetworkFactory.createTree(root);
        boolean isOut = true;
        for (int i = 0; i < subPaths.length; i++) {
            addSubPathToTree(tree, subPaths[i], isOut);
        }

        return tree;
    }


    /**
     * Subpath array for the same link-position traversal.
     */
    protected static SubPath[] traceOut(Network network, int linkID,
                                        double period,
                                        double cost,
                                        NetworkConstraint nc) throws
        NetworkDataException {
        Link link = network.getLink(linkID);
        if (link == null) {
            return (SubPath[]) null;
        }
        SubPath[] result =
            traceOutSubPath(network, linkID, period, cost, nc);
        if (result == null) {
            return (SubPath[]) null;
        }
        return result;
    }


    /**
     * Incoming tree: createTree and addSubPathToTree get isOut false, so each subpath from
     * traceInSubPath, which ends at the node, is merged from its end backwards.
     */
    protected static Tree traceInTree(Network network, int nodeID, double cost,
                                      NetworkConstraint nc) throws NetworkDataException {
        Node node = network.getNode(nodeID);
        if (node == null) { return (Tree) null; }
        SubPath[] subPaths =
            traceInSubPath(network, nodeID, cost, nc);
        if (subPaths == null) { return (Tree) null; }
        Tree tree = null;
        TreeNode root =
            NetworkFactory.createTreeNode(node);
        boolean isOut = false;
        tree = NetworkFactory.createTree(root, isOut);
        for (int i = 0; i < subPaths.length; i++) {
            addSubPathToTree(tree, subPaths[i], isOut);
        }
        return tree;
    }


    /**
     * Subpath array for the incoming traversal from a node.
     */
    protected static SubPath[] traceIn(Network network, int nodeID,
                                       double cost, NetworkConstraint nc) throws
        NetworkDataException {
        Node node = network.getNode(nodeID);
        if (node == null) {
            return (SubPath[]) null;
        }
        SubPath[] result =
            traceInSubPath(network, nodeID, cost, nc);
        if (result == null) {
            return (SubPath[]) null;
        }
        return result;
    }


    /**
     * Incoming tree whose root is a point on a link, with subpaths from the link-position
     * traceInSubPath.
     */
    protected static Tree traceInTree(Network network, int linkID, double period,
                                      double cost, NetworkConstraint nc) throws
        NetworkDataException {
        Link link = network.getLink(linkID);
        if (link == null) {
            return (Tree) null;
        }
        SubPath[] subPaths = traceInSubPath(network, linkID, period, cost, nc);
        if (subPaths == null) {
            return (Tree) null;
        }
        Tree tree = null;
        TreeNode root =
            NetworkFactory.createTreeNode(link, period);
        boolean isOut = false;
        tree = NetworkFactory.createTree(root, isOut);
        for (int i = 0; i < subPaths.length; i++) {
            addSubPathToTree(tree, subPaths[i], isOut);

        }

        return tree;
    }


    /**
     * Subpath array for the incoming traversal to a link position.
     */
    protected static SubPath[] traceIn(Network network, int linkID, double period,
                                       double cost, NetworkConstraint nc) throws
        NetworkDataException {
        Link link = network.getLink(linkID);
        if (link == null) {
            return (SubPath[]) null;
        }
        SubPath[] result =
            traceInSubPath(network, linkID, period, cost, nc);
        if (result == null) {
            return (SubPath[]) null;
        }
        return result;
    }

    /**
     * Merges one subpath into the tree by walking its reference path away from the root one node
     * at a time. Each step builds a candidate tree node and tree link, reuses an existing child of
     * the current tree node when both compare equal, otherwise adds them, and continues from that
     * child. Outgoing trees walk from the second node to the last; incoming trees walk from the
     * next-to-last node to the first. Only the first and last steps can get partial tree links,
     * and only when their fraction lies strictly between 0 and 1.
     */
    private static void addSubPathToTree(Tree tree, SubPath subPath,
                                         boolean isOut) throws
        NetworkDataException {
        if (tree == null || subPath == null) {
            return;
        }
        TreeNode root = (TreeNode)tree.getRootNode();
        if (root == null) {
            return;
        }
        Node sNode = (Node)root.getNode();
        Path path = subPath.getReferencePath();
        if (path == null) {
            return;
        }
        Node[] nodes = path.getNodeArray();
        Link[] links = path.getLinkArray();
        int noOfNodes = nodes.length;
        TreeNode tNode = null;
        TreeNode[] children = null;
        TreeLink treeLink = null;
        TreeNode treeNode = null;
        Link link = null;
        Node node = null;
        if (isOut) {
            TreeNode tempRoot = root;
            double sPercent = subPath.getStartPercentage();
            double ePercent = subPath.getEndPercentage();
            for (int i = 1; i <= noOfNodes - 1; i++) {
                node = (Node)nodes[i];
                link = (Link)links[i - 1];
                children = tempRoot.getChildNodeArray();
                boolean removeLoop = false;
                // removeLoop is set when the link reaching node does not end at it, meaning the
                // step runs against the link's stored direction; the partial extents below are
                // then mirrored.
                if (link.getEndNode() != node) {
                    removeLoop = true;
                }
                // On the last step a fractional end percentage makes the tree node a point on the
                // link and the tree link a partial span. Example: a one-link forward subpath from
                // 0.2 to 0.7 gives a tree link from 0.2 to 0.7 ending at a point at 0.7; run
                // backwards with end 0.4 it spans 0.4 to 1.
                if (i == noOfNodes - 1) {

                    double sp = 0;
                    double ep = ePercent;
                    double rp = ePercent;
                    if (noOfNodes - 1 == 1)
                        sp = sPercent;
                    if (removeLoop) {
                        sp = ePercent;
                        ep = 1;
                    }
                    if (ePercent != 0 && ePercent != 1) {
                        treeNode = NetworkFactory.createTreeNode(link, rp);
                        treeLink = NetworkFactory.createTreeLink(link, sp, ep);
                    } else {
                        treeNode = NetworkFactory.createTreeNode(node);
                        treeLink = NetworkFactory.createTreeLink(link);
                    }
                } else {
                    treeNode = NetworkFactory.createTreeNode(node);
                    // A first step that is not also the last covers from the start percentage to
                    // the link's end, or from 0 to the start percentage when run backwards; a
                    // start of 0 or 1 gives a whole tree link.
                    if (i == 1) {
                        double sp = sPercent;
                        double ep = 1;
                        if (noOfNodes - 1 == 1)
                            ep = ePercent;
                        if (removeLoop) {
                            sp = 0;
                            ep = sPercent;
                        }

                        if (sPercent != 0 && sPercent != 1)
                            treeLink = NetworkFactory.createTreeLink(link, sp, ep);
                        else
                            treeLink = NetworkFactory.createTreeLink(link);
                    } else
                        treeLink = NetworkFactory.createTreeLink(link);
                }

                // An equal child is reused together with its existing tree link, so subpaths
                // sharing a prefix share branches and the tree keeps one child per distinct step.
                boolean exists = false;
                if (children != null) {
                    for (int j = 0; j < children.length; j++) {
                        TreeNode childNode = children[j];
                        TreeLink childLink = childNode.getTreeLink();
                        if (childNode == null) { continue; }
                        link = (Link)childNode.getLink();
                        node = (Node)childNode.getNode();
                        if (treeNode.equals(childNode) &&
                            treeLink.equals(childLink)) {
                            treeNode = childNode;
                            treeLink = childNode.getTreeLink();
                            exists = true;
                            break;
                        }
                    }
                }
                if (!exists) {
                    tempRoot.addChildNode(treeLink, treeNode);
                }
                // The walk continues from the reused child or the newly added node, so the next
                // step is attached beneath it.
                tempRoot = treeNode;
            }
        } else {
            TreeNode tempRoot = root;
            double sPercent = subPath.getStartPercentage();
            double ePercent = subPath.getEndPercentage();
            // Incoming walk: links[i] joins nodes[i] and nodes[i + 1], and the steps go from the
            // node before the end back to the start of the path.
            for (int i = noOfNodes - 2; i >= 0; i--) {
                node = (Node)nodes[i];
                link = (Link)links[i];
                children = tempRoot.getChildNodeArray();
                boolean removeLoop = false;
                // Set when links[i] does not start at nodes[i], meaning the step runs against the
                // link's stored direction.
                if (link.getStartNode() != node) {
                    removeLoop = true;
                }
                // Index 0 is the end farthest from the root, where the start percentage applies.
                // Example: a start of 0.3 on a forward link gives a tree link from 0.3 to 1;
                // against the link direction it gives 0.7 to 0.
                if (i == 0) {

                    double sp = sPercent;
                    double ep = 1;
                    double rp = sPercent;
                    if (noOfNodes - 1 == 1)
                        ep = ePercent;
                    if (removeLoop) {
                        sp = 1 - sp;
                        ep = 0;
                    }
                    if (sPercent != 0 && sPercent != 1) {
                        treeNode = NetworkFactory.createTreeNode(link, rp);
                        treeLink = NetworkFactory.createTreeLink(link, sp, ep);
                    } else {
                        treeNode = NetworkFactory.createTreeNode(node);
                        treeLink = NetworkFactory.createTreeLink(link);
                    }
                } else {
                    treeNode = NetworkFactory.createTreeNode(node);
                    // The step nearest the root covers 0 to the end percentage, or 1 to one minus
                    // it when run backwards; an end of 0 or 1 gives a whole tree link.
                    if (i == noOfNodes - 2) {
                        double sp = 0;
                        double ep = ePercent;
                        double rp = ePercent;
                        if (noOfNodes - 1 == 1)
                            sp = sPercent;
                        if (removeLoop) {
                            sp = 1;
                            ep = 1 - ep;
                        }


                        if (ePercent != 0 && ePercent != 1)
                            treeLink = NetworkFactory.createTreeLink(link, sp, ep);
                        else
                            treeLink = NetworkFactory.createTreeLink(link);
                    } else
                        treeLink = NetworkFactory.createTreeLink(link);
                }

                // Same reuse rule as the outgoing branch: an equal node and link means the
                // existing child is followed instead of adding a new one.
                boolean exists = false;
                if (children != null) {
                    for (int j = 0; j < children.length; j++) {
                        TreeNode childNode = children[j];
                        TreeLink childLink = childNode.getTreeLink();
                        if (childNode == null) { continue; }
                        link = (Link)childNode.getLink();
                        node = (Node)childNode.getNode();
                        if (treeNode.equals(childNode) &&
                            treeLink.equals(childLink)) {
                            treeNode = childNode;
                            treeLink = childNode.getTreeLink();
                            exists = true;
                            break;
                        }
                    }
                }
                if (!exists) {
                    tempRoot.addChildNode(treeLink, treeNode);
                }
                tempRoot = treeNode;
            }

        }
    }


    /**
     * Finds every place reachable from nodeID within cost, as whole paths and as paths cut inside
     * their last link. When the node's own cost is below the budget, each next link whose cost
     * added to it exceeds the budget becomes a one-link candidate; withinCost then supplies whole
     * paths, those strictly under the budget become results, and all become candidates. A
     * candidate at or over the budget is cut on its last link; one under it is extended by each
     * next link that would overshoot and cut there. The results are sorted with Arrays.sort.
     */
    protected static SubPath[] traceOutSubPath(Network network, int nodeID,
                                               double cost,
                                               NetworkConstraint nc) throws
        NetworkDataException {
        Path[] nodePaths = null;
        Vector result = new Vector();
        Node node = network.getNode(nodeID);
        double node1Cost = node.getCost();
        Link[] links = ((NodeImpl)node).getNextLinks();
        Path temp = null;
        Link[] tempLinks = null;
        Vector tempPaths = new Vector();
        tempLinks = new Link[1];
        // One-link candidates exist only when the node's own cost is below the budget and it has
        // next links.
        if (node1Cost < cost && links != null) {
            for (int j = 0; j < links.length; j++) {
                Link link = links[j];
                double linkCost = link.getCost();
                if (node1Cost + linkCost > cost) {
                    Node node2;
                    if (link.getStartNode() == node) {
                        node2 = (Node)link.getEndNode();
                    } else {
                        node2 = (Node)link.getStartNode();
                    }

                    Path tempPaths1 = null;
                    tempLinks[0] = link;
                    tempPaths1 = NetworkFactory.createPath(node,
                        node2, tempLinks);
                    // Each created path takes the ID above the current maximum and then advances
                    // the maximum by one, so later paths get distinct IDs. Example: a maximum of
                    // 20 gives this path 21 and raises the maximum to 21. With temporary caching
                    // enabled the path is also registered with the network.
                    tempPaths1.setID(network.getMaxPathID() + 1);
                    if (((NetworkImpl)network).isTemporaryCachingEnabled())
                      ((NetworkImpl)network).addTemporatoryElement(tempPaths1);
                    ((NetworkImpl)network).advanceMaxPathID(1);
                    tempPaths.add(tempPaths1);
                }
            }
        }
        HashMap startPaths = new HashMap();
        nodePaths = withinCost(network, nodeID, cost, nc);
        if (nodePaths != null) {
            for (int j = 0; j < nodePaths.length; j++) {
                // Strict comparison: a path costing exactly the budget is not added whole here but
                // is handled by the equal-cost branch below.
                if (nodePaths[j].getCost() < cost) {
                    result.add(new SubPathImpl(nodePaths[j]));
                }
            }
        }

        if (nodePaths != null) {
            for (int j = 0; j < nodePaths.length; j++) {
                tempPaths.add(nodePaths[j]);
                // Whole paths are indexed by end node so the boundary-link test below can look up
                // the cost of reaching a link's far end directly.
                startPaths.put(nodePaths[j].getEndNode(), nodePaths[j]);
            }
        }

        double curCost;
        double leftCost;
        Node endNode;
        Link link;
        int startIndex, endIndex;
        double startPeriod, endPeriod;
        SubPath sp = null;
        if (tempPaths != null) {
            for (Enumeration enum1 = tempPaths.elements();
                                                      enum1.hasMoreElements(); ) {
                temp = (Path) (enum1.nextElement());
                endNode = temp.getEndNode();
                curCost = temp.getCost();
                startIndex = 0;
                endIndex = temp.getNoOfLinks() - 1;

                startPeriod = 0.0;
                // A candidate at or over the budget is not extended; it is cut on its last link,
                // with curCost reused to hold that link's cost.
                if (curCost >= cost) {
                        link = (Link)temp.getLinkAt(temp.getNoOfLinks()-1);
                        double preCost = curCost;
                        curCost = link.getCost();
                        // Exactly at the budget the whole path is kept, with 0 or 1 at each end
                        // chosen by whether the first and last links are traversed backwards.
                        if(preCost == cost) {
                            startPeriod = 0;
                            endPeriod = cost/preCost * 1;
                            double percent1 = 0;
                            double percent2 = 1;
                            if(temp.isLinkReversed(startIndex))
                                percent1 = 1;
                            if(temp.isLinkReversed(endIndex))
                                percent2 = 0;

                            endPeriod = percent2;
                            endIndex = temp.getNoOfLinks() - 1;

                            sp = NetworkFactory.createSubPath(temp,
                            startIndex, percent1,
                            endIndex, endPeriod);
                            result.add(sp);
                    } else if(preCost > cost) {
                            double distance = 0.0;
                            if(link.getEndNode() == endNode)
                               distance = cost;
                            else
                               distance = curCost -cost;
                            startPeriod = 0.0;
                            endPeriod = distance / curCost ;
                            double percent1 = 0;
                            if (temp.isLinkReversed(startIndex))
                               percent1 = 1;
                            sp = NetworkFactory.createSubPath(temp,
                                                              startIndex, percent1,
                                                              endIndex, endPeriod*1);
                            result.add(sp);
                    }
                    continue;
                }

                Link[] nextLinks = null;
                Link nextLink = null;
                // A candidate under the budget is extended by each next link of its end node that
                // cannot be crossed completely.
                nextLinks = ((NodeImpl)endNode).getNextLinks();
                if (nextLinks != null) {
                    for (int k = 0; k < nextLinks.length; k++) {
                        nextLink = nextLinks[k];
                        leftCost = nextLink.getCost();
                        if (curCost + leftCost > cost) {
                            link = null;
                            Node node1;
                            // endPeriod first holds where the budget runs out, measured along the
                            // link from its start node: cost - curCost when the link leaves the
                            // end node forward, or the link cost minus that when it is entered
                            // from its end. Example: budget 10, curCost 7 and link cost 5 give 3
                            // forward or 2 backwards, and 0.6 or 0.4 after the division below.
                            if (nextLink.getStartNode() == endNode) {
                                node1 = (Node)nextLink.getEndNode();
                                endPeriod = cost - curCost;
                            } else {
                                node1 = (Node)nextLink.getStartNode();
                                endPeriod = leftCost - (cost - curCost);
                            }

                            if (!temp.contains(nextLink)) {
                                // When isUnidirected() is false and the link's far node has a
                                // whole path of its own, that path's cost plus leftCost minus
                                // endPeriod is compared with the budget, and a sum below it skips
                                // the extension. Example: a far-node path cost of 8, link cost 5
                                // and endPeriod 3 give 10, which is not below a budget of 10, so
                                // the extension is kept.
                                double totalLeftCost;
                                // skip links that are reached more cheaply from their other end
                                if(!nextLink.isUnidirected() &&startPaths.containsKey(node1)) {
                                    Path path1 =(Path)startPaths.get(node1);
                                    if(path1!=null) {
                                        totalLeftCost = path1.getCost()+(leftCost-endPeriod);
                                        if(totalLeftCost<cost)
                                            continue;
                                    }
                                }

                                // Converts the distance to a fraction of the link cost.
                                endPeriod = endPeriod / leftCost;

                                startPeriod = 0.0;
                                // The subpath starts at 1 instead of 0 when the first link is
                                // traversed backwards, so it still begins where the traversal
                                // begins.
                                if (temp.isLinkReversed(startIndex)) {
                                    startPeriod = 1;
                                }


                                // The candidate is copied before extendPath appends nextLink, so
                                // the candidate stays unchanged for the next boundary link; the
                                // copy gets its own path ID as above.
                                Path temppath = new PathImpl(temp);
                                temppath.extendPath(null, nextLink);
                                temppath.setID(network.getMaxPathID() + 1);
                                if (((NetworkImpl)network).isTemporaryCachingEnabled())
                                  ((NetworkImpl)network).addTemporatoryElement(temppath);
                                ((NetworkImpl)network).advanceMaxPathID(1);
                                startIndex = 0;
                                sp = NetworkFactory.createSubPath(temppath,
                                    startIndex, startPeriod,
                                    temppath.getNoOfLinks() - 1, endPeriod);
                                result.add(sp);
                            }
                        }
                    }
                }
            }
        }
        SubPath[] result1 = null;
        if (result.size() > 0) {
            result1 =
                (SubPath[]) (result.toArray(new SubPath[0]));
            // Arrays.sort uses the natural ordering of the SubPath objects, which must be mutually
            // Comparable.
            Arrays.sort(result1);
        }
        return result1;
    }


    /**
     * Outgoing traversal from a position on a link. A period of 0 or 1 starts from the link's
     * start or end node; anything between inserts a temporary node, runs the node form from it,
     * and rewrites each result to begin with the whole original link at that period. The temporary
     * node is deleted afterwards.
     */
    protected static SubPath[] traceOutSubPath(Network network, int linkID,
                                               double period,
                                               double cost,
                                               NetworkConstraint nc) throws
        NetworkDataException {
        Link link = network.getLink(linkID);
        if (link == null) {
            throw new NetworkDataException("traceOut start link :" + linkID +
                                           " not found!");
        }
        if (period < 0 || period > 1) {
            throw new NetworkDataException(
                "traceOut start percentage information invalid!");
        }
        if (period == 0) {
            return traceOutSubPath(network, link.getStartNode().getID(), cost,
                                   nc);
        } else if (period == 1) {
            return traceOutSubPath(network, link.getEndNode().getID(), cost,
                                   nc);
        }
        Node temp1 = null;
        Node temp2 = null;
        temp1 = network.addTemporaryNode(link, period / (1.0));
        Link link11 = (Link)(link.getStartNode()).findLinks(temp1)[0];
        Link link12 = (Link)temp1.findLinks(link.getEndNode())[0];
        SubPath[] resultMain =
            traceOutSubPath(network, temp1.getID(), cost, nc);
        if (resultMain != null) {
            for (int i = 0; i < resultMain.length; i++) {
                SubPath sPath = resultMain[i];
                Path result = sPath.getReferencePath();
                // A result leaving along link11 heads for the link's start node, so the whole link
                // is entered from its end node; any other first link is treated as link12, entered
                // from the start node.
                if (result.getLinkAt(0) == link11) {
                    ((PathImpl)result).removeLink(link11);
                    ((PathImpl)result).setStartNode(link.getEndNode());
                } else {
                    ((PathImpl)result).removeLink(link12);
                    ((PathImpl)result).setStartNode(link.getStartNode());
                }
                ((PathImpl)result).insertLink(link);
                // The start percentage is set to period whichever way the link is traversed.
                sPath.setStartPercentage(period);
            }
        }
        if (temp1.isTemporary())
            network.deleteNode(temp1.getID());
        return resultMain;
    }

    /**
     * Incoming counterpart of traceOutSubPath: it uses the node's previous links and
     * withinReachingCost, keeps whole paths by start node in endPaths, cuts candidates on their
     * first link, and extends candidates under the budget at their start with each previous link
     * that cannot be crossed completely.
     */
    protected static SubPath[] traceInSubPath(Network network, int nodeID,
                                              double cost,
                                              NetworkConstraint nc) throws
        NetworkDataException {
        Path[] nodePaths = null;
        Vector result = new Vector();
        Node node = network.getNode(nodeID);
        double node1Cost = node.getCost();
        Link[] links = ((NodeImpl)node).getPrevLinks();
        Path temp = null;
        Link[] tempLinks = null;
        Vector tempPaths = new Vector();
        tempLinks = new Link[1];
        // One-link candidates run from the link's other end into the node, and exist only when the
        // node's own cost is below the budget.
        if (node1Cost < cost && links != null) {

            for (int j = 0; j < links.length; j++) {
                Link link = links[j];
                double linkCost = link.getCost();
                if (node1Cost + linkCost > cost) {
                    Path tempPaths1 = null;
                    Node node2;
                    if (link.getStartNode() == node) {
                        node2 = (Node)link.getEndNode();
                    } else {
                        node2 = (Node)link.getStartNode();
                    }
                    tempLinks[0] = link;
                    tempPaths1 =
                            NetworkFactory.createPath(node2,
                                                      node,
                                                      tempLinks);
                    tempPaths1.setID(network.getMaxPathID() + 1);
                    if (((NetworkImpl)network).isTemporaryCachingEnabled())
                      ((NetworkImpl)network).addTemporatoryElement(tempPaths1);
                    ((NetworkImpl)network).advanceMaxPathID(1);
                    tempPaths.add(tempPaths1);
                }
            }
        }
        HashMap endPaths = new HashMap();
        nodePaths = withinReachingCost(network, nodeID, cost, nc);
        if (nodePaths != null) {
            for (int j = 0; j < nodePaths.length; j++) {
                // As in the outgoing form, a path exactly at the budget is left to the equal-cost
                // branch below.
                if (nodePaths[j].getCost() < cost)
                    result.add(new SubPathImpl(nodePaths[j]));
            }

        }

        if (nodePaths != null) {
            for (int j = 0; j < nodePaths.length; j++) {
                tempPaths.add(nodePaths[j]);
                // Keyed by start node so the boundary test can find the cost from a link's far end
                // into nodeID.
                endPaths.put(nodePaths[j].getStartNode(), nodePaths[j]);
            }
        }

        double curCost;
        double rightCost;
        Node startNode;
        Link link;
        int startIndex, endIndex;
        double startPeriod, endPeriod;
        SubPath sp = null;
        if (tempPaths != null) {
            for (Enumeration enum1 = tempPaths.elements();
                                                      enum1.hasMoreElements(); ) {
                temp = (Path) (enum1.nextElement());
                startNode = temp.getStartNode();
                curCost = temp.getCost();
                startIndex = 0;
                endIndex = temp.getNoOfLinks() - 1;

                startPeriod = 0.0;
                // At or over the budget the cut is made on the first link, the one farthest from
                // nodeID.
                if (curCost >= cost) {
                        link = (Link)temp.getLinkAt(0);
                        double preCost = curCost;
                        curCost = link.getCost();
                        // Exactly at the budget the whole path is kept, starting at 0 or 1 by the
                        // direction of its first link and ending at 1 or 0 by the direction of its
                        // last.
                        if(preCost == cost) {
                            startPeriod = 1;
                            endPeriod = 1;
                            double percent1 = 0;
                            double percent2 = 1;
                            if(temp.isLinkReversed(startIndex))
                                percent1 = 1;
                            if(temp.isLinkReversed(endIndex))
                                percent2 = 0;

                            startPeriod = percent1;

                            endIndex = temp.getNoOfLinks() - 1;

                            sp = NetworkFactory.createSubPath(temp,
                            startIndex, startPeriod,
                            endIndex, percent2);
                            result.add(sp);
                    } else if(preCost > cost) {
                            // Over the budget, the start fraction is the budget measured along the
                            // first link when that link ends at the path's start node, or the link
                            // cost minus the budget otherwise, divided by the link cost. Example:
                            // a link cost of 10 and a budget of 4 give 0.4 or 0.6.
                            double distance = 0.0;
                            if(link.getEndNode() == startNode)
                               distance = cost;
                            else
                               distance = curCost - cost;
                            startPeriod = distance / curCost ;
                            endPeriod = 1.0;
                            double percent2 = 1;
                            if (temp.isLinkReversed(endIndex))
                               percent2 = 0;
                            sp = NetworkFactory.createSubPath(temp,
                                                              startIndex, startPeriod*1,
                                                              endIndex, percent2);
                            result.add(sp);
                    }
                    continue;
                }

                Link[] nextLinks = null;

                Link nextLink = null;
                nextLinks = ((NodeImpl)startNode).getPrevLinks();
                if (nextLinks != null) {
                    for (int k = 0; k < nextLinks.length; k++) {
                        nextLink = nextLinks[k];
                        rightCost = nextLink.getCost();
                        if (curCost + rightCost > cost) {
                            link = null;
                            double percent2 = 1;
                            Node node2;
                            // startPeriod first holds where the budget runs out, measured along
                            // the link from its start node: the link cost minus the budget left
                            // when the link's end node is the path's start node, or the budget
                            // left otherwise. Example: budget 10, curCost 7 and link cost 5 give 2
                            // or 3, then 0.4 or 0.6 after the division below.
                            if (nextLink.getEndNode() == startNode) {
                                node2 = (Node)nextLink.getStartNode();
                                startPeriod = rightCost - (cost - curCost);
                            } else {
                                node2 = (Node)nextLink.getEndNode();
                                startPeriod = cost - curCost;
                            }
                            if (!temp.contains(nextLink)) {
                                // When isUnidirected() is false and the link's far node has its
                                // own path into nodeID, that path's cost plus rightCost minus
                                // startPeriod is compared with the budget, and a sum below it
                                // skips the extension.
                                double totalCost;
                                // skip links that reach the node more cheaply from their other end
                                if(!nextLink.isUnidirected() &&endPaths.containsKey(node2)) {
                                    Path path1 =(Path)endPaths.get(node2);
                                    if(path1!=null) {
                                        totalCost=path1.getCost()+(rightCost -startPeriod);
                                        if(totalCost<cost)
                                            continue;

                                    }
                                }

                                // Converts the distance to a fraction of the link cost.
                                startPeriod = startPeriod / rightCost * 1;

                                // The subpath ends at 1, or at 0 when the last link is traversed
                                // backwards.
                                percent2 = 1;
                                if (temp.isLinkReversed(endIndex))
                                    percent2 = 0;
                                endPeriod = percent2;

                                Path temppath = new PathImpl(temp);
                                // The copy is extended at its start with nextLink, leaving the
                                // candidate unchanged for the next previous link; the copy gets
                                // its own path ID.
                                temppath.extendPath(nextLink, null);
                                temppath.setID(network.getMaxPathID() + 1);
                                if (((NetworkImpl)network).isTemporaryCachingEnabled())
                                  ((NetworkImpl)network).addTemporatoryElement(temppath);
                                ((NetworkImpl)network).advanceMaxPathID(1);

                                sp = NetworkFactory.createSubPath(temppath,
                                    0, startPeriod,
                                    temppath.getNoOfLinks() - 1, endPeriod);
                                result.add(sp);
                            }

                        }
                    }
                }

            }
        }

        SubPath[] result1 = null;

        if (result.size() > 0) {
            result1 =
                (SubPath[]) (result.toArray(new SubPath[0]));
            Arrays.sort(result1);
        }
        return result1;

    }


    /**
     * Incoming traversal to a position on a link, mirroring the outgoing link form: 0 or 1 use the
     * link's start or end node, anything between uses a temporary node, and each result is
     * rewritten to end with the whole link at that period.
     */
    protected static SubPath[] traceInSubPath(Network network, int linkID,
                                              double period,
                                              double cost,
                                              NetworkConstraint nc) throws
        NetworkDataException {
        Link link = network.getLink(linkID);
        if (link == null) {
            throw new NetworkDataException("traceOut end link :" + linkID +
                                           " not found!");
        }
        if (period < 0 || period > 1) {
            throw new NetworkDataException(
                "traceOut end percentage information invalid!");
        }
        if (period == 0) {
            return traceInSubPath(network, link.getStartNode().getID(), cost,
                                  nc);
        } else if (period == 1) {
            return traceInSubPath(network, link.getEndNode().getID(), cost, nc);
        }
        Node temp1 = null;
        Node temp2 = null;
        temp1 = network.addTemporaryNode(link, period / (1.0));
        Link link11 = (Link)(link.getStartNode()).findLinks(temp1)[0];
        Link link12 = (Link)temp1.findLinks(link.getEndNode())[0];
        SubPath[] resultMain =
            traceInSubPath(network, temp1.getID(), cost, nc);
        if (resultMain != null) {
            for (int i = 0; i < resultMain.length; i++) {
                SubPath sPath = resultMain[i];
                Path result = sPath.getReferencePath();
                // A result arriving along link11 comes from the link's start node, so the whole
                // link ends the path at its end node; any other last link is treated as link12,
                // arriving from the end node and ending at the start node.
                if (result.getLinkAt(result.getNoOfLinks() - 1) == link11) {
                    ((PathImpl)result).removeLink(link11);
                    ((PathImpl)result).setEndNode(link.getEndNode());
                } else {
                    ((PathImpl)result).removeLink(link12);
                    ((PathImpl)result).setEndNode(link.getStartNode());
                }
                ((PathImpl)result).appendLink(link);
                // The end percentage is set to period whichever way the link is traversed.
                sPath.setEndPercentage(period);
            }
        }
        // The temporary node is deleted only after every result has had its partial link replaced.
        if (temp1.isTemporary())
            network.deleteNode(temp1.getID());
        return resultMain;

    }


}
