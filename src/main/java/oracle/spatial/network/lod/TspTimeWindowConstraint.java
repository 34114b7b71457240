package oracle.spatial.network.lod;

/**
 * Specify time window constraint that must be satisfied by TSP solution.
 * Time window constraint specifies that a certain point in the 
 * final TSP tour cannot be visited before or after the given time windows 
 * represented by a start and an end time.
 */
public class TspTimeWindowConstraint implements TspConstraint {
	/**
	 * Indexed by original point index, not by tour position; a null entry means that point has no
	 * window.
	 */
	TimeWindow[] timeWindows;
	int timeCostIndex=-1;

	/**
	 * Creates a time window constraint for a TSP tour
	 * @param timeWindows time windows for the points
	 * @param timeCostIndex index of time cost in the cost array of the tour.
	 */
	public TspTimeWindowConstraint(TimeWindow[] timeWindows, int timeCostIndex)
	{
		this.timeWindows = timeWindows;
		this.timeCostIndex = timeCostIndex;
	}
	
	/**
	 * Requests no user data categories; returns null, unlike the empty array in
	 * TspOrderConstraint.
	 */
	public int[] getUserDataCategories() { return null; }

	public void reset() { }

	public void setNetworkAnalyst(NetworkAnalyst na) {}

	public boolean isSatisfied(TspAnalysisInfo tspAnanlysisInfo) {
		/*
		 * Check all points to be within time windows if specified
		 */
		int [] tspOrder = tspAnanlysisInfo.getTspOrder();
		for (int i=0; i<tspOrder.length; i++) {
			// Tour entries index this array, so it must cover every point index in the tour.
			TimeWindow tw = timeWindows[tspOrder[i]];
			if (tw != null) {
				// The point's time is read at timeCostIndex of its cost array. Bounds are
				// inclusive: for window [10,20], 20 passes and 20.5 fails.
				double cost = tspAnanlysisInfo.getTspCosts(tspOrder[i])[timeCostIndex];
				if (cost<tw.getStart() || cost>tw.getEnd())
					return false;
			}
		}
		
		return true;
	}

	/**
	 * Get time windows for the data points
	 * @return time windows indexed by point
	 */
	public TimeWindow[] getTimeWindows() {
		return timeWindows;
	}

	/**
	 * Set time windows
	 * @param timeWindows time windows indexed by point
	 */
	public void setTimeWindows(TimeWindow[] timeWindows) {
		this.timeWindows = timeWindows;
	}

	/**
	 * Get index of time cost in the cost array of the tour.
	 * @return index of time cost
	 */
	public int getTimeCostIndex() {
		return timeCostIndex;
	}

	/**
	 * Set index of time cost in the cost array of the tour.
	 * @param timeCostIndex index of time cost
	 */
	public void setTimeCostIndex(int timeCostIndex) {
		this.timeCostIndex = timeCostIndex;
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		// Returns an empty string when no windows are set; otherwise lists only points with a
		// window, one per line.
		if (timeWindows == null)
			return "";

		for (int i=0; i<timeWindows.length; i++) {
			TimeWindow tw = timeWindows [i];
			if (tw != null)
				sb.append("Point "+i+": "+tw+"\n");
		}
		return sb.toString();
	}
}
