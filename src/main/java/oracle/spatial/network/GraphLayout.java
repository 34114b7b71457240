package oracle.spatial.network;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import oracle.spatial.geometry.JGeometry;

/**
 * An internal class for building a graph layout for a Network.
 * <p>
 * The GraphLayout class builds and manages a graph layout based on the
 * <I>force-directed placement method</I>.
 * <p>
 * The GraphLayout class is a utility class; all methods in this class are 
 * class methods (declared "static").
 */
class GraphLayout {
    
/**
 * Generates and set coordinates for the nodes in a graph using the
 * force directed placement method.
 *
 * @param nodes The node list of a graph.
 * @param links The link list of a graph.
 * @param xCenter The x-coordinate of the center of the final graph layout.
 * @param yCenter The y-coordinate of the center of the final graph layout.
 * @param gridWidth The width of the final graph layout.
 * @param gridHeight The height of the final graph layout.
 * @param iteration The number of iterations to compute coordinates.
 */
  static void forceDirect(Node[] nodes,
                          Link[] links,
                          double xCenter,
                          double yCenter,
                          double gridWidth,
                          double gridHeight,
                          int iteration)
  {
    // Only a null array returns early; an empty array runs the loops zero times. Every node must
    // already hold two ordinates, since getOrd(0) and getOrd(1) are read without checks.
    if (nodes== null)
      return;
    
    // Built once before the loop; neighbor sets depend only on links, not on coordinates, so they
    // stay valid while nodes move.
    HashMap node2Neighbor = getNodeNeighbors(nodes);
    Node n2;

    // K is the distance at which the attraction term is zero: log(D/K) is 0 when D equals K,
    // negative below it and positive above it.
    double K = 30; // ideal force of edge
    double fa = 30;
    double fr = 200;
    double fs = 0.1;
    double D = 1;
    // Nodes are updated in place one at a time, so within an iteration later nodes see the new
    // positions of earlier ones. Changing the order of nodes changes the layout.
    for (int t = 1; t <= iteration; t++) {
      for (int i = 0; i < nodes.length; i++) {
        double ax = 0, ay=0;
        double rx = 0 , ry = 0;

       double xx=0, yy= 0;

       Node node = nodes[i];
       double deltaX=0, deltaY = 0;
       double x1, y1, x2, y2, x0, y0, l;

       x1 = node.getOrd(0);
       y1 = node.getOrd(1);

       //////////compute global repulsive force
       // (repulsive force on node1 from all others)
    
     for ( int j = 0; j < nodes.length; j++ ) {
          if (j == i)
            continue;
          n2 = nodes[j];
          x2 = n2.getOrd(0);
          y2 = n2.getOrd(1);
          deltaX = x1 - x2;
          deltaY = y1 - y2;
          // D is reused as a scratch distance; its initial value of 1 is never read.
          D = Math.sqrt( deltaX * deltaX + deltaY * deltaY );
          // Coincident nodes would divide by zero; 0.001 keeps the force finite. The direction is
          // still zero because deltaX and deltaY are zero, so two nodes at one point never
          // separate by repulsion alone.
          if ( D == 0.0 ) {
            D = 0.001;
          }
           // Repulsion falls off as fr/D along the unit vector. For example, nodes 10 apart along
           // x give rx += 200/10 * 1 = 20.
           rx += fr / D * ( deltaX / D );
           ry += fr / D * ( deltaY / D );
        }
     
     // Compute local attractive forces

      Set adjS = (HashSet) node2Neighbor.get(node);

      // getNodeNeighbors stores null for a node with no neighbors, so an isolated node feels only
      // repulsion. kv is not read.
      if (adjS != null && adjS.size() > 0 ) { 
        double kv = adjS.size();
        for (Iterator it=adjS.iterator(); it.hasNext(); ) {
              Node nw = (Node) it.next();
              x2 = nw.getOrd(0);
              y2 = nw.getOrd(1);
              deltaX = x1 - x2;
              deltaY = y1 - y2;
              D = Math.sqrt( deltaX * deltaX + deltaY * deltaY );
              if ( D == 0.0 ) {
                D = 0.001;
              }
              // The sign is such that a neighbor farther than K gives a positive ax, which the
              // update subtracts, pulling the node closer. For example, D = 30e gives 30 * 1 = 30
              // along the unit vector.
              ax += fa * (Math.log(D/K)) * ( deltaX / D );
              ay += fa * (Math.log(D/K)) * ( deltaY / D );
            }
      }

      // Move the node along the resulting net force.
       xx += ( 0 - (ax - rx) * fs);
       // The step is fs times the net force (repulsion minus attraction); there is no cooling,
       // clamping or use of the grid bounds, so nodes can leave the grid area.
       yy += ( 0 - (ay - ry) * fs);

       // The MDPoint and the geometry are both replaced, so later nodes in this pass read the
       // moved coordinates.
       setNodeLocation(node, x1 + xx, y1 + yy);
   }
 }
}

