/*
 * Serializes a LogicalPartition to a byte stream and rebuilds it with Java object streams, using
 * one fixed field order: a marker, the translator name with its length, a user-data flag, six
 * counts, then one record per node and one per link. blobToPartition reads fields in exactly the
 * order partitionToBlob writes them, so any change to one side must be made to the other. It
 * checks the marker and the name before it reads anything else. Only user data of category 0 is
 * stored, as at most one serialized UserData object after each record. The class has no instance
 * fields, so one shared instance serves every caller.
 */
package oracle.spatial.network.lod;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

import java.util.Iterator;

import oracle.spatial.util.Logger;

/**
 * The default implementation of PartitionBlobTranslator for 11gR2.
 */
public class PartitionBlobTranslator11gR2 implements PartitionBlobTranslator
{
  /**
   * Used only in the two catch blocks, to report which partition failed to translate.
   */
  private static final Logger logger = 
    Logger.getLogger(PartitionBlobTranslator11gR2.class.getName());

  /**
   * Singleton returned by getPartitionBlobTranslator.
   */
  private static PartitionBlobTranslator instance = new PartitionBlobTranslator11gR2();
  /**
   * Written after the marker and compared case-insensitively on read; a BLOB carrying any other
   * name is rejected as a translator mismatch.
   */
  private static final String TRANSLATOR_NAME = "PartitionBlobTranslator11gR2";
  /**
   * Marker written char by char with no length prefix, so the reader takes its length from this
   * constant.
   */
  private static final String TRANSLATOR = "TRANSLATOR";
  /**
   * The only user data category that is stored, restored and registered on the partition.
   */
  private static final int DEFAULT_USER_DATA_CATEGORY = 0;

  /**
   * Gets the default PartitionBlobTranslator.
   * @return the PartitionBlobTranslator
   */
  public static PartitionBlobTranslator getPartitionBlobTranslator()
  {
    return instance;
  }

