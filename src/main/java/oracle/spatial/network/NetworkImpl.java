/*
 * Holds an in-memory graph of nodes, links, paths and sub-paths. Nodes and links are filed per
 * hierarchy level in nested maps keyed by integer ID, while paths and sub-paths sit in flat maps.
 * The add and delete methods keep several side structures in step: the optional string-ID maps,
 * the temporary element sets, the largest absolute IDs used to number new elements, the node
 * extent, an RTree of node and link boxes, and a cache that receives non-temporary additions,
 * changes and deletions. Deletions cascade downward: a node takes its links, a link the paths
 * containing it, and a path the sub-paths referring to it. Splitting a link at a fraction creates
 * a node and two links numbered after the largest IDs, and nearestNode and nearestLink search the
 * RTree with a widening square window.
 */
package oracle.spatial.network;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Set;
import java.util.Vector;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.RTree;

/**
 * p_nodeMap and p_linkMap map an Integer hierarchy level to a HashMap from Integer ID to element,
 * while p_pathMap and p_subPathMap map Integer ID to element directly. The string-ID maps map a
 * string to the Integer ID, so every string lookup ends in an ID lookup. The four p_max fields
 * hold the largest absolute ID seen per kind and are raised by the add methods.
 */
class NetworkImpl
    implements Network, Cloneable
{
    // NetworkMetadata of this Network
    private NetworkMetadata p_metadata;

    // HashMap for spatial & geospatial Network
    private HashMap p_nodeMap, p_linkMap, p_pathMap,p_subPathMap, 
		 p_nodeStringIDMap, p_linkStringIDMap, 
		 p_pathStringIDMap, p_subPathStringIDMap;

    // Max of NodeID and LinkID
    private int p_maxNodeID,
	        p_maxLinkID,
		p_maxPathID,
		p_maxSubPathID;

    // Set of temporary nodes and links
    private Set p_temporaryNodes, p_temporaryLinks;

    // Cache of Network database information
    private NetworkCache p_cache;

    /**
     * Extent of the node points of a spatial network. It is created from the first point added and
     * widened by addNode. computeMBR rebuilds it from the nodes when a removed or moved point is
     * not found inside it. It stays null until a node with a point has been seen.
     */
    private MBR p_mbr;

    // reserved for end-user use
    private Object p_userData;

    /**
     * p_hasStringID is switched on by setStringIDIndex. While it is on, addNode, addLink, addPath
     * and addSubPath each register a string ID and throw on a null or repeated one. The lookups
     * and deletes by String throw while it is off.
     */
    private boolean p_isPersistent, // Network mapped to Database ?
		    p_hasPathSeqNo, // sdo_path should have seq_no ? 
		    p_isPartition, // Network-Partition or not
		    p_hasStringID ; // String-ID?
    
    /**
     * String-ID generators per element kind; where one is null the element's getName() serves as
     * its string ID. The same rule is applied again at delete time, so an element must give the
     * same string then as when it was added for its map entry to be removed.
     */
    private NDMStringID p_nodeStringID,	
		 	p_linkStringID,
		 	p_pathStringID,
			p_subPathStringID;

    private Set p_externalNetworkIDs;

    private int p_partitionID;

    private boolean p_isReadOnly;

    /**
     * Elements held outside the main maps, keyed by Integer ID and filled by
     * addTemporatoryElement. _getPath and _getSubPath fall back to the path and sub-path maps when
     * p_tempCachingEnabled is set. addPath, addSubPath, deletePath and deleteSubPath drop the
     * matching entry, so an ID is not found in both places.
     */
    private HashMap p_tempNodeMap,
		    p_tempLinkMap,
		    p_tempPathMap,
		    p_tempSubPathMap;

    /**
     * Gates the fallback lookups in _getPath and _getSubPath, the removals from the temporary maps
     * and clearTemporaryCache; addTemporatoryElement stores entries whatever its value.
     */
    private boolean p_tempCachingEnabled;

    /**
     * Keyed user data, created on the first setUserData(String, Object). It is separate from the
     * single object in p_userData, which is the one that gets serialized.
     */
    private HashMap p_data;

    // RTree
    private RTree p_rtree;
    
    private boolean p_cachingEnabled ;

    private boolean p_isVersioned;

    /**
     * Given at construction; isPartitioned is true only above 1, so the default 0 and a single
     * partition both count as unpartitioned.
     */
    private int p_noOfPartitions;

    // link cost function set by the user
    private LinkCostFunction p_linkCostFunction;

    /**
     * The shorter constructors supply empty HashMaps for the missing element kinds and 0
     * partitions, and all of them end in the six-argument constructor.
     */
    public NetworkImpl(NetworkMetadata metadata)
    {
	this(metadata, new HashMap(), new HashMap(), new HashMap());
    }

    public NetworkImpl( NetworkMetadata metadata, 
			HashMap nodeMap, 
			HashMap linkMap )
    {
	this(metadata, nodeMap, linkMap, new HashMap()); 
    }

    public NetworkImpl( 
        NetworkMetadata metadata,
	HashMap nodeMap,
	HashMap linkMap,
	HashMap pathMap )
    {
	this(metadata, nodeMap, linkMap, pathMap, new HashMap());
    } 

    public NetworkImpl( 
        NetworkMetadata metadata,
	HashMap nodeMap,
	HashMap linkMap,
	HashMap pathMap,
	HashMap subPathMap )
    {
	this(metadata, nodeMap, linkMap, pathMap, subPathMap, 0);
    }

    /**
     * Adopts the given maps and attaches every node and link in them to this network. It then
     * derives the largest IDs, the node extent, the cache, the metadata back-reference and the
     * RTree from their contents. No uniqueness of IDs across levels is checked here; only addNode
     * and addLink check that.
     */
    public NetworkImpl( 
	NetworkMetadata metadata,
        HashMap nodeMap,
	HashMap linkMap,
	HashMap pathMap,
	HashMap subPathMap,
	int noOfPartitions)
    {
	// The maps are stored as given, not copied, so later changes the caller makes to them show up
	// here without passing through this class's bookkeeping.
	p_metadata = metadata;
	    p_nodeMap = nodeMap;
	    p_linkMap = linkMap;
	    p_pathMap = pathMap;
	    p_subPathMap = subPathMap;

	p_noOfPartitions = noOfPartitions;

        // These start at 0 and are raised by the scans below, so with no elements the first
        // generated ID is 1.
        p_maxNodeID = 0;
        p_maxLinkID = 0;
	p_maxPathID = 0;
	p_maxSubPathID = 0;

	// HashMap's to record the ID associated with the string ID
	p_nodeStringIDMap = new HashMap();
	p_linkStringIDMap = new HashMap();
	p_pathStringIDMap = new HashMap();
	p_subPathStringIDMap = new HashMap();

	// Set to keep track of temporary nodes and links
	p_temporaryNodes = new HashSet();
	p_temporaryLinks = new HashSet();

	p_cache = null;

	p_mbr = null;

	p_userData = null;

	p_isPersistent = false;
	p_hasPathSeqNo = true;
	p_isPartition = false;

	p_nodeStringID = null;
	p_linkStringID = null;
	p_pathStringID = null;
	p_subPathStringID = null;

	p_hasStringID = false;

	p_externalNetworkIDs = null;

	p_partitionID = -1;

	p_isReadOnly = false;

	p_tempNodeMap = new HashMap();
	p_tempLinkMap = new HashMap();
	p_tempPathMap = new HashMap();
	p_tempSubPathMap = new HashMap();

	p_tempCachingEnabled = false;

	p_data = null;

	p_cachingEnabled = true;

	new NDMTimer();
	// The largest ID is taken over absolute values, so IDs -7 and 5 give p_maxNodeID 7, and the
	// next generated node ID is 8.
	if ( p_nodeMap != null && p_nodeMap.size() > 0 ) {
	    int levels[] = getNodeHierarchyLevelArray();
	    for ( int i=0;i<levels.length;i++) {
		for (Iterator it=getNodeMap(levels[i]).values().iterator(); it.hasNext(); )
		{
		    Node node = (Node)it.next();
		    if ( Math.abs(node.getID()) > p_maxNodeID ) p_maxNodeID =
			Math.abs(node.getID());
		    ((NodeImpl)node).setNetwork(this);
		}
	    }
	    // Passing null skips computeMBR's early return, so the extent is built from every node
	    // just scanned.
	    computeMBR(null);
	}

	if ( p_linkMap != null && p_linkMap.size() > 0 ) {
	    int levels[] = getLinkHierarchyLevelArray();
	    for ( int i=0;i<levels.length;i++) {
		HashMap map = getLinkMap(levels[i]);
		// A level key may map to null or to an empty map; both are skipped.
		if ( map == null ) continue;
		Collection linkSet = map.values(); 
		if ( linkSet == null ) continue;
		for ( Iterator it=linkSet.iterator();it.hasNext();) {
		    LinkImpl link = (LinkImpl)it.next();
		    if ( Math.abs(link.getID()) > p_maxLinkID ) p_maxLinkID =
		        Math.abs(link.getID());
		    link.setNetwork(this);
		}
	    }
	}

	// Paths only feed the largest path ID here and are not attached to this network; findPathInfo
	// does that, as readResolve shows.
	if ( p_pathMap != null && p_pathMap.size() > 0 ) {
	    for (Iterator it=p_pathMap.values().iterator(); it.hasNext(); )
	    {
		Path path = (Path)it.next();
		if ( Math.abs(path.getID()) > p_maxPathID ) p_maxPathID =
		        Math.abs(path.getID());
	    }
	}

	if ( p_subPathMap != null && p_subPathMap.size() > 0 ) {
	    for (Iterator it=p_subPathMap.values().iterator(); it.hasNext(); )
	    {
		SubPath path = (SubPath)it.next();
		if ( Math.abs(path.getID()) > p_maxSubPathID ) p_maxSubPathID =
		        Math.abs(path.getID());
	    }
	}

	// The scans above never hand elements to the cache, so the given elements are not passed to
	// it. Only later changes made through the methods below reach it.
	p_cache= new NetworkCache(this);

	// Gives the metadata a reference back to this network; the cast requires a
	// NetworkMetadataImpl.
	if ( p_metadata != null ) 
	    ((NetworkMetadataImpl)p_metadata).setNetwork(this);

	// This comes last, after the maps are complete, because the tree is bulk-loaded from the
	// current nodes and links.
	constructRTreeIndex();
    } 
	
    public NetworkMetadata getMetadata() {
	return p_metadata;
    }

    public String getName() {
	return p_metadata.getName();
    }

    public HashMap getNodeMap() {
	return p_nodeMap;
    }

    /**
     * Returns null for a level with no map, so callers must check before iterating.
     */
    public HashMap getNodeMap(int hlevel) {
	if ( p_nodeMap.get(new Integer(hlevel)) == null ) return null;
	return (HashMap)p_nodeMap.get(new Integer(hlevel));
    }

    public HashMap getLinkMap() {
	return p_linkMap;
    }

    public HashMap getLinkMap(int hlevel) {
	if ( p_linkMap.get(new Integer(hlevel)) == null ) return null;
	return (HashMap)p_linkMap.get(new Integer(hlevel));
    }

    public HashMap getPathMap() {
	return p_pathMap;
    }

    public HashMap getSubPathMap() {
	return p_subPathMap;
    }

    /**
     * Sums the sizes of the per-level maps; a level 0 map of 5 nodes and a level 1 map of 2 give
     * 7.
     */
    public int getNoOfNodes() {
	int cnt = 0; 
	if ( p_nodeMap == null || p_nodeMap.size() <=0 ) return 0;
	int hlevels[] = getNodeHierarchyLevelArray();
	for (int i=0;i<hlevels.length;i++) {
	    HashMap map = getNodeMap(hlevels[i]);
	    if (  map != null ) cnt += map.size();
	}
	return cnt;
    }

    /**
     * Looks an ID up in every level map of the given two-level map and returns the first hit,
     * skipping null level maps.
     */
    private Node findNetworkNode(HashMap map,int id) {
	if ( map == null ) return null;

	for (Iterator it=map.values().iterator(); it.hasNext(); )
	{
	    HashMap levelMap = (HashMap)it.next();
	    if ( levelMap == null ) continue;
	    if ( levelMap.containsKey(new Integer(id)) )
		return (Node)levelMap.get(new Integer(id));
	}
	return null;
    }

    /**
     * Counts nodes whose getState() equals the argument, via getNodeArray(boolean), which returns
     * null rather than an empty array when none match.
     */
    public int getNoOfNodes(boolean state) {
	Node nodes[] = getNodeArray(state);
	if ( nodes == null ) return 0;
	return nodes.length;
    }

    public int getNoOfNodes(int hlevel) {
	if ( p_nodeMap == null || p_nodeMap.get(new Integer(hlevel)) == null )
	    return 0;
	return ((HashMap)p_nodeMap.get(new Integer(hlevel))).size();
    }

    public int getNoOfLinks() {
	int cnt = 0;
	if ( p_linkMap == null || p_linkMap.size() <=0 ) return 0;
	int hlevels[] = getLinkHierarchyLevelArray();
	for (int i=0;i<hlevels.length;i++) {
	    HashMap map = getLinkMap(hlevels[i]);
	    if (  map != null ) cnt += map.size();
	}
	return cnt;
    }

    public int getNoOfLinks(boolean state) {
	Link links[] = getLinkArray(state);
	if ( links == null ) return 0;
	return links.length;
    }

    public int getNoOfLinks(int hlevel) {
	if ( p_linkMap == null || p_linkMap.get(new Integer(hlevel)) == null )
	    return 0;
	return ((HashMap)p_linkMap.get(new Integer(hlevel))).size();
    }

    public int getNoOfPaths() {
	if ( p_pathMap == null ) return 0;
	return p_pathMap.size();
    }

    public int getNoOfSubPaths() {
	if ( p_subPathMap == null ) return 0;
	return p_subPathMap.size();
    }

    /**
     * Paths and sub-paths are filtered on isActive(), whereas nodes and links are filtered on
     * getState().
     */
    public int getNoOfPaths(boolean status) {
	Path paths[] = getPathArray(status);
	if ( paths == null ) return 0;
	return paths.length;
    }

    public int getNoOfSubPaths(boolean status) {
	SubPath paths[] = getSubPathArray(status);
	if ( paths == null ) return 0;
	return paths.length;
    }

    public int getNoOfHierarchyLevels() {
	return p_metadata.getNoOfHierarchyLevels();
    }

    public void setNoOfHierarchyLevels(int hlevels) {
	p_metadata.setNoOfHierarchyLevels(hlevels);
    }

    public int getNoOfPartitions() {
	return p_noOfPartitions;
    }

    public String getType() {
	if ( p_metadata == null ) return null;
	return p_metadata.getType();
    }

    /**
     * Counts components with Dfs.findComponents and accepts a count of exactly one.
     */
    public boolean isConnected() {
	int cnt = Dfs.findComponents(this);
	if ( cnt == 1 ) return true;
	return false;
    }

    /**
     * Appends the metadata, then nodes and links level by level, then paths and sub-paths; each
     * element supplies its own text through toString.
     */
    public String toString() {
	StringBuffer result = new StringBuffer("");
	result.append("Network Metadata:\n" +"\n" + p_metadata);
	if (  p_nodeMap != null ){
	    result.append("\nNetwork Node Table: \n");
	    int levels[] = getNodeHierarchyLevelArray();
	    for ( int i=0;i<levels.length;i++) {
		for (Iterator it=getNodeMap(levels[i]).values().iterator(); it.hasNext(); ){
		   Node node = (Node)it.next();
		   result.append(node);
		}
	    }
	}
	if (  p_linkMap != null ){
	    result.append("\nNetwork Link Table: \n");
	    int levels[] = getNodeHierarchyLevelArray();
	    for ( int i=0;i<levels.length;i++) {
		HashMap map = getLinkMap(levels[i]);
		if ( map == null ) continue;
		Iterator lit = map.values().iterator();
		while ( lit.hasNext()) {
		    Link link = (Link)lit.next();
		    result.append(link);
		}
	    }
	}
	if (  p_pathMap != null && p_pathMap.size() > 0 ){
	    result.append("\nNetwork Path Table: \n");
	    for (Iterator it=p_pathMap.values().iterator();it.hasNext();) {
		Path path = (Path)it.next();
		result.append(path);
	    }
	}
	if (  p_subPathMap != null && p_subPathMap.size() > 0 ){
	    result.append("\nNetwork SubPath Table: \n");
	    for (Iterator it=p_subPathMap.values().iterator();it.hasNext();) {
		SubPath path = (SubPath)it.next();
		result.append(path);
	    }
	}
	return result.toString();
    }

    /**
     * Returns null instead of throwing when no level holds the ID, unlike getPath and getSubPath,
     * which throw in that case.
     */
    public Node getNode(int nodeID) throws NetworkDataException {
	return _getNode(nodeID);
    }

    /**
     * Throws unless setStringIDIndex has been called, since string IDs are only indexed from then
     * on.
     */
    public Node getNode(String nodeID) throws NetworkDataException {
	if ( !p_hasStringID )
	    throw new NetworkDataException("Use network.setStringIDIndex first!");
	return _getNode(nodeID);
    }

    public Link getLink(int linkID) throws NetworkDataException {
	return _getLink(linkID);
    }

    public Link getLink(String linkID) throws NetworkDataException {
	if  (!p_hasStringID )
	   throw new NetworkDataException("Use network.setStringIDIndex first!");
	return _getLink(linkID);
    }

    /**
     * Searches the links given by the start node's getNextLinks() for one that reaches the end
     * node, and throws when none does.
     */
    public Link getLink(int startNodeID, int endNodeID) 
	throws NetworkDataException {
	if ( p_linkMap == null )
	    throw new NetworkDataException("Link[startNodeID:"+startNodeID+", endNodeID: "+endNodeID+"] not found!");

	Node node1 = getNode(startNodeID);
	Node node2 = getNode(endNodeID);

	Link links[] = ((NodeImpl)node1).getNextLinks();
	if ( links == null ) 
	    throw new NetworkDataException("Link[startNodeID:"+startNodeID+", endNodeID: "+endNodeID+"] not found!");
	for (int i=0;i<links.length;i++) {
	    // A unidirected candidate only needs its end node to be node2; any other link must join
	    // the two nodes in either order. Both tests compare object identity, so asking for (3, 9)
	    // matches a bidirected link stored as 9 to 3.
	    if ( links[i].isUnidirected() ) {
	        if ( links[i].getEndNode() == node2 ) return links[i];
	    } else if ( (links[i].getEndNode() == node2 && 
		    links[i].getStartNode() == node1) ||
		    (links[i].getEndNode() == node1 &&
		    links[i].getStartNode() == node2) ) {
		return links[i];
	    }
	}
	throw new NetworkDataException("Link[startNodeID:"+startNodeID+", endNodeID: "+endNodeID+"] not found!");
    }

    /**
     * Unlike getNode, an unknown ID throws here. With temporary caching on, _getPath also finds
     * paths held in the temporary map.
     */
    public Path getPath(int pathID) throws NetworkDataException {
	Path path = _getPath(pathID);
	if ( path == null ) 
	    throw new NetworkDataException("Path:"+pathID+" not found!");
	return path;
    }

    public Path getPath(String pathID) throws NetworkDataException {
	if ( !p_hasStringID )
	    throw new NetworkDataException("Use network.setStringIDIndex first!");
	Path path = null;
	path = _getPath(pathID);
	if ( path == null )
	    throw new NetworkDataException("Path:"+pathID+" not found!");
	return path;
    }

    public SubPath getSubPath(int pathID) throws NetworkDataException {
	SubPath subPath = _getSubPath(pathID);
	if ( subPath == null ) 
	    throw new NetworkDataException("SubPath:"+pathID+" not found!");
	return subPath;
    }

    public SubPath getSubPath(String pathID) throws NetworkDataException {
	if ( !p_hasStringID )
	    throw new NetworkDataException("Use network.setStringIDIndex first!");
	SubPath path = null;
	path = _getSubPath(pathID);
	if ( path == null )
	    throw new NetworkDataException("SubPath:"+pathID+" not found!");
	return path;
    }

    /**
     * Replaces the metadata object and passes the new one to the cache.
     */
    private void modifyMetadata(NetworkMetadata info) throws NetworkDataException {
	p_metadata = info;
	p_cache.modifyNetworkElement(info);
    }

    // Add a node to Network. 
    public void addNode(Node node) throws NetworkDataException {
	// A null node or a missing node map makes the call a no-op rather than an error.
	if (p_nodeMap == null || node == null) return;
	int hlevel = node.getHierarchyLevel();
	HashMap map = getNodeMap(hlevel);
	// The level map is created on demand, so a node at a new level adds a new key to p_nodeMap.
	if ( map == null ) {
	    map = new HashMap();
	    p_nodeMap.put(new Integer(hlevel), map);
	}
	// containsNode looks in every level, so an ID already used at another level is rejected too.
	if ( containsNode(node) )
	    throw new NetworkDataException("Node: "+node.getID()+" exists!");

	map.put(new Integer(node.getID()), node);

	// The string ID comes from the node generator when one is set, otherwise from the node's name,
	// and it must be non-null and not yet indexed.
	if ( p_hasStringID ) {
	    String stringID = node.getName();
	    if ( p_nodeStringID != null ) 
		stringID=p_nodeStringID.getStringID(node);
	    if ( p_nodeStringIDMap == null ) p_nodeStringIDMap = new HashMap();
	    if ( stringID == null )
		throw new NetworkDataException("Node:["+node.getID()+"] has null String ID!");
	    if ( p_nodeStringIDMap.containsKey(stringID) )
		throw new NetworkDataException("Node:["+node.getID()+":"+stringID+"] already exists!");
	    p_nodeStringIDMap.put(stringID, new Integer(node.getID()));
	}

	((NodeImpl)node).setNetwork(this);
	// Tracks the largest absolute ID so that addNode(Link, double, boolean) can number a new node
	// as getMaxNodeID()+1.
	if ( Math.abs(node.getID()) > p_maxNodeID )
	    p_maxNodeID = Math.abs(node.getID());

	// only non-temporary elements go to the cache
	if ( !node.isTemporary() )
	p_cache.addNetworkElement(node);
	if ( node.isTemporary() ) 
	{
	    p_temporaryNodes.add(node);
	}
	// Maintain MinMax Rect
	if ( isSpatial() ) {
	    // Only spatial networks keep an extent: each added point widens it, and deleteNode handles
	    // removals through computeMBR.
	    MDPoint point = node.getMDPoint();
	    if ( p_mbr == null ) {
		p_mbr = new MBRImpl(point);
	    } else {
	        p_mbr = ((MBRImpl)p_mbr).extend(point);
	    }
	}
	// keep the RTree of nearestNode/nearestLink up to date
	if ( p_rtree != null ) addRTreeMBR(node);
    }

    // Add a list of nodes in one call
    public void addNodes(Node nodes[]) throws NetworkDataException {
	// Adds in array order and stops at the first exception, leaving the nodes before it in the
	// network.
	if ( nodes != null )
	    for (int i = 0; i < nodes.length; i++) addNode(nodes[i]);
    }

    /**
     * Hands the node to the cache only when an element with its ID is present and the node is not
     * temporary.
     */
    private void modifyNode(Node node) throws NetworkDataException {
	if (node != null && _getNode(node.getID()) != null) {
	    if ( !node.isTemporary() )
	    p_cache.modifyNetworkElement(node);
	}
    }

    // Add a link to Network 
    public void addLink(Link link) throws NetworkDataException {
	// Mirrors addNode, and also registers the link as an out-link of its start node and an in-link
	// of its end node, which deleteLink undoes.
	if (p_linkMap == null || link == null) return;
	// The link is filed under its hierarchy level, the same key deleteLink reads to find it again.
	int hlevel = ((LinkImpl)link).getHierarchyLevel();
	HashMap map = getLinkMap(hlevel);
	if ( map == null ) {
	    map = new HashMap();
	    p_linkMap.put(new Integer(hlevel), map);
	}
	// Rejects an ID already used at any level.
	if ( containsLink(link) )
	    throw new NetworkDataException("Link: "+link.getID()+" exists!");

	map.put(new Integer(link.getID()), link);

	if ( p_hasStringID ) {
	    String stringID = link.getName();
	    if ( p_linkStringID != null ) 
		stringID = p_linkStringID.getStringID(link);
	    if ( p_linkStringIDMap == null ) p_linkStringIDMap = new HashMap();
	    if ( stringID == null )
		throw new NetworkDataException("Link:["+link.getID()+"] has null String ID!");
	    if ( p_linkStringIDMap.containsKey(stringID) )
		throw new NetworkDataException("Link:["+link.getID()+":"+stringID+"] already exists!");
	    p_linkStringIDMap.put(stringID, new Integer(link.getID()));
	}

	((LinkImpl)link).setNetwork(this);
	((NodeImpl)link.getStartNode()).addOutLink(link);
	((NodeImpl)link.getEndNode()).addInLink(link);
	// The next split link takes getMaxLinkID()+1, so this keeps generated IDs clear of absolute
	// values already in use.
	if ( Math.abs(link.getID()) > p_maxLinkID )
	    p_maxLinkID = Math.abs(link.getID());

	// only non-temporary elements go to the cache
	if ( !link.isTemporary() )
	    p_cache.addNetworkElement(link);
	// add temporary links to a set
	if ( link.isTemporary() ) p_temporaryLinks.add(link);
	// The tree exists only for spatial networks; for other networks the link only goes into the
	// maps.
	if ( p_rtree != null ) addRTreeMBR(link);
    }

    // Add a list of links in one call
    public void addLinks(Link links[]) throws NetworkDataException {
	// Stops at the first failing link; the links before it stay added.
	if ( links != null )
	    for (int i = 0; i < links.length; i++) addLink(links[i]);
    }

    /**
     * Moves a link from the map of its current getLinkLevel() to the map of nlevel, dropping the
     * old level key once its map is empty. A link alone at level 1 moved to 2 removes key 1, and a
     * level 2 map is created if needed. The link's own level value is not changed here.
     */
    public void modifyLinkLevel(Link link, int nlevel) {
	if ( link == null ) return;

	int olevel = link.getLinkLevel();

	if ( olevel == nlevel ) return;

	HashMap map = getLinkMap(olevel);
	if ( map != null ) map.remove(new Integer(link.getID()));
	if ( map != null && map.isEmpty() ) p_linkMap.remove(new Integer(olevel));

	map = getLinkMap(nlevel);
	if ( map == null ) {
	    map = new HashMap();
	    p_linkMap.put(new Integer(nlevel), map);
	}
	map.put(new Integer(link.getID()), link);
    }

    /**
     * Performs the same move for a node, keyed by getHierarchyLevel(); the node's own level value
     * is not changed here.
     */
    public void modifyNodeLevel(Node node, int nlevel) {
	if ( node == null ) return;

	int olevel = node.getHierarchyLevel();

	if ( olevel == nlevel ) return;

	HashMap map = getNodeMap(olevel);
	if ( map != null ) map.remove(new Integer(node.getID()));
	if ( map != null && map.isEmpty() ) p_nodeMap.remove(new Integer(olevel));

	map = getNodeMap(nlevel);
	if ( map == null ) {
	    map = new HashMap();
	    p_nodeMap.put(new Integer(nlevel), map);
	}
	map.put(new Integer(node.getID()), node);
    }

    /**
     * After the changed link is cached, every registered path that contains it is recomputed
     * through update() and cached again unless temporary, so stored path data follows link
     * changes.
     */
    private void modifyLink(Link link) throws NetworkDataException {
	if (link != null && _getLink(link.getID()) != null) {
	    if ( link.isTemporary() ) return;
	    p_cache.modifyNetworkElement(link);

	    // See if any Path needs update...
	    if ( p_pathMap == null || p_pathMap.size() <= 0 ) return;
	    Collection paths = p_pathMap.values();
	    if ( paths == null ) return;
	    for (Iterator it=paths.iterator();it.hasNext();) {
		Path path = (Path)it.next();
		if ( path == null ) continue;
		// Paths are matched through path.contains(link); paths not containing the link are left
		// untouched.
		if ( path.contains(link) )  { 
		    ((PathImpl)path).update();
		    if ( !path.isTemporary() ) 
			p_cache.modifyNetworkElement(path);
		}
	    }
	}
    }

    // Add path to Network
    public void addPath(Path path) throws NetworkDataException {
	// Duplicates are checked in p_pathMap only, so an ID held only in the temporary path map can
	// be added; its temporary entry is then dropped below.
	if ( path == null ) return;
	if (p_pathMap == null) p_pathMap = new HashMap();
	if (p_pathMap.get(new Integer(path.getID())) != null )
	    throw new NetworkDataException("Path: "+path.getID()+" exists!");	
        p_pathMap.put(new Integer(path.getID()), path);

	if ( p_hasStringID ) {
	    String stringID = path.getName();
	    if ( p_pathStringID != null ) 
		stringID = p_pathStringID.getStringID(path);
	    if ( p_pathStringIDMap == null ) p_pathStringIDMap = new HashMap();
	    if ( stringID == null )
		throw new NetworkDataException("Path:["+path.getID()+"] has null String ID!");
	    if ( p_pathStringIDMap.containsKey(stringID) )
		throw new NetworkDataException("Path:["+path.getID()+":"+stringID+"] already exists!");
	    p_pathStringIDMap.put(stringID, new Integer(path.getID()));
	}

	if ( Math.abs(path.getID()) > p_maxPathID )
	    p_maxPathID = Math.abs(path.getID());

	((PathImpl)path).setNetwork(this);

	// only non-temporary elements go to the cache
	if ( !path.isTemporary() )
	    p_cache.addNetworkElement(path);
	// Once a path is in p_pathMap it is removed from the temporary map, which _getPath reads only
	// as a fallback.
	if ( p_tempCachingEnabled && p_tempPathMap != null ) 
	    p_tempPathMap.remove(new Integer(path.getID()));
    }

    // Add sub-path to Network
    public void addSubPath(SubPath path) throws NetworkDataException {
	// A null sub-path is ignored.
	if ( path == null ) return;
	// The reference path is registered first when its ID is unknown, so deletePath can later find
	// the sub-paths pointing to it.
	Path refpath = path.getReferencePath();
	if ( refpath != null && !containsPath(refpath.getID()))
	    addPath(refpath);
	if (p_subPathMap == null) p_subPathMap = new HashMap();
	if (p_subPathMap.get(new Integer(path.getID())) != null )
	    throw new NetworkDataException("SubPath: "+path.getID()+" exists!");
        p_subPathMap.put(new Integer(path.getID()), path);

	if ( p_hasStringID ) {
	    String stringID = path.getName();
	    if ( p_subPathStringID != null ) 
		stringID = p_subPathStringID.getStringID(path);
	    if ( p_subPathStringIDMap == null ) p_subPathStringIDMap = new HashMap();
	    if ( stringID == null )
		throw new NetworkDataException("SubPath:["+path.getID()+"] has null String ID!");
	    if ( p_subPathStringIDMap.containsKey(stringID) )
		throw new NetworkDataException("SubPath:["+path.getID()+":"+stringID+"] already exists!");
	    p_subPathStringIDMap.put(stringID, new Integer(path.getID()));
	}

	if ( Math.abs(path.getID()) > p_maxSubPathID )
	    p_maxSubPathID = Math.abs(path.getID());

	// only non-temporary elements go to the cache
	if ( !path.isTemporary() )
	    p_cache.addNetworkElement(path);
	if ( p_tempCachingEnabled && p_tempSubPathMap != null ) 
	    p_tempSubPathMap.remove(new Integer(path.getID()));
    }

    /**
     * Stops at the first failing path; the earlier ones stay added.
     */
    public void addPaths(Path paths[]) throws NetworkDataException {
	if ( paths != null )
	    for (int i = 0; i < paths.length; i++) addPath(paths[i]);
    }

    public void addSubPaths(SubPath paths[]) throws NetworkDataException {
	if ( paths != null )
	    for (int i = 0; i < paths.length; i++) addSubPath(paths[i]);
    }

    /**
     * Uses the same guards as modifyNode: the ID must be registered and the path must not be
     * temporary.
     */
    private void modifyPath(Path path) throws NetworkDataException {
	if (path != null && _getPath(path.getID()) != null) {
	    if ( path.isTemporary() ) return;
	    p_cache.modifyNetworkElement(path);
	}
    }

    private void modifySubPath(SubPath path) throws NetworkDataException {
	if (path != null && _getSubPath(path.getID()) != null) {
	    if ( path.isTemporary() ) return;
	    p_cache.modifyNetworkElement(path);
	}
    }

    /**
     * Entry point for elements reporting a change. Inactive and temporary elements are ignored,
     * and the rest go to the type-specific method. Every exception is swallowed, so a failed
     * update gives no sign to the caller.
     */
    public void modifyElement(Object element)
    {
	// setNetworkCache can leave the cache null, so one is created on demand here.
	if ( p_cache == null ) p_cache= new NetworkCache(this);
	try
	{
	    if (element instanceof NetworkMetadata)
		modifyMetadata((NetworkMetadata)element);
	    else if (element instanceof Node)
	    {
		// An inactive element is not passed on, even if it was cached earlier.
		if ( !((Node)element).isActive() ) return;
		if ( ((Node)element).isTemporary() ) return;
		modifyNode((Node)element);
	    }
	    else if (element instanceof Link)
	    {
		if ( !((Link)element).isActive() ) return;
		if ( ((Link)element).isTemporary() ) return;
		modifyLink((Link)element);
	    }
	    else if (element instanceof Path)
	    {
		if ( !((Path)element).isActive() ) return;
		if ( ((Path)element).isTemporary() ) return;
		modifyPath((Path)element);
	    }
	    else if ( element instanceof SubPath )
	    {
		if ( !((SubPath)element).isActive() ) return;
		if ( ((SubPath)element).isTemporary() ) return;
		modifySubPath((SubPath)element);
	    }
	}
	catch (Exception e) {}
    }

    // Delete node #nodeID from Network
    public void deleteNode(int nodeID) throws NetworkDataException {
	// For an unknown ID, getNode returns null and the call returns quietly.
	Node node = getNode(nodeID);
	if ( node == null ) return;
	deleteNode(node);
    }

    /**
     * Throws when string IDs are off; an unknown string returns quietly.
     */
    public void deleteNode(String nodeID) throws NetworkDataException {
	Node node = null;
	if ( !p_hasStringID )
	    throw new NetworkDataException("Use network.setStringIDIndex first!");
	node = _getNode(nodeID);
	if ( node == null ) return;
	deleteNode(node);
    }

    /**
     * The node leaves its level map first, so the links, paths and extent handled below no longer
     * see it. Its links are deleted too, and with them the paths and sub-paths that use them.
     */
    public void deleteNode(Node node) {
	if ( node == null ) return;
	if (p_nodeMap == null) return;
	int nodeID = node.getID();
	int hlevel = node.getHierarchyLevel();
	HashMap map = getNodeMap(hlevel);
	// A node whose level has no map is treated as absent, and nothing else is touched.
	if ( map == null ) return;

	map.remove(new Integer(nodeID));
	// Empty level maps are dropped, so the level arrays list only occupied levels.
	if ( map.isEmpty() ) p_nodeMap.remove(new Integer(hlevel));

	// The string key is computed again from the current name or generator. If it changed since the
	// node was added and updateStringID was not called, the old key stays in the map.
	if ( p_hasStringID && p_nodeStringIDMap != null ) {
	    String stringID = node.getName();
	    if ( p_nodeStringID != null ) 
		stringID = p_nodeStringID.getStringID(node);
	    if ( stringID != null )
	        p_nodeStringIDMap.remove(stringID);
	}

	// Maintain Hierarchy Data...
	if ( node.getNetwork().isHierarchical() ) {
	    // In hierarchical networks the node is detached from its parent's child list.
	    Node parentNode = node.getParentNode();
	    if ( parentNode != null ) ((NodeImpl)parentNode).deleteChildNode(node); 

	    // child nodes lose their parent
	    Node childNodes[] = node.getChildNodeArray();
	    // Child nodes stay in the network, now without a parent.
	    if ( childNodes != null ) {
		for (int i=0;i<childNodes.length;i++) {
		    Node childNode = childNodes[i];
		    if ( childNode == null ) continue;
		    childNode.setParentNode(null);
		}
	    }
	}

	// Find & delete all In-Links
	Link inLinks[] = node.getInLinks();
	if ( inLinks != null ) {
	    for (int i=0;i<inLinks.length;i++) {
		// Skips links no longer in the maps, so a link met twice, or already removed earlier in
		// this loop, is not deleted again.
		if ( !containsLink(inLinks[i].getID()) ) continue;
		deleteLink(inLinks[i]);
	    }
	}

	// Find & delete all Out-Links
	Link outLinks[] = node.getOutLinks();
	if ( outLinks != null ) {
	    for (int i=0;i<outLinks.length;i++) {
		if ( !containsLink(outLinks[i].getID()) ) continue;
		deleteLink(outLinks[i]);
	    }
	}

	// Temporary nodes were never given to the cache, so they are not removed from it either.
	if ( !node.isTemporary() )
	    p_cache.deleteNetworkElement(node);
	// The box used to find the tree entry is computed from the node's current point, the same way
	// it was computed when the node was filed.
	if ( p_rtree != null ) deleteRTreeMBR(node);

	// The extent is rebuilt only when the removed point is not found inside it. Because the node
	// is already out of the maps, the rebuilt extent leaves it out.
	if ( isSpatial() && node.getMDPoint() != null )
	computeMBR(node.getMDPoint());
	    
	// delete the temporary node from set of temporary nodes
	if ( node.isTemporary() && p_temporaryNodes != null )
	    p_temporaryNodes.remove(node);
    }

    // Delete link #linkID from Network
    public void deleteLink(int linkID) throws NetworkDataException {
	// getLink returns null for an unknown ID and deleteLink(Link) ignores null, so this does not
	// throw.
	deleteLink(getLink(linkID));
    }

    public void deleteLink(String linkID) throws NetworkDataException {
	Link link = null;
	if ( !p_hasStringID )
	    throw new NetworkDataException("Use network.setStringIDIndex first !");
        link = _getLink(linkID);
	if ( link == null ) return;
	deleteLink(link);
    }

    /**
     * Undoes addLink: the end nodes forget the link before it leaves its level map, and every path
     * containing it is deleted along with that path's sub-paths.
     */
    public void deleteLink(Link link) {
	if ( link == null ) return;
	if (p_linkMap == null) return;
	int linkID = link.getID();
	int hlevel = ((LinkImpl)link).getHierarchyLevel();
	HashMap map = getLinkMap(hlevel);
	if ( map == null ) return;

	// Maintain in/out links in Node...
	((NodeImpl)link.getStartNode()).deleteOutLink(link);
	((NodeImpl)link.getEndNode()).deleteInLink(link);

	map.remove(new Integer(linkID));
	if ( map.isEmpty() ) p_linkMap.remove(new Integer(hlevel));

	if ( p_hasStringID && p_linkStringIDMap != null ) {
	    String stringID = link.getName();
	    if ( p_linkStringID != null ) 
		stringID = p_linkStringID.getStringID(link);
	    if ( stringID != null )
	        p_linkStringIDMap.remove(stringID);
	}

	// Maintain Hierarchy Data...
	if ( link.getNetwork().isHierarchical() ) {
	    Link parentLink = link.getParentLink();
	    if ( parentLink != null ) 
		((LinkImpl)parentLink).deleteChildLink(link); 

	    // child links lose their parent
	    Link childLinks[] = link.getChildLinkArray();
	    if ( childLinks != null ) {
		for (int i=0;i<childLinks.length;i++) {
		    Link childLink = childLinks[i];
		    if ( childLink == null ) continue;
		    childLink.setParentLink(null);
		}
	    }
	}

	// delete paths that use this link
	Path paths[] = getPathArray();
	// Works on a snapshot array, so deleting paths inside the loop does not disturb the iteration.
	if ( paths != null ) {
	    for (int i=0;i<paths.length;i++) {
		Path path = paths[i];
		if ( path == null ) continue;
		if ( path.contains(link) )  { 
		    // Paths already removed are skipped.
		    if ( !containsPath(path.getID()) ) continue;
		    deletePath(path);
		}
	    }
	}

	if ( !link.isTemporary()  )
	    p_cache.deleteNetworkElement(link);
	if ( p_rtree != null ) deleteRTreeMBR(link);

	// delete the link from set of temporary links
	if ( link.isTemporary() && p_temporaryLinks != null )
	    p_temporaryLinks.remove(link);
    }

    // Delete path #pathID from Network
    public void deletePath(int pathID) throws NetworkDataException {
        // Throws through getPath when the ID is unknown, unlike deleteNode(int) and
        // deleteLink(int).
        deletePath(getPath(pathID));
    }

    public void deletePath(String pathID) throws NetworkDataException {
	if ( !p_hasStringID )
	    throw new NetworkDataException("Use network.setStringIDIndex first!");
	deletePath(getPath(pathID));
    }

    /**
     * Removes the path and every sub-path whose reference path is this very object, then informs
     * the cache unless the path is temporary.
     */
    public void deletePath(Path path) {
	if (p_pathMap == null) return;
	if ( path == null ) return;

	int pathID = path.getID();

	p_pathMap.remove(new Integer(pathID));

	if ( p_hasStringID && p_pathStringIDMap != null ) {
	    String stringID = path.getName();
	    if ( p_pathStringID != null ) 
		stringID = p_pathStringID.getStringID(path);
	    if ( stringID != null )
	        p_pathStringIDMap.remove(stringID);
	}

	// delete sub-paths referencing this path
	SubPath paths[] = getSubPathArray();
	if ( paths != null ) {
	    for (int i=0;i<paths.length;i++) {
		SubPath subPath = paths[i];
		if ( subPath == null ) continue;
		// Sub-paths are matched by object identity, so a sub-path holding a different path object
		// with the same ID stays.
		if ( subPath.getReferencePath() == path && containsSubPath(subPath.getID()) )  { 
		    deleteSubPath(subPath);
		}
	    }
	}

	if ( !path.isTemporary() )
	    p_cache.deleteNetworkElement(path);

	if ( p_tempCachingEnabled && p_tempPathMap != null ) 
	    p_tempPathMap.remove(new Integer(path.getID()));
    }

    public void deleteSubPath(int pathID) throws NetworkDataException {
        deleteSubPath(getSubPath(pathID));
    }

    public void deleteSubPath(String pathID) throws NetworkDataException {
	if ( !p_hasStringID )
	    throw new NetworkDataException("Use network.setStringIDIndex first!");
	deleteSubPath(getSubPath(pathID));
    }

    /**
     * Nothing here depends on a sub-path, so removing one touches only its own maps, the cache and
     * the temporary map.
     */
    public void deleteSubPath(SubPath path) {
	if (p_subPathMap == null) return;
	if ( path == null ) return;

	int pathID = path.getID();

	p_subPathMap.remove(new Integer(pathID));

	if ( p_hasStringID && p_subPathStringIDMap != null ) {
	    String stringID = path.getName();
	    if ( p_subPathStringID != null ) 
		stringID = p_subPathStringID.getStringID(path);
	    if ( stringID != null )
	        p_subPathStringIDMap.remove(stringID);
	}

	if ( !path.isTemporary() )
	    p_cache.deleteNetworkElement(path);
	if ( p_tempCachingEnabled && p_tempSubPathMap != null ) 
	    p_tempSubPathMap.remove(new Integer(path.getID()));
    }

    public boolean isDirected() {
	return getMetadata().isDirected();
    }

    /**
     * isBidirected and isUndirected both report the metadata's isUndirected().
     */
    public boolean isBidirected() {
	return getMetadata().isUndirected();
    }

    public boolean isUndirected() {
	return getMetadata().isUndirected();
    }

    public boolean isLogical() {
	return getMetadata().isLogical();
    }

    public boolean isSpatial() {
	return getMetadata().isSpatial();
    }

    public boolean isLRSGeometry() {
	return p_metadata.isLRSGeometry();
    }

    public boolean isSDOGeometry() {
	return p_metadata.isSDOGeometry();
    }

    public boolean isTopoGeometry() {
	return p_metadata.isTopoGeometry();
    }

    public boolean isHierarchical() {
	return getMetadata().isHierarchical();
    }

    /**
     * Flattens all level maps into one array in HashMap iteration order, and returns null, not an
     * empty array, when there are no nodes.
     */
    public Node[] getNodeArray() {
	Collection col = p_nodeMap.values();
	Vector v = new Vector();
	for (Iterator cit=col.iterator();cit.hasNext();) {
	    HashMap map = (HashMap)cit.next();
	    Collection c = map.values();
	    v.addAll(c);
	}
	if ( v != null && v.size() != 0 )
	    return (Node[])v.toArray(new Node[0]);
	return null;
    }

    /**
     * The iterator runs over a new Vector, so nodes may be deleted while iterating; with no node
     * map it is an empty iterator.
     */
    public Iterator getNodes() {
	if (p_nodeMap == null) {
	    return new HashMap().values().iterator();
	}
	Collection col = p_nodeMap.values();
	Vector v = new Vector();
	for (Iterator cit=col.iterator();cit.hasNext();) {
	    HashMap map = (HashMap)cit.next();
	    Collection c = map.values();
	    v.addAll(c);
	}
	return v.iterator();
    }

    /**
     * Returns null when no node has the requested state.
     */
    public Node[] getNodeArray(boolean state) {
	Node nodes[] = getNodeArray();

	if ( nodes == null ) return null;

	Vector v = new Vector();
	for (int i=0;i<nodes.length;i++) {
	    if ( nodes[i].getState()==state) v.add(nodes[i]);
	}
	if ( v.size() == 0 ) return null;
	return (Node[])v.toArray(new Node[0]);
    }

    /**
     * Returns null when the network has no nodes, but an empty iterator when nodes exist and none
     * match.
     */
    public Iterator getNodes(boolean state) {
	Node nodes[] = getNodeArray();

	if ( nodes == null ) return null;

	Vector v = new Vector();
	for (int i=0;i<nodes.length;i++) {
	    if ( nodes[i].getState() == state ) v.add(nodes[i]);
	}
	return v.iterator();
    }

    /**
     * Returns one level as an array, or null when that level is missing or empty.
     */
    public Node[] getNodeArray(int hlevel) {
	HashMap map = getNodeMap(hlevel);
	if ( map != null && map.size() != 0 )
	   return (Node[])map.values().toArray(new Node[0]);
	return null;
    }

    /**
     * Unlike getNodes(), this iterates the live level map, so adding or deleting nodes of that
     * level during the loop makes the HashMap iterator fail.
     */
    public Iterator getNodes(int hlevel) {
	HashMap map = getNodeMap(hlevel);
	if ( map != null && map.size() != 0 ) 
	    return map.values().iterator();
	else
	    return new Vector(1).iterator();
    }

    /**
     * A null type selects nodes whose type is null; otherwise types match ignoring case, so
     * "junction" matches "JUNCTION". Returns null when nothing matches.
     */
    public Node[] getNodeArray(String type) {
	Collection col = p_nodeMap.values();
	Vector v = new Vector();
	Iterator includedHashMap = col.iterator(); 
	while ( includedHashMap.hasNext() ) {
	    HashMap map = (HashMap)includedHashMap.next();
	    for (Iterator it= map.values().iterator();it.hasNext();)
	    {
		Node node = (Node)it.next();
		if ( node == null ) continue;
		String nodeType = node.getType();
		if ( type == null ) {
		    if ( nodeType == null )
		        v.addElement(node);
		} else if ( type.equalsIgnoreCase(nodeType) )
		    v.addElement(node);
	    }
	}
	if ( v != null && v.size() != 0 ) {
	    return (Node[])v.toArray(new Node[0]);
	}
	return null;
    }

    /**
     * Uses the same matching as getNodeArray(String) but returns an empty iterator instead of
     * null.
     */
    public Iterator getNodes(String type) {
	Collection col = p_nodeMap.values();
	Vector v = new Vector();
	Iterator includedHashMap = col.iterator(); 
	while ( includedHashMap.hasNext() ) {
	    HashMap map = (HashMap)includedHashMap.next();
	    for (Iterator it= map.values().iterator();it.hasNext();)
	    {
		Node node = (Node)it.next();
		if ( node == null ) continue;
		String nodeType = node.getType();
		if ( type == null ) {
		    if ( nodeType == null )
		        v.addElement(node);
		} else if ( type.equalsIgnoreCase(nodeType) )
		    v.addElement(node);
	    }
	}
	return v.iterator();
    }

    /**
     * Looks only at the map of the given node's level and keeps nodes whose distance from it is at
     * most radius.
     */
    public Node[] getNodeArray(Node node, double radius) {
	if ( p_nodeMap == null || node == null ) return null;

	Vector v = new Vector();
	for (Iterator it= getNodeMap(node.getHierarchyLevel()).values().iterator(); it.hasNext(); )
	{
	    Node nodeVal = (Node) it.next();
	    if ( node.distance(nodeVal) <= radius )
		v.add(nodeVal);
	}
	Node nodes[] = null;
	if ( v.size() > 0 ) nodes = (Node[])v.toArray(new Node[0]);
	return nodes;
    }

    /**
     * Link counterpart of getNodeArray(): flattened across levels, and null when there are no
     * links.
     */
    public Link[] getLinkArray() {
	Vector v = new Vector();
	Collection col = p_linkMap.values();
	for (Iterator cit=col.iterator();cit.hasNext();) {
	    HashMap map = (HashMap)cit.next();
	    Collection c = map.values();
	    v.addAll(c);
	}
	if ( v != null && v.size() != 0 )
	    return (Link[])v.toArray(new Link[0]);
	return null;
    }

    /**
     * A snapshot iterator like getNodes(), so links may be deleted while iterating.
     */
    public Iterator getLinks() {
	if (p_linkMap == null) {
	    return new HashMap().values().iterator();
	}
	Collection col = p_linkMap.values();
	Vector v = new Vector();
	for (Iterator cit=col.iterator();cit.hasNext();) {
	    HashMap map = (HashMap)cit.next();
	    Collection c = map.values();
	    v.addAll(c);
	}
	return v.iterator();
    }

    public Link[] getLinkArray(boolean state) {
	Link links[] = getLinkArray();

	if ( links == null ) return null;

	Vector v = new Vector();
	for (int i=0;i<links.length;i++) {
	    if ( links[i].getState()==state) v.add(links[i]);
	}
	if ( v.size() == 0 ) return null;
	return (Link[])v.toArray(new Link[0]);
    }

    public Iterator getLinks(boolean state) {
	Link links[] = getLinkArray();

	if ( links == null ) return null;

	Vector v = new Vector();
	for (int i=0;i<links.length;i++) {
	    if ( links[i].getState() == state ) v.add(links[i]);
	}
	return v.iterator();
    }

    /**
     * Returns one link level as an array, or null when that level is missing or empty.
     */
    public Link[] getLinkArray(int hlevel) {
	HashMap map = getLinkMap(hlevel);
	if ( map != null && map.size() != 0 )
	   return (Link[])map.values().toArray(new Link[0]);
	return null;
    }

    /**
     * Iterates the live level map, with the same limits as getNodes(int).
     */
    public Iterator getLinks(int hlevel) {
	HashMap map = getLinkMap(hlevel);
	if ( map != null && map.size() != 0 )
	    return map.values().iterator();
	else 
	    return new Vector(1).iterator();
    }

    /**
     * Matches types by the same rules as getNodeArray(String).
     */
    public Link[] getLinkArray(String type) {
	Collection col = p_linkMap.values();
	Vector v = new Vector();
	for (Iterator mit=col.iterator();mit.hasNext();) {
	    HashMap map = (HashMap)mit.next();
	    for (Iterator it= map.values().iterator();it.hasNext();)
	    {
		Link link = (Link)it.next();
		if ( link == null ) continue;
		String linkType = link.getType();
		if ( type == null ) {
		    if ( linkType == null )
		        v.addElement(link);
		} else if ( type.equalsIgnoreCase(linkType) )
		    v.addElement(link);
	    }
	}
	if ( v != null && v.size() != 0 ) {
	    return (Link[])v.toArray(new Link[0]);
	}
	return null;
    }

    public Iterator getLinks(String type) {
	Collection col = p_linkMap.values();
	Vector v = new Vector();
	for (Iterator mit=col.iterator();mit.hasNext();) {
	    HashMap map = (HashMap)mit.next();
	    for (Iterator it= map.values().iterator();it.hasNext();)
	    {
		Link link = (Link)it.next();
		if ( link == null ) continue;
		String linkType = link.getType();
		if ( type == null ) {
		    if ( linkType == null )
		        v.addElement(link);
		} else if ( type.equalsIgnoreCase(linkType) )
		    v.addElement(link);
	    }
	}
	return v.iterator();
    }

    /**
     * Keeps links of the node's level whose start and end nodes are both within radius, so a link
     * with one far end is left out even if the other end is close.
     */
    public Link[] getLinkArray(Node node, double radius) {
	if ( p_linkMap == null || node == null ) return null;
	Vector v = new Vector();
	HashMap map = getLinkMap(node.getHierarchyLevel());
	if ( map == null ) return null;
	for (Iterator it= map.values().iterator(); it.hasNext(); )
	{
	    Link link = (Link) it.next();
	    Node node1 = link.getStartNode();
	    Node node2 = link.getEndNode();
	    if ( node.distance(node1) <=radius && node.distance(node2) <=radius )
	        v.add(link);
	}
	Link links[] = null;
	if ( v.size() > 0 ) links = (Link[])v.toArray(new Link[0]);
	return links;
    }

    /**
     * Returns null when there are no paths.
     */
    public Path[] getPathArray() {
	HashMap map = getPathMap();
	if ( map != null && map.size() != 0 )
	   return (Path[])map.values().toArray(new Path[0]);
	return null;
    }

    /**
     * Iterates the live path map, so deleting paths inside the loop makes the HashMap iterator
     * fail; getPathArray gives a copy for that case.
     */
    public Iterator getPaths() {
	if (p_pathMap == null) {
	    return new HashMap().values().iterator();
	}
	Collection col = p_pathMap.values();
	if ( col == null ) return (new Vector(1)).iterator();
	return col.iterator();
    }

    /**
     * Returns null when no path has the requested isActive() value.
     */
    public Path[] getPathArray(boolean status) {
	Path paths[] = getPathArray();

	if ( paths == null ) return null;

	Vector v = new Vector();
	for (int i=0;i<paths.length;i++) {
	    if ( paths[i].isActive()==status) v.add(paths[i]);
	}
	if ( v.size() == 0 ) return null;
	return (Path[])v.toArray(new Path[0]);
    }

    /**
     * Never returns null: with no paths or no matches the iterator is simply empty.
     */
    public Iterator getPaths(boolean status) {
	Path paths[] = getPathArray();

	if ( paths == null ) return (new Vector(1)).iterator();

	Vector v = new Vector();
	for (int i=0;i<paths.length;i++) {
	    if ( paths[i].isActive() == status ) v.add(paths[i]);
	}
	return v.iterator();
    }

    /**
     * Returns null when there are no paths, but an empty array when paths exist and none match the
     * type.
     */
    public Path[] getPathArray(String type) {
	HashMap pathMap = p_pathMap;
	if ( pathMap == null || pathMap.size() == 0 ) 
	    return null;
	Collection col = new Vector();
	for (Iterator it=pathMap.values().iterator(); it.hasNext();)
	{
	    Path path = (Path)it.next();
	    if ( path == null ) continue;
	    String pathType = path.getType();
	    if ( type == null ) {
		if ( pathType == null )
		    col.add(path);
	    } else if ( type.equalsIgnoreCase(pathType) )
		col.add(path);
	}
	return (Path[])col.toArray(new Path[0]);
    }

    public Iterator getPaths(String type) {
	HashMap pathMap = p_pathMap;
	if ( pathMap == null || pathMap.size() == 0 ) 
	    return (new Vector(1)).iterator();
	Collection col = new Vector();
	for (Iterator it=pathMap.values().iterator(); it.hasNext();)
	{
	    Path path = (Path)it.next();
	    if ( path == null ) continue;
	    String pathType = path.getType();
	    if ( type == null ) {
		if ( pathType == null )
		    col.add(path);
	    } else if ( type.equalsIgnoreCase(pathType) )
		col.add(path);
	}
	return col.iterator();
    }

    /**
     * The sub-path accessors follow the path ones: arrays are null when empty, and the plain
     * iterator runs over the live map.
     */
    public SubPath[] getSubPathArray() {
	HashMap map = getSubPathMap();
	if ( map != null && map.size() != 0 )
	   return (SubPath[])map.values().toArray(new SubPath[0]);
	return null;
    }

    /**
     * Iterates the live sub-path map.
     */
    public Iterator getSubPaths() {
	if (p_subPathMap == null) {
	    return new HashMap().values().iterator();
	}
	Collection col = p_subPathMap.values();
	if ( col == null ) return (new Vector(1)).iterator();
	return col.iterator();
    }

    public SubPath[] getSubPathArray(boolean status) {
	SubPath paths[] = getSubPathArray();

	if ( paths == null ) return null;

	Vector v = new Vector();
	for (int i=0;i<paths.length;i++) {
	    if ( paths[i].isActive()==status) v.add(paths[i]);
	}
	if ( v.size() == 0 ) return null;
	return (SubPath[])v.toArray(new SubPath[0]);
    }

    public Iterator getSubPaths(boolean status) {
	SubPath paths[] = getSubPathArray();

	if ( paths == null ) return (new Vector(1)).iterator();

	Vector v = new Vector();
	for (int i=0;i<paths.length;i++) {
	    if ( paths[i].isActive() == status ) v.add(paths[i]);
	}
	return v.iterator();
    }

    public SubPath[] getSubPathArray(String type) {
	HashMap subPathMap = getSubPathMap();
	if ( subPathMap == null || subPathMap.size() == 0 ) 
	    return null;
	Collection col = new Vector();
	for (Iterator it=subPathMap.values().iterator(); it.hasNext();)
	{
	    SubPath subPath = (SubPath)it.next();
	    if ( subPath == null ) continue;
	    String subPathType = subPath.getType();
	    if ( type == null ) {
		if ( subPathType == null )
		    col.add(subPath);
	    } else if ( type.equalsIgnoreCase(subPathType) )
		col.add(subPath);
	}
	return (SubPath[])col.toArray(new SubPath[0]);
    }

    public Iterator getSubPaths(String type) {
	HashMap subPathMap = getSubPathMap();
	if ( subPathMap == null || subPathMap.size() == 0 ) 
	    return (new Vector(1)).iterator();
	Collection col = new Vector();
	for (Iterator it=subPathMap.values().iterator(); it.hasNext();)
	{
	    SubPath subPath = (SubPath)it.next();
	    if ( subPath == null ) continue;
	    String subPathType = subPath.getType();
	    if ( type == null ) {
		if ( subPathType == null )
		    col.add(subPath);
	    } else if ( type.equalsIgnoreCase(subPathType) )
		col.add(subPath);
	}
	return col.iterator();
    }

    // build the in link and out link information from links table
    public void findInOutLinks() {
	new NDMTimer();
	getNodeArray();
	// Rebuilds the in-link and out-link arrays of nodes from the links currently in the maps.
	Link links[] = getLinkArray();
	// Keyed by node object: each end node collects the links ending at it, and each start node the
	// links starting at it.
	HashMap inNodeMap = new HashMap();
	HashMap outNodeMap = new HashMap();
	Node node = null;
	if ( links == null ) return;
	Node endNode = null, startNode = null;
	Vector linkSet=null, currVector = null;
	for (int i=0;i<links.length;i++)
	{
	    Link link = links[i];
	    endNode = link.getEndNode();
	    if ( endNode != null ) {
		if ( !inNodeMap.containsKey(endNode) ) currVector = new Vector();
		else currVector = (Vector)inNodeMap.get(endNode);
		currVector.addElement(link);
		inNodeMap.put(endNode, currVector);
	    }
	    startNode = link.getStartNode();
	    if ( startNode != null ) {
		if ( !outNodeMap.containsKey(startNode) ) currVector = new Vector();
		else currVector = (Vector)outNodeMap.get(startNode);
		currVector.addElement(link);
		outNodeMap.put(startNode, currVector);
	    }
	}
	// Only nodes that appear as a key get a new array, so a node with no incoming links keeps
	// whatever in-links it had before.
	Set set1 = inNodeMap.keySet();
	for (Iterator it=set1.iterator();it.hasNext();) {
	    node = (Node)it.next();
	    if ( node == null ) continue;
	    linkSet = (Vector)inNodeMap.get(node);
	    if ( linkSet != null && linkSet.size() > 0 ) {
		((NodeImpl)node).setInLinks( (Link[])linkSet.toArray(new Link[0]));
	    }
	    node = null;
	}
	Set set2 = outNodeMap.keySet();
	for (Iterator it=set2.iterator();it.hasNext();) {
	    node = (Node)it.next();
	    if ( node == null ) continue;
	    linkSet = (Vector)outNodeMap.get(node);
	    if ( linkSet != null && linkSet.size() > 0 ) {
		((NodeImpl)node).setOutLinks((Link[])linkSet.toArray(new Link[0]));
	    }
	    node = null;
	}
	links = null;
	linkSet = null;
	node = null;
	endNode = null;
	startNode = null;
	currVector = null;
	inNodeMap = null;
	outNodeMap=null;
    }

    // build the in-link information from links table
    private void findInLinks() {
	// The in-link half of findInOutLinks, with the same rule that nodes without incoming links
	// keep their old arrays.
	Node nodes[] = getNodeArray();
	Link links[] = getLinkArray();
	HashMap inNodeMap = new HashMap();
	Node node = null;
	if ( links == null ) return;
	Node endNode = null;
	Vector linkSet=null, currVector = null;
	for (int i=0;i<links.length;i++)
	{
	    Link link = links[i];
	    endNode = link.getEndNode();
	    if ( endNode != null ) {
		if ( !inNodeMap.containsKey(endNode) ) currVector = new Vector();
		else currVector = (Vector)inNodeMap.get(endNode);
		currVector.addElement(link);
		inNodeMap.put(endNode, currVector);
	    }
	}
	Set set = inNodeMap.keySet();
	for (Iterator it=set.iterator();it.hasNext();) {
	    node = (Node)it.next();
	    if ( node == null ) continue;
	    linkSet = (Vector)inNodeMap.get(node);
	    if ( linkSet != null && linkSet.size() > 0 )
		((NodeImpl)node).setInLinks( (Link[])linkSet.toArray(new Link[0]));
	    node = null;
	}
	links = null;
	linkSet = null;
	node = null;
	endNode = null;
	currVector = null;
	inNodeMap = null;
    }

    // build the out-link information from links table
    private void findOutLinks() {
	// The out-link half of findInOutLinks.
	Node nodes[] = getNodeArray();
	Link links[] = getLinkArray();
	HashMap outNodeMap = new HashMap();
	Node node = null;
	Vector linkSet = null, currVector = null;
	if ( links == null ) return;
	Node startNode = null;
	for (int i=0;i<links.length;i++)
	{
	    Link link = links[i];
	    startNode = link.getStartNode();
	    if ( startNode != null ) {
		if ( !outNodeMap.containsKey(startNode) ) currVector = new Vector();
		else currVector = (Vector)outNodeMap.get(startNode);
		currVector.addElement(link);
		outNodeMap.put(startNode, currVector);
	    }
	}
	Set set = outNodeMap.keySet();
	if ( set == null ) return; 
	for (Iterator it=set.iterator();it.hasNext();) {
	    node = (Node)it.next();
	    if ( node == null ) continue;
	    linkSet = (Vector)outNodeMap.get(node);
	    if ( linkSet != null && linkSet.size() > 0 )
		((NodeImpl)node).setOutLinks((Link[])linkSet.toArray(new Link[0]));
	    node = null;
	}
	links = null;
	linkSet = null;
	node = null;
	startNode = null;
	currVector = null;
	outNodeMap=null;
    }

    /**
     * Empties the node, link and path maps, the temporary sets and the node, link and path string
     * maps, and drops the metadata. The extent, tree, cache and largest IDs are left as they are.
     */
    public void clear() {
	p_metadata = null;
	if ( p_nodeMap != null ) p_nodeMap.clear();
	if ( p_linkMap != null ) p_linkMap.clear();
	if ( p_pathMap != null ) p_pathMap.clear();
	if ( p_temporaryNodes != null ) p_temporaryNodes.clear();
	if ( p_temporaryLinks != null ) p_temporaryLinks.clear();
	if ( p_nodeStringIDMap != null ) p_nodeStringIDMap.clear();
	if ( p_linkStringIDMap != null ) p_linkStringIDMap.clear();
	if ( p_pathStringIDMap != null ) p_pathStringIDMap.clear();
    }

    /**
     * Sets the same component number on every node of every level.
     */
    public void resetComponentNo( int compno ) {
	if ( p_nodeMap == null || p_nodeMap.size() == 0 ) return;
	Node node = null;
	for (Iterator it=p_nodeMap.values().iterator();it.hasNext();) {
		HashMap map = (HashMap)it.next();
		Collection c = map.values();
		for (Iterator hIt=c.iterator();hIt.hasNext();) { 
		    node = (Node)hIt.next();
		    node.setComponentNo(compno);
		}
	}
    }

    /**
     * Sums getCost() over all links: costs 2.5 and 4 give 6.5, and no links give 0.
     */
    public double getLinksCost() {
	Link links[] = getLinkArray();
	if ( links == null || links.length == 0 ) return 0d;
	double cost = 0;
	for (int i=0;i<links.length;i++)
	    cost += links[i].getCost();
	links = null;
	return cost;
    }

    /**
     * A non-directed network is a tree when it has one link fewer than nodes and is connected.
     * Four nodes with three links in one component pass; four nodes with four links fail on the
     * count.
     */
    public boolean isTree() {
	if ( isDirected() ) return false;

	// Both counts span all levels, so a hierarchical network is judged over its levels together.
	if ( getNoOfLinks() != getNoOfNodes() - 1 ) return false;

	if ( !isConnected() ) return false;

	return true;
    }

    /**
     * Only the metadata, the node, link and path maps and the single user object are written, in
     * this order, which readObject must follow. Sub-paths, string IDs, temporary elements and
     * keyed user data are not written.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
	out.writeObject(p_metadata);
	out.writeObject(p_nodeMap);
	out.writeObject(p_linkMap);
	out.writeObject(p_pathMap);
	out.writeObject(p_userData);
    }

    /**
     * Reads in the order written, then reattaches nodes, links, paths and hierarchy to this
     * interim object through findNetworkInfo.
     */
    private void readObject(ObjectInputStream in) 
	    throws IOException, ClassNotFoundException,
		  NetworkDataException {
	p_metadata =(NetworkMetadata)in.readObject();
	p_nodeMap = (HashMap)in.readObject();
	p_linkMap = (HashMap)in.readObject();
	p_pathMap = (HashMap)in.readObject();
	p_userData = in.readObject();
	findNetworkInfo();
    }

    // The fields that are not written (change record, max IDs, extent, RTree, string ID and
    // temporary element maps) are set up by the constructor, so the network read is rebuilt
    // through it.
    private Object readResolve() throws NetworkDataException {
	// The new network gets an empty sub-path map. findPathInfo then points the paths at it, since
	// the constructor attaches only nodes and links.
	NetworkImpl network = new NetworkImpl(p_metadata, p_nodeMap, p_linkMap, p_pathMap);
	network.setUserData(p_userData);
	network.findPathInfo();
	return network;
    }

    /**
     * Largest absolute node ID; callers numbering new nodes use this value plus one.
     */
    public int getMaxNodeID() {
	return p_maxNodeID;
    }

    public int getMaxLinkID() {
	return p_maxLinkID;
    }

    public int getMaxPathID() {
	return p_maxPathID;
    }

    public int getMaxSubPathID() {
	return p_maxSubPathID;
    }

   
    // add a temporary node at percentage %age along the link
    public Node addTemporaryNode(Link link, double percentage) 
	throws NetworkDataException {
	// The node and its two links are marked temporary, so they stay out of the cache and are
	// listed for deleteTemporaryElements.
	return addNode(link, percentage, true);
    }

    /**
     * Temporary form of addLinks; the node must already be in the network.
     */
    private void addTemporaryLinks(Link link, Node node, double percentage) 
	throws NetworkDataException {
	addLinks(link, node, percentage, true);
    }

    /**
     * Joins a node placed on link into the network with two links, start to node and node to end,
     * each given its share of cost and geometry and a reference back to link. The original link is
     * not removed.
     */
    private void addLinks(Link link, Node node, double percentage, boolean isTemporary) 
	throws NetworkDataException {
	Node startNode, endNode;
	JGeometry linkGeom;

	startNode = link.getStartNode();
	endNode = link.getEndNode();
	linkGeom = link.getGeometry();

	// IDs follow the largest link ID: with p_maxLinkID 40 the new links are 41 and 42, and the two
	// addLink calls raise the maximum to 42.
	int id = getMaxLinkID()+1;
	// Cost is split by the fraction: a link of cost 10 split at 0.3 gives 3 to the first part and
	// 7 to the second.
	Link link1 = new LinkImpl( id, startNode, node, 
		percentage*link.getCost());
	link1.setBidirected(link.isBidirected());
	// The geometry is clipped to the same fractions: 0 to percentage here, and percentage to 1 for
	// the second link.
	if (linkGeom != null) 
	    link1.setGeometry( NetworkUtility.clipGeometry(linkGeom, 
				0, percentage));

	if ( isTemporary ) link1.makeTemporary();

	((NodeImpl)node).addInLink(link1);

	Link link2 = new LinkImpl( ++id,node, endNode, 
		(1-percentage)*link.getCost());
	link2.setBidirected(link.isBidirected());
	if ( isTemporary ) link2.makeTemporary();
	if (linkGeom != null) 
	    link2.setGeometry( NetworkUtility.clipGeometry(linkGeom, 
				percentage, 1));
	((NodeImpl)node).addOutLink(link2);

	((LinkImpl)link1).setReferenceLink(link);
	((LinkImpl)link1).setStartPercentage(0);
	((LinkImpl)link1).setEndPercentage(percentage*1);
	((LinkImpl)link2).setReferenceLink(link);
	((LinkImpl)link2).setStartPercentage(percentage*1);
	((LinkImpl)link2).setEndPercentage(1);

	// addLink also puts temporary links in this set; as a set it holds each link once.
	if ( isTemporary ) {
	    p_temporaryLinks.add(link1);
	    p_temporaryLinks.add(link2);
	}

	// The node must already be in the maps when these run; addNode(Link, double, boolean) adds it
	// first.
	addLink(link1);
	addLink(link2);
    }

    // add a node at given percentage on the link
    // the added node could be temporary or permanant
    public Node addNode(Link link, double percentage, boolean isTemporary) 
	throws NetworkDataException {
	// Fractions outside 0 to 1 give null, and the two ends return the existing end nodes, so this
	// method never creates a zero-length part.
	if ( link == null || percentage > 1 || percentage < 0 ) return null;
	if ( percentage == 0 ) return link.getStartNode();
	if ( percentage == 1 ) return link.getEndNode();

	MDPoint point=null;
	// Without a geometry the point is interpolated on the link. Otherwise it comes from
	// NetworkUtility.locatePoint at the fraction and carries the geometry's SRID.
	JGeometry geom = link.getGeometry();
	if ( geom == null ) {
	    point = ((LinkImpl)link).interpolatePoint(percentage);
	} else {
	    geom = NetworkUtility.locatePoint(geom, percentage);
	    point = NetworkFactory.createMDPoint(geom.getPoint());
	    point.setSrid(geom.getSRID());
	}
	// The new node is numbered after the largest absolute node ID.
	int id = getMaxNodeID()+1;
	Node node = new NodeImpl( id, point);
	if (point != null)
	    node.setGeometry(point.toGeometry());
	if ( isTemporary ) node.makeTemporary();
	// The node is added before its links so they join a node that is already registered.
	addNode(node);

	((NodeImpl)node).setReferenceLink(link);
	((NodeImpl)node).setPercentage(1*percentage);

	addLinks(link, node, percentage, isTemporary);

	return node;
    }

    /**
     * Like addLinks, but the two pieces get no geometry, direction flag, reference link,
     * percentages or temporary mark.
     */
    private void splitLink(Link link, Node node, double percentage, boolean isTemporary) 
	throws NetworkDataException {
	Node startNode, endNode;

	startNode = link.getStartNode();
	endNode = link.getEndNode();

	int id = getMaxLinkID()+1;
	LinkImpl link1 = new LinkImpl( id, startNode, node, 
		percentage*link.getCost());

	((NodeImpl)node).addInLink(link1);

	LinkImpl link2 = new LinkImpl( ++id,node, endNode, 
		(1-percentage)*link.getCost());

	((NodeImpl)node).addOutLink(link2);  

	addLink(link1);
	addLink(link2);
    }

    /**
     * Returns null when no temporary node is recorded.
     */
    public Node[] getTemporaryNodeArray() {
	if ( p_temporaryNodes.size() == 0 ) return null;
	return (Node[])p_temporaryNodes.toArray(new Node[0]);
    }

    public Link[] getTemporaryLinkArray() {
	if ( p_temporaryLinks.size() == 0 ) return null;
	return (Link[])p_temporaryLinks.toArray(new Link[0]);
    }

    // delete all temporary nodes
    public void deleteTemporaryElements() {
	// Deleting each temporary node also deletes its links, temporary links included; both sets are
	// emptied afterwards.
	Node temporaryNodes[] = getTemporaryNodeArray();
	Node node = null;
	if ( temporaryNodes != null ) {
	    for (int i=0;i<temporaryNodes.length;i++) {
	        node = temporaryNodes[i];
	        deleteNode(temporaryNodes[i]);
	    }
	}
	p_temporaryNodes.clear();	
	p_temporaryLinks.clear();	

	temporaryNodes = null;
	node = null;
    }

    public Network getSubNetwork(MBR mbr) {
	return null;
    }

    public Network getSubNetwork(int level) {
	return null;
    }

    /**
     * Copies elements from another image of the same network, skipping IDs already present. Each
     * element is added as a new object: nodes first, then links, paths and sub-paths.
     */
    public void addNetwork(Network input) throws NetworkDataException {
	if ( input == null ) return;

	// See isSameNetwork: names are compared, and users too when both have one.
	if ( !isSameNetwork(input) )
	    throw new NetworkDataException("Operation not supported on different networks!");

	Node nodes[] = input.getNodeArray();
	Link links[] = input.getLinkArray();
	Path paths[] = input.getPathArray();
	SubPath subPaths[] = input.getSubPathArray();

	if ( nodes != null )
	    for (int i=0;i<nodes.length;i++) {
		if ( _getNode(nodes[i].getID()) != null ) continue;
		addNode( new NodeImpl(nodes[i]));
	    }

	if ( links != null )
	    for (int i=0;i<links.length;i++) {
		if ( _getLink(links[i].getID()) != null ) continue;
		addLink( new LinkImpl(links[i], this) );
	    }

	if ( paths != null )
	    for (int index=0;index<paths.length;index++) {
		Path apath = paths[index];
		if ( _getPath(apath.getID()) != null) continue;
		addPath( new PathImpl(apath, this) );
	    }

	if ( subPaths != null )
	    for (int index=0;index<subPaths.length;index++) {
		SubPath apath = subPaths[index];
		if ( _getSubPath(apath.getID()) != null ) continue;
		addSubPath(new SubPathImpl(apath));
	    }
    }

    /**
     * Removes from this network every element whose ID the input holds, sub-paths first and nodes
     * last.
     */
    public void deleteNetwork(Network input) throws NetworkDataException {
	if ( input == null ) return;

	if ( !isSameNetwork(input) )
	    throw new NetworkDataException("Operation not supported on different networks!");

	Node nodes[] = input.getNodeArray();
	Link links[] = input.getLinkArray();
	Path paths[] = input.getPathArray();
	SubPath subPaths[] = input.getSubPathArray();

	// Each existence check skips elements already removed by the cascades in deletePath,
	// deleteLink and deleteNode.
	if ( subPaths != null )
	    for (int i=0;i<subPaths.length;i++)
		if ( _getSubPath(subPaths[i].getID()) != null )
	            deleteSubPath(subPaths[i]);

	if ( paths != null )
	    for (int i=0;i<paths.length;i++)
		if ( _getPath(paths[i].getID()) != null )
	        deletePath(paths[i]);

	// Links and nodes are deleted by ID, so this network's own objects are the ones removed.
	if ( links != null )
	    for (int i=0;i<links.length;i++) {
		Link link = links[i];
		if ( _getLink(link.getID()) != null )
		    deleteLink(link.getID());
	    }

	if ( nodes != null )
	    for (int i=0;i<nodes.length;i++) {
		Node node = nodes[i];
		if ( _getNode(node.getID()) != null )
		    deleteNode(node.getID());
	    }
    }

    /**
     * This and the other table and column getters return null when the matching geometry metadata
     * is absent.
     */
    public String getNodeTableName() {
	if ( p_metadata.getNodeGeomMetadata() == null ) return null;
	return p_metadata.getNodeGeomMetadata().getTableName(true);
    }

    public String getLinkTableName() {
	if ( p_metadata.getLinkGeomMetadata() == null ) return null;
	return p_metadata.getLinkGeomMetadata().getTableName(true);
    }

    public String getPathTableName() {
	if ( p_metadata.getPathGeomMetadata() == null ) return null;
	return p_metadata.getPathGeomMetadata().getTableName(true);
    }

    public String getSubPathTableName() {
	if ( p_metadata.getSubPathGeomMetadata() == null ) return null;
	return p_metadata.getSubPathGeomMetadata().getTableName(true);
    }

    public String getPathLinkTableName() {
	return p_metadata.getPathLinkTableName(true);
    }

    public String getLRSTableName() {
	if ( p_metadata.getLRSGeomMetadata() == null ) return null;
	return p_metadata.getLRSGeomMetadata().getTableName(true);
    }

    public String getNodeGeomColumn() {
	if ( p_metadata.getNodeGeomMetadata() == null ) return null;
	return p_metadata.getNodeGeomMetadata().getColumnName();
    }

    public String getNodeCostColumn() {
	return p_metadata.getNodeCostColumn();
    }

    public String getNodePartitionColumn() {
	return p_metadata.getNodePartitionColumn();
    }

    public String getLinkPartitionColumn() {
	return p_metadata.getLinkPartitionColumn();
    }

    public String getLinkGeomColumn() {
	if ( p_metadata.getLinkGeomMetadata() == null ) return null;
	return p_metadata.getLinkGeomMetadata().getColumnName();
    }

    public String getLinkCostColumn() {
	return p_metadata.getLinkCostColumn();
    }

    public String getPathGeomColumn() {
	if ( p_metadata.getPathGeomMetadata() == null ) return null;
	return p_metadata.getPathGeomMetadata().getColumnName();
    }

    public String getSubPathGeomColumn() {
	if ( p_metadata.getSubPathGeomMetadata() == null ) return null;
	return p_metadata.getSubPathGeomMetadata().getColumnName();
    }

    public String getLRSGeomColumn() {
	if ( p_metadata.getLRSGeomMetadata() == null ) return null;
	return p_metadata.getLRSGeomMetadata().getColumnName();
    }

    public String getPartitionTableName() {
	return p_metadata.getPartitionTableName(true);
    }

    public NetworkCache getNetworkCache()  {
	return p_cache;
    }

    public void setNetworkCache(NetworkCache cache)  {
	p_cache = cache;
    }

    // hierarchy levels present in the node map
    public int[] getNodeHierarchyLevelArray() {
	// Levels come out in HashMap key order, which is unspecified, so callers wanting the smallest
	// or largest must scan the array, as the min and max methods below do.
	Set hlevels = p_nodeMap.keySet();
	int levels[] = null;
	if ( hlevels == null ) return null;
	levels = new int[hlevels.size()];
	int index = 0;
	for (Iterator it=hlevels.iterator();it.hasNext();)
	    levels[index++] = ((Integer)it.next()).intValue();
	return levels;
    }
    /**
     * Alias of getLinkLevelArray.
     */
    public int[] getLinkHierarchyLevelArray() {
	return getLinkLevelArray();
    }

    public int[] getLinkLevelArray() {
	Set hlevels = p_linkMap.keySet();
	int levels[] = null;
	if ( hlevels == null ) return null;
	levels = new int[hlevels.size()];
	int index = 0;
	for (Iterator it=hlevels.iterator();it.hasNext();)
	    levels[index++] = ((Integer)it.next()).intValue();
	return levels;
    }

    /**
     * With no node levels the result is Integer.MAX_VALUE; getMaxNodeHierarchyLevel returns
     * Integer.MIN_VALUE in that case.
     */
    public int getMinNodeHierarchyLevel() {
	int hlevels[] = getNodeHierarchyLevelArray();
	int minLevel=Integer.MAX_VALUE;
	for (int i=0;i<hlevels.length;i++) 
	    if ( minLevel > hlevels[i] ) minLevel = hlevels[i];
	return minLevel;
    }

    public int getMaxNodeHierarchyLevel() {
	int hlevels[] = getNodeHierarchyLevelArray();
	int maxLevel=Integer.MIN_VALUE;
	for (int i=0;i<hlevels.length;i++) 
	    if ( maxLevel < hlevels[i] ) maxLevel = hlevels[i];
	return maxLevel;
    }

    public int getMinLinkHierarchyLevel() {
	return getMinLinkLevel();
    }

    /**
     * Uses the same scan over link levels, with the same extreme values when there are none.
     */
    public int getMinLinkLevel() {
	int hlevels[] = getLinkHierarchyLevelArray();
	int minLevel=Integer.MAX_VALUE;
	for (int i=0;i<hlevels.length;i++) 
	    if ( minLevel > hlevels[i] ) minLevel = hlevels[i];
	return minLevel;
    }

    public int getMaxLinkHierarchyLevel() {
	return getMaxLinkLevel();
    }

    public int getMaxLinkLevel() {
	int hlevels[] = getLinkHierarchyLevelArray();
	int maxLevel=Integer.MIN_VALUE;
	for (int i=0;i<hlevels.length;i++) 
	    if ( maxLevel < hlevels[i] ) maxLevel = hlevels[i];
	return maxLevel;
    }

    /**
     * A fixed name that does not depend on the metadata.
     */
    public String getMetadataViewName() {
	return "USER_SDO_NETWORK_METADATA";
    }

    /**
     * Turns the parent IDs carried by nodes and links into object references. It must run after
     * all elements are in the maps, since parents are looked up across every level.
     */
    public void findHierarchyInfo() throws NetworkDataException {	
	Node node;
	Link link;

	if ( !isHierarchical() ) return;

	HashMap map;
	for ( Iterator it = p_nodeMap.values().iterator(); it.hasNext(); )
	{
	    map = (HashMap)it.next();
	    for ( Iterator mit = map.values().iterator(); mit.hasNext(); )    
	    {
		node = (Node)mit.next();
		if ( node == null ) continue;
		Integer parentNodeID = ((NodeImpl)node).getParentNodeID();
		// An ID with no matching node sets the parent to null.
		if ( parentNodeID != null ) 
		    node.setParentNode(_getNode(parentNodeID.intValue()));
	    }
	}

	for ( Iterator it = p_linkMap.values().iterator(); it.hasNext(); )
	{
	    map = (HashMap)it.next();
	    for ( Iterator mit = map.values().iterator(); mit.hasNext(); )    
	    {
	    link = (Link)mit.next();
	    if ( link == null ) continue;
	    Integer parentLinkID = ((LinkImpl)link).getParentLinkID();
	    if ( parentLinkID != null ) 
		link.setParentLink(_getLink(parentLinkID.intValue()));
	    }
	}
    }

    /**
     * Reattaches nodes and links to this network first, then resolves paths, path links and
     * hierarchy, in that order.
     */
    public void findNetworkInfo() throws NetworkDataException {
	HashMap map;
	for ( Iterator it = p_nodeMap.values().iterator(); it.hasNext(); )
	{
	    map = (HashMap)it.next();
	    for ( Iterator mit = map.values().iterator(); mit.hasNext(); )    
	    {
		Node node = (Node)mit.next();
		if ( node == null ) continue;
		((NodeImpl)node).setNetwork(this);
		((NodeImpl)node).addLinkInfo();
	    }
	}

	for ( Iterator it = p_linkMap.values().iterator(); it.hasNext(); )
	{
	    map = (HashMap)it.next();
	    for ( Iterator mit = map.values().iterator(); mit.hasNext(); )    
	    {
		Link link = (Link)mit.next();
		if ( link == null ) continue;
		((LinkImpl)link).setNetwork(this);
		((LinkImpl)link).addNodeInfo();
	    }
	}

	findPathInfo();

	findPathLinkInfo();

	findHierarchyInfo();
    }

    /**
     * Lets each path resolve itself against this network; does nothing when there are no paths.
     */
    public void findPathInfo() throws NetworkDataException {
	Path pathArray[] = getPathArray();
	if ( pathArray == null ) return;
	for ( int index=0; index< pathArray.length; index++ )
	    ((PathImpl)pathArray[index]).findNetworkInfo(this);
    }

    // methods to get the Minimum Bounding Rectangle of Network
    public MBR getMBR() {
	// A logical network reports no extent, even if p_mbr is set.
	if ( isLogical() ) return null;
	    
	return p_mbr;
    }

    /**
     * Collects nodes whose partition ID matches, plus each one's chain of ancestors through
     * getParentNode. A node in partition 3 with parent P and grandparent G adds all three, and
     * shared ancestors are kept once by the set.
     */
    public Set getNodesByPartitionID(int partitionNumber) {
	Set nodes = new HashSet();
	Iterator nit = getNodes();
	Node node, parentNode;
	while ( nit.hasNext()) {
	    node = (Node)nit.next();
	    if ( node.getPartitionID() == partitionNumber ) {
		nodes.add(node);
		parentNode = node.getParentNode();
		while ( parentNode != null ) {
		    nodes.add(parentNode);
		    parentNode = parentNode.getParentNode();
		}
	    }
	}
	return nodes;
    }

    /**
     * A link is taken when either end node lies in the partition, so links crossing partitions
     * appear in both partitions' sets; ancestors are added as for nodes.
     */
    public Set getLinksByPartitionID(int partitionNumber) {
	Set links = new HashSet();
	Iterator lit = getLinks();
	Link link, parentLink;
	int spartitionNumber, epartitionNumber;
	while ( lit.hasNext()) {
	    link = (Link)lit.next();
	    spartitionNumber = link.getStartNode().getPartitionID();
	    epartitionNumber = link.getEndNode().getPartitionID();
	    if ( spartitionNumber == partitionNumber || 
		 epartitionNumber == partitionNumber ) {
		links.add(link);
		parentLink = link.getParentLink();
		while ( parentLink != null ) {
		    links.add(parentLink);
		    parentLink = parentLink.getParentLink();
		}
	    }
	}
	return links;
    }

    /**
     * Returns the end nodes of the given links; a null set gives an empty set.
     */
    public Set getNodesFromLinks(Set links) {
	Set nodes = new HashSet();
	Iterator it;
	Link link;
	if ( links != null ) {
	    it = links.iterator();
	    while ( it.hasNext()) {
		link = (Link)it.next();
		nodes.add(link.getStartNode());
		nodes.add(link.getEndNode());
	    }
	}
	return nodes;
    }

    /**
     * Keeps incident links of the given nodes whose other end is also in the set. A link from a
     * node to itself counts, since its other end is that node.
     */
    public Set getLinksFromNodes(Set nodes) {
	Set links = new HashSet();
	Iterator it;
	Node node, startNode, endNode;
	Link alinks[], link;
	if ( nodes != null ) {
	    it = nodes.iterator();
	    while ( it.hasNext()) {
		node = (Node)it.next();
		alinks = node.getIncidentLinks();
		for (int i=0;i<alinks.length;i++) {
		    link = alinks[i];
		    startNode = link.getStartNode();
		    endNode = null;
		    // the node at the other end of the link
		    if ( startNode == node ) endNode = link.getEndNode();
		    else endNode = link.getStartNode();
		    if ( nodes.contains(endNode)) 
			links.add(link);
		}
	    }
	}
	return links;
    }

    /**
     * A path is filed by the partition of its start node only.
     */
    public Set getPathsByPartitionID(int id) {
	Set paths = new HashSet();
	Iterator spaths = getPaths();
	Path spath;
	while ( spaths.hasNext()) {
	    spath = (Path)spaths.next();
	    if ( spath.getStartNode().
		    getPartitionID() == id )
		paths.add(spath);
	}
	return paths;
    }

    /**
     * A sub-path is filed by the start node of its reference path.
     */
    public Set getSubPathsByPartitionID(int id) {
	Set paths = new HashSet();
	Iterator spaths = getSubPaths();
	SubPath spath;
	while ( spaths.hasNext()) {
	    spath = (SubPath)spaths.next();
	    if ( spath.getReferencePath().
		    getStartNode().getPartitionID() == id )
		paths.add(spath);
	}
	return paths;
    }

    // reserved for end-user use
    public Object getUserData() {
	return p_userData;
    }

    /**
     * Replaces the single user object; the keyed values of setUserData(String, Object) are kept
     * separately.
     */
    public void setUserData(Object data) {
	p_userData = data;
    }

    public boolean isPersistent() {
	return p_isPersistent;
    }

    public void setPersistentFlag(boolean persistent) {
	p_isPersistent = persistent;
    }

    public void findPathLinkInfo() {
    }
	
    // method to compute the min max rect
    private void computeMBR(MDPoint point) {
	// nothing to do if the point lies inside the current extent
	if ( p_mbr != null && point != null && 
	     p_mbr.contains(point, -1e-5) )
	    return;

	// Rebuild path: a point that was given and found inside the extent has already returned above.
	Node nodes[] = getNodeArray();

	// A non-spatial network, or one without nodes, keeps its current extent unchanged.
	if ( !isSpatial() || nodes == null ) return;

	MDPoint mdPoint;
	// The extent is rebuilt from scratch, starting from the first node with a point and widened by
	// each point not already inside.
	p_mbr = null;
	for (int index=0;index<nodes.length;index++) {
	    mdPoint = nodes[index].getMDPoint();
	    if ( mdPoint == null ) continue;
	    if ( p_mbr == null ) {
		p_mbr = new MBRImpl(mdPoint);
	    }
	    else if ( !p_mbr.contains(mdPoint, -1e-5) )
	       p_mbr = ((MBRImpl)p_mbr).extend(mdPoint);

	}
    }

    public void setCategory( int nc ) {
	if ( p_metadata == null ) return;
	p_metadata.setCategory( nc );
    }

    /**
     * True when the metadata names a node cost column.
     */
    public boolean hasNodeCost() {
	if ( getNodeCostColumn() == null ) return false;
	return true;
    }

    public void setPathSeqNoFlag(boolean value) {
	p_hasPathSeqNo = value;
    }

    public boolean hasPathSeqNo() {
	return p_hasPathSeqNo;
    }

    /**
     * Any entry in the cache counts as a modification, and a null cache counts as none.
     */
    public boolean isModified() {
	if ( p_cache == null || p_cache.size() == 0 ) return false;
	return true;
    }

    /**
     * Checks the ID in every level map, regardless of the node's own level.
     */
    private boolean containsNode(Node node) {
	Collection col = p_nodeMap.values();
	Integer key = new Integer(node.getID());
	for (Iterator it=col.iterator();it.hasNext();) {
	    HashMap levelMap = (HashMap)it.next();
	    if ( levelMap != null && levelMap.get(key) != null ) return true;
	}
	return false;
    }

    private boolean containsLink(Link link) {
	Collection col = p_linkMap.values();
	Integer key = new Integer(link.getID());
	for (Iterator it=col.iterator();it.hasNext();) {
	    HashMap levelMap = (HashMap)it.next();
	    if ( levelMap != null && levelMap.get(key) != null ) return true;
	}
	return false;
    }

    public boolean isPartition() {
	return p_isPartition;
    }

    /**
     * Requires more than one partition, not just more than zero.
     */
    public boolean isPartitioned() {
	return ( p_noOfPartitions > 1 );
    }

    /**
     * Builds a copy through the public add methods, so the copy gets its own maps, cache and tree.
     * Nodes, links and paths are copied as new objects, and each one that fails is printed and
     * skipped.
     */
    public Object clone() {
	try {
	    super.clone();
	} catch (Exception e) {
	    e.printStackTrace();
	}
	Network network = new NetworkImpl(getMetadata());
	// set the StringID option as per Network
	if ( p_hasStringID ) {
	    // The string index is set before any element is added, so each add registers its string ID
	    // and a clash is caught there.
	    try {
	    network.setStringIDIndex(p_nodeStringID, 
		    p_linkStringID, p_pathStringID);
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	}
	for (Iterator it=getNodes();it.hasNext();) {
	    try {
	    network.addNode(new NodeImpl((Node)it.next()));
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	}
	for (Iterator it=getLinks();it.hasNext();) {
	    try {
	    network.addLink(new LinkImpl((Link)it.next(), network));
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	}
	for (Iterator it=getPaths();it.hasNext();) {
	    try {
	    network.addPath(new PathImpl((Path)it.next(), network));
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	}
	network.setUserData(p_userData);
	return network;
    }

    /**
     * Builds a new network holding copies of the nodes, links and paths whose IDs occur in both
     * networks.
     */
    public Network intersectNetwork(Network input) throws NetworkDataException {
	if ( input == null ) return null;

	if ( !isSameNetwork(input) )
	    throw new NetworkDataException("Operation not supported on different networks!");

	Network sNetwork = null, bNetwork=null;

	// Iterates whichever network has no more nodes than the other and looks each ID up in the
	// other one.
	if ( getNoOfNodes() > input.getNoOfNodes() ) {
	    sNetwork = this; bNetwork = input;
	} else {
	    sNetwork = input; bNetwork = this;
	}

	// The result shares this network's metadata object.
	Network result = new NetworkImpl(getMetadata());
        // Errors while setting up string IDs are ignored, leaving the result without them.
        try {
	    // set the StringID option as per Network
	    if ( p_hasStringID ) 
		result.setStringIDIndex(p_nodeStringID, 
		    p_linkStringID, p_pathStringID);
	} catch (Exception e) {}
	Node node;
	Link link;
	Path path;
	Iterator it = bNetwork.getNodes();
	while ( it.hasNext()) {
	    node = (Node)it.next();
	    if ( ((NetworkImpl)sNetwork)._getNode(node.getID()) != null ) 
		result.addNode(new NodeImpl(node));
	}
	it = bNetwork.getLinks();
	while ( it.hasNext()) {
	    link = (Link)it.next();
	    if ( ((NetworkImpl)sNetwork)._getLink(link.getID()) != null ) 
		result.addLink(new LinkImpl(link, result));
	}
	it = bNetwork.getPaths();
	while ( it.hasNext()) {
	    path = (Path)it.next();
	    if ( ((NetworkImpl)sNetwork)._getPath(path.getID()) != null )
		result.addPath(new PathImpl(path, result));
	}
	return result;
    }

    public int getNetworkID() {
	return p_metadata.getNetworkID();
    }

    public void createStringIDIndex( 
		NDMStringID nodeStringID, 
		NDMStringID linkStringID)
	throws NetworkDataException {
	createStringIDIndex(nodeStringID, linkStringID, null, null);
    }

    public void createStringIDIndex( 
		NDMStringID nodeStringID, 
		NDMStringID linkStringID, 
		NDMStringID pathStringID )
	throws NetworkDataException {
	createStringIDIndex(nodeStringID, linkStringID, pathStringID, null);
    }

    // method to create String Index for all network elements
    public void createStringIDIndex( 
		  NDMStringID nodeStringID,
		  NDMStringID linkStringID,
		  NDMStringID pathStringID,
		  NDMStringID subPathStringID )
  	throws NetworkDataException {
	// Builds the four string maps from the current elements, using names where a generator is
	// null. It neither sets p_hasStringID nor keeps the generators, so the lookups by String keep
	// throwing until setStringIDIndex is called. Null strings are not rejected here.
	if ( p_nodeStringIDMap != null ) p_nodeStringIDMap.clear();
	else 
	p_nodeStringIDMap = new HashMap();
	if ( p_linkStringIDMap != null ) p_linkStringIDMap.clear();
	else
	p_linkStringIDMap = new HashMap();
	if ( p_pathStringIDMap != null ) p_pathStringIDMap.clear();
	else
	p_pathStringIDMap = new HashMap();
	if ( p_subPathStringIDMap != null ) p_subPathStringIDMap.clear();
	else
	p_subPathStringIDMap = new HashMap();

	Iterator it = getNodes();
	Node node;
	Link link;
	Path path;

	while( it.hasNext()) {
	    node = (Node)it.next();
	    String stringID = node.getName();
	    if ( nodeStringID != null ) 
		stringID = nodeStringID.getStringID(node);
	    if ( p_nodeStringIDMap.containsKey(stringID) )
		throw new NetworkDataException("Node: ["+stringID+"] already exists!");
	    p_nodeStringIDMap.put(stringID, new Integer(node.getID()));
	}

	it = getLinks();
	while( it.hasNext()) {
	    link = (Link)it.next();
	    String stringID = link.getName();
	    if ( linkStringID != null ) 
		stringID = linkStringID.getStringID(link);
	    // On a repeated link string the node map built so far is cleared as well; later kinds
	    // clear the maps of earlier kinds the same way.
	    if ( p_linkStringIDMap.containsKey(stringID) ) {
		p_nodeStringIDMap.clear();
		throw new NetworkDataException("Link: ["+stringID+"] already exists!");
	    }
	    p_linkStringIDMap.put(stringID, new Integer(link.getID()));
	}

	it = getPaths();
	while( it.hasNext()) {
	    path = (Path)it.next();
	    String stringID = path.getName();
	    if ( pathStringID != null ) 
		stringID = pathStringID.getStringID(path);
	    if ( p_pathStringIDMap.containsKey(stringID) ) {
		p_nodeStringIDMap.clear();
		p_linkStringIDMap.clear();
		throw new NetworkDataException("Path: ["+stringID+"] already exists!");
	    }
	    p_pathStringIDMap.put(stringID, new Integer(path.getID()));
	}

	it = getSubPaths();
	while( it.hasNext()) {
	    SubPath lpath = (SubPath)it.next();
	    String stringID = lpath.getName();
	    if ( subPathStringID != null ) 
		stringID = subPathStringID.getStringID(lpath);
	    if ( p_subPathStringIDMap.containsKey(stringID) ) {
		p_nodeStringIDMap.clear();
		p_linkStringIDMap.clear();
		p_pathStringIDMap.clear();
		throw new NetworkDataException("SubPath: ["+stringID+"] already exists!");
	    }
	    p_subPathStringIDMap.put(stringID, new Integer(lpath.getID()));
	}
    }

    /**
     * With this form, sub-paths are keyed by their names.
     */
    public void setStringIDIndex( 
		NDMStringID nodeStringID, 
		NDMStringID linkStringID, 
		NDMStringID pathStringID )
	throws NetworkDataException {
	setStringIDIndex( nodeStringID, linkStringID, pathStringID, null );
    }

    // method to set String ID option
    public void setStringIDIndex( 
		NDMStringID nodeStringID,
		NDMStringID linkStringID,
		NDMStringID pathStringID,
		NDMStringID subPathStringID )
	throws NetworkDataException {
	// The generators are kept so that later adds, deletes and getStringID apply the same rule.
	p_nodeStringID = nodeStringID;
	p_linkStringID = linkStringID;
	p_pathStringID = pathStringID;
	p_subPathStringID = subPathStringID;

	// The flag is set before the index is built. If the build throws on a null or repeated string,
	// the flag stays on and the maps hold the entries read up to that point.
	p_hasStringID = true;

	// Starting empty lets the call be repeated with different generators.
	p_nodeStringIDMap.clear();
	p_linkStringIDMap.clear();
	p_pathStringIDMap.clear();
	p_subPathStringIDMap.clear();
	buildStringIDIndex();
    }

    /**
     * Keys every kind by element name.
     */
    public void setStringIDIndex()
	throws NetworkDataException {
	setStringIDIndex( null, null, null, null );
    }

    /**
     * Walks nodes, links, paths and sub-paths in turn and throws on the first null or repeated
     * string of a kind. Strings only need to be unique within a kind, so a node and a link may
     * share one.
     */
    private void buildStringIDIndex() throws NetworkDataException {
	Iterator it = getNodes();
	Node node;
	Link link;
	Path path;

	while( it.hasNext()) {
	    node = (Node)it.next();
	    String stringID = node.getName();
	    if ( p_nodeStringID != null ) 
		stringID = p_nodeStringID.getStringID(node);
	    if ( stringID == null )
		throw new NetworkDataException("Node:["+node.getID()+"] has null String ID!");
	    if ( p_nodeStringIDMap.containsKey(stringID) ) {
		throw new NetworkDataException("Node:["+node.getID()+":"+stringID+"] already exists!");
	    }
	    p_nodeStringIDMap.put(stringID, new Integer(node.getID()));
	}

	it = getLinks();
	while( it.hasNext()) {
	    link = (Link)it.next();
	    String stringID = link.getName();
	    if ( p_linkStringID != null ) 
		stringID = p_linkStringID.getStringID(link);
	    if ( stringID == null )
		throw new NetworkDataException("Link:["+link.getID()+"] has null String ID!");
	    if ( p_linkStringIDMap.containsKey(stringID) ) {
		throw new NetworkDataException("Link:["+link.getID()+":"+stringID+"] already exists!");
	    }
	    p_linkStringIDMap.put(stringID, new Integer(link.getID()));
	}

	it = getPaths();
	while( it.hasNext()) {
	    path = (Path)it.next();
	    String stringID = path.getName();
	    if ( p_pathStringID != null ) 
		stringID = p_pathStringID.getStringID(path);
	    if ( stringID == null )
		throw new NetworkDataException("Path:["+path.getID()+"] has null String ID!");
	    if ( p_pathStringIDMap.containsKey(stringID) ) {
		throw new NetworkDataException("Path:["+path.getID()+":"+stringID+"] already exists!");
	    }
	    p_pathStringIDMap.put(stringID, new Integer(path.getID()));
	}

	it = getSubPaths();
	while( it.hasNext()) {
	    SubPath subPath = (SubPath)it.next();
	    String stringID = subPath.getName();
	    if ( p_subPathStringID != null ) 
		stringID = p_subPathStringID.getStringID(subPath);
	    if ( stringID == null )
		throw new NetworkDataException("SubPath:["+subPath.getID()+"] has null String ID!");
	    if ( p_subPathStringIDMap.containsKey(stringID) ) {
		throw new NetworkDataException("SubPath:["+subPath.getID()+":"+stringID+"] already exists!");
	    }
	    p_subPathStringIDMap.put(stringID, new Integer(subPath.getID()));
	}
    }

    public boolean hasStringID() {
	return p_hasStringID;
    }

    /**
     * Computes the string an element is indexed under, using the same rule as the add methods.
     * Returns null when string IDs are off or obj is none of the four kinds.
     */
    public String getStringID(Object obj) {
	if ( !hasStringID()) return null;
	String stringID = null;
	if ( obj instanceof Node ) {
	    Node node = (Node)obj;
	    stringID = node.getName();
	    if ( p_nodeStringID != null ) 
		stringID = p_nodeStringID.getStringID(node);
	} else if ( obj instanceof Link ) {
	    Link link = (Link)obj;
	    stringID = link.getName();
	    if ( p_linkStringID != null ) 
		stringID = p_linkStringID.getStringID(link);
	} else if ( obj instanceof Path ) {
	    Path path = (Path)obj;
	    stringID = path.getName();
	    if ( p_pathStringID != null ) 
		stringID = p_pathStringID.getStringID(path);
	} else if ( obj instanceof SubPath ) {
	    SubPath path = (SubPath)obj;
	    stringID = path.getName();
	    if ( p_subPathStringID != null ) 
		stringID = p_subPathStringID.getStringID(path);
	}
	return stringID;
    }

    /**
     * Re-keys an element after its name or generated string changed: the old key is removed and
     * the current string is put in. A node renamed from "A1" to "B1" is afterwards found by "B1"
     * only, and an entry already held under the new string is overwritten.
     */
    public void updateStringID(Object obj, String oldStringID) {
	if ( !hasStringID()) return;
	if ( oldStringID == null ) return;
	String stringID = null;
	if ( obj instanceof Node ) {
	    Node node = (Node)obj;
	    stringID = node.getName();
	    if ( p_nodeStringID != null ) 
		stringID = p_nodeStringID.getStringID(node);
	    p_nodeStringIDMap.remove(oldStringID);
	    p_nodeStringIDMap.put(stringID, new Integer(node.getID()));
	} else if ( obj instanceof Link ) {
	    Link link = (Link)obj;
	    stringID = link.getName();
	    if ( p_linkStringID != null ) 
		stringID = p_linkStringID.getStringID(link);
	    p_linkStringIDMap.remove(oldStringID);
	    p_linkStringIDMap.put(stringID, new Integer(link.getID()));
	} else if ( obj instanceof Path ) {
	    Path path = (Path)obj;
	    stringID = path.getName();
	    if ( p_pathStringID != null ) 
		stringID = p_pathStringID.getStringID(path);
	    p_pathStringIDMap.remove(oldStringID);
	    p_pathStringIDMap.put(stringID, new Integer(path.getID()));
	} else if ( obj instanceof SubPath ) {
	    SubPath path = (SubPath)obj;
	    stringID = path.getName();
	    if ( p_subPathStringID != null ) 
		stringID = p_subPathStringID.getStringID(path);
	    p_subPathStringIDMap.remove(oldStringID);
	    p_subPathStringIDMap.put(stringID, new Integer(path.getID()));
	}
    }

    // method to update minmax rect as per change in MDPoint
    public void modifyMBR(MDPoint oldPoint, MDPoint newPoint) {
	// The old point goes through computeMBR first, so the extent is rebuilt from the nodes when
	// that point was not inside it. The new point then widens the result.
	if ( this != null && !isLogical() ) {
	    computeMBR(oldPoint);
	    p_mbr = ((MBRImpl)p_mbr).extend(newPoint);
	}
    }

    /**
     * Without metadata the network counts as simple, and a partition never does.
     */
    public boolean isSimple() {
	if ( p_metadata == null ) 
	    return true;
	return p_metadata.isSimple() && !isPartition();
    }

    public void setNodePartitionColumn(String colName) {
	if ( p_metadata != null ) 
	    p_metadata.setNodePartitionColumn(colName);
    }

    public void setLinkPartitionColumn(String colName) {
	if ( p_metadata != null ) 
	    p_metadata.setLinkPartitionColumn(colName);
    }

    public void setType(String key) {
	p_metadata.setType(key);
    }

    public boolean isReadOnly() {
	return p_isReadOnly;
    }

    public void setReadOnly(boolean flag) {
	p_isReadOnly = flag;
    }

    /**
     * Raises the counter by the given amount: from 10 with increment 3 it becomes 13, so the next
     * generated ID is 14 and IDs 11 to 13 are skipped by generation.
     */
    public void advanceMaxNodeID(int increment) {
	p_maxNodeID += increment;
    }

    public void advanceMaxLinkID(int increment) {
	p_maxLinkID += increment;
    }

    public void advanceMaxPathID(int increment) {
	p_maxPathID += increment;
    }

    public void advanceMaxSubPathID(int increment) {
	p_maxSubPathID += increment;
    }

    public void setTemporaryCachingEnabled(boolean flag) {
	p_tempCachingEnabled = flag;
    }

    /**
     * Does nothing when temporary caching is off, even if the maps hold entries.
     */
    public void clearTemporaryCache() {
	if ( !p_tempCachingEnabled ) return;
	if ( p_tempNodeMap != null ) p_tempNodeMap.clear();
	if ( p_tempLinkMap != null ) p_tempLinkMap.clear();
	if ( p_tempPathMap != null ) p_tempPathMap.clear();
	if ( p_tempSubPathMap != null ) p_tempSubPathMap.clear();
    }

    /**
     * Files an element by ID in the temporary map of its kind, whatever the flag is; an entry with
     * the same ID is replaced.
     */
    public void addTemporatoryElement(Object obj) {
	if ( obj == null ) return;
	if ( obj instanceof Node ) {
	    Node node = (Node)obj;
	    p_tempNodeMap.put(new Integer(node.getID()), obj);
	} else if ( obj instanceof Link ) {
	    Link link = (Link)obj;
	    p_tempLinkMap.put(new Integer(link.getID()), obj);
	} else if ( obj instanceof Path ) {
	    Path path = (Path)obj;
	    p_tempPathMap.put(new Integer(path.getID()), obj);
	} else if ( obj instanceof SubPath ) {
	    SubPath path = (SubPath)obj;
	    p_tempSubPathMap.put(new Integer(path.getID()), obj);
	}
    }

    public boolean isTemporaryCachingEnabled() {
	return p_tempCachingEnabled;
    }

    /**
     * Searches the level maps in key order and returns the first one holding the ID; an absent ID
     * gives null.
     */
    private Node _getNode(int nodeID) {
	if (p_nodeMap == null) return null;

	HashMap map;
	int hlevels[] = getNodeHierarchyLevelArray();
	for (int i=0;i<hlevels.length;i++) {
	    map = getNodeMap(hlevels[i]);
	    if ( map == null ) continue;
	    if ( map.containsKey(new Integer(nodeID)) ) 
		return (Node)map.get(new Integer(nodeID));
	}
	return null;
    }

    private Link _getLink(int linkID) {
	if (p_linkMap == null) return null;

	HashMap map;
	int hlevels[] = getLinkHierarchyLevelArray();
	for (int i=0;i<hlevels.length;i++) {
	    map = getLinkMap(hlevels[i]);
	    if ( map == null ) continue;
	    if ( map.containsKey(new Integer(linkID)) ) 
		return (Link)map.get(new Integer(linkID));
	}
	return null;
    }

    /**
     * With temporary caching on, a missing path map means no result at all. Otherwise the main map
     * is read first, and the temporary map only when the path is not there and caching is on.
     */
    private Path _getPath(int pathID) {
	if ( p_tempCachingEnabled && p_pathMap == null) return null;
	Path path = null;
	if ( p_pathMap != null )
	    path =(Path) p_pathMap.get(new Integer(pathID));
	if ( path == null && p_tempCachingEnabled ) {
	    if ( p_tempPathMap != null )
	        path =(Path) p_tempPathMap.get(new Integer(pathID));
	    if ( path == null ) return null;
	}
	return path;
    }

    private SubPath _getSubPath(int pathID) {
	if ( p_tempCachingEnabled && p_subPathMap == null) return null;
	SubPath path = null;
	if ( p_subPathMap != null )
	    path =(SubPath) p_subPathMap.get(new Integer(pathID));
	if ( path == null && p_tempCachingEnabled ) {
	    if ( p_tempSubPathMap != null )
	        path =(SubPath) p_tempSubPathMap.get(new Integer(pathID));
	    if ( path == null ) return null;
	}
	return path;
    }

    /**
     * Resolves the string to an ID and then looks that ID up, so an entry left behind for a
     * deleted element yields null.
     */
    private Node _getNode(String nodeID) {
	if ( !p_hasStringID ) return null;
	if ( p_nodeStringIDMap == null ) return null;
	Integer id = (Integer)p_nodeStringIDMap.get(nodeID);
	if ( id == null ) return null;
	return _getNode(id.intValue());
    }

    private Link _getLink(String linkID) {
	if ( !p_hasStringID ) return null;
	if ( p_linkStringIDMap == null ) return null;
	Integer id = (Integer)p_linkStringIDMap.get(linkID);
	if ( id == null ) return null;
	return _getLink(id.intValue());
    }

    private Path _getPath(String pathID) {
	if ( !p_hasStringID ) return null;
	if ( p_pathStringIDMap == null ) return null;
	Integer id = (Integer)p_pathStringIDMap.get(pathID);
	if ( id == null ) return null;
	return _getPath(id.intValue());
    }

    private SubPath _getSubPath(String pathID) {
	if ( !p_hasStringID ) return null;
	if ( p_subPathStringIDMap == null ) return null;
	Integer id = (Integer)p_subPathStringIDMap.get(pathID);
	if ( id == null ) return null;
	return _getSubPath(id.intValue());
    }

    public boolean containsNode(int nodeID) {
	if ( _getNode(nodeID) == null) return false;
	return true;
    }

    public boolean containsLink(int linkID) {
	if ( _getLink(linkID) == null) return false;
	return true;
    }

    public boolean containsPath(int pathID) {
	if ( _getPath(pathID) == null) return false;
	return true;
    }

    public boolean containsSubPath(int pathID) {
	if ( _getSubPath(pathID) == null) return false;
	return true;
    }

    /**
     * The string forms are false whenever string IDs are off, since the lookups return null then.
     */
    public boolean containsNode(String nodeID) {
	if ( _getNode(nodeID) == null) return false;
	return true;
    }

    public boolean containsLink(String linkID) {
	if ( _getLink(linkID) == null) return false;
	return true;
    }

    public boolean containsPath(String pathID) {
	if ( _getPath(pathID) == null) return false;
	return true;
    }

    public boolean containsSubPath(String pathID) {
	if ( _getSubPath(pathID) == null) return false;
	return true;
    }

    public void setPartitionTableName(String name) {
	if ( p_metadata != null ) 
	    p_metadata.setPartitionTableName(name);
    }

    public void setNodeDurationColumn(String column) {
	if ( p_metadata != null ) 
	    p_metadata.setNodeDurationColumn(column);
    }

    public void setLinkDurationColumn(String column) {
	if ( p_metadata != null ) 
	    p_metadata.setLinkDurationColumn(column);
    }

    public String getNodeDurationColumn() {
	if ( p_metadata == null ) return null;
	return p_metadata.getNodeDurationColumn();
    }

    public String getLinkDurationColumn() {
	if ( p_metadata == null ) return null;
	return p_metadata.getLinkDurationColumn();
    }

    /**
     * Names are compared ignoring case. Users are compared too only when both metadata objects
     * have one, so a network without a user matches any network of the same name.
     */
    private boolean isSameNetwork(Network input) {
	if ( input == null ) return false;
	NetworkMetadata md = input.getMetadata();
	if ( p_metadata.getUser() != null && md.getUser() != null )
	    return p_metadata.getUser().equalsIgnoreCase(md.getUser()) && 
		   getName().equalsIgnoreCase(md.getName());
	return getName().equalsIgnoreCase(md.getName());
    }

    /**
     * Checks that every node, link and path, and the elements each one refers to, belong to this
     * network. Returns a text listing each mismatch, or an OK line when there is none.
     */
    public String validateReference() {
	StringBuffer buf = new StringBuffer();
	Iterator it = getNodes();
	Node node;
	Link link;
	Path path;

	while( it.hasNext()) {
	    node = (Node)it.next();

	    Link links[] = node.getIncidentLinks();
	    Node childNodes[] = node.getChildNodeArray();
	    Node parentNode = node.getParentNode();

	    // Each problem becomes a bracketed note naming the element and the reference, such as
	    // "(Node:5 Node-Network Ref. ?)".
	    if ( node.getNetwork() != this )
		buf.append("(Node:"+node.getID()+" Node-Network Ref. ?) ");

	    if ( links != null ) {
	    for (int i=0;i<links.length;i++)
		if ( node.getNetwork() == links[i].getNetwork() ) continue;	
		else buf.append("(Node:"+node.getID()+" Node-Link Ref. ?) ");
	    }

	    if ( childNodes != null ) {
	    for (int i=0;i<childNodes.length;i++)
		if ( node.getNetwork() == childNodes[i].getNetwork() ) continue;	
		else buf.append("(Node:"+node.getID()+" Node-Child Node Ref. ?) ");
	    }

	    if ( parentNode != null )
		if ( node.getNetwork() != parentNode.getNetwork() )
		    buf.append("(Node:"+node.getID()+" Node-Parent Node Ref. ?) ");
	}

	it = getLinks();
	while( it.hasNext()) {
	    link = (Link)it.next();
	    Node sNode = link.getStartNode();
	    Node eNode = link.getEndNode();

	    Link childLinks[] = link.getChildLinkArray();
	    Link parentLink = link.getParentLink();

	    if ( link.getNetwork() != this )
		buf.append("(Link:"+link.getID()+" Link-Network Ref. ?) ");

	    if ( (link.getNetwork()!=sNode.getNetwork()||
	          link.getNetwork()!=eNode.getNetwork() ) )
		buf.append("(Link:"+link.getID()+" Link-Node Ref. ?) ");

	    if ( childLinks != null ) {
	    for (int i=0;i<childLinks.length;i++)
		if ( link.getNetwork() == childLinks[i].getNetwork() ) continue;	
		else buf.append("(Link:"+link.getID()+" Link-Child Link Ref. ?) ");
	    }

	    if ( parentLink != null )
		if ( link.getNetwork() != parentLink.getNetwork() )
		    buf.append("(Link:"+link.getID()+" Link-Parent Link Ref. ?) ");
	}

	it = getPaths();
	while( it.hasNext()) {
	    path = (Path)it.next();
	    Node sNode = path.getStartNode();
	    Node eNode = path.getEndNode();

	    Link links[] = path.getLinkArray();

	    if ( path.getNetwork() != this )
		buf.append("(Path:"+path.getID()+" Path-Path Ref. ?) ");

	    if ( (path.getNetwork()!=sNode.getNetwork()||
	          path.getNetwork()!=eNode.getNetwork() ) )
		buf.append("(Path:"+path.getID()+" Path-Node Ref. ?) ");

	    for (int i=0;i<links.length;i++)
		if ( path.getNetwork() == links[i].getNetwork() ) continue;	
		else buf.append("(Path:"+path.getID()+" Path-Link Ref. ?) ");
	}

	// With no notes the text ends in "Reference OK!"; otherwise the notes follow the network name.
	if ( buf.length() == 0 ) {
	    buf.append("Network: "+getName()+" -> "+" Reference OK!");
	    return buf.toString();
	} else 
	    return "Network: "+getName()+" -> "+buf.toString();
    }

    /**
     * Replaces any value already stored under the same key.
     */
    public void setUserData(String key, Object data) {
	if ( p_data == null )
	    p_data = new HashMap();
	p_data.put(key, data);
    }

    public Object getUserData(String key) {
	if ( p_data == null )
	    return null;
	return p_data.get(key);
    }

    // Methods to build a RTree for spatial queries on network
    // & finding nearest network elements ...
    private double[][] computeRTreeMBR(Object element) {
	// Returns a box as {{minX, maxX}, {minY, maxY}}, with the first index naming the axis, for a
	// Node, Link or JGeometry. Other objects, and elements without coordinates, give null.
	if ( element == null ) return null;

	// A node gives a box of zero size at its point.
	if ( element instanceof Node ) {
	    Node node = (Node)element;
	    if ( element == null ) return null;
	    MDPoint point = node.getMDPoint();
	    if ( point == null ) return null;
	    double px, py;
	    px = point.getOrd(0);
	    py = point.getOrd(1);
	    return new double[][] {{px, px},{py, py}};
	} else if ( element instanceof Link ) {
	    Link link = (Link)element;
	    JGeometry geom = link.getGeometry();

	    // Without a geometry the box spans the two end points: (3,7) and (1,9) give {{1,3},{7,9}}.
	    if ( geom == null ) {
		MDPoint pt1 = link.getStartNode().getMDPoint();
		MDPoint pt2 = link.getEndNode().getMDPoint();
		if ( pt1 == null || pt2 == null ) return null; 
		double pt1x, pt1y, pt2x, pt2y;
		pt1x = pt1.getOrd(0); pt1y = pt1.getOrd(1);
		pt2x = pt2.getOrd(0); pt2y = pt2.getOrd(1);
		return new double[][] {{Math.min(pt1x, pt2x),Math.max(pt1x, pt2x)},
		    {Math.min(pt1y, pt2y), Math.max(pt1y, pt2y)}};
	    }

	    // Only the first two ordinates of each vertex are read, so any further dimension is
	    // ignored.
	    double ordinates[] = geom.getOrdinatesArray();
	    int dimension = geom.getDimensions();
	    int size = ordinates.length/dimension;
	    double minX=Double.POSITIVE_INFINITY,
		   minY=Double.POSITIVE_INFINITY,
		   maxX=Double.NEGATIVE_INFINITY,
		   maxY=Double.NEGATIVE_INFINITY,
		   x, y;

	    // For 3-dimensional ordinates 0,0,5, 4,2,6 there are 2 vertices, with x values 0 and 4 and
	    // y values 0 and 2, giving {{0,4},{0,2}}.
	    for (int i=0;i<size;i++) {
		x = ordinates[(i*dimension)];
		y = ordinates[(i*dimension)+1];
		minX = Math.min(minX, x);
		minY = Math.min(minY, y);
		maxX = Math.max(maxX, x);
		maxY = Math.max(maxY, y);
	    }
	    return new double[][] {{minX,maxX},{minY, maxY}};
	} else if ( element instanceof JGeometry ) {
	    JGeometry geom = (JGeometry)element;

	    double ordinates[] = geom.getOrdinatesArray();
	    int dimension = geom.getDimensions();
	    int size = ordinates.length/dimension;
	    double minX=Double.POSITIVE_INFINITY,
		   minY=Double.POSITIVE_INFINITY,
		   maxX=Double.NEGATIVE_INFINITY,
		   maxY=Double.NEGATIVE_INFINITY,
		   x, y;

	    for (int i=0;i<size;i++) {
		x = ordinates[(i*dimension)];
		y = ordinates[(i*dimension)+1];
		minX = Math.min(minX, x);
		minY = Math.min(minY, y);
		maxX = Math.max(maxX, x);
		maxY = Math.max(maxY, y);
	    }
	    return new double[][] {{minX,maxX},{minY, maxY}};
	}
	return null;
    }

    /**
     * Width times height; this is 0 for a null box or for one that is flat on either axis, such as
     * a single point.
     */
    private double RTreeMBRArea(double mbr[][]) {
	if ( mbr == null ) return 0d;
	double minx, miny, maxx, maxy;
	minx = mbr[0][0]; miny = mbr[1][0]; maxx = mbr[0][1]; maxy = mbr[1][1];
	return ((maxx-minx) * (maxy-miny));
    }

    private double[][] RTreeMBRUnion(double mbr[][], 
		    double mbr1[][] ) {
	double minx, miny, maxx, maxy;
	minx = Math.min(mbr[0][0], mbr1[0][0]);
	maxx = Math.max(mbr[0][1], mbr1[0][1]);
	miny = Math.min(mbr[0][1], mbr1[0][1]);
	maxy = Math.max(mbr[1][1], mbr1[1][1]);
	return new double[][] {{minx,maxx},{miny, maxy}};
    }

    /**
     * Files obj under the box of the given geometry; nothing is added when that geometry yields no
     * box.
     */
    private void addRTreeMBR(Object obj, JGeometry geom) {
	if ( obj == null && geom == null ) return;
	    double mbr[][] = computeRTreeMBR(geom);
	    if ( mbr != null )
	    p_rtree.addEntry(mbr, obj);
    }

    /**
     * Files a node or link under its current box; other types, and elements without coordinates,
     * are ignored.
     */
    private void addRTreeMBR(Object obj) {
	if ( obj == null ) return;
	if ( obj instanceof Node ) {
	    Node node = (Node)obj;
	    double mbr[][] = computeRTreeMBR(node);
	    if ( node != null && mbr != null )
		p_rtree.addEntry(mbr, node);
	} else if ( obj instanceof Link ) {
	    Link link = (Link)obj;
	    double mbr[][] = computeRTreeMBR(link);
	    if ( link != null && mbr != null )
		p_rtree.addEntry(mbr, link);
	}
    }

    /**
     * The box used for removal is computed from the element's current coordinates, the same way
     * addRTreeMBR computed it when filing.
     */
    private void deleteRTreeMBR(Object obj) {
	if ( obj == null ) return;
	if ( obj instanceof Node ) {
	    Node node = (Node)obj;
	    double mbr[][] = computeRTreeMBR(node);
	    if ( node != null && mbr != null )
		p_rtree.removeEntry(mbr, node);
	} else if ( obj instanceof Link ) {
	    Link link = (Link)obj;
	    double mbr[][] = computeRTreeMBR(link);
	    if ( link != null && mbr != null )
		p_rtree.removeEntry(mbr, link);
	}
    }

    private void updateRTReeMBR(Object obj, JGeometry oldGeom) {
	deleteRTreeMBR(obj);
	addRTreeMBR(obj, oldGeom); 
    }

    /**
     * Bulk-loads the tree with one box per node and link that has coordinates. A non-spatial
     * network gets no tree, so p_rtree stays null and the add and delete methods skip it.
     */
    private void constructRTreeIndex() {
	
	if ( !isSpatial() ) return;

	new NDMTimer();

	// The lists are presized to the total element count.
	int size = getNoOfNodes()+getNoOfLinks();

	ArrayList mbrList = new ArrayList(size);
	ArrayList dataList = new ArrayList(size);

	p_rtree = new RTree(2, 8, 1);

	Iterator it = getNodes();
	Node node;
	Link link;
	double mbr[][];
	while ( it.hasNext()) {
	    node = (Node)it.next();
	    if ( node == null ) continue;
	    mbr = computeRTreeMBR(node);
	    if ( mbr != null ) {
		mbrList.add(mbr);
		dataList.add(node);
	    }
	}

	it = getLinks();
	while ( it.hasNext()) {
	    link = (Link)it.next();
	    if ( link == null ) continue;
	    mbr = computeRTreeMBR(link);
	    if ( mbr != null ) { 
		mbrList.add(mbr);
		dataList.add(link);
	    }
	}
	// Boxes and elements go in as two parallel arrays in matching order.
	try {
	    p_rtree.packTree((double[][][])mbrList.toArray(new double[][][] {}), dataList.toArray());
	} catch (Exception e) {
	    // The message is kept, but the original exception and its type are not.
	    throw new RuntimeException(e.getMessage());
	}
    }

    /**
     * Searches the tree for entries meeting the box. Returns null when there is no tree, the tree
     * is empty or the box is null.
     */
    private ArrayList getMatchesFromRTree(double mbr[][]) {
	ArrayList al = null;
	
	if ( p_rtree == null || p_rtree.getEntryCount() == 0 ) return null;

	if ( mbr == null ) return null;

	// The result list is sized from the query's share of the tree's whole extent.
	double queryRegionArea = RTreeMBRArea(mbr);
	double domainArea = RTreeMBRArea(p_rtree.getMBH());

	// estimate the result size from the query's share of the whole extent
	double fraction = 0d;
	// A query larger than the extent takes the whole entry count; this includes any query with
	// area against a flat extent. When both areas are 0 the fraction is 0.
	if ( queryRegionArea > domainArea ) fraction = 1;
	else {
	    if ( domainArea == 0 ) fraction = 0;
	    else fraction = queryRegionArea /domainArea;
	}

	// With query area 4, extent area 200 and 500 entries, the fraction is 0.02 and
	// ceil(0.02*500*1.05) = ceil(10.5) = 11; the list never starts below 10.
	int approxSize = (int)Math.ceil( fraction * p_rtree.getEntryCount() * 1.05d);

	al = new ArrayList(Math.max(approxSize,10));

	long t1 = System.currentTimeMillis();
	// Fills al with the matching entries, nodes and links mixed.
	p_rtree.search(mbr, al);
	long t2 = System.currentTimeMillis();

	return al;
    }

    /**
     * Builds a square of half-width searchWindow around (x, y): x=5, y=5 and window 2 give
     * {{3,7},{3,7}}.
     */
    private ArrayList getMatchesFromRTree(double x, double y, double searchWindow) {
	double mbr[][] = new double[][] {{x-searchWindow, x+searchWindow},
	    {y-searchWindow, y+searchWindow}};

	return getMatchesFromRTree(mbr);
    }

    /**
     * Drops link entries and keeps the nodes.
     */
    private ArrayList getNodeMatchesFromRTree(double x, double y, double searchWindow) {
	ArrayList al = getMatchesFromRTree(x, y, searchWindow);
	if ( al == null ) return al;
	for (ListIterator it=al.listIterator();it.hasNext();) {
	    if ( !(it.next() instanceof Node) ) 
		it.remove();
	}
	return al;
    }

    /**
     * Drops node entries and keeps the links.
     */
    private ArrayList getLinkMatchesFromRTree(double x, double y, double searchWindow) {
	ArrayList al = getMatchesFromRTree(x, y, searchWindow);
	if ( al == null ) return al;
	for (ListIterator it=al.listIterator();it.hasNext();) {
	    if ( !(it.next() instanceof Link) ) 
		it.remove();
	}
	return al;
    }

    private int getNoOfRTreeEntries() {
	if ( p_rtree == null ) return 0;
	return p_rtree.getEntryCount();
    }

    /**
     * Width of the tree's whole extent on the first axis, or 0 when there is no tree.
     */
    private double getNetworkRTreeWidth() {
	if ( p_rtree == null ) return 0d;
	double mbh[][] = p_rtree.getMBH();

	if ( mbh == null ) return 0d;

	return mbh[0][1]-mbh[0][0];
    }

    private double getNetworkRTreeHeight() {
	if ( p_rtree == null ) return 0d;
	double mbh[][] = p_rtree.getMBH();

	if ( mbh == null ) return 0d;

	return mbh[1][1]-mbh[1][0];
    }

    /**
     * Returns every node at the least distance from (x, y), or null for a non-spatial or empty
     * network.
     */
    public Node[] nearestNode(double x, double y) {
	if ( !isSpatial() || getNoOfNodes() == 0 ) return null;

	double width = getNetworkRTreeWidth(), height = getNetworkRTreeHeight();

	// The starting window comes from the extent area per node: a 100 by 50 extent with 200 nodes
	// gives sqrt(5000/200) = 5.
	double searchWindow = Math.sqrt((width*height)/getNoOfNodes());
	// An extent without area (one node, or nodes on one line) would keep the window at 0.
	if ( searchWindow == 0 ) searchWindow = Math.max(width + height, 1d);

	ArrayList candidates = getNodeMatchesFromRTree(x, y, searchWindow);

	// widen the search window until something is found
	while ( candidates == null || candidates.isEmpty() ) {
	    // Each miss widens the window by a quarter: 5, then 6.25, then 7.8125, and so on.
	    searchWindow *= 1.25d;
	    candidates = getNodeMatchesFromRTree(x, y, searchWindow);
	}

	double minDistance = Double.MAX_VALUE;
	Vector minNodes = new Vector();
	MDPoint point = new MDPointImpl(x, y);

	// Every candidate at exactly the least distance is kept, so ties return several nodes. A node
	// outside the window can be nearer than one in its corner, so when the least distance exceeds
	// the half-width, the nodes of a window of that half-width are gone through too.
	for (Iterator it = candidates.iterator();it.hasNext();) {
	    // Distances are measured with Node.distance against a point built from (x, y).
	    Node node = (Node)it.next();
	    double distance = node.distance(point);
	    if ( distance < minDistance ) {
		minDistance = distance;
		minNodes.clear();
		minNodes.add(node);
	    } else if ( distance == minDistance && !minNodes.contains(node) ){
		// A second pass revisits nodes already seen, so an equal-distance node is added only if it
		// is not already kept.
		minNodes.add(node);
	    }
	    // After the last candidate, a least distance beyond the half-width means a nearer node may
	    // lie outside the window. One more pass uses a half-width equal to that distance; under a
	    // Euclidean distance that square contains every point that close. Since the least distance
	    // cannot then exceed the window, no further pass follows.
	    if ( !it.hasNext() && minDistance > searchWindow )
		it = getNodeMatchesFromRTree(x, y, searchWindow = minDistance).iterator();
	}

	if ( minNodes.size() == 0 ) return null;

	return (Node[])minNodes.toArray(new Node[0]);
    }

    /**
     * Link counterpart of nearestNode: distances go from (x, y) to each link's line string, and
     * links without a geometry get one from NetworkUtility.linkGeometry.
     */
    public Link[] nearestLink(double x, double y) {
	if ( !isSpatial() || getNoOfLinks() == 0 ) return null;

	double width = getNetworkRTreeWidth(), height = getNetworkRTreeHeight();

	// As in nearestNode, the starting window is based on the node count.
	double searchWindow = Math.sqrt((width*height)/getNoOfNodes());
	if ( searchWindow == 0 ) searchWindow = Math.max(width + height, 1d);

	ArrayList candidates = getLinkMatchesFromRTree(x, y, searchWindow);

	// widen the search window until something is found
	while ( candidates == null || candidates.isEmpty() ) {
	    searchWindow *= 1.25d;
	    candidates = getLinkMatchesFromRTree(x, y, searchWindow);
	}

	double minDistance = Double.MAX_VALUE;
	Vector minLinks = new Vector();
	MDPoint point = new MDPointImpl(x, y);

	double Rp[]= new double[]{0d, 0d};

	for (Iterator it = candidates.iterator();it.hasNext();) {
	    Link link = (Link)it.next();
	    JGeometry geom = link.getGeometry();
	    if ( geom == null ) geom = NetworkUtility.linkGeometry(link);
	    // Distance from the point to the link's line string.
	    double distance = NetworkUtility.ptLinstringDistance(geom, Rp, x, y); 
	    if ( distance < minDistance ) {
		minDistance = distance;
		minLinks.clear();
		minLinks.add(link);
	    } else if ( distance == minDistance && !minLinks.contains(link) ){
		minLinks.add(link);
	    }
	    // as in nearestNode, a link outside the window can be nearer than one meeting it
	    if ( !it.hasNext() && minDistance > searchWindow )
		it = getLinkMatchesFromRTree(x, y, searchWindow = minDistance).iterator();
	}

	Rp = null;

	if ( minLinks.size() == 0 ) return null;

	return (Link[])minLinks.toArray(new Link[0]);
    }

    public boolean containsUserData() {
	return p_metadata.containsUserData();
    }

    /**
     * Registers a user column of the given type and precision in the metadata; the other add and
     * delete data methods below delegate to the metadata in the same way.
     */
    public void addNodeData( 
        String column,
        String datatype,
        int precision ) 	
    	throws NetworkDataException {
	p_metadata.addNodeData(column, datatype, precision);
    }

    public void addLinkData(  
        String column,
        String datatype,
        int precision )
    	throws NetworkDataException {
	p_metadata.addLinkData(column, datatype, precision);
    }

    public void addPathData( 
        String column,
        String datatype,
        int precision )
    	throws NetworkDataException {
	p_metadata.addPathData(column, datatype, precision);
    }

    public void addSubPathData(  
        String column,
        String datatype,
        int precision )
    	throws NetworkDataException {
	p_metadata.addSubPathData(column, datatype, precision);
    }

    // delete the user specify column, if any, from metadata
    public void deleteNodeData(String column) {
	p_metadata.deleteNodeData(column);
    }

    public void deleteLinkData(String column) {
	p_metadata.deleteLinkData(column);
    }

    public void deletePathData(String column) {
	p_metadata.deletePathData(column);
    }

    public void deleteSubPathData(String column) {
	p_metadata.deleteSubPathData(column);
    }

    public boolean isCachingEnabled() {
	return p_cachingEnabled;
    }

    public void enableCaching() {
	p_cachingEnabled = true;
    }

    public void disableCaching() {
	p_cachingEnabled = false;
    }

    public boolean isVersioned() {
	return p_metadata.isVersioned();
    }

    public void setLinkCostFunction( LinkCostFunction fun ) {
	p_linkCostFunction = fun;
    }

    public LinkCostFunction getLinkCostFunction() {
	return p_linkCostFunction;
    }

    /**
     * Only raises the value: with the maximum at 10, setMaxNodeID(5) keeps 10 and setMaxNodeID(12)
     * makes it 12, whereas advanceMaxNodeID adds to it.
     */
    public void setMaxNodeID(int maxNodeID) {
	if ( maxNodeID > p_maxNodeID )
	    p_maxNodeID = maxNodeID;
    }

    public void setMaxLinkID(int maxLinkID) {
	if ( maxLinkID > p_maxLinkID )
	    p_maxLinkID = maxLinkID;
    }

    public void setMaxPathID(int maxPathID) {
	if ( maxPathID > p_maxPathID )
	    p_maxPathID = maxPathID;
    }

    public void setMaxSubPathID(int maxSubPathID) {
	if ( maxSubPathID > p_maxSubPathID )
	    p_maxSubPathID = maxSubPathID;
    }
}
