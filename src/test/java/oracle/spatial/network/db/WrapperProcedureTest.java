package oracle.spatial.network.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;

import oracle.spatial.network.lod.LODNetworkManager;
import oracle.spatial.network.lod.config.ConfigManager;
import oracle.spatial.util.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * LODNetworkWrapper's procedures called through SQL, as the server runs them, on an in-memory H2
 * database standing for the server.
 */
public class WrapperProcedureTest {

  private static final AtomicInteger DB = new AtomicInteger();

  private Connection conn;

  @Before
  public void connect() throws SQLException {
    conn = LODNetworkManager.getConnection("jdbc:h2:mem:WrapperProcedureTest" + DB.incrementAndGet(),
                                           "scott", "tiger");
  }

  @After
  public void restore() throws Exception {
    conn.close();
    ConfigManager.getConfigManager().loadConfig(
      new ByteArrayInputStream("<LODConfigs/>".getBytes(StandardCharsets.UTF_8)));
    Logger.setGlobalLevel(7);
  }

  private void call(String sql, Object value) throws SQLException {
    try (PreparedStatement ps = conn.prepareStatement(sql)) {
      ps.setObject(1, value);
      ps.execute();
    }
  }

  private static int batchSize(String network) {
    return ConfigManager.getConfigManager().getConfig(network).getNetworkIOConfig().getBatchSize();
  }

  @Test
  public void loggingLevelAndConfigAreSetThroughSql() throws Exception {
    // wrapper level 1 (fatal) is the logger's 9
    call("CALL SDO_NET.SET_LOGGING_LEVEL(?)", 1);
    assertEquals(9, Logger.getLogger("any").getLevel());

    call("CALL SDO_NET.LOAD_CONFIG(?)",
         "<LODConfigs><networkConfig><networkName>NET</networkName>"
         + "<networkIO><batchSize>50</batchSize></networkIO></networkConfig></LODConfigs>");
    assertEquals(50, batchSize("NET"));
    assertEquals(10000, batchSize("OTHER"));

    // a networkConfig without its networkName: refused, the loaded configuration stays
    try {
      call("CALL SDO_NET.LOAD_CONFIG(?)",
           "<LODConfigs><networkConfig><networkIO><batchSize>60</batchSize></networkIO>"
           + "</networkConfig></LODConfigs>");
      fail();
    }
    catch (SQLException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("A networkConfig element has no networkName."));
    }
    assertEquals(50, batchSize("NET"));
  }
}
