package oracle.spatial.network.lod;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import oracle.spatial.util.Logger;

/**
 * The<code>Tsp2Opt</code> uses greedy, anti-greedy, arbitrary and farthest insertion initial tours and refines each of them by 2-opt.
 */
public class Tsp2Opt implements TspOptimizer{
    /**
     * One logger is shared by all instances. The costly per-tour cost logging runs only when the
     * level is 4 or below.
     */
    private static final Logger logger = Logger.getLogger(Tsp2Opt.class.getName());

    /**
     * The default applies only until a constructor or setter replaces it. A reversal is accepted
     * only when it lowers the cost by more than this amount.
     */
    private double tolerance = 0.000001;

    public Tsp2Opt(double tolerance) {
        this.tolerance = tolerance;
    }
    
    /**
     * Sets the tolerance for improvement of a valid 2-opt certificate. A 2-opt certificate will be produced if the improvement is less than this tolerance. 
     * @param tolerance
     */
    public void setTolerance(double tolerance){
        this.tolerance = tolerance;
    }
    
    /**
     * Gets the tolerance for improvement of a valid 2-opt certificate.
     * @return
     */
    public double getTolerance(){
        return tolerance;
    }

    /**
     * Builds four starting tours (greedy, anti-greedy, index order and farthest insertion),
     * refines each with 2-opt and keeps the cheapest. Ties keep the earlier tour. Returns null
     * when the matrix holds no costs or when a constrained starting tour cannot be built.
     */
    public int[] optimize(Matrix<double[]> costMatrix, TSP.TourFlag flag_in, TspConstraint constraint) throws LODNetworkException{
        int[] bestTour = null;

        // Determine the number of costs in the cost matrix
        int numCosts = getNumCosts(costMatrix);
        // An empty or all-null matrix has no cost vector, so there is nothing to optimize.
        if (numCosts <=0) return null;
        double bestCost;
        int rowDim = costMatrix.getRowDimension();

        // Get an initial greedy tour by the nearest neighbor heuristic
        logger.debug("Begin calling getInitialGreedyTour...");
        int[] greedyTour = getInitialGreedyTour(costMatrix, flag_in, constraint, numCosts, false);
        logger.debug("End calling getInitialGreedyTour.");
        // Null means no ordering met the constraint, so the other starting tours would fail too.
        if ( greedyTour == null) {
            return null;
        }

        if (logger.getLevel() <= 4) {
            logger.info("Initial greedy tour: " + intArrayToString(greedyTour));
            logger.info("Cost for initial greedy tour: " + computeTspCost(greedyTour, costMatrix));
        }
        
        // Refine the greedy tour by 2-opt
        logger.debug("Start refining greedy tour...");
        int[] refinedOrder = refineOp2(greedyTour, costMatrix, flag_in, constraint, numCosts);
        logger.debug("End refining greedy tour.");
        bestTour = refinedOrder;
        // Tours are compared only on the first cost component.
        bestCost = computeTspCost(bestTour, costMatrix);

        logger.info("Refined greedy tour: " + intArrayToString(bestTour));
        logger.info("Cost for refined greedy tour: " + bestCost);

        // Get an initial anti-greedy tour by anti-greedy heuristic
        logger.debug("Begin calling getInitialAntiGreedyTour...");
        int[] antiGreedyTour = getInitialGreedyTour(costMatrix, flag_in, constraint, numCosts, true);
        logger.debug("End calling getInitialAntiGreedyTour.");
        // This logging runs before the null check. intArrayToString already handles null, and
        // computeTspCost is passed the tour as is.
        if (logger.getLevel() <= 4) {
            logger.info("Initial anti-greedy tour: " + intArrayToString(antiGreedyTour));
            logger.info("Cost for initial anti-greedy tour: " + computeTspCost(antiGreedyTour, costMatrix));
        }
        if (antiGreedyTour == null) {
            return null;
        }
        
        // Refine anti-greedy tour by 2-opt
        logger.debug("Begin refining anti-greedy tour...");
        int[] refinedAntiOrder = refineOp2(antiGreedyTour, costMatrix, flag_in, constraint, numCosts);
        logger.debug("End refining anti-greedy tour.");
        double antiBestCost = computeTspCost(refinedAntiOrder, costMatrix);
        logger.info("Cost for refined anti-greedy tour: " + antiBestCost);

        // Save anti-greedy tour if it is better by 2-opt
        if (antiBestCost < bestCost) {
            logger.info("anti-greedy is better");
            bestCost = antiBestCost;
            bestTour = refinedAntiOrder;
        }
        
        // Reuse the anti-greedy array for an arbitrary tour in index order
        for (int i = 0; i < rowDim; i++) {
            antiGreedyTour[i] = i;
        }
        if (flag_in == TSP.TourFlag.CLOSED) {
            antiGreedyTour[antiGreedyTour.length - 1] = 0; //back to the first point.
        }

        if (logger.getLevel() <= 4) {
            logger.info("Initial arbitrary tour: " + intArrayToString(antiGreedyTour));
            logger.info("Cost for initial arbitrary tour: " + computeTspCost(antiGreedyTour, costMatrix));
        }
        logger.debug("Start refining arbitrary tour...");
        // The index order may break the constraint and its refinement may leave it broken, so the
        // refined tour is kept only when it meets the constraint (an empty reversal checks the
        // whole order).
        refinedOrder = refineOp2(antiGreedyTour, costMatrix, flag_in, constraint, numCosts);
        logger.debug("End refining arbitrary tour.");
        double newCost = computeTspCost(refinedOrder, costMatrix);
        logger.info("Refined arbitrary tour: " + intArrayToString(refinedOrder));
        logger.info("Cost for refined arbitrary tour: " + newCost);
       
        if (newCost < bestCost
            && isConstraintSatisfiedIfReverse(refinedOrder, 0, 0, costMatrix, constraint, numCosts)) {
            logger.info("arbitrary is better");
            bestCost = newCost;
            bestTour = refinedOrder;
        }

        logger.debug("Begin calling getInitialFarthestInsertionTour...");
        // The antiMode argument is true here, so candidates are tried in the same order as the
        // anti-greedy tour.
        int[] farthestInsertionTour = getInitialFarthestInsertionTour(costMatrix, flag_in, constraint, numCosts, true);
        logger.debug("End calling getInitialFarthestInsertionTour.");
        if (logger.getLevel() <= 4) {
            logger.info("Initial farthest insertion tour: " + intArrayToString(farthestInsertionTour));
            logger.info("Cost for initial farthest insertion tour: " + computeTspCost(farthestInsertionTour, costMatrix));
        }
        if (farthestInsertionTour == null) {
            return null;
        }
        
        // Refine farthest insertion tour by 2-opt
        logger.debug("Begin refining farthest insertion tour...");
        int[] refinedFarthestOrder = refineOp2(farthestInsertionTour, costMatrix, flag_in, constraint, numCosts);
        logger.debug("End refining farthest insertion tour.");
        double farthestBestCost = computeTspCost(refinedFarthestOrder, costMatrix);
        logger.info("Cost for refined farthest insertion tour: " + farthestBestCost);
        if (farthestBestCost < bestCost) {
            logger.info("farthest insertion is better");
            bestCost = farthestBestCost;
            bestTour = refinedFarthestOrder;
        }

        return bestTour;
         
    }
    
