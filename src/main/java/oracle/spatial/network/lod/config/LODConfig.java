package oracle.spatial.network.lod.config;

import oracle.spatial.network.lod.util.XMLUtility;

import org.w3c.dom.Element;

/**
 * The configuration of a network: its network IO and its network analysis configuration.
 */
public class LODConfig
{
  private NetworkIOConfig networkIOConfig;
  private NetworkAnalysisConfig networkAnalysisConfig;

  /**
   * The default configuration.
   */
  public LODConfig()
  {
    // Each default LODConfig gets its own new parts.
    this.networkIOConfig = new NetworkIOConfig();
    this.networkAnalysisConfig = new NetworkAnalysisConfig();
  }

  /**
   * @param element an element with optional networkIO and networkAnalysis children
   * @param defaultConfig gives the part of the configuration the element does not
   */
  public LODConfig(Element element, LODConfig defaultConfig)
  {
    Element ioElement = XMLUtility.getFirstChildElement(element, null, "networkIO");
    // A missing part is the default's object itself, not a copy. The same NetworkIOConfig can
    // therefore be held by many networks.
    this.networkIOConfig = (ioElement != null) ?
      new NetworkIOConfig(ioElement) : defaultConfig.getNetworkIOConfig();
    Element analysisElement = XMLUtility.getFirstChildElement(element, null, "networkAnalysis");
    // Same sharing as networkIO. A present networkAnalysis element replaces the default's analysis
    // config as a whole.
    this.networkAnalysisConfig = (analysisElement != null) ?
      new NetworkAnalysisConfig(analysisElement) : defaultConfig.getNetworkAnalysisConfig();
  }

  public NetworkIOConfig getNetworkIOConfig()
  {
    return networkIOConfig;
  }

  public NetworkAnalysisConfig getNetworkAnalysisConfig()
  {
    return networkAnalysisConfig;
  }
}
