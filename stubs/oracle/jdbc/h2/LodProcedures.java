/* Stand-in for outside code (the database server's declarations of this project's Java procedures), written from this project's callers. */
package oracle.jdbc.h2;

import java.sql.Array;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Types;

import oracle.spatial.network.lod.LODNetworkWrapper;

import org.h2.tools.SimpleResultSet;

/**
 * The procedures of LODNetworkWrapper as the server runs them, declared in server.sql. H2 hands
 * each the calling session's Connection; the wrapper's method runs in that session
 * (KprbDriver.call), so its jdbc:oracle:kprb: connection is that session.
 */
public class LodProcedures {

  /** SDO_NET.SET_LOGGING_LEVEL(level), level 1 (fatal) to 6 (finest). */
  public static void setLoggingLevel(Connection session, int level) throws Exception {
    KprbDriver.call(session, () -> LODNetworkWrapper.setLoggingLevel(level));
  }

  /** SDO_NET.LOAD_CONFIG(config): the XML configuration of the networks, as a CLOB. */
  public static void loadConfig(Connection session, Clob config) throws Exception {
    KprbDriver.call(session, () -> LODNetworkWrapper.loadConfig(config));
  }

  /**
   * SDO_NET.GENERATE_PARTITION_BLOB(network, linkLevel, partitionId, includeUserData[,
   * incremental]): the blob of one partition, written to the blob table the metadata names, with
   * the user data of category 0 if includeUserData; if incremental, the stored blob is brought up
   * to date with the network's recorded updates instead. The wrapper calls the link level
   * maxNodeThreshold and the flags includeCost, or keepGeometry and includeCost; it hands them on
   * to the NetworkIO as named here.
   */
  public static void generatePartitionBlob(Connection session, String network, int linkLevel,
                                           int partitionId, boolean includeUserData)
    throws Exception {
    KprbDriver.call(session, () -> LODNetworkWrapper.generatePartitionBlob(network, linkLevel,
      partitionId, includeUserData));
  }

  public static void generatePartitionBlob(Connection session, String network, int linkLevel,
                                           int partitionId, boolean includeUserData,
                                           boolean incremental) throws Exception {
    KprbDriver.call(session, () -> LODNetworkWrapper.generatePartitionBlob(network, linkLevel,
      partitionId, includeUserData, incremental));
  }

  /**
   * SDO_NET.GENERATE_PARTITION_BLOBS(network, linkLevel, blobTable, includeUserData,
   * commitEach[, incremental]): the blobs of every partition of the link level, written to
   * blobTable (which the network's metadata then names), committed one by one if commitEach. The
   * wrapper calls these maxNodeThreshold, overflowPartitionIdsTable, overwritePartitionIdTable,
   * includeCost and testMode.
   */
  public static void generatePartitionBlobs(Connection session, String network, int linkLevel,
                                            String blobTable, boolean includeUserData,
                                            boolean commitEach) throws Exception {
    KprbDriver.call(session, () -> LODNetworkWrapper.generatePartitionBlobs(network, linkLevel,
      blobTable, includeUserData, commitEach));
  }

  public static void generatePartitionBlobs(Connection session, String network, int linkLevel,
                                            String blobTable, boolean includeUserData,
                                            boolean commitEach, boolean incremental)
    throws Exception {
    KprbDriver.call(session, () -> LODNetworkWrapper.generatePartitionBlobs(network, linkLevel,
      blobTable, includeUserData, commitEach, incremental));
  }

  /**
   * SDO_NET.GENERATE_ALL_PARTITION_BLOBS(network, blobTable, includeUserData, commitEach,
   * incremental): the blobs of every partition of every link level (the wrapper's
   * generatePartitionBlobs without a link level; the server tells the two forms of five
   * parameters apart by their types, H2 only by their number, hence a name of its own).
   */
  public static void generateAllPartitionBlobs(Connection session, String network,
                                               String blobTable, boolean includeUserData,
                                               boolean commitEach, boolean incremental)
    throws Exception {
    KprbDriver.call(session, () -> LODNetworkWrapper.generatePartitionBlobs(network, blobTable,
      includeUserData, commitEach, incremental));
  }

  /**
   * SDO_NET.FIND_CONNECTED_COMPONENTS(network, linkLevel, componentTable): the components of the
   * link level, written to componentTable (which the network's metadata then names), the largest
   * first, numbered from 1.
   */
  public static void findConnectedComponents(Connection session, String network, int linkLevel,
                                             String componentTable) throws Exception {
    KprbDriver.call(session, () -> LODNetworkWrapper.findConnectedComponents(network, linkLevel,
      componentTable));
  }

  /**
   * ? = SDO_NET.FIND_CONNECTED_COMPONENTS_IN_PARTITION(network, linkLevel, partitionId,
   * firstComponentId, nodeIds OUT, componentIds OUT): the components of a partition (with its
   * external nodes), numbered from firstComponentId (the wrapper calls it logLevel); the value is
   * the last number given, and the OUT values are SDO_NUMBER_ARRAYs, entry k of nodeIds in
   * component k of componentIds.
   * As every procedure with OUT values (see ConnectionWrapper), it is given NULL in their places
   * and returns one row: the value, then the OUT values (NULL where the wrapper sets none).
   */
  public static ResultSet findConnectedComponentsInPartition(Connection session, String network,
                                                             int linkLevel, int partitionId,
                                                             int firstComponentId, Object nodeIds,
                                                             Object componentIds)
    throws Exception {
    SimpleResultSet out = new SimpleResultSet();
    out.addColumn("LAST_COMPONENT_ID", Types.INTEGER, 0, 0);
    out.addColumn("NODE_IDS", Types.JAVA_OBJECT, 0, 0);
    out.addColumn("COMPONENT_IDS", Types.JAVA_OBJECT, 0, 0);
    // H2 first asks for the columns alone
    if (session.getMetaData().getURL().startsWith("jdbc:columnlist:"))
      return out;
    Array[] nodeArray = new Array[1];
    Array[] componentArray = new Array[1];
    int[] last = new int[1];
    KprbDriver.call(session, () -> last[0] = LODNetworkWrapper.findConnectedComponentsInPartition(
      network, linkLevel, partitionId, firstComponentId, nodeArray, componentArray));
    // getArray puts plain Java arrays in the row, where the server binds SDO_NUMBER_ARRAY values
    // to the OUT parameters.
    out.addRow(last[0], nodeArray[0] == null ? null : nodeArray[0].getArray(),
               componentArray[0] == null ? null : componentArray[0].getArray());
    return out;
  }

  /**
   * SDO_NET.GET_PARTITION_SIZE(network, partitionId, linkLevel, includeGeometry, includeCost): the
   * estimated size of the partition in bytes (PartitionUtility.partitionSize; the wrapper calls
   * the link level maxNodeThreshold).
   */
  public static long getPartitionSize(Connection session, String network, int partitionId,
                                      int linkLevel, boolean includeGeometry, boolean includeCost)
    throws Exception {
    long[] size = new long[1];
    KprbDriver.call(session, () -> size[0] = LODNetworkWrapper.getPartitionSize(network,
      partitionId, linkLevel, includeGeometry, includeCost));
    return size[0];
  }
}
