package oracle.spatial.network;

/**
 * Limits a network search: each candidate step is tested against it.
 */
public interface NetworkConstraint
{
    /**
     * Returns true if the search may take the step described by the analysis information.
     */
    public boolean isSatisfied(AnalysisInfo info);

    /**
     * Returns true if the analysis information must carry the links and nodes of the path so far.
     */
    public boolean requiresPathLinks();
}
