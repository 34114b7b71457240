package oracle.spatial.network.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;


import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.lod.LODNetworkManager;
import oracle.spatial.network.lod.NetworkAnalyst;
import oracle.spatial.network.lod.PointOnNet;
import oracle.spatial.network.lod.util.JGeometryUtility;

import org.junit.Test;

/**
 * Polygons around what lies within a cost on the spatial plain network of DbNetworks, and hulls,
 * computed by the server (SDO_GEOM). A hull is a polygon, counterclockwise from its lowest-leftmost
 * vertex, without the points that lie on its edges.
 */
public class CostPolygonTest extends DbNetworks.WithDatabase {

  /**
   * Thirds such as 5/3 and 1/3 are not exact in floating point, so ordinates are compared within
   * this tolerance.
   */
  private static final double EPS = 1e-9;

  @Test
  public void polygonsAroundWhatIsWithinCost() throws Exception {
    DbNetworks.plain(conn, "CP_NET", true);
    NetworkAnalyst analyst = LODNetworkManager.getNetworkAnalyst(
      LODNetworkManager.getNetworkIO(conn, "CP_NET", null, null));
    // from 1 within 3.5: links 101, 102, 103 (0,0 1,0 2,0 1,1), 2 of 3 of 104 from 4 (1,1) to
    // (5/3,1/3), 1.5 of 2 of 105 from 3 (2,0) to (2.75,0); the concave hull goes in to (5/3,1/3)
    assertArrayEquals(new double[] {0, 0, 2.75, 0, 5 / 3.0, 1 / 3.0, 1, 1, 0, 0},
                      analyst.withinCostPolygon(at(1), 3.5, null, null).getOrdinatesArray(), EPS);
    // to 3 within 2: links 101, 102 (0,0 1,0 2,0), 2 of 3 of 104 back from 3 to (4/3,2/3)
    assertArrayEquals(new double[] {0, 0, 2, 0, 4 / 3.0, 2 / 3.0, 0, 0},
                      analyst.withinReachingCostPolygon(at(3), 2, null, null).getOrdinatesArray(),
                      EPS);
  }

  @Test
  public void convexHull() throws Exception {
    JGeometry points = JGeometry.createMultiPoint(new double[][] {{0, 0}, {1, 0}, {2, 0}, {1, 1},
      {5 / 3.0, 1 / 3.0}, {2.75, 0}}, 2, 0);
    // (1,0) and (2,0) lie on the edge from (0,0) to (2.75,0), and (5/3,1/3) lies inside. That
    // leaves three vertices, closed by repeating the first: eight ordinates.
    assertArrayEquals(new double[] {0, 0, 2.75, 0, 1, 1, 0, 0},
                      JGeometryUtility.convexHull(points, 0.05, false, DbNetworks.dataSource(conn))
                        .getOrdinatesArray(), EPS);
    // Mistake: the hull of a point; there are no ordinates to send.
    assertNull(JGeometryUtility.convexHull(new JGeometry(1, 1, 0), 0.05, false,
                                           DbNetworks.dataSource(conn)));
  }
}
