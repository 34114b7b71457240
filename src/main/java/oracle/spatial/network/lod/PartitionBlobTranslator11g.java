package oracle.spatial.network.lod;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.HashMap;

import oracle.spatial.util.Logger;

/**
 * This class translates a binary stored in a BLOB column to the in-memory object of a LogicalPartition, and vice versa,
 * using ObjectInputStream and ObjectOutputStream.
 * <i>getPartitionBlobTranslator()</i> is a static factory method that returns a PartitionBlobTranslator.
 * User data is never written; when the stream says it is included, it is read and skipped.
 */

public class PartitionBlobTranslator11g implements PartitionBlobTranslator{
	
  /**
   * One stateless shared instance, returned by getPartitionBlobTranslator.
   */
  private static final Logger logger = Logger.getLogger(PartitionBlobTranslator11g.class.getName());
  private static PartitionBlobTranslator instance = new PartitionBlobTranslator11g();
  /**
   * Level given to nodes that belong to this partition.
   */
  private static int MIN_LINK_LEVEL = 1;
	
  public static PartitionBlobTranslator getPartitionBlobTranslator(){
    return instance;
  } 
	
  @Override
  public LogicalPartition blobToPartition(String baseSchema, int id, int level, InputStream is, boolean includeUserData) throws LODNetworkException {
    LogicalPartition lp = null;
    try{ 
      // The read order below must match the write order in partitionToBlob exactly: a flag, six
      // counts, then nodes, then links.
      ObjectInputStream ois = new ObjectInputStream(is);
      // user data of each node and link, when included, is stored as a HashMap
      boolean isUserdataIncluded = ois.readBoolean();

      int numberOfInternalNodes = ois.readInt();
      int numberOfExternalNodes = ois.readInt();
      int numberOfInternalLinks = ois.readInt();
      int numberOfBoundaryLinks = ois.readInt();
      // The incoming and outgoing link counts are read only to keep the stream in step; they are
      // not passed to the partition.
      int numberOfIncomingLinks = ois.readInt();
      int numberOfOutgoingLinks = ois.readInt();
      long id_l = 0;

      // External nodes are stored next to internal ones, so both are read in one loop; the same
      // holds for internal and boundary links.
      int lnc = numberOfInternalNodes + numberOfExternalNodes;
      int llc = numberOfInternalLinks + numberOfBoundaryLinks;
      
      lp = new LogicalPartitionImpl(baseSchema,id,level,numberOfInternalNodes,numberOfExternalNodes,numberOfInternalLinks,numberOfBoundaryLinks); 
      
      HashMap userData;
      LogicalNetNode lnode = null;
      LogicalNetLink llink = null;
      for(int i = 0; i < lnc; i++){
        id_l = ois.readLong();
        double cost = ois.readDouble();
        boolean isActive = ois.readBoolean();
        int nodePid = ois.readInt();
        // nodes of other partitions get level -1
        int nodeLevel = MIN_LINK_LEVEL;
        // A node whose stored partition id differs from this partition gets level -1.
        if(nodePid != id) nodeLevel = -1;
        lnode = new LogicalNetNodeImpl(id_l,nodePid,level,cost,isActive,nodeLevel,0,0,null);
        if(isUserdataIncluded){
          // The user data is read only to move past it in the stream and is then dropped, whatever
          // includeUserData says.
          userData = (HashMap)ois.readObject();
        }
        lp.addNode(lnode,nodePid);
      }
      for(int i = 0; i < llc; i++){
        id_l = ois.readLong();
        int l = ois.readInt();
        long sid_l = ois.readLong(); 
        long eid_l = ois.readLong(); 
        double c = ois.readDouble();
        boolean isDi = ois.readBoolean();
        boolean isAct = ois.readBoolean();
        // Links look up their end nodes by id, so every node must be read before any link; a link
        // naming an unread node throws and the whole translation fails.
        llink = new LogicalNetLinkImpl(id_l,lp.getNode(sid_l).getPartitionId(),l,lp.getNode(sid_l),lp.getNode(eid_l),c,isDi,isAct,(CategorizedUserData)null);
        if(isUserdataIncluded){
          userData = (HashMap)ois.readObject();
        }
        lp.addLink(llink);
      }
    }catch(Exception e){
      logger.error("Translating partition " + id + " from Blob failed.");
      throw new LODNetworkException(e);
    }
    return lp;
  }//end of blobToPartition
	
  @Override
  public boolean partitionToBlob(LogicalPartition lp, OutputStream f, boolean isUserdataChanged) throws LODNetworkException {
    ObjectOutputStream oos = null;
    try{
      oos = new ObjectOutputStream(f);

      // The flag is always false, so a reader never expects user data objects after each node or
      // link.
      oos.writeBoolean(false); // user data is never written
        
      oos.writeInt(lp.getNumberOfInternalNodes());
      oos.writeInt(lp.getNumberOfExternalNodes());
      oos.writeInt(lp.getNumberOfInternalLinks());
      oos.writeInt(lp.getNumberOfBoundaryLinks());
      oos.writeInt(lp.getNumberOfIncomingLinks());
      oos.writeInt(lp.getNumberOfOutgoingLinks());
      
      long id_l = 0;

      LogicalNetNode nodes[] = lp.getNodes();
      for(int i = 0; i < nodes.length; i++){
        LogicalNetNode node = nodes[i];
        id_l = node.getId();
        oos.writeLong(id_l);
        oos.writeDouble(node.getCost());
        oos.writeBoolean(node.isActive());
        // The partition id written here lets the reader tell this partition's nodes from nodes of
        // other partitions.
        oos.writeInt(lp.getNodePartitionId(id_l));
      }
	
      LogicalNetLink links[] = lp.getLinks();
      for(int j = 0; j < links.length; j++){
        LogicalNetLink link = links[j];
        id_l = link.getId();
        oos.writeLong(id_l);
        oos.writeInt(link.getLevel());
        oos.writeLong(link.getStartNode().getId());                   
        oos.writeLong(link.getEndNode().getId());
        oos.writeDouble(link.getCost());
        oos.writeBoolean(link.isBidirected());
        oos.writeBoolean(link.isActive());
      }
      // The object stream is closed here so that a failure while writing its last bytes is reported;
      // finally closes it only when an earlier step failed.
      oos.close();
      oos = null;
    }catch(Exception e){
      int partitionId = -1;
      if(lp != null) partitionId = lp.getPartitionId();
      logger.error("Translating partition " + partitionId + " to Blob failed.");
      throw new LODNetworkException(e);
    }
    finally{
      try{
        // Closing the object stream also closes the caller's stream f.
        if(oos != null) oos.close();
      }catch(Exception e){}
    }
    // Always false, since user data is never saved.
    return false;
  }
}
