package oracle.spatial.network.lod;

/**
 * SingleSourceShortestPaths provides methods to compute shortest paths from given
 * node /link to other all the nodes/links specificed by targetSet within 
 * given level of details. Constraint can be set to put restrictions on nodes/links.
 * 
 */
public interface SingleSourceShortestPaths {
  /**
   * Gets all the LogicalLightSubPaths from search PointOnNets to PointOnNets specified by targets.
   * @param sources searching sources
   * @param target the goals
   * @param networkConstraint specifies the constraint on the path.
   * @param linkLevel the link level of this subPaths.
   * @return a set of LogicalLightSubPath which has only the minimal implementation .
   */
  public LogicalLightSubPath[] shortestPathsLight(
      PointOnNet[] sources, 
      PointOnNet[][] target, 
      LODNetworkConstraint networkConstraint,
      int linkLevel)
      throws LODNetworkException;
  /**
   * Gets all the LogicalSubPaths from search PointOnNets to PointOnNets specified by targets.
   * @param sources searching sources
   * @param target the goals
   * @param networkConstraint specifies the constraint on the path.
   * @param linkLevel the link level of this subPaths.
   * @return a set of LogicalSubPath which includes all the data of path.
   */
  public LogicalSubPath[] shortestPaths(
      PointOnNet[] sources, 
      PointOnNet[][] target, 
      LODNetworkConstraint networkConstraint,
      int linkLevel)
      throws LODNetworkException;
  /**
   * Set the owner of the shortest path instance.
   * @param analyst
   */
  public void setNetworkAnalyst(NetworkAnalyst analyst);
  /**
   * Creates a shallow copy of this object.
   */
  public SingleSourceShortestPaths clone();

}
