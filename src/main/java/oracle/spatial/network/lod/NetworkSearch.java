/*
 * Runs cost-ordered searches over a network split into partitions and link levels. A priority
 * queue of VisitedNode entries is seeded from start points, which may be nodes or points along
 * links. Entries are then drained through expand, which loads the entry's partition, walks its
 * links in the chosen direction and calls relax to insert a successor entry or replace one when
 * the new cost is lower. Cost arrays hold one slot per link cost calculator; slot 0 orders the
 * queue and is the only slot compared with limits. A current and a combined LODAnalysisInfo are
 * kept in step, the combined one folding in an optional initial analysis, and constraints test the
 * combined one. The same machinery also yields partial links cut at a limit, buffer intervals,
 * reachable features, sub paths rebuilt from visited-node chains, and connected components found
 * by breadth-first walks that cross partitions.
 */
package oracle.spatial.network.lod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Stack;

import oracle.spatial.network.lod.util.XMLUtility;
import oracle.spatial.util.Logger;

import org.w3c.dom.Element;

public class NetworkSearch {
  private static final Logger logger = Logger.getLogger(NetworkSearch.class.getName()); 
  
  /**
   * Starting size of the settled-node map in initSearch and findConnectedFeatures;
   * findConnectedNodes sizes its own map separately.
   */
  protected static final int initialCapacity = 1024;

  /**
   * One calculator per cost slot. Every cost array in this class is sized to lccs.length, and slot
   * 0 is the primary cost that orders the queue and is checked against limits.
   */
  protected LinkCostCalculator[] lccs;
  /**
   * Indexed in step with lccs: loops over i below lccs.length read nccs[i], so this array needs at
   * least as many entries as lccs.
   */
  protected NodeCostCalculator[] nccs;
  /**
   * Supplies partitions, nodes, heavy points and network IO. setNetworkAnalyst overwrites it with
   * the analyst's explorer.
   */
  protected NetworkExplorer ne;
  /**
   * Picks the link level for each new queue entry from the current analysis info. A level below 1
   * makes relax drop the step.
   */
  protected LinkLevelSelector lls;
  /**
   * When set, the combined analysis info adds this analysis's costs, depth, points and user
   * objects to those of the running search. When null, the current and combined infos are one
   * object.
   */
  protected LODAnalysisInfo initialAnalysisInfo;
  /**
   * Search-specific queue. getExpandedNode and relax cast it to IdentifiablePriorityQueue to look
   * up or replace entries by node id, so searches that reach those calls need that kind of queue.
   */
  protected PriorityQueue<VisitedNode> queue;
  /**
   * Source of default calculators and the default selector in init, used when the XML names none
   * of them.
   */
  protected NetworkAnalyst analyst;
  /**
   * Previous-link id given to entries that were not reached over a link. It has the same value
   * that getCurrentLink and prepareSubPath test for.
   */
  private static final long INVALID_LINK_ID = Long.MIN_VALUE;
  
  public NetworkSearch() {
  }

  /**
   * @param queue priority queue that is specific to a type of search, e.g. nearest neighbor
   *   search, regular shortest path search.  
   */
  public NetworkSearch(NetworkExplorer ne, 
                       LinkCostCalculator[] lccs, NodeCostCalculator[] nccs,
                       LinkLevelSelector lls, PriorityQueue<VisitedNode> queue){
    this.ne = ne;
    this.lccs = lccs;
    this.nccs = nccs;
    this.lls = lls;
    this.queue = queue;
  }
  
  /**
   * Configures calculators and the selector from XML child elements. Each group that the XML
   * leaves empty falls back to the analyst's value, so the analyst must be set first whenever a
   * group is absent.
   */
  public void init(Element xmlElement) {
    
    Element[] childElements = null;
    
    // Link cost calculators are matched by local name with the "*" namespace argument; node cost
    // calculators further down pass null instead.
    childElements = XMLUtility.getChildElements(xmlElement,
      "*", "linkCostCalculator");
    ArrayList costCalculatorList = new ArrayList();
    if (childElements != null) {
      LinkCostCalculator costCalc;
      for (int i = 0; i < childElements.length; i++) {
        Element childElement = childElements[i];
        costCalc = (LinkCostCalculator) 
          XMLUtility.parseJavaObject(childElement);
        // Elements whose parsed object is null are skipped. Each surviving calculator is
        // configured from its own element before it is added, so the list keeps the XML order.
        if (costCalc != null) {
          XMLUtility.initializeXMLConfigurable(costCalc,
            childElement);
          costCalculatorList.add(costCalc);
        }
      }
    }
    // The parsed list replaces lccs only when at least one calculator parsed; otherwise the
    // analyst's array is shared, not copied.
    if (costCalculatorList.size() > 0) {
      lccs = (LinkCostCalculator[]) costCalculatorList.toArray(
        new LinkCostCalculator[0]);
    } else {
      lccs = analyst.getLinkCostCalculators();
    }

    childElements = XMLUtility.getChildElements(xmlElement,
      null, "nodeCostCalculator");
    costCalculatorList = new ArrayList();
    if (childElements != null) {
      NodeCostCalculator costCalc;
      for (int i = 0; i < childElements.length; i++) {
        Element childElement = childElements[i];
        costCalc = (NodeCostCalculator) XMLUtility.parseJavaObject(childElement);
        if (costCalc != null) {
          XMLUtility.initializeXMLConfigurable(costCalc,
            childElement);
          costCalculatorList.add(costCalc);
        }
      }
    }
    // Same fallback rule as for link calculators: the analyst's node calculators are used only
    // when no node calculator element produced an object.
    if (costCalculatorList.size() > 0) {
      nccs = (NodeCostCalculator[]) costCalculatorList.toArray(
        new NodeCostCalculator[0]);
    } else {
      nccs = analyst.getNodeCostCalculators();
    }

    LinkLevelSelector llsSelector;
    Element levelSelectorElement = 
      XMLUtility.getFirstChildElement(xmlElement, null, "linkLevelSelector");
    // Only the first linkLevelSelector element is read. The analyst is handed to the selector
    // before its XML initialization, so that initialization can rely on it.
    if (levelSelectorElement != null) {
      llsSelector = 
        (LinkLevelSelector) XMLUtility.parseJavaObject(levelSelectorElement);
      llsSelector.setNetworkAnalyst(analyst);
      XMLUtility.initializeXMLConfigurable(llsSelector, 
          levelSelectorElement);
      lls = llsSelector;
    } else {
    	lls = analyst.getLinkLevelSelector();
    }
	}

  /**
   * Returns, and logs at debug level, the XSD for the parameters element that init reads: at most
   * one linkLevelSelector followed by any number of link and node cost calculator elements, each
   * typed as a javaObject.
   */
  public String getXMLSchema() {
    String xmlSchema =
      "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n" +
      "<xsd:schema xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"\n" +
      "            xmlns:ndm =\"http://xmlns.oracle.com/spatial/network\"\n" +
      "            elementFormDefault=\"qualified\">\n" +
      "  <xsd:element name=\"parameters\" type=\"parameters\"/>\n" +
      "  <xsd:complexType name=\"parameters\">\n" +
      "    <xsd:sequence>\n" +
      "      <xsd:element name=\"linkLevelSelector\" type=\"ndm:javaObject\"\n" +
      "                   nillable=\"false\" minOccurs=\"0\" maxOccurs=\"1\"/>\n" +
      "      <xsd:element name=\"linkCostCalculator\" type=\"ndm:javaObject\"\n" +
      "                   nillable=\"false\" minOccurs=\"0\"/>\n" +
      "      <xsd:element name=\"nodeCostCalculator\" type=\"ndm:javaObject\"\n" +
      "                   nillable=\"false\" minOccurs=\"0\"/>\n" +
      "    </xsd:sequence>\n" +
      "  </xsd:complexType>\n" +
      "</xsd:schema>";
    logger.debug(xmlSchema);
    return xmlSchema;
  }

  /**
   * Package-private setter that accepts only the identifiable kind of queue, which relax and
   * getExpandedNode need.
   */
  void setPriorityQueue(IdentifiablePriorityQueue queue){
    this.queue = queue;
  }

  public void setNetworkExplorer(NetworkExplorer ne){
    this.ne = ne;
  }

  /**
   * Copies the state of the entry being expanded into the current info: the entry itself, the link
   * it came by, its node, costs and depth, plus trailing user objects when the constraint asks for
   * them. When an initial analysis exists, it also writes the combined info with summed costs,
   * offset depth and merged user objects. Without one, both infos are the same object, so the
   * first block is enough.
   */
  protected void setAnalysisInfoForCurrNode(VisitedNode vn, LogicalNetLink currLink, 
                                               LogicalNetNode currNode, 
                                               LODAnalysisInfo currAnalysisInfo,
                                               LODAnalysisInfo combinedAnalysisInfo,
                                               LODNetworkConstraint nc){
    if(currAnalysisInfo != null){
      currAnalysisInfo.setExpandedNode(vn);
      currAnalysisInfo.setCurrentLink(currLink);
      currAnalysisInfo.setCurrentNode(currNode);
      currAnalysisInfo.setCurrentCosts(vn.getCosts());
      currAnalysisInfo.setCurrentDepth(vn.getDepth());
      // The constraint decides how many trailing user objects are tracked; without a constraint
      // none are collected.
      int numUserObjects = 0;
      if(nc != null){
        numUserObjects = nc.getNumberOfUserObjects();
      }
      if(numUserObjects > 0){
        Object[] userObjects = null;
        VisitedNode vnTmp = vn;
        if(numUserObjects == 1){
          if(vnTmp != null){
            userObjects = new Object[1];
            userObjects[0] = vnTmp.getUserObject();
          }
        }else{
          // Walks back along the prevNode chain for up to numUserObjects entries, inserting each
          // at the front so the array runs oldest first. For example, with 3 wanted and a chain A,
          // B, C ending at vn = C, the result is [A, B, C]. A shorter chain gives a shorter array.
          ArrayList objList = new ArrayList();
          for(int i = 0; i < numUserObjects && vnTmp != null; i++, vnTmp = vnTmp.getPrevNode()){
            objList.add(0, vnTmp.getUserObject());
          }
          userObjects = (Object[])objList.toArray(new Object[0]);
        }
        currAnalysisInfo.setCurrentUserObjects(userObjects);
      }
      if(initialAnalysisInfo != null){
        // A start entry has no link of its own, so the combined info keeps the initial analysis's
        // current link; the same fallback applies to the node below.
        if(currLink != null){
          combinedAnalysisInfo.setCurrentLink(currLink);
        }else{
          combinedAnalysisInfo.setCurrentLink(initialAnalysisInfo.getCurrentLink());
        }
        if(currNode != null){
          combinedAnalysisInfo.setCurrentNode(currNode);
        }else{
          combinedAnalysisInfo.setCurrentNode(initialAnalysisInfo.getCurrentNode());
        }
        // Costs are summed into a fresh array so that vn's own cost array stays untouched. For
        // example, vn costs [5, 2] plus initial costs [3, 1] give [8, 3].
        double[] tmpCosts = vn.getCosts();
        double[] costs = new double[tmpCosts.length];
        System.arraycopy(tmpCosts, 0, costs, 0, tmpCosts.length);
        if(initialAnalysisInfo.getCurrentCosts() != null){
          for(int m = 0; m < costs.length; m++){
            costs[m] = costs[m] + initialAnalysisInfo.getCurrentCosts()[m];
          }
        }
        combinedAnalysisInfo.setCurrentCosts(costs);
        // The combined depth counts this search's depth, one joining step and the initial depth.
        // For example, vn depth 2 and initial depth 4 give 7.
        combinedAnalysisInfo.setCurrentDepth(vn.getDepth()+1+
                                             initialAnalysisInfo.getCurrentDepth());
        if(numUserObjects > 0){
          Object[] nextUserObjects = currAnalysisInfo.getCurrentUserObjects();
          Object[] prevUserObjects = initialAnalysisInfo.getCurrentUserObjects();
          if(nextUserObjects != null && prevUserObjects != null){
            // The merged array holds at most numUserObjects slots: the leading slots from the
            // initial objects, then all current objects at the end. For example, with 3 wanted,
            // current [x, y] and initial [p, q, r], len is 3, one slot is copied from the start of
            // the initial array, and the result is [p, x, y].
            int commonLen = nextUserObjects.length + prevUserObjects.length;
            int len = commonLen < numUserObjects ? commonLen : numUserObjects;
            Object[] tmpObjects = new Object[len];
            if(len > nextUserObjects.length){
              System.arraycopy(prevUserObjects, 0, tmpObjects, 0,
                               len - nextUserObjects.length);
            }
            System.arraycopy(nextUserObjects, 0, 
                             tmpObjects,     len - nextUserObjects.length,
                             nextUserObjects.length);
            combinedAnalysisInfo.setCurrentUserObjects(tmpObjects);
          }else{
            combinedAnalysisInfo.setCurrentUserObjects(nextUserObjects);
          }
        }
      }
    }
  }
  
  /**
   * Records the candidate step before link and node costs and the constraint are evaluated, since
   * those read the next link and node from the infos. The combined info is written separately only
   * when it is a different object.
   */
  protected void setAnalysisInfoForNextNode(LogicalNetLink nextLink,
                                            LogicalNetNode nextNode,
                                            LODAnalysisInfo currAnalysisInfo,
                                            LODAnalysisInfo combinedAnalysisInfo){
    if(currAnalysisInfo != null){
      currAnalysisInfo.setNextNode(nextNode);
      currAnalysisInfo.setNextLink(nextLink);
      if(initialAnalysisInfo != null){
        combinedAnalysisInfo.setNextNode(nextNode);
        combinedAnalysisInfo.setNextLink(nextLink);
      }
    }
  }

  /**
   * Prepares the infos for a start point lying on a link. There is no current link, the current
   * node is the link end the search leaves from, the next link is the start link itself, and costs
   * and depth are zero. The combined info instead starts from the initial analysis's costs, depth
   * and user objects.
   */
  private void setStartPointAnalysisInfo(LogicalNetLink prevLink, 
                                         LogicalNetLink currLink,
                                         LogicalNetNode currNode,
                                         LogicalNetNode nextNode,
                                         LODAnalysisInfo currAnalysisInfo,
                                         LODAnalysisInfo combinedAnalysisInfo,
                                         LODNetworkConstraint nc){
    if(currAnalysisInfo != null){
      currAnalysisInfo.setCurrentLink(null);
      currAnalysisInfo.setCurrentNode(currNode);
      currAnalysisInfo.setNextNode(nextNode);
      currAnalysisInfo.setNextLink(currLink);
      // Zero costs, one slot per link cost calculator, because the search has not yet covered any
      // distance.
      currAnalysisInfo.setCurrentCosts(new double[lccs.length]);
      currAnalysisInfo.setCurrentDepth(0);
      if(nc != null && nc.getNumberOfUserObjects() > 0){
        currAnalysisInfo.setCurrentUserObjects(new Object[0]);
      }
      if(initialAnalysisInfo != null){
        if(prevLink != null){
          combinedAnalysisInfo.setCurrentLink(prevLink);
        }else{
          combinedAnalysisInfo.setCurrentLink(initialAnalysisInfo.getCurrentLink());
        }
        if(currNode != null){
          combinedAnalysisInfo.setCurrentNode(currNode);
        }else{
          combinedAnalysisInfo.setCurrentNode(initialAnalysisInfo.getCurrentNode());
        }
        combinedAnalysisInfo.setNextNode(nextNode);
        combinedAnalysisInfo.setNextLink(currLink);
        // Initial costs are copied into an array sized by lccs.length; when the initial analysis
        // has no costs, the combined costs stay zero.
        double[] costs = new double[lccs.length];
        double[] initialCosts = initialAnalysisInfo.getCurrentCosts();
        if(initialCosts != null){
          System.arraycopy(initialCosts, 0, costs, 0, initialCosts.length);
        }
        combinedAnalysisInfo.setCurrentCosts(costs);
        combinedAnalysisInfo.setCurrentDepth(initialAnalysisInfo.getCurrentDepth());
        if(nc != null && nc.getNumberOfUserObjects() > 0){
          // User objects from the initial analysis are copied into a new array, so later changes
          // to the combined info do not alter the initial one.
          Object[] userObjects = initialAnalysisInfo.getCurrentUserObjects();
          if(userObjects != null){
            Object[] prevCurrObjs = new Object[userObjects.length];
            System.arraycopy(userObjects, 0, prevCurrObjs, 0, prevCurrObjs.length);
            combinedAnalysisInfo.setCurrentUserObjects(prevCurrObjs);
          }
        }
      }
    }
  }


