/*
 * Describes part of a light path by pointing at that path and giving a start and end link index, a
 * fraction along each of those links, and its own cost array. reverse rewrites these bounds for
 * the opposite direction and also reverses the referenced path itself. compareTo orders sub paths
 * by their first cost.
 */
package oracle.spatial.network.lod;

/**
 * Basic implementation of LogicalLightSubPath: a part of a reference light path
 * given by start/end link indexes and percentages.
 */  
class LogicalLightSubPathImpl extends UserDataHolderImpl implements LogicalLightSubPath {
    /**
     * Held as a reference, not copied: isFullPath and reverse both read it, and reverse also
     * changes it, which every other holder of the same path sees.
     */
    private LogicalLightPath referencePath = null;    
    private int startLinkIndex;
    private int endLinkIndex;
    private double startPercentage;
    private double endPercentage;
    private double[] costs;
 
    protected LogicalLightSubPathImpl(LogicalLightPath referencePath, int startLinkIndex, 
                                      double startPercentage, int endLinkIndex, double endPercentage, 
                                      double[] costs, CategorizedUserData categorizedUserData) {
        super(categorizedUserData);
        init(referencePath, startLinkIndex, startPercentage, endLinkIndex, endPercentage, costs,
            categorizedUserData);
    }

    protected void init(LogicalLightPath referencePath, int startLinkIndex, 
                        double startPercentage, int endLinkIndex, double endPercentage, 
                        double[] costs, CategorizedUserData categorizedUserData) {
        this.referencePath = referencePath;
        this.startLinkIndex = startLinkIndex;
        this.startPercentage = startPercentage;
        this.endLinkIndex = endLinkIndex;
        this.endPercentage = endPercentage;
        this.costs = costs;
        super.setCategorizedUserData(categorizedUserData);
    }

    public LogicalLightPath getReferenceLightPath() {
        return referencePath;
    }
    
    public double getStartPercentage() {
        return startPercentage;
    }

    public double getEndPercentage() {
        return endPercentage;
    }

    public int getStartLinkIndex() {
        return startLinkIndex;
    }
    
    public int getEndLinkIndex() {
        return endLinkIndex;
    }

    public double getCost() {
        return this.costs[0];
    }
    
    public boolean isFullPath() {
        // Needs a non-null reference path. The check uses exact double equality, so with 3 links
        // the sub path counts as full only for start index 0 at 0.0 and end index 2 at exactly
        // 1.0.
        return (startLinkIndex == 0) && (startPercentage == 0.0) && 
               (endLinkIndex == referencePath.getNumberOfLinks() - 1) && (endPercentage == 1.0);
    }

    public double[] getCosts() {
        return this.costs;
    }

    public void setReferenceLightPath(LogicalLightPath referencePath) {
        this.referencePath = referencePath;
    }

    public void setStartPercentage(double startPercentage) {
        this.startPercentage = startPercentage;
    }

    public void setEndPercentage(double endPercentage) {
        this.endPercentage = endPercentage;
    }

    public void setStartLinkIndex(int startLinkIndex) {
        this.startLinkIndex = startLinkIndex;
    }
    
    public void setEndLinkIndex(int endLinkIndex) {
        this.endLinkIndex = endLinkIndex;
    }

    public void setCosts(double[] costs) {
        this.costs = costs;
    }

    public void reverse() {
        int numLinks = this.referencePath.getNumberOfLinks();
        // Indexes are mirrored from the far end and each fraction becomes its complement; start
        // and end then trade places, so start still comes before end. With 4 links, start 1 at
        // 0.25 and end 2 at 0.5 become start 1 at 0.5 and end 2 at 0.75.
        int _startLinkIndex = numLinks - 1 - this.endLinkIndex;
        int _endLinkIndex = numLinks - 1 - this.startLinkIndex;
        double _startPercentage = 1 - this.startPercentage;
        double _endPercentage = 1 - this.endPercentage;

        this.referencePath.reverse();
        this.startLinkIndex = _startLinkIndex;
        this.endLinkIndex = _endLinkIndex;
        this.startPercentage = _endPercentage;
        this.endPercentage = _startPercentage;      
    }

    // Orders subpaths by their first cost
    public int compareTo(Object o) {
        if (o == null) {
            // A null argument sorts after this sub path.
            return -1;      
        } else {
            // Uses the sign of the difference rather than casting it to int, so a gap of 0.3 still
            // orders the two. A NaN difference gives 0, and an argument that is not a
            // LogicalLightSubPath throws a ClassCastException.
            double compareResult = this.getCosts()[0] - ((LogicalLightSubPath)o).getCosts()[0];
            if (compareResult > 0) {
                return 1;
            } else if (compareResult < 0) {
                return -1;
            } else {
                return 0;
            }
        }
    }
}
