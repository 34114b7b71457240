/*
 * Holds the descriptive metadata of one network: owner, name, category, geometry type, link
 * direction, the geometry metadata of its node, link, path, subpath and LRS tables, its cost,
 * duration and partition columns, hierarchy and partition counts, and versioning and geodetic
 * flags. An instance is built from explicit values, copied from another instance, or loaded over a
 * JDBC connection from the database network metadata views. The loading constructor first resolves
 * the owner, then reads the metadata row and probes optional parts such as history, versioning,
 * feature metadata and the geodetic flag. Once setNetwork attaches an owning network, most setters
 * report each change through that network's modifyElement, and user data additions and removals
 * are mirrored in its cache. Custom serialization writes a fixed field sequence that readObject
 * must read back in the same order.
 */
package oracle.spatial.network;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;

import oracle.spatial.network.lod.FeatureMetadata;
import oracle.spatial.util.Logger;
import oracle.spatial.util.Util;

class NetworkMetadataImpl implements NetworkMetadata
{
  /**
   * Used only to log, at debug level, the failures that the database constructor tolerates.
   */
  private static Logger logger =
                  Logger.getLogger(NetworkMetadataImpl.class.getName());
  
  /**
   * Category passed to every add*Data call on the user data metadata; no other category is used in
   * this class.
   */
  private static final int USER_DATA_CATEGORY_DEFAULT = 0;

  private String                  p_user                   = null;
  private String                  p_name                   = null;
  private GeometryMetadata        p_nodeGeomMetadata       = null;
  private GeometryMetadata        p_linkGeomMetadata       = null;
  private GeometryMetadata        p_lrsGeomMetadata        = null;
  private GeometryMetadata        p_pathGeomMetadata       = null;
  private GeometryMetadata        p_subPathGeomMetadata    = null;
  private String                  p_pathLinkTableName      = null;
  /**
   * 0 = logical, 1 = spatial; setCategory accepts only these two values.
   */
  private int                     p_category               = 0;
  private String                  p_type                   = null;
  /**
   * 0 = undirected, 1 = undirected hierarchy, 2 = directed; see isUndirected.
   */
  private int                     p_linkDirection          = 0;
  private String                  p_linkCostColumn         = null;
  private String                  p_nodeCostColumn         = null;
  private String                  p_nodePartitionColumn    = null;
  /**
   * Defaults to 1, and the database constructor turns a stored 0 into 1, so isHierarchical is true
   * only when two or more levels are set.
   */
  private int                     p_noOfHierarchyLevels    = 1;
  /**
   * Stored as given, but getNoOfPartitions reports 0 as 1.
   */
  private int                     p_noOfPartitions         = 1;
  private int                     p_geometryType           = 1; // SDO_GEOMETRY
  private String                  p_partitionTableName     = null;
  private String                  p_partitionBlobTableName = null;
  private String                  p_componentTableName     = null;
  private String                  p_nodeLevelTableName     = null;
  /**
   * Single untyped payload set through setUserData(Object); separate from the keyed map in p_data
   * and not written by writeObject.
   */
  private Object                  p_userData               = null;
  /**
   * Whether the path-link table has a SEQ_NO column; only the database constructor probes this,
   * and the explicit constructors keep the default true unless the value is copied.
   */
  private boolean                 p_hasPathSeqNo           = true;

  private int     p_networkID             = 0;
  /**
   * Owning network; while it is null, setters change only this object. Setters cast it to
   * NetworkImpl, so only that implementation can be attached.
   */
  private Network p_network               = null;
  private String  p_nodeDurationColumn    = null;
  private String  p_linkDurationColumn    = null;
  private String  p_linkPartitionColumn   = null;

  private String  p_topology              = null;
  /**
   * Gates every add*Data and delete*Data method: while false they do nothing.
   */
  private boolean p_containsUserData      = false;
  
  /**
   * Built empty by the explicit constructor, loaded from the database only when the network flags
   * user-defined data, or created lazily by an add*Data call.
   */
  private UserDataMetadata p_userDataMetadata = null;
  /**
   * Stays null unless the database constructor loads it; a load failure is logged and tolerated.
   */
  private HistoryMetadata  p_historyMetadata  = null;

  /**
   * Keyed user data, created on the first setUserData(String, Object) call.
   */
  private HashMap p_data = null;
  
  /**
   * Set true only by the database constructor, and only when every associated table it checks is
   * versioned.
   */
  private boolean p_isVersioned             = false;
  private FeatureMetadata     p_featureMetadata = null;
  private boolean         p_isGeodetic = false;

  /**
   * Builds a bare instance with only category and link direction set; names, tables and columns
   * stay null and the hierarchy and partition counts keep their default of 1.
   */
  public NetworkMetadataImpl(int category,
                             int linkDirection)
  {
    p_category       = category;
    p_linkDirection  = linkDirection;
  }

//=====================================================


  public NetworkMetadataImpl( String           user,
                              String           name,
                              String           geometryTypeName,
                              int              noofHierarchyLevels,
                              boolean          directed,
                              GeometryMetadata nodeGeomMetadata,
                              GeometryMetadata linkGeomMetadata,
                              GeometryMetadata lrsGeomMetadata,
                              GeometryMetadata pathGeomMetadata,
                              GeometryMetadata subPathGeomMetadata,
                              String           pathLinkTableName,
                              String           linkCostColumn,
                              String           nodeCostColumn,
                              String           partitionTableName,
                              String           p_partitionBlobTableName,
                              String           p_componentTableName,
                              String           p_nodeLevelTableName,
                              FeatureMetadata  featureMetadata,
                              boolean 			isGeodetic
                              )
  {
    // A null argument leaves the matching field null; present names are upper-cased at this step.
    if (user != null)
      p_user = user.toUpperCase();
    if (name != null)
      p_name = name.toUpperCase();
    if (pathLinkTableName != null)
      p_pathLinkTableName = pathLinkTableName.toUpperCase();
    if (linkCostColumn != null)
      p_linkCostColumn    = linkCostColumn.toUpperCase();
    if (nodeCostColumn != null)
      p_nodeCostColumn    = nodeCostColumn.toUpperCase();
    if (partitionTableName != null)
      p_partitionTableName = partitionTableName.toUpperCase();
    if (p_partitionBlobTableName != null)
      this.p_partitionBlobTableName = p_partitionBlobTableName.toUpperCase();
    if (p_componentTableName != null)
      this.p_componentTableName = p_componentTableName.toUpperCase();
    if (p_nodeLevelTableName != null)
      this.p_nodeLevelTableName = p_nodeLevelTableName.toUpperCase();
    p_user                = user;
    p_name                = name;
    p_nodeGeomMetadata    = nodeGeomMetadata;
    p_linkGeomMetadata    = linkGeomMetadata;
    p_lrsGeomMetadata     = lrsGeomMetadata;
    p_pathGeomMetadata    = pathGeomMetadata;
    p_subPathGeomMetadata = subPathGeomMetadata;

    if (pathLinkTableName != null)
      p_pathLinkTableName = pathLinkTableName.toUpperCase();
    
    // category: 0 = logical, 1 = spatial; geometry type: 0 = none, 1 = SDO, 2 = LRS, 3 = topo
    if (geometryTypeName == null)
    {
      p_category     = 0;
      p_geometryType = 0;
    }
    else
    {
      p_category     = 1;
      if (geometryTypeName.equalsIgnoreCase("SDO_GEOMETRY"))
        p_geometryType = 1;
      else if (geometryTypeName.equalsIgnoreCase("LRS_GEOMETRY"))
        p_geometryType = 2;
      else if (geometryTypeName.equalsIgnoreCase("TOPO_GEOMETRY"))
        p_geometryType = 3;
      else
      {
        // An unrecognised type name falls back to a logical network with no geometry, exactly as a
        // null name does.
        p_category     = 0;
        p_geometryType = 0;
      }
    }
    
    // link direction: 2 = directed, 0 = undirected
    if (directed)
      p_linkDirection = 2;
    else
      p_linkDirection = 0;

    p_linkCostColumn       = linkCostColumn;
    p_nodeCostColumn       = nodeCostColumn;
    // Stored as given; unlike the database constructor, this path does not turn 0 into 1.
    p_noOfHierarchyLevels   = noofHierarchyLevels;
    p_partitionTableName   = partitionTableName;
    
    // Starts an empty user data metadata for the network name; p_containsUserData stays false
    // here, so add*Data calls do nothing on an object built this way.
    p_userDataMetadata = new UserDataMetadataImpl( name );
    p_featureMetadata  = featureMetadata;
    p_isGeodetic = isGeodetic;
  }

//=====================================================

