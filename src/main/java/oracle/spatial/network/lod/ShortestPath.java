package oracle.spatial.network.lod;

/**
 * ShortestPath provides methods to compute shortest path.
 * 
 * 
 *
 */
public interface ShortestPath {

  /**
   * Sets the initial analysis info. This is necessary when 
   * the initial path does not follow the default rule on creating
   * {@link oracle.spatial.network.lod.LODAnalysisInfo LODAnalysisInfo}
   * @param initialInfo
   */
  public void setInitialAnalysisInfo(LODAnalysisInfo initialInfo);
  /**
   * Gets the shortest path passing through PointOnNets in the mandatoryEdge
   * within given level of details. Constraint can be set to put restrictions 
   * on nodes/links.
   * @param mandatoryPath stores PointOnNet that the shorest path must connects to.
   * @param networkConstraint specifies the constraint on the path.
   * @param linkLevel the link level of this subPath.
   * @return LogicalSubPath which has only the minimal implementation.
   * @throws LODNetworkException
   */
  public LogicalSubPath shortestPath(
      PointOnNet[] mandatoryPath,
      PointOnNet[] startEdges,
      LODNetworkConstraint networkConstraint, int linkLevel)
      throws LODNetworkException;

  /**
   * Gets current LinkLevelSelector.
   * @return
   */
  public LinkLevelSelector getLinkLevelSelector();

  /**
   * Sets a new LinkLevelSelector.
   * @param linkLevelSelector
   */
  public void setLinkLevelSelector(LinkLevelSelector linkLevelSelector);

  /**
   * Gets current LinkCostCalculators.
   * @return
   */
  public LinkCostCalculator[] getLinkCostCalculators();

  /**
   * Sets a new LinkCostCalculators array.
   * @param newCalculators
   */
  public void setLinkCostCalculators(LinkCostCalculator[] newCalculators);

  /**
   * Gets the NodeCostCalculators.
   * @return
   */
  public NodeCostCalculator[] getNodeCostCalculators();

  /**
   * Sets the NodeCostCalculators.
   * @param newCalculators
   */
  public void setNodeCostCalculators(NodeCostCalculator[] newCalculators);

  /**
   * Set the owner of the shortest path instance.
   * @param analyst
   */
  public void setNetworkAnalyst(NetworkAnalyst analyst);

  /**
   * Creates a shallow copy of this object.
   */
  public ShortestPath clone();
}
