/*
 * Logical basic network that also exposes a bounding rectangle and a way to recompute it.
 */
package oracle.spatial.network.lod;

import oracle.spatial.network.MBR;

/** @undocumented
 * Interface SpatialBasicNetwork.
 * 
 */
public interface SpatialBasicNetwork extends LogicalBasicNetwork
{
  public MBR getMBR();
  public void computeMBR();
}
