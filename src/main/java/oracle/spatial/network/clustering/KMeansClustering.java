/*
 * Groups 2D points into k clusters with k-means. Seeds are picked by farthest-point selection
 * starting from point 0. Each point is then assigned to its nearest centroid and the centroids are
 * recomputed as means, repeating until two consecutive assignments are identical. The result is
 * one array of point indices per cluster. Distances are squared Euclidean throughout, which keeps
 * nearest-point comparisons correct without square roots. A main method clusters random disc
 * points, writes them to a data file and prints gnuplot plot commands for it.
 */
package oracle.spatial.network.clustering;

import java.awt.geom.Point2D;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Random;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.Logger;

/**
 * Simple Java implementation of k-means algorithm.
 * Since this class only accept Java.awt.geom.Point2D point type
 * only 2D planar data can be clustered.
 */
public class KMeansClustering {
  
  /**
   * Used only for debug messages about how many rounds convergence took.
   */
  private static final Logger logger = Logger.getLogger(KMeansClustering.class.getName());
  
  /**
   * The indices reported by cluster() are positions in this array.
   */
  private Point2D.Double[] points;
  private int k;
  private int maxSize;
  private int minSize;
  
  /**
   * Converts each geometry to its Java point before delegating to the point-array constructor.
   */
  public KMeansClustering(JGeometry[] pts, int k, int maxSize, int minSize) {
    this(geometryToPoint2D(pts), k, maxSize, minSize);
  }
  
  public KMeansClustering(Point2D.Double[] points, int k, int maxSize, int minSize) {
    this.points = points;
    this.k = k;
    this.maxSize = maxSize;
    this.minSize = minSize;
  }
  
  private static Point2D.Double[] geometryToPoint2D(JGeometry[] pts) {
    Point2D.Double[] points = new Point2D.Double[pts.length];
    for (int i = 0; i < pts.length; i++) {
      // The cast needs getJavaPoint to return a Point2D.Double instance; any other Point2D subtype
      // throws ClassCastException.
      points[i] = (Point2D.Double) pts[i].getJavaPoint();
    }
    return points;
  }
  
  /**
   * main computation spent here
   * @return row indices for each cluster
   */
  public int[][] cluster() {
    // The initial centroids are the seed point objects themselves; updateCentroids builds new
    // objects, so the input points are never modified.
    int[] kPoints = initialize(k, points);
    Point2D.Double[] centroids = new Point2D.Double[k];
    for (int i = 0; i < k; i++) {
      centroids[i] = points[kPoints[i]];
    }
    // Because lastAssigned starts as null, the first convergence check fails, so at least two
    // assignment passes run before a result is returned.
    int[] lastAssigned = null;
    int[] assigned = null;
    
    int rounds = 0;
    
    // until converge
    while (true) {
      // The previous assignment must be saved before the new one is computed so the two can be
      // compared; centroids move only when the assignment has changed.
      lastAssigned = assigned;
      assigned = assignClusters(centroids);
      if (isConverged(assigned, lastAssigned)) {
        logger.debug("Total number of rounds to converge: " + rounds);
        return singleArrayToDoubleArrayResult(assigned);
      }
      centroids = updateCentroids(assigned);

      // Nothing caps the number of rounds; the loop ends only when the assignments converge,
      // logging progress every 100 rounds.
      rounds++;
      if ((rounds % 100) == 0) {
        logger.debug(rounds + " rounds.");
      }

    }
  }
  
