package oracle.spatial.network.lod;

/**
 * The feature and its path.
 * 
 */
public class FeaturePath implements Comparable<FeaturePath>
{
  protected Feature feature;
  
  protected PathFeature path;
  
  public FeaturePath (Feature feature, PathFeature path)
  {
    this.feature = feature;
    this.path = path;
  }
  
  /**
   * Orders by the first cost of each path only, ascending; equal first costs compare as 0 whatever
   * the features.
   */
  @Override
  public int compareTo(FeaturePath obj) 
  {
    double cost2 = obj.path.getCosts()[0];
    double cost1 = this.path.getCosts()[0];

    if (cost1 < cost2)
      return -1;
    else if (cost1 > cost2)
      return 1;
    else
      return 0;
  }

  @Override
  public String toString()
  {
    StringBuffer sbuf = new StringBuffer();
    sbuf.append(this.feature.toString()).append('\n');
    sbuf.append(this.path.toString());
    
    return sbuf.toString();
  }
  
  /**
   * Set the feature.
   * 
   * @param feature The feature to set.
   */
  public void setFeature(Feature feature)
  {
    this.feature = feature;
  }

  /**
   * Get the feature.
   * 
   * @return The feature.
   */
  public Feature getFeature()
  {
    return feature;
  }

  /**
   * Set the path.
   * 
   * @param path The path to set.
   */
  public void setPath(PathFeature path)
  {
    this.path = path;
  }

  /**
   * Get the path.
   * 
   * @return The path.
   */
  public PathFeature getPath()
  {
    return path;
  }
}
