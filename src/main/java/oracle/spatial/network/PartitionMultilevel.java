/*
 * Splits a network graph into a requested number of node groups (partitions) while keeping the
 * total cost of links that cross between groups low, using a multilevel scheme. In memory,
 * partitionNetworkMem copies the graph with unit costs and merged parallel links, sorts
 * disconnected components by size, and sends each connected piece to partitionConnectedNetworkMem.
 * That method repeatedly merges nodes into supernodes (coarsenNetworkMem), partitions the coarsest
 * graph greedily (initPartitionMemGG), then projects the result back level by level and moves
 * boundary nodes to lower the cut (refineNetworkMem). createHierarchy calls partitionNetworkMem
 * once per requested level and turns each partition into a parent node with summed parent links. A
 * second group of methods keeps node maps and partition ids in database tables through JDBC
 * (coarsenNetwork, initPartition, refineNetwork, partitionNetwork), and all steps read shared size
 * fields that the constructor or partitionNetworkMem must set first.
 */
package oracle.spatial.network;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;
import java.util.Random;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.Util;

/**
 * The size fields are set in two places. The full constructor derives pMinNumNode, pMaxNumNode,
 * pNdCostThreshold and pInitNumNode from the caller's bounds; the table-based methods read these.
 * partitionNetworkMem overwrites pTotalNumNode, pAvgCostPartition, pNdCostThreshold and
 * pInitNumNode from the node count and the requested partition count before the in-memory steps
 * read them. Because createHierarchy calls partitionNetworkMem once per level, each level works
 * with values recomputed for that level.
 */
class PartitionMultilevel {
    
    // the given minimum number of graph nodes in a partition
    private int pActMinNumNode = 0;

    // the given maximum number of graph nodes in a partition
    private int pActMaxNumNode = 0;
    
    // the minimum number of graph node in a partition that we expect to get 
    // in the partition operation
    private int pMinNumNode = 0;

    // the maximum number of graph node in a partition that we expect to get
    // in the partition operation
    private int pMaxNumNode = 0;
    
    // the actual number of nodes in the network to partition
    private int pTotalNumNode = 0;
    
    // name of the network to partition
    private String pSrcNetName;

    /**
     * Database session used by every method that runs SQL. Only the full constructor sets it, and
     * only when it is given a non-null connection.
     */
    private Connection pConnection = null;
    
    // denote if consider the cost derived from the given network
    private boolean pIsCost = false;
    
    // average cost of partitions
    private double pAvgCostPartition = 0.0;
    
    // the deviation from the average partition capacity
    private double pCostPartitionRelaxFactor = 0.2;
    
    // the network abstraction stops once the number of nodes 
    // is no longer greater than pInitNumNode
    private int pInitNumNode = 0;
    
    // to avoid to generate the conflict internal network name
    // the map maintains the names already used in memory
    private HashMap pNetNameMap = null;
    
    // threshold of node cost
    // when a node's cost is greater then the value, it cannot
    // be merged with any other nodes
    // it is initialized to pMaxNumNode / 2
    private double pNdCostThreshold = 0.0;
    
    /**
     * Static switches shared by all instances. pDebug prints component sizes, node degrees, table
     * names, tiny partitions, SQL text and the final hierarchy. pCurDebug, below, traces
     * coarsening, partition costs and refinement steps.
     */
    private static boolean pDebug = false;
    // print out the detail information when we perform local refinement
    private static boolean pCurDebug = false;
    // kept the partition number, we choose the first partition to keep
    private static int pToKeep = 1;
    // batch size
    private static int pBatchSz = 30;
        
    /**
     * Leaves every field at its default, so the methods that run SQL have no connection. The
     * in-memory path still works because partitionNetworkMem fills in the size fields it needs.
     */
    PartitionMultilevel() {                
    }
    
    // Constructor of PartitionMultilevel 
    PartitionMultilevel(
            Connection conn,
            String NetName,
            int minNumNode,
            int maxNumNode, 
            int numNode,
            boolean isCost)  
        throws SQLException, NetworkDataException {
        NetworkMetadata netMeta = null;
       
        // Equal bounds are rejected as well as an inverted pair.
        if (minNumNode >= maxNumNode)
          throw new NetworkDataException("the given lower bound of network partition"
                       + " is larger than the given upper bound of network partition");

        // The caller's bounds are narrowed by a third of their gap on each side to give the target
        // range. For example, minNumNode 30 and maxNumNode 90 have a gap of 60, so pMinNumNode is
        // 50 and pMaxNumNode is 70. The given bounds stay in pActMinNumNode and pActMaxNumNode.
        pMinNumNode = minNumNode + (maxNumNode - minNumNode) / 3;
        pMaxNumNode = maxNumNode - (maxNumNode - minNumNode) / 3;
        pActMaxNumNode = maxNumNode;
        pActMinNumNode = minNumNode;
        pTotalNumNode = numNode;
        // Without a connection the network name is ignored and pTotalNumNode stays as given. With
        // a connection, a numNode of zero is replaced by the row count of the node table named in
        // the network metadata.
        if (conn != null) {
            pConnection = conn;
            pSrcNetName = new String(NetName);
            netMeta = NetworkManager.readNetworkMetadata(pConnection, pSrcNetName);
            String tableName = null;
            tableName = netMeta.getNodeGeomMetadata().getTableName(true);
            if (pTotalNumNode == 0)
               pTotalNumNode = getNumNodes(tableName);            
        } 
	
	// These use integer arithmetic. With pMaxNumNode 70 the threshold is 35. With 1000 nodes and
	// pMinNumNode 50, pInitNumNode is 1000 / 50 * 10 = 200, the node count at which table-based
	// coarsening stops. partitionNetworkMem later overwrites both values for the in-memory path.
	pNdCostThreshold = pMaxNumNode / 2;
        pInitNumNode = pTotalNumNode / pMinNumNode * 10;
        pIsCost      = isCost;
    }

    /**
     * create a hierarchical network for the given network 
     *
     * @param n input network for generating a hierarchy; it must have
     *          exactly one hierarchy level
     * @param noLevel the number of hierarchy levels to add above the network
     * @param nodeNo  Node number array. It gives the number of nodes for
     *                each of the added hierarchy levels
     */
    public void createHierarchy(Network n, int noLevel, int[] nodeNo) 
      throws NetworkDataException {
      if (null == n) 
        throw new NetworkDataException("The given network is null");
      
      if (1 != n.getNoOfHierarchyLevels())
        throw new NetworkDataException("The system can not create a network hierarchy " +
          "for a network whose number of hierarchy level is not 1");
      
      if ((noLevel <= 1) || (noLevel > n.getNoOfNodes())) {
          throw new NetworkDataException("Given hierarchy number should be larger " +
           " than 1 and much less than the total number of network nodes");
      }      
      
      if (null == nodeNo)
        throw new NetworkDataException("The given node number array is null");

      if (nodeNo.length != noLevel)
        throw new NetworkDataException("The length of the given node number " +
          " array does not equal to the given hierarchy number");

      // Index 0 is unused and index k holds the node count of hierarchy level k: index 1 is the
      // base network and index i+1 is the level built in pass i. The loop requires strictly
      // falling counts, so for 1000 nodes {100, 10} passes and {100, 100} fails.
      int[] totalHierNodes = new int[noLevel+2];
      
      totalHierNodes[0] = 0;
     
      // index 1 holds the number of nodes of the original network
      totalHierNodes[1] = n.getNoOfNodes();
      
     // total numnber of nodes in each hierarchy
     for (int i=0; i<noLevel; i++) {
     	totalHierNodes[i+2] = nodeNo[i];
        if (totalHierNodes[i+1] <= totalHierNodes[i+2])
          throw new NetworkDataException("The number of nodes at a lower " + 
             " level should be greather than the number of nodes at a higher level");
     }

	  Node[] nodes = null;
	  Node[] lowNodes = null;
          
	  int hId = 0;
          int nId = 0;
          int numSubPart = 0;
	  Link[] links = null;
	  
	  Node sNode = null;
	  Node eNode = null;
	  Node tmpNode = null;

	  // Two-level map from the smaller parent node id to the larger one, and from there to the
	  // parent link already made between them. It is cleared for each level, so each pair of
	  // parents gets one link per level.
	  HashMap maskLinks = new HashMap();
          // the links that need to be added into the super networks 
	  LinkedList higherLinks = new LinkedList();

	  Node superNode = null;
	  Node subNode   = null;
	  int srid = 0;
	  int dim = 0;
          
          // For a spatial network the SRID and dimension come from the node with the largest id,
          // so every node is expected to carry a geometry with these settings. They are reused for
          // parent points and parent link lines.
          if (n.isSpatial()) {
          	Node node = n.getNode(n.getMaxNodeID());
          	srid = node.getGeometry().getSRID();
                dim = node.getGeometry().getDimensions();
          }
          
	  // link Id for the links in the higher level networks
	  int tmpLID = 0;

          Network tmpN1 = null;

          // Each level is partitioned on a working copy: first a unit-cost copy of n, later a
          // network built from the parent nodes and links just made. Results are written back with
          // n.getNode(id), so the copies must keep the ids of n.
          tmpN1 = initNetworkMem(n);

       for (int i=1; i <= noLevel; i++) {
        		
			// The partition count for the new level is the node count requested for that level.
			numSubPart = totalHierNodes[i+1];
			
			// partition the networks at the lower level
			partitionNetworkMem(tmpN1, numSubPart);
                        
			// create the node array for the higher level
		    nId = n.getMaxNodeID() + 1;
			
	          // New parent ids continue after the largest id in n. For example, 100 partitions
	          // after a largest id of 1000 get ids 1001 to 1100.
	          lowNodes = tmpN1.getNodeArray();
                  
		  nodes = new Node[numSubPart];		  
        	  
		  for (int j=0; j<numSubPart; j++) {
        		    nodes[j] = new NodeImpl(nId++);
			nodes[j].setHierarchyLevel(i+1);
        	  }		
		
		  // add the new nodes to the network
		  n.addNodes(nodes);
        	  
        	  // Partition p maps to parent node hId + p. After numSubPart nodes are added, the
        	  // largest id is the old maximum plus numSubPart, so in the example hId is 1000 and
        	  // partition 1 is node 1001. This relies on the new nodes holding the largest ids and
        	  // on partition ids running from 1 to numSubPart.
        	  hId = n.getMaxNodeID() - numSubPart;
        	  
		  // calculate the centre for each partition if the network is spatial network
		  int nodeCount[] = null;
		  if (n.isSpatial()) {
		      // Counts, for each partition, how many child points have already been folded into
		      // the parent point. The index is the partition id minus 1.
		      nodeCount = new int[numSubPart];
		      for (int k=0; k<nodeCount.length; k++)
		          nodeCount[k] = 0;
		  }		  
		  for (int j=0; j < lowNodes.length; j++) {
        		tmpNode = lowNodes[j];
        		
			// The parent is found from the working copy's partition id. The parent link is set on
			// the matching node of n, so the hierarchy is stored on n itself.
			superNode = n.getNode(tmpNode.getPartitionID() + hId);
		        subNode = n.getNode(tmpNode.getID());
	                subNode.setParentNode(superNode);
          if (n.isSpatial()) {
        	  // Running mean of the child coordinates. nodeCnt is the number of children already
        	  // averaged, so the first child gives (x*0 + x)/1 = x. A child at x=4 after one at
        	  // x=2 gives (2*1 + 4)/2 = 3.
        	  int nodeCnt = nodeCount[tmpNode.getPartitionID() - 1]++;
		      double[] tmpOrd = subNode.getOrd();  
            MDPoint pt = superNode.getMDPoint(); 
              
            // The parent has no point until its first child arrives; a new point is built from
            // that child's point to start the mean.
            if (null == pt) {
                pt =new MDPointImpl(subNode.getMDPoint());
            superNode.setMDPoint(pt);
            } 	  
		      double[] ords=pt.getOrd();
        	  
		  	  for (int k=0; k<tmpOrd.length; k++) {
        			  superNode.setOrd(k, (ords[k]*nodeCnt + tmpOrd[k])/(nodeCnt+1));
        		  }
		  }	  
		   
        		// Partition ids on n's nodes are cleared once the parent is set, since the parent
        		// relation now records the grouping.
        		subNode.setPartitionID(0);
		  }
        // Each parent gets a point geometry from its mean point, so every partition is expected to
        // have received at least one child.
        if (n.isSpatial()) {
           for (int j=0; j<nodes.length; j++) {
        	     nodes[j].setGeometry(nodes[j].getMDPoint().toGeometry ());
           }
        }

        // get the higher level links
        maskLinks.clear();
		  
               // Parent link ids continue after the largest link id in n.
               tmpLID = n.getMaxLinkID()+1;
       
		  // need to create link array for higher level network                   
		  links = n.getLinkArray(i);
                  // Links at level i are grouped by the parents of their two end nodes. A link
                  // whose ends share a parent lies inside one partition and gets no parent link.
                  for (int j=0; j<links.length; j++) {
        		  int sPart = ((NodeImpl) links[j].getStartNode()).getParentNodeID();
        		  int ePart = ((NodeImpl) links[j].getEndNode()).getParentNodeID();
			  
        		  if (sPart != ePart) {
        			  // Putting the smaller parent id first lets links in either direction between
        			  // the same two parents find the same entry.
        			  if (sPart > ePart) {
            			int tmp = sPart;
            			sPart = ePart;
            			ePart = tmp;
        			  }			  
					  
        			  HashMap tmpN3 = (HashMap) maskLinks.get(new Integer(sPart));
        			  if (null == tmpN3) {
        				  tmpN3 = new HashMap();
        				  maskLinks.put(new Integer(sPart), tmpN3);
        			  }
					  
        			  Link lk = (Link)tmpN3.get(new Integer(ePart));
        			  // The first link between two parents creates the parent link at level i+1
        			  // with that link's cost, and later links add their cost. The parent cost is
        			  // therefore the total of all child links between the two partitions; for
        			  // example, three links of cost 1 give 3.
        			  if (null == lk) {
        				  sNode = n.getNode(sPart);
        				  eNode = n.getNode(ePart);

                                  lk = new LinkImpl(tmpLID++, null, sNode, eNode,
                                           true, links[j].getCost(), i+1, null, null);
                                  // A spatial parent link is a straight two-point line from the
                                  // start parent's point to the end parent's point, with dim
                                  // ordinates per point.
                                  if (n.isSpatial()) {
                                    double[] ords = new double[dim*2];
                                    double[] pt1= sNode.getMDPoint().toArray();
                                    double[] pt2 = eNode.getMDPoint().toArray();
                                    System.arraycopy(pt1, 0, ords, 0, dim);
                                    System.arraycopy(pt2, 0, ords, dim, dim);
                                  lk.setGeometry(JGeometry.createLinearLineString(ords, dim, srid));
                                  }
        				  
        				  n.addLink(lk);
                                          higherLinks.add(lk);
        			  }
        			  else {
        				  // calculate the connecting two partitions of nodes
        				  lk.setCost(lk.getCost() + links[j].getCost());
        			  }
					  
        			  tmpN3.put(new Integer(ePart), lk);
        			  // Every child link that crosses partitions points to its parent link,
        			  // including links merged into an existing one.
        			  links[j].setParentLink(lk);
        		  }
        	  }

		   // delete the tmp network
		   if (tmpN1 != n)
		      tmpN1.clear();
		 			 
                // No working network is built after the last level.
                if (i != noLevel) {
                  // build the network of the new level for the next partition
        		  String randNetName = getRandNameMem(n.getName());
	                  // The next pass partitions a single-level network made of copies of the
	                  // parent nodes and the parent links just created. Each link is removed from
	                  // higherLinks as it is copied.
	                  if (n.isSpatial()) {
	                      tmpN1 = NetworkFactory.createSDONetwork(randNetName, 1, false, srid, dim);
	                  }
	                  else
	                      tmpN1 = NetworkFactory.createLogicalNetwork(randNetName, 1, false);
	
	                  // add the nodes
        		  for (int j = 0; j<nodes.length; j++) 
        			 tmpN1.addNode(new NodeImpl(nodes[j]));
				  
				  // add the links
        		 while (0 < higherLinks.size()) {
        			  tmpN1.addLink(new LinkImpl((Link) higherLinks.removeFirst()));
        		 }
               }             
      }	  	  
      
      // The level count is raised only after every level has been built. A NetworkDataException
      // part way therefore leaves n with the new nodes and links but the old level count.
      n.getMetadata().setNoOfHierarchyLevels(noLevel+1);

      // Debug dump per level of each node with its parent id and each link with its parent link
      // id. The top level has no parents, so nothing is printed for them there.
      if (pDebug) {
          Node[] nodes1 = null;
          Link[] lks1 = null;
  	  for (int i=1; i<= n.getNoOfHierarchyLevels(); i++) {
  	      System.out.println("**** Hierarchy " + i + " ****");
  	      System.out.println();
  	      
  	      nodes1 = n.getNodeArray(i);
  	      System.out.println("Total number of nodes is " + nodes1.length);
  	      for (int j=0; j<nodes1.length; j++) {
  	          System.out.print("Node id = " + nodes1[j].getID());
  	          if (i != n.getNoOfHierarchyLevels()) {
  	              System.out.println("  parent node id = " +
  	                       ((NodeImpl)nodes1[j]).getParentNodeID());
  	          }
  	          else
  	              System.out.println();
  	      }
  	      
  	      lks1 = n.getLinkArray(i);
  	      System.out.println("Total number of links is " + lks1.length);
  	      for (int j=0; j<lks1.length; j++) {
  	          System.out.print("Link id = " + lks1[j].getID());
  	          if ((i != n.getNoOfHierarchyLevels()) && 
  	              (((LinkImpl)lks1[j]).getParentLink() != null) ) {
  	              System.out.println("  parent link id = " + 
  	                   ((LinkImpl)lks1[j]).getParentLinkID());
  	          }
  	          else
  	              System.out.println();
   	      }
  	  }
      }

      return;
    }

