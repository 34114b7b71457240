package oracle.spatial.network.lod;

// The element type E must implement both Identifiable and Comparable.
public interface IdentifiablePriorityQueue<E extends Identifiable & Comparable> extends PriorityQueue<E>
{

  /**
   * Returns the queued element with this id, or null if none is queued.
   */
  public E getElement(long id);
  
  /**
   * Replaces the element with the specified id. If the old element does not exist, it inserts the element.
   * @param id
   * @param element
   * @return return the old element
   */
  public E replaceElement(long id, E element);
}
