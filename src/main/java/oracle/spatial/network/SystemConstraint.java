/*
 * Holds the limits that a network path search must stay within and tests each search step against
 * them. Constructors and setters fill the must-avoid node and link lists and the cost, distance,
 * depth, MBR and duration limits. An infinite double, a null MBR or a depth of -1 means that limit
 * is unset, which the matching exists methods report. Whenever must-avoid nodes are set,
 * addMustAvoidLinks copies the in- and out-links of each of those nodes into the must-avoid links.
 * isSatisfied reads the next node, link, depth, cost and duration from an AnalysisInfo and returns
 * false at the first limit that is broken.
 */
package oracle.spatial.network;

import java.util.Enumeration;
import java.util.Vector;

public class SystemConstraint implements NetworkConstraint
{
    // path search constraints
    private Network p_network = null;
    /**
     * Either list may be null, meaning no such constraint; a Vector passed in is stored by
     * reference.
     */
    private Vector  p_mustAvoidNodes = null;
    private Vector  p_mustAvoidLinks = null;
    /**
     * Positive infinity marks a limit as unset; maxCostExists, maxDistanceExists and
     * maxDurationExists test for exactly that.
     */
    private double  p_maxCost      = Double.POSITIVE_INFINITY;
    private double  p_maxDistance  = Double.POSITIVE_INFINITY;
    private MBR     p_maxMBR       = null;
    /**
     * Any value of zero or below means no hop limit, as maxDepthExists checks.
     */
    private int     p_maxDepth     = -1;
    private double  p_maxDuration  = Double.POSITIVE_INFINITY;

    public SystemConstraint(Network network)
    {
        this.p_network = network;
    }

    public SystemConstraint(Network network, double maxCost)
    {
        this.p_network = network;
        this.setMaxCost(maxCost);
    }

    public SystemConstraint(Network network, Vector mustAvoidNodes, Vector mustAvoidLinks)
    {
        this.p_network = network;
        this.p_mustAvoidNodes = mustAvoidNodes;
        this.p_mustAvoidLinks = mustAvoidLinks;
        // Appends the links of each avoided node to mustAvoidLinks, which is the caller's Vector
        // when one was passed, so that Vector grows too.
        this.addMustAvoidLinks();
    }

    /**
     * Does nothing when no nodes are set. Links are appended without a duplicate check, so a link
     * joining two avoided nodes, or one also given directly, appears more than once; the contains
     * test in isSatisfied gives the same result either way.
     */
    private void addMustAvoidLinks()
    {
        if (this.p_mustAvoidNodes != null)
        {
            Enumeration enu = this.p_mustAvoidNodes.elements();
            while (enu.hasMoreElements())
            {
                Node node = (Node)enu.nextElement();
                // get the array of in-coming links
                Link[] inLinks = node.getInLinks();
                if (inLinks != null)
                {
                    // Created only when an avoided node has links, so a null link list otherwise
                    // stays null.
                    if (this.p_mustAvoidLinks == null)
                      this.p_mustAvoidLinks = new Vector();
                    for (int i = 0; i < inLinks.length; i++)
                    {
                        this.p_mustAvoidLinks.add(inLinks[i]);
                    }
                }
                inLinks = null;

                Link[] outLinks = node.getOutLinks();
                if (outLinks != null)
                {
                    if (this.p_mustAvoidLinks == null)
                      this.p_mustAvoidLinks = new Vector();
                    for (int i = 0; i < outLinks.length; i++)
                    {
                        this.p_mustAvoidLinks.add(outLinks[i]);
                    }
                }
                outLinks = null;
            }
        }
    }

    public SystemConstraint(Network network, Vector mustAvoidNodes)
    {
        this(network, mustAvoidNodes, null);
    }

