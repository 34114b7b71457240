package oracle.spatial.network.lod;

/**
 * There are two types of constraints in the Clustering process:
 * 
 * 1. Inter-Cluster constraints:
 * They are the constraints that are applied to all the pairs of clusters.
 * Examples: min distance between any two clusters.
 *           largest distance of any two children of a cluster.
 *           
 * 2. Intra-Cluster constraints:
 * They are the constraints that are applied to all the children of a cluster.
 * Example: An attribute - say forest - should be present in all the 
 * children of a cluster, but not in other clusters.
 * 
 */
public interface ClusteringConstraint
{
    /**
     * The method should return true if the given clusters have satisfied this constraint.
     * @param cs The clusters of the Clustering result.
     * @return Return true if this constraint is satisfied by the given Clusters.
     */
    public boolean isSatisfied(ClusterResult cs);
}
