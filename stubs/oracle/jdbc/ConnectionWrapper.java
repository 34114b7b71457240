/* Stand-in for outside code (the database driver's own objects), written from this project's callers. */
package oracle.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Struct;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.h2.tools.SimpleResultSet;

/**
 * Makes a connection of any JDBC driver an OracleConnection. Every call is handed on to the
 * wrapped object; the statements and result sets it returns are wrapped in turn, as
 * OracleCallableStatement, OraclePreparedStatement, Statement and OracleResultSet.
 * <p>
 * The driver behind has no object types: a Struct given to setObject is bound as its one
 * attribute. Statement text is handed through SqlTranslator first. A BLOB read by a
 * "SELECT column FROM table WHERE condition FOR UPDATE" statement is a locator (BlobLocator):
 * what is written to it is stored in the locked rows.
 * <p>
 * The driver behind has no OUT parameters. A procedure or function with OUT parameters (in the
 * stand-in, a Java function of the server) is given NULL in their places and returns their values
 * as its one result row, in the order of their places; a cursor is given as its rows (an array of
 * rows, each an array of values) and read back as a result set, an ARRAY as its elements (an
 * array of values) and read back as an Array.
 */
public class ConnectionWrapper implements InvocationHandler {

  // methods whose first argument is statement text, handed through SqlTranslator
  private static final Set<String> SQL_METHODS =
    Set.of("prepareStatement", "prepareCall", "execute", "executeQuery", "executeUpdate",
           "executeLargeUpdate", "addBatch", "nativeSQL");

  // a one-column SELECT ... FOR UPDATE, whose BLOBs are locators: column, table, condition
  private static final Pattern FOR_UPDATE = Pattern.compile(
    "\\s*SELECT\\s+([\\w$#\"]+)\\s+FROM\\s+([\\w$#.\"]+)\\s+WHERE\\s+(.*?)\\s+FOR\\s+UPDATE\\s*",
    Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

  private final Object target;

  // of a FOR_UPDATE statement and its result sets: its connection, the UPDATE that stores a
  // locator's value, and the parameters bound to the statement, by index
  private Connection connection;
  private String locatorUpdate;
  private final Map<Integer, Object> parameters = new HashMap<>();

  // of a callable statement: the SQL types of its OUT parameters by place, and the row of
  // their values that the call returned
  private final TreeMap<Integer, Integer> outTypes = new TreeMap<>();
  private ResultSet outRow;

  // rows per batch set by setExecuteBatch, and the rows queued so far
  private int executeBatch = 1;
  private int queued = 0;

  private ConnectionWrapper(Object target) {
    this.target = target;
  }

  public static OracleConnection wrap(Connection conn) {
    return (OracleConnection) wrap(conn, OracleConnection.class);
  }

  private static Object wrap(Object target, Class<?> type) {
    return wrap(new ConnectionWrapper(target), type);
  }

  private static Object wrap(ConnectionWrapper handler, Class<?> type) {
    return Proxy.newProxyInstance(ConnectionWrapper.class.getClassLoader(),
                                  new Class<?>[] {type}, handler);
  }

  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
    switch (method.getName()) {
    case "equals":
      return proxy == args[0];
    case "isLogicalConnection":
      // Always false in this stub; the driver gives true for a logical connection handed out by a
      // connection pool.
      return false;
    case "_getPC":
      return proxy;
    case "createOracleArray":
      // The collection type name in args[0] is ignored here; the driver builds an array of that
      // named type and fails on a name it does not know.
      return createArray((Connection) target, args[1]);
    case "setExecuteBatch":
      executeBatch = (Integer) args[0];
      return null;
    case "sendBatch":
      return sendBatch();
    case "executeUpdate":
      if (executeBatch > 1 && args == null) {
        ((PreparedStatement) target).addBatch();
        if (++queued >= executeBatch)
          sendBatch();
        return 0;
      }
      break;
    case "setObject":
      if (args[1] instanceof Struct)
        args[1] = ((Struct) args[1]).getAttributes()[0];
      break;
    case "registerOutParameter":
      outTypes.put((Integer) args[0], (Integer) args[1]);
      ((PreparedStatement) target).setNull((Integer) args[0], Types.NULL);
      return null;
    case "execute":
      outRow = null;
      break;
    }
    if (args != null && args.length == 1 && args[0] instanceof Integer
        && outTypes.containsKey(args[0]) && method.getName().startsWith("get"))
      return outValue(method.getName(), (Integer) args[0]);
    if (args != null && args[0] instanceof String && SQL_METHODS.contains(method.getName()))
      args[0] = SqlTranslator.translate((String) args[0]);
    if (locatorUpdate != null && target instanceof PreparedStatement
        && method.getName().startsWith("set") && args != null && args.length >= 2
        && args[0] instanceof Integer)
      parameters.put((Integer) args[0], method.getName().equals("setNull") ? null : args[1]);

    Object result;
    try {
      result = method.invoke(target, args);
    }
    catch (InvocationTargetException e) {
      throw e.getCause();
    }

    if (result instanceof Blob && locatorUpdate != null) {
      Blob blob = (Blob) result;
      return new BlobLocator(blob.getBytes(1, (int) blob.length()), connection, locatorUpdate,
                             parameters);
    }
    ConnectionWrapper handler = new ConnectionWrapper(result);
    Matcher forUpdate = method.getName().equals("prepareStatement")
      ? FOR_UPDATE.matcher((String) args[0]) : null;
    if (forUpdate != null && forUpdate.matches()) {
      handler.connection = (Connection) target;
      handler.locatorUpdate = "UPDATE " + forUpdate.group(2) + " SET " + forUpdate.group(1)
        + " = ? WHERE " + forUpdate.group(3);
    }
    else if (result instanceof ResultSet && locatorUpdate != null) {
      handler.connection = connection;
      handler.locatorUpdate = locatorUpdate;
      handler.parameters.putAll(parameters);
    }
    if (result instanceof CallableStatement)
      return wrap(handler, OracleCallableStatement.class);
    if (result instanceof PreparedStatement)
      return wrap(handler, OraclePreparedStatement.class);
    if (result instanceof Statement)
      return wrap(handler, Statement.class);
    if (result instanceof ResultSet)
      return wrap(handler, OracleResultSet.class);
    return result;
  }

