/*
 * Logical network link that also exposes its geometry.
 */
package oracle.spatial.network.lod;

import oracle.spatial.geometry.JGeometry;

public interface SpatialNetLink extends LogicalNetLink
{
  public JGeometry getGeometry();
}
