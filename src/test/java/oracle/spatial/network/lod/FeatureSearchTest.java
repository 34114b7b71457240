/*
 * Builds a four-node one-way chain carrying feature layer 7 before each test, then checks which
 * features NetworkAnalyst finds going out from a node (nearest, within cost, reachable) and coming
 * into a node (nearest reaching, within reaching cost, reaching). Results are turned into strings
 * by the helpers so that ids, costs and path elements can be compared in one assertion. The last
 * test checks the error for a start node absent from the network.
 */
package oracle.spatial.network.lod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/**
 * Feature searches on an in-memory network that carries its features.
 * <pre>
 *   1 --101 (1)--> 2 --102 (4)--> 3 --103 (4)--> 4      (one-way links)
 * </pre>
 * Feature layer 7: 11 on node 2, 12 on link 103 at 0.25, 13 on node 4, 14 a line on link 102
 * from 0.5 to 0.75.
 */
public class FeatureSearchTest
{
  /**
   * Layer ids handed to every search; only layer 7 is registered in buildNetwork.
   */
  private static final int[] LAYERS = {7};

  /**
   * Rebuilt by buildNetwork before each test, so no test sees another's network.
   */
  private NetworkAnalyst analyst;

  /** Lets every feature pass but the one with the given id. */
  private static FeatureFilter allBut(final long id)
  {
    return new FeatureFilter() {
      // Rejects only the feature with the given id, so a nearest search fills its count with the
      // next feature: leaving out 11 from node 1 gives 14 and 12.
      public boolean isValid(Feature feature) { return feature.getId() != id; }
      public int[] getUserDataCategories() { return null; }
    };
  }

  @Before
  public void buildNetwork() throws Exception
  {
    LogicalBasicNetwork net = LODNetworkFactory.createLogicalBasicNetwork("FEATURES", 1);
    // Sized 5 so that the index equals the node id; slot 0 stays empty.
    LogicalNetNode[] n = new LogicalNetNode[5];
    for (int i = 1; i <= 4; i++)
    {
      n[i] = LODNetworkFactory.createLogicalNetNode(i, 0, true, (Map<String, Object>) null);
      net.addNode(n[i]);
    }
    net.addLink(LODNetworkFactory.createLogicalNetLink(101, n[1], n[2], 1, true, false, (Map<String, Object>) null));
    net.addLink(LODNetworkFactory.createLogicalNetLink(102, n[2], n[3], 4, true, false, (Map<String, Object>) null));
    net.addLink(LODNetworkFactory.createLogicalNetLink(103, n[3], n[4], 4, true, false, (Map<String, Object>) null));

    FeatureLayerImpl layer = new FeatureLayerImpl();
    layer.addFeature(new FeatureImpl(11, new FeatureElement[] {new FeatureElementImpl(2)}, null));
    layer.addFeature(new FeatureImpl(12, new FeatureElement[] {new FeatureElementImpl(103, 0.25)}, null));
    layer.addFeature(new FeatureImpl(13, new FeatureElement[] {new FeatureElementImpl(4)}, null));
    // Feature 14 covers 0.5 to 0.75 of link 102, so searches from upstream meet it at 0.5 (1 + 2 =
    // 3) and searches into node 4 meet it at 0.75 (1 + 4 = 5).
    layer.addFeature(new FeatureImpl(14, new FeatureElement[] {new FeatureElementImpl(102, 0.5, 0.75)}, null));
    FeatureDataImpl data = new FeatureDataImpl();
    // Registered under 7 to match LAYERS; a search over another layer id would find none of these
    // features.
    data.setFeatureLayer(7, layer);
    net.setFeatureData(data);

    analyst = LODNetworkManager.getNetworkAnalyst(
        LODNetworkManager.getNetworkIOForInMemoryNetwork(new LogicalBasicNetwork[] {net}));
  }

  private static PointOnNet[] at(long nodeId)
  {
    return new PointOnNet[] {new PointOnNet(nodeId)};
  }

  /** "id:cost" of each result, in the order returned. */
  private static String costs(FeaturePath[] paths)
  {
    StringBuilder sb = new StringBuilder();
    // The first entry gets no leading space because the builder is still empty; only the first
    // cost of each path is shown.
    for (FeaturePath p : paths)
      sb.append(sb.length() == 0 ? "" : " ").append(p.getFeature().getId()).append(':').append(p.getPath().getCosts()[0]);
    return sb.toString();
  }

