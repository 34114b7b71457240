package oracle.spatial.network.lod.util;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Types;
import java.util.Map;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.ds.DataSourceException;
import oracle.spatial.network.ds.DbConnection;
import oracle.spatial.network.ds.DbDataSource;
import oracle.spatial.network.lod.LODNetworkException;
import oracle.spatial.util.JDBCUtil;
import oracle.spatial.util.Logger;

/**
 * JGeometry utilities.
 */
public class JGeometryUtility
{
  // local loggger instance
  private final static Logger logger = Logger.getLogger(JGeometryUtility.class.getName());

  // private constructor
  private JGeometryUtility()
  {
  }

  // 2 line strings are connected together in 4 different ways
  private static final int CONN_FLAG_LINE_LINE = 1;
  private static final int CONN_FLAG_LINE_REV_LINE = 2;
  private static final int CONN_FLAG_REV_LINE_LINE = 3;
  private static final int CONN_FLAG_REV_LINE_REV_LINE = 4;
  private static final int CONN_FLAG_LINE_NOT_CONNECTED = 5;

  // 2 points may be identical or not
  private static final int CONN_FLAG_SAME_POINT = 6;

  // members for use by concatenateGeometry method
  private static final int CONN_FLAG_DIFF_POINT = 7;
  private static final int CONN_FLAG_POINT_LINE = 8;
  private static final int CONN_FLAG_POINT_REV_LINE = 9;
  private static final int CONN_FLAG_POINT_LINE_NOT_CONNECTED = 10;
  private static final int CONN_FLAG_LINE_POINT = 11;
  private static final int CONN_FLAG_REV_LINE_POINT = 12;
  private static final int CONN_FLAG_LINE_POINT_NOT_CONNECTED = 13;

  /**
   * Splits the input line string JGeometry, using the specified fraction as the split point.
   * 
   * @param  lineString a 2-dimensional line string JGeometry
   * @param  splitDistance a value between 0(start point ) and 1(end point).
   * @return an array of clipped geometries.
   * @throws LODNetworkException
   */
  public static JGeometry[] splitGeometry(JGeometry lineString, double splitDistance) throws LODNetworkException {
    JGeometry[] arr = new JGeometry[2]; 
    arr[0] = JGeometryUtility.clipGeometry(lineString, 0.0, splitDistance);
    arr[1] = JGeometryUtility.clipGeometry(lineString, splitDistance, 1.0);
    return arr;
  }

  /**
   * Clip the 2-dim line string, using specified start and end arguments.
   *
   * @param  lineString a 2-dimensional line string JGeometry
   * @param  startDistance a value between 0(start point ) and 1(end point).
   * @param  endDistance a value between 0(start point) and 1(end point).
   * @return the clipped geometry.
   * @throws LODNetworkException
   */
  public static JGeometry clipGeometry(JGeometry lineString, double startDistance, double endDistance) throws LODNetworkException 
  {
    if (lineString == null)
      return null;

    if (!isLineStringGeometry(lineString))
    {
      logger.error("Input geometry is not line string.", "JGeometryUtility", "clipGeometry");
      logger.debug("geom="+lineString.toStringFull(), "JGeometryUtility", "clipGeometry");
      throw new LODNetworkException("Input geometry is not line string.");
    }

    // Only the lower bound of the start and the upper bound of the end are clamped here;
    // getPointIndexOnLineString clamps both values to [0, 1] again anyway.
    if (startDistance < 0.0)
      startDistance = 0.0;
    if (endDistance > 1.0)
      endDistance = 1.0;

    int ndims = lineString.getDimensions();
    double[] coords = lineString.getOrdinatesArray();
    // compute geom lengths of the segments
    double[] geomLengths = getLineStringGeomLengths(lineString);

    // get the starting point index and percentage for the distance
    PointIndex startPointIndex = getPointIndexOnLineString(coords, ndims, geomLengths, startDistance);

    // get the ending point index amd percentage
    PointIndex endPointIndex   = getPointIndexOnLineString(coords, ndims, geomLengths, endDistance);

    // The two positions come from the same length table, so a start fraction above the end
    // fraction yields indices that the overload rejects with an exception.
    return clipGeometry(lineString, 
                               startPointIndex.index,  startPointIndex.percentage,
                               endPointIndex.index,    endPointIndex.percentage);
  }

