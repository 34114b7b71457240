/*
 * Heavy path that stores the path geometry alongside the links, nodes, costs and user data kept by
 * its parent.
 */
package oracle.spatial.network.lod;

import oracle.spatial.geometry.JGeometry;

class SpatialHeavyPathImpl extends LogicalHeavyPathImpl  implements SpatialHeavyPath
{
  private JGeometry geometry;

  public SpatialHeavyPathImpl(SpatialLink[] links, SpatialNode[] nodes,
                              double[] costs, JGeometry geometry,
                              CategorizedUserData userData, boolean reverse)
  {
    super(links,nodes,costs,userData,reverse);
    this.geometry = geometry;
  }

  public JGeometry getGeometry()
  {
	 return geometry;
  }

  /**
   * Keeps only the link and node ids, dropping the full link and node objects, and carries over
   * costs, geometry, user data and the reverse flag.
   */
  public SpatialPath toSpatialPath()
  {
    long[] linkIds = getLinkIds();
    long[] nodeIds = getNodeIds();
    return new SpatialPathImpl(linkIds, nodeIds, getCosts(), getGeometry(), getCategorizedUserData(), isReverse());
  }
}
