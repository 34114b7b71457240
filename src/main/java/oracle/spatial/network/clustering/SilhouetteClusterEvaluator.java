/*
 * Scores a clustering by its mean silhouette value. For each point, a is its mean distance to the
 * other members of its own cluster, and b is its lowest mean distance to the members of any other
 * cluster. The point's score is (b-a)/max(a,b), which lies in [-1, 1]. One shared instance is
 * handed out by getClusterEvaluator.
 */
package oracle.spatial.network.clustering;

import java.awt.geom.Point2D;

public class SilhouetteClusterEvaluator implements ClusterEvaluator {

  private static SilhouetteClusterEvaluator instance = new SilhouetteClusterEvaluator();

  public static SilhouetteClusterEvaluator getClusterEvaluator() {
    return instance;
  }

  public double evaluate(Point2D.Double[] points, int[][] clusters) {
    double s = 0;
    for (int i = 0; i < clusters.length; i++) {
      for (int j = 0; j < clusters[i].length; j++) {
        double a = computeA(points, clusters, i, j);
        double b = computeB(points, clusters, i, j);
        double diff = 0d;
        // Both branches compute (b-a)/max(a,b), and equal a and b leave 0. Example: a=2, b=4 gives
        // 1-0.5=0.5.
        if (a < b) {
          diff = 1d - a / b;
        } else if (a > b) {
          diff = b / a - 1d;
        }
        s += diff;
      }
    }
    // Dividing by the total point count means any point not listed in a cluster contributes 0.
    return s / (double) points.length;
  }

  private double computeA(Point2D.Double[] points, int[][] clusters, int c, int p) {
    double a = 0d;
    int clusterSize = clusters[c].length;
    // A single-member cluster gets a=0, so its point scores 1 whenever b is positive.
    if (clusterSize <= 1) {
      return 0d;
    }
    int pIndex = clusters[c][p];
    for (int i = 0; i < clusterSize; i++) {
      if (i != p) {
        int index = clusters[c][i];
        a += euclideanDistance(points[pIndex], points[index]);
      }
    }
    return a / (double) (clusterSize - 1);
  }

  private double computeB(Point2D.Double[] points, int[][] clusters, int c, int p) {
    double neighborCluster = -1;
    double b = Double.MAX_VALUE;
    int pIndex = clusters[c][p];
    // Skips the point's own cluster and keeps the smallest per-cluster mean distance. With only
    // one cluster, b stays at MAX_VALUE.
    for (int i = 0; i < clusters.length; i++) {
      if (i == c) {
        continue;
      }
      double nb = 0d;
      int clusterSize = clusters[i].length;
      for (int j = 0; j < clusterSize; j++) {
        int index = clusters[i][j];
        nb += euclideanDistance(points[pIndex], points[index]);
      }
      nb = nb / (double) clusterSize;
      if (nb < b) {
        b = nb;
        neighborCluster = i;
      }
    }
    return b;
  }

  public static double euclideanDistance(Point2D.Double p1, Point2D.Double p2) {
    return Math.sqrt(square(p1.x - p2.x) + square(p1.y - p2.y));
  }

  private static double square(double a) {
    return a * a;
  }

}