  /**
   * Must be set before a search starts, because the search methods decide at that point whether
   * the current and combined infos are separate objects.
   */
  public void setInitialAnalysisInfo(LODAnalysisInfo initialAnalysisInfo) {
    this.initialAnalysisInfo = initialAnalysisInfo;
  }


  /**
   * Formats points for log messages as "[a, b]". Any exception, such as a null array, yields null
   * instead.
   */
  protected static String pointArrayToString(PointOnNet[] pts){
    try{
      StringBuffer sbuf = new StringBuffer();
      sbuf.append('[');
      for(int i = 0; i < pts.length; i++){
        sbuf.append(pts[i]);
        if(i < pts.length-1){
          sbuf.append(", ");
        }
      }
      sbuf.append(']');
      return sbuf.toString();
    }catch(Exception exp){
      return null;
    }
  }

  /**
   * Sets up a search without running its loop. It resets the constraint and queue, loads heavy
   * points, builds the node-to-end-point map and seeds the queue. It returns all of this state in
   * a TmpSearchData for the caller's expansion loop.
   */
  public TmpSearchData initSearch(PointOnNet[] startPoints, PointOnNet[] endPoints,
    LODNetworkConstraint nc, int direction) throws LODNetworkException {

    if (nc != null) {
      nc.reset();
    }
    reset();
    
    // settled nodes
    LongHashMap<VisitedNode> fullyExpandedNodes = 
      new LongHashMap<VisitedNode>(initialCapacity);

    // Statistics keeps one expansion counter per link level, so its size comes from the stored
    // number of levels.
    int numLinkLevels = ne.getNetworkIO().readNumberOfLinkLevels();
    Statistics stat = new Statistics(numLinkLevels);

    // heavy start/end points
    HeavyPointOnNet[] heavyStartPoints = null;
    HeavyPointOnNet[] heavyEndPoints   = null;

    HashMap<Long, HashSet<HeavyPointOnNet[]>> nodeToEndPoints = null;
    
    LODAnalysisInfo currAnalysisInfo = null;    
    LODAnalysisInfo combinedAnalysisInfo = null;
    
    // The combined info is always created. A separate current info exists only when an initial
    // analysis is set; otherwise the two names refer to one object and every write shows in both.
    combinedAnalysisInfo = new LODAnalysisInfo(lccs, nccs, direction);
    if(initialAnalysisInfo != null){
      currAnalysisInfo = new LODAnalysisInfo(lccs, nccs, direction);
    }else{
      currAnalysisInfo = combinedAnalysisInfo;
    }
    // Categories requested by the constraint, calculators and selector are merged with those from
    // the subclass hook, so the heavy points carry every user data category that will be read
    // later.
    int[] catIDs =
      AnalysisUtility.mergeIntArray(AnalysisUtility.getUserDataCategories(nc,
                                                     null,
                                                     lccs,
                                                     nccs,
                                                     lls,
                                                     null),
                               getUserDataCategories());
    if (catIDs != null) {
      logger.debug("User data categories: ");
      for (int i = 0; i < catIDs.length; i++) {
        logger.debug(" " + catIDs[i]);
      }
    }
    // loading the heavy points with the user data categories may fail;
    // in that case they are loaded again without categories
    try {
      heavyStartPoints = ne.getHeavyPointsOnNet(startPoints, catIDs, null);
      heavyEndPoints =   ne.getHeavyPointsOnNet(endPoints, catIDs, null);
    } catch (Throwable th) {
      logger.warn(th.getMessage());
      // The fallback reload passes no categories, so these points lack the user data that the
      // first attempt asked for.
      heavyStartPoints = ne.getHeavyPointsOnNet(startPoints, null, null);
      heavyEndPoints = ne.getHeavyPointsOnNet(endPoints, null, null);
    }
    // Maps each node id to the end-point arrays touching it, so each settled node can be matched
    // against end points by a single lookup.
    nodeToEndPoints = buildNodeToEndPointsMap(new HeavyPointOnNet[][]{heavyEndPoints});
    
    // No cost limit applies to this kind of search, and the partial-link and buffer arguments
    // below are null, so neither is collected.
    double limit = Double.POSITIVE_INFINITY;
    initialize(heavyStartPoints, heavyEndPoints,
               catIDs, null,
               currAnalysisInfo, combinedAnalysisInfo,
               nc, limit, null, null, direction);

    TmpSearchData searchData = 
      new TmpSearchData(
        fullyExpandedNodes, catIDs, 
        heavyStartPoints, heavyEndPoints, nodeToEndPoints,
        currAnalysisInfo, combinedAnalysisInfo, stat);
    return searchData;
  }
  

  /**
   * Resets the selector with both point sets, records the points on the infos, then seeds the
   * queue. A start node gets a zero-cost entry at depth 0 with no previous link. A start point on
   * a link gets one entry toward the link's far end and, if the link is bidirected, a second
   * toward the other end. Inactive nodes and links are skipped. startPoints must be non-null;
   * endPoints may be null.
   */
  protected void initialize(HeavyPointOnNet[] startPoints, HeavyPointOnNet[] endPoints, 
                            int[] categoryIDs, int[] featureLayerIDs,
                            LODAnalysisInfo currAnalysisInfo,
                            LODAnalysisInfo combinedAnalysisInfo, LODNetworkConstraint nc,
                            double limit,                          
                            LongHashMap<ArrayList<PartialLinkElement>> partialLinks, 
                            NetworkBuffer networkBuffer, int direction)
        throws LODNetworkException{

    HeavyPointOnNet[][] endPointArrays = {startPoints, endPoints};
    this.lls.reset(endPointArrays);

    if(currAnalysisInfo != null){
      if(startPoints != null && startPoints.length > 0){
        currAnalysisInfo.setStartPoints(startPoints);
      }
      if(endPoints != null && endPoints.length > 0){
        currAnalysisInfo.setEndPoints(endPoints);
      }
      // The combined info prefers the initial analysis's points, so a chained search reports the
      // overall start and end rather than the current leg's.
      if(this.initialAnalysisInfo != null){
        if(this.initialAnalysisInfo.getStartPoints() != null){
          combinedAnalysisInfo.setStartPoints(
            initialAnalysisInfo.getStartPoints());
        }else{
          if(startPoints != null && startPoints.length > 0){
            combinedAnalysisInfo.setStartPoints(startPoints);
          }
        }
        if(this.initialAnalysisInfo.getEndPoints() != null){
          combinedAnalysisInfo.setEndPoints(
            initialAnalysisInfo.getEndPoints());
        }else{
          if(endPoints != null && endPoints.length > 0){
            combinedAnalysisInfo.setEndPoints(endPoints);
          }
        }
      }
    }
    
    for (int i=0; i < startPoints.length; i++) {
      HeavyPointOnNet startPoint = startPoints[i];
      // Every start point becomes a buffer centre, including inactive ones, since this call comes
      // before the activity checks.
      if (networkBuffer != null) {
        networkBuffer.addCentralPoint(startPoint);
      }
      if (startPoint.isNode()) {
        if (!startPoint.getNode().isActive()) {
          continue;
        }        
        long startNodeID = startPoint.getNodeId();
        // The selector chooses the level from the current info's state at this moment; the
        // partition id is then looked up for that level.
        int startNodeLinkLevel = lls.getLinkLevelToExpand(currAnalysisInfo);
        int nodePartitionId = 
          ne.getNodePartitionId(startNodeID, startNodeLinkLevel);
        double[] costs = new double[this.lccs.length];
        double[] nodeCosts = new double[this.lccs.length];
        // The invalid id marks the entry as a root with no incoming link, which getCurrentLink
        // later turns into a null link.
        long nullLinkId = INVALID_LINK_ID;
        VisitedNode startNode = createInitialElement(startNodeID, startPoint,
          endPoints, costs, nodeCosts, nullLinkId, null, 0, startNodeLinkLevel, 
          nodePartitionId);
        this.queue.insert(startNode);
      }else{
        LogicalLink startPointLink = startPoint.getLink();
        
        if(!startPointLink.isActive()){
          continue;
        }
        boolean isRelaxReversedLink = false;
        insertStartLinkEndToQueue(startPoint, endPoints, 
                                  categoryIDs, featureLayerIDs,
                                  currAnalysisInfo, 
                                  combinedAnalysisInfo, nc,
                                  limit, partialLinks,  networkBuffer,
                                  direction, isRelaxReversedLink);
        if(startPointLink.isBidirected()){
          isRelaxReversedLink = true;
          insertStartLinkEndToQueue(startPoint, endPoints, 
                                    categoryIDs, featureLayerIDs,
                                    currAnalysisInfo, combinedAnalysisInfo,
                                    nc,  limit, partialLinks, networkBuffer,
                                    direction, isRelaxReversedLink);
        }
      }
    }
  }


  /**
   * Creates the first queue entry for a start point lying on a link. The entry belongs to the link
   * node reached first, and its cost is the share of the link cost between the point and that
   * node. When that share exceeds the limit, a partial link is recorded instead. Buffer intervals
   * are added either way.
   */
  private void insertStartLinkEndToQueue(HeavyPointOnNet startPoint, 
                                         HeavyPointOnNet[] endPoints,
                                         int[] categoryIDs, int[] featureLayerIDs,
                                         LODAnalysisInfo currAnalysisInfo,
                                         LODAnalysisInfo combinedAnalysisInfo,
                                         LODNetworkConstraint nc,
                                         double limit, 
                                         LongHashMap<ArrayList<PartialLinkElement>> partialLinks, 
                                         NetworkBuffer networkBuffer, int direction,
                                         boolean isRelaxReversedLink)
    throws LODNetworkException {

    if (startPoint.isNode()) {
      return;
    }

    LogicalLink startPointLink = startPoint.getLink();
    // By default the search runs from the link's start node toward its end node, covering 1 -
    // percentage of the link. For example, percentage 0.3 and link cost 10 give a cost of 7 at the
    // end node.
    double ratioStartPointToLinkStart = startPoint.getPercentage();
    long linkFirstNodeID  = startPointLink.getStartNodeId();
    long linkSecondNodeID = startPointLink.getEndNodeId();
    long firstAdjacentNodeID = startPointLink.getEndNodeId();
    double pctLinkCostToSecondNode = 1.0-ratioStartPointToLinkStart;

    // direction 2: backward, direction 1: forward
    if ((direction == 2 && !isRelaxReversedLink) || 
        (direction == 1  &&  isRelaxReversedLink)) {
      linkFirstNodeID  = startPointLink.getEndNodeId();
      linkSecondNodeID = startPointLink.getStartNodeId();
      firstAdjacentNodeID = startPointLink.getStartNodeId();
      pctLinkCostToSecondNode = 1-ratioStartPointToLinkStart;
      pctLinkCostToSecondNode = 1-pctLinkCostToSecondNode;
    }

    // The partition comes from the node the entry will stand for. If that node is inactive, no
    // entry is created.
    int adjacentNodeLinkLevel = lls.getLinkLevelToExpand(currAnalysisInfo);
    int adjacentNodePartitionId = ne.getNodePartitionId(firstAdjacentNodeID, adjacentNodeLinkLevel);
    LogicalPartition partition = 
      ne.getPartition(adjacentNodePartitionId, adjacentNodeLinkLevel, 
      categoryIDs, null);
    LogicalNetNode adjNode = partition.getNode(firstAdjacentNodeID);
    if (!adjNode.isActive()) {
      return;
    }

    LogicalNetNode startNode = partition.getNode(linkFirstNodeID);
    LogicalNetNode endNode   = partition.getNode(linkSecondNodeID);
    LogicalNetLink prevLink = null;
    LogicalNetLink currLink = partition.getLink(startPointLink.getId());
    // Cost calculators need the full link, so a partially loaded link is reloaded before the info
    // points at it.
    if(currLink != null && currLink.isPartiallyLoaded()){
      currLink = AnalysisUtility.getFullyLoadedLink(currLink, categoryIDs, featureLayerIDs, ne);
    }

    // The info must describe the step onto the start link before getLinkCost is called below.
    setStartPointAnalysisInfo(prevLink,
                              currLink,
                              startNode,
                              endNode,
                              currAnalysisInfo,
                              combinedAnalysisInfo,
                              nc);

    double[] ptCosts = new double[this.lccs.length];
    double[] currNodeCosts = new double[this.lccs.length];
    double[] linkCosts = new double[this.lccs.length];
    for (int k = 0; k < ptCosts.length; k++) {
      linkCosts[k] = this.lccs[k].getLinkCost(currAnalysisInfo);
      ptCosts[k] = linkCosts[k] * pctLinkCostToSecondNode;
    }

    // An entry is queued only when the share is within the limit and the constraint, tested on the
    // combined info, accepts the step. It gets depth 1, zero node cost and the start link as its
    // previous link.
    if(ptCosts[0] <= limit){
      if(nc == null || (nc != null && nc.isSatisfied(combinedAnalysisInfo))){
        VisitedNode startNodePresonNet =
          createInitialElement(firstAdjacentNodeID, startPoint,
            endPoints, ptCosts, currNodeCosts, startPointLink.getId(),
            null, 1, adjacentNodeLinkLevel, adjacentNodePartitionId);
        this.queue.insert(startNodePresonNet);
      }
    }else{
      // Beyond the limit, the costs at the link's first node are taken as ptCosts - linkCosts, so
      // the cut-off is measured from that node. For example, link cost 10 and share 7 give -3 at
      // the first node, and a limit of 5 then cuts at (5 + 3) / (7 + 3) = 0.8 of the link.
      if(partialLinks != null){
        double[] nextNodeCosts = new double[this.lccs.length];
        for(int i = 0; i < ptCosts.length; i++){
          nextNodeCosts[i] = ptCosts[i]-linkCosts[i];
        }      
        addPartialLink(
          partialLinks, startPointLink,
          linkFirstNodeID, linkSecondNodeID,
          1-pctLinkCostToSecondNode, nextNodeCosts, limit, ptCosts);
      }
    }
    // The buffer interval runs from the point toward the second node: the whole way when within
    // the limit, else up to the fraction (limit - first-node cost) / link cost. With the numbers
    // above, that is (5 + 3) / 10 = 0.8.
    if(networkBuffer != null){
      double[] nextNodeCosts = new double[this.lccs.length];
      for(int i = 0; i < ptCosts.length; i++){
        nextNodeCosts[i] = ptCosts[i]-linkCosts[i];
      }      
      double nextNodePct = 1;
      if(ptCosts[0] > limit){
        nextNodePct = (limit-nextNodeCosts[0])/linkCosts[0];
      }
      addBufferLink(networkBuffer, startPointLink, Long.MIN_VALUE, 
                    linkFirstNodeID, 1-pctLinkCostToSecondNode, 
                    nextNodePct, linkCosts, nextNodeCosts);
    }
  }

  /**
   * Appends a record for a link that the limit cuts, keyed by the node the traversal starts from.
   * A node can collect several such links, and its list is created on first use.
   */
  private void addPartialLink(LongHashMap<ArrayList<PartialLinkElement>> partialLinks,
                              LogicalLink fatherLink,
                              long startNodeID,
                              long endNodeID,
                              double startPointPct,
                              double[] startNodeCosts,
                              double costLimit,
                              double[] endNodeCosts){
    ArrayList<PartialLinkElement> linkVector = 
      partialLinks.get(startNodeID);
    if(linkVector == null){
      linkVector = new ArrayList<PartialLinkElement>(2);
      partialLinks.put(startNodeID ,linkVector);
    }
    // Linear interpolation on the primary cost. For example, start cost 8, end cost 12 and limit
    // 10 give (10 - 8) / (12 - 8) = 0.5 of the way from the start node.
    double cutoffNodePct = 
      ((costLimit-startNodeCosts[0]))/
      ((double)(endNodeCosts[0]-startNodeCosts[0]));
    // The primary cut-off cost equals the limit; the other slots are interpolated with the same
    // fraction. For example, secondary costs 4 and 6 at fraction 0.5 give 5.
    double[] cutoffNodeCosts = new double[this.lccs.length];
    cutoffNodeCosts[0] = costLimit;        
    for(int i = 1; i < this.lccs.length; i++){
      cutoffNodeCosts[i] = startNodeCosts[i]+
        (endNodeCosts[i]-startNodeCosts[i])*cutoffNodePct;
    }        
    // The constructor takes the cut-off costs before the far-node costs; endNodeCosts fills the
    // nextNodeCosts field.
    PartialLinkElement partialLink = 
      new PartialLinkElement(fatherLink.getId(),
                             fatherLink.getStartNodeId(), fatherLink.getEndNodeId(),
                             startNodeID,endNodeID,
                             startPointPct, cutoffNodePct, 
                             cutoffNodeCosts,
                             endNodeCosts);
    linkVector.add(partialLink);
  }
    
