package oracle.spatial.network.lod;

/**
 * MinimumSpanningTree computes a spanning tree of least total cost over the links of one link
 * level.
 */
public interface MinimumSpanningTree {
  /**
   * Computes a minimum spanning tree.
   * @param linkLevel the link level whose links span the tree.
   * @param networkConstraint restricts the nodes and links the tree may use; may be null.
   * @return the spanning tree.
   * @throws LODNetworkException
   */
  public SpanningTree minimumSpanningTree(int linkLevel,
      LODNetworkConstraint networkConstraint)
      throws LODNetworkException;
}
