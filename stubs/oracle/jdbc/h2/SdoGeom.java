/* Stand-in for outside code (the database server's geometry functions, SDO_GEOM), written from this project's callers. */
package oracle.jdbc.h2;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.spatial.geometry.JGeometry;

import org.locationtech.jts.algorithm.ConvexHull;
import org.locationtech.jts.algorithm.Distance;
import org.locationtech.jts.algorithm.hull.ConcaveHull;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.Polygon;

/**
 * The SDO_GEOM functions the project calls, declared in server.sql: hulls of the points of a
 * stored geometry (what JGeometry.storeJS gives; its point, or each vertex), computed with JTS.
 * A hull is returned stored: a polygon, its ring counterclockwise from its lowest-leftmost vertex
 * and closed; a line or a point where the points are collinear or one; null for no points.
 * tolerance is the distance within which a point counts as on a line.
 */
public class SdoGeom {

  private static final GeometryFactory FACTORY = new GeometryFactory();

  /** SDO_CONVEXHULL(geom, tolerance): the convex hull. */
  public static byte[] sdoConvexHull(byte[] geom, double tolerance) throws SQLException {
    JGeometry g = JGeometry.loadJS(geom);
    return store(new ConvexHull(points(g), FACTORY).getConvexHull(), g, tolerance, true);
  }

  /**
   * SDO_CONCAVEHULL(geom, tolerance): the concave hull (JTS ConcaveHull: one polygon without
   * holes, at its most concave), without the vertices that lie on the line through their
   * neighbours.
   */
  public static byte[] sdoConcaveHull(byte[] geom, double tolerance) throws SQLException {
    JGeometry g = JGeometry.loadJS(geom);
    return store(concaveHull(g), g, tolerance, true);
  }

  /**
   * SDO_CONCAVEHULL_BOUNDARY(geom, tolerance): the concave hull, with all the points on its
   * boundary as vertices.
   */
  public static byte[] sdoConcaveHullBoundary(byte[] geom, double tolerance) throws SQLException {
    JGeometry g = JGeometry.loadJS(geom);
    return store(concaveHull(g), g, tolerance, false);
  }

  private static Geometry concaveHull(JGeometry g) {
    return new ConcaveHull(FACTORY.createMultiPointFromCoords(points(g))).getHull();
  }

  /** The geometry's point or vertices, by their first two ordinates. */
  private static Coordinate[] points(JGeometry g) {
    if (g == null)
      return new Coordinate[0];
    if (g.isPoint())
      return new Coordinate[] {new Coordinate(g.getPoint()[0], g.getPoint()[1])};
    double[] ords = g.getOrdinatesArray();
    int dim = g.getDimensions();
    Coordinate[] points = new Coordinate[ords.length / dim];
    for (int i = 0; i < points.length; i++)
      points[i] = new Coordinate(ords[i * dim], ords[i * dim + 1]);
    return points;
  }

  private static byte[] store(Geometry hull, JGeometry input, double tolerance,
                              boolean dropCollinear) throws SQLException {
    if (hull.isEmpty())
      return null;
    int srid = input.getSRID();
    JGeometry result;
    if (hull instanceof Polygon) {
      Coordinate[] ring = ((Polygon) hull).getExteriorRing().getCoordinates();
      if (dropCollinear)
        hull = FACTORY.createPolygon(withoutCollinear(ring, tolerance));
      hull.normalize();  // clockwise from the lowest-leftmost vertex
      result = JGeometry.createLinearPolygon(
        ordinates(((Polygon) hull).getExteriorRing().reverse().getCoordinates()), 2, srid);
    }
    else if (hull.getNumPoints() == 1)
      result = new JGeometry(hull.getCoordinate().x, hull.getCoordinate().y, srid);
    else
      result = JGeometry.createLinearLineString(ordinates(hull.getCoordinates()), 2, srid);
    return (byte[]) JGeometry.storeJS(result, null).getAttributes()[0];
  }

  /** The closed ring without the vertices within tolerance of the line through their neighbours. */
  private static Coordinate[] withoutCollinear(Coordinate[] ring, double tolerance) {
    List<Coordinate> kept = new ArrayList<>(Arrays.asList(ring).subList(0, ring.length - 1));
    for (int i = 0; i < kept.size() && kept.size() > 3; ) {
      Coordinate before = kept.get((i + kept.size() - 1) % kept.size());
      Coordinate after = kept.get((i + 1) % kept.size());
      if (Distance.pointToSegment(kept.get(i), before, after) <= tolerance)
        kept.remove(i);
      else
        i++;
    }
    kept.add(kept.get(0));
    return kept.toArray(new Coordinate[0]);
  }

  private static double[] ordinates(Coordinate[] points) {
    double[] ords = new double[2 * points.length];
    for (int i = 0; i < points.length; i++) {
      ords[2 * i] = points[i].x;
      ords[2 * i + 1] = points[i].y;
    }
    return ords;
  }
}
