package oracle.spatial.network.lod.util;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.lod.LODNetworkException;
import oracle.spatial.network.lod.LogicalNetLink;
import oracle.spatial.network.lod.LogicalNetNode;
import oracle.spatial.network.lod.LogicalPartition;
import oracle.spatial.network.lod.NetworkIO;
import oracle.spatial.network.lod.SpatialNetLink;
import oracle.spatial.network.lod.SpatialNetNode;

/**
 * Partition utilities.
 */
public class PartitionUtility
{
  // bytes of a node: id, maximum link level and active flag
  private static final long NODE_BYTES = 8 + 4 + 1;
  // bytes of a link: id, start and end node ids, link level, active and bidirected flags
  private static final long LINK_BYTES = 8 + 8 + 8 + 4 + 1 + 1;
  // bytes of a cost or of an ordinate
  private static final long DOUBLE_BYTES = 8;

  // private constructor
  private PartitionUtility()
  {
  }

  /**
   * Estimates the size in bytes of a partition as the NetworkIO reads it: its nodes and links
   * (internal and external), with their costs and geometries if asked for. User data is not
   * counted.
   *
   * @param io the NetworkIO to read the partition with
   * @param partitionId the partition id
   * @param linkLevel the link level of the partition (LODNetworkWrapper.getPartitionSize calls
   * it maxNodeThreshold, as its blob procedures call the link level they hand on to the NetworkIO)
   * @param includeGeometry whether the geometries of the nodes and links count
   * @param includeCost whether the costs of the nodes and links count
   * @return the estimated size in bytes
   * @throws LODNetworkException
   */
  public static long partitionSize(NetworkIO io, int partitionId, int linkLevel,
    boolean includeGeometry, boolean includeCost) throws LODNetworkException
  {
    LogicalPartition partition;
    if (includeGeometry)
      partition = io.readSpatialPartition(partitionId, linkLevel, false);
    else
      partition = io.readLogicalPartition(partitionId, linkLevel, false);

    // With costs a node counts 13 + 8 = 21 bytes and a link 30 + 8 = 38 bytes. Without costs they
    // count 13 and 30.
    long nodeBytes = NODE_BYTES + (includeCost ? DOUBLE_BYTES : 0);
    long linkBytes = LINK_BYTES + (includeCost ? DOUBLE_BYTES : 0);
    long size = 0;

    LogicalNetNode[] nodes = partition.getNodes();
    for (int i = 0; i < nodes.length; i++)
    {
      size += nodeBytes;
      if (includeGeometry)
        size += geometrySize(((SpatialNetNode) nodes[i]).getGeometry());
    }
    LogicalNetLink[] links = partition.getLinks();
    for (int i = 0; i < links.length; i++)
    {
      size += linkBytes;
      if (includeGeometry)
        size += geometrySize(((SpatialNetLink) links[i]).getGeometry());
    }
    return size;
  }

  // bytes of the ordinates of a geometry
  private static long geometrySize(JGeometry geom)
  {
    if (geom == null)
      return 0;
    // Each ordinate is one double. For example, a line of 4 points in 2 dimensions counts 4 * 2 *
    // 8 = 64 bytes.
    return geom.getNumPoints() * geom.getDimensions() * DOUBLE_BYTES;
  }
}
