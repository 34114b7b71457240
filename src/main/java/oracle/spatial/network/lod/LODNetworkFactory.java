package oracle.spatial.network.lod;

import java.util.Map;

import oracle.spatial.geometry.JGeometry;

/**
 * A factory for creating LOD network objects.
 * The default hierarchical level for nodes and links is 1.
 */
public class LODNetworkFactory {
  /**
   * This value is read on every call, not copied once, so reassigning it changes the default level
   * of every later node, link and net link built without an explicit level.
   */
  public static int MIN_LINK_LEVEL = 1;

  /**
   * The private constructor keeps the class from being instantiated; every member is static.
   */
  private LODNetworkFactory() {
  }

  /**
   * Create a logical basic network.
   * @param networkID  The ID of the network
   * @param level      The starting hierarchical level of the network.
   */
  public static LogicalBasicNetwork createLogicalBasicNetwork(String networkID, int level) {
    return new LogicalBasicNetworkImpl(networkID, level);
  }

  /**
   * 
   * @param networkID The ID of the network
   * @param level    The starting hierarchical level of the network.
   * @param minLevel The minimum hierarchical level of the network
   * @param maxLevel The maximum hierarchical level of the network
   */  
  public static LogicalBasicNetwork createLogicalBasicNetwork(String networkID, int level, int minLevel, int maxLevel) {
    return new LogicalBasicNetworkImpl(networkID, level, minLevel, maxLevel);
  }

  /**
   * Create a logical partition with the default range.
   */
  public static LogicalPartition createLogicalPartition(String llTable, int level, int gid) {
    return new LogicalPartitionImpl(llTable, level, gid);
  }

  /**
   * Create a logical partition that covers the specified range.
   */
  public static LogicalPartition createLogicalPartition(String llTable, int level, int gid,
                                                        int minx, int miny, int maxx, int maxy) {
    return new LogicalPartitionImpl(llTable, level, gid, minx, miny, maxx, maxy);
  }

  /**
   * Create logical node with  the specified attributes and LOD userdata. 
   */
  public static LogicalNode createLogicalNode(long id, double cost, boolean isAvailable, int level,
                                              LODUserDataIO usrData) {
    return new LogicalNodeImpl(id, cost, isAvailable, level, usrData);
  }

  /**
   * Create logical node with  the specified attributes. 
   * The default level is the minimum hierarchical level.
   */
  public static LogicalNode createLogicalNode(long id, double cost, boolean isAvailable, LODUserDataIO usrData) {
    return new LogicalNodeImpl(id, cost, isAvailable, MIN_LINK_LEVEL, usrData);
  }
  
  /**
   * Create logical node with the specified attributes.
   * The default level is the minimum hierarchical level.
   */
  public static LogicalNode createLogicalNode(long id, double cost, boolean isAvailable,
                                              Map<String, Object> attributes) {
    // The attribute map is discarded, and the node is built at level MIN_LINK_LEVEL with null
    // categorized user data.
    return new LogicalNodeImpl(id, cost, isAvailable, MIN_LINK_LEVEL,
                               (CategorizedUserData) null);
  }

  /**
   * Create logical node with the specified attributes.
   */
  public static LogicalNode createLogicalNode(long id, double cost, boolean isAvailable, int level,
                                              Map<String, Object> attributes) {
    // The attribute map is discarded; only the level from the caller is kept.
    return new LogicalNodeImpl(id, cost, isAvailable, level,
                               (CategorizedUserData) null);
  }

  /**
   * Create logical node with the specified attributes.
   */
  public static LogicalNode createLogicalNode(long id, double cost, boolean isAvailable, int level,
                                              CategorizedUserData attributes) {
    return new LogicalNodeImpl(id, cost, isAvailable, level,
                               attributes);
  }

  /**
   * Create logical network node with the specified attributes. 
   * The default level is the minimum hierarchical level.
   */
  public static LogicalNetNode createLogicalNetNode(long id, double cost, boolean isAvailable,
                                                    LODUserDataIO usrData) {
    // The usrData argument is not forwarded; the node is built with null user data at level
    // MIN_LINK_LEVEL.
    return createLogicalNetNode(id, cost, isAvailable, MIN_LINK_LEVEL, (Map<String, Object>) null);
  }

