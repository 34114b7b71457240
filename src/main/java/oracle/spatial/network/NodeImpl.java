package oracle.spatial.network;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import oracle.spatial.geometry.JGeometry;

/**
 * This class is the implementation of the node object and it implements the
 * <i>Node</i> and the <i>Cloneable</i> interfaces. This class defines all
 * the properties of a node, which are node id, name, state, cost, in-coming
 * links, out-going links, geometric information of the node (if available),
 * node type, level in the hierarchy, size, etc. This class also provides API
 * that allow to get information stored in the node, or modify the information
 * stored in the node.
 */
class NodeImpl implements Node, Cloneable {

	private int p_id; // id of the node
	private boolean p_state = true; // node's status
	private double p_cost = 0.0; // cost of traversing the node
	private int p_componentNo; // component id of the node
	private String p_type; // node type
	private Vector p_inLinks = new Vector(5); // in-coming links
	private Vector p_outLinks = new Vector(5); // out-going links
	private Vector p_inLinkVec; // in-coming link vector
	private Vector p_outLinkVec; // out-going link vector
	private Vector p_childNodeIDVec = null;
	private Integer p_parentNodeID = null;

	private JGeometry p_geom; // geometry information of this node
	private Network p_network; // the Network object belongs to
	private String p_name; // node name
	private MDPoint p_mdPoint; // Ordinate array of this node (optional)
	private boolean p_isTemporary; // is this node a temporary node, the
									// temporary nodes are not stored in network,
									// used for finding paths
	private int p_hierarchyLevel = 1; // the level of node in hierarchical
										// network
	private int p_partitionID = 0; // the partition ID
	private Vector p_childNodes; // the child nodes in the hierarchy
									// tree.
	private Node p_parentNode = null; // parent node in pointer format
	private int p_geomID = 0; // id of associated geometry object in network
	private double p_measure = 0.0; // measurement value of this node
	private Object p_userData = null; // user data
	private double p_size = 0.0; // size of node
	private boolean p_isVisible = true; // is this node visible
	private int p_externalNodeID = 0;
	private int p_externalNetworkID = 0;
	private String p_externalNetworkName = null;
	private double p_duration = 0.0;
	private Link p_referenceLink = null; // reference Link
	private double p_percentage = Double.NaN; //percentage

	/**
	 * HashMap of user data associated with the node.
	 */
	private HashMap p_data = null;

	/**
	 * Constructs a node from an existing one. Links are not copied.
	 * 
	 * @param p_node Node information for the construction
	 */
	public NodeImpl(Node p_node) {
		if (p_node != null) {
			p_id = p_node.getID();
			p_state = p_node.getState();
			p_cost = p_node.getCost();
			p_componentNo = p_node.getComponentNo();
			p_type = p_node.getType();

			// Links are not copied, so the new node starts with no incoming or outgoing links.
			p_inLinks = new Vector();
			p_outLinks = new Vector();
			
			if (p_node.getGeometry() != null) {
				// The geometry is cloned so that edits to it do not affect the source node.
				p_geom = (JGeometry) p_node.getGeometry().clone();
			}
			p_name = p_node.getName();
			// MDPointImpl is built from the source's point even when that point is null.
			p_mdPoint = new MDPointImpl(p_node.getMDPoint());
			p_isTemporary = p_node.isTemporary();
			p_hierarchyLevel = p_node.getHierarchyLevel();
			p_partitionID = p_node.getPartitionID();
			p_geomID = p_node.getGeomID();
			p_measure = p_node.getMeasure();
			p_userData = p_node.getUserData();
		}
	}

	/**
	 * Constructs a node with ID of <i>p_id</i>.
	 * 
	 * @param p_id Node id
	 */
	public NodeImpl(int p_id) {
		this(p_id, (String) null);
	}

	/**
	 * Constructs a node with 2D geometry information.
	 * 
	 * @param p_id Node id
	 * @param x X-ordinate of the node
	 * @param y Y-ordinate of the node
	 */
	public NodeImpl(int p_id, double x, double y) {
		this.p_id = p_id;
		p_mdPoint = NetworkFactory.createMDPoint(x, y);
		p_geom = (JGeometry) p_mdPoint.toGeometry();
	}

	/**
	 * Constructs a node with 3D geometry information.
	 * 
	 * @param p_id Node id
	 * @param x X-ordinate of the node
	 * @param y Y-ordinate of the node
	 * @param z Z-ordinate of the node
	 */
	public NodeImpl(int p_id, double x, double y, double z) {
		this.p_id = p_id;
		p_mdPoint = NetworkFactory.createMDPoint(x, y, z);
		p_geom = (JGeometry) p_mdPoint.toGeometry();
	}

	/**
	 * Constructs a node with ID and Name.
	 * 
	 * @param p_id Node ID
	 * @param p_name Node name
	 */
	public NodeImpl(int p_id, String p_name) {
		this.p_id = p_id;
		this.p_name = p_name;
	}

	/**
	 * Constructs a node with ID and MDPoint.
	 * 
	 * @param p_id Node ID
	 * @param point Location of the node (first two ordinates are used)
	 */
	public NodeImpl(int p_id, MDPoint point) {
		this.p_id = p_id;
		if (point != null) {
			// Only the first two ordinates are copied, so a 3D input point becomes 2D here.
			p_mdPoint = NetworkFactory.createMDPoint(point.getOrd(0), point
					.getOrd(1));
			p_geom = (JGeometry) p_mdPoint.toGeometry();
		}
	}

	/**
	 * Constructs a node.
	 * 
	 * @param id Node ID.
	 * @param name Node name.
	 * @param state Node operational status.
	 * @param cost Node penalty information for moving across this node.
	 * @param inLinks Incoming links to this node.
	 * @param outLinks Outgoing links from this node
	 * @param geometry Geometry object of this node.
	 */
	public NodeImpl(int id, String name, boolean state, double cost,
			Link[] inLinks, Link[] outLinks, JGeometry geometry) {
		this(id, name, state, cost, inLinks, outLinks, geometry, 1, null);
	}