    private String getRandName(String baseName) 
            throws SQLException {
        // Takes the first five characters of baseName plus a random number from 0 to 9999, and
        // tries again until neither user_sdo_network_metadata nor tab has that name. The generator
        // is seeded with the current time. On a database error the error is printed and the last
        // name tried is returned, or null if none was built.
        Random rand              = new Random(System.currentTimeMillis());
        int suffix               = 0;
        String retValue          = null;
        int count                = 0;
        Statement st             = null;
        ResultSet rs             = null;        
        
        try {
            st = pConnection.createStatement();
            do {
                suffix = rand.nextInt();
                // The sign is dropped before taking the remainder, so the suffix falls in 0..9999.
                if (suffix < 0) {
                    suffix = -suffix;
                }
                if (baseName.length() > 5) {
                    baseName = baseName.substring(0, 5);
                }
                suffix %= 10000;
                retValue = new String(baseName.concat(Integer.toString(suffix)));
                retValue = Util.checkSQLName(retValue, 128);

                // count is overwritten by this query and then raised by the table query, so the
                // loop ends only when both counts are zero.
                st.execute("SELECT count(*) FROM user_sdo_network_metadata "
                        + "  WHERE network = '" + retValue + "'");
                rs = st.getResultSet();
                if (rs.next()) {
                    count = rs.getInt(1);
                }
                                
                // check the existing tables
                st.execute("SELECT count(*) FROM tab "
                    + " WHERE tname = '" + retValue
                    + "'");
                
                rs = st.getResultSet();
                if (rs.next()) {
                    count += rs.getInt(1);
                }                
                
            } while (count != 0);
        }
        catch (SQLException e) {
            System.err.println(e.getMessage());
            e.printStackTrace();            
        } finally {
            try {
                if (st != null)
                    st.close();
                if (rs != null)
                    rs.close();
            } catch (SQLException le) {
            }
        }
        return retValue;
    }

    private String getRandNameMem(String baseName) {
        // In-memory counterpart that checks names against pNetNameMap only. Every name handed out
        // stays in the map for the life of the object, so one object never returns the same name
        // twice.
        if (null == pNetNameMap)
        pNetNameMap = new HashMap();

        Random rand              = new Random(System.currentTimeMillis());
        int suffix               = 0;
        String retValue          = null;

        do {
        suffix = rand.nextInt();

        if (baseName.length() > 5) {
            baseName = baseName.substring(0, 5);
            }

        // Java's remainder keeps the sign of nextInt, so suffixes here range from -9999 to 9999.
        suffix %= 10000;
        retValue = new String(baseName.concat(Integer.toString(suffix)));
        }while (null != pNetNameMap.get(retValue));

        // register the network name with a Integer
        // The name will not be removed after the the network removed 
        pNetNameMap.put(retValue, new Integer(0));
        return retValue;
    }

    public double getExternalCost(boolean addCost, String netName) 
        throws SQLException, NetworkDataException {
      // Measures the cut between partitions in the stored network netName. With addCost it returns
      // the sum of link costs, otherwise the number of links whose two ends carry different
      // partition ids. It returns 0 when no node has a partition id or when a query fails; SQL
      // errors inside the try are printed, not rethrown.
      Statement st = null;
      ResultSet rset = null;
      ResultSet rset1 = null;      
      double value = 0;      
      NetworkMetadata netMeta = null;      
      String linkCostCol = null; 
      String linkTable = null;
      String nodeTable = null;
      
      netMeta = NetworkManager.readNetworkMetadata(pConnection, netName);      
      linkCostCol = netMeta.getLinkCostColumn();      
      linkTable = netMeta.getLinkGeomMetadata().getTableName(true);              
      nodeTable = netMeta.getNodeGeomMetadata().getTableName(true);      

      String nodeTable1 = null;
      String linkTable1 = null;
      String linkCostCol1 = null;
      
      nodeTable1 = Util.checkSQLName(nodeTable, 128);
      linkTable1 = Util.checkSQLName(linkTable, 128);
      linkCostCol1 = Util.checkSQLName(linkCostCol, 128);
      
      try {
        st = pConnection.createStatement();
        // first check whether the network has the partition id
        st.execute("SELECT COUNT(DISTINCT partition_id) "
	   + "  FROM " + nodeTable1); 

        rset1 = st.getResultSet();
        if (rset1.next() && rset1.getInt(1) > 0) {
          if (addCost) {
	     // A link matches when a is its end in the lower partition and b its end in the higher
	     // one, whichever way the link is stored. The strict < means each crossing link matches
	     // once and links inside a partition never match.
	     st.execute(
             "SELECT  SUM(l." + linkCostCol1 + ") "
           + " FROM " + linkTable1 + " l, " + nodeTable1 + " a, " + nodeTable1 + " b" 
           + "  WHERE (a.node_id = l.start_node_id AND "
           + "         b.node_id = l.end_node_id AND "
           + "         a.partition_id < b.partition_id ) OR "
           + "        (a.node_id = l.end_node_id AND "
           + "         b.node_id = l.start_node_id AND "
           + "         a.partition_id < b.partition_id) ");        
          }
          else {
             st.execute(
             "SELECT  count(*) "
           + " FROM " + linkTable1 + " l, " + nodeTable1 + " a, " + nodeTable1 + " b" 
           + "  WHERE (a.node_id = l.start_node_id AND "
           + "         b.node_id = l.end_node_id AND "
           + "         a.partition_id < b.partition_id ) OR "
           + "        (a.node_id = l.end_node_id AND "
           + "         b.node_id = l.start_node_id AND "
           + "         a.partition_id < b.partition_id) ");        
          } 
          rset = st.getResultSet();           
          if (rset.next())
            value = rset.getDouble(1); 
        }
      }
      catch (SQLException e) {
        System.err.println(e.getMessage());
        e.printStackTrace();            
      }
      finally {
        try {
          if (rset != null)
            rset.close();

           if (rset1 != null)
              rset1.close();

          if (st != null)
            st.close();
        }
        catch (SQLException ee) {
        }
      }
      return value;     
    }

    /**
     * Builds a supernode for coarsenNetworkMem with the given id, summed cost, partition id and
     * hierarchy level.
     */
    private Node createNode(int nodeId, double cost, int pId, int hierLevel) {
    	Node tmpNode = new NodeImpl(nodeId);
    	tmpNode.setCost(cost);
    	tmpNode.setPartitionID(pId);
    	tmpNode.setHierarchyLevel(hierLevel);
        return tmpNode;
    }

    private double getExternalCost(Network n) {
    	// Cut cost in memory: the sum of costs of links whose ends have different partition ids.
    	// For example, links costing 1, 2 and 4, of which only the 2 and the 4 cross partitions,
    	// give 6.
    	Link links[] = n.getLinkArray();
        Link tmpLink = null;
    	Node sNode = null;
    	Node eNode = null;
    	double cost = 0.0;
    	
    	for (int i=0; i<links.length; i++) {
    	    tmpLink = links[i];
    		sNode = tmpLink.getStartNode();
    		eNode = tmpLink.getEndNode();
                
        	if (sNode.getPartitionID() != eNode.getPartitionID()) {
        			cost += tmpLink.getCost();
        	}
    	}
    	return cost;
    }

    private int getNumNodes(String nodeTbl) {
        // Returns the row count of the given node table, or 0 if the query fails; the error is
        // printed, not thrown.
        Statement st              = null;
        ResultSet rs              = null;
        int numNodes              = 0;
        
        try {
            st = pConnection.createStatement();
            st.execute("SELECT count(*) "
                       + "  FROM " + Util.checkSQLName(nodeTbl, 128));
            rs = st.getResultSet();
            if (rs.next())
                numNodes = rs.getInt(1);
	} catch (SQLException e) {
            System.err.println(e.getMessage());        	
		    e.printStackTrace();
	} finally {
            try {
                if (rs != null) 
                    rs.close();
                
                if (st != null)
                    st.close();
            } catch(SQLException e) {
                
            }
        } // end of try/catch/finally block
        return numNodes;
    }

    void moveNode(Node fromNode, Node toNode, double[] partCost) throws NetworkDataException {
         // Shifts fromNode's cost between the two totals in partCost, which is indexed by
         // partition id, then moves the node. The totals are updated before the id changes because
         // the old id is needed to find the source total.
         partCost[fromNode.getPartitionID()] -= fromNode.getCost();
         partCost[toNode.getPartitionID()] += fromNode.getCost();
         fromNode.setPartitionID(toNode.getPartitionID());
         return;
    }

    // set the partition id of dest network the same as that of source network
    private void populatePartition(Network srcNet, Network destNet)
      throws NetworkDataException {
          // Copies partition ids by node id, so every node of srcNet must exist in destNet under
          // the same id. Nodes of destNet missing from srcNet keep their ids.
          Node[] srcNodes = srcNet.getNodeArray();
          for (int i=0; i<srcNodes.length; i++) {
              Node srcNode =srcNodes[i];
              destNet.getNode(srcNode.getID()).setPartitionID(srcNode.getPartitionID());
          }
          return;
    }

