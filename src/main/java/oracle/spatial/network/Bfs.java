package oracle.spatial.network;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * Breadth first search (Bfs). 
 * Breadth first means that all of the nodes at the same level in
 * the graph (for example, the same distance from a start or end)
 * will be processed before any of the nodes below them.
 *
 * The algorithm works as follows:
 *  1. Select an unvisited node (node N).
 *  2. Visit all of the unvisited nodes that are adjacent to N.
 *  3. "Visit" them if they satisfy the given constraints.
 *  4. Repeat this procedure for each of those nodes, marking nodes
 *     that have been visited.
 *  5. When all of the nodes at the current level are completed, move
 *     to the next level of the tree and repeat the procedure.
 *  6. When there are no more nodes to visit the search is finished.
 */
class Bfs
{

  /**
   * Reset to 0 at the start of every full search in markNode.
   */
  private static int counter = 0;


  ///////////////
  // isReachable
  ///////////////

    /**
     * Method to check if the given node is reachable from the start
     * node subject to the supplied constraint.
     *
     * @param startNode the start node to check from
     * @param endNode the named node to check for
     * @param constraint NetworkConstraint that expansion must satisfy
     * @return true if the end node is reachable from the start node, 
     *         false otherwise
     */
  protected static boolean isReachable(Node startNode, Node endNode, 
                                       NetworkConstraint constraint)
  {
    if (startNode == null || endNode == null)
      return false;
    // If either the start or end node are disabled, 
    // we cannot reach the end node
    if (!startNode.getState() || !endNode.getState())
      return false;

    // LinkedHashSet keeps nodes in the order they were marked, so the set holds the breadth-first
    // visiting order.
    Set visitedNodes                   = new LinkedHashSet();
    boolean depthFirst                 = false;
    int startDepth                     = 0;
    List queue                         = new LinkedList();
    queue.add(startNode);
    // With a target supplied, the search stops as soon as endNode is marked, so the rest of the
    // graph is not expanded.
    markNode(visitedNodes,             // Set of visited nodes
             queue,                    // To visit next
             endNode,                  // Target
             true,                     // Go forward (next adjacencies)
             startNode,                // Current path start node
             null,                     // No start link
             startDepth,               // Start depth
             constraint,               // Constraint to apply
             depthFirst);              // Depth first?

    // The end node only enters the set when the search reaches it, so membership alone answers
    // reachability.
    if (visitedNodes.contains(endNode))
      return true;
    else
      return false;
  }


  /**
   * Method to check if the given node is reachable from the start
   * node within the given MBR and max depth of the graph.
   *
   * @param startNode the start node to check from
   * @param endNode the named node to check for
   * @param mbr MBR for testing
   * @param maxDepth maximum depth for testing
   * @return true if the end node is reachable from the start node, 
   *         false otherwise
   */
  protected static boolean isReachable(Node startNode, Node endNode, 
                                       MBR mbr, int maxDepth)
  {
    if (startNode == null)
      return false;
    // The MBR and depth limits are carried by one SystemConstraint built on the start node's
    // network.
    NetworkConstraint sConstraint = new SystemConstraint(startNode.getNetwork());
    ((SystemConstraint)sConstraint).setMaxMBR(mbr);
    ((SystemConstraint)sConstraint).setMaxDepth(maxDepth);

    // Check for reachability
    return isReachable(startNode, endNode, sConstraint);
  }


  /**
   * Method to check if the given node is reachable from the start
   * node within the given MBR and max depth of the graph.
   *
   * @param net Network to search
   * @param startNodeID id of the start node
   * @param endNodeID id of the end node
   * @param mbr MBR for testing
   * @param maxDepth maximum depth for testing
   * @return true if the end node is reachable from the start node, 
   *         false otherwise
   */
  protected static boolean isReachable(Network net, int startNodeID, 
                                       int endNodeID,
                                       MBR mbr, int maxDepth)
                               throws NetworkDataException
  {
    if (net == null)
      return false;
    // Both IDs are looked up before delegating; the Node overload returns false when either node
    // is null.
    Node startNode = net.getNode(startNodeID);
    Node endNode   = net.getNode(endNodeID);
    return isReachable(startNode, endNode, mbr, maxDepth);
  }


  /**
   * Method to check if the given node is reachable from the start
   * node (infinite depth, no MBR limitation).
   *
   * @param startNode the start node to check from
   * @param endNode the named node to check for
   * @return true if the end node is reachable from the start node, 
   *         false otherwise
   */
  protected static boolean isReachable(Node startNode, Node endNode)
  {
    // Integer.MAX_VALUE is the depth used for "infinite depth"; a null MBR stands for "no MBR
    // limitation" as documented above.
    return isReachable(startNode, endNode, null, Integer.MAX_VALUE);
  }

  /**
   * Method to check if the given node is reachable from the start
   * node (infinite depth, no MBR limitation).
   *
   * @param net Network to search
   * @param startNodeID id of the start node
   * @param endNodeID id of the end node
   * @return true if the end node is reachable from the start node, 
   *         false otherwise
   */
  protected static boolean isReachable(Network net, int startNodeID, 
                                       int endNodeID)
                               throws NetworkDataException
  {
    if (net == null)
      return false;
    // The Node overload returns false when either lookup yields null.
    Node startNode = net.getNode(startNodeID);
    Node endNode   = net.getNode(endNodeID);
    return isReachable(startNode, endNode);
  }


////////////////
// findReachable
////////////////

