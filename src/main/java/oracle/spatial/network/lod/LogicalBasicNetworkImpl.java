/*
 * Holds one link level's nodes and links in maps keyed by id, and keeps each node's in- and
 * out-link lists in step with the link map as links are added and removed. Nodes must be added
 * before any link that touches them, because addLink finds both endpoints by id in the node map.
 * Loaded user data categories are kept in a set that is created on first use, next to a feature
 * data reference. clone builds separate node and link objects, with each link pointing at the
 * cloned nodes, while the copy constructor shares every map and the feature data with the
 * original.
 */
package oracle.spatial.network.lod;

import java.util.HashSet;
import java.util.Iterator;

import oracle.spatial.util.Logger;

class LogicalBasicNetworkImpl implements LogicalBasicNetwork
{

  private static final Logger logger = Logger.getLogger(LogicalBasicNetworkImpl.class.getName());
    
  private String name;
  private int linkLevel;
  private LongHashMap<LogicalNetNode> nodes;
  private LongHashMap<LogicalNetLink> links;
  private HashSet<Integer> udc = null; // Stands for User Data Categories
  private FeatureData featureData = null; // the attribute data collection

  protected LogicalBasicNetworkImpl(String networkName, int level)
  {
    // Both maps start with an initial capacity of 100, which only sizes them and does not limit
    // how many entries they can hold.
    this(networkName, level, 100, 100);
  }

  protected LogicalBasicNetworkImpl(String networkName, int level, int nNodes, int nLinks)
  {
    this.name = networkName;
    this.linkLevel = level;
    this.nodes = new LongHashMap<LogicalNetNode>(nNodes);
    this.links = new LongHashMap<LogicalNetLink>(nLinks);
  }

  // Shallow copy constructor: shares the node and link maps of the original
  //
  protected LogicalBasicNetworkImpl(LogicalBasicNetworkImpl originalNetwork)
  {
    this.name = originalNetwork.name;
    this.linkLevel = originalNetwork.linkLevel;
    this.nodes = originalNetwork.nodes;
    this.links = originalNetwork.links;
    // The category set is shared only if the original already has one; if it is null, each object
    // later creates its own set on first add.
    this.udc = originalNetwork.udc;
    this.featureData = originalNetwork.featureData;  
  }
  
  public int getLinkLevel()
  {
    return this.linkLevel;
  }

  // ---------------------------------------------------------------------
  // Implementation of addLink method of the interface LogicalBasicNetwork.
  // ---------------------------------------------------------------------
  public void addLink(LogicalNetLink link)
  {
    this.links.put(link.getId(), link);
    // Endpoints are looked up in this network's node map, not taken from the link itself, so a
    // link whose node was never added makes startNode or endNode null and the next line throws.
    LogicalNetNode startNode = this.nodes.get(link.getStartNode().getId());
    LogicalNetNode endNode = this.nodes.get(link.getEndNode().getId());
    startNode.addOutLink(link);
    endNode.addInLink(link);
    // A bidirected link is recorded as both in-link and out-link at each end, so it can be
    // traversed from either side; removeLink undoes both registrations.
    if(link.isBidirected())
    {
      startNode.addInLink(link);
      endNode.addOutLink(link);      
    }
  }

  // ---------------------------------------------------------------------
  // Implementation of addNode method of the interface LogicalBasicNetwork.
  // ---------------------------------------------------------------------
  public void addNode(LogicalNetNode node)
  {
    // Adding a node with an id that is already present replaces the earlier entry in the map.
    this.nodes.put(node.getId(), node);
  }


  // ---------------------------------------------------------------------
  // Implementation of getName method of the interface LogicalBasicNetwork.
  // ---------------------------------------------------------------------
  public String getName()
  {
    return this.name;
  }

  public int getNumberOfNodes()
  {
    return this.nodes.size();
  }

  public int getNumberOfLinks()
  {
    return this.links.size();
  }

  public LogicalNetNode[] getNodes()
  {
    // The returned array is a snapshot sized from the current count; later adds or removes do not
    // change it.
    LogicalNetNode[] result = new LogicalNetNode[this.nodes.size()];

    int i=0;
    Iterator<LogicalNetNode> nIter = this.nodes.valuesIterator();
    while(nIter.hasNext())
    {
      result[i++] = nIter.next();
    }

    return result;
  }

  public LogicalNetLink[] getLinks()
  {
    LogicalNetLink[] result = new LogicalNetLink[this.links.size()];

    int i=0;
    Iterator<LogicalNetLink> lIter = this.links.valuesIterator();
    while(lIter.hasNext())
    {
      result[i++] = lIter.next();
    }

    return result;
  }

  public LogicalNetNode getNode(long id)
  {
    return this.nodes.get(id);
  }

  public LogicalNetLink getLink(long id)
  {
    return this.links.get(id);
  }

  public long[] getNodeIds()
  {
    long[] result = new long[this.nodes.size()];

    int i=0;
    Iterator<LogicalNetNode> nIter = this.nodes.valuesIterator();
    while(nIter.hasNext())
    {
      result[i++] = nIter.next().getId();
    }

    return result;
  }

  public long[] getLinkIds()
  {
    long[] result = new long[this.links.size()];

    int i=0;
    Iterator<LogicalNetLink> lIter = this.links.valuesIterator();
    while(lIter.hasNext())
    {
      result[i++] = lIter.next().getId();
    }

    return result;
  }