    // partition the network by using multilevel algorithm
    // numPart is the number of partitions
    double partitionNetworkMem(Network net, int numPart) 
            throws NetworkDataException {
        // The partition count must lie between 2 and the node count.
        if (numPart < 2 || numPart > net.getNoOfNodes())
            throw new NetworkDataException(numPart + " is not valid partition number");

        int i = 0;
        // the number of nodes is used as the cost of the partitions
        pTotalNumNode = net.getNoOfNodes();   

        // Integer division: 1000 nodes in 7 partitions give an average of 142, not 142.86, and a
        // coarsening threshold of 71. Coarsening stops at ten times the partition count, capped at
        // 3000 nodes; for example, 70 for 7 partitions.
        pAvgCostPartition = pTotalNumNode / numPart; 
        pNdCostThreshold = pAvgCostPartition/2;

        pInitNumNode = numPart * 10 > 3000 ? 3000 : numPart * 10;

        // Work is done on a unit-cost copy: each node costs 1 and parallel links become one link
        // whose cost is their count. Partition cost therefore equals node count.
        Network tmpN = initNetworkMem(net);
        // assign the component number to nodes and find out which nodes together 
        // form a connected component
        int numComponents = NetworkManager.findConnectedComponents(tmpN);
        
    if (pDebug)    
          System.out.println("numComponents = " + numComponents);
        
    // A connected network goes straight to the multilevel steps, and its cut is measured on the
    // unit-cost copy.
    if (1 == numComponents) {
          partitionConnectedNetworkMem(tmpN, numPart);
          populatePartition(tmpN, net);
          return getExternalCost(tmpN);
    }
      else {
          // A list exists for every component number from 0 to numComponents. A list that stays
          // empty is classed as small and adds no nodes.
          HashMap compNodes = new HashMap();
          for (i = 0; i <= numComponents; i++) {
              LinkedList nodeLst = new LinkedList();
              compNodes.put(new Integer(i), nodeLst);
          }
          
          Node[] nodes = tmpN.getNodeArray();
          int[] nodeCounts = new int[numComponents+1];
          for (i = 0; i <= numComponents; i++) {
              nodeCounts[i] = 0;
          }
          if (pDebug) {
              for (int m=0; m < nodes.length; m++) {                  
                  nodeCounts[nodes[m].getComponentNo()]++;
              }      
              for (i = 0; i <= numComponents; i++) {
                  System.out.println(" component " + i + " has " + nodeCounts[i] + " nodes ");
              }
          }
          Node tmpN1 = null;
          int cpID = -1;
          for (i = 0; i < nodes.length; i++) {
              tmpN1 = nodes[i];
              cpID = tmpN1.getComponentNo();
              ((LinkedList)compNodes.get(new Integer(cpID))).addLast(tmpN1);
          }
                  
          LinkedList smallGraphs = new LinkedList();
          LinkedList largeGraphs = new LinkedList();
          LinkedList normGraphs = new LinkedList();
          LinkedList nLst = null;
          for (i = 0; i <= numComponents; i++) {
              nLst = (LinkedList)compNodes.get(new Integer(i));
              // Components are classed against the average with the 0.2 relax factor. With an
              // average of 142, up to 113.6 nodes is small, up to 170.4 is normal, and anything
              // larger is large.
              if (nLst.size() <= (pAvgCostPartition * (1-pCostPartitionRelaxFactor)))
                  smallGraphs.addLast(nLst);
              else if (nLst.size() <= (pAvgCostPartition * (1+pCostPartitionRelaxFactor)))
                  normGraphs.addLast(nLst);
              else
                  largeGraphs.addLast(nLst);
          }
          
          // Partition ids are handed out from 1 in this order: one per normal component, then a
          // run per large component, then the small components share what is left.
          int nID = 1; // partition id starts from 1                    
          // handle the connected components which has size around the 
          // average partition
          while (normGraphs.size() > 0) {
              // A normal component becomes one partition as it stands.
              nLst = (LinkedList) normGraphs.removeFirst();
              while (nLst.size() > 0) {
                  tmpN1 = (Node) nLst.removeFirst();
                  tmpN1.setPartitionID(nID);
              }
              nID++;
          }
          
          // handle the large graphs with each graph has one 
          // partition or few partitions
          while (largeGraphs.size() > 0) {
              nLst = (LinkedList)largeGraphs.removeFirst();
              // A large component gets floor(size / average) partitions. For example, 500 nodes
              // with an average of 142 give 3, and a component between 1.2 and 2 averages gets 1.
              int nP = (int) (nLst.size()/pAvgCostPartition);
              String randNetName = getRandNameMem(tmpN.getName());
              // The component is rebuilt as its own logical network with unit node costs.
              // Partition -1 is the unassigned marker that coarsening and initial partitioning
              // look for.
              Network subNet = NetworkFactory.createLogicalNetwork(randNetName,
                     1, false);
              // put all the nodes in the large group 
              // to the temp network
              ListIterator ndIt = nLst.listIterator();
              // Incident links of a component's nodes all lie inside that component. The set keeps
              // a link seen from both of its ends only once.
              HashSet upLevLinkSet = new HashSet();
              while (ndIt.hasNext()) {
                 tmpN1 = (Node) ndIt.next();
                   Node tmpN5 = new NodeImpl(tmpN1.getID());
                   tmpN5.setPartitionID(-1);             
          	       tmpN5.setCost(1.0);
                   subNet.addNode(tmpN5);
                   Link[] ls = tmpN1.getIncidentLinks();
                   for (int j=0; j<ls.length; j++) {
                       upLevLinkSet.add(ls[j]);
                   }
              }
              
              // add the links within the network connected by nLst
              Link tmpL = null;
              Node sNode = null;
              Node eNode = null;
              for (Iterator ls = upLevLinkSet.iterator(); ls.hasNext();) {
                  tmpL = (Link) ls.next();
                  sNode = subNet.getNode(tmpL.getStartNode().getID());
                  eNode = subNet.getNode(tmpL.getEndNode().getID());
                  // Links keep their ids and costs, and their ends are looked up in subNet by id.
                  subNet.addLink(new LinkImpl(tmpL.getID(), sNode, eNode, tmpL.getCost()));
              }
              
              // partition the subnetwork and populate the partition to 
              // corresponding nodes in net
              partitionConnectedNetworkMem(subNet, nP);
              // shift the sub network ids 1..nP to nID..nID+nP-1
              Node[] subNodes = subNet.getNodeArray();
              // Sub-network ids 1..nP are shifted to nID..nID+nP-1 before being copied to tmpN by
              // node id. For example, nID 4 and nP 3 give 4, 5 and 6.
              for (int j=0; j<subNodes.length; j++)
                  subNodes[j].setPartitionID(subNodes[j].getPartitionID() + nID - 1);
              populatePartition(subNet, tmpN);
              
              nID += nP;
          }
          
          // find out how many partitions have been created and how 
          // many partitions have to be created
          // partitions from nID to numPart need to be created; when the components above took
          // every id, the small ones join the last partition
          if (nID > numPart)
              nID = numPart;
          // p1 is the first partition id open to small components. partitionSizeArr[k] holds the
          // node count put into partition p1 + k.
          int p1 = nID;
          // store the list for each component
          LinkedList[] smallGraphsB = new LinkedList[smallGraphs.size()];
          int idx = 0;
          while (smallGraphs.size() > 0) {
              nLst = (LinkedList) smallGraphs.removeFirst();
              smallGraphsB[idx++] = nLst;
          }
          
          // sort the lists based on their length 
          java.util.Arrays.sort(smallGraphsB, new ListLengthComparator());

          int[] partitionSizeArr = new int[numPart-p1+1];
          for (int j=0; j<partitionSizeArr.length; j++)
              partitionSizeArr[j] = 0;
          
          int lidx = 0;
          while (lidx < smallGraphsB.length) {
              nLst = smallGraphsB[lidx];
              // put the node to the next partition
              // uniform the partition size
              if (nLst.size() + partitionSizeArr[nID-p1] > pAvgCostPartition) {
                  if (nLst.size() + partitionSizeArr[nID-p1] - pAvgCostPartition < 
                      pAvgCostPartition - partitionSizeArr[nID-p1]) {
                      partitionSizeArr[nID-p1] += nLst.size();
                      while (nLst.size() > 0) {
                          tmpN1 = (Node) nLst.removeFirst();
                          tmpN1.setPartitionID(nID);                    
                      }
                      nID++;
                      lidx++;
                      // When the ids run out, the loop stops and the components not yet placed are
                      // handled below.
                      if (nID > numPart)
                         break;
                  } else {
                      nID++;
                      if (nID > numPart)
                          break;
                      partitionSizeArr[nID-p1] += nLst.size();  
                      while (nLst.size() > 0) {
                          tmpN1 = (Node) nLst.removeFirst();
                          tmpN1.setPartitionID(nID);
                      }
                      lidx++;
                  }
              } else {
                  partitionSizeArr[nID-p1] += nLst.size();  
                  while (nLst.size() > 0) {
                      tmpN1 = (Node) nLst.removeFirst();
                      tmpN1.setPartitionID(nID);
                  }
                  lidx++;
              }
          }
          
          // add the rest of components into partitions where have least nodes
          while (lidx < smallGraphsB.length) {
              // find out the partition which has minimum nodes
              double minValue = Double.MAX_VALUE;
              // Leftover components go one at a time to the open partition with the fewest nodes
              // so far, with ties going to the lowest id. Index m stands for partition p1 + m.
              int minID = 0;
              for (int m = 0; m < (numPart - p1 + 1); m++) {
                  if (partitionSizeArr[m] < minValue) {
                      minValue = partitionSizeArr[m];
                      minID = m;
                  }
              }
              nLst = smallGraphsB[lidx++];
              partitionSizeArr[minID] += nLst.size();
              while (nLst.size() > 0) {
                  tmpN1 = (Node) nLst.removeFirst();
                  tmpN1.setPartitionID(p1 + minID);
              }
          }
          
          // Ids are copied from the working copy back to net, and the cut is measured on net.
          populatePartition(tmpN, net);          
          return getExternalCost(net);
      }
    }

/**
 * partition a network, given the partition number and the link cost
 * the input network has only one connected component.
 *
 * @param net the network to partition
 * @param numPart partition number
 */

    void partitionConnectedNetworkMem(Network net, int numPart)
      throws NetworkDataException {
        // Coarsening runs at least once and repeats while coarsenNetworkMem reports more than
        // pInitNumNode. Each finer network is pushed to the front of nodeNetLst, so the list ends
        // up ordered from the second-coarsest network down to net. tmpN ends as the coarsest
        // network, which is not on the list.
        Network tmpN = null;
        Network tmpN1 = null;
        Network tmpN2 = null;
        double cost = 0.0;
        int cLevel = 1;
        int numNode = 0;

        // store the intermediates network during the network coarsening
        LinkedList nodeNetLst = new LinkedList();
        tmpN = net;
        // Supernodes made in the first pass get hierarchy level 2, and each further pass gets one
        // level more.
        cLevel = 2;

        do {
            String randNetName = getRandNameMem(net.getName());
            tmpN1 = NetworkFactory.createLogicalNetwork(randNetName, 1, false);
            numNode = coarsenNetworkMem(tmpN, tmpN1, cLevel);
            nodeNetLst.addFirst(tmpN);
            tmpN = tmpN1;
            cLevel++;
	} while (numNode > pInitNumNode);

        // initialize the network
        cost = initPartitionMemGG(tmpN, numPart);
        if (pCurDebug)
            System.out.println("The cost of the network " + tmpN.getName() + " is " + cost);

        double newCost = 0.0;
        if (pCurDebug)
            System.out.println("Dequeue: The content of net list is " + tmpN.getName() + "  ");
        // Each pass projects the partition of tmpN onto the next finer network and refines it
        // there; that network then becomes tmpN, so the loop ends with net partitioned. Each
        // refinement's returned cut is the start cost of the next.
        while (nodeNetLst.size() != 0) {
            tmpN2 = (Network)nodeNetLst.removeFirst();
            if (pCurDebug)
            System.out.println(tmpN2.getName() + "  ");

            newCost = refineNetworkMem(tmpN, tmpN2, cost, numPart);
            if (pCurDebug)
                System.out.println("curCost = " + cost + " nxtCost = " + newCost);
            cost = newCost;
            tmpN = tmpN2;
        }
        return;
    }