    /**
     * Computes the total distance costs of the given tspOrder.
     *
     * @param tspOrder
     * @param costMatrix
     * @return
     */
    private static double computeTspCost(int[] tspOrder,
                                         Matrix<double[]> costMatrix) {
        double cost = 0.0;
        // Sums the first cost component over consecutive pairs. A CLOSED tour already repeats its
        // first index at the end, so the return leg is included. For example, with [0 2 1 0] the
        // sum is c(0,2) + c(2,1) + c(1,0).
        for (int i = 0; i < tspOrder.length - 1; i++) {
            double[] costs = costMatrix.get(tspOrder[i], tspOrder[i + 1]);
            cost += (costs != null) ? costs[0] : Double.POSITIVE_INFINITY;
        }
        return cost;
    }
    
    //Convert an integer array to an integer string
    private static String intArrayToString(int[] tour) {
        if (tour == null) return "";
        StringBuffer sb = new StringBuffer();
        sb.append('[');
        if (tour.length > 0) {
            sb.append(tour[0]);
            for (int i = 1; i < tour.length; i++) {
                sb.append(' ').append(tour[i]);
            }
        }
        sb.append(']');
        return sb.toString();
    }
    
    //Get the non-null number of costs from a cost matrix of which each entry is a vector of costs
    private int getNumCosts(Matrix<double[]> costMatrix) {
        // Scans row by row and returns the length of the first non-null, non-empty vector. Every
        // vector is assumed to have that same length.
        for (int fromIndex = 0; fromIndex < costMatrix.getRowDimension(); fromIndex++) {
            for (int toIndex = 0; toIndex < costMatrix.getColumnDimension(); toIndex++) {
                double[] costs = costMatrix.get(fromIndex, toIndex);
                if (costs != null && costs.length > 0) {
                    return costs.length;
                }
            }
        }
        return 0; //No costs can be accessed through costMatrix
    }
    