  /**
   * Method to return an array of nodes reachable from the supplied
   * node given the supplied constraint.
   *
   * @param startNode the node to start expansion from
   * @param constraint NetworkConstraint that expansion must satisfy
   * @return array of nodes reachable subject to the constraint
   */
  protected static Node [] findReachableNodes(Node startNode,
                                              NetworkConstraint constraint)
  {
    // Integer.MAX_VALUE disables the expansion cap, because the visited set's int size can never
    // exceed it.
    return findReachableNodes(startNode, constraint, Integer.MAX_VALUE);
  }


  /**
   * Method to return an array of nodes reachable from the supplied
   * node given the supplied constraint. This method takes a maximum
   * number of nodes parameter so that once a specific number of nodes
   * has been expanded the expansion process is aborted.
   *
   * @param startNode the node to start expansion from
   * @param constraint NetworkConstraint that expansion must satisfy
   * @param maxNodes maximum number of nodes to return (or expand?)
   * @return array of nodes reachable subject to the constraint
   */
  protected static Node [] findReachableNodes(Node startNode,
                                              NetworkConstraint constraint,
                                              int maxNodes)
  {
    // Null start and disabled start are both answered with null, the same value as "nothing
    // reachable".
    if (startNode == null)
      return null;
    if (!startNode.getState())
      return null;

    Set visitedNodes                   = new LinkedHashSet();
    boolean depthFirst                 = false;
    int startDepth                     = 0;
    List queue                         = new LinkedList();
    queue.add(startNode);
    // maxNodes counts the start node too, because the cap is tested against the visited set after
    // each add. For example, with maxNodes 3 the set grows to the start plus 3 others, the search
    // stops, and 3 nodes are returned once the start is removed.
    markNode(visitedNodes,             // Set of visited nodes
             queue,                    // To visit next
             null,                     // No target for agnostic search
             true,                     // Go forward (next adjacencies)
             startNode,                // Current path start node
             null,                     // No start link
             startDepth,               // Start depth
             constraint,               // Constraint to apply
             depthFirst,               // Depth first?
             maxNodes);                // Maximum nodes to return or expand

    // Make sure to exclude the starting node
    visitedNodes.remove(startNode);

    // If we found some nodes return them
    if (visitedNodes != null && visitedNodes.size() > 0)
    {
      // The typed empty array makes toArray return Node[] rather than Object[], so the cast
      // succeeds.
      Node []retval = (Node [])visitedNodes.toArray(new Node[0]);
      return retval;
    }

    // Return null if we found nothing
    else
      return null;
  }



  /**
   * Method to find reachable nodes subject to an array of supplied 
   * Network Constraints.
   *
   * @param startNode the node to start expansion from
   * @param constraint NetworkConstraint array that expansion must satisfy
   * @param maxNodes maximum number of nodes to return (or expand?)
   * @return array of nodes reachable subject to the constraint
   */
  protected static Node [] findReachableNodes(Node startNode,
                                              NetworkConstraint []constraint,
                                              int maxNodes)
  {
    // Same entry rules as the single-constraint overload: a null or disabled start yields null.
    if (startNode == null)
      return null;
    if (!startNode.getState())
      return null;

    Set visitedNodes                   = new LinkedHashSet();
    boolean depthFirst                 = false;
    int startDepth                     = 0;
    List queue                         = new LinkedList();
    queue.add(startNode);
    // All constraints in the array must be satisfied for a neighbor to be queued; null entries are
    // ignored.
    markNode(visitedNodes,             // Set of visited nodes
             queue,                    // To visit next
             null,                     // No target for agnostic search
             true,                     // Go forward (next adjacencies)
             startNode,                // Current path start node
             null,                     // No start link
             startDepth,               // Start depth
             constraint,               // Constraint to apply
             depthFirst,               // Depth first?
             maxNodes);                // Maximum nodes to return or expand

    // Make sure to exclude the starting node
    visitedNodes.remove(startNode);

    // If we found some nodes return them
    if (visitedNodes != null && visitedNodes.size() > 0)
    {
      Node []retval = (Node [])visitedNodes.toArray(new Node[0]);
      return retval;
    }

    // Return null if we found nothing
    else
      return null;
  }




  /**
   * Method to find reachable nodes from starting node given that
   * the nodes reachable must be within the supplied node MBR and 
   * the max number of hops or depth of the tree from the starting 
   * point is <= maxDepth. No limits on the number of nodes that
   * must be expanded to satisfy the requirements.
   *
   * @param startNode the node to treat as the starting node
   * @param mbr the node MBR representing the max boundary
   * @param maxDepth the max depth or number of hops away from the
   *        initial starting node that can be considered
   * @return array of nodes reachable subject to the mbr and depth
   */
  protected static Node [] findReachableNodes(Node startNode,
                                              MBR mbr, int maxDepth)
  {
    // Integer.MAX_VALUE removes the node cap, leaving only the MBR and depth limits.
    return findReachableNodes(startNode, mbr, maxDepth, Integer.MAX_VALUE);
  }


