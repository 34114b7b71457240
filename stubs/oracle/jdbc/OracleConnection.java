/* Stand-in for outside code (the database driver's connection type), written from this project's callers. */
package oracle.jdbc;

import java.sql.Array;
import java.sql.Connection;
import java.sql.SQLException;

public interface OracleConnection extends Connection {

  /** Whether this is a logical (pooled) connection standing for a physical one. */
  boolean isLogicalConnection();

  /** The physical connection behind a logical one. */
  OracleConnection _getPC();

  /** An array of the given collection type holding the elements (a Java array). */
  Array createOracleArray(String typeName, Object elements) throws SQLException;
}
