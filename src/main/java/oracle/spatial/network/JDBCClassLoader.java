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
// Class names have the form "owner:className".
//
class JDBCClassLoader extends ClassLoader
{
  private static final Logger logger = Logger.getLogger(JDBCClassLoader.class.getName());
  //
  // Hang on to a JDBC Connection and use it to retrieve classes
  // as needed. The connection must refer to the database that holds the
  // ALL_SDO_NETWORK_CONSTRAINTS view.
  //
  private Connection mConnection;
  JDBCClassLoader(Connection pConnection)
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

    String sql = "SELECT  class " 
              + "  FROM  all_sdo_network_constraints " 
              + "  WHERE class_name = ?"
                +   " AND owner = ?"; 
    // A name without "owner:" yields null, which findClassInternal reports as
    // ClassNotFoundException.
    int index = className.indexOf(":");
    if (index == -1) {
      return blob;
    }
    String owner =className.substring(0, index);
    String className1 = className.substring(index+1);

    PreparedStatement stmt = null;
    ResultSet classRowSet = null;
    try
    {
  	// Fill in the class name
	className1 = Util.checkSQLName(className1, 2048);
        owner = Util.checkSQLName(owner, 128);
        stmt = mConnection.prepareStatement(sql);
        stmt.setString(1, className1);
        stmt.setString(2, owner);
        classRowSet = stmt.executeQuery();

  	// Go get the class
        if (classRowSet.next())
        {
          blb = ((OracleResultSet)classRowSet).getBlob(1);
  	  // The cast to int limits a class to 2 GB; only the first matching row is used.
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
    logger.debug("...Entering loadClass(" + className + ")", "NetworkAdaptorSDO$JDBCClassLoader", "loadClass");

    Class result = null;

    //check with parent
    ClassLoader parent = getClass().getClassLoader();
    try
    {
      // Parent-first lookup. Any Throwable is swallowed, so errors such as linkage errors also
      // fall through to the database lookup.
      result = parent.loadClass(className);
    }
    catch(Throwable e)
    {
      logger.debug("Loading " + className + " by current class loader " +  parent.getClass().getName() + " failed.", "NetworkAdaptorSDO$JDBCClassLoader", "loadClass");
    }

    if(result == null) {
      // Names without a colon that the parent cannot load return null rather than throwing.
      int index = className.indexOf(":");
      if (index >= 0) {
          String name = className.substring(index + 1);
          //check with loaded class
         result =  findLoadedClass(name);
         if (null == result)
         {
            try {
                result = findSystemClass(name);
               } catch (Throwable e) {
                  result = null;
               }
         }
   
        // findClassInternal throws exception if it cannot find it, so no need to check for null
        if (result == null)
            result = findClassInternal(className);
       } 
      }

   if (result != null && resolve)
     resolveClass(result);
   logger.debug("...Exiting loadClass(" + className + ")", "NetworkAdaptorSDO$JDBCClassLoader", "loadClass");
    return result;
  }

  private Class findClassInternal(String className) throws ClassNotFoundException 
  {
    byte[] classData = null;
    Class cls = null;

    // check with CONSTRAINT table
    int index = className.indexOf(":");
    String name = className.substring(index + 1);
    classData = loadClassData(className);

    // call defineClass method
    if (null == classData) {
        throw new ClassNotFoundException(name); 
    }

    String temp = name.replace('/', '.');
   logger.debug("...BEGIN calling defineClass("
      + temp + ")", "NetworkAdaptorSDO$JDBCClassLoader", "findClassInternal");
    try {
    // The bytes must define a class whose binary name equals temp, otherwise defineClass fails and
    // the failure is reported as ClassNotFoundException.
    cls = defineClass(temp, classData, 0, classData.length);
    } catch (Throwable tt) {
      logger.error(NetworkUtility.getStackTrace(tt));
      }
  logger.debug("...END calling defineClass(" + temp + ")", "NetworkAdaptorSDO$JDBCClassLoader", "findClassInternal");

    if (null == cls)
      throw new ClassNotFoundException(temp + " error in defineClass()"); 
    else
      return cls;
   }
}
