/* Stand-in for outside code (the spatial geometry value type), written from this project's callers. */
package oracle.spatial.geometry;

import java.awt.geom.Point2D;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Struct;
import java.util.Arrays;
import java.util.Map;

/**
 * A geometry: its type, dimension (ordinate stride), SRID, and either a single point or an
 * ordinate array. Points are kept as a point (no ordinate array); lines, polygons and multipoints
 * keep their ordinates, point after point.
 */
public class JGeometry implements Cloneable, Serializable {

  private static final long serialVersionUID = 1L;

  private static final int GTYPE_POINT = 1;
  public static final int GTYPE_CURVE = 2;
  private static final int GTYPE_POLYGON = 3;
  private static final int GTYPE_MULTIPOINT = 5;

  private int type;
  private int dim;
  private int srid;
  private double[] point;
  private double[] ordinates;

  private JGeometry(int type, int dim, int srid, double[] point, double[] ordinates) {
    this.type = type;
    this.dim = dim;
    this.srid = srid;
    this.point = point;
    this.ordinates = ordinates;
  }

  /** A rectangle polygon, kept as its lower-left and upper-right corners. */
  public JGeometry(double minX, double minY, double maxX, double maxY, int srid) {
    this(GTYPE_POLYGON, 2, srid, null, new double[] {minX, minY, maxX, maxY});
  }

  /** A 2-D point. */
  public JGeometry(double x, double y, int srid) {
    this(GTYPE_POINT, 2, srid, new double[] {x, y}, null);
  }

  /** A 3-D point. */
  public JGeometry(double x, double y, double z, int srid) {
    this(GTYPE_POINT, 3, srid, new double[] {x, y, z}, null);
  }

  /** A point from the first dim values of coords. */
  public static JGeometry createPoint(double[] coords, int dim, int srid) {
    return new JGeometry(GTYPE_POINT, dim, srid, Arrays.copyOf(coords, dim), null);
  }

  public static JGeometry createLinearLineString(double[] coords, int dim, int srid) {
    return new JGeometry(GTYPE_CURVE, dim, srid, null, coords);
  }

  /** A polygon of one ring: its ordinates point after point, the first point again at the end. */
  public static JGeometry createLinearPolygon(double[] coords, int dim, int srid) {
    return new JGeometry(GTYPE_POLYGON, dim, srid, null, coords);
  }

  /** A multipoint from an array of double[] points, each of dim values. */
  public static JGeometry createMultiPoint(Object[] points, int dim, int srid) {
    double[] ords = new double[points.length * dim];
    for (int i = 0; i < points.length; i++)
      System.arraycopy((double[]) points[i], 0, ords, i * dim, dim);
    return new JGeometry(GTYPE_MULTIPOINT, dim, srid, null, ords);
  }

  public int getType() {
    return type;
  }

  public int getDimensions() {
    return dim;
  }

  public int getSRID() {
    return srid;
  }

  public void setSRID(int srid) {
    this.srid = srid;
  }

  public boolean isPoint() {
    return type == GTYPE_POINT;
  }

  /** Always false: this stand-in makes only straight-line geometries. */
  public boolean hasCircularArcs() {
    return false;
  }

  /** The ordinates, or null for a point. */
  public double[] getOrdinatesArray() {
    return ordinates;
  }

  /** The point's ordinates, or null if this is not a point. */
  public double[] getPoint() {
    return point;
  }

  public int getNumPoints() {
    return point != null ? 1 : ordinates.length / dim;
  }

  public double[] getFirstPoint() {
    return point != null ? point.clone() : Arrays.copyOfRange(ordinates, 0, dim);
  }

  public double[] getLastPoint() {
    return point != null ? point.clone()
        : Arrays.copyOfRange(ordinates, ordinates.length - dim, ordinates.length);
  }

  /** The bounding box: all lows, then all highs. */
  public double[] getMBR() {
    double[] ords = point != null ? point : ordinates;
    double[] mbr = new double[2 * dim];
    Arrays.fill(mbr, 0, dim, Double.POSITIVE_INFINITY);
    Arrays.fill(mbr, dim, 2 * dim, Double.NEGATIVE_INFINITY);
    for (int i = 0; i < ords.length; i++) {
      int d = i % dim;
      mbr[d] = Math.min(mbr[d], ords[i]);
      mbr[dim + d] = Math.max(mbr[dim + d], ords[i]);
    }
    return mbr;
  }

  /** The point as x, y, or null if this is not a point. */
  public Point2D getJavaPoint() {
    return point != null ? new Point2D.Double(point[0], point[1]) : null;
  }

  /** Not available in this stand-in (the project has no reached caller). */
  public JGeometry concaveHullDig(int k) {
    throw new UnsupportedOperationException("concaveHullDig is not available in this stand-in");
  }

  public String toStringFull() {
    return "JGeometry(type=" + type + ", dim=" + dim + ", srid=" + srid
        + ", point=" + Arrays.toString(point) + ", ordinates=" + Arrays.toString(ordinates) + ")";
  }

  public JGeometry clone() {
    return new JGeometry(type, dim, srid, point == null ? null : point.clone(),
                         ordinates == null ? null : ordinates.clone());
  }

  /**
   * Reads a geometry from its stored form (the bytes of its Java serialised form, as
   * JDBCUtil.getOracleSTRUCT gives them); null gives null.
   */
  public static JGeometry loadJS(Object stored) throws SQLException {
    if (stored == null) return null;
    try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream((byte[]) stored))) {
      return (JGeometry) in.readObject();
    }
    catch (IOException | ClassNotFoundException e) {
      throw new SQLException("Cannot read geometry", e);
    }
  }

  /**
   * Gives the geometry as a Struct whose one attribute is the bytes of its Java serialised form.
   */
  public static Struct storeJS(JGeometry geom, Connection conn) throws SQLException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      out.writeObject(geom);
    }
    catch (IOException e) {
      throw new SQLException("Cannot write geometry", e);
    }
    return new StoredGeometry(bytes.toByteArray());
  }

  private static class StoredGeometry implements Struct {
    private final byte[] bytes;

    StoredGeometry(byte[] bytes) {
      this.bytes = bytes;
    }

    public String getSQLTypeName() {
      return "MDSYS.SDO_GEOMETRY";
    }

    public Object[] getAttributes() {
      return new Object[] {bytes};
    }

    public Object[] getAttributes(Map<String, Class<?>> map) {
      return getAttributes();
    }
  }
}
