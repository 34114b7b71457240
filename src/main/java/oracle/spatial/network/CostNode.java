/*
 * Pairs a Node with a cost and orders the pairs by ascending cost, then by node ID.
 */
package oracle.spatial.network;

class CostNode implements Comparable {
	private Node p_node = null;
	private double p_cost = 0.0;
	
	CostNode(Node pNode, double pCost) {
		p_node = pNode;
		p_cost = pCost;
	}

	double getCost() {
		return p_cost;
	}

	int getID() {
		return p_node.getID();
	}
	
	/**
	 * @return associated node
	 */
	Node getNode() {
		return p_node;
	}
		
	@Override
	public int compareTo(Object object) {
		if(this.getCost() > ((CostNode)object).getCost())
			return 1;
		else if(this.getCost() < ((CostNode)object).getCost())
			return -1;
		else
		{
			// When costs are equal, the node ID decides: costs 2.5 and 2.5 with IDs 7 and 3 give
			// 1, so ID 3 sorts first.
			if(this.getID() > ((CostNode)object).getID())
				return 1;
			else if(this.getID() < ((CostNode)object).getID())
				return -1;
			else
				 return 0;
		}
	}

}