  /**
   * Create logical network node with the specified attributes. 
   */
  public static LogicalNetNode createLogicalNetNode(long id, double cost, boolean isAvailable, int level,
                                                    LODUserDataIO usrData) {
    // The usrData argument is not forwarded; only the level is kept, and the node carries null
    // user data.
    return createLogicalNetNode(id, cost, isAvailable, level, (Map<String, Object>) null);
  }

  /**
   * Create logical network node with the specified attributes.
   * The default level is the minimum hierarchical level.
   */
  public static LogicalNetNode createLogicalNetNode(long id, double cost, boolean isAvailable,
                                                    Map<String, Object> attributes) {
    return createLogicalNetNode(id, cost, isAvailable, MIN_LINK_LEVEL, attributes);
  }

  /**
   * Create logical network node with the specified attributes.
   */
  public static LogicalNetNode createLogicalNetNode(long id, double cost, boolean isAvailable,
                                                    int level, Map<String, Object> attributes) {
    // The level is passed on as the rank, and degree and weight are 0. For example, level 2 yields
    // rank 2, degree 0 and weight 0.
    return createLogicalNetNode(id, cost, isAvailable, level, 0, 0, attributes);
  }
  /**
   * Create logical network node with the specified attributes.
   */
  public static LogicalNetNode createLogicalNetNode(long id, double cost, boolean isAvailable, 
                                                    int rank, int degree, int weight, Map<String, Object> attributes) {
    // With no type or subtype given, the node always gets type 0 and subtype 1.
    return createLogicalNetNode(id, 0/*type*/, 1/*subtype*/, cost, isAvailable, rank, degree, weight, attributes);
  }

  /**
   * Create logical network node with the specified attributes.
   */
  public static LogicalNetNode createLogicalNetNode(long id, int type, int subtype, double cost, boolean isAvailable, 
                                                    int rank, int degree, int weight, Map<String, Object> attributes) {
    // The attribute map is discarded, and the node is created with null categorized user data.
    return new LogicalNetNodeImpl(id, type, subtype, cost, isAvailable, rank, degree, weight, (CategorizedUserData)null);
  }
  /**
   * Create logical network node with the specified attributes.
   */
  public static LogicalNetNode createLogicalNetNode(long id, int type, int subtype, double cost, boolean isAvailable, 
                                                    int rank, int degree, int weight, CategorizedUserData attributes) {
    return new LogicalNetNodeImpl(id, type, subtype, cost, isAvailable, rank, degree, weight, attributes);
  }
  
  /**
   * Create logical link based on the specified attributes.
   */
  public static LogicalLink createLogicalLink(long id, long startNode, long endNode, double cost,
                                              boolean isAvailable, boolean isUndirected,
                                              LODUserDataIO usrData) {
    // No level is passed here, unlike the overload that takes one; the level is whatever this
    // constructor assigns.
    return new LogicalLinkImpl(id, startNode, endNode, cost, isUndirected, isAvailable, usrData);
  }

  /**
   * Create logical link based on the specified attributes.
   * The default level is the minimum hierarchical level.
   */
  public static LogicalLink createLogicalLink(long id, long startNode, long endNode, double cost,
                                              boolean isAvailable, boolean isUndirected,
                                              Map<String, Object> attributes) {
    // The attribute map is discarded, and the link is placed at level MIN_LINK_LEVEL with null
    // user data.
    return new LogicalLinkImpl(id, MIN_LINK_LEVEL, startNode, endNode, cost, isUndirected, isAvailable, 
                               (CategorizedUserData)null);
  }  

  /**
   * Create logical link based on the specified attributes.
   */
  public static LogicalLink createLogicalLink(long id, int level, long startNode, long endNode, double cost,
                                              boolean isAvailable, boolean isUndirected,
                                              LODUserDataIO usrData) {
    return new LogicalLinkImpl(id, level, startNode, endNode, cost, isUndirected, isAvailable, usrData);
  }

