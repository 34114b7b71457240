package oracle.spatial.network.lod;

/**
 * Filters a LogicalSubPath and determines whether it is valid for use
 * in a network analysis solution.
 */
public interface PathFilter
{
  /**
   * Determines if the given LogicalSubPath is valid according to
   * the criteria of this PathFilter.
   * @param subPath the LogicalSubPath to check.
   * @return true if this LogicalSubPath is valid, otherwise false.
   */
  public boolean isValid(LogicalSubPath subPath);
  
  /**
   * Specifies the user data categories needed for this filter
   * @return the ids of the categories for this filter
   */
  public int[] getUserDataCategories();
}
