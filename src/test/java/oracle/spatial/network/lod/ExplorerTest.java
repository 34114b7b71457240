/*
 * Tests for NetworkExplorer over an in-memory three-node network, and for the LRU partition cache
 * on its own. The @Before method builds a fresh network, its NetworkIO, an analyst and that
 * analyst's explorer for each test. Updates handed to the analyst or the explorer change what the
 * explorer and the shortest path search see, and are held in the dynamic network cache, while the
 * NetworkIO keeps returning the unchanged data. The cache test adds partitions beyond a five-node
 * limit and checks which one is flushed.
 */
package oracle.spatial.network.lod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import oracle.spatial.network.lod.config.CachingPolicy;
import oracle.spatial.network.lod.util.XMLUtility;

import org.junit.Before;
import org.junit.Test;

/**
 * NetworkExplorer over an in-memory network, its cache of updated partitions, and the LRU cache.
 * <pre>
 *   1 --101 (1)--> 2 --102 (2)--> 3      (one-way links, one partition: 0)
 * </pre>
 */
public class ExplorerTest
{
  /**
   * A typed null, so that factory calls passing it select the overload that takes a Map.
   */
  private static final Map<String, Object> NONE = null;

  private NetworkIO io;
  private NetworkAnalyst analyst;
  private NetworkExplorer explorer;

  @Before
  public void buildNetwork() throws Exception
  {
    LogicalBasicNetwork net = LODNetworkFactory.createLogicalBasicNetwork("EXPLORED", 1);
    LogicalNetNode[] n = new LogicalNetNode[4];
    for (int i = 1; i <= 3; i++)
    {
      // Nodes 1 to 3 each cost 0 and are active.
      n[i] = LODNetworkFactory.createLogicalNetNode(i, 0, true, NONE);
      net.addNode(n[i]);
    }
    net.addLink(LODNetworkFactory.createLogicalNetLink(101, n[1], n[2], 1, true, false, NONE));
    net.addLink(LODNetworkFactory.createLogicalNetLink(102, n[2], n[3], 2, true, false, NONE));
    // The in-memory IO holds the whole network as partition 0, which is why partition ids other
    // than 0 are refused in the last test.
    io = LODNetworkManager.getNetworkIOForInMemoryNetwork(new LogicalBasicNetwork[] {net});
    analyst = LODNetworkManager.getNetworkAnalyst(io);
    explorer = analyst.getNetworkExplorer();
  }

  /**
   * Sorts a clone so that the caller's array is left as it was and the comparison does not depend
   * on order.
   */
  private static String sorted(long[] ids)
  {
    long[] copy = ids.clone();
    Arrays.sort(copy);
    return Arrays.toString(copy);
  }

  @Test
  public void readsAndUpdatesPartitions() throws Exception
  {
    // Reads partition 0 at link level 1 before any update is made.
    LogicalPartition p = explorer.getPartition(0, 1, null, null);
    assertEquals("[1, 2, 3]", sorted(p.getNodeIds()));
    assertEquals("[101, 102]", sorted(p.getLinkIds()));
    LogicalNetNode node2 = explorer.getNetNode(2, 1, null, null);
    assertEquals(101, node2.getInLinks(false)[0].getId());
    assertEquals(102, node2.getOutLinks(false)[0].getId());
    assertEquals(3, explorer.getNode(3, null).getId());
    LogicalLink link = explorer.getLink(102, null);
    assertEquals("2 -> 3 costs 2.0", link.getStartNodeId() + " -> " + link.getEndNodeId() + " costs " + link.getCost());

    // A new node 4 and link 104 (2 -> 4, cost 7), node 2 now costs 0.5, link 102 is gone.
    NetworkUpdate update = new NetworkUpdate();
    // Node 4 is new and node 2 is given again with cost 0.5, replacing its cost of 0.
    update.updateNode(LODNetworkFactory.createLogicalNode(4, 0, true, 1, (CategorizedUserData) null), 0, 0);
    update.updateNode(LODNetworkFactory.createLogicalNode(2, 0.5, true, 1, (CategorizedUserData) null), 0, 0);
    update.updateLink(LODNetworkFactory.createLogicalLink(104, 2, 4, 7, true, false, NONE), 0);
    // Link 102 is deleted both from partition 0's update and for the whole network.
    update.deleteLink(102, 0);
    update.deleteLink(102);
    HashMap<Integer, NetworkUpdate> updates = new HashMap<Integer, NetworkUpdate>();
    // The update map is keyed by link level, here 1.
    updates.put(1, update);
    analyst.setNetworkUpdates(updates);

    LogicalPartition updated = explorer.getPartition(0, 1, null, null);
    assertEquals("[1, 2, 3, 4]", sorted(updated.getNodeIds()));
    assertEquals("[101, 104]", sorted(updated.getLinkIds()));
    // A second read returns the same object, so the updated partition is cached; the dynamic cache
    // holds one partition at level 1.
    assertSame(updated, explorer.getPartition(0, 1, null, null));
    assertEquals(1, explorer.getDynamicNetworkCache().getNumberOfPartitions(1));
    // The IO still reads links 101 and 102: updates go to the cache, not to the IO.
    assertEquals("[101, 102]", sorted(io.readLogicalPartition(0, 1, null, null).getLinkIds()));

    node2 = explorer.getNetNode(2, 1, null, null);
    assertEquals(0.5, node2.getCost(), 0);
    // With 102 gone and 104 added, node 4 is node 2's only next node.
    assertEquals("[4]", Arrays.toString(node2.getNextNodeIds(false)));
    assertNull(explorer.getLink(102, null));
    assertEquals(4, explorer.getLink(104, null).getEndNodeId());
    assertEquals(4, explorer.getNode(4, null).getId());

    // 1 -> 4: link 101 (1), node 2 (0.5), link 104 (7).
    LogicalSubPath path = analyst.shortestPathDijkstra(new PointOnNet(1), new PointOnNet(4), null);
    assertEquals("[101, 104]", Arrays.toString(path.getReferencePath().getLinkIds()));
    // 1 + 0.5 + 7 = 8.5, the node cost of node 2 counting in the total.
    assertEquals(8.5, path.getCosts()[0], 1e-9);
  }

