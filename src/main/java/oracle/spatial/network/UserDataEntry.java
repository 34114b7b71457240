/*
 * Stores the six constructor values and never changes them. Only the data type and the length have
 * getters. toString writes every field except the network name on one line.
 */
package oracle.spatial.network;

import java.io.Serializable;

/**
 * One user data attribute of a network's node, link, path or subpath table.
 */
class UserDataEntry implements Serializable
{
  private String p_networkName;
  private String p_tableType;
  private String p_dataName;
  private String p_dataType;
  private int    p_length;
  private int    p_categoryID;

  /**
   * Each argument is stored as given, with no null or range checks; a null name or type shows as
   * "null" in toString.
   */
  public UserDataEntry(String networkName, String tableType, String dataName,
                       String dataType, int length, int categoryID)
  {
    p_networkName = networkName;
    p_tableType   = tableType;
    p_dataName    = dataName;
    p_dataType    = dataType;
    p_length      = length;
    p_categoryID  = categoryID;
  }

  public String getType()
  {
    return p_dataType;
  }

  public int getLength()
  {
    return p_length;
  }

  /**
   * One line, ending in a newline.
   */
  public String toString()
  {
    return p_tableType + " Data: [" + p_dataName + "] Type: [" + p_dataType +
           "] Length: [" + p_length + "] Category: [" + p_categoryID + "]" + '\n';
  }
}
