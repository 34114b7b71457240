/*
 * Keeps feature layers in a hash map keyed by layer id, so setting the same id again replaces the
 * earlier layer.
 */
package oracle.spatial.network.lod;

import java.util.HashMap;

/**
 * The feature data implementation.
 */
public class FeatureDataImpl implements FeatureData
{
  private HashMap<Integer, FeatureLayer> featureLayers = new HashMap<Integer, FeatureLayer>();

  public FeatureLayer getFeatureLayer(int featureLayerId)
  {
    return featureLayers.get(featureLayerId);
  }

  public void setFeatureLayer(int featureLayerId, FeatureLayer featureLayer)
  {
    featureLayers.put(featureLayerId, featureLayer);
  }

  public int[] getFeatureLayerIds()
  {
    // The ids come in the hash map's iteration order, which is unspecified, so callers cannot rely
    // on them being sorted.
    int[] ids = new int[featureLayers.size()];
    int i = 0;
    for (Integer id : featureLayers.keySet())
      ids[i++] = id;
    return ids;
  }
}
