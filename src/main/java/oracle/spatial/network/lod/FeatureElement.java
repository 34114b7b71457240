package oracle.spatial.network.lod;

/**
 * A part of a feature on the network: a point on a node, a point on a link, or a line along a
 * link between two percentages.
 */
public interface FeatureElement
{
  /**
   * POINT_ON_NODE uses only the node id. POINT_ON_LINK and LINE use only the link id and the start
   * and end percentages.
   */
  public enum FeatureElementType
  {
    POINT_ON_NODE,
    POINT_ON_LINK,
    LINE,
  }

  /**
   * @return the type of this element.
   */
  public FeatureElementType getType();

  /**
   * @return the id of the link of a point on a link or of a line.
   */
  public long getLinkId();

  /**
   * @return the id of the node of a point on a node.
   */
  public long getNodeId();

  /**
   * @return the position of a point on a link, or where a line starts, as a fraction of the link
   *         from its start node.
   */
  public double getStartPercentage();

  /**
   * @return the position of a point on a link, or where a line ends, as a fraction of the link
   *         from its start node.
   */
  public double getEndPercentage();
}