  /**
   * Create logical link based on the specified attributes.
   */
  public static LogicalLink createLogicalLink(long id, int level, long startNode, long endNode, double cost,
                                              boolean isAvailable, boolean isUndirected,
                                              Map<String, Object> attributes) {
    // The attribute map is discarded, and the link keeps the caller's level with null user data.
    return new LogicalLinkImpl(id, level, startNode, endNode, cost, isUndirected, isAvailable, 
                               (CategorizedUserData)null);
  }  

  /**
   * Create logical link based on the specified attributes.
   */
  public static LogicalLink createLogicalLink(long id, int level, long startNode, long endNode, double cost,
                                              boolean isAvailable, boolean isUndirected,
                                              CategorizedUserData attributes) {
    return new LogicalLinkImpl(id, level, startNode, endNode, cost, isUndirected, isAvailable, 
                               attributes);
  }
  /**
   * Create logical network link based on the specified attributes. 
   */
  public static LogicalNetLink createLogicalNetLink(long id, LogicalNetNode startNode, LogicalNetNode endNode,
                                                    double cost, boolean isAvailable, boolean isUndirected,
                                                    LODUserDataIO usrData) {
    // No level is passed here; the level is whatever this constructor assigns.
    return new LogicalNetLinkImpl(id, startNode, endNode, cost, isUndirected, isAvailable, usrData);
  }

  /**
   * Create logical network link based on the specified attributes.
   * The default level is the minimum hierarchical level.
   */
  public static LogicalNetLink createLogicalNetLink(long id, LogicalNetNode startNode, LogicalNetNode endNode,
                                                    double cost, boolean isAvailable, boolean isUndirected,
                                                    Map<String, Object> attributes) {
    // The attribute map is discarded, and the net link is placed at level MIN_LINK_LEVEL with null
    // user data.
    return new LogicalNetLinkImpl(id, MIN_LINK_LEVEL, startNode, endNode, cost, isUndirected, isAvailable, 
                               (CategorizedUserData)null);
  }  

  /**
   * Create logical network link based on the specified attributes. 
   */
  public static LogicalNetLink createLogicalNetLink(long id, int level, LogicalNetNode startNode, LogicalNetNode endNode,
                                                    double cost, boolean isAvailable, boolean isUndirected,
                                                    LODUserDataIO usrData) {
    return new LogicalNetLinkImpl(id, level, startNode, endNode, cost, isUndirected, isAvailable, usrData);
  }

  /**
   * Create logical network link based on the specified attributes.
   */
  public static LogicalNetLink createLogicalNetLink(long id, int level, LogicalNetNode startNode, LogicalNetNode endNode,
                                                    double cost, boolean isAvailable, boolean isUndirected,
                                                    Map<String, Object> attributes) {
    // The attribute map is discarded, and the net link keeps the caller's level with null user
    // data.
    return new LogicalNetLinkImpl(id, level, startNode, endNode, cost, isUndirected, isAvailable, 
                               (CategorizedUserData)null);
  }  

  /**
   * Create a network link.
   */
  public static LogicalNetLink createLogicalNetLink(long id, int level, LogicalNetNode startNode, LogicalNetNode endNode,
                                                    double cost, boolean isAvailable, boolean isUndirected,
                                                    CategorizedUserData attributes) {
    return new LogicalNetLinkImpl(id, level, startNode, endNode, cost, isUndirected, isAvailable, 
                               attributes);
  }

  /**
   * Create a path with a single cost.
   * The attributes passed in are not used.
   */
  public static LogicalPath createLogicalPath(long[] linkIds, long[] nodeIds, double cost, 
                                              Map<String, Object> attributes, boolean undirected) {
    // The single cost is wrapped in a one-element array so it fits the multi-cost constructor. For
    // example, a cost of 12.5 becomes {12.5}.
    double[] costs = {cost};
    return new LogicalPathImpl(linkIds, nodeIds, costs, (CategorizedUserData)null, undirected);
  }