  /**
   * Method to find reachable nodes from starting node given that
   * the nodes reachable must be within the supplied node MBR and 
   * the max number of hops or depth of the tree from the starting 
   * point is <= maxDepth. Will skip any nodes disabled flag.
   *
   * @param startNode the node to treat as the starting node
   * @param mbr the node MBR representing the max boundary
   * @param maxDepth the max depth or number of hops away from the
   *        initial starting node that can be considered
   * @param maxNodes the max number of nodes from the initial starting
   *        point to be considered
   * @return array of nodes reachable subject to the mbr and depth
   */
  protected static Node [] findReachableNodes(Node startNode,
                                              MBR mbr, int maxDepth, int maxNodes)
  {
    if (startNode == null)
      return null;
    // The MBR and depth are wrapped into one SystemConstraint so the generic constraint search can
    // apply them.
    NetworkConstraint sConstraint = new SystemConstraint(startNode.getNetwork());
    ((SystemConstraint)sConstraint).setMaxMBR(mbr);
    ((SystemConstraint)sConstraint).setMaxDepth(maxDepth);

    // Find reachable nodes subject to the constraint
    return findReachableNodes(startNode, sConstraint, maxNodes);
  }


  /**
   * Method to find reachable nodes from the supplied Network and
   * node ID subject to the supplied MBR and depth constraints. Will
   * skip any nodes disabled flag.
   *
   * @param net Network to search
   * @param startNodeID id of the starting node
   * @param mbr the node MBR representing the max boundary
   * @param maxDepth the max depth or number of hops away from the
   *        initial starting node that can be considered
   * @return array of nodes reachable subject to the mbr and depth
   */
  protected static Node [] findReachableNodes(Network net, int startNodeID,
                                              MBR mbr, int maxDepth)
                               throws NetworkDataException
  {
    if (net == null)
      return null;
    // The start node's enabled state is checked further down the call chain, not here.
    Node startNode = net.getNode(startNodeID);
    // The node cap is disabled here; only the MBR and depth limits apply.
    return findReachableNodes(startNode, mbr, maxDepth, Integer.MAX_VALUE);
  }


  /**
   * Method to find reachable nodes from the supplied Network and
   * node ID subject to the supplied MBR and depth constraints. Will
   * skip any nodes disabled flag.
   *
   * @param net Network to search
   * @param startNodeID id of the starting node
   * @param mbr the node MBR representing the max boundary
   * @param maxDepth the max depth or number of hops away from the
   *        initial starting node that can be considered
   * @param maxNodes the max number of nodes from the initial starting
   *        point to be considered
   * @return array of nodes reachable subject to the mbr and depth
   */
  protected static Node [] findReachableNodes(Network net, int startNodeID,
                                              MBR mbr, int maxDepth, int maxNodes)
                               throws NetworkDataException
  {
    if (net == null)
      return null;
    // The start node's enabled state is checked further down the call chain.
    Node startNode = net.getNode(startNodeID);
    return findReachableNodes(startNode, mbr, maxDepth, maxNodes);
  }

  /**
   * Method to find reachable nodes from the supplied Network and
   * node ID subject to the supplied MBR and depth constraints. Will
   * skip any nodes disabled flag.
   *
   * @param net Network to search
   * @param startNodeID id of the starting node
   * @param mbr the node MBR representing the max boundary
   * @param maxDepth the max depth or number of hops away from the
   *        initial starting node that can be considered
   * @param constraint additional NetworkConstraint
   * @param maxNodes the max number of nodes from the initial starting
   *        point to be considered
   * @return array of nodes reachable subject to the mbr and depth
   */
  protected static Node [] findReachableNodes(Network net, int startNodeID,
                                              MBR mbr, int maxDepth,
                                              NetworkConstraint constraint,
                                              int maxNodes)
                               throws NetworkDataException
  {
    if (net == null)
      return null;
    // The system constraint is built from the looked-up node's network.
    Node startNode = net.getNode(startNodeID);
    if (startNode == null)
      return null;
    SystemConstraint sConstraint = new SystemConstraint(startNode.getNetwork());
    sConstraint.setMaxMBR(mbr);
    sConstraint.setMaxDepth(maxDepth);
    // The system limits come first, so they are tested before the caller's constraint for each
    // neighbor. A null caller constraint is skipped by the constraint loop.
    NetworkConstraint []cons     = { sConstraint, constraint };
    return findReachableNodes(startNode, cons, maxNodes);
  }


  /**
   * Method to return an array of nodes reachable from the supplied
   * node within the supplied MBR (no depth constraint). Infinite depth, 
   * infinite number of expansions. Will skip any nodes disabled flag.
   *
   * @param startNode the node to start expansion from
   * @param mbr MBR constraint that expansion must remain within
   * @return array of nodes reachable within the supplied MBR
   */
  protected static Node [] findReachableNodes(Node startNode,
                                              MBR mbr)
  {
    // This passes no depth limit, so only the MBR bounds the search.
    return findReachableNodes(startNode, mbr, Integer.MAX_VALUE);
  }


  /**
   * Method to return an array of nodes reachable from the supplied
   * ID within the supplied MBR (no depth constraint). Will skip any 
   * nodes disabled flag.
   *
   * @param net Network to use
   * @param nodeID id of the node to start expansion from
   * @param mbr MBR constraint that expansion must remain within
   * @return array of nodes reachable within the supplied MBR
   */
  protected static Node [] findReachableNodes(Network net, int nodeID,
                                              MBR mbr)
                               throws NetworkDataException
  {
    if (net == null)
      return null;
    // The lookup result goes straight to the MBR overload.
    return findReachableNodes(net.getNode(nodeID), mbr);
  }


  /**
   * Method to return an array of nodes reachable from the supplied
   * node with no constraint on depth or distance. Will skip any nodes 
   * disabled flag.
   *
   * @param net Network to use
   * @param startNodeID id of the node to start expansion from
   * @return array of nodes reachable from the supplied node
   */
  protected static Node [] findReachableNodes(Network net, 
                                              int startNodeID)
                         throws NetworkDataException
  {
    if (net == null)
      return null;
    // The cast picks the constraint overload over the MBR overload, because a bare null would
    // match both.
    return findReachableNodes(net.getNode(startNodeID), (NetworkConstraint)null);
  }


