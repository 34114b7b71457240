package oracle.spatial.network;

/** A partition id with the cost of its nodes; ordered by the cost.
 */
final class NodeCosts implements Comparable {

	int partitionID;
	double ndCost;

	public NodeCosts(int partitionID, double ndCost){
		this.partitionID = partitionID;
		this.ndCost = ndCost;
	}

	public int getPartitionID(){
		return partitionID;
	}

	public double getNdCost(){
		return ndCost;
	}

	@Override
	public int compareTo(Object object){
		// A non-NodeCosts argument throws ClassCastException. Double.compare puts a NaN cost after
		// every other cost, and -0.0 before 0.0.
		NodeCosts thatObject = (NodeCosts)object;
		// Ascending by cost; the partition id is ignored.
		return Double.compare(this.ndCost, thatObject.ndCost);
	}
}
