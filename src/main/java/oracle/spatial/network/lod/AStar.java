package oracle.spatial.network.lod;

import oracle.spatial.network.lod.util.XMLUtility;
import oracle.spatial.util.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class implements an A* algorithm for shortest path computation. A* is a
 * heuristic algorithm and for that it requires a HeuristicCostFunction to estimate
 * the cost from a point (not necessarily a node) to a destination point (on a node).
 * You can think about A* as a Dijkstra algorithm in which every node of the
 * network is given an initial cost. This cost is the sum of the distance from its
 * starting point to the node and a heuristic estimate from the node to the destination.
 * According to this definition, A* should explore nodes with an increasing cost,
 * and uses a priority queue in which every node is inserted according to its cost.
 */
public class AStar extends BreadthFirstSearch implements ShortestPath,XMLConfigurable  {

  private static final Logger logger = Logger.getLogger(AStar.class.getName());

  private HeuristicCostFunction heuristicCostFunction;

  
  /**
   * The Constructor
   */
  public AStar() {
  }
  
  /**
   * The Constructor
   * 
   * @param ne the NetworkExplorer to be used for the shortest path computation
   * @param lccs LinkCostCalculators to be used for each link KPI
   * @param nccs NodeCostCalculators to be used for each node KPI
   * @param heuristicCostFunction The function used to compute the heuristic cost
   * @param lls the LinkLevelSelector to be used during network exploration
   */
  public AStar(NetworkExplorer ne, LinkCostCalculator[] lccs,
               NodeCostCalculator[] nccs, HeuristicCostFunction heuristicCostFunction,
               LinkLevelSelector lls){
    // Each instance gets its own new binary heap as its priority queue.
    super(ne,lccs,nccs,lls, new IdentifiableBinaryHeap(1024));
    this.heuristicCostFunction = heuristicCostFunction;
  }

  /**
   * Create a clone of this AStar algorithm
   * 
   *@return AStar cloned algorithm
   */
  public AStar clone() {
    // The clone shares the explorer, calculators, heuristic and selector with this instance, but
    // it gets its own priority queue.
    return new AStar(ne,lccs,nccs,heuristicCostFunction, lls);
  }
  
  /**
   * Init this Algorithm from an XML configuration
   * 
   * @param config XML configuration
   */
  public void init(Element config) {
    super.init(config);
    // A new heap is always installed here, whatever super.init configured.
    super.setPriorityQueue(new IdentifiableBinaryHeap(1024));
    // Init HeuristicCostFunction
    Element hEl = XMLUtility.getFirstChildElement(config, null, "heuristicCostFunction");
    // Without this element heuristicCostFunction keeps its current value, which is null after the
    // no-arg constructor. createInitialElement and createNextElement both call it.
    if (hEl != null) {
      heuristicCostFunction = (HeuristicCostFunction) XMLUtility.parseJavaObject(hEl);
      XMLUtility.initializeXMLConfigurable(heuristicCostFunction, hEl);
    }
  }

  /**
   * Generate XMLSchema for AStar parameters
   * 
   * @return generated XMLSchema in String format
   */
  public String getXMLSchema() {
    Document d = XMLUtility.stringToDocument(super.getXMLSchema());
    Node el = d.getFirstChild();
    Element ele  = d.createElement("xsd:element");
    ele.setAttribute("name", "heuristicCostFunction");
    ele.setAttribute("type", "javaObject");
    ele.setAttribute("nillable", "false");
    el.appendChild(ele);
    return XMLUtility.xml2String(d);
  }

  /**
   * Visited node that also carries the heuristic estimate to the destination. Queue order uses
   * costs[0] + hcost.
   */
  protected static class AStarVisitedNode extends AnalysisUtility.DefaultVisitedNode {

    double hcost = 0.;

    AStarVisitedNode(long nodeId, double[] costs, double[] nodeCosts,  double hcost, long linkId, VisitedNode parentNode,
                     int depth, int linkLevel, int partitionId, Object userObject) {
      super(nodeId,costs,nodeCosts,linkId,parentNode,depth, linkLevel, partitionId,userObject);
      this.hcost = hcost;
    }

    // This compareTo method is used when the visitedNodes are inserted in a
    // priority queue
    public int compareTo(Object a_that) {
      // Orders by estimated total, costs[0] plus hcost. For example, cost 4 with hcost 6 (10)
      // comes before cost 7 with hcost 5 (12). Only the first cost counts; other KPIs do not
      // affect order.
      AStarVisitedNode that = (AStarVisitedNode) a_that;
      double thisSum = this.getCosts()[0]+this.hcost;
      double thatSum = that.getCosts()[0]+that.hcost;
      // If either sum is NaN, both tests fail and 0 is returned.
      if (thisSum > thatSum) {
        return +1;
      } else if (thisSum < thatSum) {
        return -1;
      } else {
        return 0;
      }
    }

   double getHCost() {
      return hcost;
    }
    
  }

  protected VisitedNode createInitialElement(long nodeId, HeavyPointOnNet src, HeavyPointOnNet[] dest, double[] costs, 
                                             double[] nodeCosts, long linkId, VisitedNode parentElement,
                                             int depth, int linkLevel, int partitionId, Object userObject) {
    // Only dest[0] is used, so further destinations do not influence the estimate.
    double hcost = heuristicCostFunction.getHeuristicCost(src,dest[0]);
    return new AStarVisitedNode(nodeId, costs, nodeCosts, hcost, linkId, parentElement, depth, linkLevel, partitionId, userObject);
  }


  // Overrides createNextElement as we need to create an
  // AStarVisitedNode that also carries the heuristic cost
  protected VisitedNode createNextElement(VisitedNode vn, LODAnalysisInfo aInfo,
                                          Object nextUserObject, double nextCost, 
                                          double currNodeCost,int nextLinkLevel,int nextPartitionId,
                                          HeavyPointOnNet[] dest,int direction) {
    LogicalNode other = aInfo.getNextNode();
    LogicalLink ll = aInfo.getNextLink();
    // Only index 0 of nodeCosts is filled; the other entries stay 0.
    double[] costs = new double[lccs.length];
    double[] nodeCosts = new double[lccs.length];
    // The primary cost arrives already computed from the caller. Only KPIs from index 1 on are
    // accumulated here.
    costs[0] = nextCost;
    nodeCosts[0] = currNodeCost;
    // here we have to sum the previous KPIs of vn with
    // the newly distance
    for(int i=1;i<costs.length;i++) {
      // Each further KPI is the parent's value plus node cost plus link cost, for example 3 + 1 +
      // 2 = 6. nccs and lccs must be at least as long as lccs.length.
      costs[i] = vn.getCosts()[i]+nccs[i].getNodeCost(aInfo)+lccs[i].getLinkCost(aInfo);
    }
    // Create the AStarVisitedNode containing the computed cost
    double hcost = heuristicCostFunction.getHeuristicCost(new HeavyPointOnNet(other,(CategorizedUserData) null), dest[0]);
    return new AStarVisitedNode(other.getId(), costs, nodeCosts, hcost, ll.getId(), vn, vn.getDepth()+1, nextLinkLevel, nextPartitionId, nextUserObject);
  }

  /**
   * Get userdata categories that are requested by the used HeuristicCostFunction
   * 
   * @return user data categories
   */
  protected int[] getUserDataCategories() {
    // Lets the search request the user data categories that the heuristic reads.
    return heuristicCostFunction.getUserDataCategories();
  }


}
