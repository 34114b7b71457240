/* Stand-in for outside code (the database server's SDO_NET procedures), written from this project's callers. */
package oracle.jdbc.h2;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.regex.Pattern;

/**
 * The SDO_NET procedures and functions the project calls, declared in server.sql. A table is made
 * with the columns that the project's readers and writers of that table use; a geometry column
 * (made only when a geometry type and column are given) holds stored geometries.
 */
public class SdoNet {

  private static final Pattern NAME = Pattern.compile("[A-Za-z][\\w$#]*(\\.[A-Za-z][\\w$#]*)?");

  /**
   * Node table: NODE_ID, ACTIVE, PARTITION_ID, then the geometry, cost and duration columns given.
   * The number of hierarchy levels and the last argument change nothing here.
   */
  public static void createNodeTable(Connection conn, String table, String geomType,
                                     String geomColumn, String costColumn, String durationColumn,
                                     int levels, boolean last) throws SQLException {
    createTable(conn, table, "NODE_ID NUMBER PRIMARY KEY, ACTIVE VARCHAR2(1), PARTITION_ID NUMBER"
                + geometry(geomType, geomColumn) + number(costColumn) + number(durationColumn));
  }

  /**
   * Link table: LINK_ID, START_NODE_ID, END_NODE_ID, ACTIVE, LINK_LEVEL, then the geometry and
   * cost columns given. The number of hierarchy levels changes nothing here.
   */
  public static void createLinkTable(Connection conn, String table, String geomType,
                                     String geomColumn, String costColumn, int levels)
    throws SQLException {
    createTable(conn, table, "LINK_ID NUMBER PRIMARY KEY, START_NODE_ID NUMBER NOT NULL,"
                + " END_NODE_ID NUMBER NOT NULL, ACTIVE VARCHAR2(1), LINK_LEVEL NUMBER"
                + geometry(geomType, geomColumn) + number(costColumn));
  }

  /** LRS geometry table: GEOM_ID and the geometry column. */
  public static void createLRSTable(Connection conn, String table, String geomColumn)
    throws SQLException {
    createTable(conn, table, "GEOM_ID NUMBER PRIMARY KEY" + geometry("LRS_GEOMETRY", geomColumn));
  }

  /** Path table, with the geometry column if one is given. */
  public static void createPathTable(Connection conn, String table, String geomColumn)
    throws SQLException {
    createTable(conn, table, "PATH_ID NUMBER PRIMARY KEY, PATH_NAME VARCHAR2(200),"
                + " PATH_TYPE VARCHAR2(200), START_NODE_ID NUMBER, END_NODE_ID NUMBER,"
                + " COST NUMBER, SIMPLE VARCHAR2(1)" + geometry("SDO_GEOMETRY", geomColumn));
  }

  /** Subpath table, with the geometry column if one is given. */
  public static void createSubPathTable(Connection conn, String table, String geomColumn)
    throws SQLException {
    createTable(conn, table, "SUBPATH_ID NUMBER PRIMARY KEY, SUBPATH_NAME VARCHAR2(200),"
                + " SUBPATH_TYPE VARCHAR2(200), REFERENCE_PATH_ID NUMBER,"
                + " START_LINK_INDEX NUMBER, END_LINK_INDEX NUMBER, START_PERCENTAGE NUMBER,"
                + " END_PERCENTAGE NUMBER, COST NUMBER" + geometry("SDO_GEOMETRY", geomColumn));
  }

  /** Path-link table: the links of each path in order (SEQ_NO from 1). */
  public static void createPathLinkTable(Connection conn, String table) throws SQLException {
    createTable(conn, table, "PATH_ID NUMBER NOT NULL, LINK_ID NUMBER NOT NULL,"
                + " SEQ_NO NUMBER NOT NULL, PRIMARY KEY (PATH_ID, SEQ_NO)");
  }

  /** Partition table: the partition of each node on each link level. */
  public static void createPartitionTable(Connection conn, String table) throws SQLException {
    createTable(conn, table, "NODE_ID NUMBER NOT NULL, PARTITION_ID NUMBER NOT NULL,"
                + " LINK_LEVEL NUMBER DEFAULT 1 NOT NULL, PRIMARY KEY (NODE_ID, LINK_LEVEL)");
  }

  /**
   * 'TRUE' if the current user's network has a node geometry column whose SRID is a geodetic
   * coordinate system of MDSYS.CS_SRS, else 'FALSE'.
   */
  public static String isGeodetic(Connection conn, String network) throws SQLException {
    try (PreparedStatement ps = conn.prepareStatement(
           "SELECT COUNT(*) FROM MDSYS.USER_SDO_NETWORK_METADATA n, MDSYS.USER_SDO_GEOM_METADATA g,"
           + " MDSYS.CS_SRS c WHERE n.NETWORK = ? AND g.TABLE_NAME = n.NODE_TABLE_NAME"
           + " AND g.COLUMN_NAME = n.NODE_GEOM_COLUMN AND c.SRID = g.SRID"
           + " AND c.WKTEXT LIKE 'GEOGCS%'")) {
      ps.setString(1, network);
      try (ResultSet rs = ps.executeQuery()) {
        return rs.next() && rs.getInt(1) > 0 ? "TRUE" : "FALSE";
      }
    }
  }

  private static String geometry(String geomType, String column) throws SQLException {
    return geomType == null || column == null ? "" : ", " + name(column) + " MDSYS.SDO_GEOMETRY";
  }

  private static String number(String column) throws SQLException {
    return column == null ? "" : ", " + name(column) + " NUMBER";
  }

  private static void createTable(Connection conn, String table, String columns)
    throws SQLException {
    try (Statement stmt = conn.createStatement()) {
      stmt.execute("CREATE TABLE " + name(table) + " (" + columns + ")");
    }
  }

  /** A plain (unquoted) name, with a schema or without. */
  private static String name(String name) throws SQLException {
    if (!NAME.matcher(name).matches())
      throw new SQLException("Invalid name: " + name);
    return name;
  }
}
