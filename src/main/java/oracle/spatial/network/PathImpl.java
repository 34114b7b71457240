/*
 * Models a route through a network as an ordered Vector of links running from a start node to an
 * end node, with a running cost that sums link costs and, when the network has node costs, node
 * costs too. The mutators insertLink, appendLink, addLinkAt and add(Link) update that cost as they
 * go, while setPathLinks and update rebuild it from scratch. The node sequence is not stored;
 * getNodeArray derives it by walking the links from the start node, and indexOf, clip, split,
 * replace and the geometry code all depend on that walk. Setters call NetworkImpl.modifyElement
 * whenever p_network is set, and serialization keeps only IDs until findNetworkInfo rebinds them
 * to a network. The set-style operations (add, subtract, common links, sub-paths) combine
 * getCommonLinks, isSameDirection, createSubPaths and clip.
 */
package oracle.spatial.network;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import oracle.spatial.geometry.JGeometry;

/**
 * Many methods cast Path arguments to PathImpl, among them the copy constructor, equals, the set
 * operations and isConnected, so passing another Path implementation to them throws
 * ClassCastException.
 */
class PathImpl implements Path
{
    /**
     * Live node references used by every node-based method; they stay null after readObject until
     * findNetworkInfo looks them up again.
     */
    private Node    p_startNode;
    private Node    p_endNode;

    /**
     * The IDs are kept apart from the node references because serialization writes only IDs, and
     * findNetworkInfo uses them to find the nodes again.
     */
    private int     p_startNodeID;
    private int     p_endNodeID;

    /**
     * Normally holds Link objects in travel order; between readObject and findNetworkInfo it holds
     * Integer link IDs instead.
     */
    private Vector  p_links;
    /**
     * Running total that the link-adding methods update in place; getCost reports its absolute
     * value, while compareTo reads the raw field.
     */
    private double  p_cost = 0.0;
    private int     p_id = 0;
    private String  p_name;
    private String  p_type;
    private Object  p_userData = null;
    private JGeometry  p_geom = null;

    /**
     * Chooses how getNodeArray builds the node list: an ordered walk for simple paths, or an
     * unordered set of interior nodes otherwise; computeGeometry and clipGeometry do nothing for
     * non-simple paths.
     */
    private boolean p_isSimple = true;      // simple or complex path
    /**
     * Set only by setNetwork and findNetworkInfo; while it is non-null, setters notify the network
     * and setID re-registers the path under its new ID.
     */
    private Network p_network = null;
    /**
     * Created on first use by setUserData(String, Object); writeObject does not save it and the
     * copy constructor does not copy it.
     */
    private HashMap p_data = null;

    /**
     * Gate for every TSP accessor: makeTspPath(true) must run before setTspNodeOrder or
     * setTspNodeDuration store anything, and the getters return null while it is false.
     */
    private boolean p_isTspPath = false;

    // each node on this tsp-path is on which position of the tsp node order
    private Node[]  p_tspNodeOrder = null;  

    // each row of p_tspNodeDuration represents the earliest arrival time and
    // the earlist departure time of one corresponding node on the tsp node order
    private double[][] p_tspNodeDuration = (double[][])null;  
    //////////////////////////////////////////////////////////////////////////
    // Methods
    //////////////////////////////////////////////////////////////////////////

    public PathImpl(int id, Node start, Node end) 
    {
        // Calls getID on both nodes, so null nodes throw NullPointerException here; the path
        // starts empty with cost zero and no network.
        p_id = id;
        p_startNode = start;
        p_endNode = end;

        p_startNodeID = start.getID();
        p_endNodeID = end.getID();
        p_links = new Vector();
        p_cost = 0.0;
    }

    /**
     * Same as the three-argument constructor, except that the caller decides whether getNodeArray
     * treats the path as simple or complex.
     */
    public PathImpl(int id, Node start, Node end, boolean isSimple) 
    {
        p_id = id;
        p_startNode = start;
        p_endNode = end;

        p_startNodeID = start.getID();
        p_endNodeID = end.getID();
        p_links = new Vector();
        p_cost = 0.0;
        p_isSimple = isSimple;
    }

    /**
     * The ID stays 0; this is the constructor reverse uses for its new path.
     */
    public PathImpl(Node start, Node end) 
    {
        p_startNode = start;
        p_endNode = end;

        p_startNodeID = start.getID();
        p_endNodeID = end.getID();
        p_links = new Vector();
        p_cost = 0.0;
    }

    /**
     * Copy constructor used by clone: the link Vector is new but holds the same Link objects, the
     * geometry is cloned, and user data and the TSP node-order array are shared by reference.
     * Name, type, named user data, TSP durations and the network are not copied.
     */
    public PathImpl(Path path) 
    {
        p_id = path.getID();
        p_startNode = path.getStartNode();
        p_endNode = path.getEndNode();

        p_startNodeID = p_startNode.getID();
        p_endNodeID = p_endNode.getID();

        p_links = new Vector(((PathImpl)path).toLinkVector());
        p_cost = path.getCost();
        p_isSimple = path.isSimple();

        if (path.getGeometry() != null)
            p_geom = (JGeometry)path.getGeometry().clone();
        p_userData = path.getUserData();

        p_isTspPath = path.isTspPath();
        // getTspNodeOrder returns null for a non-TSP source, so only TSP paths carry a node order
        // into the copy.
        p_tspNodeOrder = path.getTspNodeOrder();
    }

    /**
     * Rebinding copy: nodes and links are looked up by ID in the given network, so the copy
     * references that network's objects rather than the source's. p_network is still left unset
     * and TSP data is not copied; a link array of null gives an empty link list.
     */
    public PathImpl(Path path, Network network)
         throws NetworkDataException
    {
        p_id = path.getID();
        p_startNode = network.getNode(path.getStartNode().getID());
        p_endNode = network.getNode(path.getEndNode().getID());

        p_startNodeID = p_startNode.getID();
        p_endNodeID = p_endNode.getID();
        p_links = new Vector();

        Link[] links = path.getLinkArray();
        if (links != null)
            for (int i=0; i<links.length; i++)
            {
                Link l = network.getLink(links[i].getID());
                p_links.add(l);
            }

        p_cost = path.getCost();
        p_isSimple = path.isSimple();
        p_name = path.getName();
        p_type = path.getType();

        if (path.getGeometry() != null)
            p_geom = (JGeometry)path.getGeometry().clone();
        p_userData = path.getUserData();
    }

    /**
     * Prepends a link without moving the start node; extendPath and add(Link) set the new start
     * afterwards. contains runs before the link is added, so only endpoints new to the path add
     * node cost. Example: path A-B with node costs 1 each and link cost 5 holds 7; inserting C-A
     * with link cost 4 adds cost(C)=1 and 4, giving 12.
     */
    public void insertLink(Link link)
    {
        if (link != null)
        {
            Network network = link.getNetwork();
            if ((network != null) && (network.hasNodeCost()))
            {
                if (!contains(link.getStartNode()))
                    p_cost += link.getStartNode().getCost();
                if (!contains(link.getEndNode()))
                    p_cost += link.getEndNode().getCost();
            }
            p_links.add(0, link);
            p_cost += link.getCost();
        }
    }

    /**
     * Used by replace. On an empty path with node costs, the cost is reset to the costs of both
     * link endpoints; otherwise only the link's end node adds node cost, unless its ID equals the
     * path end node. The link cost is then added in every case.
     */
    public void addLinkAt(int i, Link l)
    {
        if (l != null)
        {
            Network network = l.getNetwork();
            if ((network != null) && (network.hasNodeCost()))
            {
                if (p_links.size() == 0)     // new path
                {
                    p_cost = l.getStartNode().getCost() + l.getEndNode().getCost();
                }
                else     // consider new-adding node cost
                {
                    if (l.getEndNode().getID() != p_endNode.getID())
                        p_cost += l.getEndNode().getCost();
                }
            }
            p_links.add(i, l);
            p_cost += l.getCost();
        }
    }

    /**
     * Vector.remove takes out only the first matching element, and only that link's own cost is
     * subtracted; node costs stay in p_cost. The subtraction happens whether or not the link was
     * present.
     */
    public void removeLink(Link link)
    {
        if (link == null) return;
        if (p_links == null)    return;
        p_links.remove(link);
        p_cost -= link.getCost();
    }

    // replace sub-path between given links with new path (possibly be null)
    public void replace(int start, int end, Path newPath)
    {
        // Treats start and end as node positions, not link positions. The old links between those
        // positions are removed, then the new path's links are inserted beginning at link position
        // start.
        if (p_links == null || p_links.size() == 0 || newPath == null)
            return; // nothing to do

        Link[] newLinks = newPath.getLinkArray();

        // obtain old-path portion between start/end links
        Link[] links = partialPath(start, end);
        int insertIndex = start;
        if (links != null)  // remove them from path
        {
            for (int i=0; i<links.length; i++)
                removeLink(links[i]);
        }

        // insert new path in proper order
        for (int i=newLinks.length-1; i>=0; i--)
        {
            // Going backwards while inserting at one fixed index leaves the new links in forward
            // order. Example: inserting L3, then L2, then L1 at index 2 yields L1 L2 L3 starting
            // at position 2.
            if (newLinks[i] != null)
            {
                addLinkAt(insertIndex, newLinks[i]);
            }
        }

        links = null;
        newLinks = null;
    }
    // replace sub-path between given nodes with new path (possibly be null)
    public void replace(Node start, Node end, Path newPath)
    {
        // Node-based variant: when partialPath finds no sub-path between the two nodes, the method
        // returns with nothing changed.
        if (p_links == null || p_links.size() == 0 || start == null ||
            end == null || newPath == null)
            return; // nothing to do

        Link[] newLinks = newPath.getLinkArray();

        // obtain old-path portion between start/end nodes
        Link[] links = partialPath(start, end);
        if (links == null)
            return;
        // The insert position is read before removal, because it is the position of the first link
        // being removed.
        int insertIndex = indexOf(links[0]);
        if (insertIndex == -1)
            return;
        if (links != null)  // remove them from path
        {
            for (int i=0; i<links.length; i++)
                removeLink(links[i]);
        }

        // insert new path in proper order
        for (int i=newLinks.length-1; i>=0; i--)
        {
            if (newLinks[i] != null)
            {
                addLinkAt(insertIndex, newLinks[i]);
            }
        }

        links = null;
        newLinks = null;
    }

    /**
     * Appends at the tail with the same node-cost rule as insertLink; the end node is not moved
     * here.
     */
    public void appendLink(Link link)
    {
        if (link != null)
        {
            Network network = link.getNetwork();
            if ((network != null) && (network.hasNodeCost()))
            {
                if (!contains(link.getStartNode()))
                    p_cost += link.getStartNode().getCost();
                if (!contains(link.getEndNode()))
                    p_cost += link.getEndNode().getCost();
            }
            p_links.addElement(link);
            p_cost += link.getCost();
        }
    }

