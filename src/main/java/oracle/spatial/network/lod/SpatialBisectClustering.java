/*
 * Clusters network points by their planar coordinates into a requested number of groups with
 * bisect clustering; the helper looks up each point's coordinates from user data and turns the
 * int[][] result into a ClusterResult.
 */
package oracle.spatial.network.lod;

import oracle.spatial.network.clustering.BisectClustering;

public class SpatialBisectClustering implements PointClustering {
	private SpatialClusteringHelper helper;
	private int numClusters;

	public SpatialBisectClustering(int numClusters,NetworkExplorer nwExplorer, int userDataCategory, int xCoordUserDataIndex, int yCoordUserDataIndex, int geometryUserDataIndex) {
		this.helper = new SpatialClusteringHelper(nwExplorer, userDataCategory, xCoordUserDataIndex, yCoordUserDataIndex, geometryUserDataIndex);
		this.numClusters = numClusters;
	}
	public ClusterResult cluster(PointOnNet[] points) throws LODNetworkException {
		// Null or empty input yields null rather than an empty result.
		if ((points == null) || (points.length == 0))
			return null;
		return SpatialClusteringHelper.intArrayToClusterResult(BisectClustering.cluster(helper.getPointCoords(points),numClusters));
	}

	public void setClusteringConstraint(ClusteringConstraint constraint) {
	}
	public ClusteringConstraint getClusteringConstraint() {
		return null;
	}
}