    /**
     * Gets a initial tour from a nearest neighbirhood heuristic
     * @param costMatrix
     * @param flag
     * @param constraint
     * @param numCosts number of costs for each cost vector
     * @return an array of indices of each site in the the tour. For the closed tour, the last entry is the same as the first entry.
     * @throws LODNetworkException 
     */
    private int[] getInitialGreedyTour(Matrix<double[]> costMatrix,
                                       TSP.TourFlag flag,
                                       TspConstraint constraint, int numCosts,
                                       boolean antiMode) throws LODNetworkException {
        int numPoints = costMatrix.getRowDimension();
        // A single point needs no search. Note the result has no repeated closing index, even for
        // CLOSED.
        if (numPoints == 1)
            return new int[]{0};
        
        int tspOrderLength = numPoints;
        if (flag == TSP.TourFlag.CLOSED) {
            // A CLOSED tour repeats its first index at the end, so it has one more slot than there
            // are points.
            tspOrderLength++;
        }

        Stack stack = new Stack();

        int[] bestTour = null;


        int start = 0;
        // These are the candidate first indices. With a fixed start only index 0 is tried.
        // OPEN_FIXED_END excludes the last index, which is reserved for the final slot.
        if (flag == TSP.TourFlag.OPEN||  
            flag == TSP.TourFlag.CLOSED)
            start = numPoints - 1;
        else if (flag == TSP.TourFlag.OPEN_FIXED_END)
            start = numPoints - 2;

        // Push start point on stack
        for (int i = start; i >= 0; i--) {
            ArrayList startVector = new ArrayList();
            if (isConstraintSatisfied(startVector, i, tspOrderLength, costMatrix, constraint, numCosts)) {
                startVector.add(Integer.valueOf(i));
                stack.push(startVector);
            }
        }

        // Iterate over tours on stack
        while (!stack.empty()) {
            ArrayList tour = (ArrayList)stack.pop();
            
            // if we have a complete tour, we are done
            int size = tour.size();
            if (size == numPoints) {
                // For CLOSED, the return to the first point must also pass the constraint. If it
                // fails, this tour is dropped and the search backtracks.
                if (flag != TSP.TourFlag.CLOSED) {
                    return toArray(tour);
                }
                // check if it also satisifies the tour constraint
                else {
                    int firstIdx =
                        ((Integer)tour.get(0)).intValue();
                    if (isConstraintSatisfied(tour, firstIdx, 
                                              tspOrderLength,
                                              costMatrix,
                                              constraint, numCosts)) {
                        tour.add(Integer.valueOf(firstIdx));
                        return toArray(tour);
                    }
                }
            }
            
            // The fixed end point was kept out of the search, so it is appended here without a
            // constraint check.
            if (size == numPoints - 1 && 
                (flag == TSP.TourFlag.OPEN_FIXED_END ||
                 flag == TSP.TourFlag.OPEN_FIXED_START_END)) {
                tour.add(Integer.valueOf(numPoints - 1));
                return toArray(tour);
            }
            // Local sorted queue to keep edge costs to subsequent sites.
            
            // Find next point to add to tour
            // Use queue to sort points on cost of arc to end of tour.
            Set handledIndices = new HashSet();
            handledIndices.addAll(tour);
            // The fixed end index is excluded so it can only be placed in the last slot.
            if (flag == TSP.TourFlag.OPEN_FIXED_END ||
                flag == TSP.TourFlag.OPEN_FIXED_START_END) {
                // index of site to connect to at the end of tour.
                handledIndices.add(numPoints - 1);
            }
            // new tail index
            int lastIndex = ((Integer)tour.get(tour.size() - 1)).intValue();
            PriorityQueue queue = new BinaryHeap(numPoints);
            // With antiMode false, costs are negated, so the costliest candidate leaves the queue
            // first and is pushed first. The cheapest is pushed last and explored next, which
            // gives nearest neighbor. With antiMode true the order is reversed.
            addNextNodesToQueue(queue, lastIndex, costMatrix, handledIndices, antiMode);
            // Add new tours onto stack
            while (!queue.isEmpty()) {
                // index to next nearest point
                int nextIndex = ((ComparablePoint)queue.deleteMin()).index;

                // Each candidate that passes gets its own copy of the tour, so sibling branches on
                // the stack never share a list.
                if (isConstraintSatisfied(tour, nextIndex, tspOrderLength, costMatrix, constraint, numCosts)) {
                    // Add new point to tour
                    ArrayList newTour = new ArrayList();
                    newTour.addAll(tour);
                    newTour.add(Integer.valueOf(nextIndex));
                    stack.push(newTour);
                }
            }
        }
        
        return null;
    }
    
