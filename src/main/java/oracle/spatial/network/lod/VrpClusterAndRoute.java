package oracle.spatial.network.lod;

import java.util.ArrayList;

/**
 * VRP solution that is performed by clustering data objects first and then 
 * calculating TSP within each cluster.
 */
public class VrpClusterAndRoute implements VRP
{

    private PointClustering clusteringAlgo;
    private TSP tspAlgo;
    
    /**
     * Prepare the VRP solution by specifying the clustering and the TSP algorithms.
     * @param clusteringAlgo PointClustering algorithm.
     * @param tspAlgo TSP algorithm.
     */
    public VrpClusterAndRoute(PointClustering clusteringAlgo, TSP tspAlgo)
    {
        this.clusteringAlgo = clusteringAlgo;
        this.tspAlgo = tspAlgo;
    }
    
    /*
     * @see oracle.spatial.network.lod.VRP#vrp(oracle.spatial.network.lod.PointOnNet[][], oracle.spatial.network.lod.TSP.TourFlag, 
     * int, oracle.spatial.network.lod.PointOnNet[][], oracle.spatial.network.lod.LODNetworkConstraint, 
     * oracle.spatial.network.lod.TspConstraint)
     */
    public TspPath[] vrp(PointOnNet[][] points, TSP.TourFlag tspFlag, 
            int numberOfPaths, PointOnNet[][] depots, 
            LODNetworkConstraint constraint, TspConstraint tspConstraint)
            throws LODNetworkException 
    {
        // Convert points to an array of PointOnNet for ClusteringAlgo
        PointOnNet[] pointsOnNet = new PointOnNet[points.length];
        // Clustering sees only the first PointOnNet of each data point, so every points[i] must be
        // non-empty.
        for (int i = 0; i < points.length; i++) 
            pointsOnNet[i] = points[i][0];
        ClusterResult clusterResult = clusteringAlgo.cluster(pointsOnNet);
        
        Iterable<Cluster> clusters= clusterResult.getClusters();
        // Each cluster fills the next slot, in the order the clusters are returned.
        TspPath[] tspResults = new TspPath[numberOfPaths];
        int i=0;
        for (Cluster c:clusters) {

            // create an arraylist of points for each cluster, including depots
            ArrayList<PointIndex> list = new ArrayList<PointIndex>();
            // The depot goes first, at position 0 of every cluster's input, and carries index -1
            // because it is not one of the data points.
            if (depots != null && depots[0] != null) // currently only uses the first depot
                list.add(new PointIndex(depots[0],-1));
            
            // Element indexes are positions in points.
            for (Long pointIndex: c.getElementIndexes()) {
                int ind = pointIndex.intValue();
                list.add(new PointIndex(points[ind],ind));
            }
            
            // Positions here match positions in list, which lets the tour order be mapped back to
            // original indexes.
            PointOnNet[][] clusterPoints = new PointOnNet[list.size()][];
            int j = 0;
            for (PointIndex p:list)
                clusterPoints[j++] = p.point;
            TspPath result = tspAlgo.tspPath(clusterPoints, tspFlag, constraint, tspConstraint);
            tspResults[i++] = convertToOriginalPointIndex(result,list);
        }
        return tspResults;
    }

    /* 
     * Convert point indexes in a TSP solution from the clustered points back to the original points
     */
    private TspPath convertToOriginalPointIndex(TspPath tspResult, ArrayList<PointIndex> pointList)
    {
        int[] originalOrder = tspResult.getTspOrder();
        // Rewrites the result's own order array in place, from cluster positions to original point
        // indexes. Example: list [depot, point 7, point 2] and order {0,2,1} give {-1,2,7}.
        for (int i=0; i<originalOrder.length; i++)
            originalOrder[i] = pointList.get(originalOrder[i]).index;
        return tspResult;
    }
    
    /**
     * Pairs a point's PointOnNet array with its index in the original input.
     */
    private static class PointIndex
    {
        PointOnNet[] point;
        int index;
        PointIndex(PointOnNet[] p, int i)
        {
            point = p;
            index = i;
        }
    }
}
