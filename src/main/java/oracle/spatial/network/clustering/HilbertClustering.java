package oracle.spatial.network.clustering;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Orders points along a Hilbert curve and cuts the ordered list into runs of near-equal size, so
 * points next to each other on the curve land in the same cluster.
 */
public class HilbertClustering {

	private Point2D[] pts;
	private long n;
	
	public HilbertClustering (Point2D [] pts, long n) {
		this.n = n;
		this.pts = pts;
	}
	
	
//Converting (x,y) to d
  private long hilbertXY2d(long x, long y)
  {
      long rx, ry, s, d=0;
      long a = 0, b = 0;
      // n is the grid side length; the walk starts at the top bit n/2 and halves each level, so n
      // should be a power of two.
      s=n>>1;
      long temp;
      while (s>=1){
          rx = ( (x & s) > 0 ? 1:0   );
          ry = ( (y & s) > 0 ? 1:0   );       
          
          // Each level adds s*s times the quadrant number 0..3 taken from (3*rx)^ry, e.g. rx=1,
          // ry=0 gives 3*s*s.
          d += (s * s * ((3 * rx) ^ ry));

          // Rotating the lower quadrants keeps the curve continuous; the reflection uses the
          // coordinates from before the swap.
          if (ry == 0) {
              if (rx == 1) {
            	 a=x;b=y;
                  x = (s-1-a); // reflect
                  y = (s-1-b);
              }  

              //Swap x and y
              temp  = x;  
              x = y;
              y = temp;
          }
          s = s/2;
      }
      return d;
  }

  //Find the minimum bounding rectangle for the given point set.
  private Point2D [] computeMbr(){
	  // Starts max at -MAX_VALUE, not MIN_VALUE, which is the smallest positive double and would
	  // fail for negative coordinates.
	  double minx = Double.MAX_VALUE;
	  double miny = Double.MAX_VALUE;
	  double maxx = -Double.MAX_VALUE;
	  double maxy = -Double.MAX_VALUE;
	  
	  for (int i=0;i<pts.length;i++) {
		  if (pts[i].getX()>maxx)
			  maxx = pts[i].getX();
		  
		  if (pts[i].getY()>maxy)
			  maxy = pts[i].getY();
		  
		  if (pts[i].getX()<minx)
			  minx = pts[i].getX();
		  
		  if (pts[i].getY()<miny)
			  miny = pts[i].getY();
		  		  
	  }
	  Point2D [] mbr = new Point2D [2];
	  mbr[0] = new Point2D.Double(minx,miny);
	  mbr[1] = new Point2D.Double(maxx,maxy);
	  return mbr;
  }
  
  //Scales up MBR to improve results.
  private Point2D [] scaleMbr(Point2D [] mbr, double factor) {
	  // Grows the box about its centre; a factor of 1.05 gives 2.5% margin on each side.
	  double cx = (mbr[0].getX() + mbr[1].getX())*0.5d; 
	  double cy = (mbr[0].getY() + mbr[1].getY())*0.5d;
	  Point2D [] scmbr = new Point2D [2];
	  scmbr[0] = new Point2D.Double(cx-(cx-mbr[0].getX())*factor,cy-(cy - mbr[0].getY())*factor);
	  // The upper corner mirrors the lower one around the centre, so only mbr[0] is needed.
	  scmbr[1] = new Point2D.Double(cx+(cx-mbr[0].getX())*factor,cy+(cy - mbr[0].getY())*factor);
	  return scmbr;
  }
  
