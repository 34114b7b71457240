/* Stand-in for outside code (the database driver's callable statement type), written from this project's callers. */
package oracle.jdbc;

import java.sql.CallableStatement;

public interface OracleCallableStatement extends CallableStatement {
}
