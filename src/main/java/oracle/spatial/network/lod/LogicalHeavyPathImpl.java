package oracle.spatial.network.lod;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * Basic implementation of LogicalHeavyPath
 */
class LogicalHeavyPathImpl extends UserDataHolderImpl implements LogicalHeavyPath {
    /**
     * Links and nodes are held in path order; node i and node i+1 are the two ends of link i, as
     * append and prepend keep it.
     */
    private ArrayList<LogicalLink> links = new ArrayList<LogicalLink>();
    private ArrayList<LogicalNode> nodes = new ArrayList<LogicalNode>();
    // For different cost types 
    private double[] costs = null;
    // Indicate if this object is a reverse
    private boolean isReverse = false;

    /**
     * The user data goes to the holder before init runs, so init handles only the path content.
     */
    protected LogicalHeavyPathImpl(LogicalLink[] links, LogicalNode[] nodes, double[] costs, CategorizedUserData userData, boolean isReverse) {
        super(userData);
        init(links, nodes, costs, isReverse);
    }

    private void init(LogicalLink[] links, LogicalNode[] nodes, double[] costs, boolean isReverse) {
        // Add links and nodes
        for (int i = 0; i < links.length; i++) {
            this.links.add(links[i]);
        }
        // The last node is added separately with a length guard, so an empty nodes array adds
        // nothing; the result is the same as copying every node in order.
        for (int i = 0; i < nodes.length - 1; i++) {
            this.nodes.add(nodes[i]);
        }
        if (nodes.length > 0) {
            this.nodes.add(nodes[nodes.length - 1]);
        }

        // Add costs
        if (costs != null) {
            // The costs array is copied, so later changes to the caller's array do not reach this
            // path. A null array leaves costs null, and getCost and append then throw.
            this.costs = new double[costs.length];
            System.arraycopy(costs, 0, this.costs, 0, costs.length);
        }
        this.isReverse = isReverse;
    }

    public boolean isReverse() {
        return this.isReverse;
    }

    /**
     * A path is simple when no node appears twice. This relies on LogicalNode equality, so
     * duplicates that are different objects with the same id are only caught if equals compares
     * ids.
     */
    public boolean isSimple() {
        HashSet<LogicalNode> visited = new HashSet<LogicalNode>();
        for (LogicalNode node : this.nodes) {
            if (visited.contains(node)) {
                return false;
            } else {
                visited.add(node);
            }
        }
        return true;
    }

    /**
     * Get path cost. When multiple cost types are provided. the first cost type will be returned.
     * @return cost Return the cost for this path
     */
    public double getCost() {
        // Throws if costs is null or empty.
        return this.costs[0];
    }

    /**
     * Set path cost. When multiple cost types are provided. the first cost type will be set the path cost.
     * @param cost The cost to be set to the path
     */
    public void setCost(double cost) {
        // Replaces the whole cost array with one entry, dropping every other cost type. Later
        // calls to append with longer cost arrays only add the first entry.
        this.costs = new double[1];
        this.costs[0] = cost;
    }

    /**
     * Get path costs.
     * @return costs Return the costs for this path
     */
    public double[] getCosts() {
        // Returns the internal array itself, so a caller that changes it changes this path's
        // costs.
        return this.costs;
    }

    /**
     * Set path cost to this particular path. The costs set not need to be the same size as
     * it was created.
     * @param cost The cost to be set to the path
     */
    public void setCosts(double[] costs) {
        // The array is kept as given, not copied, and may differ in length from the link and node
        // cost arrays that append and prepend later index by this length.
        this.costs = costs;
    }

    /**
     * Get all the links in this path
     * @return links The links consists this path
     */
    public LogicalLink[] getLinks() {
        LogicalLink[] linkArray = new LogicalLink[this.links.size()];
        return this.links.toArray(linkArray);
    }

    /**
     * Get all the nodes in this path
     * @return nodes The nodes consists this path
     */
    public LogicalNode[] getNodes() {
        LogicalNode[] nodeArray = new LogicalNode[this.nodes.size()];
        return this.nodes.toArray(nodeArray);
    }

    /**
     * Get start node of this path
     * @return node Return the start node of this path
     */
    public LogicalNode getStartNode() {
        return this.nodes.get(0);
    }

    /**
     * Get end node of this path
     * @return node Return the end node of this path
     */
    public LogicalNode getEndNode() {
        return this.nodes.get(this.nodes.size() - 1);
    }

    /**
     * Get the first link of this path
     * @return node Return the first link of this path
     */
    public LogicalLink getFirstLink() {
        return this.links.get(0);
    }

    /**
     * Get the last link of this path
     * @return node Return the last link of this path
     */
    public LogicalLink getLastLink() {
        return this.links.get(this.links.size() - 1);
    }

    /**
     * User data is reached only through the categorized holder methods; all four map-style
     * accessors always throw.
     */
    public Object getUserData(String category) {
        throw new UnsupportedOperationException("Unsupported method. Use " + "getUserDataObject()");
    }

    public void setUserData(String category, Object userData) {
        throw new UnsupportedOperationException("Unsupported method. Use " + "setUserDataObject()");
    }

    public Map<String, Object> getUserData() {
        throw new UnsupportedOperationException("Unsupported method. Use " + "getUserDataObject()");
    }