  private static String sortedIds(Feature[] features)
  {
    long[] ids = new long[features.length];
    for (int i = 0; i < ids.length; i++)
      ids[i] = features[i].getId();
    // Sorted so the assertion does not depend on the order in which the search visits features.
    Arrays.sort(ids);
    return Arrays.toString(ids);
  }

  @Test
  public void searchesFromAStartNode() throws Exception
  {
    // From node 1: 11 costs 1, 14 costs 1 + 4 * 0.5 = 3, 12 costs 1 + 4 + 4 * 0.25 = 6, 13 costs 9.
    FeaturePath[] nearest = analyst.nearestFeatures(at(1), 2, LAYERS, null, null);
    assertEquals("11:1.0 14:3.0", costs(nearest));
    // The path to 14 stops halfway along 102, where the feature begins.
    assertEquals("[POINT_ON_NODE node 1, LINE link 101 from 0.0 to 1.0, POINT_ON_NODE node 2, LINE link 102 from 0.0 to 0.5]",
                 Arrays.toString(nearest[1].getPath().getElements()));
    assertEquals("14:3.0 12:6.0", costs(analyst.nearestFeatures(at(1), 2, LAYERS, null, allBut(11))));
    // The limit 7 keeps 12 (6) and drops 13 (9).
    assertEquals("11:1.0 14:3.0 12:6.0", costs(analyst.withinCostFeatures(at(1), 7, LAYERS, null, null)));

    // Feature 11 sits on the start node 2 itself and is still reported.
    assertEquals("[11, 12, 13, 14]", sortedIds(analyst.findReachableFeatures(
        NetworkAnalyst.DEPTH_FIRST_SEARCH, at(2), 1, LAYERS, null, null)));
    // From node 3 only link 103 and node 4 lie ahead; 13 is filtered out, and 11 and 14 are behind
    // the start on one-way links.
    assertEquals("[12]", sortedIds(analyst.findReachableFeatures(0, at(3), 1, LAYERS, null, allBut(13))));
  }

  @Test
  public void searchesToAnEndNode() throws Exception
  {
    // To node 4: 13 costs 0, 12 costs 4 * (1 - 0.25) = 3, 14 costs 4 * (1 - 0.75) + 4 = 5, 11 costs 8.
    FeaturePath[] nearest = analyst.nearestReachingFeatures(at(4), 2, LAYERS, null, null);
    assertEquals("13:0.0 12:3.0", costs(nearest));
    // The path begins at 0.25 of link 103, where feature 12 sits.
    assertEquals("[LINE link 103 from 0.25 to 1.0, POINT_ON_NODE node 4]",
                 Arrays.toString(nearest[1].getPath().getElements()));
    assertEquals("12:3.0 14:5.0", costs(analyst.nearestReachingFeatures(at(4), 2, LAYERS, null, allBut(13))));

    FeaturePath[] within = analyst.withinReachingCostFeatures(at(4), 6, LAYERS, null, null);
    assertEquals("13:0.0 12:3.0 14:5.0", costs(within));
    // Feature 14 is entered at its far end, 0.75 of link 102.
    assertEquals("[LINE link 102 from 0.75 to 1.0, POINT_ON_NODE node 3, LINE link 103 from 0.0 to 1.0, POINT_ON_NODE node 4]",
                 Arrays.toString(within[2].getPath().getElements()));

    // Into node 3 only node 2 and link 102 lie upstream, so 12 and 13 downstream are not reported.
    assertEquals("[11, 14]", sortedIds(analyst.findReachingFeatures(0, at(3), 1, LAYERS, null, null)));
    assertEquals("[14]", sortedIds(analyst.findReachingFeatures(
        NetworkAnalyst.DEPTH_FIRST_SEARCH, at(3), 1, LAYERS, null, allBut(11))));
  }

  @Test
  public void startNodeNotInTheNetwork() throws Exception
  {
    try
    {
      // Node 77 was never added to the network.
      analyst.nearestFeatures(at(77), 2, LAYERS, null, null);
      fail("a start node that is not in the network must be reported");
    }
    catch (NodeNotFoundException e)
    {
      assertEquals("Node 77 cannot be found.", e.getMessage());
    }
  }
}
