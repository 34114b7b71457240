/*
 * Extends Constraint over LODAnalysisInfo with a partial-expansion check, user data category and
 * count queries, reset and analyst hookup.
 */
package oracle.spatial.network.lod;

public interface LODNetworkConstraint extends Constraint<LODAnalysisInfo>
{

  public boolean isCurrentNodePartiallyExpanded(LODAnalysisInfo analysisInfo);

  public int[] getUserDataCategories();

  public int getNumberOfUserObjects();

  public void reset();
  
  public void setNetworkAnalyst(NetworkAnalyst analyst);
}
