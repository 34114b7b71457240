/*
 * Checked exception for LOD network errors that carries an integer error code, either unknown or
 * too many points.
 */
package oracle.spatial.network.lod;

public class LODNetworkException extends Exception
{
  public static final int ERROR_CODE_UNKNOWN = 0;
  public static final int ERROR_CODE_TOOMANYPOINTS = 1;

  /**
   * Stays ERROR_CODE_UNKNOWN when the exception is built from a message alone or wraps another
   * exception.
   */
  private int errorCode = ERROR_CODE_UNKNOWN;

  public LODNetworkException(String message)
  {
    this(message, ERROR_CODE_UNKNOWN);
  }

  public LODNetworkException(String message, int errorCode)
  {
    super(message);
    this.errorCode = errorCode;
  }

  public LODNetworkException(Exception e)
  {
    super(e);
  }

  public int getErrorCode()
  {
    return errorCode;
  }
}
