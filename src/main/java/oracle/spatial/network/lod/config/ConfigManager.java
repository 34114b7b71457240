package oracle.spatial.network.lod.config;

import java.io.InputStream;
import java.util.HashMap;

import oracle.spatial.network.lod.util.XMLUtility;
import oracle.spatial.util.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Holds the configuration of every network, keyed by global network name, and of the analysis
 * engine. A network without a configuration of its own gets the default configuration. Until a
 * configuration is loaded, every network gets the built-in defaults.
 * <p>
 * XML form read by loadConfig, every child of the root optional:
 * <pre>
 * &lt;LODConfigs&gt;
 *   &lt;engineConfig&gt;...&lt;/engineConfig&gt;
 *   &lt;defaultLODConfig&gt;
 *     &lt;networkIO&gt;...&lt;/networkIO&gt;
 *     &lt;networkAnalysis&gt;...&lt;/networkAnalysis&gt;
 *   &lt;/defaultLODConfig&gt;
 *   &lt;networkConfig&gt;
 *     &lt;networkName&gt;...&lt;/networkName&gt;
 *     &lt;networkIO&gt;...&lt;/networkIO&gt;
 *     &lt;networkAnalysis&gt;...&lt;/networkAnalysis&gt;
 *   &lt;/networkConfig&gt;
 * &lt;/LODConfigs&gt;
 * </pre>
 * A networkConfig without networkIO or networkAnalysis takes that part from the default
 * configuration. See EngineConfig, NetworkIOConfig and NetworkAnalysisConfig for their elements.
 */
public class ConfigManager
{
  private static final Logger logger = Logger.getLogger(ConfigManager.class.getName());

  /**
   * This is the one instance; the private constructor keeps others from being made. Its fields
   * start as the built-in defaults.
   */
  private static final ConfigManager configManager = new ConfigManager();

  private LODConfig defaultConfig = new LODConfig();
  private HashMap<String, LODConfig> configs = new HashMap<String, LODConfig>();
  private EngineConfig engineConfig = new EngineConfig();

  private ConfigManager()
  {
  }

  public static ConfigManager getConfigManager()
  {
    return configManager;
  }

  /**
   * @param globalNetworkName the global network name
   * @return the configuration of the network, or the default configuration if it has none
   */
  public LODConfig getConfig(String globalNetworkName)
  {
    LODConfig config = configs.get(globalNetworkName);
    // Names are trimmed when loaded but not here. A name with surrounding spaces, or any unknown
    // name, gets the default configuration.
    return (config != null) ? config : defaultConfig;
  }

  public EngineConfig getEngineConfig()
  {
    return engineConfig;
  }

  /**
   * Replaces the whole configuration by the one read from the XML stream.
   * @param is the XML configuration
   * @throws LODConfigException if the stream cannot be parsed
   */
  public void loadConfig(InputStream is) throws LODConfigException
  {
    Document doc = XMLUtility.streamToDocument(is);
    // streamToDocument gives null when the stream cannot be parsed.
    if (doc == null)
      throw new LODConfigException("Cannot parse the LOD configuration.");
    Element root = doc.getDocumentElement();

    Element element = XMLUtility.getFirstChildElement(root, null, "engineConfig");
    EngineConfig newEngineConfig = (element != null) ? new EngineConfig(element) : new EngineConfig();

    // The default configuration starts from the built-in one, so a defaultLODConfig without
    // networkIO or networkAnalysis keeps the built-in part.
    LODConfig newDefaultConfig = new LODConfig();
    element = XMLUtility.getFirstChildElement(root, null, "defaultLODConfig");
    if (element != null)
      newDefaultConfig = new LODConfig(element, newDefaultConfig);

    // Everything is built in locals first, so a failure part way leaves the previous configuration
    // whole.
    HashMap<String, LODConfig> newConfigs = new HashMap<String, LODConfig>();
    Element[] networkConfigs = XMLUtility.getChildElements(root, null, "networkConfig");
    if (networkConfigs != null)
    {
      for (int i = 0; i < networkConfigs.length; i++)
      {
        String name = XMLUtility.getFirstChildElementValue(networkConfigs[i], null, "networkName");
        if (name == null)
          throw new LODConfigException("A networkConfig element has no networkName.");
        // Each network falls back to the new default, not the old one. A repeated networkName
        // replaces the earlier entry, so the last one wins.
        newConfigs.put(name.trim(), new LODConfig(networkConfigs[i], newDefaultConfig));
        logger.debug("Configuration loaded for network " + name.trim(), "ConfigManager", "loadConfig");
      }
    }

    // The three fields are replaced only after the whole document is read.
    this.engineConfig = newEngineConfig;
    this.defaultConfig = newDefaultConfig;
    this.configs = newConfigs;
  }

  /**
   * The item elements inside the list element of a parent, e.g. the userDataIO elements of
   * &lt;userDataIOs&gt;; null if the list element is missing or holds no item.
   */
  static Element[] getListElements(Element parent, String listName, String itemName)
  {
    Element list = XMLUtility.getFirstChildElement(parent, null, listName);
    if (list == null)
      return null;
    return XMLUtility.getChildElements(list, null, itemName);
  }
}
