/*
 * Standalone node that adds a geometry to the logical node data.
 */
package oracle.spatial.network.lod;

import oracle.spatial.geometry.JGeometry;

class SpatialNodeImpl extends LogicalNodeImpl
  implements SpatialNode
{
  private JGeometry geometry;

  /**
   * User data is reached through the I/O handler here; the other constructor takes it already
   * loaded, as toStandAloneNode in SpatialNetNodeImpl does.
   */
  protected SpatialNodeImpl(long id, double cost,
                            boolean active, int maxLinkLevel,
                            JGeometry geometry,
                            LODUserDataIO ioHandler)
  {
    super(id,cost,active,maxLinkLevel,ioHandler);
    this.geometry = geometry;
  }

  protected SpatialNodeImpl(long id, double cost,
                            boolean active, int maxLinkLevel,
                            JGeometry geometry,
                            CategorizedUserData userData)
  {
    super(id,cost,active,maxLinkLevel,userData);
    this.geometry = geometry;
  }


  public JGeometry getGeometry()
  {
	return geometry;
  }

}
