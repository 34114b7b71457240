/*
 * Reads and writes the user data columns of a spatial network's node, link, path, subpath and
 * feature tables over JDBC, for the one user data category the instance holds. A read resolves the
 * table from the network metadata and keeps only those of the category's declared user data names
 * that are real columns of that table. It then selects the id column with them, turns each row
 * into a UserDataImpl by declared data type, and returns results in the order of the requested
 * ids. A write builds one UPDATE with a placeholder per kept column plus the id, and binds each
 * non-null UserData by its index in the category's index map, batched by the driver. The partition
 * methods fill or drain the nodes, links and features of a LogicalPartition and then record the
 * category as loaded; an init method or a non-default constructor must set the data source and
 * metadata first.
 */
package oracle.spatial.network.lod;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import oracle.jdbc.OraclePreparedStatement;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.NetworkMetadata;
import oracle.spatial.network.UserDataMetadata;
import oracle.spatial.network.ds.DbConnection;
import oracle.spatial.network.ds.DbDataSource;
import oracle.spatial.network.ds.IDataSource;
import oracle.spatial.network.lod.util.QueryUtility;
import oracle.spatial.util.JDBCUtil;
import oracle.spatial.util.Logger;

import org.w3c.dom.Element;

public class LODUserDataIOSDO implements LODUserDataIO
{
  private static final Logger logger = Logger.getLogger(LODUserDataIOSDO.class.getName());  
  
  /**
   * Codes returned by getIntTableType; the SQL-building switches below map them to the id columns
   * NODE_ID, LINK_ID, PATH_ID and SUBPATH_ID, with FEATURE_TABLE_TYPE falling back to FEATURE_ID.
   */
  protected static final int NODE_TABLE_TYPE = 1;
  protected static final int LINK_TABLE_TYPE = 2;
  protected static final int PATH_TABLE_TYPE = 3;  
  protected static final int SUBPATH_TABLE_TYPE = 4;
  protected static final int FEATURE_TABLE_TYPE = 5;

  /**
   * Number of queued UPDATE executions the driver collects before sending them in writeUserData;
   * sendBatch flushes whatever remains below this count.
   */
  protected final static int BATCH_SIZE = 100;
  
  /**
   * Source of the connection for every read and write; when it does not cache connections, each
   * call closes the connection it obtained before returning.
   */
  private DbDataSource dataSource;
  private NetworkMetadata metadata;
  
  /**
   * The user data category read and written, -1 until an init method or setCategoryId sets it; it
   * is also the key under which data is stored on nodes, links and features and recorded as loaded
   * in a partition.
   */
  private int categoryId = -1;  
  
  /**
   * Never changed in this class, so shareNetworkDataSource always reports true.
   */
  private boolean shareNetworkDataSource = true;
  
  /**
   * Leaves the data source and metadata null; one of the init methods must run before any read or
   * write.
   */
  public LODUserDataIOSDO()
  {
  }

  public LODUserDataIOSDO(DbDataSource dataSource, NetworkMetadata metadata,
                          int categoryId)
  {
    init(dataSource, metadata, categoryId);
  }

  public LODUserDataIOSDO(Connection conn, NetworkMetadata metadata,
                          int categoryId)
  {
    init(conn, metadata, categoryId);
  }

  public void init(DbDataSource dataSource, NetworkMetadata metadata,
                   int categoryId)
  {
    this.dataSource = dataSource;
    init(metadata, categoryId);    
  }

  /**
   * Wraps a plain JDBC connection so it goes through the same DbDataSource path as the other init.
   */
  public void init(Connection conn, NetworkMetadata metadata,
                   int categoryId)
  {
    this.dataSource = new DbDataSource(new DbConnection(conn));
    init(metadata, categoryId);    
  }

  /**
   * Shared by the other two init methods; it does not touch the data source, so calling it alone
   * keeps whatever source was set before.
   */
  public void init(NetworkMetadata metadata, int categoryId)
  {
    this.metadata = metadata;      
    this.categoryId = categoryId;     
  }  
  
  public void init(Element xml)
  {
    // XML configuration is not supported
  }  

  /**
   * Case-insensitive; any name other than NODE, LINK, PATH or SUBPATH, including null, PLINK and
   * METADATA, maps to FEATURE_TABLE_TYPE, which is how feature layer names are classified.
   */
  public static int getIntTableType(String tableType)
  {
    if ("NODE".equalsIgnoreCase(tableType))
      return NODE_TABLE_TYPE;
    else if ("LINK".equalsIgnoreCase(tableType))
      return LINK_TABLE_TYPE;
    else if ("PATH".equalsIgnoreCase(tableType))
      return PATH_TABLE_TYPE;
    else if ("SUBPATH".equalsIgnoreCase(tableType))
      return SUBPATH_TABLE_TYPE;
    else
      return FEATURE_TABLE_TYPE;   
  }  
  
