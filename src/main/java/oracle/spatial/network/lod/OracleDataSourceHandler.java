/*
 * Builds an Oracle JDBC DataSource from a connect string, user name and password. Each call
 * creates a new OracleDataSource, and setting these properties opens no connection until a caller
 * asks the DataSource for one.
 */
package oracle.spatial.network.lod;

import java.sql.SQLException;

import javax.sql.DataSource;

import oracle.jdbc.pool.OracleDataSource;

class OracleDataSourceHandler implements DataSourceHandler
{
    public OracleDataSourceHandler()
    {
    }

   public DataSource getDataSource(String connectString, 
                                   String userName, 
                                   String password)
             throws SQLException
    {
        // The OracleDataSource constructor declares SQLException, which getDataSource passes on.
        OracleDataSource oracleDataSource = new OracleDataSource();
        oracleDataSource.setURL(connectString);
        oracleDataSource.setUser(userName);
        oracleDataSource.setPassword(password);

        return oracleDataSource;
    }
}
