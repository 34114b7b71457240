package oracle.spatial.network;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.spatial.util.Util;

/**
 * The class for the history metadata for a network.
 *
 * <p>
 * The history metadata of a network specifies the names of the 
 * node and link history tables and the node and link triggers
 * of the network.
 *
 * @see Network
 * @see NetworkMetadata
 */
public class HistoryMetadata {

  String nodeHistoryTable = null;
  String linkHistoryTable = null;
  String nodeTrigger = null;
  String linkTrigger = null;
  String owner = null;
  String networkName = null;

/**
 * Creates a new network history metadata object from
 * MDSYS.ALL_SDO_NETWORK_HISTORIES.
 * <p>
 */
    HistoryMetadata(Connection conn,
		String aowner,
		String aname)
    throws SQLException, NetworkDataException
    {
       // The owner and name are set before any query, so toString works even if the constructor
       // throws.
       this.owner = aowner;
       this.networkName = aname;

      PreparedStatement pstm = null;
      ResultSet rs = null;
      try {
        // Fails early with a clear error if the catalog view is missing, rather than with a SQL
        // error.
        boolean b = NetworkUtility.tableExists(conn,
                                       "MDSYS.ALL_SDO_NETWORK_HISTORIES");
	if (!b) 
	   throw new NetworkDataException("History metadata view does not exist!");
        String sql_str = "SELECT COUNT(*) " +
          "FROM MDSYS.ALL_SDO_NETWORK_HISTORIES " +
          "WHERE NETWORK = ? AND OWNER = ?";
	pstm = conn.prepareStatement(sql_str);
	pstm.setString(1, aname);
	pstm.setString(2, aowner);
        rs = pstm.executeQuery();
	int cnt = 0;
	if (rs.next()) {
	   cnt = rs.getInt(1);
        }
        // These are closed here before being reassigned; the finally block only covers the second
        // query.
        if (rs!=null)
          rs.close();
        if (pstm!=null)
          pstm.close();

	// The count query exists only to give a specific "not found" error. If several rows match, the
	// loop below keeps the last one.
	if (cnt == 0) 
	  throw new NetworkDataException("History metadata not found for " + aowner + "." + aname);

        sql_str = "SELECT NODE_HISTORY_TABLE, LINK_HISTORY_TABLE, " +
			" NODE_TRIGGER, LINK_TRIGGER " +
                        " FROM MDSYS.ALL_SDO_NETWORK_HISTORIES " +
              "WHERE NETWORK = ? AND OWNER = ?";
	pstm = conn.prepareStatement(sql_str);
	pstm.setString(1, aname);
	pstm.setString(2, aowner);
        rs = pstm.executeQuery();
	while (rs.next()) {
	   // The table names are validated as SQL names of up to 128 characters because callers may
	   // put them into SQL text. The trigger names are stored without that check.
	   nodeHistoryTable = Util.checkSQLName(rs.getString(1), 128);
	   linkHistoryTable = Util.checkSQLName(rs.getString(2), 128);
	   nodeTrigger = rs.getString(3);
	   linkTrigger = rs.getString(4);
       }

     } finally {
       if (rs != null)
         try {rs.close();} catch (Exception ex) {}
       if (pstm != null)
         try {pstm.close();} catch (Exception ex) {}
     }
   }


    /**
     * Gets the node history table name for the network history metadata.
     * <p>
     * @param includeSchema If true, prefix the owner when the name has no schema.
     * @return The node history table name.
     */
    public String getNodeHistoryTable(boolean includeSchema)
    {
      // A name already containing a dot is taken as qualified and returned as is.
      if (includeSchema && nodeHistoryTable != null
	   && nodeHistoryTable.indexOf('.') == -1
	   && owner != null)
        return owner + '.' + nodeHistoryTable;
      else	  
        return nodeHistoryTable;
    }

    /**
     * Gets the link history table name for the network history metadata.
     * <p>
     * @param includeSchema If true, prefix the owner when the name has no schema.
     * @return The link history table name.
     */
    public String getLinkHistoryTable(boolean includeSchema)
    {
      if (includeSchema && linkHistoryTable != null
	 && linkHistoryTable.indexOf('.') == -1
	   && owner != null)
        return owner + '.' + linkHistoryTable;
      else
        return linkHistoryTable;
    }


    /**
     * Gets info about the metedata record for system testing and debugging.
     * <p>
     * @return The output record info.
     */
   public String toString()
    {
        return
	   "   HistoryMetadata:[\n"
            + "\tNetwork:"  + this.networkName + ", "
            + "Owner:"  + this.owner + ", "
            + "NodeHistoryTable:"  + nodeHistoryTable + ", "
            + "LinkHistoryTable:"  + linkHistoryTable + ", "
            + "NodeTrigger:"  + nodeTrigger + ", "
            + "LinkTrigger:"  + linkTrigger + "\n"
            + "   ]\n";
    }

}
