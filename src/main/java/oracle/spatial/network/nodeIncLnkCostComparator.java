package oracle.spatial.network;

import java.util.Comparator;

/**
 * The nodeIncLnkCostComparator class compares two Node objects based on the 
 * sum of their incident link costs.
 */

class nodeIncLnkCostComparator
  implements Comparator
{
  /**
   * Required no argument constructor.
   */
  public nodeIncLnkCostComparator()
  {
    // Orders nodes by the sum of their incident link costs.
    super();
  }
  
  /**
   * Compares the sums of the incident link costs of two nodes.
   * 
   * @param nodeObj1 the first Node object
   * @param nodeObj2 the second Node object
   * @return Returns an int that indicates the relative order of the nodes.
   * Returns -1, 0 or 1, depending on the sum of the costs of the incident links.
   * Returns 0 if the sum of the costs of the incident links for the first node
   * equals the sum of the costs of the incident links for the second node.
   * Returns a -1 if the sum of the costs of the incident links for the first node
   * is less than the sum of the costs of the incident links for the second node.
   * Returns a 1 if the sum of the costs of the incident links for the first node
   * is more than the sum of the costs of the incident links for the second node.
   */
  public int compare(Object nodeObj1, Object nodeObj2) {
    int result = 0;
    int i = 0;
    double node1LinkCosts = 0;
    double node2LinkCosts = 0;
    Node node1 = (Node) nodeObj1;
    Node node2 = (Node) nodeObj2;
    // A null incident link array counts as a total cost of zero.
    Link[] linkArray = node1.getIncidentLinks();
    if ( linkArray != null) {
      for (i=0; i<linkArray.length;i++)
        node1LinkCosts = node1LinkCosts + linkArray[i].getCost();
    }
    linkArray = node2.getIncidentLinks();
    if ( linkArray != null) {
      for (i=0; i<linkArray.length;i++)
        node2LinkCosts = node2LinkCosts + linkArray[i].getCost();
    }
    
    // Totals that differ by only a rounding error in the double sums still decide the order.
    if (node1LinkCosts < node2LinkCosts)
      result = -1;
    else if (node1LinkCosts > node2LinkCosts)
      result = 1;

    return result;
    }
}
