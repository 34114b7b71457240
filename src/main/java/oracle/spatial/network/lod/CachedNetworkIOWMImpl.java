/*
 * Finds which nodes and links of a version-enabled network differ between two workspace versions
 * and reloads only those into one level of the network cache. updateNetworkCacheForWorkspaceChange
 * calls getNetworkDiff, which checks the network metadata, fills in a default workspace and
 * versions, enters the comparison workspace and savepoint, and marks the two versions with
 * DBMS_WM.SetDiffVersions. It then reads the IDs from the _DIFF views of the node and link tables.
 * The IDs travel in a map keyed by DIFF_NODES and DIFF_LINKS. Every database helper takes a
 * connection from the inherited data source, wraps any failure in LODNetworkException, and in
 * finally closes the connection only when that source does not cache connections.
 */
package oracle.spatial.network.lod;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;

import oracle.spatial.network.NetworkMetadata;
import oracle.spatial.network.ds.DbConnection;
import oracle.spatial.network.ds.DbDataSource;
import oracle.spatial.network.lod.config.NetworkIOConfig;
import oracle.spatial.util.Logger;

class CachedNetworkIOWMImpl extends CachedNetworkIOImpl implements CachedNetworkIOWM {

  private static final Logger logger = Logger.getLogger("CachedNetworkIOWMImpl");
  /**
   * Map keys under which getNetworkDiff stores the differing node IDs and link IDs for
   * updateNetworkCacheForWorkspaceChange to read back.
   */
  private static final String DIFF_NODES = "DiffNodes";
  private static final String DIFF_LINKS = "DiffLinks";

  /**
   * Both constructors only hand their arguments to CachedNetworkIOImpl; the second takes an open
   * Connection and a workspace where the first takes a data source and a user name.
   */
  public CachedNetworkIOWMImpl(DbDataSource source, String userName,
                               String networkName, NetworkMetadata md, NetworkIOConfig config,
                               LeveledNetworkCache ocs)
      throws LODNetworkException {
      
      super(source, userName, networkName, md, config, ocs);
      
  }

  public CachedNetworkIOWMImpl(Connection conn, String workspace,
                               String networkName, NetworkMetadata md, NetworkIOConfig config,
                               LeveledNetworkCache ocs)
      throws LODNetworkException {
      
      super(conn, workspace, networkName, md, config, ocs);
      
  }

  
  /**
   * Returns the database session user from SELECT USER FROM DUAL, or null if the query returns no
   * row.
   */
  private String getUser() throws LODNetworkException  {

    DbDataSource ds = getDataSource();
    DbConnection conn = null;
    Statement st = null;
    ResultSet rs = null;
    String user = null;

    try {
      conn = ds.getConnection();
      st = conn.getUnwrappedConnection().createStatement();
      rs = st.executeQuery("SELECT USER FROM DUAL");
      if (rs.next()) 
        user = rs.getString(1);
 
    } catch (Exception e) {
      
      throw new LODNetworkException(e);
      
    } finally {
          
    closeResultSet(rs);
    closeStatement(st);
    
    // A connection from a data source that caches connections is left open; any other is closed
    // here, and every helper below ends the same way.
    if(!ds.isConnectionCached())
        closeConnection(conn);
    }

    return user;
  }  
  
  /**
   * Returns the workspace the session is currently in, as reported by DBMS_WM.getWorkspace, or
   * null if no row comes back.
   */
  private String getWorkspace() throws LODNetworkException {
   
    String workspace = null;
    
    PreparedStatement pstatement = null;
    ResultSet rs = null;
    
    DbDataSource ds = getDataSource();
    DbConnection conn = null;
 
    try {
      conn = ds.getConnection();
      
      pstatement = conn.getUnwrappedConnection().prepareStatement(" Select DBMS_WM.getWorkspace() From Dual ");
      rs = pstatement.executeQuery();
      
      if (rs.next())
        workspace = rs.getString(1);
      
      
    } catch (Exception sqle) {
      throw new LODNetworkException(sqle);
    } finally {
        
      closeResultSet(rs);
      closeStatement(pstatement);
      
      if(!ds.isConnectionCached())
          closeConnection(conn);
    }
    return workspace;
  }