	/**
	 * Constructs a node with hierarchical information.
	 * 
	 * @param p_id Node ID.
	 * @param p_name Node name.
	 * @param p_state Node operational status.
	 * @param p_cost Node penalty information for moving across this node.
	 * @param inLinks Incoming links to this node.
	 * @param outLinks Outgoing links from this node
	 * @param p_geom Geometry object of this node.
	 * @param p_hierarchyLevel Level of this node in the hierarchy.
	 * @param childNodes Children nodes of this node
	 */
	public NodeImpl(int p_id, String p_name, boolean p_state, double p_cost,
			Link[] inLinks, Link[] outLinks, JGeometry p_geom,
			int p_hierarchyLevel, Node[] childNodes) {
		this.p_id = p_id;
		this.p_name = p_name;
		this.p_state = p_state;
		this.p_cost = p_cost;

		if (inLinks != null) {
			for (int i = 0; i < inLinks.length; i++) {
				p_inLinks.add(inLinks[i]);
			}
		}

		if (outLinks != null) {
			for (int i = 0; i < outLinks.length; i++) {
				p_outLinks.add(outLinks[i]);
			}
		}

		this.p_geom = p_geom;

		if (p_geom != null) {
			// A point geometry gives its first two values. Otherwise the first two ordinates are
			// used, so any Z value is dropped.
			if (p_geom.getPoint() != null) {
				p_mdPoint = NetworkFactory.createMDPoint(p_geom.getPoint()[0],
						p_geom.getPoint()[1]);
			} else {
				// Get the first two ordinates
				double[] ordinatesArray = p_geom.getOrdinatesArray();
				if (ordinatesArray != null) {
					p_mdPoint = NetworkFactory.createMDPoint(ordinatesArray[0],
							ordinatesArray[1]);
				}
			}
		}

		this.p_hierarchyLevel = p_hierarchyLevel;

		if (childNodes != null) {
			if (p_childNodes == null) {
				p_childNodes = new Vector();
			}
			for (int i = 0; i < childNodes.length; i++) {
				p_childNodes.add(childNodes[i]);
				// Each child is linked back through setParentNode, which also removes it from any
				// earlier parent. A null element in childNodes throws here, unlike setChildNodes,
				// which skips nulls.
				childNodes[i].setParentNode(this);
			}
		}
	}

	public NodeImpl(int id, String name, int externalNetworkID,
			int externalNodeID) {
		this.p_id = id;
		this.p_name = name;
		this.p_externalNetworkID = externalNetworkID;
		this.p_externalNodeID = externalNodeID;
	}

	public void setHierarchyInfo(Integer parentNodeID, int[] childNodeIDs) {
		p_parentNodeID = parentNodeID;
		if (childNodeIDs != null) {
			// A null array leaves any previously stored child ID vector in place.
			p_childNodeIDVec = new Vector();
			for (int i = 0; i < childNodeIDs.length; i++) {
				p_childNodeIDVec.add(new Integer(childNodeIDs[i]));
			}
		}
	}

	/**
	 * Gets the node id.
	 * 
	 * @return Node ID.
	 */
	public int getID() {
		return p_id;
	}

	/**
	 * Gets the set of incoming links of this node.
	 * 
	 * @return Array of the incoming links of this node or <code>null</code> if
	 *         no such links exist.
	 */
	public Link[] getInLinks() {
		// This returns null, not an empty array, when there are no links; callers must check for
		// null.
		if (p_inLinks.isEmpty()) {
			return null;
		}
		return (Link[]) (p_inLinks.toArray(new Link[0]));
	}

	/**
	 * @return Vector of incoming Links.
	 */
	public Vector getInLinkVector() {
		// This returns the live internal vector, so changes made by the caller alter the node's
		// links directly.
		return p_inLinks;
	}

	/**
	 * Gets the set of outgoing links of this node.
	 * 
	 * @return Array of the outgoing links of this node or <code>null</code> if
	 *         no such links exist.
	 */
	public Link[] getOutLinks() {
		if (p_outLinks.isEmpty()) {
			return null;
		}
		return (Link[]) (p_outLinks.toArray(new Link[0]));
	}

	/**
	 * @return Vector of outgoing Links.
	 */
	public Vector getOutLinkVector() {
		return p_outLinks;
	}

	/**
	 * @return Vector of incoming and outgoing Links, or <code>null</code> if
	 *         there are none.
	 */
	public Vector getIncidentLinkVector() {
		// A HashSet merges the two lists so a link that is both incoming and outgoing, such as a
		// self-loop, is counted once. The resulting order is not the order in which links were
		// added.
		Set set = new HashSet();
		Vector tVector = new Vector();
		if (p_inLinks != null) {
			set.addAll(p_inLinks);
		}
		if (p_outLinks != null) {
			set.addAll(p_outLinks);
		}
		tVector = new Vector(set);
		if (tVector == null || tVector.size() == 0) {
			return null;
		}
		return tVector;

	}

	/**
	 * Gets INCIDENT links of this node, i.e. its incoming and outgoing links
	 * without duplicates.
	 * 
	 * @return Array of incident links of this node, or <code>null</code> if
	 *         there are none.
	 */
	public Link[] getIncidentLinks() {
		Vector tVector = getIncidentLinkVector();
		if (tVector == null || tVector.size() == 0) {
			return null;
		}
		return (Link[]) (tVector.toArray(new Link[0]));
	}

	/**
	 * Gets the cost of this node.
	 * 
	 * @return Cost of moving across the node.
	 */
	public double getCost() {
		return p_cost;
	}

	/**
	 * @param p_cost Sets the cost of the node object. The node's cost can be used
	 *            to model the cost of traversing the node, for example, in
	 *            electronic networks, it might be the propagation time of a
	 *            signal across the node object. Another usage of the node cost
	 *            is to model the maximum speed allowed on a particular node, or
	 *            speed bumps or toll points that is associated with the node
	 *            object. Such information can be used by the path computational
	 *            algorithm to correctly compute the best path.
	 * 
	 */
	public void setCost(double p_cost) {

		// Exact double equality is used, so only an identical value skips the network
		// notification.
		if (p_cost == this.p_cost)
			return;

		this.p_cost = p_cost;
		if (p_network != null) {
			((NetworkImpl) p_network).modifyElement(this);
		}
	}

	/**
	 * Gets the state of this node.
	 * 
	 * @return State of the node, true if active, false otherwise
	 */
	public boolean getState() {
		return p_state;
	}

