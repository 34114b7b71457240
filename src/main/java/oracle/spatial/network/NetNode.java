/*
 * Wraps one network Node as an entry in an A*-style search, holding the link it was reached by, a
 * parent pointer, its g cost and total cost, its depth and its cumulative duration.
 * expandToVector() scans the node's outgoing links and drops any step straight back. It tests each
 * candidate against the shared constraints, using an AnalysisInfoImpl built from this entry's
 * state plus any offsets in p_info, and turns each survivor into a child that inherits the
 * constraints and info. Callers must call setGCost after building an entry, since getCost stays 0
 * until then. equals, hashCode and the closed-set helpers all go by node ID, so different paths to
 * the same node count as one.
 */
package oracle.spatial.network;

import java.util.HashSet;
import java.util.Vector;

/**
 * Search entry over a Node; the parent chain from any entry back to a parentless root gives the
 * path that reached it.
 */
class NetNode implements AStarNode
{
    /**
     * Node this entry stands for; it is dereferenced without a check in equals, hashCode, isGoal
     * and toString.
     */
    private Node        p_node = null;
    /**
     * Link from the parent to p_node; it stays null for an entry built from a Node alone, and
     * kCost then returns 0.
     */
    private Link        p_link = null;

    /**
     * Set only by the setGCost overloads.
     */
    private double p_cost = 0.0;   // total_cost = p_gCost + hCost
    private double p_gCost = 0.0;  // the cumulative cost from start to this node
    /**
     * The path helpers walk this chain back to the first entry whose parent is null.
     */
    private NetNode     p_parent = null;
    /**
     * The array is handed to every child by reference.
     */
    private NetworkConstraint[] p_constraints = null;
    /**
     * Carries values accumulated before this search; expandToVector adds its cost, depth and
     * duration on top of this entry's own.
     */
    private AnalysisInfo p_info = null;

    private Node        p_startNode = null;  // first node on the net path.
    private int         p_depth = 0;  // length of the net path.
    /**
     * For a root entry this starts at the root node's own duration.
     */
    private double      p_duration = 0.0; // current duration - cumulative duration from source

    public NetNode(Node node)
    {
      this(node, null, (NetworkConstraint)null);
    }

    public NetNode(Node node, Node goalNode)
    {
      this(node, goalNode, (NetworkConstraint)null);
    }

    /**
     * A single constraint is wrapped in a one-element array so expandToVector can loop over it the
     * same way as an array.
     */
    public NetNode(Node node, Node goalNode, NetworkConstraint constraint)
    {
	p_node = node;
        p_startNode = node;
        if (constraint != null)
        {
          p_constraints = new NetworkConstraint[1];
          p_constraints[0] = constraint;
        }

        if (p_node != null)
          p_duration = p_node.getDuration();
    }

    /**
     * The array is kept by reference, so later changes to it by the caller are seen by every entry
     * that descends from this one.
     */
    public NetNode(Node node, Node goalNode, NetworkConstraint[] constraints)
    {
	p_node = node;
        p_startNode = node;
        p_constraints = constraints;

        if (p_node != null)
          p_duration = p_node.getDuration();
    }

    public NetNode(Node node, Node goalNode, NetworkConstraint[] constraints, AnalysisInfo info)
    {
	p_node = node;
        p_startNode = node;
        p_constraints = constraints;
        p_info = info;

        if (p_node != null)
          p_duration = p_node.getDuration();
    }

    public NetNode(Node node, NetworkConstraint constraint)
    {
      this(node, null, constraint);
    }

    public NetNode(Node node, NetworkConstraint[] constraints)
    {
      this(node, null, constraints);
    }

    public NetNode(Node node, NetworkConstraint[] constraints, AnalysisInfo info)
    {
      this(node, null, constraints, info);
    }

    // Successor reached over the given link, on the side opposite the parent's node.
    public NetNode(NetNode parent, Link link)
    {
	// find the successor.
	p_node = (((link.getEndNode()) == (parent.p_node)) ? link.getStartNode() : link.getEndNode());
	// The node on the other side of the link is chosen by comparing the link's end node with the
	// parent's node by reference.
	p_link = link;
	p_parent = parent;
        p_constraints = parent.p_constraints;
        p_info = parent.p_info;

        if (parent != null)
        {
          p_startNode = parent.getStartNode();  // remember the first node.
          p_depth = parent.getDepth() + 1;  // getDepth() gets the path length.
          // The duration adds up along the path: a parent at 5, a link of 3 and a node of 2 give
          // 10.
          p_duration = parent.getDuration();
        }
        if (link != null)
           p_duration += link.getDuration();

        if (p_node != null)
           p_duration += p_node.getDuration();
    }

