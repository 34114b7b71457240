package oracle.spatial.network;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;

/*
    This interface provides a generic way to create the reading and
    writing of a network through various supported data sources.
    The implementation of this interface is intended as a finished
    component of which generated Network objects should be expected.
    Internal Network methods would then make calls via a reference
    of type NetworkAdapter to get the results.
 */
interface NetworkAdapter
{
  /**
   * Reads a network from a database by name. Overloads narrow the read to an MBR or a partition,
   * take table names, or choose whether to read costs.
   */
  public Network readNetwork(Connection conn, String networkName,
    boolean partitionsOnly, UserDataIO userDataIO) 
      throws SQLException, NetworkDataException;

  public Network readNetwork(Connection conn, String networkName,
    boolean partitionsOnly, UserDataIO userDataIO, String nodeTableName, 
    String linkTableName, String pathTableName, boolean readCosts)
      throws SQLException, NetworkDataException;

  public Network readNetwork(Connection conn, String networkName, MBR box,
    boolean partitionsOnly, UserDataIO userDataIO)
      throws SQLException, NetworkDataException;

  public Network readNetwork(Connection conn, String networkName,
    int partitionID, boolean partitionsOnly, UserDataIO userDataIO)
      throws SQLException, NetworkDataException;

  public Network readNetwork(Connection conn, String networkName,
    boolean partitionsOnly) 
     throws SQLException, NetworkDataException;

  /**
   * Stream overloads read and write a network without a database connection.
   */
  public Network readNetwork(FileInputStream in)
          throws IOException;

  public Network readNetwork(Connection conn, String networkName, MBR box,
    boolean partitionsOnly)
     throws SQLException, NetworkDataException;

  public Network readNetwork(Connection conn, String networkName,
    int partitionID, boolean partitionsOnly)
     throws SQLException, NetworkDataException;

  /**
   * Writes the network through the connection; the userDataIO variant also handles user data.
   */
  public void writeNetwork(Connection conn, Network network,
    UserDataIO userDataIO)
      throws SQLException, NetworkDataException;

  public void writeNetwork(Connection conn, Network network)
      throws SQLException, NetworkDataException;

  public void writeNetwork(FileOutputStream out, Network network);

  public NetworkMetadata readNetworkMetadata(Connection conn,
    String networkName) throws SQLException, NetworkDataException;

  /**
   * Reads the metadata of all networks visible through the connection.
   */
  public HashMap readNetworkMetadata(Connection conn)
      throws SQLException, NetworkDataException;

  public void writeNetworkMetadata(Connection conn, 
    NetworkMetadata networkMetadata)
      throws SQLException, NetworkDataException;

  /**
    Read serialized network constraint object from the metadata.

    @param conn              Database connection
    @param constraintName    Network constraint name.
    @exception SQLException  If database problem is encountered.
    @exception NetworkDataException  If network constraint object cannot be found.
    @exception ClassNotFoundException  If fail to find the class of a
      serialized object.
    @exception InstantiationException  If the instantiation of the serialized
      object failed.
    @exception IllegalAccessException  If the class or its constructor is
      not accessible.
    @return The network constraint object.
   */
  public Object readNetworkConstraint(Connection conn, String constraintName)
    throws SQLException, NetworkDataException, ClassNotFoundException, 
        InstantiationException, IllegalAccessException;

  /** 
    Read network constraint map from the metadata, with a constraint name
    as the key and the network constraint object as the value in the map.

    @param conn              Database connection
    @exception SQLException  If database problem is encountered.
    @exception NetworkDataException  If the object type is not supported.
    @exception ClassNotFoundException  If fail to find the class of a
      serialized object.
    @exception InstantiationException  If the instantiation of the serialized
      object failed.
    @exception IllegalAccessException  If the class or its constructor is
      not accessible.
    @return The network constraint map.
   */
  public HashMap readNetworkConstraints(Connection conn)
    throws SQLException, NetworkDataException, ClassNotFoundException,
        InstantiationException, IllegalAccessException;

  /**
    Add a new constraint into the metadata view for the network.
   
    @param conn        Database connection
    @param constraintName  Name of the new constraint.
    @param className  Name of the Java class that implements the Constraint.
    @param tableName  Human readable source of the Constraint.
    @param colName    Human readable sub sourced of the Constraint
    @exception NetworkDataException  
 */
  public void registerNetworkConstraint(Connection conn, String constraintName,
    String className, String tableName, String colName)
      throws SQLException, NetworkDataException;
    
  /**
    Read a serialized Java object from the metadata.

    @param conn        Database connection
    @param objectName  Java Object name.
    @exception SQLException  If database problem is encountered.
    @exception NetworkDataException  If  object cannot be found.
    @exception ClassNotFoundException  If fail to find the class of a
      serialized object.
    @exception InstantiationException  If the instantiation of the serialized
      object failed.
    @exception IllegalAccessException  If the class or its constructor is
      not accessible.
    @return The Java object.
   */
  public Object readJavaObject(Connection conn, String objectName)
    throws SQLException, NetworkDataException, ClassNotFoundException, 
        InstantiationException, IllegalAccessException;
  
  /**
    Add a new Java object into the metadata view for the network.
   
    @param conn        Database connection
    @param objectName  Name of the new Java object.
    @param className  Name of the Java class that implements the object.
    @param tableName  Human readable source of the object.
    @param colName    Human readable sub sourced of the object
    @param type       Object type
    @exception NetworkDataException  
   */
  public void registerJavaObject(Connection conn, String objectName,
    String className, String tableName, String colName, String type)
      throws SQLException, NetworkDataException;
    
  /**
    Delete a constraint from the metadata view for the network.
   
    @param conn        Database connection
    @param constraintName  Name of the constraint.
    @exception NetworkDataException  
 */
  public void deregisterNetworkConstraint(Connection conn, 
    String constraintName)
      throws SQLException, NetworkDataException;

  /**
    Delete a Java object from the metadata view for the network.
   
    @param conn        Database connection
    @param objectName  Name of Java Object.
    @exception NetworkDataException
   */
  public void deregisterJavaObject(Connection conn, String objectName)
      throws SQLException, NetworkDataException;

  /**
    Name of the adapter identifier.
   */
  public String getName();
  
  /**
   * Version of the adapter.
   */
   public String getVersion();

  /**
    Return the network name based on the network ID.
   
    @param conn       Database connection
    @param networkID  Network ID
    @return The network name.
    @exception SQLException 
  */
  public String getNetworkNameFromID(Connection conn, int networkID)
  throws SQLException;

  /**
    Return the network ID based on the network name.
  
    @param conn         Database connection
    @param networkName  Network name
    @return The network ID.
    @exception SQLException
  */
  public int getNetworkIDFromName(Connection conn, String networkName)
  throws SQLException;

  /**
    Get the information about available network names from metadata table or
    view and return them in a hashmap with ID being integer and networkName 
    being string.
   
    @param conn       Database connection
    @return HashMap of network name and ID pairs.
    @exception SQLException
   */
  public HashMap getNetworkNames(Connection conn)
  throws SQLException;

  /**
    Get the information about available network IDs from metadata table or
    view and return them in a hashmap with ID being the integer and networkName
    being the string.

    @param conn        Database connection
    @return HashMap of network name and ID pairs.
   *@exception SQLException
   */
  public HashMap getNetworkIDs(Connection conn)
  throws SQLException;
}
