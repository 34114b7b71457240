package oracle.spatial.network;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.Util;

/**
 * This class provides capabilities for creating and initializing
 * objects used in network data model.
 */
public class NetworkFactory 
{
   /**
    * Networkfactory should not be instantiated
    */
  private NetworkFactory()
  { 
  }
  
  // create a network
  
  /**
   * Creates an empty directed network object.
   */  
  public static Network createDirectedNetwork()
  {
    NetworkMetadataImpl metadata = new NetworkMetadataImpl(0,
                                                       2);
    
    return new NetworkImpl(metadata);
  }  

  /**
   * Creates an empty network object with the same metadata information
   * as this network object.
   */  
  public static Network createNetwork(Network network_in)
  {
    // Only the metadata is copied into the new network. Nodes and links of network_in are not
    // carried over.
    NetworkMetadataImpl metadata = new NetworkMetadataImpl(network_in.getMetadata());      
    return new NetworkImpl(metadata);
  }    
  // create nodes
  
  /**
   * Creates a new node object. This node object is not 
   * contained in any network yet.
   * 
   * @param id_in  unique node identifier
   * @return a reference to the node object
   */  
  public static Node createNode(int id_in)
  {
    return new NodeImpl(id_in);
  }
  
  /**
   * Creates a new node object. This node object is not 
   * contained in any network yet.
   * 
   * @param id_in  unique node identifier
   * @param name_in  name of the node
   * @return a reference to the node object
   */  
  public static Node createNode(int id_in, String name_in)
  {
    return new NodeImpl(id_in, name_in);
  }
  
  /** 
   * Creates a new node object. This node object is not 
   * contained in any network.
   * 
   * @param id_in unique node identifier
   * @param x_in  X axis ordinate of the node 
   * @param y_in  Y axis ordinate of the node 
   * @return a reference to the node object
   */
  public static Node createNode(int id_in, double x_in, double y_in)
  {
    return new NodeImpl(id_in, x_in, y_in);
  }
  
  
  // create links
  
  /** 
   * Creates a new link object
   * 
   * @param id_in unique link identifier
   * @param name_in user-defined name of the link
   * @param start_node_in the start node of the link
   * @param end_node_in the end node of the link
   * @param cost_in the cost of the link
   * @return a reference to the link object
   */
  public static Link createLink(int id_in, 
                                String name_in,
                                Node start_node_in,
                                Node end_node_in,
                                double cost_in)
  {
    return new LinkImpl(id_in, name_in, start_node_in, end_node_in, cost_in);
  }
    
  /** 
   * Creates a new link object
   * 
   * @param id_in unique link identifier
   * @param start_node_in the start node of the link
   * @param end_node_in the end node of the link
   * @param cost_in the cost of the link
   * @return a reference to the link object
   */
  public static Link createLink(int id_in, 
                                Node start_node_in,
                                Node end_node_in,
                                double cost_in)
  {
    return createLink(id_in, 
                      null,
                      start_node_in, end_node_in, cost_in);    
  }
  
  /** 
   * Creates a new link object
   * 
   * @param id_in unique link identifier
   * @param network_in the reference to network object this link may belong to
   * @param start_node_id_in the identifier of the start node of this link
   * @param end_node_id_in the identifier of the end node of this link
   * @param cost_in the cost of this link. 
   */
  public static Link createLink(int id_in, 
                                  Network network_in,
                                  int start_node_id_in,
                                  int end_node_id_in,                                  
                                  double cost_in) throws NetworkDataException
  {
    // This returns null instead of throwing when there is no network or when either node id is not
    // found in it.
    if (network_in == null)
    {
      return null;
    }
    Node start_node = network_in.getNode(start_node_id_in);
    Node end_node = network_in.getNode(end_node_id_in);
    
    if (start_node == null || end_node == null)
    {
      return null;
    }
    
    // The new link is not added to the network it was resolved from.
    return createLink(id_in, null, start_node, end_node, cost_in);   
  }  
  
  
  
  // create paths

  /**
   * Creates an empty path object used for inserting links
   * 
   * @param start_node_in the start node of the path
   * @param end_node_in the end node of the path
   */
  public static Path createPath(Node start_node_in, Node end_node_in)
  {
    return new PathImpl(start_node_in, end_node_in);      
  }
  
  
  /**
   * Creates a simple pathobject with links information
   * 
   * @param id_in the unique identifier of the path
   * @param start_node_in the start node of the path
   * @param end_node_in the end node of the path
   * @param links_in array of links objects that are included in this path
   * @exception NetworkDataException if there is no such links sequence in the network connecting start and end nodes in this order
   */
  public static Path createSimplePath(int id_in, 
                                      Node start_node_in, Node end_node_in, 
                                      Link[] links_in) throws NetworkDataException
  {
    // A null node or a null links array fails this check, so such input throws instead of
    // producing an empty path.
    if (!checkPathLinks(start_node_in, end_node_in, links_in))
    {
      throw new NetworkDataException("Path Links are not in order or not connected!");
    }
    
    PathImpl path = new PathImpl(id_in, start_node_in, end_node_in);
    
    if (links_in != null)
    {
      for (int i=0; i<links_in.length; i++)
      {
        path.appendLink(links_in[i]);
      }
    }
    return path;   
  }
  
  /**
   * Creates a non-simple path object with links information
   * 
   * @param id_in the unique identifier of the path
   * @param start_node_in the start node of the path
   * @param end_node_in the end node of the path
   * @param links_in array of links objects that are included in this path
   * @exception NetworkDataException if links do not contain the given start or end nodes
   */
  public static Path createComplexPath(int id_in, 
                                      Node start_node_in, Node end_node_in, 
                                      Link[] links_in) throws NetworkDataException
  {
   // Null arguments give null rather than an exception.
   if (start_node_in == null || end_node_in == null || links_in == null)
   {
     return null;
   }   
   boolean start_ok = false; 
   boolean end_ok = false;
   
   // The scan stops as soon as both nodes have been seen. Nodes are compared by reference, so
   // equal-looking copies of a node do not count.
   for (int i=0; i<links_in.length && !(start_ok && end_ok); i++)
   {
     Node link_start_node = links_in[i].getStartNode();
     Node link_end_node = links_in[i].getEndNode();
     if (link_start_node == start_node_in || link_end_node == start_node_in)
     {
      start_ok = true;
     }
     
     if (link_start_node == end_node_in || link_end_node == end_node_in)
     {
      end_ok = true;
     }
   }   
   
   
   // Only the presence of the start and end nodes among the links is checked. The order and
   // connectivity of the links are not checked here, unlike createSimplePath.
   if (!start_ok || !end_ok)
   {
     throw new NetworkDataException("Path Links do not contain start or end node!");      
   }
   
    // This passes false as a fourth argument, unlike the three-argument PathImpl constructor used
    // for simple paths.
    PathImpl path = new PathImpl(id_in, 
                                 start_node_in, end_node_in,
                                 false);
    
    if (links_in != null)
    {
      for (int i=0; i<links_in.length; i++)
      {
        path.appendLink(links_in[i]);
      }
    }
    return path;   
  }
  
  // checks if the consecutive links in the path are connected to each other
  private static boolean checkPathLinks(Node start_node, Node end_node, Link[] links) 
  { 
    if (start_node == null || end_node == null || links == null)
    {
      return false;
    }    
    
    Node node = start_node;
    Link link;
    // The first link decides between the directed and undirected rules, so at least one link is
    // required. An empty array fails at this index before any check.
    if ((links[0]).getNetwork().isDirected())
    { 
      for (int i=0; i<links.length; i++)
      {
        link = links[i];
        // In a directed network each link must start exactly where the previous one ended,
        // compared by reference. For example, start A with links A->B and B->C reaches C, and the
        // path is valid only if the end node is C.
        if (link.getStartNode() != node)
        {
          return false;
        }
        else
        {
          node = link.getEndNode();
        }
      }
      // After the last link, the walk must have landed on the declared end node. Links that are
      // connected but stop short are rejected.
      if (node != end_node)
      {
        return false;
      }    
    }
    else
    {
      // undirected network 
      
      for (int i=0; i<links.length; i++)
      {
        link = links[i];
        // In an undirected network a link may be walked in either direction, so the current node
        // only has to be one of its two ends.
        if (link.getStartNode() != node && link.getEndNode() != node)
        {
          return false;
        }
        else
        {
          // The walk continues at the opposite end. For a loop link whose two ends are the same
          // node, the walk stays on that node.
          if (node == link.getEndNode())
          {
            node = link.getStartNode();
          }
          else
          {
            node = link.getEndNode();
          }
        }
      }
     
      if (node != end_node)
      {
        return false;
      }    
    }
    return true;   
  }
  
  
  
  /**
   * Creates a path object with links information and with the default id.
   * The default id value is 0.
   * @param start_node_in the start node of the path
   * @param end_node_in the end node of the path
   * @param links_in array of links objects that are included in this path
   */
  public static Path createPath(Node start_node_in, 
                                Node end_node_in, 
                                Link[] links_in)                                  
  {
    // A path built this way gets the id 0.
    return createPath(0, start_node_in, end_node_in, links_in);
  }
  
  /**
   * Creates a path object with links information
   * 
   * @param id_in the unique identifier of the path
   * @param start_node_in the start node of the path
   * @param end_node_in the end node of the path
   * @param links_in array of links objects that are included in this path
   */
  public static Path createPath(int id_in, 
                                Node start_node_in, 
                                Node end_node_in, 
                                Link[] links_in)
  {
    // Unlike createSimplePath, this does not check that the links connect the given nodes.
    PathImpl path = new PathImpl(id_in, start_node_in, end_node_in);
    
    if (links_in != null)
    {
      for (int i=0; i<links_in.length; i++)
      {
        path.appendLink(links_in[i]);
      }
    }
    return path;   
  }
     

  // create a MBR object
  /**
   * Creates a minimum bounding rectangle (MBR) object for a spatial object
   * 
   * @param min_coords coordinates of the minimum X,Y values
   * @param max_coords coordinates of the maximum X,Y values 
   */
  public static MBR createMBR(double[] min_coords , double[] max_coords)
  {
    return new MBRImpl(min_coords, max_coords);
  }
  
  
  /**
   * Creates a minimum bounding rectangle (MBR) object for a JGeometry object
   * 
   * @param geometry_in the JGeometry object 
   */
  public static MBR createMBR(JGeometry geometry_in)
  {
    return new MBRImpl(geometry_in);
  }
  