  /**
   * The method to clip geometry by specifying indices of known points and percentages.
   */
  public static JGeometry clipGeometry(JGeometry lineString,
									   int startPointIndex, double startPercentage,
									   int endPointIndex, double endPercentage) throws LODNetworkException 
  {
    if (lineString == null)
      return null;

    if (!isLineStringGeometry(lineString))
    {
      logger.error("Input geometry is not line string.", "JGeometryUtility", "clipGeometry");
      logger.debug("geom="+lineString.toStringFull(), "JGeometryUtility", "clipGeometry");
      throw new LODNetworkException("Input geometry is not line string.");
    }

    if ((startPointIndex == endPointIndex &&
         startPercentage > endPercentage) ||
        startPointIndex > endPointIndex)
    {
      logger.error("Start point must be located before end point. "+
                   "["+startPointIndex+", "+startPercentage+
                   " - "+endPointIndex+", "+endPercentage+"]", "JGeometryUtility", "clipGeometry");
      throw new LODNetworkException("Start position cannot be after end position.");
    }

    int srid        = lineString.getSRID();
    int ndims       = lineString.getDimensions();
    double[] coords = lineString.getOrdinatesArray();
    // One slot per original point from startPointIndex+1 through endPointIndex, plus the
    // interpolated start and end points; the copy loop leaves slot 0 and the last slot to be
    // overwritten below.
    int newPtNum    = endPointIndex  - startPointIndex + 1 + 1;
    double[] tempCoords = new double[newPtNum*ndims];
    
    // Point i lands at slot i-startPointIndex, so the point at endPointIndex+1 is never copied;
    // the last slot is filled by interpolation instead.
    for (int i=startPointIndex+1; i<=endPointIndex; i++)
    {
      for (int j=0; j<ndims; j++)
      {
        tempCoords[(i-startPointIndex)*ndims+j] = coords[i*ndims+j];
      }
    }

    // Only x and y are interpolated; for ndims above 2 the extra ordinates of the first slot keep
    // the value copied from startPointIndex+1.
    double startX = coords[startPointIndex*ndims];
    double startY = coords[startPointIndex*ndims+1];
    double nextX  = coords[(startPointIndex+1)*ndims];
    double nextY  = coords[(startPointIndex+1)*ndims+1];
    tempCoords[0]  = startX + (nextX - startX) * startPercentage;
    tempCoords[1]  = startY + (nextY - startY) * startPercentage;

    double endX   = coords[endPointIndex*ndims];
    double endY   = coords[endPointIndex*ndims+1];
    double preX   = coords[(endPointIndex+1)*ndims];
    double preY   = coords[(endPointIndex+1)*ndims+1];
    // The end point interpolates from endPointIndex toward endPointIndex+1, so endPointIndex must
    // be below the last point index; getPointIndexOnLineString returns at most the second-to-last
    // point index for that reason.
    tempCoords[(newPtNum-1)*ndims] = endX + (preX - endX) * endPercentage;
    tempCoords[(newPtNum-1)*ndims+1] = endY + (preY - endY) * endPercentage;

    JGeometry outputGeom = JGeometry.createLinearLineString(tempCoords, ndims, srid);
    return outputGeom;
  }

