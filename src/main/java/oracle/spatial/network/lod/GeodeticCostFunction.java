/*
 * Estimates the cost between two points as the great-circle distance on a sphere of radius
 * EARTH_RADIUS, using the spherical law of cosines. X is read as longitude and Y as latitude, both
 * in degrees.
 */
package oracle.spatial.network.lod;

/**
 * Calculate the sphere great circle distance of two network points (direct,
 * such as Euclidean distance).
 * 
 */
public class GeodeticCostFunction extends Abstract2DGeomCostFunction
  implements HeuristicCostFunction, XMLConfigurable
{
  private static final double EARTH_RADIUS = 6371200D;
  private static final double PI = 3.141592653589793D;
    
  public GeodeticCostFunction()
  {
  }

  public GeodeticCostFunction(int userDataCategory, int xCordIndex,
      int yCordIndex, int zCordIndex)
  {
    super(userDataCategory, xCordIndex, yCordIndex, zCordIndex);
  }

  public GeodeticCostFunction(int userDataCategory, int xCordIndex,
      int yCordIndex)
  {
    this(userDataCategory, xCordIndex, yCordIndex, -1);
  }

  public GeodeticCostFunction(int userDataCategory, int cordIndex)
  {
    // The single index is passed in the z position, with both x and y set to -1.
    this(userDataCategory, -1, -1, cordIndex);
  }

  protected double getHeuristicCost(double srcX, double srcY, double dstX,
      double dstY)
  {
    double longitude1 = srcX;
    double latitude1 = srcY;
    double longitude2 = dstX;
    double latitude2 = dstY;
    double radlongitude1 = PI / 180D * longitude1;
    double radlatitude1 = PI / 180D * latitude1;
    double radlongitude2 = PI / 180D * longitude2;
    double radlatitude2 = PI / 180D * latitude2;
    double cosAngle = Math.sin(radlatitude1) * Math.sin(radlatitude2) +
        Math.cos(radlatitude1) * Math.cos(radlatitude2) *
        Math.cos(radlongitude2 - radlongitude1);
    // Rounding can push cosAngle just past 1 or -1 for equal or antipodal points, and Math.acos
    // would then return NaN.
    if (cosAngle > 1D)
      cosAngle = 1D;
    else if (cosAngle < -1D)
      cosAngle = -1D;
    
    // Example: (0,0) to (90,0) gives cosAngle 0 and acos π/2, so the result is about 10,007,858.
    return EARTH_RADIUS * Math.acos(cosAngle);
  }
}