  /**
   * Create a path.
   * The attributes passed in are not used.
   */
  public static LogicalPath createLogicalPath(long[] linkIds, long[] nodeIds, double[] costs,
                                              Map<String, Object> attributes, boolean undirected) {
    return new LogicalPathImpl(linkIds, nodeIds, costs, (CategorizedUserData)null, undirected);
  } 

  /**
   * Create a path.
   */
  public static LogicalPath createLogicalPath(long[] linkIds, long[] nodeIds, double[] costs,
                                              CategorizedUserData attributes, boolean undirected) {
    return new LogicalPathImpl(linkIds, nodeIds, costs, attributes, undirected);
  }
  
     /**
      * The level here is a long, while every other factory method takes an int level.
      */
     public static LogicalLightPath createLogicalLightPath(long id, long startNode, long endNode, 
                                                long level, int pathIndex, int partition, 
                                                double[] costs, CategorizedUserData attributes, 
                                                boolean undirected) {
        return new LogicalLightPathImpl(id, startNode, endNode, level, pathIndex, partition, 
                                        costs, attributes, undirected);
    }
  /**
   * Not supported; path costs must be given.
   * @param links An array of links
   * @param nodes An array of nodes
   */
  public static LogicalHeavyPath createLogicalHeavyPath(LogicalLink[] links,
                                                        LogicalNode[] nodes,                                            
                                                        Map<String, Object> attributes) {    
      // This overload always throws, whatever the arguments, because no costs are supplied.
      // Callers must use the overload that takes a cost array.
      throw new UnsupportedOperationException ("Use createLogicalHeavyPath(LogicalLink[] links, LogicalNode[] nodes, double[] costs, CategorizedUserData userData)");
  } 

  /**
   * Create a logical heavy path with the specified attributes. 
   * @param links An array of links
   * @param nodes An array of nodes
   * @param costs An array of costs
   * @param isUndirected this path can be used in reverse direction if TRUE
   */
  public static LogicalHeavyPath createLogicalHeavyPath(LogicalLink[] links,
                                                        LogicalNode[] nodes,
                                                        double[] costs,
                                                        CategorizedUserData attributes,
                                                        boolean isUndirected) {
      return new LogicalHeavyPathImpl(links, nodes, costs, attributes, isUndirected);
  }
  
  /**
   * Create a subpath with a single cost.
   * The attributes passed in are not used.
   */
  public static LogicalSubPath createLogicalSubPath(LogicalPath path, int startSectionIdx, double startOffset, 
                                                    int endSectionIdx, double endOffset, double cost, 
                                                    Map<String, Object> attributes) { 
    // As with paths, the single cost becomes a one-element cost array.
    double[] costs = {cost};
    return new LogicalSubPathImpl(path, startSectionIdx, startOffset, endSectionIdx, endOffset, costs, 
                                  (CategorizedUserData)null);
  }
  
  /**
   * Create a subpath.
   * The attributes passed in are not used.
   */
  public static LogicalSubPath createLogicalSubPath(LogicalPath path, int startSectionIdx, double startOffset, 
                                                    int endSectionIdx, double endOffset, double[] costs,
                                                    Map<String, Object> attributes) {    
    // The attribute map is discarded, and the call goes to the CategorizedUserData overload with
    // null.
    return createLogicalSubPath(path, startSectionIdx, startOffset, endSectionIdx, endOffset, costs, 
                                (CategorizedUserData)null);
  } 
  
  /**
   * Create a subpath.
   */
  public static LogicalSubPath createLogicalSubPath(LogicalPath path, int startSectionIdx, double startOffset, 
                                                    int endSectionIdx, double endOffset, double[] costs,
                                                    CategorizedUserData attributes) {    
    return new LogicalSubPathImpl(path, startSectionIdx, startOffset, endSectionIdx, endOffset, costs, attributes);
  }
  
  /**
   * Create a light subpath.
   * */
  public static LogicalLightSubPath createLogicalLightSubPath(LogicalLightPath path, int startSectionIdx, 
                                                                 double startOffset, int endSectionIdx, 
                                        double endOffset, double[] costs, CategorizedUserData attributes) {    
      return new LogicalLightSubPathImpl(path, startSectionIdx, startOffset, endSectionIdx, endOffset, costs, attributes);
  }
  
