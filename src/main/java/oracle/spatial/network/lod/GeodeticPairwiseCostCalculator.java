/*
 * Fills a start-by-end matrix with straight geodetic estimates instead of searching the network.
 * Each start and end point is turned into a heavy point through the network explorer, carrying
 * user data in the configured category, and a GeodeticCostFunction gives the cost of each pair.
 * With the no-argument constructor, setNetworkAnalyst and init must both run before calculate,
 * because calculate needs ne, hcf and the categories.
 */
package oracle.spatial.network.lod;

import oracle.spatial.network.lod.util.XMLUtility;

import org.w3c.dom.Element;

/**
 * The calculator for geodetic pair wise costs between start and end points. 
 *
 */
public class GeodeticPairwiseCostCalculator
    implements PairwiseCostCalculator, XMLConfigurable
{
  private int[]                   userDataCategories = null;

  private HeuristicCostFunction   hcf = null;

  private NetworkExplorer                   ne = null;

  /**
   * Replaced on each calculate call, and null until the first one.
   */
  private Matrix<double[]>             pwcosts = null;

  public GeodeticPairwiseCostCalculator()
  {
  }

  protected GeodeticPairwiseCostCalculator(int userDataCategory,
      int xCordIndex, int yCordIndex, NetworkExplorer ne)
  {
    this.userDataCategories = new int[1];
    this.userDataCategories[0] = userDataCategory;
    this.hcf = new GeodeticCostFunction(userDataCategory, xCordIndex, yCordIndex);
    this.ne = ne;
  }

  /**
   * Fills an m by n matrix with one geodetic estimate per start and end pair; each point uses only
   * the first heavy point returned. Always returns false, and flags is not touched.
   */
  public boolean calculate(PointOnNet[][] startPoints, PointOnNet[][] endPoints,
      LODNetworkConstraint constraint, Matrix<Integer> flags)
      throws LODNetworkException
  {
    boolean success = false; 

    //initialize matrixes
    int m = startPoints.length;
    int n = endPoints.length;
    this.pwcosts = new Matrix<double[]>(m, n, double[].class);

    for (int i = 0; i < m; i++)
    {
      HeavyPointOnNet startPoint = this.ne.getHeavyPointsOnNet(startPoints[i],
          this.userDataCategories, null)[0];

      for (int j = 0; j < n; j++)
      {
        // End points are looked up again for every start point, so the explorer is called m times
        // (n + 1) in all.
        HeavyPointOnNet endPoint = this.ne.getHeavyPointsOnNet(
            endPoints[j], this.userDataCategories, null)[0];

        // One cost per pair, so each matrix cell holds a single-element array.
        double[] costs = new double[1];
        costs[0] = this.hcf.getHeuristicCost(startPoint, endPoint);
        pwcosts.set(i, j, costs);
      }
    }

    return success;
  }

  public Matrix<LogicalSubPath> getPairwisePaths()
  {
    // Always null, because only costs are produced.
    return null;
  }

  public Matrix<double[]> getPairwiseCosts()
  {
    return this.pwcosts;
  }

  public void setNetworkAnalyst(NetworkAnalyst na)
  {
    this.ne = na.getNetworkExplorer();
  }

  /**
   * Reads up to three integers from child elements. A missing element leaves its value at -1, and
   * a non-numeric one makes Integer.parseInt throw NumberFormatException.
   */
  public void init(Element parameter)
  {
    int userDataCategory = -1;

    int xCordIndex = -1;

    int yCordIndex = -1;

    String str = XMLUtility.getFirstChildElementValue(parameter, null,
        "userDataCategory");

    // Without a userDataCategory element, userDataCategories keeps whatever value it had before.
    if (str != null)
    {
      userDataCategory = Integer.parseInt(str);
      this.userDataCategories = new int[1];
      this.userDataCategories[0] = userDataCategory;
    }

    str = XMLUtility.getFirstChildElementValue(parameter, null,
        "xCoordUserDataIndex");

    if (str != null)
      xCordIndex = Integer.parseInt(str);

    str = XMLUtility.getFirstChildElementValue(parameter, null,
        "yCoordUserDataIndex");

    if (str != null)
      yCordIndex = Integer.parseInt(str);

    this.hcf = new GeodeticCostFunction(userDataCategory, xCordIndex,
        yCordIndex, -1);
  }

  public String getXMLSchema()
  {
    return null;
  }
}