  /**
   * Looks the layer up by name in the network's feature metadata; an unknown name is logged and
   * gives null instead of an exception.
   */
  private static String getFeatureTableName(NetworkMetadata nm, String layerName)
  {
    FeatureLayerMetadata flm = nm.getFeatureMetadata().getFeatureLayerMetadata(
                                                                    layerName);
    if (flm == null)
    {
      logger.error("Invalid feature layer name: " + layerName);
      return null;
    }
    else
      return flm.getFeatureTableName();  
  }
  
  /**
   * Reads only the given ids, in chunks; the result rules are those of the three-argument form.
   */
  @Override
  public UserData[] readUserData(String tableType, long[] ids)
  { 
    return readUserData(tableType, ids, false);
  }
  
  /**
   * Returns one entry per requested id, in the order of ids, with null where no row matched. The
   * whole result is null when the network or this table type has no user data for the category,
   * when no declared name is a real column, or on any exception, which is logged. With all set,
   * the statement gets no id list and ids only decide which rows are returned and in what order.
   */
  public UserData[] readUserData(String tableType, long[] ids, boolean all)
  { 
    DbConnection conn = null;
    PreparedStatement stmt = null;
    
    try
    {
      conn = dataSource.getConnection();    
      
      UserData[] uDataArray;
      ArrayList<UserData> uDataList;
      String[] uDataNames;
      HashSet columnNames = null;
      String tableName;
      
      UserDataMetadata udm = metadata.getUserDataMetadata();
      
      if (udm == null)
      {
        logger.info("User data does not exist for network "
                    + metadata.getName());
        return null;         
      }  
      
      // tableType is either a fixed element type or a feature layer name; getTableName resolves
      // both, and the column set of the real table is used to drop declared names that have no
      // column.
      tableName = getTableName(metadata, tableType); 
      columnNames = getColumnNames(conn.getUnwrappedConnection(), tableName);
      // Names come from this instance's category, so instances with different categoryId read
      // different columns of the same table.
      uDataNames = udm.getUserDataNames(tableType, categoryId);
      String ids_column;
      // The id column is always selected first, which queryResultToUserDataArray relies on by
      // reading the id from column 1 and user data from column 2 onwards.
      switch(getIntTableType(tableType))
      {
      case NODE_TABLE_TYPE: ids_column = "NODE_ID"; break;
      case LINK_TABLE_TYPE: ids_column = "LINK_ID"; break;
      case PATH_TABLE_TYPE: ids_column = "PATH_ID"; break;
      case SUBPATH_TABLE_TYPE: ids_column = "SUBPATH_ID"; break;
      default: ids_column = "FEATURE_ID"; break;
      }
      
      if (uDataNames == null)
      {
        logger.info("User data of type " +
                    tableType +" does not exist for network "
                    + metadata.getName());
        return null;         
      }
            
      // Example: declared names cost, Name and X against a link table with columns COST, NAME and
      // LINK_ID keep COST and NAME, so s1 becomes "LINK_ID, COST, NAME".
      uDataNames = getCommonColumns(uDataNames, columnNames);
      StringBuffer s = new StringBuffer();
      s.append(ids_column);
      for (int i = 0; i < uDataNames.length; i++)
      {
        s.append(", ").append(uDataNames[i]);
      }
      String s1 = s.toString();
      if(all)
      {
        stmt = QueryUtility.prepareIDListStatement(conn.getUnwrappedConnection(),
                                                   tableName, "a", s1,
                                                   ids_column, null, null, null);
        uDataArray = queryResultToUserDataArray(stmt.executeQuery(),
                                                tableType, ids, uDataNames, udm, 0);
        return uDataArray;
      }
      else
      {
        uDataList = new ArrayList<UserData>(ids.length);
        // splitLongArray breaks ids into chunks with one statement each; every chunk result has
        // one slot per id of that chunk, so appending chunks in order keeps the final array
        // aligned with ids.
        long idsArray[][] = QueryUtility.splitLongArray(ids);
        for(int i = 0; i < idsArray.length; i++)
        {
          stmt = QueryUtility.prepareIDListStatement(conn.getUnwrappedConnection(),
                                                     tableName, "a", s1, ids_column,
                                                     idsArray[i], null, null);
          uDataArray = queryResultToUserDataArray(stmt.executeQuery(),
                                                  tableType, idsArray[i], uDataNames, udm, 0);
          // A null chunk result, which happens when no user data column exists, makes the whole
          // read return null.
          if(uDataArray == null)
            return null;
          if(uDataArray.length != 0)
            uDataList.addAll(Arrays.asList(uDataArray));
        }
        return uDataList.toArray(new UserData[0]);
      }
    }
    catch (Exception e)
    {
      logger.error(e);
      return null;
    }
    finally
    {   
        closeStmt(stmt);        
    
        // A cached connection stays open for the next call; otherwise the connection obtained
        // above is closed, including when the read returned early.
        if (!dataSource.isConnectionCached())
          closeConnection(conn);
    }
  }

