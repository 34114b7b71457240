package oracle.spatial.network;

import java.io.Serializable;

import oracle.spatial.geometry.JGeometry;

/**
 * An ordered chain of links from a start node to an end node. Paths are ordered by cost.
 */
public interface Path extends Cloneable, Serializable, Comparable
{
    /**
     * Returns the path ID.
     */
    public int getID();

    /**
     * Changes the path ID; a path in a network is re-registered there under the new ID.
     */
    public void setID(int id) throws NetworkDataException;

    /**
     * Returns the name of this path.
     */
    public String getName();

    /**
     * Sets the name of this path (its string ID in the network's string ID index).
     */
    public void setName(String name);

    /**
     * Returns the type of this path.
     */
    public String getType();

    /**
     * Sets the type of this path (what the network's path filters match).
     */
    public void setType(String type);

    /**
     * Returns the start node of this path.
     */
    public Node getStartNode();

    /**
     * Returns the end node of this path.
     */
    public Node getEndNode();

    /**
     * Returns the cost from the start node to the end node, including node costs if any.
     */
    public double getCost();

    /**
     * Returns the links of this path in order.
     */
    public Link[] getLinkArray();

    /**
     * Returns the nodes of this path in the order of its links, or null for an empty path.
     */
    public Node[] getNodeArray();

    /**
     * Returns the link at the given position.
     */
    public Link getLinkAt(int index);

    /**
     * Returns the number of links of this path.
     */
    public int getNoOfLinks();

    /**
     * Returns the number of links of this path.
     */
    public int size();

    /**
     * Returns the position of the link in this path, or -1.
     */
    public int indexOf(Link link);

    /**
     * Returns the position of the node in this path at or after the given position, or -1.
     */
    public int indexOf(Node node, int index);

    /**
     * Returns true if this path contains the link.
     */
    public boolean contains(Link link);

    /**
     * Returns true if this path contains the given path.
     */
    public boolean contains(Path path);

    /**
     * Returns true if the link at the given position is entered at its end node.
     */
    public boolean isLinkReversed(int linkPos);

    /**
     * Extends this path by one link before its start and one after its end; either may be null.
     */
    public void extendPath(Link insertLink, Link appendLink) throws NetworkDataException;

    /**
     * Returns true if this path has at least two links and ends where it starts.
     */
    public boolean isClosed();

    /**
     * Returns true if this is a simple path.
     */
    public boolean isSimple();

    /**
     * Returns true if every link and node of this path is active.
     */
    public boolean isActive();

    /**
     * Returns true if any link or node of this path is temporary.
     */
    public boolean isTemporary();

    /**
     * Returns the network this path belongs to.
     */
    public Network getNetwork();

    /**
     * Returns the geometry of this path.
     */
    public JGeometry getGeometry();

    /**
     * Computes the line string geometry of this path with the given tolerance.
     */
    public void computeGeometry(double tolerance);

    /**
     * Returns true if this path is the tour of a traveling salesman problem.
     */
    public boolean isTspPath();

    /**
     * Returns the order in which the tour visits its nodes, or null if this is not a tour.
     */
    public Node[] getTspNodeOrder();

    /**
     * Returns the user data object of this path.
     */
    public Object getUserData();

    /**
     * Sets the user data object of this path.
     */
    public void setUserData(Object value);

    /**
     * Returns the user data stored under the name.
     */
    public Object getUserData(String name);

    /**
     * Stores user data under the name.
     */
    public void setUserData(String name, Object value);

    /**
     * Returns a deep copy of this path.
     */
    public Object clone();
}