  /**
   * @return row index of initialized k points
   */
  private static int[] initialize(int k, Point2D.Double[] points) {
    // init by using euclidean distance
    int[] kPoints = new int[points.length];
    
    // The first seed is fixed at point 0, and the remaining steps are deterministic, so the same
    // input always yields the same clusters.
    kPoints[0] = 0;
        
    // Holds the indices of the seeds chosen so far; minDistanceToSeeds measures each point against
    // every member of it.
    HashSet<Integer> set = new HashSet<Integer>(points.length);    
    set.add(kPoints[0]);
    
    // init other k-1 points
    for (int i = 1; i < k; i++) {
      double[] minDistances = new double[points.length];
      double[] weightedDistances = new double[points.length];
      
      // Each new seed is the point whose nearest existing seed is farthest away. Example: for
      // points (0,0), (3,4), (1,0) and k=2, seed 0 gives distances 25 and 1, so point 1 is chosen.
      // Existing seeds have distance 0 and cannot beat a positive distance.
      double totalMaxDistance = 0d;
      int totalMaxIndex = 0;
      
      // for each point
      for (int p = 0; p < points.length; p++) {
        // calc all points distance to the set
        // find minimum one and record it
        minDistances[p] = minDistanceToSeeds(points, set, p);
        
        // if current min distance is greater than max one
        // replace it
        if (minDistances[p] > totalMaxDistance) {
          // The strict comparison keeps the lowest index when distances tie.
          totalMaxDistance = minDistances[p];
          totalMaxIndex = p;
        }
        
      }
      
      // totalMaxIndex is the farthest point
      kPoints[i] = totalMaxIndex;
      set.add(kPoints[i]);
      
    }
    
    return kPoints;
  }
  
  /**
   * Seeding variant: the first seed is uniform at random, and each later seed is drawn with
   * probability proportional to its squared distance to the nearest seed already chosen.
   */
  private static int[] initializeRandom(int k, Point2D.Double[] points) {
    // init by using euclidean distance
    int[] kPoints = new int[points.length];
    
    kPoints[0] = getRandomIndexUniform(points.length);
        
    HashSet<Integer> set = new HashSet<Integer>(points.length);    
    set.add(kPoints[0]);
    
    // init other k-1 points
    for (int i = 1; i < k; i++) {
      double[] minDistances = new double[points.length];
      double[] weightedDistances = new double[points.length];
      
      double totalMax = 0d;
      
      // for each point
      for (int p = 0; p < points.length; p++) {
        // calc all points distance to the set
        // find minimum one and record it
        minDistances[p] = minDistanceToSeeds(points, set, p);
        
        // find the max distance
        if (minDistances[p] > totalMax) {
          totalMax = minDistances[p];
        }
        
      }

      // Dividing by the maximum gives the farthest point weight 1. Existing seeds get weight 0 and
      // therefore can never be drawn.
      for (int p = 0; p < points.length; p++) {
        // calculate normalized weight
        weightedDistances[p] = minDistances[p] / totalMax;
      }

      kPoints[i] = getRandomIndexNonUniform(weightedDistances);
      set.add(kPoints[i]);
      
    }
    
    return kPoints;
  }
  
  /**
   * find the min squared distance between a point and all seed points.
   * @param points
   * @param set
   * @param p the current point index involved
   * @return the minimum squared distance to the seeds
   */
  private static double minDistanceToSeeds(Point2D.Double[] points, HashSet<Integer> set, int p) {
    // Starting at MAX_VALUE guarantees the first seed examined replaces it.
    double min = Double.MAX_VALUE;
    
    for (int index : set) {
      double d = euclideanDistanceSq(points[p], points[index]);
      if (d < min) {
        min = d;
      }
    }
    
    return min;
  }
  
  // picks an index at random, weighted by the given values
  private static int getRandomIndexNonUniform(double[] array) {
    // Weights are scaled by one million to integers so the draw can use long prefix sums. Example:
    // weights {0, 0.5, 1} become {0, 500000, 1000000} with prefix sums {0, 500000, 1500000}. An r
    // below 500000 picks index 1; a larger r picks index 2.
    long[] wInteger = new long[array.length];
    for (int i = 0; i < wInteger.length; i++) {
      wInteger[i] = (int)(array[i] * 1000000d);
    }
    
    long[] wSums = new long[wInteger.length];
    wSums[0] = wInteger[0];
    for (int i = 1; i < wSums.length; i++) {
      wSums[i] = wSums[i - 1] + wInteger[i];
    }
    
    // find out above element position
    long r = (long)(Math.random() * wSums[wSums.length - 1]);
    int index = findIndex(wSums, r);
    return index;
    
  }
  
