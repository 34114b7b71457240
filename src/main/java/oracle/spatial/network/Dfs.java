package oracle.spatial.network;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;

class Dfs {
	private static int counters = 0;
	private static String DB_URLx = "jdbc:oracle:oci8:@";

	private static String userNamex = "sample_user";
	private static String passwordx = "<password>";

	protected Dfs() {
	}

	/** Assigns a component number to every active node (depth first search)
	 * and returns the number of components
	 */
	protected static int findComponents(Network pNet) {
		// Active nodes get component numbers from 1 up; inactive nodes keep whatever number they
		// had.
		int noOfNodes = pNet.getNoOfNodes();
		int maxLinkNum = pNet.getNoOfLinks();
		Set dfsNodes = new HashSet(noOfNodes);
		Set treeSet = new HashSet(noOfNodes);// nodes already visited

		Iterator nodes = pNet.getNodes();

		// store the nodes in dfsNodes (Set)
		while (nodes.hasNext()) {
			Node node = (Node) nodes.next();
			if (!node.isActive()) //treat only active nodes;
				continue;
			node.setComponentNo(0);
			dfsNodes.add(node);
		}

		int componentNumX = 0;
		Stack sNode = new Stack();
		Node refNode = null;

		Node startNode = null;
		Node endNode = null;
		double dS = 0;

		Link link = null;
		Link[] incidentLinks =null;

		// loop until no unvisited nodes are left
		while (dfsNodes.size() >= 0) {
			if (sNode.empty()) {// start a new component
				if (dfsNodes.size() == 0)
					break;
				// Any unvisited node starts the next component; which one is chosen follows
				// HashSet order, so the numbering may differ between runs.
				refNode = (Node) dfsNodes.iterator().next();
				if (refNode == null)
					break;
				// push the node on the stack
				sNode.push(refNode);
				dfsNodes.remove(refNode);
				componentNumX++;
			} else {
				refNode = (Node) sNode.pop();
			}


			// A node can be pushed by several neighbours before it is visited; later pops are
			// skipped here.
			if (treeSet.contains(refNode))
				continue;

			Node tempNode = refNode;
			tempNode.setComponentNo(componentNumX);
			treeSet.add(refNode);
			incidentLinks = tempNode.getIncidentLinks();
			if (incidentLinks != null) {
				for (int i = 0, icl = incidentLinks.length; i < icl; i++) {
					link = incidentLinks[i];
					// Links are followed in both directions: the neighbour is the other end,
					// whichever end this node is.
					endNode =
							(tempNode == link.getStartNode() ? link.getEndNode()
									: link.getStartNode());
					// only if the link and the neighbor node were active...
					if (!link.getState())
						continue;
					// Only links and neighbours whose state is true are followed.
					if (!endNode.getState())
						continue;

					if (!treeSet.contains(endNode)) {
						sNode.push(endNode);
						// Taking the neighbour out of dfsNodes stops it from starting a separate
						// component later.
						dfsNodes.remove(endNode);
						counters++;
					}
				}
			}

		}
		dfsNodes.clear();
		dfsNodes = null;
		sNode.clear();
		sNode = null;
		treeSet.clear();
		treeSet = null;

		return componentNumX;
	}


	/** Find <i>all</i> components, each as a set of its nodes
			 */
	static Vector findComponentVector(Network pNet) {
		Vector components = new Vector();

		int noOfNodes = pNet.getNoOfNodes();
		int maxLinkNum = pNet.getNoOfLinks();
		Set dfsNodes = new HashSet(noOfNodes);
		Set treeSet = new HashSet(noOfNodes);// nodes already visited

		Iterator nodes = pNet.getNodes();
		// store the nodes in dfsNodes (Set)
		while (nodes.hasNext()) {
			Node node = (Node) nodes.next();
			if (!node.isActive()) //treat only active nodes;
				continue;
			node.setComponentNo(0);
			dfsNodes.add(node);
		}

		int componentNumX = 0;
		Stack sNode = new Stack();
		Node refNode = null;

		Node startNode = null;
		Node endNode = null;
		double dS = 0;

		Link link = null;
		Link[] incidentLinks =null;
		HashMap compHml = new HashMap();
		// loop until no unvisited nodes are left
		while (dfsNodes.size() >= 0) {
			if (sNode.empty()) {// start a new component
				if (dfsNodes.size() == 0)
					break;
				refNode = (Node) dfsNodes.iterator().next();
				if (refNode == null)
					break;
				// push the node on the stack
				sNode.push(refNode);
				dfsNodes.remove(refNode);
				componentNumX++;
				// put new HSet for temporary usage
				compHml.put(new Integer(componentNumX), new HashSet());
			} else {
				refNode = (Node) sNode.pop();
			}


			if (treeSet.contains(refNode))
				continue;

			Node tempNode = refNode;
			Integer iRegion = new Integer(componentNumX);

			HashSet compSet = (HashSet) compHml.get(iRegion);
			compSet.add(refNode);

			treeSet.add(refNode);
			incidentLinks = tempNode.getIncidentLinks();
			if (incidentLinks != null) {
				for (int i = 0, icl = incidentLinks.length; i < icl; i++) {
					link = incidentLinks[i];
					endNode =
							(tempNode == link.getStartNode() ? link.getEndNode()
									: link.getStartNode());
					// only if the link and the neighbor node were active...
					if (!link.getState())
						continue;
					if (!endNode.getState())
						continue;

					if (!treeSet.contains(endNode)) {
						sNode.push(endNode);
						dfsNodes.remove(endNode);
					}
				}
			}

		}

		dfsNodes.clear();
		dfsNodes = null;
		sNode.clear();
		sNode = null;
		treeSet.clear();
		treeSet = null;

		//now add all sets to a Vector
		if (compHml.size() > 0) {
			// Added in number order, so index k holds component k + 1; no active nodes gives an
			// empty Vector.
			for (int i = 1; i <= componentNumX; i++) {
				components.add((HashSet) compHml.get(new Integer(i)));
			}
		}
		return components;
	}
}
