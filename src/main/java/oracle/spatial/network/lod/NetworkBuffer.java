/*
 * Collects the logical nodes and partial link intervals reached from one or more center points,
 * stores their cost arrays, and answers coverage and cost queries about them. Callers fill it
 * through addNode and the two addLinkIntervals methods. These put elements into the nested
 * Elements container and costs into nodeCosts and per-link LinkCost records. The first non-null
 * cost array fixes numCosts, the length of arrays built later. Cost queries first look for center
 * points lying on the queried link and otherwise add a fraction of the link cost to the cost of
 * the link's start or end node. Index 0 of each cost array is the primary cost, the only one used
 * to pick a minimum or to test against a radius; subSet uses getLinkIntervalCosts to copy the
 * buffer and cut each interval where that cost reaches a smaller radius.
 */
package oracle.spatial.network.lod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * <p>Holds a loosely connected collection of network elements
 * (logical nodes and intervals on logical links) reached from one or more
 * central points, together with the costs of reaching them.
 * </p>
 *<p>
 * Each logical node may connect to logical links outside of a NetworkBuffer object
 * and each logical link in the NetworkBuffer tells its start node/end node.
 * Elements picked out of a NetworkBuffer object do not by themselves form
 * a complete "network" structure.
 * </p>
 */
public class NetworkBuffer
{
  /**
   * Values closer than this are treated as equal by compare, which decides duplicate center
   * points, duplicate intervals and interval direction.
   */
  private static final double TOLERANCE = 1.0E-10D;
  private Elements elements;
  private double radius;
  private int direction;
  /**
   * Cost array of each node added through addNode, keyed by node ID; it holds null for a node
   * added with null costs.
   */
  private LongHashMap<double[]> nodeCosts;
  /**
   * Per-link record of entering node costs and per-direction link costs, keyed by link ID and
   * filled by the addLinkIntervals methods.
   */
  private LongHashMap<LinkCost> linkCosts;
  private LongHashSet centralNodes;
  /**
   * Link ID to the percentages of center points on that link; addCentralPoint keeps these
   * percentages distinct within TOLERANCE.
   */
  private LongHashMap<ArrayList<Double>> centralPointsOnLink;
  /**
   * Number of values in each cost array: -1 until the first non-null array given to addNode or an
   * addLinkIntervals method sets it, after which later arrays do not change it.
   * getPointOnLinkCosts and computeZeroStartIntervalCost size their results with it.
   */
  private int numCosts = -1;

  public NetworkBuffer(double radius, int direction)
  {
    this.radius = radius;
    this.direction = direction;
    this.elements = new Elements();
    this.nodeCosts = new LongHashMap();
    this.linkCosts = new LongHashMap();
    this.centralNodes = new LongHashSet(1);
    this.centralPointsOnLink = new LongHashMap(1);
  }

  /**
   * Radius of the returned NetworkBuffer
   * 
   * @return Radius.
   */
  public double getRadius()
  {
    return this.radius;
  }

  /**
   * The traverse direction of this NetworkBuffer.
   * 
   * @return Traverse direction.
   */
  public int getDirection()
  {
    return this.direction;
  }

  /**
   * <p>Adds a center point to this NetworkBuffer.
   * Multiple calls to add center points into a NetworkBuffer are allowed.
   * A point on a link that matches an existing center point on the same link
   * is ignored.
   * </p>
   * 
   * @param point The (additional) center point
   */
  public void addCentralPoint(PointOnNet point)
  {
    // A node center goes into centralNodes; any other point is stored as a percentage on its link.
    if (point.isNode())
    {
      this.centralNodes.add(point.getNodeId());
    }
    else
    {
      long linkId = point.getLinkId();
      // The list for a link is created on first use and kept in the map, so later points on the
      // same link append to it.
      ArrayList percentages = (ArrayList)this.centralPointsOnLink.get(linkId);
      if (percentages == null)
      {
        percentages = new ArrayList();
        this.centralPointsOnLink.put(linkId, percentages);
      }
      else
      {
        for (int i = 0; i < percentages.size(); i++)
        {
          double percentage = ((Double)percentages.get(i)).doubleValue();
          // A percentage within TOLERANCE of a stored one counts as a duplicate, e.g. 0.5 and 0.5
          // + 1e-12, and leaves the list unchanged.
          if (compare(percentage, point.getPercentage()) == 0)
          {
            return;
          }
        }
      }
      percentages.add(Double.valueOf(point.getPercentage()));
    }
  }

  /**
   * Get all center point(s) of this NetworkBuffer
   * @return Array of center point(s).
   */
  public PointOnNet[] getCentralPoints()
  {
    // Node centers are listed first, then the points on links, each link's points in the order
    // they were added to its list.
    ArrayList points = new ArrayList();
    if (this.centralNodes != null)
    {
      long[] nodeIds = this.centralNodes.toArray();
      for (int i = 0; i < nodeIds.length; i++)
      {
        points.add(new PointOnNet(nodeIds[i]));
      }
    }
    if (this.centralPointsOnLink != null)
    {
      long[] linkIds = this.centralPointsOnLink.keys();
      for (int i = 0; i < linkIds.length; i++)
      {
        long linkId = linkIds[i];
        ArrayList percentages = (ArrayList)this.centralPointsOnLink.get(linkId);
        Iterator iterator = percentages.iterator();
        while (iterator.hasNext())
        {
          double percentage = ((Double)iterator.next()).doubleValue();
          points.add(new PointOnNet(linkId, percentage));
        }
      }
    }
    return (PointOnNet[])points.toArray(new PointOnNet[0]);
  }

