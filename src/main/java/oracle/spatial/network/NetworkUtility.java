package oracle.spatial.network;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.Logger;
import oracle.spatial.util.Util;

/**
 * Helper methods for network related geometry computations, database access
 * (tables, metadata, workspaces) and reading networks from text files.
 */

class NetworkUtility {

  private static final Logger logger = Logger.
                                      getLogger(NetworkUtility.class.getName());


  private NetworkUtility() {
  }

  static String getStackTrace(Throwable exception) {
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    exception.printStackTrace(pw);
    pw.close();
    return sw.toString();
  }

  /**
   * Takes x as longitude and y as latitude, both in degrees, and applies the spherical law of
   * cosines on a sphere of radius 6371200 m. For example, (0,0) to (1,0) gives a = cos(1°) and a
   * distance of about 0.017453 rad * 6371200 ≈ 111,200 m.
   */
  static double geodeticDistanceInMeters(double x1, double y1, double x2,
                                         double y2) {
    double rad = Math.PI / 180.0; //conversion from degree to radians
    double RNS = 6371200.0; //approx. radius of earth in metres
    // Convert lat and lon to radians
    y1 *= rad;
    y2 *= rad;
    double a = Math.sin(y1) * Math.sin(y2)
               + Math.cos(y1) * Math.cos(y2) * Math.cos(x2 * rad - x1 * rad);

    double dist = Math.acos(a) * RNS;
    return dist;
  }


  /**
   * Splits the geomerty at the ratio position specified by the user.The ratio
   * is specified as a fraction of the total geometry length measured from the
   * beginning of the geometry, i.e say 0.2 says that split the line after 20%
   * of the total length Supports only line string geometry. Breaks the
   * geometry in two, the second part contains the end point.
   * @param linestring the line stirng to break
   * @param ratio the ratio at which to break the line (from 0 to 1)
   */
  static JGeometry[] splitGeometry(JGeometry linestring, double ratio) {
    // Both halves share the point at the ratio position. A ratio of 0 or 1 makes one half null,
    // because clipGeometry returns null for equal ratios.
    if (!isLineStringGeometry(linestring)) {
      return null;
    }

    // Index 0 holds the part from the start up to the ratio; index 1 holds the rest, including the
    // end point.
    JGeometry[] geometries = new JGeometry[2];

    // Get the first part of the split geometry
    geometries[0] = clipGeometry(linestring, 0, ratio);

    // Get the second part of the desplit geometry
    geometries[1] = clipGeometry(linestring, ratio, 1);
    return geometries;
  }

  /**
   * Extracts a portion of the geomerty at the ratio positions specified by the
   * user. The ratio is specified as a fraction of the total geometry length
   * measured from the beginning of the geometry, i.e say 0.2 says that split
   * the line after 20% of the total length.
   * Supports only line string geometry.
   * @param linestring the line stirng to break
   * @param startRatio the first visited ratio point on the line (from 0 to 1)
   * @param endRatio the last visited ratio point on the line (from 0 to 1)
   */
  static JGeometry clipGeometry(JGeometry linestring, double startRatio,
                                double endRatio) {
    int i, j;
    int singleIndex = -1;
    int extractSegNo = -1;
    int geomSRID;

    double[] vertexArray = null;
    int vertexNumber = 0;
    int dimNo;

    if (!isLineStringGeometry(linestring)) {
      return null;
    }

    // Equal ratios describe an empty piece and yield null. Ratios outside [0,1] are clamped only
    // at the low end of start and the high end of end.
    if (startRatio == endRatio) {
      return null;
    }
    if (startRatio < 0) {
      startRatio = 0;
    }
    if (endRatio > 1) {
      endRatio = 1;
    }

    // Collect the necessary data on the geometry
    geomSRID = linestring.getSRID();
    dimNo = linestring.getDimensions();

    singleIndex = -1;
    extractSegNo = -1;

    vertexArray = linestring.getOrdinatesArray();
    vertexNumber = linestring.getNumPoints();

    // Compute the absolute lengths
    double[] cumulative = new double[vertexNumber];
    double totlen = 0;
    cumulative[0] = 0;
    for (i = 0; i < vertexNumber - 1; i++) {
      double x1 = vertexArray[dimNo * i];
      double y1 = vertexArray[dimNo * i + 1];

      double x2 = vertexArray[dimNo * (i + 1)];
      double y2 = vertexArray[dimNo * (i + 1) + 1];

      cumulative[i + 1] = Math.sqrt( (x1 - x2) * (x1 - x2) +
                                    (y1 - y2) * (y1 - y2));
      totlen += cumulative[i + 1];
    }

    // Prefix sum: after this loop cumulative[i] is the distance along the line from the first
    // vertex to vertex i.
    for (i = 1; i < vertexNumber; i++) {
      cumulative[i] += cumulative[i - 1];
    }


    // Ratios become absolute distances. With totlen 11 and startRatio 0.5, startDist is 5.5; the
    // search below finds it inside segment 1 (5 < 5.5 < 11), so seginx1 becomes 1 and startDist
    // becomes 0.5.
    double startDist = startRatio * totlen; //  absolute
    double endDist = endRatio * totlen; // absolute
    int seginx1 = 0; // segment no.
    int seginx2 = 0; // segment no.
    //startDist and endDist become the distances from the vertices seginx1
    //and seginx2 to the start and end points.

    // This section computes the parameters to get the first coordinate
    // it sets also the index.
    if (startRatio != 0) {
      // get start point
      for (j = 0; j <= vertexNumber - 1; j++) {
        // An exact hit on a vertex starts the clip at that vertex with no offset. This keeps a
        // zero-length leading segment out of the result.
        if (startDist == cumulative[j]) { // at the end of segment
          startDist = 0;
          seginx1 = j;
          break;
        }
        else if (startDist < cumulative[j]) {
          // The offset is measured from the start vertex of the segment that holds the point. j is
          // at least 1 here, because cumulative[0] is 0 and startDist is positive.
          startDist = startDist - cumulative[j - 1];
          seginx1 = j - 1;
          break;
        }
      }
    }
    else { // start from beginning
      seginx1 = 0;
      startDist = 0;
    }

    // This currently assumes that end is > start always
    // i.e start from 0.6 and end at 0.1. For the circular geometry case
    // one needs to make 2 calls to this routine. For example get all geometry
    // from 0.6 to 1.000 then 0.0 to 0.3 and re-assemble or some such.
    // The retrieval of the last coordinate

    if (endRatio != 1) {
      // Find the last segment
      for (j = seginx1; j <= vertexNumber - 1; j++) {
        // An end that lands exactly on vertex j is treated as the end of segment j-1. The sentinel
        // -1 is replaced by that segment's full length further down, so the last output point
        // equals vertex j.
        if (endDist == cumulative[j]) { // endpoint at end of segment, use
          // this segment
          endDist = -1; //tells that endDist is off the end
          seginx2 = j - 1; // [seginx2,seginx2+1] is the segment number
          break;
        }
        else if (endDist < cumulative[j]) {
          // The search starts at seginx1, so the end segment is never before the start segment.
          // This relies on endRatio being greater than startRatio; a reversed pair is not
          // detected.
          endDist = endDist - cumulative[j - 1];
          seginx2 = j - 1;
          break;
        }
      }
    }
    else { // end at last segment, end at beginning of last segment
      // With endRatio 1 the last segment is used in full, which reproduces the final vertex
      // exactly.
      seginx2 = vertexNumber - 2;
      endDist = -1; //tells that endDist is off the end
    }

    // [seginx1,startDist;seginx1+1,0],...,[seginx2,x;seginx2+1,endDist],
    // i.e. startDist is the distance from the point defined by seginx1, etc.
    int newNumPoints = seginx2 - seginx1 + 2;
    double[] newOrdinates = new double[newNumPoints * dimNo];

    // Copy the part of the array we need to keep
    for (i = seginx1 + 1; i <= seginx2; i++) {
      for (j = 0; j < dimNo; j++) {
        newOrdinates[ (i - seginx1) * dimNo + j] =
            vertexArray[i * dimNo + j];
      }
    }

    // Computing the first point calculation
    double x1 = vertexArray[seginx1 * dimNo];
    double y1 = vertexArray[seginx1 * dimNo + 1];
    double x2 = vertexArray[ (seginx1 + 1) * dimNo];
    double y2 = vertexArray[ (seginx1 + 1) * dimNo + 1];
    double segLen = Math.sqrt( (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));

    // Compute the point
    double x = x1 + (x2 - x1) * startDist / segLen;
    double y = y1 + (y2 - y1) * startDist / segLen;
    newOrdinates[0] = x;
    newOrdinates[1] = y;

    // Computing the last point calculation
    x1 = vertexArray[seginx2 * dimNo];
    y1 = vertexArray[seginx2 * dimNo + 1];
    x2 = vertexArray[ (seginx2 + 1) * dimNo];
    y2 = vertexArray[ (seginx2 + 1) * dimNo + 1];
    segLen = Math.sqrt( (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));

    // Compute the real endDist if the end point goes to the last vertex
    if (endDist < 0) {
      endDist = segLen;
    }
    // Compute the point
    x = x1 + (x2 - x1) * endDist / segLen;
    y = y1 + (y2 - y1) * endDist / segLen;
    newOrdinates[ (newNumPoints - 1) * dimNo] = x;
    newOrdinates[ (newNumPoints - 1) * dimNo + 1] = y;

    return JGeometry.createLinearLineString(newOrdinates, dimNo, geomSRID);

  }

  private static String geomOrds(JGeometry geom) {
    double[] pt = null;
    if (geom == null) {
      return "Null geometry...";
    }
    if (geom.isPoint()) {
      pt = geom.getPoint();
    }
    else {
      pt = geom.getOrdinatesArray();
    }
    StringBuffer sb = new StringBuffer();
    sb.append(geom + ":  ");
    for (int i = 0; i <= pt.length / 2 - 1; i++) {
      sb.append("(" + pt[i * 2] + "," + pt[i * 2 + 1] + ") ");
    }
    return sb.toString();
  }

