package oracle.spatial.network;

import java.util.Comparator;

/**
 * The nodeDegreeComparator class compares two Node objects based on their degrees.
 * 
 * @see Node
 * 
 */

class nodeDegreeComparator
  implements Comparator
{
  /**
   * Required no argument constructor.
   */
  public nodeDegreeComparator()
  {
    // Orders nodes by their number of adjacent nodes.
    super();
  }

  /**
   * Compares two nodes.
   * 
   * @param nodeObj1 the first Node object
   * @param nodeObj2 the second Node object
   * @return Returns an int that indicates the relative order of the nodes.
   * Returns 0 if the number of incident links is the same for the two nodes.
   * Returns a negative number if the first node has a lower degree than the second node.
   * Returns a positive number if the first node has a higher node degree than the second node.
   */
   public int compare(Object nodeObj1,Object nodeObj2)
   {
    int result = 0;
    int node1Degree = 0;
    int node2Degree = 0;
    Node node1 = (Node)nodeObj1;
    Node node2 = (Node)nodeObj2;
    
    // A null adjacency array counts as degree zero.
    Node[] adjacentNodes = node1.getAdjacentNodeArray();
    if (adjacentNodes != null)
      node1Degree = adjacentNodes.length;

    adjacentNodes = node2.getAdjacentNodeArray();
    if (adjacentNodes != null)
      node2Degree = adjacentNodes.length;
    
     
     // Nodes with the same degree compare as equal, so a sort keeps no extra ordering among them.
     if (node1Degree < node2Degree)
        result = -1;
     else if (node1Degree > node2Degree)
        result = 1;

     return result;
    }
}
