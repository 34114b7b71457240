/*
 * Keeps an in-memory catalogue of user-defined data columns for one network, grouped by table type
 * (node, link, path, subpath) and by numbered category. Entries come either from rows of the MDSYS
 * user-data view, read by the connection constructor, or from the add methods; both go through
 * addUserData, which stores an upper-cased UserDataEntry and gives the name a slot in a
 * per-category index map kept in case-insensitive name order. The cached name arrays in
 * userDataNames are built only at the end of the connection constructor, so they reflect the
 * loaded rows, while entries and index maps follow every later add and delete.
 */
package oracle.spatial.network;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

class UserDataMetadataImpl implements UserDataMetadata
  {

    /**
     * Dictionary view queried for the metadata rows; if it does not exist, the connection
     * constructor leaves the catalogue empty.
     */
    private static final String USER_DATA_METADATA_VIEW_NAME = "MDSYS.ALL_SDO_NETWORK_USER_DATA";

    /**
     * Schema owner used to filter the view; set only by the connection constructor.
     */
    String p_owner;

    String p_networkName;

    /**
     * Table type to (upper-cased data name to entry); an inner map is created on the first add for
     * a type and stays even when every entry is deleted.
     */
    Map<String, Map<String, UserDataEntry>> userDataMap =
      new HashMap<String, Map<String, UserDataEntry>>();

    /**
     * Table type to an array indexed by category; each slot maps a data name to its position in
     * that category, 0 to size-1 in case-insensitive name order, or is null when the category
     * holds no data for that type.
     */
    Map<String, Map<String, Integer>[]> userDataIndexes =
      new HashMap<String, Map<String, Integer>[]>();

    /**
     * Table type to per-category name arrays, where array[c][i] is the name with index i in
     * category c; filled only by the connection constructor.
     */
    Map<String, String[][]> userDataNames =
      new HashMap<String, String[][]>();

    /**
     * One more than the largest category passed to addUserData; deletes never lower it.
     */
    int numCategories = 0;

    /**
     * Starts an empty catalogue with no owner; data comes only from the add methods, and the
     * cached name arrays stay empty.
     */
    public UserDataMetadataImpl(String networkName) {
      p_networkName = networkName;
    }


    /**
     * Loads every row of the view for this network and owner. Throws NetworkDataException when the
     * view exists but has no row for them, and returns an empty catalogue when the view itself is
     * absent.
     */
    public UserDataMetadataImpl(Connection con, String owner,
                              String networkName)
      throws SQLException, NetworkDataException {
      p_owner       = owner;
      p_networkName = networkName;

      PreparedStatement ps = null;
      ResultSet rs = null;
      try {
        if (!NetworkUtility
          .tableExists(con, USER_DATA_METADATA_VIEW_NAME)) {
          // The finally block still runs, but the name-array step after it is skipped, so every
          // map stays empty.
          return;
        }
        // Check to see if metadata exists before continuing
        ps = con.prepareStatement("SELECT COUNT(*) FROM " +
                                  USER_DATA_METADATA_VIEW_NAME +
                                  " WHERE NETWORK = ? AND OWNER = ?");
        ps.setString(1, networkName);
        ps.setString(2, owner);
        rs = ps.executeQuery();
        int count = 0;
        if (rs.next()) {
          count = rs.getInt(1);
        }
        // The count statement is closed here so ps and rs can be reused for the second query.
        if (rs != null)
          rs.close();
        if (ps != null)
          ps.close();
        if (count == 0) {
          throw new NetworkDataException("User data metadata not found!");
        }

        // Rows come grouped by category and sorted by name, but addUserData computes each position
        // by comparing names itself, so the final indexes do not depend on this order.
        ps = con.prepareStatement("SELECT * FROM "
                            + USER_DATA_METADATA_VIEW_NAME
                            + " WHERE NETWORK = ? AND OWNER = ? "+
                            " ORDER BY CATEGORY_ID, DATA_NAME");

        ps.setString(1, networkName);
        ps.setString(2, owner);
        rs = ps.executeQuery();
        while (rs.next()) {
          String tableType = rs.getString("TABLE_TYPE");
          String dataName  = rs.getString("DATA_NAME");
          String dataType  = rs.getString("DATA_TYPE");
          int dataLength   = rs.getInt("DATA_LENGTH");
          int categoryId   = rs.getInt("CATEGORY_ID");
          // Goes through the public add path, so a name repeated for one table type, even in
          // another category, aborts loading with NetworkDataException, and each category raises
          // numCategories as needed.
          addUserData(tableType, dataName, dataType, dataLength, categoryId);
        }
      } finally {
        // Each close is wrapped so that its failure cannot replace an exception thrown in the try
        // block.
        if (rs != null)
          try {
            rs.close();
          } catch (Exception ignore) {
          }
        if (ps != null)
          try {
            ps.close();
          } catch (Exception ignore) {
          }
      }

      // Builds the cached per-category name arrays for every table type that received data; this
      // runs only after a complete load.
      Iterator tables = userDataIndexes.keySet().iterator();
      while (tables.hasNext()) {
        String tableType = (String) tables.next();
        String[][] dataNameArray = getDataNameArray(userDataIndexes.get(tableType));
        userDataNames.put(tableType,dataNameArray);
      }
    }

  /**
   * Turns a category-indexed array of index maps into name arrays of length numCategories, placing
   * each name at its own index. Returns null for a null or empty array, and categories with no map
   * or an empty map stay null. Example: {A=0, C=1} in category 0 gives [[A, C], ...].
   */
  private String[][] getDataNameArray(Map<String, Integer>[] uc)
  {
    if (uc == null || uc.length == 0) return null;

    String[][] dataName = new String[numCategories][];
    for (int i=0; i <= numCategories && i < uc.length; i++) {
      Map<String, Integer> dataIndexMap = uc[i];
      if ((dataIndexMap == null) || (dataIndexMap.isEmpty()))
        continue;
      dataName[i] = new String[dataIndexMap.size()];
      Set<String> dataNames = dataIndexMap.keySet();
      Iterator<String>dni = dataNames.iterator();
      while(dni.hasNext()) {
        String name = dni.next();
         // Index maps hold 0 to size-1 without gaps, so every slot of dataName[i] receives a name.
         int idx = dataIndexMap.get(name);
         dataName[i][idx] = name;
      }
    }
    return dataName;
  }

    /**
     * Looks up by exact key; stored keys are upper-case, so a lower-case name finds nothing and
     * the caller gets null.
     */
    UserDataEntry getUserDataEntry(String tableType, String dataName) {
      Map<String, UserDataEntry> dataEntries = userDataMap.get(tableType);
      if (dataEntries == null) return null; 
      return dataEntries.get(dataName);
    }

    /**
     * Returns every stored name for the type across all categories, in hash-map order, or null
     * when nothing was ever added for it.
     */
    public String[] getDataNames(String tableType) {
      Map<String, UserDataEntry> dataEntries = userDataMap.get(tableType);
      if (dataEntries == null) return null;
      return dataEntries.keySet().toArray(new String[0]);
    }

    /**
     * Null when the type or name is unknown; the name must match the stored upper-case form.
     */
    public String getUserDataType(String tableType, String dataName) {
      UserDataEntry ude = getUserDataEntry(tableType, dataName);
      if (ude != null) return ude.getType();
      return null;
    }

    /**
     * Stores one entry and inserts its name into the category's index map; the caller must pass a
     * non-null dataEntries and a uc array long enough for category. The name is upper-cased first,
     * and the duplicate check covers every category of the table type because dataEntries is
     * shared by all of them.
     */
    private void addUserData(String tableType,
                             String dataName,
                             String dataType,
                             int dataLength,
                             int category,
                             Map<String, UserDataEntry> dataEntries,
                             Map<String, Integer>[] uc) throws NetworkDataException {
      String name = dataName.toUpperCase();

      if (dataEntries.containsKey(name)) {
          throw new NetworkDataException("User Data:" + name +
                                         " for " + tableType +
                                         " already exists..");
      }

      dataEntries.put(name,new UserDataEntry(p_networkName, tableType, name, dataType, dataLength, category));

      Map<String, Integer> dataIndexMap = uc[category];
      if (dataIndexMap == null) {
        dataIndexMap = new HashMap<String, Integer>();
        uc[category] = dataIndexMap;
      }

      /*
       * The following code will sort a new metadata in case-insensitive manner.
       * It assumes that current order is correct, i.e. it does not try to fix
       * incorrectly ordered metadata.
       */
      ArrayList<String> indexLE = new ArrayList<String>(dataIndexMap.size());
      // Collects every existing name that sorts after the new one, ignoring case; their count
      // decides where the new name goes.
      Iterator<String> iterator = dataIndexMap.keySet().iterator();
      while(iterator.hasNext()) {
        String  dataName2 = iterator.next();

        int relation = name.compareToIgnoreCase(dataName2);
        if (relation < 0) {
          /*
           * this column is less then existing column
           */
          indexLE.add(dataName2);
        }
      }

      /*
       * update indexMap
       */
      dataIndexMap.put(name, dataIndexMap.size() - indexLE.size());

      /*
       * update indexes which are greater then new column
       */
      for(iterator = indexLE.iterator();iterator.hasNext();) {
        // Example: {A=0, C=1} plus B collects C, so B gets 2 - 1 = 1 (the size is read before the
        // put), then C moves from 1 to 2.
        String dataName2 = iterator.next();
        int index = dataIndexMap.get(dataName2);
        dataIndexMap.put(dataName2, index + 1);
      }
    }

    /**
     * Returns 0 when the type or name is unknown, which cannot be told apart from a stored length
     * of 0.
     */
    public int getUserDataLength(String tableType, String dataName) {
      UserDataEntry ude = getUserDataEntry(tableType, dataName);
      if (ude != null) return ude.getLength();
      return 0;
    }

    /**
     * Deletes one name from a table type; the name is matched exactly, so it must be given in the
     * stored upper-case form.
     */
    public void deleteUserData(String tableType, String dataName) {
      deleteUserData(userDataMap.get(tableType), 
                     userDataIndexes.get(tableType),
                     dataName);
    }

    /**
     * Removes the entry, then removes the name from every category's index map and shifts higher
     * indexes down by one, keeping them 0 to size-1. Example: {A=0, B=1, C=2} minus B leaves {A=0,
     * C=1}. A category left empty is set to null, which getUserDataIndexMap then returns.
     */
    private void deleteUserData(Map<String, UserDataEntry> dataEntries, 
                                Map<String, Integer>[] uc,
                                String dataName) {
      /*
       * the following code assumes that order of indexes IS NOT modified
       * without updating indexMap
       */
      if (dataEntries != null && !dataEntries.isEmpty())
        dataEntries.remove(dataName);

      if (uc == null)
        return;

      for(int i=0;i<uc.length;i++) {
        Map<String, Integer> dataIndexMap = uc[i];

        Integer removed = (dataIndexMap != null) ? dataIndexMap.remove(dataName) : null;
        if (removed != null)
          for (Map.Entry<String, Integer> e : dataIndexMap.entrySet())
            if (e.getValue() > removed) e.setValue(e.getValue() - 1);

        // The array keeps its length, so numCategories and later adds into that slot are
        // unaffected.
        if (dataIndexMap != null && dataIndexMap.isEmpty())
          uc[i] = null;
      }
    }

    public String getNetworkName() {
      return p_networkName;
    }

    public String[] getNodeDataNames(int category) {
      return getUserDataNames(NODE_TABLE_TYPE, category);
    }

    public String[] getLinkDataNames(int category) {
      return getUserDataNames(LINK_TABLE_TYPE, category);
    }

    public String[] getPathDataNames(int category) {
      return getUserDataNames(PATH_TABLE_TYPE, category);
    }

    public String[] getSubPathDataNames(int category) {
      return getUserDataNames(SUBPATH_TABLE_TYPE, category);
    }

    /**
     * Reads the name arrays cached by the connection constructor; returns null for an unknown
     * type, for a category past the array, or for a category with no data. Names added or deleted
     * later are not reflected here.
     */
    public String[] getUserDataNames(String tableType, int category) {
      String[][] dn = userDataNames.get(tableType);
      if ( dn != null && dn.length >= category+1) return dn[category];
      return null;
    }

    /**
     * Returns a fresh array when given null, the same array when it is already long enough, and
     * otherwise a longer copy whose extra slots are null.
     */
    private Map[] extendArray(Map[] dataIndexMap, int length) {
      if (dataIndexMap==null)
        return new HashMap[length];
      if (length <= dataIndexMap.length)
        return dataIndexMap;
      Map[] rval = new Map[length];
      System.arraycopy(dataIndexMap, 0, rval, 0, dataIndexMap.length);
      return rval;
    }

    public void addNodeData(String dataName, String dataType, int dataLength, int category)
      throws NetworkDataException {

      addUserData(NODE_TABLE_TYPE, dataName, dataType, dataLength, category);
    }

    public void addLinkData(String dataName, String dataType, int dataLength, int category)
      throws NetworkDataException {

      addUserData(LINK_TABLE_TYPE, dataName, dataType, dataLength, category);
    }

    public void addPathData(String dataName, String dataType, int dataLength, int category)
      throws NetworkDataException {

      addUserData(PATH_TABLE_TYPE, dataName, dataType, dataLength, category);
    }

    public void addSubPathData(String dataName, String dataType, int dataLength, int category)
      throws NetworkDataException {

      addUserData(SUBPATH_TABLE_TYPE, dataName, dataType, dataLength, category);
    }

    /**
     * Public entry for all adds: creates the type's entry map and index array on first use, grows
     * the array to category+1, then delegates. category must be zero or more, since it indexes the
     * array directly.
     */
    public void addUserData(String tableType,
                             String dataName,
                             String dataType,
                             int dataLength,
                             int category)
    throws NetworkDataException {
      Map<String, UserDataEntry> dataEntries = userDataMap.get(tableType);
      Map<String, Integer>[] uc = userDataIndexes.get(tableType);
      if (dataEntries == null) {
        dataEntries = new HashMap<String, UserDataEntry>(1, 1);
        userDataMap.put(tableType,dataEntries);
      }
      if (uc == null) {
        uc = new Map[category+1];
        userDataIndexes.put(tableType, uc);
      } else if (uc.length < category+1) {
        uc=extendArray(uc,category+1);
        userDataIndexes.put(tableType, uc);
      }
      if (uc[category]==null) uc[category] =new HashMap<String, Integer>(1, 1);
      addUserData(tableType,
          dataName,
          dataType,
          dataLength,
          category,
          dataEntries,
          uc);
      // Keeps numCategories at the largest category plus one; for example, adding to category 2
      // first makes it 3 even though categories 0 and 1 are empty.
      if ((category+1) > numCategories)
        numCategories = category+1;
    }

    public String getNodeDataType(String dataName) {
      return getUserDataType(NODE_TABLE_TYPE, dataName);
    }

    public String getLinkDataType(String dataName) {
      return getUserDataType(LINK_TABLE_TYPE, dataName);
    }

    public String getPathDataType(String dataName) {
      return getUserDataType(PATH_TABLE_TYPE, dataName);
    }

    public String getSubPathDataType(String dataName) {
      return getUserDataType(SUBPATH_TABLE_TYPE, dataName);
    }

    public int getNodeDataLength(String dataName) {
      return getUserDataLength(NODE_TABLE_TYPE, dataName);
    }

    public int getLinkDataLength(String dataName) {
      return getUserDataLength(LINK_TABLE_TYPE, dataName);
    }

    public int getPathDataLength(String dataName) {
      return getUserDataLength(PATH_TABLE_TYPE, dataName);
    }

    public int getSubPathDataLength(String dataName) {
      return getUserDataLength(SUBPATH_TABLE_TYPE, dataName);
    }

    public void deleteNodeData(String dataName) {
      deleteUserData(NODE_TABLE_TYPE, dataName);
    }

    public void deleteLinkData(String dataName) {
      deleteUserData(LINK_TABLE_TYPE, dataName);
    }

    public void deletePathData(String dataName) {
      deleteUserData(PATH_TABLE_TYPE, dataName);
    }

    public void deleteSubPathData(String dataName) {
      deleteUserData(SUBPATH_TABLE_TYPE, dataName);
    }

    /**
     * Builds a new array on every call, so a caller may change it without affecting validDataType.
     */
    public String[] getSupportedDataTypes() {
      return new String[] {
        INTEGER_TYPE       ,
        NUMBER_TYPE        ,
        SDO_GEOMETRY_TYPE  ,
        VARCHAR2_TYPE      ,
        DATE_TYPE          ,
        TIMESTAMP_TYPE     ,
        OBJECT_TYPE        };      
    }

    /**
     * Matches ignoring case, so "varchar2" is accepted; null is rejected.
     */
    public boolean validDataType(String dataType) {
      if (dataType==null)
        return false;

      String[] sdt = getSupportedDataTypes();

      if (sdt != null) {
        for(int i = 0; i<sdt.length; i++) {
          if(dataType.compareToIgnoreCase(sdt[i])==0)
            return true;
        }
        return false;
      }
      return false;
    }

    /**
     * Accepts the four table types ignoring case, though the maps themselves are keyed by the
     * exact constants.
     */
    public boolean validTableType(String tableType) {
      if (tableType == null ) return false;
      if (tableType.compareToIgnoreCase(NODE_TABLE_TYPE) == 0) return true;
      if (tableType.compareToIgnoreCase(LINK_TABLE_TYPE) == 0) return true;
      if (tableType.compareToIgnoreCase(PATH_TABLE_TYPE) == 0) return true;
      if (tableType.compareToIgnoreCase(SUBPATH_TABLE_TYPE) == 0) return true;
      return false;           
    }

    /**
     * True only while no table type has been added; deleting every entry leaves the inner maps in
     * place, so the result stays false.
     */
    public boolean isEmpty() {
      return (userDataMap == null || userDataMap.isEmpty());
    }

    /**
     * Returns null rather than text when empty. Walks categories 0 to numCategories-1 and, within
     * each, the node, link, path and subpath names from the cached arrays, appending each entry's
     * own text.
     */
    public String toString() {
      if (isEmpty())
        return null;

      StringBuffer sb = new StringBuffer("UserDataMetadata:\n");
      for(int i = 0; i< numCategories; i++) {
        Map<String, Integer> dataIndexMap = null;

        String[] userDataNames = getNodeDataNames(i);
        if (userDataNames != null) {
        userDataNames = (String[]) OraTst.sortByID(userDataNames);   
        for(int j=0;j<userDataNames.length;j++) {
          UserDataEntry dataEntry = getUserDataEntry(NODE_TABLE_TYPE, userDataNames[j]);
          if (dataEntry != null)
            sb.append(dataEntry.toString());
        }
        }


        userDataNames = getLinkDataNames(i);
        if (userDataNames != null) {
        userDataNames = (String[]) OraTst.sortByID(userDataNames);   
        for(int j=0;j<userDataNames.length;j++) {
          UserDataEntry dataEntry = getUserDataEntry(LINK_TABLE_TYPE, userDataNames[j]);

          if (dataEntry != null)
            sb.append(dataEntry.toString());
        }
        }

        userDataNames = getPathDataNames(i);
        if (userDataNames != null) {
        userDataNames = (String[]) OraTst.sortByID(userDataNames);   
        for(int j=0;j<userDataNames.length;j++) {
          UserDataEntry dataEntry = getUserDataEntry(PATH_TABLE_TYPE, userDataNames[j]);

          if (dataEntry != null)
            sb.append(dataEntry.toString());
        }
        }

        userDataNames = getSubPathDataNames(i);
        if (userDataNames != null) {
        userDataNames = (String[]) OraTst.sortByID(userDataNames);   
        for(int j=0;j<userDataNames.length;j++) {
          UserDataEntry dataEntry = getUserDataEntry(SUBPATH_TABLE_TYPE, userDataNames[j]);

          if (dataEntry != null)
            sb.append(dataEntry.toString());
        }
        } 
      }

      return sb.toString();
    }

    /**
     * Upper-cases the name before the lookup, so unlike the type and length getters it matches in
     * any case; a null name gives false.
     */
    public boolean containsUserData(String tableType, String dataName) {
      Map<String, UserDataEntry> dataEntries = userDataMap.get(tableType);
      return (dataEntries != null && dataName != null && dataEntries.containsKey(dataName.toUpperCase()));
    }

    public boolean containsNodeUserData(String dataName) {
      return containsUserData(NODE_TABLE_TYPE, dataName);
    }

    public boolean containsLinkUserData(String dataName) {
      return containsUserData(LINK_TABLE_TYPE, dataName);
    }

    public boolean containsPathUserData(String dataName) {
      return containsUserData(PATH_TABLE_TYPE, dataName);
    }

    public boolean containsSubPathUserData(String dataName) {
      return containsUserData(SUBPATH_TABLE_TYPE, dataName);
    }

    public Map<String, Integer> getNodeDataIndexMap(int category) {
      return getUserDataIndexMap(NODE_TABLE_TYPE, category);
    }

    public Map<String, Integer> getLinkDataIndexMap(int category) {
      return getUserDataIndexMap(LINK_TABLE_TYPE, category);
    }

    public Map<String, Integer> getPathDataIndexMap(int category) {
      return getUserDataIndexMap(PATH_TABLE_TYPE, category);
    }

    public Map<String, Integer> getSubPathDataIndexMap(int category) {
      return getUserDataIndexMap(SUBPATH_TABLE_TYPE, category);
    }

    /**
     * Returns the stored map itself, so changes made by the caller alter the indexes; null for an
     * unknown type, a category past the array, or an emptied category.
     */
    public Map<String, Integer> getUserDataIndexMap(String tableType, int category) {
      Map<String, Integer>[] uc = userDataIndexes.get(tableType);
      if (uc == null || uc.length < category+1) return null;
      return uc[category];
    }

    public int getNumberOfCategories() {
      return numCategories;
    }

    /**
     * The no-argument name getters read category 0.
     */
    public String[] getNodeDataNames() {
      return getNodeDataNames(DEFAULT_USER_DATA_CATEGORY);
    }

    public String[] getLinkDataNames() {
      return getLinkDataNames(DEFAULT_USER_DATA_CATEGORY);
    }

    public String[] getPathDataNames() {
      return getPathDataNames(DEFAULT_USER_DATA_CATEGORY);
    }

    public String[] getSubPathDataNames() {
      return getSubPathDataNames(DEFAULT_USER_DATA_CATEGORY);
    }

    public String[] getUserDataNames(String tableType) {
      return getUserDataNames(tableType,DEFAULT_USER_DATA_CATEGORY);
    }

    /**
     * Position of the name in the category's index map, or -1 when the type, category or name is
     * unknown; the name is matched exactly.
     */
    public int getUserDataIndex(String tableType, String dataName, int category) {
      Map<String, Integer> dataIndexMap;

      dataIndexMap = getUserDataIndexMap(tableType, category);
      if (dataIndexMap != null) {
        Integer index = dataIndexMap.get(dataName);
        if (index != null)
          return index;
      }
      return -1;
    }
  }
