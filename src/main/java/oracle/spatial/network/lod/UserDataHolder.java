package oracle.spatial.network.lod;

/**
 * Contract for objects carrying categorized user data: the CategorizedUserData accessors work on
 * the whole set, and getUserData and setUserData work on one category.
 */
interface UserDataHolder
{
	/**
	 * Return the CategorizedUserData used by this object that stores the user data objects
	 * per category.
	 * @return the object that stores the user data objects for each category.
	 */
	public CategorizedUserData getCategorizedUserData();

	/**
	 * Set the categorized user data for user objects
	 * @param cud CategorizedUserData
	 */
	public void setCategorizedUserData(CategorizedUserData cud);

	/**
	 * Return the UserData used by this object for the given category.
	 * @return the user data for the category.
	 */
	public UserData getUserData(int category);

	/**
	 * Set the user data for this object
	 * @param category the category to associate the user data with
	 * @param ud UserData
	 */
	public void setUserData(int category, UserData ud);

    /**
     * Return a copy of this object.
     */
	public Object clone() throws CloneNotSupportedException;
}