  /**
   * Adds to the buffer the stretch of a link that lies within the limit. Percentages arrive
   * measured from the node the traversal leaves. When that node is the link's end node, they are
   * flipped to count from the link's start and the interval is marked reversed. For example, 0 to
   * 0.4 from the end node becomes 1.0 to 0.6.
   */
  private void addBufferLink(NetworkBuffer networkBuffer, 
                             LogicalLink fatherLink,
                             long prevElementLinkID,
                             long nonFatherNodeID,
                             double startPointPct,
                             double endPointPct,
                             double[] linkCosts,
                             double[] nodeCosts){
    // An empty interval adds nothing; an end beyond the link is clamped to its far node.
    if(startPointPct == endPointPct){
      return;
    }

    if(endPointPct > 1.0){
      endPointPct = 1.0;
    }
    boolean reverse = false;
    double linkPct0 = startPointPct;
    double linkPct1 = endPointPct;
    if(nonFatherNodeID == fatherLink.getEndNodeId()){
      reverse = true;
      linkPct0 = 1.0-linkPct0;
      linkPct1 = 1.0-linkPct1;
    }
    NetworkBuffer.DoubleInterval[] percentages =
      new NetworkBuffer.DoubleInterval[]{
         new NetworkBuffer.DoubleInterval(linkPct0, linkPct1)};
    // The previous link id is the only entry in the ordered list; start-point links pass
    // Long.MIN_VALUE here.
    long[] orderedLinkIDs = new long[]{prevElementLinkID};
    NetworkBuffer.LinkIntervals networkLinkPctArray = 
      new NetworkBuffer.LinkIntervals(fatherLink, orderedLinkIDs, percentages);
    networkBuffer.addLinkIntervals(networkLinkPctArray, reverse, nodeCosts, linkCosts);
  }

   /**
    * Tests whether moving from a settled node onto an end point's link satisfies the constraint.
    * It fills both infos with the current state, the link that led to the node, and the next step,
    * the end point's link and its other node. With no constraint the answer is true.
    */
   protected boolean isConstraintSatisfied(HeavyPointOnNet endPointOnNet,
                                          VisitedNode expElemenTmp,
                                          LogicalPartition currPartition, 
                                          LODAnalysisInfo currAnalysisInfo,
                                          LODAnalysisInfo combinedAnalysisInfo,
                                          LODNetworkConstraint nc,
                                          int[] categoryIDs, int[] featureLayerIDs)
    throws LODNetworkException {
    
    if (nc == null) {
      return true;
    }
    
    LogicalNetLink currLink = getCurrentLink(expElemenTmp, currPartition);
    
    if (currLink != null && currLink.isPartiallyLoaded()) {
      currLink = AnalysisUtility.getFullyLoadedLink(currLink, categoryIDs,
        featureLayerIDs, ne);
    }
    
    // The end point's link is looked up in the settled node's partition, and the code then reads
    // its nodes, so that partition must hold the link.
    LogicalNetLink nextLink = currPartition.getLink(endPointOnNet.getLinkId());
    if (nextLink != null && nextLink.isPartiallyLoaded()) {
      nextLink = AnalysisUtility.getFullyLoadedLink(nextLink, categoryIDs,
        featureLayerIDs, ne);
    }
    
    LogicalNetNode currNode = null;
    LogicalNetNode nextNode = null;
    
    long currNodeID = expElemenTmp.getId();
    
    LogicalNetNode startNode = nextLink.getStartNode();
    LogicalNetNode endNode = nextLink.getEndNode();
    
    // Only the link's end node goes through the dummy-external and partial-load resolution; the
    // start node is used as stored.
    endNode = checkPartiallyLoadedNode(startNode,
                                 endNode,
                                 nextLink,
                                 expElemenTmp,
                                 categoryIDs,
                                 featureLayerIDs);    
    
    // Orientation follows the settled node: if the link starts there, the next node is its end;
    // otherwise the current node is the end and the next node is the start.
    if (nextLink.getStartNodeId() == currNodeID) {
      currNode = startNode;
      nextNode = endNode;
    } else {
      currNode = endNode;
      nextNode = startNode;
    }        
    
    setAnalysisInfoForCurrNode(expElemenTmp,
                               currLink,
                               currNode,
                               currAnalysisInfo,
                               combinedAnalysisInfo,
                               nc);
    setAnalysisInfoForNextNode(nextLink,
                               nextNode,
                               currAnalysisInfo,
                               combinedAnalysisInfo);
    
    return nc.isSatisfied(combinedAnalysisInfo);
  }


  /**
   * Hook for subclasses to request extra user data categories; null adds none to the merge.
   */
  protected int[] getUserDataCategories() {
    return null;
  }


  /**
   * Loads the partition holding an entry at the entry's own link level. Levels below 1 give null,
   * and expand then returns without exploring. A partition id of -1 means the node could not be
   * placed, which raises NodeNotFoundException.
   */
  protected LogicalPartition getElementPartition(VisitedNode element, int[] categoryIDs, int[] featureLayerIDs)
      throws LODNetworkException {
    int elementLinkLevel = element.getLinkLevel();
    if (elementLinkLevel < 1) {
      return null;
    }
    long elementNodeID = element.getId();
    int elementPartitionID = element.getPartitionId();
    if (elementPartitionID == -1) { 
      throw new NodeNotFoundException("Node " + elementNodeID + " is not found.");
    }
    LogicalPartition partition = 
      ne.getPartition(elementPartitionID, elementLinkLevel, categoryIDs, featureLayerIDs);
    return partition;
  }
  

  /**
   * Returns a node that can be used in place of the given adjacent node. A dummy external node is
   * swapped for the node it stands for, found from its partition, the near node, the link and the
   * entry's level. A partially loaded node is reloaded at that level. Any other node is returned
   * unchanged.
   */
  private LogicalNetNode checkPartiallyLoadedNode(LogicalNetNode startNode,
                                            LogicalNetNode adjacentNode,
                                            LogicalNetLink currLink,
                                            VisitedNode element,
                                            int[] categoryIDs, 
                                            int[] featureLayerIDs)
	throws LODNetworkException {
    LogicalNetNode adjNode = adjacentNode;
    if(adjacentNode.isDummyExternalNode()){
      adjNode = ne.getNetNodeForDummyExternalNode(adjacentNode.getPartitionId(), startNode.getId(),
                                            currLink.getId(), element.getLinkLevel(), 
                                            categoryIDs, featureLayerIDs);
    }else{
      if(adjacentNode.isPartiallyLoaded()){
        adjNode = ne.getNetNode(adjacentNode.getId(), element.getLinkLevel(),
                                categoryIDs, featureLayerIDs);
      }
    }
    return adjNode;
  }  


  /**
   * Looks up the queued entry for a node id; null means the node is not queued.
   */
  protected VisitedNode getExpandedNode(long id){
    VisitedNode node = (VisitedNode) ((IdentifiablePriorityQueue) this.queue).getElement(id);
		return node;    
  }

  
  protected VisitedNode getNextNodeToExpand(){
    return queue.deleteMin();
  }


  /**
   * Each expansion is logged only when the logger level equals 0.
   */
  protected void logExpandedNode(Object currNode, int linkLevel){
    if(logger.getLevel() == 0){
      logger.finest(currNode + " " + linkLevel);
    }
  }


  protected int[] getFeatureLayerIds(FeatureBundle featureBundle){
    if(featureBundle != null){
      return featureBundle.featureLayers;
    }else{
      return null;
    }
  }


  /**
   * Direction 1 follows outgoing links, 2 incoming links, and any other value all incident links.
   */
  protected LogicalNetLink[] getNextLinks(LogicalNetNode currLogicalNetNode,
                                          int direction){
    LogicalNetLink[] adjacentLinks = null;
    switch (direction) {
      case 1: // forward
        adjacentLinks = currLogicalNetNode.getOutLinks(false);
        break;
      case 2: // backward
        adjacentLinks = currLogicalNetNode.getInLinks(false);
        break;
      default:
        adjacentLinks =  currLogicalNetNode.getIncidentLinks(false);
    }
    return adjacentLinks;
  }

  /**
   * Returns the far node of currLink as seen from the entry, or null when a one-way link cannot be
   * crossed in the search direction. The far node is then resolved through
   * checkPartiallyLoadedNode, so callers receive a loaded node.
   */
  protected LogicalNetNode getNextNode(LogicalNetNode currLogicalNetNode,
                                       LogicalNetLink currLink,
                                       VisitedNode currElement,
                                       int direction,
                                       int[] categoryIDs,
                                       int[] featureLayerIDs) 
    throws LODNetworkException{
    LogicalNetNode nextNode = null;
    LogicalNetNode startNode = currLink.getStartNode();
    LogicalNetNode endNode = currLink.getEndNode();
    // The near end is chosen by comparing the entry's id with the link's start node. A link whose
    // two ends are the same node always yields its end node.
    if (startNode.getId() == currElement.getId()) {
      // backward search cannot leave through the start of a one-way link
      if (!currLink.isBidirected() && (direction == 2)) {
        return null;
      } else {
        nextNode = endNode;
      }
      
    }else {
      // forward search cannot leave through the end of a one-way link
      if (!currLink.isBidirected() && (direction == 1)) {
        return null;
      } else {
        nextNode = startNode;
      }
    }        
    
    nextNode = checkPartiallyLoadedNode(currLogicalNetNode, 
                                        nextNode,
                                        currLink, 
                                        currElement,
                                        categoryIDs,
                                        featureLayerIDs);
    
    return nextNode;
  }


  /**
   * Fills the current-node part of the infos for an entry about to be expanded. Nothing is done
   * when the search keeps no analysis info.
   */
  protected void setCurrLinkNodeAnalysisInfo(LODAnalysisInfo currAnalysisInfo,
                                             LODAnalysisInfo combinedAnalysisInfo,
                                             LogicalNetNode currLogicalNetNode, 
                                             VisitedNode currElement,
                                             LogicalPartition currPartition,
                                             LODNetworkConstraint nc){

    if(currAnalysisInfo != null){
      LogicalNetLink currLink = getCurrentLink(currElement, currPartition);
      setAnalysisInfoForCurrNode(currElement,
                                 currLink,
                                 currLogicalNetNode,
                                 currAnalysisInfo,
                                 combinedAnalysisInfo, nc);
    }
  }

  /**
   * Settles one entry. When its primary cost is below the limit, it counts the expansion, fills
   * the infos, gathers features on the node and relaxes every active link toward an active
   * neighbour. It returns the node as loaded from its partition, or null when the entry's level
   * has no partition. The return value does not show whether any successor was queued.
   */
  protected LogicalNetNode expand(VisitedNode currElement,
                                  HeavyPointOnNet[] startPoints,
                                  HeavyPointOnNet[] endPoints,
                                  LongHashMap<VisitedNode> fullyExpandedNodes,
                                  int[] categoryIDs, 
                                  LODAnalysisInfo currAnalysisInfo,
                                  LODAnalysisInfo combinedAnalysisInfo,
                                  double costLimit,
                                  LongHashMap<ArrayList<PartialLinkElement>> partialLinks,
                                  NetworkBuffer networkBuffer,
                                  LODNetworkConstraint nc,
                                  int direction,
                                  Statistics stat,
                                  FeatureBundle featureBundle,
                                  double[] resultBufferCosts,
                                  boolean havePath,
                                  boolean computePathFeatureOnlyOnce)
    throws LODNetworkException{
    long currNodeID = currElement.getId();
    int[] featureLayerIDs = getFeatureLayerIds(featureBundle);
    LogicalPartition currPartition = getElementPartition(currElement, categoryIDs, featureLayerIDs);
    if (currPartition == null) {
      return null;
    }
    LogicalNetNode currLogicalNetNode = currPartition.getNode(currNodeID);
    double[] tmpCosts = currElement.getCosts();
    // The comparison is strict, so an entry costing exactly the limit is recorded as settled but
    // not expanded.
    if (tmpCosts[0] < costLimit) {
      stat.incNumExpansions(currElement.getLinkLevel());
      setCurrLinkNodeAnalysisInfo(currAnalysisInfo, combinedAnalysisInfo, currLogicalNetNode,
                                  currElement, currPartition, nc);
      // Feature data belongs to the partition, so it is refreshed for each expansion. The cached
      // path to the node is cleared so that addFeaturesOnLink builds it for this node.
      if (featureBundle != null) {
        featureBundle.featureData = currPartition.getFeatureData();
        featureBundle.pathFeatureToNode = null;
        addFeaturesOnNode(
          currLogicalNetNode, startPoints, endPoints,
          currElement, featureBundle, direction, resultBufferCosts);
      }
      LogicalNetLink[] nextLinks = getNextLinks(currLogicalNetNode, direction);
      if (nextLinks != null) {
        for (int m = 0; m < nextLinks.length; m++) {
          LogicalNetLink nextLink = nextLinks[m];
          
          if (nextLink == null) {
            continue;
          }
          
          // Links are fully loaded before their activity and costs are read.
          if(nextLink.isPartiallyLoaded()){
            nextLink = AnalysisUtility.getFullyLoadedLink(nextLink, categoryIDs, featureLayerIDs, ne);
          }
          
          if(nextLink.isActive()){
            LogicalNetNode nextNode = 
              getNextNode(currLogicalNetNode, nextLink, currElement, 
                          direction, categoryIDs, featureLayerIDs);
            
            if(nextNode == null){
              logger.info("Node next to link " + nextLink.getId() + " does not exist on link level " + 
                          currElement.getLinkLevel() + ", or navigation direction is incorrect.");
              continue;
            }
            // Only steps toward active nodes are relaxed, so inactive nodes never get entries.
            if (nextNode.isActive()) {
              relax(currElement, nextLink, currLogicalNetNode, nextNode,
                    startPoints, endPoints,
                    fullyExpandedNodes, categoryIDs, currAnalysisInfo,
                    combinedAnalysisInfo, costLimit, partialLinks, networkBuffer,
                    nc, direction, featureBundle, resultBufferCosts, havePath,
                    computePathFeatureOnlyOnce);
            }
          }
        }
      }
      // discard partially expanded nodes
      if(computePathFeatureOnlyOnce && (nc == null || !nc.isCurrentNodePartiallyExpanded(combinedAnalysisInfo))){
  		  fullyExpandedNodes.put(currNodeID, currElement);
      }
    } else {
      // Entries at or above the limit go straight to the settled map without exploring any link.
      fullyExpandedNodes.put(currNodeID, currElement);
    }
    return currLogicalNetNode;
  }


