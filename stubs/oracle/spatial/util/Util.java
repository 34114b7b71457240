/* Stand-in for outside code (the spatial SQL name check), written from this project's callers. */
package oracle.spatial.util;

import java.sql.SQLException;

public class Util {

  /**
   * Returns the name unchanged if it is a plain, possibly dotted, SQL or Java name: each part made
   * of letters, digits, '_', '$' and '#', and at most maxLen characters long. Null passes through.
   *
   * @throws SQLException for anything else (quotes, semicolons, spaces, empty or too long parts)
   */
  public static String checkSQLName(String name, int maxLen) throws SQLException {
    if (name == null) return null;
    for (String part : name.split("\\.", -1)) {
      if (part.isEmpty() || part.length() > maxLen)
        throw new SQLException("Invalid SQL name: " + name);
      for (int i = 0; i < part.length(); i++) {
        char c = part.charAt(i);
        if (!Character.isLetterOrDigit(c) && c != '_' && c != '$' && c != '#')
          throw new SQLException("Invalid SQL name: " + name);
      }
    }
    return name;
  }
}
