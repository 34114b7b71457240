package oracle.spatial.network.lod;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import oracle.spatial.util.Util;

/**
 * The feature layer metadata information of a network.
 * 
 */
public class FeatureMetadata
{
  private static final String     FEATURE_METADATA_TABLE_NAME =
                                                                "ALL_SDO_NETWORK_FEATURE";

  //A long value to FeatureLayer Metadata hash map.
  private LongHashMap<FeatureLayerMetadata> idToMetadataMap = new LongHashMap<FeatureLayerMetadata>();
  
  //FeatureLayer name to Metadata hash map.
  private HashMap<String, FeatureLayerMetadata> nameToMetadataMap = new HashMap<String, FeatureLayerMetadata>();
  
  // A list of all feature layer names, order by name.
  private String[]                featureLayerNames = null;
  
  // An array of all feature layer ids, order by feature layer id.
  private int[]                   featureLayerIds = null;

  /**
   * The metadata information such as feature layer names & Ids are retrieved
   * from ALL_SDO_NETWORK_FEATURE table. Constructs a feature meta data instance
   * using the information retrieved from the feature MetaData table.
   * 
   * @param con The connection
   * @param owner The owner of the network
   * @param networkName The name of the network 
   */
  public FeatureMetadata(Connection con, String owner, String networkName)
      throws LODNetworkException
  {
    // Ids are collected in name order here and sorted separately below, so the two arrays need not
    // line up index by index.
    ArrayList<Integer> idlist = new ArrayList<Integer>();
    ArrayList<String> namelist = new ArrayList<String>();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    String query =
        "SELECT FEATURE_LAYER_NAME, FEATURE_LAYER_ID, FEATURE_LAYER_TYPE, "
            + "       FEATURE_TABLE_NAME, "
            + "       RELATION_TABLE_NAME, HIERARCHY_TABLE_NAME "
            + " FROM " + FEATURE_METADATA_TABLE_NAME
            + " WHERE OWNER = ? AND NETWORK = ?"
            + " ORDER BY FEATURE_LAYER_NAME";
    try
    {
      // Both names are checked before binding; a failing check ends up as a LODNetworkException
      // from the catch below.
      owner = Util.checkSQLName(owner, 128);
      networkName = Util.checkSQLName(networkName, 128);
      stmt = con.prepareStatement(query);
      stmt.setString(1, owner);
      stmt.setString(2, networkName);
      rs = stmt.executeQuery();

      while (rs.next())
      {
        int col = 0;
        // Columns are read by an incrementing index, so this order must match the SELECT list
        // exactly.
        String featurename = Util.checkSQLName(rs.getString(++col), 128);
        int featureid = rs.getInt(++col);
        FeatureLayerMetadata.FeatureLayerType featureType = FeatureLayerMetadata.numberToFeatureLayerType(rs.getInt(++col));
        String featureTableName = Util.checkSQLName(rs.getString(++col), 128);
        String relTableName = Util.checkSQLName(rs.getString(++col), 128);
        String heirTableName = Util.checkSQLName(rs.getString(++col), 128);
        FeatureLayerMetadata mdata = new FeatureLayerMetadata(
          networkName, featureid, featurename, featureType, featureTableName,
          relTableName, heirTableName);
        
        //Map a long value to a FeatureLayerMetadata
        this.idToMetadataMap.put(featureid, mdata);
        
        //Map a String to a FeatureLayerMetadata
        this.nameToMetadataMap.put(featurename, mdata);
        
        //Add feature layer id and feature layer name to lists.
        idlist.add(featureid);
        namelist.add(featurename);
      }

      //Names arrive ordered by name from the query
      this.featureLayerNames = namelist.toArray(new String[namelist.size()]);

      //Construct a integer array containing different feature layers ids
      int numFeatureLayers = idlist.size();
      this.featureLayerIds = new int[numFeatureLayers];

      for (int i = 0; i < numFeatureLayers; i++)
        featureLayerIds[i] = idlist.get(i);
      
      //Sort the list
      Arrays.sort(this.featureLayerIds);
    }
    catch (Exception e)
    {
      // Any failure, SQL or name check, is wrapped; close errors in finally are ignored so they do
      // not hide it.
      throw new LODNetworkException(e);
    }
    finally
    {
      if (rs != null)
      {
        try
        {
          rs.close();
        }
        catch (Exception e1)
        {
        }
      }

      if (stmt != null)
      {
        try
        {
          stmt.close();
        }
        catch (Exception e1)
        {
        }
      }
    }
  }

  /**
   * Get number of feature layers.
   * 
   * @return The number of feature layers.
   */
  public int getNumberOfFeatureLayers()
  {
    return this.featureLayerIds.length;
  }

  /**
   * Get the feature layer Ids. Ids are sorted by id.
   * 
   * @return The feature layer Ids.
   */
  public int[] getFeatureLayerIds()
  {
    // Returns the internal array itself, so changes by the caller affect this object.
    return this.featureLayerIds;
  }

  /**
   * Get the feature layer names in an array ordered by name.
   * 
   * @return The feature layer names.
   */
  public String[] getFeatureLayerNames()
  {
    return this.featureLayerNames;
  }

  /**
   * Get Feature layer Metadata information by Feature layer id.
   * 
   * @param id The feature layer id.
   * @return The feature metadata.
   */
  public FeatureLayerMetadata getFeatureLayerMetadata(int id)
  {
    return this.idToMetadataMap.get(id);
  }

  /**
   * Get Feature layer Metadata information by Feature layer name.
   * 
   * @param name The feature layer name.
   * @return The feature metadata.
   */
  public FeatureLayerMetadata getFeatureLayerMetadata(String name)
  {
    return this.nameToMetadataMap.get(name);
  }

  /**
   * Get the Feature layer Metadata information ordered by Feature layer name.
   * 
   * @return An array of feature metadata
   */
  public FeatureLayerMetadata[] getFeatureLayerMetadataOrderByName()
  {
    FeatureLayerMetadata[] mdata = new FeatureLayerMetadata[this.featureLayerNames.length];
    
    for (int i=0; i< this.featureLayerNames.length; i++)
      mdata[i] = this.nameToMetadataMap.get(this.featureLayerNames[i]);
    
    return mdata;
  }

  /**
   * Get the Feature layer Metadata information ordered by id.
   * 
   * @return An array of feature metadata
   */
  public FeatureLayerMetadata[] getFeatureLayerMetadataOrderById()
  {
    FeatureLayerMetadata[] mdata = new FeatureLayerMetadata[this.featureLayerIds.length];
    for(int i=0; i< this.featureLayerIds.length; i++)
      mdata[i] = this.idToMetadataMap.get(this.featureLayerIds[i]);
    
    return mdata;
  }
}
