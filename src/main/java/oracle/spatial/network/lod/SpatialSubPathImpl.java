package oracle.spatial.network.lod;

import oracle.spatial.geometry.JGeometry;

/**
 * An implementation class for objects in spatial sub path.
 * @see SpatialSubPath SpatialSubPath
 */
public class SpatialSubPathImpl extends LogicalSubPathImpl implements SpatialSubPath{
    
    /**
     * Null when no sub-network geometry was supplied; getGeometry returns it as stored.
     */
    private JGeometry geometry;

    /**
     * Constructs a new spatial sub path with the specified parent path, start index, start offset, end index, end offset, cost vector, geometry and user data.
     * <p>
     * It calls the super constructor with the corresponding parameters from input.
     * </p>
     * @param parentPath a <code>SpatialPath</code> object represents the parent of this path. Both start nodes and end nodes of the sub path are located on this parent path.
     * @param startIndex an <code>int</code> represents the index of node in this path which is the start node of this sub path.
     * @param startOffset a <code>double</code> represents the offset of start point on the start node.
     * @param endIndex an <code>int</code> represents the index of node in this path which is the end node of this sub path.
     * @param endOffset a <code>double</code> represents the offset of end point on the end node.
     * @param costs the cost vector of this sub path.
     * @param geometry a geometry object if sub network geometry is provided, <code>null</code> otherwise.
     * @param userData the user data related to this sub path.
     * @see JGeometry JGeometry
     */
    public SpatialSubPathImpl(SpatialPath parentPath,
                              int startIndex, double startOffset,
                              int endIndex, double endOffset,
                              double[] costs, JGeometry geometry,
                              CategorizedUserData userData) {
        // Index, offset, cost and user-data handling is left entirely to the logical sub path, so
        // this class adds only the geometry.
        super(parentPath, startIndex, startOffset, endIndex, endOffset,
              costs, userData);
        // Stored by reference, so later changes made by the caller to this geometry object show
        // through getGeometry.
        this.geometry = geometry;
    }

    /**
     * Gets the geometry of this spatial object of sub path.
     *
     * @return a <code>JGeometry</code> object if sub network geometry is provided, <code>null</code> otherwise.
     * @see JGeometry JGeometry
     */
    public JGeometry getGeometry() {
        // May be null, so callers must check before using the geometry.
        return this.geometry;
    }
}
