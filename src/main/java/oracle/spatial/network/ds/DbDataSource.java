package oracle.spatial.network.ds;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * Supplies connections from an external DbConnection, which always takes precedence, or from a
 * DataSource. With a DataSource it can cache one connection for the session.
 */
public class DbDataSource implements IDataSource {

  private DataSource dataSource = null;

  private DbConnection externalConnection = null;
  private DbConnection cachedConnection = null;

  private boolean isConnectionCached = false;



  public DbDataSource(DbConnection externalConnection) {
    this.externalConnection = externalConnection;
  }

  public DbDataSource(DataSource dataSource) {
    this(dataSource, false);
  }

  public DbDataSource(DataSource dataSource, boolean isConnectionCached) {
    this.dataSource = dataSource;
    this.isConnectionCached = isConnectionCached;
  }


  public boolean isExternalConnectionUsed() {
    return (externalConnection != null);
  }

  public boolean isConnectionCached() {
    // An external connection counts as cached, because every getConnection call returns that same
    // instance.
    return isConnectionCached || isExternalConnectionUsed();
  }

  public DbConnection getExternalConnection() {
    return externalConnection;
  }

  public void setExternalConnection(DbConnection externalConnection) {
    this.externalConnection = externalConnection;
  }


  public DbConnection getConnection() throws DataSourceException {
    return getConnection(null, null);
  }

  private DbConnection getConnection(String user, String password)
      throws DataSourceException {
    // Use the external connection
    if (isExternalConnectionUsed()) {
      return externalConnection;
    }

    // Use the cached connection
    if (cachedConnection != null) {
      return cachedConnection;
    }

    // Get a new database connection
    Connection conn = null;

    try {
      if (user == null) {
        conn = dataSource.getConnection();
      }
      else {
        conn = dataSource.getConnection(user, password);
      }

      // Make sure that the auto-commit mode is disabled for the connection
      // This is necessary to make sure that the JDBC statements are executed
      // in the context of the same database transaction.
      conn.setAutoCommit(false);
    }
    catch (SQLException e) {
      // conn is null when getConnection itself threw. Otherwise the connection is closed before
      // rethrowing, so it is not leaked.
      if (conn != null) {
        closeConnection(conn);
      }
      throw new DataSourceException(e);
    }

    // if cached set the connection to cachedConnection
    // return conn
    DbConnection dbConn = new DbConnection(conn);
    // Without caching, every call returns a new connection that the caller must close, because
    // close() here never reaches it.
    if (isConnectionCached) {
      cachedConnection = dbConn;
    }

    return dbConn;
  }

  private boolean isOpen() {
    return (cachedConnection != null);
  }

  public void open() throws DataSourceException {
    // Does nothing when caching is off or a connection is already open, so repeated calls open
    // only one connection.
    if (isConnectionCached && cachedConnection == null) {
      // If the connection will be used during the entire session
      // try to open a connection to the database when the network
      // analysis session starts
      Connection conn = null;

      try {
        conn = dataSource.getConnection();

        // Make sure that the auto-commit mode is disabled for the connection
        conn.setAutoCommit(false);
      }
      catch (SQLException e) {
        if (conn != null) {
          closeConnection(conn);
        }
        throw new DataSourceException(e);
      }

      cachedConnection = new DbConnection(conn);
    }
  }

  public void close() throws DataSourceException {
    // The external connection is never closed here.
    if (isConnectionCached && cachedConnection != null) {
      // Close the cached database connection
      closeConnection(cachedConnection);
      // Cleared even if closing failed, so the next getConnection or open() starts a new
      // connection.
      cachedConnection = null;
    }
  }

  /**
   * Close errors are swallowed so that callers still reset their state.
   */
  private static void closeConnection(DbConnection conn) {
    try {
      conn.close();
    }
    catch (DataSourceException e) {
      // Ignore any exception thrown when closing the connection
    }
  }

  private static void closeConnection(Connection conn) {
    try {
      conn.close();
    }
    catch (SQLException e) {
      // Ignore any exception thrown when closing the connection
    }
  }

  /**
   * Commits both connections when both are set. If the first commit throws, the second is not
   * attempted.
   */
  public void commit() throws DataSourceException {
    if (externalConnection != null) {
      commit(externalConnection);
    }
    if (cachedConnection != null) {
      commit(cachedConnection);
    }
  }

  /**
   * Uses the unwrapped connection, which for a logical connection is the one returned by _getPC().
   */
  private static void commit(DbConnection conn) throws DataSourceException {
    try {
      conn.getUnwrappedConnection().commit();
    }
    catch (SQLException e) {
      throw new DataSourceException(e);
    }
  }

  public void rollback() throws DataSourceException {
    if (externalConnection != null) {
      rollback(externalConnection);
    }
    if (cachedConnection != null) {
      rollback(cachedConnection);
    }
  }

  private static void rollback(DbConnection conn) throws DataSourceException {
    try {
      conn.getUnwrappedConnection().rollback();
    }
    catch (SQLException e) {
      throw new DataSourceException(e);
    }
  }
}
