/* Stand-in for outside code (the database server, handed on to H2), written from this project's callers. */
package oracle.jdbc.h2;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.h2.tools.RunScript;

/**
 * Opens a connection to the H2 database that stands for the server: a jdbc:h2: URL as it is (in
 * Oracle mode), a jdbc:oracle:thin:@host:port:sid URL as the H2 server at host:port, database sid.
 * A new database first gets the server's own objects (server.sql); each session then works in the
 * schema of its user, with MDSYS on its search path.
 */
public class H2Database {

  /**
   * The driver also takes a service name (@//host:port/service) and connect descriptors; this
   * pattern takes only host:port:sid, so h2Url gives null for them.
   */
  private static final Pattern THIN = Pattern.compile("jdbc:oracle:thin:@([^:/]+):(\\d+):(\\w+)");

  private static final String SCRIPT = "server.sql";
  private static final String SCRIPT_FILE = "stubs/oracle/jdbc/h2/" + SCRIPT;

  /** The H2 URL standing for the given one; null if it is neither form. */
  public static String h2Url(String url) {
    Matcher thin = THIN.matcher(url);
    if (thin.matches())
      url = "jdbc:h2:tcp://" + thin.group(1) + ":" + thin.group(2) + "/" + thin.group(3);
    else if (!url.startsWith("jdbc:h2:"))
      return null;
    return url.toUpperCase().contains(";MODE=") ? url : url + ";MODE=Oracle";
  }

  public static Connection connect(String h2Url, String user, String password)
    throws SQLException {
    Connection conn = DriverManager.getConnection(h2Url, user, password);
    try (Statement stmt = conn.createStatement()) {
      if (!installed(conn))
        runScript(conn);
      String schema = "\"" + conn.getMetaData().getUserName().replace("\"", "\"\"") + "\"";
      stmt.execute("CREATE SCHEMA IF NOT EXISTS " + schema);
      stmt.execute("SET SCHEMA " + schema);
      stmt.execute("SET SCHEMA_SEARCH_PATH " + schema + ", MDSYS");
    }
    catch (SQLException e) {
      conn.close();
      throw e;
    }
    return conn;
  }

  /** Whether the script has run: its last object is there. */
  private static boolean installed(Connection conn) throws SQLException {
    try (Statement stmt = conn.createStatement();
         ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.ROUTINES"
           + " WHERE ROUTINE_SCHEMA = 'SDO_NET' AND ROUTINE_NAME = 'IS_GEODETIC'")) {
      return rs.next() && rs.getInt(1) > 0;
    }
  }

  /** Runs server.sql: on the classpath next to this class, or else under the working directory. */
  private static void runScript(Connection conn) throws SQLException {
    InputStream in = H2Database.class.getResourceAsStream(SCRIPT);
    try {
      if (in == null)
        in = new FileInputStream(SCRIPT_FILE);
      try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
        RunScript.execute(conn, reader);
      }
    }
    catch (IOException e) {
      throw new SQLException("Cannot read " + SCRIPT_FILE + " (nor " + SCRIPT
                             + " on the classpath)", e);
    }
  }
}