  /**
   * Tries to reach toNode from the entry over currLink. It sets the step on the infos, checks the
   * constraint, computes the new primary cost and records features on the link. It also records
   * partial links or buffer intervals when asked, then inserts or replaces a queue entry. It
   * returns the new entry, or null when the step is dropped for any reason.
   */
  protected VisitedNode relax(VisitedNode currElement, LogicalNetLink currLink,
                              LogicalNetNode fromNode, LogicalNetNode toNode,
                              HeavyPointOnNet[] startPoints,
                              HeavyPointOnNet[] endPoints, 
                              LongHashMap<VisitedNode> fullyExpandedNodes,
                              int[] categoryIDs,
                              LODAnalysisInfo currAnalysisInfo,
                              LODAnalysisInfo combinedAnalysisInfo,
                              double costLimit,
                              LongHashMap<ArrayList<PartialLinkElement>> partialLinks,
                              NetworkBuffer networkBuffer,
                              LODNetworkConstraint nc, int direction,
                              FeatureBundle featureBundle,
                              double[] resultBufferCosts,
                              boolean havePath,
                              boolean computePathFeatureOnlyOnce) throws LODNetworkException {
    // The next link and node must be on the infos before the constraint and calculators run,
    // because both read the step from them.
    setAnalysisInfoForNextNode(currLink, toNode,
                               currAnalysisInfo,
                               combinedAnalysisInfo);

    // do this before continuing to check for expanded/settled neighbors
    if (nc == null || (nc != null && nc.isSatisfied(combinedAnalysisInfo))) {
      
      // Only slot 0 is computed here. The other slots are filled later, and only for steps that go
      // on to be recorded or queued.
      double[] linkCosts = new double[this.lccs.length];
      double[] nodeCosts = new double[this.lccs.length];
      linkCosts[0] = lccs[0].getLinkCost(currAnalysisInfo);
      nodeCosts[0] = nccs[0].getNodeCost(currAnalysisInfo);
      // The new primary cost is the entry's cost plus the node cost plus the link cost. For
      // example, 8 + 1 + 3 gives 12.
      double nextCost = 
        computeNextElementCost(currElement, nodeCosts[0], linkCosts[0]);

      if (featureBundle != null) {
        addFeaturesOnLink(fromNode, currLink, currAnalysisInfo,
                          startPoints, endPoints, currElement,
                          costLimit, featureBundle, 
                          direction, resultBufferCosts);
      }

      if (!toNode.isActive()) {
        return null;
      }
      
      long nextNodeID = toNode.getId();
      // A step into a settled node is dropped when it returns to the node just left, stays within
      // the limit, or a path already exists. While a buffer is being built the step continues, so
      // that every link interval is recorded.
      if (fullyExpandedNodes.containsKey(nextNodeID)) {
        VisitedNode prevNode = currElement.getPrevNode();
        if (((prevNode != null && prevNode.getId() == nextNodeID) ||
             nextCost <= costLimit || havePath) && networkBuffer == null) {
          return null;
        }
      }
      VisitedNode nextElement = null;
      
      boolean notQueued = false;
      double nextHeapKey = Double.POSITIVE_INFINITY;
    
      // The heap key is the queued entry's primary cost, or infinity when the node is not queued,
      // so any finite cost beats an absent entry.
      nextElement = (VisitedNode) ((IdentifiablePriorityQueue) queue).getElement(nextNodeID); 
      notQueued = nextElement == null ? true : false;
      if (notQueued) {
        nextHeapKey = Double.POSITIVE_INFINITY;
      } else {
        nextHeapKey = nextElement.getCosts()[0];
      }

      // Partial links are recorded only for steps that cross the limit; buffer intervals are
      // recorded for every step that gets here. Both need the full cost vector, so the secondary
      // slots are computed in this block.
      if ((nextCost > costLimit && partialLinks != null) || networkBuffer != null) {
        double[] nextCosts = new double[this.lccs.length];
        nextCosts[0] = nextCost;
        for (int i = 1; i < this.lccs.length; i++) {
          linkCosts[i] = lccs[i].getLinkCost(currAnalysisInfo);
          nextCosts[i] = currElement.getCosts()[i] + linkCosts[i] +
             nccs[i].getNodeCost(currAnalysisInfo);
        }
        if(partialLinks != null){
          addPartialLink(partialLinks, currLink,
                         fromNode.getId(), toNode.getId(),
                         0, currElement.getCosts(), costLimit, nextCosts);
        }
        if(networkBuffer != null){
          // The buffer covers the whole link when the step stays within the limit; otherwise it
          // covers only the fraction endPct.
          double[] currCosts = currElement.getCosts();
          // endPct is the share of the link that fits under the limit. For example, a cost of 8, a
          // next cost of 12 and a limit of 10 give (10 - 8) / (12 - 8) = 0.5.
          double currCost = currCosts[0];
          double endPct = 1.0;
          if(nextCost > costLimit){
            endPct = (costLimit-currCost)/(nextCost-currCosts[0]);
          }
          addBufferLink(networkBuffer, currLink, 
                        currElement.getPrevLink(), // linkID of currElement - i.e. prevLink of vn
                        fromNode.getId(), 
                        0, endPct, linkCosts, currCosts);
        }
      }
      // A step that crosses the limit can leave records above but never becomes a queue entry.
      if (nextCost > costLimit) {
        return null;
      }
      // In single-visit mode, a node settled earlier is never queued again.
      if (computePathFeatureOnlyOnce && fullyExpandedNodes.containsKey(nextNodeID)) {
        return null;
      }
      
      // need to compare cost to see if this is really a better path
      if (computePathFeatureOnlyOnce && !notQueued && !(nextCost < nextHeapKey)) {
        // The new entry must be strictly cheaper; at equal cost the queued entry is kept.
        return null;
      }
      // The selector reads the infos, which now describe this step. A level below 1 means the node
      // is not expanded further.
      int nextLinkLevel = lls.getLinkLevelToExpand(currAnalysisInfo);
      
      if (nextLinkLevel < 1) {
        return null;
      }
      // The node's own partition id is reused while the level stays the same; a level change needs
      // the partition at the new level.
      int nextPartitionId = toNode.getPartitionId();
      if (currElement.getLinkLevel()  != nextLinkLevel) {
        nextPartitionId = 
          ne.getNodePartitionId(nextNodeID, nextLinkLevel);
      }
      
      Object nextUserObject = null;
      if(currAnalysisInfo != null){
        nextUserObject = currAnalysisInfo.getNextUserObject();
      }
      
      nextElement = createNextElement(currElement, currAnalysisInfo,
        nextUserObject, nextCost,
        nodeCosts[0], nextLinkLevel, nextPartitionId, endPoints, direction);
      // In single-visit mode an existing entry is replaced in place. Otherwise a new entry is
      // inserted, so the same node may sit in the queue more than once.
      if (!notQueued && computePathFeatureOnlyOnce) {
        ((IdentifiablePriorityQueue)queue).replaceElement(nextNodeID, nextElement);
      } else {
        queue.insert(nextElement);
      }
      return nextElement;
    }
    return null;
  }
  
  /**
   * Returns the link by which an entry was reached, looked up in the given partition. It is null
   * for root entries marked with Long.MIN_VALUE and when the partition lacks the link.
   */
  protected LogicalNetLink getCurrentLink(VisitedNode currNode, 
                                          LogicalBasicNetwork currPartition){
    LogicalNetLink currLink = null;
    long currLinkId = currNode.getPrevLink();
    if (currLinkId != Long.MIN_VALUE) {
      currLink = currPartition.getLink(currLinkId);
    }
    return currLink;
  }


  /**
   * Extending this search class may return an instance of a subclass of
   * VisitedNode, thus this method was made protected so that the subclass of
   * VisitedNode can avoid recreating DefaultVisitedNode.
   */
  protected VisitedNode createInitialElement(long nodeID,
                                             HeavyPointOnNet startPoint,
                                             HeavyPointOnNet[] endPoints,
                                             double[] costs, double[] nodeCosts,
                                             long prevLinkID, VisitedNode prevNode, 
                                             int depth, int linkLevel, int partitionId){
    AnalysisUtility.DefaultVisitedNode defaultVN = 
      new AnalysisUtility.DefaultVisitedNode(nodeID, costs, nodeCosts, prevLinkID, prevNode, 
      depth, linkLevel, partitionId, null);
    return defaultVN;
  }


  /**
   * Builds the successor entry. Slot 0 takes the cost computed in relax, and each other slot adds
   * node and link costs from the calculators to the entry's previous cost. The node and link ids
   * come from currAnalysisInfo's next node and next link, so that info must be non-null and must
   * already describe the step.
   */
  protected VisitedNode createNextElement(VisitedNode currElement,
                                          LODAnalysisInfo currAnalysisInfo,
                                          Object nextUserObject,
                                          double nextCost,
                                          double currNodeCost,         
                                          int nextLinkLevel,
                                          int nextPartitionId,
                                          HeavyPointOnNet[] endPoints,
                                          int direction){
    double[] costVector = new double[this.lccs.length];
    double[] nodeCosts = new double[this.lccs.length];
    costVector[0] = nextCost;
    nodeCosts[0] = currNodeCost;
    for(int i = 1; i < this.lccs.length; i++){
      nodeCosts[i] = nccs[i].getNodeCost(currAnalysisInfo);
      costVector[i] = currElement.getCosts()[i] + nodeCosts[i] +
                             lccs[i].getLinkCost(currAnalysisInfo);
    }

    LogicalLink nexLink = currAnalysisInfo.getNextLink();    
    LogicalNode nexNode = currAnalysisInfo.getNextNode();

    VisitedNode nextElement = 
      new AnalysisUtility.DefaultVisitedNode(nexNode.getId(), costVector, 
                                   nodeCosts, 
                                   nexLink.getId(),
                                   currElement, currElement.getDepth()+1,
                                   nextLinkLevel, nextPartitionId, nextUserObject);
    return nextElement;
  }

  /**
   * Slot-0 cost rule that subclasses can override: entry cost plus node cost plus link cost.
   */
  protected double computeNextElementCost(VisitedNode currElement, 
                                          double currNodeCost, double nextLinkCost){
    return currElement.getCosts()[0] + currNodeCost + nextLinkCost;
  }

  public LinkLevelSelector getLinkLevelSelector() {
    return this.lls;
  }

  public void setLinkLevelSelector(LinkLevelSelector lls){
    this.lls = lls;
  }
  
  public LinkCostCalculator[] getLinkCostCalculators() {
    return lccs;
  }

  public void setLinkCostCalculators(LinkCostCalculator[] lccs) {
    this.lccs = lccs;
  }

  public NodeCostCalculator[] getNodeCostCalculators() {
    return this.nccs;
  }

  public void setNodeCostCalculators(NodeCostCalculator[] nccs) {
    this.nccs = nccs;
  }


  /*
   * Collects the features on the given node into the feature bundle, either
   * as plain features or as paths from the start points to the features.
   */
  private void addFeaturesOnNode(LogicalNetNode node,
                                 HeavyPointOnNet[] startPoints,
                                 HeavyPointOnNet[] endPoints,
                                 VisitedNode expElement,
                                 FeatureBundle featureBundle, int direction,
                                 double[] resultBufferCosts) throws LODNetworkException {
    // Path mode always builds sub paths with full ids and cost arrays.
    boolean findPath = true;
    for (int i = 0; i < featureBundle.featureLayers.length; i++) {
      
      FeatureLayer featureLayer =
        featureBundle.featureData.getFeatureLayer(featureBundle.featureLayers[i]);
      
      // Features on the node are filtered first. What happens next depends on which map the bundle
      // holds: relevantFeatures stores the features themselves, and relevantFeaturePaths stores
      // the cheapest path to each feature.
      Feature[] onNodeFeatures = featureLayer.getFeaturesOnNode(node.getId());
      
      if (onNodeFeatures != null && onNodeFeatures.length > 0) {
        
        ArrayList onNodeFeatureList = new ArrayList();
        
        for (int j = 0; j < onNodeFeatures.length; j++) {
          if (featureBundle.featureFilter != null) {
            if (featureBundle.featureFilter.isValid(onNodeFeatures[j])) {
              onNodeFeatureList.add(onNodeFeatures[j]);
            }
          } else {
            onNodeFeatureList.add(onNodeFeatures[j]);
          }
        }
        
        if (onNodeFeatureList.size() > 0) {
          if (featureBundle.relevantFeatures != null) {
            for (int j = 0; j < onNodeFeatureList.size(); j++) {
              Feature onNodeFeature = (Feature) onNodeFeatureList.get(j);
              featureBundle.relevantFeatures.put(onNodeFeature.getId(),
                onNodeFeature);
            }
          } else if (featureBundle.relevantFeaturePaths != null){
            // The path to the node is rebuilt for each layer that has matching features. It is
            // cached in the bundle so that addFeaturesOnLink can extend it without rebuilding.
            featureBundle.pathFeatureToNode =
              preparePathFeatureToNode(
                node, startPoints, endPoints, expElement, direction, findPath, ne.getNetworkIO().getNextId());
            // The first slot of resultBufferCosts tracks the largest primary cost among the
            // feature paths built.
            if (resultBufferCosts != null && resultBufferCosts.length > 0) {
              resultBufferCosts[0] =
                Math.max(resultBufferCosts[0], featureBundle.pathFeatureToNode.getCosts()[0]);
            }
            for (int j = 0; j < onNodeFeatureList.size(); j++) {
              FeaturePath fe = new FeaturePath(
                (Feature) onNodeFeatureList.get(j), 
                featureBundle.pathFeatureToNode);
              long featureId = ((Feature) onNodeFeatureList.get(j)).getId();
              FeaturePath storedPath = featureBundle.relevantFeaturePaths.get(featureId);
              // A stored path is replaced only when it is missing or costs more, so each feature
              // keeps its cheapest path.
              if (storedPath == null || storedPath.path == null ||
                  storedPath.path.getCosts()[0] > fe.path.getCosts()[0]) {
                featureBundle.relevantFeaturePaths.put(featureId, fe);
              }
            }
          }
        }
      }
    }
  }


  /**
   * Records the features lying on currLink. In set mode they are added after filtering. In path
   * mode, the path to the link's near node is extended by the part of the link up to each feature
   * element. The cheapest extension within the limit is kept per feature. Any exception is logged
   * and swallowed, so the bundle may hold only part of the results.
   */
  private void addFeaturesOnLink(LogicalNetNode node,
                                 LogicalNetLink currLink,
                                 LODAnalysisInfo currAnalysisInfo,
                                 HeavyPointOnNet[] startPoints,
                                 HeavyPointOnNet[] endPoints,
                                 VisitedNode expElement,
                                 double costLimit,
                                 FeatureBundle featureBundle,
                                 int direction,
                                 double[] resultBufferCosts) {
    boolean findPath = true;
    try {
      for (int i = 0; i < featureBundle.featureLayers.length; i++) {
        
        FeatureLayer featureLayer =
          featureBundle.featureData.getFeatureLayer(featureBundle.featureLayers[i]);
        long linkId = currLink.getId();
        Feature[] onLinkFeatures = null;
        onLinkFeatures = featureLayer.getFeaturesOnLink(linkId);
        if (onLinkFeatures != null && onLinkFeatures.length > 0) {
          if (featureBundle.relevantFeatures != null) {
            for (int j = 0; j < onLinkFeatures.length; j++) {
              Feature onLinkFeature = onLinkFeatures[j];
              if (featureBundle.featureFilter != null) {
                if (featureBundle.featureFilter.isValid(onLinkFeature)) {
                  featureBundle.relevantFeatures.put(onLinkFeature.getId(),
                    onLinkFeature);
                }
              } else {
                featureBundle.relevantFeatures.put(onLinkFeature.getId(), onLinkFeature);
              }
            }
          } else if (featureBundle.relevantFeaturePaths != null){
            if (featureBundle.pathFeatureToNode == null) {
              featureBundle.pathFeatureToNode =
                preparePathFeatureToNode(
                  node, startPoints, endPoints, expElement, direction, findPath, ne.getNetworkIO().getNextId());
            }


            // The first and last nodes of the cached path show which end of the link the path
            // meets, and that decides the reverse flag below.
            long fromNodeId = featureBundle.pathFeatureToNode.getElement(0).getNodeId();
            long toNodeId = featureBundle.pathFeatureToNode.getElement(
              featureBundle.pathFeatureToNode.getNumberOfElements() - 1).getNodeId();

            // direction 2 is backward
            boolean reverse = (direction != 2 && toNodeId != currLink.getStartNodeId()) ||
                              (direction == 2 && fromNodeId == currLink.getEndNodeId());
            for (int j = 0; j < onLinkFeatures.length; j++) {
              Feature onLinkFeature = onLinkFeatures[j];
              if (featureBundle.featureFilter == null || featureBundle.featureFilter.isValid(onLinkFeature)) {
                FeaturePath fp = null;
                double g = Double.POSITIVE_INFINITY;
                FeatureElement[] feArray = onLinkFeature.getElements();
                for (int m = 0; m < feArray.length; m++) {
                  if (feArray[m].getType() != FeatureElement.FeatureElementType.POINT_ON_NODE &&
                      feArray[m].getLinkId() == linkId) {
                    // Without reverse, the covered part runs from 0 to the element's start
                    // percentage. With reverse, it runs from the element's start to 1, or from the
                    // end of a LINE element. For example, a line spanning 0.2 to 0.6 covers 0 to
                    // 0.2 forward and 0.6 to 1.0 reversed.
                    double start = 0;
                    double end = feArray[m].getStartPercentage();
                    if (reverse) {
                      start = end;
                      end = 1.0d;
                      if (feArray[m].getType() == FeatureElement.FeatureElementType.LINE) {
                        start = feArray[m].getEndPercentage();
                      }
                    }
                    // Cost to the feature is the path's cost plus the node cost plus the covered
                    // fraction of the link cost. For example, 10 + 1 + 20 × 0.2 gives 15. Elements
                    // beyond the limit are skipped.
                    double cost = featureBundle.pathFeatureToNode.getCosts()[0] + nccs[0].getNodeCost(
                      currAnalysisInfo) + lccs[0].getLinkCost(currAnalysisInfo) * (end - start);
                    if (cost > costLimit) {
                      continue;
                    }
                    // The shared path to the node is cloned, so that each feature element gets its
                    // own extended path.
                    PathFeature intuitivePathToOnLinkFeatureStart = (PathFeature)
                      (featureBundle.pathFeatureToNode.clone());
                    double[] H = intuitivePathToOnLinkFeatureStart.getCosts();
                    H[0] = cost;
                    for (int l = 1; l < H.length; l++) {
                      H[l] = H[l] + nccs[l].getNodeCost(currAnalysisInfo) +
                        lccs[l].getLinkCost(currAnalysisInfo) * (end - start);
                    }
                    FeatureElementImpl feImpl = new FeatureElementImpl(linkId, start, end);
                    // Forward paths grow at the end. Backward paths get the link piece at the
                    // front, since the piece comes first in their order.
                    if (direction != 2) {
                      intuitivePathToOnLinkFeatureStart.addElement(intuitivePathToOnLinkFeatureStart.getNumberOfElements(),
                        feImpl);
                    } else {
                      intuitivePathToOnLinkFeatureStart.addElement(0, feImpl);
                    }

                    if (resultBufferCosts != null && resultBufferCosts.length > 0) {
                      resultBufferCosts[0] =
                        Math.max(resultBufferCosts[0], H[0]);
                    }                      

                    // Among this feature's elements on the link, the cheapest one supplies the
                    // path candidate.
                    if (cost < g) {
                      g = H[0];
                      fp = new FeaturePath(onLinkFeature,
                                           intuitivePathToOnLinkFeatureStart);
                    }
                  }
                }        
                long featureId = onLinkFeature.getId();
                FeaturePath storedPath = featureBundle.relevantFeaturePaths.get(featureId);
                // A candidate is stored only when the feature has no path yet or its stored path
                // costs more.
                if (fp != null && (storedPath == null || 
                    storedPath.path == null || storedPath.path.getCosts()[0] > fp.path.getCosts()[0])) {
                  featureBundle.relevantFeaturePaths.put(featureId, fp);
                }
              }
            }
          }
        }
      }
    } catch(Exception exp){
      logger.error(exp);
    }
  }