    /**
     * An index outside 0..size()-1 makes elementAt throw ArrayIndexOutOfBoundsException.
     */
    public Link getLinkAt(int index)
    {
        if (p_links == null)
            return null;

        return  ((Link)p_links.elementAt(index));
    }

    /**
     * Positions run from 0 (start node) to size() (end node), and the node array is rebuilt on
     * every call; out-of-range positions and empty paths give null.
     */
    public Node getNodeAt(int pos)
    {
        Node[] nodes = getNodeArray();
        if (nodes == null || pos<0 || pos >= nodes.length)
            return null;

        return nodes[pos];
    }

    /**
     * A single-link path is never reported as closed, even when its link is a loop.
     */
    public boolean isClosed()
    {
        if (this != null && size() > 1)
        {
            if (getStartNode().getID() == getEndNode().getID())
                return true;
            else
                return false;
        }
        else
            return false;
    }

    /**
     * Builds a path from bare links; start/end nodes and ID stay unset, so node costs are summed
     * over the distinct link end nodes. links[0] is read without a length check, so an empty array
     * fails there.
     */
    public PathImpl(Link[] links)
    {
        if (links != null)
        {
            p_links = new Vector();
            p_cost = 0.0;
            for (int i=0; i<links.length; i++)
            {
                p_links.addElement(links[i]);
                p_cost += links[i].getCost();
            }

            Network network = links[0].getNetwork();
            if ((network != null) && (network.hasNodeCost()))
            {
                // The set holds Integer node IDs, so each node's cost is added once however many
                // links touch it. Example: links A-B and B-C add costs of A, B and C once each.
                Set seen = new HashSet();
                for (int i=0; i<links.length; i++)
                {
                    Node nd1 = links[i].getStartNode();
                    Node nd2 = links[i].getEndNode();
                    if (seen.add(new Integer(nd1.getID())))
                        p_cost += nd1.getCost();
                    if (seen.add(new Integer(nd2.getID())))
                        p_cost += nd2.getCost();
                }
            }
        }
    }

    // Note that the return nodeArray is dependent on the order of
    // involved links, which will affect the return results.
    public Node[] getNodeArray()
    {
        // Both branches rely on p_startNode and p_endNode being set, so this cannot run between
        // readObject and findNetworkInfo.
        if (p_links == null || p_links.size() == 0)
            return null;

        Node[] nodes = null;
        // Simple branch: the first and last slots take the stored start and end nodes, and each
        // interior slot takes the far end of a link relative to the previous node. Example: start
        // A, links A-B, C-B, C-D gives A, B, C, D; the second link is crossed against its own
        // direction. Only the first size()-1 links are walked.
        if (p_isSimple)
        {
            nodes = new Node[p_links.size()+1];
            nodes[0] = p_startNode;
            nodes[p_links.size()] = p_endNode;
            Node nd = p_startNode;
            Link link;

            for (int i=0; i<p_links.size()-1; i++)
            {
                link = (Link)p_links.elementAt(i);
                if (nd.getID() == link.getStartNode().getID())
                {
                    nodes[i+1] = link.getEndNode();
                    nd = link.getEndNode();
                }
                else
                {
                    nodes[i+1] = link.getStartNode();
                    nd = link.getStartNode();
                }
            }
        }
        else
        {
            // Complex branch: the interior nodes come from a HashSet, so their order follows
            // hashing rather than travel order; start and end are excluded by ID and placed at the
            // two ends.
            Set set = new HashSet();
            for (int i=0; i<p_links.size(); i++)
            {
                Link link = (Link)p_links.elementAt(i);
                Node nd1 = link.getStartNode();
                Node nd2 = link.getEndNode();
                if (nd1.getID() != p_startNode.getID() && nd1.getID() != p_endNode.getID())
                    set.add(nd1);
                if (nd2.getID() != p_startNode.getID() && nd2.getID() != p_endNode.getID())
                    set.add(nd2);
            }
            Node[] tmpNodes = (Node[])set.toArray(new Node[0]);
            nodes = new Node[tmpNodes.length+2];
            System.arraycopy(tmpNodes, 0, nodes, 1, tmpNodes.length);
            nodes[0] = p_startNode;
            nodes[nodes.length-1] = p_endNode;
            tmpNodes = null;
        }
        return nodes;
    }

    public Iterator getNodes()
    {
        // Returns an empty iterator rather than null when the path has no links.
        Node[] nodes = getNodeArray();
        if (nodes == null)
            return (new Vector(1)).iterator();

        Vector vect = new Vector();
        for (int i=0; i<nodes.length; i++)
            vect.add(nodes[i]);
        return vect.iterator();
    }

    public Node getStartNode()
    {
        // Returns null only while p_links is null, which happens after PathImpl(Link[]) with a
        // null array or setPathLinks(null).
        if (p_links == null)
            return null;

        return p_startNode;
    }

    public void setStartNode(Node node)
    {
        // The stored ID is updated with the node so that writeObject and findNetworkInfo use the
        // new start.
        p_startNode = node;
        if (node != null)
            p_startNodeID = node.getID();

        if (p_network != null)
        {
            ((NetworkImpl)p_network).modifyElement(this);
        } 
    }

    public Node getEndNode()
    {
        if (p_links == null)
            return null;

        return p_endNode;
    }

    public void setEndNode(Node node)
    {
        p_endNode = node;
        if (node != null)
            p_endNodeID = node.getID();

        if (p_network != null)
        {
            ((NetworkImpl)p_network).modifyElement(this);
        } 
    }

    public Vector toLinkVector()
    {
        // Returns the internal Vector rather than a copy, so edits through it bypass cost tracking
        // and network notification.
        return p_links;
    }

    public Vector toLinkIDVector()
    {
        // Gives link IDs in path order; contains(Path) and isSamePath compare paths through these
        // IDs.
        if (p_links == null)
            return null;

        Vector idv = new Vector();
        for (int i=0; i<p_links.size(); i++)
        {
            Link link = (Link)p_links.elementAt(i);
            idv.add(new Integer(link.getID()));
        }

        return idv;
    }

    public Vector toNodeVector()
    {
        return toNodeVector(true);  // return all nodes, by default
    }

    public Vector toNodeVector(boolean withEndNodes)
    {
        // With withEndNodes false the first and last entries are dropped, so a one-link path
        // yields an empty vector; a path without links yields null.
        Node[] nodes = getNodeArray();
        Vector vector = null;
        if (nodes != null)
        {
            vector = new Vector();
            if (withEndNodes)
            {
                for (int i=0; i<nodes.length; i++)
                    vector.addElement(nodes[i]);
            }
            else
            {
                for (int i=1; i<nodes.length-1; i++)
                    vector.addElement(nodes[i]);
            }
            nodes = null;
        }

        return vector;
    }

    public int getID() 
    {
        return p_id;
    }

    public void setID(int id)
            throws NetworkDataException
    {
        // While the path belongs to a network it is deleted under the old ID before p_id changes
        // and then added back, so the network's ID index follows the change.
        if (p_id == id)
            return;

        if (p_network != null)
        {
            p_network.deletePath(p_id);
            p_id = id;
            p_network.addPath(this);
       }
       else
           p_id = id;
    }

    public String getType()
    {
        return p_type;
    }

    public void setType(String newType)
    {
        // compareTo skips notification when the type is unchanged; when p_type is null the new
        // value is always stored.
        if (p_type != null && p_type.compareTo(newType) == 0)
            return;

        p_type = newType;

        if (p_network != null)
        {
            ((NetworkImpl)p_network).modifyElement(this);
        }
    }


    public String getName()
    {
        return p_name;
    }
    public void setName(String name)
    {
        if (p_name != null && p_name.compareTo(name) == 0)
                 return;

        // The old string ID is read before the rename so the network can move its name-keyed entry
        // from the old key to the new one.
        String old_stringID = null;
        if (p_network != null)
            old_stringID = ((NetworkImpl)p_network).getStringID(this);
        p_name = name;
        if ( old_stringID != null && p_network !=null)
            ((NetworkImpl)p_network).updateStringID(this, old_stringID);

        if (p_network != null)
        {
            ((NetworkImpl)p_network).modifyElement(this);
        } 
    }
    /**
     * Get the cost from the initial node to the final node involved in 
     * this path, including its start/end nodes costs, if any
     */
    public double getCost()
    {
        // setCost can store any value, including a negative one; callers always see its magnitude.
        return Math.abs(p_cost);
    }
    public void setCost(double cost)
    {
        p_cost = cost;
    }

    public Vector getPathLinksVector()
    {
        // Same live Vector as toLinkVector; getCommonLinks, subtract and removeLinks copy it
        // before editing.
        return p_links;
    }    

    public Vector getPathNodesVector()
    {
        Vector v = new Vector();
        Node[] nodes = getNodeArray();
        if (nodes != null)
            for (int i=0; i<nodes.length; i++)
                v.add(nodes[i]);
        return v;
    }    
    /**
     * Get the summed link cost from the subpath startNode to the subpath endNode
     * on this path.
     */
    public double pathCost( Node subPathStartNode ,  Node subPathEndNode)
    {
        // Only link costs are summed; node costs are never included.
        double cost=0.0;
        if(subPathStartNode==null || subPathEndNode==null) return cost;
        
       
        // lIdx is the node position of the sub-path start, and rIdx is one less than the end
        // node's position found from there, i.e. the last link before it. Example: nodes A B C D,
        // sub-path A to C: lIdx 0, C at 2, rIdx 1, so links 0 and 1 are summed.
        int lIdx = indexOf(subPathStartNode);
        int rIdx = indexOf(subPathEndNode,indexOf(subPathStartNode))-1;
        Link[] links = getLinkArray();
        for (int i=lIdx; i<= rIdx; i++)
              cost = cost + links[i].getCost();        
       
        links = null;
        return cost;
    }

    public Link[] getLinkArray()
    {
        // Returns null for an empty path, so callers check for null before using length.
        Link[] links = null;
        if (p_links != null && p_links.size() != 0)
            links = (Link[])p_links.toArray(new Link[0]);
        return links;
    }

    public Iterator getLinks()
    {
        // Iterates the live link Vector; an empty iterator is returned only when p_links is null.
        if (p_links == null)
            return (new Vector(1)).iterator();

        return p_links.iterator();
    }

    public Network getNetwork()
    {
        return p_network;
    }

    public int size()
    {
        if (p_links == null)
            return 0;
        return p_links.size();
    }

    public int getNoOfLinks()
    {
        return size();
    }

