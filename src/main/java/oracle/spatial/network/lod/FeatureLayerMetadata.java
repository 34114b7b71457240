package oracle.spatial.network.lod;

/**
 * The metadata of a feature layer.
 * 
 */
public class FeatureLayerMetadata
{
  /**
   * The numeric converters below map codes only to POINT, LINE, MULTI_POINT, MULTI_LINE and
   * COLLECTION; the ON_NODE and ON_LINK layer types are never produced by them.
   */
  public enum FeatureLayerType
  {
    POINT_ON_NODE,
    POINT_ON_LINK,
    POINT,
    LINE,
    MULTI_POINT_ON_NODE,
    MULTI_POINT_ON_LINK,
    MULTI_POINT,
    MULTI_LINE,
    COLLECTION,
  }

  //Network name
  private String                  networkName;
  
  //Feature layer name
  private String                  featureLayerName;

  //Feature layer id
  private int                     featureLayerId;
  
  //Feature layer geometry type
  private FeatureLayerType        featureLayerType;
  
  //Feature table name
  private String                  featureTableName;
  
  //Feature relation table name
  private String                  relationTableName;

  //Hierarchy table name
  private String                  hierarchyTableName;

  /**
   * Constructs a feature layer Meta data instance, given network name, feature
   * layer name & id, feature layer type, feature table name, relation table
   * name and hierarchy table name.
   * 
   * @param networkName The name of the network
   * @param featureLayerId The feature layer Id.
   * @param featureLayerName The feature layer name.
   * @param featureLayerType The feature layer geometry type.
   * @param featureTableName The feature table name.
   * @param relationTableName The feature relation table name.
   * @param hierarchyTableName The feature hierarchy table name.
   */
  public FeatureLayerMetadata(String networkName, int featureLayerId,
    String featureLayerName, FeatureLayerType featureLayerType,
    String featureTableName, String relationTableName,
    String hierarchyTableName)
  {
    this.networkName = networkName;
    this.featureLayerId = featureLayerId;
    this.featureLayerName = featureLayerName;
    this.featureLayerType = featureLayerType;
    this.featureTableName = featureTableName;
    this.relationTableName = relationTableName;
    this.hierarchyTableName = hierarchyTableName;
  }

  /**
   * Set the network name.
   * 
   * @param networkName The network name to set.
   */
  public void setNetworkName(String networkName)
  {
    this.networkName = networkName;
  }

  /**
   * Get the network name.
   * 
   * @return The network name.
   */
  public String getNetworkName()
  {
    return this.networkName;
  }

  /**
   * Set the feature layer name.
   * 
   * @param featureLayerName the feature layer name to set.
   */
  public void setFeatureLayerName(String featureLayerName)
  {
    this.featureLayerName = featureLayerName;
  }

  /**
   * Get the feature layer name.
   * 
   * @return The feature layer name.
   */
  public String getFeatureLayerName()
  {
    return this.featureLayerName;
  }

  /**
   * Set the feature layer id.
   * 
   * @param featureLayerId The feature layer id to set.
   */
  public void setFeatureLayerId(int featureLayerId)
  {
    this.featureLayerId = featureLayerId;
  }

  /**
   * Get the feature layer id.
   * 
   * @return The feature layer id.
   */
  public int getFeatureLayerId()
  {
    return this.featureLayerId;
  }

  /**
   * Set the Feature layer type.
   * 
   * @param featureLayerType The type of the feature layer.
   */
  public void setFeatureLayerType(FeatureLayerType featureLayerType)
  {
    this.featureLayerType = featureLayerType;
  }

  /**
   * Get the feature layer type.
   * 
   * @return The feature layer type.
   */
  public FeatureLayerType getFeatureLayerType()
  {
    return this.featureLayerType;
  }

  /**
   * Set the feature table name.
   * 
   * @param featureTableName The feature table name.
   */
  public void setFeatureTableName(String featureTableName)
  {
    this.featureTableName = featureTableName;
  }

  /**
   * Get the feature table name.
   * 
   * @return The feature table name.
   */
  public String getFeatureTableName()
  {
    return this.featureTableName;
  }

  /**
   * Set the relation table name.
   * 
   * @param relationTableName The name of the feature relation table.
   */
  public void setRelationTableName(String relationTableName)
  {
    this.relationTableName = relationTableName;
  }

  /**
   * Get the relation table name.
   * 
   * @return The name of the feature relation table.
   */
  public String getRelationTableName()
  {
    return this.relationTableName;
  }

  /**
   * Set the hierarchy table name.
   * 
   * @param hierarchyTableName The name of the feature hierarchy table.
   */
  public void setHierarchyTableName(String hierarchyTableName)
  {
    this.hierarchyTableName = hierarchyTableName;
  }

  /**
   * Get the hierarchy table name.
   * 
   * @return The name of the feature hierarchy table.
   */
  public String getHierarchyTableName()
  {
    return this.hierarchyTableName;
  }
  
  /**
   * Maps a stored layer type code to its enum: 1 POINT, 2 LINE, 3 MULTI_POINT, 4 MULTI_LINE; 5 and
   * any other value, including 0 or negatives, fall to COLLECTION, so an unknown code never yields
   * null.
   */
  public static FeatureLayerType numberToFeatureLayerType(int type)
  {
    FeatureLayerType ftype = null;
    
    switch (type)
    {
    case 1:
      ftype = FeatureLayerType.POINT;
      break;
    case 2:
      ftype = FeatureLayerType.LINE;
      break;
    case 3:
      ftype = FeatureLayerType.MULTI_POINT;
      break;
    case 4:
      ftype = FeatureLayerType.MULTI_LINE;
      break;
    case 5:
    default:
      
      ftype = FeatureLayerType.COLLECTION;
    }
    return ftype;
  }
  
  /**
   * Same code table as the layer type, giving Feature.FeatureType; unknown codes become
   * COLLECTION.
   */
  public static Feature.FeatureType numberToFeatureType(int type)
  {
    Feature.FeatureType ftype = null;
    
    switch (type)
    {
    case 1:
      ftype = Feature.FeatureType.POINT;
      break;
    case 2:
      ftype = Feature.FeatureType.LINE;
      break;
    case 3:
      ftype = Feature.FeatureType.MULTI_POINT;
      break;
    case 4:
      ftype = Feature.FeatureType.MULTI_LINE;
      break;
    case 5:
    default:
      
      ftype = Feature.FeatureType.COLLECTION;
    }
    return ftype;
  }

  /**
   * Element codes: 1 point on node, 2 point on link; 3 and any other value give LINE.
   */
  public static FeatureElement.FeatureElementType numberToFeatureElementType(int type)
  {
    FeatureElement.FeatureElementType ftype = null;
    
    switch (type)
    {
    case 1:
      ftype = FeatureElement.FeatureElementType.POINT_ON_NODE;
      break;
    case 2:
      ftype = FeatureElement.FeatureElementType.POINT_ON_LINK;
      break;
    case 3:
    default:
      ftype = FeatureElement.FeatureElementType.LINE;
      break;
    }
    return ftype;
  }

}