  /**
   * This method concatenates a geometry object with another geometry object. 
   *
   * @param  geom1 a point or a line string JGeometry
   * @param  geom2 a point or a line string JGeometry
   * @return the concatenated geometry.
   * @throws LODNetworkException
   */
  public static JGeometry concatenateGeometry(JGeometry geom1, JGeometry geom2, double tolerance) throws LODNetworkException 
  {
    if (geom1 == null) 
      return geom2;

    if (geom2 == null) 
      return geom1;

    if (!isLineStringGeometry(geom1) && !geom1.isPoint())
    {
      logger.error("geom1 is not line string or point geometry.", "JGeometryUtility", "concatenateGeometry");
      if (geom1 != null)
      logger.debug("geom1="+geom1.toStringFull(), "JGeometryUtility", "concatenateGeometry");
      else
      logger.debug("geom1=null", "JGeometryUtility", "concatenateGeometry");
      throw new LODNetworkException("geom1 is not line string or point geometry.");
    }

    if (!isLineStringGeometry(geom2) && !geom2.isPoint())
    {
      logger.error("geom2 is not line string or point geometry.", "JGeometryUtility", "concatenateGeometry");
      if (geom2 != null)
      logger.debug("geom2="+geom2.toStringFull(), "JGeometryUtility", "concatenateGeometry");
      else
      logger.debug("geom2=null", "JGeometryUtility", "concatenateGeometry");
      throw new LODNetworkException("geom2 is not line string or point geometry.");
    }

    JGeometry outputGeom = null;
    // Lines may only be joined end to start or end to end; any case that would need geom1 reversed
    // is rejected, so geom1's direction is kept in the result.
    int connectFlag =  getConnectFlag(geom1, geom2, tolerance);
    boolean reverseLine2 = false;

    switch ( connectFlag )
    {
    case CONN_FLAG_LINE_LINE:
      reverseLine2 = false;
      break;

    case CONN_FLAG_LINE_REV_LINE:
      reverseLine2 = true;
      break;

    case CONN_FLAG_REV_LINE_LINE:
      logger.error("geom1 needs to be reversed.", "JGeometryUtility", "concatenateGeometry");
      if (geom1 != null)
      logger.debug("geom1="+geom1.toStringFull(), "JGeometryUtility", "concatenateGeometry");
      else
      logger.debug("geom1=null", "JGeometryUtility", "concatenateGeometry");
      if (geom2 != null)
      logger.debug("geom2="+geom2.toStringFull(), "JGeometryUtility", "concatenateGeometry");
      else
      logger.debug("geom2=null", "JGeometryUtility", "concatenateGeometry");
      throw new LODNetworkException("geom1 needs to be reversed.");

    case CONN_FLAG_REV_LINE_REV_LINE:
      logger.error("Both geom1 and geom2 need to be reversed.", "JGeometryUtility", "concatenateGeometry");
      if (geom1 != null)
      logger.debug("geom1="+geom1.toStringFull(), "JGeometryUtility", "concatenateGeometry");
      else
      logger.debug("geom1=null", "JGeometryUtility", "concatenateGeometry");
      if (geom2 != null)
      logger.debug("geom2="+geom2.toStringFull(), "JGeometryUtility", "concatenateGeometry");
      else
      logger.debug("geom2=null", "JGeometryUtility", "concatenateGeometry");
      throw new LODNetworkException("Both geom1 and geom2 need to be reversed.");

    case CONN_FLAG_LINE_NOT_CONNECTED:
      logger.error("geom1 and geom2 are not connected.", "JGeometryUtility", "concatenateGeometry");
      if (geom1 != null)
      logger.debug("geom1="+geom1.toStringFull(), "JGeometryUtility", "concatenateGeometry");
      else
      logger.debug("geom1=null", "JGeometryUtility", "concatenateGeometry");
      if (geom2 != null)
      logger.debug("geom2="+geom2.toStringFull(), "JGeometryUtility", "concatenateGeometry");
      else
      logger.debug("geom2=null", "JGeometryUtility", "concatenateGeometry");
      throw new LODNetworkException("geom1 and geom2 are not connected.");

    case CONN_FLAG_SAME_POINT:
      return geom1;

    case CONN_FLAG_DIFF_POINT:
      return connectPoints(new JGeometry[] {geom1, geom2});

    case CONN_FLAG_POINT_LINE:
      return geom2;

    case CONN_FLAG_POINT_REV_LINE:
      return reverseStringDirection(geom2);

    case CONN_FLAG_POINT_LINE_NOT_CONNECTED:
      return connectPointLine(geom1, geom2);

    case CONN_FLAG_LINE_POINT:
      return geom1;

    case CONN_FLAG_REV_LINE_POINT:
      return reverseStringDirection(geom1);

    // connectLinePoint takes the point first and the line second, hence the swapped argument
    // order.
    case CONN_FLAG_LINE_POINT_NOT_CONNECTED:
      // geom1 is the line and geom2 the point here
      return connectLinePoint(geom2, geom1);
    }

    double[] tempCoords1 = geom1.getOrdinatesArray();
    double[] tempCoords2 = geom2.getOrdinatesArray();
    // Dimension and SRID are taken from geom1 only; geom2 is assumed to match.
    int ndims            = geom1.getDimensions();

    // The shared connecting point is written only once, so the result has one point fewer than the
    // two inputs together, and the first point of the (possibly reversed) geom2 is skipped.
    double[] finalCoords = new double[(geom1.getNumPoints() + geom2.getNumPoints() - 1) * ndims];

    if (!reverseLine2)
    {
      System.arraycopy(tempCoords1, 0, finalCoords, 0, tempCoords1.length);
      System.arraycopy(tempCoords2, ndims, finalCoords, tempCoords1.length, tempCoords2.length-ndims);
    }
    else
    {
      double[] tempCoords = new double[tempCoords2.length];
      int npoints = tempCoords2.length / ndims;

      for (int i=0; i<npoints; i++)
      {
        int index = npoints - i - 1;
        for (int j=0; j<ndims; j++)
        {
          tempCoords[index*ndims + j] = tempCoords2[i*ndims + j];
        }                 
      }

      System.arraycopy(tempCoords1, 0, finalCoords, 0, tempCoords1.length);
      System.arraycopy(tempCoords, ndims, finalCoords, tempCoords1.length, tempCoords.length-ndims);
    }

    outputGeom = JGeometry.createLinearLineString(finalCoords, ndims, geom1.getSRID());

    return outputGeom;
  }