  /**
   * Create a spatial network.
   * @param networkID  The ID of the network
   * @param level      The starting hierarchical level of the network.
   */
  public static SpatialBasicNetwork createSpatialBasicNetwork(String networkID, int level) {
    return new SpatialBasicNetworkImpl(networkID, level);
  }

  /**
   * 
   * @param networkID The ID of the network
   * @param level    The starting hierarchical level of the network.
   * @param minLevel The minimum hierarchical level of the network
   * @param maxLevel The maximum hierarchical level of the network
   */ 
  public static SpatialBasicNetwork createSpatialBasicNetwork(String networkID, int level, int minLevel, int maxLevel) {
    return new SpatialBasicNetworkImpl(networkID, level, minLevel, maxLevel);
  }

  /**
   * Create a spatial partition with the default range.
   */
  public static SpatialPartition createSpatialPartition(String llTable, int level, int gid) {
    return new SpatialPartitionImpl(llTable, level, gid);
  }

  /**
   * Create a spatial partition that covers a specified range.
   */
  public static SpatialPartition createSpatialPartition(String llTable, int level, int gid,
                                                        int minx, int miny, int maxx, int maxy) {
    return new SpatialPartitionImpl(llTable, level, gid, minx, miny, maxx, maxy);
  }
  
  /**
   * Create a spatial node with the specified attributes.
   * The default level of the spatial node is the minimum hierarchical level.
   */
  public static SpatialNode createSpatialNode(long id, double cost, boolean isAvailable, 
                                              JGeometry geom, LODUserDataIO usrData) {
    return new SpatialNodeImpl(id, cost, isAvailable, MIN_LINK_LEVEL, geom, usrData);
  }

  /**
   * Create a spatial node with the specified attributes.
   */
  public static SpatialNode createSpatialNode(long id, double cost, int level, boolean isAvailable, 
                                              JGeometry geom, LODUserDataIO usrData) {
    return new SpatialNodeImpl(id, cost, isAvailable, level, geom, usrData);
  }
  
  /**
   * Create a spatial node with the specified attributes.
   * The default level of the spatial node is the minimum hierarchical level.
   * The attributes passed in are not used.
   */
  public static SpatialNode createSpatialNode(long id, double cost, boolean isAvailable, 
                                              JGeometry geom, Map<String, Object> attributes) {
    // The attribute map is discarded. The call resolves to the CategorizedUserData overload
    // because of the cast on null, at level MIN_LINK_LEVEL.
    return createSpatialNode(id, cost, isAvailable, MIN_LINK_LEVEL, geom, (CategorizedUserData)null);
  }
  
  /**
   * Create a spatial node with the specified attributes.
   * The attributes passed in are not used.
   */
  public static SpatialNode createSpatialNode(long id, double cost, boolean isAvailable, int level,
                                              JGeometry geom, Map<String, Object> attributes) {
    // The attribute map is discarded, and the caller's level is kept.
    return createSpatialNode(id, cost, isAvailable, level, geom, (CategorizedUserData)null);
  }
  /**
   * Create a spatial node with the specified attributes.
   */
  public static SpatialNode createSpatialNode(long id, double cost, boolean isAvailable, int level,
                                              JGeometry geom, CategorizedUserData attributes) {
    return new SpatialNodeImpl(id, cost, isAvailable, level, geom, attributes);
  }
  /**
   * Create a spatial network node with the specified attributes.
   * The default rank is the minimum hierarchical level.
   */
  public static SpatialNetNode createSpatialNetNode(long id, int type, 
                                                    double cost, boolean isAvailable, 
                                                    JGeometry geom, LODUserDataIO usrData) {
    // The type argument is passed into the level position and the subtype is fixed at 0. For
    // example, type 3 gives a node at level 3 with subtype 0. The rank defaults to MIN_LINK_LEVEL,
    // and degree and weight are 0.
    return createSpatialNetNode(id, 0/*subtype*/, type/*level*/, cost, isAvailable, MIN_LINK_LEVEL,
                                0, 0, geom, (CategorizedUserData)null);
  }
  