  // create a point object
  /**
   * Creates a MDPoint object
   */
  public static MDPoint createMDPoint(double[] ordinates_in)
  {
    return new MDPointImpl(ordinates_in);
  }
  
  /**
   * Creates a 1-dimensional, linear referencing system (LRS) point 
   * @param measure_in the measure value of the point
   */
  public static MDPoint createMDPoint(double measure_in)
  {
    return new MDPointImpl(measure_in);
  }
  
  /**
   * Creates a 2-dimensional point
   * @param x_in x ordinate value of the point
   * @param y_in y ordinate value of the point
   */
  public static MDPoint createMDPoint(double x_in, double y_in)
  {
    return new MDPointImpl(x_in, y_in);
  }

  /**
   * Creates a 3-dimensional (including LRS) point
   */
  public static MDPoint createMDPoint(double x_in, double y_in, double z_in)
  {
    return new MDPointImpl(x_in, y_in, z_in);
  }
  

  // Convex Hull
  
  /**
   * Creates a convex hull object for a given point JGeometry object. This method
   * supports only 2-dimensional geometry objects.
   * @param jgeometry_in the JGeometry object representing a 2-dimensional geometry
   * @return an array of MDPoint objects that build the convex hull.
   */
  public static MDPoint[] createConvexHull(JGeometry jgeometry_in)
  {
    MDPoint[] convex_hull = null;
    return ConvexHull.wrap(jgeometry_in);
  }
  
  /**
   * Creates a convex hull object for a given point array. This method
   * supports only 2-dimensional geometry objects.
   * @param points_in array of points
   * @return an array of MDPoint objects that build the convex hull.
   */
  
  public static MDPoint[] createConvexHull(MDPoint[] points_in)
  {
    MDPoint[] convex_hull = null;
    return ConvexHull.wrap(points_in);
  }
    
  
  
  /**
   * Creates a convex hull object for a given network. This method
   * supports only 2-dimensional geometry objects.
   * @param network_in a graph network
   * @return an array of MDPoint objects that build the convex hull.
   */
  public static MDPoint[] createConvexHull(Network network_in)
  {
    MDPoint[] convex_hull = null;
    return ConvexHull.wrap(network_in);
  }
  
  // create a geometry metadata
  /**
   * Creates a metadata for a spatial or LRS data.
   * @param table_name_in name of the table that holds the geometric data
   */
  public static GeometryMetadata createGeometryMetadata(String table_name_in)
  {
    return new GeometryMetadata(null, table_name_in);
  }

  /**
   * Creates a metadata for a spatial or LRS data.
   * @param owner_name the owner of the table that holds the geometric data
   * @param table_name_in name of the table that holds the geometric data
   */
  public static GeometryMetadata createGeometryMetadata(String owner_name,
                                                        String table_name_in)
  {
    return new GeometryMetadata(owner_name, table_name_in);
  }
  
  /**
   * Creates a metadata for a spatial or LRS data.
   * @param table_name_in name of the table that holds the geometric data
   * @param column_name_in name of the column that holds the geometric data
   * @param srid_in SRID of the geometry
   * @param dim_in dimensionality of the geometry
   */  
  public static GeometryMetadata createGeometryMetadata(String table_name_in, 
                                                        String column_name_in, 
                                                        int srid_in, 
                                                        int dim_in)
  {
    return new GeometryMetadata(null, table_name_in, column_name_in, srid_in, dim_in);
  }

  /**
   * Creates a metadata for a spatial or LRS data.
   * @param owner_name_in the owner of the table that holds the geometric data
   * @param table_name_in name of the table that holds the geometric data
   * @param column_name_in name of the column that holds the geometric data
   * @param srid_in SRID of the geometry
   * @param dim_in dimensionality of the geometry
   */  
  public static GeometryMetadata createGeometryMetadata(String owner_name_in,
                                                        String table_name_in,
                                                        String column_name_in,
                                                        int srid_in,
                                                        int dim_in)
  {
    return new GeometryMetadata(owner_name_in, table_name_in, column_name_in, 
                                srid_in, dim_in);
  }
  


  /**
   * Creates a metadata object for a logical network with the given parameters. 
   * The metadata consists of information about the tables
   * used for storing the network data.
   * 
   *  @param network_name_in name of the network
   *  @param levels_in number of hierarchy levels in this network
   *  @param directed_in true, if the network is a directed network
   *  @param node_table_name_in name of the table that holds the node data
   *  @param node_cost_col_name_in name of the column that holds the cost information
   *  of the nodes
   *  @param link_table_name_in name of the table that holds the link data
   *  @param link_cost_col_name_in name of the column that holds the cost information
   *  of the links
   *  @param path_table_name_in name of the table that holds the path data
   *  @param path_link_table_in name of the table that holds the path-link relations
   */
  public static Network createLogicalNetwork(String network_name_in,
                                             int levels_in, 
                                             boolean directed_in,
                                             String node_table_name_in, 
                                             String node_cost_col_name_in, 
                                             String link_table_name_in,
                                             String link_cost_col_name_in,                                                                  
                                             String path_table_name_in,
                                             String path_link_table_in)
  {
    String owner = null;
    NetworkMetadataImpl metadata = 
      new NetworkMetadataImpl(owner,
                              network_name_in,
                              null,
                              levels_in, directed_in,
                              createGeometryMetadata(owner, node_table_name_in),
                              createGeometryMetadata(owner, link_table_name_in),
                              null,   // there is no LRS Geometry
                              createGeometryMetadata(owner, path_table_name_in),
                              createGeometryMetadata(owner, null),              // there is no subpath geometry
                              path_link_table_in,
                              link_cost_col_name_in, node_cost_col_name_in,
                              null, null, null,
                              null, null,
                              false);

     // The metadata is also registered in the cache of the new network after the network has been
     // built around it.
     Network network = new NetworkImpl(metadata);
     NetworkCache cache = network.getNetworkCache();
     cache.addNetworkElement(metadata);

     return network;

  }

  /**
   * Creates a metadata object for a logical network with the given parameters. 
   * The metadata consists of information about the tables
   * used for storing the network data.
   * 
   *  @param network_name_in name of the network
   *  @param levels_in number of hierarchy levels in this network
   *  @param directed_in true, if the network is a directed network
   *  @param node_table_name_in name of the table that holds the node data
   *  @param node_cost_col_name_in name of the column that holds the cost information
   *  of the nodes
   *  @param link_table_name_in name of the table that holds the link data
   *  @param link_cost_col_name_in name of the column that holds the cost information
   *  of the links
   *  @param path_table_name_in name of the table that holds the path data
   *  @param path_link_table_in name of the table that holds the path-link relations
   *  @param sub_path_table_in name of the table that holds the subpath data
   */
  public static Network createLogicalNetwork(String network_name_in,
                                             int levels_in, 
                                             boolean directed_in,
                                             String node_table_name_in, 
                                             String node_cost_col_name_in,                                                                 
                                             String link_table_name_in,
                                             String link_cost_col_name_in,
                                             String path_table_name_in,
                                             String path_link_table_in,
                                             String sub_path_table_in)
  {
    String owner = null;
    String duration_col_name_in = null;
    NetworkMetadataImpl metadata = 
      new NetworkMetadataImpl(owner,
                              network_name_in,
                              null,
                              levels_in, directed_in,
                              createGeometryMetadata(owner, node_table_name_in),
                              createGeometryMetadata(owner, link_table_name_in),
                              null,   // there is no LRS Geometry
                              createGeometryMetadata(owner, path_table_name_in),
                              createGeometryMetadata(owner, sub_path_table_in), 
                              path_link_table_in,
                              link_cost_col_name_in, node_cost_col_name_in,
                              null, null, null,
                              null, null,
                              false);

     Network network = new NetworkImpl(metadata);
     NetworkCache cache = network.getNetworkCache(); 
     cache.addNetworkElement(metadata);
     return network;     
  }  
  
  /**
   * Creates a metadata object for a logical network. 
   * The metadata consists of information about the tables
   * used for storing the network data.
   * The metadata includes also some default values for table and column
   * names. The cost column is set as "COST". 
   * <ul>Default table names are:
   * <ul>- network name + _NODE$: name of the table that holds the node data
   * <ul>- network name + _LINK$: name of the table that holds the link data
   * <ul>- network name + _PATH$: name of the table that holds the path data
   * <ul>- network name + _SPATH$: name of the table that holds the subpath data
   * <ul>- network name + _PLINK$: name of the table that holds the path-link relations
   * @param network_name_in name of the network
   * @param levels_in number of hierarchy levels in this network
   * @param directed_in true, if the network is a directed network
   */
  public static Network createLogicalNetwork(String network_name_in,
                                             int levels_in, 
                                             boolean directed_in)
  {
    String owner = null;
    String user_metadata = null;
    String node_duration_col_name_in = null;
    String link_duration_col_name_in = null;      
    String path_duration_col_name_in = null;    
    String view_tab_prefix = null;
    GeometryMetadata gv_tab_metadata = null;

    // Default table names are derived from the network name. For example, "ROADS" gives
    // ROADS_NODE$, ROADS_LINK$, ROADS_PATH$, ROADS_SPATH$ and ROADS_PLINK$.
    String node_table_name_in = network_name_in + "_NODE$";
    String link_table_name_in = network_name_in + "_LINK$";
    String path_table_name_in = network_name_in + "_PATH$";
    String sub_path_table_in  = network_name_in + "_SPATH$";
    String path_link_table_in = network_name_in + "_PLINK$";

    NetworkMetadataImpl metadata = 
      new NetworkMetadataImpl(owner,
                              network_name_in,
                              null,
                              levels_in, directed_in,
                              createGeometryMetadata(owner, node_table_name_in),
                              createGeometryMetadata(owner, link_table_name_in),
                              null, 
                              createGeometryMetadata(owner, path_table_name_in),
                              createGeometryMetadata(owner, sub_path_table_in), 
                              path_link_table_in,
                              "COST", null,
                              null, null, null,
                              null, null,
                              false);
     
     Network network = new NetworkImpl(metadata);
     NetworkCache cache = network.getNetworkCache(); 
     cache.addNetworkElement(metadata);        
     return network;     
  }  
  
  
  