  /**
   * Searches the whole prefix-sum array.
   */
  private static int findIndex(long[] wSums, long r) {
    return findIndex(wSums, r, 0, wSums.length);    
  }
  
  /**
   * find out the first element position that
   * a min element is greater than or equal to
   * r + 1 (note r is in [0, wSums[wSums.length-1])).
   * 
   * @param wSums
   * @param r
   * @return the index of element
   */
  private static int findIndex(long[] wSums, long r, int start, int end) {
    // Lower-bound binary search over nondecreasing prefix sums, with hi exclusive. Example: sums
    // {0, 500000, 1500000} and r=600000 give target 600001. At m=1, 500000 is too small, so lo
    // becomes 2; at m=2 the sum is large enough, so hi becomes 2, and the search returns 2.
    int m = 0;
    int lo = start;
    int hi = end;
    while (lo < hi) {
      m = (lo + hi) / 2;
      if (wSums[m] < (r + 1)) {
        lo = m + 1;
      } else {
        hi = m;
      }
    }
    if (wSums[lo] >= (r + 1)) {
      return lo;
    } else {
      return -1;
    }
  }
  
  /**
   * Creates a fresh Random on every call.
   */
  private static int getRandomIndexUniform(int arrayLength) {
    return new Random().nextInt(arrayLength);
  }
  
  /**
   * Counts each cluster's size first so every row is allocated exactly, then fills the rows using
   * a per-cluster cursor. Indices within a row come out ascending. Example: assigned {1,0,1} with
   * k=2 gives {{1},{0,2}}.
   */
  private int[][] singleArrayToDoubleArrayResult(int[] assigned) {
    int[] clusterSizes = new int[k];
    for (int i = 0; i < assigned.length; i++) {
      clusterSizes[assigned[i]]++;
    }
    
    int[][] clusters = new int[k][];
    for (int i = 0; i < clusters.length; i++) {
      clusters[i] = new int[clusterSizes[i]];
    }
    
    int[] indices = new int[k];
    
    for (int i = 0; i < assigned.length; i++) {
      int index = assigned[i];
      clusters[index][indices[index]] = i;
      indices[index]++;
    }
    
    return clusters;
    
  }
  
  private static boolean isConverged(int[] assigned, int[] lastAssigned) {
    // A null array means there is no earlier round to compare against.
    if (assigned == null || lastAssigned == null) {
      return false;
    }
    
    for (int i = 0; i < assigned.length; i++) {
      if (assigned[i] != lastAssigned[i]) {
        return false;
      }
    }
    
    return true;    
  }
  
  /**
   * assign cluster for each data point
   * @param centroids
   * @return assigned row index
   */
  private int[] assignClusters(Point2D.Double[] centroids) {
    // The strict less-than test sends a point that is equally close to several centroids to the
    // lowest centroid index.
    int[] assigned = new int[points.length];
    
    for (int i = 0; i < points.length; i++) {
      double minDistance = Double.MAX_VALUE;
      for (int j = 0; j < centroids.length; j++) {
        // calc the distance overhead
        double distance = euclideanDistanceSq(points[i], centroids[j]);
        // find minimum and assign it
        if (distance < minDistance) {
          minDistance = distance;
          assigned[i] = j;
        }
      }
    }
    
    return assigned;
  }
  
  /**
   * The square root is omitted because it does not change which distance is smaller.
   */
  private static double euclideanDistanceSq(Point2D.Double p1, Point2D.Double p2) {
    return square(p1.x - p2.x) + square(p1.y - p2.y);
  }
  
  private static double square(double a) {
    return a * a;
  }
  
