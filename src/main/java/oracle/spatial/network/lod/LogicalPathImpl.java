/*
 * Holds a path as parallel arrays of link and node ids, with optional per-node cost rows, and
 * keeps the summary fields of LogicalLightPathImpl in step with them. Both init methods set the
 * arrays and the inherited summary; the two-dimensional form also records cumulative and per-node
 * cost rows and marks them as known. The append, prepend and reverse methods change the arrays in
 * place and then call setSuperAttributes to refresh the inherited start, end and count fields.
 * Intermediate cost rows are kept only while both joined paths carry them; otherwise they are
 * dropped.
 */
package oracle.spatial.network.lod;

import java.util.HashSet;

class LogicalPathImpl extends LogicalLightPathImpl implements LogicalPath {
  /**
   * Parallel arrays: nodes holds one more entry than links when the path is non-empty, and
   * links[i] runs from nodes[i] to nodes[i+1].
   */
  protected long[]     links, nodes;
  /**
   * One row per node, one column per cost dimension; costsToNodes holds running totals from the
   * start node, and costsAtNodes holds the cost charged at each node. Both stay null unless
   * areIntermediateCostsKnown is true.
   */
  protected double[][] costsToNodes, costsAtNodes;
  boolean areIntermediateCostsKnown = false;

  protected LogicalPathImpl(long[] links, long[] nodes, double[] costs,
      CategorizedUserData categorizedUserData) {
    init(links, nodes, costs, categorizedUserData, false);
  }
  protected LogicalPathImpl(long[] links, long[] nodes, double[] costs,
      CategorizedUserData categorizedUserData, boolean isReversed) {
    init(links, nodes, costs, categorizedUserData, isReversed);
  }
  protected LogicalPathImpl(long[] links, long[] nodes,
      double[][] costsToNodes, double[][] costsAtNodes,
      CategorizedUserData categorizedUserData, boolean isReversed) {
    this.init(links, nodes, costsToNodes, costsAtNodes, categorizedUserData,
        isReversed);
  }
  /**
   * Null arrays become empty arrays, but nodes[0] is read for the summary, so at least one node is
   * required.
   */
  private void init(long[] links, long[] nodes, double[] costs,
      CategorizedUserData categorizedUserData, boolean isReversed) {
    // Long.MIN_VALUE marks "no link".
    long firstLinkId = Long.MIN_VALUE;
    long lastLinkId = Long.MIN_VALUE;
    if (links != null && links.length > 0) {
      firstLinkId = links[0];
      lastLinkId = links[links.length - 1];
    }
    int firstLinkIndex = 0;
    int lastLinkIndex = 0;

    if (nodes == null) {
      nodes = new long[] { };
    }
    int nodeCount = nodes.length;
    if (links == null) {
      links = new long[] { };
    }
    int linkCount = links.length;
    super.init(nodes[0], nodes[nodes.length - 1], firstLinkId, lastLinkId,
        nodeCount, linkCount, costs, categorizedUserData, isReversed);
    this.links = links;
    this.nodes = nodes;
  }
  /**
   * The total cost is copied from the last cumulative row, so costsToNodes must have one row per
   * node and at least one row. For example, rows [0], [2] and [5] give a total of [5].
   */
  private void init(long[] links, long[] nodes, double[][] costsToNodes,
      double[][] costsAtNodes, CategorizedUserData categorizedUserData,
      boolean isReversed) {
    int dimensions = costsToNodes[0].length;
    double[] costs = new double[dimensions];
    System.arraycopy(costsToNodes[costsToNodes.length - 1], 0, costs, 0,
        dimensions);
    init(links, nodes, costs, categorizedUserData, isReversed);
    this.costsToNodes = costsToNodes;
    this.costsAtNodes = costsAtNodes;
    areIntermediateCostsKnown = true;
  }

  /**
  * @param id Node identifier
  * @return Index for the specified node; -1 if the node is not in the path
  */
  public int indexOfNode(long id) {
    return indexOf(nodes, id);
  }

  /**
  * @param id Link identifier
  * @return Index for the specified link; -1 if the link is not in the path
  */
  public int indexOfLink(long id) {
    return indexOf(links, id);
  }

  /* Supporting method */
  private int indexOf(long[] array, long id) {
    for (int i = 0; i < array.length; i++) {
      if (array[i] == id) {
        return i;
      }
    }
    return -1;
  }

  public long[] getLinkIds() {
    return links;
  }
  public long[] getNodeIds() {
    return nodes;
  }
  @Override
  public long getStartNodeId() {
    return nodes[0];
  }
  @Override
  public long getEndNodeId() {
    return nodes[nodes.length - 1];
  }