  /**
   * Matches a node against the end-point arrays registered at it. Node points match by id. Link
   * points match when the search can step from the node onto the link: forward needs the node at
   * the link's start or, on a bidirected link, at its end; backward needs the reverse; direction 0
   * accepts either. With a constraint, that step must also satisfy it. Each array yields at most
   * one match. Null targets or any exception give null.
   */
  protected List<MatchedPoint>
    getMatchedEndPoints(HashSet<HeavyPointOnNet[]> targets,
                        VisitedNode currNode, 
                        int[] categoryIDs,
                        LODAnalysisInfo currAnalysisInfo,                        
                        LODAnalysisInfo combinedAnalysisInfo,                        
                        LODNetworkConstraint findNearestNeighborsConstraint,
                        int direction){
    List result = new ArrayList();
    try{
      long currNodeId = currNode.getId();
      if(targets == null){
        return null;
      }
      Iterator it = targets.iterator();
      while(it.hasNext()){
        HeavyPointOnNet[] endPoints = (HeavyPointOnNet[])it.next();
        if(endPoints == null){
          continue;
        }
        for (int k = 0; k < endPoints.length; k++) {
          HeavyPointOnNet endPoint = endPoints[k];
          if (endPoint.isNode()) {
            if (endPoint.getNodeId() == currNodeId) {
              result.add(new MatchedPoint(endPoint, endPoints, true));
              break;
            }
          } else {
            LogicalLink endPointLink = endPoint.getLink();
            // direction 2: backward, direction 1: forward
            if ((direction != 2) &&
                (
                  endPointLink.getStartNodeId() == currNodeId ||
                  (endPointLink.isBidirected() && endPointLink.getEndNodeId() == currNodeId)
                )
               ) {
              MatchedPoint mp = new MatchedPoint(endPoint, endPoints, false);
              if (findNearestNeighborsConstraint == null) {
                result.add(mp);
                break;
              } else {
                LogicalPartition netNodePartition =
                  getElementPartition(currNode, categoryIDs, null);
                // When the entry's level has no partition, the constraint cannot be evaluated, and
                // the match is accepted without it.
                if (netNodePartition != null) {
                  boolean isConstraintSatisfied =
                    isConstraintSatisfied(endPoint, currNode, netNodePartition,
                      currAnalysisInfo, combinedAnalysisInfo,
                      findNearestNeighborsConstraint,
                      categoryIDs, null);
                  if (isConstraintSatisfied) {
                    result.add(mp);
                    break;
                  }
                } else {
                  result.add(mp);
                  break;
                }
              }
            } else if ((direction != 1) &&
                       ((endPointLink.getEndNodeId() == currNodeId ||
                         (endPointLink.isBidirected() && endPointLink.getStartNodeId() == currNodeId)
                        )
                       )) {
              MatchedPoint mp = new MatchedPoint(endPoint, endPoints, false);
              if (findNearestNeighborsConstraint == null) {
                result.add(mp);
                break;
              } else {
                LogicalPartition netNodePartition =
                  getElementPartition(currNode, categoryIDs, null);
                if (netNodePartition != null) {
                  boolean isConstraintSatisfied =
                    isConstraintSatisfied(endPoint, currNode, netNodePartition,
                      currAnalysisInfo, combinedAnalysisInfo,
                      findNearestNeighborsConstraint,
                      categoryIDs, null);
                  if (isConstraintSatisfied) {
                    result.add(mp);
                    break;
                  }
                } else {
                  result.add(mp);
                  break;
                }
              }
            }
          }
        }
      }
    }catch(Exception exp){
      return null;
    }
    return result;
  }

 /*
  * Finds the end points matched by the given node and removes their point
  * arrays from the targets; the node entry is removed once no point arrays
  * are left for it.
  */ 
 protected List<MatchedPoint>
    removeMatchedEndPoints(HashMap<Long, HashSet<HeavyPointOnNet[]>> targets, 
                           VisitedNode currNode, 
                           int[] categoryIDs,    
                           LODAnalysisInfo currAnalysisInfo,                        
                           LODAnalysisInfo combinedAnalysisInfo,                        
                           LODNetworkConstraint findNearestNeighborsConstraint,
                           int direction)
    throws LODNetworkException {
    // Removes each matched array from this node's set, and the node's entry once its set is empty.
    // Arrays registered under other nodes of the same link stay in the map.
    long currElementID = currNode.getId();
    HashSet<HeavyPointOnNet[]> endPointArrays = targets.get(currElementID);
    List<MatchedPoint> matches = getMatchedEndPoints(endPointArrays, currNode, 
      categoryIDs, currAnalysisInfo, combinedAnalysisInfo, findNearestNeighborsConstraint, direction);
    if(matches != null && matches.size() > 0){
      for(int i = 0; i < matches.size(); i++){
        MatchedPoint match = matches.get(i);
        endPointArrays.remove(match.points);
        if(endPointArrays.isEmpty()){
          targets.remove(currElementID);
        }
      }
    }
    return matches;
  }
  
  /**
   * Returns the first start point that explains an entry. A node point matches when its id equals
   * the entry's. A link point matches when the entry was reached over that link. It returns null
   * when nothing matches or on any exception, such as a null array.
   */
  static MatchedPoint getMatchedStartPoint(HeavyPointOnNet[] startPoints, VisitedNode currNode){
    try{
      long currNodeId = currNode.getId();
      for (int i=0; i < startPoints.length; i++){
        
        HeavyPointOnNet startPoint = startPoints[i];
        
        if(startPoint.isNode()){
        if(startPoint.getNodeId() == currNodeId){
            return new MatchedPoint(startPoint, startPoints, true);
          }
        }else{
          long prevLinkId = currNode.getPrevLink();
          if(startPoint.getLink().getId() == prevLinkId){
            return new MatchedPoint(startPoint, startPoints, false);
          }
        }
      }
      return null;
    }catch(Exception exp){
      return null;
    }
  }


  /**
   * Builds the sub path from the matched start point over the visited nodes
   * back to the expanded element and on to the matched end point.
   */
  static LogicalLightSubPath prepareSubPath(HeavyPointOnNet[] startPoints,
                                        MatchedPoint matchedEndPoint,
                                        VisitedNode expElement, int direction,
                                        boolean findPath, LinkCostCalculator[] lccs,
                                        NodeCostCalculator[] nccs, NetworkExplorer ne)
      throws LODNetworkException {

    // Paths are collected from the end back toward the start on stacks, so popping them fills the
    // arrays in start-to-end order.
    Stack links = new Stack();
    Stack nodes = new Stack();

    long lastNodeId = expElement.getId();
    Stack linkCosts = new Stack();
    Stack nodeCosts = new Stack();

    // An end point lying on a link adds that link and its far node, with zero costs, as the path's
    // last step.
    if (matchedEndPoint != null) {
      if (!matchedEndPoint.isFirstOrLastNode) {
        if (matchedEndPoint.point.getLink().getStartNodeId() == lastNodeId) {
          nodes.push(matchedEndPoint.point.getLink().getEndNodeId());
        } else {
          nodes.push(matchedEndPoint.point.getLink().getStartNodeId());
        }
        links.push(matchedEndPoint.point.getLinkId());
        linkCosts.push(new double[lccs.length]);
        nodeCosts.push(new double[lccs.length]);
      }
    }
    // The last node's node-cost slot starts at zero.
    nodeCosts.push(new double[lccs.length]);
    VisitedNode currNode = expElement;
    MatchedPoint matchedStartPoint = null;
    // walk back until a node that matches one of the start points
    while (currNode != null) {
      matchedStartPoint = getMatchedStartPoint(startPoints, currNode);
      // A node start point is passed over while the entry still has a predecessor, so the walk
      // reaches the root of the chain. A link start point stops the walk at the first entry
      // reached over that link. The chain must reach a matching start point, because the node
      // pushed after the loop is read from currNode.
      if (matchedStartPoint == null || (matchedStartPoint.isFirstOrLastNode && currNode.getPrevNode() != null)) {
        nodes.push(currNode.getId());
        if(currNode.getPrevLink() != Long.MIN_VALUE){
          links.push(currNode.getPrevLink());
        }else{
          links.push(INVALID_LINK_ID);
        }
        linkCosts.push(copy(currNode.getCosts()));
        nodeCosts.push(copy(currNode.getCostsAtPrevNode()));
        currNode = currNode.getPrevNode();
      }else{
        break;
      }
    }
    // The first node of the path keeps its own costs and adds no link of its own.
    nodes.push(currNode.getId());
    linkCosts.push(copy(currNode.getCosts()));
    long[] linkIdArray = null;
    long[] nodeIdArray = null;

    // A start point on a link adds that link and its other node, with zero costs, as the path's
    // first step.
    if (!matchedStartPoint.isFirstOrLastNode) {
      links.push(matchedStartPoint.point.getLinkId());
      if (matchedStartPoint.point.getLink().getEndNodeId() == currNode.getId()) {
        nodes.push(matchedStartPoint.point.getLink().getStartNodeId());
      } else {
        nodes.push(matchedStartPoint.point.getLink().getEndNodeId());
      }
      linkCosts.push(new double[lccs.length]);
      nodeCosts.push(new double[lccs.length]);
    }

    // There is one link fewer than nodes. The loop pops one node per link, and the last node and
    // its costs are popped after it. For example, a root S, entries A and B and node ends give
    // nodes [S, A, B] and links [l1, l2].
    linkIdArray = new long[links.size()];
    nodeIdArray = new long[nodes.size()];

    double[][] linkCostArray = new double[nodeIdArray.length][];
    double[][] nodeCostArray = new double[nodeIdArray.length][];
    
    for(int i = 0; i < linkIdArray.length; i++){
      linkIdArray[i] = (Long)links.pop();
      nodeIdArray[i] = (Long)nodes.pop();
      linkCostArray[i] = (double[])linkCosts.pop();
      nodeCostArray[i] = (double[])nodeCosts.pop();
    }
    nodeIdArray[nodeIdArray.length-1] = (Long)nodes.pop();
    linkCostArray[linkCostArray.length-1] = (double[])linkCosts.pop();
    nodeCostArray[nodeCostArray.length-1] = (double[])nodeCosts.pop();
    
    double[] costs = copy(expElement.getCosts());
    
    double[] costsLeftFragment = new double[lccs.length];
    LODAnalysisInfo analysisInfo = null;
    analysisInfo = new LODAnalysisInfo(lccs, nccs, direction);
    int[] categorIDs = AnalysisUtility.getUserDataCategories(null, null, lccs, nccs, null, null);
    // For a start point on a link, the cost of the link piece not yet counted is derived from the
    // first node's cost. The formula is cost × (1 - r) / r, where r is the share of the link the
    // first node's cost covers. For example, cost 7 with r = 0.7 gives 3. That amount is added to
    // the total and to each cumulative link cost after the first.
    if (!matchedStartPoint.isFirstOrLastNode) {
      AnalysisUtility.setAnalysisInfoForStartPoint(analysisInfo, nodeIdArray,
                           linkIdArray, new double[lccs.length], 0, direction, categorIDs, ne);
      double[] startNodeCost = copy(currNode.getCosts());
      for (int i = 0; i < costs.length; i++) {
        double ratioStartPtToLink = 1.0-matchedStartPoint.point.getPercentage();
        long nodeId = currNode.getId();
        long linkStartNodeId = matchedStartPoint.point.getLink().getStartNodeId();
        if(nodeId == linkStartNodeId){
          ratioStartPtToLink = 1.0-ratioStartPtToLink;
        }
        if(ratioStartPtToLink == 0){
          costsLeftFragment[i] = startNodeCost[i];
        }else{
          costsLeftFragment[i] = startNodeCost[i]*(1.0-ratioStartPtToLink)/ratioStartPtToLink;
        }
        costs[i] += costsLeftFragment[i];
        for (int k = 1; k < linkCostArray.length; k++) {
          linkCostArray[k][i] += costsLeftFragment[i];
        }
        nodeCostArray[0][i] = nccs[i].getNodeCost(analysisInfo);
      }
    }
    // For an end point on a link, the full link cost is added to the total. The node cost before
    // that link is set, and the last cumulative cost extends the one before it.
    if (matchedEndPoint != null && !matchedEndPoint.isFirstOrLastNode) {
      AnalysisUtility.setAnalysisInfoForEndPoint(analysisInfo, nodeIdArray,
                                   linkIdArray, copy(expElement.getCosts()), linkIdArray.length - 1, 
                                   direction, categorIDs, ne);

      for (int j = 0; j < costs.length; j++) {
        double linkCost = lccs[j].getLinkCost(analysisInfo);
        costs[j] += linkCost;

        double nodeCost = nccs[j].getNodeCost(analysisInfo);
        nodeCostArray[nodeCostArray.length - 2][j] = nodeCost;
          
        linkCostArray[linkCostArray.length - 1][j] = 
          linkCostArray[linkCostArray.length - 2][j] + nodeCost + linkCost;
      }
    }      

    LogicalLightPath lgLogicalLightPath = null;

    // findPath chooses a full path with id and cost arrays; otherwise only the end ids, counts and
    // total costs are kept. Direction 2 marks the path as reversed.
    if (findPath) {
      LogicalPathImpl lgPathImpl = 
      new LogicalPathImpl(linkIdArray, nodeIdArray,
                 linkCostArray, nodeCostArray, null, direction == 2);
      lgLogicalLightPath = lgPathImpl;

    } else {
      int numLinks = 0;
      long startLinkId = Long.MIN_VALUE;
      long endLinkId = Long.MIN_VALUE;
      if(linkIdArray != null && linkIdArray.length > 0){
        numLinks = linkIdArray.length;
        startLinkId = linkIdArray[0];
        endLinkId = linkIdArray[numLinks-1];
      }
      LogicalLightPathImpl lgPath =
        new LogicalLightPathImpl(
          nodeIdArray[0], nodeIdArray[nodeIdArray.length-1], startLinkId, endLinkId,
          nodeIdArray.length, numLinks, costs, null, direction == 2);
      lgLogicalLightPath = lgPath;
    }

    LogicalLightSubPathImpl logicalLightSubPathImpl = null;
    LogicalLightSubPathImpl subPathImpl = null;
    
    // When both ends are nodes, the sub path covers the entire path, from the first link at 0 to
    // the last link at 1.
    if (matchedStartPoint.isFirstOrLastNode && 
        (matchedEndPoint == null || matchedEndPoint.isFirstOrLastNode)) {
      if (findPath) {
        logicalLightSubPathImpl = 
          new LogicalSubPathImpl((LogicalPath)lgLogicalLightPath, 
                                 0, 0, 
                                 linkIdArray.length - 1, 1,
                                 copy(lgLogicalLightPath.getCosts()), 
                                 costsLeftFragment,
                                 null);
      } else {
        logicalLightSubPathImpl = 
          new LogicalLightSubPathImpl(lgLogicalLightPath, 
                                      0, 0, 
                                      linkIdArray.length - 1, 1,
                                      copy(lgLogicalLightPath.getCosts()), 
                                      null);
      }
    } else {
      // Otherwise the sub path starts at sp on the first link and ends at ep on the last link. It
      // is costed from the expanded entry plus the last link's cost scaled by ep. Both percentages
      // are measured from the link's start node.
      double[] costsLogicalSubPathWithoutCurrNode = copy(expElement.getCosts());
      double sp = 0;
      double ep = 1.0;
      if (!matchedStartPoint.isFirstOrLastNode) {
        if (matchedStartPoint.point.getLink().getStartNodeId() == nodeIdArray[0]) {
          sp = matchedStartPoint.point.getPercentage();
        } else {
          sp = 1-matchedStartPoint.point.getPercentage();
        }
      }
      if (matchedEndPoint != null && !matchedEndPoint.isFirstOrLastNode) {

        AnalysisUtility.setAnalysisInfoForEndPoint(analysisInfo, nodeIdArray,
                           linkIdArray, copy(expElement.getCosts()), linkIdArray.length - 1, 
                           direction, categorIDs, ne);

        if (matchedEndPoint.point.getLink().getStartNodeId() == nodeIdArray[nodeIdArray.length - 2]) {
          ep = matchedEndPoint.point.getPercentage();
        } else {
          ep = 1-matchedEndPoint.point.getPercentage();
        }
        for (int i = 0; i < costsLogicalSubPathWithoutCurrNode.length; i++) {
          double cost = lccs[i].getLinkCost(analysisInfo);
          costsLogicalSubPathWithoutCurrNode[i] += cost*ep;
        }
      }
      if (findPath) {
        subPathImpl = new LogicalSubPathImpl((LogicalPath)lgLogicalLightPath,
          0, sp,
          linkIdArray.length - 1, ep,
          costsLogicalSubPathWithoutCurrNode,
          costsLeftFragment,
          null);
      } else {
        subPathImpl = new LogicalLightSubPathImpl(lgLogicalLightPath,
          0, sp,
          linkIdArray.length - 1, ep,
          costsLogicalSubPathWithoutCurrNode, null);
      }
      logicalLightSubPathImpl = subPathImpl;
    }

    return logicalLightSubPathImpl;
  }