  /**
   * Creates a metadata object for a spatial network with the given parameters. 
   * The metadata consists of information about the tables
   * used for storing the network data.
   * 
   *  @param network_name_in name of the network
   *  @param levels_in number of hierarchy levels in this network
   *  @param directed_in true, if the network is a directed network
   *  @param srid_in SRID of the geometries of this network
   *  @param dim_in dimension of the geometries of this network
   *  @param node_table_name_in name of the table that holds the node data
   *  @param node_geom_col_name_in name of the column that holds the geometry
   *  of the nodes
   *  @param node_cost_col_name_in name of the column that holds the cost information
   *  of the nodes
   *  @param link_table_name_in name of the table that holds the link data
   *  @param link_geom_col_name_in name of the column that holds the geometry
   *  of the links
   *  @param link_cost_col_name_in name of the column that holds the cost information
   *  of the links
   *  @param path_table_name_in name of the table that holds the path data
   *  @param path_geom_col_name_in name of the column that holds the geometry
   *  of the paths
   *  @param path_link_table_in name of the table that holds the path-link relations
   */
  public static Network createSDONetwork(String network_name_in,
                                         int levels_in, 
                                         boolean directed_in,
                                         int srid_in,
                                         int dim_in,
                                         String node_table_name_in, 
                                         String node_geom_col_name_in, 
                                         String node_cost_col_name_in, 
                                         String link_table_name_in,
                                         String link_geom_col_name_in,
                                         String link_cost_col_name_in,      
                                         String path_table_name_in,
                                         String path_geom_col_name_in,
                                         String path_link_table_in)
  {
    // The subpath table defaults to the network name plus "_SPATH$", with a "GEOMETRY" column.
    return createSDONetwork(network_name_in, levels_in,
                            directed_in, srid_in, dim_in,
                            node_table_name_in,
                            node_geom_col_name_in,
                            node_cost_col_name_in, link_table_name_in,
                            link_geom_col_name_in, 
                            link_cost_col_name_in, path_table_name_in,
                            path_geom_col_name_in, 
                            path_link_table_in, 
                            network_name_in + "_SPATH$", 
                            "GEOMETRY");
  }
  
  
  /**
   * Creates a metadata object for a spatial network with the given parameters. 
   * The metadata consists of information about the tables
   * used for storing the network data.
   * 
   *  @param network_name_in name of the network
   *  @param levels_in number of hierarchy levels in this network
   *  @param directed_in true, if the network is a directed network
   *  @param srid_in SRID of the geometries of this network
   *  @param dim_in dimension of the geometries of this network
   *  @param node_table_name_in name of the table that holds the node data
   *  @param node_geom_col_name_in name of the column that holds the geometry
   *  of the nodes
   *  @param node_cost_col_name_in name of the column that holds the cost information
   *  of the nodes
   *  @param link_table_name_in name of the table that holds the link data
   *  @param link_geom_col_name_in name of the column that holds the geometry
   *  of the links
   *  @param link_cost_col_name_in name of the column that holds the cost information
   *  of the links
   *  @param path_table_name_in name of the table that holds the path data
   *  @param path_geom_col_name_in name of the column that holds the geometry
   *  of the paths
   *  @param path_link_table_in name of the table that holds the path-link relations
   *  @param sub_path_table_in name of the table that holds the subpath data
   *  @param sub_path_geom_col_name_in name of the column that holds the geometry
   *  of the subpaths
   */
  public static Network createSDONetwork(String network_name_in,
                                         int levels_in, 
                                         boolean directed_in,
                                         int srid_in,
                                         int dim_in,
                                         String node_table_name_in, 
                                         String node_geom_col_name_in, 
                                         String node_cost_col_name_in, 
                                         String link_table_name_in,
                                         String link_geom_col_name_in,
                                         String link_cost_col_name_in,      
                                         String path_table_name_in,
                                         String path_geom_col_name_in,
                                         String path_link_table_in, 
                                         String sub_path_table_in, 
                                         String sub_path_geom_col_name_in)
  {
    String owner = null;
    
    NetworkMetadataImpl metadata = 
      new NetworkMetadataImpl(owner,
                              network_name_in,
                              "SDO_GEOMETRY",
                              levels_in, directed_in,
                              createGeometryMetadata(owner, node_table_name_in, 
                                                     node_geom_col_name_in,
                                                     srid_in, dim_in),
                              createGeometryMetadata(owner, link_table_name_in, 
                                                     link_geom_col_name_in,
                                                     srid_in, dim_in),
                              null,   // there is no LRS Geometry
                              createGeometryMetadata(owner, path_table_name_in, 
                                                     path_geom_col_name_in,
                                                     srid_in, dim_in),
                              createGeometryMetadata(owner, sub_path_table_in, 
                                                     sub_path_geom_col_name_in,
                                                     srid_in, dim_in),
                              path_link_table_in,
                              link_cost_col_name_in, node_cost_col_name_in,
                              null, null, null,
                              null, null,
                              false);
     Network network = new NetworkImpl(metadata);
     NetworkCache cache = network.getNetworkCache();
     cache.addNetworkElement(metadata);
     return network;
  }  

  /**
   * Creates a metadata object for a spatial network. 
   * The metadata consists of information about the tables
   * used for storing the network data.
   * The metadata includes also some default values for table and column
   * names. The cost column is set as "COST". 
   * <ul>Default table names are:
   * <ul>- network name + _NODE$: name of the table that holds the node data
   * <ul>- network name + _LINK$: name of the table that holds the link data
   * <ul>- network name + _PATH$: name of the table that holds the path data
   * <ul>- network name + _SPATH$: name of the table that holds the subpath data
   * <ul>- network name + _PLINK$: name of the table that holds the path-link relations
   * <ul>- all geometry columns are named as "GEOMETRY"
   * 
   * @param network_name_in name of the network
   * @param levels_in number of hierarchy levels in this network
   * @param directed_in true, if the network is a directed network
   * @param srid_in SRID of the geometries of this network
   * @param dim_in dimension of the geometries of this network
   */
  public static Network createSDONetwork(String network_name_in,
                                         int levels_in, 
                                         boolean directed_in,
                                         int srid_in,
                                         int dim_in)
  {
    String owner = null;
    String geometry_type_in = "SDO_GEOMETRY";   
    String node_duration_col_name_in = null;
    String link_duration_col_name_in = null;      
    String path_duration_col_name_in = null;    
    String sub_path_duration_col_name_in = null;         
    String view_tab_prefix_in = null;
    GeometryMetadata gv_tab_metadata_in = null;
    
    String node_table_name_in = network_name_in + "_NODE$";
    String node_geom_col_name_in = "GEOMETRY";
    String link_table_name_in = network_name_in + "_LINK$";
    String link_geom_col_name_in = "GEOMETRY";      
    String path_table_name_in = network_name_in + "_PATH$";
    String sub_path_table_in = network_name_in + "_SPATH$";
    String path_link_table_in = network_name_in + "_PLINK$";
    String path_geom_col_name_in = "GEOMETRY";
    String sub_path_geom_col_name_in = "GEOMETRY";
    // Only links get a default cost column. The node cost stays null.
    String link_cost_col_name_in = "COST";            
    String node_cost_col_name_in = null;            
    
    
   NetworkMetadataImpl metadata = 
      new NetworkMetadataImpl(owner,
                              network_name_in,
                              geometry_type_in,
                              levels_in, directed_in,
                              createGeometryMetadata(owner, node_table_name_in, 
                                                     node_geom_col_name_in,
                                                     srid_in, dim_in),
                              createGeometryMetadata(owner, link_table_name_in, 
                                                     link_geom_col_name_in,
                                                     srid_in, dim_in),
                              null,
                              createGeometryMetadata(owner, path_table_name_in, 
                                                     path_geom_col_name_in,
                                                     srid_in, dim_in),
                              createGeometryMetadata(owner, sub_path_table_in, 
                                                     sub_path_geom_col_name_in,
                                                     srid_in, dim_in),
                              path_link_table_in,
                              link_cost_col_name_in, node_cost_col_name_in,
                              null, null, null,
                              null, null,
                              false);
     Network network = new NetworkImpl(metadata);
     NetworkCache cache = network.getNetworkCache();
     cache.addNetworkElement(metadata);
     return network;
  }  
  
  
  
    
      