  // check how two geometries are connected. Return the connection flag.
  private static int getConnectFlag(JGeometry geom1, JGeometry geom2, double tolerance)
  {
    int    ndims     = geom1.getDimensions();
    boolean geom1IsPoint = geom1.isPoint();
    boolean geom2IsPoint = geom2.isPoint();
    double[] g1FD = geom1.getFirstPoint();
    double[] g1LD = geom1.getLastPoint();
    double[] g2FD = geom2.getFirstPoint();
    double[] g2LD = geom2.getLastPoint();

    if (geom1IsPoint)
    {
      if (geom2IsPoint)
      {
        if (isSamePoint(g1FD, g2FD, ndims, tolerance))
          return(CONN_FLAG_SAME_POINT);
        else
          return(CONN_FLAG_DIFF_POINT);
      }
      else
      {
        // For a point followed by a line, the line is reversed when needed so that it starts at
        // the point; otherwise the point is prepended.
        if (isSamePoint(g1FD, g2FD, ndims, tolerance))
          return(CONN_FLAG_POINT_LINE);
        else if (isSamePoint(g1FD, g2LD, ndims, tolerance))
          return(CONN_FLAG_POINT_REV_LINE);
        else
          return(CONN_FLAG_POINT_LINE_NOT_CONNECTED);
      }
    }
    else
    {
      if (geom2IsPoint)
      {
        // A line followed by a point is accepted when the point matches either end of the line; a
        // match at the start returns the line reversed so that it ends at the point.
        if (isSamePoint(g1LD, g2FD, ndims, tolerance))
          return(CONN_FLAG_LINE_POINT);
        else if (isSamePoint(g1FD, g2FD, ndims, tolerance))
          return(CONN_FLAG_REV_LINE_POINT);
        else
          return(CONN_FLAG_LINE_POINT_NOT_CONNECTED);
      }
      else
      {
        // Orders are tested in priority order, so when both ends match (a closed loop) the forward
        // join is chosen.
        if (isSamePoint(geom1.getLastPoint(), geom2.getFirstPoint(), ndims, tolerance))
          return(CONN_FLAG_LINE_LINE);
        else if (isSamePoint(geom1.getLastPoint(), geom2.getLastPoint(), ndims, tolerance))
          return(CONN_FLAG_LINE_REV_LINE);
        else if (isSamePoint(geom1.getFirstPoint(), geom2.getFirstPoint(), ndims, tolerance))
          return(CONN_FLAG_REV_LINE_LINE);
        else if (isSamePoint(geom1.getFirstPoint(), geom2.getLastPoint(), ndims, tolerance))
          return(CONN_FLAG_REV_LINE_REV_LINE);
        else
          return(CONN_FLAG_LINE_NOT_CONNECTED);
      }
    }
  }

  /**
   * This method returns the ordinates of the point located at the specified fraction distance
   * from the start point of a line string geometry (relative to the line string length).
   * 
   * @param  lineStringGeom the line string geometry
   * @param  distance fraction distance from start
   * @return the point ordinates corresponding to the fraction distance(0 to 1)
   * @throws LODNetworkException
   */
  public static double[] getPointOnLineString(JGeometry lineStringGeom, double distance) throws LODNetworkException 
  {
    PointIndex pointIndex = getPointIndexOnLineString(lineStringGeom, distance);
    return getPointOrdinates(lineStringGeom, pointIndex);
  }

  /**
   * This method returns the position of the point located at the specified fraction distance from the
   * start point of a line string geometry (relative to the line string length). The position consists of
   * the index of the segment start point in the line string, and a percentage between 0 and 1
   * representing the position between the segment start point and the segment end point.
   * 
   * @param  lineStringGeom the line string geometry
   * @param  distance fraction distance from start
   * @return the point position corresponding to the fraction distance(0 to 1)
   * @throws LODNetworkException
   */
  private static PointIndex getPointIndexOnLineString(JGeometry lineStringGeom, double distance)
    throws LODNetworkException 
  {
    if (lineStringGeom == null)
      return null;

    if (!isLineStringGeometry(lineStringGeom))
    {
      logger.error("Input geometry is not line string.", "JGeometryUtility", "clipGeometry");
      logger.debug("geom="+lineStringGeom.toStringFull(), "JGeometryUtility", "clipGeometry");
      throw new LODNetworkException("Input geometry is not line string.");
    }

    if (distance < 0.0)
      distance = 0.0;
    if (distance > 1.0)
      distance = 1.0;

    int ndims            = lineStringGeom.getDimensions();
    double[] tempCoords = lineStringGeom.getOrdinatesArray();

    // compute geom lengths of the segments
    double[] geomLengths = getLineStringGeomLengths(lineStringGeom);

    return getPointIndexOnLineString(tempCoords, ndims, geomLengths, distance);
  }   
  
