package oracle.spatial.network;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import oracle.spatial.geometry.JGeometry;

/**
 * Default implementation of the Link interface.
 * @see Link
 **/
class LinkImpl implements Link{
    // Private instance variables
    private int p_id;                // Identifier for this link
    /**
     * Start and end node references may be null, so readers below test them; the copied IDs in
     * p_startNodeID and p_endNodeID survive serialization and let addNodeInfo restore the
     * references.
     */
    private Node p_startNode, p_endNode;      // Start and End Node for this link
    private boolean p_state = true;           // Link state
    private double p_cost = 0.0;              // Cost of traversal
    private int p_level;              // level of this link
    private String p_type;            // The type of the link
    private JGeometry p_geom;         // The Geometry of the link
    private Network p_network;           // The Network to which this link belongs
    private String p_name;            // The Name associated with the link.
    private int p_startNodeID;        // ID of the start node of this link
    private int p_endNodeID;          // ID of the end node of this link
    private boolean p_isTemporary;
    private Vector p_childLinks = null; // Used only for hierarchy
    private Link p_parentLink = null;   // Used only for hierarchy
    private int p_geomID = 0;
    private double p_startMeasure = 0;
    private double p_endMeasure = 0;
    private Integer p_parentLinkID = null; // Used only for hierarchy
    private Vector p_childLinkIDVec = null;
    /**
     * Single user object; named fields set through setUserData(String, Object) are kept apart in
     * p_data.
     */
    private Object p_userData = null;
    private boolean p_isVisible = true; // Used only for hierarchy
    private boolean p_isBidirected = false;    // indicates if the link is bidirected
    private double p_flow = 0.0;              // Flow on this link
    private int p_hierarchyLevel = 1;
    private double p_duration=0.0;
    private int p_partitionID=0;
    private HashMap p_data = null;
    private Link p_referenceLink = null;
    /**
     * NaN marks a percentage that has not been set; NaN never compares equal, so test with
     * Double.isNaN.
     */
    private double p_startPercentage = Double.NaN;
    private double p_endPercentage = Double.NaN;

    /**
     * Creates a copy of a Link object.
     * @param d_link The object to be copied.
     * @param d_startNode The start node to which the new link will belong
     * @param d_endNode The end node to which the new link will belong
     **/
    public LinkImpl(Link d_link, Node d_startNode, Node d_endNode) {
        // Copies fields by value, but the network, parent and child links, flow, duration and
        // named data are not carried over, so the copy starts detached from any network.
        p_id = d_link.getID();
        p_startNode = d_startNode;
        p_endNode = d_endNode;
        p_state = d_link.getState();
        p_cost = d_link.getCost();
        p_level = d_link.getLinkLevel();
        p_type = d_link.getType();
        // The geometry is cloned so changes to the copy's shape do not reach the source link; user
        // data, in contrast, is shared.
        if (d_link.getGeometry() != null)
            p_geom = (JGeometry)d_link.getGeometry().clone();
        p_name = d_link.getName();
        // The node IDs come from the given nodes, not from the source link, so a null node here
        // throws NullPointerException.
        p_startNodeID = p_startNode.getID();
        p_endNodeID = p_endNode.getID();
        p_geomID = d_link.getGeomID();
        p_startMeasure = d_link.getStartMeasure();
        p_endMeasure = d_link.getEndMeasure();
        p_userData = d_link.getUserData();
    }

    public LinkImpl(int d_id, String d_name, Node d_startNode, Node d_endNode, double d_cost){
        this(d_id, d_name, d_startNode, d_endNode, true, d_cost, 1, null, null);
    }

    public LinkImpl(int d_id, Node d_startNode, Node d_endNode, double d_cost){
        this(d_id, (String)null, d_startNode, d_endNode, true, d_cost, 1, null, null);
    }

    /**
     * Creates a new Link with the given identifier.
     * @param d_name The name
     * @param d_startNode The start node to which the new link will belong
     * @param d_endNode The end node to which the new link will belong
     * @param d_cost The cost associated with the new link.
     * @param d_geom The geometry associated with the link.
     **/
    public LinkImpl(int d_id, String d_name, Node d_startNode, Node d_endNode, boolean d_state,
                    double d_cost, int d_level, JGeometry d_geom){
        this(d_id, d_name, d_startNode, d_endNode, d_state,
             d_cost, d_level, d_geom, null);
    }

