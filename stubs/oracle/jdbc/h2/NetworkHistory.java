/* Stand-in for outside code (the database server's network history procedure), written from this project's callers. */
package oracle.jdbc.h2;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.spatial.util.Util;

import org.h2.tools.SimpleResultSet;

/**
 * SDO_NET.DB_SYNC_GET_UPDATE, declared in server.sql, which reads the changes of a network that
 * its history tables record. A network with history is registered in USER_SDO_NETWORK_HISTORIES
 * with its node and link history tables; its node and link triggers add a row to them for each
 * change of a node or link:
 * <pre>
 *   node history: NODE_ID, OPERATION, CHANGE_TIME
 *   link history: LINK_ID, START_NODE_ID, END_NODE_ID, LINK_LEVEL, OPERATION, CHANGE_TIME
 * </pre>
 * OPERATION is 'INS', 'UPD' or 'DEL'; a link row has the columns of the link inserted or updated,
 * or of the link deleted.
 */
public class NetworkHistory {

  /**
   * ? = DB_SYNC_GET_UPDATE(network, since, nodes OUT, links OUT): the last change of each node and
   * link after since, and the time of the last of them (since if none). A procedure with OUT
   * values (see ConnectionWrapper) returns them as one row: the end time, then each cursor as its
   * rows.
   * <p>
   * nodes: NODE_ID, LINK_LEVEL, NEW_PARTITION_ID, SYNCED_PARTITION_ID, OPERATION: a row for each
   * partition that holds the node on a level of the partition table, its own or that of a node
   * linked to it (NEW_PARTITION_ID), with its own (SYNCED_PARTITION_ID).
   * links: LINK_ID, LINK_LEVEL, PARTITION_ID, OPERATION: a row for each level up to the link's and
   * each partition of its end nodes on that level.
   * A network without a partition table has one partition, 0, and its nodes are on level 1.
   */
  public static ResultSet dbSyncGetUpdate(Connection conn, String network, Timestamp since,
                                          Object nodes, Object links) throws SQLException {
    SimpleResultSet out = new SimpleResultSet();
    out.addColumn("END_TIME", Types.TIMESTAMP, 0, 0);
    out.addColumn("NODES", Types.JAVA_OBJECT, 0, 0);
    out.addColumn("LINKS", Types.JAVA_OBJECT, 0, 0);
    // H2 first asks for the columns alone
    if (conn.getMetaData().getURL().startsWith("jdbc:columnlist:"))
      return out;

    String nodeHistory, linkHistory, partitions, linkTable;
    try (PreparedStatement ps = conn.prepareStatement(
           "SELECT h.NODE_HISTORY_TABLE, h.LINK_HISTORY_TABLE, m.PARTITION_TABLE_NAME,"
           + " m.LINK_TABLE_NAME FROM MDSYS.USER_SDO_NETWORK_HISTORIES h,"
           + " MDSYS.USER_SDO_NETWORK_METADATA m WHERE h.NETWORK = ? AND m.NETWORK = h.NETWORK")) {
      ps.setString(1, network);
      try (ResultSet rs = ps.executeQuery()) {
        if (!rs.next())
          throw new SQLException("Network " + network + " has no history");
        nodeHistory = Util.checkSQLName(rs.getString(1), 128);
        linkHistory = Util.checkSQLName(rs.getString(2), 128);
        partitions = Util.checkSQLName(rs.getString(3), 128);
        linkTable = Util.checkSQLName(rs.getString(4), 128);
      }
    }

    Timestamp end = since;
    // the last change of each node: {operation}; of each link: {operation, start, end, level}
    Map<Long, Object[]> nodeChanges = new LinkedHashMap<>();
    Map<Long, Object[]> linkChanges = new LinkedHashMap<>();
    try (PreparedStatement ps = conn.prepareStatement("SELECT NODE_ID, CHANGE_TIME, OPERATION"
           + " FROM " + nodeHistory + " WHERE CHANGE_TIME > ? ORDER BY CHANGE_TIME")) {
      ps.setTimestamp(1, since);
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          end = later(end, rs.getTimestamp(2));
          nodeChanges.put(rs.getLong(1), new Object[] {rs.getString(3)});
        }
      }
    }
    try (PreparedStatement ps = conn.prepareStatement("SELECT LINK_ID, CHANGE_TIME, OPERATION,"
           + " START_NODE_ID, END_NODE_ID, LINK_LEVEL FROM " + linkHistory
           + " WHERE CHANGE_TIME > ? ORDER BY CHANGE_TIME")) {
      ps.setTimestamp(1, since);
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          end = later(end, rs.getTimestamp(2));
          linkChanges.put(rs.getLong(1), new Object[] {rs.getString(3), rs.getLong(4),
                                                       rs.getLong(5), rs.getInt(6)});
        }
      }
    }

    List<Object[]> nodeRows = new ArrayList<>();
    for (Map.Entry<Long, Object[]> change : nodeChanges.entrySet()) {
      long id = change.getKey();
      Object operation = change.getValue()[0];
      if (partitions == null) {
        nodeRows.add(new Object[] {id, 1, 0, 0, operation});
        continue;
      }
      for (int[] own : query(conn, "SELECT LINK_LEVEL, PARTITION_ID FROM " + partitions
                             + " WHERE NODE_ID = ? ORDER BY LINK_LEVEL", id))
        for (int[] holder : query(conn, "SELECT CAST(? AS INT) FROM DUAL UNION"
               + " SELECT p.PARTITION_ID FROM " + partitions + " p, " + linkTable + " l"
               + " WHERE p.LINK_LEVEL = ?"
               + " AND ((l.START_NODE_ID = ? AND l.END_NODE_ID = p.NODE_ID)"
               + " OR (l.END_NODE_ID = ? AND l.START_NODE_ID = p.NODE_ID)) ORDER BY 1",
               own[1], own[0], id, id))
          nodeRows.add(new Object[] {id, own[0], holder[0], own[1], operation});
    }

    List<Object[]> linkRows = new ArrayList<>();
    for (Map.Entry<Long, Object[]> change : linkChanges.entrySet()) {
      Object[] link = change.getValue();
      for (int level = 1; level <= Math.max(1, (Integer) link[3]); level++) {
        List<int[]> holders = partitions == null ? List.of(new int[] {0})
          : query(conn, "SELECT DISTINCT PARTITION_ID FROM " + partitions
                  + " WHERE LINK_LEVEL = ? AND NODE_ID IN (?, ?) ORDER BY 1", level, link[1],
                  link[2]);
        for (int[] holder : holders)
          linkRows.add(new Object[] {change.getKey(), level, holder[0], link[0]});
      }
    }

    out.addRow(end, nodeRows.toArray(new Object[0][]), linkRows.toArray(new Object[0][]));
    return out;
  }

  private static Timestamp later(Timestamp a, Timestamp b) {
    return b.after(a) ? b : a;
  }

  /** The rows of a query of whole numbers, with the values bound in order. */
  private static List<int[]> query(Connection conn, String sql, Object... values)
    throws SQLException {
    List<int[]> rows = new ArrayList<>();
    try (PreparedStatement ps = conn.prepareStatement(sql)) {
      for (int i = 0; i < values.length; i++)
        ps.setObject(i + 1, values[i]);
      try (ResultSet rs = ps.executeQuery()) {
        int columns = rs.getMetaData().getColumnCount();
        while (rs.next()) {
          int[] row = new int[columns];
          for (int i = 0; i < columns; i++)
            row[i] = rs.getInt(i + 1);
          rows.add(row);
        }
      }
    }
    return rows;
  }
}
