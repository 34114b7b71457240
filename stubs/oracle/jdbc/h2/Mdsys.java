/* Stand-in for outside code (the database server's dictionary), written from this project's callers. */
package oracle.jdbc.h2;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import oracle.spatial.geometry.JGeometry;

import org.h2.api.Trigger;

/**
 * Server-side helpers of server.sql: the ordinates of a stored point geometry, DIMINFO values,
 * an empty BLOB, and the INSERT trigger of the USER_ dictionary views.
 */
public class Mdsys {

  /**
   * One ordinate ('X', 'Y' or 'Z') of a stored geometry that is a point (its SDO_POINT); null for
   * any other geometry, as for a null one.
   */
  public static Double sdoPointOrdinate(byte[] stored, String ordinate) throws SQLException {
    JGeometry geom = JGeometry.loadJS(stored);
    double[] point = geom == null ? null : geom.getPoint();
    int i = "XYZ".indexOf(ordinate.toUpperCase());
    return point == null || i < 0 || i >= point.length ? null : point[i];
  }

  /** EMPTY_BLOB(): a BLOB of no bytes. */
  public static byte[] emptyBlob() {
    // The server's EMPTY_BLOB gives a LOB locator that is then written through; here it is a plain
    // value of no bytes.
    return new byte[0];
  }

  /** A DIMINFO element (one dimension of a geometry column), as "name,lower,upper,tolerance". */
  public static String sdoDimElement(String name, double lower, double upper, double tolerance) {
    return name + "," + lower + "," + upper + "," + tolerance;
  }

  /** A DIMINFO value: its elements. */
  public static String[] sdoDimArray(String... elements) {
    return elements;
  }

  /**
   * INSTEAD OF INSERT on a view MDSYS.USER_x: inserts the row into MDSYS.x_TABLE under the current
   * user. Columns given as null are left out, so the table's defaults apply to them.
   */
  public static class UserViewInsert implements Trigger {

    private String table;
    private final List<String> columns = new ArrayList<>();

    public void init(Connection conn, String schemaName, String triggerName, String viewName,
                     boolean before, int type) throws SQLException {
      table = schemaName + "." + viewName.substring("USER_".length()) + "_TABLE";
      try (PreparedStatement ps = conn.prepareStatement(
             "SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS"
             + " WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ? ORDER BY ORDINAL_POSITION")) {
        ps.setString(1, schemaName);
        ps.setString(2, viewName);
        try (ResultSet rs = ps.executeQuery()) {
          while (rs.next())
            columns.add(rs.getString(1));
        }
      }
    }

    public void fire(Connection conn, Object[] oldRow, Object[] newRow) throws SQLException {
      StringBuilder names = new StringBuilder("OWNER");
      StringBuilder marks = new StringBuilder("?");
      List<Object> values = new ArrayList<>();
      values.add(conn.getMetaData().getUserName());
      for (int i = 0; i < columns.size(); i++) {
        if (newRow[i] != null) {
          names.append(", \"").append(columns.get(i)).append('"');
          marks.append(", ?");
          values.add(newRow[i]);
        }
      }
      try (PreparedStatement ps = conn.prepareStatement(
             "INSERT INTO " + table + " (" + names + ") VALUES (" + marks + ")")) {
        for (int i = 0; i < values.size(); i++)
          ps.setObject(i + 1, values.get(i));
        ps.executeUpdate();
      }
    }
  }
}