    // Successor with an explicitly given node, used by expandToVector().
    public NetNode(NetNode parent, Link link, Node node)
    {
	// The successor node is passed in, so the endpoint chosen by ID in expandToVector is kept.
	p_node  = node;
	p_link = link;
	p_parent = parent;
        p_constraints = parent.p_constraints;
        p_info = parent.p_info;

        if (parent != null)
        {
          p_startNode = parent.getStartNode();
          p_depth = parent.getDepth() + 1;
          p_duration = parent.getDuration();
        }
        if (link != null)
           p_duration += link.getDuration();

        if (p_node != null)
           p_duration += p_node.getDuration();
    }

    public void setParent(AStarNode parent)
    {
      // The cast throws ClassCastException for any AStarNode that is not a NetNode.
      p_parent = (NetNode)parent;
    }

    public AStarNode getParent()
    {
      return p_parent;
    }

    public boolean isGoal()
    {
    	// Goal tests go through isGoal(goal), which compares node IDs.
    	return false;
    }

    public boolean isGoal(AStarNode goal)
    {
        // Only IDs are compared, so any NetNode wrapping a node with the same ID counts as the
        // goal.
        int goalNodeID = (((NetNode)goal).getNode()).getID();
        if (p_node.getID() != goalNodeID)
            return false;
        else
            return true;
    }

    /**
       p_cost = p_gCost + hCost().
    */
    public double getCost()
    {
    	// Returns 0 until one of the setGCost overloads has run.
    	return p_cost;
    }

    /**
     * Returns null when the node has no next-link vector, and an empty vector when every link is
     * filtered out.
     */
    public Vector expandToVector()
    {
        NetNode successor   = null;
        Vector  successors  = null;
        Node    node        = null;
        Link    link        = null;
        Node    parentNode  = null;
        AnalysisInfoImpl info = null;

        // The cast requires p_node to be a NodeImpl.
        Vector nextLinks = ((NodeImpl)p_node).getNextLinkVector();
        if (nextLinks == null)
            return null;

        successors = new Vector();
        node = null;
        link = null;
        parentNode = null;
        Node startNode = null;
        int depth = 0;
        double gCost = 0.0;
        double duration = 0.0;
        // The parent's node is kept so that a step straight back to it can be skipped.
        if (getParent() != null)
            parentNode = ((NetNode)getParent()).getNode();

        Node currNode = p_node;
        Link currLink = p_link;

        for (int i=0; i<nextLinks.size(); i++)
        {
        	link = (Link)nextLinks.get(i);

        	// The far endpoint is picked by ID: the end node when this node is the link's start,
        	// and the start node otherwise.
        	if (link.getStartNode().getID() == p_node.getID())
        		node = link.getEndNode();
        	else
            	node = link.getStartNode();

            // Check to see that we don't loop back the same path when we
            // encounter a bidirected link.
            if ((p_node != null) && (node.getID() == p_node.getID()))
               continue;
            // Skips the link this entry was reached by.
            if ((p_link != null) && (p_link.getID() == link.getID()))
               continue;
            // Skips any link that leads back to the parent's node, even a different link between
            // the same two nodes.
            if ((parentNode != null) && (node.getID() == parentNode.getID()))
               continue;

            boolean bConstraintSatisfied = true;
            if (p_constraints != null)
            {
                // Call isSatisfied().
                startNode = getStartNode();
                gCost = gCost();
                depth = getDepth();
                duration = getDuration();
                // Offsets from an earlier analysis are added; for example a gCost of 4 plus a
                // current cost of 6 in p_info gives 10.
                if (p_info != null)
                {
                   startNode = p_info.getStartNode();
                   gCost += p_info.getCurrentCost();
                   depth += p_info.getCurrentDepth();
                   duration += p_info.getCurrentDuration();
                }

                // A new info object is built for each candidate link and describes the step from
                // currNode over link to node.
                info = new AnalysisInfoImpl(startNode, currNode, node, currLink, link, depth, gCost, null, null);
                info.setCurrentDuration(duration);

                for (int j=0; j<p_constraints.length; j++)
                {
                    NetworkConstraint constraint = p_constraints[j];

                    if (constraint != null)
                    {
                        // The path vectors are built only on request, since building them walks
                        // the whole parent chain.
                        if (constraint.requiresPathLinks())
                        {
                            Vector pathLinkVec, pathNodeVec;
                            // Copies of p_info's vectors, so each candidate sees this node's path
                            // once and p_info keeps its own.
                            if (p_info != null)
                            {
                                pathLinkVec = new Vector(p_info.getPathLinkVec());
                                pathNodeVec = new Vector(p_info.getPathNodeVec());
                            }
                            else
                            {
                                pathLinkVec = new Vector();
                                pathNodeVec = new Vector();
                            }
                            // This entry's own path goes after the path already held in p_info, so
                            // the constraint sees the whole path in order.
                            pathLinkVec.addAll(getPathLinkVec(this));
                            pathNodeVec.addAll(getPathNodeVec(this));
                            info.setPathLinkVec(pathLinkVec);
                            info.setPathNodeVec(pathNodeVec);
                        }

                        // The first constraint that fails stops the loop for this candidate.
                        if (!constraint.isSatisfied(info))
                        {
                            bConstraintSatisfied = false;
                            break;
                        }
                        else if (( (link != null) && (!link.getState()) )
                                || ( (node != null) && (!node.getState()) ) )
                        {
                            bConstraintSatisfied = false;
                            break;
                        }
                    }
                }
            }

            // This check runs even without constraints, so a link or node whose getState() is
            // false never becomes a successor.
            if ( ( (link != null) && (!link.getState()) )
                    || ( (node != null) && (!node.getState()) ) // get rid of invalid link or node
                    )
                bConstraintSatisfied = false;

            if (bConstraintSatisfied)
            {
                // The child inherits the constraints and info, and adds one to the depth and the
                // link's and node's durations to the duration.
                successor = new NetNode(this, link, node);

                // after creation of the successor, put in the back info.
                if (p_info != null)
                    successor.setInfo(p_info);
                successors.addElement(successor);
            }
        }

        return successors;
    }