    /**
     * Gets a initial tour from a nearest neighbirhood heuristic
     * @param costMatrix
     * @param flag
     * @param constraint
     * @param numCosts number of costs for each cost vector
     * @return an array of indices of each site in the the tour. For the closed tour, the last entry is the same as the first entry.
     * @throws LODNetworkException 
     */
    private int[] getInitialFarthestInsertionTour(Matrix<double[]> costMatrix,
                                       TSP.TourFlag flag,
                                       TspConstraint constraint, int numCosts,
                                       boolean antiMode) throws LODNetworkException {
        int numPoints = costMatrix.getRowDimension();
        if (numPoints == 1)
            return new int[]{0};
        
        int tspOrderLength = numPoints;
        if (flag == TSP.TourFlag.CLOSED) {
            tspOrderLength++;
        }

        Stack stack = new Stack();

        int[] bestTour = null;


        int start = 0;
        if (flag == TSP.TourFlag.OPEN||  
            flag == TSP.TourFlag.CLOSED)
            start = numPoints - 1;
        else if (flag == TSP.TourFlag.OPEN_FIXED_END)
            start = numPoints - 2;

        // Push start point on stack
        for (int i = start; i >= 0; i--) {
            ArrayList startVector = new ArrayList();
            if (isConstraintSatisfied(startVector, i, tspOrderLength, costMatrix, constraint, numCosts)) {
                startVector.add(Integer.valueOf(i));
                stack.push(startVector);
            }
        }

        // Iterate over tours on stack
        while (!stack.empty()) {
            ArrayList tour = (ArrayList)stack.pop();
            
            // if we have a complete tour, we are done
            int size = tour.size();
            if (size == numPoints) {
                if (flag != TSP.TourFlag.CLOSED) {
                    return toArray(tour);
                }
                // check if it also satisifies the tour constraint
                else {
                    int firstIdx =
                        ((Integer)tour.get(0)).intValue();
                    if (isConstraintSatisfied(tour, firstIdx, tspOrderLength,
                        costMatrix, constraint, numCosts)) {
                        tour.add(Integer.valueOf(firstIdx));
                        return toArray(tour);
                    }
                }
            }
            
            if (size == numPoints - 1 && 
                (flag == TSP.TourFlag.OPEN_FIXED_END ||
                 flag == TSP.TourFlag.OPEN_FIXED_START_END)) {
                tour.add(Integer.valueOf(numPoints - 1));
                return toArray(tour);
            }
            // Local sorted queue to keep edge costs to subsequent sites.
            
            // Find next point to add to tour
            // Use queue to sort points on cost of arc to end of tour.
            Set handledIndices = new HashSet();
            handledIndices.addAll(tour);
            if (flag == TSP.TourFlag.OPEN_FIXED_END ||
                flag == TSP.TourFlag.OPEN_FIXED_START_END) {
                // index of site to connect to at the end of tour.
                handledIndices.add(numPoints - 1);
            }
            // new tail index
            int lastIndex = ((Integer)tour.get(tour.size() - 1)).intValue();
            PriorityQueue queue = new BinaryHeap(numPoints);
            addNextNodesToQueue(queue, lastIndex, costMatrix, handledIndices, antiMode);
            // Add new tours onto stack
            while (!queue.isEmpty()) {
                // index to next nearest point
                int nextIndex = ((ComparablePoint)queue.deleteMin()).index;

                if (isConstraintSatisfied(tour, nextIndex, tspOrderLength, costMatrix, constraint, numCosts)) {
                    // Add new point to tour
                    ArrayList newTour = new ArrayList();
                    newTour.addAll(tour);
                    newTour.add(Integer.valueOf(nextIndex));
                    stack.push(newTour);
                }
            }
        }
        
        return null;
    }
    
