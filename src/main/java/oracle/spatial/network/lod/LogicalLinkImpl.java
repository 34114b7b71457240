/*
 * Stores one link's id, level, end node ids, cost and flags, with user data either read through an
 * LODUserDataIO or handed over as an existing CategorizedUserData. The link can be turned into a
 * net link bound to a partition's node objects, refreshed from another link with the same id, or
 * cloned with its own copy of the user data.
 */
package oracle.spatial.network.lod;

import oracle.spatial.util.Logger;

class LogicalLinkImpl extends UserDataHolderImpl implements LogicalLink {
    private static Logger logger = Logger.getLogger(LogicalLinkImpl.class.getName());
    private static final int MIN_LINK_LEVEL = 1;
    private long id;
    /**
     * Links start at level 1 unless a constructor passes another level.
     */
    private int level = MIN_LINK_LEVEL;
    private long startNodeId;
    private long endNodeId;
    private double cost;
    private boolean isBidirected;
    private boolean isActive;

    protected LogicalLinkImpl(long id, long startNodeId, long endNodeId, double cost, 
                              boolean isBidirected, boolean isActive, LODUserDataIO io) {
        this(id, MIN_LINK_LEVEL, startNodeId, endNodeId, cost, isBidirected, isActive, io);
    }

    protected LogicalLinkImpl(long id, int level, long startNodeId, long endNodeId, double cost, 
                              boolean isBidirected, boolean isActive, LODUserDataIO io) {
        this.id = id;
        this.level = level;
        this.startNodeId = startNodeId;
        this.endNodeId = endNodeId;
        this.cost = cost;
        this.isBidirected = isBidirected;
        this.isActive = isActive;
        
        long[] linkIds = new long[]{id};
        if (io != null) {
            // Read the user data of this link and keep the first entry
            UserData[] userDatas = io.readUserData("LINK", linkIds);
            if (userDatas != null && userDatas.length > 0) {
                super.setUserData(io.getCategoryId(), userDatas[0]);
            }
        }
    }
    
    protected LogicalLinkImpl(long id, int level, long startNodeId, long endNodeId, double cost, 
                              boolean isBidirected, boolean isActive, 
                              CategorizedUserData categorizedUserData) {
        // Takes existing user data with no IO. clone here and toStandAloneLink in the net link
        // both build through this constructor.
        super(categorizedUserData);
        this.id = id;
        this.level = level;
        this.startNodeId = startNodeId;
        this.endNodeId = endNodeId;
        this.cost = cost;
        this.isBidirected = isBidirected;
        this.isActive = isActive;                
    }
    
    public long getId() {
        return this.id;
    }

    public int getLevel() {
        return this.level;
    }    

    public long getStartNodeId() {
        return this.startNodeId;
    }

    public void setStartNodeId(long startNodeId) {
        this.startNodeId = startNodeId;
    }

    public long getEndNodeId() {
        return this.endNodeId;
    }

    public void setEndNodeId(long endNodeId) {
        this.endNodeId = endNodeId;
    }
    
    public double getCost() {
        return this.cost;
    }

    public void setCost(double cost) {
        this.cost = cost;
    }

    public boolean isBidirected() {
        return this.isBidirected;
    }

    public boolean isActive() {
        return this.isActive;
    }
       
    public void setIsActive(boolean isActive) {
        this.isActive = isActive;
    }

    public void setIsBidirected(boolean isBidirected) {
        this.isBidirected = isBidirected;
    }

    public LogicalNetLink toLogicalNetLink(LogicalPartition partition) {
        LogicalNetNode startNetNode = partition.getNode(this.startNodeId);
        LogicalNetNode endNetNode = partition.getNode(this.endNodeId);
        LogicalNetLinkImpl netLink = null;
        // Both ends must already be nodes of the given partition. If either lookup fails, a
        // warning is logged and null is returned instead of a net link.
        if (startNetNode == null || endNetNode == null) {
            logger.warn("Start node and end node for a net link cannot be null. " + 
                        "Return null net link.", "LogicalLinkImpl", 
                        "toLogicalNetLink");
        } else {
            // The net link takes the partition's id and keeps this link's level, cost and flags.
            netLink = new LogicalNetLinkImpl(this.id, partition.getPartitionId(), this.level, 
                startNetNode, endNetNode, this.cost, this.isBidirected, this.isActive, 
                getCategorizedUserData());
        }
        return netLink;
    }

    public void update(LogicalLink link) {
        // A link with another id is ignored without error. For a match, everything except id and
        // level is copied, and the user data is taken from the given link.
        if (link.getId() != this.id) {
           return;
        }

        this.startNodeId = link.getStartNodeId();
        this.endNodeId = link.getEndNodeId();
        this.cost = link.getCost();
        this.isBidirected = link.isBidirected();
        this.isActive = link.isActive();
        setCategorizedUserData(link.getCategorizedUserData());
    }

    public Object clone() throws CloneNotSupportedException {
        CategorizedUserData userData =  super.getCategorizedUserData();
        CategorizedUserData clonedUserData = null;
        if (userData != null) {
            // The user data is cloned so the copy does not share it; the other fields are
            // primitives copied by value.
            clonedUserData = (CategorizedUserData)userData.clone();
        }
        return new LogicalLinkImpl(this.id, this.level, this.startNodeId, this.endNodeId, this.cost, 
                                   this.isBidirected, this.isActive, clonedUserData);
    }
}
