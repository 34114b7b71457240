/*
 * Splits 2-D points into a requested number of clusters by repeated bisection: each set is cut
 * across its direction of greatest spread, with the share of points on each side matching the
 * number of clusters still to be made from that side. A breadth-first loop keeps two parallel
 * queues, one of point-index sets and one of how many clusters each must become, and a set is
 * final once its count reaches 1. Each cut finds the principal axes from the set's scatter sums,
 * projects every point onto the major axis, sorts indices by that projection and takes the lowest
 * part as the left half. Results come back as index arrays or point lists.
 */
package oracle.spatial.network.clustering;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

public class BisectClustering {
    private Point2D[] pts;
    
    public BisectClustering(Point2D[] pts){
        this.pts = pts;
    }
    
    /**
     * The loop here duplicates the instance clusterAsPoints; only the final conversion to index
     * rows differs.
     */
    public static int[][] cluster(Point2D[] pts,int noOfClusters) {
        BisectClustering bc = new BisectClustering(pts);
        Set<Set<Integer>> result = new HashSet<Set<Integer>>();
        Set<Integer> entireSet = new HashSet<Integer>();
        
        for (int i = 0; i < pts.length; i++) {
            entireSet.add(i);
        }
        
        // parts and sets are always added and polled together, so the head of parts is the cluster
        // count for the head of sets.
        Queue<Integer> parts = new LinkedList<Integer>();
        Queue<Set<Integer>> sets = new LinkedList<Set<Integer>>();
        parts.add(noOfClusters);
        sets.add(entireSet);
        while (parts.size() > 0) {
            Integer val = parts.poll();
            Set<Integer> set = sets.poll();
            if (val > 1) {
                Set<Integer>[] pair = bc.bisect(set, val);
                // An odd count gives the extra cluster to the left half, e.g. 5 splits into 3 and
                // 2, matching the larger left share bisect computes for the same count.
                if(val%2==1){
                    parts.add((val/2)+1);
                    sets.add(pair[0]);
                    
                    parts.add(val/2);
                    sets.add(pair[1]);
                    
                }else{
                    parts.add(val/2);
                    sets.add(pair[0]);
                    
                    parts.add(val/2);
                    sets.add(pair[1]);
                }
            } else {
                // A set with count 1 is a finished cluster.
                result.add(set);
            }
        }
        
        int[][] ret = new int[noOfClusters][]; 
        
        int i=0;
        // Rows come out in the HashSet's iteration order, not the order in which the bisection
        // produced them.
        for (Set<Integer> s : result) {
            ret[i] = new int[s.size()];
            int j=0;
            for(Integer x: s){
                ret[i][j++] = x;
            }
            i++;
        }
        
        return ret;
        
    }
    
    public static ArrayList<ArrayList<Point2D>> clusterAsPoints(Point2D[] pts,int noOfClusters) {
        return new BisectClustering(pts).clusterAsPoints(noOfClusters);
    }
    
    private ArrayList<ArrayList<Point2D>> clusterAsPoints(int noOfClusters) {
        Set<Set<Integer>> result = new HashSet<Set<Integer>>();
        Set<Integer> entireSet = new HashSet<Integer>();
        
        for (int i = 0; i < pts.length; i++) {
            entireSet.add(i);
        }
        
        Queue<Integer> parts = new LinkedList<Integer>();
        Queue<Set<Integer>> sets = new LinkedList<Set<Integer>>();
        parts.add(noOfClusters);
        sets.add(entireSet);
        while (parts.size() > 0) {
            Integer val = parts.poll();
            Set<Integer> set = sets.poll();
            if (val > 1) {
                Set<Integer>[] pair = bisect(set, val);
                if(val%2==1){
                    parts.add((val/2)+1);
                    sets.add(pair[0]);
                    
                    parts.add(val/2);
                    sets.add(pair[1]);
                    
                }else{
                    parts.add(val/2);
                    sets.add(pair[0]);
                    
                    parts.add(val/2);
                    sets.add(pair[1]);
                }
            } else {
                result.add(set);
            }
        }
        
        ArrayList<ArrayList<Point2D>> ret = new ArrayList<ArrayList<Point2D>>(); 
        for (Set<Integer> s : result) {
            ArrayList<Point2D> cluster = new ArrayList<Point2D>();
            for(Integer i: s){
                cluster.add(pts[i.intValue()]);
            }
            ret.add(cluster);
        }
        
        return ret;
    }
    
