package oracle.spatial.network.lod;

import java.io.Serializable;

/** 
 * Interface used for storing user data.
 * User data can be stored per category that is identified by an integer
 * value.
 */
public interface UserData extends Serializable
{
	/**
	 * Return the user data object associated with category i
	 * @param i the category to return the associated user data 
	 * @return the user data object.
	 */
	public Object get(int i);
	
	/**
	 * Set the user data for the given category
	 * @param i the category to associate the user data with 
	 * @param userDataObject user data 
	 */
	public void set(int i, Object userDataObject);

    /**
     * Return the number of user data categories.
     * @return number of user data categories
     */
	public int getNumberOfUserData();
	
	/**
	 * Declared here so user data can be copied through the interface; the implementation decides
	 * how deep the copy goes.
	 */
	public Object clone() throws CloneNotSupportedException;
}