    void partitionNetwork()
        throws SQLException, NetworkDataException {
        Statement st = null;
        ResultSet rset = null;
        String subNetName = null;
        String linkName   = null;
        String mapName    = null;
        // store all the networks of the hierarchy
        // to provide rollback information
        LinkedList nodeNetLst = new LinkedList();
        Network tmpN = null;
        Network tmpN1 = null;
        double cost = 0.0;
        int cLevel = 1;
        int numNode = 0;
                
        // Reads the network INITNET4001 with its data and coarsens it in memory under random names
        // checked against the database. It stops once pInitNumNode is reached, then partitions the
        // coarsest level with initPartition, which writes partition ids to that network's node
        // table.
        try {
            st = pConnection.createStatement();
            
            subNetName = new String("INITNET4001");

            tmpN = NetworkManager.readNetwork(pConnection, subNetName, true);
            if (pCurDebug)
                System.out.println("Enque: The content of net list is " + tmpN.getName() + "  ");

            cLevel = 2;
            do {
                subNetName = getRandName(pSrcNetName);
                tmpN1 = NetworkFactory.createLogicalNetwork(subNetName, 1, false);
                numNode = coarsenNetworkMem(tmpN, tmpN1, cLevel);
                // Each finer network goes to the front of the list and the coarsest is added after
                // the loop, so the list runs from the coarsest network to the one read first.
                nodeNetLst.addFirst(tmpN);
                tmpN = tmpN1;
                cLevel++;
            } while(numNode > pInitNumNode);

            // adding the final stage to make sure that it is added to
            // the list.
            nodeNetLst.addFirst(tmpN);

            // initialize the network
            cost = initPartition(tmpN);
            if (pCurDebug)
            System.out.println("The cost of the network " + tmpN.getName() + " is " + cost);
        } catch (SQLException e) {
            // On an SQL error, tables of the networks on the list are dropped. For every entry but
            // the last, its name plus _link$, _node$ and _map$ is dropped when tab lists such a
            // table. The last entry is the network read first, and only the link table named in
            // its metadata is dropped. SQL errors raised while dropping reach the caller.
            System.err.println(e.getMessage());
            e.printStackTrace();
            // rollback the tables created for the hierarchy
            for (; nodeNetLst.size() > 1; ) {
                String netName = ((Network) nodeNetLst.removeFirst()).getName();
                linkName = Util.checkSQLName(new String(netName.concat("_link$")), 128);
                
                st.execute("SELECT count(*) from tab where tname = '" +
                           linkName + "'");
                
                rset = st.getResultSet();   
                if (rset.next() & rset.getInt(1) > 0) {
                    st.execute("DROP TABLE "+ linkName);
                }
                
                // drop the node support data
                subNetName = Util.checkSQLName(new String(netName.concat("_node$")), 128);
                
                st.execute("SELECT count(*) from tab where tname = '" +
                           subNetName + "'");
                
                rset = st.getResultSet();   
                if (rset.next() & rset.getInt(1) > 0) {
                    st.execute("DROP TABLE " + subNetName);
                }
 
                // drop the map support data
                mapName = Util.checkSQLName((new String(netName.concat("_map$"))), 128);
                
                st.execute("SELECT count(*) from tab where tname = '" +
                           mapName + "'");
                
                rset = st.getResultSet();   
                if (rset.next() & rset.getInt(1) > 0) {
                    st.execute("DROP TABLE " + mapName);
                }                                
            }
            
            // drop the link table of the last network
            if (1 == nodeNetLst.size()) {
                subNetName = ((Network) nodeNetLst.removeFirst()).getMetadata().getLinkGeomMetadata().getTableName(true);
                subNetName = Util.checkSQLName(subNetName, 128);
                
                st.execute("SELECT count(*) from tab where tname = '" +
                           subNetName + "'");
                
                rset = st.getResultSet();   
                if (rset.next() & rset.getInt(1) > 0) {
                    st.execute("DROP TABLE " + subNetName);
                }
            }
        } finally {
            try {
                if (null != st) {
                    st.close();
                }
                if (null != rset) {
                    rset.close();
                }
            } catch (SQLException e) {}
        }         
    }
    
    String initNetwork() 
        throws SQLException, NetworkDataException {
        return null;
    }
    
    Network initNetworkMem(Network net) {
        // copy the network, set unit costs and merge parallel links
        Network tmpN = (Network) net.clone();
        Iterator itNd = null;
        Iterator itLk = null;
        Link tmpL = null;
        Node tmpN1 = null;
        
        // All links start at cost 1 with state true; state false later marks a link that has been
        // folded into a parallel one.
        itLk = tmpN.getLinks();
        while (itLk.hasNext()) {
            tmpL = (Link)itLk.next();
            tmpL.setCost(1.0);
            tmpL.setState(true);
        }
        
        int startID = 0;
        int endID = 0;
        int spid = 0;
        int epid = 0;
        Link[] links = null;

        // Every node is reset to cost 1, state true and partition -1, the unassigned marker read
        // by coarsening and initial partitioning.
        itNd = tmpN.getNodes();
        while (itNd.hasNext()) {
            tmpN1 = (Node) itNd.next();
            tmpN1.setState(true);
            tmpN1.setCost(1.0);
            tmpN1.setPartitionID(-1);
            links = tmpN1.getIncidentLinks();
            // check if there is any link between these two nodes were not checked
            for (int i=0; i<links.length; i++) {
                // a link is deleted if it has been merged
                // and its state is set to false
                if (!links[i].getState())
                    continue;
                // get the start node and end 
                startID = links[i].getStartNode().getID();
                endID = links[i].getEndNode().getID();
                for (int j=i+1; j<links.length; j++) {
                    // a link is deleted if it has been merged
                    // and its state is set to false
                    if (!links[j].getState())
                        continue;
                    spid = links[j].getStartNode().getID();
                    epid = links[j].getEndNode().getID();
                    // Two links joining the same pair of nodes, in either direction, are parallel.
                    // The later one's cost is added to the earlier one and it is deleted, so three
                    // links between A and B become one link of cost 3. Its false state makes any
                    // later visit skip it.
                    if ((startID == spid && endID == epid) ||
                        (startID == epid && endID == spid)) {
                        // parallel links between the same two nodes are merged into one
                        links[i].setCost(links[i].getCost() + links[j].getCost());
                        links[j].setState(false); // the link is deleted now
                        tmpN.deleteLink(links[j]);
                    }
                }
            }
        }
        return tmpN;
    }
    
    int coarsenNetwork(String subNetName, String NewNet
                           , boolean isFirst)
      throws SQLException, NetworkDataException {
        // Coarsens the stored network subNetName into a new stored network NewNet. The map table
        // NewNet_map$ has one row per source node: its supernode id (node_id, -1 while unmerged),
        // the supernode cost, the source node's id and cost, and its partition id. Nodes are
        // merged one at a time until none is left. Then the link table, node table and a metadata
        // row for NewNet are built from the map, and the node table's row count is returned.
        PreparedStatement pst    = null;
        PreparedStatement pst31  = null;
        PreparedStatement pst3   = null;
        PreparedStatement pst1   = null;
        PreparedStatement pst2   = null;
        PreparedStatement pst22  = null;
        PreparedStatement pst21  = null;
        Statement st             = null;
        ResultSet rset           = null;
        ResultSet rset1          = null;
        ResultSet rset2          = null;
        
        String srcNodeTable      = null;
        String srcLinkTable      = null;
        String srcMapTable       = null;
        String tarNodeTable      = new String(NewNet.concat("_node$"));
        String tarLinkTable      = new String(NewNet.concat("_link$"));
        String tarMapTable       = new String(NewNet.concat("_map$"));
        String nodeTmpName       = null;
        int numNode              = 0;  
        
        try {
            NetworkMetadata netMeta           = null;
            netMeta = NetworkManager.readNetworkMetadata(pConnection, subNetName);

            // Nodes of a network whose name starts with InitNet are read through its metadata and
            // each costs 1. Other networks use the _node$, _link$ and _map$ naming and their
            // stored node_cost.
            if (subNetName.startsWith("InitNet")) {
                srcNodeTable = netMeta.getNodeGeomMetadata().getTableName(true);
                srcLinkTable = netMeta.getLinkGeomMetadata().getTableName(true);
                nodeTmpName = new String("1 as source_node_cost, ");
            }
            else {
                srcNodeTable = new String(subNetName.concat("_node$"));
                srcLinkTable = new String(subNetName.concat("_link$"));
                srcMapTable  = new String(subNetName.concat("_map$"));
                nodeTmpName = new String(" a.node_cost as source_node_cost, ");
            }
       
            if (pDebug) {
                System.out.println("Source node table is " + srcNodeTable);
                System.out.println("Source link table is " + srcLinkTable);
                System.out.println("Source map table is " + srcMapTable);
                System.out.println("Target node table is " + tarNodeTable);
                System.out.println("Target link table is " + tarLinkTable);
                System.out.println("Target map table is " + tarMapTable);

                System.out.println();
            }           

           // default value of the supernode ID
	   int superNodeID = 0;
	   // Supernode 0 collects nodes without neighbours, and ids for new supernodes start at 1.
	   int mNodeID = superNodeID+1;

           String tmpNodeTable1 = Util.checkSQLName(srcNodeTable, 128);
           String tmpNodeTable3 = Util.checkSQLName(srcLinkTable, 128);               
           Util.checkSQLName(srcMapTable, 128);
           String tmpNodeTable8 = Util.checkSQLName(nodeTmpName, 128);
           String tmpNodeTable9 = Util.checkSQLName(tarNodeTable, 128);
           String tmpNodeTable10 = Util.checkSQLName(tarLinkTable, 128);
           String tmpNodeTable11 = Util.checkSQLName(tarMapTable, 128);

           st = pConnection.createStatement();
           // Every source node starts unmerged (node_id -1) with a supernode cost of 0.
           st.execute("CREATE TABLE " + tmpNodeTable11  + " AS"  
	                 + "   SELECT -1 as node_id, "
	                 + "          0  as node_cost, "
	                 + "          a.node_id as source_node_id, "
                         + tmpNodeTable8
	                 + "          a.partition_id as partition_id "
	      	         + "     FROM " + tmpNodeTable1 + " a");

           // the nodes of the kept partition get node ids from one up
           st.execute("SELECT source_node_id "
                      + "  FROM " + tmpNodeTable11 
                      + "  WHERE partition_id = " + pToKeep);            
           // Each node of partition pToKeep gets its own supernode id, so it is never picked as
           // unmerged below. mNodeID carries on from there for later supernodes.
           rset = st.getResultSet();    
           pst21 = pConnection.prepareStatement("UPDATE " + tmpNodeTable11 + "  SET   node_id = ?"
                                      + "  WHERE source_node_id = ?");           
           while (rset.next()) {
              pst21.setInt(1, mNodeID++);
              pst21.setInt(2, rset.getInt(1));
              pst21.executeUpdate();
           }
           rset.close();
           rset = null;
           
           if (pDebug) {
               // Both forms fetch at most one row with node_id -1 because of rownum < 2; the
               // non-debug form also orders by DBMS_RANDOM.VALUE.
               pst2 = pConnection.prepareStatement("SELECT source_node_id, source_node_cost "  
                                    + "  FROM " + tmpNodeTable11
	                          + "  WHERE node_id = ? AND rownum < 2"
                                    + "  ORDER BY source_node_id");
           }
           else {      
               pst2 = pConnection.prepareStatement("SELECT source_node_id, source_node_cost "  
                                     + "  FROM " + tmpNodeTable11
	                           + "  WHERE node_id = ? "
                                     + " AND rownum < 2"
	                           + "  ORDER BY DBMS_RANDOM.VALUE");
           }       

           // adjacent nodes of a node ordered by link cost
           pst1 = pConnection.prepareStatement(
              "SELECT node_id, cost"
           + "  FROM "
           + "    (SELECT start_node_id as node_id, cost"
           + "      FROM  " + tmpNodeTable3
           + "      WHERE end_node_id = ? "
           + "    UNION "
           + "    SELECT end_node_id as node_id, cost"
           + "      FROM  " + tmpNodeTable3
           + "      WHERE start_node_id = ?)"
           + "  ORDER BY cost DESC");

           // pst3 returns a neighbour's own cost, its current supernode id and the supernode cost.
           // pst recomputes a supernode's cost as the sum of its members' source costs. pst31
           // makes a node its own supernode, and pst22 moves a source node into a supernode.
           pst3 =  pConnection.prepareStatement("SELECT source_node_cost, node_id, node_cost"  
                             + "   FROM " + tmpNodeTable11
              	             + "  WHERE source_node_id = ?");

           pst = pConnection.prepareStatement("UPDATE " + tmpNodeTable11
                         + "   SET node_cost = "
                         + "       (SELECT sum(source_node_cost) "
                         + "          FROM " + tmpNodeTable11
	                 + "          WHERE node_id = ?)"
                         + "   WHERE node_id = ?");
           
           pst31 =  pConnection.prepareStatement("UPDATE " + tmpNodeTable11
                         + "   SET node_id = ? "
                         + "       ,node_cost = ? "
                         + "       ,partition_id = ? "                 
                         + "   WHERE source_node_id = ? ");

           pst22 = pConnection.prepareStatement("UPDATE " + tmpNodeTable11 + "  SET   node_id = ?"
                                      + "  WHERE source_node_id = ?");

           // Each pass takes one unmerged node and places it. The loop ends only through the
           // return once no unmerged node is left, or through an exception.
           while (true) {
                // select a random node that has not been merged yet
                pst2.setInt(1, -1);
                pst2.execute();
                rset = pst2.getResultSet();

                if (!rset.next()) {
                    // all nodes are merged, update the cost of the kept supernode
                    pst.setInt(1, superNodeID);
                    pst.setInt(2, superNodeID);
                    pst.executeUpdate();

                    // If supernode 0 exceeds the threshold, its rows are regrouped into new
                    // supernodes. Rows join the current group while the running sum stays within
                    // the threshold; when a row would overflow it, the group's cost is written and
                    // a new group starts with that row. Regrouping stops once the rows left in
                    // supernode 0 total no more than the threshold. With threshold 35 and five
                    // isolated nodes of cost 10, two move to a new supernode and three stay.
                    st.execute("SELECT node_cost, source_node_id, source_node_cost"
                            + "   FROM " + tmpNodeTable11 
                            + " WHERE node_id = " + superNodeID);
                    rset2 = st.getResultSet();
                    if (rset2.next()) {
                        int totalTmpNodeCost = rset2.getInt(1);
                        if (totalTmpNodeCost > pNdCostThreshold) {
                            // split the supernode into nodes below the threshold
                            int curTmpNodeCost = 0;
                            int tmpNodeId = mNodeID++;
                            do {
                                int partitionNodeID = rset2.getInt(2);
                                int partitionNodeCost = rset2.getInt(3);
                                curTmpNodeCost += partitionNodeCost;
                                if (curTmpNodeCost > pNdCostThreshold) {
                                    pst.setInt(1, tmpNodeId);
                                    pst.setInt(2, tmpNodeId);
                                    pst.executeUpdate();
                                    tmpNodeId = mNodeID++;
                                    curTmpNodeCost = partitionNodeCost;
                                }
                                pst22.setInt(1, tmpNodeId);
                                pst22.setInt(2, partitionNodeID);
                                pst22.executeUpdate();
                                totalTmpNodeCost -= partitionNodeCost;
                            } while (totalTmpNodeCost > pNdCostThreshold && rset2.next());
                        }
                    }

                    // generate the links of the new network from the node map table
                    st.execute("CREATE TABLE " + tmpNodeTable10 + " AS"
			          + "  SELECT rownum as link_id, start_node_id, end_node_id, cost "
			          + "    FROM ( "
			          + "           SELECT start_node_id, end_node_id, SUM(cost) cost "
			          + "             FROM ( "
			          + "                   SELECT s1.node_id as start_node_id, "
			          + "                          s2.node_id as end_node_id, l.cost as cost "
			          + "                     FROM " + tmpNodeTable11 + " s1, " + tmpNodeTable11
			          + "                          s2, " + tmpNodeTable3 + " l"
			          + "                     WHERE s1.node_id < s2.node_id AND "
			          + "                           ((s1.source_node_id = l.start_node_id AND "
			          + "                             s2.source_node_id = l.end_node_id) OR "
			          + "                            (s1.source_node_id = l.end_node_id AND "
			          + "                             s2.source_node_id = l.start_node_id))) "
			          + "             GROUP BY start_node_id, end_node_id)");

                    // The link table built just above joins each source link to the supernodes of
                    // its ends. s1.node_id < s2.node_id drops links inside one supernode and puts
                    // the lower id first, and GROUP BY sums the costs into one link per pair. The
                    // node table takes each distinct supernode id, cost and partition from the
                    // map.
                    st.execute("CREATE TABLE " + tmpNodeTable9 
		          + " AS "
		          + "  SELECT DISTINCT node_id, node_cost, partition_id  "
		          + "    FROM " + tmpNodeTable11);

                    String sLayer = null;
                    // The new network is SPATIAL, and names the source's node geometry column,
                    // only when the source category is non-zero and isFirst is set. Otherwise it
                    // is LOGICAL with no geometry column.
                    int cate = netMeta.getCategory();
                    if (cate != 0 && isFirst)
                        sLayer = new String("SPATIAL");
                    else
                        sLayer = new String("LOGICAL");

                    String geomCol = null;
                    if (null != netMeta.getNodeGeomMetadata().getColumnName() && isFirst) {
                        geomCol = "'" + netMeta.getNodeGeomMetadata().getColumnName() + "'";
                    }

                    String newNet1 = Util.checkSQLName(NewNet, 128);
                    String geomCol1 = Util.checkSQLName(geomCol, 128);

                    st.execute("INSERT INTO user_sdo_network_metadata "
                        + "  (NETWORK, NETWORK_CATEGORY, NO_OF_PARTITIONS, "
                        + "   NODE_TABLE_NAME, NODE_GEOM_COLUMN, NODE_COST_COLUMN, "
                        + "   NODE_PARTITION_COLUMN, "
                        + "   LINK_TABLE_NAME," 
                        + "LINK_GEOM_COLUMN,"
                        + "LINK_COST_COLUMN," 
                        + "LINK_DIRECTION)"
                        + "VALUES( '" + newNet1
                        + "', '" + sLayer + "', 0, '"
                        + tmpNodeTable9 + "',"
                        + geomCol1
                        + ",'NODE_COST', 'PARTITION_ID', '" 
                        + tmpNodeTable10 + "', NULL, 'COST', 'UNDIRECTED')");
                    // The metadata row is committed before the node count is read for the return
                    // value.
                    pConnection.commit();

                    st.execute("SELECT COUNT(*) FROM " + tmpNodeTable9);
                    rset = st.getResultSet();
                    if (rset.next())
                        numNode = rset.getInt(1);
                    return numNode;
                }

                // The chosen node's own cost. Its neighbours come back with the heaviest link
                // first.
                int srcNodeID = rset.getInt(1);
                int srcNodeCost = rset.getInt(2);

                pst1.setInt(1, srcNodeID);
                pst1.setInt(2, srcNodeID);
                rset1 = pst1.executeQuery();

                // the adjacent nodes ordered by link cost desc
                if (rset1.next()) {
                    int mergeNodeID = 0;
                    int mergeSuperID = 0;
                    // maxLinkCost starts as the heaviest link's cost and drops to the link cost of
                    // each chosen candidate.
                    double maxLinkCost = rset1.getDouble(2);

                    while (true) {
                        int adjNodeID = rset1.getInt(1);
                        double adjLinkCost = rset1.getDouble(2);

                        pst3.setInt(1, adjNodeID);
                        rset2 = pst3.executeQuery();
                        if (!rset2.next())
                            throw new NetworkDataException("Node has no cost");

                        int adjSuperID = rset2.getInt(2);
                        // A neighbour is considered only if srcNodeCost plus the cost on its map
                        // row stays within the threshold; that cost is still 0 on unmerged rows.
                        // An unmerged neighbour on a lighter link than the best so far ends the
                        // search. One on an equal link is taken at once. A fitting merged
                        // neighbour is remembered whatever its link cost, lowering maxLinkCost,
                        // and the scan goes on.
                        search: {
                            // the merged cost must not exceed the node cost threshold
                            if (srcNodeCost + rset2.getInt(3) <= pNdCostThreshold) {
                                if (-1 == adjSuperID && adjLinkCost != maxLinkCost) {
                                    if (adjLinkCost < maxLinkCost)
                                        break search;
                                } else {
                                    mergeNodeID = adjNodeID;
                                    mergeSuperID = adjSuperID;
                                    maxLinkCost = adjLinkCost;
                                    if (-1 == adjSuperID)
                                        break search;
                                }
                            }
                            if (rset1.next())
                                continue;
                        }

                        // No neighbour fits, so the node becomes its own supernode with its own
                        // cost and partition pToKeep.
                        if (0 == mergeNodeID) {
                            // no node to merge with, the node becomes a new supernode
                            pst31.setInt(1, mNodeID++);
                            pst31.setInt(2, srcNodeCost);
                            pst31.setInt(3, pToKeep);
                            pst31.setInt(4, srcNodeID);
                            pst31.executeUpdate();
                            break;
                        }

                        // An unmerged candidate first becomes a new supernode. The source node
                        // then joins it, and the supernode cost is summed again from its members.
                        if (-1 == mergeSuperID) {
                            mergeSuperID = mNodeID++;
                            pst22.setInt(1, mergeSuperID);
                            pst22.setInt(2, mergeNodeID);
                            pst22.executeUpdate();
                        }
                        pst22.setInt(1, mergeSuperID);
                        pst22.setInt(2, srcNodeID);
                        pst22.executeUpdate();

                        // update the cost of the merge node
                        pst.setInt(1, mergeSuperID);
                        pst.setInt(2, mergeSuperID);
                        pst.executeUpdate();
                        break;
                    }
                }
                else {
                    // A node with no neighbours joins supernode 0, which is split after the last
                    // node if it grows past the threshold.
                    pst22.setInt(1, superNodeID);
                    pst22.setInt(2, srcNodeID);
                    pst22.executeUpdate();
                }
            
                // Each placement is committed before the next node is picked.
                pConnection.commit();
            }
        } catch (SQLException e) {
	    System.err.println(e.getMessage());
	    e.printStackTrace();
	    
	    // The original error is printed above; the caller gets a new SQLException that names this
	    // method.
	    throw new SQLException("error occurs at "
              + " PartitionMultilevel.coarsentNetwork(...)");
        } finally {
            try {
                if (null != st)
                    st.close();
                if (null != pst)
                    pst.close();
                if (null != pst31)
                    pst31.close();
	       if (null != pst3)
                    pst3.close();
                if (null != pst1)
                    pst1.close();
                if (null != pst2)
                    pst2.close();
	       if (null != pst22)
                    pst22.close();
                if (null != pst21)
                    pst21.close();
                if (null != rset)
                    rset.close();
                if (null != rset1)
                    rset1.close();
                if (null != rset2)
                    rset2.close();
            } catch (SQLException e) {}
        } // end of the try/catch/finally block
    }

