/* Stand-in for outside code (the database driver's type codes), written from this project's callers. */
package oracle.jdbc;

import java.sql.Types;

/**
 * The driver's CURSOR is -10, not Types.REF_CURSOR.
 */
public class OracleTypes {

  /** A cursor (result set) out parameter. */
  public static final int CURSOR = Types.REF_CURSOR;
}
