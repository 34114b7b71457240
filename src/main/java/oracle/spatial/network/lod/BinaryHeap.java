package oracle.spatial.network.lod;

/**
 * Returns a binary heap (min or max) implementation that allows insert and deleteMin operations. The
 * deleteMin method returns and removes the smallest element in the heap (in the case of a min-heap) or
 * the largest (in the case of a max-heap). A heap can be created with an optional initial default size
 * and an implementation of an IndexKeeper that keeps track of heap indexes.
 */
public class BinaryHeap<E extends Comparable> implements PriorityQueue<E>
{
  /**
   * Callback that is told each slot a non-null element is written to, so a caller can track where
   * its elements sit in the heap.
   */
  protected interface IndexKeeper<E>
  {
    void setIndex(E element, int index);
  }
  protected static final int DEFAULT_CAPACITY = 10000;
  boolean isMinHeap = true;
  /**
   * Slot 0 is never used: the root is at 1, the children of slot i are at 2i and 2i+1, and its
   * parent is at i/2. For example, slot 5 has parent 2 and children 10 and 11.
   */
  protected Object[] heap;
  protected int size;
  protected IndexKeeper indexKeeper;
  /**
   * Constructs a binary heap implementation of a minimum priority queue.
   */
  public BinaryHeap() {
    this(true);
  }
  /**
   * Constructs a binary heap implementation of a minimum (or maximum) priority queue.
   *
   * @param minHeap True for a minimum heap, false for a maximum heap.
   */
  public BinaryHeap(boolean minHeap) {
    this(DEFAULT_CAPACITY, minHeap);
  }
  /**
   * Constructs a binary heap implementation of a minimum priority queue with a specified default size.
   *
   * @param size int Initial capacity of heap
   */
  public BinaryHeap(int size) {
    this(size, true);
  }
  /**
   * Constructs a binary heap implementation of a minimum (or maximum) priority queue with a specified default size.
   *
   * @param size int Initial capacity of heap.
   * @param minHeap Whether the heap is a min-heap or max-heap implementation.
   */
  public BinaryHeap(int size, boolean minHeap) {
    this(size, null, minHeap);
  }
  /**
   * Constructs a binary heap implementation of a minimum priority queue with a specified default size.  The
   * binary heap maintains an implementation of the IndexKeeper interface that provides additional functionality
   * in the maintenance of the binary heap.
   *
   * @param size int Initial capacity of heap
   * @param keeper IndexKeeper 
   */
  public BinaryHeap(int size, IndexKeeper keeper) {
    this(size, keeper, true);
  }
  /**
   * Constructs a binary heap implementation of a minimum (or maximum) priority queue with a specified default size.  The
   * binary heap maintains an implementation of the IndexKeeper interface that provides additional functionality
   * in the maintenance of the binary heap.
   *
   * @param size int Initial capacity of heap.
   * @param keeper IndexKeeper 
   * @param minHeap Whether the heap is a min-heap or max-heap implementation.
   */
  @SuppressWarnings("unchecked")
  public BinaryHeap(int size, IndexKeeper keeper, boolean minHeap) {
    isMinHeap = minHeap;
    if (size < 1)
      size = DEFAULT_CAPACITY;
    this.size = 0;
    // One extra slot because index 0 is unused, so a requested size of 10 gives an 11-slot array
    // holding 10 elements. A size below 1 falls back to the default.
    heap = new Object[size + 1];
    indexKeeper = keeper;
  }
  /**
   * Returns the capacity of the heap.
   *
   * @return int heap capacity.
   */
  protected int getCapacity(){
    return heap.length;
  }
  /**
   * Inserts an element in the heap.
   *
   * @param x element
   */
  public void insert(E x) {
    // Capacity is checked before size is incremented, so slot size+1 always exists when the
    // element is written.
    if (isFull())
      expand();
    this.size++;
    setElementAtIndex(size, x);
    percolateUp(size, x);
  }
  /**
   * Deletes and returns the minimum element of the heap.
   *
   * @return element
   */
  public E deleteMin() {
    // For a max-heap this returns the largest element.
    return deleteElementAt(1);
  }
  /**
   * Represents if queue contains queue elements.
   *
   * @return contains elements.
   */
  public boolean isEmpty() {
    return this.size == 0;
  }
  /**
   * Retrieve the element at specified index in heap.
   * 
   * @return element at index
   */
  @SuppressWarnings("unchecked")
  public E getElementAtIndex(int index) {
    return (E)heap[index];
  }
  /**
   * Puts an element at the specified index in the heap.
   * Calls setIndex on any IndexKeeper implemented by the heap.
   * 
   * @param index index position
   * @param element element 
   */
  protected void setElementAtIndex(int index, E element) {
    heap[index] = element;
    if (indexKeeper != null && element != null)
      indexKeeper.setIndex(element, index);
  }
  /**
   * Moves an element up the heap from the specified index.
   * 
   * @param index index position
   */
  @SuppressWarnings("unchecked")
  protected void percolateUp(int index) {
    percolateUp(index, (E)heap[index]);
  }
  /**
   * Moves an element up the heap from the specified index.
   * 
   * @param index index position
   * @param x element
   */
  @SuppressWarnings("unchecked")
  protected void percolateUp(int index, E x) {
    // Hole technique: parents are shifted down into the hole and x is written once at the end.
    // Every shift goes through setElementAtIndex, so the IndexKeeper sees each new position. The
    // strict comparison stops at equal keys, so x never rises past an equal parent.
    int startIndex = index;
    int parentIdx = index / 2;
    if (isMinHeap) {
      for (; index > 1 && x.compareTo((E)heap[parentIdx]) < 0;
           index /= 2, parentIdx /= 2)
        setElementAtIndex(index, (E)heap[parentIdx]);
    }
    else {
      for (; index > 1 && x.compareTo((E)heap[parentIdx]) > 0;
           index /= 2, parentIdx /= 2)
        setElementAtIndex(index, (E)heap[parentIdx]);
    }
    setElementAtIndex(index, x);
  }
  /**
   * Moves an element down the heap from the specified index.
   * 
   * @param index index position
   */
  @SuppressWarnings("unchecked")
  protected void percolateDown(int index) {
    int hole = index;
    E x = (E)heap[hole];
    int child = hole * 2;
    if (isMinHeap) {
      while (child <= size) {
        // Checking child < size guards that a right child exists; the smaller child (the larger
        // one in a max-heap) is the one that may move up.
        if (child < size && ((E)heap[child + 1]).compareTo((E)heap[child]) < 0)
          child++;
        // Equal keys stop the descent, which avoids needless moves and keeper callbacks.
        if (((E)heap[child]).compareTo(x) >= 0)
          break;
        setElementAtIndex(hole, (E)heap[child]);
        hole = child;
        child = hole * 2;
      }
    }
    else {
      while (child <= size) {
        if (child < size && ((E)heap[child + 1]).compareTo((E)heap[child]) > 0)
          child++;
        if (((E)heap[child]).compareTo(x) <= 0)
          break;
        setElementAtIndex(hole, (E)heap[child]);
        hole = child;
        child = hole * 2;
      }
    }
    setElementAtIndex(hole, x);    
  }
  /**
   * Clears the heap.
   */
  public void clear() {
    size = 0;
  }
  /**
   * Checks whether the heap is full.
   * 
   * @return is heap full
   */
  private boolean isFull() {
    // Full when every slot from 1 to length-1 is occupied.
    return this.size == heap.length - 1;
  }
  /**
   * Returns current number of entries in the heap.
   *
   * @return int number of entries
   */
  public int size() {
    return size;
  }
  /**
   * Returns the top element of the heap.
   *
   * @return element
   */
  @SuppressWarnings("unchecked")
  public E findMin() {
    // Returns the largest element for a max-heap; null when empty.
    return isEmpty() ? null : (E)heap[1];
  }
  /**
   * Deletes and returns the element at the specified index from the heap.
   * 
   * @param index index position
   * 
   * @return element
   */
  @SuppressWarnings("unchecked")
  protected E deleteElementAt(int index) {
    if (isEmpty())
      return null;
    // An empty heap or an index outside 1..size gives null instead of an exception.
    if (index <= 0 || index > size)
      return null;
    E val = (E)heap[index];
    // The last element fills the vacated slot. The old last slot is then nulled; the keeper is not
    // called for null.
    setElementAtIndex(index, (E)heap[size]);
    setElementAtIndex(size, null);
    this.size--;
    if (this.size > 1)
      percolateDown(index);
    return val;
  }
  /**
   * Expands the capacity of the heap. 
   */
  private void expand() {
    // Doubles the array length, e.g. 11 slots become 22 (21 usable). Slot 0 is skipped in the
    // copy.
    Object[] tmp = new Object[heap.length * 2];
    System.arraycopy(heap, 1, tmp, 1, this.size);
    heap = tmp;
  }
  /**
   * Returns a string representation of heap. 
   */
  @Override
  public String toString() {
    StringBuilder buf = new StringBuilder();
    buf.append("Binary Heap:\n");
    for (int x = 1; x <= size(); x++)
      buf.append("  [" + x + "]: " + heap[x]);
    buf.append("\n");
    return buf.toString();
  }
  
  @SuppressWarnings("unchecked")
  protected boolean validate() {
    if (isEmpty())
      return true;
    int size = size();
    // Only slots up to size/2 have children.
    for (int i = 1; i <= size / 2; i++) {
      if (i * 2 + 1 <= size &&
          (((E)heap[i]).compareTo((E)heap[i * 2]) > 0 ||
           ((E)heap[i]).compareTo((E)heap[i * 2 + 1]) > 0))
        return false;
    }
    return true;
  }
}
