/*
 * Shared support for the point clustering classes: it reads x/y coordinates for network points
 * from one user-data category and converts between int[][] cluster tables and ClusterResult
 * objects. In a table, row i lists the element indexes of cluster i. ClusterResultImpl keeps both
 * an element-to-cluster map and a map from cluster id to ClusterImpl, and add updates the two
 * together.
 */
package oracle.spatial.network.lod;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.spatial.geometry.JGeometry;

class SpatialClusteringHelper {
	private NetworkExplorer nwExplorer;
	private int userDataCategory;
	private int xCoordUserDataIndex;
	private int yCoordUserDataIndex;
	private int geometryUserDataIndex;

	public SpatialClusteringHelper(NetworkExplorer nwExplorer, int userDataCategory, int xCoordUserDataIndex,
			int yCoordUserDataIndex, int geometryUserDataIndex) {
		this.nwExplorer = nwExplorer;
		this.userDataCategory = userDataCategory;
		this.xCoordUserDataIndex = xCoordUserDataIndex;
		this.yCoordUserDataIndex = yCoordUserDataIndex;
		this.geometryUserDataIndex = geometryUserDataIndex;
	}

	/**
	 * Coordinates come either from two numeric user-data entries or from a point geometry; the x/y
	 * indexes win when both are non-negative, and if neither source is set the slot stays null.
	 * Index i of the result matches index i of points.
	 */
	protected Point2D.Double[] getPointCoords(PointOnNet[] points) throws LODNetworkException {
		HeavyPointOnNet[] heavyPoints = nwExplorer.getHeavyPointsOnNet(points, new int[] { userDataCategory }, null);
		Point2D.Double[] pointCoords = new Point2D.Double[points.length];

		UserDataHolder udh;
		for (int i = 0; i < heavyPoints.length; i++) {
			udh = heavyPoints[i];
			// For a point on a node the user data is read from the node itself, not from the heavy
			// point wrapper.
			if (heavyPoints[i].isNode())
				udh = heavyPoints[i].getNode();

			if (xCoordUserDataIndex >= 0 && yCoordUserDataIndex >= 0) {
				pointCoords[i] = new Point2D.Double(
						(Double) (udh.getCategorizedUserData().getUserData(userDataCategory)
								.get(xCoordUserDataIndex)),
						(Double) (udh.getCategorizedUserData().getUserData(userDataCategory)
								.get(yCoordUserDataIndex)));
			} else if (geometryUserDataIndex >= 0) {
				pointCoords[i] = (Point2D.Double) ((JGeometry) udh.getCategorizedUserData()
						.getUserData(userDataCategory).get(geometryUserDataIndex)).getJavaPoint();
			}
		}
		return pointCoords;
	}

	/**
	 * Cluster ids are row numbers. Example: {{0,2},{1}} puts elements 0 and 2 in cluster 0 and
	 * element 1 in cluster 1; an empty row creates no cluster, so size counts only the non-empty
	 * rows.
	 */
	protected static ClusterResult intArrayToClusterResult(int[][] clusters) {
		ClusterResultImpl impl = new ClusterResultImpl();

		for (int i = 0; i < clusters.length; i++) {
			for (int j = 0; j < clusters[i].length; j++) {
				impl.add(new Long(clusters[i][j]), new Long(i));
			}
		}

		return impl;
	}

	/**
	 * Rows follow the iteration order of getClusters, which for ClusterResultImpl is the hash
	 * map's order, so row i need not be cluster id i.
	 */
	protected static int[][] clusterResultToIntArray(ClusterResult clusterResult) {
		int[][] points = new int[(int) clusterResult.size()][];
		int i = 0;
		for (Cluster cluster : clusterResult.getClusters()) {
			points[i] = new int[(int) cluster.size()];

			// get indexes
			int j = 0;
			for (long pointIdx : cluster.getElementIndexes()) {
				points[i][j++] = (int) pointIdx;
			}
			i++;
		}
		return points;
	}

	/** internal/unpublished */
	private static class ClusterResultImpl implements ClusterResult {
		protected Map<Long, Long> elemIdxClusterMap; // Long => elementIndex, Long => clusterId

		protected Map<Long, Cluster> clusters; // Long => clusterId

		protected ClusterResultImpl() {
			elemIdxClusterMap = new HashMap<Long, Long>();
			clusters = new HashMap<Long, Cluster>();
		}

		/**
		 * Builds the per-cluster lists from an existing element-to-cluster map, which is stored as
		 * given rather than copied.
		 */
		protected ClusterResultImpl(Map<Long, Long> elemIdxClusterMap) {
			this.elemIdxClusterMap = elemIdxClusterMap;
			clusters = new HashMap<Long, Cluster>();
			Long elemIdx;
			Long clusterId;
			Long maxClusterId = 0l;
			for (Map.Entry<Long, Long> entry : elemIdxClusterMap.entrySet()) {
				elemIdx = entry.getKey();
				clusterId = entry.getValue();
				if (clusterId > maxClusterId)
					maxClusterId = clusterId;
				ClusterImpl cluster = (ClusterImpl) clusters.get(clusterId);
				if (cluster == null) {
					cluster = new ClusterImpl(clusterId);
					clusters.put(clusterId, cluster);
				}
				cluster.add(elemIdx);
			}
		}

		public void add(Long elemIdx, Long clusterId) {
			elemIdxClusterMap.put(elemIdx, clusterId);
			ClusterImpl cluster = (ClusterImpl) clusters.get(clusterId);
			if (cluster == null) {
				cluster = new ClusterImpl(clusterId);
				clusters.put(clusterId, cluster);
			}
			cluster.add(elemIdx);
		}

		/**
		 * Unboxes the map value, so an element index that was never added throws
		 * NullPointerException.
		 */
		public long getClusterId(long elementIndex) {
			return elemIdxClusterMap.get(new Long(elementIndex));
		}

		public Iterable<Cluster> getClusters() {
			return clusters.values();
		}

		public long size() {
			return clusters.size();
		}
	}

	/** internal/unpublished */
	private static class ClusterImpl implements Cluster {
		protected long clusterId;
		protected List<Long> elementIndexes;

		protected ClusterImpl(long clusterId) {
			this.clusterId = clusterId;
			this.elementIndexes = new ArrayList<Long>();
		}

		/**
		 * This form leaves clusterId at 0 and uses the given list directly.
		 */
		protected ClusterImpl(List<Long> elementIndexes) {
			this.elementIndexes = elementIndexes;
		}

		public Iterable<Long> getElementIndexes() {
			return elementIndexes;
		}

		public long size() {
			return elementIndexes.size();
		}

		protected void add(long pointIdx) {
			elementIndexes.add(pointIdx);
		}

		public long getClusterId() {
			return clusterId;
		}
	}

}
