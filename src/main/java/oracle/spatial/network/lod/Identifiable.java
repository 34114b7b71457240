package oracle.spatial.network.lod;

/**
 * Identifiable interface is implemented by network objects that carry an
 * identifier.
 *
 */
public interface Identifiable
{
  /**
   * Returns the unique identifier associated with this object.
   * 
   * @return The identifier associated with this object.
   */
  public long getId();
}