  /**
   * Method to return an array of nodes reachable from the supplied
   * node with no constraint on depth or distance. Will skip any nodes 
   * disabled flag.
   *
   * @param startNode the node to start expansion from
   * @return array of nodes reachable from the start node
   */
  protected static Node [] findReachableNodes(Node startNode)
  {
    // A null constraint means the search is limited only by node and link states.
    return findReachableNodes(startNode, (NetworkConstraint)null);
  }


////////////////
// findReaching
////////////////

  /**
   * Method to return an array of nodes from which the node with the
   * supplied ID is reachable within the supplied MBR and max depth.
   * Will skip any nodes disabled flag.
   *
   * @param net Network to search
   * @param endNodeID ID of the node to test for
   * @param mbr MBR to use when testing for inclusion
   * @param maxDepth the max depth or number of hops away from the
   *        initial node that can be considered
   * @return array of nodes that can reach the supplied endNode
   *         subject to the mbr and depth
   */
  protected static Node [] findReachingNodes(Network net, int endNodeID,
                                             MBR mbr, int maxDepth)
                               throws NetworkDataException
  {
    if (net == null)
      return null;
    // The lookup result goes straight to the MBR and depth overload.
    return findReachingNodes(net.getNode(endNodeID), mbr, maxDepth);
  }


  /**
   * Method to return an array of nodes from which the supplied
   * node is reachable (all traffic flows into the supplied node)
   * subject to the supplied constraint. Will skip any nodes 
   * disabled flag.
   *
   * @param endNode the node to search for
   * @param constraint NetworkConstraint that expansion must satisfy
   * @return array of nodes that can reach the supplied endNode
   *         subject to the supplied constraint
   */
  protected static Node [] findReachingNodes(Node endNode,
                                             NetworkConstraint constraint)
  {
    // Integer.MAX_VALUE disables the node cap.
    return findReachingNodes(endNode, constraint, Integer.MAX_VALUE);
  }


  /**
   * Method to return an array of nodes from which the supplied
   * node is reachable (all traffic flows into the supplied node)
   * subject to the supplied constraint. Will skip any nodes 
   * disabled flag.
   *
   * @param endNode the node to search for
   * @param constraint NetworkConstraint that expansion must satisfy
   * @param maxNodes the max number of nodes to visit subject to the
   *        constraints
   * @return array of nodes that can reach the supplied endNode
   *         subject to the supplied constraint
   */
  protected static Node [] findReachingNodes(Node endNode,
                                             NetworkConstraint constraint,
                                             int maxNodes)
  {
    // The end node's state is not tested here. If it is disabled, the search loop skips it,
    // nothing is expanded, and the method returns null.
    if (endNode == null)
      return null;

    Set visitedNodes                   = new LinkedHashSet();
    boolean depthFirst                 = false;
    int startDepth                     = 0;
    List queue                         = new LinkedList();
    queue.add(endNode);
    // Following previous links walks edges against their direction, so the nodes found are those
    // that can reach endNode.
    markNode(visitedNodes,             // Set of visited nodes
             queue,                    // To visit next
             null,                     // No target for agnostic search
             false,                    // Go backward (prev adjacencies)
             endNode,                  // Current path start node
             null,                     // No start link
             startDepth,               // Start depth
             constraint,               // Constraint to apply
             depthFirst,               // Depth first?
             maxNodes);                // Maximum nodes to return or expand

    // Make sure to exclude the starting node
    visitedNodes.remove(endNode);

    // If we found some nodes return them
    if (visitedNodes != null && visitedNodes.size() > 0)
    {
      // The typed array argument gives a Node[] in breadth-first order, excluding endNode.
      Node []retval = (Node [])visitedNodes.toArray(new Node[0]);
      return retval;
    }

    // Return null if we found nothing
    else
      return null;
  }


  /**
   * Method to return an array of nodes from which the supplied
   * node is reachable (all traffic flows into the supplied node)
   * subject to the supplied constraints. Will skip any nodes 
   * disabled flag.
   *
   * @param endNode the node to search for
   * @param constraint array of NetworkConstraint entries the 
   *        expansion must satisfy
   * @param maxNodes the max number of nodes to visit subject to the
   *        constraints
   * @return array of nodes that can reach the supplied endNode
   *         subject to the supplied constraint
   */
  protected static Node [] findReachingNodes(Node endNode,
                                             NetworkConstraint []constraint,
                                             int maxNodes)
  {
    // A disabled endNode ends up with an empty result and null, just as in the single-constraint
    // overload.
    if (endNode == null)
      return null;

    Set visitedNodes                   = new LinkedHashSet();
    boolean depthFirst                 = false;
    int startDepth                     = 0;
    List queue                         = new LinkedList();
    queue.add(endNode);
    // As in the single-constraint overload, but every non-null entry of the array must hold for a
    // neighbor to be queued.
    markNode(visitedNodes,             // Set of visited nodes
             queue,                    // To visit next
             null,                     // No target for agnostic search
             false,                    // Go backward (prev adjacencies)
             endNode,                  // Current path start node
             null,                     // No start link
             startDepth,               // Start depth
             constraint,               // Constraint to apply
             depthFirst,               // Depth first?
             maxNodes);                // Maximum nodes to return or expand

    // Make sure to exclude the starting node
    visitedNodes.remove(endNode);

    // If we found some nodes return them
    if (visitedNodes != null && visitedNodes.size() > 0)
    {
      Node []retval = (Node [])visitedNodes.toArray(new Node[0]);
      return retval;
    }

    // Return null if we found nothing
    else
      return null;
  }

