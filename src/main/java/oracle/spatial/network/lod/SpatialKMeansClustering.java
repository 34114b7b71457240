/*
 * Clusters network points by planar coordinates with k-means, optionally bounding cluster sizes;
 * the helper supplies coordinates from user data and converts the int[][] result to a
 * ClusterResult.
 */
package oracle.spatial.network.lod;

import java.awt.geom.Point2D;

import oracle.spatial.network.clustering.KMeansClustering;

public class SpatialKMeansClustering implements PointClustering {
	private SpatialClusteringHelper helper;
	private int numClusters;
	private int maxSize;
	private int minSize;

	public SpatialKMeansClustering(int numClusters,NetworkExplorer nwExplorer, int userDataCategory, int xCoordUserDataIndex, int yCoordUserDataIndex, int geometryUserDataIndex) {
		// Passes Integer.MAX_VALUE as the maximum size and Integer.MIN_VALUE as the minimum, the
		// widest bounds an int allows.
		this(numClusters, Integer.MAX_VALUE, Integer.MIN_VALUE, nwExplorer, userDataCategory,xCoordUserDataIndex,yCoordUserDataIndex,geometryUserDataIndex);
	}
	public SpatialKMeansClustering(int numClusters, int maxSize, int minSize, NetworkExplorer nwExplorer, int userDataCategory, int xCoordUserDataIndex, int yCoordUserDataIndex, int geometryUserDataIndex) {
		this.helper = new SpatialClusteringHelper(nwExplorer,userDataCategory,xCoordUserDataIndex, yCoordUserDataIndex,geometryUserDataIndex);
		this.numClusters=numClusters;
		this.numClusters=numClusters;
		this.maxSize = maxSize;
		this.minSize = minSize;
	}
	public ClusterResult cluster(PointOnNet[] points) throws LODNetworkException {
		// Unlike the bisect variant there is no null or empty check; points go straight to the
		// helper, and a new KMeansClustering is built for each call.
		Point2D.Double[] coords=helper.getPointCoords(points);
		return SpatialClusteringHelper.intArrayToClusterResult(new KMeansClustering(coords,numClusters,maxSize,minSize).cluster());
	}

	public void setClusteringConstraint(ClusteringConstraint constraint) {
	}

	public ClusteringConstraint getClusteringConstraint() {
		return null;
	}
}
