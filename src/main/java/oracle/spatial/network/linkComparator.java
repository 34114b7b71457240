package oracle.spatial.network;

import java.util.Comparator;

/**
 * The linkComparator class compares two Link objects based on their costs and
 * node degrees. The compare method also uses the start node degree and end node
 * degree to determine the relative order of the links.
 */

class linkComparator
  implements Comparator
{

  /**
   * Required no argument constructor.
   */
  public linkComparator()
  {
    // Orders links by cost, then by the summed degree of their start and end nodes.
    super();
  }

  /**
   * Compares two links.
   * 
   * @param linkObj1 the first Link object
   * @param linkObj2 the second Link object
   * @return an int that indicates the relative order of the links. Returns a negative number
   * if the first link has a lower cost than the second link.
   * Returns a positive number if the first link has a higher cost than
   * the second link. When the two links have the same cost, their relative order is
   * determined by the degree of the start and end nodes, as follows:
   * Returns 0 if the summed node degrees are the same for the two links.
   * Returns a negative number if the first link has a lower node degree than the second link.
   * Returns a positive number if the first link has a higher node degree than the second link.
   */
   public int compare(Object linkObj1,Object linkObj2)
   {
     int result = 0;
     Link link1 = (Link) linkObj1;
     Link link2 = (Link) linkObj2;
     // Degree is taken as the number of adjacent nodes; both end nodes must return a non-null
     // array.
     int link1StartDegree = link1.getStartNode().getAdjacentNodeArray().length;
     int link1EndDegree = link1.getEndNode().getAdjacentNodeArray().length;
     int link2StartDegree = link2.getStartNode().getAdjacentNodeArray().length;
     int link2EndDegree = link2.getEndNode().getAdjacentNodeArray().length;

     if (link1.getCost() < link2.getCost())
       result = -1;
     else if (link1.getCost() > link2.getCost())
       result = 1;
     else
     {
      // Ties in cost are broken by degree sum; e.g. 2+3=5 sorts before 3+3=6.
      if (link1StartDegree + link1EndDegree < link2StartDegree + link2EndDegree)
         result = -1;
      else if (link1StartDegree + link1EndDegree > link2StartDegree + link2EndDegree)
         result = 1;
     }
     // Returns 0 when both cost and degree sum are equal, so links compared this way can tie.
     return result;
   }    
}
