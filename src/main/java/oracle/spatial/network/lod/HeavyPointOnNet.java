package oracle.spatial.network.lod;

/**
 * HeavyPointOnNet defines the predicates upon point on net to determine its 
 * heavy feature such as underlying node and link for the point.
 * 
 */
public class HeavyPointOnNet extends PointOnNet
{
  private LogicalNode node;

  private LogicalLink link;

  /**
   * Constructs a PointOnNet instance programmatically from a given LogicalNode
   * instance and a UserData instance to define the demand associated with the
   * LogicalNode.
   * 
   * @param node The logical node referenced by the network point.
   * @param demand The demand associated with this node.
   */
  public HeavyPointOnNet(LogicalNode node, UserData demand)
  {
    // The node must be non-null, since its id is read first; a point made this way has no link,
    // and getLink returns null.
    super(node.getId(), demand);
    this.node = node;
  }

  public HeavyPointOnNet(LogicalNode node, CategorizedUserData demand)
  {
    super(node.getId(), demand);
    this.node = node;
  }

  /**
   * Constructs a PointOnNet instance programmatically from a given LogicalLink
   * instance, a position on the LogicalLink, and a UserData instance to define
   * the demand associated with the LogicalLink.
   * 
   * @param link The logical link (edge) referenced by the network point.
   * @param linkPosition The position on the link that defines the network
   *          point.
   * @param demand The demand associated with this link.
   */
  public HeavyPointOnNet(LogicalLink link, double linkPosition, UserData demand)
  {
    // A point made from a link has no node, so getNode returns null.
    super(link.getId(), linkPosition, demand);
    this.link = link;
  }

  public LogicalNode getNode()
  {
    return this.node;
  }

  public LogicalLink getLink()
  {
    return this.link;
  }
}
