package oracle.spatial.network;

/**
 * Every operation delegates to the BinaryHeap this queue owns. The copy constructor builds a new
 * heap from another queue's heap, and toVector drains that copy instead of this queue.
 */
class PriorityQueue
{
  /**
   * Constructor that creates a new priority queue of specified size. 
   */
  protected PriorityQueue( int capacity )
  {
    p_bHeap = new BinaryHeap( capacity );
  }

  protected PriorityQueue( PriorityQueue pQueue )
  {
    p_bHeap = new BinaryHeap(pQueue.p_bHeap);
  }
  
  
  /**
   * Constructor that creates a new priority queue of default size. 
   */
  protected PriorityQueue()
  {
    // The default capacity is 10000.
    this( DEFAULT_CAPACITY );
  }
  
  /**
   * Returns true if the queue is empty, false otherwise. 
   */
  protected boolean isEmpty()
  {
    return p_bHeap.isEmpty();
  }
  
  /**
   * Inserts a new item into the queue.
   */
  protected void insert( Comparable element)
  {
    p_bHeap.insert( element );
  }
  
  /**
   * Returns the root of the heap, but leaves the queue undisturbed. 
   */
  protected Comparable findMin()
  {
    return p_bHeap.findMin();
  }
  
  /**
   * Returns the root of the heap and removes it from the queue.
   */
  protected Comparable deleteMin()
  {
    return p_bHeap.deleteMin();
  }
  
  /**
   *  Returns the number of elements in the queue.
   */
  protected int size()
  {
    return p_bHeap.size();
  }
  
  /**
   * Removes all elements from the queue. 
   */
  protected void clear()
  {
    p_bHeap.clear();
  }
  
  /**
   * Returns the index of a particular element in the queue. 
   */
  protected int findElementIndex( Comparable element )
  {
    return p_bHeap.findElementIndex( element );
  }
  
  /**
   * Deletes a specific element
   */
  protected void deleteElementAt( int i )
  {
    p_bHeap.deleteElementAt( i );
  }
  
  /**
   * Deletes all elements greater than a specific element. 
   */
  protected void deleteMax( int index )
  {
    p_bHeap.deleteMax( index );
  }
  
  protected Comparable deleteMax()
  {
    return p_bHeap.deleteMax();
  }
  
  protected boolean contains( Comparable element )
  {
    return p_bHeap.contains( element );
  }
  
  protected boolean validate()
  {
    return p_bHeap.validate();
  }
  
  /**
   * Returns null, not an empty Vector, when the queue is empty. Otherwise elements come out in
   * deleteMin order, smallest first by compareTo.
   */
  protected java.util.Vector toVector()
  {
    if( this.size() == 0 )
      return null;
    java.util.Vector v = new java.util.Vector(); 
    // Do not touch the original queue
    // Make a new queue and pop the elements out
    PriorityQueue pq2 = new PriorityQueue( this );
    Comparable n = null;
    // The loop ends at the first null from deleteMin, so the heap must return null once it is
    // drained.
    while( (n = pq2.deleteMin()) != null )
      v.addElement( n );
    pq2 = null;
    return v;
  }  

  private BinaryHeap p_bHeap;
  private static final int DEFAULT_CAPACITY = 10000;
}
