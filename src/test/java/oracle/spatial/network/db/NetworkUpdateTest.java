package oracle.spatial.network.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;

import oracle.spatial.network.lod.CachedNetworkIO;
import oracle.spatial.network.lod.LODNetworkException;
import oracle.spatial.network.lod.LODNetworkManager;
import oracle.spatial.network.lod.LogicalPath;
import oracle.spatial.network.lod.LogicalSubPath;
import oracle.spatial.network.lod.NetworkAnalyst;
import oracle.spatial.network.lod.NetworkUpdate;
import oracle.spatial.network.lod.PartitionUpdate;
import oracle.spatial.network.lod.PointOnNet;

import org.junit.Test;

/**
 * Network updates read from a network's history tables (SDO_NET.DB_SYNC_GET_UPDATE) and handed
 * to the analysis over a cache that still holds the network as it was.
 */
public class NetworkUpdateTest extends DbNetworks.WithDatabase {

  /**
   * History rows are stamped relative to this time in milliseconds. One is stamped 1000 before it
   * and the rest 1000 after it, so only the later rows should count as updates.
   */
  private static final long SINCE = 1_000_000L;

  /** "1-3-4-6 [203,204,207] =7.0" */
  private static String describe(LogicalSubPath p) {
    LogicalPath ref = p.getReferencePath();
    StringBuilder sb = new StringBuilder();
    for (long id : ref.getNodeIds())
      sb.append(sb.length() > 0 ? "-" : "").append(id);
    return sb + " " + Arrays.toString(ref.getLinkIds()).replace(" ", "") + " =" + p.getCost();
  }

  /**
   * Sorts a copy, so the assertion does not depend on the order the ids come back in and the
   * caller's array is left as it is.
   */
  private static String sorted(long[] ids) {
    long[] copy = ids.clone();
    Arrays.sort(copy);
    return Arrays.toString(copy);
  }

  /**
   * This is always node 1 to node 6 with no constraint, so the network's states before and after
   * the updates compare as plain strings.
   */
  private String shortestPath(NetworkAnalyst analyst) throws Exception {
    return describe(analyst.shortestPathDijkstra(new PointOnNet(1), new PointOnNet(6), null));
  }

  /** A history of the network, registered, with its tables as the triggers fill them. */
  private void history(String name) throws Exception {
    // The history tables are filled by hand below. The trigger names are only registered, and
    // nothing here creates them.
    DbNetworks.execute(conn, "CREATE TABLE " + name + "_NHIST$ (NODE_ID NUMBER,"
                       + " OPERATION VARCHAR2(3), CHANGE_TIME TIMESTAMP)");
    DbNetworks.execute(conn, "CREATE TABLE " + name + "_LHIST$ (LINK_ID NUMBER,"
                       + " START_NODE_ID NUMBER, END_NODE_ID NUMBER, LINK_LEVEL NUMBER,"
                       + " OPERATION VARCHAR2(3), CHANGE_TIME TIMESTAMP)");
    DbNetworks.execute(conn, "INSERT INTO USER_SDO_NETWORK_HISTORIES (NETWORK,"
                       + " NODE_HISTORY_TABLE, LINK_HISTORY_TABLE, NODE_TRIGGER, LINK_TRIGGER)"
                       + " VALUES (?, ?, ?, ?, ?)", name, name + "_NHIST$", name + "_LHIST$",
                       name + "_NTRIG", name + "_LTRIG");
  }

  @Test
  public void analysisSeesTheChangesOfTheHistory() throws Exception {
    DbNetworks.partitioned(conn, "NU_PART", false);
    history("NU_PART");
    CachedNetworkIO io = LODNetworkManager.getCachedNetworkIO(conn, "NU_PART", null, null);
    NetworkAnalyst analyst = LODNetworkManager.getNetworkAnalyst(io);
    assertEquals("1-2-3-4-5-6 [201,202,204,205,206] =5.0", shortestPath(analyst));

    // before SINCE link 203 was updated; after it, node 2 is deleted with its links 201 and 202,
    // and link 206 (5 -> 6) costs 3 instead of 1
    Timestamp changed = new Timestamp(SINCE + 1000);
    DbNetworks.execute(conn, "DELETE FROM NU_PART_LINK$ WHERE LINK_ID IN (201, 202)");
    DbNetworks.execute(conn, "DELETE FROM NU_PART_NODE$ WHERE NODE_ID = 2");
    DbNetworks.execute(conn, "UPDATE NU_PART_LINK$ SET COST = 3 WHERE LINK_ID = 206");
    // The 203 row is stamped before SINCE, so it must not show among the updates read. The 0
    // updated links of partition 1 below bear this out.
    DbNetworks.execute(conn, "INSERT INTO NU_PART_LHIST$ VALUES (203, 1, 3, 2, 'UPD', ?),"
                       + " (201, 1, 2, 1, 'DEL', ?), (202, 2, 3, 1, 'DEL', ?),"
                       + " (206, 5, 6, 1, 'UPD', ?)", new Timestamp(SINCE - 1000), changed,
                       changed, changed);
    DbNetworks.execute(conn, "INSERT INTO NU_PART_NHIST$ VALUES (2, 'DEL', ?)", changed);
    conn.commit();
    // the cache still holds the network as it was
    assertEquals("1-2-3-4-5-6 [201,202,204,205,206] =5.0", shortestPath(analyst));

    Calendar since = Calendar.getInstance();
    since.setTimeInMillis(SINCE);
    NetworkUpdate[] updates = io.readNetworkUpdates(since, null);
    // an update a level: all changes are on level 1, those of node 2 and its links in partition
    // 1 (of nodes 1, 2 and 3), that of 206 in partition 2 (of 5 and 6)
    assertEquals(2, updates.length);
    // Level 2 had no change, so its entry is null rather than an empty update.
    assertNull(updates[1]);
    PartitionUpdate p1 = updates[0].getPartitionUpdate(1);
    assertEquals("[2] [201, 202] 0", Arrays.toString(p1.getDeletedNodeIds()) + " "
                 + sorted(p1.getDeletedLinkIds()) + " " + p1.getUpdatedLinks().length);
    assertEquals(3.0, updates[0].getPartitionUpdate(2).getUpdatedLinks()[0].getCost(), 0);

    // The updates are given to the analyst by level. Only level 1 is given, since level 2 had
    // none.
    HashMap<Integer, NetworkUpdate> byLevel = new HashMap<>();
    byLevel.put(1, io.readNetworkUpdate(1, since, null));
    analyst.setNetworkUpdates(byLevel);
    // 1-3 (203) costs 3, then 4-6 (207, 3) beats 4-5-6 (1 + 3)
    assertEquals("1-3-4-6 [203,204,207] =7.0", shortestPath(analyst));
  }

  @Test
  public void networkWithoutHistory() throws Exception {
    DbNetworks.plain(conn, "NU_NOHIST", false);
    Calendar since = Calendar.getInstance();
    since.setTimeInMillis(SINCE);
    // Mistake: updates of a network that keeps no history.
    try {
      // The plain network has no row in USER_SDO_NETWORK_HISTORIES, so the read fails before any
      // history table is looked for.
      LODNetworkManager.getNetworkIO(conn, "NU_NOHIST", null, null).readNetworkUpdates(since, null);
      fail("the network has no history");
    }
    catch (LODNetworkException e) {
      assertEquals("Cannot read network update without history metadata.", e.getMessage());
    }
  }
}
