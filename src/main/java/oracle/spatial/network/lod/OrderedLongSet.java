/*
 * Wraps a LinkedHashSet of boxed Long values to give a set of long ids that iterates, and converts
 * to an array, in insertion order. Re-adding an id already present returns false and keeps its
 * original position.
 */
package oracle.spatial.network.lod;

import java.util.Iterator;
import java.util.LinkedHashSet;

public class OrderedLongSet implements Cloneable {
	LinkedHashSet<Long> ids;

	public OrderedLongSet() {
		ids = new LinkedHashSet();
	}

	public OrderedLongSet(int initialSize) {
		ids = new LinkedHashSet(initialSize);
	}

	/**
	 * Adopts the given set without copying; clone is the only caller and always passes a fresh
	 * copy.
	 */
	private OrderedLongSet(LinkedHashSet<Long> ids) {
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
		Iterator<Long> iter = ids.iterator();
		int i = 0;
		// The array was sized from size() before iterating, and i is the next write position.
		for (; iter.hasNext();)
			array[(i++)] = ((Long) iter.next()).longValue();
		return array;
	}

	public Object clone() {
		// Copies the backing set, so later adds or removes on either copy leave the other alone.
		// The Long values themselves are immutable and safely shared.
		return new OrderedLongSet((LinkedHashSet) ids.clone());
	}
}
