package oracle.spatial.network.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;


import oracle.spatial.network.NetworkMetadata;
import oracle.spatial.network.lod.LODNetworkManager;
import oracle.spatial.network.lod.LODUserDataIO;
import oracle.spatial.network.lod.LODUserDataIOSDO;
import oracle.spatial.network.lod.LogicalNode;
import oracle.spatial.network.lod.LogicalPartition;
import oracle.spatial.network.lod.NetworkIO;
import oracle.spatial.network.lod.UserData;
import oracle.spatial.network.lod.UserDataImpl;

import org.junit.Test;

/**
 * Node and link user data registered in ALL_SDO_NETWORK_USER_DATA, read and written by
 * LODUserDataIOSDO, through a NetworkIO and on its own. The network is DbNetworks' plain one with
 * user data: node NAME, POP (kept in name order), link SPEED.
 */
public class UserDataIOTest extends DbNetworks.WithDatabase {

  /** "[v0, v1, ...]" of a user data record. */
  private static String values(UserData data) {
    StringBuilder sb = new StringBuilder("[");
    for (int i = 0; i < data.getNumberOfUserData(); i++)
      sb.append(i > 0 ? ", " : "").append(data.get(i));
    return sb.append(']').toString();
  }

  /** A NetworkIO of the network with a LODUserDataIOSDO for category 0. */
  private NetworkIO io(String network, NetworkMetadata metadata) throws Exception {
    return LODNetworkManager.getNetworkIO(conn, network, null, metadata, false,
      new LODUserDataIO[] {new LODUserDataIOSDO(conn, metadata, 0)}, null);
  }

  @Test
  public void userDataThroughTheNetworkIO() throws Exception {
    DbNetworks.plainWithUserData(conn, "UD_IO");
    NetworkMetadata metadata = LODNetworkManager.getNetworkMetadata(conn, "UD_IO", "UD_IO");
    NetworkIO io = io("UD_IO", metadata);

    LogicalNode[] nodes = io.readLogicalNodes(new long[] {2, 5}, true);
    assertEquals("[N2, 200]", values(nodes[0].getUserData(0)));
    assertEquals("[N5, 500]", values(nodes[1].getUserData(0)));
    assertEquals("[30.0]", values(io.readLogicalLinks(new long[] {104}, true)[0].getUserData(0)));

    // the whole network as partition 0, changed and written back, then read by a new IO
    LogicalPartition partition = io.readLogicalPartition(0, 1, true);
    assertEquals("[N3, 300]", values(partition.getNode(3).getUserData(0)));
    partition.getNode(3).getUserData(0).set(0, "THREE");
    partition.getLink(105).getUserData(0).set(0, 25.0);
    io.getUserDataIOs()[0].writeUserData(partition);
    io.commit();
    LogicalPartition reread = io("UD_IO", metadata).readLogicalPartition(0, 1, true);
    assertEquals("[THREE, 300]", values(reread.getNode(3).getUserData(0)));
    assertEquals("[25.0]", values(reread.getLink(105).getUserData(0)));
  }

  @Test
  public void userDataIOOnItsOwn() throws Exception {
    DbNetworks.plainWithUserData(conn, "UD_OWN");
    // sub path 8 with a LABEL, read by the sub path table's id column
    DbNetworks.execute(conn, "ALTER TABLE UD_OWN_SPATH$ ADD LABEL VARCHAR2(20)");
    DbNetworks.execute(conn, "INSERT INTO UD_OWN_SPATH$ (SUBPATH_ID, LABEL) VALUES (8, 'S8')");
    DbNetworks.execute(conn, "INSERT INTO USER_SDO_NETWORK_USER_DATA (NETWORK, TABLE_TYPE,"
            + " DATA_NAME, DATA_TYPE, DATA_LENGTH, CATEGORY_ID) VALUES ('UD_OWN', 'SUBPATH', 'LABEL',"
            + " 'VARCHAR2', 20, 0)");
    LODUserDataIOSDO userDataIO = new LODUserDataIOSDO(conn,
      LODNetworkManager.getNetworkMetadata(conn, "UD_OWN", "UD_OWN"), 0);

    // Mistake: node 99 is not in the node table; its entry is null.
    UserData[] data = userDataIO.readUserData("NODE", new long[] {3, 99, 1});
    assertEquals("[N3, 300]", values(data[0]));
    assertNull(data[1]);
    assertEquals("[N1, 100]", values(data[2]));

    userDataIO.writeUserData("LINK", new long[] {101, 102},
                             new UserData[] {new UserDataImpl(new Object[] {55.0}), null});
    conn.commit();
    data = userDataIO.readUserData("LINK", new long[] {101, 102});
    assertEquals("[55.0]", values(data[0]));
    assertEquals("[10.0]", values(data[1]));
    assertEquals("[S8]", values(userDataIO.readUserData("SUBPATH", new long[] {8})[0]));
  }
}