    /**
     * Returns left and right index sets; the left holds the points with the lowest projections on
     * the major axis, the right holds everything else in set.
     */
    private Set<Integer>[] bisect(Set<Integer> set, int val) {
        if (val == 1) {
            return null;
        }
        int noOfPts = set.size();
        double[] momemtums = new double[noOfPts];
        
        int[] ids = new int[noOfPts];
        int k=0;
        for(Integer id: set){
            ids[k++] = id;
        }
        
        int j = 0;
        // Both the axis and the centroid come from the same set, so projections are measured from
        // that set's own mean.
        Point2D minEigenVec = minEigenVector(set);
        Point2D center = computeCenter(set);
        
        for (int id: ids) {
            momemtums[j++] = computeMomemtum(pts[id], minEigenVec, center);
        }
        
        // ids and momemtums line up by position, so sortIndices returns the ids ordered by
        // ascending projection.
        int[] indexList = sortIndices(ids, momemtums);
        
        Set<Integer>[] retArr = new Set[2];
        
        double left;
        // left is the number of clusters assigned to the left half: ceil(val / 2).
        if(val%2==1){
            left = (val / 2) + 1;
        }else{
            left = (val / 2);
        }
        Set<Integer> leftSet = new HashSet<Integer>();
        // left is a double, so the cut size is noOfPts * left / val rounded down, e.g. 10 points
        // with val 3 gives 10 * 2 / 3 = 6.67, so 6 on the left; 500 points with val 16 gives
        // exactly 250.
        for (int i = 0; i < (int) (noOfPts * left / val); i++) {
            leftSet.add(new Integer(indexList[i]));
        }
        Set<Integer> rightSet = new HashSet<Integer>();
        // The right half is the set minus the left half, so no point is lost when the cut size is
        // rounded down.
        rightSet.addAll(set);
        rightSet.removeAll(leftSet);
        retArr[0] = leftSet;
        retArr[1] = rightSet;
        return retArr;
    }

    /**
     * Pairs each id with its projection through a map keyed by id and sorts the entries by value;
     * ids must be distinct, which holds because they come from a Set.
     */
    private int[] sortIndices(int[] ids, double[] momemtums) {
        int len = ids.length;
        
        Map<Integer,Double> mapData = new HashMap<Integer,Double>(len);
        
        for (int i = 0; i < len; i++) {
            mapData.put(ids[i], momemtums[i]);
        }
        
        List<Map.Entry<Integer, Double>> listData = new ArrayList<Map.Entry<Integer, Double>>(mapData.entrySet());
        
        Collections.sort(listData, new Comparator<Object>() {
            public int compare(Object o1, Object o2) {
                Map.Entry m1 = (Map.Entry) o1;
                Map.Entry m2 = (Map.Entry) o2;
                return ((Comparable<Double>) m1.getValue()).compareTo((Double) m2.getValue());
            }
        });
        
        int[] sortedArr = new int[len];
        
        for (int i = 0; i < listData.size(); i++) {
            sortedArr[i] = listData.get(i).getKey();
        }
        
        listData.clear();
        mapData.clear();
        
        return sortedArr;
    }

    /**
     * Finds the unit eigenvector of the smaller eigenvalue of the 2x2 scatter matrix [[sumXX,
     * sumXY], [sumXY, sumYY]], i.e. the direction along which the points vary least.
     */
    private Point2D minEigenVector(Set<Integer> set) {
        Point2D P_avg = computeCenter(set);
        double Xavg = P_avg.getX();
        double Yavg = P_avg.getY();
        double sumXX = 0.0;
        double sumYY = 0.0;
        double sumXY = 0.0;
        for (Integer id : set) {
            double x_i = pts[id.intValue()].getX();
            double y_i = pts[id.intValue()].getY();
            sumXX += (x_i - Xavg) * (x_i - Xavg);
            sumYY += (y_i - Yavg) * (y_i - Yavg);
            sumXY += (x_i - Xavg) * (y_i - Yavg);
        }
        double b = sumXX + sumYY;
        // Smaller root of the characteristic equation lambda^2 - trace * lambda + det = 0, using
        // trace b and det sumXX * sumYY - sumXY^2.
        double lambda_min = (b - Math.sqrt(b * b - 4 * (sumXX * sumYY - sumXY * sumXY))) / 2;

        double xMinEigenvect;
        double yMinEigenvect;
        // From (sumXX - lambda) x + sumXY y = 0, the ratio x / y is a; the vector (a, 1) is then
        // scaled to unit length.
        if (sumXX != 0 && sumXX - lambda_min != 0) {
            double a = -sumXY / (sumXX - lambda_min);
            yMinEigenvect = 1.0 / Math.sqrt(a * a + 1);
            xMinEigenvect = a * yMinEigenvect;
        } else {
            // When the formula cannot be used, an axis is chosen directly: if x varies more than
            // y, the least spread lies along y, giving (0, 1); otherwise (1, 0), which also covers
            // all points sharing one x value, where sumXX is 0.
            if (sumXX > sumYY) {
                xMinEigenvect = 0.0;
                yMinEigenvect = 1.0;
            } else {
                xMinEigenvect = 1.0;
                yMinEigenvect = 0.0;
            }
        }
        return new Point2D.Double(xMinEigenvect, yMinEigenvect);
    }

