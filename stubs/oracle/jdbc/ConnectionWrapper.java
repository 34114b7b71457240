/* Stand-in for outside code (the database driver's own objects), written from this project's callers. */
package oracle.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Set;

/**
 * Makes a connection of any JDBC driver an OracleConnection. Every call is handed on to the
 * wrapped object; the statements and result sets it returns are wrapped in turn, as
 * OracleCallableStatement, OraclePreparedStatement, Statement and OracleResultSet.
 * <p>
 * The driver behind has no object types: a Struct given to setObject is bound as its one
 * attribute. Statement text is handed through SqlTranslator first.
 */
public class ConnectionWrapper implements InvocationHandler {

  // methods whose first argument is statement text, handed through SqlTranslator
  private static final Set<String> SQL_METHODS =
    Set.of("prepareStatement", "prepareCall", "execute", "executeQuery", "executeUpdate",
           "executeLargeUpdate", "addBatch", "nativeSQL");

  private final Object target;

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
    return Proxy.newProxyInstance(ConnectionWrapper.class.getClassLoader(),
                                  new Class<?>[] {type}, new ConnectionWrapper(target));
  }

  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
    switch (method.getName()) {
    case "equals":
      return proxy == args[0];
    case "isLogicalConnection":
      return false;
    case "_getPC":
      return proxy;
    case "createOracleArray":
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
    }
    if (args != null && args[0] instanceof String && SQL_METHODS.contains(method.getName()))
      args[0] = SqlTranslator.translate((String) args[0]);

    Object result;
    try {
      result = method.invoke(target, args);
    }
    catch (InvocationTargetException e) {
      throw e.getCause();
    }

    if (result instanceof CallableStatement)
      return wrap(result, OracleCallableStatement.class);
    if (result instanceof PreparedStatement)
      return wrap(result, OraclePreparedStatement.class);
    if (result instanceof Statement)
      return wrap(result, Statement.class);
    if (result instanceof ResultSet)
      return wrap(result, OracleResultSet.class);
    return result;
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
