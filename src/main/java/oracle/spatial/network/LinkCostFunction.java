package oracle.spatial.network;

/**
 * Computes link costs for a network; set through Network.setLinkCostFunction.
 */
public interface LinkCostFunction
{
  /**
   * Returns the cost of traversing the link, used in place of its stored cost.
   */
  public double getCost(Link link);
}
