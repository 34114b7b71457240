package oracle.spatial.network;

import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.jdbc.OracleResultSet;
import oracle.spatial.util.Logger;
import oracle.spatial.util.Util;

//
// A custom class loader that reads class bytes from the database.
//
class JDBCClassLoader10g extends ClassLoader
{
  private static final Logger logger = Logger.getLogger(JDBCClassLoader10g.class.getName());
  //
  // Hang on to a JDBC Connection and use it to retrieve classes
  // as needed. The connection must refer to the database that holds the
  // USER_SDO_NETWORK_CONSTRAINTS view.
  //
  private Connection mConnection;
  JDBCClassLoader10g(Connection pConnection)
  {
    mConnection = pConnection;
  }

  //
  // Bring in the classes that make up the class.
  //
  private byte[] loadClassData(String className) throws ClassNotFoundException
  { 
    byte[] blob = null;
    Blob blb = null;

    // Reads from the current user's view, so classes resolve only within the connected schema,
    // with no owner prefix.
    String sql = "SELECT  class " 
              + "  FROM  user_sdo_network_constraints " 
              + "  WHERE class_name = ? "; 

    PreparedStatement stmt = null;
    ResultSet classRowSet = null;
    try
    {
  	// Fill in the class name
	className = Util.checkSQLName(className, 2048);
        stmt = mConnection.prepareStatement(sql);
        stmt.setString(1, className);
        classRowSet = stmt.executeQuery();

  	// Go get the class
        if (classRowSet.next())
        {
          blb = ((OracleResultSet)classRowSet).getBlob(1);
  	  // The length is cast to int, so a class is limited to 2 GB; only the first matching row is
  	  // used.
  	  blob = blb.getBytes(1, (int) blb.length());
        }
    }
    catch (SQLException e)
    {
  	// If we had aproblem just bail out and deal with it upstairs.
      logger.error(e);
      throw new ClassNotFoundException(e.getMessage());
    }
    finally
    {
  	// Clean up resources
      try
      {
        if (stmt != null) stmt.close();
        if (classRowSet != null) classRowSet.close();
      }
      catch (SQLException e) {}
    }
      return blob;
    }

  protected Class loadClass(String className, boolean resolve) throws ClassNotFoundException
  {
    logger.debug("...Entering loadClass(" + className + ")", "NetworkAdaptorSDO$JDBCClassLoader10g", "loadClass");

    Class result = null;

    //check with parent
    ClassLoader parent = getClass().getClassLoader();
    try
    {
      // Only ClassNotFoundException is caught here; other errors from the parent propagate to the
      // caller.
      result = parent.loadClass(className);
    }
    catch(ClassNotFoundException e)
    {
      logger.debug("Loading " + className + " by current class loader " +  parent.getClass().getName() + " failed.", "NetworkAdaptorSDO$JDBCClassLoader", "loadClass");
    }

    if(null == result) {
      //check with loaded class
      result =  findLoadedClass(className);

      if (null == result)
      {
          try {
              // A system class takes precedence over a database class of the same name.
              result = findSystemClass(className);
             } catch (Exception e) {}
      }
      // findClassInternal throws exception if it cannot find it, so no need to check for null
      if (result == null)
        result = findClassInternal(className);
    }

   if (result != null && resolve)
     resolveClass(result);
   logger.debug("...Exiting loadClass(" + className + ")", "NetworkAdaptorSDO$JDBCClassLoader10g", "loadClass");
    return result;
  }

  private Class findClassInternal(String className) throws ClassNotFoundException 
  {
    byte[] classData = null;
    Class cls = null;

    // check with CONSTRAINT table
    classData = loadClassData(className);

    // call defineClass method
    if (null == classData) {
        throw new ClassNotFoundException(className); 
    }

    // Slash-separated names stored in the table are converted to the binary name that defineClass
    // expects.
    String temp = className.replace('/', '.');
   logger.debug("...BEGIN calling defineClass("
      + temp + ")", "NetworkAdaptorSDO$JDBCClassLoader10g", "findClassInternal");
    try {
    cls = defineClass(temp, classData, 0, classData.length);
    } catch (Throwable tt) {
      logger.error(NetworkUtility.getStackTrace(tt));
      }
  logger.debug("...END calling defineClass(" + temp + ")", "NetworkAdaptorSDO$JDBCClassLoader10g", "findClassInternal");

    if (null == cls)
      throw new ClassNotFoundException(temp + " error in defineClass()"); 
    else
      return cls;
   }
}