  public NetworkMetadataImpl(NetworkMetadata metadata)
  {
    // Field-by-field copy. Table names are fetched without a schema prefix so the stored form is
    // copied unchanged. The geometry metadata objects are shared by reference, while the owning
    // network and the keyed map p_data are not copied, so the copy starts detached.
    this.p_user                = metadata.getUser();
    this.p_name                = metadata.getName();
    this.p_nodeGeomMetadata    = metadata.getNodeGeomMetadata();
    this.p_linkGeomMetadata    = metadata.getLinkGeomMetadata();
    this.p_lrsGeomMetadata     = metadata.getLRSGeomMetadata();
    this.p_pathGeomMetadata    = metadata.getPathGeomMetadata();
    this.p_subPathGeomMetadata = metadata.getSubPathGeomMetadata();

    this.p_pathLinkTableName     = metadata.getPathLinkTableName(false);
    this.p_category              = metadata.getCategory();
    this.p_type                  = metadata.getType();
    this.p_linkDirection         = metadata.getLinkDirection();
    this.p_linkCostColumn        = metadata.getLinkCostColumn();
    this.p_nodeCostColumn        = metadata.getNodeCostColumn();
    this.p_nodePartitionColumn   = metadata.getNodePartitionColumn();
    this.p_noOfHierarchyLevels   = metadata.getNoOfHierarchyLevels();
    this.p_noOfPartitions        = metadata.getNoOfPartitions();
    this.p_geometryType          = metadata.getGeometryType();
    this.p_partitionTableName    = metadata.getPartitionTableName(false);
    this.p_partitionBlobTableName= metadata.getPartitionBlobTableName(false);
    this.p_componentTableName    = metadata.getComponentTableName(false);
    // The cast throws ClassCastException if metadata is any NetworkMetadata other than this class.
    // The user data metadata and history metadata are shared with the source rather than copied.
    this.p_hasPathSeqNo          = ((NetworkMetadataImpl)metadata).hasPathSeqNo();
    this.p_nodeLevelTableName    = ((NetworkMetadataImpl)metadata).getNodeLevelTableName(false);
    this.p_topology              = ((NetworkMetadataImpl)metadata).getTopology();
    this.p_userDataMetadata      = ((NetworkMetadataImpl)metadata).getUserDataMetadata();
    this.p_historyMetadata       = ((NetworkMetadataImpl)metadata).getHistoryMetadata();
    this.p_userData              = metadata.getUserData(); // TODO : clone
    this.p_networkID             = metadata.getNetworkID();
    this.p_nodeDurationColumn    = metadata.getNodeDurationColumn();
    this.p_linkDurationColumn    = metadata.getLinkDurationColumn();
    this.p_linkPartitionColumn   = metadata.getLinkPartitionColumn();
    this.p_containsUserData      = metadata.containsUserData();
    this.p_isVersioned           = metadata.isVersioned();  
    this.p_featureMetadata       = metadata.getFeatureMetadata();  
    this.p_isGeodetic            = metadata.isGeodetic(); 
  }