  private static double[] getLineStringGeomLengths(JGeometry lineStringGeom)
  {
    int ndims            = lineStringGeom.getDimensions();
    double[] tempCoords = lineStringGeom.getOrdinatesArray();
    int ptNum           = lineStringGeom.getNumPoints();
    // compute geom lengths of the segments
    double[] geomLengths = new double[ptNum];
    // Entry i+1 holds the length of the segment from point i to point i+1; entry 0 is a zero
    // placeholder so the table has one entry per point.
    geomLengths[0] = 0.0;
    double[] p0 = new double[ndims];
    double[] p1 = new double[ndims];

    for (int i=0; i<ptNum-1; i++)
    {
      for (int j=0; j<ndims; j++)
      {
        p0[j] = tempCoords[i*ndims + j];
        p1[j] = tempCoords[(i+1)*ndims + j];
      }

      geomLengths[i+1] = euclideanDistance(p0, p1);
    }

    return geomLengths;
  }
  
  private static PointIndex getPointIndexOnLineString(double[] lineStringCoords, int ndims, double[] geomLengths, double distance)
    throws LODNetworkException 
  {
    // Exact 1.0 is handled here because the loop below would run past the last segment and leave
    // no next point to interpolate toward; with 4 points this returns index 2 at 100 percent.
    if (distance == 0.0)
      return new PointIndex(0, 0);
    else if (distance == 1.0)
      return new PointIndex(geomLengths.length-2, 1.0);

    int i=0;
    // geomLengths[0] is 0, so the loop always consumes it first; subtracting geomLengths[i] and
    // then stepping back by one leaves i as the start of the segment holding the point. Example:
    // lengths {0, 3, 4}, fraction 0.5 gives 3.5, which drops past 0 and 3 to 0.5 left, i becomes 1
    // and the percentage is 0.5/4 = 0.125.
    double distToPoint = distance * sum(geomLengths);

    while (i<geomLengths.length && distToPoint >= geomLengths[i])
    {
      distToPoint = distToPoint - geomLengths[i];
      i++;
    }

    i--;
    double percentage = 0.0;

    // When the target falls exactly on a vertex, the remainder is 0 and the percentage stays 0,
    // which avoids dividing by a zero-length segment at that point.
    if (distToPoint > 0.0)
    {
      double[] p0 = new double[ndims];
      double[] p1 = new double[ndims];

      for (int j=0; j<ndims; j++)
      {
        p0[j] = lineStringCoords[i*ndims + j];
        p1[j] = lineStringCoords[(i+1)*ndims + j];
      }

      percentage = distToPoint / euclideanDistance(p0, p1);
    }

    return new PointIndex(i, percentage);
  }

  private static class PointIndex
  {
    // index for the segment start
    private int    index;
    // percentage points into the segment specified by the index
    private double percentage;
    PointIndex(int ind, double perc)
    {
	  index      = ind;
	  percentage = perc;
    }
  }

  private static double sum(double[] lineCoordsLengths)
  {
	double cl = 0;

	for (int i=0; i<lineCoordsLengths.length; i++)
	{
	  cl += lineCoordsLengths[i];
	}

	return cl;
  }

  private static double euclideanDistance(double[] point1, double[] point2)
  {
	double squaredDistance = 0;

	for (int i=0; i<point1.length; i++)
	{
	  squaredDistance += (point2[i]-point1[i])*(point2[i]-point1[i]);
	}

	return Math.sqrt(squaredDistance);
  }

  private static double[] getPointOrdinates(JGeometry lineStringGeom, PointIndex startPointIndex)
  {
    int ndims              = lineStringGeom.getDimensions();
    double[]  tempCoords   = lineStringGeom.getOrdinatesArray();

    int startIndex         = startPointIndex.index;
    double startPercentage = startPointIndex.percentage;

    double[] startCoords = new double[ndims];
    double[] endCoords   = new double[ndims];
    int startCoordsIndex = startIndex*ndims;
    int endCoordsIndex   = startCoordsIndex+ndims;

    for (int j=0; j<ndims; j++)
    {
      startCoords[j] = tempCoords[startCoordsIndex+j];
    }

    for (int j=0; j<ndims; j++)
    {
      endCoords[j]   = tempCoords[endCoordsIndex+j];
    }

    double[] outputCoords = new double[ndims];

    for (int j=0; j<ndims; j++)
    {
      outputCoords[j] = startCoords[j] + (endCoords[j] - startCoords[j]) * startPercentage;
    }

    return outputCoords;
  }

