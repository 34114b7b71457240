/*
 * Computes shortest paths for each source-target pair by calling one ShortestPath algorithm once
 * per pair, in four forms: a matrix of full paths, a matrix of light paths, cost rows streamed to
 * a result writer, and a plain array of minimum costs. Each form walks sources in the outer loop
 * and targets in the inner loop. A pair is skipped only when its flag is exactly 0. Exceptions are
 * caught per pair, so one failed pair leaves the rest intact. The algorithm comes from a
 * constructor or from init, and init needs setNetworkAnalyst called first.
 */
package oracle.spatial.network.lod;

import oracle.spatial.network.lod.util.XMLUtility;
import oracle.spatial.util.Logger;

import org.w3c.dom.Element;

/**
 *  DefaultPairwiseShortestPaths provides an implementation of the interface PairwiseShortestPaths.
 *  It applies the algorithm, specified by parameter, to calculate shortest paths among 
 *  pairs of nodes.
 *
 */
public class DefaultPairwiseShortestPaths implements PairwiseShortestPaths, XMLConfigurable
{
	/**
	 * Shared by all instances; per-pair progress goes to debug and failures go to error.
	 */
	private static final Logger logger = Logger.getLogger(DefaultPairwiseShortestPaths.class.getName());

    protected LODAnalysisInfo initialAnalysisInfo;
	/**
	 * The single algorithm used for every pair; all calls run one after another on this one
	 * instance.
	 */
	protected ShortestPath spAlgorithm;

    /**
     * Read only by init, both to hand to an XML-configured algorithm and to build the default
     * Dijkstra, so it must be set before init runs.
     */
    private NetworkAnalyst analyst;

	/**
	 * Constructor
	 * @param ne
	 * @param lccs
	 * @param nccs
	 * @param algorithm
	 */
	public DefaultPairwiseShortestPaths(NetworkExplorer ne, LinkCostCalculator[] lccs, NodeCostCalculator[] nccs, ShortestPath algorithm)
	{
        // Only the algorithm is kept; the explorer and calculator arguments are not stored.
        spAlgorithm = algorithm;
	}
    
    /**
     * Constructor
     * @param algorithm the shortest path algorithm.
     */
    public DefaultPairwiseShortestPaths(ShortestPath algorithm) {
        spAlgorithm = algorithm;
    }

    /** Sets initial analysis information
     */
    public void setInitialAnalysisInfo(LODAnalysisInfo initInfo){
        this.initialAnalysisInfo = initInfo;
    }

    /* see PairwiseShortestPaths interface.*/
	public Matrix<LogicalSubPath> shortestPaths(PointOnNet[][] sources, PointOnNet[][] targets,
			LODNetworkConstraint constraint, Matrix<Integer> flags, int direction) throws LODNetworkException {

        // One cell per source pool and target pool; cells for skipped, pathless or failed pairs
        // are never set.
        Matrix<LogicalSubPath> pairwisePaths = new Matrix<LogicalSubPath>(sources.length,
                                                                          targets.length,
                                                                          LogicalSubPath.class);
        for (int i = 0; i < sources.length; i++) {
			for (int j = 0; j < targets.length; j++) {
                Integer flag;

                // A null flag matrix or a null cell both mean the pair is computed; only an
                // explicit 0 skips it. For example, flags(1,2)=0 leaves cell (1,2) untouched,
                // while (1,3)=null is computed.
                if (flags == null ||                       // if no flags are used
                    (flag = flags.get(i, j)) == null ||    // or flag is not set
                    flag != 0)                             // or flag is not 0
                {
                    LogicalSubPath path = null;
                    PointOnNet[] sourcesIJ = sources[i];   // the i-th source point pool
                    PointOnNet[] targetsIJ = targets[j];   // the j-th target point pool

                    try {
                        logger.debug("Begin calling shortestPath from " + i + " to " + j);
                        // Each pool may hold several candidate points for one location; the whole
                        // pools and the caller's direction are passed to the algorithm unchanged.
                        path = spAlgorithm.shortestPath(sourcesIJ, targetsIJ, 
                                                        constraint, direction);
                        logger.debug("End calling shortestPath from " + i + " to " + j);
                    } catch (Exception e) {
                        logger.error("Exception caught when computing path from " + i + " to " + j);
                        logger.error(e.getMessage());
                        logger.debug(e);
                    }
                    // A null result means no path was found, and the cell is then left unset
                    // rather than written.
                    if (path != null) {
                        pairwisePaths.set(i, j, path);
                    } 
                    logger.debug("Shortest path from " + i + " to " + j + " is set.");
                } 
			}
        } 
        return pairwisePaths;
    }
    