  /**
   * Method to find reached nodes from starting node given that
   * the nodes reached must be within the supplied node MBR and 
   * the max number of hops or depth of the tree from the starting 
   * point is <= maxDepth. No limits on the number of nodes that
   * must be expanded to satisfy the requirements.
   *
   * @param endNode the node to treat as the starting node
   * @param mbr the node MBR representing the max boundary
   * @param maxDepth the max depth or number of hops away from the
   *        initial starting node that can be considered
   * @return array of nodes reachable subject to the mbr and depth
   */
  protected static Node [] findReachingNodes(Node endNode,
                                              MBR mbr, int maxDepth)
  {
    // Integer.MAX_VALUE removes the node cap.
    return findReachingNodes(endNode, mbr, maxDepth, Integer.MAX_VALUE);
  }


  /**
   * Method to find reached nodes from starting node given that
   * the nodes reached must be within the supplied node MBR and 
   * the max number of hops or depth of the tree from the starting 
   * point is <= maxDepth.
   *
   * @param endNode the node to treat as the starting node
   * @param mbr the node MBR representing the max boundary
   * @param maxDepth the max depth or number of hops away from the
   *        initial starting node that can be considered
   * @param maxNodes the max number of nodes to visit subject to this
   *        and the other constraints
   * @return array of nodes reachable subject to the mbr and depth
   */
  protected static Node [] findReachingNodes(Node endNode,
                                              MBR mbr, int maxDepth,
                                              int maxNodes)
  {
    if (endNode == null)
      return null;
    // MBR and depth become one SystemConstraint built on the end node's network.
    NetworkConstraint sConstraint = new SystemConstraint(endNode.getNetwork());
    ((SystemConstraint)sConstraint).setMaxMBR(mbr);
    ((SystemConstraint)sConstraint).setMaxDepth(maxDepth);

    // Find reached nodes subject to the constraint
    return findReachingNodes(endNode, sConstraint, maxNodes);
  }



  /**
   * Method to find reached nodes from starting node given that
   * the nodes reached must be within the supplied node MBR and 
   * the max number of hops or depth of the tree from the starting 
   * point is <= maxDepth.
   *
   * @param endNode the node to treat as the starting node
   * @param mbr the node MBR representing the max boundary
   * @param maxDepth the max depth or number of hops away from the
   *        initial starting node that can be considered
   * @param constraint additional NetworkConstraint that must be
   *        satisfied in order to be returned by the call
   * @param maxNodes the max number of nodes to visit subject to this
   *        and the other constraints
   * @return array of nodes reachable subject to the mbr and depth
   */
  protected static Node [] findReachingNodes(Node endNode,
                                              MBR mbr, int maxDepth,
                                              NetworkConstraint constraint,
                                              int maxNodes)
  {
    // The caller's constraint is added after the system limits; if it is null, the constraint loop
    // skips it.
    SystemConstraint sConstraint = new SystemConstraint(endNode.getNetwork());
    sConstraint.setMaxMBR(mbr);
    sConstraint.setMaxDepth(maxDepth);
    NetworkConstraint []cons     = { sConstraint, constraint };
    return findReachingNodes(endNode, cons, maxNodes);
  }


  /**
   * Method to return an array of nodes from which the supplied
   * node is reachable (all traffic flows into the supplied node)
   * contained in the MBR. Will skip any nodes 
   * disabled flag.
   *
   * @param endNode the node to search for
   * @param mbr MBR to use when testing for inclusion
   * @return array of nodes that can reach the supplied endNode
   *         subject to the MBR inclusion tests
   */
  protected static Node [] findReachingNodes(Node endNode, MBR mbr)
  {
    // This passes no depth limit, so only the MBR bounds the backward search.
    return findReachingNodes(endNode, mbr, Integer.MAX_VALUE);
  }



  /**
   * Method to return an array of nodes from which the supplied
   * node is reachable (all traffic flows into the supplied node)
   * contained in the MBR. Will skip any nodes 
   * disabled flag.
   *
   * @param net Network to search
   * @param endNodeID ID of the node to test for
   * @param mbr MBR to use when testing for inclusion
   * @return array of nodes that can reach the supplied endNode
   *         subject to the MBR inclusion tests
   */
  protected static Node [] findReachingNodes(Network net, int endNodeID, MBR mbr)
                               throws NetworkDataException
  {
    if (net == null)
      return null;
    // The lookup result is passed on without a null check here; the constraint overload returns
    // null for a null node.
    Node endNode = net.getNode(endNodeID);
    return findReachingNodes(endNode, mbr);
  }


  /**
   * Method to return an array of all nodes from which the supplied
   * node is reachable (all traffic flows into the supplied node).
   * Will skip any nodes disabled flag.
   *
   * @param net Network to search
   * @param endNodeID ID of the node to test for
   * @return array of nodes that can reach the supplied endNode
   */
  protected static Node [] findReachingNodes(Network net, int endNodeID)
                               throws NetworkDataException
  {
    if (net == null)
      return null;
    // The cast selects the constraint overload; the null constraint leaves only state checks in
    // force.
    Node endNode = net.getNode(endNodeID);
    return findReachingNodes(endNode, (NetworkConstraint)null);
  }


