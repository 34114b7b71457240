/*
 * Static procedures that run network operations over one shared server-side connection. Each call
 * builds a NetworkIO for a qualified network name, uses that name as the global name and passes
 * null metadata, so LODNetworkManager loads or reuses the metadata. The operation is then
 * partition blob generation, connected component search or partition sizing. The static
 * initializer sets the global log level to error and opens the connection before any method runs,
 * and setConnection can replace that connection.
 */
package oracle.spatial.network.lod;

import java.io.InputStream;
import java.sql.Array;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;

import oracle.jdbc.OracleConnection;
import oracle.spatial.network.lod.util.PartitionUtility;
import oracle.spatial.util.Logger;

public class LODNetworkWrapper
{
    private static final Logger logger = Logger.getLogger(LODNetworkWrapper.class.getName());

    /**
     * Levels run from most to least severe; mapToLoggerLevel turns each into the value passed to
     * Logger.setGlobalLevel.
     */
    public static final int LEVEL_FATAL = 1;
    public static final int LEVEL_ERROR = 2;
    public static final int LEVEL_WARN = 3;
    public static final int LEVEL_INFO = 4;
    public static final int LEVEL_DEBUG = 5;
    public static final int LEVEL_FINEST = 6;

    /**
     * Shared by every method; it stays null if the initializer fails, unless setConnection
     * supplies a connection.
     */
    private static OracleConnection m_conn = null;
    static
    {
       try
        {
            setLoggingLevel(LEVEL_ERROR);
            m_conn = getConnection();
        }
        catch (Exception e)
        {
            // Failures are only printed, so the class still loads. A later call then fails at the
            // null-connection check in LODNetworkManager.getNetworkIO, unless setConnection has
            // been called.
            System.err.println(e.toString());
        }
    } // end of static initializer 

    /**
     * Private default constructor - prevents instantiation.
     */
    private LODNetworkWrapper()
    {
    } // End of LODNetworkWrapper()

    private static OracleConnection getConnection() throws ClassNotFoundException, SQLException
    {
        OracleConnection conn = null;

        // server-side internal driver connection
        conn = (OracleConnection) DriverManager.getConnection("jdbc:oracle:kprb:");
        // With auto-commit off, nothing written through this connection is kept until a commit,
        // which is why the blob generators call commit.
        conn.setAutoCommit(false);

        return conn;
    } // end of getConnection

    public static void setConnection(Connection conn) 
    {
        // The cast throws ClassCastException unless conn is an OracleConnection; every later call
        // uses the new connection.
        m_conn = (OracleConnection) conn;
    } // end of setConnection

    private static int mapToLoggerLevel(int level)
    {
        switch (level)
        {
        case LEVEL_FATAL:
            return 9;
        case LEVEL_ERROR:
            return 7;
        case LEVEL_WARN:
            return 5;
        case LEVEL_INFO:
            return 4;
        case LEVEL_DEBUG:
            return 3;
        case LEVEL_FINEST:
            return 0;
        default:
            break;
        }
        // Any value outside the six constants falls back to the same result as LEVEL_ERROR, for
        // example 0 or 7.
        return 7;
    } // end of mapToLoggerLevel

    public static void setLoggingLevel(int level)
    {
        Logger.setGlobalLevel(mapToLoggerLevel(level));
    } // end of setLoggingLevel

    /**
     * Hands the Clob's ASCII stream to the configuration manager returned by LODNetworkManager.
     * Any failure is logged, then rethrown wrapped in LODNetworkException.
     */
    public static void loadConfig(Clob configData) throws LODNetworkException
    {
        try
        {
            InputStream is = configData.getAsciiStream();
            LODNetworkManager.getConfigManager().loadConfig(is);
        }
        catch (Exception e)
        {
            logger.error(e);
            throw new LODNetworkException(e);
        }
    }

    public static void generatePartitionBlob(String qualifiedNetworkName, int maxNodeThreshold,
                                             int partitionId, boolean includeCost) 
        throws LODNetworkException
    {
        NetworkIO networkIO = 
            LODNetworkManager.getNetworkIO(m_conn, qualifiedNetworkName, 
                                                qualifiedNetworkName, null);

        logger.info("Generating partition blob for " + qualifiedNetworkName + ", partition " + 
                    partitionId + " ...");
        networkIO.generatePartitionBlob(partitionId,  
                                        maxNodeThreshold, 
                                        includeCost,
                                        false);
        // Commits the blob written through the shared connection, which does not auto-commit.
        networkIO.commit();
        logger.info("Partition blob for " + qualifiedNetworkName + ", partition " +  
                    partitionId + " generated.");
    }


