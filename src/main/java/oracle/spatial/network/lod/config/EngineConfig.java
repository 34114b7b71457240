package oracle.spatial.network.lod.config;

import oracle.spatial.network.lod.util.XMLUtility;

import org.w3c.dom.Element;

/**
 * Configuration of the AnalysisEngine: the number of threads it computes with. XML form:
 * <pre>
 * &lt;engineConfig&gt;&lt;numThreads&gt;4&lt;/numThreads&gt;&lt;/engineConfig&gt;
 * </pre>
 */
public class EngineConfig
{
  /**
   * Set from the processors the JVM reports when this object is made.
   */
  private int numThreads = Runtime.getRuntime().availableProcessors();

  /**
   * The default configuration: one thread per available processor.
   */
  public EngineConfig()
  {
  }

  /**
   * @param element an engineConfig element
   */
  public EngineConfig(Element element)
  {
    String value = XMLUtility.getFirstChildElementValue(element, null, "numThreads");
    if (value != null)
      numThreads = Integer.parseInt(value.trim());
  }

  public int getNumThreads()
  {
    return numThreads;
  }
}
