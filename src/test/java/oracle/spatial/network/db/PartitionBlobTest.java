package oracle.spatial.network.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;

import oracle.spatial.network.NetworkMetadata;
import oracle.spatial.network.lod.LODNetworkException;
import oracle.spatial.network.lod.LODNetworkManager;
import oracle.spatial.network.lod.LODUserDataIO;
import oracle.spatial.network.lod.LODUserDataIOSDO;
import oracle.spatial.network.lod.LogicalPartition;
import oracle.spatial.network.lod.LogicalPath;
import oracle.spatial.network.lod.LogicalSubPath;
import oracle.spatial.network.lod.NetworkAnalyst;
import oracle.spatial.network.lod.NetworkIO;
import oracle.spatial.network.lod.PartitionBlobTranslator;
import oracle.spatial.network.lod.PartitionBlobTranslator11g;
import oracle.spatial.network.lod.PartitionBlobTranslator11gR2;
import oracle.spatial.network.lod.PointOnNet;
import oracle.spatial.util.Logger;

import org.junit.Test;

/**
 * Partition blobs made from the tables of DbNetworks' partitioned network, written to its blob
 * table and read back in place of the tables. After the blobs are made the link table's costs
 * are raised a hundredfold, so what is read from a blob shows by its costs.
 */
public class PartitionBlobTest extends DbNetworks.WithDatabase {

  /** A NetworkIO of the network with the translator and a user data IO for category 0. */
  private NetworkIO io(String network, boolean fromBlob, PartitionBlobTranslator translator)
    throws Exception {
    NetworkMetadata metadata = LODNetworkManager.getNetworkMetadata(conn, network, network);
    return LODNetworkManager.getNetworkIO(conn, network, null, metadata, fromBlob,
      new LODUserDataIO[] {new LODUserDataIOSDO(conn, metadata, 0)}, translator);
  }

  /**
   * The partitioned network and its blob table NAME_PBLOB$, with the columns NetworkIOImpl writes
   * and reads, named in the network's metadata as LODNetworkWrapper names it.
   */
  private NetworkIO network(String name, PartitionBlobTranslator translator) throws Exception {
    DbNetworks.partitioned(conn, name, false);
    // This IO reads from the tables (fromBlob false) and is the one that generates the blobs.
    NetworkIO io = io(name, false, translator);
    // The key (PARTITION_ID, LINK_LEVEL) allows one blob for each partition and level.
    DbNetworks.execute(conn, "CREATE TABLE " + name + "_PBLOB$ (PARTITION_ID NUMBER,"
                       + " LINK_LEVEL NUMBER, BLOB BLOB, NUM_INODES NUMBER, NUM_ENODES NUMBER,"
                       + " NUM_ILINKS NUMBER, NUM_ELINKS NUMBER, NUM_INLINKS NUMBER,"
                       + " NUM_OUTLINKS NUMBER, USER_DATA_INCLUDED VARCHAR2(1),"
                       + " PRIMARY KEY (PARTITION_ID, LINK_LEVEL))");
    // The blobs are written to and read from the table named in the metadata, so the name must be
    // set before any blob is generated.
    io.getNetworkMetadata().setPartitionBlobTableName(name + "_PBLOB$");
    return io;
  }

  /** "1-2-3 [101,102] =2.0" */
  private static String describe(LogicalSubPath p) {
    LogicalPath ref = p.getReferencePath();
    StringBuilder sb = new StringBuilder();
    for (long id : ref.getNodeIds())
      sb.append(sb.length() > 0 ? "-" : "").append(id);
    sb.append(' ').append(Arrays.toString(ref.getLinkIds()).replace(" ", ""));
    return sb.append(" =").append(p.getCost()).toString();
  }

  @Test
  public void shortestPathsFromBlobsOfAllLevels() throws Exception {
    NetworkIO io = network("PB_R2", new PartitionBlobTranslator11gR2());
    io.generatePartitionBlobs(false, false, false);
    io.commit();
    // From here the tables give every path a hundredfold cost. Costs of 5.0 and 7.0 can then only
    // come from the blobs.
    DbNetworks.execute(conn, "UPDATE PB_R2_LINK$ SET COST = 100 * COST");

    // the same paths and costs as from the tables before (NetworkIOTest)
    NetworkAnalyst analyst =
      LODNetworkManager.getNetworkAnalyst(io("PB_R2", true, new PartitionBlobTranslator11gR2()));
    assertEquals("1-2-3-4-5-6 [201,202,204,205,206] =5.0",
                 describe(analyst.shortestPathDijkstra(new PointOnNet(1), new PointOnNet(6), null)));
    assertEquals("1-3-4-6 [203,204,207] =7.0",
                 describe(analyst.shortestPathDijkstra(new PointOnNet(1), new PointOnNet(6), 2, null)));
  }

  @Test
  public void blobOfOnePartition() throws Exception {
    NetworkIO io = network("PB_11G", new PartitionBlobTranslator11g());
    // Only partition 2 of level 1 is written, so the blob table holds a single row.
    io.generatePartitionBlob(2, 1, false);
    io.commit();
    DbNetworks.execute(conn, "UPDATE PB_11G_LINK$ SET COST = 100 * COST");

    // partition 2 of level 1: internal nodes 4, 5, 6, external 1 and 3; internal links 205,
    // 206, 207, boundary links 204 (in) and 208 (out)
    try (Statement stmt = conn.createStatement();
         ResultSet rs = stmt.executeQuery("SELECT PARTITION_ID, LINK_LEVEL, NUM_INODES,"
           + " NUM_ENODES, NUM_ILINKS, NUM_ELINKS, NUM_INLINKS, NUM_OUTLINKS, USER_DATA_INCLUDED"
           + " FROM PB_11G_PBLOB$")) {
      StringBuilder row = new StringBuilder();
      // All nine columns are joined into one string. A second row would be appended to it and fail
      // the comparison.
      while (rs.next())
        for (int i = 1; i <= 9; i++)
          row.append(i > 1 ? " " : "").append(rs.getString(i));
      // 3 internal and 2 external nodes, 3 internal and 2 external links, 1 in and 1 out. N means
      // no user data is in the blob.
      assertEquals("2 1 3 2 3 2 1 1 N", row.toString());
    }
    LogicalPartition p2 = io("PB_11G", true, new PartitionBlobTranslator11g())
      .readLogicalPartition(2, 1, false);
    assertArrayEquals(new long[] {4, 5, 6}, p2.getInternalNodeIds());
    long[] links = p2.getLinkIds();
    Arrays.sort(links);
    assertArrayEquals(new long[] {204, 205, 206, 207, 208}, links);
    // The blob keeps 207 at cost 3, while the table now holds 300.
    assertEquals(3.0, p2.getLink(207).getCost(), 0);

    // Mistake: the blob is read by another translator than the one that wrote it (the errors it
    // logs are kept quiet).
    int level = Logger.getLogger("any").getLevel();
    Logger.setGlobalLevel(9);
    try {
      io("PB_11G", true, new PartitionBlobTranslator11gR2()).readLogicalPartition(2, 1, false);
      fail("a blob of the 11g translator read by the 11gR2 one");
    }
    catch (LODNetworkException e) {
      // The translator's message is wrapped in other exceptions, so the innermost cause is the one
      // checked.
      Throwable cause = e;
      while (cause.getCause() != null)
        cause = cause.getCause();
      assertEquals("Translator version info not found in BLOB.", cause.getMessage());
    }
    finally {
      Logger.setGlobalLevel(level);
    }
  }
}
