package oracle.spatial.network.lod;

import java.io.Serializable;

/**
 * This class incorporates multiple user data objects using categories
 */
public class CategorizedUserDataImpl implements CategorizedUserData, Serializable
{
  private UserData[] userDataArray = null;
  private static final long serialVersionUID = 0l;
  /**
   * Constructor.
   * @param numberOfCategories number of categories
   */
  public CategorizedUserDataImpl(int numberOfCategories)
  {
    userDataArray = new UserData[numberOfCategories];
  }

  /**
   * Keeps the given array itself, not a copy. clone relies on this to install its deep-copied
   * array.
   */
  public CategorizedUserDataImpl(UserData[] userDataArray)
  {
    this.userDataArray = userDataArray;
  }

  /**
   * Get the number of categories that this object has
   */
  public int getNumberOfCategories()
  {
    if (userDataArray != null)
      return userDataArray.length;
    else
      return 0;
  }

  /**
   * Copies old into a larger array; the new slots are null. newSize must be at least old.length.
   */
  private UserData[] extendArray(UserData[] old, int newSize)
  {
    UserData[] aNew = new UserData[newSize];
    System.arraycopy(old, 0, aNew, 0, old.length);
    return aNew;
  }  
    
  /**
   * Deep copy: each non-null UserData is cloned, null slots stay null, and a null array stays
   * null.
   */
  public Object clone() throws CloneNotSupportedException {
         
    UserData[] userDataArrayClone = null;
    
    if (userDataArray != null){
        
        userDataArrayClone = new UserData[userDataArray.length];
                
        for(int i = 0; i < userDataArray.length; i++)
            if(userDataArray[i] != null)
                userDataArrayClone[i] = (UserData)userDataArray[i].clone();
    }
        
    return new CategorizedUserDataImpl(userDataArrayClone);
  }

  /**
   * Get user data from the specified category.
   * @param categoryId a category ID
   * @return a UserData object from the specified category, or null if there is none
   */
  public UserData getUserData(int categoryId)
  {
    // An ID past the end yields null, not an exception. A negative ID still throws
    // ArrayIndexOutOfBoundsException.
    if (userDataArray == null || userDataArray.length < categoryId + 1)
      return null;
    else
      return userDataArray[categoryId];
  }

  /**
   * Set user data to the specified category, replacing existing one.
   * @param categoryId a category ID
   * @param data the UserData object to be set.
   */
  public void setUserData(int categoryId, UserData data)
  {
    // Grows the array to categoryId + 1. For example, with length 2, setting ID 4 gives length 5
    // with slots 2 and 3 null.
    if (userDataArray == null)
    {
      userDataArray = new UserData[categoryId + 1];
    } 
    else if (userDataArray.length < categoryId + 1)
    {
      userDataArray = extendArray(userDataArray, categoryId + 1);
    }
    userDataArray[categoryId] = data;
  }
}