    int coarsenNetworkMem(Network tmpN, Network tmpN1, 
        int curLevel) throws NetworkDataException {
	      // Merges each node of tmpN into a supernode of tmpN1 and writes the supernode id into
	      // the node's partition id. It then adds one tmpN1 link per pair of supernodes joined by
	      // tmpN links, costing their total. Supernode ids start after tmpN's largest node id, so
	      // refineNetworkMem can look them up from the partition id. Nodes must start with
	      // partition -1. The result is the number of supernodes plus one; 40 supernodes over a
	      // largest id of 100 leave mnodeid at 141 and return 41.
	      Node tmpNode = null;
        Node mNode = null;     
	      Node pNode = null;
        int supernodeid = 0;
	      int mnodeid = tmpN.getMaxNodeID()+1;
        int linkID = tmpN.getMaxLinkID() + 1;

          if (pCurDebug)
	        System.out.println("Abstract " + tmpN.getName() + " node no: " + tmpN.getNoOfNodes() +
	                 " link no: " + tmpN.getNoOfLinks() + " to " + tmpN1.getName());

        // access all the nodes in the sub network
        Node[] nodeArray = tmpN.getNodeArray();

        int adjPartID = 0;
        Node adjNode = null;
        
        // Nodes are visited from the end of the node array towards the start.
        for (int j = nodeArray.length -1; j >= 0; j--) {
      	    tmpNode = nodeArray[j];

            if (pDebug && 4 > tmpNode.getAdjacentNodeArray().length)
               System.out.println("Node " + tmpNode.getID() + " degree is " + tmpNode.getAdjacentNodeArray().length);

            // only the nodes not yet merged are handled
            if (tmpNode.getPartitionID() != -1)
                continue;

            // a node whose cost reaches the threshold becomes a supernode by itself
            if (tmpNode.getCost() >= pNdCostThreshold) {
		 tmpN1.addNode(createNode(mnodeid, tmpNode.getCost(), -1, curLevel));
		 tmpNode.setPartitionID(mnodeid++);    		 
        	 continue;
            }
       
	         // the first one is the desired one
	         mNode = null;
                 supernodeid = 0;
	         Link[] links1 = tmpNode.getIncidentLinks();
                 // After sorting with linkComparator, the last link is taken as the heaviest and
                 // the scan runs from the end. A node that reaches here needs at least one
                 // incident link, which holds in a connected network of two or more nodes.
                 Arrays.sort(links1, new linkComparator());
                 double maxLinkCost = links1[links1.length - 1].getCost();
  	         for (int i=links1.length-1; i>=0; i--) {
	              if (links1[i].getStartNode() == tmpNode)
        	            adjNode = links1[i].getEndNode();
        	      else
        	            adjNode = links1[i].getStartNode();

		              if (pDebug) 
                  		    System.out.println("Adjcnt Nd: " + adjNode.getID() + " degree " + adjNode.getAdjacentNodeArray().length);

             		      // Neighbours at or above the threshold never merge with anything.
             		      if (adjNode.getCost() >= pNdCostThreshold)
                          continue;

                    // n is the cost the neighbour would bring: its own cost when unmerged,
                    // otherwise its supernode's total in tmpN1.
                    double m = links1[i].getCost();
                    double n = adjNode.getCost();

                    adjPartID = adjNode.getPartitionID();                    
		               if (adjPartID != -1) {
                      n = tmpN1.getNode(adjPartID).getCost();
                    }

                    // the super node cost + adjacent node will not exceed the maximum
	                  // and only links with the maximum cost are considered
                    if (n + tmpNode.getCost() <= pNdCostThreshold) {					
			// Only links as heavy as the heaviest incident link qualify, and the first fitting
			// neighbour on a lighter link ends the scan. A fitting unmerged neighbour is taken at
			// once; a fitting merged one is kept while the scan looks on for an unmerged one. With
			// threshold 35, a node of cost 1 may join a supernode of cost 34 (total 35) but not
			// one of cost 35.
			if (m != maxLinkCost)
			    break;
			mNode = adjNode;
			supernodeid = adjPartID;
			if (adjPartID == -1)
	                    break;
		    }
		}
    
            // No partner was found, so the node becomes a supernode on its own with its own cost.
            if (null == mNode) {
                tmpN1.addNode(createNode(mnodeid, tmpNode.getCost(), -1, curLevel));
                tmpNode.setPartitionID(mnodeid); 
                mnodeid++;
                continue;
            }

            // if the possible node is not in partition
            // then create an entry for it
            if (supernodeid == -1) {
               // An unmerged partner first becomes a supernode holding its own cost. The node then
               // joins and its cost is added; for example, two nodes of cost 1 give a supernode of
               // cost 2.
               supernodeid = mnodeid++;
               tmpN1.addNode(createNode(supernodeid, mNode.getCost(), -1, curLevel));
               mNode.setPartitionID(supernodeid);
            }
               
            tmpNode.setPartitionID(supernodeid);
            pNode = tmpN1.getNode(supernodeid);
            pNode.setCost(pNode.getCost() + tmpNode.getCost());
        }

        // from the node partition, find out the links 
        // among the node partitions
        HashMap partLinks = new HashMap();
        // Link costs between supernodes are summed in a two-level map keyed with the smaller id
        // first, so links in either direction between the same pair add up. Links inside one
        // supernode are left out.
        Link[] lks1 = null;
        lks1 = tmpN.getLinkArray();
        int sPartID = 0;
        int ePartID = 0;
        int tmpID = 0;
        for (int i = 0; i < lks1.length; i++) {
            sPartID = lks1[i].getStartNode().getPartitionID();
            ePartID = lks1[i].getEndNode().getPartitionID();
            
            if (sPartID != ePartID) {
                if (sPartID > ePartID) {
                    tmpID = sPartID;
                    sPartID = ePartID;
                    ePartID = tmpID;
                }

                HashMap tmp1 = (HashMap)partLinks.get(new Integer(sPartID));
                if (null == tmp1) {
                    tmp1 = new HashMap();
                    partLinks.put(new Integer(sPartID), tmp1);
                }

                Double curCost = (Double) tmp1.get(new Integer(ePartID));
                double sumCost = 0.0;
                if (null == curCost) {
                    sumCost = lks1[i].getCost();
                }
                else {
                    sumCost = curCost.doubleValue() + lks1[i].getCost();
                }

                tmp1.put(new Integer(ePartID), new Double(sumCost));
            }
        }

        // create one link for each pair of connected partitions
        double linkCost = 0;
        Map.Entry mpe1;
        Map.Entry mpe2;
        for (Iterator lkt = partLinks.entrySet().iterator(); lkt.hasNext();) {
                HashMap tmp2 = null;
                mpe1 = (Map.Entry) lkt.next();
                sPartID = ((Integer) mpe1.getKey()).intValue();
            tmp2 = (HashMap) mpe1.getValue();
                for (Iterator lktt = tmp2.entrySet().iterator(); lktt.hasNext();) {
                  mpe2 = (Map.Entry) lktt.next();
                  ePartID = ((Integer) mpe2.getKey()).intValue();
  		  linkCost = ((Double) mpe2.getValue()).doubleValue();
             
                  // One link per supernode pair, with new ids after tmpN's largest link id. Its
                  // cost is the sum, so a partition projected from tmpN1 down to tmpN has the same
                  // cut cost at both levels.
                  tmpN1.addLink(new LinkImpl(linkID++, null, 
                                   tmpN1.getNode(sPartID), 
                                   tmpN1.getNode(ePartID), 
                      true, linkCost, curLevel, null, null));
                }
   	      }
	      
        // check that the links of the abstract network match
        // the links between the node partitions
        validateNetworkRelation(tmpN, tmpN1);        
	      return mnodeid - tmpN.getMaxNodeID();
    }