    // This method returns a list according to the constraints.
	public AStarNode[] expand()
    {
        NetNode[] array = null;
        Vector vector = expandToVector();

        // A null or empty result becomes null, not an empty array.
        if ((vector!= null) && (vector.size() > 0))
        {
          // Passing a typed empty array makes toArray return a NetNode[].
          array = (NetNode [] )vector.toArray(new NetNode[0]);   // trick to determine type.
          vector = null;
        }
        return array;
    }

	/**
	 * A zero heuristic, so setGCost(g) makes the total cost equal to g.
	 */
	public double hCost()
    {
        return 0.0;
    }

	/**
	 * Distance is used only when the network is spatial, has a link cost column and this node has
	 * an MD point; otherwise the result is 0.
	 */
	public double hCost(AStarNode goal)
    {
    	double rt = 1.0; // weight, fixed at 1.
        double distance = 0.0;

        // Calculate the distance between the 2 nodes if network is spatial and
        // contains geometry from which cost can be derived.
        if (p_node.getNetwork().isSpatial()
                && (p_node.getNetwork().getMetadata().getLinkCostColumn() != null))
        {
            if(p_node.getMDPoint() != null)
                 distance = p_node.distance(((NetNode)goal).getNode());
        }
        rt *= distance;
        return rt;
    }

	/**
	 * A cost function, when given, replaces the distance estimate; for example a heuristic cost of
	 * 8 with weight 0.5 gives 4.
	 */
	public double hCost(AStarNode goal, AStarCostFunction costfunction, double weight)
    {
    	double rt = 0.0D;
        double distance = 0.0;

        if(costfunction != null)
        {
        	rt = costfunction.getHeuristicCost(getNodeObject(), ((NetNode)goal).getNodeObject()) * weight;
        }
        else
        {
            // Calculate the distance between the 2 nodes if network is spatial and
            // contains geometry from which cost can be derived.
            if (p_node.getNetwork().isSpatial()
                    && (p_node.getNetwork().getMetadata().getLinkCostColumn() != null))
            {
                if(p_node.getMDPoint() != null)
                {
                    distance = p_node.distance(((NetNode)goal).getNode());
                    rt = weight * distance;
                }
            }
        }
        return rt;
    }

	public double gCost()
    {
    	return p_gCost;
    }

    public void setGCost(double g)
    {
        p_gCost = g;
        // Total cost uses the zero heuristic, so p_cost equals g.
        p_cost = g + hCost();
    }

    public void setGCost(double g, AStarNode goal)
    {
        p_gCost = g;
        p_cost = g + hCost(goal);
    }

    public void setGCost(double g, AStarNode goal, AStarCostFunction costfunction, double weight)
    {
        p_gCost = g;
        p_cost = g + hCost(goal, costfunction, weight);
    }

	/**
	 * Cost of stepping into the goal entry: its link's cost, plus its node's cost when the network
	 * has node costs; a link of 3 and a node of 2 give 5.
	 */
	public double kCost(AStarNode goal)
    {
        Network network;
        double cost=0.0;
        Node end;
        Link tempLink = ((NetNode)goal).getLink();

        if(tempLink==null)
        {
            return 0.0;
        }

        network = tempLink.getNetwork();
        if(network!=null&&network.hasNodeCost())
        {
             end = ((NetNode)goal).getNode();
            cost =  (tempLink.getCost() + end.getCost());
        }
         else
            cost = tempLink.getCost();
        return cost;
    }