    public String toString()
    {
        // Prints each node ID followed by the link ID in parentheses, walking from the start node
        // the same way getNodeArray does. Example: links 10 and 11 from node 1 print 1( 10 )2( 11
        // )3. The vertex count shown is always the link count plus one.
        StringBuffer buf = new StringBuffer();
        buf.append("\nPath Information:\n");

        buf.append("PathID: " + p_id + ",Name: " + p_name + ", Type: " + p_type  + ", Simple: " + p_isSimple + "\n");
        if (p_links != null)
        {
            Node tmp = p_startNode, sc = null;
            buf.append("Links [" + p_links.size() + "], Vertices [" + (p_links.size()+1) + "]\n");
            if (p_links.size() > 0)
            {
                Enumeration e = p_links.elements();
                while (e.hasMoreElements())
                {
                    Link link = (Link)e.nextElement();
                    if (link.getStartNode().getID() == tmp.getID())
                        sc = link.getEndNode();
                    else
                        sc = link.getStartNode();

                    buf.append(tmp.getID() + "( " + link.getID() + " )");

                    tmp = sc;
                }
                buf.append(sc.getID());
            }
            else
                    buf.append(p_startNode.getID());
        }
        // The TSP node order is printed only for TSP paths and needs a stored order array.
        if(this.isTspPath())
        {
         buf.append("\nTsp Node Order ["); 
         for (int i=0; i<p_tspNodeOrder.length; i++)
              buf.append(p_tspNodeOrder[i].getID() + " ");
         buf.append("]"); 
        }

        buf.append("\nPath Cost: " + getCost() + " \n");
        return buf.toString();
    }

    public int compareTo(Object obj0)
    {
        // Ordering keys, in turn: cost, start node ID, end node ID, link count, then link IDs
        // position by position. Paths that differ only in ID, name or geometry compare as 0.
        if (p_cost > ((Path) obj0).getCost())
            return 1;
        else if (p_cost < ((Path) obj0).getCost())
            return -1;
        else    // use start-node IDs
        {
            if (getStartNode().getID() > ((Path)obj0).getStartNode().getID())
                return 1;
            else if (getStartNode().getID() < ((Path)obj0).getStartNode().getID())
                return -1;
            else    // use end-node IDs
            {
                if (getEndNode().getID() > ((Path)obj0).getEndNode().getID())
                    return 1;
                else if (getEndNode().getID() < ((Path)obj0).getEndNode().getID())
                    return -1;
                else    // same start-end node IDs
                {
                    // At this point both paths share cost and end nodes, so the longer path sorts
                    // after the shorter one.
                    Path obj = (Path)obj0;
                    int countC = 0;
                    int countO = 0;

                    if (p_links != null)
                        countC = size ();
                    if (obj != null)
                        countO = obj.size ();

                    if (countC == 0 && countO == 0)
                        return (0);
                    else if (countC > countO)
                        return (1);
                    else if (countC < countO)
                        return (-1);

                    for (int i = 0; i < countC; i++)
                    {
                        int linkID1 = getLinkAt (i).getID();
                        int linkID2 = obj.getLinkAt (i).getID();

                        if (linkID1 > linkID2)
                            return (1);
                        else if (linkID1 < linkID2)
                            return (-1);
                    }

                    return (0);
                }
            }
        }
    }

    public boolean equals(Object obj)
    {
        // Cost is compared within 1E-8 so that small floating-point differences from incremental
        // updates still count as equal.
        final double compareTol = 1E-8;
        if (!(obj instanceof Path))
            return false;
        else
        {
            Path p = (Path)obj;
            // ID, simple flag, end-node IDs and link count must all match before the link IDs are
            // compared in order.
            if (p_id == p.getID() && p_isSimple == p.isSimple() &&
                p_startNode.getID() == p.getStartNode().getID() && 
                p_endNode.getID() == p.getEndNode().getID() &&
                getNoOfLinks() == p.getNoOfLinks() && 
                !(Math.abs(p_cost - p.getCost()) > compareTol))
            {
                Vector v1 = toLinkVector();
                Vector v2 = ((PathImpl)p).toLinkVector();

                for (int i=0; i<v1.size(); i++)
                {
                    Link link1 = (Link)v1.elementAt(i);
                    Link link2 = (Link)v2.elementAt(i);

                    if (link1.getID() != link2.getID())
                        return false;
                }
                return true;
            }
            else
                return false;
        }
    }

    /**
     * Serializes only IDs for nodes and links, not the objects; the path must be rebound to a
     * network with findNetworkInfo after reading. Network, TSP data and named user data are not
     * written.
     */
    private void writeObject(ObjectOutputStream out)
            throws IOException
    {
        out.writeInt(p_id);
        out.writeObject(p_name);
        out.writeObject(p_type);
        // The end nodes are written by ID only, so p_startNode and p_endNode must be non-null when
        // serializing.
        out.writeInt(p_startNode.getID());
        out.writeInt(p_endNode.getID());
        out.writeDouble(p_cost);

        if (p_links == null)
            out.writeInt(0);
        else
        {
            out.writeInt(p_links.size());
            Enumeration e = p_links.elements();
            while (e.hasMoreElements())
            {
                Link link = (Link)e.nextElement();
                out.writeInt(link.getID());
            }
        }
        out.writeObject(p_geom);
        out.writeObject(p_userData);
        out.writeBoolean(p_isSimple);
    }

    private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException
    {
        // Fields are read in exactly the order writeObject wrote them, so any change to one method
        // must be mirrored in the other.
        p_id = in.readInt();
        p_name = (String) in.readObject();
        p_type = (String) in.readObject();
        p_startNodeID = in.readInt();
        p_endNodeID = in.readInt();
        p_cost = in.readDouble();
        // The links come back as Integer IDs and the node references stay null; getNodeArray, clip
        // and similar calls need findNetworkInfo to run first.
        p_links = new Vector();

        int size = in.readInt();
        for (int i=1; i<=size; i++)
        {
            int linkID = in.readInt();
            p_links.addElement(new Integer(linkID));
        }
        p_geom = (JGeometry) in.readObject();
        p_userData = in.readObject();
        p_isSimple = in.readBoolean();
    }

    /**
     * Checks if this path is connected with given argument path, which may be null.
     *
     * @param   path    path to be connected with
     * @return true for connected from either direction, false for non-connection
     */
    public boolean isConnected (Path path)
    {
        // Only junctions from this end to the other's start, or from the other's end to this
        // start, count. Two paths that share just their start nodes are not connected.
        if (this != null && path != null)
        {
            if (p_startNode.getID() != path.getEndNode().getID() &&
                p_endNode.getID () != path.getStartNode().getID())
                return (false);

            return (true);
        }
        else
            return (false);
    }

    /**
     * Splits this path at given link position and returns 
     * an array of two resultant paths.
     */
    public Path[] split (int linkPos)
    {
        // linkPos is checked through getNodeAt, so values from 0 to size() are accepted and
        // anything else yields null.
        Network network = getNetwork();
        Node node = getNodeAt(linkPos);
        if (node == null)
            return null;

        Path[] paths = new Path[2];
        paths[0] = clip (0, linkPos);
        // clip returns null when its indices are equal, so splitting at 0 leaves the first part
        // null and splitting at size() leaves the second part null.
        paths[1] = clip (linkPos, size());

        return paths;
    }

    /**
     * Splits this path at specified node, which is obtainable from getNodeAt (int)
     */
    public Path[] split (Node splitNode)
    {
        // clip compares the node by reference, so splitting at the start node leaves the first
        // part null and splitting at the end node leaves the second part null.
        if (this == null || splitNode == null)
            return null;

        Path[] paths = new Path[2];
        paths[0] = clip (getStartNode(), splitNode);
        paths[1] = clip (splitNode, getEndNode());

        return paths;
    }

    public Path concatenate (Path path)
    {
        // The paths must share the same network object and must touch at an end; otherwise null is
        // returned.
        boolean sameDir = true;

        if (this == null)
            return (path);

        if (path == null)
            return (this);

        if (getNetwork() != path.getNetwork())
            return (null);

        // check for connection
        if (!isConnected (path))
            return (null);

        Node startNode, endNode;

        // When the paths touch at both ends they form a loop, and this path is placed first.
        if (getEndNode().getID() == path.getStartNode().getID() &&
            getStartNode().getID() == path.getEndNode().getID())
        {
            // can be either way, so defaulting
            startNode = getStartNode();
            endNode = path.getEndNode();
        }
        else if (getEndNode().getID() == path.getStartNode().getID())
        {
            startNode = getStartNode();
            endNode = path.getEndNode();
        }
        else
        {
            // The only remaining joint is the other path's end at this path's start. Example: this
            // B→C and other A→B give a new path A→C with the other path's links first.
            sameDir = false;
            startNode = path.getStartNode();
            endNode = getEndNode();
        }

        // The links are added through appendLink, so the new path's cost is rebuilt and counts
        // node costs once per distinct node.
        Path newPath = NetworkFactory.createPath (startNode, endNode);

        if (sameDir)        // this path first, then the given path
        {
            Link[] links = getLinkArray();
            for (int i = 0; i < links.length; i++)
                ((PathImpl)newPath).appendLink (links[i]);

            links = path.getLinkArray();
            for (int i = 0; i < links.length; i++)
                ((PathImpl)newPath).appendLink (links[i]);
        }
        else                // given path first, then this path
        {
            Link[] links = path.getLinkArray();
            for (int i = 0; i < links.length; i++)
                ((PathImpl)newPath).appendLink (links[i]);

            links = getLinkArray();
            for (int i = 0; i < links.length; i++)
                ((PathImpl)newPath).appendLink (links[i]);
        }

        return newPath;
    }

    public Path clip (int startIndex, int endIndex)
    {
        // Indices are node positions: startIndex is clamped up to 0 and endIndex down to the link
        // count. Example: clip(1,3) on a four-link path returns links 1 and 2.
        if (this == null || startIndex == endIndex)
            return (null);

        Network network = getNetwork();

        if (startIndex < 0)
            startIndex = 0;

        if (endIndex > getNoOfLinks())
            endIndex = getNoOfLinks();

        // An index still above the link count after clamping cannot occur, but a startIndex beyond
        // it makes getNodeAt return null, and the node-based clip then returns null.
        Node startNode = getNodeAt (startIndex);
        Node endNode   = getNodeAt (endIndex);

        // obtain old-path portion between start/end nodes
        return (clip (startNode, endNode));
    }

    public Path clip (Node startNode, Node endNode)
    {
        // Nodes are compared by reference, so they must be the path's own Node objects, not
        // lookalikes with the same ID.
        if (this == null || startNode == null || endNode == null)
            return (null);

        if (startNode == endNode)
            return (null);

        // obtain old-path portion between start/end nodes
        if (p_links == null || p_links.size() == 0)
            return (null);

        // The result is created before validation and simply dropped when the bounds check fails.
        Path path = NetworkFactory.createPath (startNode, endNode);

        int linkID11 = -1, linkID12 = -1;

        // index2 is one less than the end node's position found from the start position onward,
        // i.e. the last link to copy. Example: nodes A B C D, clip(B, D): index1 1, D at 3, index2
        // 2, links 1 and 2. An end node that occurs only before the start gives -2 and null.
        int index1  = indexOf (startNode);
        int index2  = (index1 == -1) ? -1 : indexOf (endNode, index1) - 1;

        if (index1 == -1 || index2 == -1 || index1 > index2)
            return (null);

        for (int i=index1; i<=index2; i++)
        {
            Link link = (Link)p_links.elementAt(i);
            ((PathImpl)path).appendLink (link);
        }

        return (path);
    }

/**
   this function returns the geometry between the startIndex and endIndex links.
   If the startIndex and endIndex indexes are same, then the geometry would
   be calculated between the start node and end node of that link.

*/
    public JGeometry clipGeometry (int startIndex, double sPercentage, int endIndex,double ePercentage, double tolerance)
                   throws NetworkDataException
            