  /**
   * Node ids are autoboxed to Long in a raw HashSet; the first repeated id makes the path
   * non-simple. For example, nodes 1, 2, 1 return false.
   */
  public boolean isSimple() {
    HashSet visitedNodes = new HashSet();
    for (int i = 0; i < nodes.length; i++) {
      if (visitedNodes.contains(nodes[i])) {
        return false;
      } else {
        visitedNodes.add(nodes[i]);
      }
    }
    return true;
  }

  public boolean areIntermediateCostsKnown() {
    return areIntermediateCostsKnown;
  }

  /**
   * Builds a new array one longer than the input, placing value last when toEnd is true or first
   * when it is false; a null input yields a one-element array.
   */
  private long[] extendArray(long[] array, long value, boolean toEnd) {
    long[] newArray;
    if (array == null) {
      newArray = new long[1];
    } else {
      int start = 0;
      newArray = new long[array.length + 1];
      if (!toEnd) {
        start = 1;
      }
      System.arraycopy(array, 0, newArray, start, array.length);
    }
    int index = newArray.length - 1;
    if (!toEnd) {
      index = 0;
    }
    newArray[index] = value;
    return newArray;
  }
  /**
   * Appends length entries of array2, starting at sourcePosition, to a copy of array1. When array2
   * is null or empty, array1 itself is returned, not a copy.
   */
  private long[] extendArray(long[] array1, long[] array2,
      int sourcePosition, int length) {
    if (array2 == null || array2.length == 0) {
        return array1;
    }
    int dstPosition = 0;
    long[] newArray;
    if (array1 == null) {
      dstPosition = 0;
      newArray = new long[length];
    } else {
      dstPosition = array1.length;
      newArray = new long[array1.length + length];
      System.arraycopy(array1, 0, newArray, 0, array1.length);
    }
    System.arraycopy(array2, sourcePosition, newArray, dstPosition, length);
    return newArray;
  }
  /**
   * The new row is copied, so the caller's subarray is not shared with the path.
   */
  private double[][] extendArray(double[][] array, double[] subarray,
      boolean toEnd) {
    double[][] newArray;
    if (array == null) {
      newArray = new double[1][];
    } else {
      int start = 0;
      newArray = new double[array.length + 1][];
      if (!toEnd) {
        start = 1;
      }
      System.arraycopy(array, 0, newArray, start, array.length);
    }
    int index = newArray.length - 1;
    if (!toEnd) {
      index = 0;
    }
    newArray[index] = new double[subarray.length];
    System.arraycopy(subarray, 0, newArray[index], 0, subarray.length);
    return newArray;
  }
  /**
   * Copies each appended row element by element, so the joined path shares no rows with array2.
   */
  private double[][] extendArray(double[][] array1, double[][] array2,
      int start, int length) {
    if (array2 == null || array2.length == 0) {
        return array1;
    }
    int index = 0;
    double[][] newArray;
    if (array1 == null) {
      index = 0;
      newArray = new double[length][];
    } else {
      index = array1.length;
      newArray = new double[array1.length + length][];
      System.arraycopy(array1, 0, newArray, 0, array1.length);
    }
    for (int i = 0; i < length; i++) {
      double[] subarray = array2[i + start];
      newArray[i + index] = new double[subarray.length];
      System.arraycopy(subarray, 0, newArray[i + index], 0, subarray.length);
    }
    return newArray;
  }

  public LogicalPath append(long linkId, double linkCost, long nodeId,
      double nodeCost) {
    return append(linkId, new double[] { linkCost }, nodeId,
      new double[] { nodeCost });
  }

