package oracle.spatial.network;

import java.util.Comparator;

/**
 *
 * The nodeCostComparator class compares two Node objects based on their costs.
 */
class nodeCostComparator
  implements Comparator
{
  /**
   * Required no argument constructor.
   */
  public nodeCostComparator()
  {
    // Orders nodes by cost alone, lowest first.
    super();
  }

  /**
   * Compares two nodes.
   * 
   * @param nodeObj1 the first Node object
   * @param nodeObj2 the second Node object
   * @return an int that indicates the relative order of the nodes. Returns a negative number
   * if the first node has a lower cost than the second node.
   * Returns a positive number if the first node has a higher cost than the second node.
   * Returns 0 if the two nodes have the same cost.
   */
  public int compare(Object nodeObj1, Object nodeObj2)
   {
     int result = 0;
     int node1Degree = 0;
     int node2Degree = 0;
     Node node1 = (Node)nodeObj1;
     Node node2 = (Node)nodeObj2;
     double node1Cost = node1.getCost();
     double node2Cost = node2.getCost();

     // Returns 0 when the costs are equal, so nodes with the same cost tie.
     if (node1Cost < node2Cost)
       result = -1;
     else if (node1Cost > node2Cost)
       result = 1;

     return result;
    }
}
