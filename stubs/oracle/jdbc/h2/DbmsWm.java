/* Stand-in for outside code (the database server's Workspace Manager, DBMS_WM), written from this project's callers. */
package oracle.jdbc.h2;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The DBMS_WM procedures and functions the project calls, declared in server.sql: a plain
 * stand-in of the server's versioning. A session is in a workspace (LIVE at first) at a savepoint
 * (LATEST at first), kept in its session variables; every workspace sees the same tables.
 * Versioning a table lists it in ALL_WM_VERSIONED_TABLES. The differences between the two
 * versions that SetDiffVersions names are read from the view TABLE_DIFF of each table, which the
 * caller fills as the server shows them: the table's key column and WM_DIFFVER ('DiffBase' on the
 * rows of the versions' common base).
 */
public class DbmsWm {

  /** EnableVersioning(table): lists the table, of the current user unless its name has a schema. */
  public static void enableVersioning(Connection conn, String table) throws SQLException {
    // The server's EnableVersioning also requires a primary key and builds versioning views and
    // triggers; this only lists the table, so its rows stay unversioned.
    int dot = table.indexOf('.');
    try (PreparedStatement ps = conn.prepareStatement(
           "INSERT INTO MDSYS.WM_VERSIONED_TABLES_TABLE (OWNER, TABLE_NAME)"
           + " VALUES (COALESCE(?, USER), ?)")) {
      ps.setString(1, dot < 0 ? null : table.substring(0, dot).toUpperCase());
      ps.setString(2, table.substring(dot + 1).toUpperCase());
      ps.executeUpdate();
    }
  }

  /** GetWorkspace(): the session's workspace. */
  public static String getWorkspace(Connection conn) throws SQLException {
    String workspace = get(conn, "@WM_WORKSPACE");
    return workspace == null ? "LIVE" : workspace;
  }

  /** GotoWorkspace(workspace): the session goes to the workspace, at its savepoint LATEST. */
  public static void gotoWorkspace(Connection conn, String workspace) throws SQLException {
    set(conn, "@WM_WORKSPACE", workspace);
    set(conn, "@WM_SAVEPOINT", "LATEST");
  }

  /** GotoSavepoint(savepoint): the session goes to the savepoint of its workspace. */
  public static void gotoSavepoint(Connection conn, String savepoint) throws SQLException {
    set(conn, "@WM_SAVEPOINT", savepoint);
  }

  /**
   * SetDiffVersions(workspace1, savepoint1, workspace2, savepoint2): names the versions whose
   * differences the _DIFF views show. Here the views hold what the caller put in them, so this
   * changes nothing.
   */
  public static void setDiffVersions(Connection conn, String workspace1, String savepoint1,
                                     String workspace2, String savepoint2) {
  }

  private static String get(Connection conn, String variable) throws SQLException {
    try (PreparedStatement ps = conn.prepareStatement("SELECT " + variable);
         ResultSet rs = ps.executeQuery()) {
      return rs.next() ? rs.getString(1) : null;
    }
  }

  private static void set(Connection conn, String variable, String value) throws SQLException {
    try (PreparedStatement ps = conn.prepareStatement("SET " + variable + " = ?")) {
      ps.setString(1, value);
      ps.execute();
    }
  }
}
