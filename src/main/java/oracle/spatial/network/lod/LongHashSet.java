package oracle.spatial.network.lod;

import java.util.LinkedHashSet;

/**
 * A set of long ids: an OrderedLongSet under the name its hash-set callers use.
 */
public class LongHashSet extends OrderedLongSet {

	public LongHashSet() {
		super();
	}

	public LongHashSet(int initialSize) {
		super(initialSize);
	}

	/**
	 * Copies the backing set, so later adds or removes on either object do not affect the other.
	 */
	public Object clone() {
		LongHashSet set = new LongHashSet();
		// The cast relies on the inherited set being a LinkedHashSet.
		set.ids = (LinkedHashSet) ids.clone();
		return set;
	}
}
