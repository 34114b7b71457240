/*
 * Standalone logical node that also exposes its geometry.
 */
package oracle.spatial.network.lod;

import oracle.spatial.geometry.JGeometry;

/** @undocumented
 * Interface SpatialNode.
 * 
 */
public interface SpatialNode extends LogicalNode
{
	public JGeometry getGeometry();
}