  //Converts points coordinates to the range [0, n] relative to the
  //scaled minimum bounding rectangle.
  private long [] point2Longs(Point2D p,Point2D mbr[]) {
	  // A zero width or height (all points on one line) makes the division NaN or infinite, and
	  // the clamps below then decide the value.
	  double width = Math.abs(mbr[1].getX() - mbr[0].getX());
	  double height = Math.abs(mbr[1].getY() - mbr[0].getY());  
	  long [] longs = new long [2];
	  
	  // Maps a coordinate to 0..n, e.g. the centre of the box maps to n/2; values beyond the
	  // box are clamped.
	  longs[0] = (long)(n*((p.getX() - mbr[0].getX())/width)); //x
	  longs[1] = (long)(n*((p.getY() - mbr[0].getY())/height)); //y
	  if (longs[0]<0) longs[0]=0;
	  if (longs[0]>n) longs[0]=n;
	  if (longs[1]<0) longs[1]=0;
	  if (longs[1]>n) longs[1]=n;
	  return longs; 
  }
  
//Compute Hilbert values for each point
  private long [] computeHilbertValues() {
	  long [] hvalues = new long[this.pts.length];

	  Point2D [] mbr = computeMbr();	
	  // The margin keeps every point strictly inside the scaled box, so none lands exactly on the
	  // n edge.
	  Point2D [] scmbr = scaleMbr(mbr,1.05);	
	  for (int i=0;i<pts.length;i++) {
		  long [] longs = point2Longs(pts[i],scmbr);
		  hvalues[i] = hilbertXY2d(longs[0],longs[1]); 
	  }
	  return hvalues;  
  }
  
  //sort points associated with Hilbert values  
  private int [] sortByHilbertValues(long [] hv) {
	  int [] ids = new int[this.pts.length];  
	  for (int i=0; i<pts.length; i++) {
		  ids[i] = i;  
	  }
	  int length = ids.length;
	  // Equal Hilbert values keep no defined order after sorting, because the entries come from a
	  // HashMap.
	  Map<Integer, Long> map = new HashMap<Integer, Long>(length);

	  for (int key=0; key<length; key++)
	      map.put(ids[key], hv[key]);

	  List<Map.Entry<Integer, Long>> l = new ArrayList<Map.Entry<Integer, Long>>(map.entrySet());

	  Collections.sort(l, new Comparator<Object>() {
		  @SuppressWarnings("unchecked")
		  public int compare(Object o1, Object o2) {
		    return ((Comparable<Long>)((Map.Entry<Integer, Long>)o1).getValue())
		    .compareTo(((Map.Entry<Integer, Long>)o2).getValue());
	    }
	  });

	  int [] sortedIds = new int[length];
	    
	  for (int i = 0; i < l.size(); i++) {
		  sortedIds[i] = l.get(i).getKey().intValue();
	  }
	    
	  l.clear();
	  map.clear();
	  return sortedIds;
  }
  
  //create an array of point ids and run hilbert ordering for them.
  private int [] getClusterOrder(){
  	int [] ids = new int [this.pts.length];
  	 
  	for(int i=0; i<ids.length ; i++) {
  		ids[i] = i;
  	}
  	// The ids array above is not used; the sort builds its own ids.
  	return sortByHilbertValues(computeHilbertValues());
  }
  
  public static ArrayList<ArrayList<Point2D>> clusterAsPoints(Point2D[] pts, long n, int parts) {
	  return (new HilbertClustering(pts,n)).clusterAsPoints(parts);
  }
  
  
   