    /**
     * Each id is resolved through the network, so a failed lookup surfaces as
     * NetworkDataException. A null or empty array leaves the matching list null.
     */
    public SystemConstraint(Network network, int[] mustAvoidNodeIds, int[] mustAvoidLinkIds) throws NetworkDataException
    {
        this.p_network = network;
        // process Must avoid Node ids
        if ((mustAvoidNodeIds != null) && (mustAvoidNodeIds.length > 0))
        {
            this.p_mustAvoidNodes = new Vector();
            for (int i = 0; i < mustAvoidNodeIds.length; i++)
            {
                this.p_mustAvoidNodes.add(network.getNode(mustAvoidNodeIds[i]));
            }
        }
        // process Must avoid Link ids
        if ((mustAvoidLinkIds != null) && (mustAvoidLinkIds.length > 0))
        {
            this.p_mustAvoidLinks = new Vector();
            for (int i = 0; i < mustAvoidLinkIds.length; i++)
            {
                this.p_mustAvoidLinks.add(network.getLink(mustAvoidLinkIds[i]));
            }
        }
        // Runs after both lists are built, so the links derived from nodes are added to the
        // explicit links rather than being overwritten by them.
        this.addMustAvoidLinks();
    }

    public SystemConstraint(Network network, int[] mustAvoidNodeIds) throws NetworkDataException
    {
        this(network, mustAvoidNodeIds, null);
    }

    /**
     * Appends the nodes' links into whatever link list is already set; a later setMustAvoidLinks
     * call replaces that list and drops those derived links.
     */
    public void setMustAvoidNodes(Vector mustAvoidNodes)
    {
        this.p_mustAvoidNodes = mustAvoidNodes;
        this.addMustAvoidLinks();
    }

    public void setMustAvoidLinks(Vector mustAvoidLinks)
    {
        this.p_mustAvoidLinks = mustAvoidLinks;
    }

    /**
     * Values of zero or below are ignored, so once a hop limit is set it cannot be turned off
     * through this setter.
     */
    public void setMaxDepth(int maxDepth)
    {
        if (maxDepth > 0)
          this.p_maxDepth = maxDepth;
    }

    /**
     * There is no range check here; passing Double.POSITIVE_INFINITY returns the cost limit to
     * unset.
     */
    public void setMaxCost(double maxCost)
    {
        this.p_maxCost = maxCost;
    }

    public void setMaxDistance(double maxDistance)
    {
        // Zero and negative distances are ignored and the previous value is kept.
        if (maxDistance <= 0.0) return;
        this.p_maxDistance = maxDistance;
    }

    public void setMaxMBR(MBR mbr)
    {
        this.p_maxMBR  = mbr;
    }

    public Network getNetwork()
    {
        return this.p_network;
    }

    public Vector getMustAvoidNodes()
    {
        return this.p_mustAvoidNodes;
    }

    public Vector getMustAvoidLinks()
    {
        return this.p_mustAvoidLinks;
    }

    public boolean maxCostExists()
    {
        return !Double.isInfinite(this.p_maxCost);
    }

    public boolean maxDurationExists()
    {
        return !Double.isInfinite(this.p_maxDuration);
    }

    public boolean maxDistanceExists()
    {
        return !Double.isInfinite(this.p_maxDistance);
    }

    public boolean maxMBRExists()
    {
        return (this.p_maxMBR != null);
    }

    public boolean maxDepthExists()
    {
        return (this.p_maxDepth > 0);
    }

    public double getMaxCost()
    {
        return this.p_maxCost;
    }

    public double getMaxDistance()
    {
        return this.p_maxDistance;
    }

    public MBR getMaxMBR()
    {
        return this.p_maxMBR;
    }

    public int getMaxDepth()
    {
        return this.p_maxDepth;
    }

