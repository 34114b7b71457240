package oracle.spatial.network;

import java.util.Vector;

/**
 * Holds one found path as nodes ordered start to goal.
 */
class AStarSolution
{
  private Vector p_nodeVec=null;

  /**
   * Constructor for Solution
   *
   * @param nodeVec holds all the <code>Node</code> objs
   * that belong to the solution path.
   *
   */
  AStarSolution(Vector nodeVec)
  {
    // A null or empty vector leaves the solution empty, and the getters then report 0 or null.
    if((nodeVec==null)||(nodeVec.size()==0)){
      return;
    }
    p_nodeVec=nodeVec;
  }

  /**
   * Get the number of nodes that belong to the solution path.
   *
   * @return an int of the number of nodes in the solution path
   *
   * @see Node
   *
   */
  protected int getNoOfNodes()
  {
    if(p_nodeVec==null) return 0;
    return p_nodeVec.size();
  }

  /**
   * Get an array of <code>Node</code> objs that belong to the
   * solution path.
   *
   * @return an array of <code>Node</code> objs that belong to the
   * solution path.
   *
   * @see Node
   *
   */
  protected AStarNode[] getNodeArray()
  {
    if(p_nodeVec==null) return null;
    // Returns a new array; the order is start first, goal last.
    return (AStarNode[])p_nodeVec.toArray(new AStarNode[0]);
  }

  /**
   * Get the start <code>Node</code> of the solution path
   *
   * @return the start <code>Node</code> of the solution path
   *
   * @see Node
   *
   */
  protected AStarNode getStartNode()
  {
    if(p_nodeVec==null) return null;
    return (AStarNode)p_nodeVec.elementAt(0);
  }

  /**
   * Get the goal <code>Node</code> of the solution path
   *
   * @return the goal <code>Node</code> of the solution path
   *
   * @see Node
   *
   */
  protected AStarNode getGoalNode()
  {
    if(p_nodeVec==null) return null;
    return (AStarNode)p_nodeVec.elementAt(p_nodeVec.size()-1);
  }

  /**
   * Returns a String object representing the solution path.
   *
   * @return String object representing the solution path
   *
   */
  public String toString()
  {
    if((p_nodeVec==null)||(p_nodeVec.size()==0)){
      return "A* Search Failed...";
    }
    StringBuffer strBuf=new StringBuffer();
    strBuf.append("A* Search Solution: \n");
    AStarNode nd = null;
    for(int i=0;i<p_nodeVec.size();i++){
      nd = (AStarNode)p_nodeVec.elementAt(i);
      strBuf.append(nd.toString());
    }
    strBuf.append("\n\n");
    return strBuf.toString();
  }

  /**
   * Return the cost of the solution
   *
   * @return a double representing the total cost of the solution path
   *
   */
  public double getCost()
  {
    if(p_nodeVec==null) return 0.0;
    // The path cost is the goal node's f cost, which is taken as the total once the goal is
    // reached.
    return getGoalNode().getCost();
  }

}
