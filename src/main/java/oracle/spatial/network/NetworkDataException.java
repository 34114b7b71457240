package oracle.spatial.network;

/**
 * Thrown when network data is missing, duplicated or inconsistent.
 */
public class NetworkDataException extends Exception
{
  /**
   * Only a message is carried; no cause is attached.
   */
  public NetworkDataException(String message)
  {
    super(message);
  }
}
