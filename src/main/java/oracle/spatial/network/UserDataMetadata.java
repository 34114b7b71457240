/*
 * Describes the user-defined data attached to one network's nodes, links, paths and subpaths,
 * where each data column has a name, a data type, a length and a numbered category. Callers add,
 * delete and query columns per table type, and read index maps that give each name its position
 * within a category.
 */
package oracle.spatial.network;

import java.io.Serializable;
import java.util.Map;

public interface UserDataMetadata extends Cloneable, Serializable {

    /**
     * Table-type keys passed as tableType to the generic methods; each node, link, path or subpath
     * method fixes one of them.
     */
    public static final String NODE_TABLE_TYPE    = "NODE" ;
    public static final String LINK_TABLE_TYPE    = "LINK" ;
    public static final String PATH_TABLE_TYPE    = "PATH" ;
    public static final String SUBPATH_TABLE_TYPE = "SUBPATH";

    /**
     * Data type names; the implementation's getSupportedDataTypes returns these seven and
     * validDataType compares against them ignoring case.
     */
    public static final String INTEGER_TYPE      = "INTEGER";
    public static final String NUMBER_TYPE       = "NUMBER";
    public static final String VARCHAR2_TYPE     = "VARCHAR2";
    public static final String SDO_GEOMETRY_TYPE = "SDO_GEOMETRY";
    public static final String DATE_TYPE         = "DATE";
    public static final String TIMESTAMP_TYPE    = "TIMESTAMP";
    public static final String OBJECT_TYPE       = "OBJECT";

    /**
     * Category used by the name getters that take no category argument.
     */
    public static final int    DEFAULT_USER_DATA_CATEGORY = 0;

    public String getNetworkName();

    public String[] getUserDataNames(String tableType);

    public String[] getNodeDataNames();

    public String[] getLinkDataNames();

    public String[] getPathDataNames();

    public String[] getSubPathDataNames();

    /**
     * In the implementation, position i of the returned array holds the name whose index is i in
     * that category, and null comes back when the category has no names.
     */
    public String[] getUserDataNames(String tableType, int category);

    public String[] getNodeDataNames(int category);

    public String[] getLinkDataNames(int category);

    public String[] getPathDataNames(int category);

    public String[] getSubPathDataNames(int category);

    public String getUserDataType(String tableType, String dataName);

    public String getNodeDataType(String dataName);

    public String getLinkDataType(String dataName);

    public String getPathDataType(String dataName);

    public String getSubPathDataType(String dataName);

    public int getUserDataLength(String tableType, String dataName);

    public int getNodeDataLength(String dataName);

    public int getLinkDataLength(String dataName);

    public int getPathDataLength(String dataName);

    public int getSubPathDataLength(String dataName);

    /**
     * In the implementation, a name already present for the same table type, in any category,
     * throws NetworkDataException.
     */
    public void addNodeData(String dataName, String dataType, int dataLength, int category) throws NetworkDataException;

    public void addLinkData(String dataName, String dataType, int dataLength, int category) throws NetworkDataException;

    public void addPathData(String dataName, String dataType, int dataLength, int category) throws NetworkDataException;

    public void addSubPathData(String dataName, String dataType, int dataLength, int category) throws NetworkDataException;

    public void deleteNodeData(String dataName);

    public void deleteLinkData(String dataName);

    public void deletePathData(String dataName);

    public void deleteSubPathData(String dataName);

    public String[] getSupportedDataTypes();

    public boolean validDataType(String dataType);

    public boolean isEmpty();

    public boolean containsNodeUserData(String dataName);

    public boolean containsLinkUserData(String dataName);

    public boolean containsPathUserData(String dataName);

    public boolean containsSubPathUserData(String dataName);

    /**
     * Maps each data name to its position within the category; getUserDataIndex reads one entry of
     * it and returns -1 when the name is absent.
     */
    public Map<String, Integer> getUserDataIndexMap(String tableType, int category);

    public int getUserDataIndex(String tableType, String dataName, int category);

    public Map<String, Integer> getNodeDataIndexMap(int category);

    public Map<String, Integer> getLinkDataIndexMap(int category);

    public Map<String, Integer> getPathDataIndexMap(int category);

    public Map<String, Integer> getSubPathDataIndexMap(int category);

    /**
     * One more than the largest category ever added.
     */
    public int getNumberOfCategories();
}