    void validateNetworkRelation(Network src, Network dest) 
      throws NetworkDataException {
    	  // Checks that dest is an exact coarsening of src. Each src link between different
    	  // supernodes must have exactly one dest link between them, and the src cost is
    	  // subtracted from it, so every dest link should end at 0. Finding more or fewer than one
    	  // link throws, while a positive remainder is only printed. The subtraction is made on
    	  // links of the clones.
    	  Network tmpNet1 = (Network)src.clone();
    	  Network tmpNet2 = (Network)dest.clone();
	  
        Link[] links = tmpNet1.getLinkArray();
        Node sNode = null;
        Node eNode = null;
        Link[] tmplks = null;
        Link tmpLink = null;

        Node sPNode = null;
        Node ePNode = null;		  

    	  for (int i1 = 0; i1 < links.length; i1++) {
            sNode = links[i1].getStartNode();
            eNode = links[i1].getEndNode();
    	      sPNode = tmpNet2.getNode(sNode.getPartitionID());
            ePNode = tmpNet2.getNode(eNode.getPartitionID());
		
    	      if (sPNode != ePNode) {

        	  tmplks = sPNode.findLinks(ePNode);
        	  if (tmplks.length > 1) {
			   System.err.println("False links between " + sPNode.getID() + " and " + ePNode.getID());
			   for (int j=0; j<tmplks.length; j++) {
			       System.err.println("Link Id " + tmplks[j].getID() + 
					          " Cost = " + tmplks[j].getCost() + 
					          " Start Node Id " + tmplks[j].getStartNode().getID() + 
					          " End Node Id " + tmplks[j].getEndNode().getID());
			   }
				               
        		   throw new NetworkDataException("link number " + tmplks.length +
        		                                        			  " which is larger than 1");
        	  }
        	  else if (tmplks.length < 1) {
        		   throw new NetworkDataException("link doesn't exist between " + 
        		                                                sPNode.getID() + " and ");
        	  }
			  
        	  tmpLink = tmplks[0];
        	  tmpLink.setCost(tmpLink.getCost() - links[i1].getCost());
    		}
	  }
	  
    	  Link[] links1 = tmpNet2.getLinkArray();
	  for (int i2 = 0; i2 < links1.length; i2++) {
        if (links1[i2].getCost() > 0) 
            System.err.println("Link Id " + links1[i2].getID() + " cost " +
                  + links1[i2].getCost());
     
	  }
        return;
	     	
     }

  /**
   * initialize the partitions by using greedy algorithm
   * @return double store the external connections
   * @param n the network to partition
   *
   * Algorithm description:
   * Unconnected nodes are packed into partitions up to the maximum size.
   * For each connected node not yet partitioned, a breadth first traversal
   * collects nodes into a new partition up to the maximum size.
   * Nodes of partitions smaller than the given minimum are moved to the
   * smallest adjacent partition, the partition ids are compacted and
   * written back to the node table.
   */
    double initPartition(Network n) throws SQLException, NetworkDataException {
        PreparedStatement pst = null;
        Node tnode = null;
        String nodeTable = null;
        int min1 = 0;        
        int i = 0;
        
        NetworkMetadata netMeta = null;
        try {
            netMeta = n.getMetadata();

            nodeTable = netMeta.getNodeGeomMetadata().getTableName(true);
            netMeta.getLinkGeomMetadata().getTableName(true);

	    // Unconnected nodes are packed into ids starting at 1 (startPartitionID). Each traversal
	    // of connected nodes fills id partitionCostSize, which starts at 2 and is stepped after
	    // each traversal and whenever an unconnected node takes a fresh id.
	    int startPartitionID = 1;
            int partitionCostSize = startPartitionID + 1;

            int tmpInt2 = -1;

            Node[] nodesArr = n.getNodeArray();

            Node tmpNode = null;
            
            Link[] ls = null;
            
            // a node whose state is true has not been partitioned yet
            for (i = 0; i < nodesArr.length; i++) {
                tmpNode = nodesArr[i];
                tmpNode.setState(true);
            }

            // store the partition size
            int[] partArr = new int[nodesArr.length];
            // partArr holds each partition's total node cost by id. It has one slot per node, so
            // the number of ids handed out has to stay below the node count.
            for (i = 0; i < nodesArr.length; i++) {
                partArr[i] = 0;                
            }

            Link[] ls1 = null;
            for (i = 0; i < nodesArr.length; i++) {
                tmpNode = nodesArr[i];
                if (false == tmpNode.getState())
                    continue;

                ls1 = tmpNode.getIncidentLinks();

                // An unconnected node joins the current id while the total stays within
                // pMaxNumNode; with unit costs and pMaxNumNode 70 that allows 70 nodes. Otherwise
                // it gets a fresh id. When the current total is not above the node's cost, that
                // fresh id also becomes the current one.
                if (0 == ls1.length) {                   
                    // it is unconnected node
                    tmpInt2 = partArr[startPartitionID] + (int) tmpNode.getCost();
                    if (pMaxNumNode >= tmpInt2) {                        
                        tmpNode.setPartitionID(startPartitionID);
                        tmpNode.setState(false); // this means it is not used any more
                        partArr[startPartitionID] = tmpInt2;
                    }
                    else if (partArr[startPartitionID] > tmpNode.getCost()) {
                        tmpNode.setPartitionID(partitionCostSize++);
                    }
                    else {
                        startPartitionID = partitionCostSize++;
                        tmpNode.setPartitionID(startPartitionID);
                    }
                    
                   continue;
                }

        // for the connected component, form a queue to traverse all
        // the connected nodes arround it
        LinkedList list1 = new LinkedList();
        list1.add(tmpNode);
        while (0 < list1.size()) {
            tmpNode = (Node)list1.removeFirst();
            if (false == tmpNode.getState())
                continue;
            // Breadth-first growth: a node joins only while the partition stays strictly below
            // pMaxNumNode, so with unit costs and 70 a partition holds at most 69 nodes. A node
            // that does not fit stays unassigned and later starts a new traversal from the outer
            // loop. Neighbours are queued only when isActive() is true.
            tmpInt2 =  (int) tmpNode.getCost() + partArr[partitionCostSize];
            if (pMaxNumNode > tmpInt2) {                        
                tmpNode.setPartitionID(partitionCostSize);
                tmpNode.setState(false); // this means it is not used any more
                partArr[partitionCostSize] = tmpInt2;

                ls = tmpNode.getIncidentLinks(); 

                Node tmpNode1 = null;
                Node tmpNode2 = null;

                for (int i1 = 0; i1 < ls.length; i1++) {
                    tmpNode1 = ls[i1].getStartNode();
                    tmpNode2 = ls[i1].getEndNode();
                    
                    if (tmpNode1 == tmpNode) {
                        if (tmpNode2.isActive ())
                            list1.addLast(tmpNode2);
                    }
                    else if (tmpNode1.isActive ()) 
                        list1.addLast(tmpNode1);                            
                }                        
            }
        }
        partitionCostSize++;
        }
		 
		int totalNumPartitions = partitionCostSize;
		
		// if there is an partition produces with smaller than 
		// minimum partition node number, merge its nodes into the 
		// adjacent partition that has smallest size
		HashSet tiny = new HashSet();
        // Partitions with a positive total below the given minimum pActMinNumNode are marked tiny;
        // empty ids are ignored.
        for (i =0; i < totalNumPartitions; i++) {
            if (pCurDebug)
            System.out.println("Partition ID " + i + "  capacity " + partArr[i]);
          if ((partArr[i] < pActMinNumNode) 
              && (partArr[i] > 0)) {
		   	  tiny.add(new Integer(i));
          }
        }		

        int partID = 0;
        LinkedList tinyNodeLst = new LinkedList();  

        for (i = 0; i < nodesArr.length; i++) {
            tmpNode = nodesArr[i];
            partID = tmpNode.getPartitionID();
            
            if (tiny.contains(new Integer(partID))) {
                tinyNodeLst.add(nodesArr[i]);
                
                if (pDebug)
                    System.out.println("tiny node is " + nodesArr[i].getID() + 
                       " its partition id is " + partID);
            }
        }

        // Tiny nodes move in rounds. Each goes to the neighbouring non-tiny partition with the
        // smallest total, which grows by the node's cost. Rounds repeat while any node moved, so a
        // node reached only through other tiny nodes moves once a neighbour has moved. Nodes with
        // no non-tiny neighbour keep their partition.
        boolean flag = true;
        int pid = -1;
        while (flag) {
            flag = false;
            ListIterator it = tinyNodeLst.listIterator(0);
            // find the most possible partition that can be merged
            while (it.hasNext()) {
                tmpNode = (Node) it.next();
                ls1 = tmpNode.getIncidentLinks();
                
                if (null == ls1)
                    continue;
                
                pid = -1;
                min1 = Integer.MAX_VALUE;

                // find out the partition that it will merge with
                for (i = 0; i < ls1.length; i++) {
                    tnode = ls1[i].getStartNode();
                    if (tnode == tmpNode)
                        tnode = ls1[i].getEndNode();

                    int tmpID = tnode.getPartitionID();

                    if (!tiny.contains(new Integer(tmpID))) {                        
                        int tmpWeight = partArr[tmpID];
                        if (tmpWeight < min1) {
                            min1 = tmpWeight;
                            pid = tmpID;
                        }
                    }
                }

                if (-1 != pid) {
                    flag = true;
                    it.remove();
                    tmpNode.setPartitionID(pid);
                    partArr[pid] += (int) tmpNode.getCost();
                }
            }
        }
		
	    // compact the partition ID, delete the partition that has 0 capacity
	    int[] tmpPart = new int[totalNumPartitions];
	    // Ids with a positive total are renumbered 1, 2, and so on. For example, totals [0, 5, 0,
	    // 60, 40] map ids 1, 3 and 4 to 1, 2 and 3, and a node on an id with total 0 gets 0.
	    int nInd = 1;
	    for (i = 0; i < totalNumPartitions; i++) {
            if (partArr[i] > 0) {
		        tmpPart[i] = nInd++;
            }
	    }
		
	    int tmpi1 = 0;
        for (i = 0; i < nodesArr.length; i++) {
            tmpNode = nodesArr[i];
		    tmpi1 = tmpNode.getPartitionID();
		    tmpNode.setPartitionID(tmpPart[tmpi1]);
	    }

        // update the node table to reflect the changes
        pConnection.setAutoCommit(false);
        pConnection.commit();

        nodeTable = Util.checkSQLName(nodeTable, 128);

        pst = pConnection.prepareStatement(
                      "UPDATE " + nodeTable + "   SET  partition_id = ? "
                      + "  WHERE node_id = ? ");
        
        for (i = 0; i < nodesArr.length; i++) {
            int tmpi = nodesArr[i].getID();
            pst.setInt(1, nodesArr[i].getPartitionID());
            pst.setInt(2, tmpi);
		    pst.addBatch();
            if (i % pBatchSz == 0)
		              pst.executeBatch();
        }
        
        pst.executeBatch();
        pConnection.setAutoCommit(true);
        pConnection.commit();

        // calculate the external cost
        double linkCost =0;
        // The returned cut is computed in memory from the compacted ids, using the network's link
        // costs.
        Link[] lks = n.getLinkArray();

        for (i = 0; i < lks.length; i++) {
            Link link = lks[i];
            Node sNode = link.getStartNode();
            Node eNode = link.getEndNode();
        
            if (sNode.getPartitionID() != eNode.getPartitionID()) {
            	linkCost += link.getCost();
            }
        }

        return linkCost;
        }
        catch(SQLException e1) {
                System.err.println(e1.getMessage());
                e1.printStackTrace();
            }
            finally {
                try {
                    if (null != pst)
                            pst.close();
                }
                catch (SQLException e2) {
                };
            }

  	    // Reached only after an SQL error was caught and printed.
  	    return 0;        
  }  
    
