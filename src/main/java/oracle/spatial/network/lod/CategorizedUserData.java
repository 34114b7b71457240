package oracle.spatial.network.lod;

import java.io.Serializable;

/**
 * This class incorporates multiple user data objects using categories
 */
public interface CategorizedUserData extends Serializable
{
  /**
   * Get user data from the specified category.
   * @param categoryId a category ID
   * @return a UserData object from the specified category, or null if there is none
   */
  public UserData getUserData(int categoryId);

  /**
   * Set user data to the specified category, replacing existing one.
   * @param categoryId a category ID
   * @param data the UserData object to be set.
   */
  public void setUserData(int categoryId, UserData data);

  /**
   * Get the number of categories that this object has
   */
  public int getNumberOfCategories();
  /**
   * Redeclared so that copies can be made through the interface. Object.clone is protected and
   * would otherwise be unreachable.
   */
  public Object clone() throws CloneNotSupportedException;
}