    {
        // logical path, not supported
        if (isLogical() || !isSimple()) 
            return null;

        // if path geometry does not exist then compute it and store it.
        if (p_geom == null)
           computeGeometry(tolerance);

        // Link geometries are clipped and joined, which is supported only for line strings.
        if (!NetworkUtility.isLineStringGeometry(p_geom))
            throw new NetworkDataException("Only LineString geometry is supported in clipping!");
           
        //check for null or empty path
        if (p_links == null || p_links.size() <=0) 
            throw new NetworkDataException("Path has no links!");

        // check for invalid parameters	
        if (startIndex < 0 || startIndex >= p_links.size() ||
            endIndex < 0  || endIndex >= p_links.size() ||
            startIndex > endIndex)
            throw new NetworkDataException("Link index error!");

        // The percentages are fractions from 0 to 1 of a link's length, not percent values.
        if (sPercentage < 0 || sPercentage > 1.0 || ePercentage < 0 || ePercentage > 1.0)
          throw new NetworkDataException("Percentage information error!");
          
        JGeometry startPart    = null;
        JGeometry endPart      = null;
        JGeometry segmentPart  = null;        
        JGeometry clippedGeometry = null;

        Link startLink = getLinkAt(startIndex);
        Link endLink   = getLinkAt(endIndex);        

        Link[] links = getLinkArray();
        Node[] nodes = getNodeArray();

        Link link    = null; // scratch pad
        
        // Single-link case: the link geometry is first oriented to start at this path's node, then
        // clipped between the two fractions. When the path crosses the link against its own
        // direction, the fractions are mirrored. Example: s 0.2, e 0.6 on a reversed link clip 0.4
        // to 0.8 of the oriented geometry.
        if (startIndex == endIndex)
        {            
            // path has a single link finding the sub-set of geometry
            if (startLink != null)
            {
               link = startLink;
               JGeometry linkGeometry = link.getGeometry();
               // An order of 0 means the path node lies at neither end of the link geometry within
               // tolerance, and the whole result is then null.
               int order = reversedGeometry (nodes [startIndex], linkGeometry, tolerance);
               if (order == 0)
               {
                  return null;
               }            
               else if (order == -1)
               {
                 linkGeometry = NetworkUtility.reverseGeometry(linkGeometry);
               }

               if (startLink.getStartNode() == nodes[startIndex])
               {
                  clippedGeometry = NetworkUtility.clipGeometry(linkGeometry,sPercentage/1.0,ePercentage/1.0);
               } else {
                  clippedGeometry = NetworkUtility.clipGeometry(linkGeometry,(1.0-ePercentage)/1.0,(1.0-sPercentage)/1.0);
               }
            }
            return  clippedGeometry;
        }
        
        // Find geometry for the first link between the percentage and end node of link
        if (startLink != null)
        {
           // The first link contributes the part from sPercentage to its far end, mirrored to
           // 1-sPercentage when it is crossed backwards. A link without stored geometry
           // contributes nothing here, unlike the middle links, whose geometry is computed.
           JGeometry linkGeometry = startLink.getGeometry();

           if (linkGeometry != null)
           {
   	      int order = reversedGeometry (nodes [startIndex], linkGeometry, tolerance);
      	      if (order == 0)
              {
                 return null;
              }            
      	      else if (order == -1)
                 linkGeometry = NetworkUtility.reverseGeometry(linkGeometry);
                     
              if (startLink.getStartNode() == nodes[startIndex])
              {
                 startPart = NetworkUtility.clipGeometry(linkGeometry, sPercentage/1.0, 1.0);
              } else {
                 startPart = NetworkUtility.clipGeometry(linkGeometry, (1.0-sPercentage)/1.0, 1.0);
              }
           }   
        }

        // find geometry for the second halflink between start node and percentage
        if (endLink != null)
        {
           // The last link contributes the part from its start to ePercentage, mirrored to
           // 1-ePercentage when it is crossed backwards.
           JGeometry linkGeometry = endLink.getGeometry();
           if (linkGeometry != null)
           {
              int order = reversedGeometry (nodes [endIndex], linkGeometry, tolerance);
              if (order == 0)
                   return null;
      	      else if (order == -1)
                 linkGeometry = NetworkUtility.reverseGeometry(linkGeometry);

              if (endLink.getStartNode() == nodes[endIndex])
              {
                 endPart = NetworkUtility.clipGeometry(linkGeometry, 0.0,ePercentage/1.0);
              } else {
                 endPart = NetworkUtility.clipGeometry(linkGeometry, 0.0,(1.0-ePercentage)/1.0);
              }
           }
        }

        // find geometry for the links in between the two teminal links
        for (int i = startIndex+1; i < endIndex; i++)
        {
            // Middle links have their geometry derived from node coordinates when none is stored,
            // are oriented along the path, and are joined in order.
            JGeometry linkGeometry = links[i].getGeometry();
            if (linkGeometry == null)
                //if link geometry doesnot exist,then computer it 
                linkGeometry = NetworkUtility.linkGeometry(links[i]);
             int order = reversedGeometry (nodes [i], linkGeometry, tolerance);
      	     if (order == 0)
                return null;
      	     else if (order == -1)
                linkGeometry = NetworkUtility.reverseGeometry(linkGeometry);

             if ( i == startIndex + 1 )
                 segmentPart = linkGeometry;  
             else
                 segmentPart = NetworkUtility.concatenateGeometry(segmentPart,linkGeometry,tolerance);
        }
        
        // construct the geometry as start percentage node to end node of the start link to middle path nodes to 
        // start node to end percentage
        JGeometry middlePart = null;
        // The pieces are joined in travel order, start, middle, end, and a missing start or middle
        // piece is skipped.
        if (startPart == null)
           middlePart = segmentPart;
        else
           middlePart = NetworkUtility.concatenateGeometry(startPart,segmentPart,tolerance);

        if (middlePart == null)
           clippedGeometry = endPart;
        else
           clippedGeometry = NetworkUtility.concatenateGeometry(middlePart, endPart, tolerance);

        return clippedGeometry;
    } 


        //deep copy
    public Object clone()
    {
        // The result of super.clone is discarded and any exception is ignored; the copy comes
        // entirely from PathImpl(Path).
        try {
            super.clone();
            } catch (Exception e)
        {
        }

        // The copy shares Link objects and user data but gets its own link Vector and geometry,
        // and drops name, type and network.
        return (new PathImpl (this));
    }

    // slower than clip() and returns only array of links
    private Link[] partialPath (int startIndex, int endIndex)
    {
        // startIndex and endIndex are node positions; both must resolve to nodes that lie on the
        // path before clip builds a temporary path whose links are returned.
        Network network = getNetwork();

        Node startNode = getNodeAt (startIndex);
        Node endNode  = getNodeAt (endIndex);

        if (startNode == null || endNode == null)
            return (null);

        // verify
        if (!contains (startNode) || !contains (endNode))
            return (null);

        // create a temporary path for verification
        Path tmpPath = clip (startIndex, endIndex);

        if (tmpPath == null)
            return (null);

        return (tmpPath.getLinkArray());    // should be null at first or last node??
    }

    // slower than clip() and returns only array of links
    private Link[] partialPath (Node startNode, Node endNode)
    {
        // Both nodes must lie on the path by ID; the temporary path from clip supplies the links,
        // and null comes back when no forward sub-path joins them.
        if (startNode == null || endNode == null)
            return (null);

        // verify
        if (!contains (startNode) || !contains (endNode))
            return (null);

        // create a temporary path for verification
        Path tmpPath = clip (startNode, endNode);

        if (tmpPath == null)
            return (null);

        return (tmpPath.getLinkArray());    // should be null at first or last node??
    }

    /**
    * Helper function that validates this path and returns an empty string if 
     * valid, or an error string if invalid.
     */
    public String validateWithErrorMsg ()
    {
        // Problems are collected in order, as connectivity, repeated links, repeated nodes and
        // then cost consistency; an empty path stops after the first message.
        StringBuffer buffer = new StringBuffer();

        if (size() == 0)
        {
            buffer.append ("->Path is Empty...\n");
            return (buffer.toString());
        }

        // verifies link connectivity
        for (int i=0; i<size()-1; i++)
        {
            Link link = (Link)p_links.elementAt(i);
            Link nextlink = (Link)p_links.elementAt(i + 1);

            if (link == null)
            {
                buffer.append ("->Link: " + i + " is null...\n");
            }

            if (nextlink == null)
            {
                    buffer.append ("->Link: " + (i + 1) + " is null...\n");
            }

            // In a directed network each link must end where the next link starts. Otherwise any
            // shared endpoint between neighbouring links is accepted.
            if (getNetwork().isDirected ())
            {
                if (link.getEndNode().getID() != nextlink.getStartNode().getID ())
                {
                    buffer.append ("Links: " + link.getID ()+ " and " + nextlink.getID ()+ " not connected...\n");
                    continue;
                }
            }
            else
            {
                // treat this network as undirected since no direction is possible
                if (link.getEndNode().getID() != nextlink.getStartNode().getID () &&
                    link.getStartNode().getID() != nextlink.getStartNode().getID () &&
                    link.getEndNode().getID() != nextlink.getEndNode().getID () &&
                    link.getStartNode().getID() != nextlink.getEndNode().getID ())
                {
                    buffer.append ("Links: " + link.getID ()+ " and " + nextlink.getID ()+ " not connected...\n");
                    continue;
                }
            }
        }

        // verifies redundant links
        double totalCost = 0;
        Link[] linkArray = getLinkArray();

        // Duplicates are counted by object reference. A link stored twice is reported once for
        // each of its occurrences, each time as appearing 2 times.
        for (int i=0; i<linkArray.length; i++)
        {
            Link link = (Link)linkArray[i];
            // Only link costs are added up, so the final check matches getCost only when the path
            // carries no node cost.
            totalCost += link.getCost(); // add up cost

            int count = 0;
            for (int j=0; j<linkArray.length; j++)
            {
                if (link == linkArray[j]) // accurate since same object??
                    count += 1;
            }

            if (count > 1)
            {
                buffer.append ("Redundant Link: " + link.getID ()+ " appears " + count + " times in Path...\n");
            }
        }

        // verifies redundant nodes
        Node[] nodeArray = getNodeArray();

        // Repeats are counted only at later positions, with the first slot never the counted node
        // and the last slot never the match. A node is reported only when two or more later slots
        // hold the same object.
        for (int i=0; i<nodeArray.length; i++)
        {
            Node node = (Node)nodeArray[i];
            int count = 0;
            for (int j=i+1; j<nodeArray.length; j++)
            {
                if (node == nodeArray[j] && i != 0 && j != nodeArray.length-1) // accurate since same object??
                    count += 1;
            }

            if (count > 1)
            {
                    buffer.append ("Redundant Node: " + node.getID ()+ " appears " + count + " times in Path...\n");
            }
        }

        // verifies cost summation consistencies
        if (Math.abs (totalCost - getCost ()) > 1E-8)
            buffer.append ("Inconsistent Path Cost vs. Link Cost Summation... " + totalCost + " : " + getCost());

        linkArray = null;
        nodeArray = null;

        return (buffer.toString());
    }