  /**
   * Creates a metadata object for a LRS network with the given parameters. 
   * The metadata consists of information about the tables
   * used for storing the network data. The LRS feature of the network
   * is implemented based on SDO_LRS.
   * 
   *  @param network_name_in name of the network
   *  @param levels_in number of hierarchy levels in this network
   *  @param directed_in true, if the network is a directed network
   *  @param srid_in SRID of the geometries of this network
   *  @param dim_in dimension of the geometries of this network
   *  @param node_table_name_in name of the table that holds the node data
   *  @param node_cost_col_name_in name of the column that holds the cost information
   *  of the nodes
   *  @param link_table_name_in name of the table that holds the link data
   *  @param link_cost_col_name_in name of the column that holds the cost information
   *  of the links
   *  @param lrs_table_name_in name of the table that holds the data of LRS geometry
   *  @param lrs_geom_col_name_in name of the column that holds the geometry
   *  of the LRS geometries
   *  @param path_table_name_in name of the table that holds the path data
   *  @param path_geom_col_name_in name of the column that holds the geometry
   *  of the paths
   *  @param path_link_table_in name of the table that holds the path-link relations
   *  @param sub_path_table_in name of the table that holds the subpath data
   *  @param sub_path_geom_col_name_in name of the column that holds the geometry
   *  of the subpaths
   */
  public static Network createLRSNetwork(String network_name_in,
                                         int levels_in, 
                                         boolean directed_in,
                                         int srid_in,
                                         int dim_in,
                                         String node_table_name_in, 
                                         String node_cost_col_name_in, 
                                         String link_table_name_in,
                                         String link_cost_col_name_in,                                                                                                     
                                         String lrs_table_name_in, 
                                         String lrs_geom_col_name_in,               
                                         String path_table_name_in,
                                         String path_geom_col_name_in,
                                         String path_link_table_in, 
                                         String sub_path_table_in, 
                                         String sub_path_geom_col_name_in)
  {
    String owner = null;
    NetworkMetadataImpl metadata = 
      new NetworkMetadataImpl(owner,
                              network_name_in,
                              "LRS_GEOMETRY",
                              levels_in, directed_in,
                              createGeometryMetadata(owner, node_table_name_in),
                              createGeometryMetadata(owner, link_table_name_in),
                              createGeometryMetadata(owner, lrs_table_name_in, 
                                                     lrs_geom_col_name_in, 
                                                     srid_in, dim_in),
                              createGeometryMetadata(owner, path_table_name_in, 
                                                     path_geom_col_name_in,
                                                     srid_in, dim_in),
                              createGeometryMetadata(owner, sub_path_table_in, 
                                                     sub_path_geom_col_name_in,
                                                     srid_in, dim_in),
                              path_link_table_in,
                              link_cost_col_name_in, node_cost_col_name_in,
                              null, null, null,
                              null, null,
                              false);
     Network network = new NetworkImpl(metadata);
     NetworkCache cache = network.getNetworkCache(); 
     cache.addNetworkElement(metadata);            
     
     return network;
  }  

  
  /**
   * Creates a metadata object for a LRS network with the given parameters. 
   * The metadata consists of information about the tables
   * used for storing the network data. The LRS feature of the network
   * is implemented based on SDO_LRS.
   * 
   *  @param network_name_in name of the network
   *  @param levels_in number of hierarchy levels in this network
   *  @param directed_in true, if the network is directed
   *  @param srid_in SRID of the geometries of this network
   *  @param dim_in dimension of the geometries of this network
   *  @param node_table_name_in name of the table that holds the node data
   *  @param node_cost_col_name_in name of the column that holds the cost information
   *  of the nodes
   *  @param link_table_name_in name of the table that holds the link data
   *  @param link_cost_col_name_in name of the column that holds the cost information
   *  of the links
   *  @param lrs_table_name_in name of the table that holds the data of LRS geometry
   *  @param lrs_geom_col_name_in name of the column that holds the geometry
   *  of the LRS geometries
   *  @param path_table_name_in name of the table that holds the path data
   *  @param path_geom_col_name_in name of the column that holds the geometry
   *  of the paths
   *  @param path_link_table_in name of the table that holds the path-link relations
   */
  public static Network createLRSNetwork(String network_name_in,
                                         int levels_in, 
                                         boolean directed_in,
                                         int srid_in,
                                         int dim_in,
                                         String node_table_name_in, 
                                         String node_cost_col_name_in, 
                                         String link_table_name_in,
                                         String link_cost_col_name_in,                                                                                                     
                                         String lrs_table_name_in, 
                                         String lrs_geom_col_name_in,               
                                         String path_table_name_in,
                                         String path_geom_col_name_in,
                                         String path_link_table_in)
  {
    // The subpath table defaults to the network name plus "_SPATH$", with a "GEOMETRY" column.
    return createLRSNetwork(network_name_in,
                            levels_in, directed_in, srid_in, dim_in,
                            node_table_name_in, node_cost_col_name_in,
                            link_table_name_in, link_cost_col_name_in,
                            lrs_table_name_in, lrs_geom_col_name_in,
                            path_table_name_in, path_geom_col_name_in,
                            path_link_table_in, network_name_in + "_SPATH$",
                            "GEOMETRY") ;
                                                                        
                                                                        
                                                                        
  }


   /**
   * Creates a metadata object for a LRS network. 
   * The metadata consists of information about the tables
   * used for storing the network data. The LRS feature of the network
   * is implemented based on SDO_LRS.
   * 
   * The metadata includes also some default values for table and column
   * names. The cost column is set as "COST". 
   * <ul>Default table names are:
   *   <ul>- network name + _NODE$: name of the table that holds the node data
   *   <ul>- network name + _LINK$: name of the table that holds the link data
   *   <ul>- network name + _PATH$: name of the table that holds the path data
   *   <ul>- network name + _SPATH$: name of the table that holds the subpath data
   *   <ul>- network name + _PLINK$: name of the table that holds the path-link relations
   * <ul> all geometry columns are called "GEOMETRY"
   * 
   * @param network_name_in name of the network
   * @param levels_in number of hierarchy levels in this network
   * @param directed_in true, if the network is directed
   * @param srid_in SRID of the geometries of this network
   * @param dim_in dimension of the geometries of this network
   * @param lrs_table_name_in name of the table that holds the data of LRS geometry
   * @param lrs_geom_col_name_in name of the column that holds the geometry of the LRS geometries
   */
  public static Network createLRSNetwork(String network_name_in,
                                         int levels_in, 
                                         boolean directed_in,
                                         int srid_in,
                                         int dim_in,                                       
                                         String lrs_table_name_in, 
                                         String lrs_geom_col_name_in)
  {
   String owner = null;  
    String geometry_type_in = "LRS_GEOMETRY";
    String duration_col_name_in = null;
    String view_tab_prefix_in = null;
    GeometryMetadata gv_tab_metadata_in = null;

    String node_table_name_in = network_name_in + "_NODE$";
    String node_geom_col_name_in = "GEOMETRY";
    String link_table_name_in = network_name_in + "_LINK$";
    String link_geom_col_name_in = "GEOMETRY";
    String path_table_name_in = network_name_in + "_PATH$";
    String sub_path_table_in = network_name_in + "_SPATH$";      
    String path_link_table_in = network_name_in + "_PLINK$";
    String path_geom_col_name_in = "GEOMETRY";        
    String sub_path_geom_col_name_in = "GEOMETRY";
    String cost_col_name_in = "COST";

    // Unlike the SDO default, "COST" is used as both the node and the link cost column.
    return createLRSNetwork(network_name_in, levels_in,
                            directed_in, srid_in, dim_in,
           node_table_name_in, cost_col_name_in,
           link_table_name_in, cost_col_name_in,
           lrs_table_name_in, lrs_geom_col_name_in,
           path_table_name_in, path_geom_col_name_in,
           path_link_table_in, sub_path_table_in, sub_path_geom_col_name_in);

  }
  
  
  /**
   * Creates the database node table for storing the node data for a logical or spatial
   * network.
   * @param connection_in database connection to the database where the table will be created
   * @param node_table_name_in name of the table that will be created
   * @param geometry_type_in  type of the geometry definition in the table.
   * Possible geometry types are null (for logical networks), SDO_GEOMETRY or TOPO_GEOMETRY
   * @param node_geom_col_name_in name of the geometry column of the node table
   * @param node_cost_col_name_in name of the cost column of the node table
   * @param node_duration_col_name_in name of the duration column of the node table
   * @param num_levels_in number of hierarchy levels for the network tables. 
   * @exception SQLException if any exception occurred while accessing database.
   */
  public static void createNodeTable(Connection connection_in, 
                                     String node_table_name_in,
                                     String geometry_type_in,
                                     String node_geom_col_name_in, 
                                     String node_cost_col_name_in,
                                     String node_duration_col_name_in,
                                     int num_levels_in) throws SQLException
  {

   // Table creation is skipped when the table exists, so an existing table keeps its current
   // columns.
   if (NetworkUtility.tableExists(connection_in, node_table_name_in))
   {
      // if the tablle already exists do nothing
      return;
   }    
    String try_call_in = null;
    CallableStatement call_in = 
      connection_in.prepareCall("begin sdo_net.create_node_table(?,?,?,?,?,?,true); end;");
    call_in.setString(1,node_table_name_in);
    call_in.setString(2,geometry_type_in);
    call_in.setString(3,node_geom_col_name_in);
    call_in.setString(4,node_cost_col_name_in);
    call_in.setString(5,node_duration_col_name_in);
    call_in.setInt(6,num_levels_in);    
    call_in.executeUpdate();
    call_in.close();
   }  
  
  /**
   * Creates the database node table for storing the node data for a logical or spatial
   * @param connection_in database connection to the database where the table will be created
   * @param node_table_name_in name of the table that will be created
   * @param geometry_type_in  type of the geometry definition in the table.
   * Possible geometry types are null (for logical networks), SDO_GEOMETRY or TOPO_GEOMETRY
   * @param node_geom_col_name_in name of the geometry column of the node table
   * @param node_cost_col_name_in name of the cost column of the node table
   * @param num_levels_in number of hierarchy levels for the network tables. 
   * @exception SQLException if any exception occurred while accessing database.
   */
  public static void createNodeTable(Connection connection_in, 
                                     String node_table_name_in,
                                     String geometry_type_in,
                                     String node_geom_col_name_in, 
                                     String node_cost_col_name_in,
                                     int num_levels_in) throws SQLException
  {
    createNodeTable(connection_in, node_table_name_in, geometry_type_in,
                    node_geom_col_name_in, node_cost_col_name_in,null,
                    num_levels_in);
  }
  
  
  /**
   * Creates the database link table for storing the link data for a logical or spatial
   * network.
   * @param connection_in database connection to the database where the table will be created
   * @param link_table_name_in name of the table that will be created
   * @param geometry_type_in  type of the geometry definition in the table.
   * Possible geometry types are null (for logical networks), SDO_GEOMETRY or TOPO_GEOMETRY
   * @param link_geom_col_name_in name of the geometry column of the link table
   * @param link_cost_col_name_in name of the cost column of the link table
   * @param num_levels_in number of hierarchy levels for the network tables. 
   * @exception SQLException if any exception occurred while accessing database.
   */
  public static void createLinkTable(Connection connection_in, 
                                     String link_table_name_in,
                                     String geometry_type_in,
                                     String link_geom_col_name_in, 
                                     String link_cost_col_name_in,
                                     int num_levels_in)
  throws SQLException
  {
    if (NetworkUtility.tableExists(connection_in, link_table_name_in))
    {
      // if the tablle already exists do nothing
      return;
    }
    
    CallableStatement call_in = 
          connection_in.prepareCall("begin sdo_net.create_link_table(?,?,?,?,?); end;");
    call_in.setString(1,link_table_name_in);
    call_in.setString(2,geometry_type_in);
    call_in.setString(3,link_geom_col_name_in);
    call_in.setString(4,link_cost_col_name_in);
    call_in.setInt(5,num_levels_in);    
    call_in.executeUpdate();
    call_in.close();
  }  

