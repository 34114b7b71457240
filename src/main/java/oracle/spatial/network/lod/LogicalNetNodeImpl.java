package oracle.spatial.network.lod;

import java.util.ArrayList;

public class LogicalNetNodeImpl extends LogicalNodeImpl implements LogicalNetNode {
    /**
     * Overwritten by the constructor.
     */
    private int partitionId = -1;
    private int linkLevel;
    /**
     * The numbers of in and out links the node has, as given when it was built; fewer links
     * attached than these marks the node as partially loaded.
     */
    private int numberOfInLinks;
    private int numberOfOutLinks;
    /**
     * A bidirected link is in both lists (LogicalBasicNetworkImpl.addLink).
     */
    private ArrayList<LogicalNetLink> inLinks = new ArrayList<LogicalNetLink>();
    private ArrayList<LogicalNetLink> outLinks = new ArrayList<LogicalNetLink>();

    public LogicalNetNodeImpl(long id, int partitionId, int linkLevel, double cost, 
                              boolean isActive, int maxLinkLevel, int numberOfInLinks, 
                              int numberOfOutLinks, CategorizedUserData categorizedUserData) {
        // A maximum link level below 0 marks a dummy external node.
        super(id, cost, isActive, maxLinkLevel, categorizedUserData);
        this.partitionId = partitionId;
        this.linkLevel = linkLevel;
        this.numberOfInLinks = numberOfInLinks;
        this.numberOfOutLinks = numberOfOutLinks;
    }

    public int getLinkLevel() {
        return linkLevel;
    }

    public int getPartitionId() {
        return partitionId;
    }

    public void setPartitionId(int partitionId) {
        this.partitionId = partitionId;
    }

    public LogicalNetLink[] getInLinks(boolean includeExternal) {
        return toArray(inLinks, includeExternal);
    }

    public LogicalNetLink[] getOutLinks(boolean includeExternal) {
        return toArray(outLinks, includeExternal);
    }

    /**
     * Counts the attached links, or the number given when the node was built if more.
     */
    public int getNumberOfInLinks() {
        // For example, a node built with 3 in links and 1 attached reports 3 and is partially
        // loaded. With 4 attached it reports 4.
        return Math.max(numberOfInLinks, inLinks.size());
    }

    public int getNumberOfOutLinks() {
        return Math.max(numberOfOutLinks, outLinks.size());
    }

    public void addInLink(LogicalNetLink link) {
        inLinks.add(link);
    }

    public void addOutLink(LogicalNetLink link) {
        outLinks.add(link);
    }

    /**
     * A link that is both an in and an out link of this node is listed once.
     */
    public LogicalNetLink[] getIncidentLinks(boolean includeExternal) {
        // Duplicates are found with contains, so a bidirected link in both lists appears once. The
        // cost grows with the product of the two list sizes.
        ArrayList<LogicalNetLink> links = new ArrayList<LogicalNetLink>(inLinks);
        for (LogicalNetLink link : outLinks) {
            if (!links.contains(link)) {
                links.add(link);
            }
        }
        return toArray(links, includeExternal);
    }

    public long[] getPreviousNodeIds(boolean includeExternal) {
        return getOtherNodeIds(getInLinks(includeExternal));
    }

    public long[] getNextNodeIds(boolean includeExternal) {
        return getOtherNodeIds(getOutLinks(includeExternal));
    }

    public long[] getAdjacentNodeIds(boolean includeExternal) {
        return getOtherNodeIds(getIncidentLinks(includeExternal));
    }

    public void removeInLink(long linkId) {
        // The given count drops only when a link was found and the count is positive. A node built
        // with 3 links and 2 attached has a count of 2 and 1 attached after one removal, so it
        // stays partially loaded.
        if (removeLink(inLinks, linkId) && numberOfInLinks > 0) {
            numberOfInLinks--;
        }
    }

    public void removeOutLink(long linkId) {
        if (removeLink(outLinks, linkId) && numberOfOutLinks > 0) {
            numberOfOutLinks--;
        }
    }

    public boolean isPartiallyLoaded() {
        // A node built with counts of 0 is never partially loaded.
        return inLinks.size() < numberOfInLinks || outLinks.size() < numberOfOutLinks;
    }

    public boolean isDummyExternalNode() {
        return getMaxLinkLevel() < 0;
    }

    public LogicalNode toStandAloneNode() {
        // The stand-alone node shares user data with this net node and has no partition or links.
        return new LogicalNodeImpl(getId(), getCost(), isActive(), getMaxLinkLevel(), 
                                   getCategorizedUserData());
    }

    /**
     * The clone has no links attached; the link counts are kept.
     */
    public Object clone() throws CloneNotSupportedException {
        CategorizedUserData clonedUserData = null;
        CategorizedUserData userData = super.getCategorizedUserData();
        if (userData != null) {
            clonedUserData = (CategorizedUserData)userData.clone();
        }
        // The counts come from the getters, which return the larger of the given and attached
        // numbers. A clone of a node with links attached is therefore partially loaded.
        return new LogicalNetNodeImpl(getId(), getPartitionId(), getLinkLevel(), getCost(), 
                                      isActive(), getMaxLinkLevel(), getNumberOfInLinks(), 
                                      getNumberOfOutLinks(), clonedUserData);
    }

    /**
     * External links are those below link level 1 (see LogicalNetLinkImpl).
     */
    private static LogicalNetLink[] toArray(ArrayList<LogicalNetLink> links, 
                                            boolean includeExternal) {
        ArrayList<LogicalNetLink> result = new ArrayList<LogicalNetLink>(links.size());
        for (LogicalNetLink link : links) {
            // Links below level 1 are dropped unless external links are asked for.
            if (includeExternal || link.getLevel() >= 1) {
                result.add(link);
            }
        }
        return result.toArray(new LogicalNetLink[result.size()]);
    }

    private long[] getOtherNodeIds(LogicalNetLink[] links) {
        OrderedLongSet ids = new OrderedLongSet(links.length);
        for (int i = 0; i < links.length; i++) {
            // A link that does not start at this node is taken to end here. A self-loop yields
            // this node's own id.
            if (links[i].getStartNodeId() == getId()) {
                ids.add(links[i].getEndNodeId());
            } else {
                ids.add(links[i].getStartNodeId());
            }
        }
        return ids.toArray();
    }

    private static boolean removeLink(ArrayList<LogicalNetLink> links, long linkId) {
        for (int i = 0; i < links.size(); i++) {
            // Only the first link with the id is removed.
            if (links.get(i).getId() == linkId) {
                links.remove(i);
                return true;
            }
        }
        return false;
    }
}
