/*
 * Scores a clustering of network points with the silhouette statistic. It turns the points into
 * planar coordinates through a helper built from user-data indexes, converts the cluster result to
 * an int array, and hands both to an evaluator from the clustering package.
 */
package oracle.spatial.network.lod;

import java.awt.geom.Point2D;

/**
 * Evaluate the cluster results using Silhouette statistic method
 *
 */
public class SilhouetteClusterEvaluator implements ClusterEvaluator{
    private  SpatialClusteringHelper helper;
    private oracle.spatial.network.clustering.SilhouetteClusterEvaluator evaluator =
        oracle.spatial.network.clustering.SilhouetteClusterEvaluator
        .getClusterEvaluator();

    public SilhouetteClusterEvaluator(NetworkExplorer networkExplorer,
        int userDataCategory,
        int xCoordUserDataIndex,
        int yCoordUserDataIndex,
        int geometryUserDataIndex){
        // The helper keeps the explorer and user-data indexes so that evaluate can map points to
        // coordinates.
        helper = new SpatialClusteringHelper(networkExplorer,
            userDataCategory,
            xCoordUserDataIndex,
            yCoordUserDataIndex,
            geometryUserDataIndex);

    }
    
    public double evaluate(PointOnNet[] pnets, ClusterResult clusterResult) 
        throws LODNetworkException{
        
        Point2D.Double[] plist = helper.getPointCoords(pnets);
        int[][] reCluster = SpatialClusteringHelper.clusterResultToIntArray(clusterResult);
        // The delegate's score is returned unchanged, with no rescaling here.
        double score = evaluator.evaluate(plist, reCluster);
        return score;
    }
}
