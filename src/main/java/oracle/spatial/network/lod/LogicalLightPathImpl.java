/*
 * Holds a path as summary values only: the ids of its end nodes and end links, its node and link
 * counts, a cost array and user data, with no node or link lists. Values come in through the
 * constructor or through init and the protected setters. reverse swaps the end ids in place and
 * flips the reverse flag, so a reversed object still reports the same counts and costs.
 */
package oracle.spatial.network.lod;

class LogicalLightPathImpl extends UserDataHolderImpl implements LogicalLightPath {
    /**
     * Cost per cost type, and the first entry is what getCost returns. The array is stored as
     * given and never copied, so a caller that keeps it and changes it changes this path too.
     */
    private double[] costs;
    private long startNodeId;
    private long endNodeId;
    private long firstLinkId;
    private long lastLinkId;
    private int numberOfNodes;
    private int numberOfLinks;
    private boolean isReverse = false;

    // default constructor
    protected LogicalLightPathImpl() {}

    protected LogicalLightPathImpl(long startNodeId, long endNodeId, long firstLinkId, long lastLinkId, 
                                   int numberOfNodes, int numberOfLinks, double[] costs, 
                                   CategorizedUserData categorizedUserData, boolean isReverse) {
        super(categorizedUserData);
        init(startNodeId, endNodeId, firstLinkId, lastLinkId, numberOfNodes, numberOfLinks, costs, 
             categorizedUserData, isReverse);
    }

    /**
     * Protected so that a subclass, or an object made by the no-argument constructor, can be
     * filled in later. Until then the ids and counts are zero and costs is null, so getCost would
     * throw a NullPointerException.
     */
    protected void init(long startNodeId, long endNodeId, long firstLinkId, long lastLinkId, 
                        int numberOfNodes, int numberOfLinks, double[] costs, 
                        CategorizedUserData categorizedUserData, boolean isReverse) {
        this.startNodeId = startNodeId;
        this.endNodeId = endNodeId;
        this.firstLinkId = firstLinkId;
        this.lastLinkId = lastLinkId;

        this.numberOfNodes = numberOfNodes;
        this.numberOfLinks = numberOfLinks;

        this.costs = costs;        

        this.isReverse = isReverse;

        super.setCategorizedUserData(categorizedUserData);
    }

    public double getCost() {
        // Throws if costs is null or empty. With costs {12.5, 3.0} it returns 12.5.
        return this.costs[0];
    }

    public double[] getCosts() {
        return this.costs;
    }

    /**
     * Set costs
     * @param costs a new cost array to be set
     */     
    public void setCosts(double[] costs) {
        this.costs = costs;    
    }

    public long getStartNodeId() {
        return startNodeId;
    }

    protected void setStartNodeId(long startNodeId) {
        this.startNodeId = startNodeId;
    }

    public long getEndNodeId() {
        return endNodeId;
    }

    protected void setEndNodeId(long endNodeId) {
        this.endNodeId = endNodeId;
    }

    public long getFirstLinkId() {
        return firstLinkId;
    }

    protected void setFirstLinkId(long firstLinkId) {
        this.firstLinkId = firstLinkId;
    }

    public long getLastLinkId() {
        return lastLinkId;
    }

    protected void setLastLinkId(long lastLinkId) {
        this.lastLinkId = lastLinkId;
    }

    public int getNumberOfNodes() {
        return numberOfNodes;
    }

    protected void setNumberOfNodes(int numberOfNodes) {
        this.numberOfNodes = numberOfNodes;
    }

    public int getNumberOfLinks(){
        return numberOfLinks;
    }

    protected void setNumberOfLinks(int numberOfLinks) {
        this.numberOfLinks = numberOfLinks;
    }

    public boolean isReverse(){
        return this.isReverse;
    }

    /**
     * Swaps the start and end node ids and the first and last link ids, and flips isReverse; the
     * counts and costs are left alone. Two calls restore the original values. For a path from node
     * 7 to node 9 whose first link is 100 and last link is 105, one call gives start 9, end 7,
     * first link 105 and last link 100.
     */
    public void reverse() {
        this.isReverse = !this.isReverse;
        long tmp = this.endNodeId;
        this.endNodeId = this.startNodeId;
        this.startNodeId = tmp;
        
        tmp = this.lastLinkId;
        this.lastLinkId = this.firstLinkId;
        this.firstLinkId = tmp;
    }

    public Object clone() throws CloneNotSupportedException {

        // Clone any attached user data
        CategorizedUserData cloneUserData = null;

        CategorizedUserData userData = super.getCategorizedUserData();
        if (userData != null) {
            // The user data is cloned so the copy can change its own; every other field is handed
            // over as it stands.
            cloneUserData = (CategorizedUserData)userData.clone();
        }

        // The costs array is shared with the clone
        return new LogicalLightPathImpl(startNodeId, endNodeId, firstLinkId, lastLinkId, numberOfNodes, 
        numberOfLinks, costs, cloneUserData, isReverse);
    }
}