  /**
   * Create a spatial network node with the specified attributes.
   */
  public static SpatialNetNode createSpatialNetNode(long id, int type, 
                                                    double cost, boolean isAvailable, int rank, 
                                                    JGeometry geom, LODUserDataIO usrData) {
   // As in the overload above, type becomes the level and subtype is 0, but the caller's rank is
   // kept. Degree and weight are 0, and usrData is dropped in favour of null user data.
   return createSpatialNetNode(id, 0/*subtype*/, type/*level*/, cost, isAvailable, rank, 0, 0, geom, 
                              (CategorizedUserData)null);
  }
  
  /**
   * Create a spatial network node with the specified attributes.
   * The default rank is the minimum hierarchical level.
   */
  public static SpatialNetNode createSpatialNetNode(long id,int type,
                                                    double cost, boolean isAvailable, 
                                                    JGeometry geom, Map<String, Object> attributes) {
    // Type goes into the level position here as well, even without the marker comment. The node
    // gets subtype 0, rank MIN_LINK_LEVEL, and degree and weight 0. The attribute map is
    // discarded.
    return createSpatialNetNode(id, 0/*subtype*/, type, cost, isAvailable, MIN_LINK_LEVEL, 0, 0, geom, 
                                (CategorizedUserData)null);
  }

  /**
   * Create a spatial network node with the specified attributes.
   */
  public static SpatialNetNode createSpatialNetNode(long id, int type, 
                                                    double cost, boolean isAvailable, int rank,
                                                    JGeometry geom, Map<String, Object> attributes) {
   // Type becomes the level and subtype is 0. Rank comes from the caller, degree and weight are 0,
   // and the attribute map is discarded.
   return createSpatialNetNode(id, 0/*subtype*/, type/*level*/, cost, isAvailable, rank, 0, 0, 
                              geom, (CategorizedUserData)null);
  }

  /**
   * Create a spatial network node with the specified attributes.
   */
  public static SpatialNetNode createSpatialNetNode(long id, int type, 
                                                    double cost, boolean isAvailable,
                                                    int rank, int degree, int weight,
                                                    JGeometry geom, Map<String, Object> attributes) {
    // Type becomes the level and subtype is 0. Rank, degree and weight come from the caller, and
    // the attribute map is discarded.
    return createSpatialNetNode(id, 0/*subtype*/, type/*level*/, cost, isAvailable, rank, degree, weight,
                                geom, (CategorizedUserData)null);
  }

  /**
   * Create a spatial network node with the specified attributes.
   */
  public static SpatialNetNode createSpatialNetNode(long id, int subtype, int level, 
                                                    double cost, boolean isAvailable, 
                                                    int rank, int degree, int weight,
                                                    JGeometry geom, Map<String, Object> attributes) {
    // Unlike the overloads above, subtype and level are passed through as given. Only the
    // attribute map is replaced with null user data.
    return createSpatialNetNode(id, subtype, level, cost, isAvailable, rank, degree, weight,
                                geom, (CategorizedUserData)null);
  }
  /**
   * Create a spatial network node with the specified attributes.
   */
  public static SpatialNetNode createSpatialNetNode(long id, int subtype, int level,
                                                    double cost, boolean isAvailable,
                                                    int rank, int degree, int weight,
                                                    JGeometry geom, CategorizedUserData attributes) {
    return new SpatialNetNodeImpl(id, subtype, level, cost, isAvailable, rank,
                                  degree, weight, geom, attributes);
  }
  
  /**
   * Create a spatial link based on the specified attributes.
   */
  public static SpatialLink createSpatialLink(long id, long startNodeId, long endNodeId,
                                              double cost, boolean isAvailable, boolean isUndirected,
                                              JGeometry geom, LODUserDataIO usrData) {
    // No level is passed here; the level is whatever this constructor assigns.
    return new SpatialLinkImpl(id, startNodeId, endNodeId, cost, isUndirected, isAvailable, geom, usrData);
  }