  /** {@inheritDoc} */
  public LogicalPartition blobToPartition(String networkId, int partitionId, int linkLevel,
                                          InputStream is, boolean loadUserData)
    throws LODNetworkException
  {
    LogicalPartition partition = null;
    
    try 
    {      
      // Reads the object stream header that partitionToBlob's ObjectOutputStream wrote; input
      // without it fails here and is rewrapped by the catch.
      ObjectInputStream ois = new ObjectInputStream(is);
      
      //read translator
      int len = TRANSLATOR.length();
      char[] bb = new char[len];
      for (int i = 0; i < bb.length; i++) 
      {
        bb[i] = ois.readChar();
      }

      if(!(new String(bb)).equalsIgnoreCase(TRANSLATOR)) 
      {
        LODNetworkException lnex = 
          new LODNetworkException("Translator version info not found in BLOB.");
        throw lnex;
      }
      
      //read translator name
      len = ois.readInt();
      
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < len; i++) 
      {
        sb.append(ois.readChar());
      }
      
      String translatorName = sb.toString();
      if(!TRANSLATOR_NAME.equalsIgnoreCase(translatorName)) 
      {
        LODNetworkException lnex = 
          new LODNetworkException("Translator mismatch: BLOB was created " +
                                  "by a different translator, " + translatorName);
        throw lnex;
      }
      
      // When true, each node and link record is followed by one serialized object, so the flag
      // must be known before any record is read.
      boolean userDataLoaded = ois.readBoolean();      
      //numberOfNodes
      int numberOfInternalNodes = ois.readInt();
      int numberOfExternalnodes = ois.readInt();
      
      //numberOfLinks
      int numberOfInternalLinks = ois.readInt();
      int numberOfBoundaryLinks = ois.readInt();
      
      //number of incoming and outgoing links
      int numberOfInLinks = ois.readInt();
      int numberOfOutLinks = ois.readInt();

      
      // Node records cover internal and external nodes alike: 10 internal and 3 external nodes
      // mean 13 node records, and link records follow only after all 13.
      int numberOfNodes = numberOfInternalNodes + numberOfExternalnodes;
      int numberOfLinks = numberOfInternalLinks + numberOfBoundaryLinks;
      
      partition = LODNetworkFactory.createLogicalPartition(networkId, 
                                                           partitionId, linkLevel, 
                                                           numberOfInternalNodes, 
                                                           numberOfExternalnodes,
                                                           numberOfInternalLinks, 
                                                           numberOfBoundaryLinks);
      LogicalNetNode startNode = null;
      LogicalNetNode endNode = null;


      // 1 only when the caller wants user data and the BLOB holds it. If the BLOB holds it but
      // loadUserData is false, the objects are still read below to keep the stream aligned, then
      // discarded.
      int cndLen = loadUserData && userDataLoaded ? 1 : 0;

      // add nodes
      for (int i = 0; i < numberOfNodes; i++) 
      {
        long nodeId = ois.readLong();
        double nodeCost = ois.readDouble();
        boolean nodeActive = ois.readBoolean();
        int nodePartitionId = ois.readInt();        
        int maxLinkLevel = ois.readInt();
        int nodeInLinksCount = ois.readInt();
        int nodeOutLinksCount = ois.readInt();

        // Each node's UserData is wrapped as the single category of a CategorizedUserDataImpl.
        UserData userData = null;
        if (userDataLoaded) 
        {
          //assume one category per node partition
          userData = (UserData)ois.readObject();
        }

        CategorizedUserData categorizedUserData = null;
        if (cndLen == 1 && userData != null) 
        {
          UserData[] userDatas = new UserData[1];
          userDatas[0] = userData;
          categorizedUserData = new CategorizedUserDataImpl(userDatas);
        }
        //nodes outside this partition get no max link level
        if (nodePartitionId != partitionId)
        {
          // The stored value is overridden, so a node owned by another partition always gets -1.
          maxLinkLevel = -1;
        }
        LogicalNetNode node = 
          new LogicalNetNodeImpl(nodeId, nodePartitionId, linkLevel, nodeCost, 
                                 nodeActive, maxLinkLevel, nodeInLinksCount, 
                                 nodeOutLinksCount, categorizedUserData);
        partition.addNode(node, nodePartitionId);
      }

      // add links
      for (int i = 0; i < numberOfLinks; i++) 
      {
        long linkId = ois.readLong();
        int level = ois.readInt();
        long startNodeId = ois.readLong();
        long endNodeId = ois.readLong();

        double linkCost = ois.readDouble();
        boolean linkBidirected = ois.readBoolean();
        boolean linkActive = ois.readBoolean();

        UserData userData = null;
        if (userDataLoaded) 
        {
          userData = (UserData)ois.readObject();
        }
        CategorizedUserData categorizedUserData = null;
        if (cndLen == 1 && userData != null) 
        {
          UserData[] userDatas = new UserData[1];
          userDatas[0] = userData;
          categorizedUserData = new CategorizedUserDataImpl(userDatas);
        }

        // Endpoints are looked up by id among the nodes already added above.
        startNode = partition.getNode(startNodeId);
        endNode = partition.getNode(endNodeId);

        // The link's partition id is taken from its start node.
        LogicalNetLink link = 
          new LogicalNetLinkImpl(linkId, partition.getNode(startNodeId).getPartitionId(),
                                 level, startNode, endNode, linkCost, linkBidirected,
                                 linkActive, categorizedUserData);
        partition.addLink(link);
      }
      if(cndLen == 1) 
      {
        // Category 0 is registered only when user data was attached to the nodes and links above.
        partition.addUserDataCategory(DEFAULT_USER_DATA_CATEGORY);
      }      
    } 
    catch (Exception ex) 
    {
      // Every failure is logged and rewrapped, including the marker and name checks, whose own
      // exception reaches the caller nested inside a new LODNetworkException.
      logger.error("Translating partition " + partitionId + " from Blob failed.");
      logger.error(ex);
      throw new LODNetworkException(ex);      
    }
    return partition;
  }

  /** {@inheritDoc} */
  public boolean partitionToBlob(LogicalPartition partition, OutputStream os,
                                 boolean storeUserData)
    throws LODNetworkException
  {
    ObjectOutputStream oos = null;
    
    try 
    {
      // Closing this stream in finally also closes the caller's OutputStream, because
      // ObjectOutputStream.close closes the stream it wraps.
      oos = new ObjectOutputStream(os);
      //mark translator
      char[] bb = TRANSLATOR.toCharArray();      
      for (int i = 0; i < bb.length; i++) 
      {
        oos.writeChar(bb[i]);
      }
      
      //write translator name
      int len = TRANSLATOR_NAME.length();
      // Length prefix telling the reader how many chars of name follow.
      oos.writeInt(len);
      char[] cc = TRANSLATOR_NAME.toCharArray();
      for (int i = 0; i < cc.length; i++) 
      {
        oos.writeChar(cc[i]);
      }
      
      // User data is written only when the caller asks for it and category 0 is loaded; the
      // returned value tells the caller which case applied.
      boolean userDataLoaded = 
        partition.isUserDataCategoryLoaded(DEFAULT_USER_DATA_CATEGORY) & storeUserData;
      
      oos.writeBoolean(userDataLoaded);
      
      //write number of nodes and number of external nodes
      oos.writeInt(partition.getNumberOfInternalNodes());
      oos.writeInt(partition.getNumberOfExternalNodes());

      //write number of links and number boundary links
      oos.writeInt(partition.getNumberOfInternalLinks());
      oos.writeInt(partition.getNumberOfBoundaryLinks());

      //write number of in links and number of out links
      oos.writeInt(partition.getNumberOfIncomingLinks());
      oos.writeInt(partition.getNumberOfOutgoingLinks());

      Iterator iter = null;
      Iterator iter1 = null;

      //write nodes
      LogicalNetNode[] nodes = partition.getNodes();
      for (int i = 0; i < nodes.length; i++)
      {
        LogicalNetNode node = nodes[i];
        long nodeId = node.getId();
        oos.writeLong(nodeId);
        oos.writeDouble(node.getCost());
        oos.writeBoolean(node.isActive());
        // Partition id comes from the partition, not the node; the reader compares it with its own
        // partition id to mark external nodes.
        oos.writeInt(partition.getNodePartitionId(nodeId));
        oos.writeInt(node.getMaxLinkLevel());
        oos.writeInt(node.getNumberOfInLinks());
        oos.writeInt(node.getNumberOfOutLinks());
        
        // A null UserData is still written when the node has no categorized data, so every record
        // carries exactly one object while the flag is set.
        if (userDataLoaded)
        {
          UserData userData = null;
          CategorizedUserData categorizedUserData = node.getCategorizedUserData(); 
          if (categorizedUserData != null)
          {
            userData = categorizedUserData.getUserData(DEFAULT_USER_DATA_CATEGORY);
          }
          oos.writeObject(userData);
        }        
      }
      
      //write links
      LogicalNetLink[] links = partition.getLinks();
      for (int i = 0; i < links.length; i++)
      {
        LogicalNetLink link = links[i];
        oos.writeLong(link.getId());
        oos.writeInt(link.getLevel());
        // Endpoints are stored only as ids and resolved by the reader against the node records
        // written above.
        oos.writeLong(link.getStartNode().getId());
        oos.writeLong(link.getEndNode().getId());
        oos.writeDouble(link.getCost());
        oos.writeBoolean(link.isBidirected());
        oos.writeBoolean(link.isActive());

        if (userDataLoaded)
        {
          UserData userData = null;
          CategorizedUserData categorizedUserData = link.getCategorizedUserData(); 
          if (categorizedUserData != null)
          {
            userData = categorizedUserData.getUserData(DEFAULT_USER_DATA_CATEGORY);
          }
          oos.writeObject(userData);
        }          
      }

      // Pushes buffered bytes to os before the method returns.
      oos.flush();
      return userDataLoaded;      
    }
    catch (Exception ex) 
    {
      // -1 stands in for the partition id in the log message when partition is null.
      int partitionId = -1;
      if(partition != null) 
      {
        partitionId = partition.getPartitionId();
      }
      logger.error("Translating partition " + partitionId + " to Blob failed.");
      logger.error(ex);
      LODNetworkException lodex = new LODNetworkException(ex);
      throw lodex;      
    } 
    finally 
    {
      try{
        if (oos != null)
        {
          oos.close();
        }
        
      } catch (Exception e){
        //failures on close are ignored
      }
    }
  }
}