  /**
   * initialize the partitions by using greedy algorithm
   * @return double store the external connections
   * @param tmpNet the network to partition
   * @param numPart partition number
   * Algorithm description: it starts from a node n and
   * greedily adds its adjacent nodes to the partition until the partition reaches the average size.
   * Next it starts from another node. The remaining nodes are put into adjacent partitions, and 
   * partitions that are too large or too small are balanced with their neighbours.
   */

  public double initPartitionMemGG(Network tmpNet, int numPart) 
    throws NetworkDataException {
     // partCosts[pid] is the total node cost of partition pid, and nodeLists maps pid to its
     // member list. Both are indexed 1..numPart and kept in step as nodes move.
     double[] partCosts = new double[numPart+1];
     HashMap nodeLists = new HashMap();
     for (int i=1; i<=numPart; i++) {
         partCosts[i] = 0;
         LinkedList nLst = new LinkedList();
         nodeLists.put(new Integer(i), nLst);
     }
     
     partCosts[0] = -1; // no weight for unbinding nodes
     int pid = 1;
     int i = 0;
     Node[] nodesArr = null;
     Node tmpNode = null;     
     nodeIncLnkCostComparator comp1 = new nodeIncLnkCostComparator();
     nodesArr = tmpNet.getNodeArray();
     // Seeds are taken from the end of the array as sorted by nodeIncLnkCostComparator, and one
     // partition is grown from each unassigned seed.
     java.util.Arrays.sort(nodesArr, comp1);

     Node[] adjNodes = null;
     
     for (i=nodesArr.length-1; i >=0; i--) {
         tmpNode = nodesArr[i];
         if (-1 != tmpNode.getPartitionID()) {
             continue;
         }
         
         // Once numPart partitions exist, the remaining unassigned nodes are placed by the pass
         // below.
         if (pid > numPart)
             break;

          LinkedList list1 = new LinkedList();
          list1.add(tmpNode);

          LinkedList pl = null;
          Node nd = null;
          Node[] adjNodeList = null;
          while (0 < list1.size()) {
              nd = (Node) list1.removeFirst();
              if (-1 != nd.getPartitionID()) {
                  continue;
              }
              // A node that keeps the partition within the average joins, and its unassigned
              // neighbours are queued. One that would overflow joins only if its overshoot is
              // smaller than the room left, and that closes the partition; otherwise it is passed
              // over. With average 100 and 98 placed, a node of cost 3 overshoots by 1 against 2
              // of room and closes the partition, while a node of cost 5 is passed over.
              if (partCosts[pid] + nd.getCost() > pAvgCostPartition) {
                  if (partCosts[pid] + nd.getCost() - pAvgCostPartition <
                      pAvgCostPartition - partCosts[pid]) {
                      partCosts[pid] += nd.getCost();
                      nd.setPartitionID(pid);
                      pl = (LinkedList) nodeLists.get(new Integer(pid));
                      pl.addLast(nd);
                      break;
                  }
              } else {
                  partCosts[pid] += nd.getCost();
                  nd.setPartitionID(pid);
                  pl = (LinkedList) nodeLists.get(new Integer(pid));
                  pl.addLast(nd);
                  adjNodeList = nd.getAdjacentNodeArray();
                  java.util.Arrays.sort(adjNodeList, comp1);

                  for (int j = adjNodeList.length-1; j >=0; j--) {
                      if (-1 == adjNodeList[j].getPartitionID()) {
                          list1.addLast(adjNodeList[j]);                          
                      }
                  }
              }
          }

          // pid advances after every traversal, whether it closed the partition or ran out of
          // queued nodes.
          pid++;
     }
     
     // collect all the nodes whose partitionID = -1
     LinkedList nodeList1 = new LinkedList();
     for (i=0; i<nodesArr.length; i++) {
         if (-1 == nodesArr[i].getPartitionID())
             nodeList1.addLast(nodesArr[i]);                        
     }

     // put the remained nodes into their neibouring partitions
     double minWeight = 0;
     int minPartition = 0;
     LinkedList pl   = null;
     int tmp1     = 0;
     // Each leftover node joins the first assigned neighbour, in sorted order, whose partition
     // stays under 1.2 times the average with the node added. Failing that, it joins the lightest
     // neighbouring partition; with average 100 the limit is 120. A node with no assigned
     // neighbour yet goes to the back of the queue to wait for its neighbours.
     if (nodeList1.size() > 0) {
         while (nodeList1.size() > 0) {
             tmpNode = (Node)nodeList1.removeFirst();
             minWeight = Double.MAX_VALUE;
             minPartition = 0;
             adjNodes = tmpNode.getAdjacentNodeArray();
             
             java.util.Arrays.sort(adjNodes, comp1);
             for (int m=0; m < adjNodes.length; m++) {
                 if (-1 == adjNodes[m].getPartitionID()) {
                     continue;
                 }
                 
                 tmp1 = adjNodes[m].getPartitionID();
                 if (tmpNode.getCost() + partCosts[tmp1] <
                     pAvgCostPartition * (1+pCostPartitionRelaxFactor)) {
                     minPartition = tmp1;
                 break;
                 } else if (partCosts[tmp1] < minWeight) {
                     minWeight = partCosts[tmp1];
                     minPartition = adjNodes[m].getPartitionID();
                 }
             }

             // if there is the adj partition exist, put the node into the adj partition
             // otherwise place it into end of nodelist1
             if (0 != minPartition) {
                 partCosts[minPartition] += tmpNode.getCost();
                 tmpNode.setPartitionID(minPartition);
                 pl = (LinkedList) nodeLists.get(new Integer(minPartition));
                 pl.addLast(tmpNode);
             } else {
                 nodeList1.addLast(tmpNode);
             }
         }
     }

     // sort all the partitions by the nodes costs
     NodeCosts[] nds = new NodeCosts[numPart];
     // Partitions are ordered through NodeCosts by their totals after the leftovers were placed,
     // then handled from the last array entry down. partDone marks the handled ones so that nodes
     // shed from an oversized partition never go into them.
     boolean[] partDone = new boolean[numPart+1];
     for (i=0; i<numPart; i++) {
         nds[i] = new NodeCosts(i+1, partCosts[i+1]);
         partDone[i] = false;
     }
     
     partDone[numPart] = false;
     java.util.Arrays.sort(nds);
     
     // the dummy node marks the end of a round over a partition's node list
     Node dummyNode = new NodeImpl(tmpNet.getMaxNodeID()+1);
     boolean changed = false;
    
    // balance the partitions starting from the most costly one
     for (i=numPart-1; i >=0; i--) {
         pid = nds[i].getPartitionID();

         double wt = nds[i].getNdCost();
         partDone[pid] = true; 
         // An oversized partition, above 1.2 times the average, sheds nodes until it is at or
         // below 0.8 times the average; with average 100, a partition of 130 sheds toward 80. A
         // node moves to the lightest neighbouring partition not yet handled, unless that would
         // take the source under 0.8 times the average. Nodes that cannot move go to the back. A
         // pass over the list without any move ends the work.
         if (wt > pAvgCostPartition*(1+pCostPartitionRelaxFactor)) {
             // move nodes out of the too large partition
             pl = (LinkedList) nodeLists.get(new Integer(pid));
             pl.addLast(dummyNode);
	     Node nd = null;

	     while (0 < pl.size() && 
	            !(partCosts[pid] <= pAvgCostPartition*(1-pCostPartitionRelaxFactor))) {
               nd = (Node) pl.removeFirst();

               // The dummy's id is one past the largest node id, which is how the end-of-pass
               // marker is told apart from real nodes.
               if (tmpNet.getMaxNodeID()+1 != nd.getID()) {
                   if (partCosts[pid] - nd.getCost() < pAvgCostPartition*(1-pCostPartitionRelaxFactor)) {
                       pl.addLast(nd);
                       continue;
                   }
	                      
                   Node[] adjNodes1 = nd.getAdjacentNodeArray();
                   double minWeight1 = Double.MAX_VALUE;
                   int minID = -1;
                   for (int j=0; j<adjNodes1.length; j++) {
                       int tmpPartID = adjNodes1[j].getPartitionID();
                       if (pid == tmpPartID)
                           continue;
                   
                       if (partDone[tmpPartID] == true) {
                           continue;
                       } else {
                           double adjW = partCosts[adjNodes1[j].getPartitionID()];
                           if (adjW < minWeight1) {
                               minWeight1 = adjW;
                               minID = adjNodes1[j].getPartitionID();
                           }
                       }
                   }

                   if (-1 != minID) {
                       // move the node to its parition
                       changed = true;
                       ((LinkedList) nodeLists.get(new Integer(minID))).addLast(nd);
                       nd.setPartitionID(minID);
                       partCosts[minID] += nd.getCost();
                       partCosts[pid] -= nd.getCost();
                       continue;
                   }
               
                   pl.addLast(nd);
                   continue;
               }

               // a round is finished, stop if nothing has changed
               if (!changed)
                   break;
               changed = false;
               pl.addLast(nd);
           }
         } else if (wt < pAvgCostPartition*(1-pCostPartitionRelaxFactor)) {
             // move nodes from the adjacent partitions into the too small partition
             pl = (LinkedList) nodeLists.get(new Integer(pid));
             // An undersized partition, below 0.8 times the average, pulls nodes in. For each
             // member, neighbours in other partitions that can leave without taking their own
             // partition under 0.8 times the average are candidates, and the heaviest is pulled
             // repeatedly. This goes on until the partition exceeds 0.8 times or no candidate
             // remains. Members go to the back as they are read, and pulled nodes join the list so
             // their neighbours are tried too.
             pl.add(dummyNode);

	     while (0 < pl.size() && 
	            !(partCosts[pid] > pAvgCostPartition*(1-pCostPartitionRelaxFactor))) {
               HashSet candidates = new HashSet();
	       Node nd = (Node) pl.removeFirst();
	       pl.addLast(nd);

               if (tmpNet.getMaxNodeID()+1 != nd.getID()) {
                   Node[] adjNodes1 = nd.getAdjacentNodeArray();
                   for (int j=0; j<adjNodes1.length; j++) {
                       if (pid != adjNodes1[j].getPartitionID()) {
                           Node adjNode = adjNodes1[j];
                           if (partCosts[adjNode.getPartitionID()] - adjNode.getCost() >= 
                               pAvgCostPartition*(1-pCostPartitionRelaxFactor))
                               candidates.add(adjNodes1[j]);
                       }
                   }

                   while (partCosts[pid] < pAvgCostPartition*(1-pCostPartitionRelaxFactor) &&
                          candidates.size() > 0) {
                       // Double.MIN_VALUE is the smallest positive double, so only a candidate
                       // with a positive cost can be chosen.
                       double maxCost = Double.MIN_VALUE;
                       Node maxNode = null;
                       Iterator it = candidates.iterator();
                       while (it.hasNext()) {
                           Node adjNode = (Node) it.next();
                           if (partCosts[adjNode.getPartitionID()] - adjNode.getCost() < 
                               pAvgCostPartition*(1-pCostPartitionRelaxFactor)) {
                               it.remove();
                               continue;
                           }
                           if (adjNode.getCost() > maxCost) {
                               maxNode = adjNode;
                               maxCost = adjNode.getCost();
                           }
                       }

                       if (maxNode != null) {
                           partCosts[maxNode.getPartitionID()] -= maxCost;
                           ((LinkedList) nodeLists.get(new Integer(maxNode.getPartitionID()))).remove(maxNode);
                           candidates.remove(maxNode);
                           partCosts[pid] += maxCost;
                           maxNode.setPartitionID(pid);
                           pl.addLast(maxNode);
                           changed = true;
                       }
                   }
                   continue;
               }

               // a round is finished, stop if nothing has changed
               if (!changed)
                   break;
               changed = false;
               pl.addLast(nd);
             }
         }
     }
     
     // Debug output: each partition total, and how far their sum lies from numPart times the
     // average.
     if (pCurDebug) {
          double factor = 0.0;
          double totalCost = 0.0;
          for (int j=1; j<=numPart; j++) {
              System.out.println("Partition " +j + " has cost " + partCosts[j]);
              totalCost += partCosts[j];
          }
      
          factor = totalCost - pAvgCostPartition*numPart;
          System.out.println("The overall cost difference is " + factor);
     }
        
     // if debug, report the nodes with an invalid partition id
     if (pCurDebug) {
         Node[] nodeArr2 = tmpNet.getNodeArray();
         for (int m=0; m<nodeArr2.length; m++) {                  
             int partID = nodeArr2[m].getPartitionID();

             if (partID < 1 || partID > numPart) {
                 System.out.println("Node " + nodeArr2[m].getID() + 
                    " has partition id " + partID);
             }
         }      
     }

     return getExternalCost(tmpNet);	
    }

    /**
    * Calcualte the moving impact of the node
    *
    * @param n1 Node to moving
    * @param fromPart Source partition of the node
    * @param toPart Target partition of the node
    * @return the reduction of the external cost if the node is moved
    */
    
    double calMovingCost(Node n1, int fromPart, int toPart) {
        // Sums the node's links into the two partitions; links to any third partition stay cut
        // either way and are ignored. A move turns the links to fromPart into cut links and the
        // links to toPart into inner ones, so the cut falls by costsTo - costsFrom. For example,
        // three unit links to its own partition and two to the target give -1, meaning the move
        // would raise the cut by 1.
        Link[] links = n1.getIncidentLinks();
        double costsFrom = 0;
        double costsTo = 0;
        Node n2 = null;
        for (int i=0; i<links.length; i++) {
            n2 = null;
            if (n1.getID() == links[i].getStartNode().getID())
                n2 =  links[i].getEndNode();
            else
                n2 = links[i].getStartNode();
            
            if (fromPart == n2.getPartitionID())
                costsFrom += links[i].getCost();
            else if (toPart == n2.getPartitionID())
                costsTo += links[i].getCost();
        }
        return costsTo - costsFrom;
    }
    
