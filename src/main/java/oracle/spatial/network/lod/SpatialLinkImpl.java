/*
 * Standalone link that adds a geometry to the logical link data; the three constructors differ
 * only in whether a level is given and whether user data arrives already loaded or through an I/O
 * handler.
 */
package oracle.spatial.network.lod;

import oracle.spatial.geometry.JGeometry;

class SpatialLinkImpl extends LogicalLinkImpl
	implements SpatialLink
{
	private JGeometry geometry;

	protected SpatialLinkImpl(long id, long startNodeId,
			  long endNodeId, double cost, boolean bidirected,
								 boolean disabled, JGeometry geometry, LODUserDataIO userDataIO)
	{
		super(id, startNodeId, endNodeId, cost,
			  bidirected, disabled, userDataIO);
		this.geometry = geometry;
	}

	protected SpatialLinkImpl(long id, int level,
												 long startNodeId, long endNodeId,
												 double cost, boolean bidirected,
												 boolean disabled,
												 JGeometry geometry,
												 LODUserDataIO userDataIO)
	{
		super(id, level, startNodeId, endNodeId, cost,
			  bidirected, disabled, userDataIO);
		this.geometry = geometry;
	}

	/**
	 * Takes already-loaded user data; toStandAloneLink in SpatialNetLinkImpl uses this form.
	 */
	protected SpatialLinkImpl(long id, int level,
			  long startNodeId, long endNodeId, double cost, boolean bidirected,
								 boolean disabled, JGeometry geometry, CategorizedUserData userData)
	{
		super(id, level, startNodeId, endNodeId, cost, bidirected,
			  disabled, userData);
		this.geometry = geometry;
	}

	public JGeometry getGeometry()
	{
		return geometry;
	}
}
