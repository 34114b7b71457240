/*
 * Logical subpath that also exposes its geometry.
 */
package oracle.spatial.network.lod;

import oracle.spatial.geometry.JGeometry;

/** @undocumented
 * Interface SpatialSubPath.
 * 
 */
public interface SpatialSubPath extends LogicalSubPath
{
  public JGeometry getGeometry();
}