    /**
     * Null passes through as null. Otherwise each entry is unboxed in order.
     */
    private static int[] toArray(ArrayList<Integer> list) {
        if (list == null) return null;
        int[] array = new int[list.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = ((Integer)list.get(i)).intValue();
        }
        return array;
    }

    /**
     * Add next nearest nodes to the queue
     * @param queue
     * @param edgeIndex the index of the starting node of the edge
     * @param antiMode true-the node with ahighest cost 
     */
    private void addNextNodesToQueue(PriorityQueue queue, int edgeIndex, Matrix<double[]> matrix, Set<Integer> existingIndices, boolean antiMode) {   
        // Entries that are null or infinite are never queued, so those moves are never tried.
        double[] costs;
        int numCols = matrix.getColumnDimension();
        for (int toIndex = 0; toIndex < numCols; toIndex++) {
            if (!existingIndices.contains(toIndex)) {
                costs = matrix.get(edgeIndex, toIndex);
                if (costs != null && costs[0] != Double.NaN &&
                    costs[0] != Double.POSITIVE_INFINITY &&
                    costs[0] != Double.NEGATIVE_INFINITY)
                {
                    double cost = costs[0];
                    if (!antiMode) {
                        cost = -cost;
                    }
                    // Add distance to queue, keeping the index of the target site
                    queue.insert(new ComparablePoint(toIndex,
                                                     cost));
                }
            }
        }
    }

    
    /**
     * Checks if the specified constraint is satisfied
     * @param partialTour partial tour a sequence of already visited nodes
     * @param nextIndex next node
     * @param tspOrderLength the length of the tspOrder to check
     * @param costMatrix the cost matrix
     * @param constraint the constraint to check
     * @return the result
     */
    private boolean isConstraintSatisfied(ArrayList<Integer> partialTour, int nextIndex, int tspOrderLength, Matrix<double[]> costMatrix, TspConstraint constraint, int numCosts) {
         if (constraint == null) return true;
        // The candidate order has the full tour length. Slots past the partial tour plus nextIndex
        // keep their zero default, and setTspCosts walks the whole array.
        int[] tspOrder = new int[tspOrderLength];
        for (int i=0; i < partialTour.size(); i++) {
            tspOrder[i]= partialTour.get(i).intValue();
        }
        tspOrder[partialTour.size()] = nextIndex;
         TspAnalysisInfo tspAnalysisInfo= new TspAnalysisInfo(tspOrderLength);
        tspAnalysisInfo.setTspOrder(tspOrder);
        setTspCosts(tspOrder, costMatrix, tspAnalysisInfo, numCosts);
        
        return constraint.isSatisfied(tspAnalysisInfo);
    }