    /**
     * map the partitions of the coarse network to the nodes of the finer network
     * stored in database tables and refine them locally
     * 
     * Algorithm description : each node on a partition boundary is tried in the adjacent
     *     partitions; a move is kept if the partition sizes stay within the bounds and
     *     the external cost is reduced
     * 
     */
    double refineNetwork(String subNetName, String NewNet, double curCost) 
            throws SQLException, NetworkDataException {
        // Works on the tables of the coarse network subNetName and the finer network NewNet. The
        // finer nodes take the partitions of their supernodes, then single moves are tried round
        // by round while the cut keeps falling. Returns the last cut; an SQLException reaches the
        // caller.
        String coarseNode = new String(subNetName.concat("_node$"));
        String coarseMap = new String(subNetName.concat("_map$"));
        String srcNode = null;
        String srcLink = null;
        
        // Nodes of a network whose name starts with InitNet are read through its metadata and
        // count 1 each. Other networks use the _node$ and _link$ naming and their stored
        // node_cost.
        if (NewNet.startsWith("InitNet")) {
            NetworkMetadata nMeta = NetworkManager.readNetworkMetadata(
                                             pConnection, NewNet);

            srcNode = nMeta.getNodeGeomMetadata().getTableName(true);
            srcLink = nMeta.getLinkGeomMetadata().getTableName(true);            
        }
        else {
            srcLink = new String(NewNet.concat("_link$"));
            srcNode = new String(NewNet.concat("_node$"));
        }

        // cost1 holds the best cut so far and cost2 the cut within the current round. cost2 starts
        // at 0 so that the first round runs.
        double cost1 = curCost;
        double cost2 = 0.0;
        PreparedStatement pst = null;
        PreparedStatement pst1 = null;
        Statement st = null;
        Statement st1 = null;
        ResultSet rset = null;
        ResultSet rset2 = null;
        String coarseNode1 = Util.checkSQLName(coarseNode, 128);
        String coarseMap1 = Util.checkSQLName(coarseMap, 128);
        String srcNode1 = Util.checkSQLName(srcNode, 128);
        String srcLink1 = Util.checkSQLName(srcLink, 128);

        try {
          st1 = pConnection.createStatement();
          st = pConnection.createStatement();

          if (pDebug) {
              System.out.println("UPDATE " + srcNode1 + " t"
                                      + "   SET "
                                      + "t.partition_id = "
                                      + "           (SELECT s.partition_id  "
                                      + "              FROM " + coarseNode1 + " s, " + coarseMap1 + " m"
                                      + "              WHERE m.node_id = s.node_id "
                                      + "                AND m.source_node_id = t.node_id)");
          }
            // set the partition of each node from the coarse network
            st1.executeUpdate("UPDATE " + srcNode1 + " t"
                                      + "   SET "
                                      + "t.partition_id = "
                                      + "           (SELECT s.partition_id  "
                                      + "              FROM " + coarseNode1 + " s, " + coarseMap1 + " m"
                                      + "              WHERE m.node_id = s.node_id "
                                      + "                AND m.source_node_id = t.node_id)");

            if (pDebug) {
               System.out.println("ALTER TABLE " + srcNode1 + " ADD (temp_partition_id number)");
            }
            
            // Moves are tried in the temp_partition_id column and copied to partition_id only
            // after a round lowers the cut.
            st1.execute("ALTER TABLE " + srcNode1 + " ADD (temp_partition_id number)");  
                
            st1.execute("UPDATE " + srcNode1 + " SET temp_partition_id = partition_id");
            pst = pConnection.prepareStatement(
                                  "UPDATE " + srcNode1 + "   SET temp_partition_id = ? "
                                  + "   WHERE node_id = ?");
            
            // get the cost for a partition
            if (NewNet.startsWith("InitNet")) {
  	            // Partition sizes are read from partition_id, so within a round the bounds are
  	            // checked against the assignment at the start of the round, not the tentative
  	            // moves.
  	            pst1 = pConnection.prepareStatement("SELECT count(*)   FROM " + srcNode1
  	                                 + "  WHERE partition_id = ?");
            }
            else {
                pst1 = pConnection.prepareStatement("SELECT sum(node_cost)   FROM " + srcNode1
              	                 + "  WHERE partition_id = ?");
            }

            String cSql = null;
            while (cost1 > cost2) {
                cost2 = cost1;
                
                if (NewNet.startsWith("InitNet"))
                    cSql = new String("1");
                else
                	cSql = new String("a.node_cost");
                cSql = Util.checkSQLName(cSql, 128);
              
                // Each row pairs a cut link's end in the lower-numbered partition with the
                // partition of its other end, ordered by node id. A node's rows therefore arrive
                // together, and moves are tried only toward higher-numbered partitions.
                st.execute("SELECT a.node_id, " + cSql
                                 + "       , a.temp_partition_id,"
                                 + "b.temp_partition_id"
                                 + "  FROM "
                                 + srcNode1 + " a, "                                 
                                 + srcNode1 + " b, "
                                 + srcLink1 + " l"
                                 + "  WHERE (a.node_id = l.start_node_id AND "
                                 + "         b.node_id = l.end_node_id AND "
                                 + "         a.temp_partition_id < b.temp_partition_id ) OR "
                                 + "        (a.node_id = l.end_node_id AND "
                                 + "         b.node_id = l.start_node_id AND "
                                 + "         a.temp_partition_id < b.temp_partition_id) "
                                 + "    ORDER BY a.node_id");
                
                int cur = -1;
                int nodeID = 0;
                int nodeCost1 = 0;
                int i1 = 0;
                int i2 = 0;
                int i3 = 0;
                int i4 = 0;
                double newCost = 0;
                
                HashSet hs = new HashSet();
                Iterator it   = null;                
                
                rset = st.getResultSet();
                while (rset.next()) {
                    nodeID = rset.getInt(1);
                    // Rows are gathered per node into hs, the set of partitions the node could
                    // join. The group is processed when the next node id appears.
                    cur = cur == -1 ? nodeID : cur;
                    
                   // if it is equal to current node
                   if (cur == nodeID) {                       
                       nodeCost1 = rset.getInt(2);
                       i2 = rset.getInt(3);
                       hs.add(new Integer(rset.getInt(4)));
                       continue;
                   }

                   // a row is done, process it
                   it = hs.iterator();                        
                   while (it.hasNext()) {
                       i1 = ((Integer)it.next()).intValue();
                       // capacity of the target partition
                       pst1.setInt(1, i1);
                       pst1.execute();
                       rset2 = pst1.getResultSet();
                       if (!rset2.next())
                           throw new NetworkDataException("this partition " +  
                                    "doesn't have node cost");
                       i3 = rset2.getInt(1) + nodeCost1;

                       // capacity of the source partition
                       pst1.setInt(1, i2);
                       pst1.execute();
                       rset2 = pst1.getResultSet();
                       if (!rset2.next())
                           throw new NetworkDataException("this partition doesn't " +
                                          "have node weight");
                       i4 = rset2.getInt(1) - nodeCost1;

                       // move the current node to the target partition
                       if (pMinNumNode <= i4 && pMaxNumNode >= i3) {
                           pst.setInt(1, i1);
                           pst.setInt(2, cur);
                           pst.executeUpdate();
                           pConnection.commit();

                           st1.execute("SELECT SUM(l.cost) " 
                           + " FROM " + srcLink1 + " l, " 
                           + "       (SELECT node_id, temp_partition_id " 
                           + "          FROM " + srcNode1 + ") a, "
                           + "       (SELECT node_id, temp_partition_id " 
                           + "          FROM " + srcNode1 + ") b "
                           + "  WHERE (a.node_id = l.start_node_id AND "
                           + "         b.node_id = l.end_node_id AND "
                           + "         a.temp_partition_id < b.temp_partition_id ) OR "
                           + "        (a.node_id = l.end_node_id AND "
                           + "         b.node_id = l.start_node_id AND "
                           + "         a.temp_partition_id < b.temp_partition_id) ");
                           rset2 = st1.getResultSet();
                           rset2.next();
                           newCost = rset2.getDouble(1);

                           // put the node back if the new partition did not get a better result
                           if (cost2 <= newCost) {
                               pst.setInt(1, i2);
                               pst.setInt(2, cur);
                               pst.executeUpdate();
                               pConnection.commit();
                               continue;
                           }
                           cost2 = newCost;
                       }
                   }

                   // update the current node
                   cur = nodeID;
                   hs.clear();
                   nodeCost1 = rset.getInt(2);
                   i2 = rset.getInt(3);
                   hs.add(new Integer(rset.getInt(4)));
                }
            
                // A lower cut is made permanent by copying temp_partition_id into partition_id,
                // and cost2 is reset so another round runs. An unchanged cut ends the loop.
                if (cost2 < cost1) {
                    cost1 = cost2;
                    cost2 = 0.0;
                    // if there is a change, then update the current partition
                    st1.execute("UPDATE " + srcNode1 
                                + " SET partition_id = temp_partition_id");
                }                
            }

            if (pDebug) {
                System.out.println("ALTER TABLE " + srcNode1 + " DROP COLUMN temp_partition_id");
            }
            // The helper column is removed before returning. On an SQL error the exception is
            // printed and rethrown.
            st1.execute("ALTER TABLE " + srcNode1 + " DROP COLUMN temp_partition_id");
        }
        catch (SQLException e) {
            System.err.println(e.getMessage());
            e.printStackTrace();
            throw e;
        }
        finally {
            try {
                if (null != pst) 
                    pst.close();
                
                if (null != pst1)
                    pst1.close();
                
                if (null != st1)
                    st1.close();

                if (null != st)
                    st.close();
                
                if (null != rset)
                    rset.close();
                
                if (null != rset2)
                    rset2.close();
            }
            catch(SQLException e1) {
            }
        }

        return cost1;
    }

  /**
   * map the partitions of the coarse network to the nodes of the finer network
   * and refine them locally
   * 
   * Algorithm description : this algorithm traverses all the links, for each link l, m is connection node of l 
   *     if moving m to another partition would reduce overall cost, then move m to target partition
   * 
   */
  double refineNetworkMem(Network netHigh, Network netLow, 
                          double curCost, int numPart) 
        throws NetworkDataException {
        if (pCurDebug)
            System.out.println("Refine " + netHigh.getName() +
      	       " to " + netLow.getName());

        // the partition id of a node in the low network is the id of its 
        // node in the high network; replace it with that node's partition id
        Node nHigh = null;
        int partID = 0;
        // partCost[p] holds the total node cost of partition p, indexed 1..numPart.
        double[] partCost = new double[numPart+1];
        for (int i=0; i<=numPart; i++)
            partCost[i] = 0.0;
        
        Node[] nodesArr = netLow.getNodeArray();
        Node tmpNode = null;
        // Each node's partition id still holds its supernode id in netHigh, so it is replaced by
        // that supernode's partition. Coarse link costs are sums of the fine links between two
        // supernodes, so the projected partition has the same cut as curCost, which serves as the
        // start value.
        for (int i=0; i<nodesArr.length; i++) {
            tmpNode = nodesArr[i];
            nHigh = netHigh.getNode(tmpNode.getPartitionID());
            partID = nHigh.getPartitionID();
            tmpNode.setPartitionID(partID);
            partCost[partID] += tmpNode.getCost();
        }
        
        double newCost = 0.0;
        double gains1 = 0.0;
        double gains2 = 0.0;
        Link tmpL = null;
        Node sNode = null;
        Node eNode = null;
        int pcID1 = 0;
        int pcID2 = 0;

        // Rounds over all links repeat while the running cut drops. newCost starts at 0 so the
        // first round runs, and a round with no improvement leaves newCost equal to curCost and
        // ends the loop.
        while (curCost > newCost) {
            newCost = curCost;
            Link[] links = netLow.getLinkArray();
            for (int i=0; i<links.length; i++) {
                tmpL = links[i];
                sNode = tmpL.getStartNode();
                eNode = tmpL.getEndNode();
                pcID1 = sNode.getPartitionID();
                pcID2 = eNode.getPartitionID();
                // if both nodes are not in the same partition
                if (pcID1 != pcID2) {
                    // A move is allowed when the source keeps at least half the average and the
                    // target stays within twice the average; with average 100 that is 50 and 200.
                    // The totals are read fresh for each link, and the gains come from
                    // calMovingCost.
                    double sPartCost = partCost[pcID1];
                    double ePartCost = partCost[pcID2];

                    // used to store gains if move the node to another partition
                    gains1 = 0.0;
                    gains2 = 0.0;
                    
                    // try to move the sNode to partition of eNode
                    if ((sPartCost - sNode.getCost() >= pAvgCostPartition/2) && 
                        (ePartCost + sNode.getCost() <= 2*pAvgCostPartition))
                        gains1 = calMovingCost(sNode, pcID1, pcID2);
                    
                    // try to move the eNode to partition of sNode
                    if ((ePartCost - eNode.getCost() >= pAvgCostPartition/2) &&
                        (sPartCost + eNode.getCost() <= 2 * pAvgCostPartition))
                        gains2 = calMovingCost(eNode, pcID2, pcID1);

                    // The larger positive gain wins, with the start node preferred on a tie. The
                    // running cut drops by that gain, and moveNode updates partCost so later links
                    // in the round see the new totals.
                    if (gains1 >= gains2 && gains1 > 0) {
                        newCost -= gains1;
                        moveNode(sNode, eNode, partCost);
                    }
                    else if (gains2 >= gains1 && gains2 > 0) {
                       newCost -= gains2;
                       moveNode(eNode, sNode, partCost);
		    }
                }
            }
            
            if (newCost < curCost) {
               curCost = newCost;
               newCost = 0;
            }
        }
        return curCost;
    }
}
