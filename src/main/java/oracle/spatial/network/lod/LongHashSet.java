package oracle.spatial.network.lod;

import java.util.HashSet;
import java.util.Iterator;

/**
 * A set of long ids. Unlike OrderedLongSet, toArray and the iterator follow the hash order.
 */
public class LongHashSet implements Cloneable {
	HashSet<Long> ids;

	public LongHashSet() {
		ids = new HashSet<Long>();
	}

	public LongHashSet(int initialSize) {
		ids = new HashSet<Long>(initialSize);
	}

	private LongHashSet(HashSet<Long> ids) {
		this.ids = ids;
	}

	public boolean add(long id) {
		return ids.add(Long.valueOf(id));
	}

	public boolean remove(long id) {
		return ids.remove(Long.valueOf(id));
	}

	public boolean contains(long id) {
		return ids.contains(Long.valueOf(id));
	}

	public Iterator<Long> iterator() {
		return ids.iterator();
	}

	public int size() {
		return ids.size();
	}

	public long[] toArray() {
		long[] array = new long[ids.size()];
		int i = 0;
		for (Iterator<Long> iter = ids.iterator(); iter.hasNext();)
			array[i++] = iter.next().longValue();
		return array;
	}

	/**
	 * Copies the backing set, so later adds or removes on either object do not affect the other.
	 */
	public Object clone() {
		return new LongHashSet(new HashSet<Long>(ids));
	}
}
