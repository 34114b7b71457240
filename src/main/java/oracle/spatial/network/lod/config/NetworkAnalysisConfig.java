/*
 * Reads a networkAnalysis element and keeps its calculator, selector, filter, constraint and
 * algorithm children as raw DOM elements. The only value parsed here is the within-cost-polygon
 * tolerance. The constructor reads each child once, and the getters return the stored elements
 * unchanged. LODConfig builds one instance per networkAnalysis element, or reuses the default
 * configuration's instance when that element is missing, so one instance can serve several
 * networks.
 */
package oracle.spatial.network.lod.config;

import oracle.spatial.network.lod.util.XMLUtility;

import org.w3c.dom.Element;

/**
 * Network analysis configuration of a network. Every Java object element has a className child
 * and an optional parameters child. XML form, every child optional:
 * <pre>
 * &lt;networkAnalysis&gt;
 *   &lt;linkCostCalculators&gt;&lt;linkCostCalculator&gt;...&lt;/linkCostCalculator&gt;&lt;/linkCostCalculators&gt;
 *   &lt;nodeCostCalculators&gt;&lt;nodeCostCalculator&gt;...&lt;/nodeCostCalculator&gt;&lt;/nodeCostCalculators&gt;
 *   &lt;linkLevelSelector&gt;...&lt;/linkLevelSelector&gt;
 *   &lt;goalNodeFilters&gt;&lt;goalNodeFilter&gt;...&lt;/goalNodeFilter&gt;&lt;/goalNodeFilters&gt;
 *   &lt;networkConstraints&gt;&lt;networkConstraint&gt;...&lt;/networkConstraint&gt;&lt;/networkConstraints&gt;
 *   &lt;shortestPathAlgorithm&gt;...&lt;/shortestPathAlgorithm&gt;
 *   &lt;kShortestPathsAlgorithm&gt;...&lt;/kShortestPathsAlgorithm&gt;
 *   &lt;pairwiseShortestPathsAlgorithm&gt;...&lt;/pairwiseShortestPathsAlgorithm&gt;
 *   &lt;pairwiseCostCalculator&gt;...&lt;/pairwiseCostCalculator&gt;
 *   &lt;tspAlgorithm&gt;...&lt;/tspAlgorithm&gt;
 *   &lt;withinCostPolygonTolerance&gt;0.05&lt;/withinCostPolygonTolerance&gt;
 * &lt;/networkAnalysis&gt;
 * </pre>
 * A missing element gives null, which lets the analyst use its default.
 */
public class NetworkAnalysisConfig
{
  /**
   * Each array field holds item elements from inside their list wrapper. It stays null when the
   * wrapper is missing or, as ConfigManager.getListElements states, holds no item.
   */
  private Element[] linkCostCalculators = null;
  private Element[] nodeCostCalculators = null;
  private Element linkLevelSelector = null;
  private Element[] goalNodeFilters = null;
  private Element[] networkConstraints = null;
  private Element shortestPathAlgorithm = null;
  private Element kShortestPathsAlgorithm = null;
  private Element pairwiseShortestPathsAlgorithm = null;
  private Element pairwiseCostCalculator = null;
  private Element tspAlgorithm = null;
  /**
   * The tolerance is kept when the element has no withinCostPolygonTolerance child.
   */
  private double withinCostPolygonTolerance = 0.05;

  /**
   * The default configuration: the analyst's defaults, within cost polygon tolerance 0.05.
   */
  public NetworkAnalysisConfig()
  {
  }

  /**
   * @param element a networkAnalysis element
   */
  public NetworkAnalysisConfig(Element element)
  {
    // The items are looked up only inside the linkCostCalculators wrapper, so a linkCostCalculator
    // placed directly under networkAnalysis is not found.
    linkCostCalculators =
      ConfigManager.getListElements(element, "linkCostCalculators", "linkCostCalculator");
    nodeCostCalculators =
      ConfigManager.getListElements(element, "nodeCostCalculators", "nodeCostCalculator");
    // Only the first linkLevelSelector child counts; any later ones are ignored.
    linkLevelSelector = XMLUtility.getFirstChildElement(element, null, "linkLevelSelector");
    goalNodeFilters = ConfigManager.getListElements(element, "goalNodeFilters", "goalNodeFilter");
    networkConstraints =
      ConfigManager.getListElements(element, "networkConstraints", "networkConstraint");
    shortestPathAlgorithm =
      XMLUtility.getFirstChildElement(element, null, "shortestPathAlgorithm");
    kShortestPathsAlgorithm =
      XMLUtility.getFirstChildElement(element, null, "kShortestPathsAlgorithm");
    pairwiseShortestPathsAlgorithm =
      XMLUtility.getFirstChildElement(element, null, "pairwiseShortestPathsAlgorithm");
    pairwiseCostCalculator =
      XMLUtility.getFirstChildElement(element, null, "pairwiseCostCalculator");
    tspAlgorithm = XMLUtility.getFirstChildElement(element, null, "tspAlgorithm");
    // The text is trimmed before parsing, so " 0.1 " gives 0.1. Text that is not a number makes
    // Double.parseDouble throw NumberFormatException out of the constructor.
    String value =
      XMLUtility.getFirstChildElementValue(element, null, "withinCostPolygonTolerance");
    if (value != null)
      withinCostPolygonTolerance = Double.parseDouble(value.trim());
  }

  /**
   * The stored array is returned itself, so changing it changes this configuration for every
   * network sharing the instance.
   */
  public Element[] getLinkCostCalculators()
  {
    return linkCostCalculators;
  }

  public Element[] getNodeCostCalculators()
  {
    return nodeCostCalculators;
  }

  public Element getLinkLevelSelector()
  {
    return linkLevelSelector;
  }

  public Element[] getGoalNodeFilters()
  {
    return goalNodeFilters;
  }

  public Element[] getNetworkConstraints()
  {
    return networkConstraints;
  }

  public Element getShortestPathAlgorithm()
  {
    return shortestPathAlgorithm;
  }

  public Element getKShortestPathsAlgorithm()
  {
    return kShortestPathsAlgorithm;
  }

  public Element getPairwiseShortestPathsAlgorithm()
  {
    return pairwiseShortestPathsAlgorithm;
  }

  public Element getPairwiseCostCalculator()
  {
    return pairwiseCostCalculator;
  }

  public Element getTspAlgorithm()
  {
    return tspAlgorithm;
  }

  public double getWithinCostPolygonTolerance()
  {
    return withinCostPolygonTolerance;
  }
}
