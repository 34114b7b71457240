package oracle.spatial.network.lod.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import oracle.jdbc.OracleConnection;
import oracle.spatial.util.Logger;

/**
 * Builds statements that select or delete the rows of a table whose id is in a list of ids. The
 * ids are bound as one SDO_NUMBER_ARRAY collection to the first placeholder and read through
 * table(), so the statement text stays the same whatever the number of ids. Placeholders in the
 * trailing clause are numbered from 2 on.
 */
public class QueryUtility
{
  private final static Logger logger = Logger.getLogger(QueryUtility.class.getName());

  /**
   * The most ids splitLongArray puts in one chunk.
   */
  private static final int MAX_IDS_PER_STATEMENT = 1000;

  // private constructor
  private QueryUtility()
  {
  }

  /**
   * Prepares
   * <code>SELECT columns FROM table alias[, extraFrom] WHERE idColumn IN (SELECT column_value
   * FROM table(?)) trailing</code>, with the ids bound to the first placeholder.
   *
   * @param conn an OracleConnection
   * @param table the table name
   * @param alias the alias of the table
   * @param columns the select list
   * @param idColumn the id column, as the statement names it
   * @param ids the ids; null selects every row, and then no placeholder is bound
   * @param extraFrom further tables of the FROM clause, with their aliases; may be null
   * @param trailing further conditions (starting with AND) and clauses; may be null
   * @return the prepared statement
   * @throws SQLException
   */
  public static PreparedStatement prepareIDListStatement(Connection conn, String table,
    String alias, String columns, String idColumn, long[] ids, String extraFrom, String trailing)
    throws SQLException
  {
    String sql = "SELECT " + columns + " FROM " +
      getIDListClause(table, alias, idColumn, ids, extraFrom, trailing);
    return prepareStatement(conn, sql, ids);
  }

  /**
   * Prepares
   * <code>DELETE FROM table alias WHERE idColumn IN (SELECT column_value FROM table(?))
   * trailing</code>, with the ids bound to the first placeholder. The arguments are those of
   * prepareIDListStatement; extraFrom is to be null, as a delete names one table.
   */
  public static PreparedStatement prepareDeleteIDListStatement(Connection conn, String table,
    String alias, String idColumn, long[] ids, String extraFrom, String trailing)
    throws SQLException
  {
    String sql = "DELETE FROM " +
      getIDListClause(table, alias, idColumn, ids, extraFrom, trailing);
    return prepareStatement(conn, sql, ids);
  }

  // the FROM list and the WHERE clause
  private static String getIDListClause(String table, String alias, String idColumn,
    long[] ids, String extraFrom, String trailing)
  {
    StringBuffer sb = new StringBuffer();
    sb.append(table).append(' ').append(alias);
    if (extraFrom != null)
      sb.append(", ").append(extraFrom);
    if (ids != null)
      sb.append(" WHERE ").append(idColumn).append(" IN ( SELECT column_value FROM table(?) ) ");
    else
      sb.append(" WHERE 1 = 1 ");
    if (trailing != null)
      sb.append(trailing);
    return sb.toString();
  }

  private static PreparedStatement prepareStatement(Connection conn, String sql, long[] ids)
    throws SQLException
  {
    // Only the SQL text is logged, not the bound ids.
    logger.debug("Query String: " + sql, "QueryUtility", "prepareStatement");
    PreparedStatement pstmt = conn.prepareStatement(sql);
    if (ids != null)
      pstmt.setArray(1, ((OracleConnection) conn).createOracleArray("SDO_NUMBER_ARRAY", ids));
    return pstmt;
  }

  /**
   * Splits ids into chunks of at most MAX_IDS_PER_STATEMENT ids, in their order. An empty array
   * gives no chunk.
   */
  public static long[][] splitLongArray(long[] ids)
  {
    // This rounds up: 2500 ids give 3 chunks, and 0 ids give none.
    int n = (ids.length + MAX_IDS_PER_STATEMENT - 1) / MAX_IDS_PER_STATEMENT;
    long[][] chunks = new long[n][];
    for (int i = 0; i < n; i++)
    {
      int from = i * MAX_IDS_PER_STATEMENT;
      // Only the last chunk can be shorter; with 2500 ids it holds 500.
      int length = Math.min(MAX_IDS_PER_STATEMENT, ids.length - from);
      chunks[i] = new long[length];
      System.arraycopy(ids, from, chunks[i], 0, length);
    }
    return chunks;
  }

  /**
   * The ids separated by ", ", for logging; null gives an empty string.
   */
  public static String arrayToString(long[] ids)
  {
    StringBuffer sb = new StringBuffer();
    if (ids != null)
    {
      for (int i = 0; i < ids.length; i++)
      {
        if (i > 0)
          sb.append(", ");
        sb.append(ids[i]);
      }
    }
    return sb.toString();
  }
}