    /**
     * The array is reversed in place for the check and then reversed back. The caller's order is
     * unchanged afterwards, but it must not be read by another thread while the check runs.
     */
    private boolean isConstraintSatisfiedIfReverse(int[] order, int from, int to, Matrix<double[]> costMatrix, TspConstraint constraint, int numCosts) {
         if (constraint == null) return true;

        //reverse from-to
        reverseOrder(order, from, to);
         TspAnalysisInfo tspAnalysisInfo= new TspAnalysisInfo(order.length);
        tspAnalysisInfo.setTspOrder(order);
        setTspCosts(order, costMatrix, tspAnalysisInfo, numCosts);
        boolean isSatisified = constraint.isSatisfied(tspAnalysisInfo);

        // reverse from-to again to recover the order
        reverseOrder(order, from, to);
        return isSatisified;

    }

    private void setTspCosts(int[] order, Matrix<double[]> costMatrix, TspAnalysisInfo tspAnalysisInfo, int numCosts) {
        // Costs accumulate along the tour, starting from a zero vector at the first node. They are
        // stored by node index, not by position. For example, with [0 2 1], entry 2 holds c(0,2)
        // and entry 1 holds c(0,2) + c(2,1). In a CLOSED order the final repeat of the first index
        // overwrites its zero entry with the full tour cost.
        double[] costs = new double[numCosts]; //zero initialization
        tspAnalysisInfo.setTspCosts(order[0], costs);
        double[] prevCosts = costs;
        for (int i = 1; i < order.length; i++) {
            // A missing edge makes every component infinite, and so does every later cumulative
            // entry.
            double[] directCosts = getDirectCosts(order[i- 1], order[i], costMatrix, numCosts);
            for (int j = 0; j < directCosts.length; j++) {
                directCosts[j] += prevCosts[j];
            }
            tspAnalysisInfo.setTspCosts(order[i], directCosts);
            prevCosts = directCosts;
        }
    }

    private void reverseOrder(int[] order, int from, int to) {
        // Reverses positions from through to, inclusive. For example, [a b c d] with from 1 and to
        // 2 becomes [a c b d]. Empty or backward ranges do nothing.
        if (from >= to) return;

        int[] newOrder =new int[order.length];
        System.arraycopy(order, 0, newOrder, 0, order.length);
        for (int i = from; i <= to; i++) {
            order[i] = newOrder[from + to - i];
        }
    }

