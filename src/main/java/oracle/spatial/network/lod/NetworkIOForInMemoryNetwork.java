package oracle.spatial.network.lod;

import java.io.OutputStream;
import java.sql.Connection;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.NetworkMetadata;
import oracle.spatial.network.ds.IDataSource;
import oracle.spatial.network.lod.config.NetworkIOConfig;
import oracle.spatial.network.lod.util.JGeometryUtility;

/**
 * A NetworkIO implementation for in-memory networks.<br>
 * NetworkIOForInMemoryNetwork implements NetworkIO by wrapping in-memory <code>LogicalBasicNetwork</code> instances,
 * one per link level.
 *
 */
class NetworkIOForInMemoryNetwork implements NetworkIO {
    
    /** The Constant TOLERANCE. */
    private static final double TOLERANCE = 1.0E-6;

    /** The networks. */
    LogicalPartition[] networks;

    /** The paths. */
    Map<Long, LogicalPath> paths = new HashMap<Long, LogicalPath>();

    /** The sub paths. */
    Map<Long, LogicalSubPath> subPaths = new HashMap<Long, LogicalSubPath>();

    /** The path names. */
    Map<Long, String> pathNames = new HashMap<Long, String>();

    /** The path types. */
    Map<Long, String> pathTypes = new HashMap<Long, String>();

    /** The sub path names. */
    Map<Long, String> subPathNames = new HashMap<Long, String>();

    /** The sub path types. */
    Map<Long, String> subPathTypes = new HashMap<Long, String>();

    /** The network buffers. */
    Map<String, Map<Long, NetworkBuffer>> networkBuffers
    = new HashMap<String, Map<Long, NetworkBuffer>>();

    /** The max path id. */
    long maxPathId = 0;

    /** The max sub path id. */
    long maxSubPathId = 0;

    /** The max network buffer id. */
    long maxNetworkBufferId = 0;

    /** The max id. */
    long maxId = 0;

    /** The connected components. */
    Map<Integer, OrderedLongSet[]> connectedComponents =
            new HashMap<Integer, OrderedLongSet[]>();

    /** The tmp node id. */
    private long tmpNodeId = -Long.MAX_VALUE;

    /** The tmp link id. */
    private long tmpLinkId = -Long.MAX_VALUE;

