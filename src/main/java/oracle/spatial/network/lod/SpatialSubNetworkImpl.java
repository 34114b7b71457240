/*
 * Subnetwork whose bounding rectangle covers its nodes' and links' geometries, computed on the
 * first getMBR; unlike the partition, it replaces mbr with each union result instead of editing
 * the rectangle in place.
 */
package oracle.spatial.network.lod;

import oracle.spatial.network.MBR;
import oracle.spatial.network.NetworkFactory;

class SpatialSubNetworkImpl extends LogicalSubNetworkImpl implements
    SpatialSubNetwork
{
	MBR mbr = null;

	protected SpatialSubNetworkImpl(String name, int levels)
	{
		// Uses 10, 2, 30 and 5 for the max/min node and link counts.
		this(name,levels,10,2,30,5);
	}

	protected SpatialSubNetworkImpl(String name, int levels, int maxNumNodes, int minNumNodes, int maxNumLinks, int minNumLinks)
	{
		super(name, levels, maxNumNodes, minNumNodes, maxNumLinks, minNumLinks);
	}

	protected SpatialSubNetworkImpl(LogicalSubNetworkImpl impl)
	{
		super(impl);
	}

	protected SpatialSubNetworkImpl(SpatialSubNetworkImpl impl)
	{
		super(impl);
		mbr = impl.mbr;
	}

	public MBR getMBR() {
		if (mbr == null)
			computeMBR();
		return mbr;
	}

	public void computeMBR()
	{
		// The casts need getNodes and getLinks to return arrays created as SpatialNode[] and
		// SpatialLink[]; an array of a wider element type throws ClassCastException even if every
		// element is spatial.
		SpatialNode[] nodes = (SpatialNode[]) getNodes();
		for (int i=0; i<nodes.length; i++) {
			MBR nodeGeomMbr = NetworkFactory.createMBR(nodes[i].getGeometry());
			// the first geometry starts the bounding box
			if (mbr == null) {
				mbr = nodeGeomMbr;
				continue;
			}
			// Replaces the rectangle object rather than changing the one clones share.
			mbr = mbr.unite(nodeGeomMbr);
		}

		SpatialLink[] links = (SpatialLink[]) getLinks();
		for (int i=0; i<links.length; i++) {
			MBR linkGeomMbr = NetworkFactory.createMBR(links[i].getGeometry());
			if (mbr == null) {
				mbr = linkGeomMbr;
				continue;
			}
			mbr = mbr.unite(linkGeomMbr);
		}
	}

	public Object clone() throws CloneNotSupportedException
	{
		LogicalSubNetworkImpl basicLev = (LogicalSubNetworkImpl) super.clone();
		SpatialSubNetworkImpl lev = new SpatialSubNetworkImpl(basicLev);
		lev.mbr = mbr;
		return lev;
	}
}