    /**
     * Get the geometry of the object.
     * @return a JGeometry object
     */
     public JGeometry getGeometry()
     {
        return p_geom;
     }

    /**
     * Set the geometry of the object.
     */
     public void setGeometry(JGeometry geom)
     {
        // Unlike computeGeometry, this setter notifies the owning network.
        p_geom = geom;
        if (p_network != null)
            ((NetworkImpl)p_network).modifyElement(this);
     }

    /**
     * Is this path logical, i.e. is its start node a logical node?
     */
     public boolean isLogical()
     {
         // Needs a resolved start node, so it fails between readObject and findNetworkInfo.
         return p_startNode.isLogical();
     }

    public boolean isActive()
    {
        // Active means getState finds no inactive link or node.
        return (getState());
    }

    /**
     * Get the user data of this path.
     */
    public Object getUserData()
    {
        return p_userData;
    }

    /**
     * Associate user data with this path.
     */
    public void setUserData(Object value)
    {
       p_userData = value;
    }

    public void setNetwork(Network network)
    {
        // Only stores the reference; links and nodes are resolved by findNetworkInfo, not here.
        p_network = network;
    }

    public void findNetworkInfo (Network network) throws NetworkDataException
    {
        // Required after deserialization: it turns the stored IDs back into the network's Node and
        // Link objects.
        if (network == null)
            return;

        // The nodes are always looked up again by ID, even on a path whose links are already
        // resolved.
        p_startNode = network.getNode(p_startNodeID);
        p_endNode   = network.getNode(p_endNodeID);

        Vector newLinks = new Vector();
        Link link;

        // Only the first element is checked, so the Vector is assumed to be either all Integer IDs
        // or all links. The serialized cost is kept and not recomputed.
        if (p_links != null && p_links.size() > 0 && p_links.elementAt(0) instanceof Integer)
        {
            for (int i=0; i<p_links.size(); i++)
            {
                link = network.getLink(((Integer)p_links.elementAt(i)).intValue());
                newLinks.addElement(link);
            }
            p_links.clear();
            p_links = newLinks;
        }

        // The network is set last, so lookup failures in getNode or getLink leave p_network
        // unchanged.
        p_network = network;
    }

    public boolean isSimple()
    {
        return p_isSimple;
    }

    /**
     * Used to create a PathImpl by assigning a new vector of links.
     *
     * @param linkVector: input Vector of links (arguments may be null)
     */
    public void setPathLinks (Vector linkVector)
    {
        // The current Vector is cleared before the new one is stored, so linkVector must be a
        // different Vector from the one toLinkVector returns.
        if (this.p_links != null)
            p_links.clear();

        // The caller's Vector becomes the path's own storage; it is not copied.
        p_links = linkVector;
        p_cost = 0.0;
        Network network = getNetwork();

        if (linkVector == null)
            return;

        boolean nodeCost = false;
        if (network != null && network.hasNodeCost())
            nodeCost = true;

        for (int i=0; i<linkVector.size(); i++)
        {
            Link link = (Link)linkVector.elementAt(i);
            p_cost += link.getCost();
        }

        // Node costs are summed over getNodeArray, so on a simple path a node that appears at two
        // positions counts twice. They apply only when p_network is set and has node costs.
        if (nodeCost)
        {
            Node[] nodes = getNodeArray();
            for (int i=0; i<nodes.length; i++)
                p_cost += nodes[i].getCost();
        }

        if (p_network != null)
        {
            ((NetworkImpl)p_network).modifyElement(this);
        } 
    }

    /**
     * Directive to update the existing cost of this path
     *
     */
    public void update()
    {
        // Rebuilds the cost from scratch with the same rule as setPathLinks, for use after link or
        // node costs change.
        if (p_links == null)
            return;
        p_cost = 0.0;
        for (int i=0; i<p_links.size(); i++)
        {
            Link link = (Link)p_links.elementAt(i);
            p_cost += link.getCost();
        }

        Network network = getNetwork();
        if (network != null && network.hasNodeCost())
        {
            Node[] nodes = getNodeArray();
            if (nodes != null)
                for (int i=0; i<nodes.length; i++)
                    p_cost += nodes[i].getCost();
        }
    }

    public boolean getState()
    {
        // An empty path counts as active; any inactive link or node, start and end included, makes
        // it inactive.
        Link[] links = getLinkArray();
        Node[] nodes = getNodeArray();

        if (links != null)
        {
            for (int i=0; i<links.length; i++)
                if (!links[i].getState())
                    return (false);
        }

        if (nodes != null)
        {
            for (int i=0; i<nodes.length; i++)
                if (!nodes[i].getState())
                    return (false);
        }
        return (true);
    }

    public boolean isTemporary()
    {
        // True as soon as any link or node on the path is temporary.
        Link[] links = getLinkArray();
        Node[] nodes = getNodeArray();

        if (links != null)
        {
            for (int i=0; i<links.length; i++)
                if (links[i].isTemporary())
                    return (true);
        }

        if (nodes != null)
        {
            for (int i=0; i<nodes.length; i++)
                if (nodes[i].isTemporary())
                    return (true);
        }
        return (false);
    }

    /**
     * Compute the geometry for this path.The geometry is a LINE STRING
     */
    public void computeGeometry(double tolerance)
    {
        // logical path, not supported
        if (isLogical() || !isSimple())
            return;

        // Every node must have an MD point or p_geom becomes null. Each link geometry, stored or
        // derived, is turned to start at the node at its position and joined in order. An empty
        // path fails at nodes.length.
        Link[] links = getLinkArray();
        Node[] nodes = getNodeArray();

        for (int i=0; i<nodes.length; i++)
            if (nodes[i].getMDPoint () == null)  // no coord for some node
            {
                p_geom = null;
                return;
            }

        JGeometry geom = null, tmpGeom;

        for (int i=0; i<links.length; i++)
        {
            tmpGeom = links[i].getGeometry();
            if (tmpGeom == null)
                tmpGeom = NetworkUtility.linkGeometry (links[i]);

            if (tmpGeom == null) // failed again
            {
                p_geom = null;  // no geometry on subpath
                return;
            }

            // An order of 0 returns at once and leaves any earlier p_geom unchanged, unlike the
            // null assignments above.
            int order = reversedGeometry (nodes [i], tmpGeom, tolerance);
            if (order == 0)
                return;
            else if (order == -1)
                tmpGeom = NetworkUtility.reverseGeometry (tmpGeom);

            if ( i == 0 )
                    geom = tmpGeom;
            else
                    // this may still return null under some extreme conditions
                    geom = NetworkUtility.concatenateGeometry (geom, tmpGeom,tolerance);
        }

        p_geom = geom;
    }

    //private function to reverse the geometry.
    private int reversedGeometry (Node node, JGeometry geom, double tol)
    {
        // Returns 1 when the node matches the geometry's first point, -1 when it matches the last
        // point, and 0 when neither matches or an argument is null.
        if (node == null || geom == null)
            return 0;

        double[] segmentFirstPt = geom.getFirstPoint ();
        double[] segmentLastPt  = geom.getLastPoint();
        double[] startOrd = node.getOrd();
        int dim = startOrd.length;
        boolean tag = true;
        double meterTolerance = Math.abs(tol);

        // The first point is tested first, so a geometry that starts and ends at the node is never
        // reversed.
        if (samePt(startOrd, segmentFirstPt, meterTolerance))
            return 1;   // no reverse, same order

        if (samePt(startOrd, segmentLastPt, meterTolerance))
            return -1;  // reversed order

        return 0;       // no common point?!
    }

    // low-level
    // helper to check two points are within meterTolerance within each direction
    // meterTolerance should be non-negative
    private boolean samePt(double[] pt1, double[] pt2, double meterTolerance)
    {
        // The tolerance is applied per coordinate, as a box rather than a distance. Example: with
        // tolerance 0.5, (0,0) and (0.4,0.4) match although they are about 0.57 apart. pt2 needs
        // at least as many coordinates as pt1.
        for (int k=0; k<pt1.length; k++)
        {
            if (Math.abs(pt1[k] - pt2[k]) > meterTolerance)
                return false;
        }
        return true;
    }

    public double getDuration()
    {
       // Adds the durations of every node in getNodeArray, start and end included, to those of
       // every link.
       double duration = 0.0;
       
       Node[] nodes = getNodeArray(); 
       Link[] links = getLinkArray();

       if (nodes != null)
           for (int i=0; i<nodes.length; i++)
              duration += nodes[i].getDuration();

       if (links != null)
           for (int i=0; i<links.length; i++)
              duration += links[i].getDuration();

       return duration;
    }    

    public void setUserData(String name, Object obj)
    {
        // Unlike setUserData(Object), this named form notifies the network.
        if (p_data == null)
            p_data = new HashMap();

        p_data.put(name, obj);

        if (p_network != null)
        {
            ((NetworkImpl)p_network).modifyElement(this);
        } 
    }

    public Object getUserData(String name)
    {
        if (p_data == null)
            return null;
        else
            return p_data.get(name);
    }

    public void setTspNodeOrder(Node[] nodes)
    {
       // Does nothing unless makeTspPath(true) ran first; the array is copied, so later edits by
       // the caller do not affect the path.
       if (!isTspPath() || nodes==null) return; 
       p_isTspPath = true;
       p_tspNodeOrder = new Node[nodes.length]; 
       System.arraycopy(nodes, 0, p_tspNodeOrder, 0, nodes.length); 
    }

    public void setTspNodeDuration(Node[] nodeSeq, HashMap nodeDurationMap)
    {
       // Requires a TSP path and a non-empty nodeSeq, because row 0 is filled without a length
       // check.
       if (!isTspPath() || nodeSeq==null || 
           nodeDurationMap==null) return; 

       if(nodeSeq==null || nodeDurationMap==null) return;          
       p_tspNodeDuration = (double[][])null; 
       double[][] tspNodeDuration = new double[nodeSeq.length][2];
       // Each row is {arrival, departure}. The first node arrives at 0 and leaves after its own
       // duration.
       tspNodeDuration[0][0] = 0.0;
       tspNodeDuration[0][1] = nodeSeq[0].getDuration();
              
       for(int i=1; i<=nodeSeq.length-1; i++)
       {
          double prevStartTime = tspNodeDuration[i-1][0];
          Node preNode = nodeSeq[i-1]; 
          Node curNode = nodeSeq[i]; 
          double immediateTimeSpan = getDuration(nodeDurationMap, preNode, curNode);
          // Arrival is the previous row's arrival plus the map's time span from the previous node,
          // minus this node's own duration. Example: node0 duration 5 gives [0,5]; span 12 and
          // node1 duration 3 give arrival 9 and departure 12. A missing span gives infinity.
          tspNodeDuration[i][0] = prevStartTime + immediateTimeSpan - curNode.getDuration();
          tspNodeDuration[i][1] = tspNodeDuration[i][0]+curNode.getDuration(); 
       }
       p_tspNodeDuration = tspNodeDuration;
    }

