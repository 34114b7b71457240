/*
 * Subclass of LODNetworkException whose two constructors hand either a message or a cause to the
 * superclass.
 */
package oracle.spatial.network.lod;

public class LinkNotFoundException extends LODNetworkException
{
  public LinkNotFoundException(String msg)
  {
    super(msg);
  }

  public LinkNotFoundException(Exception e)
  {
    super(e);
  }
}
