/*
 * Logical heavy path that also carries a geometry and can be reduced to a spatial path.
 */
package oracle.spatial.network.lod;

import oracle.spatial.geometry.JGeometry;

/** @undocumented
 * Interface SpatialHeavyPath.
 * 
 */
public interface SpatialHeavyPath extends LogicalHeavyPath
{
   public JGeometry getGeometry();
   public SpatialPath toSpatialPath();
}