    /**
     * Creates a new Link with the given identifier.
     * @param d_id Link identifier
     * @param d_startNode The start node to which the new link will belong
     * @param d_endNode The end node to which the new link will belong
     * @param d_state defines the availability of a link
     * @param d_cost The cost associated with the new link.
     * @param d_level The level of the link.
     * @param d_geom The geometry of the link.
     * @param links An array of Link objects that are encapsulated by this link.
     **/
    public LinkImpl(int d_id, String d_name, Node d_startNode, Node d_endNode, boolean d_state,
                    double d_cost, int d_level, JGeometry d_geom, Link[] links){
        // Both nodes are dereferenced to read their IDs, so neither may be null.
        p_id = d_id;
        p_startNode = d_startNode;
        p_endNode = d_endNode;
        p_startNodeID = d_startNode.getID();
        p_endNodeID = d_endNode.getID();
        p_state = d_state;
        p_cost = d_cost;
        p_level = d_level;
        p_geom = d_geom;
        p_name = d_name;
        // Each child gets this link as its parent; setParentLink calls back into addChildLink,
        // which skips the duplicate already added in this loop.
        if (links != null){
            if (p_childLinks == null)
                p_childLinks = new Vector(links.length);
            for(int i=0;i<links.length;i++){
                p_childLinks.add(links[i]);
                links[i].setParentLink(this);
            }
        }
    }

    /**
     * Creates a copy of a Link object. This object shares the start node and
     * end node.
     * @param link The object to be copied.
     **/
    public LinkImpl(Link link) {
        this(link, link.getStartNode(), link.getEndNode());
    }

    /**
     * Creates a copy of a Link object, using the start and end nodes
     * of the given network.
     * @param link The object to be copied.
     * @param network The network from which the start and end nodes are taken.
     **/
    public LinkImpl(Link link, Network network) throws NetworkDataException {
        // Nodes are looked up by ID in the target network so the copy points at that network's
        // node objects; an ID the network lacks gives a null node and a NullPointerException
        // below.
        Node startNode = network.getNode(link.getStartNode().getID());
        Node endNode = network.getNode(link.getEndNode().getID());
        p_id = link.getID();
        p_startNode = startNode;
        p_endNode = endNode;
        p_state = link.getState();
        p_cost = link.getCost();
        p_level = link.getLinkLevel();
        p_type = link.getType();
        if (link.getGeometry() != null)
            p_geom = (JGeometry)link.getGeometry().clone();
        p_name = link.getName();
        p_startNodeID = p_startNode.getID();
        p_endNodeID = p_endNode.getID();
        p_geomID = link.getGeomID();
        p_startMeasure = link.getStartMeasure();
        p_endMeasure = link.getEndMeasure();
        p_userData = link.getUserData();
    }

// Public Methods

    /**
     * Fetches the identifier field of this object.
     * @return the id associated with this link.
     **/
    public int getID(){
        return p_id;
    }

    /**
     * Gets the start node of this link.
     * @return A Node object containing the start node information
     * or null if there is none.
     **/
    public Node getStartNode(){
        return p_startNode;
    }

    /**
     * Gets the end node of this link.
     * @return A Node object containing the end node information
     * or null if there is none.
     **/
    public Node getEndNode(){
        return p_endNode;
    }

    /**
     * Method to get the state of a link. This method takes into account,
     * the state of nodes on either side of the link and the link state
     * to compute the state value.
     * @return the state of the link
     **/
    public boolean getState(){
        // A link is usable only when it and both existing end nodes are active; a missing node
        // counts as active.
        if (!p_state) return false;
        boolean startState = true, endState = true;
        if (p_startNode != null)
            startState = p_startNode.getState();
        if (p_endNode != null)
            endState = p_endNode.getState();
        if ((p_state == startState) && (p_state == endState))
            return p_state;
        return false;
    }

    /**
     * This method is used to get the cost associated with the link.
     * If the network has a link cost function, the cost is computed by it.
     * @return The cost/weight of this link.
     **/
    public double getCost() {
        // A cost function set on the network takes priority over the stored cost, so getCost can
        // differ from getActualCost and from the value passed to setCost.
        if (p_network != null ){
            LinkCostFunction lcf =  ((NetworkImpl)p_network).getLinkCostFunction();
            if (lcf != null )
                return lcf.getCost(this);
            return p_cost;
        }else
             return p_cost;
    }

