package oracle.spatial.network.lod.config;

import java.util.Collection;
import java.util.HashSet;

import oracle.spatial.network.lod.CachingHandler;
import oracle.spatial.network.lod.util.XMLUtility;

import org.w3c.dom.Element;

/**
 * How the network cache of one link level is kept: the caching handler that chooses the
 * partitions to flush out, the most nodes the cache holds, and the partitions that are never
 * flushed out.
 * <p>
 * XML form (the linkLevel attribute is read by LODNetworkManager):
 * <pre>
 * &lt;cachingPolicy linkLevel="1"&gt;
 *   &lt;cachingHandler&gt;&lt;className&gt;...&lt;/className&gt;&lt;parameters&gt;...&lt;/parameters&gt;&lt;/cachingHandler&gt;
 *   &lt;maxNumberOfNodes&gt;500000&lt;/maxNumberOfNodes&gt;
 *   &lt;residentPartitions&gt;1 2 3&lt;/residentPartitions&gt;
 * &lt;/cachingPolicy&gt;
 * </pre>
 * Each child is optional; the defaults are those of the no-argument constructor.
 */
public class CachingPolicy implements Cloneable
{
  private static final String DEFAULT_CACHING_HANDLER = "oracle.spatial.network.lod.LRUCachingHandler";

  private CachingHandler cachingHandler;
  private int maxNumberOfNodes = Integer.MAX_VALUE;
  private HashSet<Integer> residentPartitions = new HashSet<Integer>();

  /**
   * An LRU caching handler, no limit on the number of nodes, no resident partitions.
   */
  public CachingPolicy()
  {
    // Throws IllegalArgumentException if the LRU handler class cannot be loaded, so this
    // constructor cannot fail quietly.
    this(DEFAULT_CACHING_HANDLER, Integer.MAX_VALUE);
  }

  /**
   * @param cachingHandlerClassName the class of the caching handler, which needs a public
   * no-argument constructor
   * @param maxNumberOfNodes the most nodes the cache holds
   */
  public CachingPolicy(String cachingHandlerClassName, int maxNumberOfNodes)
  {
    // Any failure becomes an unchecked IllegalArgumentException, not LODConfigException. This
    // covers a class that is missing, has no public no-argument constructor, or is not a
    // CachingHandler.
    this.cachingHandler = newCachingHandler(cachingHandlerClassName);
    this.maxNumberOfNodes = maxNumberOfNodes;
  }

  /**
   * @param element a cachingPolicy element
   * @throws LODConfigException if the caching handler cannot be created
   */
  public CachingPolicy(Element element) throws LODConfigException
  {
    Element handlerElement = XMLUtility.getFirstChildElement(element, null, "cachingHandler");
    if (handlerElement == null)
    {
      this.cachingHandler = newCachingHandler(DEFAULT_CACHING_HANDLER);
    }
    else
    {
      Object handler = XMLUtility.parseJavaObject(handlerElement);
      // The type is checked before initializeXMLConfigurable, so parameters are only applied to an
      // object that will be kept.
      if (!(handler instanceof CachingHandler))
        throw new LODConfigException("Invalid caching handler in caching policy.");
      XMLUtility.initializeXMLConfigurable(handler, handlerElement);
      this.cachingHandler = (CachingHandler) handler;
    }

    String maxNodes = XMLUtility.getFirstChildElementValue(element, null, "maxNumberOfNodes");
    if (maxNodes != null)
      this.maxNumberOfNodes = Integer.parseInt(maxNodes.trim());

    int[] partitionIds =
      XMLUtility.getFirstChildElementValueIntList(element, null, "residentPartitions");
    if (partitionIds != null)
    {
      // The ids go into a set, so a partition listed twice is held once.
      for (int i = 0; i < partitionIds.length; i++)
        this.residentPartitions.add(partitionIds[i]);
    }
  }

  private static CachingHandler newCachingHandler(String className)
  {
    try
    {
      return (CachingHandler) Class.forName(className).newInstance();
    }
    catch (Exception e)
    {
      throw new IllegalArgumentException(e);
    }
  }

  public CachingHandler getCachingHandler()
  {
    return cachingHandler;
  }

  public int getMaxNumberOfNodes()
  {
    return maxNumberOfNodes;
  }

  /**
   * @return the ids of the partitions that are never flushed out; empty when there are none
   */
  public Collection<Integer> getResidentPartitions()
  {
    // This returns the policy's own set, not a copy, so changes made through it change this
    // policy.
    return residentPartitions;
  }

  /**
   * The clone has its own caching handler (a clone of this one) and its own set of resident
   * partitions.
   */
  public Object clone()
  {
    try
    {
      CachingPolicy policy = (CachingPolicy) super.clone();
      // Without this the clone and this policy would hold the same handler object.
      policy.cachingHandler = (CachingHandler) cachingHandler.clone();
      policy.residentPartitions = new HashSet<Integer>(residentPartitions);
      return policy;
    }
    catch (CloneNotSupportedException e)
    {
      // super.clone does not throw here, because this class implements Cloneable.
      throw new IllegalStateException(e);
    }
  }
}
