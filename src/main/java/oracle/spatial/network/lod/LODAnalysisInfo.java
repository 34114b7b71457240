package oracle.spatial.network.lod;

/**
 * Mutable state handed to cost calculators and constraints while a link is considered: the current
 * node and link, the candidate next link, accumulated costs, depth and user objects.
 */
public class LODAnalysisInfo
{

  private HeavyPointOnNet[] startPoints;
  private HeavyPointOnNet[] endPoints;

  private LogicalNetNode currentNode;
  private LogicalNetNode nextNode;
  private LogicalNetLink currentLink;
  private LogicalNetLink nextLink;
  private int currentDepth;
  private double[] currentCosts;

  // User data of the last link (the head link), from which constraint check is done.
  private Object nextUserObject;

  // User data of multiple links forming a sub-path from the start point to the current link
  private Object[] currentUserObjects;

  private VisitedNode expandedNode;

  private int direction;
  
  private LinkCostCalculator[] lccs;
  private NodeCostCalculator[] nccs;

  protected LODAnalysisInfo()
  {
  }

  protected LODAnalysisInfo(LinkCostCalculator[] lccs, NodeCostCalculator[] nccs, int direction)
  {
    init(lccs, nccs, direction);
  }

  protected void init(LinkCostCalculator[] lccs, NodeCostCalculator[] nccs, int direction)
  {
    this.lccs = lccs;
    this.nccs = nccs;
    this.direction = direction;
  }

  /**
   * Clears per-search state only. Calculators, direction and expandedNode are kept.
   */
  protected void reset()
  {
    startPoints = null;
    endPoints = null;
    currentNode = null;
    nextNode = null;
    currentLink = null;
    nextLink = null;
    currentDepth = 0;
    currentCosts = null;
    currentUserObjects = null;
    nextUserObject = null;
  }

  /**
   * Looks only at the first start point, and returns null unless that point is a node.
   */
  public LogicalNode getStartNode()
  {
    LogicalNode startNode = null;
    if (startPoints != null && startPoints.length > 0 && startPoints[0].isNode())
    {
      startNode = startPoints[0].getNode();
    }
    return startNode;
  }

  public LogicalNode getEndNode()
  {
    LogicalNode endNode = null;
    if (endPoints != null && endPoints.length > 0 && endPoints[0].isNode())
    {
      endNode = endPoints[0].getNode();
    }
    return endNode;
  }

  public HeavyPointOnNet getStartPoint()
  {
    if (startPoints != null && startPoints.length > 0)
    {
      return startPoints[0];
    }
    return null;
  }

  public HeavyPointOnNet getEndPoint()
  {
    if (endPoints != null && endPoints.length > 0)
    {
      return endPoints[0];
    }
    return null;

  }
  
  public HeavyPointOnNet[] getStartPoints()
  {
    return startPoints;
  }
  
  public HeavyPointOnNet[] getEndPoints()
  {
    return endPoints;
  }
  

  public LogicalNetNode getCurrentNode()
  {
    return currentNode;
  }

  public LogicalNetNode getNextNode()
  {
    return nextNode;
  }

  public LogicalNetLink getCurrentLink()
  {
    return currentLink;
  }

  public LogicalNetLink getNextLink()
  {
    return nextLink;
  }

  public VisitedNode getExpandedNode()
  {
    return expandedNode;
  }

  public int getCurrentDepth()
  {
    return currentDepth;
  }

  /**
   * Depth grows only when a next link is set.
   */
  public int getNextDepth()
  {
    if (nextLink != null)
    {
      return (currentDepth + 1);
    }
    else
    {
      return currentDepth;
    }
  }

  /**
   * Requires costs to have been set first.
   */
  public double getCurrentCost()
  {
    return currentCosts[0];
  }

  public double[] getCurrentCosts()
  {
    return currentCosts;
  }