  /**
   * Moves the database session into the named workspace through DBMS_WM.gotoWorkspace;
   * getNetworkDiff calls it before entering a savepoint, because the savepoint is looked up in the
   * current workspace.
   */
  private void gotoWorkspace(String workspace) 
  throws LODNetworkException
  {

    CallableStatement callableStatement = null;
    DbDataSource ds = getDataSource();
    DbConnection conn = null;
        
    try{
        conn = ds.getConnection();
        callableStatement = conn.getUnwrappedConnection()
    .prepareCall("{ call DBMS_WM.gotoWorkspace(?) }");
        
        callableStatement.setString(1, workspace);

        callableStatement.execute();
    } catch (Exception sqle) {
        throw new LODNetworkException(sqle);
    } finally {
        closeStatement(callableStatement);
        
        if(!ds.isConnectionCached())
    	    closeConnection(conn);                	
    }
  }

  /**
   * Switches the session to a savepoint of the current workspace through DBMS_WM.gotoSavepoint;
   * getNetworkDiff passes its version string here, which defaults to LATEST.
   */
  private void gotoSavepoint(String savepoint) 
  throws LODNetworkException
  {

    CallableStatement callableStatement = null;
    DbDataSource ds = getDataSource();
    DbConnection conn = null;
        
    try{
        conn = ds.getConnection();
        callableStatement = conn.getUnwrappedConnection()
    .prepareCall("{ call  DBMS_WM.gotoSavepoint(?) }");
        
        callableStatement.setString(1, savepoint);
        callableStatement.execute();
    } catch (Exception sqle) {
        throw new LODNetworkException(sqle);
    } finally {
        closeStatement(callableStatement);
        
        if(!ds.isConnectionCached())
    	    closeConnection(conn);  
    } 
  }

  /**
   * Creates a workspace with DBMS_WM.createWorkspace inside an anonymous PL/SQL block, binding the
   * name as the only parameter.
   */
  private void createWorkspace(String workspace) 
  throws LODNetworkException
  {

    CallableStatement callableStatement = null;
    DbDataSource ds = getDataSource();
    DbConnection conn = null;

    StringBuilder sql = new StringBuilder();
    sql.append("begin ");
    sql.append("DBMS_WM.createWorkspace(?); ");
    sql.append("end;");

    try{
        conn = ds.getConnection();
        callableStatement = conn.getUnwrappedConnection()
          .prepareCall(sql.toString());
        callableStatement.setString(1, workspace);
        callableStatement.execute();
    } catch (Exception sqle) {
       throw new LODNetworkException(sqle);
    } finally {
        closeStatement(callableStatement);
        
        if(!ds.isConnectionCached())
    	closeConnection(conn);
    }  
  }

  /**
   * Reads the three VARCHAR OUT values of DBMS_WM.GetSessionInfo and returns the second one, the
   * session's savepoint.
   */
  private String getSavepoint() 
  throws LODNetworkException {
    
    CallableStatement cs = null;
    
    String workspace = null;
    String savepoint = null;
    String latestwriteworkspace = null;
    
    DbDataSource ds = getDataSource();
    DbConnection conn = null;
    
    try {
      
      conn = ds.getConnection();
    
      cs = conn.getUnwrappedConnection().
        prepareCall("{ call DBMS_WM.GetSessionInfo(?,?,?) } ");
      cs.registerOutParameter(1, Types.VARCHAR);
      cs.registerOutParameter(2, Types.VARCHAR);
      cs.registerOutParameter(3, Types.VARCHAR);
      
      cs.execute();
      
      workspace = cs.getString(1);
      savepoint = cs.getString(2);
      latestwriteworkspace = cs.getString(3);
    
    } catch (Exception e) {
        
        throw new LODNetworkException(e);
    
    } finally {
      
      closeStatement(cs);
      
      if(!ds.isConnectionCached())
          closeConnection(conn);
    }
    
    return savepoint;
  }

