/*
 * Logical network node that also exposes its geometry.
 */
package oracle.spatial.network.lod;

import oracle.spatial.geometry.JGeometry;

public interface SpatialNetNode extends LogicalNetNode
{
  public JGeometry getGeometry();
}