  /**
   * Builds the path feature for the way to a node. The node itself serves as the matched end
   * point, so the sub path stops there. For backward searches a reversed reference path is flipped
   * first. The result is converted into a PathFeature under the given feature id.
   */
  private PathFeature preparePathFeatureToNode(LogicalNetNode node,
                                               HeavyPointOnNet[] startPoints,
                                               HeavyPointOnNet[] endPoints,
                                               VisitedNode expElement,
                                               int direction,
                                               boolean findPath,
                                               long featureId) throws LODNetworkException {
    HeavyPointOnNet nodePoint =
      new HeavyPointOnNet(node.toStandAloneNode(), node.getCategorizedUserData());
    LogicalSubPath subPath = (LogicalSubPath) prepareSubPath(startPoints,
      new MatchedPoint(nodePoint, endPoints, true), expElement, direction, findPath,
      lccs, nccs, ne);
    if (direction == 2 && subPath != null && subPath.getReferencePath().isReverse()) {
      subPath.reverse();
    }
    return preparePathFeature(subPath, featureId);
  }


  /**
   * Turns a sub path into alternating node and link elements. The count is links plus nodes, minus
   * one for each end that starts or stops partway along a link. For example, 3 nodes, 2 links,
   * start 0.3 and end 1.0 give 4 elements: link0 0.3 to 1, node1, link1 0 to 1, node2.
   */
  public static PathFeature preparePathFeature(LogicalSubPath subPath, long featureId)
      throws LODNetworkException {
    LogicalPath refPath = subPath.getReferencePath();
    int numElements = refPath.getNumberOfLinks() + refPath.getNumberOfNodes();
    double startPct = subPath.getStartPercentage();
    double endPct = subPath.getEndPercentage();
    if (!subPath.isFullPath()) {
      if (startPct > 0.0) {
        numElements--;
      }
      if (endPct < 1.0) {
        numElements--;
      }
    }
    FeatureElement[] elements = new FeatureElement[numElements];
    long[] nodeIds = refPath.getNodeIds();
    long[] linkIds = refPath.getLinkIds();
    if (nodeIds != null && nodeIds.length != 0) {
      int index = 0;
      // The first node is included only when the sub path starts exactly at it or the path has no
      // links.
      if (startPct == 0.0 || linkIds == null || linkIds.length == 0) {
        elements[index++] = new FeatureElementImpl(nodeIds[0]);
      }
      if (linkIds != null && linkIds.length > 0) {
        // A single link carries both the start and end percentages; with more links, the first and
        // last carry one each and middle links are whole.
        if (linkIds.length == 1) {
          elements[index++] = new FeatureElementImpl(linkIds[0], startPct, endPct);
        } else {
          elements[index++] = new FeatureElementImpl(linkIds[0], startPct, 1.0);
        }
        for (int i = 1; i < linkIds.length - 1; i++) {
          elements[index++] = new FeatureElementImpl(nodeIds[i]);
          elements[index++] = new FeatureElementImpl(linkIds[i], 0.0, 1.0);
        }
        if (linkIds.length > 1) {
          elements[index++] = new FeatureElementImpl(nodeIds[linkIds.length - 1]);
          elements[index++] = new FeatureElementImpl(linkIds[linkIds.length - 1], 0.0, endPct);
        }
        if (endPct == 1.0) {
          elements[index++] = new FeatureElementImpl(nodeIds[nodeIds.length - 1]);
        }
      }
      double[] subPathCosts = subPath.getCosts();
      double[] costs = new double[subPathCosts.length];
      System.arraycopy(subPathCosts, 0, costs, 0, subPathCosts.length);
      return new PathFeatureImpl(featureId, elements, costs, null,
                                 subPath.getReferencePath().isReverse());
    }
    // A path without node ids yields no feature.
    return null;
  }


  /**
   * The explorer is always taken from the analyst, replacing any explorer set before.
   */
  public void setNetworkAnalyst(NetworkAnalyst analyst) {
    this.analyst = analyst;
    this.ne = analyst.getNetworkExplorer();
  }


  /**
   * Labels the nodes of one partition by connected component, numbering from startVal. It adds one
   * NodeComponent per node and returns the last number used.
   */
  protected int findConnectedComponentsInPartition(int partitionId, int linkLevel, int startVal,
      ArrayList<AnalysisUtility.NodeComponent> results) throws LODNetworkException {
    LogicalPartition partition = ne.getPartition(partitionId, linkLevel, null, null);
    return findConnectedComponentsInPartition(partition, startVal, results);
  }

  private int findConnectedComponentsInPartition(LogicalPartition partition,
      int startVal, ArrayList<AnalysisUtility.NodeComponent> results) throws LODNetworkException {
    HashSet<Long> notVisitedNodeIds = new HashSet<Long>();
    
    long[] nodeIds = partition.getInternalNodeIds();
    if (nodeIds == null || nodeIds.length == 0) {
      // An empty partition returns startVal - 1, which signals that no number was used.
      return startVal - 1;
    }
    for (int i = 0;  i < nodeIds.length; i++) {
      notVisitedNodeIds.add(nodeIds[i]);
    }
    long startNodeId = -1;
    int lastVal = startVal;
    while (!notVisitedNodeIds.isEmpty()) {
      startNodeId = notVisitedNodeIds.iterator().next();
      LogicalNetNode node = partition.getNode(startNodeId);
      // A missing or inactive node is dropped. The counter still advances for that pass, so the
      // numbering can contain gaps.
      if (node == null || !node.isActive()) {
        notVisitedNodeIds.remove(startNodeId);
      } else {
        // direction 0: any
        OrderedLongSet nodeSet = findConnectedNodes(startNodeId, partition, 
            0, true);
        Iterator<Long> it = nodeSet.iterator();
        while (it.hasNext()) {
          long nodeId = it.next().longValue();
          AnalysisUtility.NodeComponent nc = 
            new AnalysisUtility.NodeComponent(nodeId, lastVal);
          results.add(nc);
          notVisitedNodeIds.remove(nodeId);
        }
      }
      lastVal++;
    }
    return lastVal-1;
  }

  
  /**
   * Finds the connected components of the whole network at one level by walking partitions. When
   * no partition ids are stored, partition 0 is used. Components come back sorted from largest to
   * smallest.
   */
  OrderedLongSet[] findConnectedComponents(int linkLevel) throws LODNetworkException {
    int[] partitionIds = ne.getNetworkIO().readPartitionIds(linkLevel);
    if (partitionIds == null || partitionIds.length == 0) {
      partitionIds = new int[1];
      partitionIds[0] = 0;
    }    
    HashSet<Integer> notVisitedPartitionIds = new HashSet<Integer>();
    for (int i = 0; i < partitionIds.length; i++) {
      notVisitedPartitionIds.add(partitionIds[i]);
    }
    // Two maps kept in step: node id to component id, and component id to node set. A merge
    // updates both.
    LongHashMap<Integer> nodeIdCompIdMap = new LongHashMap<Integer>(128);
    LongHashMap<LongHashSet> compIdNodeIdSetMap = new LongHashMap<LongHashSet>(128);
    int lastVal = 0;
    // Each call walks from a partition not yet visited across external nodes into partitions not
    // yet visited. The loop continues while any partition remains unvisited.
    while (!notVisitedPartitionIds.isEmpty()) {
      int partitionId = notVisitedPartitionIds.iterator().next();
      lastVal = findConnectedComponentsStartFromPartition(
        partitionId, lastVal, nodeIdCompIdMap, compIdNodeIdSetMap,
        notVisitedPartitionIds, linkLevel);
    }
    OrderedLongSet[] ans = new OrderedLongSet[compIdNodeIdSetMap.size()];
    int index = 0;
    Iterator it = compIdNodeIdSetMap.valuesIterator();
    while (it.hasNext()) {
      LongHashSet set = (LongHashSet) it.next();
      ans[index] = new OrderedLongSet(set.size());
      long[] nodeIds = set.toArray();
      for (int i = 0; i < nodeIds.length; i++) {
        ans[index].add(nodeIds[i]);
      }
      index++;
    }
    sortBySize(ans, false);
    return ans;
  }
  
  
  /**
   * Labels a group of partitions that share a component, starting from the first internal node of
   * the given partition under a fresh id. After each partition, external nodes leading into
   * unvisited partitions are queued. One of them is picked, and labeling continues in its
   * partition under the component id that node already carries, so one component spans the border.
   * It returns when no external node remains pending.
   */
  private int findConnectedComponentsStartFromPartition(
      int partitionId, int lastVal, LongHashMap<Integer> nodeIdCompIdMap, 
      LongHashMap<LongHashSet> compIdNodeIdMap,
      HashSet<Integer> notVisitedPartitionIds, int linkLevel) throws LODNetworkException {
    LongHashMap<Integer> externalNodeIdPartitionIdMap = new LongHashMap<Integer>(16);
    LongHashMap<LongHashSet> partitionIdExternalNodeIdSetMap = new LongHashMap<LongHashSet>(16);
    LogicalPartition partition = ne.getPartition(partitionId, linkLevel, null, null);
    long nodeId = partition.getInternalNodeIds()[0];
    int compId = lastVal++;
    while (true) {
      lastVal = findConnectedComponentsInPartition(partition, nodeId, compId, lastVal,
          nodeIdCompIdMap, compIdNodeIdMap);
      // Once a partition is labeled, it is marked visited, and pending external nodes that pointed
      // into it are dropped.
      notVisitedPartitionIds.remove(partitionId);
      LongHashSet externalNodeIdSet = partitionIdExternalNodeIdSetMap.get(partitionId);
      if (externalNodeIdSet != null) {
        long[] exIds = externalNodeIdSet.toArray();
        for (int i = 0; i < exIds.length; i++) {
          externalNodeIdPartitionIdMap.remove(exIds[i]);
        }
        partitionIdExternalNodeIdSetMap.remove(partitionId);
      }      
      long[] exNodeIds = partition.getExternalNodeIds();
      for (int i  = 0; i < exNodeIds.length; i++) {
        int nextPartId = partition.getNodePartitionId(exNodeIds[i]);
        if (notVisitedPartitionIds.contains(nextPartId)) {
          externalNodeIdPartitionIdMap.put(exNodeIds[i], nextPartId);
          externalNodeIdSet = partitionIdExternalNodeIdSetMap.get(nextPartId);
          if (externalNodeIdSet == null) {
            externalNodeIdSet = new LongHashSet();
            partitionIdExternalNodeIdSetMap.put(nextPartId, externalNodeIdSet);
          }
          externalNodeIdSet.add(exNodeIds[i]);
        }
      }

      if (externalNodeIdPartitionIdMap.isEmpty()) {
        return lastVal;
      } 
      nodeId = externalNodeIdPartitionIdMap.keys()[0];
      compId = nodeIdCompIdMap.get(nodeId);
      partitionId = externalNodeIdPartitionIdMap.get(nodeId);
      partition = ne.getPartition(partitionId, linkLevel, null, null);
    }    
  }
  
  
  /**
   * Labels one partition, starting at nodeId under compId. Later components found there get fresh
   * ids. A node that already carries another id causes that component to merge into the current
   * one. It returns the last id used.
   */
  private int findConnectedComponentsInPartition(LogicalPartition partition, long nodeId, 
      int compId, int lastVal, LongHashMap<Integer> nodeIdCompIdMap, 
      LongHashMap<LongHashSet> compIdNodeIdSetMap) throws LODNetworkException {
    HashSet<Long> notVisitedNodeIds = new HashSet<Long>();
    long[] internalNodeIds = partition.getInternalNodeIds();
    for (int i = 0; i < internalNodeIds.length; i++) {
      notVisitedNodeIds.add(internalNodeIds[i]);
    }
    long startNodeId = nodeId;
    int lastCompId = compId;
    while (true) {
      {
        LogicalNetNode node = partition.getNode(startNodeId);
        if (node != null && node.isActive()) {
          // direction 0: any
          OrderedLongSet nodeSet = findConnectedNodes(startNodeId, partition, 
              0, true);
          LongHashSet nodeIdSet = compIdNodeIdSetMap.get(lastCompId);
          if (nodeIdSet == null) {
            nodeIdSet = new LongHashSet();
            compIdNodeIdSetMap.put(lastCompId, nodeIdSet);
          }
          Iterator<Long> it = nodeSet.iterator();
          while (it.hasNext()) {
            long nodeId2 = it.next().longValue();
            Integer integer = nodeIdCompIdMap.get(nodeId2);
            // A node labeled in another partition under a different id shows the two components
            // touch, so the old id is merged into the current one.
            if (integer != null && integer != lastCompId) {
              reassignComponentId(nodeIdCompIdMap, compIdNodeIdSetMap, integer, lastCompId);
            }
            nodeIdCompIdMap.put(nodeId2, lastCompId);
            nodeIdSet.add(nodeId2);
            notVisitedNodeIds.remove(nodeId2);
          }
        } else {
          notVisitedNodeIds.remove(startNodeId);
        }
        // The partition is finished once every internal node has been reached or dropped.
        if (notVisitedNodeIds.isEmpty()) {
          return lastVal;
        }
        startNodeId = notVisitedNodeIds.iterator().next();
        lastVal++;
        lastCompId = lastVal;
      }
    }
  }