  /**
   * Removes a center node, or the stored percentages on the point's link that match the point's
   * percentage within TOLERANCE. A link whose list becomes empty is dropped from
   * centralPointsOnLink, so later cost queries no longer treat it as a link with a center point.
   */
  public void removeCentralPoint(PointOnNet point)
  {
    if (point.isNode())
    {
      this.centralNodes.remove(point.getNodeId());
    }
    else
    {
      long linkId = point.getLinkId();
      ArrayList percentages = (ArrayList)this.centralPointsOnLink.get(linkId);
      if (percentages != null)
      {
        for (int i = 0; i < percentages.size(); i++)
        {
          double percentage = ((Double)percentages.get(i)).doubleValue();
          if (compare(percentage, point.getPercentage()) == 0)
          {
            percentages.remove(i);
          }
        }
        if (percentages.size() == 0)
        {
          this.centralPointsOnLink.remove(linkId);
        }
      }
    }
  }

  /**
   * Records intervals reached while traversing in one direction. When backward is false, nodeCost
   * becomes the start node's entering cost and linkCost the forward link cost; when true, they
   * become the end node's cost and the backward link cost. The intervals merge into any already
   * stored for the link, while the two costs of the chosen direction replace earlier ones, even
   * with null; the other direction's costs are kept.
   */
  protected void addLinkIntervals(LinkIntervals linkIntervals, boolean backward, double[] nodeCost, double[] linkCost)
  {
    this.elements.addLinkIntervals(linkIntervals);
    long linkId = linkIntervals.getLink().getId();
    LinkCost cost = this.linkCosts.get(linkId);
    if (cost == null)
    {
      cost = new LinkCost();
      this.linkCosts.put(linkId, cost);
    }
    // Either array may fix numCosts while it is still -1; nodeCost is checked first.
    if ((nodeCost != null) && (this.numCosts == -1)) {
      this.numCosts = nodeCost.length;
    }
    if ((linkCost != null) && (this.numCosts == -1)) {
      this.numCosts = linkCost.length;
    }
    if (!backward)
    {
      cost.setStartNodeCost(nodeCost);
      cost.setForwardLinkCost(linkCost);
    }
    else
    {
      cost.setEndNodeCost(nodeCost);
      cost.setBackwardLinkCost(linkCost);
    }
  }

  /**
   * Records intervals with the costs of both directions, as subSet does. A null argument leaves
   * the stored value as it is; non-null start node, forward link and end node costs replace stored
   * ones, while a backward link cost is stored only when none is set yet.
   */
  protected void addLinkIntervals(LinkIntervals linkIntervals, double[] startNodeCost, double[] forwardLinkCost, double[] endNodeCost, double[] backwardLinkCost)
  {
    this.elements.addLinkIntervals(linkIntervals);
    long linkId = linkIntervals.getLink().getId();
    LinkCost cost = this.linkCosts.get(linkId);
    if (cost == null)
    {
      cost = new LinkCost();
      this.linkCosts.put(linkId, cost);
    }
    if (startNodeCost != null)
    {
      if (this.numCosts == -1) {
        this.numCosts = startNodeCost.length;
      }
      cost.setStartNodeCost(startNodeCost);
    }
    if (forwardLinkCost != null)
    {
      if (this.numCosts == -1) {
        this.numCosts = forwardLinkCost.length;
      }
      cost.setForwardLinkCost(forwardLinkCost);
    }
    if (endNodeCost != null)
    {
      if (this.numCosts == -1) {
        this.numCosts = endNodeCost.length;
      }
      cost.setEndNodeCost(endNodeCost);
    }
    if (backwardLinkCost != null)
    {
      if (this.numCosts == -1) {
        this.numCosts = backwardLinkCost.length;
      }
      // An existing backward link cost wins over the new one.
      if (cost.getBackwardLinkCost() == null) {
        cost.setBackwardLinkCost(backwardLinkCost);
      }
    }
  }

  // Overwrites minCosts with baseCosts + linkCost * fraction when the primary cost gets lower.
  private static void updateMinCosts(double[] minCosts, double[] linkCost, double fraction, double[] baseCosts)
  {
    // With baseCosts {2, 5}, linkCost {10, 20} and fraction 0.3 the candidate is 2 + 3 = 5; if
    // minCosts[0] is larger, minCosts becomes {5, 11}. Secondary costs follow the winning primary
    // cost and are never compared themselves.
    double candidate = baseCosts[0] + linkCost[0] * fraction;
    if (candidate < minCosts[0])
    {
      minCosts[0] = candidate;
      for (int i = 1; i < minCosts.length; i++) {
        minCosts[i] = (baseCosts[i] + linkCost[i] * fraction);
      }
    }
  }

