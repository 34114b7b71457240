/*
 * Basic network whose bounding rectangle covers the geometries of all its nodes and links,
 * computed lazily on the first getMBR and kept in mbr. Nodes and links must be the spatial kinds,
 * since computeMBR casts them to reach their geometry.
 */
package oracle.spatial.network.lod;

import oracle.spatial.network.MBR;
import oracle.spatial.network.NetworkFactory;

class SpatialBasicNetworkImpl extends LogicalBasicNetworkImpl
  implements SpatialBasicNetwork
{
  MBR mbr=null;

  SpatialBasicNetworkImpl(String name,
                          int level)
  {
    super(name,level);
  }

  SpatialBasicNetworkImpl(String name,
                          int level,
                          int nNodes,
                          int nLinks)
  {
    super(name,level,nNodes,nLinks);
  }

  private SpatialBasicNetworkImpl(LogicalBasicNetworkImpl impl)
  {
    super(impl);
  }

  public MBR getMBR()
  {
    if(mbr==null)
        computeMBR();
    return mbr;
  }

  /**
   * Grows mbr in place: the first geometry's rectangle becomes mbr, and each later one is united
   * with it and copied back through setLow and setHigh. If mbr is already set, the new boxes are
   * added to it rather than starting over.
   */
  public void computeMBR()
  {

    LogicalNetNode[] nodes=getNodes();
    for(int i=0;i<nodes.length;i++)
    {
      MBR nodeGeomMbr=
        NetworkFactory.createMBR(((SpatialNetNode) nodes[i]).getGeometry());
      // the first geometry starts the bounding box
      if(mbr==null)
      {
        mbr=nodeGeomMbr;
        continue;
      }
      MBR tempMbr=mbr.unite(nodeGeomMbr);
      mbr.setLow(tempMbr.getLow());
      mbr.setHigh(tempMbr.getHigh());
    }

    LogicalNetLink[] links=getLinks();
    for(int i=0;i<links.length;i++)
    {
      MBR linkGeomMbr=
        NetworkFactory.createMBR(((SpatialNetLink) links[i]).getGeometry());
      if(mbr==null)
      {
        mbr=linkGeomMbr;
        continue;
      }
      MBR tempMbr=mbr.unite(linkGeomMbr);
      mbr.setLow(tempMbr.getLow());
      mbr.setHigh(tempMbr.getHigh());
    }
  }

  public Object clone()
         throws CloneNotSupportedException
  {
    LogicalBasicNetworkImpl basicLod=
      (LogicalBasicNetworkImpl) super.clone();
    SpatialBasicNetworkImpl lod=
      new SpatialBasicNetworkImpl(basicLod);
    // The copy holds the same MBR object, so an in-place update by computeMBR on either network is
    // seen by both.
    lod.mbr = mbr;
    return lod;
  }
}