  /**
   * Each new centroid is the arithmetic mean of the points currently assigned to that cluster.
   */
  private Point2D.Double[] updateCentroids(int[] assigned) {
    Point2D.Double[] centroids = new Point2D.Double[k];
    
    int[] counts = new int[k];
    double[] sumX = new double[k];
    double[] sumY = new double[k];
    
    for (int i = 0; i < assigned.length; i++) {
      int clusterIndex = assigned[i];
      counts[clusterIndex]++;
      sumX[clusterIndex] += points[i].getX();
      sumY[clusterIndex] += points[i].getY();
    }
    
    for (int j = 0; j < k; j++) {
      centroids[j] = new Point2D.Double(sumX[j] / counts[j], sumY[j] / counts[j]);
    }
    
    return centroids;
    
  }
  
  
  /**
   * Draws an angle and a radius uniformly, so points are spread within a disc of radius r around
   * the origin and are denser near its centre.
   */
  private static Point2D.Double[] randomCircularPoints(int no, double r) {
    Point2D.Double[] pts = new Point2D.Double[no];
    
    for (int i = 0; i < pts.length; i++) {
      double cr = Math.random() * r;
      double a = Math.toRadians(Math.random() * 360d);
      pts[i] = new Point2D.Double(Math.cos(a) * cr, Math.sin(a) * cr);
    }
    
    return pts;
  }
  
  /**
   * Returns the arithmetic mean of the points at the given indices.
   */
  private static Point2D.Double computeCenter(Point2D.Double[] points, int[] indices) {
    double avgX = 0d;
    double avgY = 0d;
    
    double totalSize = (double) indices.length;
    
    for (int index : indices) {
      Point2D.Double p = points[index];
      avgX += p.getX();
      avgY += p.getY();
    }
    avgX = avgX / totalSize;
    avgY = avgY / totalSize;
    
    return new Point2D.Double(avgX, avgY);
    
  }
  
  private static void printClusters(int[][] clusters) {
    for (int i = 0; i < clusters.length; i++) {
      System.out.print("Cluster " + i + ": ");
      for (int j = 0; j < clusters[i].length; j++) {
        System.out.print(" " + clusters[i][j]);
      }
      System.out.println();
    }
  }

  

  public static void main(String[] args) throws IOException {
	  
    int no = 100;
    int k = 5;
    
    boolean wf = true;
    boolean plot = true;
    
	Point2D.Double[] points = randomCircularPoints(no, 100);
    long start = System.currentTimeMillis();
    // The size bounds are passed as the extreme int values.
    KMeansClustering km = new KMeansClustering(points, k, Integer.MAX_VALUE, Integer.MIN_VALUE);
    int[][] clusters = km.cluster();
    printClusters(clusters);
    Point2D.Double[] centers = new Point2D.Double[k];
    // Writes each cluster as a block followed by two blank lines, which is the separation
    // gnuplot's "index" option uses to select a data set.
    String file = "/tmp/km_cluster.dat";
    FileWriter fw = new FileWriter(file,false);
    PrintWriter pw = new PrintWriter(fw);

    for (int i = 0; i < clusters.length; i++) {
      centers[i] = computeCenter(points, clusters[i]);
    }
    
    System.out.println("Operation took "+(double)(System.currentTimeMillis()-start)/1000+" sec...\n");
    long end = System.currentTimeMillis();
    System.out.println("KMeans Cluster results:\n");
    System.out.println("No. Of Points "+points.length);
    System.out.println("No. Of Clusters "+k);
    System.out.println("Avg. No. Of Points/ Cluster "+(int)((double)points.length/k)+"\n\n");
    
    
    if (wf) {
    for (int i = 0; i < clusters.length; i++) {
      for (int j = 0; j < clusters[i].length; j++) {
        Point2D.Double p = points[clusters[i][j]];
        pw.println(p.getX() + "   " + p.getY());
      }
      pw.printf("\n\n");
    }
    } 
    pw.close();
    
    
    // Prints one plot clause per cluster, each ending with gnuplot's line-continuation backslash.
    if (plot) {
      System.out.print("clear\nset pointsize 2\n");

       System.out.print("plot ");
       for (int i = 0; i < clusters.length; i++) {
        System.out.println("\"" + file + "\"" + " index " + i + " with points pointtype 1 notitle " + ", \\"); 
       }
    }
  }
  
}