    /**
     * The Constructor.
     *
     * @param networks the networks
     */
    NetworkIOForInMemoryNetwork(LogicalBasicNetwork[] networks) {
        // Each input network becomes one entry here: index 0 holds link level 1, index i holds
        // level i + 1. All level-based reads below use networks[level - 1], so level must be in
        // 1..networks.length or an ArrayIndexOutOfBoundsException follows; level 0 fails the same
        // way.
        this.networks = new LogicalPartition[networks.length];
        for(int i = 0; i < networks.length; i++) {
            // A LogicalBasicNetworkImpl is wrapped directly, with no copying of nodes or links, as
            // a single partition with id 0. Changes made to the source network are therefore
            // visible through this IO.
            if(networks[i] instanceof LogicalBasicNetworkImpl) {
                this.networks[i] =
                        new LogicalPartitionImpl(
                                new LogicalSubNetworkImpl(
                                        (LogicalBasicNetworkImpl)networks[i]), 0);
            } else {
                // Any other implementation is copied into a new partition with id 0 and link level
                // 1, sized from the source node and link counts. Later changes to the source
                // network are not seen here.
                this.networks[i] =
                        LODNetworkFactory.createLogicalPartition(networks[i].getName(), 0, 1,
                                networks[i].getNumberOfNodes(), 0, networks[i].getNumberOfLinks(), 0);
                // Nodes are added before links, which suggests addLink expects the end nodes to be
                // present already, so keep this order when changing the copy.
                LogicalNetNode[] nodes =
                        networks[i].getNodes();
                for(int j = 0; j < nodes.length; j++) {
                    this.networks[i].addNode(nodes[j], 0);	
                }
                LogicalNetLink[] links =
                        networks[i].getLinks();
                for(int j = 0; j < links.length; j++) {
                    this.networks[i].addLink(links[j]);
                }
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see oracle.spatial.network.lod.NetworkIO#getGlobalNetworkName()
     */
    @Override
    public String getGlobalNetworkName() {
        // Both network names come from level 1 only. Their setters are no-ops, so the name cannot
        // differ from the first wrapped network.
        return networks[0].getName();
    }

    /*
     * (non-Javadoc)
     * @see oracle.spatial.network.lod.NetworkIO#setGlobalNetworkName(java.lang.String)
     */
    @Override
    public void setGlobalNetworkName(String globalNetworkName) {
    }

    /*
     * (non-Javadoc)
     * @see oracle.spatial.network.lod.NetworkIO#getNetworkName()
     */
    @Override
    public String getNetworkName() {
        return networks[0].getName();
    }

    /**
     * Has no effect; the name is taken from the wrapped network.
     *
     * @param networkName the network name
     */
    public void setNetworkName(String networkName) {
    }

    /*
     * (non-Javadoc)
     * @see oracle.spatial.network.lod.NetworkIO#getConnection()
     */
    @Override
    public Connection getConnection() {
        // There is no database behind this IO, so the connection, metadata and user-data getters
        // return null and their setters discard the value. Callers must handle null.
        return null;
    }

    /*
     * (non-Javadoc)
     * @see oracle.spatial.network.lod.NetworkIO#setConnection(java.sql.Connection)
     */
    @Override
    public void setConnection(Connection connection) {
    }

    /*
     * (non-Javadoc)
     * @see oracle.spatial.network.lod.NetworkIO#getNetworkMetadata()
     */
    @Override
    public NetworkMetadata getNetworkMetadata() {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see oracle.spatial.network.lod.NetworkIO#setNetworkMetadata(oracle.spatial.network.NetworkMetadata)
     */
    @Override
    public void setNetworkMetadata(NetworkMetadata networkMetadata) {
    }

    /*
     * (non-Javadoc)
     * @see oracle.spatial.network.lod.NetworkIO#getUserDataIOs()
     */
    @Override
    public LODUserDataIO[] getUserDataIOs() {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see oracle.spatial.network.lod.NetworkIO#setUserDataIOs(oracle.spatial.network.lod.LODUserDataIO[])
     */
    @Override
    public void setUserDataIOs(LODUserDataIO[] userDataIOs) {
    }

    /*
     * (non-Javadoc)
     * @see oracle.spatial.network.lod.NetworkIO#commit()
     */
    @Override
    public void commit() {
    }

    /*
     * (non-Javadoc)
     * @see oracle.spatial.network.lod.NetworkIO#rollback()
     */
    @Override
    public void rollback() {
    }	

    /*
     * (non-Javadoc)
     * @see oracle.spatial.network.lod.NetworkIO#isNodesExist(long[])
     */
    @Override
    public boolean[] isNodesExist(long[] nodeIds) {
        // This is an alias of hasNodes; the two must give the same result.
        return hasNodes(nodeIds);
    }

    /*
     * (non-Javadoc)
     * @see oracle.spatial.network.lod.NetworkIO#hasNodes(long[])
     */
    @Override
    public boolean[] hasNodes(long[] nodeIds) {
        // Existence is checked only against level 1 (networks[0]). A node found only in a higher
        // level reports false. An empty id array gives an empty result.
        boolean[] ret = new boolean[nodeIds.length];
        for(int i = 0; i < nodeIds.length; i++) {
            if(networks[0].getNode(nodeIds[i])==null) {
                ret[i] = false;
            } else {
                ret[i] = true;
            }	
        }
        return ret;
    }

    /*
     * (non-Javadoc)
     * @see oracle.spatial.network.lod.NetworkIO#isLinksExist(long[])
     */
    @Override
    public boolean[] isLinksExist(long[] linkIds) {
        return hasLinks(linkIds);
    }

    /*
     * (non-Javadoc)
     * @see oracle.spatial.network.lod.NetworkIO#hasLinks(long[])
     */
    @Override
    public boolean[] hasLinks(long[] linkIds) {
        // As with nodes, only level 1 is consulted. A link present only at a higher level reports
        // false.
        boolean[] ret = new boolean[linkIds.length];
        for(int i = 0; i < linkIds.length; i++) {
            if(networks[0].getLink(linkIds[i])==null) {
                ret[i] = false;
            } else {
                ret[i] = true;
            }	
        }
        return ret;
    }

    /**
     * Not supported for in-memory networks.
     */
    public OutputStream openPartitionBlobOutputStream(int level, int pid)
            throws LODNetworkException {
        // Partition BLOBs only exist for database-backed networks, so the BLOB writer and the
        // update of BLOB info always throw.
        throw new UnsupportedOperationException("Method not supported");	
    }

    /*
     * (non-Javadoc)
     * @see oracle.spatial.network.lod.NetworkIO#updatePartitionBlobInfo(int, int, int, int, int, int, int, int, boolean)
     */
    @Override
    public void updatePartitionBlobInfo(int pt_id, int ll, int ni,
            int ne, int il, int el, int inl,
            int outl, boolean isUserDataIncluded)
                    throws LODNetworkException {
        throw new UnsupportedOperationException("Method not supported");
    }

    /*
     * (non-Javadoc)
     * @see oracle.spatial.network.lod.NetworkIO#readNumberOfNodes(int)
     */
    @Override
    public int readNumberOfNodes(int level) {
        // All counts and id lists are taken from the single partition at the given level, level -
        // 1 being the array index.
        return networks[level - 1].getNumberOfNodes();
    }

    /*
     * (non-Javadoc)
     * @see oracle.spatial.network.lod.NetworkIO#readNumberOfLinks(int)
     */
    @Override
    public int readNumberOfLinks(int level) {
        return networks[level - 1].getNumberOfLinks();
    }

    /*
     * (non-Javadoc)
     * @see oracle.spatial.network.lod.NetworkIO#readNodeIds(int)
     */
    @Override
    public long[] readNodeIds(int level) {
        return networks[level - 1].getNodeIds();
    }

    /*
     * (non-Javadoc)
     * @see oracle.spatial.network.lod.NetworkIO#readLinkIds(int)
     */
    @Override
    public long[] readLinkIds(int level) {
        return networks[level - 1].getLinkIds();
    }

    /*
     * (non-Javadoc)
     * @see oracle.spatial.network.lod.NetworkIO#readLogicalNodes(int, int[])
     */
    @Override
    public LogicalNode[] readLogicalNodes(int level, int[] costTypeIds) {
        // The cost type ids are ignored; the nodes are returned with whatever costs the in-memory
        // network already holds.
        return networks[level - 1].getNodes();
    }

    /*
     * (non-Javadoc)
     * @see oracle.spatial.network.lod.NetworkIO#readLogicalLinks(int, int[])
     */
    @Override
    public LogicalLink[] readLogicalLinks(int level, int[] costTypeIds) {
        return networks[level - 1].getLinks();
    }

    /*
     * (non-Javadoc)
     * @see oracle.spatial.network.lod.NetworkIO#readArbitraryLogicalNodes(int, int, int[])
     */
    @Override
    public LogicalNode[] readArbitraryLogicalNodes(int level, int numNodes,
            int[] costTypeIds) {
        // Sampling is with replacement, so the result can hold duplicates. numNodes is capped at
        // the node count, so asking for 5 nodes from 3 gives 3 entries, not necessarily distinct.
        // If the level has no nodes the cap becomes 0 and the loop never divides into an empty
        // array.
        long[] nodeIds = networks[level - 1].getNodeIds();
        numNodes = Math.min(numNodes, nodeIds.length);
        LogicalNode[] ret = new LogicalNode[numNodes];
        int idx;
        for(int i = 0 ; i < numNodes; i++) {
            // The random value is in [0,1), so idx stays in 0..length-1. For example, 0.9999 * 3
            // floors to 2.
            idx = (int)Math.floor(Math.random() * nodeIds.length);
            ret[i] = networks[level - 1].getNode(nodeIds[idx]);
        }
        return ret;
    }

    /*
     * (non-Javadoc)
     * @see oracle.spatial.network.lod.NetworkIO#readArbitraryLogicalLinks(int, int, int[])
     */
    @Override
    public LogicalLink[] readArbitraryLogicalLinks(int level, int numLinks,
            int[] costTypeIds) {
        // This is the same with-replacement sampling as for nodes. The count is capped at the link
        // count, and an empty level returns an empty array.
        long[] linkIds = networks[level - 1].getLinkIds();
        numLinks = Math.min(numLinks, linkIds.length);
        LogicalLink[] ret = new LogicalLink[numLinks];
        int idx;
        for(int i = 0 ; i < numLinks; i++) {
            idx = (int)Math.floor(Math.random() * linkIds.length);
            ret[i] = networks[level - 1].getLink(linkIds[idx]);
        }
        return ret;
    }

    /*
     * (non-Javadoc)
     * @see oracle.spatial.network.lod.NetworkIO#readArbitraryLogicalNode(int, int[])
     */
    @Override
    public LogicalNode readArbitraryLogicalNode(int level, int[] costTypeIds) {
        // An empty level gives an array of length 0, and this method then returns null instead of
        // throwing.
        LogicalNode[] nodes = readArbitraryLogicalNodes(level, 1, costTypeIds);
        if(nodes != null && nodes.length >= 1) {
            return nodes[0];
        } else {
            return null;
        }
    }

    /*
     * (non-Javadoc)
     * @see oracle.spatial.network.lod.NetworkIO#readArbitraryLogicalLink(int, int[])
     */
    @Override
    public LogicalLink readArbitraryLogicalLink(int level, int[] costTypeIds) {
        // A null result here means the level has no links.
        LogicalLink[] links = readArbitraryLogicalLinks(level, 1, costTypeIds);
        if(links != null && links.length >= 1) {
            return links[0];
        } else {
            return null;
        }
    }	

    /*
     * (non-Javadoc)
     * @see oracle.spatial.network.lod.NetworkIO#readLogicalNetwork(int, int[], int[], boolean)
     */
    @Override
    public LogicalBasicNetwork readLogicalNetwork(int maxLinkLevel,
            int[] fCostTypes, int[] rCostTypes, boolean readNet) {
        // The cost type arrays and readNet are ignored.
        return networks[maxLinkLevel - 1];
    }

    /*
     * (non-Javadoc)
     * @see oracle.spatial.network.lod.NetworkIO#readLogicalNetwork(int, int[])
     */
    @Override
    public LogicalBasicNetwork readLogicalNetwork(int maxLinkLevel,
            int[] costTypeIds) {
        return networks[maxLinkLevel - 1];
    }

    /*
     * (non-Javadoc)
     * @see oracle.spatial.network.lod.NetworkIO#readLogicalNetwork(int, int[], int[])
     */
    @Override
    public LogicalBasicNetwork readLogicalNetwork(int maxLinkLevel,
            int[] fCostTypes, int[] rCostTypes) {
        return networks[maxLinkLevel - 1];
    }

    /*
     * (non-Javadoc)
     * @see oracle.spatial.network.lod.NetworkIO#readLogicalPartition(int, int, int[], boolean)
     */
    @Override
    public LogicalPartition readLogicalPartition(int pid, int level,
            int[] costTypeIds, boolean readNet)
                    throws LODNetworkException {
        // The network is treated as one partition with id 0. Any other pid is rejected rather than
        // mapped to a level.
        if(pid != 0) {
            throw new LODNetworkException("Partition id must be 0 for non-partitioned network");
        }
        return networks[level - 1];
    }

    /*
     * (non-Javadoc)
     * @see oracle.spatial.network.lod.NetworkIO#readLogicalPartition(int, int, int[], int[], boolean)
     */
    @Override
    public LogicalPartition readLogicalPartition(int pid, int level,
            int[] fCostTypeIds, int[] rCostTypeIds, boolean readNet)
                    throws LODNetworkException {
        if(pid != 0) {
            throw new LODNetworkException("Partition id must be 0 for non-partitioned network");
        }
        return networks[level - 1];
    }

    /*
     * (non-Javadoc)
     * @see oracle.spatial.network.lod.NetworkIO#readLogicalPartition(int, int, int[])
     */
    @Override
    public LogicalPartition readLogicalPartition(int pid, int level,
            int[] costTypeIds) throws LODNetworkException {
        // This passes a null reverse-cost array to the four-argument overload, which has the same
        // pid check.
        return readLogicalPartition(pid, level, costTypeIds, null);
    }

    /*
     * (non-Javadoc)
     * @see oracle.spatial.network.lod.NetworkIO#readLogicalPartition(int, int, int[], int[])
     */
    @Override
    public LogicalPartition readLogicalPartition(int pid, int level,
            int[] fCostTypeIds, int[] rCostTypeIds)
                    throws LODNetworkException {
        if(pid != 0) {
            throw new LODNetworkException("Partition id must be 0 for non-partitioned network");
        }
        return networks[level - 1];
    }

    /*
     * (non-Javadoc)
     * @see oracle.spatial.network.lod.NetworkIO#readLogicalPartitions(int, int[], boolean)
     */
    @Override
    public LogicalPartition[] readLogicalPartitions(int level, int[] costTypeIds,
            boolean readNet) {
        return readLogicalPartitions(level, costTypeIds, null, readNet);
    }

    /*
     * (non-Javadoc)
     * @see oracle.spatial.network.lod.NetworkIO#readLogicalPartitions(int, int[], int[], boolean)
     */
    @Override
    public LogicalPartition[] readLogicalPartitions(int level, int[] fCostTypeIds,
            int[] rCostTypeIds, boolean readNet) {
        // Every level is exactly one partition, so the array always has length 1 regardless of the
        // cost types or readNet.
        return new LogicalPartition[] {networks[level - 1]};
    }

    /*
     * (non-Javadoc)
     * @see oracle.spatial.network.lod.NetworkIO#readLogicalPartitions(int, int[])
     */
    @Override
    public LogicalPartition[] readLogicalPartitions(int level, int[] costTypeIds) {
        return readLogicalPartitions(level, costTypeIds, null);
    }

    /*
     * (non-Javadoc)
     * @see oracle.spatial.network.lod.NetworkIO#readLogicalPartitions(int, int[], int[])
     */
    @Override
    public LogicalPartition[] readLogicalPartitions(int level,
            int[] fCostTypeIds, int[] rCostTypeIds) {

        return new LogicalPartition[] {networks[level - 1]};
    }

    /**
     * Does nothing.
     */
    public void readUserData(LogicalPartition partition, LODUserDataIO io,
            int[] layers, int[] types) {
    }

    /*
     * (non-Javadoc)
     * @see oracle.spatial.network.lod.NetworkIO#readPartitionId(long, int)
     */
    @Override
    public int readPartitionId(long nodeId, int linkLevel) {
        // Since everything lives in partition 0, every partition-id lookup answers 0. The array
        // forms return zero-filled arrays of matching length.
        return 0;
    }

    /*
     * (non-Javadoc)
     * @see oracle.spatial.network.lod.NetworkIO#readPartitionIds(long[], int)
     */
    @Override
    public int[] readPartitionIds(long[] nodeIds, int linkLevel) {
        return new int[nodeIds.length];
    }

    /*
     * (non-Javadoc)
     * @see oracle.spatial.network.lod.NetworkIO#readNodePartitionId(long, int)
     */
    @Override
    public int readNodePartitionId(long nodeId, int linkLevel) {
        return 0;
    }

    /*
     * (non-Javadoc)
     * @see oracle.spatial.network.lod.NetworkIO#readNodePartitionIds(long[], int)
     */
    @Override
    public int[] readNodePartitionIds(long[] nodeIds, int linkLevel) {
        return new int[nodeIds.length];
    }

    /*
     * (non-Javadoc)
     * @see oracle.spatial.network.lod.NetworkIO#readLinkPartitionIds(long, int)
     */
    @Override
    public int[] readLinkPartitionIds(long linkId, int linkLevel) {
        // A link has a start partition and an end partition, so two ids per link are returned,
        // both 0. The array form is flattened: 3 links give 6 zeros.
        return new int[2];
    }

    /*
     * (non-Javadoc)
     * @see oracle.spatial.network.lod.NetworkIO#readLinkPartitionIds(long[], int)
     */
    @Override
    public int[] readLinkPartitionIds(long[] linkIds, int linkLevel) {
        // The result length is twice the number of links, holding the start and end partition id
        // per link in pairs.
        return new int[linkIds.length*2];
    }

    /*
     * (non-Javadoc)
     * @see oracle.spatial.network.lod.NetworkIO#readAdjacentPartitionIdsForNodes(long[], int)
     */
    @Override
    public LongHashMap<int[]> readAdjacentPartitionIdsForNodes(long[] nodeIds,
            int linkLevel) {
        // Each id maps to a one-element array holding partition 0. Duplicate ids overwrite the
        // same key.
        LongHashMap<int[]> ret = new LongHashMap<int[]>(nodeIds.length);
        for(int i = 0; i < nodeIds.length; i++) {
            ret.put(nodeIds[i], new int[1]);
        }
        return ret;
    }

    /*
     * (non-Javadoc)
     * @see oracle.spatial.network.lod.NetworkIO#readAdjacentPartitionIdsForLinks(long[], int)
     */
    @Override
    public LongHashMap<int[]> readAdjacentPartitionIdsForLinks(long[] linkIds,
            int linkLevel) {
        LongHashMap<int[]> ret = new LongHashMap<int[]>(linkIds.length);
        for(int i = 0; i < linkIds.length; i++) {
            ret.put(linkIds[i], new int[1]);
        }
        return ret;
    }

    /*
     * (non-Javadoc)
     * @see oracle.spatial.network.lod.NetworkIO#readPartitionIds(int)
     */
    @Override
    public int[] readPartitionIds(int linkLevel) {
        // This lists the single partition id 0, matching the count of 1 that
        // readNumberOfPartitions reports.
        return new int[1];
    }

    /*
     * (non-Javadoc)
     * @see oracle.spatial.network.lod.NetworkIO#readNumberOfPartitions(int)
     */
    @Override
    public int readNumberOfPartitions(int level) {
        return 1;
    }

    /*
     * (non-Javadoc)
     * @see oracle.spatial.network.lod.NetworkIO#readNumberOfConnectedComponents(int)
     */
    @Override
    public int readNumberOfConnectedComponents(int linkLevel) {
        // Connected components stored by saveConnectedComponents are never read back. The
        // component count is always 0, every component id is 0, and the id list is empty.
        return 0;
    }

    /*
     * (non-Javadoc)
     * @see oracle.spatial.network.lod.NetworkIO#readComponentIds(int)
     */
    @Override
    public int[] readComponentIds(int linkLevel) {
        return new int[0];
    }

    /*
     * (non-Javadoc)
     * @see oracle.spatial.network.lod.NetworkIO#readComponentId(long, int)
     */
    @Override
    public int readComponentId(long nodeId, int linkLevel) {
        return 0;
    }

    /*
     * (non-Javadoc)
     * @see oracle.spatial.network.lod.NetworkIO#readLogicalLink(long, int[])
     */
    @Override
    public LogicalLink readLogicalLink(long linkId, int[] costTypeIds) {
        // Id lookups by link or node search level 1 only. Unknown ids yield null entries in the
        // result arrays rather than an exception.
        return networks[0].getLink(linkId);
    }

    /*
     * (non-Javadoc)
     * @see oracle.spatial.network.lod.NetworkIO#readLogicalLinks(long[], int[])
     */
    @Override
    public LogicalLink[] readLogicalLinks(long[] ids, int[] costTypeIds) {
        LogicalLink[] links = new LogicalLink[ids.length];
        for(int i = 0; i < ids.length; i++){
            links[i] = networks[0].getLink(ids[i]);
        }
        return links;
    }

    /*
     * (non-Javadoc)
     * @see oracle.spatial.network.lod.NetworkIO#readLogicalNode(long, int[])
     */
    @Override
    public LogicalNode readLogicalNode(long id, int[] costTypeIds) {
        return networks[0].getNode(id);
    }

    /*
     * (non-Javadoc)
     * @see oracle.spatial.network.lod.NetworkIO#readLogicalNodes(long[], int[])
     */
    @Override
    public LogicalNode[] readLogicalNodes(long[] ids, int[] costTypeIds) {
        LogicalNode[] nodes = new LogicalNode[ids.length];
        for(int i = 0; i < ids.length; i++){
            nodes[i] = networks[0].getNode(ids[i]);
        }
        return nodes;	
    }	

    /*
     * (non-Javadoc)
     * @see oracle.spatial.network.lod.NetworkIO#readLogicalPath(long, int[])
     */
    @Override
    public LogicalPath readLogicalPath(long id, int[] costTypes) {
        // Paths and subpaths written through writePath and writeSubPath are kept in maps but are
        // not returned here. Reads always give null or an empty array.
        return null;
    }

    /*
     * (non-Javadoc)
     * @see oracle.spatial.network.lod.NetworkIO#readLogicalPaths(long[], int[])
     */
    @Override
    public LogicalPath[] readLogicalPaths(long[] ids, int[] costTypes) {
        return new LogicalPath[0];
    }

    /*
     * (non-Javadoc)
     * @see oracle.spatial.network.lod.NetworkIO#readLogicalSubPath(long, int[])
     */
    @Override
    public LogicalSubPath readLogicalSubPath(long id, int[] costTypeIds) {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see oracle.spatial.network.lod.NetworkIO#readLogicalSubPaths(long[], int[])
     */
    @Override
    public LogicalSubPath[] readLogicalSubPaths(long[] ids, int[] costTypeIds) {
        return new LogicalSubPath[0];
    }

    /*
     * (non-Javadoc)
     * @see oracle.spatial.network.lod.NetworkIO#readLogicalHeavyPath(oracle.spatial.network.lod.LogicalPath, int[])
     */
    @Override
    public LogicalHeavyPath readLogicalHeavyPath(LogicalPath path,
            int[] costTypeIds) {
        // The path's own costs, user data and reverse flag are kept. Links and nodes are resolved
        // from level 1, so ids missing there become null elements.
        return LODNetworkFactory.createLogicalHeavyPath(readLogicalLinks(path.getLinkIds(), costTypeIds),
                readLogicalNodes(path.getNodeIds(), costTypeIds), path.getCosts(),
                path.getCategorizedUserData(), path.isReverse());
    }

    /*
     * (non-Javadoc)
     * @see oracle.spatial.network.lod.NetworkIO#readLogicalHeavyPaths(oracle.spatial.network.lod.LogicalPath[], int[])
     */
    @Override
    public LogicalHeavyPath[] readLogicalHeavyPaths(LogicalPath[] paths,
            int[] costTypeIds) {
        // Results stay in the same order as the input paths. An empty input gives an empty result.
        LogicalHeavyPath[] ret =
                new LogicalHeavyPath[paths.length];
        for(int i = 0; i < paths.length; i++) {
            ret[i] = readLogicalHeavyPath(paths[i], costTypeIds);
        }
        return ret;
    }

    /*
     * (non-Javadoc)
     * @see oracle.spatial.network.lod.NetworkIO#readSpatialNetwork(oracle.spatial.network.lod.LogicalBasicNetwork)
     */
    @Override
    public SpatialBasicNetwork readSpatialNetwork(LogicalBasicNetwork net) {
        // There are no spatial layers behind this IO, so spatial network, partition and path
        // reads, and MBR reads, return null or empty arrays.
        return null;
    }

    /*
     * (non-Javadoc)
     * @see oracle.spatial.network.lod.NetworkIO#readSpatialPartition(oracle.spatial.network.lod.LogicalPartition)
     */
    @Override
    public SpatialPartition readSpatialPartition(LogicalPartition partition) {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see oracle.spatial.network.lod.NetworkIO#readSpatialPartition(int, int, int[], int[])
     */
    @Override
    public SpatialPartition readSpatialPartition(int pid, int level,
            int[] nodeGeometryLayerIds, int[] linkGeometryLayerIds) {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see oracle.spatial.network.lod.NetworkIO#readSpatialPartition(int, int, int[], int[], boolean)
     */
    @Override
    public SpatialPartition readSpatialPartition(int pid, int level,
            int[] nodeGeometryLayerIds, int[] linkGeometryLayerIds,
            boolean useSpatialIndex) {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see oracle.spatial.network.lod.NetworkIO#readSpatialPartitionMBR(int, int)
     */
    @Override
    public JGeometry readSpatialPartitionMBR(int partitionId, int linkLevel) {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see oracle.spatial.network.lod.NetworkIO#readSpatialPartitionMBRs(int)
     */
    @Override
    public Map<Integer, JGeometry> readSpatialPartitionMBRs(int linkLevel) {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see oracle.spatial.network.lod.NetworkIO#readSpatialPath(long, int[])
     */
    @Override
    public SpatialPath readSpatialPath(long id,
            int[] nodeGeometryLayerIds) {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see oracle.spatial.network.lod.NetworkIO#readSpatialPaths(long[], int[])
     */
    @Override
    public SpatialPath[] readSpatialPaths(long[] ids, int[] nodeGeometryLayerIds) {
        return new SpatialPath[0];
    }

    /*
     * (non-Javadoc)
     * @see oracle.spatial.network.lod.NetworkIO#readSpatialPath(oracle.spatial.network.lod.LogicalPath)
     */
    @Override
    public SpatialPath readSpatialPath(LogicalPath path) {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see oracle.spatial.network.lod.NetworkIO#readSpatialPaths(oracle.spatial.network.lod.LogicalPath[])
     */
    @Override
    public SpatialPath[] readSpatialPaths(LogicalPath[] paths) {
        return new SpatialPath[0];
    }

    /*
     * (non-Javadoc)
     * @see oracle.spatial.network.lod.NetworkIO#readSpatialSubPath(long, int[])
     */
    @Override
    public SpatialSubPath readSpatialSubPath(long id, int[] nodeGeometryLayerIds) {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see oracle.spatial.network.lod.NetworkIO#readSpatialSubPaths(long[], int[])
     */
    @Override
    public SpatialSubPath[] readSpatialSubPaths(long[] id,
            int[] nodeGeometryLayerIds) {
        return new SpatialSubPath[0];
    }

    /*
     * (non-Javadoc)
     * @see oracle.spatial.network.lod.NetworkIO#readSpatialSubPath(oracle.spatial.network.lod.LogicalSubPath)
     */
    @Override
    public SpatialSubPath readSpatialSubPath(LogicalSubPath path) {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see oracle.spatial.network.lod.NetworkIO#readSpatialSubPaths(oracle.spatial.network.lod.LogicalSubPath[])
     */
    @Override
    public SpatialSubPath[] readSpatialSubPaths(LogicalSubPath[] paths) {
        return new SpatialSubPath[0];
    }

    /*
     * (non-Javadoc)
     * @see oracle.spatial.network.lod.NetworkIO#readSpatialHeavyPath(oracle.spatial.network.lod.LogicalPath, int[])
     */
    @Override
    public SpatialHeavyPath readSpatialHeavyPath(LogicalPath path, int[] geometryLayerIds) throws LODNetworkException {
        // This uses the class tolerance of 1.0E-6 for joining link geometries.
        return readSpatialHeavyPath(path, geometryLayerIds, TOLERANCE);
    }

    /** Reads a spatial heavy path, building its geometry from the link geometries with the given tolerance. */
    public SpatialHeavyPath readSpatialHeavyPath(LogicalPath path, int[] geometryLayerIds, double tolerance) throws LODNetworkException {

        // Read the links
        SpatialLink[] links = readSpatialLinks(path.getLinkIds(), geometryLayerIds);

        // Read the nodes
        SpatialNode[] nodes = readSpatialNodes(path.getNodeIds(), geometryLayerIds);

        // Prepare the link geometries map
        Map<Long, JGeometry> linkGeometryMap = null;

        // Prepare the node geometries map
        Map<Long, JGeometry> nodeGeometryMap = new HashMap<Long, JGeometry>();

        // Collect the link geometries by link id
        if (linkGeometryMap == null) {

            // linkGeometryMap is always null just before this point, so this branch always runs.
            // The node-geometry branch below is never reached from this method.
            linkGeometryMap = new HashMap<Long, JGeometry>();
            for (int i = 0; i < links.length; i++) {
                // Repeated link ids overwrite the same map entry, which is harmless because the id
                // identifies the same link each time.
                linkGeometryMap.put(links[i].getId(), links[i].getGeometry());
            }
        }

        // Collect the node geometries by node id
        for (int i = 0; i < nodes.length; i++) {
            // This needs nodes[i] to be non-null; a node id missing from level 1 causes a
            // NullPointerException here.
            nodeGeometryMap.put(nodes[i].getId(), nodes[i].getGeometry());
        }
        JGeometry pathGeometry = null;
        if (linkGeometryMap != null) {

            // Compute the link geometry of the path by concatenating the link geometries
            JGeometry startPointGeometry = nodeGeometryMap.get(nodes[0].getId());
            pathGeometry = JGeometryUtility.computePathGeometryFromLinks(path.getLinkIds(),
                    linkGeometryMap,
                    startPointGeometry, tolerance);

        } else {

            // Compute the node geometry of the path by assembling all the nodes of the path
            pathGeometry = JGeometryUtility.computePathGeometryFromNodes(path.getNodeIds(),
                    nodeGeometryMap);
        }

        // The reverse flag is always false here, unlike readLogicalHeavyPath, which copies
        // path.isReverse().
        SpatialHeavyPath heavyPath = new SpatialHeavyPathImpl(links, nodes,
                path.getCosts(), 
                pathGeometry,
                path.getCategorizedUserData(), false);
        return heavyPath;
    }

    /*
     * (non-Javadoc)
     * @see oracle.spatial.network.lod.NetworkIO#readSpatialHeavyPaths(oracle.spatial.network.lod.LogicalPath[], int[])
     */
    @Override
    public SpatialHeavyPath[] readSpatialHeavyPaths(LogicalPath[] paths, int[] geometryLayerIds) throws LODNetworkException {
        SpatialHeavyPath[] heavyPaths =
                new SpatialHeavyPath[paths.length];
        for(int i = 0; i < paths.length; i++) {
            heavyPaths[i] = readSpatialHeavyPath(paths[i], geometryLayerIds);
        }
        return heavyPaths;
    }

    /*
     * (non-Javadoc)
     * @see oracle.spatial.network.lod.NetworkIO#readSpatialLink(long, int[])
     */
    @Override
    public SpatialLink readSpatialLink(long id, int[] geometryLayerIds) {
        // This cast only works when the stored link also implements SpatialLink; otherwise a
        // ClassCastException is thrown. A missing id passes through as null.
        return (SpatialLink)readLogicalLink(id, geometryLayerIds);
    }

    /*
     * (non-Javadoc)
     * @see oracle.spatial.network.lod.NetworkIO#readSpatialLinks(long[], int[])
     */
    @Override
    public SpatialLink[] readSpatialLinks(long[] linkIdArray, int[] geometryLayerIds) 
    {
        LogicalLink[] links = readLogicalLinks(linkIdArray, geometryLayerIds);
        SpatialLink[] spatialLinks = new SpatialLink[links.length];
        for (int i = 0; i < links.length; i++) {
            // A per-element cast is needed because an array of LogicalLink cannot be cast to
            // SpatialLink[] as a whole. Null entries pass through unchanged.
            spatialLinks[i] = (SpatialLink) links[i];
        }
        return spatialLinks;
    }

    /*
     * (non-Javadoc)
     * @see oracle.spatial.network.lod.NetworkIO#readSpatialNode(long, int[])
     */
    @Override
    public SpatialNode readSpatialNode(long id, int[] geometryLayerIds) {
        return (SpatialNode)readLogicalNode(id, geometryLayerIds);
    }

    /*
     * (non-Javadoc)
     * @see oracle.spatial.network.lod.NetworkIO#readSpatialNodes(long[], int[])
     */
    @Override
    public SpatialNode[] readSpatialNodes(long[] nodeIdArray, int[] geometryLayerIds) {

        LogicalNode[] nodes = readLogicalNodes(nodeIdArray, geometryLayerIds);
        SpatialNode[] spatialNodes = new SpatialNode[nodes.length];
        for (int i = 0; i < nodes.length; i++) {
            // Each element is cast separately for the same array-type reason as with links. A node
            // that is not a SpatialNode throws ClassCastException.
            spatialNodes[i] = (SpatialNode) nodes[i];
        }
        return spatialNodes;
    }

    /*
     * (non-Javadoc)
     * @see oracle.spatial.network.lod.NetworkIO#readNumberOfLinkLevels()
     */
    @Override
    public int readNumberOfLinkLevels() {
        // The number of levels equals the number of wrapped networks, and the highest level equals
        // that same count, because levels start at 1.
        return networks.length;
    }

    /*
     * (non-Javadoc)
     * @see oracle.spatial.network.lod.NetworkIO#readMaximumLinkLevel()
     */
    @Override
    public int readMaximumLinkLevel() {
        return networks.length;
    }

    /*
     * (non-Javadoc)
     * @see oracle.spatial.network.lod.NetworkIO#readMaximumLinkLevel(long)
     */
    @Override
    public int readMaximumLinkLevel(long nodeId) {
        // A result of 0 means the node is absent at every level. Otherwise this is the highest
        // 1-based level that contains the node.
        int level = 0;
        for(int i = 0; i < networks.length; i++) {
            int l = i + 1;
            LogicalNetNode node = networks[i].getNode(nodeId);
            if(node != null) {
                if(l > level) level = l;
            }
        }
        return level;
    }

    /*
     * (non-Javadoc)
     * @see oracle.spatial.network.lod.NetworkIO#readMaximumIncomingLinkLevel(long)
     */
    @Override
    public int readMaximumIncomingLinkLevel(long nodeId) {
        // This counts only levels where the node has at least one incoming link. For example, if
        // the node has in-links at level 1 only but exists at levels 1 and 2, the answer is 1.
        int level = 0;
        for(int i = 0; i < networks.length; i++) {
            int l = i + 1;
            LogicalNetNode node = networks[i].getNode(nodeId);
            if(node != null) {
                if(node.getNumberOfInLinks() > 0 && l > level) level = l;
            }
        }
        return level;
    }

    /*
     * (non-Javadoc)
     * @see oracle.spatial.network.lod.NetworkIO#readMaximumOutgoingLinkLevel(long)
     */
    @Override
    public int readMaximumOutgoingLinkLevel(long nodeId) {
        // This counts only levels where the node has at least one outgoing link; a result of 0
        // means there are none at any level.
        int level = 0;
        for(int i = 0; i < networks.length; i++) {
            int l = i + 1;
            LogicalNetNode node = networks[i].getNode(nodeId);
            if(node != null) {
                if(node.getNumberOfOutLinks() > 0 && l > level) level = l;
            }
        }
        return level;
    }

    /**
     * Not supported for in-memory networks.
     */
    public NetworkUpdate getNetworkUpdate(int maxLinkLevel, long[] insLinkIds, long[] insNodeIds,
            long[] delLinkIds, long[] delNodeIds, int[] costTypes) throws LODNetworkException {
        // Network updates need stored change data, which does not exist here. These overloads
        // throw, while the Calendar and cost-type overloads further down return null instead.
        throw new UnsupportedOperationException("Method not supported");
    }

    /**
     * Not supported for in-memory networks.
     */
    public NetworkUpdate getNetworkUpdate(int maxLinkLevel, long[] changedLinkIds,
            long[] changedNodeIds, int[] costTypes) throws LODNetworkException {
        throw new UnsupportedOperationException("Method not supported");
    }

    /*
     * (non-Javadoc)
     * @see oracle.spatial.network.lod.NetworkIO#readNetworkUpdate(int, long[], long[], long[], long[], int[])
     */
    @Override
    public NetworkUpdate readNetworkUpdate(int linkLevel, long[] updatedNodeIds, long[] deletedNodeIds,
            long[] updatedLinkIds, long[] deletedLinkIds, int[] categoryIds)
                    throws LODNetworkException {
        throw new UnsupportedOperationException("Method not supported");
    }

    /**
     * Read network update.
     *
     * @param maxLinkLevel the max link level
     * @param changedLinkIds the changed link ids
     * @param changedNodeIds the changed node ids
     * @return the network update
     * @throws LODNetworkException the LOD network exception
     */
    public NetworkUpdate readNetworkUpdate(int maxLinkLevel, long[] changedLinkIds,
            long[] changedNodeIds) throws LODNetworkException {
        throw new UnsupportedOperationException("Method not supported");
    }

    /**
     * Read network update.
     *
     * @param linkLevel the link level
     * @return the network update
     * @throws LODNetworkException the LOD network exception
     */
    public NetworkUpdate readNetworkUpdate(int linkLevel) throws LODNetworkException {
        throw new UnsupportedOperationException("Method not supported");
    }

    /**
     * Write path.
     *
     * @param path the path
     * @param name the name
     * @param type the type
     * @return the long
     */
    @Override
    public long writePath(LogicalPath path, String name, String type) {
        // Ids start at 0 and increase by one. The counter does not know about ids given to the
        // explicit-id overload, so a later generated id can overwrite a path stored under that
        // same id.
        long id = maxPathId++;
        paths.put(Long.valueOf(id), path);
        pathNames.put(Long.valueOf(id), name);
        pathTypes.put(Long.valueOf(id), type);
        return id;
    }

    /*
     * (non-Javadoc)
     * @see oracle.spatial.network.lod.NetworkIO#writePath(oracle.spatial.network.lod.LogicalPath, long, java.lang.String, java.lang.String)
     */
    @Override
    public void writePath(LogicalPath path, long pathId, String outputTableName, String outputTableType) {
        // Writing under an existing id replaces the path together with its name and type.
        paths.put(Long.valueOf(pathId), path);
        pathNames.put(Long.valueOf(pathId), outputTableName);
        pathTypes.put(Long.valueOf(pathId), outputTableType);
    }

    /**
     * Write sub path.
     *
     * @param subPath the sub path
     * @param pathId the path id
     * @param subPathName the sub path name
     * @param subPathType the sub path type
     * @return the long
     */
    @Override
    public long writeSubPath(LogicalSubPath subPath, long pathId, String subPathName, String subPathType) {
        // Subpath ids come from their own counter, separate from path ids, so a path and a subpath
        // can share a number.
        long subPathId = maxSubPathId++;
        writeSubPath(subPath, subPathId, pathId, subPathName, subPathType);
        return subPathId;
    }

    /*
     * (non-Javadoc)
     * @see oracle.spatial.network.lod.NetworkIO#writeSubPath(oracle.spatial.network.lod.LogicalSubPath, long, long, java.lang.String, java.lang.String)
     */
    @Override
    public void writeSubPath(LogicalSubPath subPath, long subPathId, long pathId, String subPathName, String subPathType) {
        // The reference path is stored under pathId with the subpath's name and type, replacing
        // any path already stored there.
        writePath(subPath.getReferencePath(), pathId, subPathName, subPathType);
        subPaths.put(Long.valueOf(subPathId), subPath);
        subPathNames.put(Long.valueOf(subPathId), subPathName);
        subPathTypes.put(Long.valueOf(subPathId), subPathType);
    }

    /*
     * (non-Javadoc)
     * @see oracle.spatial.network.lod.NetworkIO#deletePath(long)
     */
    @Override
    public void deletePath(long pathId) {
        // Removing an unknown id does nothing. Subpaths that refer to this path are left in place.
        paths.remove(Long.valueOf(pathId));
        pathNames.remove(Long.valueOf(pathId));
        pathTypes.remove(Long.valueOf(pathId));
    }

    /*
     * (non-Javadoc)
     * @see oracle.spatial.network.lod.NetworkIO#deletePaths(long[])
     */
    @Override
    public void deletePaths(long[] pathIds) {
        for(int i = 0; i < pathIds.length; i++) {
            deletePath(pathIds[i]);
        }
    }

    /*
     * (non-Javadoc)
     * @see oracle.spatial.network.lod.NetworkIO#deleteSubPath(long)
     */
    @Override
    public void deleteSubPath(long subPathId) {
        // This removes only the subpath; the reference path stored alongside it is kept.
        subPaths.remove(Long.valueOf(subPathId));
        subPathNames.remove(Long.valueOf(subPathId));
        subPathTypes.remove(Long.valueOf(subPathId));
    }

    /*
     * (non-Javadoc)
     * @see oracle.spatial.network.lod.NetworkIO#deleteSubPaths(long[])
     */
    @Override
    public void deleteSubPaths(long[] subPathIds) {
        for(int i = 0; i < subPathIds.length; i++) {
            deleteSubPath(subPathIds[i]);
        }
    }

    /*
     * (non-Javadoc)
     * @see oracle.spatial.network.lod.NetworkIO#saveConnectedComponents(OrderedLongSet[], int)
     */
    @Override
    public void saveConnectedComponents(OrderedLongSet[] connectedComponents, int level) {
        // Saving again for the same level replaces the earlier array.
        this.connectedComponents.put(level, connectedComponents);
    }

    /**
     * Not supported for in-memory networks.
     */
    public void generatePartitionBlobs(int epsilon, int[] partitionLevels,
            boolean makeBinaryPartitions) throws LODNetworkException {
        throw new UnsupportedOperationException("Method not supported");
    }

    /**
     * Not supported for in-memory networks.
     */
    public void generatePartitionBlobs(int epsilon, int[] partitionLevels,
            boolean computeConnectedComponents, boolean makeBinaryPartitions) throws LODNetworkException {
        throw new UnsupportedOperationException("Method not supported");
    }

    /**
     * Not supported for in-memory networks.
     */
    public void generatePartitionBlob(int level, int pid, int[] costTypeIds)
            throws LODNetworkException {
        throw new UnsupportedOperationException("Method not supported");
    }

    /**
     * Not supported for in-memory networks.
     */
    public void generatePartitionBlob(int level, int pid, int[] costTypeIds,
            boolean makeBinaryPartition) throws LODNetworkException {
        throw new UnsupportedOperationException("Method not supported");
    }

    /*
     * (non-Javadoc)
     * @see oracle.spatial.network.lod.NetworkIO#getNextTmpNodeId()
     */
    @Override
    public long getNextTmpNodeId() {
        // Temporary ids start at -Long.MAX_VALUE and count upward, which keeps them negative and
        // apart from ordinary ids for a very long run. Node and link counters are separate, so a
        // node and a link can receive the same temporary id.
        return tmpNodeId++;
    }

    /*
     * (non-Javadoc)
     * @see oracle.spatial.network.lod.NetworkIO#getNextTmpLinkId()
     */
    @Override
    public long getNextTmpLinkId() {
        return tmpLinkId++;
    }

    /*
     * (non-Javadoc)
     * @see oracle.spatial.network.lod.NetworkIO#writeNetworkBuffer(oracle.spatial.network.lod.NetworkBuffer, long)
     */
    @Override
    public void writeNetworkBuffer(NetworkBuffer networkBuffer, long id) {
        // The no-name overloads key buffers under the level-1 network name.
        writeNetworkBuffer(networkBuffer, id, getNetworkName());
    }

    /*
     * (non-Javadoc)
     * @see oracle.spatial.network.lod.NetworkIO#writeNetworkBuffer(oracle.spatial.network.lod.NetworkBuffer, long, java.lang.String)
     */
    @Override
    public void writeNetworkBuffer(NetworkBuffer networkBuffer, long id,
            String realNetworkName) {
        // The per-network map is created on first write. An existing id is overwritten.
        Map<Long, NetworkBuffer> buffers = networkBuffers.get(realNetworkName);
        if(buffers == null) {
            buffers = new HashMap<Long, NetworkBuffer>();
            networkBuffers.put(realNetworkName, buffers);
        }
        buffers.put(id, networkBuffer);
    }

    /*
     * (non-Javadoc)
     * @see oracle.spatial.network.lod.NetworkIO#writeNetworkBuffer(oracle.spatial.network.lod.NetworkBuffer)
     */
    @Override
    public long writeNetworkBuffer(NetworkBuffer networkBuffer) {
        return writeNetworkBuffer(networkBuffer, getNetworkName());
    }

    /*
     * (non-Javadoc)
     * @see oracle.spatial.network.lod.NetworkIO#writeNetworkBuffer(oracle.spatial.network.lod.NetworkBuffer, java.lang.String)
     */
    @Override
    public long writeNetworkBuffer(NetworkBuffer networkBuffer,
            String realNetworkName) {
        // Generated buffer ids start at 0 and are shared across all network names. Ids written
        // through the explicit-id overload do not advance this counter and can be overwritten
        // later.
        long id = maxNetworkBufferId++;
        writeNetworkBuffer(networkBuffer, id, realNetworkName);
        return id;
    }

    /*
     * (non-Javadoc)
     * @see oracle.spatial.network.lod.NetworkIO#deleteNetworkBuffer(long)
     */
    @Override
    public void deleteNetworkBuffer(long id) {
        deleteNetworkBuffer(id, getNetworkName());
    }

    /*
     * (non-Javadoc)
     * @see oracle.spatial.network.lod.NetworkIO#deleteNetworkBuffer(long, java.lang.String)
     */
    @Override
    public void deleteNetworkBuffer(long id, String realNetworkName) {
        // Deleting from an unknown network or an unknown id does nothing.
        Map<Long, NetworkBuffer> buffers = networkBuffers.get(realNetworkName);
        if(buffers != null) {
            buffers.remove(Long.valueOf(id));
        }
    }

    /*
     * (non-Javadoc)
     * @see oracle.spatial.network.lod.NetworkIO#readNetworkBuffer(long)
     */
    @Override
    public NetworkBuffer readNetworkBuffer(long id) {
        return readNetworkBuffer(id, getNetworkName());
    }

    /*
     * (non-Javadoc)
     * @see oracle.spatial.network.lod.NetworkIO#readNetworkBuffer(long, java.lang.String)
     */
    @Override
    public NetworkBuffer readNetworkBuffer(long id, String realNetworkName) {
        // This returns null both when the network has no buffers and when the id is absent.
        Map<Long, NetworkBuffer> buffers = networkBuffers.get(realNetworkName);
        if(buffers == null) {
            return null;
        }
        NetworkBuffer ret = buffers.get(Long.valueOf(id));
        return ret;
    }

    /**
     * Read logical network.
     *
     * @param level the level
     * @param withAllUserDataCategories whether to read all user data categories
     * @param fromBlob whether to read from the partition blobs
     * @return the logical basic network
     */
    @Override
    public LogicalBasicNetwork readLogicalNetwork(int level,
            boolean withAllUserDataCategories, boolean fromBlob) {
        // The flag-based reads are not backed by the wrapped networks and always return null or
        // empty arrays, unlike the cost-type overloads above.
        return null;
    }

    /**
     * Read logical network.
     *
     * @param level the level
     * @param flag the flag
     * @return the logical basic network
     */
    @Override
    public LogicalBasicNetwork readLogicalNetwork(int level, boolean flag) {
        return null;
    }

    /**
     * Read logical partition.
     *
     * @param pid the pid
     * @param level the level
     * @param withAllUserDataCategories whether to read all user data categories
     * @param fromBlob whether to read from the partition blobs
     * @return the logical partition
     */
    @Override
    public LogicalPartition readLogicalPartition(int pid,
            int level, boolean withAllUserDataCategories, boolean fromBlob) {
        return null;
    }

    /**
     * Read logical partition.
     *
     * @param pid the pid
     * @param level the level
     * @param flag the flag
     * @return the logical partition
     */
    @Override
    public LogicalPartition readLogicalPartition(int pid, int level,
            boolean flag) {
        return null;
    }

    /**
     * Read logical partitions.
     *
     * @param level the level
     * @param withAllUserDataCategories whether to read all user data categories
     * @param fromBlob whether to read from the partition blobs
     * @return the logical partition[]
     */
    @Override
    public LogicalPartition[] readLogicalPartitions(int level,
            boolean withAllUserDataCategories, boolean fromBlob) {
        return new LogicalPartition[0];
    }

    /**
     * Read logical partitions.
     *
     * @param level the level
     * @param flag the flag
     * @return the logical partition[]
     */
    @Override
    public LogicalPartition[] readLogicalPartitions(int level, boolean flag) {
        return new LogicalPartition[0];
    }

    /**
     * Read user data.
     *
     * @param partition the partition
     * @param types the types
     */
    @Override
    public void readUserData(LogicalPartition partition, int[] types) {
        
    }

    /**
     * Read logical link.
     *
     * @param id the id
     * @param flag the flag
     * @return the logical link
     */
    @Override
    public LogicalLink readLogicalLink(long id, boolean flag) {
        return null;
    }

    /**
     * Read logical links.
     *
     * @param ids the ids
     * @param flag the flag
     * @return the logical link[]
     */
    @Override
    public LogicalLink[] readLogicalLinks(long[] ids, boolean flag) {
        return new LogicalLink[0];
    }

    /**
     * Read logical node.
     *
     * @param id the id
     * @param flag the flag
     * @return the logical node
     */
    @Override
    public LogicalNode readLogicalNode(long id, boolean flag) {
        return null;
    }

    /**
     * Read logical nodes.
     *
     * @param ids the ids
     * @param flag the flag
     * @return the logical node[]
     */
    @Override
    public LogicalNode[] readLogicalNodes(long[] ids, boolean flag) {
        return new LogicalNode[0];
    }

    /**
     * Read logical path.
     *
     * @param id the id
     * @param flag the flag
     * @return the logical path
     */
    @Override
    public LogicalPath readLogicalPath(long id, boolean flag) {
        return null;
    }

    /**
     * Read logical paths.
     *
     * @param ids the ids
     * @param flag the flag
     * @return the logical path[]
     */
    @Override
    public LogicalPath[] readLogicalPaths(long[] ids, boolean flag) {
        return new LogicalPath[0];
    }

    /**
     * Read logical sub path.
     *
     * @param id the id
     * @param flag the flag
     * @return the logical sub path
     */
    @Override
    public LogicalSubPath readLogicalSubPath(long id, boolean flag) {
        return null;
    }

    /**
     * Read logical sub paths.
     *
     * @param ids the ids
     * @param flag the flag
     * @return the logical sub path[]
     */
    @Override
    public LogicalSubPath[] readLogicalSubPaths(long[] ids, boolean flag) {
        return new LogicalSubPath[0];
    }

    /**
     * Read logical heavy path.
     *
     * @param logicalPath the logical path
     * @param flag the flag
     * @return the logical heavy path
     */
    @Override
    public LogicalHeavyPath readLogicalHeavyPath(LogicalPath logicalPath,
            boolean flag) {
        return null;
    }

    /**
     * Read logical heavy paths.
     *
     * @param logicalPaths the logical paths
     * @param flag the flag
     * @return the logical heavy path[]
     */
    @Override
    public LogicalHeavyPath[] readLogicalHeavyPaths(LogicalPath[] logicalPaths,
            boolean flag) {
        return new LogicalHeavyPath[0];
    }

    /**
     * Read spatial partition.
     *
     * @param pid the pid
     * @param level the level
     * @param withUserData whether to read user data
     * @param fromBlob whether to read from the partition blobs
     * @return the spatial partition
     */
    @Override
    public SpatialPartition readSpatialPartition(int pid, int level, boolean withUserData,
            boolean fromBlob) {
        return null;
    }

    /**
     * Read spatial partition.
     *
     * @param pid the pid
     * @param level the level
     * @param flag the flag
     * @return the spatial partition
     */
    @Override
    public SpatialPartition readSpatialPartition(int pid, int level, boolean flag) {
        return null;
    }

    /**
     * Read spatial path.
     *
     * @param id the id
     * @param flag the flag
     * @return the spatial path
     */
    @Override
    public SpatialPath readSpatialPath(long id, boolean flag) {
        return null;
    }

    /**
     * Read spatial paths.
     *
     * @param ids the ids
     * @param flag the flag
     * @return the spatial path[]
     */
    @Override
    public SpatialPath[] readSpatialPaths(long[] ids, boolean flag) {
        return new SpatialPath[0];
    }

    /**
     * Read spatial sub path.
     *
     * @param id the id
     * @param flag the flag
     * @return the spatial sub path
     */
    @Override
    public SpatialSubPath readSpatialSubPath(long id, boolean flag) {
        return null;
    }

    /**
     * Read spatial sub paths.
     *
     * @param ids the ids
     * @param flag the flag
     * @return the spatial sub path[]
     */
    @Override
    public SpatialSubPath[] readSpatialSubPaths(long[] ids, boolean flag) {
        return new SpatialSubPath[0];
    }

    /**
     * Read spatial heavy path.
     *
     * @param logicalPath the logical path
     * @param flag the flag
     * @return the spatial heavy path
     */
    @Override
    public SpatialHeavyPath readSpatialHeavyPath(LogicalPath logicalPath,
            boolean flag) {
        return null;
    }

    /**
     * Read spatial heavy paths.
     *
     * @param paths the paths
     * @param flag the flag
     * @return the spatial heavy path[]
     */
    @Override
    public SpatialHeavyPath[] readSpatialHeavyPaths(LogicalPath[] paths,
            boolean flag) {
        return new SpatialHeavyPath[0];
    }

    /**
     * Read spatial link.
     *
     * @param id the id
     * @param flag the flag
     * @return the spatial link
     */
    @Override
    public SpatialLink readSpatialLink(long id, boolean flag) {
        return null;
    }

    /**
     * Read spatial links.
     *
     * @param linkIdArray the link id array
     * @param flag the flag
     * @return the spatial link[]
     */
    @Override
    public SpatialLink[] readSpatialLinks(long[] linkIdArray, boolean flag) {
        return new SpatialLink[0];
    }

    /**
     * Read spatial node.
     *
     * @param id the id
     * @param flag the flag
     * @return the spatial node
     */
    @Override
    public SpatialNode readSpatialNode(long id, boolean flag) {
        return null;
    }

    /**
     * Read spatial nodes.
     *
     * @param nodeIdArray the node id array
     * @param flag the flag
     * @return the spatial node[]
     */
    @Override
    public SpatialNode[] readSpatialNodes(long[] nodeIdArray, boolean flag) {
        return new SpatialNode[0];
    }

    /**
     * Read network update.
     *
     * @param maxLinkLevel the max link level
     * @param changedLinkIds the changed link ids
     * @param changedNodeIds the changed node ids
     * @param costTypes the cost types
     * @return the network update
     */
    @Override
    public NetworkUpdate readNetworkUpdate(int maxLinkLevel, long[] changedLinkIds,
            long[] changedNodeIds, int[] costTypes) {
        return null;
    }

    /**
     * Read network update.
     *
     * @param maxLinkLevel the max link level
     * @param calendar the calendar
     * @param costTypes the cost types
     * @return the network update
     */
    @Override
    public NetworkUpdate readNetworkUpdate(int maxLinkLevel, Calendar calendar, int[] costTypes) {
        return null;
    }

    /**
     * Read network updates.
     *
     * @param calendar the calendar
     * @param costTypes the cost types
     * @return the network update[]
     */
    @Override
    public NetworkUpdate[] readNetworkUpdates(Calendar calendar, int[] costTypes) {
        return null;
    }

    /**
     * Generate partition blobs.
     *
     * @param level the level
     * @param includeCreatedTime whether to include the created time
     * @param enableLogging whether to commit after each partition
     */
    @Override
    public void generatePartitionBlobs(int level, boolean includeCreatedTime,
            boolean enableLogging) {
        
    }

    /**
     * Generate partition blobs.
     *
     * @param includeCreatedTime whether to include the created time
     * @param enableLogging whether to commit after each partition
     * @param incrementFlag whether to update the blobs incrementally instead of replacing them
     */
    @Override
    public void generatePartitionBlobs(boolean includeCreatedTime, boolean enableLogging,
            boolean incrementFlag) {
        
    }

    /**
     * Generate partition blobs.
     *
     * @param level the level
     * @param includeCreatedTime whether to include the created time
     * @param enableLogging whether to commit after each partition
     * @param incrementFlag whether to update the blobs incrementally instead of replacing them
     */
    @Override
    public void generatePartitionBlobs(int level, boolean includeCreatedTime,
            boolean enableLogging, boolean incrementFlag) {
        
    }

    /**
     * Generate partition blob.
     *
     * @param level the level
     * @param pid the pid
     * @param flag the flag
     */
    @Override
    public void generatePartitionBlob(int level, int pid, boolean flag) {
        
    }

    /**
     * Generate partition blob.
     *
     * @param level the level
     * @param pid the pid
     * @param includeCreatedTime whether to include the created time
     * @param incrementFlag whether to update the blobs incrementally instead of replacing them
     */
    @Override
    public void generatePartitionBlob(int level, int pid, boolean includeCreatedTime,
            boolean incrementFlag) {
        
    }

    /**
     * Gets the next id.
     *
     * @return the next id
     */
    @Override
    public long getNextId() {
        // The counter is pre-incremented, so the first id returned is 1, not 0 as with paths and
        // buffers.
        return ++maxId;
    }

    /**
     * Read features.
     *
     * @param level the level
     * @param ids the ids
     * @param types the types
     * @return the features
     */
    @Override
    public Feature[] readFeatures(int level, long[] ids, int[] types) {
        // There is no feature data here, so feature reads return empty arrays.
        return new Feature[0];
    }

    /**
     * Read feature data.
     *
     * @param partition the partition
     * @param layerIds the feature layer ids
     * @param userDataIds the user data category ids
     */
    @Override
    public void readFeatureData(LogicalPartition partition, int[] layerIds, int[] userDataIds) {
        
    }

    /**
     * Compute feature geometries.
     *
     * @param features the features
     * @param nodeUserDataIOIndex index of the node user data IO that contains the node geometry data
     * @param nodeGeomColumnIndex column number of the column in the node user data that stores the node geometry data
     * @param linkUserDataIOIndex index of the link user data IO that contains the linestring geometry data
     * @param linkGeomColumnIndex column number of the column in the link user data that stores the linestring geometry data
     * @param useExistentGeometryColumn the use existent geometry column
     * @return the j geometry[]
     */
    @Override
    public JGeometry[] computeFeatureGeometries(Feature[] features, int nodeUserDataIOIndex, int nodeGeomColumnIndex,
            int linkUserDataIOIndex, int linkGeomColumnIndex, boolean useExistentGeometryColumn) {
        return new JGeometry[0];
    }
    
    /**
     * Gets the network IO config.
     *
     * @return the network IO config
     */
    @Override
    public NetworkIOConfig getNetworkIOConfig() {
        return null;
    }

    /**
     * Gets the partition blob translator.
     *
     * @return the partition blob translator
     */
    @Override
    public PartitionBlobTranslator getPartitionBlobTranslator() {
        return null;
    }

    /**
     * Checks if is read from blob.
     *
     * @return true, if is read from blob
     */
    @Override
    public boolean isReadFromBlob() {
        // Data never comes from BLOBs here, and setReadFromBlob does not change this answer.
        return false;
    }

    /**
     * Sets the read from blob.
     *
     * @param flag the new read from blob
     */
    @Override
    public void setReadFromBlob(boolean flag) {
        
    }

    /**
     * Sets the partition blob translator.
     *
     * @param partitionBlobTranslator the new partition blob translator
     */
    @Override
    public void setPartitionBlobTranslator(PartitionBlobTranslator partitionBlobTranslator) {
        
    }

    /**
     * Gets the data source.
     *
     * @return the data source
     */
    @Override
    public IDataSource getDataSource() {
        return null;
    }

    /**
     * Sets the data source.
     *
     * @param dataSource the new data source
     */
    @Override
    public void setDataSource(IDataSource dataSource) {
        
    }

    /**
     * Open.
     */
    @Override
    public void open() {
        
    }

    /**
     * Close.
     */
    @Override
    public void close() {
        
    }

}