  @Test
  public void linkDeletedNetworkWideIsNotSearched() throws Exception
  {
    // 102 is deleted for the whole network, in no partition's update: 3 is out of reach from 1.
    NetworkUpdate update = new NetworkUpdate();
    // The delete is made only network-wide and handed straight to the explorer, not through the
    // analyst.
    update.deleteLink(102);
    explorer.setNetworkUpdate(1, update);
    assertNull(explorer.getLink(102, null));
    // With link 102 gone nothing leads to node 3, so no path is found and null comes back.
    assertNull(analyst.shortestPathDijkstra(new PointOnNet(1), new PointOnNet(3), null));
  }

  private static LogicalPartition partition(int pid)
  {
    // Partition pid holds two nodes, pid * 10 and pid * 10 + 1; partition 3, for example, holds
    // nodes 30 and 31.
    LogicalPartition p = LODNetworkFactory.createLogicalPartition("CACHED", pid, 1);
    p.addNode(LODNetworkFactory.createLogicalNetNode(pid * 10, 0, true, NONE), pid);
    p.addNode(LODNetworkFactory.createLogicalNetNode(pid * 10 + 1, 0, true, NONE), pid);
    return p;
  }

  @Test
  public void leastRecentlyUsedPartitionIsFlushed() throws Exception
  {
    // Room for 5 nodes, 2 per partition: the third partition pushes one out.
    LeveledNetworkCache cache = new LeveledNetworkCache(new CachingPolicy[] {
        new CachingPolicy("oracle.spatial.network.lod.LRUCachingHandler", 5)});
    // Each partition holds 2 nodes: after partitions 1 and 2 the cache holds 4, and reading 1
    // makes partition 2 the least recently used.
    cache.setPartition(1, partition(1), 1);
    cache.setPartition(2, partition(2), 1);
    cache.getPartition(1, 1);
    // Adding partition 3 would make 6 nodes against a limit of 5, so partition 2 is flushed,
    // leaving partitions 1 and 3 with 4 nodes.
    cache.setPartition(3, partition(3), 1);
    assertEquals("[1, 3]", sorted(cache.getPartitions(1).keys()));
    assertEquals(4, cache.getNumberOfNodesInMemory(1));

    // A resident partition stays even when it is the least recently used.
    cache = new LeveledNetworkCache(new CachingPolicy[] {new CachingPolicy(XMLUtility.stringToElement(
        "<cachingPolicy><maxNumberOfNodes>5</maxNumberOfNodes><residentPartitions>1</residentPartitions></cachingPolicy>"))});
    // Partition 1 is not read again here, yet partition 2 is still the one flushed when partition
    // 3 comes in.
    cache.setPartition(1, partition(1), 1);
    cache.setPartition(2, partition(2), 1);
    cache.setPartition(3, partition(3), 1);
    assertEquals("[1, 3]", sorted(cache.getPartitions(1).keys()));

    // A clone keeps its own order: using 1 in the clone leaves 1 the oldest in the original.
    LRUCachingHandler handler = new LRUCachingHandler();
    // Partition 1 is ranked first and so is the older of the two in this handler.
    handler.updateRank(partition(1));
    handler.updateRank(partition(2));
    ((LRUCachingHandler) handler.clone()).updateRank(partition(1));
    // The clone's use of partition 1 did not reach the original, which still names partition 1 to
    // flush first.
    assertEquals("[1]", Arrays.toString(handler.getPartitionsToFlushOut(Arrays.asList(), 2)));
  }

  @Test
  public void inMemoryNetworkHasOnlyPartitionZero() throws Exception
  {
    try
    {
      // The in-memory network has only partition 0, so asking for partition 1 must throw.
      explorer.getPartition(1, 1, null, null);
      fail("partition 1 of an in-memory network must be refused");
    }
    catch (LODNetworkException e)
    {
      assertEquals("Partition id must be 0 for non-partitioned network", e.getMessage());
    }
  }
}
