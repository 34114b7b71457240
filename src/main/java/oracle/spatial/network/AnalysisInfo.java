package oracle.spatial.network;

import java.util.Vector;

/**
 * The AnalysisInfo interface provides functions for retrieving information
 * about current step of graph analysis.
 *
 * <p>
 * <br clear="all">
 * <br>
 *
 * @see NetworkMutableCost
 * @see NodeImpl
 * @see Link
 * @see LinkImpl
 */
public interface AnalysisInfo {

  /**
   * Gets the start node of the traversal/search
   *
   * @return The start node
   */
  public Node getStartNode();

  /**
   * Gets the current node
   *
   * @return The current node
   */
  public Node getCurrentNode();

  /**
   * Gets the next node
   *
   * @return The next node
   */
  public Node getNextNode();

  /**
   * Gets the current link
   *
   * @return The current link
   */
  public Link getCurrentLink();

  /**
   * Gets the next link
   *
   * @return The next link
   */
  public Link getNextLink();

  /**
   * Gets the current depth
   *
   * @return The current depth
   */
  public int getCurrentDepth();

  /**
   * Gets the next depth
   *
   * @return The next depth
   */
  public int getNextDepth();

  /**
   * Gets the current cost
   *
   * @return The current cost
   */
  public double getCurrentCost();

  /**
   * Gets the next cost
   *
   * @return The next cost
   */
  public double getNextCost();

  /**
   * Gets the vector of links for the reconstruction of path
   *
   * @return The vector of links
   */
  public Vector getPathLinkVec();

  /**
   * Gets the vector of nodes for the reconstruction of path
   *
   * @return The vector of nodes
   */
  public Vector getPathNodeVec();

  /**
   * Gets the current duration 
   *
   * @return The current duration
   */
  public double getCurrentDuration(); 

  /**
   * Gets the next duration 
   *
   * @return The next duration
   */
  public double getNextDuration();
  
  /**
   * Visiting order of the nodes for a route through several stops, or null when none is set.
   */
  public Node[] getTspNodeOrder();

  /**
   * One row per node in getTspNodeOrder, holding the start time and the end time at that node.
   */
  public double[][] getTspNodeDuration();
}