  /**
   * Writes uData[i] to the row whose id is ids[i]; failures are logged, not thrown, and nothing is
   * committed here, so the caller must commit on the connection as main does.
   */
  @Override
  public void writeUserData(String tableType, long[] ids, UserData[] uData)
  {
    int batchSize = BATCH_SIZE;
    PreparedStatement stmt = null;
    DbConnection conn = null;
    
    try 
    {      
      HashSet columnNames = null; 
      
      int tableTypeInt;
             
      String[] uDataNames, uDataCommonNames;
      int[] userDataIndexes;
      
      UserDataMetadata udm = metadata.getUserDataMetadata();
      
      if (udm == null)
      {
        logger.info("User data does not exist for network "
                    + metadata.getName());
        return;         
      }  
      
      String tableName;
      String sqlStr;
      
      // Table and column rules match readUserData, so only declared names that are real columns
      // are updated and other columns of the row stay as they are.
      tableName = getTableName(metadata, tableType);                
         
      conn = dataSource.getConnection();
            
      columnNames = getColumnNames(conn.getUnwrappedConnection(), tableName);
      
      uDataNames = udm.getUserDataNames(tableType, categoryId);
      tableTypeInt = getIntTableType(tableType);
      
      if (uDataNames == null)
      {
        logger.info("User data of table type " +
                    tableType +" does not exist for network "
                    + metadata.getName());
        return;         
      }  
            
      uDataCommonNames = getCommonColumns(uDataNames, columnNames);
      // This instance's category is passed here, so index lookups use the same category as the
      // names.
      userDataIndexes = getUserDataIndexes(uDataCommonNames, udm, tableTypeInt, categoryId);
      
      // create SQL string for prepared statement for update
      sqlStr = sqlStringForUpdate(tableTypeInt, tableName, uDataCommonNames);
      // For a link table T with kept columns COST and NAME the text is "UPDATE T SET COST = ? ,
      // NAME = ? WHERE LINK_ID = ?".
      logger.debug(sqlStr, "LODUserDataIOSDO", "writeUserData");             
  
      // The statement is cast to OraclePreparedStatement below, so it is prepared on the unwrapped
      // driver connection rather than on the wrapper.
      stmt = conn.getUnwrappedConnection().prepareStatement(sqlStr);      
      
      ((OraclePreparedStatement)stmt).setExecuteBatch(batchSize);
      
      // With the execute batch set, each executeUpdate inside setParametersForUpdate is queued and
      // sent once BATCH_SIZE rows accumulate; sendBatch must follow the loop to send the rows
      // still queued.
      setParametersForUpdate((OraclePreparedStatement)stmt, ids, uData, tableTypeInt,              
                              uDataCommonNames, userDataIndexes, udm, conn.getUnwrappedConnection());
      
      ((OraclePreparedStatement)stmt).sendBatch();
      
    } 
    catch (Exception e) 
    {
      logger.error(e);
    } 
    finally 
    {   
      closeStmt(stmt);
      
      if (!dataSource.isConnectionCached())
        closeConnection(conn);
    }
  }  
  
  // Keep only the user data names that exist as columns in the database.
  // This is to account for the case that user data is defined in XML
  // but a corresponding column does not exist in the database. 
  private static String[] getCommonColumns(String[] userDataNames, HashSet columnNames)
  {
    String[] commonColumnNames = null;
    ArrayList<String> alist = new ArrayList<String>();
    
    for (int i = 0; i < userDataNames.length; i++)
    {
      // Upper-casing matches the upper-case names collected by getColumnNames(ResultSet) and makes
      // the returned names upper case for the later index-map and data-type lookups.
      String uName = userDataNames[i].toUpperCase();
            
      if (columnNames.contains(uName))
        alist.add(uName);
    }   
    
    commonColumnNames = alist.toArray(new String[0]);
    return commonColumnNames;
  }  
  
