/*
 * Network node that adds a geometry to the logical node data, with conversion to a standalone
 * SpatialNodeImpl and a copy through clone.
 */
package oracle.spatial.network.lod;

import oracle.spatial.geometry.JGeometry;

class SpatialNetNodeImpl extends LogicalNetNodeImpl
  implements SpatialNetNode
{
  private JGeometry geometry;

  protected SpatialNetNodeImpl(long id, int partId, int linkLevel,
                            double cost, boolean isActive, int maxLinkLevel,
                            int numberOfInLinks, int numberOfOutLinks,
                            JGeometry geometry,
                           CategorizedUserData userData)
  {
    super(id, partId, linkLevel,cost,
          isActive, maxLinkLevel,
          numberOfInLinks, numberOfOutLinks,
          userData);
    this.geometry = geometry;
  }

  public JGeometry getGeometry()
  {
    return geometry;
  }

  /**
   * The standalone node keeps id, cost, active flag, max link level, geometry and user data;
   * partition id, link level and the in/out link counts are dropped.
   */
  public LogicalNode toStandAloneNode()
  {
    return new SpatialNodeImpl(this.getId(),this.getCost(),
                               this.isActive(),this.getMaxLinkLevel(),
                               geometry, this.getCategorizedUserData());
  }

  /**
   * Copies every field, cloning the user data when present so the copy can change it
   * independently; the geometry object is shared.
   */
  public Object clone() throws CloneNotSupportedException
  {
    CategorizedUserData userData=null;
    CategorizedUserData catData = getCategorizedUserData();
    if (null != catData)
      userData = (CategorizedUserData)catData.clone();
    SpatialNetNodeImpl spNetNode =
      new SpatialNetNodeImpl(this.getId(), this.getPartitionId(), this.getLinkLevel(),
                               this.getCost(),
                               this.isActive(), this.getMaxLinkLevel(),
                               this.getNumberOfInLinks(), this.getNumberOfOutLinks(),
                               this.getGeometry(),
                                userData);
    return spNetNode;
  }
}