    /* see PairwiseShortestPaths interface.*/
    public Matrix<LogicalLightSubPath> shortestPathsLight(PointOnNet[][] sources,
                                                          PointOnNet[][] targets,
                                                          LODNetworkConstraint constraint,
                                                          Matrix<Integer> flags, int direction)
        throws LODNetworkException 
    { 
        // Same loop as shortestPaths, but each found path is reduced to a light path before it is
        // stored.
        Matrix<LogicalLightSubPath> pairwisePaths = new Matrix<LogicalLightSubPath>(sources.length,
                                                                                    targets.length,
                                                                                    LogicalLightSubPath.class);
        for (int i = 0; i < sources.length; i++) {
			for (int j = 0; j < targets.length; j++) {
                Integer flag;

                if (flags == null ||                       // if no flags are used
                    (flag = flags.get(i, j)) == null ||    // or flag is not set
                    flag != 0)                             // or flag is not 0
                {
                    LogicalLightSubPath lightPath = null;
                    PointOnNet[] sourcesIJ = sources[i];   // the i-th source point pool
                    PointOnNet[] targetsIJ = targets[j];   // the j-th target point pool

                    try {
                        logger.debug("Begin calling shortestPath from " + i + " to " + j);
                        LogicalSubPath path = spAlgorithm.shortestPath(sourcesIJ, targetsIJ, 
                                                        constraint, direction);
                        logger.debug("End calling shortestPath from " + i + " to " + j);
                        // The conversion sits inside the try, so a failure while converting is
                        // handled like a failed search.
                        lightPath = AnalysisUtility.subPathToLightSubPath(path);
                    } catch (Exception e) {
                        logger.error("Exception caught when computing path from " + i + " to " + j);
                        logger.error(e.getMessage());
                        logger.debug(e);
                        lightPath = null;
                    }
                    if (lightPath != null) {
                        pairwisePaths.set(i, j, lightPath);
                    } 
                    logger.debug("Shortest path from " + i + " to " + j + " is set.");
                } 
			}
        } 
        return pairwisePaths;
    }

    public void shortestPathsLight(PointOnNet[][] sources, PointOnNet[][] targets,
                                   LODNetworkConstraint constraint,
                                   Matrix<Integer> flags, int direction, PairwisePathResultIO result)
        throws LODNetworkException 
    { 

        // Works one source row at a time and hands each row to the writer, so no full matrix is
        // built here.
        for (int i = 0; i < sources.length; i++) {
            // indexI is all i and indexJ runs 0..n-1, giving the writer the (row, column) of each
            // cost. For source 2 and three targets: indexI={2,2,2} and indexJ={0,1,2}.
            int[] indexI = new int[targets.length];
            int[] indexJ = new int[targets.length];
            double[] pathCosts = new double[targets.length];

			for (int j = 0; j < targets.length; j++) {
                indexI[j] = i;
                indexJ[j] = j;
                // Set before the flag test, so skipped pairs are also reported as infinity, the
                // same as unreachable or failed ones.
                pathCosts[j] = Double.POSITIVE_INFINITY;    // set to infinity first
                Integer flag;

                if (flags == null ||                       // if no flags are used
                    (flag = flags.get(i, j)) == null ||    // or flag is not set
                    flag != 0)                             // or flag is not 0
                {
                    LogicalLightSubPath lightPath = null;
                    PointOnNet[] sourcesIJ = sources[i];   // the i-th source point pool
                    PointOnNet[] targetsIJ = targets[j];   // the j-th target point pool

                    try {
                        logger.debug("Begin calling shortestPath from " + i + " to " + j);
                        LogicalSubPath path = spAlgorithm.shortestPath(sourcesIJ, targetsIJ, 
                                                        constraint, direction);
                        logger.debug("End calling shortestPath from " + i + " to " + j);
                        lightPath = AnalysisUtility.subPathToLightSubPath(path);
                    } catch (Exception e) {
                        logger.error("Exception caught when computing path from " + i + " to " + j);
                        logger.error(e.getMessage());
                        logger.debug(e);
                        lightPath = null;
                    }
                    if (lightPath != null) {
                        // Only the first cost of the path is written; any further costs it carries
                        // are dropped.
                        pathCosts[j] = lightPath.getCosts()[0];    // the only (0-th) cost
                    } 
                } 
			}
            // Called once per source even when every pair in the row was skipped, so the writer
            // receives sources.length rows.
            result.writeSubPathCosts(indexI, indexJ, pathCosts);
            logger.debug("Shortest path from " + i + " is saved.");
        } 
    }