  /**
   * Maps each kept column to its position in the category's UserData for this element type, so
   * UPDATE placeholder i+1 takes uData.get(indexes[i]); feature tables are not covered and give
   * null after logging.
   */
  private int[] getUserDataIndexes(String[] columnNames, 
      UserDataMetadata udm, int tableType, int categoryId)
  {
    int[] indexes = new int[columnNames.length]; 
    Map indexMap = null;
    
    switch (tableType)
    {
    case NODE_TABLE_TYPE: indexMap = udm.getNodeDataIndexMap(categoryId); break;
    case LINK_TABLE_TYPE: indexMap = udm.getLinkDataIndexMap(categoryId); break;
    case PATH_TABLE_TYPE: indexMap = udm.getPathDataIndexMap(categoryId); break;
    case SUBPATH_TABLE_TYPE: indexMap = udm.getSubPathDataIndexMap(categoryId); break;
    default: logger.error("Invalid user data table type " + tableType); return null;
    }   

    for (int i = 0; i < columnNames.length; i++)
    {      
      indexes[i] = ((Integer)indexMap.get(
                            columnNames[i])).intValue();
    }  
    
    return indexes;
  }
  
  /**
   * Declared type of a node, link, path or subpath user data item, which getSQLType turns into the
   * setter choice; other table types give null after logging.
   */
  private static String getDataType(String name, int tableType, 
                                    UserDataMetadata udm)
  {
    switch (tableType)
    {
    case NODE_TABLE_TYPE: return udm.getNodeDataType(name);
    case LINK_TABLE_TYPE: return udm.getLinkDataType(name);
    case PATH_TABLE_TYPE: return udm.getPathDataType(name);
    case SUBPATH_TABLE_TYPE: return udm.getSubPathDataType(name);
    default: logger.error("Invalid user data table type " + tableType); return null;
    }    
  }
  
  private static String sqlStringBeforeInClause(int tableType, String tableName,
      String[] columnNames) throws LODNetworkException
  {
      String s = null;
      
      if (columnNames == null || columnNames.length == 0)
        return s;
      
      String columnStr = arrayToString(columnNames, 0, columnNames.length);

      switch (tableType)
      {
      case NODE_TABLE_TYPE: 
        s = "SELECT NODE_ID, " + columnStr + " FROM " + tableName +
            " WHERE NODE_ID ";
        break;
      case LINK_TABLE_TYPE: 
        s = "SELECT LINK_ID, " + columnStr + " FROM " + tableName +
            " WHERE LINK_ID ";
        break;
      case PATH_TABLE_TYPE: 
        s = "SELECT PATH_ID, " + columnStr + " FROM " + tableName +
            " WHERE PATH_ID ";
        break;
      case SUBPATH_TABLE_TYPE:
        s = "SELECT SUBPATH_ID, " + columnStr + " FROM " + tableName +
            " WHERE SUBPATH_ID ";
        break;
      default: logger.error("Invalid user data table type " + tableType);
          throw new LODNetworkException("Invalid user data table type " + tableType);    
      }
      
      return s;
  }
  
  private static String sqlStringInClause(long[] values, int startIndex,
      int length)
  {    
    if (values == null || values.length == 0) return null;
    else return " IN (" +
                arrayToString(values, startIndex, length) + ")";   
  }
  
  /**
   * Builds one UserDataImpl per row keyed by the id in column 1, then returns an array parallel to
   * values: for values 5, 7, 9 and rows for 7 and 5, the result holds the data of 5, then 7, then
   * null. Rows whose id is not in values are dropped, and with no columns the result is null.
   */
  private static UserData[] queryResultToUserDataArray(ResultSet rset, 
      String tableType, long[] values, String[] columnNames, UserDataMetadata udm, 
      int categoryId) throws Exception
  {
    LongHashMap uDataMap = new LongHashMap(values.length);
    int size = columnNames.length; 
    Object[] uDataObjectArray;
    long id;
    
    if (size == 0) return null;
    
    int count = 0;
    
    // read each row into a UserDataImpl object keyed by its id
    
    while (rset.next())
    {      
      uDataObjectArray = new Object[size];   

      // The select list built in readUserData starts with the id column, so column 1 is always the
      // id.
      id = rset.getLong(1);                    

      for (int i = 0; i < columnNames.length; i++)
      { 
        // The type is looked up per row and column from the metadata; user data item i sits in
        // result column i+2, and a type not listed below reads nothing and the slot stays null.
        String dataType = udm.getUserDataType(tableType, columnNames[i]);        

        if ("VARCHAR2".equalsIgnoreCase(dataType))
          uDataObjectArray[i] = rset.getString(i+2);
        else if ("DATE".equalsIgnoreCase(dataType))
          uDataObjectArray[i] = rset.getDate(i+2);
        else if ("INTEGER".equalsIgnoreCase(dataType))
          uDataObjectArray[i] = rset.getInt(i+2);    
        else if ("NUMBER".equalsIgnoreCase(dataType))
          uDataObjectArray[i] = rset.getDouble(i+2);                    
        else if ("OBJECT".equalsIgnoreCase(dataType))          
          uDataObjectArray[i] = rset.getObject(i+2);                     
        else if ("SDO_GEOMETRY".equalsIgnoreCase(dataType))
        {
          // Geometries arrive as driver structs and are converted to JGeometry; a SQL NULL leaves
          // the slot null.
          Object o = rset.getObject(i+2); 

          if (o != null)
          {
            uDataObjectArray[i] = JGeometry.loadJS(JDBCUtil.getOracleSTRUCT(o));
          }          
        }        
        else if ("TIMESTAMP".equalsIgnoreCase(dataType))
          uDataObjectArray[i] = rset.getTimestamp(i+2);
        // getInt and getDouble give 0 for SQL NULL, so wasNull turns those back into null instead
        // of a zero.
        if (rset.wasNull()) uDataObjectArray[i] = null;
      }

      uDataMap.put(id, new UserDataImpl(uDataObjectArray));
      count++;
    }
    
    UserData[] uDataArray = new UserData[values.length];
    
    for(int i = 0; i < values.length; i++)
      uDataArray[i] = (UserData)uDataMap.get(values[i]);
    
    return uDataArray;
  }
  
