package oracle.spatial.network;

import java.io.Serializable;

import oracle.spatial.geometry.JGeometry;

/**
 * A link of a network, from a start node to an end node.
 */
public interface Link extends Cloneable, Serializable
{
    /**
     * Returns the link ID.
     */
    public int getID();

    /**
     * Returns the name of this link.
     */
    public String getName();

    /**
     * Sets the name of this link.
     */
    public void setName(String name);

    /**
     * Returns the type of this link.
     */
    public String getType();

    /**
     * Sets the type of this link.
     */
    public void setType(String type);

    /**
     * Returns the start node of this link, or null if there is none.
     */
    public Node getStartNode();

    /**
     * Returns the end node of this link, or null if there is none.
     */
    public Node getEndNode();

    /**
     * Sets the start node of this link.
     */
    public void setStartNode(Node node);

    /**
     * Sets the end node of this link.
     */
    public void setEndNode(Node node);

    /**
     * Returns the other links from this link's end node back to its start node, or null if there
     * are none.
     */
    public Link[] getCoLinks();

    /**
     * Returns the cost of this link; a link cost function set on the network computes it.
     */
    public double getCost();

    /**
     * Sets the cost of this link.
     */
    public void setCost(double cost);

    /**
     * Returns the duration of traversing this link.
     */
    public double getDuration();

    /**
     * Returns the flow on this link.
     */
    public double getFlow();

    /**
     * Sets the flow on this link.
     */
    public void setFlow(double flow);

    /**
     * Sets the duration of traversing this link.
     */
    public void setDuration(double duration);

    /**
     * Returns the state of this link, which also takes the states of its end nodes into account.
     */
    public boolean getState();

    /**
     * Sets the state of this link; a disabled link is not used for computing paths.
     */
    public void setState(boolean state);

    /**
     * Returns true if this link is active.
     */
    public boolean isActive();

    /**
     * Returns true if this link is temporary; temporary links are not stored in the database.
     */
    public boolean isTemporary();

    /**
     * Makes this link temporary.
     */
    public void makeTemporary();

    /**
     * Returns true if this link belongs to a logical network.
     */
    public boolean isLogical();

    /**
     * Returns true if this link can be traversed both ways; every link of an undirected network
     * is.
     */
    public boolean isBidirected();

    /**
     * Marks whether this link can be traversed both ways in a directed network.
     */
    public void setBidirected(boolean isBidirected);

    /**
     * Returns true if this link can be traversed only from its start node to its end node; no link
     * of an undirected network is.
     */
    public boolean isUnidirected();

    /**
     * Returns the network this link belongs to, or null if there is none.
     */
    public Network getNetwork();

    /**
     * Returns the level of this link.
     */
    public int getLinkLevel();

    /**
     * Sets the level of this link.
     */
    public void setLinkLevel(int level);

    /**
     * Returns the parent link in the hierarchy.
     */
    public Link getParentLink();

    /**
     * Sets the parent link in the hierarchy.
     */
    public void setParentLink(Link link);

    /**
     * Returns the child links in the hierarchy, or null if there are none.
     */
    public Link[] getChildLinkArray();

    /**
     * Returns the partition ID of this link.
     */
    public int getPartitionID();

    /**
     * Sets the partition ID of this link.
     */
    public void setPartitionID(int partitionID);

    /**
     * Returns the geometry of this link.
     */
    public JGeometry getGeometry();

    /**
     * Sets the geometry of this link.
     */
    public void setGeometry(JGeometry geometry);

    /**
     * Returns the ID of the geometry associated with this link.
     */
    public int getGeomID();

    /**
     * Sets the ID of the geometry associated with this link.
     */
    public void setGeomID(int geomID);

    /**
     * Returns the start measure of this link.
     */
    public double getStartMeasure();

    /**
     * Returns the end measure of this link.
     */
    public double getEndMeasure();

    /**
     * Sets the start and end measures of this link.
     */
    public void setMeasure(double start, double end);

    /**
     * Returns the user data object of this link.
     */
    public Object getUserData();

    /**
     * Sets the user data object of this link.
     */
    public void setUserData(Object data);

    /**
     * Returns the user data stored under the field name.
     */
    public Object getUserData(String field);

    /**
     * Stores user data under the field name.
     */
    public void setUserData(String field, Object value);
}