	/**
	 * Gets the type associated with the node object. The type can be used to
	 * mark whether the node has certain features, for example, whether the node
	 * is a dead end node, or it is associated with a toll facility, or it is
	 * associated with a dynamic traffic light, or it contains a peer node that
	 * belongs to other networks, such as an RDF network object, or a grid
	 * network object.
	 * 
	 * @return The type string.
	 */
	public String getType() {
		return p_type;
	}

	/**
	 * Sets the type information.
	 * 
	 * @param p_type Type information.
	 */
	public void setType(String p_type) {

		// A change from or to null always counts as a change, even null to null, so the network is
		// notified in that case too.
		if (this.p_type != null && p_type != null
				&& this.p_type.compareTo(p_type) == 0)
			return;

		this.p_type = p_type;
		if (p_network != null) {
			((NetworkImpl) p_network).modifyElement(this);
		}
	}

	/**
	 * Gets the hierarchy level for this node object.
	 * 
	 * @return Hierarchy level of this node object.
	 */
	public int getHierarchyLevel() {
		return p_hierarchyLevel;
	}

	/**
	 * Sets the hierarchy level of this node.
	 * 
	 * @param p_hierarchyLevel New hierarchy level.
	 */
	public void setHierarchyLevel(int p_hierarchyLevel) {

		if (p_hierarchyLevel == this.p_hierarchyLevel)
			return;

		// if it is in the network, then we need to update the
		// index

		if (p_network != null) {
			((NetworkImpl) p_network).modifyNodeLevel(this, p_hierarchyLevel);
		}

		this.p_hierarchyLevel = p_hierarchyLevel;

		if (p_network != null) {
			((NetworkImpl) p_network).modifyElement(this);
		}
	}

	/**
	 * Gets the partition ID of this node.
	 * 
	 * @return The partition ID of this node.
	 */
	public int getPartitionID() {
		return p_partitionID;
	}

	/**
	 * Sets the partition ID of the node.
	 * 
	 * @param p_partitionID The partition ID of the node.
	 */
	public void setPartitionID(int p_partitionID) {
		if (p_partitionID == this.p_partitionID)
			return;

		this.p_partitionID = p_partitionID;

		if (p_network != null) {
			((NetworkImpl) p_network).modifyElement(this);
		}
	}

	/**
	 * Gets the parent node in the hierarchy.
	 * 
	 * @return Parent node, if exists, null otherwise.
	 */
	public Node getParentNode() {
		return p_parentNode;
	}

	/**
	 * Sets the parent node in hierarchy.
	 * 
	 * @param p_parentNode Parent node
	 */
	public void setParentNode(Node p_parentNode) {

		// if no change, then don't set
		if (p_parentNode == this.p_parentNode)
			return;

		// remove OLD parent node to have this node as child node
		if (this.p_parentNode != null) {
			((NodeImpl) this.p_parentNode).deleteChildNode(this);
		}

		// set the NEW parent node
		this.p_parentNode = p_parentNode;
		// A null parent leaves p_parentNodeID holding the previous parent's ID.
		if (p_parentNode != null) {
			p_parentNodeID = new Integer(p_parentNode.getID());
		}

		// set this as the CHILD of the new parent node
		if (p_parentNode != null) {
			((NodeImpl) p_parentNode).addChildNode(this);
		}

		if (p_network != null) {
			((NetworkImpl) p_network).modifyElement(this);
		}

	}

	/**
	 * Gets the child nodes of this node in hierarchical network. The child nodes
	 * of a node are those nodes that resides one level lower in the hierarchy.
	 * 
	 * @return Array of child nodes, if no child node exists, <code>null</code>
	 *         is returned.
	 */
	public Node[] getChildNodeArray() {
		if (p_childNodes == null || p_childNodes.size() == 0) {
			return null;
		}
		return (Node[]) p_childNodes.toArray(new Node[0]);
	}

	/**
	 * Gets child nodes of the node.
	 * @return iterator to traverse child nodes.
	 */
	public Iterator getChildNodes() {
		if (p_childNodes == null) {
			// An empty iterator is returned rather than null, so callers can loop without a null
			// check.
			return new Vector(1).iterator();
		}
		return p_childNodes.iterator();

	}

	/**
	 * Gets the geometry id of the associated geometry object.
	 * 
	 * @return The geometry id of the geometric information.
	 */
	public int getGeomID() {
		return p_geomID;
	}

	/**
	 * Gets the measurement (distance) of this object.
	 * 
	 * @return The measurement of this object.
	 */
	public double getMeasure() {
		return p_measure;
	}

	/**
	 * Sets the geometry id of the node.
	 * 
	 * @param p_geomID Geometry ID for this node.
	 */
	public void setGeomID(int p_geomID) {
		if (p_geomID == this.p_geomID)
			return;

		this.p_geomID = p_geomID;

		if (p_network != null) {
			((NetworkImpl) p_network).modifyElement(this);
		}
	}

	/**
	 * Sets the measurement value of this node object.
	 * 
	 * @param p_measure Measurement.
	 */
	public void setMeasure(double p_measure) {

		if (p_measure == this.p_measure)
			return;

		this.p_measure = p_measure;

		if (p_network != null) {
			((NetworkImpl) p_network).modifyElement(this);
		}
	}

	/**
	 * Sets the child nodes.
	 * 
	 * @param childNodes Array of child nodes.
	 */
	public void setChildNodes(Node[] childNodes) {

		if (childNodes == null || childNodes.length == 0) {
			return;
		}

		if (p_childNodes == null) {
			p_childNodes = new Vector(childNodes.length);
		}

		for (int i = 0; i < childNodes.length; i++) {
			// Null entries are skipped. Children already present are not added a second time.
			if (childNodes[i] != null) {
				if (!p_childNodes.contains(childNodes[i]))
					p_childNodes.add(childNodes[i]);
				childNodes[i].setParentNode(this);
			}
		}
	}

	/**
	 * Gets the geometry information of this node.
	 * 
	 * @return JGeometry object of the node.
	 */
	public JGeometry getGeometry() {
		return p_geom;
	}

	/**
	 * Gets the point location of this node.
	 * 
	 * @return MDPoint of this node, or null if there is no geometric
	 * information.
	 */
	public MDPoint getMDPoint() {
		return p_mdPoint;
	}

	/**
	 * Set a new MDPoint. Not supposed to use this directly.
	 * @param newMDPoint
	 */
	public void setMDPoint(MDPoint newMDPoint) {
		p_mdPoint = newMDPoint;
	}

