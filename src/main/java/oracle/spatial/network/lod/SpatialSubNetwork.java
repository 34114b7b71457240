/*
 * Logical subnetwork that also exposes a bounding rectangle and a way to recompute it.
 */
package oracle.spatial.network.lod;

import oracle.spatial.network.MBR;

/** @undocumented
 * Interface SpatialSubNetwork.
 * 
 */
public interface SpatialSubNetwork extends LogicalSubNetwork
{
	public MBR getMBR();
	public void computeMBR();
}