    /**
     * Follows the same steps as the testMode overload below, with testMode fixed to false.
     */
    public static void generatePartitionBlobs(String qualifiedNetworkName,
                                              int maxNodeThreshold, 
                                              String overflowPartitionIdsTable, 
                                              boolean overwritePartitionIdTable, 
                                              boolean includeCost) 
        throws LODNetworkException
    {
        NetworkIO networkIO = LODNetworkManager.getNetworkIO(m_conn, qualifiedNetworkName, 
                                                             qualifiedNetworkName, null);

        // The overflow table name is written into the I/O object's metadata before generation
        // starts.
        networkIO.getNetworkMetadata().setPartitionBlobTableName(overflowPartitionIdsTable);

        logger.info("Generating partition blobs for " + qualifiedNetworkName + " ...");
        networkIO.generatePartitionBlobs(maxNodeThreshold, 
                                         overwritePartitionIdTable, 
                                         includeCost, 
                                         false);
        networkIO.commit();
        logger.info("Partition blobs for " + qualifiedNetworkName + " generated.");
    }

    public static void generatePartitionBlob(String qualifiedNetworkName, int maxNodeThreshold,
                                             int partitionId, boolean keepGeometry, 
                                             boolean includeCost) 
        throws LODNetworkException
    {
        // Unlike the four-argument overload, this one passes the caller's keepGeometry choice
        // instead of a fixed false.
        NetworkIO networkIO = LODNetworkManager.getNetworkIO(m_conn, qualifiedNetworkName, 
                                                             qualifiedNetworkName, null);

        logger.info("Generating partition blob for " + qualifiedNetworkName + ", partition " + 
                    partitionId + " ...");
        networkIO.generatePartitionBlob(partitionId,  
                                        maxNodeThreshold, 
                                        keepGeometry,
                                        includeCost
                                        );
        networkIO.commit();
        logger.info("Partition blob for " + qualifiedNetworkName + ", partition " +  
                    partitionId + " generated.");
    }

    /**
     * Unlike the other bulk overloads, this one passes no node threshold.
     */
    public static void generatePartitionBlobs(String qualifiedNetworkName,
                                              String overflowPartitionIdsTable, 
                                              boolean overwritePartitionIdTable, 
                                              boolean keepGeometry, 
                                              boolean includeCost) 
        throws LODNetworkException
    {
        NetworkIO networkIO = LODNetworkManager.getNetworkIO(m_conn, qualifiedNetworkName, 
                                                             qualifiedNetworkName, null);

        networkIO.getNetworkMetadata().setPartitionBlobTableName(overflowPartitionIdsTable);

        logger.info("Generating partition blobs for " + qualifiedNetworkName + " ...");
        networkIO.generatePartitionBlobs(overwritePartitionIdTable, 
                                         keepGeometry, 
                                         includeCost
                                         );
        networkIO.commit();
        logger.info("Partition blobs for " + qualifiedNetworkName + " generated.");
    }

    public static void generatePartitionBlobs(String qualifiedNetworkName,
                                              int maxNodeThreshold, 
                                              String overflowPartitionIdsTable, 
                                              boolean overwritePartitionIdTable, 
                                              boolean includeCost, 
                                              boolean testMode) 
        throws LODNetworkException
    {
        NetworkIO networkIO = LODNetworkManager.getNetworkIO(m_conn, qualifiedNetworkName, 
                                                             qualifiedNetworkName, null);

        networkIO.getNetworkMetadata().setPartitionBlobTableName(overflowPartitionIdsTable);

        logger.info("Generating partition blobs for " + qualifiedNetworkName + " ...");
        networkIO.generatePartitionBlobs(maxNodeThreshold, 
                                         overwritePartitionIdTable, 
                                         includeCost, 
                                         testMode);
        // Commits on the shared connection, as every blob generator here does.
        networkIO.commit();
        logger.info("Partition blobs for " + qualifiedNetworkName + " generated.");
    }

