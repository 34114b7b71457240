/*
 * Logical partition that also exposes a bounding rectangle and a way to recompute it.
 */
package oracle.spatial.network.lod;

import oracle.spatial.network.MBR;

/** @undocumented
 * Interface SpatialPartition.
 * 
 */
public interface SpatialPartition extends LogicalPartition
{
  public MBR getMBR();
  public void computeMBR();
}
