package oracle.spatial.network.lod;

/**
 * The <code>TspConstraint</code> is a constraint checked against the <code>TspAnalysisInfo</code> of tours during tour construction.
 */

public interface TspConstraint extends Constraint<TspAnalysisInfo>{

    /**
     * Categories of user data the constraint needs.
     */
    int[] getUserDataCategories();

    /**
     * Clears any state kept between checks.
     */
    void reset();

    public void setNetworkAnalyst(NetworkAnalyst parent);
}
