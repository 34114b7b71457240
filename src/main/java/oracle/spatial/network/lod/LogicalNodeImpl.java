/*
 * Holds one LOD network node's id, cost, active flag and maximum link level, together with its
 * user data. The user data is either read through a LODUserDataIO when the node is built or passed
 * in already categorized. clone uses the second constructor, so copying a node never reads from
 * IO.
 */
package oracle.spatial.network.lod;

class LogicalNodeImpl extends UserDataHolderImpl implements LogicalNode {
    private long id;
    private double cost;
    private boolean isActive;
    /**
     * Below 0 in LogicalNetNodeImpl for a dummy external node, a node of another partition.
     */
    private int maxLinkLevel;

    protected LogicalNodeImpl(long id, double cost, boolean isActive, int maxLinkLevel, 
                              LODUserDataIO io) {
        this.id = id;
        this.cost = cost;
        this.isActive = isActive;
        this.maxLinkLevel = maxLinkLevel;

        // With a null io the node has no user data; when several records are returned, only the
        // first is used.
        if (io != null) {
            UserData[] userDatas = io.readUserData("NODE", new long[]{id});
            if (userDatas != null && userDatas.length > 0) {
                // The record is stored under the io's category id, so a later lookup by another
                // category finds nothing from this read.
                super.setUserData(io.getCategoryId(), userDatas[0]);
            }
        }
    }

    /**
     * Takes the categorized user data as given and does not copy it; clone passes its own copy
     * here.
     */
    protected LogicalNodeImpl(long id, double cost, boolean isActive, int maxLinkLevel, 
                              CategorizedUserData categorizedUserData) {
        super(categorizedUserData);
        this.id = id;
        this.cost = cost;
        this.isActive = isActive;
        this.maxLinkLevel = maxLinkLevel;
    }

    public long getId() {
        return this.id;
    }

    public double getCost() {
        return this.cost;
    }

    public boolean isActive() {
        return this.isActive;
    }

    public int getMaxLinkLevel() {
        return this.maxLinkLevel;
    }

    public Object clone() throws CloneNotSupportedException {
        CategorizedUserData userData = super.getCategorizedUserData();
        CategorizedUserData clonedUserData = null;
        if (userData != null) {
            // The user data is cloned so the two nodes do not share it; a node without user data
            // clones to one whose categorized data is null.
            clonedUserData = (CategorizedUserData)userData.clone();
        }
        return new LogicalNodeImpl(this.id, this.cost, this.isActive, this.maxLinkLevel, 
                                   clonedUserData);
    }
}
