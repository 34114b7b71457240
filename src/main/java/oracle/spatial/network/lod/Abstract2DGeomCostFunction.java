/*
 * Computes a heuristic cost between two network locations from coordinates kept in user data, and
 * leaves the actual metric to subclasses. Each public getHeuristicCost overload takes one
 * source/destination pairing of LogicalNode and HeavyPointOnNet and chooses a path. If both
 * coordinate indexes are set, it reads x and y values. Otherwise, if the geometry index is set, it
 * reads point geometries. Either way the coordinates end up in the abstract four-double method.
 * Indexes come from the constructor or from init, and a negative value switches that source off.
 */
package oracle.spatial.network.lod;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.lod.util.XMLUtility;

import org.w3c.dom.Element;

abstract class Abstract2DGeomCostFunction{

  /**
   * Defaults to -1, which means unset. It is read only when the x or y coordinate index is
   * negative.
   */
  private int geometryUserDataIndex = -1;
  /**
   * The x and y indexes must both be zero or more for the coordinate path to be used. Leaving
   * either one at -1 disables that path.
   */
  private int xCoordUserDataIndex = -1;
  private int yCoordUserDataIndex = -1;
  /**
   * This category is used only to look up user data on nodes. A HeavyPointOnNet that is not on a
   * node is read through its own getUserData, with no category.
   */
  private int userDataCategory = 0;

  protected Abstract2DGeomCostFunction() {
  }

  /**
   * Arguments come in the order category, x index, y index, geometry index. Pass -1 for any index
   * that should stay unused.
   */
  protected Abstract2DGeomCostFunction(int userDataCategory, int xCoordUserDataIndex,
                                    int yCoordUserDataIndex, int geometryUserDataIndex) {
    this.userDataCategory = userDataCategory;
    this.xCoordUserDataIndex = xCoordUserDataIndex;
    this.yCoordUserDataIndex = yCoordUserDataIndex;
    this.geometryUserDataIndex = geometryUserDataIndex;
  }


  /**
   * Each element is optional here, so a missing element keeps the value from the constructor or
   * the default. A value that is not an integer makes Integer.parseInt throw
   * NumberFormatException.
   */
  public void init(Element config) {
    // Init UserDataCategory
    String userDataCategoryStr = XMLUtility.getFirstChildElementValue(config, null, "userDataCategory");
    if (userDataCategoryStr != null)
      this.userDataCategory = Integer.parseInt(userDataCategoryStr);
    // Init xCoordUserDataIndex
    String xCoordUserDataIndexStr = XMLUtility.getFirstChildElementValue(config, null, "xCoordUserDataIndex");
    if (xCoordUserDataIndexStr != null)
      this.xCoordUserDataIndex = Integer.parseInt(xCoordUserDataIndexStr);
    // Init yCoordUserDataIndex
    String yCoordUserDataIndexStr = XMLUtility.getFirstChildElementValue(config, null, "yCoordUserDataIndex");
    if (yCoordUserDataIndexStr != null)
      this.yCoordUserDataIndex = Integer.parseInt(yCoordUserDataIndexStr);
    // Init geometryUserDataIndex
    String geometryUserDataIndexStr = XMLUtility.getFirstChildElementValue(config, null, "geometryUserDataIndex");
    if (geometryUserDataIndexStr != null)
      this.geometryUserDataIndex = Integer.parseInt(geometryUserDataIndexStr);
  }

  /**
   * userDataCategory has no minOccurs, so under XML Schema rules it must appear exactly once. The
   * three index elements may be left out.
   */
  public String getXMLSchema() {
return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n" +
"<xsd:schema xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"\n" +
"            elementFormDefault=\"qualified\">\n" +
"  <xsd:element name=\"parameters\" type=\"parameters\"/>\n" +
"  <xsd:complexType name=\"parameters\">\n" +
"    <xsd:sequence>\n" +
"      <xsd:element name=\"userDataCategory\" type=\"xsd:int\"\n" +
"                   nillable=\"false\" maxOccurs=\"1\"/>\n" +
"      <xsd:element name=\"xCoordUserDataIndex\" type=\"xsd:int\"\n" +
"                   nillable=\"false\" minOccurs=\"0\" maxOccurs=\"1\"/>\n" +
"      <xsd:element name=\"yCoordUserDataIndex\" type=\"xsd:int\"\n" +
"                   nillable=\"false\" minOccurs=\"0\" maxOccurs=\"1\"/>\n" +
"      <xsd:element name=\"geometryUserDataIndex\" type=\"xsd:int\"\n" +
"                   nillable=\"false\" minOccurs=\"0\" maxOccurs=\"1\"/>\n" +
"    </xsd:sequence>\n" +
"  </xsd:complexType>\n" +
"</xsd:schema>";
  }