  /**
   * <p>Check whether a given {@link oracle.spatial.network.lod.PointOnNet point on network}
   * is included in this NetworkBuffer.
   * </p>
   * 
   * @param point A point on a network.
   * @return true if this NetworkBuffer includes point.
   */
  public boolean isCovered(PointOnNet point)
  {
    // A node point is covered when the node was added, whatever its costs.
    if (point.isNode()) {
      return this.elements.hasNode(point.getNodeId());
    }
    long linkId = point.getLinkId();
    LinkIntervals linkIntervals = this.elements.getLinkIntervals(linkId);
    // A link absent from the elements, or one whose interval list is null, covers nothing.
    if (linkIntervals == null) {
      return false;
    }
    LinkInterval[] linkIntervalArray = linkIntervals.getLinkIntervalArray();
    if (linkIntervalArray == null) {
      return false;
    }
    double percentage = point.getPercentage();
    for (int i = 0; i < linkIntervalArray.length; i++) {
      // The product is zero or negative only when the percentage lies between the two ends,
      // inclusive, whichever end is larger, so forward and backward intervals are handled alike;
      // e.g. interval 0.8 to 0.2 and percentage 0.5 give (-0.3)(0.3) <= 0, so true. No tolerance
      // is applied here.
      if ((percentage - linkIntervalArray[i].getInterval().getStart()) * (percentage - linkIntervalArray[i].getInterval().getEnd()) <= 0.0D) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns the costs for traversing from the center point (s) of this network buffer to the given query 
   * {@link oracle.spatial.network.lod.PointOnNet point on network}.
   * If this query point is not in the buffer,
   * the method returns null.
   * If the query point is on a logical link which a center point is also on,
   * the costs are computed on that given link from the center points on it.
   * 
   * @param point Query point. 
   * @return The (set of) cost values for traversing the buffer from center to the query point,
   * or null if no cost is known for the query point.
   */
  public double[] getCosts(PointOnNet point)
  {
    // Node costs are read straight from nodeCosts, so a node added with null costs returns null.
    if (point.isNode()) {
      return this.nodeCosts.get(point.getNodeId());
    }
    return getPointOnLinkCosts(point.getLinkId(), point.getPercentage());
  }

  /**
   * Computes the costs of a point at a percentage along a link, keeping the set with the lowest
   * primary cost. Center points on the same link are tried first: a center before the point adds
   * the forward link cost times their distance, one after it the backward link cost times the
   * distance, and one at exactly the same percentage gives all zeros. Only when none of these
   * applies does it fall back to the link's end nodes. Returns null when no LinkCost is found for
   * the link or no route applies.
   */
  private double[] getPointOnLinkCosts(long linkId, double percentage)
  {
    LinkCost cost = this.linkCosts.get(linkId);
    if (cost == null) {
      return null;
    }
    double[] forwardLinkCost = cost.getForwardLinkCost();
    double[] backwardLinkCost = cost.getBackwardLinkCost();
    boolean found = false;
    double[] costs = new double[this.numCosts];
    // Positive infinity, so the first candidate passed to updateMinCosts always replaces it.
    costs[0] = (1.0D / 0.0D);
    // all-zero base costs used for center points lying on this link
    double[] zeroCosts = new double[this.numCosts];
    ArrayList centralPercentages = (ArrayList)this.centralPointsOnLink.get(linkId);
    if ((centralPercentages != null) && (centralPercentages.size() > 0))
    {
      for (Iterator iterator = centralPercentages.iterator(); iterator.hasNext();)
      {
        double centralPercentage = ((Double)iterator.next()).doubleValue();
        // Uses exact comparison rather than compare; e.g. a center at 0.2, the point at 0.5 and
        // forward cost {10} give 10 x 0.3 = 3.
        if (centralPercentage < percentage)
        {
          if (forwardLinkCost != null)
          {
            updateMinCosts(costs, forwardLinkCost, percentage - centralPercentage, zeroCosts);
            found = true;
          }
        }
        else if (centralPercentage > percentage)
        {
          if (backwardLinkCost != null)
          {
            updateMinCosts(costs, backwardLinkCost, centralPercentage - percentage, zeroCosts);
            found = true;
          }
        }
        else
        {
          // A center exactly at the point makes all costs zero; later centers replace the zeros
          // only with a candidate below zero.
          for (int i = 0; i < costs.length; i++) {
            costs[i] = 0.0D;
          }
          found = true;
        }
      }
      // Once a center on the link has produced a cost, node-based costs are not consulted at all.
      if (found) {
        return costs;
      }
    }
    LinkIntervals linkIntervals = this.elements.getLinkIntervals(linkId);
    if (linkIntervals == null) {
      return null;
    }
    LogicalLink link = linkIntervals.getLink();
    double[] endpointCosts;
    // Forward route: start node cost plus forward link cost times the percentage, e.g. start node
    // {4}, forward {10} and percentage 0.25 give 6.5.
    if (forwardLinkCost != null)
    {
      endpointCosts = getNodeCosts(link.getStartNodeId());
      if ((endpointCosts != null) && (endpointCosts.length != 0))
      {
        updateMinCosts(costs, forwardLinkCost, percentage, endpointCosts);
      }
      else
      {
        // Without costs for the start node the point gets zero costs.
        for (int j = 0; j < costs.length; j++) {
          costs[j] = 0.0D;
        }
      }
      found = true;
    }
    if (backwardLinkCost != null)
    {
      // Backward route: end node cost plus backward link cost times the remaining fraction 1 -
      // percentage; it replaces the forward result only when its primary cost is lower.
      endpointCosts = getNodeCosts(link.getEndNodeId());
      if ((endpointCosts != null) && (endpointCosts.length > 0)) {
        updateMinCosts(costs, backwardLinkCost, 1.0D - percentage, endpointCosts);
      } else if (!found) {
        for (int k = 0; k < costs.length; k++) {
          costs[k] = 0.0D;
        }
      }
      found = true;
    }
    if (found) {
      return costs;
    }
    return null;
  }

  /**
   * Returns, for each cost index, a DoubleInterval holding the cost at the interval's start and
   * the cost at its end. A link with a center point on it goes through
   * computeCentralLinkIntervalCost; other links add fractions of the link cost to the entering
   * node's cost. The result is null when the costs needed for the interval's direction are
   * missing.
   */
  public DoubleInterval[] getLinkIntervalCosts(long linkId, DoubleInterval interval)
  {
    LinkCost cost = this.linkCosts.get(linkId);
    ArrayList centralPercentages = (ArrayList)this.centralPointsOnLink.get(linkId);
    if ((centralPercentages != null) && (centralPercentages.size() > 0)) {
      return computeCentralLinkIntervalCost(cost, interval, centralPercentages);
    }
    return computeNonCentralLinkIntervalCost(cost, interval);
  }

  /**
   * Tries each center point on the link and keeps the result with the lowest primary start cost. A
   * center within TOLERANCE of the interval's start returns the zero-start costs at once; a center
   * beyond the start is reached by backward travel and one before it by forward travel. Returns
   * null when no center yields a result.
   */
  private DoubleInterval[] computeCentralLinkIntervalCost(LinkCost cost, DoubleInterval interval, ArrayList<Double> centralPercentages)
  {
    DoubleInterval[] bestIntervals = null;
    double bestStartCost = Double.MAX_VALUE;
    for (Double centralPercentage : centralPercentages)
    {
      double percentage = centralPercentage.doubleValue();
      int comparison = compare(percentage, interval.getStart());
      if (comparison == 0) {
        return computeZeroStartIntervalCost(cost, interval);
      }
      if (comparison > 0)
      {
        DoubleInterval[] backwardIntervals = computeBackwardStartIntervalCost(cost, interval, percentage);
        // Both helpers can return null when the needed link cost is missing or the interval
        // direction does not fit; such a result is skipped here.
        if ((backwardIntervals != null) && (backwardIntervals[0].getStart() < bestStartCost))
        {
          bestStartCost = backwardIntervals[0].getStart();
          bestIntervals = backwardIntervals;
        }
      }
      else
      {
        DoubleInterval[] forwardIntervals = computeForwardStartIntervalCost(cost, interval, percentage);
        if ((forwardIntervals != null) && (forwardIntervals[0].getStart() < bestStartCost))
        {
          bestStartCost = forwardIntervals[0].getStart();
          bestIntervals = forwardIntervals;
        }
      }
    }
    return bestIntervals;
  }

  /**
   * Costs for an interval that starts at a center point: zero at the start and, at the end, the
   * link cost of the interval's direction times its length; e.g. forward interval 0.3 to 0.7 with
   * forward cost {10} gives 0 to 4. A point interval, or a direction without a link cost, gives
   * zeros at both ends. The array is sized by numCosts.
   */
  private DoubleInterval[] computeZeroStartIntervalCost(LinkCost cost, DoubleInterval interval)
  {
    DoubleInterval[] intervals = null;
    if ((interval.isForward()) && (cost.getForwardLinkCost() != null))
    {
      intervals = new DoubleInterval[this.numCosts];
      for (int i = 0; i < intervals.length; i++) {
        intervals[i] = new DoubleInterval(0.0D, cost.getForwardLinkCost()[i] * (interval.getEnd() - interval.getStart()));
      }
    }
    else if ((interval.isBackward()) && (cost.getBackwardLinkCost() != null))
    {
      intervals = new DoubleInterval[this.numCosts];
      for (int i = 0; i < intervals.length; i++) {
        intervals[i] = new DoubleInterval(0.0D, cost.getBackwardLinkCost()[i] * (interval.getStart() - interval.getEnd()));
      }
    }
    else
    {
      intervals = new DoubleInterval[this.numCosts];
      for (int i = 0; i < intervals.length; i++) {
        intervals[i] = new DoubleInterval(0.0D, 0.0D);
      }
    }
    return intervals;
  }

  /**
   * Used when the center lies beyond the interval's start. Backward and point intervals get the
   * backward link cost times the distance from the center to each end, e.g. center 0.9, interval
   * 0.7 to 0.4 and backward cost {10} give 2 to 5. A forward interval is priced from the start
   * node through computeNonCentralLinkIntervalCost; a backward or point interval without a
   * backward link cost yields null.
   */
  private DoubleInterval[] computeBackwardStartIntervalCost(LinkCost cost, DoubleInterval interval, double centralPercentage)
  {
    DoubleInterval[] intervals = null;
    if (((interval.isBackward()) || (interval.isPoint())) && (cost.getBackwardLinkCost() != null))
    {
      intervals = new DoubleInterval[this.numCosts];
      for (int i = 0; i < intervals.length; i++) {
        intervals[i] = new DoubleInterval(cost.getBackwardLinkCost()[i] * (centralPercentage - interval.getStart()), cost.getBackwardLinkCost()[i] * (centralPercentage - interval.getEnd()));
      }
    }
    else if (interval.isForward())
    {
      intervals = computeNonCentralLinkIntervalCost(cost, interval);
    }
    return intervals;
  }

  /**
   * Mirror of computeBackwardStartIntervalCost for a center before the interval's start: forward
   * and point intervals get the forward link cost times the distance from the center, e.g. center
   * 0.1, interval 0.3 to 0.6 and forward cost {10} give 2 to 5, while a backward interval is
   * priced from the end node through computeNonCentralLinkIntervalCost.
   */
  private DoubleInterval[] computeForwardStartIntervalCost(LinkCost cost, DoubleInterval interval, double centralPercentage)
  {
    DoubleInterval[] intervals = null;
    if (((interval.isForward()) || (interval.isPoint())) && (cost.getForwardLinkCost() != null))
    {
      intervals = new DoubleInterval[this.numCosts];
      for (int i = 0; i < intervals.length; i++) {
        intervals[i] = new DoubleInterval(cost.getForwardLinkCost()[i] * (interval.getStart() - centralPercentage), cost.getForwardLinkCost()[i] * (interval.getEnd() - centralPercentage));
      }
    }
    else if (interval.isBackward())
    {
      intervals = computeNonCentralLinkIntervalCost(cost, interval);
    }
    return intervals;
  }

  /**
   * Prices an interval from the node where it is entered. A forward interval adds the start node
   * cost to the forward link cost times each end's percentage, e.g. start node {4}, forward {10}
   * and interval 0.2 to 0.5 give 6 to 9. Any other interval, a point included, adds the end node
   * cost to the backward link cost times 1 minus each percentage. Returns null when either array
   * of that direction is missing; the result has as many entries as the node cost array.
   */
  private DoubleInterval[] computeNonCentralLinkIntervalCost(LinkCost cost, DoubleInterval interval)
  {
    double[] nodeCost;
    double[] linkCost;
    DoubleInterval[] intervals;
    int i;
    if (interval.isForward())
    {
      nodeCost = cost.getStartNodeCost();
      linkCost = cost.getForwardLinkCost();
      if ((nodeCost == null) || (linkCost == null)) {
        return null;
      }
      intervals = new DoubleInterval[nodeCost.length];
      for (i = 0; i < intervals.length; i++) {
        intervals[i] = new DoubleInterval(nodeCost[i] + interval.getStart() * linkCost[i], nodeCost[i] + interval.getEnd() * linkCost[i]);
      }
      return intervals;
    }
    nodeCost = cost.getEndNodeCost();
    linkCost = cost.getBackwardLinkCost();
    if ((nodeCost == null) || (linkCost == null)) {
      return null;
    }
    intervals = new DoubleInterval[nodeCost.length];
    for (i = 0; i < intervals.length; i++) {
      intervals[i] = new DoubleInterval(nodeCost[i] + (1.0D - interval.getStart()) * linkCost[i], nodeCost[i] + (1.0D - interval.getEnd()) * linkCost[i]);
    }
    return intervals;
  }

  private DoubleInterval[] getLinkIntervalCostsOld(long linkId, DoubleInterval interval)
  {
    double[] startCosts = getPointOnLinkCosts(linkId, interval.getStart());
    double[] endCosts = getPointOnLinkCosts(linkId, interval.getEnd());
    DoubleInterval[] intervals = new DoubleInterval[startCosts.length];
    for (int i = 0; i < intervals.length; i++) {
      intervals[i] = new DoubleInterval(startCosts[i], endCosts[i]);
    }
    return intervals;
  }

  /**
   * Obtain the entering costs of a link inside the buffer,
   * if the link is in the buffer.
   * The costs returned are those of the corresponding end node only,
   * that is, they do not include the link cost of the link.
   * 
   * @param linkId A link ID.
   * @param fromStart If true,
   * costs for entering the link from its start node are returned;
   * otherwise,
   * costs for entering the link from its end node are returned.
   * @return Entering costs of a link if the link
   * is a part of the buffer.
   * null otherwise.
   */
  public double[] getLinkEnteringCosts(long linkId, boolean fromStart)
  {
    // When no LinkCost is found for the ID, for instance after removeLink, null is returned.
    LinkCost cost = this.linkCosts.get(linkId);
    if (cost == null) {
      return null;
    }
    if (fromStart) {
      return cost.getStartNodeCost();
    }
    return cost.getEndNodeCost();
  }

  /**
   * Adds a node with its cost array unless a node with that ID is already present, in which case
   * the earlier node and costs stay unchanged. A non-null array fixes numCosts when it is still
   * unset; the array itself is stored, not a copy.
   */
  public void addNode(LogicalNode node, double[] costs)
  {
    if (this.elements.hasNode(node.getId())) {
      return;
    }
    this.elements.addNode(node);
    if ((this.numCosts == -1) && (costs != null)) {
      this.numCosts = costs.length;
    }
    this.nodeCosts.put(node.getId(), costs);
  }

  /**
   * Returns the costs mapped to the given node in this network buffer,
   * or null if no costs are mapped to the node.
   * 
   * @param nodeId A node ID.
   * @return The cost (s) of the node.
   */
  public double[] getNodeCosts(long nodeId)
  {
    return this.nodeCosts.get(nodeId);
  }

  public Elements getElements()
  {
    return this.elements;
  }

  /**
   * Removes the link's intervals and its LinkCost; center points on the link stay in
   * centralPointsOnLink.
   */
  public void removeLink(long linkId)
  {
    this.elements.removeLink(linkId);
    this.linkCosts.remove(linkId);
  }

  /**
   * Removes the node and its costs; LinkCost records of links that touch it keep their node cost
   * arrays.
   */
  public void removeNode(long nodeId)
  {
    this.elements.removeNode(nodeId);
    this.nodeCosts.remove(nodeId);
  }

  /**
   * Builds a new buffer with the same center points that keeps only the nodes
   * and the link interval parts whose primary cost is below the given radius.
   */
  public NetworkBuffer subSet(double radius)
  {
    // The new buffer keeps this buffer's direction but takes the given radius.
    NetworkBuffer buffer = new NetworkBuffer(radius, this.direction);
    if (this.centralNodes != null)
    {
      long[] nodeIds = this.centralNodes.toArray();
      for (int j = 0; j < nodeIds.length; j++) {
        buffer.addCentralPoint(new PointOnNet(nodeIds[j]));
      }
    }
    if (this.centralPointsOnLink != null)
    {
      long[] linkIds = this.centralPointsOnLink.keys();
      for (int j = 0; j < linkIds.length; j++)
      {
        ArrayList percentages = (ArrayList)this.centralPointsOnLink.get(linkIds[j]);
        Iterator iterator = percentages.iterator();
        while (iterator.hasNext())
        {
          double percentage = ((Double)iterator.next()).doubleValue();
          buffer.addCentralPoint(new PointOnNet(linkIds[j], percentage));
        }
      }
    }
    LogicalNode[] nodes = this.elements.getNodes();
    if (nodes != null) {
      for (int i = 0; i < nodes.length; i++)
      {
        LogicalNode node = nodes[i];
        long nodeId = node.getId();
        double[] costs = this.nodeCosts.get(nodeId);
        // A node is kept only when its primary cost is strictly below the radius; node and cost
        // array are copied so the two buffers do not share them.
        if (costs[0] < radius)
        {
          LogicalNodeImpl nodeCopy = new LogicalNodeImpl(node.getId(), node.getCost(), node.isActive(), node.getMaxLinkLevel(), node.getCategorizedUserData());
          double[] costsCopy = new double[costs.length];
          System.arraycopy(costs, 0, costsCopy, 0, costs.length);
          buffer.addNode(nodeCopy, costsCopy);
        }
      }
    }
    LinkIntervals[] allLinkIntervals = this.elements.getLinkIntervals();
    for (int k = 0; k < allLinkIntervals.length; k++)
    {
      LinkIntervals linkIntervals = allLinkIntervals[k];
      long linkId = linkIntervals.getLink().getId();
      LinkCost cost = this.linkCosts.get(linkId);
      // Link costs are copied too, and the full per-direction costs pass on unchanged even when
      // intervals are cut.
      double[] forwardLinkCost = cloneArray(cost.getForwardLinkCost());
      double[] backwardLinkCost = cloneArray(cost.getBackwardLinkCost());
      double[] startNodeCost = cloneArray(cost.getStartNodeCost());
      double[] endNodeCost = cloneArray(cost.getEndNodeCost());
      LinkInterval[] linkIntervalArray = linkIntervals.getLinkIntervalArray();
      ArrayList prevLinkIds = new ArrayList();
      ArrayList subIntervals = new ArrayList();
      for (int i1 = 0; i1 < linkIntervalArray.length; i1++)
      {
        long prevLinkId = linkIntervalArray[i1].getPrevLinkId();
        DoubleInterval interval = linkIntervalArray[i1].getInterval();
        // Interval costs are computed against this buffer's center points and costs, not the new
        // buffer's.
        DoubleInterval[] intervalCosts = getLinkIntervalCosts(linkId, interval);
        double startCost = intervalCosts[0].getStart();
        double endCost = intervalCosts[0].getEnd();
        double start = interval.getStart();
        // An interval whose primary cost at its start already reaches the radius is dropped.
        if (!(startCost >= radius))
        {
          double end;
          // An interval whose end cost is within the radius is kept whole. Otherwise the end is
          // interpolated linearly, e.g. interval 0.2 to 0.6 with costs 3 to 7 and radius 5 ends at
          // 0.2 + 2/4 x 0.4 = 0.4; a backward interval 0.8 to 0.4 with the same costs has a
          // negative length and ends at 0.6.
          if (intervalCosts[0].getEnd() <= radius) {
            end = interval.getEnd();
          } else {
            // cut the interval where the cost reaches the radius
            end = start + (radius - startCost) / (endCost - startCost) * (interval.getEnd() - interval.getStart());
          }
          subIntervals.add(new DoubleInterval(start, end));
          // prevLinkIds stays parallel to subIntervals, as the LinkIntervals constructor reads
          // them by the same index.
          prevLinkIds.add(Long.valueOf(prevLinkId));
        }
      }
      // A link left with no interval is not added, so its costs do not reach the new buffer.
      if (subIntervals.size() > 0)
      {
        long[] prevLinkIdArray = new long[prevLinkIds.size()];
        for (int i2 = 0; i2 < prevLinkIdArray.length; i2++) {
          prevLinkIdArray[i2] = ((Long)prevLinkIds.get(i2)).longValue();
        }
        LinkIntervals subLinkIntervals = new LinkIntervals(linkIntervals.getLink(), prevLinkIdArray, (DoubleInterval[])subIntervals.toArray(new DoubleInterval[0]));
        buffer.addLinkIntervals(subLinkIntervals, startNodeCost, forwardLinkCost, endNodeCost, backwardLinkCost);
      }
    }
    return buffer;
  }

  // Compares two values, treating differences within 1.0E-10 as equal.
  private static int compare(double value1, double value2)
  {
    // Works like a comparator returning 1, -1 or 0, e.g. compare(0.3, 0.3 + 1e-11) is 0.
    double difference = value1 - value2;
    if (difference > TOLERANCE) {
      return 1;
    }
    if (difference < -TOLERANCE) {
      return -1;
    }
    return 0;
  }

  /**
   * Gives the new buffer's LinkCost arrays of its own; null stays null.
   */
  private static double[] cloneArray(double[] array)
  {
    if (array == null) {
      return null;
    }
    double[] copy = new double[array.length];
    System.arraycopy(array, 0, copy, 0, array.length);
    return copy;
  }

  /**
   * Pairs one logical link with a list of intervals along it, each carrying a previous link ID.
   * The list is null when built from a null or empty array and is then created by the first
   * addIntervals call.
   */
  public static class LinkIntervals
  {
    LogicalLink link;
    ArrayList<NetworkBuffer.LinkInterval> intervals = null;

    public LinkIntervals(LogicalLink link, long[] prevLinkIds, DoubleInterval[] intervals)
    {
      this.link = link;
      // prevLinkIds is read at the same index as intervals, so it needs at least as many entries.
      if ((intervals != null) && (intervals.length > 0))
      {
        this.intervals = new ArrayList(intervals.length);
        for (int i = 0; i < intervals.length; i++) {
          this.intervals.add(new NetworkBuffer.LinkInterval(prevLinkIds[i], intervals[i]));
        }
      }
    }

    public LogicalLink getLink()
    {
      return this.link;
    }

    public NetworkBuffer.LinkInterval[] getLinkIntervalArray()
    {
      // Each call returns a new array, but it holds the same LinkInterval objects as the list.
      return this.intervals == null ? null : (NetworkBuffer.LinkInterval[])this.intervals.toArray(new NetworkBuffer.LinkInterval[0]);
    }

    public DoubleInterval[] getIntervals()
    {
      if (this.intervals == null) {
        return null;
      }
      DoubleInterval[] intervalArray = new DoubleInterval[this.intervals.size()];
      for (int i = 0; i < intervalArray.length; i++) {
        intervalArray[i] = ((NetworkBuffer.LinkInterval)this.intervals.get(i)).getInterval();
      }
      return intervalArray;
    }

    public void addIntervals(NetworkBuffer.LinkInterval[] linkIntervals)
    {
      if (linkIntervals == null) {
        return;
      }
      if (this.intervals == null) {
        this.intervals = new ArrayList();
      }
      for (int i = 0; i < linkIntervals.length; i++) {
        // Point intervals and intervals matching a stored one at both ends within TOLERANCE are
        // skipped; the constructor applies no such filter.
        if ((!hasInterval(linkIntervals[i].getInterval())) && (!linkIntervals[i].getInterval().isPoint())) {
          this.intervals.add(linkIntervals[i]);
        }
      }
    }

    /**
     * Compares start with start and end with end, so 0.2 to 0.5 does not match 0.5 to 0.2.
     */
    public boolean hasInterval(DoubleInterval interval)
    {
      Iterator iterator = this.intervals.iterator();
      while (iterator.hasNext())
      {
        NetworkBuffer.LinkInterval linkInterval = (NetworkBuffer.LinkInterval)iterator.next();
        DoubleInterval existing = linkInterval.getInterval();
        if ((NetworkBuffer.compare(existing.start, interval.start) == 0) && (NetworkBuffer.compare(existing.end, interval.end) == 0)) {
          return true;
        }
      }
      return false;
    }
  }

  /**
   * One interval on a link with its previous link ID; the setters change the object shared with
   * any array from getLinkIntervalArray that holds it.
   */
  public static class LinkInterval
  {
    private long prevLinkId;
    private DoubleInterval interval;

    protected LinkInterval(long prevLinkId, DoubleInterval interval)
    {
      this.prevLinkId = prevLinkId;
      this.interval = interval;
    }

    public void setPrevLinkId(long prevLinkId)
    {
      this.prevLinkId = prevLinkId;
    }

    public long getPrevLinkId()
    {
      return this.prevLinkId;
    }

    public void setInterval(DoubleInterval interval)
    {
      this.interval = interval;
    }

    public DoubleInterval getInterval()
    {
      return this.interval;
    }
  }

  /**
   * Holds the nodes and the per-link interval sets of a buffer, each keyed by ID.
   */
  public static class Elements
  {
    private Map<Long, LogicalNode> nodes = new HashMap();
    private Map<Long, NetworkBuffer.LinkIntervals> links = new HashMap();

    public void addLinkIntervals(NetworkBuffer.LinkIntervals linkIntervals)
    {
      long linkId = linkIntervals.getLink().getId();
      NetworkBuffer.LinkIntervals existing = this.links.get(linkId);
      // For a known link only the intervals are merged into the stored object, so the passed
      // LinkIntervals and its link reference are not kept; a new link ID stores the passed object
      // itself.
      if (existing != null) {
        existing.addIntervals(linkIntervals.getLinkIntervalArray());
      } else {
        this.links.put(linkId, linkIntervals);
      }
    }

    /**
     * A node with an existing ID replaces the stored one; NetworkBuffer.addNode checks hasNode
     * first to keep the earlier node.
     */
    public void addNode(LogicalNode node)
    {
      this.nodes.put(node.getId(), node);
    }

    public NetworkBuffer.LinkIntervals[] getLinkIntervals()
    {
      if (this.links == null) {
        return null;
      }
      // Returns a snapshot array in the HashMap's iteration order, which is unspecified.
      return (NetworkBuffer.LinkIntervals[])this.links.values().toArray(new NetworkBuffer.LinkIntervals[0]);
    }

    public NetworkBuffer.LinkIntervals getLinkIntervals(long linkId)
    {
      return this.links.get(linkId);
    }

    public LogicalNode[] getNodes()
    {
      if (this.nodes == null) {
        return null;
      }
      return (LogicalNode[])this.nodes.values().toArray(new LogicalNode[0]);
    }

    public LogicalNode getNode(long nodeId)
    {
      return this.nodes.get(nodeId);
    }

    public int getNumberOfNodes()
    {
      if (this.nodes != null) {
        return this.nodes.size();
      }
      return 0;
    }

    public int getNumberOfLinks()
    {
      if (this.links != null) {
        return this.links.size();
      }
      return 0;
    }

    public boolean hasLink(long linkId)
    {
      return this.links.containsKey(Long.valueOf(linkId));
    }

    public boolean hasNode(long nodeId)
    {
      return this.nodes.containsKey(Long.valueOf(nodeId));
    }

    public void removeLink(long linkId)
    {
      this.links.remove(Long.valueOf(linkId));
    }

    public void removeNode(long nodeId)
    {
      this.nodes.remove(Long.valueOf(nodeId));
    }
  }

  /**
   * A pair of values used in this file both for link percentages and for the costs at an
   * interval's two ends. Direction is read from their order with TOLERANCE, e.g. start 0.3 and end
   * 0.3 + 1e-11 form a point interval, neither forward nor backward.
   */
  public static class DoubleInterval
  {
    private double start;
    private double end;

    public DoubleInterval(double start, double end)
    {
      this.start = start;
      this.end = end;
    }

    public double getStart()
    {
      return this.start;
    }

    public double getEnd()
    {
      return this.end;
    }

    /**
     * Ignores direction: 0.8 to 0.2 gives 0.6.
     */
    public double length()
    {
      return Math.abs(this.end - this.start);
    }

    public boolean isForward()
    {
      return NetworkBuffer.compare(this.start, this.end) < 0;
    }

    public boolean isBackward()
    {
      return NetworkBuffer.compare(this.start, this.end) > 0;
    }

    public boolean isPoint()
    {
      return NetworkBuffer.compare(this.start, this.end) == 0;
    }
  }

  /**
   * Costs for one link: the entering cost at the start node paired with the forward link cost, and
   * the entering cost at the end node paired with the backward link cost. Link costs are
   * multiplied by the fraction of the link travelled, as getPointOnLinkCosts and the interval cost
   * methods do.
   */
  private static class LinkCost
  {
    double[] startNodeCost;
    double[] forwardLinkCost;
    double[] endNodeCost;
    double[] backwardLinkCost;

    void setStartNodeCost(double[] startNodeCost)
    {
      this.startNodeCost = startNodeCost;
    }

    double[] getStartNodeCost()
    {
      return this.startNodeCost;
    }

    void setForwardLinkCost(double[] forwardLinkCost)
    {
      this.forwardLinkCost = forwardLinkCost;
    }

    double[] getForwardLinkCost()
    {
      return this.forwardLinkCost;
    }

    void setEndNodeCost(double[] endNodeCost)
    {
      this.endNodeCost = endNodeCost;
    }

    double[] getEndNodeCost()
    {
      return this.endNodeCost;
    }

    void setBackwardLinkCost(double[] backwardLinkCost)
    {
      this.backwardLinkCost = backwardLinkCost;
    }

    double[] getBackwardLinkCost()
    {
      return this.backwardLinkCost;
    }
  }
}
