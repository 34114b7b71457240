package oracle.spatial.network.lod;

/**
 * PathFeature represents a physical path, and has a set of features 
 * and their cost.
 *
 */
public interface PathFeature extends Feature {

  /**
   * Used to return array of costs associated with the nodes/elements.
   * @return Returns the costs.
   */
  public double[] getCosts();

  /**
   * @return true if reverse is set else returns false.
   */
  public boolean isReverse();
}
