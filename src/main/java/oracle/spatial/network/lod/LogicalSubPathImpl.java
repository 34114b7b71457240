package oracle.spatial.network.lod;

/**
 * A LogicalLightSubPathImpl whose reference path is a LogicalPath, so the links, nodes and
 * intermediate costs of the sub path are known.
 */
public class LogicalSubPathImpl extends LogicalLightSubPathImpl implements LogicalSubPath {
    /**
     * The costs of the part of the reference path before the start point of this sub path, which
     * the reference path's costs to nodes include; null when not known.
     */
    private double[] costsLeftFragment;

    public LogicalSubPathImpl(LogicalPath referencePath, int startLinkIndex, 
                              double startPercentage, int endLinkIndex, double endPercentage, 
                              double[] costs, CategorizedUserData categorizedUserData) {
        this(referencePath, startLinkIndex, startPercentage, endLinkIndex, endPercentage, costs, 
             null, categorizedUserData);
    }

    public LogicalSubPathImpl(LogicalPath referencePath, int startLinkIndex, 
                              double startPercentage, int endLinkIndex, double endPercentage, 
                              double[] costs, double[] costsLeftFragment, 
                              CategorizedUserData categorizedUserData) {
        super(referencePath, startLinkIndex, startPercentage, endLinkIndex, endPercentage, costs, 
              categorizedUserData);
        this.costsLeftFragment = costsLeftFragment;
    }

    public LogicalPath getReferencePath() {
        return (LogicalPath) getReferenceLightPath();
    }

    /**
     * The reference path's costs to node j, less the costs before the start point of this sub
     * path when they are known; null when the reference path has no intermediate costs.
     */
    public double[] getCostsToNode(int j) {
        LogicalPath referencePath = getReferencePath();
        if (referencePath.getCostsToNodes() == null) {
            return null;
        }
        double[] costsToNode = referencePath.getCostsToNode(j);
        if (costsLeftFragment == null) {
            return costsToNode;
        }
        double[] costs = new double[costsToNode.length];
        for (int i = 0; i < costs.length; i++) {
            // Costs are subtracted entry by entry. For example, a reference cost to the node of 10
            // and a left fragment cost of 4 give 6.
            costs[i] = costsToNode[i] - costsLeftFragment[i];
        }
        return costs;
    }

    /**
     * The sub paths are adjacent when this one ends at the end node of its reference path and the
     * given one starts at the start node of its own, which is the same node. The result refers to
     * a copy of this reference path with the other reference path appended, so neither sub path
     * changes; its costs are the sums of the costs of the two.
     */
    public LogicalSubPath append(LogicalSubPath logicalSubPath) throws LODNetworkException {
        LogicalPath referencePath = getReferencePath();
        LogicalPath otherReferencePath = logicalSubPath.getReferencePath();
        int numberOfLinks = referencePath.getNumberOfLinks();
        // Only a sub path that runs to the very end (1.0 of the last link) joins one that starts
        // at the very beginning (0.0 of the first link). Any other pair gives null, not an
        // exception.
        if (getEndLinkIndex() != numberOfLinks - 1 || getEndPercentage() != 1.0 ||
            logicalSubPath.getStartLinkIndex() != 0 || logicalSubPath.getStartPercentage() != 0.0 ||
            referencePath.getEndNodeId() != otherReferencePath.getStartNodeId()) {
            return null;
        }

        LogicalPath combinedPath;
        try {
            // The reference path is cloned because append extends the path it is called on.
            // Without the clone this sub path's reference path would change.
            combinedPath = (LogicalPath) referencePath.clone();
        } catch (CloneNotSupportedException e) {
            throw new LODNetworkException(e);
        }
        combinedPath = combinedPath.append(otherReferencePath);

        double[] costs = getCosts();
        double[] otherCosts = logicalSubPath.getCosts();
        // The result has as many costs as this sub path. The other sub path must have at least
        // that many.
        double[] combinedCosts = new double[costs.length];
        for (int i = 0; i < costs.length; i++) {
            combinedCosts[i] = costs[i] + otherCosts[i];
        }
        // The other end index is shifted by this reference path's link count. For example, 3 links
        // here and an end at link 1 there give link 4. The left fragment stays because the start
        // is unchanged. User data is not carried over.
        return new LogicalSubPathImpl(combinedPath, getStartLinkIndex(), getStartPercentage(), 
                                      numberOfLinks + logicalSubPath.getEndLinkIndex(), 
                                      logicalSubPath.getEndPercentage(), combinedCosts, 
                                      costsLeftFragment, null);
    }
}
