/*
 * Builds a four-node directed network in memory, hands it to an analyst through an in-memory
 * network IO, and prints the cheapest path from node 1 to node 4. The nodes must be added before
 * the links, because each link is built from the node objects it joins.
 */
import java.util.Map;

import oracle.spatial.network.lod.LODNetworkFactory;
import oracle.spatial.network.lod.LODNetworkManager;
import oracle.spatial.network.lod.LogicalBasicNetwork;
import oracle.spatial.network.lod.LogicalNetNode;
import oracle.spatial.network.lod.LogicalSubPath;
import oracle.spatial.network.lod.NetworkAnalyst;
import oracle.spatial.network.lod.NetworkIO;
import oracle.spatial.network.lod.PointOnNet;
import oracle.spatial.network.lod.util.PrintUtility;

/**
 * Builds a small network in memory and prints the shortest path from node 1 to node 4.
 *
 * <pre>
 *   1 --(101: 1)--> 2 --(102: 1)--> 3 --(104: 1)--> 4
 *   1 --------(103: 3)-------------> 3
 *   2 --------(105: 4)-----------------------------> 4
 * </pre>
 */
public class ShortestPathExample {
    public static void main(String[] args) throws Exception {
        LogicalBasicNetwork network = LODNetworkFactory.createLogicalBasicNetwork("EXAMPLE", 1);

        // Five slots let a node ID serve as its own index, so slot 0 stays null.
        LogicalNetNode[] nodes = new LogicalNetNode[5];
        for (int id = 1; id <= 4; id++) {
            nodes[id] = LODNetworkFactory.createLogicalNetNode(id, 0, true, (Map<String, Object>) null);
            network.addNode(nodes[id]);
        }
        // link id, start node, end node, cost; all links are one-way and available
        double[][] links = {{101, 1, 2, 1}, {102, 2, 3, 1}, {103, 1, 3, 3}, {104, 3, 4, 1}, {105, 2, 4, 4}};
        for (double[] l : links) {
            // The doubles are cast back to a long link ID and int node indices, and any node
            // number outside 1 to 4 fails on the array.
            network.addLink(LODNetworkFactory.createLogicalNetLink((long) l[0], nodes[(int) l[1]],
                nodes[(int) l[2]], l[3], true, false, (Map<String, Object>) null));
        }

        NetworkIO io = LODNetworkManager.getNetworkIOForInMemoryNetwork(new LogicalBasicNetwork[] {network});
        NetworkAnalyst analyst = LODNetworkManager.getNetworkAnalyst(io);

        // Route 1-2-3-4 costs 1+1+1 = 3, which beats 1-3-4 at 3+1 = 4 and 1-2-4 at 1+4 = 5.
        LogicalSubPath path = analyst.shortestPathDijkstra(new PointOnNet(1), new PointOnNet(4), null);
        PrintUtility.print(System.out, path, true, 10, 0);
    }
}