  /**
   * The link and its far node are added at the end, and every cost dimension grows by linkCost
   * plus nodeCost. For example, a total of [5] with a link of 2 and a node of 1 becomes [8]. The
   * cost arrays must have the same length as the path's costs.
   */
  public LogicalPath append(long linkId, double[] linkCosts, long nodeId,
      double[] nodeCosts) {
    links = extendArray(links, linkId, true);
    nodes = extendArray(nodes, nodeId, true);

    double[] costs = getCosts();
    assert costs.length == linkCosts.length;
    assert costs.length == nodeCosts.length;

    for (int i = 0; i < costs.length; i++) {
      costs[i] += linkCosts[i] + nodeCosts[i];
    }
    setCosts(costs);
    if (areIntermediateCostsKnown) {
      // A zero row is added for the new end node; the supplied node costs are written into the row
      // of the former end node, which is now second to last.
      costsAtNodes = extendArray(costsAtNodes, new double[costs.length], true);
      for (int i = 0; i < costs.length; i++) {
        costsAtNodes[costsAtNodes.length - 2][i] = nodeCosts[i];
      }
      // The new total is the cost to the new end node; extendArray stores a copy of it.
      costsToNodes = extendArray(getCostsToNodes(), costs, true);
    }
    setSuperAttributes();
    return this;
  }
  public LogicalPath append(LogicalPath logicalPath, double transitionCost)
      throws LODNetworkException {
    // The transition cost is ignored
    return append(logicalPath);
  }
  public LogicalPath append(LogicalPath logicalPath)
      throws LODNetworkException {
    // The join point must be shared: this path's end node must equal the input path's start node.
    if (getEndNodeId() != logicalPath.getStartNodeId()) {
      String msg = "This path does not connect with the input path.";
      throw new LODNetworkException(msg);
    }
    double[] previousCosts = getCosts();
    double[] logicalPathCosts = logicalPath.getCosts();
    assert previousCosts.length == logicalPathCosts.length;

    if (logicalPath.getStartNodeId() != getEndNodeId()) {
      return null;
    }
    long[] linkIds = logicalPath.getLinkIds();
    long[] nodeIds = logicalPath.getNodeIds();
    links = extendArray(links, linkIds, 0, linkIds.length);
    // The input path's first node is the shared join node, so its nodes are copied from index 1
    // and the join node appears only once.
    nodes = extendArray(nodes, nodeIds, 1, nodeIds.length - 1);

    for (int i = 0; i < previousCosts.length; i++) {
      previousCosts[i] += logicalPathCosts[i];
    }
    super.setCosts(previousCosts);

    double[][] logCostsAtNodes = logicalPath.getCostsAtNodes();
    // When either path lacks intermediate costs, such as one ending part way along a link, the
    // joined path is left without them.
    if (logCostsAtNodes == null || costsAtNodes == null) {
      costsToNodes = costsAtNodes = null;
      areIntermediateCostsKnown = false;
      setSuperAttributes();
      return this;
    }
    // The join node's per-node cost row is taken from the input path's first row, and that row is
    // shared rather than copied.
    costsAtNodes[costsAtNodes.length - 1] = logCostsAtNodes[0];
    costsAtNodes = extendArray(costsAtNodes, logCostsAtNodes, 1,
        logCostsAtNodes.length - 1);
    // This is read before setSuperAttributes runs, so it still gives this path's former node
    // count, and previousNodeCount-1 is the index of the old end node.
    int previousNodeCount = getNumberOfNodes();
    double[][] logCostsToNodes = logicalPath.getCostsToNodes();
    costsToNodes = extendArray(costsToNodes, logCostsToNodes, 1,
        logCostsToNodes.length - 1);

    // Offset the appended costs by the cost to the former end node
    for (int i = previousNodeCount; i < costsToNodes.length; i++) {
      for (int j = 0; j < previousCosts.length; j++) {
        costsToNodes[i][j] += costsToNodes[previousNodeCount - 1][j];
      }
    }
    setSuperAttributes();
    return this;
  }

  /* Supporting method */
  private void setSuperAttributes() {
    if (nodes != null && nodes.length > 0) {
      super.setStartNodeId(nodes[0]);
      super.setEndNodeId(nodes[nodes.length - 1]);
      super.setNumberOfNodes(nodes.length);
    } else {
      super.setStartNodeId(Long.MIN_VALUE);
      super.setEndNodeId(Long.MIN_VALUE);
      super.setNumberOfNodes(0);
    }
    if (links != null && links.length > 0) {
      super.setFirstLinkId(links[0]);
      super.setLastLinkId(links[links.length - 1]);
      super.setNumberOfLinks(links.length);
    } else {
      super.setFirstLinkId(Long.MIN_VALUE);
      super.setLastLinkId(Long.MIN_VALUE);
      super.setNumberOfLinks(0);
    }
  }

  public LogicalPath prepend(long linkId, double linkCost, long nodeId,
      double nodeCost) {
    return prepend(linkId, new double[] { linkCost }, nodeId,
        new double[] { nodeCost });
  }

  /**
   * The new link and node go at the front. The new node's per-node costs become the first
   * costsAtNodes row, and a zero running-total row is placed before the existing rows.
   */
  public LogicalPath prepend(long linkId, double[] linkCosts, long nodeId,
      double[] nodeCosts) {
    links = extendArray(links, linkId, false);
    nodes = extendArray(nodes, nodeId, false);
    double[] costs = getCosts();
    assert costs.length == linkCosts.length;
    assert costs.length == nodeCosts.length;
    costsAtNodes = extendArray(costsAtNodes, nodeCosts, false);

    double[] blankCosts = new double[costs.length];
    costsToNodes = extendArray(getCostsToNodes(), blankCosts, false);

    // Every later row is shifted by this one step's link plus node cost.
    for (int i = 1; i < costsToNodes.length; i++) {
      for (int j = 0; j < costs.length; j++) {
        costsToNodes[i][j] += nodeCosts[j] + linkCosts[j];
      }
    }
    for (int i = 0; i < costs.length; i++) {
      costs[i] += nodeCosts[i] + linkCosts[i];
    }
    setCosts(costs);
    setSuperAttributes();
    return this;
  }
  public LogicalPath prepend(LogicalPath logicalPath, double transitionCost)
      throws LODNetworkException {
    // The transition cost is ignored
    return prepend(logicalPath);
  }
  /**
   * The joined path comes from the input path's own append, so the returned object is whatever
   * that call returns, not necessarily this one; a null input returns this unchanged.
   */
  public LogicalPath prepend(LogicalPath logicalPath)
      throws LODNetworkException {
    if (logicalPath == null) {
      return this;
    }
    return logicalPath.append(this);
  }