  public static boolean isLineStringGeometry(JGeometry geom)
  {
    if (geom == null || geom.getType() != JGeometry.GTYPE_CURVE)
    {
      return false;
    }

    if (geom.hasCircularArcs())
      return false;

    return true;
  }

  /**
   * The method to change the direction of a line string geometry
   */
  public static JGeometry reverseStringDirection(JGeometry geom)
  {
    double[] ordinates   = geom.getOrdinatesArray();
    int      coordLength = ordinates.length;
    double[] points = new double[coordLength];

    int dimensions = geom.getDimensions();

    // Points are copied in reverse order while the ordinates within each point keep their order.
    for (int i=0; i<coordLength/dimensions; i++)
    {
      for (int j=0; j<dimensions; j++)
      {
        points[i*dimensions+j] = ordinates[coordLength-(i+1)*dimensions+j];
      }
    }

    JGeometry retGeom = JGeometry.createLinearLineString(points, dimensions, geom.getSRID());
    return retGeom;
  }

  /**
   * Tolerance is applied per ordinate, not as a Euclidean distance; any single ordinate differing
   * by more than tolerance makes the points differ.
   */
  public static boolean isSamePoint(double[] coords1, double[] coords2, int ndims, double tolerance)
  {
    for (int i=0; i<ndims; i++)
      if ( Math.abs(coords1[i]-coords2[i]) > tolerance )
	  {
        return false;
	  }

    return true;
  }

  /**
   * Connect a series of points into a line string.
   */
  public static JGeometry connectPoints(JGeometry[] points)
  {
    // An empty array gives null and a single point is returned as is, since a line string needs at
    // least two points.
    if (points.length < 1)
      return null;
    else if (points.length == 1) 
      return points[0];

    int ndims = points[0].getDimensions();
    int srid  = points[0].getSRID();
    double[] lineCoords = new double[ndims*points.length];

    for (int i=0; i<points.length; i++)
    {
      double[] ptCoords = points[i].getPoint();

      for (int j=0; j<ndims; j++)
      {
        lineCoords[i*ndims+j] = ptCoords[j];
      }
    }

    JGeometry line = JGeometry.createLinearLineString(lineCoords, ndims, srid);
    return line;
  }

  public static JGeometry connectPointLine(JGeometry point, JGeometry line)
  {
    return connectPointLine(point, line, true);
  }

  public static JGeometry connectLinePoint(JGeometry point, JGeometry line)
  {
    return connectPointLine(point, line, false);
  }

  public static JGeometry connectPointLine(JGeometry point, JGeometry line, boolean pointFirst)
  {
    if (point == null)
      return line;
    else if (line == null) 
      return point;

    int ndims = point.getDimensions();
    int srid  = point.getSRID();
    double[] ptCoords   = point.getPoint();
    double[] lineCoords = line.getOrdinatesArray();
    double[] coords     = new double[ndims+lineCoords.length];

    // No connection check is made; the point is simply prepended or appended as a new vertex.
    if (pointFirst)
    {
      System.arraycopy(ptCoords, 0, coords, 0, ndims);
      System.arraycopy(lineCoords, 0, coords, ndims, lineCoords.length);
    }
    else
    {
      System.arraycopy(lineCoords, 0, coords, 0, lineCoords.length);
      System.arraycopy(ptCoords, 0, coords, lineCoords.length, ndims);
    }

    JGeometry linePoint = JGeometry.createLinearLineString(coords, ndims, srid);
    return linePoint;
  }

  /**
   * The method to build geometry of a path/loop given the link IDs and an adjacent link 
   * whose start node geometry is specified. 
   */
  public static JGeometry computePathGeometryFromLinks(long[] links, Map<Long, JGeometry> linkGeoms,
													   JGeometry startPointGeom, double tolerance) throws LODNetworkException
  {
    if (links == null || links.length == 0)
      return startPointGeom;
    else
    {
      JGeometry pathGeom = null;
      JGeometry linkGeom = null;
      // The start point geometry must be non-null whenever links are given, since its point
      // ordinates seed the direction check.
      double[] startNodeGeom = startPointGeom.getPoint();
      int dimensions = startPointGeom.getDimensions();

      for (int i=0; i<links.length; i++)
      {
        linkGeom = linkGeoms.get(links[i]);

        // Links without a geometry in the map are skipped, and the path continues from the last
        // point of the geometry built so far.
        if (linkGeom != null)
        {
          // Each link is oriented to start where the previous one ended; the reversed geometry is
          // written back into the caller's map, so later users see the flipped link.
          if (isLineStringGeometryFlipped(linkGeom, startNodeGeom, dimensions, tolerance))
          {
            linkGeom = JGeometryUtility.reverseStringDirection(linkGeom);
            linkGeoms.put(links[i], linkGeom);
          }

          pathGeom       = JGeometryUtility.concatenateGeometry(pathGeom, linkGeom, tolerance);
          startNodeGeom = pathGeom.getLastPoint();
        }
      }

      return pathGeom;
    }
  }

