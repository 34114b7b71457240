/*
 * Extends a plain link with the partition it belongs to, the node objects at its two ends and an
 * external flag. The public constructors take node objects and existing user data, while the
 * package ones read user data through an LODUserDataIO. The inherited node ids come from the node
 * objects, either at construction or later through setStartNode and setEndNode.
 */
package oracle.spatial.network.lod;

public class LogicalNetLinkImpl extends LogicalLinkImpl implements LogicalNetLink {
    /**
     * Stays -1 unless a constructor or setPartitionId supplies one; the IO-based constructors
     * never set it.
     */
    private int partitionId = -1;
    private LogicalNetNode startNode;
    private LogicalNetNode endNode;
    private boolean isExternal = false;

    public LogicalNetLinkImpl(long id, int partitionId, int level, LogicalNetNode startNode, 
                              LogicalNetNode endNode, double cost, boolean isBidirected, 
                              boolean isActive, CategorizedUserData categorizedUserData) {
        // Derives the external flag from the level: a level below 1, such as 0 or -1, marks the
        // link as external.
        this(id, partitionId, level, startNode, endNode, cost, isBidirected, isActive, 
             level < 1 ? true:false, categorizedUserData);
    }

    public LogicalNetLinkImpl(long id, int partitionId, int level, LogicalNetNode startNode, 
                              LogicalNetNode endNode, double cost, boolean isBidirected, 
                              boolean isActive, boolean isExternal, 
                              CategorizedUserData categorizedUserData) {
        super(id, level, startNode.getId(), endNode.getId(), cost, isBidirected, isActive, 
        categorizedUserData); 
        this.partitionId = partitionId;
        this.startNode = startNode;
        this.endNode = endNode;
        this.isExternal = isExternal;        
    }
    
  
    public LogicalNetLinkImpl(long id, int level, LogicalNetNode startNode, LogicalNetNode endNode, 
                              double cost, boolean isBidirected, boolean isActive, 
                              CategorizedUserData categorizedUserData) {
        this(id, -1, level, startNode, endNode, cost, isBidirected, isActive, 
             categorizedUserData);
    }

    LogicalNetLinkImpl(long id, LogicalNetNode startNode, LogicalNetNode endNode, double cost, 
                       boolean isBidirected, boolean isActive, LODUserDataIO io) {
        // Defaults the level to 1, so links made this way are never external.
        this(id, 1, startNode, endNode, cost, isBidirected, isActive, io);
    }

    LogicalNetLinkImpl(long id, int level, LogicalNetNode startNode, LogicalNetNode endNode, 
                       double cost, boolean isBidirected, boolean isActive, LODUserDataIO io) {
        // Reads the node ids straight away, so the nodes must not be null.
        super(id, level, startNode.getId(), endNode.getId(), cost, isBidirected, isActive, io);
        this.startNode = startNode;
        this.endNode = endNode;
        if (level < 1) {
            this.isExternal = true;
        }
    }

    LogicalNetLinkImpl(long id, double cost, boolean isBidirected, boolean isActive, 
                       LODUserDataIO io) {
        // No nodes yet: the node ids stay invalid until setStartNode and setEndNode.
        super(id, NetworkExplorer.INVALID_NODE_ID, NetworkExplorer.INVALID_NODE_ID, cost,
              isBidirected, isActive, io);
    }

    public int getPartitionId() {
        return partitionId;
    }

    public void setPartitionId(int partitionId) {
        this.partitionId = partitionId;
    }

    public LogicalNetNode getStartNode() {
        return startNode;
    }

    public LogicalNetNode getEndNode() {
        return endNode;
    }
    public void setStartNode(LogicalNetNode startNode) {
        this.startNode = startNode;
        // Keeps the inherited start node id in step with the node object. A null node throws a
        // NullPointerException here.
        super.setStartNodeId(this.startNode.getId());
    }

    public void setEndNode(LogicalNetNode endNode) {
        this.endNode = endNode;
        super.setEndNodeId(this.endNode.getId());
    }

    public boolean isPartiallyLoaded(){
        // Only negative levels count as partially loaded, so a level 0 link is external but not
        // partially loaded.
        return getLevel() < 0;
    }

    public LogicalLink toStandAloneLink() {
        // The stand-alone link keeps the id, level, node ids, cost, flags and user data, but drops
        // the partition id, the node objects and the external flag.
        return new LogicalLinkImpl(getId(), getLevel(), getStartNodeId(), getEndNodeId(), getCost(), 
                                   isBidirected(), isActive(), getCategorizedUserData());
    }

    public Object clone() throws CloneNotSupportedException {
        CategorizedUserData clonedUserData = null;
        CategorizedUserData userData = super.getCategorizedUserData();
        if (userData != null) {
            clonedUserData = (CategorizedUserData)userData.clone();
        }

        // Both end nodes are cloned too, so they must be set. The external flag is derived again
        // from the level by the nine-argument constructor.
        return new LogicalNetLinkImpl(getId(), getPartitionId(), getLevel(), (LogicalNetNode)this.startNode.clone(), 
                                      (LogicalNetNode)this.endNode.clone(), getCost(), 
                                      isBidirected(), isActive(), clonedUserData);
    }

   
}