  /**
   * Method to return an array of all nodes from which the supplied
   * node is reachable (all traffic flows into the supplied node).
   * Will skip any nodes disabled flag.
   *
   * @param endNode Node to search for
   * @return array of nodes that can reach the supplied endNode
   */
  protected static Node [] findReachingNodes(Node endNode)
  {
    // The cast resolves the ambiguity between the MBR and constraint overloads for a null
    // argument.
    return findReachingNodes(endNode, (NetworkConstraint)null);
  }





  //////////////////
  // I n t e r n a l
  //////////////////

  // NOTE: all marked nodes must be enabled. All nodes must be 
  //       enabled no matter what type of constraint is provided.

  private static void markNode(Set nodeSet,                 // Nodes already visited
                               List nodeQueue,             // Nodes in the queue
                               Node end,                   // Node to check for
                               boolean doNextAdjacencies,  // Adjacencies to follow
                               MBR constraintMBR)          // Optional constraint MBR
  {
    // Null start node and start link, depth 0, and max depth -1 are passed as fixed values for
    // this MBR-only form.
    markNode(nodeSet, nodeQueue, end, doNextAdjacencies,  // Mark special case
             null, null, 0, constraintMBR, -1);
  }

  private static void markNode(Set nodeSet,                 // Nodes already visited
                               List nodeQueue,             // Nodes in the queue
                               Node end,                   // Node to check for
                               boolean doNextAdjacencies,  // Adjacencies to follow
                               Node startNode,             // Start node for path
                               Link startLink,             // Start link for path
                               int startDepth,             // Start depth
                               MBR constraintMBR,          // Constraint MBR
                               int maxDepth)               // Max depth
  {
    // An empty queue means nothing to search, so the visited set is left unchanged.
    if (nodeQueue == null || nodeQueue.size() == 0)
      return;

    // The constraint is tied to the network of the first queued node.
    Node baseNode = (Node) nodeQueue.get(0);
    // Create a constraint from the MBR
    SystemConstraint sConstraint     = 
                       new SystemConstraint(baseNode.getNetwork());
    sConstraint.setMaxMBR(constraintMBR);
    sConstraint.setMaxDepth(maxDepth);
    // The search is always breadth-first from this entry point.
    markNode(nodeSet,                  // Nodes already visited
             nodeQueue,                // Nodes in the queue
             end,                      // Node to check for
             doNextAdjacencies,        // Adjacencies to follow
             startNode,                // Current path start node
             startLink,                // Starting link (null for node)
             startDepth,               // Current depth
             sConstraint,              // Constraint to apply
             false);                   // Depth first?
  }

  private static void markNode(Set nodeSet,                 // Nodes already visited
                               List nodeQueue,             // Nodes in the queue
                               Node end,                   // Node to check for
                               boolean doNextAdjacencies,  // Adjacencies to follow
                               Node startNode,             // Start node for path
                               Link startLink,             // Start link for path
                               int startDepth,             // Start depth
                               MBR constraintMBR,          // Constraint MBR
                               int maxDepth,               // Max depth
                               NetworkConstraint constraint)
                                           // Additional constraint
  {
    // Same empty-queue rule as the MBR-only form.
    if (nodeQueue == null || nodeQueue.size() == 0)
      return;

    Node baseNode = (Node) nodeQueue.get(0);
    // Create a constraint from the MBR
    SystemConstraint sConstraint     = 
                       new SystemConstraint(baseNode.getNetwork());
    sConstraint.setMaxMBR(constraintMBR);
    sConstraint.setMaxDepth(maxDepth);
    // The system limits and the extra constraint are applied together; a null extra constraint is
    // skipped later.
    NetworkConstraint []cons         = { sConstraint, constraint };

    markNode(nodeSet,                  // Nodes already visited
             nodeQueue,                // Nodes in the queue
             end,                      // Node to check for
             doNextAdjacencies,        // Adjacencies to follow
             startNode,                // Current path start node
             startLink,                // Starting link (null for node)
             startDepth,               // Current depth
             cons,                     // Constraint to apply
             false);                   // Depth first?
  }


