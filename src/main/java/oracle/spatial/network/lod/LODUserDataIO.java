package oracle.spatial.network.lod;

import oracle.spatial.network.NetworkMetadata;
import oracle.spatial.network.ds.IDataSource;

public interface LODUserDataIO
{
    /**
     * Decides whether this IO uses the network's own data source instead of its own.
     */
    boolean shareNetworkDataSource();
    
    IDataSource getDataSource();

    void setDataSource(IDataSource ids);
    
    NetworkMetadata getNetworkMetadata();
    
    void setNetworkMetadata(NetworkMetadata metadata);
    
    int getCategoryId();

    void setCategoryId(int category);
    
    /**
     * The returned array lines up with ids, one entry per id.
     */
    UserData[] readUserData(String fieldPrefix, long[] ids);

    void writeUserData(String fieldPrefix, long[] ids, UserData[] userData);
    
    /**
     * Reads user data for the logical partition.
     * @param partition LogicalPartition instance.
     */
    void readUserData(LogicalPartition partition);

    /**
     * Writes user data for the logical partition.
     * @param partition LogicalPartition instance.
     */
    void writeUserData(LogicalPartition partition);
}