  /**
   * Creates the database table for storing the lrs geometry data for a LRS 
   * network.
   * @param connection_in database connection to the database where the table will be created
   * @param lrs_table_name_in name of the table that will be created
   * @param lrs_geom_col_name_in name of the geometry column of the table
   * @exception SQLException if any exception occurred while accessing database.
   */
  public static void createLRSTable(Connection connection_in, 
                                     String lrs_table_name_in,
                                     String lrs_geom_col_name_in) throws SQLException
  {
    if (NetworkUtility.tableExists(connection_in, lrs_table_name_in))
    {
      // if the tablle already exists do nothing
      return;
    }
    
    CallableStatement call_in = 
          connection_in.prepareCall("begin sdo_net.create_lrs_table(?,?); end;");
    call_in.setString(1,lrs_table_name_in);
    call_in.setString(2,lrs_geom_col_name_in);
 
    call_in.executeUpdate();
    call_in.close();
  }  


  /**
   * Creates the database table for storing the path data for a network.
   * @param connection_in database connection to the database where the table will be created
   * @param path_table_name_in name of the table that will be created
   * @param path_col_name_in name of the geometry column of the table
   * @exception SQLException if any exception occurred while accessing database.
   */
  public static void createPathTable(Connection connection_in, 
                                     String path_table_name_in,
                                     String path_col_name_in) throws SQLException
  {
    if (NetworkUtility.tableExists(connection_in, path_table_name_in))
    {
      // if the tablle already exists do nothing
      return;
    }
    
    CallableStatement call_in = 
          connection_in.prepareCall("begin sdo_net.create_path_table(?,?); end;");
    call_in.setString(1,path_table_name_in);
    call_in.setString(2,path_col_name_in);
 
    call_in.executeUpdate();
    call_in.close();
  }

  
  
  /**
   * Creates the database table for storing the subpath data for a network.
   * @param connection_in database connection to the database where the table will be created
   * @param subpath_table_name_in name of the table that will be created
   * @param subpath_col_name_in name of the geometry column of the table
   * @exception SQLException if any exception occurred while accessing database.
   */
  public static void createSubPathTable(Connection connection_in, 
                                     String subpath_table_name_in,
                                     String subpath_col_name_in) throws SQLException
  {
    if (NetworkUtility.tableExists(connection_in, subpath_table_name_in))
    {
      // if the tablle already exists do nothing
      return;
    }
	   
    CallableStatement call_in = 
          connection_in.prepareCall("begin sdo_net.create_subpath_table(?,?); end;");
    call_in.setString(1,subpath_table_name_in);
    call_in.setString(2,subpath_col_name_in);
 
    call_in.executeUpdate();
    call_in.close();
  }
  

  /**
   * Creates the database table for storing the path-link relationship data for a 
   * network.
   * @param connection_in database connection to the database where the table will be created
   * @param table_name_in name of the table that will be created
   * @exception SQLException if any exception occurred while accessing database.
   */
  public static void createPathLinkTable(Connection connection_in, 
                                         String table_name_in)                                     
                                          throws SQLException
  {
    if (NetworkUtility.tableExists(connection_in, table_name_in))
    {
      // if the tablle already exists do nothing
      return;
    }

    CallableStatement call_in = 
          connection_in.prepareCall("begin sdo_net.create_path_link_table(?); end;");
    call_in.setString(1,table_name_in);
 
    call_in.executeUpdate();
    call_in.close();
  }
  
  /**
   * Creates the database table for storing the  data for a 
   * partitioned network.
   * @param connection_in database connection to the database where the table will be created
   * @param table_name_in name of the table that will be created
   * @exception SQLException if any exception occurred while accessing database.
   */
  public static void createPartitionTable(Connection connection_in, 
                                         String table_name_in)                                     
                                          throws SQLException
  {
     
    // Unlike the other table creators, this one does not first check whether the table exists.
    CallableStatement call_in = 
          connection_in.prepareCall("begin sdo_net.create_partition_table(?); end;");
    call_in.setString(1,table_name_in);
 
    call_in.executeUpdate();
    call_in.close();
  }
  
  
  
  
  // Create node object for a logical network

  /**
   * Creates a node for a logical network. 
   * 
   * @param id_in unique node identifier
   * @param name_in name of the node
   * @return a new node object
   */
   public static Node createLogicalNode(int id_in, String name_in)
   {
     return createNode(id_in, name_in);  
   }  
   

  // Create node for a spatial network
   
  /**
   * Creates a node for a spatial network. 
   * 
   * @param id_in unique node identifier
   * @param name_in name of the node
   * @param x_coord_in x ordinate value of the node 
   * @param y_coord_in y ordinate value of the node 
   * @param srid_in SRID value of the node 
   * @return a new node object
   */
   public static Node createSDONode(int id_in, 
                                    String name_in, 
                                    double x_coord_in, 
                                    double y_coord_in, 
                                    int srid_in)
   {
     // create node
     Node node = createNode(id_in, x_coord_in, y_coord_in);
     node.setName(name_in);
     // Only this overload sets the SRID; the four-argument variant leaves it at the node default.
     node.setSrid(srid_in);
          
     return node;
   }   
   
  /**
   * Creates a node for a spatial network. 
   * 
   * @param id_in unique node identifier
   * @param name_in name of the node
   * @param x_coord_in x ordinate value of the node 
   * @param y_coord_in y ordinate value of the node 
   * @return a new node object
   */
   public static Node createSDONode(int id_in, 
                                    String name_in, 
                                    double x_coord_in, 
                                    double y_coord_in)
   {
     // create node
     Node node = createNode(id_in, x_coord_in, y_coord_in);
     node.setName(name_in);
     return node;
   } 
  
  // Create node for an LRS network
   /**
    * Creates a node for an LRS network.
    * 
    * @param id_in unique node identifier
    * @param name_in name of the node
    * @param node_measure_in measure of the node
    * @param lrs_geom_id_in id of the LRS geometry that holds the measure of the node
    * @param geom_in the geometry object that holds the measure of the node
    * @return a new node object
    */ 
  public static Node createLRSNode(int id_in, 
                                   String name_in,
                                   int lrs_geom_id_in, 
                                   double node_measure_in,
                                   JGeometry geom_in)
  
  {
    Node node = createNode(id_in, name_in);
    // The LRS geometry id, measure and geometry are set after construction on a node that has only
    // an id and a name.
    node.setGeomID(lrs_geom_id_in);
    node.setMeasure(node_measure_in);
    node.setGeometry(geom_in);
    
    return node;
  }
  
  
  // Create link object for a logical network

  /**
   * Creates a link for a logical network. 
   * @param id_in unique link identifier
   * @param name_in name of the link
   * @param start_node_in start node of the link
   * @param end_node_in end node of the link
   * @param cost_in cost of the link
   * @return a link object
   */
   public static Link createLogicalLink(int id_in, 
                                        String name_in, 
                                        Node start_node_in, Node end_node_in, 
                                        double cost_in)
   {
     // create link
     Link link = createLink(id_in, name_in,
                            start_node_in, end_node_in, cost_in);
     return link;
   }   

   
  // Create link object for a spatial network
   public static Link createSDOLink(int id_in, 
                                    String name_in, 
                                    Node start_node_in, Node end_node_in, 
                                    double cost_in, 
                                    double[] link_geom_in, 
                                    int srid_in, int dim_in)
   {
     // create link
     Link link = createLink(id_in, name_in,
                            start_node_in, end_node_in, cost_in);
     
     // A null coordinate array leaves the link without geometry. Otherwise the coordinates are
     // read as a linear line string of dim_in ordinates per vertex.
     if (link_geom_in != null)
     {
       JGeometry geom = JGeometry.createLinearLineString(link_geom_in, dim_in, srid_in);
       link.setGeometry(geom);
     }    
     
     return link;
   }   
   
  /**
   * Creates a spatial link object.
   * @param id_in the identifier of the link
   * @param name_in name of the link
   * @param start_node_in start node of the link
   * @param end_node_in end node of the link
   * @param cost_in cost of the link
   * @param geom_in geometry object representing the link geometry
   * @return the new link object
   */
  public static Link createSDOLink(int id_in, 
                                   String name_in,
                                   Node start_node_in,
                                   Node end_node_in,
                                   double cost_in,
                                   JGeometry geom_in)
  {
    Link link = createLink(id_in, name_in,
                           start_node_in, end_node_in, cost_in);
    // The geometry is set even when geom_in is null.
    link.setGeometry(geom_in);
    
    return link;
  }
  
  // Create link object for an LRS network
  /**
   * Creates a link object for a linear referencing system (LRS) network.
   * 
   * @param id_in unique link identifier
   * @param name_in name of the link
   * @param start_node_in start node of the link
   * @param end_node_in end node of the link
   * @param cost_in cost of the link
   * @param start_measure_in measure of the start point of the link
   * @param end_measure_in measure of the end point of the link
   * @param geom_in the geometry object holding the LRS link 
   * @return a new link object
   */
   public static Link createLRSLink(int id_in, 
                                    String name_in, 
                                    Node start_node_in, Node end_node_in, 
                                    double cost_in,
                                    int lrs_geom_id_in,
                                    double start_measure_in, 
                                    double end_measure_in,
                                    JGeometry geom_in)
   {
     // create link
     Link link = createLink(id_in, name_in,
                            start_node_in, end_node_in, cost_in);
     link.setGeomID(lrs_geom_id_in);
     link.setMeasure(start_measure_in, end_measure_in);
     link.setGeometry(geom_in);
     
     return link;     
   }
 
