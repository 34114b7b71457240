/*
 * Contract for scoring a clustering of points given as index rows.
 */
package oracle.spatial.network.clustering;

import java.awt.geom.Point2D;

public interface ClusterEvaluator {
	public double evaluate(Point2D.Double[] points, int[][] clusters);
}