  public static ArrayList<ArrayList<Point2D>> clusterAsPoints(Point2D[] pts, int parts) {
	  // Uses 2^31 so the grid matches the 0..2^31 range produced by point2Longs.
	  long n = (long) Math.pow(2,31);
	  return (new HilbertClustering(pts,n)).clusterAsPoints(parts);
  }
  
  
  public static int[][] cluster (Point2D[] pts, long n, int parts) { 
	  ArrayList <ArrayList<Integer>>  clusters = new ArrayList<ArrayList<Integer>> ();
	  int noOfPoints = pts.length;
	  
	  HilbertClustering hc = new HilbertClustering(pts,n); 
	  int [] clusterOrder = hc.sortByHilbertValues(hc.computeHilbertValues());
	  
	  int [] pointsPerCluster = new int[parts];
	  // parts must be positive, or the division and the remainder below fail or give an empty
	  // result.
	  int minPointsPerCluster = (int) ((double)(noOfPoints)/parts);
	  
	  //distribute points equally to each cluster
	  int rem = noOfPoints % parts;
	  Arrays.fill(pointsPerCluster,minPointsPerCluster);
	  if (rem != 0) {
		  for (int j=0; j<rem;j++) {
		   pointsPerCluster[j] = pointsPerCluster[j] + 1;
		  }		  
	  }
	  int counter = 0;
	  for (int i=0; i<pointsPerCluster.length; i++) {
		  ArrayList<Integer> cluster = new ArrayList<Integer>();
		  for (int j=1; j<=pointsPerCluster[i];j++) {
			  // counter walks clusterOrder once, so every point goes to exactly one cluster, in
			  // curve order.
			  cluster.add(clusterOrder[counter++]);
		  }
		  clusters.add(cluster);
	  }
	  
	  int [][] cl = new int [clusters.size()][];
	  int i=0;
	  
	  //convert clusters to return type
	  for (ArrayList<Integer> list: clusters) {
		  cl[i] = new int[list.size()];
		  for (int j=0; j<list.size(); j++) {
			  cl[i][j] = list.get(j);
		  }
		  i++;
	  }
	  return cl;
  }
  
  public static int[][] cluster (Point2D[] pts, int parts) {
	  long n = (long) Math.pow(2,31);
	  return cluster(pts,n,parts);
  }
 
  //order points and create the desired number of clusters. 
  private ArrayList<ArrayList<Point2D>> clusterAsPoints(int parts) {
	  ArrayList <ArrayList<Point2D>>  clusters = new ArrayList<ArrayList<Point2D>> ();
	  int noOfPoints = this.pts.length;
	    
	  int [] clusterOrder = sortByHilbertValues(computeHilbertValues());
	  
	 
	  int [] pointsPerCluster = new int[parts];
	  int minPointsPerCluster = (int) ((double)(noOfPoints)/parts);
	  
	  //distribute points equally to each cluster
	  int rem = noOfPoints % parts;
	  Arrays.fill(pointsPerCluster,minPointsPerCluster);
	  if (rem != 0) {
		  for (int j=0; j<rem;j++) {
		   pointsPerCluster[j] = pointsPerCluster[j] + 1;
		  }		  
	  }
	  int counter = 0;
	  for (int i=0; i<pointsPerCluster.length; i++) {
		  ArrayList<Point2D> cluster = new ArrayList<Point2D>();
		  for (int j=1; j<=pointsPerCluster[i];j++) {
			  cluster.add(this.pts[clusterOrder[counter++]]);
		  }
		  clusters.add(cluster);
	  }
	  return clusters;
  }
  
  public static int [] getClusterOrder(Point2D [] pts,int parts) {
	  long n = (long) Math.pow(2,31);
	  HilbertClustering hc = new HilbertClustering(pts,n);
	  return hc.getClusterOrder();
  }
  
  //generate randomly distributed point coordinates in given bounds 
  private static Point2D[] randomPoints(int no, double minx, double maxx, double miny, double maxy) {
	  Point2D [] pts = new Point2D [no];
	  for (int i=0;i<no;i++) {
	      pts[i] = new Point2D.Double(minx+Math.random()*(maxx-minx),miny+Math.random()*(maxy-miny));
	  }
	  return pts;
  }

  //generate a sample grid of coordinates starting from (0,0) and a cell size.
  private static Point2D[] gridPoints(int ncell, int cellSize) {
	  Point2D[][] pts = new Point2D[ncell][ncell];
	  Point2D[] pointset;  
	    
	  for (int i=0; i<ncell;i++) {
		  for (int j=0; j<ncell;j++) {			  
			  pts[i][j] = new Point2D.Double(i*cellSize,j*cellSize);		  
		  }
	   }
	  
	  pointset = new Point2D[ncell*ncell];
	  
	  int counter = 0;
	  for (int i=0; i<ncell;i++) {
		  for (int j=0; j<ncell;j++) {			  
			  pointset[counter]= pts[i][j];		  
			  counter++;
		  }
	   }
	  
	  return pointset;	  
  }
  
