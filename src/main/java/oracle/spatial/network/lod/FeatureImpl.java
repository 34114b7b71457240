package oracle.spatial.network.lod;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The feature implementation.
 */
public class FeatureImpl extends UserDataHolderImpl implements Feature
{
  private long id;
  private ArrayList<FeatureElement> elements;

  /**
   * Creates a feature; the element array is copied, so adding elements later does not change it.
   */
  public FeatureImpl(long id, FeatureElement[] elements, CategorizedUserData data)
  {
    super(data);
    this.id = id;
    // Arrays.asList is wrapped in a new ArrayList because its own list has a fixed size and would
    // reject addElement. A null array throws NullPointerException.
    this.elements = new ArrayList<FeatureElement>(Arrays.asList(elements));
  }

  public long getId()
  {
    return id;
  }

  public FeatureElement[] getElements()
  {
    // A new array on each call. Changing it leaves the feature's elements as they are.
    return elements.toArray(new FeatureElement[elements.size()]);
  }

  public FeatureElement getElement(int index)
  {
    return elements.get(index);
  }

  public int getNumberOfElements()
  {
    return elements.size();
  }

  public void addElement(int index, FeatureElement element)
  {
    // Throws IndexOutOfBoundsException for an index below 0 or above the number of elements.
    elements.add(index, element);
  }

  /**
   * The clone has its own element list and a clone of the user data; the elements are shared.
   */
  public Object clone() throws CloneNotSupportedException
  {
    CategorizedUserData userData = getCategorizedUserData();
    CategorizedUserData clonedUserData = null;
    if (userData != null)
      clonedUserData = (CategorizedUserData) userData.clone();
    // getElements gives a fresh array, so the clone's list is separate from this one.
    return new FeatureImpl(id, getElements(), clonedUserData);
  }

  public String toString()
  {
    return "Feature " + id + " with " + elements.size() + " elements ";
  }
}
