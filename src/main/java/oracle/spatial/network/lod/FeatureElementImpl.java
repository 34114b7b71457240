package oracle.spatial.network.lod;

/**
 * The feature element implementation.
 */
public class FeatureElementImpl implements FeatureElement
{
  /**
   * The id that does not apply to the element type (the link id of a point on a node, the node id
   * of a link element), as paths mark a missing link.
   */
  private static final long NO_ID = Long.MIN_VALUE;

  private FeatureElementType type;
  /**
   * Each constructor sets one id, so the other id keeps NO_ID.
   */
  private long nodeId = NO_ID;
  private long linkId = NO_ID;
  /**
   * The percentages of a point on a node stay 0.0.
   */
  private double startPercentage;
  private double endPercentage;

  /**
   * Creates a point on the given node.
   */
  public FeatureElementImpl(long nodeId)
  {
    this.type = FeatureElementType.POINT_ON_NODE;
    this.nodeId = nodeId;
  }

  /**
   * Creates a point on the given link; its start and end percentages are both the given one.
   */
  public FeatureElementImpl(long linkId, double percentage)
  {
    this.type = FeatureElementType.POINT_ON_LINK;
    this.linkId = linkId;
    // Both are set, so code that reads a line from start to end handles a point as a zero-length
    // line.
    this.startPercentage = percentage;
    this.endPercentage = percentage;
  }

  /**
   * Creates a line along the given link.
   */
  public FeatureElementImpl(long linkId, double startPercentage, double endPercentage)
  {
    this.type = FeatureElementType.LINE;
    this.linkId = linkId;
    // No order or range is checked. A start above the end, such as 0.8 to 0.3, runs against the
    // link.
    this.startPercentage = startPercentage;
    this.endPercentage = endPercentage;
  }

  public FeatureElementType getType()
  {
    return type;
  }

  public long getLinkId()
  {
    return linkId;
  }

  public long getNodeId()
  {
    return nodeId;
  }

  public double getStartPercentage()
  {
    return startPercentage;
  }

  public double getEndPercentage()
  {
    return endPercentage;
  }

  public String toString()
  {
    // A point on a link prints only its start percentage, which equals its end percentage.
    if (type == FeatureElementType.POINT_ON_NODE)
      return type + " node " + nodeId;
    else if (type == FeatureElementType.POINT_ON_LINK)
      return type + " link " + linkId + " at " + startPercentage;
    else
      return type + " link " + linkId + " from " + startPercentage + " to " + endPercentage;
  }
}
