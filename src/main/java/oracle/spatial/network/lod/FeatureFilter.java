package oracle.spatial.network.lod;

/**
 * Filters a Feature and determines whether it is relevant to a network analysis.
 */
public interface FeatureFilter
{
  /**
   * Determines if the given Feature is valid according to the criteria of this FeatureFilter.
   * @param feature the Feature to check.
   * @return true if this Feature is valid, otherwise false.
   */
  public boolean isValid(Feature feature);

  /**
   * Specifies the user data categories needed for this filter
   * @return the ids of the categories for this filter
   */
  public int[] getUserDataCategories();
}
