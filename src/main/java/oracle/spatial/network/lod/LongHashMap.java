package oracle.spatial.network.lod;

import java.util.HashMap;
import java.util.Iterator;

/**
 * A map keyed by long ids. The order of keys() and valuesIterator() is the hash order, not the
 * insertion order; LongLinkedHashMap keeps insertion order.
 */
public class LongHashMap<V> implements Cloneable {
	HashMap<Long, V> map;

	public LongHashMap() {
		map = new HashMap<Long, V>();
	}

	public LongHashMap(int initialSize) {
		map = new HashMap<Long, V>(initialSize);
	}

	public LongHashMap(int initialSize, float loadFactor) {
		map = new HashMap<Long, V>(initialSize, loadFactor);
	}

	/**
	 * Takes the given map as its own backing map, without copying it.
	 */
	private LongHashMap(HashMap<Long, V> map) {
		this.map = map;
	}

	/**
	 * Returns the value the key had before, or null.
	 */
	public V put(long key, V value) {
		// Keys are boxed to Long; a put on an existing key replaces its value.
		return map.put(Long.valueOf(key), value);
	}

	public V get(long key) {
		return map.get(Long.valueOf(key));
	}

	public boolean containsKey(long key) {
		return map.containsKey(Long.valueOf(key));
	}

	/**
	 * Returns the removed value, or null when the key was not there.
	 */
	public V remove(long key) {
		return map.remove(Long.valueOf(key));
	}

	public int size() {
		return map.size();
	}

	public boolean isEmpty() {
		return map.isEmpty();
	}

	public void clear() {
		map.clear();
	}

	/**
	 * The array is sized from the map, so it holds every key once, in hash order.
	 */
	public long[] keys() {
		long[] keys = new long[map.size()];
		int i = 0;
		for (Iterator<Long> iter = map.keySet().iterator(); iter.hasNext();)
			keys[i++] = iter.next().longValue();
		return keys;
	}

	public Iterator<V> valuesIterator() {
		return map.values().iterator();
	}

	/**
	 * Copies the backing map; the values themselves are shared with this map.
	 */
	public Object clone() {
		// A new HashMap is built, so later puts or removes on either map do not affect the other.
		return new LongHashMap<V>(new HashMap<Long, V>(map));
	}
}