    public void makeTspPath(boolean isTspPath)
    {
      p_isTspPath = isTspPath; 
    }

    private double getDuration(HashMap nodeDurationMap, Node fromNode, 
                               Node toNode)
    {
       // nodeDurationMap maps a from-node to a HashMap from to-node to a Double; any missing level
       // yields positive infinity.
       if(!nodeDurationMap.containsKey(fromNode)) return java.lang.Double.POSITIVE_INFINITY;
       HashMap durationMap = (HashMap)nodeDurationMap.get(fromNode); 
       if(durationMap==null || !durationMap.containsKey(toNode)) return java.lang.Double.POSITIVE_INFINITY;
       return ((Double)durationMap.get(toNode)).doubleValue(); 
    }

    public boolean isTspPath()
    {
       return p_isTspPath; 
    }

    public Node[] getTspNodeOrder()
    {
       if(!isTspPath()) 
          return null; 
       else
          return p_tspNodeOrder; 
    }

    public double[][] getTspNodeDuration()
    {
       if(!isTspPath()) 
          return (double[][])null; 
       else
          return p_tspNodeDuration;
    }

    public void extendPath(Link insertLink, Link appendLink) throws NetworkDataException
    {
        // Both links are checked before anything changes, so a thrown NetworkDataException leaves
        // the path as it was.
        if (insertLink == null && appendLink == null)
           return;
            
        Node startNode = null;
        Node endNode = null;
            
        if (insertLink != null)
        {
          // A unidirected insert link must end at the current start, and its start becomes the new
          // start. A bidirected link may touch by either end, and its other end becomes the new
          // start. Nodes are compared by reference.
          if (insertLink.isUnidirected())
          {
              if (p_startNode != insertLink.getEndNode())
                  throw new NetworkDataException("non-connected link in extendPath!");
              startNode = insertLink.getStartNode();
          }
          else
          {
              if (p_startNode != insertLink.getStartNode() && 
                  p_startNode != insertLink.getEndNode())
                  throw new NetworkDataException("non-connected link in extendPath!");

              if (p_startNode == insertLink.getStartNode())
                  startNode = insertLink.getEndNode();
              else
                  startNode = insertLink.getStartNode();
          }
        }
            
        if (appendLink != null)
        {
          if (appendLink.isUnidirected())
          {
              if (p_endNode != appendLink.getStartNode())
                  throw new NetworkDataException("non-connected link in extendPath!");
              endNode = appendLink.getEndNode();
          }
          else
          {
              if (p_endNode != appendLink.getStartNode() && 
                  p_endNode != appendLink.getEndNode())
                  throw new NetworkDataException("non-connected link in extendPath!");

              if (p_endNode == appendLink.getStartNode())
                  endNode = appendLink.getEndNode();
              else
                  endNode = appendLink.getStartNode();
          }
        }

        // insertLink and appendLink update the cost. The end fields are then set directly, so
        // p_startNodeID and p_endNodeID keep their old values and the network is not notified,
        // unlike setStartNode.
        if (insertLink != null)
        {
          insertLink(insertLink);
          p_startNode = startNode;
        }

        if (appendLink !=null)
        {
          appendLink(appendLink);
          p_endNode = endNode;
        } 
    }

    public boolean isLinkReversed(int linkPos)
    {
        // Reversed means the node at this position in travel order is not the link's own start
        // node, compared by reference.
        Link link = getLinkAt(linkPos);
        Node node = getNodeAt(linkPos);
        if (link.getStartNode() == node)
           return false;
        return true;
    }

    public boolean isLinkGeometryReversed(int linkPos, double tolerance)
    {
        // Asks whether the link's geometry starts at the link's end node, independent of how the
        // path crosses it; an order of 0 also gives false.
        Link link = getLinkAt(linkPos);
        JGeometry geom = NetworkUtility.linkGeometry(link); 
        Node node = link.getStartNode();
        int order = reversedGeometry(node, geom, tolerance);
        if (order == -1)
           return true;
        return false;
    }

    public int indexOf(Link link)
    {
	// Link positions come from Vector.indexOf, which matches with equals.
	return indexOf(link, 0);
    }

    public int indexOf(Link link, int index)
    {
       // Searching from index lets callers skip earlier occurrences; -1 means not found.
       if (p_links == null)
           return -1; 
       return p_links.indexOf(link, index);
    }

    public int indexOf(Node node)
    {
        return indexOf(node, 0);
    }

    public int indexOf(Node nd, int index)
    {
        // Searches node positions by reference from index onward. The path needs at least one
        // link, because getNodeArray returns null on an empty path.
        Node[] nodes = getNodeArray();

        for (int i=index; i< nodes.length; i++)
            if (nd == nodes[i])
            {
                nodes = null;
                return (i);
            }

        nodes = null;
        return (-1);
    }

   /**
      returns TRUE if path is simple and all the contiguous connections exists
      // if there is a node common to two not-contiguous segments (could be part of another path)
      // it returns FALSE;
    */
   public boolean isConnected()
   {
      if (p_startNode == null || p_endNode ==null) 
          return false;

      if (getNoOfLinks() == 0)
          return false;

      if (!isSimple())
          return false;

      // The walk follows node IDs: a link that is not bidirected must start at the current node,
      // and a bidirected one may touch it by either end. Each step moves to the link's far end.
      // Example: start 1, links 1→2 and 3-2 bidirected give 2 and then 3, so the end must be 3.
      int currentNodeID = p_startNode.getID();
      Link[] linkArray = getLinkArray();

      for (int i=0; i<linkArray.length; i++)
      {
         Link currentLink = linkArray[i];
         if (!currentLink.isBidirected())
         {
            if (currentLink.getStartNode().getID() != currentNodeID)
               return false;
         } else {
            if (currentLink.getStartNode().getID() != currentNodeID &&
                currentLink.getEndNode().getID() != currentNodeID)
               return false;
         }

         if (currentNodeID == currentLink.getStartNode().getID())
            currentNodeID = currentLink.getEndNode().getID();
         else if (currentNodeID == currentLink.getEndNode().getID())
            currentNodeID = currentLink.getStartNode().getID();
         else
            return false;
      }

      if (currentNodeID != p_endNode.getID())
         return false;

      return true;
   }

   public boolean isValidSimplePath()
   {
     // Valid means connected and simple, with no link stored twice.
     if (!isConnected())
          return false;

     // check to see if any links are repeated.

     //get unique links
     HashSet set = new HashSet(p_links);
     if (containsRepeatingLinks())
          return false;

     return true;
   }

   public boolean containsRepeatingLinks()
   {
    // check to see if any link appears more than once
      HashSet set = new HashSet(p_links);
     // Duplicates are found through the HashSet, so detection follows Link's equals and hashCode.
     if (p_links.size()  > set.size())
          return true;
     return false;
   }
   public Path getSubPath(int start, int end)
   {
      // start and end are node positions, with the same clamping and null results as clip(int,
      // int).
      return clip(start, end);
   }

   /**
    * get the common vertices from 2 paths.
   */

   public  ArrayList getCommonNodes(Path path)
   {
     // Keeps this path's node order and any repeats in it; retainAll matches nodes with equals.
     if (path == null)
         return null;

      ArrayList commonNodes = new ArrayList(getPathNodesVector());      
      commonNodes.retainAll(new ArrayList(((PathImpl)path).getPathNodesVector()));
      return commonNodes;
   }

   /**
    * get the common links between two paths.
   */
   public  ArrayList getCommonLinks(Path path)
   {
    if (path == null)
         return null;

     // The lists start from copies, so the paths' own link Vectors are untouched.
     ArrayList commonLinks = new ArrayList (new Vector(getPathLinksVector()));
           
     commonLinks.retainAll(new ArrayList(new Vector(((PathImpl)path).getPathLinksVector())));

     ArrayList lineToRemove = new ArrayList();  


     for (int i=0; i<commonLinks.size(); i++)
     {
         Link link = (Link)commonLinks.get(i);         
         
         // check directionality
         if (link.isBidirected())
         {
            Node startNode = link.getStartNode();
            Node endNode = link.getEndNode();

            int startNodeIndex1 = 0;
            int endNodeIndex1 = 0;
                        
            // Searches for the node positions begin at the link's position, so earlier visits to
            // its endpoints are ignored.
            int thisLinkIndex = indexOf(link);
            int pathLinkIndex = path.indexOf (link);

            int startNodeIndex2 = indexOf (startNode, thisLinkIndex);
            int endNodeIndex2 = indexOf (endNode, thisLinkIndex);

            startNodeIndex1 = path.indexOf (startNode, pathLinkIndex);
            endNodeIndex1 = path.indexOf (endNode, pathLinkIndex);
            
            // Opposite signs of the end-minus-start position differences mean the paths cross this
            // bidirected link in opposite directions, so it is not shared. Example: +1 here and -1
            // there give -1, and the link is dropped. Links that are not bidirected are kept
            // without this check.
            if ((endNodeIndex2 - startNodeIndex2) * (endNodeIndex1 - startNodeIndex1) < 0)
               lineToRemove.add((Link)link);
         }
     }
     commonLinks.removeAll (lineToRemove);

     return commonLinks;
   }

   // returns all connected subpath that overlap with given path
   public ArrayList getCommonSubPaths(Path path)
   {
        // Both paths must pass isConnected, and the result lists runs of contiguous shared links
        // as sub-paths of this path.
        if (path == null)
            return null;

        if (!isConnected() || !((PathImpl)path).isConnected())
             return null;

        // cannot have repeating links in two paths, since that makes them non-simple.
        ArrayList subPaths = null;

        ArrayList commonLinks = getCommonLinks(path);

        if (commonLinks == null || commonLinks.size() == 0)
            return null;

        if (!isSameDirection(path)) // just to make sure !!
            return (null);

        subPaths = createSubPaths(commonLinks);
        commonLinks = null;
        return subPaths;
   }
   
