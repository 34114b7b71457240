/* Stand-in for outside code (the spatial JDBC helpers), written from this project's callers. */
package oracle.spatial.util;

import java.sql.Blob;
import java.sql.SQLException;
import java.sql.Struct;

public class JDBCUtil {

  /**
   * Turns what the driver returned for a geometry column into what JGeometry.loadJS takes: the
   * stored bytes (from a byte[], a Blob, or a Struct whose one attribute holds them); null stays null.
   */
  public static Object getOracleSTRUCT(Object value) throws SQLException {
    if (value instanceof Blob) {
      Blob blob = (Blob) value;
      return blob.getBytes(1, (int) blob.length());
    }
    if (value instanceof Struct)
      return ((Struct) value).getAttributes()[0];
    return value;
  }
}
