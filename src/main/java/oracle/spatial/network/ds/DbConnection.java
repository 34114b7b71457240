/*
 * Pairs a JDBC connection with the Oracle physical connection behind it. The constructor resolves
 * the unwrapped form once, the getters expose both forms, and close acts only on the connection
 * that was passed in.
 */
package oracle.spatial.network.ds;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.jdbc.OracleConnection;
import oracle.spatial.util.Logger;

public class DbConnection {

  private static Logger logger = Logger.getLogger(DbConnection.class.getName());

  private Connection rawConn;
  private Connection unwrappedConn;


  public DbConnection(Connection conn) {
    rawConn = conn;
    unwrap();
  }

  /**
   * Falls back to the raw connection when it is not a wrapper for an OracleConnection or when
   * unwrapping throws. A logical Oracle connection is then swapped for its physical one.
   */
  private void unwrap() {
    // Unwrap the OracleConnection
    unwrappedConn = rawConn;

    try {
      if ((!(rawConn instanceof OracleConnection))
          && rawConn.isWrapperFor(OracleConnection.class)) {
        logger.debug("Unwrap connection");
        unwrappedConn = rawConn.unwrap(OracleConnection.class);
      }
    }
    catch (SQLException e) {
      logger.error(e);
    }

    if (unwrappedConn instanceof OracleConnection) {
      if (((OracleConnection)unwrappedConn).isLogicalConnection()) {
        logger
        .debug("Get the physical connection for the logical OracleConnection");
        unwrappedConn = ((OracleConnection)unwrappedConn)._getPC();
      }
    }
  }

  public Connection getRawConnection() {
    return rawConn;
  }

  public Connection getUnwrappedConnection() {
    return unwrappedConn;
  }

  /**
   * Closes the raw connection, not the unwrapped one, and rethrows any SQL failure as a
   * DataSourceException.
   */
  public void close() throws DataSourceException {
    try {
      rawConn.close();
    }
    catch (SQLException e) {
      throw new DataSourceException(e);
    }
  }
}
