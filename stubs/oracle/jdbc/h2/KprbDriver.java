/* Stand-in for outside code (the database server's internal driver), written from this project's callers. */
package oracle.jdbc.h2;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import oracle.jdbc.ConnectionWrapper;

/**
 * The driver of Java code that the server runs as a procedure: jdbc:oracle:kprb: is the
 * connection of the session that calls the procedure. A procedure's entry point (an H2 Java
 * function whose first parameter is the calling session's Connection, as in LodProcedures) runs
 * its body through call; while the body runs, a kprb connection on that thread is that session,
 * handed out as an OracleConnection. The session's commit mode stays its caller's: setAutoCommit
 * on a kprb connection changes nothing, and close leaves the session open.
 */
public class KprbDriver implements Driver, InvocationHandler {

  public static final String URL = "jdbc:oracle:kprb:";

  private static final ThreadLocal<Connection> SESSION = new ThreadLocal<>();

  static {
    try {
      DriverManager.registerDriver(new KprbDriver());
    }
    catch (SQLException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  /** The body of a procedure. */
  public interface Body {
    void run() throws Exception;
  }

  /** Runs the body in the given session: kprb connections on this thread are that session. */
  public static void call(Connection session, Body body) throws Exception {
    Connection caller = SESSION.get();
    SESSION.set(session);
    try {
      body.run();
    }
    finally {
      SESSION.set(caller);
    }
  }

  public Connection connect(String url, Properties info) {
    if (!acceptsURL(url))
      return null;
    return ConnectionWrapper.wrap((Connection) Proxy.newProxyInstance(
      KprbDriver.class.getClassLoader(), new Class<?>[] {Connection.class}, this));
  }

  /** A call on a kprb connection goes to the session that runs a procedure on this thread. */
  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
    if (method.getName().equals("setAutoCommit") || method.getName().equals("close"))
      return null;
    if (method.getDeclaringClass() == Object.class)
      return method.invoke(this, args);
    Connection session = SESSION.get();
    if (session == null)
      throw new SQLException(URL + " is the session that calls a procedure; no procedure runs"
                             + " on this thread");
    try {
      return method.invoke(session, args);
    }
    catch (InvocationTargetException e) {
      throw e.getCause();
    }
  }

  /**
   * The server's internal driver also takes jdbc:default:connection:; this one takes only
   * jdbc:oracle:kprb:, whatever follows it.
   */
  public boolean acceptsURL(String url) {
    return url != null && url.startsWith(URL);
  }

  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
    return new DriverPropertyInfo[0];
  }

  public int getMajorVersion() {
    return 1;
  }

  public int getMinorVersion() {
    return 0;
  }

  public boolean jdbcCompliant() {
    return false;
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException();
  }
}