  /**
   * Gets a point on the line string at the proportion specified
   * @param link the line string geometry
   * @param percentage position along the line (from 0 to 1)
   */
  static JGeometry locatePoint(JGeometry link, double percentage) {
    if (!isLineStringGeometry(link)) {
      return null;
    }

    double seglen = 0;
    // Percentages outside [0,1] give null instead of being clamped, unlike clipGeometry.
    if (percentage < 0 || percentage > 1) {
      return null;
    }
    // The end ratios return the stored first or last point directly, with all of its dimensions,
    // rather than an interpolated 2D point.
    if (percentage == 0) {
      return JGeometry.createPoint(link.getFirstPoint(), link.getDimensions(),
                                   link.getSRID());
    }
    if (percentage == 1) {
      return JGeometry.createPoint(link.getLastPoint(), link.getDimensions(),
                                   link.getSRID());
    }

    double[] vertices = link.getOrdinatesArray();
    int dimnumber = link.getDimensions();
    int vno = vertices.length / dimnumber;
    double totallen = geometryLength(link);
    double accumulatedLen = 0;
    double accumulatedReal = totallen * percentage;

    double x = 0;
    double y = 0;
    // The returned point is always 2D, even for 3D or measured input, and keeps the input's SRID.
    for (int i = 0; i < vno - 1; i++) {
      double x1 = vertices[i * dimnumber];
      double y1 = vertices[i * dimnumber + 1];
      double x2 = vertices[ (i + 1) * dimnumber];
      double y2 = vertices[ (i + 1) * dimnumber + 1];
      seglen = Math.sqrt( (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
      // the point lies on this segment
      if (accumulatedReal >= accumulatedLen
          && accumulatedReal <= accumulatedLen + seglen) {
        double distFromSeg = accumulatedReal - accumulatedLen;
        double distRatio = distFromSeg / seglen;

        x = x1 + (x2 - x1) * distRatio;
        y = y1 + (y2 - y1) * distRatio;

        double[] pt = new double[2]; // X,Y
        pt[0] = x;
        pt[1] = y;
        return JGeometry.createPoint(pt, 2, link.getSRID());
      }
      accumulatedLen += seglen;
    }
    return null;
  }



  /**
   * Reverses the direction order of the underlying line-string geometry.
   * @param geom input geometry.
   */
  static JGeometry reverseGeometry( JGeometry geom){
    // Non-line input is returned unchanged rather than as null, so callers cannot use null to
    // detect a rejected geometry here.
    if( ! isLineStringGeometry( geom)){
      return geom;
    }

    double [] old_ordinates = geom.getOrdinatesArray();
    double [] newOrdinates = new double [ old_ordinates.length];
    int dimensionNumber   = geom.getDimensions();
    int geomSRID          = geom.getSRID();
    int numpoints = geom.getNumPoints();

    // Whole vertices are swapped, keeping the ordinate order inside each vertex. For 2D
    // [a,b,c,d,e,f] the result is [e,f,c,d,a,b].
    for( int i = 0; i <= numpoints - 1; i++){
      for( int j = 0; j < dimensionNumber; j++){
        newOrdinates[ i * dimensionNumber + j] =
           old_ordinates [ (numpoints - 1 - i) * dimensionNumber + j];
      }
    }
    return JGeometry.createLinearLineString(newOrdinates, dimensionNumber, geomSRID);
  }


  /**
   * Concatenates two line string geometries to create a composite line string.
   * If the last point of geometry1 is within tolerance of the first point of
   * geometry2, geometry2 is appended to geometry1; if it is within tolerance of
   * the last point of geometry2, the reversed geometry2 is appended.
   * Otherwise, null is returned. If one geometry is null, the other one is
   * returned when it is a line string.
   *
   * @param geometry1 the first line string.
   * @param geometry2 second line string which is to be attached to the first geometry.
   * @param tolerance the two geometries must touch uner this distance tolerance.
   */

  static JGeometry concatenateGeometry( JGeometry geometry1, JGeometry geometry2,
		  double tolerance ){
	  if( geometry1 == null ){
	      if( isLineStringGeometry( geometry2)){
	          return geometry2;
	        }
	     return null;
	   }
	   if( geometry2 == null ){
	       if( isLineStringGeometry( geometry1)){
	           return geometry1;
	       }
	     return null;
	   }

    if( !( isLineStringGeometry( geometry1) && isLineStringGeometry( geometry2)) ){
       return null;
    }
    // Only geometry1's end is tried as the joint. A geometry2 that touches geometry1's start point
    // gives 0 and the method returns null.
    int reconnect = connectFlag(geometry1, geometry2, tolerance);
    if(reconnect == 0) return null;

    boolean reverseFlag; //true if geometry2 is reversed false otherwise

    if( reconnect == 1){
        reverseFlag = false;
    }else{
        reverseFlag = true;
    }

    double [] ord1 = geometry1.getOrdinatesArray();
    double [] ord2 = geometry2.getOrdinatesArray();

    int dim = geometry1.getDimensions();

    //create a double array of required size to store ordinates of both the geometries
    //required size = geom1.getNumpoints() * dimensions + geom2.getNumpoints()*dimensions - dimensions
    double[] newOrd = new double[ ( geometry1.getNumPoints() + geometry2.getNumPoints() - 1) * dim];

    int i, j;

    if( reverseFlag == false){
      //copy the array of geom1 into newOrd
      System.arraycopy( ord1, 0, newOrd, 0, ord1.length);
      //copy the array of geom2 into newOrd excluding the first point
      System.arraycopy( ord2, dim, newOrd, ord1.length, ord2.length - dim);
    }else{
      //copy the array of geom1 into newOrd in the same order
      System.arraycopy( ord1, 0, newOrd, 0, ord1.length);
      //copy the array of geom2 into orderedOrdinates in reverse order
      double[] orderedOrdinates = new double[ord2.length];
      int noOfVertices = ord2.length/dim;

      for( i=0; i < noOfVertices; i++){
        for( j=0; j < dim; j++){
          orderedOrdinates[ ( noOfVertices - i - 1 ) * dim + j ] = ord2[i * dim + j];
        }
      }
      //append the reversed geom2 excluding its first point
      System.arraycopy( orderedOrdinates, dim , newOrd, ord1.length, orderedOrdinates.length - dim);
    }

    // The result takes the dimensions and SRID of geometry1; geometry2 is assumed to use the same
    // dimension count.
    return JGeometry.createLinearLineString(newOrd, dim, geometry1.getSRID());
  }

  /**
   * Returns an integer code value.
   * 1 if geometry 2 continues geometry 1
   * -1 if geometry 2 is reversed and then continues geometry 1
   * 0 does not touch
   * @param geometry1
   * @param geometry2
   * @param tolerance
   */

  private static int connectFlag(JGeometry geometry1, JGeometry geometry2, double tolerance) {

    double[] g1Pt;
    double[] g2Pt;

    //g1 last point is compared with g2 first point
    g1Pt = geometry1.getLastPoint();
    g2Pt = geometry2.getFirstPoint();
    // Tolerance is applied per axis, so the match area is a square of side 2*tolerance, not a
    // circle. The forward case is tested first, so when both ends of geometry2 match, no reversal
    // happens.
    if(Math.abs( g1Pt[0] - g2Pt[0]) <= tolerance && Math.abs( g1Pt[1] - g2Pt[1]) <= tolerance){
        return 1;
    }

    //g1 last point is compared with g2 last point
    g2Pt = geometry2.getLastPoint();
    if(Math.abs( g1Pt[0] - g2Pt[0]) <= tolerance && Math.abs( g1Pt[1] - g2Pt[1]) <= tolerance){
        return -1;
    }
    return 0;
  }

  // returns true if the geometry is a line string without circular arcs otherwise false
  static boolean isLineStringGeometry( JGeometry geometry){
    if( geometry == null){
      return false;
    }
    // gtype 2 is a single line string. Arcs are rejected because every caller here measures
    // segments as straight lines between vertices.
    int  gtype = geometry.getType();
    if( gtype == 2){
      if(geometry.hasCircularArcs()) return false;
      return true;
    }else{
      return false;
    }
  }


  // returns the schema name of the table name. null
  // if the tablename is not prefixed with schema name
  static String getSchemaName(String tableName) {
    String owner;
    if (tableName == null)
      return null;
    owner = tableName;
    // Only the first dot splits owner and table: "a.b" gives "a", and a name without a dot gives
    // null.
    int idx = tableName.indexOf(".");
    if (idx >= 0)
      owner = tableName.substring(0,idx);
    else owner = null;

    if(owner != null) owner = owner.trim();
    return owner;
  }

  // returns the table name. no schema in the beginning
  static String getTableName(String tableName) {
    if (tableName == null)
      return null;
    // With no dot, indexOf returns -1 and the whole name is returned. With several dots,
    // everything after the first one is returned.
    return tableName.substring(tableName.indexOf(".") + 1);
  }

  // returns the username of the current user
  static String getUser(Connection conn) throws SQLException {
    if (conn == null)
      return null;
    String owner = null;
      Statement pstmt = null;
      ResultSet rset = null;
      try{
    pstmt = conn.createStatement();
    rset = pstmt.executeQuery(
        "SELECT USER FROM DUAL");
    // Any failure is printed and owner stays null; only the first row of the query is read.
    if (rset.next()) {
      owner = rset.getString(1);
    }
      }catch(Exception ex){
          ex.printStackTrace();
     }finally{
         try{
             if (rset != null) { rset.close(); rset = null; }
             if (pstmt != null) { pstmt.close(); pstmt = null; }
         }catch(SQLException exc){}
     }

    owner = Util.checkSQLName(owner, 128);
    return owner;
  }

  static  boolean tableExists(Connection conn, String tableName) throws SQLException {

        PreparedStatement pstmt = null;
        ResultSet rset = null;
        boolean exists = false;

        try {
            if (tableName == null || conn == null) return false;
          String owner = NetworkUtility.getSchemaName( tableName );

          //if schema name is not given consider that table is in current schema
          if( owner == null){
            owner = NetworkUtility.getUser( conn );
          }
          String sqlString = null;
          // Check wheather table exists
          sqlString =
            "SELECT COUNT(*)" +
            "   FROM ALL_OBJECTS" +
            "   WHERE OBJECT_NAME = ? AND OWNER = ? AND OBJECT_TYPE IN ('VIEW','TABLE')";

          pstmt = conn.prepareStatement( sqlString );
          //for tableName and owner check in the upper case

          String realName = NetworkUtility.getTableName( tableName).toUpperCase();
          realName = Util.checkSQLName( realName, 128);
          owner = Util.checkSQLName( owner, 128);
          pstmt.setString( 1, realName);
          pstmt.setString(2, owner.toUpperCase());

          rset = pstmt.executeQuery();
          int tablecnt = 0;
          if( rset.next()){
            tablecnt = rset.getInt(1);
          }
          // Any error is printed and reported as "does not exist".
          if( tablecnt != 0) exists = true;
          rset.close(); rset = null;
          pstmt.close(); 
          pstmt = null;
        }
        catch( Exception ex){
          ex.printStackTrace();
        }
        finally {
            try{
                if (rset != null) { rset.close(); rset = null; }
                if (pstmt != null) { pstmt.close(); pstmt = null; }
            }catch(SQLException ex){}
        }
        return exists;
  }

/**
 * Check whether table exists at database and get its type; either VIEW or TABLE
 *
 * @param conn JDBC Connection object
 * @param tableName String name of table
 * @return table type VIEW or TABLE
 */
  static String tableType (Connection conn, String tableName) {
    PreparedStatement pstmt = null;
    ResultSet rset = null;
    String tabletype = null;
    try {
        if (conn == null || tableName == null) return null;

        // Unlike tableExists, only the owner is upper-cased here. The table part is compared as
        // given, so a lower-case name gives null.
        String t = Util.checkSQLName( tableName, 128 );

        String owner = NetworkUtility.getSchemaName(t); //schema name of the table.


        //if schema information is missing then consider that table lives in
        //current schema of the currect account.

        //Use current account information as its owner.
        if (owner == null) {
          owner = NetworkUtility.getUser(conn);
        }
        owner = Util.checkSQLName( owner, 128 );
        String sqlString = null;
        // Check wheather table exists
        sqlString =
            "SELECT COUNT(OBJECT_TYPE) " +
            "  FROM ALL_OBJECTS " +
            "  WHERE OBJECT_NAME = ? AND OWNER = ?";

        pstmt = conn.prepareStatement(sqlString);
        pstmt.setString( 1, NetworkUtility.getTableName( t));
        pstmt.setString( 2, owner.toUpperCase());

        rset = pstmt.executeQuery();
        int rowcnt = 0;
        if( rset.next()){
            rowcnt = rset.getInt( 1);
        }
        rset.close();
        rset = null;
        pstmt.close();
        pstmt = null;

        // The count query runs first, so a missing object returns null before the type query runs.
        if( rowcnt == 0) { // TABLE DOES NOT EXIST
          return  null;
        }

        // Find the type of the table
        sqlString =
          "SELECT OBJECT_TYPE " +
          "  FROM ALL_OBJECTS " +
          "  WHERE OBJECT_NAME = ? AND OWNER = ?";

        pstmt = conn.prepareStatement( sqlString );
        pstmt.setString( 1, NetworkUtility.getTableName( t));
        pstmt.setString( 2, owner.toUpperCase());
        rset = pstmt.executeQuery();
        // Only the first row's type is read. Any type other than VIEW or TABLE, such as an index
        // or synonym of the same name, gives null.
        if( rset.next()){
          tabletype = rset.getString( 1);
          tabletype = Util.checkSQLName( tabletype, 128);

          // else tabletype can only be VIEW or TABLE
          if( tabletype == null || !(tabletype.equalsIgnoreCase( "VIEW") || tabletype.equalsIgnoreCase( "TABLE")) ){
            tabletype = null;
          }
        }
        rset.close();
        pstmt.close();
    }
    catch( Exception ex){
      ex.printStackTrace();
    }
    finally {
      try{
          if( pstmt != null) {pstmt.close(); pstmt = null;}
          if( rset != null) {rset.close(); rset = null;}
      }
      catch( SQLException ex){}
    }
    return  tabletype;
  }

  /**
   * Drops a table/view
   * @param conn database connection
   * @param tableName name of the table
   */
  static void dropTable (Connection conn, String tableName) {

    Statement st = null;
    try{
        // Returns quietly when the object is missing or its type cannot be resolved; errors are
        // printed, not thrown.
        boolean tf = tableExists(conn, tableName);
        if (!tf) return;
        st = conn.createStatement();
      String tabletype = tableType(conn, tableName);
      if( tabletype == null) return;

      String t = Util.checkSQLName( tableName, 128 );

      // The DROP keyword follows the resolved type, so a view is dropped with DROP VIEW and a
      // table with DROP TABLE.
      String sql = "DROP" + " " + tabletype + " " + t;
      // table name Must be fully qualified SQL name.
        t = Util.checkSQLName( t, 128);


      st.execute(sql);
    }
    catch(Exception ex){
        ex.printStackTrace();
    }
    finally{
        try{
            if (st != null) {st.close();st = null;}
        }catch(SQLException ex){}
    }
  }

  /**
   * Names are upper-cased for case-insensitive lookup. A null result set or a metadata error gives
   * an empty or partial set, never null.
   */
  static HashSet getColumnNames(ResultSet rset) {
    HashSet hset = new HashSet();
    if (rset == null)
        return hset;

    try {
       ResultSetMetaData rsmd = rset.getMetaData();
       for (int i = 1; i <= rsmd.getColumnCount(); ++i) {
         hset.add( rsmd.getColumnName(i).toUpperCase() );
       }
     }
     catch (Exception e) {
       e.printStackTrace();
     }
     return hset;
  }


  static boolean columnExists(Connection conn, String tableName,
                              String columnName) {
    boolean tf = false;
    try{
        if( !tableExists( conn, tableName)) return false;
        // Only the column metadata of the query is used. Any failure, including a missing table,
        // yields false.
        String sqlstring = "SELECT * from " + Util.checkSQLName( tableName, 64);
        Statement pstmt = conn.createStatement();
        ResultSet rset = pstmt.executeQuery(sqlstring);
        tf = columnExists(rset, columnName);
        if( rset != null) { rset.close(); rset = null;}
        if( pstmt != null) { pstmt.close(); pstmt = null;}
      }catch(Exception ex){}
      return tf;
  }

  static void insertGeomMetadata(Connection connection, String tableName,
    String columnName, int srid, SDODimArray dimensions )throws SQLException{

    // Returns without inserting when any required argument is missing, or when metadata for this
    // table and column already exists.
    if( tableName == null || columnName == null || dimensions == null) return;
    //first check the existence of the particular metadata.
    if( geomMetadataExists( connection, tableName, columnName)) return;

    PreparedStatement pstmt = null;

    String diminfostr = null;
    String sqlstring = null;
    String colname = null;
    String tabname = null;

    // Only 2, 3 or 4 dimensions build a DIM_ARRAY clause.
    int dimensionno = dimensions.getNoOfDims();
    if( dimensionno == 2){
      diminfostr = "sdo_dim_array(sdo_dim_element(?,?,?,?),sdo_dim_element(?,?,?,?))";
    }else if( dimensionno == 3){
      diminfostr = "sdo_dim_array(sdo_dim_element(?,?,?,?),sdo_dim_element(?,?,?,?),sdo_dim_element(?,?,?,?))";
    }else if( dimensionno == 4){
      diminfostr = "sdo_dim_array(sdo_dim_element(?,?,?,?),sdo_dim_element(?,?,?,?),sdo_dim_element(?,?,?,?),sdo_dim_element(?,?,?,?))";
    }
    sqlstring = "Insert into user_sdo_geom_metadata values(?,?," + diminfostr + ",?)";

    String tn = Util.checkSQLName( tableName, 128);
    tabname = tn.toUpperCase();

    colname = Util.checkSQLName( columnName, 128);
    colname = colname.toUpperCase();

    pstmt = connection.prepareStatement(sqlstring);
    pstmt.setString( 1, tabname);
    pstmt.setString( 2, colname);

    // Parameter 1 is the table and 2 is the column, followed by four parameters per dimension:
    // name, lower bound, upper bound and tolerance. For 2 dimensions these are parameters 3..10,
    // and the SRID goes to 4*2 + 3 = 11.
    for( int i = 0; i<dimensionno; i++){
      pstmt.setString( 2 + 4*i + 1, dimensions.getDimName(i));
      pstmt.setDouble( 2 + 4*i + 2, dimensions.getLowerBound(i));
      pstmt.setDouble( 2 + 4*i + 3, dimensions.getUpperBound(i));
      pstmt.setDouble( 2 + 4*i + 4, dimensions.getTolerance(i));
    }
    pstmt.setInt( 4*dimensionno + 2 + 1, srid);
    pstmt.execute();
    if( pstmt != null) pstmt.close();
    pstmt = null;
  }

  // adds column to the table
  static boolean addColumn(Connection conn, String tableName,
                           String columnName, String datatype) {
    String sqlstring = null;
    Statement pstmt = null;
    try {
      // Check to see if we have tableName as qualified sql name
      tableName = Util.checkSQLName(tableName, 128);
      String tn = Util.checkSQLName( tableName, 128);

      // Returns false when the table is missing, when the column already exists, or on any error;
      // true only after ALTER TABLE ran.
      boolean exists = tableExists(conn, tn);
      if (!exists) {
        return false;
      }

      columnName = Util.checkSQLName( columnName, 128);
      exists = columnExists(conn, tn, columnName);
      if (exists) {
        return false;
      }

      tn = Util.checkSQLName( tn, 128);
      sqlstring = "Alter Table " + tn + " add (" +
          columnName + " " + datatype + " )";
      pstmt = conn.createStatement();
      pstmt.execute(sqlstring);
      if (pstmt != null) { pstmt.close(); pstmt = null; }
    }
    catch (Exception ex) {
      ex.printStackTrace();
      return false;
    }
    return true;

  }

  // returns true if the column exists in the ResultSet object
  static boolean columnExists( ResultSet rset, String colname) {
    // Matching ignores case. A null result set or any error yields false.
    boolean tf = false;
    ResultSetMetaData rsmd = null;
    try{
      HashSet cols = new HashSet();
      rsmd = rset.getMetaData();
      for (int i = 1; i <= rsmd.getColumnCount(); ++i) {
        if (rsmd.getColumnName(i).equalsIgnoreCase(colname)) {
          return true;
        }
      }

      if (cols.contains(colname.toUpperCase())) {
        return true;
      }
      else {
        return false;
      }

    }catch(Exception ex){}
    return tf;
  }

 /**
  * This method checks the existence of a particular metadata in all_sdo_geom_metadata
  * @param connection database connection
  * @param tablename the table name for which metadata requested
  * @param columnname the column name
  */
  static boolean geomMetadataExists( Connection connection, String tablename, String columnname)throws SQLException{

    if( tablename  == null || columnname == null) return false;
    // An unqualified table is assumed to belong to the current user.
    String username = getSchemaName( tablename);
    if( username == null){
        username = NetworkUtility.getUser(connection);
    }
    int count = 0;
    PreparedStatement ps = null;
    ResultSet rs = null;

    tablename = Util.checkSQLName( tablename, 128);
    columnname = Util.checkSQLName( columnname, 128);
    username = Util.checkSQLName( username, 128);

    //column names and owners are compared in upper case
    String query = "select count(*) "+
      "  from all_sdo_geom_metadata "+
      "  where table_name " + " = ? "+
      "    and column_name" +" = ? "+
      "    and owner = ?";
    try{
        // Column and owner are upper-cased, but the table part is compared as given.
        String tn = NetworkUtility.getTableName( tablename);
        ps = connection.prepareStatement(query);
        ps.setString( 1, tn);
        ps.setString( 2, columnname.toUpperCase());
        ps.setString( 3, username.toUpperCase());
        rs = ps.executeQuery();
        if(rs.next()){
            count = rs.getInt( 1);
        }
        else{
            count = 0;
        }
    }catch(Exception e){
        System.err.println( e.getMessage());
    }finally{
        if( rs != null){ rs.close(); rs = null;}
        if( ps != null){ ps.close(); ps = null;}
    }

    if( count != 0)
        return true;
    else
        return false;
  }

  static boolean isGeodetic( Connection connection, int srid)throws SQLException{

    int count=0;
    PreparedStatement ps = null;
    ResultSet rs = null;
    // A coordinate system counts as geodetic when its WKT starts with GEOGCS. Query errors are
    // printed and the method returns false.
    String query = " select count(*) "+
                    "   from mdsys.cs_srs a "+
                    "  where a.srid = ? and a.wktext like 'GEOGCS%' ";

    try{
        ps = connection.prepareStatement(query);
        ps.setInt(1, srid);
        rs = ps.executeQuery();
        if(rs.next()){
            count = rs.getInt( 1);
        }
        else{
            count = 0;
        }

    }catch(Exception e){
        System.err.println( e.getMessage());
    }finally{
        if( rs != null){ rs.close(); rs = null;}
        if( ps != null){ ps.close(); ps = null;}
    }

    if( count != 0)
        return true;
    else
        return false;
  }

  /**
   * Creates JGeometry from Nodes of a link
   * @param link input link
   */
  static JGeometry linkGeometry(Link link) {
    // Logical links and links whose end nodes have no point get null. Otherwise the result is a 2D
    // two-point line using the start node's SRID.
    if( link == null) return null;
    if( link.isLogical()) return null;
    Node start = link.getStartNode();
    Node end = link.getEndNode();
    if(start.getMDPoint() == null || end.getMDPoint() == null) return null;
    double[] ordinates = new double[4];
    ordinates[0] = start.getOrd(0);
    ordinates[1] = start.getOrd(1);
    ordinates[2] = end.getOrd(0);
    ordinates[3] = end.getOrd(1);
    return JGeometry.createLinearLineString(ordinates, 2, start.getSrid());

  }

  /**
   * Gets all nodes in network for this partition id
   * @param net input network
   * @param partition if true, then partition id is used, else strong conn comp no (number) is used
   * @param number id of partition or strong connected component
   */
  static Node[] getNodeArrayByNo( Network net, boolean partition, int number){
      // Returns null rather than an empty array when no node matches.
      if( net == null) return null;
      Node[] nodes = net.getNodeArray();
      Vector selected = new Vector();
      for( int i = 0; i < nodes.length; i++){
          Node n = nodes[i];
          int no = n.getPartitionID();
          if( !partition)
              no = n.getComponentNo();
          if( no == number)
              selected.add( n);
      }
      if( selected.size() > 0)
          return (Node[])selected.toArray( new Node[0]);
      return null;
  }

  /**
   * Gets all links in network for this partition id
   * @param net input network
   * @param partition if true, then partition id is used, else strong conn comp no (number) is used
   * @param number id of partition or strong connected component
   */
  static Link[] getLinkArrayByNo( Network net, boolean partition, int number ){
      if( net == null) return null;
      Link[] links = net.getLinkArray();
      Vector selected = new Vector();
      // A link is selected only when both of its end nodes carry the requested number. Links
      // crossing between groups are left out.
      for( int i = 0; i < links.length; i++){
          Link link = links[i];
          int startNo = link.getStartNode().getPartitionID();
          int endNo = link.getEndNode().getPartitionID();
          if( !partition){
              startNo = link.getStartNode().getComponentNo();
              endNo = link.getEndNode().getComponentNo();
          }
          if( startNo == number && endNo == number)
              selected.add( link);
      }
      if( selected.size() > 0)
          return (Link[])selected.toArray( new Link[0]);
      return null;
  }


  /**
   * Gets the partition network or strongly connected component network,
   * with one node per connected component placed at a random position
   * @param net input network
   * @param partitionNetwork if true, nodes are grouped by partition id, if false
   * by strong connected component number
   * @param maxwidth width of the enclosing rectangle
   * @param maxheight height of the enclosing rectangle
   */
  static Network getPartitionNetwork(Network net, boolean partitionNetwork,
                              double  maxwidth, double maxheight){
      if( net == null) return null;
      Network partnet = NetworkFactory.createSDONetwork( "P_LAYOUT", 1, true, 0, 2);
      // Group numbers are visited from 1 to the number of connected components, so the ids are
      // assumed to start at 1 and be contiguous.
      int cno = NetworkManager.findConnectedComponents( net);
      for( int i = 1; i <= cno; i++){
          Node[] partNodes = getNodeArrayByNo( net, partitionNetwork, i);
          // Each group becomes one node at a random position inside maxwidth x maxheight. Its size
          // is the square root of the group's node count, so 9 nodes give size 3.
          Node partnode = NetworkFactory.createSDONode( i, null, Math.random() * maxwidth,
                                        Math.random() * maxheight);
          ((NodeImpl)partnode).setSize( Math.sqrt( partNodes == null ? 0 : partNodes.length));
          try{
              // A node that cannot be added is skipped silently.
              partnet.addNode( partnode);
          }catch(Exception ex){}
      }
      return partnet;
  }

  /**
   * The first non-comment line is "name [LOGICAL|other [DIRECTED|other]]", defaulting to LOGICAL
   * and DIRECTED. Any other type word builds a 2D spatial network.
   */
  static Network readGraph( java.io.File file){
    Network net = null;


    double ord1,ord2;
    double cost; 
    String label2;
    BufferedReader reader = null;
    int countTokens = 0;
    try{
      reader = new BufferedReader( new FileReader(file));
      String value = null;
      String lineString = null;
      int token1;
      int token2;
      int netid = 1;
      String netName = null;
      String netType = "LOGICAL";
      String dirGraph = "DIRECTED";
      int counter = 1;
      int counter1 = 1;

//Read the first line
      lineString = readLine( reader);
      StringTokenizer tokenizer = new StringTokenizer( lineString, " ,\t");

      countTokens = tokenizer.countTokens();
      if( countTokens >= 1){
        netName  = tokenizer.nextToken();
      }
      if( countTokens >= 2){
        netType = tokenizer.nextToken();
      }

      boolean logical = false;
      if( netType.compareToIgnoreCase( "LOGICAL") == 0)
        logical = true;

      if( countTokens >= 3){
        dirGraph = tokenizer.nextToken();
      }

      boolean directed = false;
      if( dirGraph.compareToIgnoreCase( "DIRECTED") == 0)
        directed = true;

      if( logical)
        net = NetworkFactory.createLogicalNetwork( netName, netid++, directed);
      else
        net = NetworkFactory.createSDONetwork( netName, netid++, directed, 0, 2);

      HashMap tempMap = new HashMap();

      if( logical){
        int lno = 1;
        // Logical format: each line is "fromLabel toLabel [linkLabel [cost]]". Lines with fewer
        // than two tokens are skipped.
        while( (lineString = readLine( reader)) != null) {
          tokenizer = new StringTokenizer( lineString, " ,\t");
          countTokens = tokenizer.countTokens();
          int nodid1 = -1;
          int nodid2 = -1;
          label2 = null;
          ord1 = 0;
          if( countTokens < 2) continue;
          String label1 = null;

          label1 = tokenizer.nextToken();
          label2 = tokenizer.nextToken();

          Integer nodid1Obj = null;
          Integer nodid2Obj = null;

          if( tempMap.containsKey( label1)){
            nodid1Obj = (Integer)tempMap.get( label1);
            nodid1 = nodid1Obj.intValue();
          }
          else{
            // Node ids are handed out from 1 in first-seen label order, so the same label always
            // maps to the same node.
            nodid1 =  counter;
            nodid1Obj = new Integer( nodid1);
            tempMap.put( label1, nodid1Obj);
            net.addNode( NetworkFactory.createLogicalNode( counter, label1));
            counter++;
          }

          if( tempMap.containsKey( label2)){
            nodid2Obj = (Integer)tempMap.get( label2);
            nodid2 = nodid2Obj.intValue();
          }
          else{
            nodid2 =  counter;
            nodid2Obj = new Integer( nodid2);
            tempMap.put( label2, nodid2Obj);
            net.addNode( NetworkFactory.createLogicalNode( counter, label2));
            counter++;
          }

          String label = null;
          if( countTokens >= 3){
            label = tokenizer.nextToken();
          }
          else{
            // Defaults are the running link number as the label and a cost of 1.
            label = Integer.toString( lno);
          }
          if( countTokens >= 4){
            value = tokenizer.nextToken();
            cost = Double.parseDouble( value);
          }
          else{
            cost = 1;
          }

          Node src = net.getNode( nodid1);
          Node dst = net.getNode( nodid2);
          if( src != null && dst != null){
            net.addLink( NetworkFactory.createLogicalLink( lno, label, src, dst, cost));
            // The link number advances only when a link is actually added, so ids stay contiguous.
            lno++;
          }
          //end of Logical
        }
      }
      else{ // Node-Link
        // Node-link format: a line "nodeCount linkCount", then nodeCount node lines "id x y
        // [label]", then linkCount link lines "id start end [cost [label]]".
        value = readLine( reader);
        StringTokenizer tokenizer2 = new StringTokenizer( value, " ,\t");
        int noOfNodes = 0;
        int noOfLinks = 0;
        int countTokens2 = 0;
        noOfNodes = Integer.parseInt( tokenizer2.nextToken());
        noOfLinks = Integer.parseInt( tokenizer2.nextToken());
        String label = null;
        int offset = 0;
        double x = 0;
        double y = 0;
        for( int i = 1; i <= noOfNodes; i++){

          value = readLine( reader);
          tokenizer = new StringTokenizer( value, " ,\t");
          countTokens = tokenizer.countTokens();

          //begin
          if( countTokens > 2){
            if( countTokens >= 3){
              offset = Integer.parseInt( tokenizer.nextToken()); //for nodeid
              x = Double.parseDouble( tokenizer.nextToken());     //for x coordinate
              y = Double.parseDouble( tokenizer.nextToken());     //for y coordinate
            }
            if( countTokens >= 4)
              label = tokenizer.nextToken(); //for node label
            Node nd = NetworkFactory.createSDONode( offset, label, x, y);
            net.addNode( nd);
          }

          //end
        }

        token2 = 0;
        token1 = 0;
        for( int j = 1; j <= noOfLinks; j++){
         
          token1 = token2 = -1;
          Object obj1 = null; 
          Object obj2 = null;
          Node src = null;
          Node dst = null;
          label = null;
          cost = 1; 
          offset = -1; 
          token1 = -1;
          token2 = -1;

          value = readLine( reader);
          tokenizer = new StringTokenizer( value, " ,\t");
          countTokens = tokenizer.countTokens();

          //begin
          if( countTokens > 2){
            if( countTokens >= 3){
              offset = Integer.parseInt( tokenizer.nextToken());
              token1 = Integer.parseInt( tokenizer.nextToken());
              token2 = Integer.parseInt( tokenizer.nextToken());
            }
            if( countTokens >= 4)
              cost = Double.parseDouble( tokenizer.nextToken());
            if( countTokens >= 5)
              label = tokenizer.nextToken();

            src = net.getNode( token1);
            dst = net.getNode( token2);

            // Links naming an unknown node id are dropped without error.
            if( src != null && dst != null){
              Link link = NetworkFactory.createSDOLink( offset, label, src, dst, cost, null);
              net.addLink( link);
            }
          }
          //end
        }
      }
      System.out.println( "NoOfNodes: " + net.getNoOfNodes() + " , NoOfLinks: " + net.getNoOfLinks());
    }
    catch( Exception exc){
      exc.printStackTrace();
    }
    finally{
      try{
        if( reader != null)
          reader.close();
      }
      catch( Exception ex){}
    }
    return net;
  }// end of readGraph

  /**
   * Reads the same file layouts as readGraph, with identical defaults and skipping rules.
   */
  static Network readPajekNetwork( java.io.File file){
    Network net = null;
    double ord1,ord2;
    double cost; 
    double x = 0;
    double y = 0;
    String label2;
    BufferedReader reader = null;
    int countTokens = 0;
    try{
      reader = new BufferedReader( new FileReader(file));
      String value = null;
      String lineString = null;
      int token1;
      int token2;
      int netid = 1;
      String netName = null;
      String netType = "LOGICAL";
      String dirGraph = "DIRECTED";
      int counter = 1;
      int counter1 = 1;

//Read the first line
      lineString = readLine( reader);
      StringTokenizer tokenizer = new StringTokenizer( lineString, " ,\t");

      countTokens = tokenizer.countTokens();
      if( countTokens >= 1){
        netName  = tokenizer.nextToken();
      }
      if( countTokens >= 2){
        netType = tokenizer.nextToken();
      }

      boolean logical = false;
      if( netType.compareToIgnoreCase( "LOGICAL") == 0)
        logical = true;

      if( countTokens >= 3){
        dirGraph = tokenizer.nextToken();
      }

      boolean directed = false;
      if( dirGraph.compareToIgnoreCase( "DIRECTED") == 0)
        directed = true;

      if( logical)
        net = NetworkFactory.createLogicalNetwork( netName, netid++, directed);
      else
        net = NetworkFactory.createSDONetwork( netName, netid++, directed, 0, 2);

      HashMap tempMap = new HashMap();

      if( logical){
        int lno = 1;
        while( (lineString = readLine( reader)) != null) {
          tokenizer = new StringTokenizer( lineString, " ,\t");
          countTokens = tokenizer.countTokens();
          int nodid1 = -1;
          int nodid2 = -1;
          label2 = null;
          ord1 = 0;
          if( countTokens < 2) continue;
          String label1 = null;

          label1 = tokenizer.nextToken();
          label2 = tokenizer.nextToken();

          Integer nodid1Obj = null;
          Integer nodid2Obj = null;

          if( tempMap.containsKey( label1)){
            nodid1Obj = (Integer)tempMap.get( label1);
            nodid1 = nodid1Obj.intValue();
          }
          else{
            nodid1 =  counter;
            nodid1Obj = new Integer( nodid1);
            tempMap.put( label1, nodid1Obj);
            net.addNode( NetworkFactory.createLogicalNode( counter, label1));
            counter++;
          }

          if( tempMap.containsKey( label2)){
            nodid2Obj = (Integer)tempMap.get( label2);
            nodid2 = nodid2Obj.intValue();
          }
          else{
            nodid2 =  counter;
            nodid2Obj = new Integer( nodid2);
            tempMap.put( label2, nodid2Obj);
            net.addNode( NetworkFactory.createLogicalNode( counter, label2));
            counter++;
          }

          String label = null;
          if( countTokens >= 3){
            label = tokenizer.nextToken();
          }
          else{
            label = Integer.toString( lno);
          }
          if( countTokens >= 4){
            value = tokenizer.nextToken();
            cost = Double.parseDouble( value);
          }
          else{
            cost = 1;
          }

          Node src = net.getNode( nodid1);
          Node dst = net.getNode( nodid2);
          if( src != null && dst != null){
            net.addLink( NetworkFactory.createLogicalLink( lno, label, src, dst, cost));
            lno++;
          }
          //end of Logical
        }
      }
      else{ // Node-Link
        value = readLine( reader);
        StringTokenizer tokenizer2 = new StringTokenizer( value, " ,\t");
        int noOfNodes = 0;
        int noOfLinks = 0;
        int countTokens2 = 0;
        noOfNodes = Integer.parseInt( tokenizer2.nextToken());
        noOfLinks = Integer.parseInt( tokenizer2.nextToken());
        String label = null;
        int offset = 0;
        for( int i = 1; i <= noOfNodes; i++){

          value = readLine( reader);
          tokenizer = new StringTokenizer( value, " ,\t");
          countTokens = tokenizer.countTokens();

          //begin
          if( countTokens > 2){
            if( countTokens >= 3){
              offset = Integer.parseInt( tokenizer.nextToken()); //for nodeid
              x = Double.parseDouble( tokenizer.nextToken());     //for x coordinate
              y = Double.parseDouble( tokenizer.nextToken());     //for y coordinate
            }
            if( countTokens >= 4)
              label = tokenizer.nextToken(); //for node label
            Node nd = NetworkFactory.createSDONode( offset, label, x, y);
            net.addNode( nd);
          }

          //end
        }

        token2 = 0;
        token1 = 0;
        for( int j = 1; j <= noOfLinks; j++){
         
          token1 = token2 = -1;
          Object obj1 = null; 
          Object obj2 = null;
          Node src = null;
          Node dst = null;
          label = null;
          cost = 1; 
          offset = -1; 
          token1 = -1;
          token2 = -1;

          value = readLine( reader);
          tokenizer = new StringTokenizer( value, " ,\t");
          countTokens = tokenizer.countTokens();

          //begin
          if( countTokens > 2){
            if( countTokens >= 3){
              offset = Integer.parseInt( tokenizer.nextToken());
              token1 = Integer.parseInt( tokenizer.nextToken());
              token2 = Integer.parseInt( tokenizer.nextToken());
            }
            if( countTokens >= 4)
              cost = Double.parseDouble( tokenizer.nextToken());
            if( countTokens >= 5)
              label = tokenizer.nextToken();

            src = net.getNode( token1);
            dst = net.getNode( token2);

            if( src != null && dst != null){
              Link link = NetworkFactory.createSDOLink( offset, label, src, dst, cost, null);
              net.addLink( link);
            }
          }
          //end
        }
      }
      System.out.println( "NoOfNodes: " + net.getNoOfNodes() + " , NoOfLinks: " + net.getNoOfLinks());
    }
    catch( Exception exc){
      exc.printStackTrace();
    }
    finally{
      try{
        if( reader != null)
          reader.close();
      }
      catch( Exception ex){}
    }
    return net;
  }



  /**
   * Returns the next line with the text from '#' onward removed. Blank and comment-only lines are
   * skipped. Returns null at end of input, and also when reading fails.
   */
  private static String readLine( BufferedReader reader)
  {
    String line = null;
    // Skips empty lines and lines starting with #; strips "comments" following #
    while( line == null){
        try{
            line = reader.readLine();
        }catch( Exception ex){}

        if( line == null) return null;
        line = line.trim();
        if( line.startsWith("#")) {
            line = null; // comment line, get new line
            continue;
        }
        int idx = line.indexOf( '#');
        if( idx == 0){
            line = null;
            continue;
        }
        if( idx != -1){
            // A trailing comment is cut, so "1 2 # road" becomes "1 2 ". A line left empty is
            // skipped.
            line = line.substring( 0, idx);  //strip # and what follows
        }
        if( line == null || line.length() == 0) line = null;
    }
    return line;
  }

  /**
   * Turns the input network in to a spatial network, by setting the geometry column names
   * of the node, link and path geometry metadata
   * @param net input network which will be spatial
   * @param np node geometry column name
   * @param lp link geometry column name
   * @param pp path geometry column name
   */
  static void makeSpatial( Network net, String np, String lp, String pp){
    NetworkMetadata metadata = net.getMetadata();
    GeometryMetadata npmdata = metadata.getNodeGeomMetadata();
    GeometryMetadata lpmdata = metadata.getLinkGeomMetadata();
    GeometryMetadata ppmdata = metadata.getPathGeomMetadata();
    // Category 1 marks the network as spatial. Only names that are given, and whose geometry
    // metadata already exists, are set.
    metadata.setCategory( 1);
    metadata.setGeometryType( 1);
    if( np != null && npmdata != null){
      npmdata.setColumnName( np);
      metadata.setNodeGeomMetadata( npmdata);
    }
    if( lp != null && lpmdata != null){
      lpmdata.setColumnName( lp);
      metadata.setLinkGeomMetadata( lpmdata);
    }
    if( pp != null && ppmdata != null){
      ppmdata.setColumnName( pp);
      metadata.setPathGeomMetadata( ppmdata);
    }
  }

  /**
   * Make a spatial network logical
   * @param net the input network which will be logical
   */
  static void makeLogical( Network net){
    NetworkMetadata metadata = net.getMetadata();
    // Category 0 marks the network as logical. Geometry column names are cleared, but the geometry
    // metadata objects are kept.
    metadata.setCategory( 0);
    GeometryMetadata npmdata = metadata.getNodeGeomMetadata();
    GeometryMetadata lpmdata = metadata.getLinkGeomMetadata();
    GeometryMetadata ppmdata = metadata.getPathGeomMetadata();
    if( npmdata != null) npmdata.setColumnName( null);
    if( lpmdata != null) lpmdata.setColumnName( null);
    if( ppmdata != null) ppmdata.setColumnName( null);
  }

  static HashSet getNDMSchemaInfo(Connection connection, Network net, String tableKind) throws NetworkDataException, java.sql.SQLException{
    HashSet hset = null;

    String table_name = null;
    NetworkMetadata metadata = net.getMetadata();
    if( connection == null || net == null || tableKind == null) return hset;

    // Selects the table whose columns are listed: NODE, LINK, PATH, SUBPATH, PLINK, or METADATA
    // for the network metadata view. Any other key gives null.
    if( tableKind.equalsIgnoreCase( "NODE")){
      table_name = metadata.getNodeTableName( true);
    }
    else
      if( tableKind.equalsIgnoreCase( "LINK")){
      table_name = metadata.getLinkTableName( true);
    }
    else
      if( tableKind.equalsIgnoreCase( "PATH")){
      table_name = metadata.getPathTableName( true);
    }
    else
      if( tableKind.equalsIgnoreCase( "SUBPATH")){
      table_name = metadata.getSubPathTableName( true);
    }
    else
      if( tableKind.equalsIgnoreCase( "PLINK")){
      table_name = metadata.getPathLinkTableName( true);
    }
    else
        if( tableKind.equalsIgnoreCase( "METADATA")){
          table_name = "USER_SDO_NETWORK_METADATA";
    }

    if( table_name == null) return hset;
    Statement st = connection.createStatement();
    table_name = Util.checkSQLName( table_name, 128);
    ResultSet rset = st.executeQuery( "SELECT * from " + table_name);
    hset = getColumnNames( rset);
    if( rset != null) rset.close();
    if( st != null) st.close();
    return hset;
  }

  /**
   * foot receives the nearest point only when a strictly closer segment is found. For a line with
   * fewer than two vertices, MAX_VALUE is returned and foot is untouched.
   */
  static double ptLinstringDistance( JGeometry edge, double[] foot, double xIn, double yIn){
    if( edge == null) return Double.MAX_VALUE;
    double[] vertices = edge.getOrdinatesArray();
    int dim = edge.getDimensions();
    int vno = vertices.length/dim;
    double minDist = Double.MAX_VALUE;
    double dist = 0;
    double[][] seg = new double[][]{{0.0,0.0},{0.0,0.0}};
    double[] footpoint = new double[]{0.0,0.0};
    for( int i = 0; i < vno - 1; i++){
      seg[0][0] = vertices[i * dim];
      seg[0][1] = vertices[i * dim + 1];
      seg[1][0] = vertices[(i+1) * dim];
      seg[1][1] = vertices[(i+1) * dim + 1];
      dist = ptLineDistance( seg, footpoint, xIn, yIn);
      if( dist < minDist){
        minDist = dist;
        foot[0] = footpoint[0];
        foot[1] = footpoint[1];
      }
    }
    return minDist;
  }



  static double ptLineDistance( double[][] seg, double[] foot, double xIn, double yIn){
    double x1  = seg[0][0];
    double y1  = seg[0][1];

    double x2  = seg[1][0];
    double y2  = seg[1][1];

    double d2;
    // u is the projection of the point onto the segment as a fraction of its length. Segment
    // (0,0)-(10,0) and point (4,3) give u = 0.4, foot (4,0) and distance 3.
    double u =  ( ( xIn - x1) * ( x2-x1 )+ (yIn - y1) * ( y2 - y1) ) /
                ( (x2 - x1) * (x2 - x1) + (y2 - y1) * ( y2 - y1));
    if (u < 0 || u > 1) {
         // projection falls outside the segment, use the nearer end point
         double a = Math.sqrt( (xIn - x1) * ( xIn - x1) + (yIn - y1) * ( yIn - y1));
         double b = Math.sqrt( (xIn - x2) * ( xIn - x2) + (yIn - y2) * ( yIn - y2));
         // When both ends are equally far, the second end point is chosen.
         if( b > a) {
           foot[0] = x1;
           foot[1] = y1;
           return a;
         }

         foot[0] = x2;
         foot[1] = y2;
         return b;
      }
      foot[0] = x1 + u * ( x2 -x1);
      foot[1] = y1 + u * ( y2 -y1);
      d2 = Math.sqrt( (xIn - foot[0]) * (xIn -foot[0]) + (yIn - foot[1]) * (yIn - foot[1]));
      return d2;
  }

  /**
   * This returns the length of a line string geometry, computed from the X,Y
   * values of its vertices.
   * @param  lr  the line string geometry
   */
  static double geometryLength( JGeometry lr){
    double dist = 0.0;
    if( lr == null) return dist;
    if( !isLineStringGeometry( lr)) return dist;
    double[] vertices = lr.getOrdinatesArray();
    int dim = lr.getDimensions();
    int vno = vertices.length/dim;
    double minDist = Double.MAX_VALUE;
    double segdist = 0;
    // Only X and Y count toward the length; Z is ignored.
    for( int i = 0; i < vno - 1; i++){
      double x1  = vertices[i * dim];
      double y1  = vertices[i * dim + 1];
      double x2  = vertices[(i+1) * dim];
      double y2  = vertices[(i+1) * dim + 1];
      segdist = Math.sqrt( (x2 - x1) * (x2 - x1) + ( y2 - y1) * ( y2 - y1));
      dist += segdist;
    }
    return dist;

  }

  /**
   * Computes the points on the line string which are closest to the point (x,y)
   * @param edge
   * @param xIn
   * @param yIn
   */
  static MDPoint[] nearestPoint( JGeometry edge, double xIn, double yIn){
    MDPoint[] outpoints = null;
    if( edge == null) return outpoints;
    if( !isLineStringGeometry( edge)) return outpoints;
    double[] vertices = edge.getOrdinatesArray();
    int dim = edge.getDimensions();
    int vno = vertices.length/dim;
    double minDist = Double.MAX_VALUE;
    double dist = 0;
    Vector points = new Vector();
    double[] footpoint = new double[]{0.0,0.0};
    double[][] seg = new double[][]{{0.0,0.0},{0.0,0.0}};
    int srid = edge.getSRID();
    for( int i = 0; i < vno - 1; i++){
      seg[0][0] = vertices[i * dim];
      seg[0][1] = vertices[i * dim + 1];
      seg[1][0] = vertices[(i+1) * dim];
      seg[1][1] = vertices[(i+1) * dim + 1];
      dist = ptLineDistance( seg, footpoint, xIn, yIn);
      // Segments at exactly the same minimum distance all contribute a point. A point nearest to a
      // shared vertex is returned twice, once per adjacent segment.
      if( dist < minDist){
        minDist = dist;
        points.clear();
        MDPoint mdpoint = new MDPointImpl(footpoint[0], footpoint[1]);
        mdpoint.setSrid( srid);
        points.add( mdpoint);
      }
      else
      if( dist == minDist){
        MDPoint mdpoint = new MDPointImpl(footpoint[0], footpoint[1]);
        mdpoint.setSrid( srid);
        points.add( mdpoint);
      }
    }
    if( points == null || points.size() == 0) return null;
    return (MDPoint[])points.toArray( new MDPoint[0]);
  }

    // Consider that lstring has vertices all in X,Y. meaning no Z values are stored
    /**
     * Computes the positions of the points on lstring which are closest to the point (x,y)
     *
     * @param lstring
     * @param x
     * @param y
     * @returns a double array containing the distance ratio from 0 to 1
     */
  static double[] computeDistanceRatio(JGeometry lstring, double x, double y){
    double[] outpoints = null;
    if( lstring == null) return outpoints;
    if( !isLineStringGeometry( lstring)) return outpoints;
    double[] vertices = lstring.getOrdinatesArray();
    int dim = lstring.getDimensions();
    int vno = vertices.length/dim;
    double minDist = Double.MAX_VALUE;
    double dist = 0;
    Vector points = new Vector();
    double[] footpoint = new double[]{0.0,0.0};
    double[][] seg = new double[][]{{0.0,0.0},{0.0,0.0}};
    int srid = lstring.getSRID();

    // curlen is the line length before segment i. It is added to the foot's offset within the
    // segment, so positions are measured from the line's start.
    double curlen = 0;
    for( int i = 0; i < vno - 1; i++){
      seg[0][0] = vertices[i * dim];
      seg[0][1] = vertices[i * dim + 1];
      seg[1][0] = vertices[(i+1) * dim];
      seg[1][1] = vertices[(i+1) * dim + 1];
      dist = ptLineDistance( seg, footpoint, x, y);
      if( dist < minDist){
        minDist = dist;
        points.clear();
        MDPoint mdpoint = new MDPointImpl(footpoint[0], footpoint[1]);
        double partLen = Math.sqrt((footpoint[0] - seg[0][0])*(footpoint[0] - seg[0][0]) +
                                   (footpoint[1] - seg[0][1])*(footpoint[1] - seg[0][1]) );
        points.add( new Double(curlen + partLen));
      }
      else
      if( dist == minDist){
        double partLen = Math.sqrt((footpoint[0] - seg[0][0])*(footpoint[0] - seg[0][0]) +
                                   (footpoint[1] - seg[0][1])*(footpoint[1] - seg[0][1]) );
        points.add( new Double(curlen + partLen) );
      }
      curlen += Math.sqrt((seg[1][0] - seg[0][0])*(seg[1][0] - seg[0][0]) + (seg[1][1] - seg[0][1])*(seg[1][1] - seg[0][1]));
    }
    double totLen = geometryLength(lstring);
    if( points == null || points.size() == 0) return null;
    double[] result = new double[points.size()];
    for( int i=0; i<points.size(); i++){
        // Lengths become ratios of the full length. On a line of length 11, a foot 5.5 along gives
        // 0.5.
        result[i] = ((Double)points.elementAt( i)).doubleValue()/totLen;
    }
    return result;
  }



  protected static void copyNode( Node from, Node to){
    if( from == null || to == null) return;
    // Copying happens only between objects with the same id. Attribute values are handed over as
    // references, and named user data comes from the target network's metadata.
    if( from.getID() != to.getID()) return;
    to.setCost(from.getCost());
    to.setDuration(from.getDuration());
    to.setGeometry(from.getGeometry());
    to.setGeomID(from.getGeomID());
    to.setHierarchyLevel(from.getHierarchyLevel());
    to.setMDPoint(from.getMDPoint());
    to.setMeasure(from.getMeasure());
    to.setName(from.getName());
    to.setPartitionID(from.getPartitionID());
    to.setState(from.getState());
    to.setType(from.getType());
    to.setParentNode(from.getParentNode());
    to.setUserData( from.getUserData());
    //Get user data metadata names.
    NetworkMetadata metadata = to.getNetwork().getMetadata();
    UserDataMetadata userdata_md = metadata.getUserDataMetadata();
    if ( userdata_md == null) return;
    String[] node_data_md = userdata_md.getNodeDataNames();
    if( node_data_md == null) return;
    for( int i=0; i< node_data_md.length; i++){
      Object usrdata = from.getUserData( node_data_md[i]);
      to.setUserData( node_data_md[i], usrdata);
    }
  }

  protected static void copyLink( Link from, Link to){
    if( from == null || to == null) return;
    if( from.getID() != to.getID()) return;
    to.setBidirected(from.isBidirected());
    to.setCost(from.getCost());
    to.setDuration(from.getDuration());
    to.setEndNode(from.getEndNode());
    to.setFlow(from.getFlow());
    to.setGeometry(from.getGeometry());
    to.setGeomID(from.getGeomID());
    to.setLinkLevel(from.getLinkLevel());
    to.setMeasure(from.getStartMeasure(), from.getEndMeasure());
    to.setName(from.getName());
    to.setParentLink(from.getParentLink());
    to.setPartitionID(from.getPartitionID());
    to.setStartNode(from.getStartNode());
    to.setState(from.getState());
    to.setType(from.getType());
    to.setUserData( from.getUserData());
    //Get user data metadata names.
    NetworkMetadata metadata = to.getNetwork().getMetadata();
    UserDataMetadata userdata_md = metadata.getUserDataMetadata();
    if ( userdata_md == null) return;
    String[] link_data_md = userdata_md.getLinkDataNames();
    if( link_data_md == null) return;
    for( int i=0; i< link_data_md.length; i++){
      Object usrdata = from.getUserData( link_data_md[i]);
      to.setUserData( link_data_md[i], usrdata);
    }
  }

  protected static void copyPath( Path from, Path to){
    if( from == null || to == null) return;
    // Path links are taken from the source's link vector, and the user-data names come from the
    // source network.
    if( from.getID() != to.getID()) return;
    ((PathImpl)to).setName( from.getName());
    ((PathImpl)to).setStartNode( from.getStartNode());
    ((PathImpl)to).setEndNode( from.getEndNode());
    ((PathImpl)to).setGeometry( from.getGeometry());
    ((PathImpl)to).setType( from.getType());
    ((PathImpl)to).setPathLinks( ((PathImpl)from).getPathLinksVector());
    ((PathImpl)to).setCost( from.getCost());
    to.setUserData( from.getUserData());
    //Get user data metadata names.
    NetworkMetadata metadata = from.getNetwork().getMetadata();
    UserDataMetadata userdata_md = metadata.getUserDataMetadata();
    if ( userdata_md == null) return;
    String[] path_data_md = userdata_md.getPathDataNames();
    if( path_data_md == null) return;
    for( int i=0; i< path_data_md.length; i++){
      Object usrdata = from.getUserData( path_data_md[i]);
      to.setUserData( path_data_md[i], usrdata);
    }
  }

  protected static void copySubPath( SubPath from, SubPath to){
    if( from == null || to == null) return;
    if( from.getID() != to.getID()) return;
    ((SubPathImpl)to).setName( from.getName());
    ((SubPathImpl)to).setGeometry( from.getGeometry());
    to.setType( from.getType());
    ((SubPathImpl)to).setStartPercentage(from.getStartPercentage());
    ((SubPathImpl)to).setEndPercentage(from.getEndPercentage());
    to.setReferencePath( from.getReferencePath());
    to.setStartLinkIndex( from.getStartLinkIndex());
    to.setEndLinkIndex( from.getEndLinkIndex());
    to.setUserData( from.getUserData());
    //Get user data metadata names.
    NetworkMetadata metadata = from.getReferencePath().getNetwork().getMetadata();
    UserDataMetadata userdata_md = metadata.getUserDataMetadata();
    if ( userdata_md == null) return;
    String[] subPath_data_md = userdata_md.getSubPathDataNames();
    if( subPath_data_md == null) return;
    for( int i=0; i< subPath_data_md.length; i++){
      Object usrdata = from.getUserData( subPath_data_md[i]);
      to.setUserData( subPath_data_md[i], usrdata);
    }
  }

  // DBMS_ASSERT methods
  static String qualifiedSQLName(Connection conn, String sqlname)throws SQLException {

    java.sql.CallableStatement ocs = null;
    String realname = null;
    try {
      if (sqlname != null) {
        // DBMS_ASSERT returns the name when it is a valid qualified SQL name and raises an error
        // otherwise. A null input returns null without a database call.
        String sql = "begin ? := SYS.DBMS_ASSERT.qualified_sql_name(?); end; ";
        ocs = conn.prepareCall(sql);
        ocs.registerOutParameter(1, java.sql.Types.VARCHAR);
        ocs.setString(2, sqlname);
        ocs.execute();
        realname = new String(ocs.getString(1));
      }
    }
    finally {
        // Close CallableStatement
         NetworkUtility.jdbcClose(ocs);
      }
    return realname;
  }

   // JDBC methods

   public static void jdbcClose(ResultSet rset) {

     try {
       if (rset != null){
           rset.close() ;
       }
     } catch (SQLException exc) {   }
   }

   /** Closes the given JDBC statement.<br>
    *  @param  stmt  A JDBC statement to close.
   */
   public static void jdbcClose( Statement stmt ) {

     try {
       if (stmt != null) {
            stmt.close();
        }
     } catch (SQLException exc) {   }
   }

   /** Closes the given JDBC connection.<br>
    *  @param  conn  A JDBC connection  to close.
   */
   public static void jdbcClose(Connection conn) {

     try{
       if (conn != null) {
           conn.close();
       }
     }
     catch (SQLException exc) { }
  }

  // IO methods.

  public static void ioClose (InputStream ins) {

    try {
      if (ins != null){
        ins.close ();
      }
    } catch (IOException exc) {    }
  }

   /** Closes an output stream.
    * @param outs The output stream to close.
    */

   public static void ioClose(OutputStream outs) {

     try {
       if (outs != null){
           outs.close();
        }
     } catch (IOException exc) {}
   }

  /** To free Blob object.<br>
    * @param  b  ... blob object to free
  */
  public static void ioClose(java.sql.Blob b ) {
    try {
          if (b != null) {
               b.free();
          }
     }
     catch (SQLException exc) {}
  }


  /**
   * Returns the used heap memory after repeated garbage collection.
   * @return long
   */
  public static long usedHeapMemory() {
    Runtime rt = Runtime.getRuntime();
    long total = rt.totalMemory();
    long free = rt.freeMemory();
    long diff = total-free;
    long prev = Long.MAX_VALUE;
    int i=0;
    // Collection is repeated while used memory keeps falling, up to 500 rounds, so the figure
    // reflects memory still reachable.
    while(diff < prev && i<500){
       rt.runFinalization();
       rt.gc();
       Thread.yield();
       prev = diff;
       total = rt.totalMemory();
       free = rt.freeMemory();
       diff = total - free;
       i++;
    }
    return rt.totalMemory() - rt.freeMemory();
  }

   /**
    * Check names in metadata against illeagal characters. In other words, Makes sure that the
    * the input names is a valid Qualified SQL Identifire for table and column names.
    *
    * @param conn java.sql.Connection
    * @param metadata NetworkMetadata
    * @throws NetworkDataException
    */

    public static void  validateMetadataNames(Connection conn, NetworkMetadata metadata )  throws NetworkDataException{

        String nameType = null;
        String ename = null;
        String emsg = " is not a qualified SQL name \n";

        try {
                GeometryMetadata gm = null;
                String tabName = null, colName = null;

                gm = metadata.getNodeGeomMetadata();
                // Node and link geometry metadata are required; path, sub-path and path-link names
                // are checked only when present.
                if( gm == null) {  throw new NetworkDataException("No node table metadata found" ); }
                tabName = gm.getTableName( false);
                // nameType and ename are set before each check, so the exception message names the
                // entry that failed validation.
                nameType = "Node table name "; ename = tabName + emsg;
                tabName = Util.checkSQLName( tabName, 128);
                colName = gm.getColumnName();
                if( colName != null ) {
                nameType = "Node table column name "; ename = colName + emsg;
                colName = Util.checkSQLName( colName, 128);
                }

                gm = metadata.getLinkGeomMetadata();
                if( gm == null) {  throw new NetworkDataException("No link table metadata found" ); }
                tabName = gm.getTableName( false);
                nameType = "Link table name "; ename = tabName + emsg;
                tabName = Util.checkSQLName( tabName, 128);
                colName = gm.getColumnName();
                if( colName != null ) {
                nameType = "Link table column name "; ename = colName + emsg;
                colName = Util.checkSQLName( colName, 128);
                }

                gm = metadata.getPathGeomMetadata();
                if( gm != null) {
                    tabName = gm.getTableName( false);
                    if( tabName != null ) {
                      nameType = "Path table name "; ename = tabName + emsg;
                      tabName = Util.checkSQLName( tabName, 128);
                     }
                    colName = gm.getColumnName();
                    if( colName != null ) {
                      nameType = "Path table column name "; ename = colName + emsg;
                      colName = Util.checkSQLName( colName, 128);
                     }
                }

                gm = metadata.getSubPathGeomMetadata();
                if( gm != null) {
                    tabName = gm.getTableName( false);
                    if( tabName != null ) {
                      nameType = "Sub-path table name "; ename = tabName + emsg;
                      tabName = Util.checkSQLName( tabName, 128);
                     }
                    colName = gm.getColumnName();
                    if( colName != null ) {
                      nameType = "Sub-path table column name "; ename = colName + emsg;
                      colName = Util.checkSQLName( colName, 128);
                     }
                }
                colName= metadata.getPathLinkTableName( false);
                if( colName != null ) {
                    nameType = "Path-link table name ";
                    ename = colName + emsg;
                    colName = Util.checkSQLName( colName, 128);
                }
        }
        catch ( java.sql.SQLException sqle ) {
          sqle.printStackTrace();
          throw new NetworkDataException( new String( nameType + ename) );
       }
    }


   // ********************* VERSIONING UTILITIES  **************************************

   static void rollbackWorkspace( Connection conn, String wrkspace)throws SQLException{

     java.sql.CallableStatement ocs = null;
     try{
        wrkspace = Util.checkSQLName( wrkspace, 128);
        // Workspace names are validated before being passed to the workspace-manager call.
        String sql ="{ call  DBMS_WM.rollbackWorkspace(?) } ";
        ocs = conn.prepareCall(sql);
        ocs.setString( 1, wrkspace );
        ocs.execute();
     }
     finally{
         if( ocs != null)ocs.close();
     }
   }

   /** Checks whether the given workspace exists.<br>
    *  @param   conn  .. database connection.
    *  @param   wrkspace  .. workspace name.
    *  @return true if workspace exists in the database .
   */

  static boolean workspaceExists( Connection conn, String wrkspace){

     java.sql.PreparedStatement ops = null;
     java.sql.ResultSet rs = null;
     int cnt = 0;
     try{
         wrkspace = Util.checkSQLName( wrkspace, 128);
         String sql = " Select count(*) from all_workspaces " +
		                  "  Where workspace = ? ";
         ops = conn.prepareStatement(sql);
         ops.setString( 1, wrkspace );
         rs = ops.executeQuery();
         if( rs.next()){
           cnt = rs.getInt( 1);
         }
     }  catch( java.sql.SQLException sqle ) {
                }
     finally{
          try{
                if (rs != null){ rs.close(); rs = null;}
                if (ops != null){ ops.close(); ops = null;}
           }catch(Exception ex){}
      }
      // Query errors are ignored and reported as "workspace does not exist".
      if( cnt > 0) return true;
      return false;
   }

    static void removeWorkspace( Connection conn, String wrkspace)throws SQLException{

     java.sql.CallableStatement ocs = null;
     try{
        wrkspace = Util.checkSQLName( wrkspace, 128);
        String sql ="{ call  DBMS_WM.removeWorkspace(?) } " ;
        ocs = conn.prepareCall( sql  );
        ocs.setString( 1, wrkspace );
        ocs.execute();
    }
    finally{
        if( ocs != null)ocs.close();
    }
  }

  static void versionTable (Connection conn, String tableName)throws SQLException {

   java.sql.CallableStatement ocs = null;
   try {
       tableName = Util.checkSQLName(tableName, 128);
       String sql = "{ call DBMS_WM.enableVersioning(?) } ";
       ocs = conn.prepareCall( sql );
       ocs.setString( 1, tableName );
       ocs.execute();
    }
    finally{
          if( ocs != null)ocs.close();
    }

 }

  static void versionNetwork( Connection conn, String networkName)throws SQLException, NetworkDataException{

    NetworkMetadata metadata = NetworkManager.readNetworkMetadata( conn, networkName);

    // Node and link tables are always versioned. Path and path-link tables are versioned only when
    // both names are known.
    String node_table = metadata.getNodeGeomMetadata().getTableName( true);
    String link_table = metadata.getLinkGeomMetadata().getTableName( true);

    versionTable( conn, node_table);
    versionTable( conn, link_table);

    if( metadata.getPathGeomMetadata() != null){
      String path_table = metadata.getPathGeomMetadata().getTableName( true);
      String path_link_table = metadata.getPathLinkTableName( true);
      if( path_table != null && path_link_table != null){
        versionTable( conn, path_table);
        versionTable( conn, path_link_table);
      }
    }
  }

  static boolean isTableVersioned ( Connection conn, String owner, String tableName)throws SQLException {

    boolean tf = false;
    PreparedStatement ops = null;
    ResultSet rs = null;
    if( owner == null || tableName == null) return tf;
    tableName = Util.checkSQLName(tableName, 128);
    owner = Util.checkSQLName( owner, 128);
    try{
        String sql = " Select count(*) from all_wm_versioned_tables " +
		             " Where owner = ? and table_name = ?";
        ops = conn.prepareStatement(sql);
        ops.setString( 1, owner.toUpperCase());
        ops.setString( 2, tableName.toUpperCase() );
        rs = ops.executeQuery();
        int cnt = 0;
        if( rs.next()){
           cnt = rs.getInt( 1);
        }
        if( cnt != 0) tf = true;
     }
     catch( SQLException sqle) {
                // Query errors yield false rather than being thrown.
                return false;
     }
    finally{
          if (rs != null) rs.close();
          if (ops != null) ops.close();
    }
    return tf;
  }
  // true if the network metadata reports the network as versioned
  static boolean isNetworkVersioned( Connection conn, String owner, String networkName)throws SQLException, NetworkDataException{
     // The answer comes from the network metadata; owner is not consulted.
     NetworkMetadata metadata = NetworkManager.readNetworkMetadata( conn, networkName);
     return metadata.isVersioned();
  }

  /** gets "parent" workspace given the workspace name
   *  @param conn a valid database connection
   *  @param user workspace owner
   *  @param workspace workspace name
   *  @returns the parent workspace name or null; can throw an exception
  */
  static String getParentWorkspace( Connection conn, String user, String workspace)throws SQLException {

     PreparedStatement ops = null;
     ResultSet rs = null;
     String parent = null;

     try{

           user = Util.checkSQLName( user, 128);
           workspace = Util.checkSQLName( workspace, 128);

           String sql =
		   " Select parent_workspace from all_workspaces " +
		   "  Where workspace = ? and owner = ?";

           ops = conn.prepareStatement(sql);
           ops.setString(1, workspace );
           ops.setString(2, user.toUpperCase());
           rs = ops.executeQuery();
           if( rs.next()){
               parent = Util.checkSQLName( rs.getString( 1), 128);
           }
      }
      catch( SQLException sqle) {
                throw sqle;
      }   finally{
            if (rs != null) rs.close();
            if (ops != null) ops.close();
      }
      return parent;
  }


   static String getWorkspace( Connection conn)throws SQLException{

        PreparedStatement ops = null;
        ResultSet rs = null;
        String wsname = null;

        try{
            String sql = " Select DBMS_WM.getWorkspace() From Dual " ;
            ops = conn.prepareStatement(sql);
            rs = ops.executeQuery();
            if( rs.next()){
               wsname = Util.checkSQLName( rs.getString( 1), 128);
            }
          } catch(SQLException sqle) {
                      // On error, the literal string "NULL" is returned, not a null reference.
                      return "NULL";
            }
          finally{
                      if( rs != null)rs.close();
                      if( ops != null) ops.close();
        }
        return wsname;
  }

 /** Change current workspace in session to the given workspace.<br>
    *  @param  conn  ...(required)... JDBC connection to the database.
    *  @param  workspace  ... user defined workspace where to move into.
  */
  static void gotoWorkspace(Connection conn, String workspace)throws SQLException
  {
    CallableStatement ocs = null;

    try {
            workspace = Util.checkSQLName( workspace, 128);
            String sql = "{ call DBMS_WM.gotoWorkspace(?) } ";
            ocs = conn.prepareCall ( sql );
            ocs.setString(1, workspace);
            ocs.execute();
    } finally {

       if (ocs != null) ocs.close();
       ocs = null;
    }
  }

   /**
   * Used to change session user working savepoint.<br>
   * @param  conn ... required ... JDBC connection.
   * @param  savepoint ... user defined savepoint.
   */
  static void gotoSavepoint(Connection conn, String savepoint)throws SQLException
  {
    CallableStatement ocs=null;

    try {
        savepoint = Util.checkSQLName( savepoint, 128);
        String sql = "{ call  DBMS_WM.gotoSavepoint(?) }";
        ocs = conn.prepareCall(sql );
        ocs.setString(1, savepoint);
        ocs.execute();
    }
    finally {
        if (ocs != null) ocs.close();
        ocs=null;
   }
  }

  static void createWorkspace( Connection conn, String wrkspace)throws SQLException{

      java.sql.CallableStatement ocs = null;
      try{

           wrkspace = Util.checkSQLName( wrkspace, 128);
           String sql = "{ call DBMS_WM.createWorkspace(?); }";
           ocs = conn.prepareCall(sql);
           ocs.setString( 1,  wrkspace );
           ocs.execute();
       }
      finally{
          if( ocs != null)ocs.close();
      }
   }

  // call DBMS_WM.GetSessionInfo(curws, curver, curvts);

   static String getSavepoint( Connection conn)throws SQLException{

        java.sql.CallableStatement ocs = null;

        String
        wsname = null, savepoint = null, xterm  = null,
        tname  = null, sub_name  = null;

        try{
            String sql = "{ call  DBMS_WM.GetSessionInfo(?,?,?) } ";
            ocs = conn.prepareCall(sql);
            ocs.registerOutParameter( 1,java.sql.Types.VARCHAR );
            ocs.registerOutParameter( 2, java.sql.Types.VARCHAR );
            ocs.registerOutParameter( 3, java.sql.Types.VARCHAR );
            ocs.execute();

            wsname    = new String(ocs.getString(1));
            savepoint = new String(ocs.getString(2));
            xterm     = new String(ocs.getString(3));

            wsname    = Util.checkSQLName( wsname, 128);
            savepoint = Util.checkSQLName( savepoint, 128);
            xterm     = Util.checkSQLName( xterm, 128);

          } catch(SQLException sqle) {
                      // On error, the literal "NULL" is returned. Only the savepoint of the
                      // session info is returned.
                      return "NULL";
            }
          finally{
               if( ocs != null)ocs.close();
          }
       return savepoint;
  }
  /* This method checks if the input networks are 
   * topologically equal.
   */
  static boolean sameNetwork( Network net, Network otherNet){
    //First check if their node tables and link tables are same (by name).
    if (!( net.getMetadata().getNodeTableName( true).equals( otherNet.getMetadata().getNodeTableName( true)))) return false;
   
    // Networks are compared by table names first; different tables mean different networks without
    // looking at content.
    if (!( net.getMetadata().getLinkTableName( true).equals( otherNet.getMetadata().getLinkTableName( true)))) return false;
   
    //check for no of nodes.
    if ( net.getNoOfNodes() != otherNet.getNoOfNodes()) return false;
    Iterator nodes = net.getNodes();
    while ( nodes.hasNext()){
      Node node = (Node)nodes.next();
      Node node1 = null;
      if( otherNet.containsNode( node.getID())){
        try{
          node1 = otherNet.getNode( node.getID());
        }catch(Exception ex){}
      }else{
        return false;
      }
      // Nodes must match by id and state.
      if( node.getState() != node1.getState()) return false;
      //Compare InLinks and outLinks.
      Set list1 = new HashSet();
      Set list2 = new HashSet();

      Link[] in_links = node.getInLinks();
      if( in_links != null){
        for( int j = 0; j < in_links.length; j++){
          list1.add( new Integer( in_links[j].getID()));
        }
      }
      Link[] in_links1 = node1.getInLinks();
      if( in_links1 != null){
        for( int j = 0; j < in_links1.length; j++){
          list2.add( new Integer( in_links1[j].getID()));
        }
      }
      // Only the links of net are checked against otherNet's links. Extra links on otherNet's node
      // are not detected here.
      list1.removeAll( list2);
      if( list1.size() != 0) return false;

      list1.clear();
      list2.clear();
      
      Link[] out_links = node.getOutLinks();
      if( out_links != null){
        for( int j = 0; j < out_links.length; j++){
          list1.add( new Integer( out_links[j].getID()));
        }
      }
      Link[] out_links1 = node1.getOutLinks();
      if( out_links1 != null){
        for( int j = 0; j < out_links1.length; j++){
          list2.add( new Integer( out_links1[j].getID()));
        }
      }
      list1.removeAll( list2);
      if( list1.size() != 0) return false;

      list1.clear();
      list2.clear();
      
    }

    Iterator links = net.getLinks();
    while ( links.hasNext()){
      Link link = (Link)links.next();
      Link link1 = null;
      if( otherNet.containsLink( link.getID())){
        try{
          link1 = otherNet.getLink( link.getID());
        }catch(Exception ex){}
      }else{
        return false;
      }
      if( link.getStartNode().getID() != link1.getStartNode().getID()) return false;
      if( link.getEndNode().getID() != link1.getEndNode().getID()) return false;
      // Links must match by id, end-node ids, exact cost and state.
      if( link.getCost() != link1.getCost()) return false;
      if( link.getState() != link1.getState()) return false;
    }

    return true;
  }

  /**
   * Gets the IDs of the nodes and links that differ between two versions. The versions are
   * set with DBMS_WM.SetDiffVersions and the node and link difference tables (table name
   * with "_DIFF" suffix) are queried for the 'DiffBase' rows.
   * @param conn Opened database connection; its autocommit is restored after the call.
   * @param net The network; it must be versioned and its "workspace" user data must match
   * the first workspace
   * @param sourceWorkspace First workspace to be differenced; the current workspace if null
   * @param sourceSavepoint Savepoint in the first workspace; "LATEST" if null
   * @param target_workspace Second workspace to be differenced
   * @param targetSavepoint Savepoint in the second workspace; "LATEST" if null
   * @return HashMap with the node IDs under "DiffNodes" and the link IDs under "DiffLinks".
   * @throws NetworkDataException
   * @throws SQLException
   */

   static HashMap getNetworkDiff( Connection conn, Network net, String sourceWorkspace, String sourceSavepoint, String target_workspace,  String targetSavepoint )
           throws SQLException, NetworkDataException{

        sourceWorkspace = Util.checkSQLName( sourceWorkspace, 128);
        sourceSavepoint = Util.checkSQLName( sourceSavepoint, 128);
        target_workspace = Util.checkSQLName( target_workspace, 128);
        targetSavepoint = Util.checkSQLName( targetSavepoint, 128);

        if( net == null ) throw new NetworkDataException( "Network is null");
        String node_table, link_table;
        node_table = net.getMetadata().getNodeTableName( true);
	    link_table = net.getMetadata().getLinkTableName( true);
        if( node_table == null || link_table == null) throw new NetworkDataException( "Network node/link table is null");
        if( !isNetworkVersioned(conn, getUser(conn), net.getName() )) throw new NetworkDataException( "Network is not versioned");
        // An absent first workspace means the current one. An absent savepoint on either side
        // means LATEST.
        if (sourceWorkspace == null) sourceWorkspace = getWorkspace(conn);
        if (sourceSavepoint == null) sourceSavepoint = "LATEST";
        if (targetSavepoint == null) targetSavepoint = "LATEST";
       // The network must have been read from the first workspace, as recorded in its "workspace"
       // user data.
       if( !sourceWorkspace.equals((String)net.getUserData( "workspace"))) throw new NetworkDataException( "source network not in source workspace");
       boolean autocommit = conn.getAutoCommit();
       conn.setAutoCommit( false);
       // The session moves to the target workspace and savepoint before SetDiffVersions runs.
       // Autocommit is switched off for the call and restored afterwards.
       gotoWorkspace( conn, target_workspace);
       gotoSavepoint( conn, targetSavepoint);
       CallableStatement cstmt = null;
      try {
            String sql = "begin  DBMS_WM.SetDiffVersions(?,?,?,?); end; ";
            cstmt = conn.prepareCall( sql);
            cstmt.setString( 1, sourceWorkspace);
            cstmt.setString( 2, sourceSavepoint);
            cstmt.setString( 3, target_workspace);
            cstmt.setString( 4, targetSavepoint);
            cstmt.execute();
        }finally{
             if( cstmt != null) cstmt.close();
             conn.setAutoCommit( autocommit);
       }
       // Difference tables are named after the node and link tables with a "_DIFF" suffix. Only
       // rows marked DiffBase are returned.
       String ndifftab = node_table + "_DIFF";
       String ldifftab = link_table + "_DIFF";

       Statement st = null;
       ResultSet rset = null;
       String sqlstring = null;
       Vector node_list = new Vector(), link_list = new Vector();
       try{
          ndifftab = Util.checkSQLName( ndifftab, 128);
          sqlstring = "SELECT NODE_ID FROM " + ndifftab + " WHERE WM_DIFFVER = 'DiffBase' ";
          st = conn.createStatement();
          rset = st.executeQuery( sqlstring);
          while( rset.next()){
             int nodeid = rset.getInt( 1);
             node_list.add( new Integer( nodeid));
          }
          if( rset != null){ rset.close(); rset = null;}
          if( st != null){ st.close(); st= null;}

          ldifftab = Util.checkSQLName( ldifftab, 128);
          sqlstring = "SELECT LINK_ID FROM " + ldifftab + " WHERE WM_DIFFVER = 'DiffBase'";
          st  = conn.createStatement();
          rset = st.executeQuery( sqlstring);
          while( rset.next()){
            int linkid = rset.getInt( 1);
            link_list.add( new Integer( linkid));
          }

     }catch(SQLException ex){
          throw ex;
     }finally{
            if( rset != null){ rset.close(); rset = null;}
            if( st != null){ st.close(); st= null;}
            conn.setAutoCommit( autocommit);
      }
      // Both lists hold Integer ids. "DiffNodes" has the node ids and "DiffLinks" has the link
      // ids.
      HashMap info = new HashMap();
      info.put( "DiffNodes", node_list);
      info.put( "DiffLinks", link_list);
      return info;
    }




    /* Splits the input at the first occurrence of token; both parts are upper cased,
     * the first part is null if token is not found */
   public static String[] splitString(String input, String token){

        String[] parts = new String[2];
        // Only the first occurrence of token splits the input: "a.b.c" with "." gives ["A",
        // "B.C"]. Without the token, the result is [null, whole input upper-cased].
        int indx = input.indexOf( token);
        if( indx == -1){
            parts[0] = null;
            parts[1] = input.toUpperCase();
        }else{
            parts[0] = input.substring( 0, indx).toUpperCase();
            parts[1] = input.substring( indx + token.length()).toUpperCase();
        }
        return parts;
    }

}