  // create node and link tables
  /**
   * Creates the node, link, path and subpath tables of a network. 
   * This is a convenience method that is used to create database tables
   * based on the information of the metadata contained in the given
   * network object. Tables that already exist are not created again.
   * Duration columns, the BIDIRECTED column of directed networks and 
   * the user data columns are added as well.
   * 
   * @param connection_in database connection
   * @param network_in network whose metadata is used for creating the tables 
   * @exception SQLException  if any exception occurs while accessing database
   * @exception NetworkDataException Network Implementation related exception
   */
  public static void createNetworkTables(Connection connection_in, 
                                         Network network_in)
  throws SQLException, NetworkDataException 
  {
    if (network_in == null)  return;
    NetworkMetadata metadata_in = network_in.getMetadata();
    if (metadata_in == null) return;
    
    GeometryMetadata node_metadata_in = metadata_in.getNodeGeomMetadata();
    GeometryMetadata link_metadata_in = metadata_in.getLinkGeomMetadata();    
    GeometryMetadata path_metadata_in = metadata_in.getPathGeomMetadata();
    GeometryMetadata sub_path_metadata_in = metadata_in.getSubPathGeomMetadata();
    
    String geometry_type_in = null;
    
    // The geometry type comes from the first matching network kind. If none matches, it stays null
    // and the tables are created as for a logical network.
    if (network_in.isLogical())
    {
      geometry_type_in = null;
    }
    else if (network_in.isSDOGeometry())
    {
      geometry_type_in = "SDO_GEOMETRY";
    }
    else if (network_in.isTopoGeometry())
    {
      geometry_type_in = "TOPO_GEOMETRY";
    }
    else if (network_in.isLRSGeometry())
    {
      geometry_type_in = "LRS_GEOMETRY";
    }
    
    
    int dimension = 0;
    int srid = 0;
   
    
    // create node and link tables only if both are not null
    if (node_metadata_in != null && link_metadata_in != null)
    {    
       // create the node table 
      createNodeTable(connection_in,
                      node_metadata_in.getTableName(true), // owned table name
                      geometry_type_in,
                      node_metadata_in.getColumnName(),
                      metadata_in.getNodeCostColumn(),
                      metadata_in.getNoOfHierarchyLevels());


      String duration_col_name = metadata_in.getNodeDurationColumn();
      if (duration_col_name != null)
      {
        addNumberColumn(connection_in, node_metadata_in.getTableName(true), duration_col_name);
      }   

      // create the link table 
      createLinkTable(connection_in,
                      link_metadata_in.getTableName(true), // owned table name
                      geometry_type_in,
                      link_metadata_in.getColumnName(),
                      metadata_in.getLinkCostColumn(),
                      metadata_in.getNoOfHierarchyLevels());
      
      duration_col_name = metadata_in.getLinkDurationColumn();
      if (duration_col_name != null)
      {
        addNumberColumn(connection_in, link_metadata_in.getTableName(true), duration_col_name);
      }    
      // The BIDIRECTED column is added only for directed networks. NetworkUtility.addColumn is
      // used here rather than this class's addColumn.
      if (metadata_in.isDirected())
      {
        NetworkUtility.addColumn(connection_in, link_metadata_in.getTableName(true),
                                 "BIDIRECTED", "VARCHAR2(1)");
      }
      
    }

    // create the path table only if both path and path-link tables are given    
    if (path_metadata_in != null && 
        path_metadata_in.getTableName(true) != null &&
        metadata_in.getPathLinkTableName(true) != null)
    {
      createPathTable(connection_in, 
                      path_metadata_in.getTableName(true),
                      path_metadata_in.getColumnName());

      createPathLinkTable(connection_in, 
                          metadata_in.getPathLinkTableName(true));
    }
    
    // A subpath table requires path metadata but does not check whether the path tables were
    // actually created above.
    if (sub_path_metadata_in != null &&
        sub_path_metadata_in.getTableName(true) != null && 
        path_metadata_in != null)
    {
      createSubPathTable(connection_in, 
                         sub_path_metadata_in.getTableName(true),
                         sub_path_metadata_in.getColumnName());
    }
    
    // User data columns are added last, because addColumn needs the node, link and path tables to
    // exist already.
    addUserDataSchema(connection_in, network_in.getMetadata());
  }
  
  
  /**
   * Creates a new sdo_dim_array object with the given parameters.
   * @param dim_names_in the names of the dimensions
   * @param lower_bounds_in array of minimum values for each dimension
   * @param upper_bounds_in array of maximum values for each dimension
   * @param tolerances_in array of dimension tolerance values for each dimension
   */
  public static SDODimArray createSDODimArray(String[] dim_names_in,
                                              double[] lower_bounds_in,
                                              double[] upper_bounds_in,
                                              double[] tolerances_in)
  {
    return new SDODimArray(dim_names_in,
                           lower_bounds_in, upper_bounds_in,
                           tolerances_in);                              
  }
  
    /**
   * Creates a new SDOO_DIM_ARRAY object with the given parameters as
   * if it is a 2D geometry.
   * @param geodetic_in, if true then X and Y dimensions are named as
   * LON, and LAT, otherwise X and Y. 
   * @param min_value_in default minimum coordinate value
   * @param max_value_in default maximum coordinate value
   * @param tolerance_in default dimension tolerance
   */
  public static SDODimArray createSDODimArray(boolean geodetic_in, 
                                              double min_value_in, 
                                              double max_value_in, 
                                              double tolerance_in)
  {
   
    // The dimension array always describes exactly two dimensions.
    String[] dim_names = new String[2];
    double[] max_values = new double[2];
    double[] min_values = new double[2];
    double[] dim_tolerances = new double[2];
      
    // In the geodetic case min_value_in and max_value_in are ignored. The bounds are fixed at
    // -180..180 for LON and -90..90 for LAT, and only the tolerance is used.
    if (geodetic_in)
    {
      // different default values for X,Y
      dim_names[0] = "LON";
      dim_names[1] = "LAT"; 

      min_values[0] = -180.0;
      max_values[0] = 180.0;               

      min_values[1] = -90.0;
      max_values[1] = 90.0;               

      dim_tolerances[1] = tolerance_in;
      dim_tolerances[0] = tolerance_in;         
    }
    else
    {
       dim_names[0] = "X";
       dim_names[1] = "Y"; 

      min_values[1] = min_value_in;
      min_values[0] = min_value_in;               
          
      max_values[1] = max_value_in;
      max_values[0] = max_value_in;               

      dim_tolerances[1] = tolerance_in;
      dim_tolerances[0] = tolerance_in;         
    }
      
    return new SDODimArray(dim_names,
                           min_values, max_values,
                           dim_tolerances);                              
   
  }

  
  
  // ****************************************************************
  // methods for creating geometries based on geographic information
  // (only simple JGeometry point and line string objects are supported.)
  // *****************************************************************  
   // create a geometry for network nodes
   
   /**
    * Creates a Point JGeometry object for a network node
    * @param srid_in SRID value of the geometry
    * @param dim_in dimension of the geometry
    * @param coords_in geometry coordinates
    * @return the geometry object
    */ 
   public JGeometry createNodeGeometry(int srid_in, int dim_in, double[] coords_in)
   {
     if (coords_in == null) return null;
     return JGeometry.createPoint(coords_in, dim_in, srid_in);
   }
  
