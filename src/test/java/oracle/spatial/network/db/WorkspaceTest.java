package oracle.spatial.network.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;

import oracle.spatial.network.lod.CachedNetworkIOWM;
import oracle.spatial.network.lod.LODNetworkException;
import oracle.spatial.network.lod.LODNetworkManager;
import oracle.spatial.network.lod.LogicalPath;
import oracle.spatial.network.lod.LogicalSubPath;
import oracle.spatial.network.lod.NetworkAnalyst;
import oracle.spatial.network.lod.PointOnNet;

import org.junit.Test;

/**
 * The cache of a versioned network brought to another workspace: the nodes and links that differ
 * between the versions (the _DIFF views of Workspace Manager) are read again.
 */
public class WorkspaceTest extends DbNetworks.WithDatabase {

  /**
   * The path always runs from node 1 to node 3, and only its link ids and cost are compared.
   */
  private static String shortestPath(NetworkAnalyst analyst) throws Exception {
    LogicalSubPath p = analyst.shortestPathDijkstra(new PointOnNet(1), new PointOnNet(3), null);
    LogicalPath ref = p.getReferencePath();
    return Arrays.toString(ref.getLinkIds()).replace(" ", "") + " =" + p.getCost();
  }

  private String workspace() throws Exception {
    try (Statement st = conn.createStatement();
         ResultSet rs = st.executeQuery("SELECT DBMS_WM.GETWORKSPACE() FROM DUAL")) {
      rs.next();
      return rs.getString(1);
    }
  }

  @Test
  public void cacheFollowsTheWorkspaceDiff() throws Exception {
    DbNetworks.plain(conn, "WM_NET", false);
    // Versioning is turned on for all five network tables, which the workspace change checks for.
    for (String table : new String[] {"NODE$", "LINK$", "PATH$", "PLINK$", "SPATH$"})
      DbNetworks.execute(conn, "CALL DBMS_WM.ENABLEVERSIONING(?)", "WM_NET_" + table);
    // the differences Workspace Manager shows between LIVE and W1: link 102 (2 -> 3)
    DbNetworks.execute(conn, "CREATE TABLE WM_NET_NODE$_DIFF (NODE_ID NUMBER,"
                       + " WM_DIFFVER VARCHAR2(64))");
    DbNetworks.execute(conn, "CREATE TABLE WM_NET_LINK$_DIFF (LINK_ID NUMBER,"
                       + " WM_DIFFVER VARCHAR2(64))");
    // Only link 102 is listed as different, so it is the only link the cache reads again.
    DbNetworks.execute(conn, "INSERT INTO WM_NET_LINK$_DIFF VALUES (102, 'DiffBase')");
    CachedNetworkIOWM io = LODNetworkManager.getCachedNetworkIOWM(conn, "WM_NET", null, null);
    NetworkAnalyst analyst = LODNetworkManager.getNetworkAnalyst(io);
    assertEquals("[101,102] =2.0", shortestPath(analyst));

    // in W1, link 102 costs 5
    DbNetworks.execute(conn, "UPDATE WM_NET_LINK$ SET COST = 5 WHERE LINK_ID = 102");
    // the cache still holds LIVE
    assertEquals("[101,102] =2.0", shortestPath(analyst));
    // The call moves the session into W1 as well as refreshing the cache, as the next line checks.
    io.updateNetworkCacheForWorkspaceChange(1, null, null, "W1", null);
    assertEquals("W1", workspace());
    // 1-4-3: 1.5 + 3
    assertEquals("[103,104] =4.5", shortestPath(analyst));
  }

  @Test
  public void networkThatIsNotVersioned() throws Exception {
    DbNetworks.plain(conn, "WM_PLAIN", false);
    CachedNetworkIOWM io = LODNetworkManager.getCachedNetworkIOWM(conn, "WM_PLAIN", null, null);
    // Mistake: a workspace change of a network whose tables are not versioned; the session stays
    // where it is.
    try {
      io.updateNetworkCacheForWorkspaceChange(1, null, null, "W1", null);
      fail("the network is not versioned");
    }
    catch (LODNetworkException e) {
      // The message is on the cause, not on the LODNetworkException itself.
      assertEquals("Network is not versioned", e.getCause().getMessage());
    }
    // After the refusal the session is still in LIVE.
    assertEquals("LIVE", workspace());
  }
}
