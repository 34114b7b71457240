package oracle.spatial.network.lod;

import java.util.HashMap;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A map keyed by long ids that keeps insertion order: keys() and valuesIterator() return the
 * entries oldest first, valuesReverseIterator() newest first. Putting a key that is already there
 * replaces its value and keeps its position.
 */
public class LongLinkedHashMap<V> implements Cloneable {
	/**
	 * Each entry is linked to the entries added just before and just after it, so the newest entry
	 * is found without walking the map.
	 */
	private static class Entry<V> {
		long key;
		V value;
		Entry<V> before;
		Entry<V> after;

		Entry(long key, V value) {
			this.key = key;
			this.value = value;
		}
	}

	private HashMap<Long, Entry<V>> map;
	private Entry<V> head;
	private Entry<V> tail;

	public LongLinkedHashMap() {
		map = new HashMap<Long, Entry<V>>();
	}

	public LongLinkedHashMap(int initialSize) {
		map = new HashMap<Long, Entry<V>>(initialSize);
	}

	/**
	 * Returns the value the key had before, or null.
	 */
	public V put(long key, V value) {
		// An existing key only has its value replaced, so the order is that of first insertion.
		Entry<V> entry = map.get(Long.valueOf(key));
		if (entry != null) {
			V old = entry.value;
			entry.value = value;
			return old;
		}
		entry = new Entry<V>(key, value);
		map.put(Long.valueOf(key), entry);
		// A null tail means the map is empty, so the new entry becomes both head and tail.
		if (tail == null) {
			head = entry;
		} else {
			tail.after = entry;
			entry.before = tail;
		}
		tail = entry;
		return null;
	}

	public V get(long key) {
		Entry<V> entry = map.get(Long.valueOf(key));
		return entry == null ? null : entry.value;
	}

	public boolean containsKey(long key) {
		return map.containsKey(Long.valueOf(key));
	}

	/**
	 * Returns the removed value, or null when the key was not there.
	 */
	public V remove(long key) {
		Entry<V> entry = map.remove(Long.valueOf(key));
		if (entry == null)
			return null;
		// A null before marks the head and a null after marks the tail. Removing the only entry
		// sets both to null.
		if (entry.before == null)
			head = entry.after;
		else
			entry.before.after = entry.after;
		if (entry.after == null)
			tail = entry.before;
		else
			entry.after.before = entry.before;
		return entry.value;
	}

	public int size() {
		return map.size();
	}

	public boolean isEmpty() {
		return map.isEmpty();
	}

	public void clear() {
		map.clear();
		// Head and tail must be cleared with the map, or keys() and the iterators would walk the
		// old entries.
		head = null;
		tail = null;
	}

	public long[] keys() {
		long[] keys = new long[map.size()];
		int i = 0;
		// The array is sized from the map, so the chain must always hold exactly the map's
		// entries.
		for (Entry<V> e = head; e != null; e = e.after)
			keys[i++] = e.key;
		return keys;
	}

	public Iterator<V> valuesIterator() {
		return new ValueIterator(head, true);
	}

	public Iterator<V> valuesReverseIterator() {
		return new ValueIterator(tail, false);
	}

	/**
	 * Copies the entries in order; the values themselves are shared with this map.
	 */
	public Object clone() {
		// Rebuilding through put recreates the chain in the same order with new entries.
		LongLinkedHashMap<V> copy = new LongLinkedHashMap<V>(map.size());
		for (Entry<V> e = head; e != null; e = e.after)
			copy.put(e.key, e.value);
		return copy;
	}

	private class ValueIterator implements Iterator<V> {
		private Entry<V> next;
		private boolean forward;

		ValueIterator(Entry<V> first, boolean forward) {
			this.next = first;
			this.forward = forward;
		}

		public boolean hasNext() {
			return next != null;
		}

		public V next() {
			if (next == null)
				throw new NoSuchElementException();
			Entry<V> current = next;
			// Reverse iteration follows the before links from the tail.
			next = forward ? current.after : current.before;
			return current.value;
		}
	}
}
