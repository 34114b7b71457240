package oracle.spatial.network.lod;

/**
* This interface represents a logical sub-path (path extracted from multiple
* networks) in a LOD network data model.
* <p>
* A sub-path contains a logical path in a particular logical network. The
* information of the reference path is derived from the sub-path's start and
* end nodes.
* <p>
* LogicalSubPath objects can be appended to form new LogicalSubPath objects.
*/

public interface LogicalSubPath extends LogicalLightSubPath {

  /**
  * @return The reference logical path
  */
  public LogicalPath getReferencePath();

  /**
  * @return the cost of the sub-path from the start node of the reference path
  *         to internal node j of this sub-path
  */
  public double[] getCostsToNode(int j);

  /////////////////////////   PATH TOPOLOGY MANAGEMENT  //////////////////////

  /**
  * Appends the input sub-path to this one.
  *
  * @param logicalSubPath Logical sub-path to be appended
  *
  * @return The logical sub-path resulting from the appending operation;
  *         null if the two paths were not adjacent.
  *
  * @exception LODNetworkException
  */
  public LogicalSubPath append(LogicalSubPath logicalSubPath)
              throws LODNetworkException;

}