    /**
     * Refine an existing tour by 2-opt approach
     * @param tspOrderIn
     * @param costMatrix
     * @param flag
     * @return
     */
    private int[] refineOp2(int[] tspOrderIn, Matrix<double[]> costMatrix, TSP.TourFlag flag, TspConstraint constraint, int numCosts) {
        int len = tspOrderIn.length;
        
        // Too few movable positions remain for any reversal. For example, a CLOSED tour of length
        // 3 has only position 1 free.
        if ((len <= 3 && (flag == TSP.TourFlag.OPEN_FIXED_START_END||
                          flag == TSP.TourFlag.CLOSED)) ||
            (len <=2  && (flag == TSP.TourFlag.OPEN_FIXED_START ||
                          flag == TSP.TourFlag.OPEN_FIXED_END)))
            return tspOrderIn;
        
        int[] tspOrderOut = new int[tspOrderIn.length];
        // The input tour is not modified; all reversals are applied to this copy.
        System.arraycopy(tspOrderIn, 0, tspOrderOut, 0, tspOrderIn.length);
        
        // Iterate until no improvements are found
        boolean done = false;
        while (!done) {
            // Negative values mean a cost decrease. Starting below zero by the tolerance means
            // tiny gains are ignored, which stops endless swaps of nearly equal cost.
            double maxImprovement = -tolerance;
            int maxIFrom = 0; 
            int maxITo = 0;
            
            int start = 0;
            // Position 0 stays fixed when the start is pinned, and also for CLOSED.
            if (flag == TSP.TourFlag.CLOSED ||
                flag==  TSP.TourFlag.OPEN_FIXED_START ||
                flag == TSP.TourFlag.OPEN_FIXED_START_END) start = 1;
            
            int end = tspOrderOut.length - 1;
            // The last position stays fixed when the end is pinned. For CLOSED it holds the
            // repeated start index.
            if (flag == TSP.TourFlag.CLOSED ||
                flag==  TSP.TourFlag.OPEN_FIXED_END ||
                flag == TSP.TourFlag.OPEN_FIXED_START_END) {
                end =  tspOrderOut.length - 2;
            }
            // Find best reversal
            // Iterate over all edges in tour (tspOrderOut)
            for (int iFrom = start; iFrom <= end - 1;
                 iFrom++) {
                for (int iTo = iFrom + 1; iTo <= end;
                     iTo++) {
                    // reverse section and compute improvement.
                    double improvement  = getReverseCost(tspOrderOut, iFrom, iTo, costMatrix, flag);

                    // Each pass applies only the single best reversal, then scans again.
                    if (improvement < maxImprovement && 
                        isConstraintSatisfiedIfReverse(tspOrderOut, iFrom, iTo, costMatrix, constraint, numCosts)) {
                        maxImprovement = improvement;
                        maxIFrom = iFrom;
                        maxITo = iTo;
                    }
                }
            }
            // Check if we are done
            if (maxIFrom == maxITo) {
                done = true;
            }
            else {
                // Apply the best reversal
                reverseOrder(tspOrderOut, maxIFrom, maxITo);
            }
        }
        return tspOrderOut;
    }
    
