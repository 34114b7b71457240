package oracle.spatial.network.lod;

/**
 * Specify order constraint that must be satisfied by TSP solution.
 * Order constraint specifies that a point represented by the given index 
 * has to be visited before other point specified by the given index.
 */
public class TspOrderConstraint implements TspConstraint
{
	/**
	 * Point indexes matched against entries of the tour order; -1 until the constructor sets them.
	 */
	private int before = -1;
	private int after = -1;
	
	/**
	 * Create order constraint by specifying 2 point indexes.
	 * @param before point index that has to be before another point
	 * @param after point index that has to be after another point
	 * in the same tour
	 */
	public TspOrderConstraint(int before, int after)
    {
		// Equal indexes could never be satisfied, since both would resolve to the same position.
		if (before == after)
			throw new RuntimeException("Position indices cannot be the same");

		if (before <0 || after <0)
			throw new RuntimeException("Position index must be a number greater or equal than 0 and less than "+
			"the tour length.");
		
		this.before = before;
		this.after = after;
	}

	public boolean isSatisfied(TspAnalysisInfo tspAnanlysisInfo)
    {
		int [] tspOrder = tspAnanlysisInfo.getTspOrder();
		// If a point is absent from the tour, its default position lets the check pass: before
		// stays -1, after stays the tour length.
		int beforePos=-1, afterPos=tspOrder.length;
		for (int i=0; i<tspOrder.length; i++)
		{
			if (tspOrder[i]==before)
				beforePos = i;
			if (tspOrder[i]==after)
				afterPos = i;
			// Stop scanning once both positions are known.
			if (beforePos>=0 && afterPos < tspOrder.length)
				break;
		}
			
		// Example: tour {0,3,1,2}, before 3, after 2 gives positions 1 and 3, so true.
		return beforePos<afterPos;
	}
	
	/**
	 * Needs no user data; returns an empty array, not null.
	 */
	public int[] getUserDataCategories() { return new int[0];}

	public void reset() {}

	public void setNetworkAnalyst(NetworkAnalyst na) {	}
	
	/**
	 * Return the point index that has to be before another point
	 * @return point index
	 */
	public int getBefore() { return before;}

    /**
     * Set the point index that has to be before another point in a tour
	 * @param before point index
	 */
	public void setBefore(int before) { this.before = before;}

	/**
	 * Get the point index that has to be visited after 
	 * the point with <code>before</code> index.
	 * @return point index
	 */
	public int getAfter() { return after;}

	/**
	 * Specify the index of the point that has to be visited after 
	 * the point with <code>before</code> index.
	 * @param after index of the point that has to be visited after 
	 * the point with <code>before</code> index.
	 */
	public void setAfter(int after) { this.after = after;}

}
