/*
 * Collects network edits in memory. Node and link changes are grouped into PartitionUpdate objects
 * held in a map keyed by an int, and a side map records the partition id given to each updated
 * node. Two id sets record nodes and links deleted without a level. The level-taking update and
 * delete methods create the PartitionUpdate for their key on first use, so callers need no setup.
 * Lookups by id scan the PartitionUpdates in HashMap order and return the first match.
 */
package oracle.spatial.network.lod;

import java.util.HashMap;
import java.util.Iterator;

public class NetworkUpdate
{
    /**
     * Keyed by the int each caller passes: the update and level-taking delete methods use their
     * partitionLevel argument, and setPartitionUpdate uses its partitionId. The field is
     * package-private, so code in the same package can reach it directly.
     */
    HashMap<Integer, PartitionUpdate> partitionUpdates = new HashMap<Integer, PartitionUpdate>();
    /**
     * Filled only by updateNode and cleared only by the level-taking deleteNode. getNode needs an
     * entry here before it searches.
     */
    private LongHashMap<Integer> nodePartitionIds = new LongHashMap<Integer>();
    /**
     * These two sets are filled only by the single-argument deleteNode and deleteLink; the
     * level-taking deletes leave them untouched.
     */
    private LongHashSet deletedNodes = new LongHashSet();
    private LongHashSet deletedLinks = new LongHashSet();

    public NetworkUpdate()
    {
    }

    public int[] getUpdatedPartitionIds()
    {
        // Array order follows HashMap key iteration, which is unspecified. An empty map gives an
        // empty array.
        int[] partitionIds = new int[partitionUpdates.size()];

        int idx = 0;
        for(Iterator<Integer> iter = partitionUpdates.keySet().iterator(); iter.hasNext();)          
        {
            partitionIds[idx++] = iter.next();
        }

        return partitionIds;
    }

    public PartitionUpdate getPartitionUpdate(int partitionId)
    {
        return partitionUpdates.get(partitionId);
    }
 
    public void setPartitionUpdate(int partitionId, PartitionUpdate partitionUpdate)
    {
        partitionUpdates.put(partitionId, partitionUpdate);
    }

    public void updateNode(LogicalNode node, int partitionLevel, int partitionId)
    {
        // The PartitionUpdate is looked up and created under partitionLevel, and partitionId is
        // passed on to it. For example, updateNode(n, 1, 7) stores n in the entry for key 1 and
        // maps n's id to 7.
        PartitionUpdate partitionUpdate = getPartitionUpdate(partitionLevel);
        if(partitionUpdate == null)
        {
            partitionUpdate = new PartitionUpdate(partitionLevel);
            setPartitionUpdate(partitionLevel, partitionUpdate);
        }

        partitionUpdate.updateNode(node, partitionId);
        nodePartitionIds.put(node.getId(), partitionId);
    }

    public void deleteNode(long nodeId, int partitionLevel)
    {
        PartitionUpdate partitionUpdate = getPartitionUpdate(partitionLevel);
        if(partitionUpdate == null)
        {
            partitionUpdate = new PartitionUpdate(partitionLevel);
            setPartitionUpdate(partitionLevel, partitionUpdate);
        }

        partitionUpdate.deleteNode(nodeId);
        // Only drops the recorded partition id. The node id is not added to deletedNodes, so
        // isNodeDeleted stays false for it.
        nodePartitionIds.remove(nodeId);
    }

    /**
     * Removes the node from every PartitionUpdate that holds it, then records it as deleted even
     * if none held it. Its entry in nodePartitionIds is kept.
     */
    public void deleteNode(long nodeId)
    {
        LogicalNode node = null;
        PartitionUpdate partitionUpdate = null;

        for(Iterator<PartitionUpdate> iter = partitionUpdates.values().iterator(); iter.hasNext();)          
        {
            partitionUpdate = iter.next();

            node = partitionUpdate.getNode(nodeId);
            if(node != null)
            {
                partitionUpdate.deleteNode(nodeId);
            }
        }
        this.deletedNodes.add(nodeId);
    }

    public void updateLink(LogicalLink link, int partitionLevel)
    {
        PartitionUpdate partitionUpdate = getPartitionUpdate(partitionLevel);
        if(partitionUpdate == null)
        {
            partitionUpdate = new PartitionUpdate(partitionLevel);
            setPartitionUpdate(partitionLevel, partitionUpdate);
        }

        partitionUpdate.updateLink(link);
    }

    public void deleteLink(long linkId, int partitionLevel)
    {
        PartitionUpdate partitionUpdate = getPartitionUpdate(partitionLevel);
        if(partitionUpdate == null)
        {
            partitionUpdate = new PartitionUpdate(partitionLevel);
            setPartitionUpdate(partitionLevel, partitionUpdate);
        }

        partitionUpdate.deleteLink(linkId);
    }

    /**
     * As in the node version, the link is removed from every PartitionUpdate that holds it and
     * then recorded in deletedLinks whether or not any held it.
     */
    public void deleteLink(long linkId)
    {
        LogicalLink link = null;
        PartitionUpdate partitionUpdate = null;

        for(Iterator<PartitionUpdate> iter = partitionUpdates.values().iterator(); iter.hasNext();)          
        {
            partitionUpdate = iter.next();

            link = partitionUpdate.getLink(linkId);
            if(link != null)
            {
                partitionUpdate.deleteLink(linkId);
            }
        }
        this.deletedLinks.add(linkId);
    }

    public int getNodePartitionId(long nodeId)
    {
        // -1 marks an id with no recorded partition, so a node stored with partition id -1 looks
        // the same as an unknown one.
        int partitionId = -1;
        if(nodePartitionIds.containsKey(nodeId))
        {
            partitionId = nodePartitionIds.get(nodeId);
        }
        return partitionId;
    }

    public LogicalNode getNode(long nodeId)
    {
        LogicalNode node = null;
        int partitionId = getNodePartitionId(nodeId);
        // A node never passed to updateNode gives null here even if a PartitionUpdate holds it,
        // because no partition id was recorded. The loop stops at the first PartitionUpdate that
        // returns the node.
        if(partitionId != -1)
        {
            for(Iterator<PartitionUpdate> iter = partitionUpdates.values().iterator(); iter.hasNext() && node == null;)
            {
                node = iter.next().getNode(nodeId);
            }
        }
        return node;
    }

    public LogicalLink getLink(long linkId)
    {
        LogicalLink link = null;
        PartitionUpdate partitionUpdate = null;
        // Unlike getNode, this search needs no recorded partition id. The break returns the first
        // match in HashMap iteration order.
        for(Iterator<PartitionUpdate> iter = partitionUpdates.values().iterator(); iter.hasNext();)          
        {
            partitionUpdate = iter.next();
            link = partitionUpdate.getLink(linkId);
            if(link != null)
            {
                break;
            }
        }
        return link;
    }

    public long[] getDeletedNodeIds()
    {
        return deletedNodes.toArray();
    }

    public long[] getDeletedLinkIds()
    {
        return deletedLinks.toArray();
    }  

    public boolean isLinkDeleted(long linkId)
    {
        return deletedLinks.contains(linkId);
    }

    public boolean isNodeDeleted(long nodeId)
    {
        return deletedNodes.contains(nodeId);
    }
}