    /**
     * Gets the total change of costs for reversing a part of an existing tour
     * @param tour
     * @param from startIndex
     * @param to endIndex
     * @param costMatrix
     * @param flag
     * @return
     */
    private double getReverseCost(int[] tour, int from, int to, Matrix<double[]> costMatrix, TSP.TourFlag flag)
    {
        double newPrevCost = 0.0;
        double oldPrevCost = 0.0;

        
        // The edge into the segment exists only when the segment does not start at position 0.
        if (from - 1 >= 0) {
            newPrevCost = getDirectCost(tour[from - 1], tour[to],
                                                costMatrix);
            // Returning infinity makes the reversal look worse than any finite change, so a
            // missing edge is never introduced.
            if (newPrevCost == Double.POSITIVE_INFINITY) 
                return Double.POSITIVE_INFINITY;
            oldPrevCost = getDirectCost(tour[from - 1], tour[from],
                                                costMatrix);
        }

        double newNextCost = 0.0;
        double oldNextCost = 0.0;
        if (to + 1 < tour.length || flag == TSP.TourFlag.CLOSED) {
            newNextCost = getDirectCost(tour[from], tour[to + 1],
                                                costMatrix);
            if (newNextCost == Double.POSITIVE_INFINITY) 
                return Double.POSITIVE_INFINITY;
            oldNextCost = getDirectCost(tour[to], tour[to + 1],
                                                costMatrix);
        }
        // Calculate cost of actual reversal
        double reverseSegCost = getReverseSegmentCost(tour, from, to, costMatrix);
        if (reverseSegCost == Double.POSITIVE_INFINITY) return Double.POSITIVE_INFINITY;

        // The result is the change from replacing the two boundary edges plus the change in
        // direction inside the segment.
        return newPrevCost - oldPrevCost +
            newNextCost - oldNextCost + reverseSegCost;
    }
    
            
    /**
     * Calculates the change of cost due to a reversal [from,to] of a tour segment.
     * @param tspOrder an array of sites representing the order of visits
     * @param from the segment starts at position from
     * @param to the segment ends at position to
     * @param costMatrix
     * @return
     */
    private double getReverseSegmentCost(int[] tspOrder, int from, int to,
                                         Matrix<double[]> costMatrix) {
        // Sums the new cost minus the old cost for each inner edge once it is traversed backward.
        // This matters when the matrix is asymmetric.
        if (from == to) return 0.0;
        boolean isFromLess = to > from;
        if (!isFromLess) {
            int temp = from;
            int oldTo = to;
            from = temp;
         }
        double segmentCost = 0.0;
        for (int i = from; i < to; i++) {
            // if isFromLess is true, then i < to; otherwise, from < i + 1
            // So check for both cases in both getDirectCost()
            double newCost = getDirectCost(tspOrder[i + 1], tspOrder[i],
                                           costMatrix);
            if (isFromLess && newCost == Double.POSITIVE_INFINITY) {
                return Double.POSITIVE_INFINITY;
            }
            double oldCost = getDirectCost(tspOrder[i], tspOrder[i + 1],
                                           costMatrix);
            if (!isFromLess && oldCost == Double.POSITIVE_INFINITY) {
                return Double.POSITIVE_INFINITY;
            }
            segmentCost += newCost - oldCost;
        }
        if (!isFromLess) segmentCost = -segmentCost;
        return segmentCost;
    }


    /**
     * Always returns null.
     */
    private PointOnNet[] refineLK(PointOnNet[] pointSet, Map<PointOnNet, Map<PointOnNet, LogicalSubPath>> subPathAcc) {
        return null;
    }

    private double[] getDirectCosts(int fromIndex, int toIndex, Matrix<double[]> costMatrix, int numCosts ) {

        double[] costs = new double[numCosts ];
        double[] directCosts = costMatrix.get(fromIndex, toIndex);
         if (directCosts != null) {
             // Copies numCosts components, so each stored vector must hold at least that many.
             System.arraycopy(directCosts, 0, costs, 0, numCosts);
         } else {
             for (int i = 0; i < costs.length; i++)
                 costs[i] = Double.POSITIVE_INFINITY;
         }
         return costs;
    }
    
    private double getDirectCost(int fromIndex, int toIndex, Matrix<double[]> costMatrix) {
        double[] costs = costMatrix.get(fromIndex, toIndex);
        // Returns only the first component. A null entry counts as an unreachable edge.
        if (costs != null) return costs[0];
        return Double.POSITIVE_INFINITY;
    }
    /**
     * Sums the cost vectors of the edges from position from to position to. An empty or backward
     * range gives a zero vector.
     */
    private double[] getTspCosts(int[] tspOrder, int from, int to, Matrix<double[]>costMatrix, int numCosts) {
        double[] costs = new double[numCosts];
        if (from >= to) return costs;
        
        for (int i = from; i < to; i++) {
            double[] directCosts = getDirectCosts(tspOrder[i], tspOrder[i + 1], costMatrix, numCosts);
            for (int j = 0; j < costs.length; j++) {
                costs[j] += directCosts[j];
            }
        }
        return costs;
    }

    /**
     * Just a place holder whose total order (compareTo method) is only used for sorting.
     */
    private static class ComparablePoint implements Comparable {
        private int index;
        private double cost;
        private ComparablePoint(int index, double cost) {
            this.index = index;
            this.cost = cost;
        }

        public int compareTo(Object o) {
            double thatKey = ((ComparablePoint)o).cost;
            if (this.cost > thatKey) return 1;
            else if (this.cost < thatKey) return -1;
            else return 0;
        }
    }
}
