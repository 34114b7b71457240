/*
 * Network link that holds its end nodes as spatial node objects plus a geometry, and can turn
 * itself into a standalone SpatialLinkImpl or into an independent copy through clone.
 */
package oracle.spatial.network.lod;

import oracle.spatial.geometry.JGeometry;

class SpatialNetLinkImpl extends LogicalNetLinkImpl
  implements SpatialNetLink
{
  private JGeometry geometry;

  protected SpatialNetLinkImpl(long id, SpatialNetNode startNode,
                               SpatialNetNode endNode,
                            double cost, boolean bidirected,
                            boolean isActive, JGeometry geometry,
                            LODUserDataIO userDataIO)
  {
    super(id, startNode, endNode, cost,
          bidirected, isActive, userDataIO);
    this.geometry = geometry;
  }

  protected SpatialNetLinkImpl(long id, int level,
                                    SpatialNetNode startNode,
                                    SpatialNetNode endNode,
                                    double cost, boolean bidirected,
                                    boolean isActive,
                                    JGeometry geometry,
                                    LODUserDataIO userDataIO)
  {
    super(id, level, startNode, endNode, cost,
          bidirected, isActive, userDataIO);
    this.geometry = geometry;
  }

  protected SpatialNetLinkImpl(long id, int level,
                               SpatialNetNode startNode,
                               SpatialNetNode endNode,
                               double cost, boolean bidirected,
                               boolean isActive, JGeometry geometry,
                               CategorizedUserData userData)
  {
    super(id, level, startNode, endNode, cost, bidirected,
          isActive, userData);
    this.geometry = geometry;
  }

  public JGeometry getGeometry()
  {
    return geometry;
  }

  /**
   * The result refers to its end nodes only by id, so it can be used without the node objects;
   * level, cost, bidirected flag, geometry and user data come from this link.
   */
  public LogicalLink toStandAloneLink()
  {
    return new SpatialLinkImpl(this.getId(),this.getLevel(), this.getStartNodeId(),
                     this.getEndNodeId(), this.getCost(), this.isBidirected(),
                     this.isActive(), this.getGeometry(),
                     this.getCategorizedUserData());
  }

  /**
   * Each end node is cloned on its own, so the copy gets separate node objects; both ends must be
   * spatial nodes for the cast to succeed, and the geometry object itself is shared.
   */
  public Object clone() throws CloneNotSupportedException
  {
    CategorizedUserData userData=null;
    CategorizedUserData catData = getCategorizedUserData();
    // With no user data the copy gets null; otherwise it gets its own clone it can change
    // independently.
    if (null != catData)
      userData = (CategorizedUserData)catData.clone();
    // The level and active flag carry over.
    SpatialNetLinkImpl spNetLink =
      new SpatialNetLinkImpl(this.getId(),this.getLevel(),
                             (SpatialNetNode)this.getStartNode().clone(),
                             (SpatialNetNode)this.getEndNode().clone(),
                             this.getCost(),
                             this.isBidirected(), this.isActive(),
                             this.getGeometry(),
                             userData);
    return spNetLink;
  }

}
