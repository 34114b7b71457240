/*
 * Groups 2-D points into clusters of near-equal size by their angle around a center point: each
 * point gets a counter-clockwise angle in degrees from the center, the point indices are sorted by
 * that angle, and the sorted run is cut into consecutive slices. The center is fixed once, in the
 * constructor, and every angle is measured from it, so a given center always yields the same
 * angular order. The static entry points build a throwaway instance and return either index arrays
 * or point lists; getClusterOrder returns the whole sorted index order without slicing.
 */
package oracle.spatial.network.clustering;

import java.awt.geom.Point2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AngularClustering {
	Point2D[] pts;
	/**
	 * Origin for every angle; when the caller passes null, the constructor replaces it with the
	 * mean of all points.
	 */
	Point2D center = null;
	
	/**
	 * The centroid is computed here only if no center is given, so pts must already be set before
	 * computeCenter runs.
	 */
	public AngularClustering(Point2D[] pts, Point2D center){
		this.pts = pts;
		this.center = center;
		if (this.center == null) {
			this.center = computeCenter(null);
		}
	}
	
	public static ArrayList<ArrayList<Point2D>> clusterAsPoints(Point2D[] pts, Point2D clusterCenter, int noOfClusters){
	    return new AngularClustering(pts, clusterCenter).clusterAsPoints(noOfClusters);
	}
	
	public static int[][] cluster(Point2D[] pts, int noOfClusters) {
		return cluster(pts, null, noOfClusters);
	}
	
	/**
	 * Each returned row holds indices into pts, and rows follow increasing angle, so cluster 0
	 * starts at the smallest angle at or above 0 degrees.
	 */
	public static int[][] cluster(Point2D[] pts, Point2D clusterCenter, int noOfClusters) {
	    ArrayList<ArrayList<Integer>> ls = new ArrayList<ArrayList<Integer>>();
	    
		int ptCount = pts.length;
		AngularClustering ec = new AngularClustering(pts, clusterCenter);
		int[] sorted = ec.sortByAngularValues(ec.computeAngularValues());
		
		int[] pointsPerCluster = new int[noOfClusters];
		
		// Integer division plus remainder spreads the points evenly, e.g. 50 points in 9 clusters
		// gives 5 each with rest 5, so clusters 0 to 4 get 6 and clusters 5 to 8 get 5, totalling
		// 50.
		final int biggestCluster = (int) (ptCount / noOfClusters);
		final int rest = ptCount % noOfClusters;

		Arrays.fill(pointsPerCluster, biggestCluster);

		if (rest != 0) {
		    for (int k = 0; k < rest; k++) {
		        pointsPerCluster[k]++;
		    }
		}

		int pIdx = 0;
		for (int i = 0; i < pointsPerCluster.length; i++) {
		    ArrayList<Integer> pl = new ArrayList<Integer>();
		    // pIdx walks the sorted array once across all clusters, so the slices are contiguous
		    // and every index is used exactly once.
		    for (int j = 1; j <= pointsPerCluster[i]; j++) {
		        pl.add(sorted[pIdx++]);
		    }
		    
		    ls.add(pl);
		}
		
		// Copies the boxed lists into jagged int arrays, each row sized to its cluster.
		int[][] result = new int[ls.size()][];
        int j = 0;
		for (ArrayList<Integer> a : ls) {
		    result[j] = new int[a.size()];
		    for (int k = 0; k < a.size(); k++) {
		        result[j][k] = a.get(k);
		    }
		    
		    j++;
		}
		
		return result;
    }
	
    /**
     * Same slicing as cluster, but maps each sorted index back to its Point2D instead of returning
     * indices.
     */
    private ArrayList<ArrayList<Point2D>> clusterAsPoints(int noOfClusters) {
	    ArrayList<ArrayList<Point2D>> clusters = new ArrayList<ArrayList<Point2D>>();
		
	    int noOfPoints = pts.length;
        int[] sorted = sortByAngularValues(computeAngularValues());
        
        int[] pointsPerClusterArr = new int[noOfClusters];
        final int biggestClusterSize = (int) (noOfPoints / noOfClusters);
        final int rest = noOfPoints % noOfClusters;

        Arrays.fill(pointsPerClusterArr, biggestClusterSize);

        if (rest != 0) {
            for (int i = 0; i < rest; i++) {
                pointsPerClusterArr[i]++;
            }
        }

        int gIndex = 0;
        for (int j = 0; j < pointsPerClusterArr.length; j++) {
            ArrayList<Point2D> g = new ArrayList<Point2D>();
            for (int k = 1; k <= pointsPerClusterArr[j]; k++) {
                g.add(pts[sorted[gIndex++]]);
            }
            clusters.add(g);
        }
        
        return clusters;
	}

	public static int[] getClusterOrder(Point2D[] pts, Point2D clusterCenter){
        return new AngularClustering(pts, clusterCenter).getClusterOrder();
	}
	
	public static int[] getClusterOrder(Point2D[] pts){
	    return getClusterOrder(pts, null);
	}
	
	/**
	 * Returns point indices ordered by ascending angle; angleValues[i] must belong to pts[i],
	 * since index i is paired with angleValues[i] before sorting.
	 */
	public int[] sortByAngularValues(final double[] angleValues){
		int[] intArray = new int[pts.length];
		
		for (int i = 0; i < pts.length; i++) {
			intArray[i] = i;
		}
		
		int len = intArray.length;
		
		Map<Integer,Double> mapData = new HashMap<Integer,Double>(len);
		
		for (int i = 0; i < len; i++) {
			mapData.put(intArray[i], angleValues[i]);
		}
		
		List<Map.Entry<Integer, Double>> listData = new ArrayList<Map.Entry<Integer, Double>>(mapData.entrySet());
		
		// Collections.sort is stable, so points with equal angles keep the order in which the
		// map's entry set listed them.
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
	 * Averages the points at the given indices, or at all indices when fromSet is null; with no
	 * points the division is 0/0 and both coordinates come out NaN.
	 */
	private Point2D computeCenter(int[] fromSet){
		double sumX = 0;
		double sumY = 0;
		
		if (fromSet == null) {
			fromSet = new int[pts.length];
			for (int i = 0; i < pts.length; i++) {
				fromSet[i] = i;
			}
		}
		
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
	 * Uses atan2 so all four quadrants are told apart, then converts radians to degrees.
	 */
	private double computeAngle(Point2D p) {
		double deltaY = (p.getY() - center.getY());
		double deltaX = (p.getX() - center.getX());
		
		// Negative atan2 results are shifted by 360 so angles lie in [0, 360), e.g. an offset of
		// (-1, -1) gives -135, stored as 225.
		double angle = Math.atan2(deltaY, deltaX) * (180 / Math.PI);
		if (angle < 0) {
			angle = 360 + angle;
		}
		return angle;
	}
	
	private double[] computeAngularValues(){
		double[] angleValues = new double[pts.length];
		
		// Fills in the centroid if the center is still unset, so the angle loop never reads a null
		// center.
		if (center == null) {
			center = computeCenter(null);
		}
		
		for (int i = 0; i < pts.length; i++) {
			angleValues[i] = computeAngle(pts[i]);
		}
		return angleValues;
	}

	/**
	 * Draws count points uniformly inside the given box using Math.random.
	 */
	private static Point2D[] randomPoints(int count, double xmin, double xmax, double ymin, double ymax) {
		Point2D[] result = new Point2D[count];
		for (int i = 0; i < count; i++) {
			result[i] = new Point2D.Double(xmin + Math.random() * (xmax - xmin), ymin + Math.random() * (ymax - ymin));
		}
		return result;
	}
	
	/**
	 * Turns index rows from cluster back into point lists so they can be printed like
	 * clusterAsPoints output.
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

	private static void printClusters(ArrayList<ArrayList<Point2D>> clusteredPoints){
	    System.out.println("No Of Clusters:"+clusteredPoints.size()+"\n");
        for(int i=0; i<clusteredPoints.size(); i++){
            System.out.println("Cluster:"+i+"->(noOfPoints:"+clusteredPoints.get(i).size()+")"+"\n");
            for(Point2D p: clusteredPoints.get(i)){
                System.out.println(p.getX()+"  "+p.getY());
            }
            System.out.println("\n");
        }
	}
	
	/**
	 * Returns the full angular order without cutting it into clusters.
	 */
	private int[] getClusterOrder(){
        int noOfPoints = pts.length;
        int[] intArray = new int[noOfPoints];
        
        for (int i = 0; i < noOfPoints; i++) {
            intArray[i] = i;
        }
        
        return sortByAngularValues(computeAngularValues());
        
	}
	
	/**
	 * Clusters 50 random points into 9 groups three ways (instance call, static point call, static
	 * index call) and prints each result.
	 */
	public static void main(String[] args) throws IOException {
		int ptCount = 50;
		int noOfClusters = 9;
		
		Point2D[] pts = randomPoints(ptCount, 0, 360, 0, 90);
		
		AngularClustering ac = new AngularClustering(pts, null);
		
		long t = System.currentTimeMillis();
		ArrayList<ArrayList<Point2D>> clusteredPoints = ac.clusterAsPoints(noOfClusters);
		
		System.out.println("Angular ordering took :"+(System.currentTimeMillis() - t)+" ms...");
		printClusters(clusteredPoints);
		
		//static tests
		
		clusteredPoints = AngularClustering.clusterAsPoints(pts, null, noOfClusters);
		printClusters(clusteredPoints);
		
		int[][] clusters = AngularClustering.cluster(pts, null, noOfClusters);
		printClusters(idsToPoints(clusters, pts));
	}	
}