    public static void findConnectedComponents(String qualifiedNetworkName,
                                               int linkLevel, String componentTableName) 
        throws LODNetworkException
    {
        NetworkIO networkIO = LODNetworkManager.getNetworkIO(m_conn, qualifiedNetworkName, 
                                                             qualifiedNetworkName, null);

        // The component table name is set on the metadata before the analysis runs and the results
        // are saved.
        networkIO.getNetworkMetadata().setComponentTableName(componentTableName);

        NetworkAnalyst networkAnalyst =  LODNetworkManager.getNetworkAnalyst(networkIO);
        logger.info("Finding connected components for " + qualifiedNetworkName + " ...");
        // Finds components across the whole network at one link level, then saves them for that
        // same level.
        OrderedLongSet[] components = networkAnalyst.findConnectedComponents(linkLevel);
        logger.info("Connected components for " + qualifiedNetworkName + " found.");

        logger.info("Saving connected components for " + qualifiedNetworkName + " ...");
        networkIO.saveConnectedComponents(components, linkLevel);
        logger.info("Connected components for " + qualifiedNetworkName + " saved.");
    }

    /**
     * Returns the component count and hands the per-node results back through nodeIds[0] and
     * compIds[0] as Oracle arrays whose entries pair up by position, so both arrays need at least
     * one slot. When no node is mapped, the arrays are left untouched and only the count is
     * returned.
     */
    public static int findConnectedComponentsInPartition(String qualifiedNetworkName,
                                          int linkLevel, int partitionId, 
                                          int logLevel, 
                                          Array[] nodeIds, 
                                          Array[] compIds) 
                                          throws LODNetworkException
    {
        NetworkAnalyst networkAnalyst =  
            LODNetworkManager.getNetworkAnalyst(LODNetworkManager.getNetworkIO(m_conn,
                                                                               qualifiedNetworkName, 
                                                                               qualifiedNetworkName, 
                                                                               null));
        String description =
            qualifiedNetworkName + ", link level " + linkLevel + ", partition " + partitionId;
        logger.info("Finding connected components for " + description + " ...");
        ArrayList<AnalysisUtility.NodeComponent> nodeComponentMap =
            new ArrayList<AnalysisUtility.NodeComponent>();

        int componentCount = networkAnalyst.findConnectedComponentsInPartition(partitionId, 
                                                                               linkLevel, 
                                                                               logLevel,  
                                                                               nodeComponentMap);

        logger.info("Connected components for " + description + " found.");
        if(nodeComponentMap == null || nodeComponentMap.size() == 0)
            return componentCount;

        // Copies the list into parallel primitive arrays, so entry k of both arrays describes the
        // same node.
        int _size = nodeComponentMap.size();
        long[] _nodeIds = new long[_size];
        int[] _compId = new int[_size];

        int i = 0;
        String elementType = "MDSYS.SDO_NUMBER_ARRAY";

        try
        {
            for (AnalysisUtility.NodeComponent nodeComp : nodeComponentMap)
            {
                _nodeIds[i] = nodeComp.nodeId;
                _compId[i] = nodeComp.componentId;
                i++;
            }

            // results are returned to the caller through the first element of each array
            nodeIds[0] = m_conn.createOracleArray(elementType, _nodeIds);
            compIds[0] = m_conn.createOracleArray(elementType, _compId);
            logger.info("node id array and component id array created");
        }
        catch (Exception e)
        {
            logger.error("converting node component map to oracle ARRAY failed for " +
                               description);
            throw new LODNetworkException(e);
        }

        return componentCount;

    }

    public static long getPartitionSize(String qualifiedNetworkName, int partitionId,
                                        int maxNodeThreshold, 
                                        boolean bIncludeGeometry, boolean bIncludeCost) 
        throws LODNetworkException, Exception
    {
        // Builds the I/O object on the shared connection and leaves the sizing to
        // PartitionUtility.
        NetworkIO networkIO = LODNetworkManager.getNetworkIO(m_conn, qualifiedNetworkName, 
                                                             qualifiedNetworkName, null);

        return PartitionUtility.partitionSize(networkIO, partitionId, maxNodeThreshold, 
                                              bIncludeGeometry, bIncludeCost);
    } // end of getPartitionSize

} // class LODNetworkWrapper
