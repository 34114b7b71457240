package oracle.spatial.network;

import java.io.Serializable;

import oracle.spatial.network.lod.FeatureMetadata;

/**
 * Describes a network: owner, name, category, geometry type, link direction, the geometry
 * metadata and tables of each kind of element, and the cost, duration and partition columns.
 * Table-name getters taking a boolean prefix the owner when it is true and the name has no schema.
 */
public interface NetworkMetadata extends Cloneable, Serializable
{
    /**
     * Returns the owner of the network.
     */
    public String getUser();

    /**
     * Returns the network name.
     */
    public String getName();

    /**
     * Returns the network ID.
     */
    public int getNetworkID();

    /**
     * Returns the network category: 0 logical, 1 spatial.
     */
    public int getCategory();

    /**
     * Sets the network category; values other than 0 (logical) and 1 (spatial) are ignored.
     */
    public void setCategory(int category);

    /**
     * Returns true if the network is logical.
     */
    public boolean isLogical();

    /**
     * Returns true if the network is spatial.
     */
    public boolean isSpatial();

    /**
     * Returns the network type; NDM:COMPLEX marks a complex network.
     */
    public String getType();

    /**
     * Sets the network type.
     */
    public void setType(String type);

    /**
     * Returns true unless the network type is NDM:COMPLEX.
     */
    public boolean isSimple();

    /**
     * Returns the geometry type: 0 none, 1 SDO, 2 LRS, 3 topology.
     */
    public int getGeometryType();

    /**
     * Sets the geometry type; a logical network keeps 0.
     */
    public void setGeometryType(int geometryType);

    /**
     * Returns true if the geometries are SDO geometries.
     */
    public boolean isSDOGeometry();

    /**
     * Returns true if the geometries are LRS geometries.
     */
    public boolean isLRSGeometry();

    /**
     * Returns true if the geometries are topology geometries.
     */
    public boolean isTopoGeometry();

    /**
     * Returns true if the network is geodetic.
     */
    public boolean isGeodetic();

    /**
     * Returns the link direction: 0 or 1 undirected, 2 directed.
     */
    public int getLinkDirection();

    /**
     * Returns true if the links are directed.
     */
    public boolean isDirected();

    /**
     * Returns true if the links are undirected.
     */
    public boolean isUndirected();

    /**
     * Returns the number of hierarchy levels.
     */
    public int getNoOfHierarchyLevels();

    /**
     * Sets the number of hierarchy levels.
     */
    public void setNoOfHierarchyLevels(int noOfHierarchyLevels);

    /**
     * Returns true if the network has more than one hierarchy level.
     */
    public boolean isHierarchical();

    /**
     * Returns the number of partitions; a stored 0 reads as 1.
     */
    public int getNoOfPartitions();

    /**
     * Returns true if the network tables are version-enabled.
     */
    public boolean isVersioned();

    /**
     * Returns the geometry metadata of the node table.
     */
    public GeometryMetadata getNodeGeomMetadata();

    /**
     * Returns the geometry metadata of the link table.
     */
    public GeometryMetadata getLinkGeomMetadata();

    /**
     * Returns the geometry metadata of the LRS table.
     */
    public GeometryMetadata getLRSGeomMetadata();

    /**
     * Returns the geometry metadata of the path table.
     */
    public GeometryMetadata getPathGeomMetadata();

    /**
     * Returns the geometry metadata of the subpath table.
     */
    public GeometryMetadata getSubPathGeomMetadata();

    /**
     * Sets the geometry metadata of the node table.
     */
    public void setNodeGeomMetadata(GeometryMetadata geomMetadata);

    /**
     * Sets the geometry metadata of the link table.
     */
    public void setLinkGeomMetadata(GeometryMetadata geomMetadata);

    /**
     * Sets the geometry metadata of the path table.
     */
    public void setPathGeomMetadata(GeometryMetadata geomMetadata);

    /**
     * Returns the node table name, or null if there is no node geometry metadata.
     */
    public String getNodeTableName(boolean withSchemaPrefix);