    /**
     * This method is used to set the cost of the link
     * @param d_cost The new cost.
     **/

    public void setCost(double d_cost) {
        // Equal values return early, so the network is only told about real changes.
        if (d_cost == p_cost) return;
        p_cost = d_cost;
        if (p_network != null)
            ((NetworkImpl)p_network).modifyElement((Link)this);
    }

    /**
     * This method is used to get the level of the link.
     * @return The level of this link.
     **/
    public int getLinkLevel() {
        return p_level;
    }


    /**
     * This method is used to set the level of the link
     * @param d_level The new level.
     **/

    public void setLinkLevel(int d_level) {
        if (d_level == p_level) return;
        // The network is told of the new level while p_level still holds the old one, so it can
        // move the link between levels before the field changes.
        if (p_network != null)
            ((NetworkImpl)p_network).modifyLinkLevel((Link)this, d_level);
        p_level = d_level;
        if (p_network != null)
            ((NetworkImpl)p_network).modifyElement((Link)this);
    }

    /**
     * This method is used to fetch the link type.
     * @return The link type.
     **/
    public String getType() {
        return p_type;
    }

    /**
     * This method is used to set the link type.
     * @param d_type The new link type.
     **/
    public void setType(String d_type) {
        // When either name is null the change is always recorded, even null over null.
        if ((p_type != null) && (d_type != null) && (p_type.compareTo(d_type) == 0))return;
        p_type = d_type;
        if (p_network != null)
            ((NetworkImpl)p_network).modifyElement((Link)this);
    }

    /**
     * This method is used to fetch a reference to the network
     * that contains this link.
     * @return A reference to the network
     * or null if there is no such network
     **/
    public Network getNetwork() {
        return p_network;
    }

    /**
     * This method is used to set the network that contains this link.
     **/
     public void setNetwork(Network n){
         p_network = n;
     }

    /**
     * This method is used to fetch the link name.
     * @return The link name.
     **/
    public String getName() {
        return p_name;
    }


    /**
     * This method is used to set the link name.
     * @param d_name The new link name.
     **/
    public void setName(String d_name) {
        if ((p_name != null) && (d_name != null) && (p_name.compareTo(d_name) == 0))return;
        // The string ID is read under the old name before it is replaced, then handed back so the
        // network can re-key the link under the new name.
        String stringID=null;
        if (p_network != null)
            stringID = ((NetworkImpl)p_network).getStringID(this);
        p_name = d_name;
        if ((stringID != null) && (p_network != null))
            ((NetworkImpl)p_network).updateStringID(this, stringID);
        if (p_network != null){
				 ((NetworkImpl)p_network).modifyElement((Link)this); 
			}
    }

    /**
     * This method is used to set the start node of the link.
     * @param node The new start node.
     **/
    public void setStartNode(Node node) {
        // The link is moved from the old node's out-links to the new one's before the field
        // changes; passing null only detaches it.
        if (p_startNode != null){
            ((NodeImpl)p_startNode).deleteOutLink((Link)this);
        }

        if (node != null) {
            ((NodeImpl)node).addOutLink((Link)this);
            p_startNodeID = node.getID();
        }
        p_startNode = node;
        if (p_network != null)
                ((NetworkImpl)p_network).modifyElement((Link)this);
    }

    /**
     * This method is used to set the end node of the link.
     * @param node The new end node.
     **/
    public void setEndNode(Node node) {
        // Same pattern as setStartNode, using the end nodes' in-link lists.
        if (p_endNode != null){
            ((NodeImpl)p_endNode).deleteInLink((Link)this);
        }

        if (node != null) {
            ((NodeImpl)node).addInLink((Link)this);
            p_endNodeID = node.getID();
        }
        p_endNode = node;
        if (p_network != null)
                ((NetworkImpl)p_network).modifyElement((Link)this);
    }

    /**
     * This method is used to set the link geometry.
     * @param d_geom The new link geometry.
     **/
    public void setGeometry(JGeometry d_geom) {
        p_geom = d_geom;
        if (p_network != null)
            ((NetworkImpl)p_network).modifyElement((Link)this);
    }

    /**
     * This method is used to get the hierarchy level of the link.
     * @return The hierarchy level of the link, i.e. its link level.
     **/
    public int getHierarchyLevel() {
        return getLinkLevel();
    }

