/*
 * Returns one fixed link level for every query and never reads analysis info; the no-argument
 * constructor uses level 1.
 */
package oracle.spatial.network.lod;

/**
 *  A simple LinkLevelSelector.
 */


public class DummyLinkLevelSelector implements LinkLevelSelector {
    
    int linkLevel;

    public DummyLinkLevelSelector() {
        this(1);
    }
    /** Constructor
    * @param level all links are at the same level
    */
    public DummyLinkLevelSelector(int level) {
        linkLevel = level;
    }

    public int getLinkLevelToExpand(LODAnalysisInfo info) {
        return linkLevel; 
    }

    /**
     * The level never depends on the info argument, so this reports that no analysis info is
     * needed.
     */
    public boolean requiresAnalysisInfo() {
        return false;
    }

    public int[] getUserDataCategories() {
        return null;
    }
    /**
     * Holds no per-point state, so there is nothing to reset.
     */
    public void reset(HeavyPointOnNet[][] pons){
    }
    public void setNetworkAnalyst(NetworkAnalyst analyst){
    }
}
