package oracle.spatial.network.lod;

/**
 * A feature on the network, made of a sequence of feature elements, with its own user data.
 */
public interface Feature extends UserDataHolder
{
  /**
   * The kinds of feature. The trailing comma after COLLECTION adds no constant. Inserting a
   * constant shifts the ordinals of the constants after it.
   */
  public enum FeatureType
  {
    POINT,
    LINE,
    MULTI_POINT,
    MULTI_LINE,
    COLLECTION,
  }

  /**
   * @return the id of this feature.
   */
  public long getId();

  /**
   * @return the elements of this feature, in order.
   */
  public FeatureElement[] getElements();

  /**
   * @param index the position of the element.
   * @return the element at the given position.
   */
  public FeatureElement getElement(int index);

  /**
   * @return the number of elements of this feature.
   */
  public int getNumberOfElements();

  /**
   * Inserts an element; the elements from the given position on move up by one.
   * @param index the position of the new element, from 0 to the number of elements.
   * @param element the element to insert.
   */
  public void addElement(int index, FeatureElement element);
}