	/**
	 * @param inLinks Sets the incoming links of this node.
	 */
	public void setInLinks(Link[] inLinks) {
		if (inLinks != null) {
			// A non-null array replaces the whole list, with duplicates removed; a null array
			// leaves the current links unchanged.
			p_inLinks = new Vector(inLinks.length);
			for (int i = 0; i < inLinks.length; i++) {
				if (!p_inLinks.contains(inLinks[i]))
					p_inLinks.add(inLinks[i]);
			}
		}
	}

	/**
	 * Sets the outgoing links.
	 * 
	 * @param outLinks Array of outgoing links from this node.
	 */
	public void setOutLinks(Link[] outLinks) {
		if (outLinks != null) {
			// A non-null array replaces the whole list, with duplicates removed; a null array
			// leaves the current links unchanged.
			p_outLinks = new Vector(outLinks.length);
			for (int i = 0; i < outLinks.length; i++) {
				if (!p_outLinks.contains(outLinks[i]))
					p_outLinks.add(outLinks[i]);
			}
		}
	}

	/**
	 * Adds an incoming link into the list of incoming link of this node.
	 * 
	 * @param inLink Incoming link to the node.
	 */
	public void addInLink(Link inLink) {
		if (inLink == null)
			return;
		// The contains check keeps each link at most once per direction, so later removal and
		// degree counts see a single entry.
		if (!p_inLinks.contains(inLink))
			p_inLinks.add(inLink);
	}

	/**
	 * Adds an outgoing link into the list of outgoing link of this node.
	 * 
	 * @param outLink Outgoing link to the node.
	 */
	public void addOutLink(Link outLink) {
		if (outLink == null)
			return;
		if (!p_outLinks.contains(outLink))
			p_outLinks.add(outLink);
	}

	/**
	 * Adds a child node
	 * @param childNode
	 */
	public void addChildNode(Node childNode) {

		if (childNode == null)
			return;

		if (p_childNodes == null) {
			p_childNodes = new Vector();
		}

		if (!p_childNodes.contains(childNode))
			p_childNodes.add(childNode);
	}

	/**
	 * Deletes an incoming link of this node.
	 * 
	 * @param inLink Incoming link to be deleted.
	 */
	public void deleteInLink(Link inLink) {

		if (inLink == null)
			return;

		if (p_inLinks != null) {
			p_inLinks.remove(inLink);
		}
	}

	/**
	 * Deletes an outgoing link of this node.
	 * 
	 * @param outLink Outgoing link to be removed.
	 */
	public void deleteOutLink(Link outLink) {
		if (outLink == null)
			return;
		if (p_outLinks != null) {
			p_outLinks.remove(outLink);
		}
	}

	/**
	 * Deletes child node
	 * @param childNode
	 */
	public void deleteChildNode(Node childNode) {
		if (childNode == null)
			return;
		if (p_childNodes != null) {
			p_childNodes.remove(childNode);
		}
	}

	/**
	 * Gets the <code>Network</code> object associated with the node object.
	 * 
	 * @return Network object associated with the node.
	 */
	public Network getNetwork() {
		return p_network;
	}

	/**
	 * Sets the network.
	 * 
	 * @param p_network Network object associated with the node.
	 */
	public void setNetwork(Network p_network) {
		this.p_network = p_network;
	}

	/**
	 * Gets the component id of the node.
	 * 
	 * @return Component id to which the node belongs.
	 */
	public int getComponentNo() {
		return p_componentNo;
	}

	/**
	 * Sets the component id of this node.
	 * 
	 * @param p_componentNo Component id of this node.
	 */
	public void setComponentNo(int p_componentNo) {
		this.p_componentNo = p_componentNo;
	}

	/**
	 * Gets the name of this node.
	 * 
	 * @return Name of the node.
	 */
	public String getName() {
		return p_name;
	}

	/**
	 * Sets the name for this node.
	 * 
	 * @param p_name Sets the name for this node.
	 */
	public void setName(String p_name) {

		// Equal non-null names return early; any null on either side falls through and
		// re-registers the node under its string ID.
		if (this.p_name != null && p_name != null
				&& this.p_name.compareTo(p_name) == 0)
			return;

		String oldStringID = null;

		// The old string ID is taken before the name changes, because the network's lookup is
		// keyed on it and updateStringID needs the old key to re-register the node.
		if (p_network != null) {
			oldStringID = ((NetworkImpl) p_network).getStringID(this);
		}

		this.p_name = p_name;

		if (oldStringID != null && p_network != null) {
			((NetworkImpl) p_network).updateStringID(this, oldStringID);
		}

		if (p_network != null) {
			((NetworkImpl) p_network).modifyElement(this);
		}
	}

	/**
	 * Compare nodes considering the both cost and unique ID.
	 * 
	 * @param o2 Node to be compared.
	 */
	public int compareTo(Object o2) {

		// Ordering is by cost first, with the ID breaking ties. Two nodes compare equal only when
		// both cost and ID match, so sorted sets do not merge distinct nodes that share a cost.
		if (this.getCost() > ((Node) o2).getCost()) {
			return 1;
		} else if (this.getCost() < ((Node) o2).getCost()) {
			return -1;
		}

		if (this.getID() > ((Node) o2).getID()) {
			return 1;
		} else if (this.getID() < ((Node) o2).getID()) {
			return -1;
		}

		return 0;
	}

	/**
	 * Get a string representation of this node object.
	 * 
	 * @return String of this node object.
	 */
	public String toString() {
		StringBuffer p_buf = new StringBuffer();
		p_buf.append("NodeID: " + p_id + "[H:" + p_hierarchyLevel + "] "
				+ ", Name: " + p_name + ", Type: " + p_type + ", Cost: "
				+ p_cost);

		if (p_inLinks != null && !p_inLinks.isEmpty()) {
			p_buf.append(" InLinks: ");
			for (int i = 0; i < p_inLinks.size(); i++) {
				p_buf.append(((Link) p_inLinks.elementAt(i)).getID() + " ");
			}
		}

		if (p_outLinks != null && !p_outLinks.isEmpty()) {
			p_buf.append(" OutLinks: ");
			for (int i = 0; i < p_outLinks.size(); i++) {
				p_buf.append(((Link) p_outLinks.elementAt(i)).getID() + " ");
			}
		}

		if (p_mdPoint != null) {
			p_buf.append(" Point: (" + p_mdPoint.getOrd(0) + ","
					+ p_mdPoint.getOrd(1) + " )");
		}

		p_buf.append("\n");
		return p_buf.toString();
	}

