package oracle.spatial.network.lod;

/**
 * Constraint Interface
 * 
 * @param <T>
 *          Type of the object to be checked for constraint
 */
public interface Constraint<T>
{
  /**
   * checks whether given object satisfies given constraint
   * 
   * @param objectToCheck
   *          Object to be tested against constraint
   * @return true if constraint is satisfied, false otherwise
   */
  public boolean isSatisfied(T objectToCheck);
}
