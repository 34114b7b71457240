/*
 * Path of link and node ids that also stores the path geometry.
 */
package oracle.spatial.network.lod;

import oracle.spatial.geometry.JGeometry;

class SpatialPathImpl extends LogicalPathImpl implements SpatialPath
{
  private JGeometry geometry;

  /**
   * Same as the full constructor with reverse set to false.
   */
  protected SpatialPathImpl(long[] links, long[] nodes, double[] cost,
                            JGeometry geometry, CategorizedUserData userData)
  {
    this(links,nodes,cost,geometry,userData,false);
  }

  protected SpatialPathImpl(long[] links, long[] nodes, double[] cost,
                            JGeometry geometry, CategorizedUserData userData,
                            boolean reverse)
  {
    super(links,nodes,cost,userData,reverse);
    this.geometry = geometry;
  }

  public JGeometry getGeometry()
  {
	return geometry;
  }
}