  /**
   * Create a spatial link based on the specified attributes.
   */
  public static SpatialLink createSpatialLink(long id, int level, long startNodeId, long endNodeId,
                                              double cost, boolean isAvailable, boolean isUndirected,
                                              JGeometry geom, LODUserDataIO usrData) {
    return new SpatialLinkImpl(id, level, startNodeId, endNodeId, cost, isUndirected, isAvailable, geom, usrData);
  }

  /**
   * Create a spatial link based on the specified attributes.
   * The default level of the spatial link is the minimum hierarchical level.
   * The attributes passed in are not used.
   */
  public static SpatialLink createSpatialLink(long id, long startNodeId, long endNodeId,
                                              double cost, boolean isAvailable, boolean isUndirected,
                                              JGeometry geom, Map<String, Object> attributes) {
    // The attribute map is discarded, and the link is placed at level MIN_LINK_LEVEL.
    return createSpatialLink(id, MIN_LINK_LEVEL, startNodeId, endNodeId, cost, 
                             isAvailable, isUndirected, geom, (CategorizedUserData)null);
  }  

  /**
   * Create a spatial link based on the specified attributes.
   * The attributes passed in are not used.
   */
  public static SpatialLink createSpatialLink(long id, int level, long startNodeId, long endNodeId,
                                              double cost, boolean isAvailable, boolean isUndirected,
                                              JGeometry geom, Map<String, Object> attributes) {
    // The attribute map is discarded, and the cast on null selects the CategorizedUserData
    // overload.
    return createSpatialLink(id, level, startNodeId, endNodeId, cost, isAvailable, isUndirected, 
                             geom, (CategorizedUserData)null);
  }  

  /**
   * Create a spatial link based on the specified attributes.
   */
  public static SpatialLink createSpatialLink(long id, int level, long startNodeId, long endNodeId,
                                              double cost, boolean isAvailable, boolean isUndirected,
                                              JGeometry geom, CategorizedUserData usrData) {
    return new SpatialLinkImpl(id, level, startNodeId, endNodeId, cost, 
                             isUndirected, isAvailable, geom, usrData);
  }

  /**
   * Create a spatial network link based on the specified attributes.
   */
  public static SpatialNetLink createSpatialNetLink(long id, SpatialNetNode startNode, SpatialNetNode endNode, 
                                                    double cost, boolean isAvailable, boolean isUndirected, 
                                                    JGeometry geometry, LODUserDataIO usrData) {
    // No level is passed here; the level is whatever this constructor assigns.
    return new SpatialNetLinkImpl(id, startNode, endNode, cost, isUndirected, isAvailable, geometry, usrData);
  }

  /**
   * Create a spatial network link based on the specified attributes.
   */
  public static SpatialNetLink createSpatialNetLink(long id, int level, SpatialNetNode startNode, SpatialNetNode endNode, 
                                                    double cost, boolean isAvailable, boolean isUndirected, 
                                                    JGeometry geometry, LODUserDataIO usrData) {
    return new SpatialNetLinkImpl(id, level, startNode, endNode, cost, isUndirected, isAvailable, geometry, usrData);
  }

  /**
   * Create a spatial network link based on the specified attributes.
   */
  public static SpatialNetLink createSpatialNetLink(long id, SpatialNetNode startNode, SpatialNetNode endNode, 
                                                    double cost, boolean isAvailable, boolean isUndirected, 
                                                    JGeometry geometry, Map<String, Object> attributes) {
    // The attribute map is discarded, and the net link is placed at level MIN_LINK_LEVEL.
    return createSpatialNetLink(id, MIN_LINK_LEVEL, startNode, endNode, cost, isAvailable, isUndirected, 
                                geometry, (CategorizedUserData)null);
  }

  /**
   * Create a spatial network link based on the specified attributes.
   */
  public static SpatialNetLink createSpatialNetLink(long id, int level, SpatialNetNode startNode, SpatialNetNode endNode, 
                                                    double cost, boolean isAvailable, boolean isUndirected, 
                                                    JGeometry geometry, Map<String, Object> attributes) {
    // The attribute map is discarded, and the caller's level is kept.
    return createSpatialNetLink(id, level, startNode, endNode, cost, isAvailable, isUndirected, geometry, 
                                (CategorizedUserData)null);
  }

