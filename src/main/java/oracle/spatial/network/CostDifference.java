package oracle.spatial.network;

/** A node id with an associated difference value; ordered by the difference value.
 */
final class CostDifference implements Comparable {
	
	int nodeId;
	double diffVal;
	
	public CostDifference(int nodeId,double diffVal){
		this.nodeId = nodeId;
		this.diffVal = diffVal;
	}
	
	public double getDiffVal(){
		return diffVal;
	}
	
	public int getNodeId(){
		return nodeId;
	}
	
	@Override
	public int compareTo(Object object){
		CostDifference thisObject = (CostDifference)object;
		// Ascending by diffVal; nodeId is ignored, so two nodes with equal diffVal compare as
		// equal, and a sorted set keeps only one of them.
		return (thisObject.diffVal < this.diffVal ? 1 : (thisObject.diffVal > this.diffVal ? -1 : 0));
	}
}
