package oracle.spatial.network.lod;

/**
 * PathFeature provides implementation
 * 
 */
public class PathFeatureImpl extends FeatureImpl implements PathFeature {
    private double[] costs;
    private boolean isReverse;

    /**
     * Creates an instance of PathFeature with given id, elements
     * and CategorizedUserData.
     * @param id
     * @param elements
     * @param costs
     * @param data
     * @param isReverse Flag used to view the direction on feature pointing link.
     */
    public PathFeatureImpl(long id, FeatureElement[] elements, double[] costs,
        CategorizedUserData data, boolean isReverse) {
        // The costs array is kept as passed, so later changes the caller makes to it show up in
        // this feature.
        super(id, elements, data);
        this.costs = costs;
        this.isReverse = isReverse;
    }

    /**
     * {@inheritDoc}
     */
    public double[] getCosts() {
        return this.costs;
    }

    /**
     * Sets the costs.
     * @param costs the new costs
     * @return the new costs
     */
    public double[] setCosts(double[] costs) {
        this.costs = costs;
        return costs;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isReverse() {
        return this.isReverse;
    }

    /**
     * {@inheritDoc}
     */
    public Object clone() throws CloneNotSupportedException {
        // The costs array is copied, so the clone's costs are independent of this feature's. This
        // throws if costs is null, although toString accepts null.
        FeatureImpl f = (FeatureImpl) super.clone();
        double[] newCosts = new double[costs.length];
        System.arraycopy(costs, 0, newCosts, 0, costs.length);
        return new PathFeatureImpl(f.getId(), f.getElements(), newCosts,
            f.getCategorizedUserData(), isReverse);
    }

    /**
     * Convert the feature array to string representation
     * @return return the feature represented as string
     */
    public String toString() {
        StringBuffer buf = new StringBuffer("Path ");
        buf.append(super.toString());
        // Null costs and empty costs print the same marker text.
        if (costs != null && costs.length > 0) {
            buf.append("costs ");
            buf.append(costs[0]);
            for (int i = 1; i < costs.length; i++) {
                buf.append(" ").append(costs[i]);
            }
        } else {
            buf.append("costs empty!!!!!!!!!!!!");
        }
        return buf.toString();
    }
}