    /////////////////////
    // M a s s i v e
    // private markNode
    /////////////////////
  private static void markNode(Set nodeSet,                 // Nodes already visited
                               List nodeQueue,             // Nodes in the queue
                               Node end,                   // Node to check for
                               boolean doNextAdjList,      // Use next List?
                               Node startNode,             // Start node for path
                               Link startLink,             // Start link for path
                               int startDepth,             // Current depth
                               NetworkConstraint []constraint,
                                                           // Optional constraints
                               boolean depthFirst,         // Queue neighbors at the front?
                               int maxExpansions           // Max expansions
                              )
  {
    // If the node queue or node set is null we cannot proceed
    if (nodeQueue == null || nodeQueue.size() == 0 || nodeSet == null)
      return;

    // If an end node was supplied and we are disabled we will never find it
    if (end != null && !end.getState())
      return;

    // The massive markNode runs a breadth-first (or, with depthFirst, front-queued) expansion. It
    // marks nodes into nodeSet, with optional constraints, an optional target, and an expansion
    // cap.
    counter = 0;

    // Per node tracking of depth, arriving link, cost and duration
    Hashtable nodeDepth    = new Hashtable();
    // Records the link each node was first reached through, which is passed to constraints as the
    // current link.
    Hashtable nodeLink     = new Hashtable();
    Hashtable nodeCost     = new Hashtable();
    Hashtable nodeDuration = new Hashtable();

    int currentDepth       = 0;
    Link currentLink       = null;
    double currentCost     = startNode.getCost();
    double currentDuration = startNode.getDuration();

    // The start node is seeded at depth 0 with its own cost and duration, so its neighbors
    // accumulate from there.
    nodeDepth.put(new Integer(startNode.getID()), new Integer(currentDepth));
    nodeCost.put(new Integer(startNode.getID()), new Double(currentCost));
    nodeDuration.put(new Integer(startNode.getID()), new Double(currentDuration));

    ((Node) nodeQueue.get(0)).getNetwork().isDirected();

    // Loop until the nodeQueue is empty
    while (nodeQueue.size() > 0)
    {
      // Get the first node to visit from the queue
      Node currentNode = (Node) nodeQueue.remove(0);

      // A null entry in the queue ends the whole search, not just this step.
      if (currentNode == null)
        return;

      // Per-node tables are keyed by ID rather than by Node, so lookups depend only on getID.
      Integer currentNodeID = new Integer(currentNode.getID());

      // Skip visited and disabled nodes
      if (nodeSet.contains(currentNode) || !currentNode.getState())
        continue;

      // Stop once the end node has been found
      if (end != null && nodeSet.contains(end))
        return;

      // The target is marked and the search ends before its neighbors are expanded. Callers test
      // membership of the end node afterwards.
      if (end != null && currentNode.getID() == end.getID())
      {
        nodeSet.add(currentNode);  // Mark the found node
        return;
      }

      // Add the node to the node set
      nodeSet.add(currentNode);

      // Test if we have already 
      // gone too far
      if (nodeSet.size() > maxExpansions)
        return;

      // Restore the depth, link, cost and duration of the current node
      if (constraint != null)
      {
        // Depth and the other tracked values are only maintained when constraints exist, because
        // only constraints read them. A node never recorded takes startDepth.
        if (nodeDepth.containsKey(currentNodeID))
          currentDepth = ((Integer) nodeDepth.get(currentNodeID)).intValue();
        else
        {
          currentDepth = startDepth;
          nodeDepth.put(currentNodeID, new Integer(currentDepth));
        }

        if (nodeLink.containsKey(currentNodeID))
          currentLink = (Link) nodeLink.get(currentNodeID);
        else
          currentLink = startLink;

        if (nodeCost.containsKey(currentNodeID))
          currentCost = ((Double) nodeCost.get(currentNodeID)).doubleValue();
        else
          currentCost = 0.0;

        if (nodeDuration.containsKey(currentNodeID))
          currentDuration = ((Double) nodeDuration.get(currentNodeID)).doubleValue();
        else
          currentDuration = 0.0;
      }

      // These stay null, so constraints that ask for path links receive null vectors.
      Vector pathLinks = null;
      Vector pathNodes = null;

      // Get the next/prev links uniformly
      Link []linkList = (doNextAdjList ? ((NodeImpl)currentNode).getNextLinks()
                                       : ((NodeImpl)currentNode).getPrevLinks());
      // A node without links in the chosen direction is a dead end and is skipped.
      if (linkList == null)
        continue;

      // For all outgoing links
      for (int i = 0; i < linkList.length; i++)
      {
        // Which list is walked decides direction: next links for reachable nodes, previous links
        // for reaching nodes.
        Link nextLink         = linkList[i];

        // Get the node linked on the other side
        Node currentNeighbor     = 
              (currentNode == nextLink.getStartNode()) ? 
                 nextLink.getEndNode() :
                 nextLink.getStartNode();

        // Check if we already visited the node
        if (nodeSet.contains(currentNeighbor))
          continue;

        // A neighbor is queued unless some check rejects it.
        boolean add2Queue = true;
        if (constraint != null)
        {
          Integer neighborID      = new Integer(currentNeighbor.getID());
          int neighborDepth       = currentDepth + 1;
          double baseCost         = currentCost;
          double baseDuration     = currentDuration;
          if (nodeCost.containsKey(neighborID))
            baseCost = ((Double) nodeCost.get(neighborID)).doubleValue();
          // Cost accumulates the link cost plus the neighbor node's own cost. For example, a base
          // cost of 2, a link cost of 3 and a node cost of 1 give 6.
          double neighborCost     = baseCost + (nextLink.getCost() + currentNeighbor.getCost());
          // Duration accumulates the same way, starting from the current node's duration.
          double neighborDuration = baseDuration + (nextLink.getDuration() + currentNeighbor.getDuration());

          // Only the first arrival at a neighbor is recorded
          if (!nodeDepth.containsKey(neighborID))
          {
            // With FIFO order, the first arrival is from the shallowest level, so the recorded
            // depth equals the hop count. Later arrivals do not overwrite it.
            nodeDepth.put(neighborID, new Integer(neighborDepth));
            nodeLink.put(neighborID, nextLink);
            nodeCost.put(neighborID, new Double(neighborCost));
            nodeDuration.put(neighborID, new Double(neighborDuration));
          }

          // Construct an AnalysisInfo instance to hold the necessary info
          // to support constraint processing
          AnalysisInfoImpl info = new AnalysisInfoImpl(startNode, currentNode, currentNeighbor,
                                                       currentLink, nextLink, currentDepth,
                                                       currentCost, null, null);
          // Duration is set separately from the constructor arguments.
          info.setCurrentDuration(currentDuration);

          // Every constraint must be satisfied
          for (int k = 0; k < constraint.length; k++)
          {
            NetworkConstraint nc = constraint[k];
            if (nc != null)
            {
              if (nc.requiresPathLinks())
              {
                // Path vectors are attached only for constraints that ask for them.
                info.setPathLinkVec(pathLinks);
                info.setPathNodeVec(pathNodes);
              }
              // The constraint is tested before link and node states, so it may see disabled
              // elements; the later state checks still reject them.
              if (!nc.isSatisfied(info))
              {
                add2Queue = false;
                break;
              }
              // A disabled link or neighbor rejects the neighbor even when the constraint accepted
              // it.
              if (nextLink != null && !nextLink.getState())
              {
                add2Queue = false;
                break;
              }
              if (currentNeighbor != null && !currentNeighbor.getState())
              {
                add2Queue = false;
                break;
              }
            }
          }
        }

        // Disabled links and nodes are never followed
        if (nextLink != null && !nextLink.getState() ||
            currentNeighbor != null && !currentNeighbor.getState())
          add2Queue = false;

        // A node can sit in the queue more than once, because it is only marked when dequeued. The
        // visited check at dequeue drops the repeats.
        if (add2Queue && !nodeSet.contains(currentNeighbor))
        {
          // FIFO gives breadth-first order, while pushing at the front visits the newest neighbor
          // next.
          if (!depthFirst)
            nodeQueue.add(currentNeighbor);
          else
            nodeQueue.add(0, currentNeighbor);
        }
      } // For i 
    }

    return;
  }

