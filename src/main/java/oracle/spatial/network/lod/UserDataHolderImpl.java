package oracle.spatial.network.lod;

class UserDataHolderImpl implements UserDataHolder
{
    /**
     * Null until set explicitly or until the first setUserData creates it.
     */
    private CategorizedUserData cud;

    protected UserDataHolderImpl() {}

    protected UserDataHolderImpl(CategorizedUserData cud) 
    {
    	this.cud = cud;
    }

	public CategorizedUserData getCategorizedUserData()
	{
		return cud;
	}
	
	public void setCategorizedUserData(CategorizedUserData categorizedUserData) 
	{
		this.cud = categorizedUserData;
	}

	public UserData getUserData(int category)
	{
		if (cud==null)
			return null;
		else
			return cud.getUserData(category);
	}
	
	public void setUserData(int category, UserData userData) 
	{
		if (cud==null)
			cud = new CategorizedUserDataImpl(category+1);
		cud.setUserData(category, userData);
	}

	/**
	 * Return a copy of this object holding a clone of the CategorizedUserData object.
	 * @return a new UserDataHolderImpl object with the cloned CategorizedUserData.
	 * @throws CloneNotSupportedException
	 */
	public Object clone() throws CloneNotSupportedException
	{
		// Null stays null; otherwise the copy holds a clone of the categorized data rather than a
		// shared reference.
		CategorizedUserData cudClone = (cud == null) ? null : (CategorizedUserData) this.cud.clone();
		
		return new UserDataHolderImpl(cudClone);
	}
}