   // create a geometry for network links. 
   /**
    * Creates a Linear LineString JGeometry object for a network link
    * @param srid_in SRID value of the geometry
    * @param dim_in dimension of the geometry
    * @param coords_in geometry coordinates
    * @return the geometry object    */   
   public JGeometry createLinkGeometry(int srid_in, int dim_in, double[] coords_in)
   {
     if (coords_in == null) return null;
     return JGeometry.createLinearLineString(coords_in,dim_in, srid_in);
   }
   
   
   /**
    * Creates a partition network where nodes represent the partitions 
    * of this network and edges represent the number of edges in between
    * the partitions.
    * 
    * @param conn_in the connection to the database where the partitioned
    * graph is stored.
    * @param source_network_name_in the name of the partitioned network
    * @param partition_network_name_in the partition network name
    */
   public static Network createPartitionNetwork(Connection conn_in, 
                                                String source_network_name_in,
                                                String partition_network_name_in)
   throws SQLException, NetworkDataException
   {  
     Network partition_network = null;
     
     NetworkMetadata network_metadata = 
       NetworkManager.readNetworkMetadata(conn_in, source_network_name_in);
     
     if (network_metadata != null)
     {
       // Table and column names are passed through Util.checkSQLName with a limit of 128 before
       // being concatenated into SQL text.
       String end_node_table_name = 
         Util.checkSQLName(network_metadata.getNodeGeomMetadata().getTableName(true),128);
       String end_link_table_name =
         Util.checkSQLName(network_metadata.getLinkGeomMetadata().getTableName(true),128);
       String end_notd_col_name = 
         Util.checkSQLName(network_metadata.getNodeGeomMetadata().getColumnName(),128);
       boolean is_logical = network_metadata.isLogical();
       boolean is_directed = network_metadata.isDirected();
       
       if (is_logical)
       {
         // The partition network always has one hierarchy level and inherits only the directedness
         // of the source network.
         partition_network = createLogicalNetwork(partition_network_name_in,
                                                  1, is_directed);         
       }
       else
       {
         partition_network = createSDONetwork(partition_network_name_in,
                                              1, is_directed,
                                              0, 2);
       }
       partition_network.getMetadata().setNodeCostColumn("COST");
       Statement stmt = conn_in.createStatement();
       
       String sql_stmt = 
         "SELECT partition_id, COUNT(node_id) FROM " 
         + Util.checkSQLName(end_node_table_name,128) + " GROUP BY partition_id";
       
       if (is_logical)
       {
           sql_stmt =
             "SELECT partition_id, COUNT(node_id) FROM " 
             + Util.checkSQLName(end_node_table_name,128) + " GROUP BY partition_id"; 
         
       }
       else
       {
         String x_col = "n." + end_notd_col_name + ".sdo_point.x";
         String y_col = "n." + end_notd_col_name + ".sdo_point.y";
         
         // For spatial sources, each partition node is placed at the average of the sdo_point x
         // and y of its member nodes. The column is qualified through the alias n because object
         // attributes need a table alias.
         sql_stmt = 
           "SELECT n.partition_id, COUNT(n.node_id), AVG(" + x_col + "), " 
           +" AVG(" + y_col + ") FROM " 
           + Util.checkSQLName(end_node_table_name,128)         
           + " n " + " GROUP BY n.partition_id";               
       }


       ResultSet res = stmt.executeQuery(sql_stmt);

       while (res.next())
       {
         double x = 0.0, y = 0.0;
         int partition_id = res.getInt(1);
         double node_count = res.getDouble(2);
         
         if (!is_logical)
         {
           x = res.getDouble(3);
           y = res.getDouble(4);
         }
         
         Node node = null;
         
         if (is_logical)
         {
           node = NetworkFactory.createLogicalNode(partition_id, null);
         }
         else
         {
           node = 
             NetworkFactory.createSDONode(partition_id, null, x, y);
         }
         // As in the in-memory variant, the partition id field carries the node count of the
         // partition, read as a double and truncated to int.
         node.setPartitionID((int)node_count);
         partition_network.addNode(node);
       }
       if (res != null)
        res.close();
       
       // When the source has exactly one partition, the method closes the statement and returns
       // null instead of a network. A source with no rows returns an empty network and continues.
       if (partition_network.getNoOfNodes() == 1)
       {
         // Nothing to do if there is only one partition
         stmt.close();
         return null;
       }
         
       int link_id = 1;     
       
       
       // Only links whose start and end nodes lie in different partitions are counted, one row per
       // ordered pair. In a directed sense, 1->2 and 2->1 therefore become two separate links.
       res = stmt.executeQuery
       ("SELECT n1.partition_id, n2.partition_id, COUNT(l.link_id)  FROM " 
         + Util.checkSQLName(end_node_table_name,128)
         + " n1, " + Util.checkSQLName(end_node_table_name,128) + " n2, " + end_link_table_name + " l "
         + " WHERE l.start_node_id = n1.node_id AND l.end_node_id = n2.node_id "
         + " AND n1.partition_id != n2.partition_id "
         + " GROUP BY n1.partition_id, n2.partition_id HAVING COUNT(l.link_id) > 0 "); 
       
       while (res.next())
       {
         int s_partition_id = res.getInt(1);
         int e_partition_id = res.getInt(2);
         double count = res.getDouble(3);
         
         // Rows whose partitions were not loaded as nodes above are skipped, so only known
         // partitions are linked.
         Node start_node = partition_network.getNode(s_partition_id);
         Node end_node = partition_network.getNode(e_partition_id);
         
         if (start_node != null && end_node != null)
         {
           Link link = null;
           if (is_logical)
           {
             link = 
               NetworkFactory.createLogicalLink(link_id, null, 
                                                start_node, end_node, count); 
           }
           else
           {
             // Partition links have no geometry. The link count is used as the link cost.
             link = 
               NetworkFactory.createSDOLink(link_id, null, 
                                            start_node, end_node, count,
                                            null);
           }
           partition_network.addLink(link);
           link_id++;    
         } 
       }
       
       if (res != null)
        res.close();
       if (stmt != null)
          stmt.close();
       
     }    
       return partition_network;
     }
   
   
  /**
    * Creates a partition network where nodes represent the partitions 
    * of this network and edges represent the number of edges in between
    * the partitions.
    * 
    * @param original_network_in the network whose partitoned graph will be created.
    * @param partition_network_name_in the partition network name
    */
  public static Network createPartitionNetwork(Network original_network_in, 
                                               String partition_network_name_in)
  throws NetworkDataException
  {  
    // This returns null only when the original network has no metadata. Unlike the database
    // variant, a single partition still produces a one-node network here.
    Network partition_network = null;
     
    NetworkMetadata network_metadata = original_network_in.getMetadata();
     
    if (network_metadata != null)
    {  
      boolean is_logical = network_metadata.isLogical();
      boolean is_directed = network_metadata.isDirected();
        
      if (is_logical)
      {
        partition_network =
                createLogicalNetwork(partition_network_name_in,
                                     1, is_directed);
      }
      else
      {
        // A spatial source still yields a partition network with SRID 0 and dimension 2, whatever
        // the source SRID is, because only averaged x/y values are stored.
        partition_network = 
                createSDONetwork(partition_network_name_in, 1, 
                                 is_directed, 0, 2);
      }
      // Node cost is named "COST" on the partition network, which its factory methods leave unset
      // by default.
      partition_network.getMetadata().setNodeCostColumn("COST");
      // create a node for each partition of the original network 
      HashMap map = new HashMap(); // partition id --> node set      
      // Original nodes are grouped by the partition id each one reports. Every distinct id becomes
      // one node of the partition network.
      for (Iterator iter = original_network_in.getNodes(); iter.hasNext(); )
      {
        Node node = (Node)iter.next();
        int part_id = node.getPartitionID();
        HashSet set = (HashSet) map.get(new Integer(part_id));
        if (set == null)
        {
          set = new HashSet();
          map.put(new Integer(part_id), set);
        }
        set.add(node);
      }               
      
      for (Iterator iter = map.keySet().iterator(); iter.hasNext(); )
      {
        Integer key = (Integer) iter.next();
        int part_id = key.intValue();
        Node node = null;
      
        
        HashSet set = (HashSet) map.get(key);
        double x = 0.0, y = 0.0;
        // The group size is taken as a double so that the averages below use floating-point
        // division.
        double count = (double) set.size();
        
        if (!is_logical)
        {
          for (Iterator iter1 = set.iterator(); iter1.hasNext();)
          {
            Node mem_node = (Node)iter1.next();
            x = x + mem_node.getOrd(0);
            y = y + mem_node.getOrd(1);
          }
          // The partition node is placed at the centroid of its members. For example, members at
          // (0,0) and (4,2) give (2,1). The first two ordinates of each member are used, so
          // spatial member nodes need at least two ordinates.
          x = x / count;
          y = y / count;
        }
        
        if (is_logical)
        {
          node = NetworkFactory.createLogicalNode(part_id, null);
        }
        else
        {
          node = 
            NetworkFactory.createSDONode(part_id, null, x, y);
        }
        // The partition id field of a partition node is set to the number of original nodes in
        // that partition, not to a partition identifier.
        node.setPartitionID(set.size());
        partition_network.addNode(node);
      }
      
      
      int link_id = 1;
      // create the links
      HashMap link_map = new HashMap(); // start part. --> (end part. --> count)
      for (Iterator iter = original_network_in.getLinks(); iter.hasNext(); )
      {
        Link link = (Link)iter.next();
        Node start_node = link.getStartNode();
        Node end_node = link.getEndNode();
        
        int start_part = start_node.getPartitionID();
        int end_part = end_node.getPartitionID();
        
        // Links whose two ends lie in the same partition add nothing to the partition graph, so
        // they are skipped before any map entry is created for them.
        if (start_part == end_part)
        {
          continue;
        }
        HashMap inner_map = (HashMap) link_map.get(new Integer(start_part));
        if (inner_map == null)
        {
           inner_map = new HashMap();
        }
        
        double count = 1.0;
        // Each inner map keeps one running count per target partition. For example, three links
        // from partition 1 to partition 2 give an entry 1 -> (2 -> 3.0), and that count later
        // becomes the cost of the single partition link from 1 to 2.
        Double count_obj = (Double) inner_map.get(new Integer(end_part));
        if (count_obj != null)
        {
          count = count + count_obj.doubleValue();
        }
        inner_map.put(new Integer(end_part),new Double(count));
        // The inner map is put back on every pass. This registers a map that was just created; for
        // a map that already existed, the put has no further effect.
        link_map.put(new Integer(start_part), inner_map);               
      }        
      
      // Link ids start at 1 and follow the iteration order of these HashMaps. The same partition
      // graph can therefore get different link ids across runs.
      for (Iterator iter = link_map.keySet().iterator(); iter.hasNext();)
      {
        Integer start_part_obj = (Integer)iter.next();
        HashMap inner_map = (HashMap)link_map.get(start_part_obj);
        
        for (Iterator iter1 = inner_map.keySet().iterator(); iter1.hasNext();)
        {
           Integer end_part_obj = (Integer)iter1.next();           
           
           Node start_node = partition_network.getNode(start_part_obj.intValue());
           Node end_node = partition_network.getNode(end_part_obj.intValue());
           
           double count = ((Double)inner_map.get(end_part_obj)).doubleValue();                          
           if (start_node != null && end_node != null)
           {
             Link link = null;
             if (is_logical)
             {
               link = 
                 NetworkFactory.createLogicalLink(link_id, null, 
                                                  start_node, end_node, count); 
             }
             else
             {
               link = 
                 NetworkFactory.createSDOLink(link_id, null, 
                                              start_node, end_node, count,
                                              null);
             }
             partition_network.addLink(link);
             link_id++;                  
           }   
        }
      }
    }
   return partition_network;
  }  
  
  
  
    /**
    * The method adds a new column to the database table
    * @param conn_in database connection
    * @param table_name_in name of the database table
    * @param col_name_in name of the column
    * @param col_type_in column type information
    * @exception SQLException database related exception
    * @exception NetworkDataException Network Implementation related exception
    */
  public static void addColumn(Connection conn_in,
                               String table_name_in,
                               String col_name_in,
                               String col_type_in) 
                               throws SQLException, NetworkDataException
  {
    // the table must exist
    if (!NetworkUtility.tableExists(conn_in,table_name_in))
    {
      // The table must already exist; a missing table throws.
      throw new NetworkDataException("Table: " + table_name_in + " does not "
                                     + " exist!");
    }
    
    // return, if the column exists
    if (NetworkUtility.columnExists(conn_in, table_name_in, col_name_in))
    {
      return;
    }
    
    // The table and column names are checked by Util.checkSQLName. The type text is inserted as
    // given.
    String sql_stmt = "Alter Table " + Util.checkSQLName(table_name_in,128)
                      + " add (" + Util.checkSQLName(col_name_in,128) + " " + col_type_in + " )";     
    
    Statement stmt_in = conn_in.createStatement();
    stmt_in.execute(sql_stmt);
    if (stmt_in != null)
    {
      stmt_in.close();
      stmt_in = null;
    }
  }    
    
  /**
    * This method adds an additional column called "BIDIRECTED" to
    * the link table of the given network. The column may be used to
    * indicate the information whether the link is bidirectional.
    * 
    * @param conn_in database connection
    * @param network_in the network whose link table will be updated
    * @exception SQLException database related exception
    * @exception NetworkDataException Network Implementation related exception
    */
  public static void addBidirectedLinkColumn(Connection conn_in, 
                                             Network network_in)
                                             throws SQLException, 
                                                    NetworkDataException
  {
    addColumn(conn_in, network_in.getMetadata().getLinkTableName(true),
              "BIDIRECTED",
              "VARCHAR2(1)");       
  } 
    
    
    
  /**
    * The method adds a new number type column to the database table
    * @param conn_in database connection
    * @param table_name_in name of the database table
    * @param col_name_in name of the column
    * @exception SQLException database related exception
    * @exception NetworkDataException Network Implementation related exception
    */
  private static void addNumberColumn(Connection conn_in,
                                     String table_name_in,
                                     String col_name_in)
                                     throws SQLException, NetworkDataException
  {
     addColumn(conn_in, table_name_in, col_name_in, "NUMBER");
  }  
  
  
  