    /* see PairwiseShortestPaths interface.*/
    public double[][] shortestPathCosts(PointOnNet[][] sources, PointOnNet[][] targets,
                                        LODNetworkConstraint constraint,
                                        Matrix<Integer> flags, int direction)
        throws LODNetworkException 
    {
        // Unlike the streaming variant, skipped cells stay at 0.0 rather than infinity; failed or
        // unreachable pairs are set to infinity.
        double[][] allMinCosts = new double[sources.length][targets.length];
        for (int i = 0; i < sources.length; i++) {
			for (int j = 0; j < targets.length; j++) {
				Integer flag;

                if (flags == null ||                       // if no flags are used
                    (flag = flags.get(i, j)) == null ||    // or flag is not set
                    flag != 0)                             // or flag is not 0
                {
                    LogicalLightSubPath lightPath = null;
                    PointOnNet[] sourcesIJ = sources[i];   // the i-th source point pool
                    PointOnNet[] targetsIJ = targets[j];   // the j-th target point pool

                    try {
                        logger.debug("Begin calling shortestPath from " + i + " to " + j);
                        LogicalSubPath path = spAlgorithm.shortestPath(sourcesIJ, targetsIJ, 
                                                        constraint, direction);
                        logger.debug("End calling shortestPath from " + i + " to " + j);
                        lightPath = AnalysisUtility.subPathToLightSubPath(path);
                    } catch (Exception e) {
                        logger.error("Exception caught when computing path from " + i + " to " + j);
                        logger.error(e.getMessage());
                        logger.debug(e);
                        lightPath = null;
                    }
                    if (lightPath != null) {
                        // As in the streaming variant, only the first cost of the path is used.
                        allMinCosts[i][j] = lightPath.getCosts()[0];    // the only cost is the min one
                        
                    } else {
                        allMinCosts[i][j] = Double.POSITIVE_INFINITY;    // no path or failure
                    }
                    logger.debug("Shortest path from " + i + " to " + j + " is set.");
                }
			}
        } 
        return allMinCosts;
    }

    public void setNetworkAnalyst(NetworkAnalyst na) {
        this.analyst = na;
    }

    /**
     * If the element names a shortestPathAlgorithm, that Java object is created, given the
     * analyst, then initialized from the same element. This order lets its own init reach the
     * analyst. Otherwise a Dijkstra is built from the analyst's explorer, link and node cost
     * calculators, and link level selector.
     */
    public void init(Element element) {
        Element spElem = XMLUtility.getFirstChildElement(element, null, "shortestPathAlgorithm"); 
        if (spElem != null) { 
            this.spAlgorithm = (ShortestPath)XMLUtility.parseJavaObject(spElem);
            this.spAlgorithm.setNetworkAnalyst(this.analyst);
            XMLUtility.initializeXMLConfigurable(this.spAlgorithm, spElem); 
        } else {
            LinkLevelSelector linkLevelSelector = this.analyst.getLinkLevelSelector();
            if (linkLevelSelector == null) {
                // Without a selector from the analyst, each link is expanded at level 1.
                linkLevelSelector = new DummyLinkLevelSelector(1); 
            }
            this.spAlgorithm = new Dijkstra(analyst.getNetworkExplorer(),
                                            analyst.getLinkCostCalculators(),
                                            analyst.getNodeCostCalculators(),
                                            linkLevelSelector);
        }
    }

    // returns the schema
    public String getXMLSchema() {
        //  placeholder, not implemented
        return null;
    } 
}