    /**
     * Lists the avoided node and link ids, then the cost, distance and MBR limits; depth and
     * duration limits are not printed. Each element is cast, so the lists must hold Node and Link
     * objects.
     */
    public String toString()
    {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("Network Constraints: \n");
        if (this.p_mustAvoidNodes != null)
        {
            stringBuffer.append("\nMust Avoid Nodes[" + this.p_mustAvoidNodes.size() + "]: ");
            for (int i = 0; i < this.p_mustAvoidNodes.size(); i ++)
            {
                stringBuffer.append(((Node)this.p_mustAvoidNodes.elementAt(i)).getID() + " ");
            }
        }
        if (this.p_mustAvoidLinks != null)
        {
            stringBuffer.append("\nMust Avoid Links[" + this.p_mustAvoidLinks.size() + "]: ");
            for (int i = 0; i < this.p_mustAvoidLinks.size(); i ++)
            {
                stringBuffer.append(((Link)this.p_mustAvoidLinks.elementAt(i)).getID() + " ");
            }
        }

        if (this.maxCostExists())
        {
            stringBuffer.append("\nMax. Cost: " + this.p_maxCost + "\n");
        }
        else
        {
            stringBuffer.append("\nNo Max. Cost Constraint\n");
        }

        if (this.maxDistanceExists())
        {
            stringBuffer.append("\nMax. Distance: " + this.p_maxDistance + "\n");
        }
        else
        {
            stringBuffer.append("\nNo Max. Distance Constraint\n");
        }

        if (this.maxMBRExists())
        {
            stringBuffer.append("\nMax. MBR: " + this.p_maxMBR + "\n");
        }
        else
        {
            stringBuffer.append("\nNo Max. MBR Constraint\n");
        }

        stringBuffer.append("\n");
        return stringBuffer.toString();
    }


    public void setMaxDuration(double maxDuration)
    {
        this.p_maxDuration = maxDuration;
    }

    public double getMaxDuration() 
    {
        return this.p_maxDuration;
    }


    //BEGIN IMPLEMENTATION OF NETWORK CONSTRAINT
    public boolean requiresPathLinks()
    {
        // Returning false makes isSatisfied check every limit for each candidate link rather than
        // over a whole path.
        return false;
    }

    public boolean isSatisfied(AnalysisInfo info) 
    { 
        // Checks run in this order: avoided next node, avoided next link, MBR, depth, cost,
        // distance, duration. The first failure returns false. The depth, cost and duration tests
        // use strict less-than, so a next value equal to the limit passes: with max depth 3, next
        // depth 3 passes and 4 fails.
        boolean isSatisfied = true;

        if (!requiresPathLinks()) //some non-path have to be checked when get neighbor links
        {
            //Check Must Avoid Connectivity Constraints
            Vector nodes = this.getMustAvoidNodes();
            if (nodes != null && nodes.contains(info.getNextNode()))
                return false;

            Vector links = this.getMustAvoidLinks();
            if (links != null && links.contains(info.getNextLink()))
                return false;

            //Check MBR Constraint
            if (this.maxMBRExists()) {
                MBR mbr = this.getMaxMBR();
                // Needs a non-null next link whenever an MBR limit is set. Both end nodes must lie
                // inside the MBR, so a link that leaves the box is rejected even when its next
                // node lies inside.
                Node node1 = info.getNextLink().getStartNode();
                Node node2 = info.getNextLink().getEndNode();

                if (node1 == null || node2 == null || !mbr.contains(node1) || !mbr.contains(node2))
                    return false;
            }

            //some constraints which are not described in link cost, link risk etc.
            //Check Hop Constraint
            if (this.maxDepthExists() && this.getMaxDepth() < info.getNextDepth())
                return false;

            //Check Cost Constraint
            if (this.maxCostExists() && this.getMaxCost() < info.getNextCost())
                return false;

            //Check Distance Constraint
            if (this.maxDistanceExists())
            {
                // Measured from the search start node straight to the next node, not summed along
                // the links travelled.
                double distance = this.getMaxDistance();
                //This is wrong when getNextNode() is not the end node of link
                //should consider allowed partial link
                if (info.getStartNode().distance(info.getNextNode()) > distance)
                    return false; 
            }

            //check Duration Cost Constraint
            if (this.maxDurationExists() && this.getMaxDuration() < info.getNextDuration())
                return false;
        }

        return isSatisfied;
    }
}
