package oracle.spatial.network;

import oracle.spatial.geometry.JGeometry;

class ConvexHull{

	protected static MDPoint[] wrap(Network pNet) {
	if (pNet == null) 
	    return null;

	Node[] nodes = pNet.getNodeArray();
	if (nodes == null)
	    return null;

	MDPoint[] points = new MDPoint[nodes.length];
	for (int i = 0; i < nodes.length; i++) {
	    points[i] = nodes[i].getMDPoint();
	}
	return wrap(points);
	}
	
	/** Wrap with the points of a given geometry
	 */
	protected static MDPoint[] wrap(JGeometry pGeometry) {
		if (pGeometry == null)
			return null;
		int dim = 0;
		double[] coords = pGeometry.getOrdinatesArray();
		
		dim = pGeometry.getDimensions();
		// Only the first two ordinates of each point are used. Example: dim 3 with 9 ordinates
		// gives 3 points, taking x,y from indices 0,1 then 3,4 then 6,7.
		MDPoint[] points = new MDPoint[coords.length / dim];
		for (int i = 0; i < points.length; i++) {
			points[i] = new MDPointImpl(coords[i * dim], coords[i * dim + 1]);
		}
		
		return wrap(points);
	}

	protected static MDPoint[] wrap(MDPoint[] points) {
		if (points == null)
			return null;

		// Fewer than three points come back unchanged, as the same array.
		if (points.length < 3)
			return points;
		
		//
		// the additional last slot will be our
		// start point marker
		//
		
	
		MDPoint[] tmpPoints = new MDPoint[points.length + 1];
		// Work on a copy so the swaps below never reorder the caller's array.
		System.arraycopy(points, 0, tmpPoints, 0, points.length);
		points = tmpPoints;
		int Xpoints = points.length - 1;

		//
		// find the lowest point (the rightmost one on ties)
		//
		int swIdx = 0;
		// Start at the lowest point, which is always on the hull; equal y keeps the larger x.
		for (int i = 1; i < Xpoints; i++) {
			if (points[i].getOrd(1) <= points[swIdx].getOrd(1)) {
				if (points[i].getOrd(1) == points[swIdx].getOrd(1)) {
					if (points[i].getOrd(0) > points[swIdx].getOrd(0))
						swIdx = i;
				} else {
					swIdx = i;
				}
			}
		}

		//
		// Copy into the last slot (start point marker)
		//
		points[Xpoints] = points[swIdx];
		double maxTheta = 0;
		double minTheta = 0;
		MDPoint[] tmpArray = null;

		//
		// We should at most have to test every point
		//
		for (int i = 0; i < Xpoints; i++) {
			// Gift wrapping: the hull point found last is swapped into slot i, so slots 0..i
			// always hold the hull in order and j scans only the rest.
			MDPoint tmpPointHold = points[i];
			points[i] = points[swIdx];
			points[swIdx] = tmpPointHold;

			swIdx = Xpoints;
			// Going round from the lowest point the edge angles only grow, so points below the
			// previous edge's angle are skipped.
			minTheta = maxTheta;
			maxTheta = 360.0;
			double minDist = Double.MAX_VALUE;
			for (int j = i + 1; j <= Xpoints; j++) {
				//
				// For every remaining point
				// test theta
				//
				double theta = theta(points[i], points[j]);
				// Keeps the smallest angle not below minTheta; on equal angles the later j wins.
				if (theta < minTheta || theta > maxTheta)
					continue;
				swIdx = j;
				maxTheta = theta;
			}
			
			// Picking the start marker closes the hull and slots 0..i are the result. If it is
			// never picked, null is returned.
			if (swIdx == Xpoints) {
				tmpArray = new MDPoint[i + 1];
				System.arraycopy(points, 0, tmpArray, 0, i + 1);
				break;
			}
		}
		return tmpArray;
	}

	/** Pseudo angle (0..360) of the direction from the first to the second point
	 */
	private static double theta(MDPoint pPoint1, MDPoint pPoint2) {
		// At i = 0 the marker is the same object as points[0]; 360 is the top of the range, so it
		// is picked only if nothing else qualifies.
		if (pPoint1 == pPoint2) {
			return 360.0;
		}
		double dx = pPoint2.getOrd(0) - pPoint1.getOrd(0);
		double ax = Math.abs(dx);
		double dy = pPoint2.getOrd(1) - pPoint1.getOrd(1);
		double ay = Math.abs(dy);
		double t;
		// dy/(|dx|+|dy|) lies in -1..1 and is shifted by quadrant to 0..4, then scaled by 90. It
		// rises with the true angle without being equal to it. Examples: (1,1) gives 45, (-1,1)
		// gives 135, (1,-1) gives 315.
		t = (ax + ay == 0) ? 0 : dy / (ax + ay);

		if (dx < 0) {
			t = 2.0 - t;
		} else if (dy < 0) {
			t = 4.0 + t;
		}
		return t * 90.0;
	}

	/** Return as a measure of angle nearness
	 */
	private static double theta(Node pNode1, Node pNode2) {
		return theta(pNode1.getMDPoint(), pNode2.getMDPoint());
	}
	 