  /**
   * Centers the layout at half the grid size, so the grid spans from 0 to gridWidth and from 0 to
   * gridHeight.
   */
  static void forceDirect(Network net, double gridWidth, double gridHeight,
                          int iteration) {
    if (net == null)
      return;
    forceDirect(net.getNodeArray(), net.getLinkArray(),
                gridWidth/2, /* the center of the final graph */
                gridHeight/2,
                gridWidth,
                gridHeight,
                iteration);
  }

/**
 * Initializes the coordinates of the nodes in a graph.
 *
 * @param nodes The node list of a graph.
 * @param xCenter The x-coordinate of the center of the initial graph layout.
 * @param yCenter The y-coordinate of the center of the initial graph layout.
 * @param gridWidth The width of the initial graph layout.
 * @param gridHeight The height of the initial graph layout.
 * @param integer If true, then set integer values (number without fraction).
 */
  static void initNodeLocation(Node[] nodes,
                               double xCenter, double yCenter,
                               double gridWidth, double gridHeight,
                               boolean integer)
  {
    if (nodes == null)
      return;
    

   // This map is not used.
   HashMap node2Neighbor = new HashMap();


     for ( int i = 0; i < nodes.length; i++ ) {
          Node n1 = nodes[i];

          // Points land in the middle half of the grid. For example, with gridWidth 100 and
          // xCenter 0, x falls in [-25, 25).
          double x1 =  ( Math.random() - 0.5 ) * 0.5 * gridWidth + xCenter;
          double y1 =  ( Math.random() - 0.5 ) * 0.5 * gridHeight + yCenter;
          if (integer) {
            x1 = Math.round(x1);
            y1 = Math.round(y1);
          }
          setNodeLocation(n1, x1, y1);
       }
    }

  static void initNodeLocation(Network net, double gridWidth,
                               double gridHeight)
  {
    // Centers at the origin, so the grid is taken as spanning -w/2 to w/2, unlike
    // forceDirect(Network...), which centers at half the grid size.
    initNodeLocation(net.getNodeArray(), 0, 0,gridWidth, gridHeight);
  }

  static void initNodeLocation(Node[] nodes, double xCenter, double yCenter,
                               double gridWidth, double gridHeight)
  {
    initNodeLocation(nodes, xCenter, yCenter,gridWidth, gridHeight, false);
  }


  /**
   * Computes the average link length, ignoring self loops.
   * Returns 0 if there is no such link.
   */
  static double averageLinkLength(Link[] links) {
    double total = 0;
    if (links == null)
      return total;
    int cnt = 0;
    for (int i = 0; i< links.length; i++)  {
      Link link = links[i];
      // Assumes no null entries and that every link has both end nodes.
      Node sn = links[i].getStartNode();
      Node en = links[i].getEndNode();
      // This is a reference comparison, so a self loop is recognized only when the start and end
      // are the same Node object.
      if (sn != en) {
        // Divides by the count of non-loop links only, so a graph of only self loops returns 0
        // rather than NaN.
        total +=  sn.distance(en);
        cnt ++;
      }
    }
   if (cnt == 0)
     return 0;
   total = total/cnt;
   return total;
  }


/**
 * Gets the set of adjacent nodes for a all nodes in a graph.
 * 
 * <p>
 * @param nodes The node list of a graph.
 * @return the map from each node to its set of neighbors.
 */ 
  static HashMap getNodeNeighbors(Node[] nodes) {
    HashMap map = new HashMap();
    if (nodes == null)
      return map;
    for (int i=0; i<nodes.length; i++)  {
      Node node = nodes[i];
      // Nodes without neighbors map to null, not to an empty set; callers must check for null.
      Set adjS = getAdjNodeSet(node);
      map.put(node,adjS);
    }
    return map;
  }

