package oracle.spatial.network;

/**
  * Binary min-heap of Comparable values, stored in an array
  * starting at index 1.
  */

class BinaryHeap
{
  /**
   * Default number of elements held before the first expansion.
   */
  private static final int DEFAULT_CAPACITY = 10000;

  /**
   * Slot 0 is unused. The root sits at 1, the children of i at 2i and 2i+1, and the parent of i at
   * i/2.
   */
  private Comparable [] p_values; 
  private int p_capacity; 
  /**
   * Fixed growth step, set once from the initial capacity and never changed afterwards.
   */
  private int p_expandSize; 
  private int p_currentSize; 


    protected BinaryHeap()
    {
      this(DEFAULT_CAPACITY);
    }


    protected BinaryHeap(int capacity)
    {
      p_currentSize = 0;
      // One extra slot is allocated because index 0 is unused.
      p_capacity    = capacity;
      // Make the expansion size one element bigger than the capacity
      p_expandSize  = p_capacity + 1;
      p_values      = new Comparable[p_capacity + 1];
    }


    // Shallow copy
    protected BinaryHeap(BinaryHeap bh)
    { 
      // The array is copied, but the elements are shared with the source heap.
      p_currentSize = bh.p_currentSize;
      p_capacity    = bh.p_capacity;
      p_expandSize  = bh.p_expandSize;
      p_values      = new Comparable[bh.p_values.length];
      System.arraycopy(bh.p_values, 0, p_values, 0, bh.p_values.length);
    }


    /////////////////////
    // Component Methods
    /////////////////////

    protected void clear()
    {
      p_currentSize   = 0;
      p_values        = new Comparable[p_capacity + 1];
    }


    protected boolean isEmpty()
    {
      return p_currentSize == 0;
    }


    protected boolean isFull()
    {
      // An insert into a full heap triggers expansion first.
      return p_currentSize == p_capacity;
    }


    protected int size()
    {
      return (p_currentSize);
    }

    protected boolean contains(Comparable v)
    {
      // Index 0 means "not found", since real entries start at 1.
      if (findElementIndex(v) > 0) return true;

      return false;
    }


    protected void insert(Comparable v)
    {
      if (isFull()) expand();

        // Percolate up
        int hole;
        // The new element starts in the first free slot and moves up while it is smaller than its
        // parent; each parent it passes shifts down into the hole.
        for (hole = ++p_currentSize; hole > 1 && 
            v.compareTo(p_values[hole/2]) <0; hole /= 2)
            p_values[hole] = p_values[hole/2];

        p_values[hole] = v;
    }


    protected Comparable findMin()
    {
      if (isEmpty()) return null;

      return p_values[1];
    }


    protected Comparable deleteMin()
    {
      if (isEmpty()) return null;

        Comparable minItem = findMin();
        // The last element fills the root before sinking, which keeps the tree complete.
        p_values[1] = p_values[p_currentSize--];

        percolateDown(1);
        return minItem;
    }


    /**
     * Search the entire contents of the heap looking 
     * for the target element.
     */
    protected int findElementIndex(Comparable v)
    {
      // Check if empty or not found
      if (isEmpty())
        return 0;

      // Use an internal search method for a sub
      // part of the array
      return indexSearch(v,1);
    }


    private int indexSearch(Comparable v, int startIdx)
    {
      // Bail if not here, use traversal optimization
      int result = v.compareTo(p_values[startIdx]);
      // Heap order makes every descendant at least as large as its ancestor, so a smaller target
      // cannot be in this subtree.
      if (result < 0)
        return 0;
      // Equal by compareTo is not enough; the element must also satisfy equals, otherwise the
      // search continues into children holding equal keys.
      if (result == 0 && p_values[startIdx].equals(v))
        return startIdx;             // Found

      // Otherwise check the sub-trees
      int retval = 0;

      // A child index beyond the size means the subtree is empty.
      if (startIdx*2 > size())
        return 0;
      if ((retval = indexSearch(v,startIdx*2)) == 0)
      {
        if (startIdx*2+1 > size())
          return 0;
        retval = indexSearch(v,startIdx*2+1);
      }

      return retval;
    }


