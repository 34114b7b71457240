/*
 * Lifecycle and transaction operations on a data source, each able to fail with
 * DataSourceException.
 */
package oracle.spatial.network.ds;

public interface IDataSource {

  public void open() throws DataSourceException;
  public void close() throws DataSourceException;
  public void commit() throws DataSourceException;
  public void rollback() throws DataSourceException;
}
