package oracle.spatial.network;

import oracle.spatial.geometry.JGeometry;

/**
 * A node of a network. As an MDPoint it stands for its own location in a spatial network.
 */
public interface Node extends MDPoint
{
    /**
     * Returns the node ID.
     */
    public int getID();

    /**
     * Returns the name of this node.
     */
    public String getName();

    /**
     * Sets the name of this node.
     */
    public void setName(String name);

    /**
     * Returns the type associated with this node.
     */
    public String getType();

    /**
     * Sets the type associated with this node.
     */
    public void setType(String type);

    /**
     * Returns the incoming links of this node, or null if there are none.
     */
    public Link[] getInLinks();

    /**
     * Returns the outgoing links of this node, or null if there are none.
     */
    public Link[] getOutLinks();

    /**
     * Returns the incoming and outgoing links of this node without duplicates, or null if there
     * are none.
     */
    public Link[] getIncidentLinks();

    /**
     * Returns the links between this node and the given node; in a directed network only the
     * outgoing links of this node are considered.
     */
    public Link[] findLinks(Node node);

    /**
     * Returns the nodes adjacent to this node.
     */
    public Node[] getAdjacentNodeArray();

    /**
     * Returns the cost of moving across this node.
     */
    public double getCost();

    /**
     * Sets the cost of moving across this node.
     */
    public void setCost(double cost);

    /**
     * Returns the duration of moving across this node.
     */
    public double getDuration();

    /**
     * Sets the duration of moving across this node.
     */
    public void setDuration(double duration);

    /**
     * Returns the state of this node, true if active.
     */
    public boolean getState();

    /**
     * Sets the operational state of this node; a disabled node cannot be traversed.
     */
    public void setState(boolean state);

    /**
     * Returns true if this node is active.
     */
    public boolean isActive();

    /**
     * Returns true if this node is temporary; temporary nodes are not stored in the database.
     */
    public boolean isTemporary();

    /**
     * Makes this node temporary.
     */
    public void makeTemporary();

    /**
     * Returns true if this node belongs to a logical network.
     */
    public boolean isLogical();

    /**
     * Returns the network this node belongs to.
     */
    public Network getNetwork();

    /**
     * Returns the ID of the connected component this node belongs to.
     */
    public int getComponentNo();

    /**
     * Sets the ID of the connected component this node belongs to.
     */
    public void setComponentNo(int componentNo);

    /**
     * Returns the level of this node in the hierarchy.
     */
    public int getHierarchyLevel();

    /**
     * Sets the level of this node in the hierarchy.
     */
    public void setHierarchyLevel(int hierarchyLevel);

    /**
     * Returns the parent node in the hierarchy, or null if there is none.
     */
    public Node getParentNode();

    /**
     * Sets the parent node in the hierarchy.
     */
    public void setParentNode(Node parentNode);

    /**
     * Returns the child nodes one level lower in the hierarchy, or null if there are none.
     */
    public Node[] getChildNodeArray();

    /**
     * Returns the partition ID of this node.
     */
    public int getPartitionID();

    /**
     * Sets the partition ID of this node.
     */
    public void setPartitionID(int partitionID);

    /**
     * Returns the geometry of this node.
     */
    public JGeometry getGeometry();

    /**
     * Sets the geometry of this node; the location changes only if the geometry has a point.
     */
    public void setGeometry(JGeometry geometry);

    /**
     * Returns the ID of the geometry associated with this node.
     */
    public int getGeomID();

    /**
     * Sets the ID of the geometry associated with this node.
     */
    public void setGeomID(int geomID);

    /**
     * Returns the location of this node, or null if it has no geometric information.
     */
    public MDPoint getMDPoint();

    /**
     * Sets the location of this node.
     */
    public void setMDPoint(MDPoint point);

    /**
     * Returns the measure (distance) of this node.
     */
    public double getMeasure();

    /**
     * Sets the measure (distance) of this node.
     */
    public void setMeasure(double measure);

    /**
     * Returns the user data object of this node.
     */
    public Object getUserData();

    /**
     * Sets the user data object of this node.
     */
    public void setUserData(Object data);

    /**
     * Returns the user data stored under the key.
     */
    public Object getUserData(String key);

    /**
     * Stores user data under the key.
     */
    public void setUserData(String key, Object value);
}