  /**
   * Moves every node of the old component into the new one. If the new id has no set yet, the old
   * set is reused under it. For example, old 3 {a, b} and new 5 {c} leave 5 {a, b, c}, with 3
   * removed and a and b mapped to 5. The old set must exist.
   */
  private void reassignComponentId(LongHashMap<Integer> nodeIdCompId, 
      LongHashMap<LongHashSet> compIdNodeIdSet, int oldCompId, int newCompId) {
    LongHashSet oldSet = compIdNodeIdSet.get(oldCompId);
    LongHashSet newSet = compIdNodeIdSet.get(newCompId);
    long[] nodeIds = oldSet.toArray();
    if (newSet == null) {
      newSet = oldSet;
    } else {
      for (int i = 0; i < nodeIds.length; i++) {
        newSet.add(nodeIds[i]);
      }      
    }
    compIdNodeIdSet.remove(oldCompId);
    compIdNodeIdSet.put(newCompId, newSet);
    for (int i = 0; i < nodeIds.length; i++) {
      nodeIdCompId.put(nodeIds[i], newCompId);
    }
  }

  
  
  /**
   * Breadth-first walk inside one partition over active links in the given direction. It returns
   * nodes in visit order. A missing start node throws, and an inactive one gives an empty set. The
   * start node is dropped at the end unless includeStartNode is set.
   */
  private OrderedLongSet findConnectedNodes(long nodeId, 
                                      LogicalPartition partition, int direction, 
                                      boolean includeStartNode) throws LODNetworkException {
    OrderedLongSet ans = new OrderedLongSet();
    Queue<Long> exList = new LinkedList<Long>();
    LogicalNetNode node = partition.getNode(nodeId);
    if (node == null) {
      throw new NodeNotFoundException("Node " + nodeId + " cannot be found.");
    }
    if (!node.isActive()) {
      return ans;
    }
    ans.add(nodeId);
    exList.offer(nodeId);
    while (!exList.isEmpty()) {
      addConnectedNodes(ans, exList, partition, direction);
    }
    if (!includeStartNode) {
      ans.remove(nodeId);
    }
    return ans;
  }
  
  
  private void addConnectedNodes (OrderedLongSet ans, Queue<Long> exList, 
      LogicalPartition partition, int direction) throws LODNetworkException {
    // Takes the next node from the head of the queue and appends its unseen neighbours, keeping
    // the walk breadth-first.
    long exNodeId = exList.poll();
    LogicalNetNode node = partition.getNode(exNodeId);
    addAdjacentNodeIds(node, direction, true, ans, null, exList, null, null, null, null);
  }
 
  /**
   * Finds components across all nodes of a level without walking partitions. It runs a full search
   * from each active node not yet covered. The sets come back in discovery order, not sorted.
   */
  OrderedLongSet[] findConnectedComponentsOld(int linkLevel) throws LODNetworkException {
    ArrayList<OrderedLongSet> listSets = new ArrayList<OrderedLongSet>();
    long[] nodeIds = ne.getNetworkIO().readNodeIds(linkLevel);
    int numNodes = nodeIds.length;
    HashSet<Long> notVisitedIds = new HashSet<Long>(numNodes);
    for (int i = 0; i < numNodes; i++) {
      notVisitedIds.add(nodeIds[i]);
    }
    long startNodeId = -1;
    while (!notVisitedIds.isEmpty()) {
      startNodeId = notVisitedIds.iterator().next();
      LogicalNetNode node = ne.getNetNode(startNodeId, linkLevel, null, null);
      if (!node.isActive()) {
        notVisitedIds.remove(startNodeId);
      } else {
        PointOnNet[] startNodePoints = { new PointOnNet(startNodeId) };
        // direction 0: any
        OrderedLongSet nodeSet = this.findConnectedNodes(startNodePoints, 0, true, null, null);
        listSets.add(nodeSet);
        for (Iterator it = nodeSet.iterator(); it.hasNext();) {
          Object nid =  it.next();
          notVisitedIds.remove(nid);
        }
      }
    }
    OrderedLongSet[] ans = new OrderedLongSet[listSets.size()];
    listSets.toArray(ans);
    return ans;
  }
  
 
  /**
   * Direction 0 lets the search follow links either way; start nodes are left out of the result.
   */
  protected OrderedLongSet findConnectedNodes(PointOnNet[] startPoints, 
                                             LODNetworkConstraint nc, LODGoalNode goal)
    throws LODNetworkException {
    // direction 0: any
    return findConnectedNodes(startPoints, 0, false, nc, goal);
  }
  
  
  OrderedLongSet findReachableNodes(PointOnNet[] startPoints, 
                                           LODNetworkConstraint nc, LODGoalNode goal)
    throws LODNetworkException {
    // direction 1: forward
    return findConnectedNodes(startPoints, 1, false, nc, goal);
  }
  
  
  OrderedLongSet findReachingNodes(PointOnNet[] startPoints, 
                                           LODNetworkConstraint nc, LODGoalNode goal)
    throws LODNetworkException {
    // direction 2: backward
    return findConnectedNodes(startPoints, 2, false, nc, goal);
  }
  
  
  
  /**
   * Runs a full search with no cost limit and collects every settled node that the goal accepts,
   * or every settled node when there is no goal. Single-visit mode is set, so each node is queued
   * at most once.
   */
  protected OrderedLongSet findConnectedNodes(PointOnNet[] startPoints, 
                                           int direction, boolean keepStartNodeIfApplicable,
                                           LODNetworkConstraint nc, LODGoalNode goal)
    throws LODNetworkException {

    if (nc != null) {
      nc.reset();
    }
    reset();
    
    // settled nodes
    
    LongHashMap<VisitedNode> fullyExpandedNodes = 
      new LongHashMap<VisitedNode>(5096);

    int numLinkLevels = ne.getNetworkIO().readNumberOfLinkLevels();
    Statistics stat = new Statistics(numLinkLevels);

    // heavy start points
    HeavyPointOnNet[] heavyStartPoints = null;
  
    
    LODAnalysisInfo currAnalysisInfo = null;    
    LODAnalysisInfo combinedAnalysisInfo = null;
    
      combinedAnalysisInfo = new LODAnalysisInfo(lccs, nccs, direction);
    if(initialAnalysisInfo != null){
      currAnalysisInfo = new LODAnalysisInfo(lccs, nccs, direction);
    }else{
      currAnalysisInfo = combinedAnalysisInfo;
    }

    // a sorted int array
    int[] catIDs = 
      AnalysisUtility.mergeAscendingIntArray(AnalysisUtility.getUserDataCategories(
      nc, goal, lccs, nccs, lls, null), getUserDataCategories());


    heavyStartPoints = ne.getHeavyPointsOnNet(startPoints, catIDs, null);
    
    double limit = Double.POSITIVE_INFINITY;
    initialize(heavyStartPoints, null, 
               catIDs, null,
               currAnalysisInfo, combinedAnalysisInfo,
               nc, limit, null, null, direction);
    
    OrderedLongSet connectedNodeSet = new OrderedLongSet();
    int total = 0;
    // The loop drains the queue completely, since the limit is infinite.
    VisitedNode expElementTmp = queue.deleteMin();
    while (expElementTmp != null) {
      
      total++;

      long currNodeId = expElementTmp.getId();
      LogicalNetNode currLogicalNetNode = 
        expand(expElementTmp, heavyStartPoints, null, fullyExpandedNodes, catIDs, 
               currAnalysisInfo, combinedAnalysisInfo,
               limit, null, null, nc, 
               direction, stat, null, null, false, true);
      if (goal == null || goal.isGoal(currLogicalNetNode)) {
        connectedNodeSet.add(currNodeId);
      }
      expElementTmp = queue.deleteMin();
    }
    
    logger.debug("Total number of rounds to find nodes connected from/to " + 
                  pointArrayToString(startPoints) + " is " + total,
                  "NetworkSearch", "findConnectedNodes");
                        
    for(int i = 1; i <= numLinkLevels; i++){
      logger.debug("Number of expansions on link level " + i + " is " + stat.getNumExpansions(i),
                    "NetworkSearch", "findConnectedNodes");
    }
    
    // Only node start points can be removed, because link start points have no node id of their
    // own.
    if (!keepStartNodeIfApplicable) {
       for (int i = 0; i < startPoints.length; i++) {
        if (startPoints[i].isNode()) {
          connectedNodeSet.remove(startPoints[i].getNodeId());
        }
      }
    }
    
    return connectedNodeSet;
  }


  /**
   * Fills the current info for a node from its settled entry, which must be in the map. The link
   * is set only when the partition holds it. User objects are gathered oldest first, as in
   * setAnalysisInfoForCurrNode.
   */
  protected void setCurrentAnalysisInfo(LogicalPartition partition,
                                        LogicalNetNode currNode,
                                        LongHashMap<VisitedNode> currSettledNodes,
                                        LODAnalysisInfo currAnalysisInfo,
                                        LODNetworkConstraint nc,
                                        int[] categoryIDs, int[] featureLayerIDs)
      throws LODNetworkException {
    currAnalysisInfo.setExpandedNode(currSettledNodes.get(currNode.getId()));
    currAnalysisInfo.setCurrentNode(currNode);
    VisitedNode currExpNode = currSettledNodes.get(currNode.getId());
    currAnalysisInfo.setCurrentCosts(currExpNode.getCosts());
    currAnalysisInfo.setCurrentDepth(currExpNode.getDepth());
    LogicalNetLink currExpLink = partition.getLink(currExpNode.getPrevLink());          
    if (currExpLink != null && currExpLink.isPartiallyLoaded()) {
      currExpLink = AnalysisUtility.getFullyLoadedLink(currExpLink, categoryIDs,
        featureLayerIDs, ne);
    }
    if (currExpLink != null) {
      currAnalysisInfo.setCurrentLink(currExpLink);
    }
    if(nc != null && nc.getNumberOfUserObjects() > 0){
      int numUserObjects = nc.getNumberOfUserObjects();
      ArrayList objList = new ArrayList();
      for(int m = 0; m < numUserObjects && currExpNode != null; m++, currExpNode = currExpNode.getPrevNode()){
        objList.add(0, currExpNode.getUserObject());
      }
      currAnalysisInfo.setCurrentUserObjects(objList.toArray(new Object[0]));
    }
  }
  
  /**
   * One breadth-first step from a node. Each active link in the direction leads to its far node,
   * which is considered when active and not already in the set or tree. With a constraint, the
   * step must satisfy it, and a new node gets a VisitedNode carrying costs and depth in
   * connectedNodes. Each accepted node is queued for later steps, and the goal decides whether it
   * joins the set or tree.
   */
  private void addAdjacentNodeIds(LogicalNetNode currLogicalNetNode, int direction, 
      boolean activeLinksOnly, OrderedLongSet connectedNodeSet, 
      NetworkSearchTree nst, Queue<Long> exList, LODNetworkConstraint nc,
      LODGoalNode goal, LODAnalysisInfo combinedAnalysisInfo,
      LongHashMap<VisitedNode> connectedNodes) throws LODNetworkException {
    LogicalNetLink[] adjacentLinks = null;
    VisitedNode ve = null;
    double[] totalCosts = null;
    int currDepth = 0;
    if(nc != null){
      totalCosts = combinedAnalysisInfo.getCurrentCosts();
      currDepth = combinedAnalysisInfo.getCurrentDepth(); 
    }
    // Unlike getNextLinks, directions other than 0, 1 and 2 find no links here.
    switch (direction) {
      case 0: // any
        adjacentLinks = currLogicalNetNode.getIncidentLinks(false);
        break;
      case 1: // forward
        adjacentLinks = currLogicalNetNode.getOutLinks(false);
        break;
      case 2: // backward
        adjacentLinks = currLogicalNetNode.getInLinks(false);
        break;
    }
    
    if (adjacentLinks == null) {
      return;
    }
    
    LogicalNetLink adjLink = null;
    for (int i = 0; i < adjacentLinks.length; i++) {
      adjLink = adjacentLinks[i];
      if (adjLink != null && (!activeLinksOnly || adjLink.isActive())) {
        LogicalNetNode adjNode = null;
        if (adjLink.getStartNodeId() == currLogicalNetNode.getId()) {
          adjNode = adjLink.getEndNode();
        } else {
          adjNode = adjLink.getStartNode();
        }
        if (adjNode.isActive() && 
            !(connectedNodeSet != null && connectedNodeSet.contains(adjNode.getId())) &&
            !(nst != null && nst.contains(adjNode.getId()))) {
          if (nc != null) {
            combinedAnalysisInfo.setNextLink(adjLink);
            combinedAnalysisInfo.setNextNode(adjNode);
          }
          if (nc == null || (nc != null && nc.isSatisfied(combinedAnalysisInfo))) {
            if (nc != null) {
              long nodeId = adjNode.getId();
              if(!connectedNodes.containsKey(adjNode.getId())){
                // These entries are always placed at link level 1.
                int nodeLinkLevel = 1;
                int nodePartitionId = 
                  ne.getNodePartitionId(nodeId, nodeLinkLevel);
                Object userObject = null;
                if(combinedAnalysisInfo != null){
                  userObject = combinedAnalysisInfo.getNextUserObject();
                }
                // Each cost slot adds the node and link costs to the current totals. For example,
                // total 4, node 1 and link 2 give 7.
                double[] nodeCosts = new double[totalCosts.length];
                double[] newTotalCosts = new double[totalCosts.length];
                for(int m = 0; m < newTotalCosts.length; m++){
                  nodeCosts[m] = nccs[m].getNodeCost(combinedAnalysisInfo);
                  newTotalCosts[m] = totalCosts[m] + nodeCosts[m] +
                                          lccs[m].getLinkCost(combinedAnalysisInfo);
                }
                ve = new AnalysisUtility.DefaultVisitedNode(
                  nodeId, newTotalCosts, nodeCosts, adjLink.getId(),
                  connectedNodes.get(currLogicalNetNode.getId()),
                  currDepth+1,
                  nodeLinkLevel, nodePartitionId, userObject);
                connectedNodes.put(adjNode.getId(), ve);
              }
            }
            exList.offer(adjNode.getId()); // add to end of exList queue, remove from head of queue
            if (goal == null || goal.isGoal(adjNode)) {
              if (connectedNodeSet != null) {
                connectedNodeSet.add(adjNode.getId()); // add to the end
              }
              if (nst != null) {
                nst.addNode(ve);
              }
            }
          }
        }
      }
    }
  }
  
  
 
  /**
   * Maps each start point to the nodes it touches. A node point maps to itself, a point at 0 or 1
   * to the matching link end, and an interior point to both ends. A later point that touches the
   * same node overwrites an earlier one.
   */
  protected LongHashMap<HeavyPointOnNet> 
    getAdjacentNodes(HeavyPointOnNet[] startPoints)
                     throws LODNetworkException{
    LongHashMap<HeavyPointOnNet> adjacentNodeToStartPointList = 
      new LongHashMap<HeavyPointOnNet>();
      
    for(int j = 0; j < startPoints.length; j++){
      HeavyPointOnNet startPoint = startPoints[j];
      if(startPoint.isNode()){
        adjacentNodeToStartPointList.put(startPoint.getNodeId(), startPoint);
      }else if(startPoint.getPercentage() == 0){
        adjacentNodeToStartPointList.put(startPoint.getLink().getStartNodeId(), startPoint);
      }else if(startPoint.getPercentage() == 1.0){
        adjacentNodeToStartPointList.put(startPoint.getLink().getEndNodeId(), startPoint);
      }else{
        adjacentNodeToStartPointList.put(startPoint.getLink().getStartNodeId(), startPoint);
        adjacentNodeToStartPointList.put(startPoint.getLink().getEndNodeId(), startPoint);
      }
    }

    return adjacentNodeToStartPointList;
  }
  
  /**
   * Clears only the queue; the constraint is reset separately by the search methods.
   */
  public void reset(){
    queue.clear();
  }
  
