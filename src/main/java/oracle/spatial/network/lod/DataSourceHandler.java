/*
 * Interface that produces a JDBC DataSource from a URL and credentials.
 */
package oracle.spatial.network.lod;

import java.sql.SQLException;

import javax.sql.DataSource;

interface DataSourceHandler
{
    DataSource getDataSource(String url, String username, String password)
            throws SQLException;
}