	/**
	 * Has a component ID been assigned to this node?
	 * 
	 * @return If a component ID has been assigned to this node
	 */
	public boolean isMarked() {
		// Component number 0 means unassigned, so an actual component must have a non-zero number.
		if (p_componentNo != 0)
			return true;
		return false;
	}

	/**
	 * Writes the node object attributes to the stream.
	 * 
	 * @param out Object stream.
	 */
	private void writeObject(ObjectOutputStream out)
			throws IOException {
		// Network will be handled separately
		out.writeInt(p_id);

		out.writeBoolean(p_state);
		out.writeDouble(p_cost);

		// p_inLinks, written as link IDs
		if (p_inLinks.isEmpty()) {
			out.writeInt(0);
		} else {
			out.writeInt(p_inLinks.size());
			for (int i = 0; i < p_inLinks.size(); i++) {
				// Only link IDs are written, not the Link objects, so a deserialized node has no
				// live links until addLinkInfo resolves them against a network.
				out.writeInt(((Link) p_inLinks.elementAt(i)).getID());
			}
		}

		// p_outLinks, written as link IDs
		if (p_outLinks.isEmpty()) {
			out.writeInt(0);
		} else {
			out.writeInt(p_outLinks.size());
			for (int i = 0; i < p_outLinks.size(); i++) {
				out.writeInt(((Link) p_outLinks.elementAt(i)).getID());
			}
		}

		// p_mdPoint
		out.writeObject(p_mdPoint);

		// hier
		out.writeInt(p_hierarchyLevel);

		// partition
		out.writeInt(p_partitionID);

		out.writeObject(p_name);
		out.writeObject(p_type);
		out.writeObject(p_geom);
		out.writeBoolean(p_isVisible);
	}

	/**
	 * Reads a node object from the stream. The link IDs are kept until
	 * addLinkInfo() resolves them against the network.
	 * 
	 * @param in Object stream.
	 */

	private void readObject(ObjectInputStream in)
			throws ClassNotFoundException, IOException {

		// Network will be handled separately
		p_id = in.readInt();

		p_state = in.readBoolean();
		p_cost = in.readDouble();
		// The stream holds a count followed by that many link IDs, first for incoming and then for
		// outgoing links; the order must match writeObject exactly. For example, two incoming
		// links 7 and 9 are read as 2, 7, 9.
		int p_linkNo = in.readInt();
		p_inLinkVec = new Vector();
		if (p_linkNo != 0) {
			for (int i = 1; i <= p_linkNo; i++)
				p_inLinkVec.addElement(new Integer(in.readInt()));
		}
		p_linkNo = in.readInt();
		p_outLinkVec = new Vector();
		if (p_linkNo != 0) {
			for (int i = 1; i <= p_linkNo; i++)
				p_outLinkVec.addElement(new Integer(in.readInt()));
		}

		// Live link lists start empty after deserialization; the IDs kept in p_inLinkVec and
		// p_outLinkVec become Link objects only when addLinkInfo runs with a network attached.
		p_inLinks = new Vector();
		p_outLinks = new Vector();

		// p_mdPoint
		p_mdPoint = (MDPoint) in.readObject();

		// hier
		p_hierarchyLevel = in.readInt();

		// partition
		p_partitionID = in.readInt();

		p_name = (String) in.readObject();
		p_type = (String) in.readObject();
		p_geom = (JGeometry) in.readObject();
		p_isVisible = in.readBoolean();
	}

	/**
	 * If the current node was deserialized, then this method can be used to
	 * resolve the stored link IDs into the link objects of the network.
	 * 
	 * @exception NetworkDataException
	 */
	public void addLinkInfo() throws NetworkDataException {
		// No need to do anything if it is not attached to a network yet.
		if (p_network == null) {
			return;
		}

		Link tLink = null;
		int i = 0;
		int tInt = 0;

		// An empty ID vector leaves the current link list untouched rather than clearing it, so
		// links added after deserialization survive when nothing was stored.
		if (p_inLinkVec.size() != 0) {
			if (p_inLinks == null) {
				p_inLinks = new Vector();
			} else {
				// Remove existing links.
				p_inLinks.clear();
			}

			for (i = 0; i < p_inLinkVec.size(); i++) {
				tInt = ((Integer) (p_inLinkVec.elementAt(i))).intValue();
				tLink = p_network.getLink(tInt);
				// IDs the network cannot resolve are dropped without error, so the resolved list
				// may be shorter than the stored count.
				if (tLink != null) {
					p_inLinks.add(tLink);
				}
			}
		}

		if (p_outLinkVec.size() != 0) {
			if (p_outLinks == null) {
				p_outLinks = new Vector();
			} else {
				// Remove existing links.
				p_outLinks.clear();
			}

			for (i = 0; i < p_outLinkVec.size(); i++) {
				tInt = ((Integer) (p_outLinkVec.elementAt(i))).intValue();
				tLink = p_network.getLink(tInt);
				if (tLink != null) {
					p_outLinks.add(tLink);
				}
			}
		}
		// The pending IDs are cleared so a second call does not clear and rebuild the lists again.
		p_inLinkVec.clear();
		p_outLinkVec.clear();
	}

	// ++++++++++++++++++++++++++++++++++
	// Temporary node related functions
	// ++++++++++++++++++++++++++++++++++
	/**
	 * Is this a temporary node, temporary nodes are not stored in database,
	 * they are usualy created for finding paths
	 * 
	 * @return true if this node is a temporary node, false otherwise.
	 */
	public boolean isTemporary() {
		return p_isTemporary;
	}

	/**
	 * Makes the node object temporary.
	 */
	public void makeTemporary() {
		p_isTemporary = true;
	}

	/**
	 * Method to return the number of dimensions of this point object.
	 * 
	 * @return integer, number of dimensions
	 */
	public int getNoOfDims() {
		if (p_geom == null) {
			return 0;
		}
		return p_geom.getDimensions();
	}

	/**
	 * Method to return the ordinate array.
	 * 
	 * @return double[], specifying ordinates.
	 */
	public double[] getOrd() {
		// This throws NullPointerException for nodes built without coordinates, such as the
		// ID-only constructors.
		return p_mdPoint.getOrd();
	}