  /**
   * Creates additional columns in node, link, and path tables with the names specified in 
   * the given metadata object
   * @param connection_in database connection
   * @param metadata_in metadata object
   * @exception SQLException database related exception
   * @exception NetworkDataException Network Implementation related exception
   */
  public static void addUserDataSchema(Connection connection_in, 
                                       NetworkMetadata metadata_in)
  throws SQLException, NetworkDataException
  {
    // Without user data metadata, no columns are added.
    if (metadata_in == null || !metadata_in.containsUserData())
    {
      // don't create any columns
      return;
    }
    
    UserDataMetadata user_data_metadata = metadata_in.getUserDataMetadata();
    if (user_data_metadata == null) return;
    
    String table_name = null;
    String col_name = null;
    String col_type = null;
    
    int length = 0;
    
    // create user data columns for nodes
    String[] data_names = user_data_metadata.getNodeDataNames();
    // Unlike the caller, this dereferences the node, link and path geometry metadata without a
    // null check.
    table_name = metadata_in.getNodeGeomMetadata().getTableName(true);
    if (table_name != null && data_names != null)
    {
      for (int i = 0; i<data_names.length; i++)
      {
        col_name = data_names[i];        
        col_type = getUserDataDBType(user_data_metadata.getNodeDataType(col_name),
                                     user_data_metadata.getNodeDataLength(col_name));
        // A data type that getUserDataDBType does not recognise gives null, and that column is
        // silently skipped.
        if (col_type != null)
        {
          addColumn(connection_in, table_name, col_name, col_type);
        }
      }
    }
    
    // create user data columns for links
    data_names = user_data_metadata.getLinkDataNames();
    table_name = metadata_in.getLinkGeomMetadata().getTableName(true);
    if (table_name != null && data_names != null)
    {  
      for (int i = 0; i<data_names.length; i++)
      {
        col_name = data_names[i];
        col_type = getUserDataDBType(user_data_metadata.getLinkDataType(col_name),
                                     user_data_metadata.getLinkDataLength(col_name));
        if (col_type != null)
        {          
          addColumn(connection_in, table_name, col_name, col_type);
        }
      }
    }
    
    // create user data columns for paths
     data_names = user_data_metadata.getPathDataNames();
    table_name = metadata_in.getPathGeomMetadata().getTableName(true);
    if (table_name != null && data_names != null)
    {
      for (int i = 0; i<data_names.length; i++)
      {
        col_name = data_names[i];
        col_type = getUserDataDBType(user_data_metadata.getPathDataType(col_name),
                                     user_data_metadata.getPathDataLength(col_name));
        if (col_type != null)
        {                  
          addColumn(connection_in, table_name, col_name, col_type);
        }
      }
    }
  }
  
  
  /**
   * The type names are matched case-insensitively. A null type throws NullPointerException from
   * equalsIgnoreCase.
   */
  static String getUserDataDBType(String data_type_in, int data_len_in)
  {
    if (data_type_in.equalsIgnoreCase("INTEGER"))
    {
     return "INTEGER";
    }
    else if (data_type_in.equalsIgnoreCase("NUMBER"))
    {
       return "NUMBER";       
    }
    else if (data_type_in.equalsIgnoreCase("VARCHAR2"))
    {
      // Only VARCHAR2 uses the length. For example, a length of 20 gives "VARCHAR2(20)".
      return "VARCHAR2"
                   + "(" + data_len_in + ")";
    }
    else if (data_type_in.equalsIgnoreCase("DATE"))
    {
      return "DATE";
    }
    else if (data_type_in.equalsIgnoreCase("TIMESTAMP"))
    {
      return "TIMESTAMP";
    }
    else if (data_type_in.equalsIgnoreCase("SDO_GEOMETRY"))
    {
      // The geometry type is schema-qualified as MDSYS.SDO_GEOMETRY.
      return "MDSYS.SDO_GEOMETRY";            
    }
    // else unsupported data
    return null;
  }
  
  
    // create a SubPath object
  /**
   * Creates a subpath object for the given path with start and end link indexes
   * within the path and percentage values along the start and end links.
   * 
   * @param path_in the path that the subpath is extracted from
   * @param start_link_index_in start link index of the path
   * @param start_link_cost_percentage percentage of the start link's cost where the subpath starts.  
   * @param end_link_index_in end link index of the path
   * @param end_link_cost_percentage percentage of the end link's cost where the subpath ends.
   * @return a subpath object
   */
  public static SubPath createSubPath(Path path_in, 
                                      int start_link_index_in, 
                                      double start_link_cost_percentage, 
                                      int end_link_index_in, 
                                      double end_link_cost_percentage)
  throws NetworkDataException
  
  {
    if (path_in == null)
    {
      throw new NetworkDataException("Null Reference Path!");
    }
    
    // Both percentages must lie in [0,1], endpoints included, where for example 0.5 means halfway
    // along the link cost.
    if (start_link_cost_percentage < 0 || start_link_cost_percentage > 1 ||
        end_link_cost_percentage < 0 || end_link_cost_percentage > 1)
    {
      throw new NetworkDataException("Incorrect subpath percentage information!");
    } 
    
    // The indexes must be valid link positions in the path, with start <= end. For example, a path
    // of 4 links accepts 0..3, and the start and end may name the same link.
    if (start_link_index_in < 0 || start_link_index_in >= path_in.getNoOfLinks() || 
        end_link_index_in < 0 || end_link_index_in >= path_in.getNoOfLinks() ||
        start_link_index_in > end_link_index_in)
    { 
      throw new NetworkDataException("Incorrect subpath link indexes information!");
    }
    
    return new SubPathImpl(path_in, 
                           start_link_index_in, 
                           start_link_cost_percentage,
                           end_link_index_in, 
                           end_link_cost_percentage) ;
  }
  
   /**
   * Creates a subpath object for the given path with start and end link indexes
   * within the path and percentage values along the start and end links.
   * @param id_in the identifier of the subpath 
   * @param path_in the path that the subpath is extracted from
   * @param start_link_index_in start link index of the path
   * @param start_link_cost_percentage percentage of the start link's cost where the subpath starts.  
   * @param end_link_index_in end link index of the path
   * @param end_link_cost_percentage percentage of the end link's cost where the subpath ends.
   * @return a subpath object
   */
  public static SubPath createSubPath(int id_in,
                                      Path path_in, 
                                      int start_link_index_in, 
                                      double start_link_cost_percentage, 
                                      int end_link_index_in, 
                                      double end_link_cost_percentage)
  throws NetworkDataException
  {
    if (path_in == null)
    {
      throw new NetworkDataException("Null Reference Path!");
    }
    
    if (start_link_cost_percentage < 0 || start_link_cost_percentage > 1 ||
        end_link_cost_percentage < 0 || end_link_cost_percentage > 1)
    {
      throw new NetworkDataException("Incorrect subpath percentage information!");
    } 
    
    if (start_link_index_in < 0 || start_link_index_in >= path_in.getNoOfLinks() || 
        end_link_index_in < 0 || end_link_index_in >= path_in.getNoOfLinks() ||
        start_link_index_in > end_link_index_in)
    { 
      throw new NetworkDataException("Incorrect subpath link indexes information!");
    }
    
    // The two arguments between the id and the path are passed as null.
    return new SubPathImpl(id_in, 
                           null, 
                           null, 
                           path_in, 
                           start_link_index_in, 
                           start_link_cost_percentage,
                           end_link_index_in, 
                           end_link_cost_percentage);
  }
  
  
  
  /**
   * Creates a tree object with a tree root nodepointee by the given reference.
   * @param start_node_in reference to the start node fo the tree 
   * @return a tree object
   * 
   */
  public static Tree createTree(TreeNode start_node_in, boolean allow_duplicates_in)
  {
    return new TreeImpl(start_node_in, allow_duplicates_in);
  }
  
  /* 
   * Creates a tree object with a tree root node pointee by the given reference.
   * @param start_node_in reference to the start node fo the tree 
   * @return a tree object
   * 
   */  
  public static Tree createTree(TreeNode start_node_in)
  {
    return new TreeImpl(start_node_in);
  }
  
  /**
   * Creates a TreeNode object that wraps the given network node
   * @param node_in the node that will be contained by the TreeNode
   * @return a reference to the created TreeNode object
   */
  public static TreeNode createTreeNode(Node node_in)
  {
    return new TreeNodeImpl(node_in);
  }
  
  /**
   * Creates a TreeNode object that represents a point of the given link
   * at the position of the percentage value of the link cost.
   * @param link_in the link that the TreeNode points to
   * @param cost_percentage_in the percentage value in range [0,1] 
   * @return a reference to the created TreeNode object
   */
  public static TreeNode createTreeNode(Link link_in, double cost_percentage_in)
   throws NetworkDataException
  {
    // The null check uses short-circuit ||, so a null link throws before the range test. The
    // percentage must lie in [0,1].
    if (link_in == null || cost_percentage_in > 1 | cost_percentage_in < 0)
    {
      throw new NetworkDataException("Invalid information while creating TreeNode");
    }
    
    return new TreeNodeImpl(link_in, cost_percentage_in);
  }
  
  
  /**
   * Creates a TreeLink object that wraps the given network link
   * @param link_in the link that will be contained by the TreeLink
   * @return a reference to the created TreeLink object
   */
  public static TreeLink createTreeLink(Link link_in)
  {
    return new TreeLinkImpl(link_in);
  }
  
  
  /**
   * Creates a TreeLink object that represents a part of the given link
   * between the given percentage values.
   * @param link_in the link that the TreeLink points to
   * @param startCost_percentage_in the percentage value at the start of the 
   * TreeLink within the range [0,1] 
   * @param endCost_percentage_in the percentage value at the end of the 
   * TreeLink within the range [0,1] 
   * @return a reference to the created TreeLink object
   */
  public static TreeLink createTreeLink(Link link_in, 
                                        double startCost_percentage_in,
                                        double endCost_percentage_in)
  throws NetworkDataException
  {
    // Both percentages must lie in [0,1]. Their relative order is not checked here.
    if (link_in == null || startCost_percentage_in > 1 | startCost_percentage_in < 0 
        || endCost_percentage_in > 1 | endCost_percentage_in < 0)
    {
      throw new NetworkDataException("Invalid information while creating TreeLink");
    }
    
    return new TreeLinkImpl(link_in, startCost_percentage_in, 
                            endCost_percentage_in);
  }
  
}