  /**
   * One "column = ?" per kept column in order, then the table type's id column as the last
   * placeholder, which setParametersForUpdate binds at columnNames.length + 1.
   */
  private static String sqlStringForUpdate(int tableType, String tableName, 
      String[] columnNames)
  {
    StringBuffer sqlBuffer = new StringBuffer("UPDATE " + tableName + " SET ");
    
    if (columnNames.length > 0)
    {
      sqlBuffer.append(columnNames[0]).append(" = ? ");
    
      for (int i = 1; i < columnNames.length; i++)    
        sqlBuffer.append(", ").append(columnNames[i]).append(" = ? ");     
    }    
    
    sqlBuffer.append("WHERE ");
    
    switch (tableType)
    {
    case NODE_TABLE_TYPE: sqlBuffer.append("NODE_ID = ?"); break;
    case LINK_TABLE_TYPE: sqlBuffer.append("LINK_ID = ?"); break;
    case PATH_TABLE_TYPE: sqlBuffer.append("PATH_ID = ?"); break;
    case SUBPATH_TABLE_TYPE: sqlBuffer.append("SUBPATH_ID = ?"); break;
    default: sqlBuffer.append("FEATURE_ID = ?");
    }    
        
    return sqlBuffer.toString();
  }
  
  
  /**
   * For each non-null uData[i], binds kept column j-1 to placeholder j by its SQL type and ids[i]
   * to the last placeholder, then executes; with two columns the id goes to placeholder 3. A null
   * UserData skips that row, and an unsupported non-null type throws and stops the rows after it.
   */
  private static void setParametersForUpdate(OraclePreparedStatement stmt,        
      long[] ids, UserData[] uData, 
      int tableType, String[] columnNames, int[] userDataIndexes,
      UserDataMetadata udm, Connection conn) 
    throws SQLException, LODNetworkException
  {
    for (int i = 0; i < ids.length; i++)
    { 
      UserData uDataObj = uData[i];

      if (uDataObj != null)
      {
        // Set parameters in PreparedStatement using metadata
        for(int j = 1; j < columnNames.length + 1; j++)
        {        
          Object uDataValue;
          String dataType;
          int sqlType;

          String columnName = columnNames[j-1];

          // userDataIndexes[j-1] picks the value's position in the UserData, which can differ from
          // the column's position in the statement.
          uDataValue = uDataObj.get(userDataIndexes[j-1]);                    

          dataType = getDataType(columnName, tableType, udm);                
          sqlType = getSQLType(dataType);             

          if (uDataValue == null)
          {
            // geometry nulls need the SQL type name
            if (sqlType == Types.STRUCT)
              stmt.setNull(j, Types.STRUCT, "MDSYS.SDO_GEOMETRY");
            else
              stmt.setNull(j, sqlType);
          }
          else
          {
            // Each cast must match the Java type held in UserData as a read produces it: Integer
            // for INTEGER, Double for NUMBER, String, Date, Timestamp and JGeometry.
            switch (sqlType)
            {
            case Types.INTEGER: stmt.setInt(j, ((Integer)uDataValue).intValue()); break;
            case Types.DOUBLE: stmt.setDouble(j, ((Double)uDataValue).doubleValue()); break;
            case Types.VARCHAR: stmt.setString(j, (String)uDataValue); break;
            case Types.DATE: stmt.setDate(j, (Date)uDataValue); break;
            case Types.TIMESTAMP: stmt.setTimestamp(j, (Timestamp)uDataValue); break;
            case Types.JAVA_OBJECT: stmt.setObject(j, uDataValue); break;
            case Types.STRUCT: 
              // storeJS converts the JGeometry into a driver struct using the given connection,
              // which is why the raw connection is passed down.
              stmt.setObject(j, JGeometry.storeJS((JGeometry)uDataValue, conn)); 
              break;
            default: logger.error("Unsupported user data type " + dataType); 
                     throw new LODNetworkException("Unsupported user data type " + dataType);
            }
          }
        }

        // Set the parameter for the WHERE clause
        stmt.setLong(columnNames.length + 1, ids[i]); 

        // Execute
        stmt.executeUpdate();
      }
    }
  }
  
