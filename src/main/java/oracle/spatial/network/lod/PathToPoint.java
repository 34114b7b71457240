/*
 * Pairs a point on the network with the light subpath that reaches it, ordered by the first entry
 * of the subpath's cost array so that a sort puts the cheapest path first.
 */
package oracle.spatial.network.lod;

public class PathToPoint implements Comparable
{
  private PointOnNet point;
  private LogicalLightSubPath subPath;
  
  public PathToPoint(PointOnNet point, LogicalLightSubPath subPath)
  {
    this.point = point;
    this.subPath = subPath;
  }
  
  public PointOnNet getPoint()
  {
    return point;
  }
  
  public LogicalLightSubPath getSubPath()
  {
    return subPath;
  }

  /** {@inheritDoc} */
  public int compareTo(Object obj)
  {
    // Only costs[0] is compared; if either value is NaN, neither test holds and 0 is returned.
    double d1 = this.subPath.getCosts()[0];
    double d2 = ((PathToPoint)obj).getSubPath().getCosts()[0];
    if (d1 > d2)
    {
      return 1;
    }
    if (d1 < d2)
    {
      return -1;
    }
    return 0;
  }
}