  /**
  * @param nodeIndex Node index for the path
  */
  public double[] getCostsToNode(int nodeIndex) {
    return costsToNodes[nodeIndex];
  }
  public double[][] getCostsToNodes() {
    return costsToNodes;
  }
  public double[] getCostsAtNode(int nodeIndex) {
    return costsAtNodes[nodeIndex];
  }
  public double[][] getCostsAtNodes() {
    return costsAtNodes;
  }

  /* Supporting method */
  private void reverseArray(Object[] array) {
    int max = array.length;
    for (int i = 0; i < array.length / 2; i++) {
      Object tempObject = array[i];
      array[i] = array[max - 1 - i];
      array[max - 1 - i] = tempObject;
    }
  }
  private void reverseArray(long[] array) {
    int max = array.length;
    for (int i = 0; i < array.length / 2; i++) {
      long temp = array[i];
      array[i] = array[max - 1 - i];
      array[max - 1 - i] = temp;
    }
  }

  /**
   * After the rows are reversed, row 0 holds the old total. Each later row becomes that total
   * minus its old running cost, adjusted by the node costs of itself and its new predecessor. Row
   * 0 is cleared last because every other row reads it. With zero node costs, rows [0],[2],[5]
   * reverse to [5],[2],[0], then become [0],[3],[5].
   */
  public void reverse() {
    reverseArray(nodes);
    reverseArray(links);
    if (areIntermediateCostsKnown) {
      int dimensions = getCosts().length;
      reverseArray(costsToNodes);
      reverseArray(costsAtNodes);
      for (int i = 0; i < dimensions; i++) {
        for (int j = 1; j < costsToNodes.length; j++) {
          costsToNodes[j][i] = costsToNodes[0][i] - costsToNodes[j][i]
            + costsAtNodes[j - 1][i] - costsAtNodes[j][i];
        }
        costsToNodes[0][i] = 0.0d;
      }
    }
    super.reverse();
  }

  /**
   * Produces a deep copy of the ids, the cost rows and the user data. Without known intermediate
   * costs, the flat-cost constructor is used and the cost rows are not read.
   */
  public Object clone() throws CloneNotSupportedException {
    long[] copiedLinks = null;
    long[] copiedNodes = null;
    if (links != null) {
      copiedLinks = new long[links.length];
      System.arraycopy(links, 0, copiedLinks, 0, links.length);
    }
    if (nodes != null) {
      copiedNodes = new long[nodes.length];
      System.arraycopy(nodes, 0, copiedNodes, 0, nodes.length);
    }

    int nodeCount = areIntermediateCostsKnown ? getNumberOfNodes() : 0;
    double[][] newCostsToNodes = new double[nodeCount][];
    double[][] newCostsAtNodes = new double[nodeCount][];
    for (int i = 0; i < newCostsToNodes.length; i++) {
      newCostsToNodes[i] = new double[costsToNodes[i].length];
      System.arraycopy(costsToNodes[i], 0, newCostsToNodes[i], 0,
          costsToNodes[i].length);
      newCostsAtNodes[i] = new double[costsAtNodes[i].length];
      System.arraycopy(costsAtNodes[i], 0, newCostsAtNodes[i], 0,
          costsAtNodes[i].length);
    }
    CategorizedUserData newCategorizedUserData = null;
    CategorizedUserData categorizedUserData = getCategorizedUserData();
    if (categorizedUserData != null) {
      newCategorizedUserData =
        (CategorizedUserData) categorizedUserData.clone();
    }
    if (!areIntermediateCostsKnown) {
      return new LogicalPathImpl(copiedLinks, copiedNodes,
          (double[]) getCosts().clone(), newCategorizedUserData, isReverse());
    }
    // Uses the row-based constructor, so the clone reports known intermediate costs and
    // takes its total from the last copied row.
    LogicalPathImpl copiedLogicalPath = new LogicalPathImpl(copiedLinks,
        copiedNodes, newCostsToNodes, newCostsAtNodes,
        newCategorizedUserData, isReverse());
    return copiedLogicalPath;
  }
}
