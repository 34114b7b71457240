/*
 * Checked exception for data source operations, created with no detail, with a message, or
 * wrapping a cause.
 */
package oracle.spatial.network.ds;

public class DataSourceException extends Exception {

  private static final long serialVersionUID = 4933686400243367869L;


  public DataSourceException() {
  }

  public DataSourceException(String message) {
    super(message);
  }

  public DataSourceException(Throwable cause) {
    super(cause);
  }
}
