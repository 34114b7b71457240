/*
 * Keeps a binary min-heap of elements that each carry a long id, plus a map from id to heap slot,
 * so an element can be found or replaced by id without scanning. The class passes itself to
 * BinaryHeap as its IndexKeeper, and setIndex is the only place the map gains entries. Removals
 * through deleteMin, deleteElementAt and replaceElement drop entries here. Slots run from 1 to
 * size, so slot 0 serves as the not-found answer.
 */
package oracle.spatial.network.lod;

public class IdentifiableBinaryHeap<E extends Identifiable & Comparable> implements IdentifiablePriorityQueue<E>, BinaryHeap.IndexKeeper<E>
{

  private BinaryHeap<E> heap;

  private LongHashMap<Integer> idToIndexMap;

  public IdentifiableBinaryHeap()
  {
    this(10000);
  }

  public IdentifiableBinaryHeap(int capacity)
  {
    heap = new BinaryHeap<E>(capacity, (BinaryHeap.IndexKeeper) this);
    // The map starts at twice the heap capacity with load factor 0.5 (for example, 10000 gives
    // 20000), so that many ids fit before it must grow.
    idToIndexMap = new LongHashMap<Integer>((int) Math.ceil(capacity / 0.5), (float) 0.5);
  }

  @Override
  public void clear()
  {
    heap.clear();
    idToIndexMap.clear();
  }

  @Override
  public E getElement(long id)
  {
    Integer index = idToIndexMap.get(id);
    if (index == null)
    {
      return null;
    }
    return heap.getElementAtIndex(index);
  }

  @Override
  public void insert(E element)
  {
    heap.insert(element);
  }

  /**
   * Return the old element with the specified id or null if it does not exist.
   * @param id
   * @param element
   * @return
   */
  @Override
  public E replaceElement(long id, E element)
  {
    Integer index = idToIndexMap.get(id);
    if (index == null)
    {
      insert(element);
      return null;
    }

    // The old id's entry is dropped before its slot is overwritten, so that id no longer resolves
    // to the replacing element.
    idToIndexMap.remove(id);
    E oldElement = heap.getElementAtIndex(index);
    heap.setElementAtIndex(index, element);

    // A smaller replacement can only break order with its parent, so it moves up. An equal or
    // larger one moves down; for example, raising a key from 3 to 8 sinks it.
    if (element.compareTo(oldElement) < 0)
    {
      heap.percolateUp(index);
    }
    else
    {
      heap.percolateDown(index);
    }
    return oldElement;
  }

  public int findElementIndex(E element)
  {
    // Returns 0, an unused slot, for a null element, an empty heap or an id that is not present.
    if (element == null)
    {
      return 0;
    }
    if (isEmpty())
    {
      return 0;
    }
    Integer index = idToIndexMap.get(element.getId());
    if (index != null)
    {
      return (int) index;
    }
    return 0;
  }

  public E deleteElementAt(int index)
  {
    E element = heap.deleteElementAt(index);
    idToIndexMap.remove(element.getId());
    return element;
  }

  @Override
  public int size()
  {
    return heap.size();
  }

  @Override
  public boolean isEmpty()
  {
    return heap.isEmpty();
  }

  @Override
  public E findMin()
  {
    return heap.findMin();
  }

  @Override
  public E deleteMin()
  {
    E min = heap.deleteMin();
    if (min != null)
    {
      idToIndexMap.remove(min.getId());
    }
    return min;
  }

  @Override
  public void setIndex(E element, int index)
  {
    idToIndexMap.put(element.getId(), index);
  }

  static class Element<E extends Identifiable & Comparable> implements Comparable<Element<E>>
  {

    E value;

    /**
     * -1 marks an element whose slot has not been set yet.
     */
    int index = -1;

    Element(E value)
    {
      this.value = value;
    }

    public long getId()
    {
      return value.getId();
    }

    public E getValue()
    {
      return value;
    }

    public int getIndex()
    {
      return index;
    }

    public void setIndex(int index)
    {
      this.index = index;
    }

    @Override
    public int compareTo(Element<E> element)
    {
      return value.compareTo(element.value);
    }

  }

  @Override
  public String toString()
  {
    // An empty heap prints as an empty string rather than as the headings.
    if (heap.size() == 0)
    {
      return "";
    }
    StringBuilder sb = new StringBuilder();
    
    sb.append("Heap elements: ").append(System.lineSeparator());
    // heap slots are numbered from 1 to size
    for (int i = 1; i <= size(); i++)
    {
      sb.append("  [" + i + "]: " + ((Identifiable) heap.heap[i]).getId());
    }
    sb.append(System.lineSeparator());
    sb.append("Id to index map: ").append(System.lineSeparator());
    long[] keys = idToIndexMap.keys();
    for (int i = 0; i < keys.length; i++)
    {
      sb.append(keys[i]).append(':').append(idToIndexMap.get(keys[i])).append(' ');
    }
    return sb.toString();
  }
}