   ArrayList createSubPaths(ArrayList pathLinks)
   {   
     // pathLinks must be in this path's order, because continuity is read from neighbouring list
     // entries.
     if(pathLinks == null || pathLinks.size() == 0)
          return null;

     // now we need to make sub-paths out of the above links
     int[] linkPosArray = new int[pathLinks.size()];

     Vector duplicatePaths=new Vector();
     // A link that sits directly after the previous list entry in this path continues that entry's
     // run.
     for (int i=0; i<pathLinks.size(); i++)
     {      
        linkPosArray [i] = indexOf ((Link)pathLinks.get (i));
        if (i > 0)
        {
           if (linkPosArray [i] == linkPosArray [i-1]+1)
                duplicatePaths.add (new Integer (i));
        }
     }

     // mark links that continue the preceding link's sub-path
     for (int i=0; i<duplicatePaths.size(); i++)
        linkPosArray[((Integer) duplicatePaths.elementAt (i)).intValue ()] = -1;
     
     HashMap cliplength = new HashMap();

     // form the subpaths
     Vector pathstartidx=new Vector();
     // Each entry that is not -1 starts a run whose length counts the -1 entries after it.
     // Example: positions 0,1,4,5,6 become 0,-1,4,-1,-1, giving runs of length 2 at 0 and length 3
     // at 4.
     for (int i=0; i<linkPosArray.length; i++)
     {
         if (linkPosArray[i] != -1) // starts a new sub-path
         {
             int len = 1;
             int index = linkPosArray[i];
             int k = i+1;
             while (k < linkPosArray.length && linkPosArray[k] == -1)
             {
                len++;
                k++;
             }
             Integer startIndex= new Integer(index);
             pathstartidx.add (startIndex);
             cliplength.put(startIndex,new Integer(len));
             i += len - 1;
         }
     }
     ArrayList subpaths=new ArrayList(pathstartidx.size ());
     Path subPath=null;
     for (int i=0; i<pathstartidx.size (); i++)
     {
         Integer startIndex= (Integer)pathstartidx.elementAt (i);
         int startpos=startIndex.intValue();
         // The run length is added to a link position to get a node position. Example: links 4 to
         // 6 become clip(4,7).
         subPath= clip (startpos, startpos+((Integer)(cliplength.get(startIndex))).intValue());
         subpaths.add (subPath);
      }

    return subpaths;
   }

   /**
    * this method checks if this path is valid and contains atleast 1 link
    * and it is simple.
   */
   public   void validate() throws NetworkDataException
   {
      // Checks run in order, as null ends, empty path, repeated links and connectivity, and the
      // first one that fails throws.
      if (p_startNode==null || p_endNode ==null)
         throw new NetworkDataException("null start or end node in the path");

      if (p_links ==null || p_links.size() ==0 )
         throw new NetworkDataException ("zero length path");

      if (containsRepeatingLinks())
         throw new NetworkDataException("path with repeating links");

       if (!isConnected())
          throw new NetworkDataException("path is not connected");
   }
   /**
    * the two paths are in same direction.
   */
   public  boolean isSameDirection(Path path)
   {
      if (path == null)
         return false;

      ArrayList commonLinks = getCommonLinks(path);
      // Returns false only when path is null or no link is left after getCommonLinks drops links
      // crossed in opposite directions.
      if (commonLinks == null || commonLinks.size () == 0)
          return false;

      for (int i=0; i<commonLinks.size (); i++)
      {
         Link link = (Link)commonLinks.get (i);

         if(link.isBidirected ())
         {
            Node startNode = link.getStartNode();
            Node endNode = link.getEndNode ();
            //if same, then we do not have to do this
            if (startNode == endNode)
               continue;
            int startNodeIndex1 = 0;
            int endNodeIndex1 = 0;
                        
            int thisLinkIndex = indexOf(link);
            int pathLinkIndex = path.indexOf (link);

            int startNodeIndex2 = indexOf (startNode,thisLinkIndex);
            int endNodeIndex2 = indexOf (endNode,thisLinkIndex);

            startNodeIndex1 = ((PathImpl)path).indexOf (startNode, pathLinkIndex);
            endNodeIndex1 = ((PathImpl)path).indexOf (endNode, pathLinkIndex);
            
            if ((startNodeIndex1 - endNodeIndex1) * (startNodeIndex2 - endNodeIndex2) > 0)
                return true;
         }
      }
      return true;

   }

    /**
     * Subtract this path from the input path returning an ArrayList of subpaths.
     * If this path is other path then the entire path is subtrcted and a NULL
     * is returned.If this path does not intersect with the input path then this
     * is the result returned.
    */
   public ArrayList subtract(Path path) throws NetworkDataException
   {
      ///check if the this path is connected.
      ArrayList apaths = new ArrayList();
      // This path must be simple and connected; a null argument yields a one-element list holding
      // a clone.
      if (!isConnected())
         throw new NetworkDataException("path must be simple and connected");
      if (path == null)
      {
         apaths.add((Path)clone());
         return apaths;
      }

      //check if the input path is connected
      if (!((PathImpl)path).isConnected())
         throw new NetworkDataException("path must be simple and connected");

      // With no common links, a one-element list with a clone is returned.
      ArrayList commonLinks = getCommonLinks(path);

      //should return a null if the whole path has to be substracted.

      if ((commonLinks == null ||commonLinks.size () == 0) || !isSameDirection(path))
      {
         //means the path is a path by itself.
         apaths.add((Path)clone());
         return apaths;
      }

      // remove these links from left

      ArrayList newPathLinks = new ArrayList(getPathLinksVector());
      // Removing the shared links leaves gaps, and the remaining links are grouped back into
      // contiguous sub-paths. Example: links L0 to L4 minus L1 and L2 give clip(0,1) and
      // clip(3,5).
      newPathLinks.removeAll(commonLinks);

       // When every link is removed, createSubPaths returns null rather than an empty list.
       return createSubPaths(newPathLinks);


    }

    /**
     * Subtract the input list of path objects from this path,
     * it returns an arraylist of subpaths of this path.
    */
   public  ArrayList subtract(ArrayList paths)throws NetworkDataException
   {
      // This path must be simple and connected; a null or empty list yields a one-element list
      // holding a clone.
      if (!isConnected())
         throw new NetworkDataException("path must be simple and connected");

      ArrayList apaths = new ArrayList();

      if (paths == null || paths.size () == 0)
      {
         apaths.add((Path)clone());
         return apaths;
      }

      ArrayList commonLinks = new ArrayList();
      Path path = null;

      // Shared links from each listed path are pooled, skipping paths that share none or fail
      // isSameDirection; a non-Path element or a disconnected path throws.
      for(int i=0; i<paths.size (); i++)
      {
        if(! (paths.get(i) instanceof Path))
           throw new NetworkDataException("List element is not a Path!");

        path = (Path)paths.get (i);

        //check if the input path is connected
        if (!((PathImpl)path).isConnected())
           throw new NetworkDataException("path must be simple and connected");


         ArrayList commonLinks1 = getCommonLinks(path);
         if (commonLinks1 == null || commonLinks1.size() <= 0)
            continue;

         if (!isSameDirection(path))
            continue;
         commonLinks.addAll(commonLinks1);         
      }
       // All pooled links are removed together, so overlaps between listed paths do no harm.
       ArrayList newPathLinks = new ArrayList(getPathLinksVector());
       newPathLinks.removeAll(commonLinks);

       return createSubPaths(newPathLinks);

   }


    /**
     * add the input path object to this path, it returns an arraylist
     * of paths that could not be added (contiguous) to this path.ie
     * if the input path has to be added at the midpoint then it cannot
     * be added to this path(but can be subtracted).
     */
   public  ArrayList add(Path path)
   {
        // When a merge succeeds the list holds one merged path; otherwise it holds clones of both
        // paths. A null argument, or a path this one already contains, gives just a clone of this
        // path.
        ArrayList apaths = new ArrayList();

        if (path == null || contains(path))
        {
           apaths.add ((PathImpl)clone());
           return apaths;
        }

        ArrayList commonlinks = getCommonLinks (path);
        ArrayList commonNodes = getCommonNodes (path);

        ArrayList subpaths = getCommonSubPaths (path);
        int support_subpaths_count=0;
        if (subpaths!=null)
            support_subpaths_count=subpaths.size ();

        if (commonlinks == null && commonNodes == null) // no network links or nodes at all
        {
           apaths.add((Path)clone ());
           apaths.add((Path)path.clone ());
           return (apaths);
        }

        // With no shared run, the paths merge only end to end, and the links of one are added to a
        // clone of the other through add(Link). Example: other A→B, this B→C: other's clone gains
        // this path's links at its end.
        if (support_subpaths_count==0) // no common subpaths
        {
            // extend thispath at the begining or end
            if (getStartNode ().getID ()==path.getEndNode ().getID ()) // append at start
            {
                // create a new path
                Path coinedPath     = (Path)path.clone();
                Vector linkArray = new Vector(getPathLinksVector());

                for (int i=0; i<linkArray.size(); i++)
                {
                   Link linkTmp = (Link)linkArray.elementAt(i);
                   ((PathImpl) coinedPath).add(linkTmp);
                }
                apaths.add (coinedPath);
                return (apaths);
           }
           else if (getEndNode ().getID ()==path.getStartNode ().getID ()) // append at end
           {
                 Path coinedPath     = (Path)clone();
                 Vector linkArray = new Vector(((PathImpl)path).getPathLinksVector());

                 for (int i=0; i<linkArray.size (); i++)
                 {
                   Link linkTmp = (Link)linkArray.elementAt(i);
                   ((PathImpl)coinedPath).add(linkTmp);
                 }
                 apaths.add (coinedPath);
                 return (apaths);
            }
         }

         // With exactly one shared run, only the non-shared links of the other path are added to a
         // clone, and add(Link) silently skips links that touch neither end.
         if (support_subpaths_count==1 ) // should have only one subpath
         {
            Path subPathTmp = (Path) subpaths.get (0);
                // The shared run begins at this path's start, so this path's clone takes the other
                // path's extra links.
                if (subPathTmp.getStartNode ().getID ()==getStartNode ().getID ()) // append at start
                {
                    // create a new path
                    Path coinedPath     = (Path)clone ();
                    Vector linkArray = new Vector (((PathImpl)path).getPathLinksVector());
                    linkArray.removeAll (commonlinks); // remove common links

                    for (int i=0; i<linkArray.size (); i++)
                    {
                       Link linkTmp=(Link)linkArray.elementAt(i);
                       ((PathImpl)coinedPath).add(linkTmp);
                   }
                   apaths.add (coinedPath);
                   return  (apaths);
                }
                else if (subPathTmp.getStartNode().getID ()== path.getStartNode ().getID ()) // append at end
                {
                    // The shared run begins at the other path's start, so the other's clone takes
                    // this path's extra links. They are fed in reverse so that each one can attach
                    // at the current start.
                    Path coinedPath = (Path)path.clone ();
                    Vector linkArray = new Vector(getPathLinksVector());
                    linkArray.removeAll (commonlinks); // remove common links
                    for (int i=linkArray.size ()-1;i>=0;i--)
                    {
                      Link linkTmp = (Link)linkArray.elementAt(i);
                      ((PathImpl)coinedPath).add(linkTmp);
                    }
                    apaths.add (coinedPath);
                    return (apaths);
                }
          }

          // there is 0 or more than one sub-paths in between
          // cannot add back
          apaths.add((Path)clone ());
          apaths.add((Path)path.clone());
          return (apaths);

    }