  private static void markNode(Set nodeSet,                 // Nodes already visited
                               List nodeQueue,             // Nodes in the queue
                               Node end,                   // Node to check for
                               boolean doNextAdjList,      // Use next List?
                               Node startNode,             // Start node for path
                               Link startLink,             // Start link for path
                               int startDepth,             // Current depth
                               NetworkConstraint constraint,
                                                           // Optional constraint
                               boolean depthFirst)         // Queue neighbors at the front?
  {
    // Integer.MAX_VALUE disables the expansion cap.
    markNode(nodeSet, nodeQueue, end, doNextAdjList, startNode, startLink,
             startDepth, constraint, depthFirst, Integer.MAX_VALUE);
  }

  private static void markNode(Set nodeSet,                 // Nodes already visited
                               List nodeQueue,             // Nodes in the queue
                               Node end,                   // Node to check for
                               boolean doNextAdjList,      // Use next List?
                               Node startNode,             // Start node for path
                               Link startLink,             // Start link for path
                               int startDepth,             // Current depth
                               NetworkConstraint constraint,
                                                           // Optional constraint
                               boolean depthFirst,         // Queue neighbors at the front?
                               int maxExpansions)          // Max expansions
  {
    // A single constraint is wrapped in a one-element array; null stays null, which turns off all
    // depth, cost and constraint tracking.
    NetworkConstraint []cons = null;
    if (constraint != null)
    {
      cons    = new NetworkConstraint[1];
      cons[0] = constraint;
    }
    markNode(nodeSet, nodeQueue, end, doNextAdjList, startNode, startLink,
             startDepth, cons, depthFirst, maxExpansions);
  }

  private static void markNode(Set nodeSet,                 // Nodes already visited
                               List nodeQueue,             // Nodes in the queue
                               Node end,                   // Node to check for
                               boolean doNextAdjList,      // Use next List?
                               Node startNode,             // Start node for path
                               Link startLink,             // Start link for path
                               int startDepth,             // Current depth
                               NetworkConstraint []constraint,
                                                           // Optional constraints
                               boolean depthFirst)         // Queue neighbors at the front?
  {
    // Integer.MAX_VALUE disables the expansion cap.
    markNode(nodeSet, nodeQueue, end, doNextAdjList, startNode, startLink,
             startDepth, constraint, depthFirst, Integer.MAX_VALUE);
  }

  /**
   * Compare the given two paths are equal or not. Two paths are equal when
   * the start node, end node and the sequence of links are same.
   *  @param p1 the path to be compared
   *  @param p2 the path to be compared
   *  @return true if p1 equals p2; otherwise, false
   */
  private static boolean samePath(Path p1, Path p2) {
      // Two null paths count as equal, and one null path never equals a non-null one.
      if (p1 == null || p2 == null) {
          if (p1 == null && p2 == null)
            return true;
          else 
            return false;
      }
      // Endpoints are compared by ID, not by reference.
      if (p1.getStartNode().getID() != p2.getStartNode().getID() 
          || p1.getEndNode().getID() != p2.getEndNode().getID())
          return false;

      // loop through links
      Link[] l1 = p1.getLinkArray();
      Link[] l2 = p2.getLinkArray();
      // Paths of different link counts can never match, so the length check comes first.
      if (l1.length != l2.length)
          return false;
      for (int i =0; i < l1.length; i++) {
          Link lv1 = l1[i];
          Link lv2 = l2[i];
          // Links are matched by ID in order, so the same links in a different order count as
          // different paths.
          if (lv1.getID() != lv2.getID())
              return false;
      }

      return true;
  }

  /**
   * Check if there is any redundant link in the array.
   *  @param pathLinkArray array of links
   */
  private static boolean redundantLinkInArray(Link[] pathLinkArray)
  {
       if (pathLinkArray == null)
           return false;
       // The set collapses links that compare equal; any shrink in size means a link occurs more
       // than once.
       Set links = new HashSet();
       for (int i=0; i<pathLinkArray.length; i++)
       {
           Link pl = pathLinkArray[i];
           links.add(pl);
       }
       boolean redundant = true;
       // For example, links [a, b, a] give a set of size 2 against length 3, so the result is
       // true.
       if (pathLinkArray.length == links.size())
           redundant = false;
       return redundant;
  }
}