	/**
	 * Set ordinate
	 * @param index
	 * @param coord
	 */
	public void setOrd(int index, double coord) {
		p_mdPoint.setOrd(index, coord);
	}

	/**
	 * Method to return the ordinate for the specified dimension, where the
	 * first dimension is indexed as 0.
	 * 
	 * @param d index, specifying a dimension
	 * @return double, the ordinate in that dimension
	 */
	public double getOrd(int d) {
		return p_mdPoint.getOrd(d);
	}

	/**
	 * Method to return the distance of this point object from another object.
	 * 
	 * @param another, specifying other ND point.
	 * @return double, the computed distance.
	 */
	public double distance(MDPoint another) {
		double dist = 0;
		// The this == null check is always false; only a null argument returns 0. A null p_mdPoint
		// still throws below.
		if (this == null || another == null) {
			return dist;
		}
		return p_mdPoint.distance(another);
	}

	/** returns distance in meters from location on the surface of ellipsoid.
	 * 
	 * @param mdPoint
	 * @return double
	 */
	public double geodeticDistanceInMeters(MDPoint mdPoint) {
		double dist = 0;
		if (this == null || mdPoint == null) {
			return dist;
		}
		return getMDPoint().geodeticDistanceInMeters(mdPoint);
	}

	/**
	 * Serialize the MDPoint to a double Array. returns ordinate array.
	 */
	public double[] toArray() {
		return getOrd();
	}

