package oracle.spatial.network.lod;

import oracle.spatial.network.lod.util.XMLUtility;

import org.w3c.dom.Element;

/**
 *  A PairwiseCostCalculator to calculate the costs of paths. 
 */
public class DefaultPairwiseCostCalculator implements PairwiseCostCalculator, XMLConfigurable {

    /**
     * The direction value 1 is passed unchanged to every pairwise shortest path call made by this
     * class. It is static, so it is shared by all instances.
     */
    private static int direction = 1;
    private PairwiseShortestPaths pwsp = null;
    private Matrix<LogicalSubPath> pairwisePaths = null;
    /**
     * One cost array per (source, target) cell. A null cell means the pair was skipped by its
     * flag, or that no path was found.
     */
    private Matrix<double[]> pairwiseCosts = null;
    private NetworkAnalyst analyst = null;

    /** 
     *  Constructor. Instances created with this constructor must be initialized by the 
     *  init(Element) method defined in the {@link XMLConfigurable} interface before
     *  use. 
     */
    public DefaultPairwiseCostCalculator() {}

    /** 
     *  Constructor.
     *  @param pwsp {@link PairwiseShortestPaths} object used to calculate shortest paths among pairs
     *  of nodes.
     */
    public DefaultPairwiseCostCalculator(PairwiseShortestPaths pwsp) {
        this.pwsp = pwsp;
    }

    /** Calculate costs of paths among sources and nodes. Note that the i-th source follows
     *  the forward direction(towards the target points), and the j-th target follows the 
     *  backward direction (towards the source points). Afterwards, if the getXXX
     *  methods are called, results may be returned. 
     *  @param sources an array of sources. If the i-th source has an ambiguity, a sub array 
     *  of sources[i] is provided. 
     *  @param targets an array of targets. If the j-th target has an ambiguity, a sub array 
     *  of targets[j] is provided. 
     *  @param constraint a constraint applied to the calculated paths. 
     *  @param flags a boolean matrix, where (i,j) flags the existence(if it is 1) of a path 
     *               from the i-th source to the j-th target. If it is null, all flags are 1.
     *  @return true if the calculation is successful.
     */
    public boolean calculate(PointOnNet[][] sources, PointOnNet[][] targets,
                             LODNetworkConstraint constraint, Matrix<Integer> flags) 
        throws LODNetworkException { 
        // The shortest path object must already be set, either by the constructor or by
        // init(Element). Otherwise this call fails.
        this.pairwisePaths = this.pwsp.shortestPaths(sources, targets, constraint, flags, direction);
        // The cost matrix takes its size from the returned path matrix, so the two stay
        // index-aligned.
        this.pairwiseCosts = new Matrix<double[]>(pairwisePaths.getRowDimension(),
                                                  pairwisePaths.getColumnDimension(), 
                                                  double[].class);
        for (int i = 0; i < pairwiseCosts.getRowDimension(); i++) {
            for (int j = 0; j < pairwiseCosts.getColumnDimension(); j++) {
                double[] costs = null;
                Integer flag = null;
                // A flag of 0 forces a null cost even if the path matrix has an entry for this
                // cell. A null flag, or a null flags matrix, means the pair is computed.
                if (flags != null && (flag = flags.get(i, j)) != null && (flag == 0)) {
                    costs = null; 
                } else {
                    LogicalSubPath path = pairwisePaths.get(i, j); 
                    if (path != null) {
                        // The path's whole cost array is stored as returned, not just its first
                        // cost.
                        costs = path.getCosts();
                    }
                }
                pairwiseCosts.set(i, j, costs);
            }
        }
        // This always returns true. Failures either surface as an exception from shortestPaths or
        // appear as null cells.
        return true;
    }

    /** 
     *  The method returns shortest paths among sources and targets. If the source i follows 
     *  the forward direction(towards the target set), and the target j follows the backward 
     *  direction(towards the source set), then pairwisePaths(i, j) is the shortest path from
     *  the i-th source to the j-th target. 
     */
    public Matrix<LogicalSubPath> getPairwisePaths() {
        return this.pairwisePaths;
    } 

    /** 
     *  The method returns costs of shortest paths among sources and targets. If the source i follows 
     *  the forward direction(towards the target set), and the target j follows the backward 
     *  direction(towards the source set), then pairwiseCosts(i, j) is the calculated costs of the 
     *  shortest path from the i-th source to the j-th target. 
     */
    public Matrix<double[]> getPairwiseCosts() {
        return this.pairwiseCosts;
    }

    public void setNetworkAnalyst(NetworkAnalyst na) {
        this.analyst = na;
    }

    /**
     * setNetworkAnalyst must be called before init. The analyst is handed to the configured
     * algorithm, and it is read directly in the fallback branch.
     */
    public void init(Element element) {
        Element pwspElem = XMLUtility.getFirstChildElement(element, null, 
                                                           "pairwiseShortestPathsAlgorithm"); 
        if (pwspElem != null) { 
            this.pwsp = (PairwiseShortestPaths)XMLUtility.parseJavaObject(pwspElem);
            // The analyst is attached before the XML initialisation, so that initialisation can
            // already use it.
            this.pwsp.setNetworkAnalyst(this.analyst);
            XMLUtility.initializeXMLConfigurable(this.pwsp, pwspElem); 
        } else { // if possible, obtain shortest path algorithm from the analyst
            // A default algorithm is built only when the analyst has no pairwise algorithm of its
            // own. Otherwise the analyst's pairwise algorithm is used.
            if (analyst.getPairwiseShortestPathsAlgorithm() == null) {
                this.pwsp = new DefaultPairwiseShortestPaths(analyst.getShortestPathAlgorithm());
            } else {
                this.pwsp = analyst.getPairwiseShortestPathsAlgorithm();
            }
        }
    }

    // returns the schema
    public String getXMLSchema() {
        String schema =
            "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n" +
            "<xsd:schema xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"\n" +
            "            xmlns:ndm =\"http://xmlns.oracle.com/spatial/network\"\n" +
            "            elementFormDefault=\"qualified\">\n" +
            "  <xsd:element name=\"parameters\" type=\"parameters\"/>\n" +
            "  <xsd:complexType name=\"parameters\">\n" +
            "    <xsd:sequence>\n" +
            "      <xsd:element name=\"pairwiseShortestPathsAlgorithm\" type=\"javaObject\"\n" +
	    "                   nillable=\"false\" minOccurs=\"0\" maxOccurs=\"1\"/>\n" +
            "    </xsd:sequence>\n" +
            "  </xsd:complexType>\n" + 
            "</xsd:schema>";
        return schema;
    } 
}
