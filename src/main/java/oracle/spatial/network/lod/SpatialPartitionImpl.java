/*
 * Partition whose bounding rectangle covers its nodes' and links' geometries, computed on the
 * first getMBR and kept in mbr; copies share that rectangle object.
 */
package oracle.spatial.network.lod;

import oracle.spatial.network.MBR;
import oracle.spatial.network.NetworkFactory;

class SpatialPartitionImpl extends LogicalPartitionImpl implements
  SpatialPartition
{
  MBR mbr = null;

  protected SpatialPartitionImpl(String name, int id, int levels) {
    // The fixed values 10, 2, 30 and 5 fill the max/min node and link counts of the fuller
    // constructor.
    super(name, id, levels, 10, 2, 30, 5);
  }

  protected SpatialPartitionImpl(String name, int id, int levels,
                         int maxNumNodes, int minNumNodes,
                         int maxNumLinks, int minNumLinks) {
    super(name, id, levels, maxNumNodes, minNumNodes,
          maxNumLinks, minNumLinks);
  }

  protected SpatialPartitionImpl(LogicalPartitionImpl impl)
  {
    super(impl);
  }

  protected SpatialPartitionImpl(SpatialPartitionImpl impl) {
    super(impl);
    mbr = impl.mbr;
  }

  public MBR getMBR() {
    if (mbr == null)
      computeMBR();
    return mbr;
  }

  /**
   * A non-empty node set starts a fresh rectangle from node 0 and unites the rest; each union is
   * written back into mbr through setLow and setHigh.
   */
  public void computeMBR() {
    LogicalNetNode[] nodes = getNodes();
    if (nodes.length > 0) {
      mbr = NetworkFactory.createMBR(((SpatialNetNode) nodes[0]).getGeometry());
      for (int i = 1; i < nodes.length; i++) {
        MBR nodeGeomMbr =
          NetworkFactory.createMBR(((SpatialNetNode) nodes[i]).getGeometry());
        MBR tempMbr = mbr.unite(nodeGeomMbr);
        mbr.setLow(tempMbr.getLow());
        mbr.setHigh(tempMbr.getHigh());
      }
    }

    LogicalNetLink[] links = getLinks();
    // With no nodes, link 0 seeds mbr only when none exists; the loop then starts at 0 and unites
    // link 0 again, which leaves the box unchanged. No nodes, no links and no earlier mbr leave it
    // null.
    if (mbr == null && links.length > 0)
      mbr = NetworkFactory.createMBR(((SpatialNetLink) links[0]).getGeometry());
    for (int i = 0; i < links.length; i++) {
      MBR linkGeomMbr =
        NetworkFactory.createMBR(((SpatialNetLink) links[i]).getGeometry());
      MBR tempMbr = mbr.unite(linkGeomMbr);
      mbr.setLow(tempMbr.getLow());
      mbr.setHigh(tempMbr.getHigh());
    }
  }

  public Object clone() throws CloneNotSupportedException {
    LogicalPartitionImpl basicLev =
      (LogicalPartitionImpl)super.clone();
    SpatialPartitionImpl lev = new SpatialPartitionImpl(basicLev);
    lev.mbr = mbr;
    return lev;
  }
}