  /**
   * Always a one-element array holding the configured category, so callers load user data for that
   * category only.
   */
  public int[] getUserDataCategories() {
    return new int[] {this.userDataCategory};
  }

  /**
   * The coordinate path takes precedence over the geometry path. For example, with x=0, y=1 and
   * geometry=2, only coordinates are read. With x=0, y=-1 and geometry=2, geometries are read.
   * With all three negative, the result is 0.
   */
  public double getHeuristicCost(HeavyPointOnNet a_srcHPoN, HeavyPointOnNet a_destHPoN) {
    double heuristicCost = 0;
    if (this.xCoordUserDataIndex >= 0 && this.yCoordUserDataIndex >= 0) {
      heuristicCost = getHeuristicCostXY(a_srcHPoN, a_destHPoN);
    }
    else if (this.geometryUserDataIndex >= 0) {
      heuristicCost = getHeuristicCostGeometry(a_srcHPoN, a_destHPoN);
    }
    return heuristicCost;
  }

  /**
   * For each end, a point on a node reads the node's categorized user data, while any other point
   * reads its own user data. The stored values are cast to Double, so any other type causes a
   * ClassCastException and a missing value a NullPointerException.
   */
  protected double getHeuristicCostXY(HeavyPointOnNet a_srcHPoN, HeavyPointOnNet a_destHPoN) {
    double x = 0, y = 0, x1 = 0, y1 = 0;
    UserData userData = null;
    // get a point and a object HeavyPointOnNet / LogicalNode
    if (a_srcHPoN.isNode()) {
      userData = ((CategorizedUserData) a_srcHPoN.getNode().getCategorizedUserData()).getUserData(userDataCategory);
      x = ((Double)userData.get(xCoordUserDataIndex)).doubleValue();
      y = ((Double)userData.get(yCoordUserDataIndex)).doubleValue();
    }
    else {
      userData = a_srcHPoN.getUserData();
      x = ((Double)userData.get(xCoordUserDataIndex)).doubleValue();
      y = ((Double)userData.get(yCoordUserDataIndex)).doubleValue();
    }
    if (a_destHPoN.isNode()) {
      userData = ((CategorizedUserData) a_destHPoN.getNode().getCategorizedUserData()).getUserData(userDataCategory);
      x1 = ((Double)userData.get(xCoordUserDataIndex)).doubleValue();
      y1 = ((Double)userData.get(yCoordUserDataIndex)).doubleValue();
    }
    else {
      userData = a_destHPoN.getUserData();
      x1 = ((Double)userData.get(xCoordUserDataIndex)).doubleValue();
      y1 = ((Double)userData.get(yCoordUserDataIndex)).doubleValue();
    }
    return getHeuristicCost(x,y,x1,y1);
  }

  /**
   * Uses the same source and destination lookup as the coordinate variant but casts the stored
   * values to JGeometry. A null geometry is passed through and yields a cost of 0 further down.
   */
  protected double getHeuristicCostGeometry(HeavyPointOnNet a_srcHPoN, HeavyPointOnNet a_destHPoN) {
      JGeometry jGeom = null;
      JGeometry jGeom1 = null;
      UserData userData = null;
      // get a point and a object HeavyPointOnNet / LogicalNode
      if (a_srcHPoN.isNode()) {
          userData = ((CategorizedUserData) a_srcHPoN.getNode().getCategorizedUserData()).getUserData(userDataCategory);
          jGeom = (JGeometry) userData.get(geometryUserDataIndex);
      } else {
          userData = a_srcHPoN.getUserData();
          jGeom = (JGeometry) userData.get(geometryUserDataIndex);
      }
      if (a_destHPoN.isNode()) {
          userData = ((CategorizedUserData) a_destHPoN.getNode().getCategorizedUserData()).getUserData(userDataCategory);
          jGeom1 = (JGeometry) userData.get(geometryUserDataIndex);
      } else {
          userData = a_destHPoN.getUserData();
          jGeom1 = (JGeometry) userData.get(geometryUserDataIndex);
      }
      return getHeuristicCost(jGeom,jGeom1);
  }