    /**
     * This method is used to fetch the parent link of this link.
     * @return The parent link.
     **/
    public Link getParentLink() {
        return p_parentLink;
    }

    /**
     * This method is used to set the parent link of this link.
     * @param d_link Parent Link
     **/
    public void setParentLink(Link d_link) {
        // The old parent drops this child before the new one adopts it, so a link sits under at
        // most one parent; the parent ID is kept, not cleared, when null is set.
        if (d_link == p_parentLink) return;
        if (p_parentLink != null){
            ((LinkImpl)p_parentLink).deleteChildLink((Link)this);
        }
        p_parentLink=d_link;
        if(d_link != null)
            p_parentLinkID = new Integer(d_link.getID());
        if (d_link != null)
            ((LinkImpl)d_link).addChildLink((Link)this);
        if (p_network != null)
                ((NetworkImpl)p_network).modifyElement((Link)this);
    }

    /**
     * This method is used to get an array of all child links.
     * @return An array of all child links, null if there are none.
     **/
    public Link[] getChildLinkArray() {
        if ((p_childLinks == null) || (p_childLinks.size() == 0)) return null;
        return (Link[])p_childLinks.toArray(new Link[0]);
    }

    /**
     * This method is used to get iterator containing all child links.
     * @return An iterator containing all child links, no objects if there are none.
     **/
    public Iterator getChildLinks() {
        if (p_childLinks == null) return (new Vector(1)).iterator();
        return p_childLinks.iterator();
    }


    /**
     * This method is used to set the child links of this link.
     * @param links Child links
     **/
    public void setChildLinks(Link[] links) {
        // A null or empty array leaves the current children unchanged; new links are added to, not
        // replace, the existing ones.
        if ((links == null) || (links.length == 0))return;
        if (p_childLinks == null)
            p_childLinks = new Vector(links.length);
        for(int i=0;i<links.length;i++){
            if (links[i] == null) continue;
            p_childLinks.add(links[i]);
            links[i].setParentLink(this);
        }
    }// setChildLinks

    /**
     * This method is used to find the position of this link relative to another
     * link object. The relative position is based on link cost.
     * @param object The link object with which this link is being compared
     * @return Returns -1 if this link cost is less than the link cost of object
     * then it is treated as less than object. Returns 1 if this link cost is
     * greater than the link cost of object then it is greater than object. For equal
     * costs the link id is used to determine if it less than, equal to or
     * greater than object. This method will return 0 if the link input in equal
     * to current link both in terms of cost fields and link id.
     **/
    public int compareTo(Object object){
        // Orders both links by getCost, which may use the cost function; ties are broken by ID.
        if (getCost() > ((Link)object).getCost())
            return 1;
        if (getCost() < ((Link)object).getCost())
            return -1;
        if (getID() > ((Link)object).getID())
            return 1;
        if (getID() < ((Link)object).getID())
            return -1;
        return 0;
    }

    public void addChildLink(Link child){
        if (child == null) return;
        if (p_childLinks == null)
            p_childLinks = new Vector();
        // Duplicates are skipped, which keeps the two-way parent links from repeating a child.
        if(p_childLinks.contains(child))
            return;
        p_childLinks.add(child);
    }

    public void deleteChildLink(Link child){
        if (child == null) return;
        if (p_childLinks != null)
            p_childLinks.remove(child);
    }

    public String toString(){
        // Only the first co-link's ID is shown when several exist.
        Link[] colink = getCoLinks();
        String stro = "none";
        if (colink != null)
                stro = String.valueOf(colink[0].getID());
        return "LinkID: "+p_id+
               "[H:"+this.getHierarchyLevel()+"] "+
               ", Name: "+p_name+", Type: "+ p_type+
               ", State: "+p_state+", Cost: "+p_cost+
               ", Level: "+p_level+
               ", StartNode: "+(p_startNode==null ? -1 : p_startNode.getID())+
               ", EndNode: "+(p_endNode==null ? -1 : p_endNode.getID())+
               ", CoLink ID:"+stro+"\n";
    }