    /**
     * add the input list of path objects to this path, it returns an arraylist
     * of paths that could not be added (contiguous) to this path.ie
     * if the input path has to be added at the midpoint then it cannot
     * be added to this path(but can be subtracted).
     */
    public ArrayList add(ArrayList paths)throws NetworkDataException
    {            
        // The caller's list is copied, so it is never modified. A clone of this path goes to the
        // front, and the originals remain as the other candidates.
        ArrayList backups = (paths == null) ? new ArrayList() : new ArrayList(paths);

        if (paths==null || paths.size()==0)
        {
          backups.add((Path)clone ());
          return backups;
        }

        backups.add(0, (Path)clone());

        boolean hasAdded=true;
        // Passes repeat until one finds no pair left to merge; each successful merge restarts the
        // scan.
        while (hasAdded)
        {
          hasAdded=false;

          // compare and add
          int pathNum = backups.size();
          for (int i=0; i<pathNum; i++)  {
            Object obj1 = backups.get(i);
            if(! (obj1 instanceof Path))
            throw new NetworkDataException("List element is not a Path!");

            Path path1 = (Path)obj1;
            for (int j=i+1; j<pathNum; j++) {
                 Object obj2 = backups.get(j);
                 if(! (obj2 instanceof Path))
                    throw new NetworkDataException("List element is not a Path!");

                 Path path2 = (Path)obj2;
                 // Both paths must pass isAddable; the first element of add's result becomes the
                 // merged path.
                 if (((PathImpl)path1).isAddable(path2))  {
                     ArrayList addedPath = ((PathImpl)path1).add(path2);

                         // Index i is removed first, so j shifts down by one, which is why j-1 is
                         // removed next. The merged path goes to the front.
                         backups.remove(i);
                         backups.remove(j-1);
                         backups.add(0, (Path)addedPath.get(0));

                         hasAdded = true;
                     i=pathNum; // exit
                     j=pathNum; // exit
                 }
             }
          }
        }
        return  backups;
    }

   /**
    * Add a link
   */
    public  void add(Link link)
    {
        // Attaches the link at whichever end it touches, matching by ID and trying the start
        // first; a link that touches neither end is ignored. setStartNode and setEndNode then
        // notify the network.
        if (link == null)
            return;

        Node sC = link.getStartNode();
        Node eC = link.getEndNode();
        Node sN = null;

        int midPos = -1;

        int noLink = getNoOfLinks();

        if (link.isBidirected())
        {
            // A bidirected link may touch by either of its nodes, and the new end becomes its
            // other node. Example: path B→C with link A-B: B matches the link's end, so A becomes
            // the new start.
            if (getStartNode().getID() == sC.getID() || getStartNode().getID () == eC.getID())
            {
                sN = null;
                if (getStartNode().getID() == sC.getID())
                    sN = eC;
                else
                    sN = sC;

                insertLink (link);
                setStartNode (sN);
            }
            else if (getEndNode().getID () == sC.getID() || getEndNode().getID () == eC.getID())
            {
                sN = null;

                if (getEndNode().getID() == sC.getID())
                    sN=eC;
                else
                    sN=sC;

                appendLink (link);
                setEndNode(sN);
            }
            else
            {
            }
        }
        else    // unidir-link
        {
                // A one-way link can be put first only if it ends at the start, or last only if it
                // starts at the end.
                if (getStartNode().getID() == eC.getID())   // only add as first
            {
                insertLink (link);
                setStartNode (sC);
            }
                else if (getEndNode().getID() == sC.getID())    // only add as last
            {
                appendLink (link);
                setEndNode (eC);
            }
        }
    }

   /**
       * remove the following links from this path.
   */
   public  ArrayList removeLinks(ArrayList links)
   {
      // This path is not changed; the remaining links are returned as contiguous sub-paths, or as
      // null when none are left.
      ArrayList newPathLinks = new ArrayList(getPathLinksVector());

      if (newPathLinks != null && links != null)
          newPathLinks.removeAll(links);

      return createSubPaths(newPathLinks);
   }

    /**
     * Checks if the input path is addable to this path, it returns a false
     * if this path and the input path are not part of each other,if the path
     * would not be a simple path after it is added,if it cannot be added contiguous
     * common subpaths etc
     */
    public boolean isAddable(Path path)
    {        
        // Both paths must be valid simple paths, and containment in either direction counts as
        // addable.
        if(!isValidSimplePath() || !((PathImpl)path).isValidSimplePath())
           return false;

        ArrayList common = getCommonLinks (path);
            ArrayList subpaths = getCommonSubPaths (path);

        int support_subpaths_count=0;

        // The remaining tests mirror the branches of add(Path), so add(ArrayList) merges only
        // pairs that those branches can join.
        if (contains(path) || path.contains(this))
            return true;

        if (subpaths!=null)
            support_subpaths_count=subpaths.size ();

            if (support_subpaths_count==0) // no common subpaths
        {
            // extend thispath at the begining or end
            if (getStartNode ().getID ()==path.getEndNode ().getID ()) // append at start
                    return true;
            else if (getEndNode ().getID ()==path.getStartNode ().getID ()) // append at end
                    return true;
        }

        if (support_subpaths_count==1)
        {
            Path subPathTmp=(Path) subpaths.get (0);
            if (subPathTmp.getStartNode ().getID ()==getStartNode ().getID ()) // append at start
                    return true;
            else if (subPathTmp.getStartNode ().getID ()==path.getStartNode ().getID ()) // append at end
                    return true;
        }

        if (support_subpaths_count>1)  // can not have more than one sub-paths in between
                return false;

        return false;
    }

    /**
     * Reversing a path,start -> end,end ->start.
     */

    public Path reverse ()
           throws NetworkDataException
   {
        // The new path runs from end to start, with ID 0, the simple flag true and no network set.
        PathImpl rpath = new PathImpl (p_endNode, p_startNode);

        // An empty path returns null; the prepared rpath is discarded.
        if (p_links == null || size() == 0)
            return (null);

        // Each link is replaced by itself if bidirected, or else by its first co-link, and
        // insertLink prepends it. Example: L1 L2 L3 become co(L3) co(L2) co(L1).
        for (int i=0; i<p_links.size(); i++)
        {
            Link link = (Link)p_links.elementAt(i);
            //if bidirected then insert the same link.
            Link coLink=null;
            // A link that is not bidirected must have at least one co-link, otherwise
            // NetworkDataException is thrown.
            if (link.isBidirected ())
               coLink = link;
            else
            {
            Link[] coLinkArray = link.getCoLinks ();
               if (coLinkArray == null)
                throw new NetworkDataException ("Path link has no reverse link!");
               // now insert the reverse link in thw front
               coLink= coLinkArray[0];
               if (coLink == null)
                throw new NetworkDataException ("Path link has no reverse link!");
            }

           ((PathImpl)rpath).insertLink (coLink);
         }
        return (rpath);
    }

    /**
     * return true if this path contains this node.
     */
    public boolean contains(Node node)
    {
       // Matched by ID against both ends of every link, so node must be non-null.
       if (p_links == null || p_links.size() == 0)
           return false;

       for (int i=0; i<p_links.size(); i++)
       {
           Link link = (Link)p_links.elementAt (i);
           // Checking link endpoints, not the stored start node, lets this work before the start
           // node is known.
           if (link.getStartNode().getID() == node.getID() || link.getEndNode().getID() == node.getID())
              return true;
       }

       return false;
    }

    /**
     * return true if this path contains this link.
    */
    public boolean contains(Link link)
    {
       // Matched by link ID, so equal IDs count even for different Link objects.
       if (p_links == null || p_links.size() == 0)
           return false;

       for (int i=0; i<p_links.size(); i++)
       {
           if (((Link)p_links.elementAt(i)).getID() == link.getID())
              return true;
       }

       return false;
    }

    /**
     * return true if this path contains this path.
     */
      public boolean contains(Path path)
      {
          // Requires isSameDirection to pass, then every link ID of the other path must occur
          // here.
          if (this == null || path == null)
            return false;

          if (!isSameDirection(path))
            return false;

          // Order and contiguity are not checked. Example: L1 to L5 contains a path made of L2 and
          // L4.
          Vector thisLinkIDS = new Vector (this.toLinkIDVector());
          Vector containsLinkIDS = new Vector (((PathImpl)path).toLinkIDVector());

          return (thisLinkIDS.containsAll(containsLinkIDS));
      }

    public boolean isReversePath(Path path)
    {
       // A reverse path has swapped end IDs, the same link count, and node IDs that mirror each
       // other by position.
       if (path == null)
           return false;

       if (getStartNode().getID()==path.getEndNode().getID() && 
           getEndNode().getID()==path.getStartNode().getID() &&
           getNoOfLinks()==path.getNoOfLinks())
       { 
           Node[] thisNodes = getNodeArray();
           Node[] reverseNodes = path.getNodeArray();
           if (thisNodes==null || reverseNodes==null ||
                  thisNodes.length!=reverseNodes.length)
               return false;

           int length = thisNodes.length; 
           // Position i here is compared with position length-1-i there; node arrays come from
           // getNodeArray on both sides.
           for (int i=0; i<length; i++)
           {
                if(thisNodes[i].getID()!=reverseNodes[length-1-i].getID())
                     return false; 
           }
           return true;
       }
       else
           return false; 
    }

    public boolean isSamePath(Path path)
    {
       // Open and closed paths are matched differently, and a closed path never equals an open
       // one.
       if (path == this)
          return true;

       if (path == null)
          return false;
       
       if (!isClosed() && !path.isClosed())
       {
       // Open paths must agree on end-node IDs and on link IDs position by position.
       if (p_startNode.getID() ==path.getStartNode().getID() && 
           p_endNode.getID() == path.getEndNode().getID() &&
           getNoOfLinks()==path.getNoOfLinks())
       { 
           Vector v1 = toLinkVector();
           Vector v2 = ((PathImpl)path).toLinkVector();

           for (int i=0; i<v1.size(); i++)
           {
               Link link1 = (Link)v1.elementAt(i);
               Link link2 = (Link)v2.elementAt(i);

               if (link1.getID() != link2.getID())
                   return false;
           }
           return true;
       }
       else
           return false; 
     }
     else if (isClosed() && path.isClosed())
     {
       // Closed paths match when they have the same link count and the same set of link IDs,
       // whatever node they start at. Example: loops L1 L2 L3 and L2 L3 L1 match.
       if (getNoOfLinks()!=path.getNoOfLinks())
          return false; 
       Vector v1 = toLinkIDVector();
       Vector v2 = ((PathImpl)path).toLinkIDVector();

       // Checking containment both ways on the ID vectors means repeated IDs are not counted, only
       // their presence.
       if (v1.containsAll(v2) && v2.containsAll(v1))
           return true;
       return false;
     }
     else 
       return false; 
    }
}