  /**
   * Closes quietly, ignoring failures, so an error on close in a finally block cannot replace the
   * outcome of the read or write.
   */
  protected void closeStmt(Statement stmt)
  {
    if (stmt != null)
    {
      try 
      {
        stmt.close();
      } 
      catch (Exception ignore) {}
    }
  }
  
  /**
   * Maps declared type names case-insensitively to java.sql.Types; NUMBER maps to DOUBLE to match
   * the getDouble used on reading, and any other name, including OBJECT, gives -1, which
   * setParametersForUpdate rejects for non-null values.
   */
  private static int getSQLType(String dataType)
  {
    if (dataType.equalsIgnoreCase("INTEGER")) return java.sql.Types.INTEGER;
    else if (dataType.equalsIgnoreCase("NUMBER")) return java.sql.Types.DOUBLE;
    else if (dataType.equalsIgnoreCase("VARCHAR2")) return java.sql.Types.VARCHAR;
    else if (dataType.equalsIgnoreCase("SDO_GEOMETRY")) return java.sql.Types.STRUCT;
    else if (dataType.equalsIgnoreCase("DATE")) return java.sql.Types.DATE;
    else if (dataType.equalsIgnoreCase("TIMESTAMP")) return java.sql.Types.TIMESTAMP;
    else return -1;
  }
  
  /**
   * Resolves NODE, LINK, PATH and SUBPATH to their geometry tables, PLINK to the path-link table
   * and METADATA to USER_SDO_NETWORK_METADATA; any other name is treated as a feature layer name,
   * and null metadata or type gives null.
   */
  private static String getTableName(NetworkMetadata metadata, String tableType) 
    throws LODNetworkException
  {
    String tName = null;
    
    if (metadata == null || tableType == null) return null;
    
    if (tableType.equalsIgnoreCase("NODE"))
    {
      tName = metadata.getNodeGeomMetadata().getTableName(true);    
    }
    else if (tableType.equalsIgnoreCase("LINK"))
    {      
      tName = metadata.getLinkGeomMetadata().getTableName(true);      
    }
    else if (tableType.equalsIgnoreCase("PATH"))
    {        
      tName = metadata.getPathGeomMetadata().getTableName(true);      
    }
    else if (tableType.equalsIgnoreCase("SUBPATH"))
    {
      tName = metadata.getSubPathGeomMetadata().getTableName(true);      
    } 
    else if (tableType.equalsIgnoreCase("PLINK"))
    {
      tName = metadata.getPathLinkTableName(true);
    } 
    else if (tableType.equalsIgnoreCase("METADATA"))
    {
      tName = "USER_SDO_NETWORK_METADATA";
    }
    else // feature
    {
      tName = getFeatureTableName(metadata, tableType);      
    }
    
    return tName;
  }

  /**
   * Takes the column names from the metadata of a SELECT * on the table without fetching any row;
   * a null connection or table name gives null rather than an empty set.
   */
  private static HashSet getColumnNames(Connection conn, String tableName)
    throws LODNetworkException, SQLException
  {
    HashSet columnNames = null;
    Statement stmt;    
    ResultSet rset = null;
    String sql;
       
    if (conn == null || tableName == null) return columnNames;
    
    stmt = conn.createStatement();

    sql = "SELECT * from " + tableName;
    logger.debug(sql, "LODUserDataIOSDO", "getColumnNames");
    rset = stmt.executeQuery(sql);

    columnNames = getColumnNames(rset);
    
    if (rset != null) rset.close();
    if (stmt != null) stmt.close();
    
    return columnNames;
  }
  