  /**
   * Registers the two workspace/version pairs to compare with DBMS_WM.SetDiffVersions, and the
   * _DIFF views read afterwards depend on that setting. Auto-commit is switched off for the call,
   * and the earlier setting is put back in finally, even when the call fails.
   */
  private void setDiffVersions(String thisWorkspace,
                               String thisVersion, String otherWorkspace, String otherVersion) 
  throws LODNetworkException {

    DbDataSource ds = getDataSource();
    DbConnection conn = null;
    CallableStatement cs = null;
    boolean autocommit = false;
 
    String sql = "begin "
    + " DBMS_WM.SetDiffVersions(?,?,?,?); "
    + "end; ";
    
    try {
        conn = ds.getConnection();
        autocommit = getAutoCommit(conn.getUnwrappedConnection());
        setAutoCommit(conn.getUnwrappedConnection(), false);
    
        cs = conn.getUnwrappedConnection().prepareCall(sql);
            
        cs.setString(1, thisWorkspace);
        cs.setString(2, thisVersion);
        cs.setString(3, otherWorkspace);
        cs.setString(4, otherVersion);
        cs.execute();
        
    } catch (Exception e) {
        
        throw new LODNetworkException(e);
        
    } finally {
        
        closeStatement(cs);
        // conn stays null if getConnection threw, and in that case there is no setting to restore.
        if(conn !=null)
            setAutoCommit(conn.getUnwrappedConnection(), autocommit);
        if(!ds.isConnectionCached())
            closeConnection(conn);
    }
  }  
  
  /**
   * Collects the NODE_ID of every row tagged 'DiffBase' in the node table's _DIFF view, whose
   * contents depend on the versions set by SetDiffVersions. For a node table named N, the view
   * queried is N_DIFF. An empty result gives a zero-length array, not null.
   */
  private long[] getDiffNodes(String nodeTableName)
  throws  LODNetworkException  {

    String diffNodeTableName = null;
    String sql = null;
    Statement st = null;
    ResultSet rs = null;
    
    long[] difnodenum = null;
    long nodenum = -10000;
    ArrayList<Long> diffnodelist = new ArrayList<Long>();
    
    DbDataSource ds = getDataSource();
    DbConnection conn = null;
    
    try {
        
        conn = ds.getConnection();
        diffNodeTableName = nodeTableName +"_DIFF";

        // The table name is joined into the SQL text rather than bound, because JDBC bind
        // parameters cannot stand for identifiers.
        sql = "SELECT NODE_ID FROM " + diffNodeTableName + " WHERE WM_DIFFVER = 'DiffBase' ";
        st = conn.getUnwrappedConnection().createStatement();
        rs = st.executeQuery(sql);

	while (rs.next()) {        
            nodenum = rs.getLong(1);
            diffnodelist.add(nodenum);
	}

	difnodenum = new long[diffnodelist.size()];
    
	for(int p = 0; p < difnodenum.length; p++) {        
            difnodenum[p]  = diffnodelist.get(p).longValue();
        }
        
    } catch(Exception e) {
        
        throw new LODNetworkException(e);        
        
    } finally {
        
        closeResultSet(rs);
        closeStatement(st);
        if(!ds.isConnectionCached())
            closeConnection(conn);    
    }
    return difnodenum;
  }

  /**
   * Runs the same query as getDiffNodes against the link table's _DIFF view and returns the
   * LINK_ID of each 'DiffBase' row; zero rows give an empty array.
   */
  private long[] getDiffLinks(String linkTableName) 
  throws LODNetworkException {
       
    Statement st = null;
    ResultSet rs = null;
    String diffLinkTableName = null;
    long[] diffEdgenum = null;
    long edgenum = -10000;
    
    DbDataSource ds = getDataSource();
    DbConnection conn = null;
    
    ArrayList<Long> difedgelist = new ArrayList<Long>();
    String sql = null;
    
    try {
        
    	conn = ds.getConnection();
    	diffLinkTableName = linkTableName +"_DIFF";
        
    	sql = "SELECT LINK_ID FROM " + diffLinkTableName + " WHERE WM_DIFFVER = 'DiffBase' ";
    	st = conn.getUnwrappedConnection().createStatement();
    	rs = st.executeQuery(sql);
        
    	while (rs.next()) {        
            edgenum = rs.getLong(1);
            difedgelist.add(edgenum);
    	}

    	diffEdgenum = new long[difedgelist.size()];
    
    	for(int k = 0; k < diffEdgenum.length; k++) {
            diffEdgenum[k] = difedgelist.get(k).longValue();
        }
    
    } catch(Exception e) {
        
    	throw new LODNetworkException(e);
        
    } finally {
        
        closeResultSet(rs);
    	closeStatement(st);
        
        if(!ds.isConnectionCached())
            closeConnection(conn);
    }
    return diffEdgenum;
  }  

