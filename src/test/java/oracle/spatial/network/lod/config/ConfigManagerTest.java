/*
 * Loads an XML configuration into the shared ConfigManager that gives one network name a link cost
 * calculator with a factor parameter, then builds an in-memory network under a chosen name and
 * reads the cost of the Dijkstra shortest path 1 -> 3. ScaledLinkCost receives its parameters
 * element through init and multiplies each link's stored cost by the factor. Each test loads its
 * configuration before the network is built, and restoreDefaultConfig loads an empty LODConfigs
 * document after every test.
 */
package oracle.spatial.network.lod.config;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import oracle.spatial.network.lod.LODAnalysisInfo;
import oracle.spatial.network.lod.LODNetworkFactory;
import oracle.spatial.network.lod.LODNetworkManager;
import oracle.spatial.network.lod.LinkCostCalculator;
import oracle.spatial.network.lod.LogicalBasicNetwork;
import oracle.spatial.network.lod.LogicalNetNode;
import oracle.spatial.network.lod.PointOnNet;
import oracle.spatial.network.lod.XMLConfigurable;
import oracle.spatial.network.lod.util.XMLUtility;

import org.junit.After;
import org.junit.Test;
import org.w3c.dom.Element;

/**
 * A configuration read from XML gives one network a link cost calculator with parameters.
 * Network: 1 --(1)--> 2 --(2)--> 3, so the shortest path 1 -> 3 costs 3 with the stored costs.
 */
public class ConfigManagerTest
{
  /** Link cost: the stored cost times the factor given in its parameters. */
  public static class ScaledLinkCost implements LinkCostCalculator, XMLConfigurable
  {
    /**
     * Starts at 1, so the stored costs are returned unchanged until init sets a factor.
     */
    private double factor = 1;

    public void init(Element parameters)
    {
      // Reads the text of the first child element named factor; with configFor that text is "3",
      // so factor becomes 3.0, and text that is not a number makes parseDouble throw
      // NumberFormatException.
      factor = Double.parseDouble(XMLUtility.getFirstChildElementValue(parameters, null, "factor").trim());
    }

    public String getXMLSchema() { return null; }

    /**
     * Example: link 102, stored cost 2, costs 6 with factor 3.
     */
    public double getLinkCost(LODAnalysisInfo info) { return factor * info.getNextLink().getCost(); }

    public int[] getUserDataCategories() { return null; }
  }

  private static void load(String xml) throws LODConfigException
  {
    ConfigManager.getConfigManager().loadConfig(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
  }

  private static String configFor(String networkName, String calculatorClass)
  {
    // Only the network called networkName gets the calculator, and its factor is always 3 here.
    return "<LODConfigs><networkConfig><networkName>" + networkName + "</networkName><networkAnalysis>"
         + "<linkCostCalculators><linkCostCalculator><className>" + calculatorClass + "</className>"
         + "<parameters><factor>3</factor></parameters></linkCostCalculator></linkCostCalculators>"
         + "</networkAnalysis></networkConfig></LODConfigs>";
  }

  private static double shortestCost(String networkName) throws Exception
  {
    LogicalBasicNetwork net = LODNetworkFactory.createLogicalBasicNetwork(networkName, 1);
    LogicalNetNode[] n = new LogicalNetNode[4];
    for (int i = 1; i <= 3; i++)
    {
      n[i] = LODNetworkFactory.createLogicalNetNode(i, 0, true, (Map<String, Object>) null);
      net.addNode(n[i]);
    }
    // Links 101 (cost 1) and 102 (cost 2) form the only route from node 1 to node 3, so the path
    // cost is the sum of both links as the calculator prices them.
    net.addLink(LODNetworkFactory.createLogicalNetLink(101, n[1], n[2], 1, true, false, (Map<String, Object>) null));
    net.addLink(LODNetworkFactory.createLogicalNetLink(102, n[2], n[3], 2, true, false, (Map<String, Object>) null));
    return LODNetworkManager.getNetworkAnalyst(
               LODNetworkManager.getNetworkIOForInMemoryNetwork(new LogicalBasicNetwork[] {net}))
           .shortestPathDijkstra(new PointOnNet(1), new PointOnNet(3), null).getCosts()[0];
  }

  @After
  public void restoreDefaultConfig() throws Exception
  {
    // An empty configuration replaces the one the test loaded.
    load("<LODConfigs/>");
  }

  @Test
  public void configuredLinkCostCalculatorIsUsed() throws Exception
  {
    // getName gives the binary name of the nested class, with '$' before ScaledLinkCost.
    load(configFor("CONFIGURED", ScaledLinkCost.class.getName()));
    // (1 + 2) * 3 for the configured network; the stored costs for any other network.
    assertEquals(9.0, shortestCost("CONFIGURED"), 1e-9);
    // OTHER is not named in the configuration, so the plain sum 1 + 2 applies.
    assertEquals(3.0, shortestCost("OTHER"), 1e-9);
  }

  @Test
  public void unknownCalculatorClassFallsBackToStoredCosts() throws Exception
  {
    // A class that does not exist: the analysis still runs, with the stored costs 1 + 2 = 3.
    load(configFor("CONFIGURED", "no.such.LinkCost"));
    assertEquals(3.0, shortestCost("CONFIGURED"), 1e-9);
  }
}