	/** Returns the four points that are extreme in the x+y and x-y directions
	 */
	private static MDPoint[] interiorRegion(MDPoint[] points) {
		if (points == null) {
			return null;
		}
		// Fewer than four points give null. Comparisons are strict, so on ties the first index
		// wins.
		if (points.length < 4) {
			return null;
		}
		MDPoint[] iRegion = new MDPoint[4];
		double maxV = -1e200;
		double maxH = -1e200;
		double minV = 1e200;
		double minH = 1e200;

		int maxVidx = 0;

		int maxHidx = 0;
		int minVidx = 0;
		int minHidx = 0;
		for (int i = 0; i < points.length; i++) {
			double x = points[i].getOrd(0);
			double y = points[i].getOrd(1);
			if ((x + y) > maxV) {
				maxV = x + y;
				maxVidx = i;
			}
			if ((x + y) < minV) {
				minV = x + y;
				minVidx = i;
			}
			if ((x - y) > maxH) {
				maxH = x - y;
				maxHidx = i;
			}
			if ((x - y) < minH) {
				minH = x - y;
				minHidx = i;
			}
		}
		iRegion[0] = points[minVidx];//lower left corner
		iRegion[1] = points[maxHidx];//lower right corner
		iRegion[2] = points[maxVidx];//upper right corner
		iRegion[3] = points[minHidx];//upper left corner
		return iRegion;
	}
	
	/**
	* Obtain the interior bounding rectangle (MBR).
	* Given the four points delimiting the interior region,
	* this procedure finds the interior bounding and returns it
	*/ 
	private static MBR interiorMBR(MDPoint[] iRegion){
		MBR iMBR = null;
		
		// For each axis the two points extreme in that axis are dropped and the other two give the
		// range. Example: (1,0),(3,1),(2,3),(0,2) gives x 1..2 and y 1..2.
		if(iRegion == null || iRegion.length != 4){
			return iMBR;
		}
		
		double xmax = Double.MAX_VALUE;
		double ymax = Double.MAX_VALUE;
		double xmin = Double.MIN_VALUE;
		double ymin = Double.MIN_VALUE;
		int pinx0 =0;// see below ...
		int piny0 = 0;
		int pinx1 =0;
		int piny1 = 0;
		
		//Find the most northern,southern, eastern and western extremes
		for (int i=1; i<iRegion.length;i++){
			if(iRegion[i].getOrd(0) > iRegion[pinx1].getOrd(0)){
				pinx1 = i;// most easterly point
			}
			
			if(iRegion[i].getOrd(1) > iRegion[piny1].getOrd(1)){
				piny1 = i; // most northerly point 	
		    }
		    
		  	if(iRegion[i].getOrd(0) < iRegion[pinx0].getOrd(0)){
		  		pinx0 =  i;// most westerly point 	
		    }
		    
		    if(iRegion[i].getOrd(1) < iRegion[piny0].getOrd(1)){
		  		piny0 = i; // most southerly point 	
		    }
		}
		
		double []extremesX = new double[2];
		double []extremesY = new double[2];
		
		int indexX = 0;
		int indexY = 0;

		for(int i =0; i<=3; i++){
			if(i != pinx0 && i != pinx1){
				extremesX[indexX++] = iRegion[i].getOrd(0);
			}
		}
		
		for(int i =0; i<=3; i++){
			if(i != piny0 && i != piny1){
				extremesY[indexY++] = iRegion[i].getOrd(1);
			}
		}
		
		// the remaining (non-extreme) values give the
		// x and y range of the interior rectangle
		if(extremesX[0] > extremesX[1]){
			xmin = extremesX[1];
			xmax = extremesX[0];
		}else{
			xmin = extremesX[0];
			xmax = extremesX[1];
		}
		
		if(extremesY[0] > extremesY[1]){
			ymin = extremesY[1];
			ymax = extremesY[0];
		}else{
			ymin = extremesY[0];
			ymax = extremesY[1];
		}
	
		iMBR =  new MBRImpl(new double [] {xmin,ymin}, new double[]{xmax,ymax});
		return iMBR;
	}
	
	public static void main(String[] args){

		int testRuns = 9;
		MDPoint[] testPoints = new MDPoint[testRuns];
		testPoints[0] = new MDPointImpl(0.0,0.0);
		testPoints[1] = new MDPointImpl(1.0,0.0);
		testPoints[2] = new MDPointImpl(2.0,0.0);
		testPoints[3] = new MDPointImpl(0.0,1.0);
		testPoints[4] = new MDPointImpl(1.0,1.0);
		testPoints[5] = new MDPointImpl(2.0,1.0);
		testPoints[6] = new MDPointImpl(0.0,2.0);
		testPoints[7] = new MDPointImpl(1.0,2.0);
		testPoints[8] = new MDPointImpl(2.0,2.0);
				
		for(int i = 1; i<=5; i++){
			for(int j = 0; j<testPoints.length/2; j++){
				int idx1 = (int)(testPoints.length*Math.random());
				int idx2 = (int)(testPoints.length*Math.random());
				MDPoint dummy = testPoints[idx1];
				testPoints[idx1] = testPoints[idx2];
				testPoints[idx2] = dummy; 		
			}
			MDPoint[] result = wrap(testPoints);
			System.out.println("Convex Hull :[" + result.length+"]\n");
			for(int idx = 0; idx <result.length; idx++){
				System.out.println(result[idx]);
			}
		}
	}
}