  /**
   * Compares srcWorkspace/srcVersion against diffWorkspace/diffVersion and returns the differing
   * node and link IDs. The steps depend on this order: the metadata checks, the defaults, entering
   * diffWorkspace and its savepoint, SetDiffVersions, and only then the _DIFF reads. Any failure,
   * including the checks here, is rethrown wrapped in a new LODNetworkException.
   */
  private HashMap<String, long[]> getNetworkDiff(String srcWorkspace, String srcVersion,
                                                String diffWorkspace, String diffVersion) 
  throws LODNetworkException {
    
    DbDataSource ds = getDataSource();
    DbConnection conn = null;
    
    boolean autocommit = false;
    
    try {
        
      conn = ds.getConnection();      
        
      autocommit = getAutoCommit(conn.getUnwrappedConnection());
      NetworkMetadata md =  getNetworkMetadata();
      
      String nodetable = md.getNodeGeomMetadata().getTableName(true);
      String linktable = md.getLinkGeomMetadata().getTableName(true);
      
      // Both table names are needed, because they form the names of the _DIFF views read below.
      if(nodetable == null || linktable == null) {
        
        throw new LODNetworkException("Network node or link table is null");        
      }
      
      // SetDiffVersions and the _DIFF views apply only to version-enabled tables, so an
      // unversioned network is refused.
      if (!md.isVersioned())
        throw new LODNetworkException("Network is not versioned");

      
      // A null source workspace becomes the session's current one, and a null version on either
      // side becomes LATEST; diffWorkspace is passed on unchanged, even when it is null.
      if (srcWorkspace == null)
        srcWorkspace = getWorkspace();

      if (srcVersion == null)
        srcVersion = "LATEST";

      if (diffVersion == null)
        diffVersion = "LATEST";

        
      // Auto-commit stays off on this connection for the whole comparison, and the value saved
      // here is restored in finally.
      autocommit = getAutoCommit(conn.getUnwrappedConnection());
      setAutoCommit(conn.getUnwrappedConnection(), false);
     
      // The workspace is entered first and then its savepoint, because the savepoint name is
      // resolved within whatever workspace the session is in.
      gotoWorkspace(diffWorkspace);
      
      gotoSavepoint(diffVersion);
      
      setDiffVersions(srcWorkspace, srcVersion, diffWorkspace, diffVersion);
      
      // For example, if the _DIFF views hold DiffBase rows only for node 5 and link 12, the map
      // ends up with DiffNodes -> [5] and DiffLinks -> [12].
      long[] difnodenum = getDiffNodes(nodetable);
      long[] diffEdgenum = getDiffLinks(linktable);
      
      HashMap<String,long[]> diffids = new HashMap<String,long[]>();
      diffids.put(DIFF_NODES, difnodenum);
      diffids.put(DIFF_LINKS, diffEdgenum);
     
      return diffids;
      
    } catch (Exception e) {
        
     throw new LODNetworkException(e);  
     
    } finally {
           
        if(conn !=null)
            setAutoCommit(conn.getUnwrappedConnection(), autocommit);
        
        if(!ds.isConnectionCached())
          closeConnection(conn);
    }
    
  }    
    
  /**
   * Reloads into the given cache level the nodes and links that differ between the two versions,
   * with null arguments defaulted as in getNetworkDiff. The IDs go to readNetworkUpdate with a
   * null fourth argument, and updateNetworkCache applies its result.
   */
  @Override
  public void updateNetworkCacheForWorkspaceChange(int level,
                                                   String srcWorkspace, String srcVersion,
                                                   String diffWorkspace, String diffVersion)
  throws LODNetworkException
  {
    HashMap<String,long[]> diffids = getNetworkDiff(srcWorkspace, srcVersion,
                                                    diffWorkspace, diffVersion);
      
    long[] diffnodes = diffids.get(DIFF_NODES);
    long[] difflinks = diffids.get(DIFF_LINKS);
   
    updateNetworkCache(level, readNetworkUpdate(level, diffnodes, difflinks, null));
    
  }

}