  /**
   * Adds the first calculator's cost for the next link, computed from this object, so the next
   * link must be set first. A current cost of 5.0 and a link cost of 2.5 give 7.5.
   */
  public double getNextCost()
  {
    if (nextLink != null)
    {
      return currentCosts[0] + lccs[0].getLinkCost(this);
    }
    else
    {
      return currentCosts[0];
    }
  }

  /**
   * There is one calculator per cost entry, so lccs needs at least currentCosts.length entries.
   * Without a next link, the stored array itself is returned, not a copy.
   */
  public double[] getNextCosts()
  {
    if (nextLink == null)
    {
      return currentCosts;
    }
    double[] nextCosts = new double[currentCosts.length];
    for (int i = 0; i < currentCosts.length; i++)
    {
      nextCosts[i] = currentCosts[i] + lccs[i].getLinkCost(this);
    }
    return nextCosts;
  }

  protected void setStartNode(LogicalNode startNode)
  {
    // Wraps the node as the only start point, with no user data.
    startPoints = new HeavyPointOnNet[] {new HeavyPointOnNet(startNode, ((CategorizedUserData) null))};
  }

  protected void setEndNode(LogicalNode endNode)
  {
    endPoints = new HeavyPointOnNet[] {new HeavyPointOnNet(endNode, ((CategorizedUserData) null))};
  }

  protected void setStartPoint(HeavyPointOnNet startPoint)
  {
    startPoints = new HeavyPointOnNet[] {startPoint };
  }

  protected void setEndPoint(HeavyPointOnNet endPoint)
  {
    endPoints = new HeavyPointOnNet[] {endPoint };
  }
  
  protected void setStartPoints(HeavyPointOnNet[] heavyPoints)
  {
    startPoints = heavyPoints;
  }
  
  protected void setEndPoints(HeavyPointOnNet[] heavyPoints)
  {
    endPoints = heavyPoints;
  }


  protected void setCurrentNode(LogicalNetNode currentNode)
  {
    this.currentNode = currentNode;
  }

  protected void setNextNode(LogicalNetNode nextNode)
  {
    this.nextNode = nextNode;
  }

  protected void setCurrentLink(LogicalNetLink currentLink)
  {
    this.currentLink = currentLink;
  }

  protected void setNextLink(LogicalNetLink nextLink)
  {
    this.nextLink = nextLink;
  }

  protected void setExpandedNode(VisitedNode node)
  {
    this.expandedNode = node;
  }

  protected void setCurrentDepth(int currentDepth)
  {
    this.currentDepth = currentDepth;
  }

  /**
   * Creates a one-element array only if none exists. Otherwise only entry 0 of the existing array,
   * which may be shared with a caller, is overwritten.
   */
  protected void setCurrentCost(double currentCost)
  {
    if (currentCosts == null)
    {
      currentCosts = new double[1];
    }
    currentCosts[0] = currentCost;
  }  
  
  protected void setCurrentCosts(double[] currentCosts)
  {
    // Stores the given array itself, so later changes by the caller are seen here.
    this.currentCosts = currentCosts;
  }

  /**
   * Gets the user object on the link that is about to be traversed (head link).
   * The user object can be null.
   * 
   * @return user object or null if there are no users objects currently set
   */
  public Object getNextUserObject()
  {
    return nextUserObject;
  }

  /**
   * Sets the user object on the link that is about to be traversed.
   * 
   * @param userObject user object, may be null
   */
  public void setNextUserObject(Object userObject)
  {
    this.nextUserObject = userObject;
  }

  /**
   * Sets the user objects of the links forming a sub-path from the start point to the current link.
   *
   * @param userObjects user objects, or null if none are set
   */
  protected void setCurrentUserObjects(Object[] userObjects)
  {
    this.currentUserObjects = userObjects;
  }

  /**
   * Gets the user objects of the links forming a sub-path from the start point to the current link.
   * @return current user objects, or null if no user objects are currently set
   */
  public Object[] getCurrentUserObjects()
  {
    return currentUserObjects;
  }

  public int getDirection()
  {
    return direction;
  }

  public void setDirection(int dir)
  {
    direction = dir;
  }
}