    /**
     * Node references and the network are not written, only the node IDs; a null start node
     * throws here.
     */
    private void writeObject(ObjectOutputStream out) throws IOException{
        out.writeInt(p_id);
        out.writeInt(p_startNode.getHierarchyLevel());
        out.writeInt(p_startNodeID);
        out.writeInt(p_endNodeID);
        out.writeBoolean(p_state);
        out.writeDouble(p_cost);
        out.writeObject(p_name);
        out.writeObject(p_type);
        out.writeObject(p_geom);
        out.writeBoolean(p_isVisible);
        out.writeBoolean(p_isBidirected);
    }

    /**
     * Fields must be read in the order writeObject wrote them. Node references stay null until
     * addNodeInfo is called with a network set.
     */
    private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException{
        p_id = in.readInt();
        p_hierarchyLevel = in.readInt();
        p_startNodeID = in.readInt();
        p_endNodeID = in.readInt();
        p_state = in.readBoolean();
        p_cost = in.readDouble();
        p_name = (String) in.readObject();
        p_type = (String) in.readObject();
        p_geom = (JGeometry) in.readObject();
        p_isVisible = in.readBoolean();
        p_isBidirected = in.readBoolean();
    }

    /**
     * Rebuilds node references from the stored IDs; without a network it does nothing.
     */
    public void addNodeInfo() throws NetworkDataException{
        if (p_network != null){
            p_startNode = p_network.getNode(p_startNodeID);
            p_endNode = p_network.getNode(p_endNodeID);
        }
    }

    /**
     * Co-links are other links running from this link's end node back to its start node, found
     * among the start node's in-links; undirected or detached links have none.
     */
    public Link[] getCoLinks(){
        Link[] colink = null;
        if (getNetwork() == null) {
            return null;
        }
        if (getNetwork().isDirected() == false) {
            return colink;
        }
        if (p_startNode == null) return null;
        Vector coVec = new Vector();

        Link[] links = null;
        links = p_startNode.getInLinks();
        if (links == null) return null;
        for(int i=0;i<links.length;i++){
            if ((links[i].getStartNode() == p_endNode) && (links[i].getID() != p_id))
                coVec.addElement(links[i]);
        }
        if ((coVec == null) || (coVec.size()<1))
            return null;

        colink = (Link[])coVec.toArray(new Link[0]);
        return colink;
    }

    public boolean isTemporary(){
        return p_isTemporary;
    }

    public void makeTemporary(){
        p_isTemporary = true;
    }

    /**
     * Interpolates a point on the straight line between the start node
     * and the end node of this link.
     * @param mdist The ratio along the link, between 0 and 1
     * @return The interpolated point, or null if the ratio is out of range
     * or a node has no point
     **/
    public MDPoint interpolatePoint(double mdist) {
        // Ratios outside 0 to 1 give null; for example 0.25 along a link from (0,0) to (8,4)
        // yields (2,1). Only the first two ordinates are used.
        if ((mdist > 1)||(mdist < 0)) return null;
        MDPoint startPt = p_startNode.getMDPoint();
        MDPoint endPt = p_endNode.getMDPoint();

        if ((startPt == null )|| (endPt == null)) return null;
        int srid = startPt.getSrid();

        MDPoint pt = null;

        // A zero-length link returns a copy of its start point for any ratio.
        if (startPt.distance(endPt) == 0){
            pt = new MDPointImpl(startPt.getOrd(0), startPt.getOrd(1));
        }else{
            double dx = startPt.getOrd(0) + (endPt.getOrd(0) - startPt.getOrd(0))*mdist;
            double dy = startPt.getOrd(1) + (endPt.getOrd(1) - startPt.getOrd(1))*mdist;
            pt = new MDPointImpl(dx, dy);
        }
        pt.setSrid(srid);
        return pt;
    }

    /**
     * This method is used to fetch the geometry for the link as a JGeometry
     * object
     * @return JGeometry The geometry of the link
     **/

    public JGeometry getGeometry(){
        return p_geom;
    }


    /**
     * Gets the other node of this link
     * @return The node at the other end of this link from the given node, or null.
     **/
    public Node otherNode(Node node){
        if (node == p_startNode)
            return p_endNode;
        if (node == p_endNode)
            return p_startNode;
        return null;
    }

    /**
     * This method is used to get the ID of the geometry associated with the
     * Link.
     * @return The  geometry ID;
     **/
    public int getGeomID(){
        return p_geomID;
    }

