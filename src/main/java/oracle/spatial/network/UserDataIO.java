/*
 * Declares reading and writing a network's user data over a JDBC connection.
 */
package oracle.spatial.network;

import java.sql.Connection;

public interface UserDataIO {
  public abstract void readUserData(Connection c, Network net);
  public abstract void writeUserData(Connection c, Network net);
}
