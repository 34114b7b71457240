/* Stand-in for outside code (the database server's declarations of this project's Java procedures), written from this project's callers. */
package oracle.jdbc.h2;

import java.sql.Clob;
import java.sql.Connection;

import oracle.spatial.network.lod.LODNetworkWrapper;

/**
 * The procedures of LODNetworkWrapper as the server runs them, declared in server.sql. H2 hands
 * each the calling session's Connection; the wrapper's method runs in that session
 * (KprbDriver.call), so its jdbc:oracle:kprb: connection is that session.
 */
public class LodProcedures {

  /** SDO_NET.SET_LOGGING_LEVEL(level), level 1 (fatal) to 6 (finest). */
  public static void setLoggingLevel(Connection session, int level) throws Exception {
    KprbDriver.call(session, () -> LODNetworkWrapper.setLoggingLevel(level));
  }

  /** SDO_NET.LOAD_CONFIG(config): the XML configuration of the networks, as a CLOB. */
  public static void loadConfig(Connection session, Clob config) throws Exception {
    KprbDriver.call(session, () -> LODNetworkWrapper.loadConfig(config));
  }
}
