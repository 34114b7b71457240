package oracle.spatial.network.lod;

/**
 * A cluster contained in the ClusterResult.
 */
public interface Cluster
{

    /**
     * Get the ID of this cluster.
     * @return The ID of this cluster.
     */
    public long getClusterId();

    /**
     * Get the element indexes of this cluster.
     * @return A Iterable interface of all the element indexes.
     */
    public Iterable<Long> getElementIndexes();

    /**
     * Get the size of this cluster.
     * @return The size of this cluster.
     */
    public long size();
}
