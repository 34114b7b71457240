/*
 * Logical path that also exposes its geometry.
 */
package oracle.spatial.network.lod;

import oracle.spatial.geometry.JGeometry;

/** @undocumented
 * Interface SpatialPath.
 * 
 */
public interface SpatialPath extends LogicalPath
{
  public JGeometry getGeometry();
}