  /**
   * Closes quietly: any exception, including a NullPointerException for a null argument, is
   * swallowed so that cleanup right before a throw cannot replace the exception being raised.
   */
  private static void closeResultSet(ResultSet rs)
  {
    try
    {
      rs.close();
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Same silent close for statements.
   */
  private static void closeStatement(Statement s)
  {
    try
    {
      s.close();
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Loads the metadata of an existing network through the JDBC connection. It resolves the owner,
   * reads the network's metadata row, builds geometry metadata for each table, and then probes
   * history, versioning, feature metadata and the geodetic flag. A missing network or an ambiguous
   * owner raises NetworkDataException; the optional lookups that fail are only logged.
   */
  public NetworkMetadataImpl(Connection jc,
                             String     name) throws SQLException, NetworkDataException
  {
    // The finally block closes only the most recent statement and result set, so every earlier
    // pair is closed before these variables are reassigned.
    PreparedStatement ps = null;
    ResultSet         rs = null;

    try
    {
      // name is "[owner.]network"
      String[] names = NetworkUtility.splitString(name, ".");

      if (names[0] != null)
        p_user = names[0].toUpperCase();

      if (names[1] != null)
        p_name = names[1].toUpperCase();

      int    t = 0;
      String sql;
      // With an owner given, the network must exist under that owner. Without one, the connecting
      // user's schema is tried first and then all visible owners are searched.
      if (p_user != null)
      {
        sql = "SELECT COUNT(*) FROM ALL_SDO_NETWORK_METADATA "
              + " WHERE NETWORK =? AND OWNER = ?";
  
        ps = jc.prepareStatement(sql);
        ps.setString(1, p_name);
        ps.setString(2, p_user);
        rs = ps.executeQuery();
  
        t = 0;
        // COUNT(*) always yields one row, so t stays 0 only when no matching network exists.
        if (rs.next())
          t = rs.getInt(1);
  
        if (rs != null)
          closeResultSet(rs);
        if (ps != null)
          closeStatement(ps);
        
        if (t == 0)
          throw new NetworkDataException("Metadata not found for network " + name);
      }
      else
      {
        // Defaults the owner to the JDBC connection's user name, which is kept if
        // USER_SDO_NETWORK_METADATA lists the network.
        p_user = jc.getMetaData().getUserName();
        sql = "SELECT COUNT(*) FROM USER_SDO_NETWORK_METADATA "
              + " WHERE NETWORK =?";
  
        ps = jc.prepareStatement(sql);
        ps.setString(1, p_name);
        rs = ps.executeQuery();
  
        t = 0;
        if (rs.next())
          t = rs.getInt(1);
  
        if (rs != null) 
          closeResultSet(rs);
        if (ps != null)
          closeStatement(ps);
  
        if (t == 0)
        {
          // The network is not in the caller's schema; the owner is cleared and looked up by
          // network name alone among all visible owners.
          p_user = null;
          sql    = "SELECT OWNER FROM ALL_SDO_NETWORK_METADATA "
                   + " WHERE NETWORK = ?";
    
          ps = jc.prepareStatement(sql);
          ps.setString(1, p_name);
          rs = ps.executeQuery();
    
          if (!rs.next())
          {
            if (rs != null)
              closeResultSet(rs);
            if (ps != null)
              closeStatement(ps);

            throw new NetworkDataException("Metadata not found!");
          }
            
          // The first row supplies the owner; a second row means the same network name exists
          // under several owners, and the caller must then name one.
          p_user = Util.checkSQLName(rs.getString(1),128);
  
          if (rs.next())
          {
            if (rs != null)
              closeResultSet(rs);
            if (ps != null)
              closeStatement(ps);

            throw new NetworkDataException("Multiple network definitions found for " + name + ". Please specify network owner");
          }

            // Unlike the error branches, these closes can throw SQLException, which then
            // propagates out of the constructor.
            if (rs != null)
              rs.close();
            if (ps != null)
              ps.close();
        }
      }
      
      // SELECT * rather than a column list, so the query itself succeeds whatever optional columns
      // the view has.
      sql = "SELECT "
          +  " * "
          +  " FROM ALL_SDO_NETWORK_METADATA "
          +  " WHERE NETWORK = ? "
          +  " AND OWNER = ?";

      ps = jc.prepareStatement(sql);
      ps.setString(1, p_name);
      ps.setString(2, p_user);
      rs = ps.executeQuery();
      
      // Older metadata views may lack some of the columns
      HashSet columnNames = NetworkUtility.getColumnNames(rs);
      // Each flag starts true and is cleared when its column is missing; the guarded reads below
      // then skip that column and leave the field at its prior value.
      boolean networkIDCol = true;
      boolean NodePartitionColCol = true;
      boolean linkPartitionCol = true;
      boolean nodeDurCol = true;
      boolean linkDurCol = true;
      boolean topologyCol = true;
      boolean userDefCol = true;
      boolean sbpthtbllCol = true; 
      boolean partblb = true;
      boolean comptbl = true;
      boolean ndleveltbl = true; 

      if (!columnNames.contains("NETWORK_ID"))
        networkIDCol = false;
      
      if (!columnNames.contains("NODE_PARTITION_COLUMN"))
          NodePartitionColCol = false;
      
      if (!columnNames.contains("LINK_PARTITION_COLUMN"))
          linkPartitionCol = false;

      if (!columnNames.contains("NODE_DURATION_COLUMN"))
          nodeDurCol = false;
      
      if (!columnNames.contains("LINK_DURATION_COLUMN"))
          linkDurCol = false;
      
      if (!columnNames.contains("TOPOLOGY"))
           topologyCol = false;

      if (!columnNames.contains("USER_DEFINED_DATA"))
           userDefCol = false;
      if (!columnNames.contains("SUBPATH_TABLE_NAME"))
          sbpthtbllCol = false; 
      if (!columnNames.contains("PARTITION_BLOB_TABLE_NAME"))
          partblb = false; 
      if (!columnNames.contains("COMPONENT_TABLE_NAME"))
          comptbl = false; 
      if (!columnNames.contains("NODE_LEVEL_TABLE_NAME"))
          ndleveltbl = false;           
  
      String lrsTname = null;
      String lrsGname = null;
      String nodeTname = null;
      String nodeGname = null;
      String linkTname = null;
      String linkGname = null;
      String pathTname = null;
      String pathGname = null;
      String sbpathTname = null;
      String sbpathGname = null;
      String cat;
      String tname;
      
      // Each row overwrites all fields, so if more than one row matched, the last row's values
      // would remain.
      while (rs.next())
      {
        lrsTname = Util.checkSQLName(rs.getString("LRS_TABLE_NAME"),128);
        lrsGname = Util.checkSQLName(rs.getString("LRS_GEOM_COLUMN"),128);
        // LRS metadata needs both a table and a column name; the node, link and path metadata
        // below need only the table name and may receive a null column.
        if ((lrsTname == null) || (lrsGname == null))
          p_lrsGeomMetadata = null;
        else
          p_lrsGeomMetadata = new GeometryMetadata(jc, p_user, lrsTname, lrsGname);

        nodeTname = Util.checkSQLName(rs.getString("NODE_TABLE_NAME"),128);
        nodeGname = Util.checkSQLName(rs.getString("NODE_GEOM_COLUMN"),128);
        if (nodeTname == null)
          p_nodeGeomMetadata = null;
        else
          p_nodeGeomMetadata = new GeometryMetadata(jc, p_user, nodeTname, nodeGname);

        linkTname = Util.checkSQLName(rs.getString("LINK_TABLE_NAME"),128);
        linkGname = Util.checkSQLName(rs.getString("LINK_GEOM_COLUMN"),128);
        if (linkTname == null)
          p_linkGeomMetadata = null;
        else
          p_linkGeomMetadata = new GeometryMetadata(jc, p_user, linkTname, linkGname);

        pathTname = Util.checkSQLName(rs.getString("PATH_TABLE_NAME"),128);
        pathGname = Util.checkSQLName(rs.getString("PATH_GEOM_COLUMN"),128);
        if (pathTname == null)
          p_pathGeomMetadata = null;
        else
          p_pathGeomMetadata = new GeometryMetadata(jc, p_user, pathTname, pathGname);
        
        // Subpath names are read only when the view has that column; otherwise they stay null and
        // no subpath metadata is built.
        if (sbpthtbllCol)
        {
          sbpathTname = Util.checkSQLName(rs.getString("SUBPATH_TABLE_NAME"),128);
          sbpathGname = Util.checkSQLName(rs.getString("SUBPATH_GEOM_COLUMN"),128);
        }
          
        if ((sbpathTname == null))
          p_subPathGeomMetadata = null;
        else
          p_subPathGeomMetadata = new GeometryMetadata(jc, 
                                                       p_user,
                                                       sbpathTname,
                                                       sbpathGname
                                                      );

        tname = Util.checkSQLName(rs.getString("PATH_LINK_TABLE_NAME"),128);

        p_pathLinkTableName = tname;
        // Probes the path-link table qualified with the owner for a SEQ_NO column: owner A and
        // table T are checked as A.T.
        p_hasPathSeqNo      = NetworkUtility.columnExists(jc, p_user + '.' + tname, "SEQ_NO");

        // category: 0 = logical, 1 = spatial
        cat = rs.getString("NETWORK_CATEGORY");
        // A null or LOGICAL category (any case) gives logical (0); any other text gives spatial
        // (1).
        if (cat == null)
          p_category = 0;
        else if (cat.equalsIgnoreCase("LOGICAL"))
          p_category = 0;
        else
          p_category = 1;

        if (p_category == 0)
          p_geometryType = 0;
        else
        {
        // Unlike the explicit constructor, an unrecognised non-null type maps to 3 rather than to
        // a logical network: TOPO_GEOMETRY and any other text both give 3.
        tname  = rs.getString("GEOMETRY_TYPE");

        if (tname == null) 
          p_geometryType = 0;
        else if (tname.equalsIgnoreCase("SDO_GEOMETRY"))
          p_geometryType = 1;
        else if (tname.equalsIgnoreCase("LRS_GEOMETRY"))
          p_geometryType = 2;
        else
          p_geometryType = 3;
        }
      
        // link direction: 2 = directed, 0 = undirected
        cat = rs.getString("LINK_DIRECTION");
        // A missing direction defaults to directed (2); any text other than DIRECTED gives
        // undirected (0), so 1 is never produced here.
        if (cat == null)
          p_linkDirection = 2;
        else if (cat.equalsIgnoreCase("DIRECTED"))
          p_linkDirection = 2;
        else
          p_linkDirection = 0;

        p_type             = Util.checkSQLName(rs.getString("NETWORK_TYPE"),128);
        p_linkCostColumn  = Util.checkSQLName(rs.getString("LINK_COST_COLUMN"),128);
        p_nodeCostColumn  = Util.checkSQLName(rs.getString("NODE_COST_COLUMN"),128);
        p_partitionTableName = Util.checkSQLName(rs.getString("PARTITION_TABLE_NAME"),128);
        if (partblb)
          p_partitionBlobTableName = Util.checkSQLName(rs.getString("PARTITION_BLOB_TABLE_NAME"),128);
        if (comptbl)
          p_componentTableName = Util.checkSQLName(rs.getString("COMPONENT_TABLE_NAME"),128);
        if (ndleveltbl)
          p_nodeLevelTableName = Util.checkSQLName(rs.getString("NODE_LEVEL_TABLE_NAME"),128);
        // getInt returns 0 for SQL NULL, and that 0 is raised to 1 so that a network with no
        // stored level count reports one level.
        p_noOfHierarchyLevels  = rs.getInt(          "NO_OF_HIERARCHY_LEVELS");

        if (p_noOfHierarchyLevels == 0 )
              p_noOfHierarchyLevels = 1;

          // Without a NETWORK_ID column the id stays 0.
          if (networkIDCol)
            p_networkID    = rs.getInt("NETWORK_ID");
        
          if (nodeDurCol)
          {
              p_nodeDurationColumn     = Util.checkSQLName(rs.getString("NODE_DURATION_COLUMN"),128);
          }
          if (linkDurCol)
          {
              p_linkDurationColumn     = Util.checkSQLName(rs.getString("LINK_DURATION_COLUMN"),128);
          }
          if (NodePartitionColCol)
          {
              p_nodePartitionColumn    = Util.checkSQLName(rs.getString("NODE_PARTITION_COLUMN"),128);
          }
          if (linkPartitionCol)
          {
              p_linkPartitionColumn    = Util.checkSQLName(rs.getString("LINK_PARTITION_COLUMN"),128);
          }
          
          
          if (topologyCol)
          {
            p_topology  =  Util.checkSQLName(rs.getString("TOPOLOGY"),128);
          }
          if (userDefCol)
          {
            String ud = rs.getString("USER_DEFINED_DATA");
            // Only a flag of Y, in any case, loads the user data metadata; otherwise it stays null
            // and p_containsUserData is false, so the add*Data calls do nothing.
            if ( (ud != null) && (ud.compareToIgnoreCase("Y")==0) )
            {
              p_containsUserData = true;
              p_userDataMetadata = new UserDataMetadataImpl(jc, p_user, p_name);
            }
            else
              p_containsUserData = false;
          }
          else
            p_containsUserData = false;
        
          // First, we try to grab the history metadata
          try
            {
              // A failure leaves p_historyMetadata null, which getHistoryMetadata then returns and
              // toString skips.
              p_historyMetadata = new HistoryMetadata(jc, p_user, p_name);
            }
          catch(Exception err){ // If we get an error, we should assume that it doesn't exist. Anything else will be caught subsequently  
          	logger.debug(err.getMessage());
          }
          // Then, we try to figure out if the network is versioned
          p_isVersioned = true;
        
          // Versioning starts assumed and is revoked by the first associated table that is not
          // versioned. The node and link tables are always checked; the other tables are checked
          // only when present and non-blank.
          String nodeGeomTableName = getNodeGeomMetadata().getTableName(false);          
          String linkGeomTableName = getLinkGeomMetadata().getTableName(false);
          String node = Util.checkSQLName(nodeGeomTableName, 128);
          String link = Util.checkSQLName(linkGeomTableName, 128);
        
          if (p_isVersioned == true)
          {
        	if ((NetworkUtility.isTableVersioned(jc, p_user, node) == false) ||
                (NetworkUtility.isTableVersioned(jc, p_user, link) == false))
        	  p_isVersioned = false;
          }

          // The path table and the path-link table are checked together, and only when path
          // metadata exists and both names are non-null.
          if (p_isVersioned == true && getPathGeomMetadata() != null)
          {
            String pathGeomTableName = getPathGeomMetadata().getTableName(false);
            String pathLinkTableName = getPathLinkTableName(false);
            if (pathGeomTableName != null && pathLinkTableName != null)
            {
            if ((NetworkUtility.isTableVersioned(jc, p_user, pathGeomTableName) == false) ||
            	(NetworkUtility.isTableVersioned(jc, p_user, pathLinkTableName) == false))
                p_isVersioned = false;
            }
          }
          
          if (p_isVersioned == true && getSubPathGeomMetadata() != null)
          {
        	String subPathGeomTableName = getSubPathGeomMetadata().getTableName(false);
        	if (subPathGeomTableName != null && subPathGeomTableName.trim().length() > 0)
      	    {
        	  if (NetworkUtility.isTableVersioned(jc, p_user, subPathGeomTableName) == false)
        		p_isVersioned = false;
      	    }        	
          }
          
          // Optional tables are read without the schema prefix and skipped when null or blank, so
          // a partition table name made only of spaces is not checked.
          String partitionTableName = getPartitionTableName(false);
          String partitionBlobTableName = getPartitionBlobTableName(false);
          String componentTableName = getComponentTableName(false);
          String nodeLevelTableName = getNodeLevelTableName(false);
          if (p_isVersioned == true && (partitionTableName != null && partitionTableName.trim().length() > 0))
          {
        	if (NetworkUtility.isTableVersioned(jc, p_user, partitionTableName) == false)
              p_isVersioned = false;
          }
          if (p_isVersioned == true && (partitionBlobTableName != null && partitionBlobTableName.trim().length() > 0))
          {
        	if (NetworkUtility.isTableVersioned(jc, p_user, partitionBlobTableName) == false)
              p_isVersioned = false;
          }
          if (p_isVersioned == true && (componentTableName != null && componentTableName.trim().length() > 0))
          {
        	if (NetworkUtility.isTableVersioned(jc, p_user, componentTableName) == false)
              p_isVersioned = false;
          }
          if (p_isVersioned == true && (nodeLevelTableName != null && nodeLevelTableName.trim().length() > 0))
          {
        	if (NetworkUtility.isTableVersioned(jc, p_user, nodeLevelTableName) == false)
              p_isVersioned = false;
          }
        }
          
        // Grab the feature metadata
        try
          {
            // Runs once, after the row loop; a failure leaves p_featureMetadata null.
            p_featureMetadata = new FeatureMetadata(jc, p_user, p_name);
          }
        catch(Exception err){ // If we get an error, we should assume that it doesn't exist. Anything else will be caught subsequently
        	logger.debug(err.getMessage());
        }
        
        // Grab the information to check if a network is geodetic 
        if (p_category == 1) {
          // Only spatial networks are asked; logical networks keep p_isGeodetic false.
          try{
        	  // The metadata result set and statement are closed first, because the finally block
        	  // closes only the pair assigned last.
        	  if ( rs != null) closeResultSet(rs);
              if ( ps != null) closeStatement(ps);
  
              // The function receives only the network name, not the owner.
              sql = "SELECT SDO_NET.IS_GEODETIC(?) FROM DUAL ";
            
              ps = jc.prepareStatement( sql );
              ps.setString( 1, p_name );
              rs = ps.executeQuery();
            
              if (rs.next()) {
            	 String isNetworkGeodetic = rs.getString(1);
            	 // Only the exact uppercase string TRUE sets the flag; any other value, a null, or
            	 // a failed query leaves it false.
            	 if (isNetworkGeodetic !=null && isNetworkGeodetic.equals("TRUE")){
            		 p_isGeodetic = true;
            	 } 
              }
          }catch(Exception err){ 
        	  logger.debug(err.getMessage());
          }
        }
    }
    finally
    {
      // Runs on success and on every exception path; a SQLException from closing is rethrown.
      try
      {
        if (rs != null)
          rs.close();
        if (ps != null)
          ps.close();
      }
      catch (SQLException e)
      {
        throw e;
      }
    }
  }


  //=====================================================
  
  public String           getUser(){return p_user;}
  public String           getName(){return p_name;}
  public int              getCategory(){return p_category;}
  public String           getType(){return p_type;}
  public int              getLinkDirection(){return p_linkDirection;}
  public int              getGeometryType()
  {
    return p_geometryType;
  }

  public Object getUserData()
  {
    return p_userData;
  }
  public void setUserData(Object userData)
  {
    p_userData = userData;
  }
  public GeometryMetadata getNodeGeomMetadata(){return p_nodeGeomMetadata;}
  public GeometryMetadata getLinkGeomMetadata(){return p_linkGeomMetadata;}
  public GeometryMetadata getLRSGeomMetadata(){return p_lrsGeomMetadata;}
  public GeometryMetadata getPathGeomMetadata(){return p_pathGeomMetadata;}
  public GeometryMetadata getSubPathGeomMetadata(){return p_subPathGeomMetadata;}
  public String           getLinkCostColumn(){return p_linkCostColumn;}
  public String           getNodeCostColumn(){return p_nodeCostColumn;}
  public String           getNodePartitionColumn(){return p_nodePartitionColumn;}
  public String           getLinkPartitionColumn(){return p_linkPartitionColumn;}
  public String           getPartitionTableName(){return p_partitionTableName;} 
  
  /**
   * With withSchemaPrefix set, a name without a dot gets the owner prepended: owner A and table T
   * give A.T. A name that already holds a dot, a null name or a null owner is returned unchanged.
   */
  public String              getPartitionTableName(boolean withSchemaPrefix)
  {
    String s = p_partitionTableName;
    
    if (withSchemaPrefix)
    {
      if ( (p_user != null) &&
           (s    != null) && 
           (s.indexOf('.') == -1)
         )
        s = p_user + '.' + s;
    }
    
    return s;
  }
  
  
  public int                 getNoOfHierarchyLevels(){return p_noOfHierarchyLevels;}
  /**
   * A stored count of 0 is reported as 1, so isPartitioned needs a count of at least 2.
   */
  public int                 getNoOfPartitions(){return (p_noOfPartitions == 0) ? 1 : p_noOfPartitions;}
  public String              getPathLinkTableName(){return p_pathLinkTableName;}
  
  /**
   * Same prefixing rule as getPartitionTableName(boolean).
   */
  public String              getPathLinkTableName(boolean withSchemaPrefix)
  {
    String s = p_pathLinkTableName;
    
    if (withSchemaPrefix)
    {
      if ( (p_user != null) &&
           (s    != null) &&
           (s.indexOf('.') == -1)
         )
        s = p_user + '.' + s;
    }
    
    return s;
  }

  /**
   * Counts as hierarchical only with two or more levels; both the default and a loaded 0 give 1.
   */
  public boolean             isHierarchical()
  {
    return getNoOfHierarchyLevels() > 1;
  }
  
  /**
   * Builds a multi-line dump. The path-link line comes before the subpath line, and the subpath
   * line is omitted when there is no subpath metadata. User data metadata is appended only when it
   * is non-empty, history metadata whenever it is present.
   */
  public String toString()
  {
    String u    = "User    Name:   [" + p_user + ']' + '\n';
    String n    = "Network Name:   [" + p_name + ']' + '\n';
    String cat  = "Network Category:   [" + toNetworkCategory(p_category) + ']' + '\n';
    String t    = "Geometry Type:  [" + toGeometryType(p_geometryType) + ']' + '\n';
    String nhl  = "No. Of Hierarchy Levels: [" + p_noOfHierarchyLevels + ']' + '\n';
    String ld   = "Link    Dir.  :   [" + toLinkDirection(p_linkDirection) + ']' + '\n';
    String nt   = "Node    Table :  " + p_nodeGeomMetadata + '\n';
    String lt   = "Link    Table :  " + p_linkGeomMetadata + '\n';
    String lrst = "LRS     Table :  " + p_lrsGeomMetadata + '\n';
    String pt   = "Path    Table :  " + p_pathGeomMetadata + '\n';
    String spt  = p_subPathGeomMetadata == null? "" : "SubPath    Table :  " + p_subPathGeomMetadata + '\n';
    String mt   = "Path-Link Table: " + p_pathLinkTableName + '\n';
    String lcc  = "Link Cost Column: [" + p_linkCostColumn + ']' + '\n';
    String ncc  = "Node Cost Column: [" + p_nodeCostColumn + ']' + '\n';

    String total = u + n + cat + t + nhl + ld +
                   nt + lt + lrst + pt + mt + spt + lcc + ncc;
    
    if ( (p_userDataMetadata != null) &&
         (p_userDataMetadata.isEmpty() == false)
       )
    {
      total += p_userDataMetadata.toString();
    }
    
    if (p_historyMetadata != null)
    {
      total += p_historyMetadata.toString();	
    }
    return total;
    
  }
  
  /**
   * A category other than 0 or 1, which only the two-argument constructor or deserialization can
   * store, makes both isSpatial and isLogical false.
   */
  public boolean isSpatial()
  {
    if (p_category == 1)
      return true;
    else
      return false;
  }

  public boolean isLogical()
  {
    if (p_category == 0)
      return true;
    else
      return false;
  }

  /**
   * Any direction code other than 0 or 1 counts as directed.
   */
  public boolean isDirected()
  { 
    return !isUndirected(); 
  }

  public boolean isUndirected()
  {
    // 0 = undirected, 1 = undirected hierarchy
    if ( (p_linkDirection == 0) || 
         (p_linkDirection == 1)
       )
      return true;
    else
      return false;
  }

  /**
   * Like most setters here, reports the change to the owning network through modifyElement once
   * one is attached; with no network it only updates this object.
   */
  public void setNoOfHierarchyLevels(int i)
  {
    p_noOfHierarchyLevels = i;
    if (p_network != null)
    {
      NetworkImpl net = (NetworkImpl)p_network;
      net.modifyElement(this);
    }
  }

  public void setNoOfPartitions(int ii){
      p_noOfPartitions = ii;
      if (p_network != null)
      {
        NetworkImpl net = (NetworkImpl)p_network;
        net.modifyElement(this);
      }
  }
  /**
   * Stores the name as given, without a case change or a schema prefix.
   */
  public void setPartitionTableName(String s)
  {
      p_partitionTableName = s;
      if (p_network != null)
      {
        NetworkImpl net = (NetworkImpl)p_network;
        net.modifyElement(this);
      }
  }
  
  public boolean isSDOGeometry()
  {
    return (p_geometryType == 1);
  }

  public boolean isLRSGeometry()
  {
    return (p_geometryType == 2);
  }

  public boolean isTopoGeometry()
  {
    return (p_geometryType == 3);
  }

  //=====================================================
  
  private void writeObject(ObjectOutputStream out) throws IOException
  {
    // Java serialization hook. It writes a fixed sequence that readObject reads back in exactly
    // this order, so adding or reordering a field must be done in both. The network, topology,
    // user data, keyed data, user data metadata, history metadata and feature metadata are not
    // written.
    out.writeObject(p_user);
    out.writeObject(p_name);

    out.writeObject(p_lrsGeomMetadata);
    out.writeObject(p_nodeGeomMetadata);
    out.writeObject(p_linkGeomMetadata);
    out.writeObject(p_pathGeomMetadata);
    out.writeObject(p_subPathGeomMetadata);
    
    out.writeInt(p_category);
    out.writeObject(p_type);
    
    out.writeInt(p_linkDirection);
    
    out.writeObject(p_linkCostColumn);
    out.writeObject(p_nodeCostColumn);
    out.writeObject(p_linkDurationColumn);
    out.writeObject(p_nodeDurationColumn);
    
    out.writeObject(p_nodePartitionColumn);
    out.writeObject(p_linkPartitionColumn);
    
    out.writeInt(p_noOfHierarchyLevels);
    out.writeInt(p_noOfPartitions);
    
    out.writeInt(p_geometryType);
    
    out.writeObject(p_partitionTableName);
    out.writeInt(p_networkID);
    // The user data flag is written as Y or N text, the same form the database flag uses.
    out.writeObject(p_containsUserData ? "Y" : "N");

    out.writeObject(p_pathLinkTableName);
    out.writeObject(p_partitionBlobTableName);
    out.writeObject(p_componentTableName);
    out.writeObject(p_nodeLevelTableName);
    out.writeBoolean(p_hasPathSeqNo);
    out.writeBoolean(p_isVersioned);
    out.writeBoolean(p_isGeodetic);
  }


  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
  {
    // Reads fields in the write order. Fields not read come back as Java defaults, so p_network,
    // p_topology, the user data, user data metadata, history metadata and feature metadata are
    // null after deserialization.
    p_user  = (String)in.readObject();
    p_name  = (String)in.readObject();
        
    p_lrsGeomMetadata = (GeometryMetadata)in.readObject();
    p_nodeGeomMetadata = (GeometryMetadata)in.readObject();
    p_linkGeomMetadata = (GeometryMetadata)in.readObject();
    p_pathGeomMetadata = (GeometryMetadata)in.readObject();
    p_subPathGeomMetadata = (GeometryMetadata)in.readObject();


    p_category          = in.readInt();

    p_type = (String)in.readObject();

    p_linkDirection     = in.readInt();

    p_linkCostColumn    = (String)in.readObject();
    p_nodeCostColumn    = (String)in.readObject();

    p_linkDurationColumn = (String)in.readObject();
    p_nodeDurationColumn = (String)in.readObject();
    
    p_nodePartitionColumn    = (String)in.readObject();
    p_linkPartitionColumn    = (String)in.readObject();

    p_noOfHierarchyLevels   = in.readInt();
    p_noOfPartitions   = in.readInt();

    p_geometryType      = in.readInt();

    p_partitionTableName = (String)in.readObject();
    p_networkID = in.readInt();
    String udf = (String)in.readObject();
    // Any text other than Y (any case), including null, clears the flag.
    if ((udf != null) && (udf.compareToIgnoreCase("Y") == 0))
      p_containsUserData = true;
    else
      p_containsUserData = false;

    p_pathLinkTableName = (String)in.readObject();
    p_partitionBlobTableName = (String)in.readObject();
    p_componentTableName = (String)in.readObject();
    p_nodeLevelTableName = (String)in.readObject();
    p_hasPathSeqNo = in.readBoolean();
    p_isVersioned = in.readBoolean();
    p_isGeodetic = in.readBoolean();
  }

  /**
   * Any code other than 0 prints as SPATIAL.
   */
  private String toNetworkCategory(int cat)
  {
    if (cat == 0)
      return "LOGICAL";
    else
      return "SPATIAL";
  }

  /**
   * Unknown codes, including 0, give an empty string.
   */
  private String toGeometryType(int t)
  {
    if (t == 1)
      return "SDO_GEOMETRY";
    else if (t == 2)
      return "LRS_GEOMETRY";
    else if (t == 3)
      return "TOPO_GEOMETRY";
    else
      return "";
  }

  /**
   * 1 is the undirected hierarchy code, so it prints as UNDIRECTED too.
   */
  private String toLinkDirection(int t)
  {
    if ( (t == 0) || (t == 1))
      return "UNDIRECTED";
    else if (t == 2)
      return "DIRECTED";
    else
      return "";
  }
  
  /**
   * Values other than 0 and 1 are ignored, without an error and without notifying the network.
   */
  public void setCategory(int category)
  {
    if ( (category != 0) && 
         (category != 1)
       )
      return;
    
    p_category = category;
    if (p_network != null)
    {
      NetworkImpl net = (NetworkImpl)p_network;
      net.modifyElement(this);
    }
  }
  
  public boolean hasPathSeqNo()
  {
    return p_hasPathSeqNo;
  }

  /**
   * The returned object comes from the copy constructor, so it starts detached from any network
   * and without the keyed user data map.
   */
  public Object clone()
  {
    try
    {
      super.clone();
    }
    catch (Exception e) {}
    
    return new NetworkMetadataImpl(this);
  }

  public int getNetworkID()
  {
    return p_networkID;
  }
  public Network getNetwork()
  {
    return p_network;
  }
  /**
   * Attaches the owning network without notifying it; afterwards most setters call back into it.
   */
  public void setNetwork(Network n)
  {
    p_network = n;
  }
  public void setNodeGeomMetadata(GeometryMetadata gm)
  {
    p_nodeGeomMetadata = gm;
    if (p_network != null)
    {
      NetworkImpl net = (NetworkImpl)p_network;
      net.modifyElement(this);
    }
  }
  public void setLinkGeomMetadata(GeometryMetadata gm)
  {
    p_linkGeomMetadata = gm;
    if (p_network != null)
    {
      NetworkImpl net = (NetworkImpl)p_network;
      net.modifyElement(this);
    }
  }
  public void setPathGeomMetadata(GeometryMetadata gm)
  {
    p_pathGeomMetadata = gm;
    if (p_network != null)
    {
      NetworkImpl net = (NetworkImpl)p_network;
      net.modifyElement(this);
    }
  }
  public void setSubPathGeomMetadata(GeometryMetadata gm)
  {
    p_subPathGeomMetadata = gm;
    if (p_network != null)
    {
      NetworkImpl net = (NetworkImpl)p_network;
      net.modifyElement(this);
    }
  }

  public void setLRSGeomMetadata(GeometryMetadata gm)
  {
    p_lrsGeomMetadata = gm;
    if (p_network != null)
    {
      NetworkImpl net = (NetworkImpl)p_network;
      net.modifyElement(this);
    }
  }
  public void setLinkCostColumn(String s)
  {
    p_linkCostColumn = s;
    if (p_network != null)
    {
      NetworkImpl net = (NetworkImpl)p_network;
      net.modifyElement(this);
    }
  }
  public void setNodeCostColumn(String s)
  {
    p_nodeCostColumn = s;
    if (p_network != null)
    {
      NetworkImpl net = (NetworkImpl)p_network;
      net.modifyElement(this);
    }
  }
  public void setNodePartitionColumn(String s)
  {
    p_nodePartitionColumn = s;
    if (p_network != null)
    {
      NetworkImpl net = (NetworkImpl)p_network;
      net.modifyElement(this);
    }
  }
  public void setLinkPartitionColumn(String s)
  {
    p_linkPartitionColumn = s;
    if (p_network != null)
    {
      NetworkImpl net = (NetworkImpl)p_network;
      net.modifyElement(this);
    }
  }

  public void setType(String type)
  {
    p_type = type;
    if (p_network != null)
    {
      NetworkImpl net = (NetworkImpl)p_network;
      net.modifyElement(this);
    }
  }

  /**
   * Accepts 0, 1 and 2; any other value is ignored silently.
   */
  public void setLinkDirection(int dir)
  {
    if ( (dir != 2) &&
         (dir != 0) &&
         (dir != 1)
       )
      return;
    
    p_linkDirection = dir;
    if (p_network != null)
    {
      NetworkImpl net = (NetworkImpl)p_network;
      net.modifyElement(this);
    }
  }
  /**
   * On a logical network the type is forced to 0 whatever gt is, and the network is not notified;
   * otherwise gt is stored unchecked.
   */
  public void setGeometryType(int gt)
  {
    if (isLogical())
      p_geometryType = 0;
    else
    {    
      p_geometryType = gt;
      if (p_network != null)
        {
          NetworkImpl net = (NetworkImpl)p_network;
          net.modifyElement(this);
        }
    }
  }
  
  /**
   * Only the type NDM:COMPLEX, in any case, is complex; a null type or any other type is simple.
   */
  public boolean isSimple()
  {
    if (p_type == null)
      return true;
    else if (p_type.equalsIgnoreCase("NDM:COMPLEX"))
      return false;
    else
      return true;
  }
  
  public boolean isComplex()
  {
    return !isSimple();
  }
  public void setNodeDurationColumn(String s)
  {
    p_nodeDurationColumn = s;
    if (p_network != null)
    {
      NetworkImpl net = (NetworkImpl)p_network;
      net.modifyElement(this);
    }
  }
  public void setLinkDurationColumn(String s)
  {
    p_linkDurationColumn = s;
    if (p_network != null)
    {
      NetworkImpl net = (NetworkImpl)p_network;
      net.modifyElement(this);
    }
  }
  public String getNodeDurationColumn()
  {
    return p_nodeDurationColumn;
  }
  public String getLinkDurationColumn()
  {
    return p_linkDurationColumn;
  }
  
  public boolean isPartitioned(){
	  return getNoOfPartitions()>1;
  }
  

  public String getTopology()
  {
    return p_topology;
  }
  
  /**
   * Stores the value under key in a lazily created map, replacing any earlier value for that key,
   * and then notifies the network.
   */
  public void setUserData(String key, Object customData)
  {
    if (p_data == null)
      p_data = new HashMap();
    p_data.put(key, customData);
    if (p_network != null)
    {
      NetworkImpl net = (NetworkImpl)p_network;
      net.modifyElement(this);
    }
  }
  /**
   * Returns null both for a missing key and before any keyed value has been set.
   */
  public Object getUserData(String key)
  {
    if (p_data == null)
      return null;
    else
      return p_data.get(key);
  }
  
  public boolean containsUserData()
  {
    return p_containsUserData;
  }

  /**
   * Does nothing unless the network is flagged as holding user data. After the column is
   * registered, the new entry is fetched back and added to the owning network's cache so that the
   * cache stays in step with the metadata.
   */
  public void addNodeData(String name, String type, int dataLength)
              throws NetworkDataException
  {
    if (p_containsUserData)
    {
      if (p_userDataMetadata == null)
        p_userDataMetadata = new UserDataMetadataImpl(p_name);
      
      p_userDataMetadata.addNodeData(name, type, dataLength, USER_DATA_CATEGORY_DEFAULT);
      if (p_network != null)
      {
       UserDataEntry ude =
       ((UserDataMetadataImpl)p_userDataMetadata).getUserDataEntry("NODE", name);
       ((NetworkImpl) p_network).getNetworkCache().addNetworkElement(ude);
      }
    }
  }
  /**
   * Same flow as addNodeData, under the LINK key.
   */
  public void addLinkData(String name, String type, int dataLength)
                throws NetworkDataException
  {
    if (p_containsUserData)
    {
      if (p_userDataMetadata == null)
        p_userDataMetadata = new UserDataMetadataImpl(p_name);
          
      p_userDataMetadata.addLinkData(name, type, dataLength, USER_DATA_CATEGORY_DEFAULT);
      if (p_network != null)
      {
        UserDataEntry ude =
        ((UserDataMetadataImpl)p_userDataMetadata).getUserDataEntry("LINK", name);
        ((NetworkImpl) p_network).getNetworkCache().addNetworkElement(ude);
      }
    }
  }
     /**
      * Same flow as addNodeData, under the PATH key.
      */
     public void addPathData(String name, String type, int dataLength)
                   throws NetworkDataException
     {
       if (p_containsUserData)
       {
         if (p_userDataMetadata == null)
           p_userDataMetadata = new UserDataMetadataImpl(p_name);
           
         p_userDataMetadata.addPathData(name, type, dataLength, USER_DATA_CATEGORY_DEFAULT);
         if (p_network != null)
         {
           UserDataEntry ude =
           ((UserDataMetadataImpl)p_userDataMetadata).getUserDataEntry("PATH", name);
           ((NetworkImpl) p_network).getNetworkCache().addNetworkElement(ude);
         }
       }
     }

     /**
      * Same flow as addNodeData, under the SUBPATH key.
      */
     public void addSubPathData(String name, String type, int dataLength)
                   throws NetworkDataException
     {
       if (p_containsUserData)
       {
         if (p_userDataMetadata == null)
           p_userDataMetadata = new UserDataMetadataImpl(p_name);
           
         p_userDataMetadata.addSubPathData(name, type, dataLength, USER_DATA_CATEGORY_DEFAULT);
         if (p_network != null)
         {
           UserDataEntry ude =
           ((UserDataMetadataImpl)p_userDataMetadata).getUserDataEntry("SUBPATH", name);
           ((NetworkImpl) p_network).getNetworkCache().addNetworkElement(ude);
         }
       }
     }

  /**
   * The entry is fetched before the delete call, and that same object is what the network cache is
   * asked to remove.
   */
  public void deleteNodeData(String name)
  {
    if (p_containsUserData && (p_userDataMetadata != null))
    {
      UserDataEntry ude =
      ((UserDataMetadataImpl)p_userDataMetadata).getUserDataEntry("NODE", name);
      p_userDataMetadata.deleteNodeData(name);
      if (p_network != null)
      {
        ((NetworkImpl) p_network).getNetworkCache().deleteNetworkElement(ude); 
      }
    }
  }
  /**
   * Same flow as deleteNodeData, under the LINK key.
   */
  public void deleteLinkData(String name)
  {
    if (p_containsUserData && (p_userDataMetadata != null))
    {
      UserDataEntry ude =
      ((UserDataMetadataImpl)p_userDataMetadata).getUserDataEntry("LINK", name);
      p_userDataMetadata.deleteLinkData(name);
      if (p_network != null)
      {
        ((NetworkImpl) p_network).getNetworkCache().deleteNetworkElement(ude); 
      }
    }
  }
  
  /**
   * Same flow as deleteNodeData, under the PATH key.
   */
  public void deletePathData(String name)
  {
    if (p_containsUserData && (p_userDataMetadata != null))
    {
      UserDataEntry ude =
      ((UserDataMetadataImpl)p_userDataMetadata).getUserDataEntry("PATH", name);
      p_userDataMetadata.deletePathData(name);
      if (p_network != null)
      {
        ((NetworkImpl) p_network).getNetworkCache().deleteNetworkElement(ude); 
      }
    }
  }
  
  /**
   * Same flow as deleteNodeData, under the SUBPATH key.
   */
  public void deleteSubPathData(String name)
  {
    if (p_containsUserData && (p_userDataMetadata != null))
    {
      UserDataEntry ude =
      ((UserDataMetadataImpl)p_userDataMetadata).getUserDataEntry("SUBPATH", name);
	    p_userDataMetadata.deleteSubPathData(name);
      if (p_network != null)
      {
        ((NetworkImpl) p_network).getNetworkCache().deleteNetworkElement(ude); 
      }
    }
  }

  public UserDataMetadata getUserDataMetadata()
  {
    return p_userDataMetadata;
  }
  
  public HistoryMetadata getHistoryMetadata()
  {
	  return p_historyMetadata;  
  }
  
  /**
   * Stored as given; unlike most setters it does not notify the owning network.
   */
  public void setPathLinkTableName(String name)
  {
    p_pathLinkTableName = name;
  }
  
  public String getPartitionBlobTableName()
  {
      return p_partitionBlobTableName; 
  } 
  
  /**
   * Same prefixing rule as getPartitionTableName(boolean).
   */
  public String getPartitionBlobTableName(boolean requiresSchema)
  {
    String tblName =  p_partitionBlobTableName;
    
    if (requiresSchema)
    {
      if ( (p_user != null) &&
           (tblName != null) && 
           (tblName.indexOf('.') == -1)
         )
    	  tblName = p_user + '.' + tblName;
    }
    return tblName;
  }
   
  /**
   * Stored as given, without notifying the owning network.
   */
  public void setPartitionBlobTableName(String name)
  {
    p_partitionBlobTableName = name;
  }

  /**
   * Keeps at most 23 characters of the network name, so together with the 7-character suffix the
   * result is at most 30 characters: a 40-character name gives its first 23 characters plus
   * _PBLOB$. p_name must be non-null.
   */
  public String getDefaultPartitionBlobTableName()
  {
     // Default Partition Blob Table Name
      String tempName = null;
      if (p_name.length() <= 23)
          tempName=p_name;
      else
          tempName=p_name.substring(0, 23);
      
      return tempName+"_PBLOB$";
  }
  
  /**
   * Keeps at most 24 characters plus the 6-character _PART$ suffix, again at most 30 characters in
   * total.
   */
  public String getDefaultPartitionTableName()
  {
     // Default Partition Table Name
      String tempName = null;
      if (p_name.length() <= 24)
          tempName=p_name;
      else
          tempName=p_name.substring(0, 24);
      
      return tempName+"_PART$";
  }

  
  public String getComponentTableName()
  {
      return p_componentTableName;
  }
  
  /**
   * Same prefixing rule as getPartitionTableName(boolean).
   */
  public String getComponentTableName(boolean requiresSchema)
  {
    String tblName = p_componentTableName;
    
    if (requiresSchema)
    {
      if ( (p_user          != null) &&
           (tblName     != null) && 
           (tblName.indexOf('.') == -1)
         )
        tblName = p_user + '.' + tblName;
    }

    return tblName;
  }
  
  public boolean isVersioned()
  {
	return p_isVersioned;	  
  }
  
  /**
   * Stored as given, without notifying the owning network.
   */
  public void setComponentTableName(String name)
  {
    p_componentTableName = name;
  }
  /**
   * Same 24-character cut, followed by _COMP$, for at most 30 characters.
   */
  public String getDefaultComponentTableName()
  {
    // Default Compoenent Table Name
      String tempName = null;
      if (p_name.length() <= 24)
          tempName=p_name;
      else
          tempName=p_name.substring(0, 24);
      
      return tempName+"_COMP$";
  }

     
     /**
      * Same prefixing rule as getPartitionTableName(boolean).
      */
     public String getNodeLevelTableName(boolean requiresSchema)
     {
       String tblName = p_nodeLevelTableName;
       
       if (requiresSchema)
       {
         if ( (p_user          != null) &&
              (tblName     != null) && 
              (tblName.indexOf('.') == -1)
            )
           tblName = p_user + '.' + tblName;
       }

       return tblName;
     }
     
     /**
      * Stored as given, without notifying the owning network.
      */
     public void setNodeLevelTableName(String name)
     {
       this.p_nodeLevelTableName = name;
     }

     
     /**
      * Returns null when there is no node geometry metadata; otherwise the table name, and whether
      * it carries a schema prefix, come from GeometryMetadata.
      */
     public String getNodeTableName(boolean requiresSchema)
     {
       if (p_nodeGeomMetadata== null)
         return null;
       
       return p_nodeGeomMetadata.getTableName(requiresSchema);
     }
     
     /**
      * Same null guard and delegation for the link table.
      */
     public String getLinkTableName(boolean requiresSchema)
     {
       if (p_linkGeomMetadata == null)
         return null;
       
       return p_linkGeomMetadata.getTableName(requiresSchema);
     }
     
     public String getPathTableName(boolean requiresSchema)
     {
       if (p_pathGeomMetadata == null)
         return null;
       
       return p_pathGeomMetadata.getTableName(requiresSchema);
     }

     public String getSubPathTableName(boolean requiresSchema)
     {
       if (p_subPathGeomMetadata == null)
         return null;
       
       return p_subPathGeomMetadata.getTableName(requiresSchema);
     }

     public String getLRSTableName(boolean requiresSchema)
     {
       if (p_lrsGeomMetadata == null)
         return null;
       
       return p_lrsGeomMetadata.getTableName(requiresSchema);
     }

     /**
      * Returns null when there is no node geometry metadata, otherwise its column name; the column
      * getters below follow the same rule.
      */
     public String getNodeGeomColumn()
     {
       if (p_nodeGeomMetadata == null)
         return null;
       
       return p_nodeGeomMetadata.getColumnName();
     }
     public String getLinkGeomColumn()
     {
       if (p_linkGeomMetadata == null)
         return null;
       
       return p_linkGeomMetadata.getColumnName();
     }
     public String getPathGeomColumn()
     {
       if (p_pathGeomMetadata == null)
         return null;
       
       return p_pathGeomMetadata.getColumnName();
     }
     public String getSubPathGeomColumn()
     {
       if ( p_subPathGeomMetadata == null)
         return null;
       
       return p_subPathGeomMetadata.getColumnName();
     }
     public String getLRSGeomColumn()
     {
       if (p_lrsGeomMetadata == null)
         return null;
       
       return p_lrsGeomMetadata.getColumnName();
     }
     
     public FeatureMetadata getFeatureMetadata()
     {
         return p_featureMetadata;
     }
     
     public boolean isGeodetic()
     {
         return p_isGeodetic;
     }
     
     /**
      * Flag whether the n/w is geodetic or not.
      * @param isGeodetic - true for geodetic nw, otherwise false.
      */
     public void setGeodetic( boolean isGeodetic )
     {
         p_isGeodetic = isGeodetic;
     }
}