    public void setUserData(Map<String, Object> map) {
        throw new UnsupportedOperationException("Unsupported method. Use " + "setUserDataObject()");
    }

    /**
     * Append a link to this path, return this path appended with the link
     * @param link The link to be appended
     * @param node The intermediate node, if there is any, this link and node connect to the last node of this path
     * @param linkCosts The costs of the link to append
     * @param nodeCosts The costs associated with the intermediate node
     * @return path Return the path appended with the link or null if the link,node can't be attached
     */
    public LogicalHeavyPath append(LogicalLink link, LogicalNode node, double[] linkCosts, double[] nodeCosts) {
        // The link must join the current end node and the new node in either direction. For
        // example, with end node 5 and new node 7, a link 5->7 or 7->5 is accepted.
        long lastId = getEndNode().getId();
        long nodeId = node.getId();
        boolean foundLink = (lastId == link.getStartNodeId() && nodeId == link.getEndNodeId()) ||
                            (lastId == link.getEndNodeId() && nodeId == link.getStartNodeId());
        if (!foundLink) {
            return null;
        } else {
            // Each cost type adds the link cost plus the node cost. linkCosts and nodeCosts must
            // be at least as long as costs.
            for (int i = 0; i < costs.length; i++) {
                costs[i] += (linkCosts[i] + nodeCosts[i]);
            }
            links.add(link);
            nodes.add(node);

            // The same object is returned after it has been modified in place, not a copy.
            return this;
        }
    }

    /**
     * Append a LogicalHeavyPath object to this path, return this path appended with the LogicalHeavyPath
     * @param path The path to be appended
     * @return path Return the path appended with the LogicalHeavyPath
     */
    public LogicalHeavyPath append(LogicalHeavyPath path) {
        // These are asserts only, so with assertions disabled differing cost lengths or a joint
        // node that does not match go unchecked.
        assert (this.costs.length == path.getCosts().length);
        assert (path.getStartNode().getId() == getEndNode().getId());

        LogicalLink[] appendLinks = path.getLinks();
        LogicalNode[] appendNodes = path.getNodes();
        // Every node of the given path is added except its start node, the joint node. Nothing
        // here checks that it connects to this path's end node.
        for (int i = 0; i < appendLinks.length; i++) {
            this.links.add(appendLinks[i]);
        }
        for (int i = 1; i < appendNodes.length; i++) {
            this.nodes.add(appendNodes[i]);
        }
        for (int i = 0; i < this.costs.length; i++) {
            this.costs[i] += path.getCosts()[i];
        }
        return this;
    }

    /**
     * Prepend a link to this path, return this path with the link prepended
     * @param link The link to be prepended
     * @param node The intermediate node, if there is any, this link and node connect to the first node of this path
     * @param linkCosts The costs of the link to prepend
     * @param nodeCosts The costs associated with the intermediate node
     * @return path Return the path prepended with the link or null if the link,node can't be attached
     */
    public LogicalHeavyPath prepend(LogicalLink link, LogicalNode node, double[] linkCosts, double[] nodeCosts) {
        // Same connectivity test as append, checked against the start node instead of the end
        // node.
        long firstId = getStartNode().getId();
        long nodeId = node.getId();
        boolean foundLink = (firstId == link.getStartNodeId() && nodeId == link.getEndNodeId()) ||
                            (firstId == link.getEndNodeId() && nodeId == link.getStartNodeId());
        if (!foundLink) {
            return null;
        } else {
            for (int i = 0; i < costs.length; i++) {
                costs[i] += (linkCosts[i] + nodeCosts[i]);
            }
            // Inserting at index 0 shifts every existing element, so each prepend costs time in
            // proportion to the path length.
            links.add(0, link);
            nodes.add(0, node);
            return this;
        }
    }

    /**
     * Prepend a LogicalHeavyPath object to this path by appending this path to the given one
     * @param path The path to be prepended
     * @return path Return the given path appended with this path, or this path if the given one is null
     */
    public LogicalHeavyPath prepend(LogicalHeavyPath path) {
        if (path == null) {
            return this;
        }
        // The given path is changed and returned; this path's own lists stay the same.
        return path.append(this);
    }

    protected long[] getLinkIds() {
        long[] linkIds = new long[this.links.size()];
        int i = 0;
        Iterator<LogicalLink> iterator = this.links.iterator();
        while (iterator.hasNext()) {
            linkIds[i++] = iterator.next().getId();
        }
        return linkIds;
    }

    protected long[] getNodeIds() {
        long[] nodeIds = new long[this.nodes.size()];
        int i = 0;
        Iterator<LogicalNode> iterator = this.nodes.iterator();
        while (iterator.hasNext()) {
            nodeIds[i++] = iterator.next().getId();
        }
        return nodeIds;
    }

    /**
     * Return a new LogicalPath object built from the link ids, node ids, costs and user data of this object
     * @return LogicalPath
     */
    public LogicalPath toLogicalPath() {
        long[] linkIds = getLinkIds();
        long[] nodeIds = getNodeIds();
        // The costs array is passed through as is, not copied here.
        return new LogicalPathImpl(linkIds, nodeIds, this.costs, super.getCategorizedUserData(), this.isReverse);

    }
}