  /**
   * Return the column names of the result set, in upper case. 
   */
  private static HashSet<String> getColumnNames(ResultSet rset)
  {
    HashSet<String> columnNames = new HashSet<String>();
                 
    if (rset == null) return columnNames;
    
    // A metadata failure is printed and the names gathered so far are returned instead of an
    // exception.
    try
    {    
      ResultSetMetaData rsetMetaData = rset.getMetaData();
      
      for (int i = 1; i <= rsetMetaData.getColumnCount(); i++) 
      {
        columnNames.add(rsetMetaData.getColumnName(i).toUpperCase()); 
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    
    return columnNames;
  }

  /**
   * Joins array[start] through array[start+size-1] with commas, clamping indices past the end: [1,
   * 2, 3] with start 0 and size 5 still gives "1,2,3", and size 0 gives an empty string.
   */
  private static String arrayToString(long[] array, int start, int size)
  {    
    StringBuffer s = new StringBuffer();
        
    for (int i = start; i < start + size - 1; i++)
    {
      if (i < array.length - 1)
        s.append(array[i]).append(',');
    }   
    
    if (size > 0)
      s.append(array[Math.min(start + size - 1, array.length - 1)]);
    
    return s.toString();
  }   
  
  /**
   * Same joining rule as the long version; names A and B with start 0 and size 2 give "A,B".
   */
  private static String arrayToString(String[] array, int start, int size)
  {    
    StringBuffer s = new StringBuffer();
        
    for (int i = start; i < start + size - 1; i++)
    {
      if (i < array.length - 1)
        s.append(array[i]).append(',');
    }   
    
    if (size > 0)
      s.append(array[Math.min(start + size - 1, array.length - 1)]);
    
    return s.toString();
  }    
  
  /**
   * Loads node, link and feature user data of this category into the in-memory partition, matching
   * results to elements by position in the id arrays. The category is recorded only when no
   * exception escapes; an exception is logged and leaves it unrecorded, so a later call reads
   * again.
   */
  @Override
  /**
   * Read user data for the nodes, links and features in a logical partition.
   */
  public void readUserData(LogicalPartition partition)
  { 
    // If in-memory partition already contains user data of this category
    // then return immediately
    if (partition.isUserDataCategoryLoaded(this.categoryId))
      return;
      
    try
    {          
      // Partition 0 at link level 1 or lower reads with all set, so its statement has no id list;
      // every other partition reads its own ids in chunks.
      long[] ids = partition.getNodeIds();
      UserData[] userData = null;
      
      // Read node user data
      if (partition.getPartitionId() == 0
          && partition.getLinkLevel() <= 1)
        userData = readUserData("NODE", ids, true);
      else
        userData = readUserData("NODE", ids);
            
      // A null result, meaning no node user data for this category or a failed read, leaves node
      // user data as it was.
      if (userData != null)
      {
        for (int i = 0; i < ids.length; i++)
        {
          partition.getNode(ids[i]).setUserData(categoryId, userData[i]);        
        }
      }
      
      // Read link user data    
      ids = partition.getLinkIds();
      
      if (partition.getPartitionId() == 0
          && partition.getLinkLevel() <= 1)
        userData = readUserData("LINK", ids, true);
      else
        userData = readUserData("LINK", ids);
      
      if (userData != null)
      {
        for (int i = 0; i < ids.length; i++)
        {
          partition.getLink(ids[i]).setUserData(categoryId, userData[i]);        
        }
      }    
                  
      // Read feature user data    
      FeatureData fd = partition.getFeatureData();
      
      // A partition without feature data skips the feature step but is still recorded as loaded.
      if (fd != null)
      {
        int[] fLayerIds = fd.getFeatureLayerIds();
        FeatureLayerMetadata flm;
        FeatureMetadata fm = metadata.getFeatureMetadata();
        String fLayerName;
        
        for (int i = 0; i < fLayerIds.length; i++)
        {
          // Each layer is read by its name, which getTableName resolves as a feature layer and
          // whose table is queried by FEATURE_ID; ids with no feature object in the layer are
          // skipped.
          flm = fm.getFeatureLayerMetadata(fLayerIds[i]);
          fLayerName = flm.getFeatureLayerName();
          FeatureLayer fLayer = fd.getFeatureLayer(fLayerIds[i]);
          
          if (fLayer != null)
          {
            ids = fLayer.getFeatureIds();
            userData = readUserData(fLayerName, ids);
            
            // userData may be null here if the layer has no user data, in which case the layer is
            // skipped.
            if (userData != null)
            for (int j = 0; j < ids.length; j++)
            {
              Feature f = fLayer.getFeature(ids[j]);
              
              if (f != null)
                f.setUserData(categoryId, userData[j]);
            }   
          }
        }
      }        
      
      // Recorded even when some reads returned null, so an element type without user data is not
      // queried again for this partition.
      partition.addUserDataCategory(categoryId);
    }
    catch (Exception e)
    {
      logger.error(e);
    }
  }
  
  /**
   * Writes node and then link user data of this category, each from an array parallel to the ids;
   * feature user data is not written here, and errors inside writeUserData are logged there
   * without stopping the category from being recorded.
   */
  @Override
  public void writeUserData(LogicalPartition partition)
  {
    try
    {      
      long[] ids = partition.getNodeIds();
      UserData[] userData = new UserData[ids.length];
      
      for (int i = 0; i < ids.length; i++)        
      {
        userData[i] = partition.getNode(ids[i]).getUserData(categoryId);
      } 
      
      writeUserData("NODE", ids, userData);    
      
      ids = partition.getLinkIds();
      userData = new UserData[ids.length];
      
      for (int i = 0; i < ids.length; i++)        
      {
        userData[i] = partition.getLink(ids[i]).getUserData(categoryId);
      }
      
      writeUserData("LINK", ids, userData);    

      partition.addUserDataCategory(categoryId);
    }
    catch (Exception e)
    {
      logger.error(e);
    }    
  }  

  /**
   * Each instance serves the single category held in categoryId.
   */
  public int getNumberOfCategories()
  {
    return 1;
  }  
  
  /**
   * Manual round trip: reads the user data of node 3 in category 0, sets its PROTEIN_NAME item,
   * writes it back, commits and reads again to show the change.
   */
  public static void main(String[] args) throws Exception
  {     
    String url = "jdbc:oracle:thin:@localhost:11010:spatial";
    String user_name = "mdnetwork";
    String passwd = "<password>";
    Connection conn;
    NetworkMetadata nm;
    UserDataMetadata udm;
    
    Logger.setGlobalLevel(3);
    
    conn = LODNetworkManager.getConnection(url, user_name, passwd);
    
    nm = LODNetworkManager.getNetworkMetadata(conn, "BI_TEST", "BI_TEST");
    udm = nm.getUserDataMetadata();
    
    LODUserDataIOSDO uIO = new LODUserDataIOSDO();
    uIO.init(conn, nm, 0);
    
    long[] ids = new long[1];
    ids[0] = 3;
    UserData[] uData;
    
    System.out.println("Read user data test...");
    
    uData = uIO.readUserData("NODE", ids);
    
    print(uData, udm);
        
    System.out.println("Write user data test...");
    // Position of the item within category 0's node UserData, the same index writeUserData uses to
    // pick the value for that column.
    int index = ((Integer)udm.getNodeDataIndexMap(0).get("PROTEIN_NAME")).intValue();
    uData[0].set(index, "YEAST");
    uIO.writeUserData("NODE", ids, uData);
    
    // writeUserData does not commit, so the change is made durable here before it is read back.
    conn.commit();
    
    uData = uIO.readUserData("NODE", ids);
    print(uData, udm);
  }
  
  /**
   * Labels values with the node data names by position, so the labels fit node results only; a
   * null or empty array prints nothing.
   */
  private static void print(UserData[] uData, UserDataMetadata udm)
  {
    if (uData == null || uData.length == 0) return;
    
    String[] udNames = udm.getNodeDataNames();
    
    for (int i = 0; i < uData.length; i++)
    {
      UserData tempUData = uData[i];
      int size = tempUData.getNumberOfUserData();
      
      for (int j = 0; j < size; j++)
      {
        String name = udNames[j];
        Object uDataValue = tempUData.get(j);
         
        if (uDataValue == null) uDataValue = "NULL";
        
        System.out.println(name + " = " + uDataValue.toString());
      }      
    }
  }

  @Override
  public boolean shareNetworkDataSource()
  {
    return shareNetworkDataSource;
  }

  @Override
  public DbDataSource getDataSource()
  {
    return dataSource;
  }

  /**
   * The cast requires a DbDataSource; any other IDataSource fails here with a ClassCastException.
   */
  @Override
  public void setDataSource(IDataSource dataSource)
  {
    this.dataSource = (DbDataSource)dataSource;
  }  
  
  /**
   * Closes quietly and ignores failures, as closeStmt does, so cleanup in a finally block cannot
   * throw.
   */
  protected static void closeConnection(DbConnection conn)
  {
    if (conn != null)
    {
      try 
      {
        conn.close();
      } 
      catch (Exception ignore) {}
    }    
  }
  
  /**
   * Same quiet close for a plain JDBC connection.
   */
  protected static void closeConnection(Connection conn)
  {
    if (conn != null)
    {
      try 
      {
        conn.close();
      } 
      catch (Exception ignore) {}
    }    
  }

  @Override
  public NetworkMetadata getNetworkMetadata()
  {
    return metadata;
  }

  @Override
  public void setNetworkMetadata(NetworkMetadata metadata)
  {
    this.metadata = metadata;
  }

  @Override
  public int getCategoryId()
  {
    return categoryId;
  }

  @Override
  public void setCategoryId(int categoryId)
  {
    this.categoryId = categoryId;
  }
  

}