  /**
   * The method to build geometry of a path/loop given the node IDs(path/loop nodes). 
   */
  public static JGeometry computePathGeometryFromNodes(long[] nodes, Map<Long, JGeometry> nodeGeoms)
  {
    JGeometry pathGeom = null;

    if (nodes.length == 1)
    {
      pathGeom = nodeGeoms.get(nodes[0]);
    }
    else if (nodes.length > 1)
    {
      JGeometry node0Geom = nodeGeoms.get(nodes[0]);
      int dimensions     = node0Geom.getDimensions();
      int srid          = node0Geom.getSRID();
      double[] pathCoords = new double[nodes.length*dimensions];
      double[] nodeCoords = null;

      for (int i=0; i<nodes.length; i++)
      {
        // Every node ID must have a geometry in the map; the dimension and SRID of the first node
        // apply to all.
        nodeCoords = nodeGeoms.get(nodes[i]).getPoint();
        for (int j=0; j<dimensions; j++)
        {
          pathCoords[i*dimensions+j] = nodeCoords[j];
        }
      }

      pathGeom = JGeometry.createLinearLineString(pathCoords, dimensions, srid);
    }

    return pathGeom;
  }

  /**
   * The method to check if the geometry of a line link has the opposite direction 
   * of the specified start node geometry. Checking the direction of a line link geometry 
   * against the starting node geometry is an inexpensive way of ensuring proper connectivity 
   * between 2 link geometries. But note that this would not prevent invalid topology, esp. 
   * intersecting links.
   * 
   * There may be 3 different cases:
   * First, the line geometry has flipped direction, in which case the starting node geometry 
   *        should match the geometry of the last point of the line geometry.
   * Second, the line geometry has the correct direction and the starting node geometry 
   *        matches the geometry of the first point.
   * Third, none of the above 2 cases match. This is an invalid line string and an 
   *        exception is thrown.
   * @return true if flipped, false if not
   */
  public static boolean isLineStringGeometryFlipped(JGeometry lineGeom, double[] startNodeGeom,
												    int dimensions, double tolerance) throws LODNetworkException
  {
    if (startNodeGeom != null && lineGeom != null)
    {
      double[] firstPoint = lineGeom.getFirstPoint();
      double[] lastPoint  = lineGeom.getLastPoint();
      // A negative tolerance would make every comparison fail, so its absolute value is used.
      tolerance = Math.abs(tolerance);

      if (isSamePoint(startNodeGeom, firstPoint, dimensions, tolerance))
        return false;
      else if (isSamePoint(startNodeGeom, lastPoint,  dimensions, tolerance))
        return true;
      else
      {
		logger.error("The line string does not start or end at the specified start node geometry");
		logger.debug("line geometry - " + lineGeom.toStringFull() + ", start point - " + toString(startNodeGeom));
		throw new LODNetworkException("The line string does not start or end at the specified start point geometry");
      }
    }
    // With a null line or start point there is nothing to compare, and the line is treated as not
    // flipped.
    return false;
  }

  /**
   * Computes the convex hull of a geometry.
   * 
   * @param  geom a 2-dimensional line string or polygon JGeometry
   * @return a JGeometry of the point set convex hull of the input geometry.
   * @throws LODNetworkException
   */
  public static JGeometry convexHull(JGeometry geom, double tolerance, boolean allowCollinear, DbDataSource dbDataSrc) 
    throws LODNetworkException 
  {
    DbConnection dbConn = null;

    try
    {
      dbConn = dbDataSrc.getConnection();
      JGeometry convexHull = concaveHullDb(geom, tolerance, allowCollinear, true, dbConn.getUnwrappedConnection());
      return convexHull;
    }
    catch (DataSourceException dse)
    {
      throw new LODNetworkException(dse);
    }
    finally
    {
      // keep the connection open if it is cached
      if (!dbDataSrc.isConnectionCached() && dbConn != null)
      {
        try
        {
          dbConn.close();
        }
        catch (Exception e)
        {
          // ignore exceptions
        }
      }
    }
  }

