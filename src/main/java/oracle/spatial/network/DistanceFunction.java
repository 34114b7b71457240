package oracle.spatial.network;

/** Computes the distance between two nodes.
 */
interface DistanceFunction {

	/**
	 * @return distance between the two nodes
	 */
	public double distance( Node node0, Node node1 );
}
