/*
 * Standalone logical link that also exposes its geometry.
 */
package oracle.spatial.network.lod;

import oracle.spatial.geometry.JGeometry;

/** @undocumented
 * Interface SpatialLink.
 * 
 */
public interface SpatialLink extends LogicalLink
{
	public JGeometry getGeometry();
}
