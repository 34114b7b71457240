package oracle.spatial.network.lod.config;

import oracle.spatial.network.lod.LODNetworkException;

/**
 * Thrown when a configuration cannot be read or applied.
 */
public class LODConfigException extends LODNetworkException
{
  /**
   * Carries a message only; no cause is attached.
   */
  public LODConfigException(String message)
  {
    super(message);
  }
}