  /**
   * Node-to-node form. Its dispatch rules match the HeavyPointOnNet pair version.
   */
  public double getHeuristicCost(LogicalNode a_srcLN, LogicalNode a_destLN) {
    double heuristicCost = 0;
    if (this.xCoordUserDataIndex >= 0 && this.yCoordUserDataIndex >= 0) {
      heuristicCost = getHeuristicCostXY(a_srcLN, a_destLN);
    }
    else if (this.geometryUserDataIndex >= 0) {
      heuristicCost = getHeuristicCostGeometry(a_srcLN, a_destLN);
    }
    return heuristicCost;
  }

  /**
   * Both ends are nodes, so both sets of coordinates always come from categorized user data.
   */
  protected double getHeuristicCostXY(LogicalNode a_srcLN, LogicalNode a_destLN) {
    double x = 0, y = 0, x1 = 0, y1 = 0;
    // get a point and a object HeavyPointOnNet / LogicalNode
    UserData userData = a_srcLN.getCategorizedUserData().getUserData(userDataCategory);
    x = ((Double)userData.get(xCoordUserDataIndex)).doubleValue();
    y = ((Double)userData.get(yCoordUserDataIndex)).doubleValue();
    userData = a_destLN.getCategorizedUserData().getUserData(userDataCategory);
    x1 = ((Double)userData.get(xCoordUserDataIndex)).doubleValue();
    y1 = ((Double)userData.get(yCoordUserDataIndex)).doubleValue();
    return getHeuristicCost(x,y,x1,y1);
  }

  /**
   * Either geometry may be null or not a point, and then the cost is 0.
   */
  protected double getHeuristicCostGeometry(LogicalNode a_srcLN, LogicalNode a_destLN) {
      JGeometry jGeom = null;
      JGeometry jGeom1 = null;
      // get a point and a object HeavyPointOnNet / LogicalNode
      jGeom = (JGeometry) a_srcLN.getCategorizedUserData().getUserData(userDataCategory).get(geometryUserDataIndex);
      jGeom1 = (JGeometry) a_destLN.getCategorizedUserData().getUserData(userDataCategory).get(geometryUserDataIndex);
      return getHeuristicCost(jGeom,jGeom1);
  }

  /**
   * Node-to-point form, with the same precedence of coordinates over geometry.
   */
  public double getHeuristicCost(LogicalNode a_srcLN, HeavyPointOnNet a_destHPoN) {
    double heuristicCost = 0;
    if (this.xCoordUserDataIndex >= 0 && this.yCoordUserDataIndex >= 0) {
      heuristicCost = getHeuristicCostXY(a_srcLN, a_destHPoN);
    }
    else if (this.geometryUserDataIndex >= 0) {
      heuristicCost = getHeuristicCostGeometry(a_srcLN, a_destHPoN);
    }
    return heuristicCost;
  }

  /**
   * The source node's user data is looked up twice, once for x and once for y. The destination
   * follows the node-or-point rule.
   */
  protected double getHeuristicCostXY(LogicalNode a_srcLN, HeavyPointOnNet a_destHPoN) {
    double x = 0, y = 0, x1 = 0, y1 = 0;
    // get a point and a object HeavyPointOnNet / LogicalNode
    UserData userData = null;
    x = ((Double)a_srcLN.getCategorizedUserData().getUserData(userDataCategory).get(xCoordUserDataIndex)).doubleValue();
    y = ((Double)a_srcLN.getCategorizedUserData().getUserData(userDataCategory).get(yCoordUserDataIndex)).doubleValue();
    if (a_destHPoN.isNode()) {
      userData = ((CategorizedUserData) a_destHPoN.getNode().getCategorizedUserData()).getUserData(userDataCategory);
      x1 = ((Double)userData.get(xCoordUserDataIndex)).doubleValue();
      y1 = ((Double)userData.get(yCoordUserDataIndex)).doubleValue();
    }
    else {
      userData = a_destHPoN.getUserData();
      x1 = ((Double)userData.get(xCoordUserDataIndex)).doubleValue();
      y1 = ((Double)userData.get(yCoordUserDataIndex)).doubleValue();
    }
    return getHeuristicCost(x,y,x1,y1);
  }