  /**
   * Create a spatial network link based on the specified attributes.
   */
  public static SpatialNetLink createSpatialNetLink(long id, int level, SpatialNetNode startNode, 
                                                    SpatialNetNode endNode, double cost, boolean isAvailable, 
                                                    boolean isUndirected, JGeometry geometry,
                                                    CategorizedUserData usrData) {
    return new SpatialNetLinkImpl(id, level, startNode, endNode, cost, isUndirected, isAvailable, geometry,
                                  usrData);
  }
  
  
 /**
   * Create a spatial path.
   * The attributes passed in are not used.
   */
  public static SpatialPath createSpatialPath(long[] linkIds, long[] nodeIds, 
                                              double [] costs,
                                              JGeometry geometry,
                                              Map<String, Object> attributes, 
                                              boolean undirected) { 
    // The attribute map is discarded, and the path carries null user data.
    return createSpatialPath(linkIds, nodeIds, costs, geometry, (CategorizedUserData)null, undirected);
  }
  
  /**
   * Create a spatial path.
   */
  public static SpatialPath createSpatialPath(long[] linkIds, long[] nodeIds, 
                                              double [] costs,
                                              JGeometry geometry, CategorizedUserData attributes, 
                                              boolean undirected) {    
    return new SpatialPathImpl(linkIds, nodeIds, costs, geometry, attributes, undirected);
  }

 /**
   * Create a spatial subpath.
   * The attributes passed in are not used.
   */
  public static SpatialSubPath createSpatialSubPath(SpatialPath path, int startSectionIdx, 
                                                    int endSectionIdx, double startOffset, 
                                                    double endOffset, double[] costs,   
                                                    JGeometry geometry, Map<String, Object> attributes) { 
    // The public parameter order is (startSectionIdx, endSectionIdx, startOffset, endOffset), but
    // the delegate takes (startSectionIdx, startOffset, endSectionIdx, endOffset). The arguments
    // are matched by name, so keep this mapping if either signature changes. The attribute map is
    // discarded.
    return createSpatialSubPath(path, startSectionIdx, startOffset, endSectionIdx, endOffset,
                                costs, geometry, (CategorizedUserData)null);
  }
  
  /**
   * Create a spatial subpath.
   */
  public static SpatialSubPath createSpatialSubPath(SpatialPath path, int startSectionIdx,
                                                    double startOffset, int endSectionIdx,
                                                    double endOffset, double[] costs,   
                                                    JGeometry geometry, CategorizedUserData nfoAttributes) {    
    return new SpatialSubPathImpl(path, startSectionIdx, startOffset, endSectionIdx, endOffset, costs, 
                                  geometry, nfoAttributes);
  } 
  
  /**
   * Create a spatial heavy path.
   */
  public static SpatialHeavyPath createSpatialHeavyPath(SpatialLink[] links, SpatialNode[] nodes,
                                                        double [] costs, JGeometry geometry,
                                                        CategorizedUserData attributes, boolean isUndirected) {
     return new SpatialHeavyPathImpl(links, nodes, costs, geometry, attributes, isUndirected);
  }
  
 /**
   * Create a spatial heavy path.
   * The attributes passed in are not used.
   */  
  public static SpatialHeavyPath createSpatialHeavyPath(SpatialLink[] links, SpatialNode[] nodes, 
                                                        double [] costs, JGeometry geometry, 
                                                        Map<String, Object> attributes, 
                                                        boolean isUndirected) {  
    // The attribute map is discarded, and the path carries null user data.
    return createSpatialHeavyPath(links, nodes, costs, geometry, (CategorizedUserData)null, isUndirected);
  }

  /**
   * Not supported; path costs must be specified in the input.
   */
  public static SpatialHeavyPath createSpatialHeavyPath(SpatialLink[] links, SpatialNode[] nodes,
                                                       JGeometry geometry, Map<String, Object> attributes) {
      // This overload always throws, since the path costs cannot be given here.
      throw new UnsupportedOperationException("path costs must be specified in the input");
  }


}
