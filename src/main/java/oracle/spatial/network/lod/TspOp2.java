package oracle.spatial.network.lod;

import oracle.spatial.util.Logger;

/**
 * TSP planner that takes the pairwise costs and paths between the points from a
 * PairwiseCostCalculator, orders the points with Tsp2Opt, and joins the paths between
 * consecutive points into a TspPath.
 */
public class TspOp2 implements TSP {
    private static final Logger logger = Logger.getLogger(TspOp2.class.getName());

    /**
     * A reversal must lower the tour cost by more than this to be taken.
     */
    private static final double TOLERANCE = 0.000001;

    private PairwiseCostCalculator pcc;
    private ShortestPath sp;

    /**
     * @param pcc calculates the costs and paths between every pair of points.
     * @param sp the shortest path algorithm pcc computes its paths with; it is given the analyst
     * set on this planner.
     */
    public TspOp2(PairwiseCostCalculator pcc, ShortestPath sp) {
        this.pcc = pcc;
        this.sp = sp;
    }

    public void setNetworkAnalyst(NetworkAnalyst networkAnalyst) {
        pcc.setNetworkAnalyst(networkAnalyst);
        sp.setNetworkAnalyst(networkAnalyst);
    }

    /**
     * The paths of the result are the legs of the tour: leg k runs from point tspOrder[k] to
     * point tspOrder[k + 1]. A closed tour repeats its first point at the end of the order.
     */
    public TspPath tspPath(PointOnNet[][] pointSet, TourFlag flag,
                           LODNetworkConstraint spe,
                           TspConstraint constraint) throws LODNetworkException {
        // The points are both sources and targets, so cell (i, j) of the costs and paths runs from
        // point i to point j.
        pcc.calculate(pointSet, pointSet, spe, null);
        Matrix<LogicalSubPath> paths = pcc.getPairwisePaths();

        // The optimizer gets the same cost matrix the paths belong to, so its indices address the
        // path matrix directly.
        int[] tspOrder = new Tsp2Opt(TOLERANCE).optimize(pcc.getPairwiseCosts(), flag, constraint);
        if (tspOrder == null) {
            throw new LODNetworkException("No tour found through all the points.");
        }
        logger.debug("Tour of " + pointSet.length + " points found.", "TspOp2", "tspPath");

        // There is one leg fewer than order entries. For example, a closed tour of 4 points has an
        // order of 5 and 4 legs.
        LogicalSubPath[] legs = new LogicalSubPath[tspOrder.length - 1];
        for (int k = 0; k < legs.length; k++) {
            legs[k] = paths.get(tspOrder[k], tspOrder[k + 1]);
        }
        return new TspPath(legs, tspOrder);
    }
}