  /**
   * A destination that is not on a node takes its geometry straight from its own user data,
   * without a category.
   */
  protected double getHeuristicCostGeometry(LogicalNode a_srcLN, HeavyPointOnNet a_destHPoN) {
      JGeometry jGeom = null;
      JGeometry jGeom1 = null;
      // get a point and a object HeavyPointOnNet / LogicalNode
      jGeom = (JGeometry) a_srcLN.getCategorizedUserData().getUserData(userDataCategory).get(geometryUserDataIndex);
      if (a_destHPoN.isNode()) {
          jGeom1 = (JGeometry) a_destHPoN.getNode().getCategorizedUserData().getUserData(userDataCategory).get(geometryUserDataIndex);
      } else {
          jGeom1 = (JGeometry) a_destHPoN.getUserData().get(geometryUserDataIndex);
      }
      return getHeuristicCost(jGeom,jGeom1);
  }


  /**
   * Point-to-node form. It mirrors the node-to-point dispatch.
   */
  public double getHeuristicCost(HeavyPointOnNet a_srcHPoN, LogicalNode a_destLN) {
    double heuristicCost = 0;
    if (this.xCoordUserDataIndex >= 0 && this.yCoordUserDataIndex >= 0) {
      heuristicCost = getHeuristicCostXY(a_srcHPoN, a_destLN);
    }
    else if (this.geometryUserDataIndex >= 0) {
      heuristicCost = getHeuristicCostGeometry(a_srcHPoN, a_destLN);
    }
    return heuristicCost;
  }

  /**
   * A source that is not on a node reads x and y from its own user data. The destination node
   * always uses categorized data.
   */
  protected double getHeuristicCostXY(HeavyPointOnNet a_srcHPoN, LogicalNode a_destLN) {
    double x = 0, y = 0, x1 = 0, y1 = 0;
    UserData userData = null;
    // get a point and a object HeavyPointOnNet / LogicalNode
    if (a_srcHPoN.isNode()) {
      userData = ((CategorizedUserData) a_srcHPoN.getNode().getCategorizedUserData()).getUserData(userDataCategory);
      x = ((Double)userData.get(xCoordUserDataIndex)).doubleValue();
      y = ((Double)userData.get(yCoordUserDataIndex)).doubleValue();
    }
    else {
      x = ((Double)a_srcHPoN.getUserData().get(xCoordUserDataIndex)).doubleValue();
      y = ((Double)a_srcHPoN.getUserData().get(yCoordUserDataIndex)).doubleValue();
    }
    userData = ((CategorizedUserData) a_destLN.getCategorizedUserData()).getUserData(userDataCategory);
    x1 = ((Double)userData.get(xCoordUserDataIndex)).doubleValue();
    y1 = ((Double)userData.get(yCoordUserDataIndex)).doubleValue();
    return getHeuristicCost(x,y,x1,y1);
  }

  /**
   * Resolves the source geometry by the node-or-point rule and the destination geometry from the
   * node's category.
   */
  protected double getHeuristicCostGeometry(HeavyPointOnNet a_srcHPoN, LogicalNode a_destLN) {
      JGeometry jGeom = null;
      JGeometry jGeom1 = null;
      UserData userData = null;
      // get a point and a object HeavyPointOnNet / LogicalNode
      if (a_srcHPoN.isNode()) {
          userData = ((CategorizedUserData) a_srcHPoN.getNode().getCategorizedUserData()).getUserData(userDataCategory);
          jGeom = (JGeometry) userData.get(geometryUserDataIndex);
      } else {
          jGeom = (JGeometry) a_srcHPoN.getUserData().get(geometryUserDataIndex);
      }
      jGeom1 = (JGeometry) a_destLN.getCategorizedUserData().getUserData(userDataCategory).get(geometryUserDataIndex);
      return getHeuristicCost(jGeom,jGeom1);
  }

  /**
   * Both geometries must be non-null points. Ordinates 0 and 1 of each point are passed as x and
   * y. For example, if either end holds a line geometry, the check fails and the heuristic adds no
   * cost.
   */
  protected double getHeuristicCost(JGeometry jGeom,JGeometry jGeom1) {
    // if both geometries are point we can calculate the heuristic distance
    if (jGeom != null && jGeom.isPoint() && jGeom1 != null && jGeom1.isPoint()){
      double[] point = jGeom.getPoint();
      double[] point1 = jGeom1.getPoint();
      return getHeuristicCost(point[0],point[1],point1[0],point1[1]);
    }
    // if it is not a point then we return a zero heuristic cost
    return 0.;
  }

  /**
   * Subclasses supply the metric. The arguments are the source coordinates followed by the
   * destination coordinates.
   */
  protected abstract double getHeuristicCost(double x, double y, double x1, double y1);

}