    /**
     * Returns the link table name, or null if there is no link geometry metadata.
     */
    public String getLinkTableName(boolean withSchemaPrefix);

    /**
     * Returns the path table name, or null if there is no path geometry metadata.
     */
    public String getPathTableName(boolean withSchemaPrefix);

    /**
     * Returns the subpath table name, or null if there is no subpath geometry metadata.
     */
    public String getSubPathTableName(boolean withSchemaPrefix);

    /**
     * Returns the path-link table name.
     */
    public String getPathLinkTableName(boolean withSchemaPrefix);

    /**
     * Returns the partition table name.
     */
    public String getPartitionTableName(boolean withSchemaPrefix);

    /**
     * Sets the partition table name.
     */
    public void setPartitionTableName(String partitionTableName);

    /**
     * Returns the partition BLOB table name.
     */
    public String getPartitionBlobTableName(boolean withSchemaPrefix);

    /**
     * Sets the partition BLOB table name.
     */
    public void setPartitionBlobTableName(String partitionBlobTableName);

    /**
     * Returns the component table name.
     */
    public String getComponentTableName(boolean withSchemaPrefix);

    /**
     * Sets the component table name.
     */
    public void setComponentTableName(String componentTableName);

    /**
     * Returns the node level table name.
     */
    public String getNodeLevelTableName(boolean withSchemaPrefix);

    /**
     * Returns the node cost column.
     */
    public String getNodeCostColumn();

    /**
     * Sets the node cost column.
     */
    public void setNodeCostColumn(String nodeCostColumn);

    /**
     * Returns the link cost column.
     */
    public String getLinkCostColumn();

    /**
     * Returns the node duration column.
     */
    public String getNodeDurationColumn();

    /**
     * Sets the node duration column.
     */
    public void setNodeDurationColumn(String nodeDurationColumn);

    /**
     * Returns the link duration column.
     */
    public String getLinkDurationColumn();

    /**
     * Sets the link duration column.
     */
    public void setLinkDurationColumn(String linkDurationColumn);

    /**
     * Returns the node partition column.
     */
    public String getNodePartitionColumn();

    /**
     * Sets the node partition column.
     */
    public void setNodePartitionColumn(String nodePartitionColumn);

    /**
     * Returns the link partition column.
     */
    public String getLinkPartitionColumn();

    /**
     * Sets the link partition column.
     */
    public void setLinkPartitionColumn(String linkPartitionColumn);

    /**
     * Returns the user data object of the metadata.
     */
    public Object getUserData();

    /**
     * Returns true if the network has user data.
     */
    public boolean containsUserData();

    /**
     * Returns the user data metadata of the network.
     */
    public UserDataMetadata getUserDataMetadata();

    /**
     * Adds a node user data attribute, if the network has user data.
     */
    public void addNodeData(String name, String type, int size) throws NetworkDataException;

    /**
     * Adds a link user data attribute, if the network has user data.
     */
    public void addLinkData(String name, String type, int size) throws NetworkDataException;

    /**
     * Adds a path user data attribute, if the network has user data.
     */
    public void addPathData(String name, String type, int size) throws NetworkDataException;

    /**
     * Adds a subpath user data attribute, if the network has user data.
     */
    public void addSubPathData(String name, String type, int size) throws NetworkDataException;

    /**
     * Deletes a node user data attribute.
     */
    public void deleteNodeData(String name);

    /**
     * Deletes a link user data attribute.
     */
    public void deleteLinkData(String name);

    /**
     * Deletes a path user data attribute.
     */
    public void deletePathData(String name);

    /**
     * Deletes a subpath user data attribute.
     */
    public void deleteSubPathData(String name);

    /**
     * Returns the history metadata, or null if the network keeps no history.
     */
    public HistoryMetadata getHistoryMetadata();

    /**
     * Returns the feature metadata, or null if there is none.
     */
    public FeatureMetadata getFeatureMetadata();
}