    /**
     * This method is used to set the ID of geometry to geomID parameter;
     * @param geomID The ID of the geometry.
     **/
    public void setGeomID(int geomID){
        if (geomID == p_geomID) return;
        p_geomID = geomID;
        if (p_network != null)
            ((NetworkImpl)p_network).modifyElement((Link)this);
    }

    /**
     * This method is used to set the start and end measure values for
     * this link.
     * @param start The start measure
     * @param end The end measure
     **/
    public void setMeasure(double start, double end){
        if ((start == p_startMeasure) && (end == p_endMeasure)) return;
        p_startMeasure = start;
        p_endMeasure = end;
        if (p_network != null)
            ((NetworkImpl)p_network).modifyElement((Link)this);

    }

    /**
     * Gets the start measure for this object
     * @return The start measure associated with this link
     */
    public double getStartMeasure() {
            return p_startMeasure;
    }
    
    /**
    * Gets the end measure for this object
    * @return The end measure associated with this link
    */
    public double getEndMeasure() {
            return p_endMeasure;
    }

    /**
     * This method is used to set the parent link ID and the child link IDs
     * of this link.
     * @param plID parent link ID
     * @param cl array of child links IDs
     **/
    public void setHierarchyInfo(Integer plID, int[] cl){
        p_parentLinkID = plID;
        if (cl != null){
            p_childLinkIDVec = new Vector();
            for(int i=0;i<cl.length;i++)
                p_childLinkIDVec.add(new Integer(cl[i]));
        }
    }

    /**
     * This method is used to get the ID of the parent link.
     * @return the parent link ID
     **/
    public Integer getParentLinkID(){
        return p_parentLinkID;
    }

    /**
     * This method is used to get the IDs of the child links.
     * @return the child link IDs
     **/
    public Vector getChildLinkIDVec(){
        return p_childLinkIDVec;
    }


    public boolean isLogical(){
        if (p_network == null) return false;
        return ((p_network).isLogical());
    }

    public boolean isActive() {
        return getState();
    }

    public boolean isBidirected(){
        if((p_network != null) && (p_network.isUndirected()))
            return true;
        return p_isBidirected;
    }

    public boolean isUnidirected(){
        if((p_network != null) && (p_network.isUndirected()))
            return false;
        return (!p_isBidirected);
    }

    /**
     * Method to get the user data
     * @return the user data associated with this object
     **/

    public Object getUserData() {
        return p_userData;
    }

    /**
     * Method to set the user data.
     * @param data the user data to be associated with this object
     **/

    public void setUserData(Object data) {
        p_userData = data;
    }

    /**
     * This method is used to set the state of the link.
     * Inactive or disabled link cannot be used for
     * computing least cost paths.
     * @param state the new state
     * @see #isActive
     **/
    public void setState(boolean state) {
        p_state = state;
        if (p_network != null) {
            ((NetworkImpl)p_network).modifyElement((Link)this);
        }
    }

    public Object clone() {
        Object b = null;
        try{
            // The result of super.clone is discarded; the returned object is built by the copy
            // constructor, so it shares the nodes and has no network.
            super.clone();
        }catch(Exception e){}
    	b = new LinkImpl(this);
        return b;
    }

    private Vector getSiblingVector(){
        Vector sibvec = new Vector();
        // A link without a parent has no siblings; the link itself is always left out.
        if (p_parentLink == null) return sibvec;
        Link[] siblings = p_parentLink.getChildLinkArray();
        if (siblings != null) {
            for(int i=0;i<siblings.length;i++){
                if (siblings[i] != (Link)this ) {
                    sibvec.add(siblings[i]);
                }
            }
        }
        return sibvec;
    }
    /**
     * This method returns an iterator for sibling links of this  link.
     * Sibling links are children of the same parent link.
     * This method should be used in the context of multi-level
     * hierarchical network.
     * @return all sibling links as an iterator. If there are no sibling links
     * this method returns an empty iterator. The iterator might contain
     * links that exist in this network but are marked invisible.
     **/
    public Iterator getSiblings() {
        return getSiblingVector().iterator();
    }


    /**
     * This method returns an array of sibling links of this  link.
     * Sibling links are children of the same parent link.
     * @return all sibling links as an array. If there are no sibling links this
     * method returns null. The array might contain
     * links that exist in this network but are marked invisible.
     **/
    public Link[] getSiblingLinkArray() {
        Vector sibvec = getSiblingVector();
        if ((sibvec == null) || (sibvec.size() == 0)) return null;
        Link[] sibling = (Link[])sibvec.toArray(new Link[0]);
        return sibling;
    }

