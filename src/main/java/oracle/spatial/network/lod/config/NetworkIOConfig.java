package oracle.spatial.network.lod.config;

import oracle.spatial.network.lod.util.XMLUtility;

import org.w3c.dom.Element;

/**
 * Network IO configuration of a network. XML form, every child optional:
 * <pre>
 * &lt;networkIO&gt;
 *   &lt;userDataIOs&gt;
 *     &lt;userDataIO categoryId="0"&gt;&lt;className&gt;...&lt;/className&gt;&lt;parameters&gt;...&lt;/parameters&gt;&lt;/userDataIO&gt;
 *   &lt;/userDataIOs&gt;
 *   &lt;partitionBlobTranslator&gt;&lt;className&gt;...&lt;/className&gt;&lt;/partitionBlobTranslator&gt;
 *   &lt;readFromBlob&gt;false&lt;/readFromBlob&gt;
 *   &lt;batchSize&gt;10000&lt;/batchSize&gt;
 *   &lt;geometryTolerance&gt;1.0E-6&lt;/geometryTolerance&gt;
 *   &lt;cachingPolicies&gt;
 *     &lt;cachingPolicy linkLevel="1"&gt;...&lt;/cachingPolicy&gt;
 *   &lt;/cachingPolicies&gt;
 * &lt;/networkIO&gt;
 * </pre>
 */
public class NetworkIOConfig
{
  /**
   * The defaults are parsed from XML text each time a NetworkIOConfig is made.
   */
  private Element[] userDataIOs = XMLUtility.stringToElements("<userDataIO categoryId=\"0\">"
    + "<className>oracle.spatial.network.lod.LODUserDataIOSDO</className></userDataIO>");
  private Element partitionBlobTranslator = XMLUtility.stringToElement("<partitionBlobTranslator>"
    + "<className>oracle.spatial.network.lod.PartitionBlobTranslator11gR2</className>"
    + "</partitionBlobTranslator>");
  private boolean readFromBlob = false;
  private int batchSize = 10000;
  private double geometryTolerance = 1.0E-6;
  private Element[] cachingPolicies = new Element[0];

  /**
   * The default configuration: LODUserDataIOSDO as the user data IO of category 0 (the network's
   * user data as its metadata registers it), the PartitionBlobTranslator11gR2, partitions read
   * from the tables, batch size 10000, geometry tolerance 1.0E-6, no caching policies.
   */
  public NetworkIOConfig()
  {
  }

  /**
   * @param element a networkIO element; a child it lacks keeps its default
   */
  public NetworkIOConfig(Element element)
  {
    // A missing userDataIOs keeps the default. A present but empty one gives null, which means no
    // user data IO at all.
    if (XMLUtility.getFirstChildElement(element, null, "userDataIOs") != null)
      userDataIOs = ConfigManager.getListElements(element, "userDataIOs", "userDataIO");
    Element translator = XMLUtility.getFirstChildElement(element, null, "partitionBlobTranslator");
    if (translator != null)
      partitionBlobTranslator = translator;
    String value = XMLUtility.getFirstChildElementValue(element, null, "readFromBlob");
    if (value != null)
      readFromBlob = Boolean.parseBoolean(value.trim());
    value = XMLUtility.getFirstChildElementValue(element, null, "batchSize");
    if (value != null)
      batchSize = Integer.parseInt(value.trim());
    value = XMLUtility.getFirstChildElementValue(element, null, "geometryTolerance");
    if (value != null)
      geometryTolerance = Double.parseDouble(value.trim());
    Element[] policies = ConfigManager.getListElements(element, "cachingPolicies", "cachingPolicy");
    // A missing or empty list keeps the empty array, so getCachingPolicies never returns null.
    if (policies != null)
      cachingPolicies = policies;
  }

  /**
   * @return the userDataIO elements, or null if there are none
   */
  public Element[] getUserDataIOs()
  {
    return userDataIOs;
  }

  /**
   * @return the partitionBlobTranslator element, or null
   */
  public Element getPartitionBlobTranslator()
  {
    return partitionBlobTranslator;
  }

  public boolean isReadFromBlob()
  {
    return readFromBlob;
  }

  public int getBatchSize()
  {
    return batchSize;
  }

  public double getGeometryTolerance()
  {
    return geometryTolerance;
  }

  /**
   * @return the cachingPolicy elements; empty, never null, when there are none
   */
  public Element[] getCachingPolicies()
  {
    return cachingPolicies;
  }
}