  /**
   * Attractive forces.
   *
   * <p>
   * @param edgeNumber The number of edges.
   * @param distance The distance between the nodes.
   * @param k The ideal edge length.
   * @param area Lay out area.
   * @param nodeNumber The number of nodes.
   * @return the attractive force.
   */
  static double attForce(double edgeNumber, double distance, double k,
                         double area, double nodeNumber) {
    // edgeNumber and nodeNumber are ignored; the force is linear in distance minus k and scaled
    // down by area.
    double f = distance-k;
    f = f/area;
    return f;
  }

  /**
   * Replusive forces.
   *
   * <p>
   * @param nodeNumber The number of nodes.
   * @param x The distance between the nodes.
   * @param k The ideal edge length.
   * @param area Lay out area.
   * @return the repulsive force.
   */
  static double repForce(double nodeNumber, double  x, double k, double area) {
    double f;
    // Pairs farther apart than 2k exert no repulsion. x must be nonzero, or the division gives an
    // infinity.
    if (x > 2*k)
       return 0;
    else {
      f = -nodeNumber*area*k*k/x;
      return f;
    }
  }


/**
 * Sets the location of a node in a graph.
 * <p>
 * @param node The node to set location.
 * @param x1 The x-coordinate for the node.
 * @param y1 The y-coordinate for the node.
 */
  static void setNodeLocation(Node node, double x1, double y1)
  {
        int dim = 2;
        // SRID 0 is passed as given; the point carries no coordinate system of its own.
        int srid= 0;

        double[] dp = new double[2];
        dp[0] = x1;
        dp[1] = y1;

        JGeometry geom = JGeometry.createPoint(dp, dim, srid);
        // Keeps the node's MDPoint and its geometry in step; both are replaced with new objects.
        node.setMDPoint(NetworkFactory.createMDPoint(x1,y1));
        node.setGeometry(geom);
  }

/**
 * Gets the set of adjacent nodes for a given node in a graph.
 * <p>
 * @param n The node to check.
 * @return the set of neighbors, or null if the node has none.
 */ 
  static Set getAdjNodeSet(Node n) {
      // getIncidentLinks must not return null. Both ends are checked because a link may be stored
      // with this node at either end.
      Link[] links = n.getIncidentLinks();
      Set s = new HashSet();
      for ( int i = 0; i < links.length; i++ ) {
      Link lkw = links[i];
      Node sn = lkw.getStartNode();
      Node en = lkw.getEndNode();
      if (sn != en) {
        if ( sn == n ) {
          s.add(en);
        }
        if ( en == n ) {
          s.add(sn);
        }
      }
    }
    if (s.size() == 0)
      return null;
    else {
      return s;
    }
  }


/**
 * Sets the geometries for the nodes based on the coordinates of the nodes.
 *
 * @param nodes The node list of a graph.
 */
  static void setNodeLocation(Node[] nodes)
  {
    if (nodes== null)
      return;
        int dim = 2;
        int srid= 0;
        // Rebuilds only the geometry from the current ordinates; the MDPoint is left as is.
        for (int i=0; i<nodes.length; i++)  {

        double[] dp = new double[2];
        Node node = nodes[i];
        dp[0] = node.getOrd(0);
        dp[1] = node.getOrd(1);

        JGeometry geom = JGeometry.createPoint(dp, dim, srid);
        node.setGeometry(geom);
     }
  }


// Counts the pairs of crossing Links with a simple-minded (O(n^2))
// algorithm and prints the count.
static void findCrossLinks(Link[] links) {
    int crossno = 0;

    for (int i = 0; i < links.length; i++) {
        Link la = links[i];
        for (int j = i+1; j < links.length; j++) {
            if (linkIntersect(la, links[j]))
                  crossno ++;
        }
    }
    System.out.println(crossno + " Edge Crossing...");
}

// linkIntersect() returns true if link l1 intersects l2 and false otherwise.
static boolean linkIntersect(Link l1, Link l2) {

    Node a = l1.getStartNode();
    Node b = l1.getEndNode();
    Node c = l2.getStartNode();
    Node d = l2.getEndNode();
	// A strict proper crossing test: collinear links, or links that only touch at an endpoint,
	// give a zero product and are not counted.
	if ((area2(a,b,c) * area2(a,b,d)) < 0.0 &&
	    (area2(c,d,a) * area2(c,d,b)) < 0.0)
	    return true;
	else 
	    return false;
}

// area2() is a utility routine used by linkIntersect(): determines
// if the a,b,c are a right, left, or curve to the right or left.
static double area2(Node a, Node b, Node c) {
	// Twice the signed area of triangle a,b,c. The sign gives the turn direction: positive for
	// counterclockwise and zero for collinear points.
	return a.getOrd(0) * b.getOrd(1) - a.getOrd(1) * b.getOrd(0) +
	       a.getOrd(1) * c.getOrd(0) - a.getOrd(0) * c.getOrd(1) +
	       b.getOrd(0) * c.getOrd(1) - c.getOrd(0) * b.getOrd(1);
}




/**
 * Maps the node coordinates into a frame, keeping the aspect ratio.
 *
 * @param nodes The nodes.
 * @param offsetX The offset X of the graph.
 * @param offsetY The offset Y of the graph.
 * @param height The height of the frame for the graph.
 * @param width The width of the frame for the graph.
 */ 
  static void mapNodeLocation(Node[] nodes,
                              double offsetX, double offsetY,
                              double  height, double  width)
  {

    double minX, minY, maxX, maxY;


    if (nodes== null)
      return;
    // An empty array keeps the sentinel bounds, and the later arithmetic then yields non-finite
    // values, but no node is written.
    minX = Double.MAX_VALUE;
    minY = Double.MAX_VALUE;
    maxX = -Double.MAX_VALUE;
    maxY = -Double.MAX_VALUE;

    for (int i=0; i<nodes.length; i++)  {
	Node n = nodes[i];

        // Bounds come from the MDPoint, while the result is written through setOrd; these must
        // refer to the same coordinates for repeated calls to work.
        MDPoint point = n.getMDPoint();
	if (point.getOrd(0) > maxX) maxX = point.getOrd(0);
	if (point.getOrd(0) < minX) minX = point.getOrd(0);
	if (point.getOrd(1) > maxY) maxY = point.getOrd(1);
	if (point.getOrd(1) < minY) minY = point.getOrd(1);
    }
	

    double  xCenter,yCenter;

    // this is the min and max of the input graph
    xCenter = (minX + maxX)*0.5;
    yCenter = (minY + maxY)*0.5;

    double  xDistance, yDistance;
    xDistance = maxX - minX;
    yDistance = maxY - minY;

    double  xdiff, ydiff;
    xdiff = xDistance;
    ydiff = yDistance;
    // Widens the smaller span so that both axes share one scale. For example, spans of 100 by 50
    // in a 200 by 200 frame give ydiff 100, so both scales are 2. A zero span gives division by
    // zero, and the coordinates become NaN or infinite.
    if (yDistance /xDistance < height / width) {
        ydiff = (height/width) *xDistance; // change the diff to keep the ratio
    } else {
        xdiff = (width/height) *yDistance; // change the diff to keep the ratio
    }


    double sx, sy;
    double x1, y1;

    double  xScale, yScale, xOffsetScale,yOffsetScale;

    // These are computed but never used; the result is centered on offsetX and offsetY, not on the
    // frame center.
    xOffsetScale = (width*0.5);
    yOffsetScale = (height*0.5);
    xScale = width / xdiff;
    yScale = height / ydiff;

    for (int i=0; i<nodes.length; i++)  {
         MDPoint point = nodes[i].getMDPoint();
         sx = point.getOrd(0);
         sy = point.getOrd(1);
          x1 = ((sx - xCenter) * xScale) + offsetX;
          y1 = ((sy - yCenter) * yScale) + offsetY;
         
         nodes[i].setOrd(0,x1);      
         nodes[i].setOrd(1, y1);      

    }
  }
}