  /** The value of an OUT parameter, read by the getter of that name from the call's result row. */
  private Object outValue(String getter, int place) throws Throwable {
    if (outRow == null) {
      outRow = ((Statement) target).getResultSet();
      outRow.next();
    }
    int column = outTypes.headMap(place, true).size();
    if (outTypes.get(place) == OracleTypes.CURSOR) {
      Object[] rows = (Object[]) outRow.getObject(column);
      SimpleResultSet cursor = new SimpleResultSet();
      for (int i = 1; rows.length > 0 && i <= ((Object[]) rows[0]).length; i++)
        cursor.addColumn("C" + i, Types.JAVA_OBJECT, 0, 0);
      for (Object row : rows)
        cursor.addRow((Object[]) row);
      return wrap(cursor, OracleResultSet.class);
    }
    if (outTypes.get(place) == Types.ARRAY) {
      Object[] elements = (Object[]) outRow.getObject(column);
      return elements == null ? null
        : ((Statement) target).getConnection().createArrayOf("NUMERIC", elements);
    }
    try {
      return ResultSet.class.getMethod(getter, int.class).invoke(outRow, column);
    }
    catch (InvocationTargetException e) {
      throw e.getCause();
    }
  }

  private int sendBatch() throws SQLException {
    int count = 0;
    if (queued > 0) {
      for (int n : ((PreparedStatement) target).executeBatch())
        count += Math.max(n, 0);
      queued = 0;
    }
    return count;
  }

  /**
   * A SQL array of the elements, a Java array of long, int, double or String (boxed or not); the
   * named collection type is left to the element type.
   */
  private static java.sql.Array createArray(Connection conn, Object elements) throws SQLException {
    int n = java.lang.reflect.Array.getLength(elements);
    Object[] boxed = new Object[n];
    for (int i = 0; i < n; i++)
      boxed[i] = java.lang.reflect.Array.get(elements, i);

    Class<?> type = elements.getClass().getComponentType();
    String sqlType;
    if (type == long.class || type == Long.class)
      sqlType = "BIGINT";
    else if (type == int.class || type == Integer.class)
      sqlType = "INTEGER";
    else if (type == double.class || type == Double.class)
      sqlType = "DOUBLE";
    else if (type == String.class)
      sqlType = "VARCHAR";
    else
      throw new SQLException("No SQL type for array elements of " + type);
    return conn.createArrayOf(sqlType, boxed);
  }
}