  /**
   * Computes the concave hull of a geometry.
   * 
   * @param  geom a 2-dimensional line string or polygon JGeometry
   * @return a JGeometry of the point set concave hull of the input geometry.
   * @throws LODNetworkException
   */
  public static JGeometry concaveHull(JGeometry geom, double tolerance, boolean allowCollinear, DbDataSource dbDataSrc) 
    throws LODNetworkException 
  {
    DbConnection dbConn = null;
    JGeometry concaveHull = null;

    try
    {
      dbConn = dbDataSrc.getConnection();
      concaveHull = concaveHullDb(geom, tolerance, allowCollinear, false, dbConn.getUnwrappedConnection());
      return concaveHull;
    }
    catch (DataSourceException dse)
    {
      throw new LODNetworkException(dse);
    }
    finally
    {
      // keep the connection open if it is cached
      if (!dbDataSrc.isConnectionCached() && dbConn != null)
      {
        try
        {
          dbConn.close();
        }
        catch (Exception e)
        {
          // ignore exceptions
        }
      }
    }
  }
  
  private static final int MAX_POINT_COUNT = 512*1024;
  /**
   * Server side concave hull routine for small size geometries.
   */
  public static JGeometry concaveHullDb(JGeometry geom, double tolerance, boolean allowCollinear, boolean isConvex, Connection conn) 
    throws LODNetworkException 
  {
    double[] coords = geom.getOrdinatesArray();

    if (coords == null)
      return null;
    else
      logger.debug("Ordinates length is "+coords.length);

    // The limit is on the ordinate array length, not on the point count, despite the constant's
    // name.
    if (coords.length >= MAX_POINT_COUNT)
      throw new LODNetworkException("Too many points in the input geometry. "+
                                     "Ordinates array length "+coords.length+" >= maximum allowed array length "+MAX_POINT_COUNT+".", 1);

    CallableStatement cs = null;

    try
    {
      JGeometry concaveHull = null;
      String sql = null;

      if (isConvex)
        sql = "{? = call sdo_geom.sdo_convexhull(?, ?)}";
      else
      {
        if (allowCollinear)
          sql = "{? = call sdo_geom.sdo_concavehull_boundary(?, ?)}";
        else
          sql = "{? = call sdo_geom.sdo_concavehull(?, ?)}";
      }

      logger.debug(sql);

      // level 0 is the finest logging level
      if (logger.getLevel() == 0)
      {
        logger.finest(geom.toStringFull());
      }

      logger.debug("tolerance="+tolerance+", nodesOnBoundary="+allowCollinear+", isConvex="+isConvex);

      cs = conn.prepareCall(sql);
      // The function returns an SDO_GEOMETRY object, registered as a STRUCT and converted back
      // through loadJS.
      cs.registerOutParameter(1, Types.STRUCT, "MDSYS.SDO_GEOMETRY");

      cs.setObject(2, JGeometry.storeJS(geom, conn));
      cs.setDouble(3, tolerance);
      cs.execute();
	  
      concaveHull = JGeometry.loadJS(JDBCUtil.getOracleSTRUCT(cs.getObject(1)));

      return concaveHull;
    }
    catch (Exception e)
    {
      logger.error(e);
      throw new LODNetworkException(e);
    }
    finally
    {
      try
      {
		if (cs != null)
		  cs.close();
      }
      catch (Exception e)
      {
        // ignore exceptions
      }
    }
  }

  /**
   * Client side concave hull routine for small size geometries.
   */
  public static JGeometry concaveHullJava(JGeometry geom, double tolerance, boolean allowCollinear, Connection conn) 
    throws LODNetworkException 
  {
    double[] coords = geom.getOrdinatesArray();

    if (coords == null)
      return null;
    else
      logger.debug("Ordinates length is "+coords.length);

    try
    {
      // The argument passed to concaveHullDig differs depending on whether collinear boundary
      // points are allowed.
      if (allowCollinear)
        return geom.concaveHullDig(0);
      else
        return geom.concaveHullDig(3);
    }
    catch (Exception e)
    {
      logger.error(e);
      throw new LODNetworkException(e);
    }
  }

  private static String toString(double[] array)
  {
    StringBuffer sb = new StringBuffer();
    sb.append("[");
    if (array.length > 0)
      sb.append(array[0]);
    for (int i=1; i<array.length; i++)
    {
      sb.append(",").append(array[i]);
    }
    sb.append("]");
    return sb.toString();
  }
}