    /**
     * Remove the element at the given index, moving the last
     * element into its place and restoring the heap order.
     */
    protected void deleteElementAt(int index)
    {
      if (isEmpty()) 
        return;
      // Indexes outside 1..size are ignored.
      if (index <= 0 || index > p_currentSize)
        return;

        // If the moved last element is smaller than the removed one, it may violate order with its
        // parent, so it moves up; otherwise it may violate order with its children, so it moves
        // down.
        boolean percolateDownNeeded = true;

        // Before or after?
        if (p_values[p_currentSize].compareTo(p_values[index]) < 0)
          percolateDownNeeded = false;

      p_values[index] = p_values[p_currentSize--];

      if (percolateDownNeeded)
        percolateDown(index);
      else
        percolateUp(index);
    }


    private void expand()
    {
      // Slot 0 is still reserved, hence the +1.
      Comparable [] tmp = new Comparable[p_capacity + p_expandSize + 1];

      // Copies slot 0 through the old capacity, which holds every element.
      System.arraycopy(p_values, 0, tmp, 0, p_capacity + 1);

      p_capacity += p_expandSize;
      p_values    = null;
      p_values    = tmp;
    }

    private void percolateDown(int hole)
    {
      int child;
      Comparable tmp = p_values[hole];

      for (; hole*2 <= p_currentSize; hole = child)
      {
          child = hole * 2;
          // The smaller of the two children is picked; the right child exists only when child is
          // not the last index.
          if (child != p_currentSize && 
                 p_values[child+1].compareTo(p_values[child]) < 0)
            child++;
          if (p_values[child].compareTo(tmp) < 0)
            p_values[hole] = p_values[child];
          else
            break;
      }
      // The saved element lands in the final hole, so only one write per level is needed.
      p_values[hole] = tmp;
    }


    // Very similar to above 
    private void percolateUp(int hole)
    {
      Comparable tmp = p_values[hole];

      // The element moves up while it is smaller than its parent.
      for(; hole > 1 && tmp.compareTo(p_values[hole/2]) < 0; hole /= 2)
        p_values[hole] = p_values[hole/2];

      p_values[hole] = tmp;
      return;
    }


    // Simple string rep
    public String toString()
    {
      StringBuffer sb = new StringBuffer();
      sb.append("Binary Heap:\n");
      for (int j = 1; j <= size(); j++)
        sb.append("  ["+j+"]: "+p_values[j]);
      sb.append("\n");

      return(sb.toString());
    }


    // Simple internal validation of the elements
    protected boolean validate()
    {
        if (isEmpty()) return true;

        int size = size();

        // Check each parent against both of its children
        for (int i = 1; i <= size / 2 && i*2 + 1 <= size; i++)
        {
            // Only parents with two children are checked.
            if (p_values[i].compareTo(p_values[i*2]) > 0 ||
                p_values[i].compareTo(p_values[i*2 + 1]) > 0)
              return false;
        }

        return true;
    }


    // Simple delete the top ranked maximum entries
    protected void deleteMax(int rank)
    {
      // Removes the rank largest elements, one at a time.
      for (int i = 1; i <= rank; i++)
        deleteMax();
    }


    protected int findMaxIndex()
    {
        int numElements = size();

        // Returns 0 for an empty heap and 1 for a single element.
        if (numElements <= 1) return numElements;

        int maxIdx        = 1; 
        Comparable max    = p_values[maxIdx];

        // A min-heap gives no order for the maximum, so every element is scanned.
        for (int i = 2; i <= numElements; i++)
        {
          if (p_values[i].compareTo(max) > 0)
          {
            max    = p_values[i];
            maxIdx  = i;
          }
        }

      return maxIdx;
    }


    // Delete max
    protected Comparable deleteMax()
    {
        int maxIdx = findMaxIndex();
        Comparable max = p_values[maxIdx];

        // The index is 0 only when the heap is empty, and then nothing is removed.
        if (maxIdx > 0)
          deleteElementAt(maxIdx);

      return max;
    }

}