    /**
     * Dot product of the offset from the center with (-ey, ex), the vector perpendicular to the
     * minor eigenvector, so the result is the signed position along the direction of greatest
     * spread.
     */
    private double computeMomemtum(Point2D p, Point2D eigenVector, Point2D center) {
        return -eigenVector.getY() * (p.getX() - center.getX()) + eigenVector.getX() * (p.getY() - center.getY());
    }

    private static Point2D[] randomPoints(int count, double xmin, double xmax, double ymin, double ymax) {
        Point2D[] result = new Point2D[count];
        for (int i = 0; i < count; i++) {
            result[i] = new Point2D.Double(xmin + Math.random() * (xmax - xmin), ymin + Math.random() * (ymax - ymin));
        }
        return result;
    }

    /**
     * Draws count points in a disc of radius maxR around the origin from a uniform radius and a
     * uniform angle.
     */
    private static Point2D[] randomCircularPoints(int count, double maxR) {
        Point2D[] result = new Point2D[count];
        for (int i = 0; i < count; i++) {
            double r = Math.random() * maxR;
            double alpha = Math.toRadians(Math.random() * 360);
            result[i] = new Point2D.Double(Math.cos(alpha) * r, Math.sin(alpha) * r);
        }
        return result;
    }
    
    
    
    private Point2D computeCenter(int[] fromSet){
        double sumX = 0;
        double sumY = 0;
                
        double scale = fromSet.length;
        for (int i = 0; i < fromSet.length; i++) {
            Point2D p = pts[fromSet[i]];
            double x = p.getX();
            double y = p.getY();
            sumX += x;
            sumY += y;
        }
        return new Point2D.Double(sumX / scale, sumY / scale);
    }
    
    /**
     * Mean of the points at the indices in the set; an empty set gives 0/0, so both coordinates
     * come out NaN.
     */
    private Point2D computeCenter(Set<Integer> fromSet){
        double sumX = 0;
        double sumY = 0;
                
        double scale = fromSet.size();
        for (int i : fromSet) {
            Point2D p = pts[i];
            double x = p.getX();
            double y = p.getY();
            sumX += x;
            sumY += y;
        }
        return new Point2D.Double(sumX / scale, sumY / scale);
    }

    private static void printClusters(ArrayList<ArrayList<Point2D>> clusters) {
        System.out.println("\nNo Of Clusters:" + clusters.size() + "\n");
        for (int i = 0; i < clusters.size(); i++) {
            System.out.println("Cluster:" + i + "->(noOfPoints:" + clusters.get(i).size() + ")" + "\n");
            for (Point2D p : clusters.get(i)) {
                System.out.println(p.getX() + "  " + p.getY());
            }
            System.out.println("\n");
        }
    }
    
    /**
     * Converts index rows from cluster into point lists for printing.
     */
    private static ArrayList<ArrayList<Point2D>> idsToPoints(int[][] clusteredIds,Point2D[] allPointsContainer){
        ArrayList<ArrayList<Point2D>> clusters = new ArrayList<ArrayList<Point2D>>();
        for(int i=0; i<clusteredIds.length; i++){
            ArrayList<Point2D> c = new ArrayList<Point2D>();
            for(int j=0; j<clusteredIds[i].length; j++){
                c.add(allPointsContainer[clusteredIds[i][j]]);
            }
            clusters.add(c);
        }
        return clusters;
    }

    /**
     * Clusters 500 random points into 16 groups with the instance method, times and prints the
     * result, then also calls both static entry points.
     */
    public static void main(String[] args) {
        int ptCount = 500;
        int noOfClusters = 16;

        Point2D[] pts = randomPoints(ptCount, 0, 360, 0, 90);
        
        BisectClustering bc = new BisectClustering(pts);
        
        long t = System.currentTimeMillis();
        ArrayList<ArrayList<Point2D>> clusters = bc.clusterAsPoints(noOfClusters);
        
        System.out.println("Bisect clustering took " + (System.currentTimeMillis() - t) + " ms...");
        printClusters(clusters);
        
        //test the static method clusterAsPoints
        clusters = clusterAsPoints(pts, noOfClusters);
        
        //test the static method cluster
        int[][] clusterIds = cluster(pts, noOfClusters);
        
    }
}
