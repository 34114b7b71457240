/*
 * Holds a mutable snapshot of one step of a graph traversal: current and next node and link,
 * depth, accumulated cost and duration, and the node and link path so far. The traversal advances
 * it with add, which moves the "next" values into "current", while getNextCost, getNextDepth and
 * getNextDuration derive look-ahead values without changing state. Optional TSP data pairs a node
 * visiting order with per-node start and end times computed from an all-pairs shortest-path map.
 * Setters are package-private, and vectors and arrays are kept by reference, not copied.
 */
package oracle.spatial.network;

import java.util.HashMap;
import java.util.Vector;

class AnalysisInfoImpl implements AnalysisInfo {

  private Node   p_startNode;
  private Node   p_currentNode;
  private Node   p_nextNode;
  private Link   p_currentLink;
  private Link   p_nextLink;
  private int    p_currentDepth;
  private double p_currentCost;
  private Vector p_pathLinkVec;
  private Vector p_pathNodeVec;
  /**
   * Starts at 0 and changes only through setCurrentDuration; add does not advance it.
   */
  private double p_currentDuration = 0;
  private Node[] p_tspNodeOrder = null;
  /**
   * Row i holds the start time and end time of the i-th node in the TSP order.
   */
  private double[][] p_tspNodeDuration = null; 

  /**
   * The next node is the end of link opposite snode: the end node when snode is the link's start,
   * otherwise the start node. With a null link the next node stays null. The start node is left
   * unset.
   */
  AnalysisInfoImpl(Node snode, Link link) {
    p_currentNode = snode;
    p_nextLink = link;

    if (link != null) {
      if (snode == link.getStartNode()) {
        p_nextNode = link.getEndNode();
      } else {
        p_nextNode = link.getStartNode();
      }
    }
  }

  AnalysisInfoImpl(Node startNode, Node currentNode, Node nextNode,
                   Link currentLink, Link nextLink, int currentDepth,
                   double currentCost, Vector pathLinkVec,
                   Vector pathNodeVec) {
    p_startNode = startNode;
    p_currentNode = currentNode;
    p_nextNode = nextNode;
    p_currentLink = currentLink;
    p_nextLink = nextLink;
    p_currentDepth = currentDepth;
    p_currentCost = currentCost;
    p_pathLinkVec = pathLinkVec;
    p_pathNodeVec = pathNodeVec;
  }

  /**
   * getNextCost must run before the next node and link are overwritten, so the new current cost
   * includes the old next link and node. Example: current cost 5, next link cost 2, next node cost
   * 1 gives a new current cost of 8. Path vectors are created lazily, and nextLink is appended
   * even when null.
   */
  void add(Node nextNode, Link nextLink) {
    p_currentNode = p_nextNode;
    p_currentLink = p_nextLink;

    p_currentDepth++;
    p_currentCost = getNextCost();

    p_nextNode = nextNode;
    p_nextLink = nextLink;

    if (p_pathLinkVec == null) {
      p_pathLinkVec = new Vector();
    }
    p_pathLinkVec.add(nextLink);

    if (p_pathNodeVec == null) {
      p_pathNodeVec = new Vector();
    }
    p_pathNodeVec.add(nextNode);
  }

  void setStartNode(Node snode) {
    p_startNode = snode;
  }

  void setCurrentNode(Node snode) {
    p_currentNode = snode;
  }

  void setNextNode(Node snode) {
    p_nextNode = snode;
  }

  void setCurrentLink(Link link) {
    p_currentLink = link;
  }

  void setNextLink(Link link) {
    p_nextLink = link;
  }

  void setCurrentDepth(int depth) {
    p_currentDepth = depth;
  }

  void setCurrentCost(double cost) {
    p_currentCost = cost;
  }

  void setPathLinkVec(Vector linkVec) {
    p_pathLinkVec = linkVec;
  }

  void setPathNodeVec(Vector nodeVec) {
    p_pathNodeVec = nodeVec;
  }

  public Node getStartNode() {
    return p_startNode;
  }

  public Node getCurrentNode() {
    return p_currentNode;
  }

  public Node getNextNode() {
    return p_nextNode;
  }

  public Link getCurrentLink() {
    return p_currentLink;
  }

  public Link getNextLink() {
    return p_nextLink;
  }

  public int getCurrentDepth() {
    return p_currentDepth;
  }

  /**
   * Depth grows by one only when there is a link to follow.
   */
  public int getNextDepth() {
    if (p_nextLink != null) {
      return p_currentDepth+1;
    } else {
      return p_currentDepth;
    }
  }

  public double getCurrentCost() {
    return p_currentCost;
  }

  /**
   * A null next link or next node adds nothing, so with neither set this equals the current cost.
   */
  public double getNextCost() {
    double cost = p_currentCost;
    if (p_nextLink != null) {
      cost += p_nextLink.getCost();
    }
    if (p_nextNode != null) {
      cost += p_nextNode.getCost();
    }
    return cost;
  }

  public Vector getPathLinkVec() {
    return p_pathLinkVec;
  }

  public Vector getPathNodeVec() {
    return p_pathNodeVec;
  }