  private static void printPoints (int [] clusterOrder,Point2D [] pts, long [] hValues, int nearCellSize) {
	  
	  System.out.println("No Of Points:"+clusterOrder.length+"\n");
	  
	  for (int i=0; i<clusterOrder.length; i++) {
		  System.out.println(pts[clusterOrder[i]].getX()+"  "+pts[clusterOrder[i]].getY());
		  // nearCellSize must be nonzero or the modulo throws.
		  if ((i+1)%nearCellSize == 0) 
			  //print point coordinates in groups as two points are close when their hilbert partition is small 
		  	  System.out.println("\n");
	  }
	  System.out.println("\n");
  }
  
  private static void printClusters (ArrayList<ArrayList<Point2D>> cl) {
   
	  System.out.println("\nNo Of Clusters:"+cl.size()+"\n"); 
		
	  for (int i=0; i< cl.size(); i++) {
		  System.out.println("Cluster:"+i+"->(noOfPoints:"+cl.get(i).size()+")"+"\n");
		  
		  for (Point2D p: cl.get(i)) {
			  System.out.println(p.getX()+"  "+p.getY());
		  }
		  System.out.println("\n");
	  }
  }
  
//convert point idsets that belong to clusters to actual points.  
  private static ArrayList<ArrayList<Point2D>> idsToPoints(int[][] cluster, Point2D[] pts) {
	  
	  ArrayList<ArrayList<Point2D>> pClusters = new ArrayList<ArrayList<Point2D>>();
	  for (int i=0; i<cluster.length; i++) {
		  ArrayList<Point2D> pCluster = new ArrayList<Point2D>();
		  for (int j=0; j<cluster[i].length; j++) {
			  pCluster.add(pts[cluster[i][j]]);		  
		  }
		  pClusters.add(pCluster);
	  }  
	  return pClusters;
  }
	  
 //return the array of points in the order after clustering process 
  private Point2D [] getClusterOrder(Point2D [] pts) {
	  	int [] ids = new int [pts.length];
	  	 
	  	for(int i=0; i<ids.length ; i++) {
	  		ids[i] = i;
	  	}
	  	// Orders this.pts, yet the result is filled from the argument, so both arrays must have
	  	// the same length and order.
	  	int [] order = sortByHilbertValues(computeHilbertValues());
	  	Point2D [] result = new Point2D [pts.length];
	  	for (int i=0; i<pts.length;i++) {
	  		result[i] = pts[order[i]];
	  	}
	  	return result;
  } 
  
  public static void main(String[] args) {
	  
	    int no = 100;
	    int nCell = 9;  // number of clusters
	    long n = (long)Math.pow(2,31); //max accuracy (the one used in point2long conversions)
	    int [] ids = new int[no]; //starting ids
	    
	    for (int i=0; i<no;i++) {
	    	ids[i] = i;
	    }
	    
	 // assign coordinate values to point ids
	    Point2D[] pts = randomPoints(no,0,360,0,90);
	    
	// cluster points
	    HilbertClustering p = new HilbertClustering(pts,n);
	    long ss = System.currentTimeMillis();
	    ArrayList <ArrayList<Point2D>> cl0 = p.clusterAsPoints(nCell);
	    System.out.println("Hilbert ordering took :"+(System.currentTimeMillis()-ss)+" ms...");
	 // print results     
	   printClusters(cl0);
	   printClusters(clusterAsPoints(pts,n,nCell));
	   //testing static methods
	   int [][] res = cluster(pts,n,nCell);
	   printClusters(idsToPoints(res, pts));
	   
  } 
}
