package oracle.spatial.network.lod;

/**
 * The features of one feature layer, indexed by feature id and by the nodes and links their
 * elements lie on.
 */
public interface FeatureLayer
{
  /**
   * Adds a feature to this layer.
   * @param feature the feature to add.
   */
  public void addFeature(Feature feature);

  /**
   * @param fid the id of a feature.
   * @return the feature with the id, or null.
   */
  public Feature getFeature(long fid);

  /**
   * @return the ids of the features of this layer.
   */
  public long[] getFeatureIds();

  /**
   * @param nodeId the id of a node.
   * @return the features with an element on the node.
   */
  public Feature[] getFeaturesOnNode(long nodeId);

  /**
   * @param linkId the id of a link.
   * @return the features with an element on the link.
   */
  public Feature[] getFeaturesOnLink(long linkId);
}
