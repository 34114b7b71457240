package oracle.spatial.network.lod;

/**
 * The feature layers loaded for a network, by feature layer id.
 */
public interface FeatureData
{
  /**
   * @param featureLayerId the id of the feature layer.
   * @return the feature layer, or null if it is not loaded.
   */
  public FeatureLayer getFeatureLayer(int featureLayerId);

  /**
   * Sets the feature layer with the given id, replacing any layer set before.
   * @param featureLayerId the id of the feature layer.
   * @param featureLayer the feature layer.
   */
  public void setFeatureLayer(int featureLayerId, FeatureLayer featureLayer);

  /**
   * @return the ids of the feature layers set.
   */
  public int[] getFeatureLayerIds();
}
