/* Stand-in for outside code (the database driver's result set type), written from this project's callers. */
package oracle.jdbc;

import java.sql.ResultSet;

public interface OracleResultSet extends ResultSet {
}
