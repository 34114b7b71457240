/*
 * Declares a k-shortest-paths search between start and end points under a constraint and path
 * filter, plus analyst and link level selector setters.
 */
package oracle.spatial.network.lod;

public interface KShortestPaths
{

  public LogicalSubPath[] kShortestPaths(PointOnNet[] startPoints, PointOnNet[] endPoints, int numPaths, 
      LODNetworkConstraint constraint, PathFilter filter, int direction) throws LODNetworkException;
  
  public void setNetworkAnalyst(NetworkAnalyst analyst);

  public void setLinkLevelSelector(LinkLevelSelector selector);
  
}
