package oracle.spatial.network;

import java.io.Serializable;
import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Where the geometries of one kind of network element are kept: the owner (may be null), table
 * and column (null for a logical table), with the SRID and the number of dimensions of the
 * geometries.
 */
public class GeometryMetadata implements Serializable
{
  private String p_owner     = null;
  private String p_tableName = null;
  private String p_columnName = null;
  private int    p_srid      = 0;
  private int    p_dimension = 0;

  /**
   * A table without geometry column.
   */
  public GeometryMetadata(String owner, String tableName)
  {
    this(owner, tableName, null, 0, 0);
  }

  public GeometryMetadata(String owner, String tableName, String columnName,
                          int srid, int dimension)
  {
    p_owner      = owner;
    p_tableName  = tableName;
    p_columnName = columnName;
    p_srid       = srid;
    p_dimension  = dimension;
  }

  /**
   * Reads the SRID and the number of dimensions of the column from ALL_SDO_GEOM_METADATA. A
   * null column, or a column with no row there, keeps SRID 0 and dimension 0.
   */
  public GeometryMetadata(Connection conn, String owner, String tableName,
                          String columnName) throws SQLException
  {
    // Start from SRID 0 and dimension 0, so a null column or a missing metadata row leaves these
    // values.
    this(owner, tableName, columnName, 0, 0);
    if (columnName == null)
      return;

    PreparedStatement ps = null;
    ResultSet rs = null;
    try
    {
      ps = conn.prepareStatement("SELECT SRID, DIMINFO FROM ALL_SDO_GEOM_METADATA "
                                 + " WHERE OWNER = ? AND TABLE_NAME = ? AND COLUMN_NAME = ?");
      ps.setString(1, owner);
      ps.setString(2, tableName);
      ps.setString(3, columnName);
      rs = ps.executeQuery();
      // Only the first matching row is read.
      if (rs.next())
      {
        p_srid = rs.getInt(1);
        // The dimension is the number of DIMINFO elements; a null DIMINFO leaves it at 0.
        Array dimInfo = rs.getArray(2);
        if (dimInfo != null)
          p_dimension = ((Object[])dimInfo.getArray()).length;
      }
    }
    finally
    {
      // The finally block also runs when the query throws; the result set is closed before its
      // statement.
      if (rs != null)
        rs.close();
      if (ps != null)
        ps.close();
    }
  }

  /**
   * Prefixes the owner only when the name has no schema already, as
   * NetworkMetadataImpl.getPartitionTableName(boolean) does.
   */
  public String getTableName(boolean withSchemaPrefix)
  {
    String s = p_tableName;

    // Owner "A" with table "T" gives "A.T"; "B.T" stays "B.T". A null owner or table name comes
    // back unchanged.
    if (withSchemaPrefix)
    {
      if ( (p_owner != null) &&
           (s       != null) &&
           (s.indexOf('.') == -1)
         )
        s = p_owner + '.' + s;
    }

    return s;
  }

  public String getColumnName()
  {
    return p_columnName;
  }

  public void setColumnName(String columnName)
  {
    p_columnName = columnName;
  }

  public int getSrid()
  {
    return p_srid;
  }

  public String toString()
  {
    return "[" + getTableName(true) + "] Column: [" + p_columnName + "] SRID: [" + p_srid +
           "] Dim: [" + p_dimension + "]";
  }
}
