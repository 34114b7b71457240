package oracle.spatial.network;

import java.util.HashMap;

/**
 * This class calculates the all shortest paths for nodes in the given
 * Network.
 *
 * <p>The result is a HashMap from each node to a HashMap of the
 * reachable nodes and their shortest path costs.
 *
 * @see Network
 */


class AllShortestPaths
{
  /**
   * Floyd-Warshall style all-pairs shortest paths. It returns a map from node to a map of
   * reachable node to cost, where the cost from a node to itself is 0. Unreachable pairs have no
   * entry. It runs in O(n^3) time.
   */
  static HashMap allPairsShortestPath(Network network)
  {
    // Only if the objs exist
    if ((network == null) || (network.getNodeArray(true) == null))
    {
      return null;
    }
    HashMap myNodeMaps = new HashMap();
    Node[] nodes = network.getNodeArray(true);
    int numNodes = nodes.length;
    NDMTimer timer = new NDMTimer();
    for (int i = 0; i < numNodes; i++)
    {
      HashMap node1Map = new HashMap();
      for (int j = 0; j < numNodes; j++)
      {
        // If not infinity then add (non-reachables are not dumped
        // to save storage)
        if (!Double.isInfinite(nodesCost(network,nodes[i], nodes[j])))
        {
          node1Map.put(nodes[j],
                       new Double(nodesCost(network,nodes[i], nodes[j])));
        }
      } // end j
      myNodeMaps.put(nodes[i], node1Map);
    } // end i

    // Relax all pairs through each intermediate node
    boolean node_cost = network.hasNodeCost();

    // The outer loop picks the intermediate node. For the relaxation to be correct it must stay
    // the outermost loop.
    for (int i = 0; i < numNodes; i++)
    {
      Node node2 = nodes[i];

      for (int j = 0; j < numNodes; j++)
      {
        Node node1 = nodes[j];
        double node1ToNode2 = nodeCost(myNodeMaps, node1, node2);
        if (Double.isInfinite(node1ToNode2))
        {
          continue;
        }

        // node1's inner map is updated in place, so later k iterations see improved costs.
        HashMap node1Map = (HashMap) myNodeMaps.get(node1);
        for (int k = 0; k < numNodes; k++)
        {
          Node node3 = nodes[k];

          // Cheapest cost for ij pair in the maps
          // from expand will be returned
          double node1ToNode3 = nodeCost(myNodeMaps, node1, node3);

          double node2ToNode3 = nodeCost(myNodeMaps, node2, node3);
          if (Double.isInfinite(node2ToNode3))
          {
            continue;
          }
          // With node costs, both halves include node2's cost, so it is subtracted once. For
          // example, 4 + 6 with node cost 1 gives 9.
          double cost = node1ToNode2 + node2ToNode3;

          // The intermediate node cost is counted in both halves
          if (node_cost && node2 != node1 && node2 != node3)
          {
            cost -= node2.getCost();
          }
          // A missing node1-to-node3 entry reads as infinity, so any finite cost creates the
          // entry.
          if (node1ToNode3 > cost)
          {
            node1Map.put(node3, new Double(cost));
          }
        } // end k
      } // end j
    } // end i

    return myNodeMaps;
  }

  // Used to get the cost between two nodes (for given network)
  // Packed in a method for just clarity
  private static double nodesCost(Network network, Node n1, Node n2)
  {
    double inf = Double.POSITIVE_INFINITY;
    // The same node object gives cost 0, regardless of node costs.
    if (n1 == n2)
    {
      // We don't need to look at the k-costs if
      // either are the same
      return 0;
    }

    boolean node_cost = network.hasNodeCost();

    Link[] nodeLinks = ( (NodeImpl) n1).getNextLinks();
    Link l = null;
    double minCost = Double.POSITIVE_INFINITY;
    if (nodeLinks != null)
    {
      for (int i = 0; i < nodeLinks.length; i++)
      {
        l = nodeLinks[i];
        if (!l.isActive())
        {
          // Cannot use this link to find costs
          continue;
        }
        // A link matches in either direction, so costs are treated as undirected from n1's next
        // links.
        if ( (l.getStartNode() == n1 &&
              l.getEndNode() == n2) ||
            (l.getStartNode() == n2 && l.getEndNode() == n1))
        {

          double linkCost = l.getCost();

          // Add the node cost to this calculation
          if (node_cost)
          {
            linkCost = linkCost + n1.getCost() + n2.getCost();
          }

          if (minCost > linkCost)
          {
            minCost = linkCost;
          }
        }
      } // end for i
    } // end if nodeLinks != null

    // Stays infinite when no active link joins the two nodes.
    return minCost;
  }

  /**
   * Reads a cost from the result maps, with a missing entry meaning infinity.
   */
  private static double nodeCost(HashMap outerMap, Node node1, Node node2)
  {
    HashMap innerMap =  (HashMap) outerMap.get(node1);

    // If it is a valid node with info
    if (innerMap == null)
    {
      return Double.POSITIVE_INFINITY;
    }
    // Retrieve
    Double value = (Double) innerMap.get(node2);
    if (value == null)
    {
      return Double.POSITIVE_INFINITY;
    }
    else
    {
      return value.doubleValue();
    }
  }


  // Used to print the node costs of the given cost HashMap
  static void printCostMatrix(Network net, HashMap nodes)
  {
    Node nodeList[] = net.getNodeArray(true);
    for(int i=0; i<nodeList.length; i++)
    {
      Node node1 = nodeList[i];
      System.out.println("\n Node[" + node1.getID() + "]:");
      for(int j=0; j<nodeList.length; j++)
      {
        double dist = Double.POSITIVE_INFINITY;
        HashMap nodeMap = (HashMap)nodes.get(node1);
        if (nodeMap != null)
        {
          Double val = (Double)nodeMap.get(nodeList[j]);
          if (val != null)
          {
            dist = val.doubleValue();
            System.out.print("-> N[" + nodeList[j].getID() +
                              "]: " + dist + ") ");
            // With more than 10 nodes, a line break is printed after every 10th column index.
            if (nodeList.length > 10)
            {
              if ((j+1)%10 == 0)
              {
                System.out.println();
              }
            }
          }
        }
      }
    }
  }

}