    public boolean isVisible() {
        return p_isVisible;
    }

    public void setVisibility(boolean isVisible) {
        p_isVisible = isVisible;
    }

    public void setID(int id) {
        if (id == p_id) return;
        p_id = id;
    }

    public void setBidirected(boolean isBidirected){
        p_isBidirected = isBidirected;
        // Undirected networks are not told of the change, since isBidirected already reports true
        // for them.
        if ((p_network != null) && (p_network.isDirected()))
            ((NetworkImpl)p_network).modifyElement((Link)this);
    }

    public double getFlow() {
        return p_flow;
    }

    public void setFlow(double flow){
        p_flow =  flow;
    }

    public int getStartNodeID() {
        return p_startNodeID;
    }

    /**
     * This method is used to fetch the ID of the end node for current
     * link.
     * @return End node ID
     **/
    public int getEndNodeID() {
        return p_endNodeID;
    }


    public double getDuration() {
        return p_duration;
    }

    public void setDuration(double duration) {
        p_duration = duration;
        if (p_network != null) {
            ((NetworkImpl)p_network).modifyElement((Link)this);
        }
    }

    public int getPartitionID(){
        return p_partitionID;
    }

    public void setPartitionID(int pid){
        p_partitionID = pid;
        if (p_network != null) {
            ((NetworkImpl)p_network).modifyElement((Link)this);
        }
    }

    public void setUserData(String field, Object value){
        if (p_data == null)
            p_data = new HashMap();
	p_data.put(field, value);
        if (p_network != null) {
            ((NetworkImpl)p_network).modifyElement((Link)this);
        }
    }

    public Object getUserData(String field){
    	if (p_data == null) return null;
    	return p_data.get(field);
    }

    public MDPoint[] nearestPoint(double x, double y) throws NetworkDataException{
        // Logical networks have no coordinates; when no geometry is stored one is derived from the
        // link.
        if(isLogical() == true)
           throw new NetworkDataException("Cannot work on a non-spatial link!");
        JGeometry geom = getGeometry();
        if (geom == null)
            geom = NetworkUtility.linkGeometry(this);
        return NetworkUtility.nearestPoint(geom, x, y);
    }

    public double[] computeDistanceRatio(double x, double y) throws NetworkDataException{
        if(isLogical() == true)
           throw new NetworkDataException("Cannot work on a non-spatial link!");
        JGeometry geom = getGeometry();
        if (geom == null)
            geom = NetworkUtility.linkGeometry(this);
        return NetworkUtility.computeDistanceRatio(geom, x, y);
    }

    public MDPoint locatePoint(double ratio) throws NetworkDataException{
        if(isLogical() == true)
           throw new NetworkDataException("Cannot work on a non-spatial link!");
        JGeometry geom = getGeometry();
        if (geom == null)
            geom = NetworkUtility.linkGeometry(this);
        JGeometry point = NetworkUtility.locatePoint(geom, ratio);
        return new MDPointImpl(point);
    }

	public int getNoOfChildLinks(){
		// Outside a hierarchical network the count is zero even when child links are stored.
		if ((p_network == null) || (!p_network.isHierarchical())) return 0;
		if (p_childLinks == null) return 0;
		return p_childLinks.size();
	}

	public int getNoOfSibilingLinks(){
		if ((p_network == null) || (!p_network.isHierarchical())) return 0;
        Link[] links = getSiblingLinkArray();
        if (links == null) return 0;
        return links.length;
	}

	public void setReferenceLink(Link link){
		p_referenceLink = link;
	}

	public Link getReferenceLink(){
		return p_referenceLink;
	}

	public void setStartPercentage(double percentage) {
		p_startPercentage = percentage;
	}

	public void setEndPercentage(double percentage) {
		p_endPercentage = percentage;
	}

	public double getStartPercentage() {
		return p_startPercentage;
	}

	/**
	 * Gets the end percentage of the measure in relation to the reference link
	 * @return The end measure (percent)
	 */
	public double getEndPercentage() {
		return p_endPercentage;
	}
	
	/**
	 * The stored cost, bypassing any network cost function used by getCost.
	 */
	public double getActualCost(){
		return p_cost;
	}
}