	/**
	 * Method to return the status of containment of this ND Point in a defined
	 * MBR.
	 * 
	 * @param pLower, lower end of MBR.
	 * @param pUpper, upper end of MBR.
	 * @return boolean
	 */
	public boolean inside(MDPoint pLower, MDPoint pUpper) {
		// The loop runs over the geometry's dimensions, not the point's. With no geometry it runs
		// zero times and returns true for any box.
		for (int di = 0; di < getNoOfDims(); di++) {
			if (getOrd(di) < pLower.getOrd(di) || getOrd(di) > pUpper.getOrd(di)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Method to return the status of containment of this ND Point in a defined
	 * Circle.
	 * 
	 * @param pCenter, center of Circle.
	 * @param radius
	 * @return boolean
	 */
	public boolean inside(MDPoint pCenter, double radius) {
		return (this.distance(pCenter) <= radius);
	}

	/**
	 * Set SRID
	 */
	public void setSrid(int srid) {
		// This requires a point; p_mdPoint must be non-null even when only the geometry is set.
		p_mdPoint.setSrid(srid);
		if (p_geom != null) {
			p_geom.setSRID(srid);
		}
	}

	/**
	 * Set the Node Geometry. The point location is only updated if the
	 * JGeometry has a point.
	 * 
	 * @param geom
	 */
	public void setGeometry(JGeometry geom) {
		// The old location is copied before the geometry changes, so modifyMBR can compare the
		// previous point with the updated one. p_mdPoint is updated in place when present, which
		// would otherwise lose the old values.
		MDPoint tMDPoint = new MDPointImpl(p_mdPoint);
		this.p_geom = geom;

		// The point location follows the geometry only when the geometry has a point; for other
		// geometries p_mdPoint keeps its previous ordinates and only the SRID is updated below.
		if (geom != null && geom.getPoint() != null) {
			if (p_mdPoint != null) {
				p_mdPoint.setOrd(0, geom.getPoint()[0]);
				p_mdPoint.setOrd(1, geom.getPoint()[1]);
			} else {
				p_mdPoint = NetworkFactory.createMDPoint(geom.getPoint()[0], geom
						.getPoint()[1]);
			}

			if (p_network != null) {
				((NetworkImpl) p_network).modifyElement(this);
			}
			if (p_network != null) {
				((NetworkImpl) p_network).modifyMBR(tMDPoint, p_mdPoint);
			}
		} else if (p_network != null) {
			((NetworkImpl) p_network).modifyElement(this);
		}

		if (p_mdPoint != null && geom != null) {
			p_mdPoint.setSrid(geom.getSRID());
		}
	}

	/**
	 * Get SRID
	 */
	public int getSrid() {
		return p_mdPoint.getSrid();
	}

	/** Is this node "adjacent" of another node, meant to be existence of
	 * an outgoing link to it.
	 * 
	 * @param node2
	 * @return node2's existence of a link
	 */
	public boolean linkExists(Node node2) {
		boolean isTrue = false;
		Link[] links = getOutLinks();

		if (links == null)
			return isTrue;

		for (int i = 0; i < links.length; i++) {
			// For a one-way link, only the end node is compared. For other links, either
			// orientation joined to this node counts.
			if (links[i].isUnidirected()) {
				if (links[i].getEndNode() == node2) {
					isTrue = true;
					break;
				}
			} else if ((links[i].getStartNode() == node2 && links[i]
					.getEndNode() == this)
					|| (links[i].getEndNode() == node2 && links[i]
							.getStartNode() == this)) {
				isTrue = true;
				break;
			}
		}

		return isTrue;
	}

	public JGeometry toGeometry() {
		if (p_geom == null)
			return p_mdPoint.toGeometry();
		return p_geom;
	}
	
	public String toSDOGeometry(int n)
	{
		return p_mdPoint.toSDOGeometry(n);
	}

	public Integer getParentNodeID() {
		return p_parentNodeID;
	}

	public Vector getChildNodeIDVec() {
		return p_childNodeIDVec;
	}

	/**
	 * check if this node is part of logical network
	 * 
	 * @return true if the node's network is logical, false otherwise
	 */
	public boolean isLogical() {
		if (p_network == null)
			return false;
		return p_network.isLogical();
	}

	/**
	 * checks if this node is active.
	 * 
	 * @return the state of this node
	 */
	public boolean isActive() {
		return this.getState();
	}

	/**
	 * Gets the user defined data object at this node.
	 * 
	 * @return User defined object.
	 */
	public Object getUserData() {
		return p_userData;
	}

	/**
	 * Sets the user defined data object at this node.
	 * 
	 * @param data User defined object.
	 */
	public void setUserData(Object data) {
		p_userData = data;
	}

	/**
	 * Sets the operational state of the node. A disabled node can not be
	 * traversed by a data object in the connected network.
	 * 
	 * @param p_state State of the node (true if enabled, false otherwise).
	 */
	public void setState(boolean p_state) {
		if (p_state == this.p_state)
			return;

		this.p_state = p_state;

		if (p_network != null) {
			((NetworkImpl) p_network).modifyElement(this);
		}
	}

	/**
	 * Sets the path cost from the source node. Does nothing.
	 * 
	 * @param cost Sets the source registered cost.
	 */
	void setPathCost(double cost) {
		// do nothing
	}

	/**
	 * Finds the links connecting this node with the given node. In directed
	 * networks only the next links of this node are considered, otherwise all
	 * incident links.
	 * @param p_node Node to find links.
	 * @return Array of links between nodes
	 */
	public Link[] findLinks(Node p_node) {
		Vector tLinks = new Vector();

		// getNetwork() is dereferenced with no check, so calling this on a node without a network
		// throws NullPointerException.
		boolean directedGraph = this.getNetwork().isDirected();
		Link[] it = null;
		
		Link tLink = null;
		Node node1;
		if (directedGraph) {
			it = this.getNextLinks();
		} else {
			it = this.getIncidentLinks();
		}
		
		if (it == null){
			return null;
		}
		
		for ( int index = 0; index < it.length; index++) {
			tLink = (Link) it[index];
			// The far end is whichever endpoint is not this node; for a self-loop both ends are
			// this node, so the loop matches only when p_node is this node.
			node1 = (tLink.getStartNode() == this) ? tLink.getEndNode() : tLink
					.getStartNode();
			if (p_node == node1) {
				tLinks.add(tLink);
			}
		}

		if (tLinks.size() > 0) {
			return (Link[]) tLinks.toArray(new Link[0]);
		} else {
			return null;
		}
	}

	/**
	 * Get the set of Adjacent nodes
	 * @return set for adjacent nodes.
	 */
	private Set getAdjNodeSet() {
		Link[] links = this.getIncidentLinks();
		Link tLink = null;
		Set node_set = new HashSet();

		if (links != null) {
			for (int i = 0; i < links.length; i++) {
				tLink = links[i];
				// For a self-loop the node adds itself as its own neighbor. The set removes
				// neighbors reached through parallel links.
				node_set.add((this == tLink.getStartNode()) ? tLink.getEndNode()
						: tLink.getStartNode());

			}
		}
		return node_set;
	}

	/**
	 * Get the adjacent nodes.
	 * @return array of adjacent nodes.
	 */
	public Node[] getAdjacentNodeArray() {
		Set nodeSet = getAdjNodeSet();
		Node[] p_nodeArray = null;

		if (nodeSet == null || nodeSet.size() == 0) {
			return null;
		}

		p_nodeArray = (Node[]) nodeSet.toArray(new Node[0]);

		return p_nodeArray;
	}

	/**
	 * Get iterator to navigate adjacent nodes.
	 * @return iterator to navigate adjacent nodes.
	 */
	public Iterator getAdjacentNodes() {
		Set nodeSet = getAdjNodeSet();
		return nodeSet.iterator();

	}

	/**
	 * Copy this node object.
	 * @return copy of this node object.
	 */
	public Object clone() {
		try {
			// The result of super.clone() is discarded; the copy comes from the copy constructor,
			// so links, children and parent are not copied.
			super.clone();
		} catch (Exception ex) {
			// do nothing just proceed
		}
		// Setter and tag-setter methods with a network attached report the change through
		// NetworkImpl.modifyElement, which casts the network to NetworkImpl, so any other Network
		// implementation fails here with a ClassCastException.
		return new NodeImpl(this);
	}

	/**
	 * Set size of the node.
	 * @param pSize
	 */
	public void setSize(double pSize) {
		this.p_size = pSize;
	}

	/**
	 * Get size of the node.
	 * @return size
	 */
	public double getSize() {
		return p_size;
	}

	/**
	 * Get the set of sibling nodes.
	 * @return Vector.
	 */
	private Vector getSiblingVector() {
		Vector tVector = new Vector();
		if (p_parentNode == null) {
			return tVector;
		}
		Node tNode = null;
		Node[] nodeArray = p_parentNode.getChildNodeArray();

		if (nodeArray != null) {
			for (int index = 0; index < nodeArray.length; index++) {
				tNode = (Node) nodeArray[index];
				// The node is skipped by identity so it is not listed among its own siblings.
				if (tNode == this)
					continue;
				tVector.add(tNode);
			}
		}
		return tVector;

	}

	/**
	 * Get the iterator to the sibling nodes.
	 * @return Iterator to sibling nodes.
	 */

	public Iterator getSiblings() {
		Vector tVector = getSiblingVector();
		return tVector.iterator();
	}

	/**
	 * Get array of sibling nodes.
	 * @return node[]
	 */
	public Node[] getSiblingNodeArray() {
		Vector siblings = getSiblingVector();

		if (siblings == null || siblings.size() == 0) {
			return null;
		}
		return (Node[]) siblings.toArray(new Node[0]);

	}

	public boolean isVisible() {
		return p_isVisible;
	}

	public void setVisibility(boolean pVisibility) {
		p_isVisible = pVisibility;
	}

	public boolean isExternalNode() {
		// Only the external network ID decides this; a node with an external node ID but network
		// ID 0 is not external.
		if (p_externalNetworkID == 0) {
			return false;
		} else {
			return true;
		}
	}

	public void setExternalNodeID(int mp_externalNodeID) {
		if (mp_externalNodeID == this.p_externalNodeID)
			return;

		this.p_externalNodeID = mp_externalNodeID;
	}

	public int getExternalNodeID() {
		return p_externalNodeID;
	}

	public void setExternalNetworkID(int p_externalNetworkID) {
		if (p_externalNetworkID == this.p_externalNetworkID)
			return;

		this.p_externalNetworkID = p_externalNetworkID;

	}

	public int getExternalNetworkID() {
		return p_externalNetworkID;
	}

	public String getExternalNetworkName() {
		return p_externalNetworkName;
	}

	public void setID(int id) {
		if (id == this.p_id)
			return;

		this.p_id = id;

	}

	/**
	 * Get the next links (outgoing links in directed networks)
	 * @return Link []
	 */
	public Link[] getNextLinks() {
		Vector nextLinks = getNextLinkVector();
		if (nextLinks != null && nextLinks.size() != 0) {
			return (Link[]) nextLinks.toArray(new Link[0]);
		}
		return null;

	}

	public Link[] getNextLinkArray() {
		return getNextLinks();

	}

	/**
	 * Get next link vector.
	 * @return Vector
	 */
	public Vector getNextLinkVector() {
		Vector tVector = new Vector();
		Link tLink = null;
		Vector tVec = getIncidentLinkVector();
		if (tVec == null || tVec.size() == 0) {
			return null;
		}

		for (int i = 0; i < tVec.size(); i++) {
			tLink = (Link) tVec.elementAt(i);
			// A one-way link is a next link only when this node is its start; links in both
			// directions always count. A link from A to B is therefore next for A but not for B.
			if (tLink.isUnidirected() && tLink.getStartNode() != this) {
				continue;
			}
			tVector.add(tLink);
		}
		return tVector;

	}

	/**
	 * get prev links (incoming links in directed networks)
	 * @return link[]
	 */

	public Link[] getPrevLinks() {
		Vector prevLinks = getPrevLinkVector();
		if (prevLinks != null && prevLinks.size() != 0) {
			return (Link[]) prevLinks.toArray(new Link[0]);
		}
		return null;
	}

	public Link[] getPrevLinkArray() {
		return getPrevLinks();

	}

	/**
	 * Get previous link vector
	 * @return Vector
	 */
	public Vector getPrevLinkVector() {
		Vector tVector = new Vector();
		Link tLink = null;

		Vector tVec = getIncidentLinkVector();
		if (tVec == null || tVec.size() == 0) {
			return null;
		}

		for (int i = 0; i < tVec.size(); i++) {
			tLink = (Link) tVec.elementAt(i);
			// The mirror of getNextLinkVector: a one-way link counts only when this node is its
			// end.
			if (tLink.isUnidirected() && tLink.getEndNode() != this) {
				continue;
			}
			tVector.add(tLink);
		}
		return tVector;

	}

	/**
	 * get duration time
	 * 
	 * @return duration time.
	 */
	public double getDuration() {
		return this.p_duration;
	}

	/**
	 * set duration time
	 * 
	 * @param p_duration.
	 */
	public void setDuration(double p_duration) {
		// Unlike most setters, no same-value check is made, so the network is notified on every
		// call.
		this.p_duration = p_duration;
		// Demarcate this Node as modified
		if (p_network != null) {
			((NetworkImpl) p_network).modifyElement(this);
		}
	}

	/**
	 * Set the user defined data type with this node object.
	 * 
	 * @param p_key key of the data
	 * @param p_object data associated with this node
	 */
	public void setUserData(String p_key, Object p_object) {
		if (p_data == null) {
			p_data = new HashMap();
		}
		// This is keyed storage separate from the single object kept by setUserData(Object), and
		// only this variant notifies the network.
		p_data.put(p_key, p_object);
		if (p_network != null) {
			((NetworkImpl) p_network).modifyElement(this);
		}
	}

	/**
	 * Get the user data associated with this node object
	 * 
	 * @return user data associated with this node object.
	 */
	public Object getUserData(String p_key) {
		if (p_data == null) {
			return null;
		}
		return p_data.get(p_key);
	}

	public int getNoOfChildNodes() {
		// if the network is not hierarchical, return 0
		if (p_network == null || !p_network.isHierarchical()) {
			return 0;
		}
		if (p_childNodes == null) {
			return 0;
		} else {
			return p_childNodes.size();
		}
	}
	
	public int getNoOfSibilingNodes(){
		if (p_network == null || !p_network.isHierarchical()) {
			return 0;
		}
		Node [] nodeArray = getSiblingNodeArray();
		if( nodeArray == null ){
			return 0;
		}else{
			return nodeArray.length;
		}
	}

	/**
	 * Get the in-degree of the node, counting active incoming links with
	 * active end nodes.
	 * 
	 * @return in-degree
	 */
	public int getInDegree() {
		int p_degree = 0;
		if (p_inLinks != null) {
			Link tLink = null;
			for (int index = 0; index < p_inLinks.size(); index++) {
				tLink = (Link) p_inLinks.elementAt(index);
				// A link counts only when it and both of its endpoints are active, so deactivating
				// a neighbor lowers this node's degree.
				if (tLink.isActive() && tLink.getStartNode().isActive()
						&& tLink.getEndNode().isActive()) {
					p_degree++;
				}
			}
		}		
		return p_degree;
	}

	/**
	 * Get the out-degree of the node, counting active outgoing links with
	 * active end nodes.
	 * 
	 * @return out-degree
	 */
	public int getOutDegree() {
		int p_degree = 0;
		if (p_outLinks != null) {
			Link tLink = null;
			for (int index = 0; index < p_outLinks.size(); index++) {
				tLink = (Link) p_outLinks.elementAt(index);
				if (tLink.isActive() && tLink.getStartNode().isActive()
						&& tLink.getEndNode().isActive()) {
					p_degree++;
				}
			}
		}		
		return p_degree;
	}

	/**
	 * Get the degree of the node
	 * 
	 * @return degree
	 */
	public int getDegree() {
	// this function will return the number of active incident links
	// of this node, regardless of the network type
	// directed, undirected, or bi-directed networks
		int p_degree = 0;
		// The degree is taken over the merged incoming and outgoing set, so a link present in both
		// lists counts once rather than twice.
		Vector tVector = getIncidentLinkVector();

		if (tVector != null) {
			Link tLink = null;
			for (int index = 0; index < tVector.size(); index++) {
				tLink = (Link) tVector.elementAt(index);
				if (tLink.isActive() && tLink.getStartNode().isActive()
						&& tLink.getEndNode().isActive()) {
					p_degree++;
				}
			}
		}
		
		return p_degree;

	}
	
	/**
	 * set the reference link.
	 * 
	 * @param pReferenceLink
	 */
	public void setReferenceLink(Link pReferenceLink) {
		this.p_referenceLink = pReferenceLink;
	}

	/**
	 * get the reference link.
	 * 
	 * @return the reference link
	 */
	public Link getReferenceLink() {
		return this.p_referenceLink;
	}
	
	/**
	 * set percentage.
	 * 
	 * @param pPercentage
	 */
	public void setPercentage(double pPercentage) {
		this.p_percentage = pPercentage;
	}
	
	/**
	 * get percentage.
	 * @return double
	 */
	public double getPercentage() {
		return this.p_percentage;
	}	
}
