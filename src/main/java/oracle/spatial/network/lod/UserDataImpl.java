/*
 * Keeps user data objects in an array indexed by category and grows it when a category past its
 * end is set; clone copies the array, so the copy's slots change independently while the stored
 * objects stay shared.
 */
package oracle.spatial.network.lod;

import java.io.Serializable;

public class UserDataImpl implements UserData, Serializable
{
	private Object[] userDataArray=null;
	private static final long serialVersionUID = -568596639057102910L;

	public UserDataImpl(Object[] userDataArray)
	{
		this.userDataArray = userDataArray;
	}
	
	public Object get(int i)
	{
		return userDataArray[i];
	}
	
	public void set(int i, Object userDataObject)
	{
		
		// Setting category 5 on a length-3 array extends it to length 6, leaving slots 3 and 4
		// null.
		if (userDataArray.length<i+1)
			userDataArray = extendArray(userDataArray,i+1);
		userDataArray[i] = userDataObject;
	}
	
	public int getNumberOfUserData()
	{
		return userDataArray.length;
	}
	
	private Object[] extendArray(Object[] oldArray, int newLength)
	{
		Object[] newArray = new Object[newLength];
		System.arraycopy(oldArray,0,newArray,0,oldArray.length);
		return newArray;
	}
	
	/**
	 * @see oracle.spatial.network.lod.UserData#clone()
	 */
	public Object clone()
	{
		Object[] newUserDataArray = new Object[this.userDataArray.length];
		System.arraycopy(this.userDataArray,0,newUserDataArray,0,this.userDataArray.length);
		return new UserDataImpl(newUserDataArray);
	}
}