  public boolean isUserDataLoaded()
  {
    // Both deprecated methods always throw, so callers must use the per-category methods instead.
    throw new UnsupportedOperationException("Deprecated. Use isUserDataCategoryLoaded(int)");
  }

  public void setIsUserDataLoaded(boolean b)
  {
    throw new UnsupportedOperationException("Deprecated. Use addUserDataCategories(int[])");
  }

  public int[] getUserDataCategories()
  {
    // Returns null rather than an empty array when there are no categories; clone relies on
    // addUserDataCategories ignoring that null.
    if(this.udc == null || this.udc.size() == 0)
      return null;
    
    int result[] = new int[this.udc.size()];
    int i=0;
    
    Iterator<Integer> iter = udc.iterator();
    while(iter.hasNext())
    {
      result[i++] = iter.next();
    }
    
    return result;
  }
  
  public void addUserDataCategories(int[] udcArray)
  {
    // Null or empty input leaves udc untouched, so if it was null, isUserDataCategoryLoaded keeps
    // returning false.
    if(udcArray == null || udcArray.length == 0)
      return;
    
    if(this.udc == null)
      this.udc = new HashSet<Integer>();
    
    for(int i=0; i<udcArray.length; i++)
    {
      this.udc.add(udcArray[i]);
    }
  }

  public void addUserDataCategory(int m)
  {
    // The set is created on first add, and adding the same category twice has no effect.
    if(this.udc == null)
      this.udc = new HashSet<Integer>();

    this.udc.add(m);    
  }  
  
  public boolean isUserDataCategoryLoaded(int m)
  {        
    if(this.udc == null)
      return false;
    else
      return this.udc.contains(m);    
  }  

  /**
   * Delete a specific node and its incident links from the local network
   * 
   * @param nodeId id of the logical node to be deleted
   */
  public void removeNode(long nodeId)
  {
    // If the node is in the network, remove it from network
    LogicalNetNode networkCacheNode = this.nodes.get(nodeId);

    if (networkCacheNode != null)
    {
      // Remove the links of the node from the network
      LogicalNetLink[] incidentLinks = networkCacheNode.getIncidentLinks(false);
      for (int i = 0; i < incidentLinks.length; i++)
      {
        // Each link is removed through removeLink, which also detaches it from the node at its
        // other end.
        this.removeLink(incidentLinks[i].getId());
      }

      // The node leaves the map only after its links are gone, so no link left in the map points
      // to it.
      this.nodes.remove(nodeId);
    }
    
    return;
  }
  
  public void removeLink(long linkId)
  {  
    // If the link is in the network, remove it from network
    LogicalNetLink networkCacheLink = this.links.get(linkId);
    if (networkCacheLink != null)
    {
      // Detaching uses the link's own node references; clone points these at the cloned nodes, so
      // removing a link from a clone does not touch the original's nodes.
      networkCacheLink.getStartNode().removeOutLink(linkId);
      networkCacheLink.getEndNode().removeInLink(linkId);
      
      if(networkCacheLink.isBidirected())
      {
        networkCacheLink.getStartNode().removeInLink(linkId);
        networkCacheLink.getEndNode().removeOutLink(linkId);        
      }
      
      this.links.remove(linkId);
    }
    
    return;
  }

  public FeatureData getFeatureData()
  {
    return this.featureData;
  }

  public void setFeatureData(FeatureData featureData)
  {
    this.featureData = featureData;
  }
  
  public Object clone() throws CloneNotSupportedException
  {
    // The new maps are sized to the current node and link counts.
    LogicalBasicNetworkImpl result = new LogicalBasicNetworkImpl(this.name, this.linkLevel, this.getNumberOfNodes(), this.getNumberOfLinks());
    
    LogicalNetNode[] nodes = this.getNodes();
    for(int i=0; i<nodes.length; i++)
    {
      // Nodes are cloned first so that the cloned links can be given the cloned nodes as
      // endpoints.
      result.addNode((LogicalNetNode)nodes[i].clone());
    }
    
    LogicalNetLink[] links = this.getLinks();
    for(int i=0; i<links.length; i++)
    {
      LogicalNetLink src = links[i];
      LogicalNetLink cloned = (LogicalNetLink)src.clone();
      // Endpoints are set by id to result's nodes before addLink registers the link with them.
      cloned.setStartNode(result.getNode(src.getStartNodeId()));
      cloned.setEndNode(result.getNode(src.getEndNodeId()));
      result.addLink(cloned);
    }
    
    result.addUserDataCategories(this.getUserDataCategories());

    // Feature data is passed over as the same reference, so addFeatureLayer on the clone also
    // changes what the original sees.
    result.setFeatureData(this.getFeatureData());

    return result;    
  }

  @Override
  public void addFeatureLayer(int featureCategory, FeatureLayer featureLayer)
  {
    // Requires featureData to be set beforehand; with a null featureData this call throws.
    this.featureData.setFeatureLayer(featureCategory, featureLayer);
  }

  @Override
  public boolean isFeatureLayerLoaded(int featureCategory)
  {
    // Unlike addFeatureLayer, this returns false instead of throwing when no feature data is set.
    return this.featureData != null && this.featureData.getFeatureLayer(featureCategory) != null;
  }

}