  /**
   * Registers each point array under every node its points touch: the node itself, or both ends of
   * the point's link. Sets hold arrays by identity, since Java arrays keep Object equality.
   */
  protected static HashMap<Long, HashSet<HeavyPointOnNet[]>> 
    buildNodeToEndPointsMap(HeavyPointOnNet[][] pointsArr){
    
    HashMap<Long, HashSet<HeavyPointOnNet[]>> map =
      new HashMap<Long, HashSet<HeavyPointOnNet[]>>();

    for(int i = 0; i < pointsArr.length; i++){
      HeavyPointOnNet[] pointArr = pointsArr[i];
      if(pointArr == null){
        continue;
      }
      for(int j = 0; j < pointArr.length; j++){
        if(pointArr[j].isNode()){
          addPointsToMap(map, pointArr[j].getNode().getId(), pointArr);
        }else{
          long startNodeId = pointArr[j].getLink().getStartNodeId();
          long endNodeId   = pointArr[j].getLink().getEndNodeId();
          addPointsToMap(map, startNodeId, pointArr);
          addPointsToMap(map, endNodeId, pointArr);
        }
      }
    }
    return map;
  }


  private static void addPointsToMap(HashMap<Long, HashSet<HeavyPointOnNet[]>> map, 
                                     long nodeID, HeavyPointOnNet[] pointArr){
    HashSet<HeavyPointOnNet[]> set = map.get(nodeID);
    if(set == null){
      set = new HashSet<HeavyPointOnNet[]>();
      map.put(nodeID, set);
    }
    set.add(pointArr);
  }


  /**
   * Returns the features of the given feature layers that are reachable from
   * the start points, optionally filtered by the feature filter.
   */ 
  public Feature[] findConnectedFeatures(PointOnNet[] startPoints, int[] featureLayerIDs,  
                                         LODNetworkConstraint nc, FeatureFilter featureFilter,
                                         int direction)
    throws LODNetworkException{
    
    if (nc != null) {
      nc.reset();
    }
    reset();
    
    // settled nodes
    
    LongHashMap<VisitedNode> fullyExpandedNodes = 
      new LongHashMap<VisitedNode>(initialCapacity);
    
    int numLinkLevels = ne.getNetworkIO().readNumberOfLinkLevels();
    Statistics stat = new Statistics(numLinkLevels);
    
    // heavy start points
    HeavyPointOnNet[] heavyStartPoints = null;
    
    
    LODAnalysisInfo currAnalysisInfo = null;    
    LODAnalysisInfo combinedAnalysisInfo = null;
    
    combinedAnalysisInfo = new LODAnalysisInfo(lccs, nccs, direction);
    if(initialAnalysisInfo != null){
      currAnalysisInfo = new LODAnalysisInfo(lccs, nccs, direction);
    }else{
      currAnalysisInfo = combinedAnalysisInfo;
    }
    
    // a sorted int array
    int[] catIDs = 
      AnalysisUtility.mergeAscendingIntArray(AnalysisUtility.getUserDataCategories(
      nc, null, lccs, nccs, lls, featureFilter), getUserDataCategories());
 
    // The loop treats Double.MAX_VALUE as the limit, and every entry at or below it is expanded.
    double limit = Double.MAX_VALUE;
    heavyStartPoints = ne.getHeavyPointsOnNet(startPoints, catIDs, null);
    initialize(heavyStartPoints, null, catIDs, featureLayerIDs, 
               currAnalysisInfo, combinedAnalysisInfo,
               nc, limit, null, null, direction);

    // The bundle has no path map, so only the features themselves are gathered.
    LongLinkedHashMap<Feature> relevantFeatures = new LongLinkedHashMap<Feature>();
    FeatureBundle featureBundle =
      new FeatureBundle(featureLayerIDs, null, relevantFeatures, null, 
                        featureFilter, null);
    
    int total = 0;
    VisitedNode expElementTmp = queue.deleteMin();

    while(expElementTmp != null && expElementTmp.getCosts()[0] <= limit){

      total++;
      
      expand(expElementTmp,
             heavyStartPoints, null, fullyExpandedNodes,
             catIDs, 
             currAnalysisInfo, combinedAnalysisInfo,
             limit, null, null,
             nc, direction, stat,
             featureBundle, null, false, true);
      
      expElementTmp = queue.deleteMin();
    }
    
    logger.debug("Total number of rounds to find reachable features from/to " + 
                 pointArrayToString(startPoints) + " is " + total,
                 "NetworkSearch", 
                 "findReachableFeatures");
                        
    for(int i = 1; i <= numLinkLevels; i++){
      logger.debug("Number of expansions on link level " + i + " is " + stat.getNumExpansions(i),
                   "NetworkSearch", "findReachableFeatures");
    }
    
    Feature[] ans = new Feature[relevantFeatures.size()];
    int index = 0;
    Iterator ii = relevantFeatures.valuesIterator();
    while (ii.hasNext()) {
      ans[index++] = (Feature) ii.next();
    }

    return ans;
  }

  /**
   * Returns a fresh array with the same values, or null for null.
   */
  protected static double[] copy(double[] costs) {
    if (costs == null) {
      return null;
    }
    double[] newCosts = new double[costs.length];
    System.arraycopy(costs, 0, newCosts, 0, costs.length);
    return newCosts;
  }
 

  /**
   * Unboxes each element into a new array of the same order.
   */
  private long[] toLongArray(ArrayList<Long> a) {
    long[] ans = new long[a.size()];
    int index = 0;
    for (Iterator<Long> it = a.iterator(); it.hasNext();) {
      ans[index++] = it.next().longValue();
    }
    return ans;
  }

  
   /**
    * Sorts component sets by size in place; false gives largest first. The order among sets of
    * equal size is not kept.
    */
   private static void sortBySize(OrderedLongSet[] a, boolean ascend) {
    quickSort(a, 0, a.length - 1, ascend);
  }

  private static void quickSort(OrderedLongSet[] arr, int start, int end, boolean ascend) {
    if (start >= end) {
      return;
    }
    int pivot = splitArray(arr, start, end, ascend);
    quickSort(arr, start, pivot - 1, ascend);
    quickSort(arr, pivot + 1, end, ascend);
  }

  /**
   * Partitions around the last element. Sets that come before the pivot in the chosen order are
   * swapped to the front, and the pivot lands at the returned index. For example, sizes [3, 5, 1,
   * 4] sorted descending become [5, 4, 1, 3], and index 1 is returned.
   */
  private static int splitArray(OrderedLongSet[] arr, int start, int end, boolean ascend) {
    OrderedLongSet pivot = arr[end];
    int newPivot = start - 1;
    int pivotSize = pivot.size();
    int nextSize = 0;
    for (int i = start; i < end; i++) {
      nextSize = arr[i].size();
      if ((ascend && nextSize < pivotSize) ||
          (!ascend && nextSize > pivotSize)) {
        swap(arr, ++newPivot, i);
      }
    }
    newPivot++;
    swap(arr, newPivot, end);
    return newPivot;
  }

  private static void swap(OrderedLongSet[] arr, int i, int j) {
    if (i == j) {
      return;
    }
    OrderedLongSet ii = arr[i];
    arr[i] = arr[j];
    arr[j] = ii;
  }
    

  /**
   * Holds a node id and a link id. Its constructor is private, so only NetworkSearch can create
   * instances.
   */
  protected static class NodeLinkIds {
    private long nodeId;
    private long linkId;
    private NodeLinkIds(long nodeId, long linkId){
      this.nodeId = nodeId;
      this.linkId = linkId;
    }
  
  
  }

  /**
   * Records visited entries by node id in insertion order, together with the root points keyed by
   * node id. getSubPathFromRoot rebuilds the path from a root to any recorded node by following
   * the entry's prevNode chain.
   */
  protected static class NetworkSearchTree {
    
    // direction 1: forward
    private int direction = 1;
    private LongHashMap<HeavyPointOnNet> roots = null;
    private LongLinkedHashMap<VisitedNode> nodeMap = new LongLinkedHashMap<VisitedNode>();
    
    public NetworkSearchTree(LongHashMap<HeavyPointOnNet> roots, int direction) {
      this.roots = roots;
      this.direction = direction;
    }
    
    private NetworkSearchTree(HeavyPointOnNet[] roots, int direction) {
      this.roots = new LongHashMap<HeavyPointOnNet>(roots.length);
      for (int i = 0; i < roots.length; i++) {
        this.roots.put(roots[i].getNodeId(), roots[i]);
      }
      this.direction = direction;
    }
    
    public int getDirection() {
      return direction;
    }
    
    /**
     * A later entry for the same node id replaces the earlier one.
     */
    public void addNode(VisitedNode expElement){
      long nodeId = expElement.getId();
      nodeMap.put(nodeId, expElement);
    }
    
    public boolean contains(long nodeId) {
      return nodeMap.containsKey(nodeId);
    }

    public long[] getOrderedNodeIds() {
      return nodeMap.keys();
    }
    
    public Iterator<VisitedNode> nodeIterator() {
      return nodeMap.valuesIterator();
    }
    
    public VisitedNode getNode(long nodeId) {
      return nodeMap.get(nodeId);
    }
    
    /**
     * The target node itself is the matched end point, and full paths are requested, so the result
     * is a LogicalSubPath from a root to the node.
     */
    public LogicalSubPath getSubPathFromRoot(long nodeId, LinkCostCalculator[] lccs,
        NodeCostCalculator[] nccs, NetworkExplorer ne) throws LODNetworkException {
      ArrayList startPointList = new ArrayList();
      for (Iterator<HeavyPointOnNet> it = roots.valuesIterator(); it.hasNext();) {
        startPointList.add(it.next());
      }
      HeavyPointOnNet[] startPointArray = (HeavyPointOnNet[]) startPointList.toArray(new HeavyPointOnNet[0]);
      VisitedNode currNode = getNode(nodeId);
      MatchedPoint matchedEndPoint = null;
      // The node's heavy point is loaded without user data categories.
      HeavyPointOnNet[] pta = ne.getHeavyPointsOnNet(new PointOnNet[]{new PointOnNet(nodeId)}, null, null);
      matchedEndPoint = new MatchedPoint(pta[0], pta, true);
      LogicalSubPath subPath = (LogicalSubPath) NetworkSearch.prepareSubPath(startPointArray, matchedEndPoint, currNode,
          direction, true, lccs, nccs, ne);
      return subPath;
    }
    
    public boolean isRoot(long nodeId) {
      return roots.containsKey(nodeId);
    }
    
    public void removeNode(long nodeId) {
      nodeMap.remove(nodeId);
    }
    
  }
  
  /**
   * State returned by initSearch for the caller's loop. It holds references to the live map,
   * points and infos, not copies.
   */
  protected static class TmpSearchData {
    
    LongHashMap<VisitedNode> fullyExpandedNodes;
    int[] userDataCategories;
    HeavyPointOnNet[] heavyStartPoints;
    HeavyPointOnNet[] heavyEndPoints;
    HashMap<Long, HashSet<HeavyPointOnNet[]>> nodeToEndPoints;
    LODAnalysisInfo currAnalysisInfo;
    LODAnalysisInfo combinedAnalysisInfo;
    Statistics stat;
    
    protected TmpSearchData(
          LongHashMap<VisitedNode> fullyExpandedNodes,
          int[] userDataCategories,
          HeavyPointOnNet[] heavyStartPoints,
          HeavyPointOnNet[] heavyEndPoints,
          HashMap<Long, HashSet<HeavyPointOnNet[]>> nodeToEndPoints,
          LODAnalysisInfo currAnalysisInfo,
          LODAnalysisInfo combinedAnalysisInfo,
          Statistics stat) {
      this.fullyExpandedNodes = fullyExpandedNodes;
      this.userDataCategories = userDataCategories;
      this.heavyStartPoints = heavyStartPoints;
      this.heavyEndPoints = heavyEndPoints;
      this.nodeToEndPoints = nodeToEndPoints;
      this.currAnalysisInfo = currAnalysisInfo;
      this.combinedAnalysisInfo = combinedAnalysisInfo;
      this.stat = stat;
    }
    
  }
  
  /**
   * A link cut by a cost limit. currNodeId is the node the traversal leaves and nextNodeId the far
   * node. cutoffPercentage is the fraction of the way from currNodeId at which the limit is
   * reached. cutoffCosts are the costs there, and nextNodeCosts the costs at the far node.
   */
  protected static class PartialLinkElement{
    protected long linkId;
    protected long currNodeId;
    protected long nextNodeId;
    protected double startPercentage;
    protected double cutoffPercentage;
    protected double[] nextNodeCosts;
    protected double[] cutoffCosts;
    protected long linkStartNodeId;
    protected long linkEndNodeId;
    protected PartialLinkElement(long linkId, long linkStartNodeId, long linkEndNodeId,
                                 long currNodeId, long nextNodeId, double startPercentage, 
                                 double cutoffPercentage,
                                 double[] cutoffCosts, double[] nextNodeCosts){
      this.linkId = linkId;
      this.linkStartNodeId = linkStartNodeId;
      this.linkEndNodeId = linkEndNodeId;
      this.currNodeId = currNodeId;
      this.nextNodeId = nextNodeId;
      this.startPercentage = startPercentage;
      this.cutoffPercentage = cutoffPercentage;
      this.cutoffCosts = cutoffCosts;
      this.nextNodeCosts = nextNodeCosts;
    }
  }
  
  
  protected static class PointOnNetWithLink{
    protected PointOnNet point;
    protected LogicalLink link;
    
    protected PointOnNetWithLink(PointOnNet point, LogicalLink link){
      this.point = point;
      this.link = link;
    }
  }


  /**
   * A matched start or end point and the array it came from; removeMatchedEndPoints uses that
   * array as the map key. isFirstOrLastNode is true for node points, whose sub paths need no
   * partial link.
   */
  protected static class MatchedPoint {
    protected HeavyPointOnNet point;
    protected HeavyPointOnNet[] points;
    protected boolean isFirstOrLastNode;

    protected MatchedPoint(HeavyPointOnNet point, HeavyPointOnNet[] points, boolean isFirstOrLastNode){
      this.point = point;
      this.points = points;
      this.isFirstOrLastNode = isFirstOrLastNode;
    }
  }


  protected static class SameLinkMatchedPointPair{
      MatchedPoint startPont;
      MatchedPoint endPoint;

      protected SameLinkMatchedPointPair(MatchedPoint startPont, MatchedPoint endPoint){
        this.startPont = startPont;
        this.endPoint = endPoint;
      }
  }

  /**
   * Counts expansions per link level, with level n stored at index n - 1. getNumExpansions treats
   * levels below 1 as level 1, while incNumExpansions needs a level from 1 up to the number of
   * levels.
   */
  protected static class Statistics{    
    protected int[] numExpansions;
    
    protected Statistics(int numLinkLevels){
      numExpansions = new int[numLinkLevels];
    }
    
    protected int getNumExpansions(int linkLevel){ 
      if(linkLevel < 1){
        linkLevel = 1;
      }
      return numExpansions[linkLevel-1];
    }
    
    /**
     * Total expansions over all levels; 0 when no counters exist.
     */
    protected int getNumExpansions(){
      int sum = 0;
      if(numExpansions != null){
        for(int i = 0; i < numExpansions.length; i++){
          sum += numExpansions[i];
        }
      }
      return sum;
    }
    
    protected void incNumExpansions(int linkLevel){
      numExpansions[linkLevel-1]++;
    }
    
    protected int getNumLinkLevels(){
      return numExpansions.length;
    }
    
  }
  
  
  /**
   * Per-search feature state. relevantFeatures is checked first; otherwise relevantFeaturePaths
   * receives the cheapest path per feature. featureData is replaced for each expanded partition,
   * and pathFeatureToNode caches the path to the node being expanded.
   */
  class FeatureBundle{
    int[] featureLayers;
    LongHashMap<FeaturePath> relevantFeaturePaths;
    LongLinkedHashMap<Feature> relevantFeatures;
    PathFeature pathFeatureToNode;
    FeatureFilter featureFilter;
    FeatureData featureData;
    
    FeatureBundle(int[] featureLayers,
                  LongHashMap<FeaturePath> relevantFeaturePaths,
                  LongLinkedHashMap<Feature> relevantFeatures,
                  PathFeature pathFeatureToNode,
                  FeatureFilter featureFilter,
                  FeatureData featureData){
      this.featureLayers = featureLayers;
      this.relevantFeaturePaths = relevantFeaturePaths;
      this.relevantFeatures = relevantFeatures;
      this.pathFeatureToNode = pathFeatureToNode;
      this.featureFilter = featureFilter;
      this.featureData = featureData;
    }
    
  }

}
