package oracle.spatial.network;

import java.util.IdentityHashMap;

/**
 * Records the changes made to a network since it was built or loaded: the elements (nodes,
 * links, paths, subpaths, metadata, user data entries) added, modified or deleted. Each element
 * is kept once, under its net change: modifying an added element leaves it added, deleting an
 * added element drops it from the record, and adding a deleted element back counts as a
 * modification. A new cache records nothing. Null elements are not recorded.
 */
class NetworkCache
{
  /**
   * Elements are keyed in an IdentityHashMap, so they are matched by reference, not by equals.
   */
  private static final int ADDED    = 0;
  private static final int MODIFIED = 1;
  private static final int DELETED  = 2;

  private Network p_network;

  // element -> ADDED, MODIFIED or DELETED
  private IdentityHashMap p_changes = new IdentityHashMap();

  public NetworkCache(Network network)
  {
    p_network = network;
  }

  public void addNetworkElement(Object element)
  {
    if (element == null)
      return;
    // DELETED then added becomes MODIFIED; an element already ADDED or MODIFIED keeps its record.
    Integer change = (Integer)p_changes.get(element);
    if (change != null && change.intValue() == DELETED)
      p_changes.put(element, new Integer(MODIFIED));
    else if (change == null)
      p_changes.put(element, new Integer(ADDED));
  }

  public void modifyNetworkElement(Object element)
  {
    if (element == null)
      return;
    // An existing record wins: ADDED stays ADDED and DELETED stays DELETED.
    if (!p_changes.containsKey(element))
      p_changes.put(element, new Integer(MODIFIED));
  }

  public void deleteNetworkElement(Object element)
  {
    if (element == null)
      return;
    // ADDED then deleted leaves no record; MODIFIED or DELETED then deleted becomes DELETED.
    Integer change = (Integer)p_changes.get(element);
    if (change != null && change.intValue() == ADDED)
      p_changes.remove(element);
    else
      p_changes.put(element, new Integer(DELETED));
  }

  /**
   * Returns the number of elements with a recorded change.
   */
  public int size()
  {
    return p_changes.size();
  }
}