    /**
     * Equality by node ID agrees with hashCode.
     */
    public boolean equals(Object object)
    {
        // if it is not NetNode type, return false always.
        if (!(object instanceof NetNode))
        	return false;

        Node node2 = ((NetNode)object).getNode();
        int ID2 = node2.getID();

        if (p_node.getID() == ID2)
            return true; // equal
        else
            return false;
    }

    public Node getNode()
    {
      return p_node;
    }

    public Link getLink()
    {
      return p_link;
    }

    public Node getGoal()
    {
      return null;
    }

    public Node getStartNode()
    {
      return p_startNode;
    }

    public int getDepth()
    {
      return p_depth;
    }

    public double getDuration()
    {
      return p_duration;
    }

    /**
     * Walks parent links and puts each node at the front, so a path A→B→C comes back as [A, B, C].
     */
    public Vector getPathNodeVec(NetNode goalNetNode)
    {
	if (goalNetNode == null)
	    return null;
	Vector nodeOnPathVec = new Vector();

	NetNode currNetNode = goalNetNode;
	while (currNetNode.getParent() != null)
	{
	    Node nodeOnPath = currNetNode.getNode();
	    nodeOnPathVec.add(0, nodeOnPath);
	    NetNode parentNetNode = (NetNode)currNetNode.getParent();
	    currNetNode = parentNetNode;
	}

	// The start node is added only when at least one step was taken, so a root entry yields an
	// empty vector.
	if (nodeOnPathVec.size() > 0)  // Add in the starting node.
	    nodeOnPathVec.add(0, currNetNode.getNode());

	return nodeOnPathVec;
    }

    /**
     * Holds one link per step, one fewer than the node vector, and leaves out the root's null
     * link.
     */
    public Vector getPathLinkVec(NetNode goalNetNode)
    {
	if (goalNetNode == null)
	    return null;
	Vector linkOnPathVec = new Vector();

	NetNode currNetNode = goalNetNode;
	while (currNetNode.getParent() != null)
	{
	    Link linkOnPath = currNetNode.getLink();
	    linkOnPathVec.add(0, linkOnPath);
	    NetNode parentNetNode = (NetNode)currNetNode.getParent();
	    currNetNode = parentNetNode;
	}

	return linkOnPathVec;
    }

    public boolean nodeInPath(Node node)
    {
      // For a root entry the path is empty, so even its own node is reported as not in the path.
      if (getPathNodeVec(this).contains(node))
        return true;
      else
        return false;
    }

    public void setConstraint(NetworkConstraint constraint)
    {
        // A null argument leaves the current constraints in place.
        if (constraint != null)
        {
          p_constraints = new NetworkConstraint[1];
          p_constraints[0] = constraint;
        }
    }

    public void setConstraints(NetworkConstraint[] constraints)
    {
        if (constraints != null)
          p_constraints = constraints;
    }

    public NetworkConstraint[] getConstraints()
    {
        return p_constraints;
    }

    public int hashCode()
    {
        // Uses the node ID, which matches equals.
        return p_node.getID();
    }

    /**
     * Orders entries by total cost for the open list, with equal costs comparing as 0.
     */
    public int compareTo(Object object)
    {
        NetNode node = (NetNode) object;
        if (this.getCost() < node.getCost()) return -1;
        if (this.getCost() > node.getCost()) return 1;
        return 0;
    }

    public String toString()
    {
      StringBuffer strBuf = new StringBuffer();
      strBuf.append(p_link==null?" ":"E[ "+p_link.getID()+"] ");
      strBuf.append(" V[");
      strBuf.append(p_node.getID());
      strBuf.append("] ");

      strBuf.append("  Cost : ");
      strBuf.append(getCost());
      strBuf.append(" (g: ");
      strBuf.append(gCost());
      strBuf.append(", h: ");
      // The h value printed comes from the no-argument hCost().
      strBuf.append(hCost());
      strBuf.append(")\n");

      return strBuf.toString();
    }

    public void markNode(HashSet closed)
    {
    	// The closed set holds Integer node IDs, so isMarked matches any entry for the same node.
    	closed.add(new Integer(p_node.getID()));
    }

    public boolean isMarked(HashSet closed)
    {
    	return closed.contains(new Integer(p_node.getID()));
    }

    public Object getNodeObject()
    {
        // Hands the raw Node to an AStarCostFunction in hCost.
        return p_node;
    }

    public void setInfo(AnalysisInfo info)
    {
      // Replaces the accumulated offsets that expandToVector adds to this entry's cost, depth and
      // duration.
      p_info = info;
    }
}
