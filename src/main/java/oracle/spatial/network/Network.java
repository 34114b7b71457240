/*
 * Declares the operations on a graph of nodes, links, paths and subpaths: lookups by int or string
 * ID, enumeration as arrays or iterators, additions and deletions, temporary elements, partitions,
 * hierarchy levels, table and column names, and user data. Most collection queries come in pairs
 * that return either an array or an Iterator, and many are overloaded by a modified flag, a
 * partition ID or a filter string. NetNode reads isSpatial, getMetadata and hasNodeCost from it
 * when it works out heuristic and step costs.
 */
package oracle.spatial.network;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Set;

/**
 * Defines a graph consisting of Nodes, Links and Paths
 */
public interface Network
       extends Cloneable, Serializable
{
    /* Types of a network: */
    public final static int LOGICAL_NETWORK         = 0;
    /**
     * Network type constants; isLogical and isSpatial report which kind a network is.
     */
    public final static int SPATIAL_NETWORK         = 1;

    /**
     * Link direction constants, beside the isDirected and isUndirected queries.
     */
    public final static int UNDIRECTED_LINK     = 0;
    public final static int BIDIRECTED_LINK     = 1;
    public final static int DIRECTED_LINK       = 2;

    /**
     * Geometry kinds, matched by isSDOGeometry, isLRSGeometry and isTopoGeometry.
     */
    public final static int SDO_GEOMETRY_TYPE   = 1;
    public final static int LRS_GEOMETRY_TYPE   = 2;
    public final static int TOPO_GEOMETRY_TYPE  = 3;

    public NetworkMetadata getMetadata();

    public String getName();

    /**
     * Each element query has an array form and an Iterator form over the same selection.
     */
    public Node[] getNodeArray();
    public Iterator getNodes();

    /**
     * The boolean overloads select elements by their modified flag.
     */
    public Node[] getNodeArray(boolean modified);
    public Iterator getNodes(boolean modified);

    /**
     * The int overloads restrict the result to one partition.
     */
    public Node[] getNodeArray(int partitionID);
    public Iterator getNodes(int partitionID);

    /**
     * The String overloads take a filter that selects which nodes are returned.
     */
    public Node[] getNodeArray(String nodeFilter);
    public Iterator getNodes(String nodeFilter);

    public Link[] getLinkArray();
    public Iterator getLinks();

    public Link[] getLinkArray(boolean modified);
    public Iterator getLinks(boolean modified);

    public Link[] getLinkArray(int partitionID);
    public Iterator getLinks(int partitionID);

    public Link[] getLinkArray(String linkFilter);
    public Iterator getLinks(String linkFilter);

    public int getNoOfNodes();
    public int getNoOfNodes(boolean modified);
    public int getNoOfNodes(int partitionID);

    public int getNoOfLinks();
    public int getNoOfLinks(boolean modified);
    public int getNoOfLinks(int partitionID);

    /**
     * Paths and subpaths are counted apart; the boolean overload chooses whether subpaths are
     * included.
     */
    public int getNoOfPaths();
    public int getNoOfSubPaths();
    public int getNoOfPaths(boolean includeSubPaths);

    public boolean isConnected();
    public boolean isDirected();
    public boolean isUndirected();

    public boolean isLogical();
    public boolean isSpatial();

    public boolean isLRSGeometry();
    public boolean isSDOGeometry();
    public boolean isTopoGeometry();

    public boolean isHierarchical();
    public int getNoOfHierarchyLevels();
    public int getNoOfPartitions();
    public void clear();

    /**
     * Lookups by int ID or by the provided string ID declare NetworkDataException.
     */
    public Node getNode(int nodeID)
      throws NetworkDataException;
    public Node getNode(String providedID)
      throws NetworkDataException;

    public Link getLink(int linkID)
      throws NetworkDataException;
    public Link getLink(String providedID)
      throws NetworkDataException;
    /**
     * Finds a link by the IDs of its two end nodes.
     */
    public Link getLink(int startNodeID, int endNodeID)
      throws NetworkDataException;

    public Path getPath(int pathID)
      throws NetworkDataException;
    public Path getPath(String providedID)
      throws NetworkDataException;

    public Path[] getPathArray();
    public Iterator getPaths();

    public Path[] getPathArray(boolean includeSubPaths);
    public Iterator getPaths(boolean includeSubPaths);

    public Path[] getPathArray(String pathFilter);
    public Iterator getPaths(String pathFilter);

    public SubPath getSubPath(int subPathID)
      throws NetworkDataException;
    public SubPath getSubPath(String providedID)
      throws NetworkDataException;

    public SubPath[] getSubPathArray();
    public Iterator getSubPaths();

    public SubPath[] getSubPathArray(boolean modified);
    public Iterator getSubPaths(boolean modified);

    public SubPath[] getSubPathArray(String subPathFilter);
    public Iterator getSubPaths(String subPathFilter);

    public void addNode(Node node)
      throws NetworkDataException;
    public void addNodes(Node[] nodes)
      throws NetworkDataException;
    /**
     * Creates a node on a link at a fractional position along it and returns that node.
     */
    public Node addNode(Link link, double fractPosition, boolean partitionCreation)
      throws NetworkDataException;
    /**
     * The temporary nodes and links made here are listed by getTemporaryNodeArray and
     * getTemporaryLinkArray and removed by deleteTemporaryElements.
     */
    public Node addTemporaryNode(Link link, double fractPosition)
      throws NetworkDataException;
    public void addLink(Link link)
      throws NetworkDataException;
    public void addLinks(Link[] links)
      throws NetworkDataException;

    public void deleteNode(int nodeID)
      throws NetworkDataException;
    public void deleteNode(String nodeID)
      throws NetworkDataException;
    /**
     * The object overloads of the delete methods declare no checked exception, unlike the ID
     * forms.
     */
    public void deleteNode(Node node);

    public void deleteLink(int linkID)
      throws NetworkDataException;
    public void deleteLink(String linkID)
      throws NetworkDataException;
    public void deleteLink(Link link);

    public void addPath(Path path)
      throws NetworkDataException;
    public void addSubPath(SubPath subPath)
      throws NetworkDataException;
    public void addPaths(Path[] paths)
      throws NetworkDataException;
    public void addSubPaths(SubPath[] subPaths)
      throws NetworkDataException;

    public void deletePath(int pathID)
      throws NetworkDataException;
    public void deletePath(String pathID)
      throws NetworkDataException;
    public void deletePath(Path path);
    public void deleteSubPath(int pathID)
      throws NetworkDataException;
    public void deleteSubPath(String pathID)
      throws NetworkDataException;
    public void deleteSubPath(SubPath subpath);

    /**
     * Takes a component number; nothing more is declared about what it changes.
     */
    public void resetComponentNo(int componentNo);
    public boolean isTree();

    /**
     * Highest IDs in use, matched by the setMax setters further down.
     */
    public int getMaxNodeID();
    public int getMaxLinkID();
    public int getMaxPathID();
    public int getMaxSubPathID();

    public Node[] getTemporaryNodeArray();
    public Link[] getTemporaryLinkArray();
    public void deleteTemporaryElements();
    /**
     * Takes a bounding MBR and returns another Network.
     */
    public Network getSubNetwork(MBR box);

    /**
     * Combines this network with another one; intersectNetwork returns the overlap as a new
     * Network.
     */
    public void addNetwork(Network networkB)
      throws NetworkDataException;
    public void deleteNetwork(Network networkB)
      throws NetworkDataException;

    public void setNoOfHierarchyLevels(int noOfHierarchyLevels);
    /**
     * Names of the tables and columns that back the network's elements.
     */
    public String getNodeTableName();
    public String getLinkTableName();
    public String getPathTableName();
    public String getSubPathTableName();
    public String getPathLinkTableName();
    public String getPartitionTableName();
    public String getLRSTableName();
    public String getNodeGeomColumn();
    public NetworkCache getNetworkCache();
    public String getMetadataViewName();
    /**
     * Per-element hierarchy level arrays, beside the count from getNoOfHierarchyLevels.
     */
    public int[] getNodeHierarchyLevelArray();
    public int[] getLinkHierarchyLevelArray();
    public int[] getLinkLevelArray();
    public MBR getMBR();
    /**
     * Element sets for one partition, returned as Set rather than as an array or Iterator.
     */
    public Set getNodesByPartitionID(int partitionID);
    public Set getLinksByPartitionID(int partitionID);

    public String getNodePartitionColumn();
    public String getLinkPartitionColumn();

    /**
     * The unnamed user-data pair, alongside the named form further down.
     */
    public Object getUserData();
    public void setUserData (Object userData);
    public boolean isPersistent();
    public void setCategory (int category);
    public boolean hasNodeCost();
    public boolean isModified();
    public boolean isPartitioned();
    public Object clone();
    public Network intersectNetwork(Network networkB)
      throws NetworkDataException;
    public int getNetworkID();

    /**
     * Builds the index behind the String lookups; the overloads take ID types for nodes, links,
     * paths and optionally subpaths.
     */
    public void setStringIDIndex()
      throws NetworkDataException;
    public void setStringIDIndex(NDMStringID nodeIDType, 
      NDMStringID linkIDType, NDMStringID pathIDType,
      NDMStringID subPathIDType)
        throws NetworkDataException;

    public void setStringIDIndex(NDMStringID nodeIDType, 
      NDMStringID linkIDType, NDMStringID pathIDType)
        throws NetworkDataException;

    public boolean hasStringID();
    public boolean isSimple();
    public void setNodePartitionColumn(String id);
    public void setLinkPartitionColumn(String id);
    public boolean isReadOnly();
    /**
     * Switches temporary caching on or off; clearTemporaryCache empties that cache.
     */
    public void setTemporaryCachingEnabled(boolean flag);
    public void clearTemporaryCache();
    /**
     * Membership tests by int ID or string ID, which, unlike the getters, declare no exception.
     */
    public boolean containsNode(int nodeID);
    public boolean containsLink(int linkID);
    public boolean containsPath(int pathID);
    public boolean containsSubPath(int subPathID);
    public boolean containsNode(String nodeID);
    public boolean containsLink(String linkID);
    public boolean containsPath(String pathID);
    public boolean containsSubPath(String subPathID);

    public void setPartitionTableName(String partitionTableName);
    /**
     * Column names that hold node and link durations.
     */
    public void setNodeDurationColumn(String nodeDurationColumn);
    public void setLinkDurationColumn(String linkDurationColumn);
    public String getNodeDurationColumn();
    public String getLinkDurationColumn();
    /**
     * User data stored under a name, beside the unnamed getUserData and setUserData pair.
     */
    public void setUserData (String name, Object userData);
    public Object getUserData (String name);
    /**
     * Takes x and y coordinates and returns arrays of nodes and links.
     */
    public Node[] nearestNode(double x, double y);
    public Link[] nearestLink(double x, double y);
    public boolean containsUserData();

    /**
     * Declares extra user-data fields by name, type and size for each element kind; the matching
     * delete methods take only the name.
     */
    public void addNodeData(String name, String type, int size)
      throws NetworkDataException;
    public void addLinkData(String name, String type, int size)
      throws NetworkDataException;
    public void addPathData(String name, String type, int size)
      throws NetworkDataException;
    public void addSubPathData(String name, String type, int size)
     throws NetworkDataException;

    public void deleteNodeData(String name);
    public void deleteLinkData(String name);
    public void deletePathData(String name);
    public void deleteSubPathData(String name);

    public boolean isVersioned();
    /**
     * Installs the LinkCostFunction the network uses for link costs.
     */
    public void setLinkCostFunction(LinkCostFunction costFunction);
    /**
     * Setters for the highest IDs returned by the getMax methods.
     */
    public void setMaxNodeID(int maxNodeID);
    public void setMaxLinkID(int maxLinkID);
    public void setMaxPathID(int maxPathID);
    public void setMaxSubPathID(int maxSubPathID);
}
