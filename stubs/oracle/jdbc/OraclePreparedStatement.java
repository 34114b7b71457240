/* Stand-in for outside code (the database driver's prepared statement type), written from this project's callers. */
package oracle.jdbc;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public interface OraclePreparedStatement extends PreparedStatement {

  /** From now on executeUpdate queues its row, and every batchSize rows are sent together. */
  void setExecuteBatch(int batchSize) throws SQLException;

  /** Sends the queued rows; returns the number of rows they changed. */
  int sendBatch() throws SQLException;
}
