/*
 * Indexes features in memory three ways: by feature id, and by the node or link id that each of a
 * feature's elements sits on. addFeature fills all three maps at once, and the getters only read
 * them, so a feature can be found by node or link only after it has been added.
 */
package oracle.spatial.network.lod;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The Feature layer implementation.
 * 
 */
public class FeatureLayerImpl implements FeatureLayer 
{
  LongHashMap<Feature> allFeatures = new LongHashMap<Feature>();
 
  /**
   * Node id to every feature that has a POINT_ON_NODE element on that node, in the order the
   * features were added.
   */
  LongHashMap<Feature[]> nodeFeatures = new LongHashMap<Feature[]>();
  
  /**
   * Link id to features whose elements have any other type, such as POINT_ON_LINK or LINE.
   */
  LongHashMap<Feature[]> linkFeatures = new LongHashMap<Feature[]>();
  
  public void addFeature(Feature feature) 
  {
    this.allFeatures.put(feature.getId(), feature);
    Feature[] vals = null;
    Feature[] vals2;
    FeatureElement fe;
    long id;
    LongHashMap<Feature[]> map;
    for (int i = 0; i < feature.getNumberOfElements(); i++)
    {
      fe = feature.getElement(i);
      if (fe == null)
        continue;
      
      if (fe.getType() == FeatureElement.FeatureElementType.POINT_ON_NODE)
      {
        id = fe.getNodeId();
        map = this.nodeFeatures;
      }
      else
      {
        id = fe.getLinkId();
        map = this.linkFeatures;
      }
      
      // A feature with two elements on the same node is appended twice, and adding a feature again
      // appends it again. Each append copies the array into a new one that is one longer.
      vals = map.get(id);
      if (vals == null)
      {
        // Add the first value 
        vals = new Feature[1];
        vals[0] = feature;
        map.put(id, vals);
      }
      else
      {
        // Append the value to the end
        vals2 = new Feature[vals.length + 1];
        System.arraycopy(vals, 0, vals2, 0, vals.length);
        vals2[vals2.length - 1] = feature;
        map.put(id, vals2);
      }
    }
  }

  public Feature getFeature(long fid) 
  {
    return this.allFeatures.get(fid);
  }

  public Feature[] getFeatures() 
  {
    Feature[] all = new Feature[this.allFeatures.size()];
    int i=0;
    Iterator<Feature> iter = this.allFeatures.valuesIterator();
    while (iter.hasNext())
      all[i++] = iter.next();
    
    return all;
  }

  public Feature[] getFeaturesOnNode(long nodeId) 
  {
    ArrayList<Feature>list = new ArrayList<Feature>();
    Feature[] vals = this.nodeFeatures.get(nodeId);
    if (vals != null)
    {
      for (int i = 0; i  < vals.length; i++)
        list.add(vals[i]);
    }
    
    // Returns a new array, empty rather than null when the node has no features, so callers can
    // change it without touching the index.
    return (Feature[])list.toArray(new Feature[0]);
  }

  public Feature[] getFeaturesOnLink(long linkId) 
  {
    ArrayList<Feature> list = new ArrayList<Feature>();
    Feature[] vals = this.linkFeatures.get(linkId);
    if (vals != null)
    {
      for (int i = 0; i  < vals.length; i++)
        list.add(vals[i]);
    }

    return (Feature[])list.toArray(new Feature[0]);
  }

  public long[] getFeatureIds() 
  {
      return this.allFeatures.keys();
  }
}
