/* Stand-in for outside code (the database server's SQL dialect, handed on to H2), written from this project's callers. */
package oracle.jdbc;

import java.util.List;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rewrites what the project's SQL says in the server's dialect and H2 (in Oracle mode) does not
 * take. ConnectionWrapper hands every statement text through translate before H2 sees it. Each
 * rule names the statements that need it; add a rule for each new form, nothing more.
 */
public class SqlTranslator {

  private static final int CI = Pattern.CASE_INSENSITIVE | Pattern.DOTALL;

  private static final Pattern BLOCK_CALL =
    Pattern.compile("\\s*begin\\s+([\\w$#.]+)\\s*(\\([^;]*\\))?\\s*;\\s*end\\s*;?\\s*", CI);

  private static final Pattern POINT_ORDINATE =
    Pattern.compile("\\b([A-Za-z][\\w$#]*\\.[A-Za-z][\\w$#]*)\\.SDO_POINT\\.([XYZ])\\b", CI);

  private static final Pattern COLLECTION_TABLE = Pattern.compile(
    "\\btable\\s*\\(\\s*(?:\\?|:\\w+)\\s*\\)(\\s+(?!(?:WHERE|ON|JOIN|INNER|LEFT)\\b)[A-Za-z]\\w*)?",
    CI);

  private static final Pattern UNIQUE = Pattern.compile("\\b(SELECT|COUNT\\s*\\()\\s*UNIQUE\\b", CI);

  private static final Pattern NOLOGGING = Pattern.compile("\\)\\s*NOLOGGING\\s*$", CI);

  private static final Pattern ADD_PRIMARY_KEY = Pattern.compile(
    "\\s*ALTER\\s+TABLE\\s+([\\w$#.]+)\\s+ADD\\s+CONSTRAINT\\s+[\\w$#]+\\s+PRIMARY\\s+KEY\\s*"
    + "\\(([^)]*)\\)\\s*", CI);

  private static final List<UnaryOperator<String>> RULES = List.of(
    // "begin sdo_net.create_node_table(?,...); end;" (NetworkFactory.create*Table): an anonymous
    // block that calls one procedure becomes a CALL.
    sql -> {
      Matcher m = BLOCK_CALL.matcher(sql);
      return m.matches() ? "CALL " + m.group(1) + (m.group(2) == null ? "()" : m.group(2)) : sql;
    },
    // "n.GEOMETRY.sdo_point.x" (NetworkFactory.createPartitionNetwork): an ordinate of a point
    // geometry, taken from the stored geometry by a server function.
    sql -> POINT_ORDINATE.matcher(sql).replaceAll("MDSYS.SDO_POINT_ORDINATE($1, '$2')"),
    // "... IN (SELECT column_value FROM table(?))" (QueryUtility), "FROM table(:varray) v"
    // (NetworkIOImpl): a collection of numbers (SDO_NUMBER_ARRAY) bound to a parameter, read as
    // a table of one column COLUMN_VALUE; a named placeholder counts as a ?.
    sql -> COLLECTION_TABLE.matcher(sql).replaceAll(
      m -> "UNNEST(CAST(? AS DECFLOAT ARRAY)) "
        + (m.group(1) == null ? "COLLECTION" : m.group(1).trim()) + "(COLUMN_VALUE)"),
    // "SELECT UNIQUE ...", "COUNT(UNIQUE ...)" (NetworkIOImpl): UNIQUE means DISTINCT.
    sql -> UNIQUE.matcher(sql).replaceAll("$1 DISTINCT"),
    // "create table ... ( ... ) NOLOGGING" (NetworkIOImpl's buffer tables): a table without redo
    // logging, which H2 has no word for; the word is left out.
    sql -> NOLOGGING.matcher(sql).replaceAll(")"),
    // "alter table T add constraint TPK primary key ( BUFFER_ID )" (NetworkIOImpl's buffer
    // tables): a primary key makes its columns NOT NULL, which H2 wants done first.
    sql -> {
      Matcher m = ADD_PRIMARY_KEY.matcher(sql);
      if (!m.matches())
        return sql;
      StringBuilder notNull = new StringBuilder();
      for (String column : m.group(2).split(","))
        notNull.append("ALTER TABLE ").append(m.group(1)).append(" ALTER COLUMN ")
          .append(column.trim()).append(" SET NOT NULL; ");
      return notNull + sql;
    }
  );

  public static String translate(String sql) {
    if (sql == null)
      return null;
    for (UnaryOperator<String> rule : RULES)
      sql = rule.apply(sql);
    return sql;
  }
}