  /**
   * Absent nodes and links print as "null".
   */
  public String toString() {
    StringBuffer strbuf = new StringBuffer();

    strbuf.append("\nAnalysis Info:");
    strbuf.append("\n\tStart Node:");
    if (p_startNode != null) {
      strbuf.append(p_startNode.getID());
    } else {
      strbuf.append("null");
    }
    strbuf.append("\n\tCurrent Node:");
    if (p_currentNode != null) {
      strbuf.append(p_currentNode.getID());
    } else {
      strbuf.append("null");
    }
    strbuf.append("\n\tNext Node:");
    if (p_nextNode != null) {
      strbuf.append(p_nextNode.getID());
    } else {
      strbuf.append("null");
    }
    strbuf.append("\n\tCurrent Link:");
    if (p_currentLink != null) {
      strbuf.append(p_currentLink.getID());
    } else {
      strbuf.append("null");
    }
    strbuf.append("\n\tNext Link:");
    if (p_nextLink != null) {
      strbuf.append(p_nextLink.getID());
    } else {
      strbuf.append("null");
    }
    strbuf.append("\n\tCurrent Cost: " + p_currentCost);
    strbuf.append("\n\tCurrent Depth: " + p_currentDepth);
    strbuf.append("\n\tCurrent Duration: " + p_currentDuration);
    strbuf.append("\n\tNext Cost: " + this.getNextCost());
    strbuf.append("\n\tNext Depth: " + this.getNextDepth());
    strbuf.append("\n\tNext Duration: " + this.getNextDuration());

    Node node = null;
    Vector pathNodeVec = this.getPathNodeVec();

    strbuf.append("\n\tPath Node:(");
    if (pathNodeVec != null) {
      for (int i = 0; i < pathNodeVec.size(); i++) {
        node = (Node) pathNodeVec.elementAt(i);
        strbuf.append(node.getID() + " ");
      }
    }
    strbuf.append(")");

    Link link = null;
    Vector pathLinkVec = this.getPathLinkVec();
    strbuf.append("\n\tPath Link:(");

    if (pathLinkVec != null) {
      for (int i = 0; i < pathLinkVec.size(); i++) {
        link = (Link) pathLinkVec.elementAt(i);
        strbuf.append(link.getID() + " ");
      }
    }
    strbuf.append(")");

    // TSP node with order and duration
    if (p_tspNodeOrder != null) {
      // Each order entry reads the matching row of the duration table, so setTspNodeDuration must
      // have been given at least as many nodes as the order holds.
      for (int i = 0; i < p_tspNodeOrder.length; i ++){
        strbuf.append("\n\tTsp Node: " + 
                      p_tspNodeOrder[i].getID() + "[" +
                      p_tspNodeDuration[i][0] + "," +
                      p_tspNodeDuration[i][1] + "]\n");
      }
    }

    strbuf.append("\n");
    return strbuf.toString();
  }

  public void setCurrentDuration(double duration) {
    p_currentDuration = duration;  
  }

  public double getCurrentDuration() {
    return p_currentDuration;
  }

  /**
   * Mirrors getNextCost but sums durations instead of costs.
   */
  public double getNextDuration() {
    double duration = p_currentDuration;

    if (p_nextLink != null) {
      duration += p_nextLink.getDuration();
    }
    if (p_nextNode != null) {
      duration += p_nextNode.getDuration();
    }
    return duration;    
  }

  public void setTspNodeOrder(Node[] list) {
    p_tspNodeOrder = list;     
  }

  public Node[] getTspNodeOrder() {
    return p_tspNodeOrder;
  }

  /**
   * Expects at least one node, since row 0 is always written. Node 0 runs from 0 to its own
   * duration. Each later start is the previous start plus the shortest-path value minus this
   * node's duration, and the end adds that duration back. Example: node 0 duration 3 gives [0,3];
   * a path value of 10 and node 1 duration 4 give start 0+10-4=6 and end 10. Unreachable pairs
   * make the times infinite.
   */
  public void setTspNodeDuration(Node[] tspNodes, HashMap allShorPathHashMap) {
    if (tspNodes == null || allShorPathHashMap == null) {
      return;
    }
    
    // The old table is cleared first, so if building fails it stays null rather than stale.
    p_tspNodeDuration = null;
    double[][] nodeDuration = new double[tspNodes.length][2];

    nodeDuration[0][0] = 0;
    nodeDuration[0][1] = tspNodes[0].getDuration();

    for (int i = 1; i <= tspNodes.length-1; i++) {
      Node fromNode = tspNodes[i-1];
      Node toNode = tspNodes[i];

      double startTime = nodeDuration[i-1][0];             
      double cost = getDuration(allShorPathHashMap, fromNode, toNode);
      double deductNodeCost = toNode.getDuration();
      cost = startTime + cost - deductNodeCost;

      nodeDuration[i][0] = cost;
      nodeDuration[i][1] = nodeDuration[i][0] + toNode.getDuration();      
    }
    
    p_tspNodeDuration = nodeDuration;
  }

  public double[][] getTspNodeDuration() {
    return p_tspNodeDuration;
  }

  /**
   * A missing outer entry for node1 or inner entry for node2 gives positive infinity, since
   * unreachable pairs have no entry in the map.
   */
  double getDuration(HashMap allShorPathHashMap, Node node1, Node node2) {
    // Only if the objs exist
    if (!allShorPathHashMap.containsKey(node1)) {
      return Double.POSITIVE_INFINITY; 
    }
  
    HashMap innerHash = (HashMap) allShorPathHashMap.get(node1);
    if (innerHash != null && innerHash.containsKey(node2))
    {
      return ((Double)innerHash.get(node2)).doubleValue();
    }
    else
    {
      return Double.POSITIVE_INFINITY;
    }    
  }
}
