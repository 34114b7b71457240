package oracle.spatial.network.lod;

/**
 * General priority queue interface which is similar to java.util.Queue. 
 *
 * @param <E> the element type
 */
public interface PriorityQueue<E extends Comparable> {

  /**
   * Removes all the element in queue.
   */
  public void clear();

  /**
   * Gets the size.
   * @return
   */
  public int size();

  /**
   * Inserts an element with given cost into queue.
   * @param x
   */
  public void insert(E x);

  /**
   * Checks queue is empty or not.
   * @return
   */
  public boolean isEmpty();

  /**
   * Gets the min element.
   * @return
   */
  public E findMin();

  /**
   * Deletes min element.
   * @return
   */
  public E deleteMin();
}
