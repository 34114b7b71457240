package oracle.spatial.network;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/* A simple two-generation cache: recently used elements are kept in newMap,
 * older elements in oldMap. When newMap grows beyond the size limit, the
 * content of oldMap is thrown away, newMap becomes oldMap and the emptied map
 * is used as newMap to store new cache elements.
 * An element that is found in oldMap on a get is moved back into newMap, so
 * it is still available after the next switch of the maps.
 */
class Cache {
	/**
	 * newMap holds entries added or used since the last switch, oldMap the previous generation.
	 * get, put and remove keep each key in at most one of the two maps.
	 */
	private HashMap oldMap;
	private HashMap newMap;
	private int sizeLimit;
	private StringBuffer log = new StringBuffer();
	private boolean isLogging = false;

	private Cache() {
	}

	public Cache(int pSizeLimit) {
		oldMap = new HashMap();
		newMap = new HashMap();
		sizeLimit = pSizeLimit;
	}

	public void setLoggingEnabled(boolean doLogging) {
		isLogging = doLogging;
	}

	/**
	 * 
	 * @return true if the cache has got the max. number of cache elements
	 */
	public boolean isFull() {
		// Only newMap is counted; entries waiting in oldMap never make the cache full.
		return newMap.size() == sizeLimit;
	}

	/**
	 * 
	 * @return number of cache elements
	 */
	public int size() {
		// A key is never in both maps after get, put or remove, so each key is counted once.
		return newMap.size() + oldMap.size();
	}

	/**
	 *  Throws all cache elements away
	 */
	public void clear() {
		oldMap.clear();
		newMap.clear();
		if (isLogging)
			log.append("Clear cache...\n");
	}

	/**
	 * 
	 * @param key to be looked up in the cache
	 * @return object for this key in the cache
	 */
	public synchronized Object get(Object key) {
		Object value = newMap.get(key);
		if (isLogging) {
			log.append("Get (" + key + ") from the cache...");
			if (value != null)
				log.append("(exists in newMap...)\n");
		}
		if (value != null) {
			return value;
		}
		value = oldMap.get(key);

		if (value != null) {
			// The value is already held in a local, so clearing oldMap in the switch cannot lose
			// it, and the promoted entry lands in the fresh newMap.
			if (newMap.size() > sizeLimit) {
				// switch maps
				oldMap.clear();
				HashMap helpMap = oldMap;

				oldMap = newMap;
				newMap = helpMap;
			}
			// Without a switch the key is still in oldMap; removing it leaves the entry only in
			// newMap.
			oldMap.remove(key); // in order to have items only once 
			// now become relevant again: place it into newMap (the recently used) 
			newMap.put(key, value);
		}
		if (isLogging) {

			if (value != null)
				log.append("(exists in oldMap...)\n");
			else
				log.append("(does not exist ...)\n");
		}
		return value;
	}

	/**
	 * Put a new element in the Cache, maybe some older elements will age out
	 * of the cache.
	 * @param key corresponding key
	 * @param value stored into the cache
	 */
	public synchronized void put(Object key, Object value) {
		if (isLogging) {
			log.append("Put (" + key + ") in the cache...");
		}
		// check if it is already in the oldMap
		boolean saveVal = isLogging;
		// The internal get runs with logging off so its messages don't mix into this put's line.
		// It also promotes an oldMap entry into newMap, so the put below overwrites it there and
		// no stale copy stays in oldMap.
		isLogging = false;
		Object oldVal = get(key);
		isLogging = saveVal;

		if (isLogging) {
			if (oldVal != null) {
				log.append("(exists already...)\n");
			} else {
				log.append("(does not exist yet...)\n");
			}
		}

		newMap.put(key, value);
		// if the newMap is full, switch the oldMap and the newMap, 
		// oldMap is cleared by switching and so many older elements age out of
		// the cache
		if (newMap.size() > sizeLimit) {
			if (isLogging)
				log.append("Cache is full, remove LRU items (oldMap)...\n");
			oldMap.clear();
			HashMap helpMap = oldMap;
			oldMap = newMap;
			newMap = helpMap;
		}
	}

	/**
	 * 
	 * @param key corresponding to the element in the cache
	 * 		   that has to be removed
	 */
	public synchronized void remove(Object key) {
		if (isLogging) {
			// check if it is in cache to log the outcome
			log.append("Remove (" + key + ") from the Ccache ---> ");
			// containsKey goes through get, so logging a remove also promotes the key; it is
			// removed from both maps below either way.
			if (containsKey(key)) {
				log.append("\tobject in the cache removed...\n");
			} else {
				log.append("\tobject not in the Cache...\n");
			}
		}
		newMap.remove(key);
		oldMap.remove(key);
	}
	 
	public void clcearLog() {
		log.delete(0, log.length());
	}
	
	public Set keySet(){
		// A copy: later cache changes don't show in the returned set, and changing the set doesn't
		// touch the cache.
		Set keySet = new HashSet(newMap.keySet());
		keySet.addAll(oldMap.keySet());
		return keySet;
	}
		
	public boolean containsKey(Object key){
		// A key stored with a null value is reported as absent.
		if (get(key) != null){ //increases the priority of this key
			return true;
		}
		return false;
	}
	
	public boolean containsValue(Object value){
		// Unlike containsKey, this never promotes an entry.
		if (newMap.containsValue(value) || oldMap.containsValue(value)){
			return true;
		}
		return false;
	}
	
	public int getSizeLimit(){
		return sizeLimit;
	}
	public void setSizeLimit(int limit){
		// A new limit is applied only at the next size check; nothing is evicted here.
		sizeLimit = limit;
	}
	
	@Override
	public String toString() {
		// Returns the log text, not the cache contents.
		return log.toString();
	}

	public static void main(String[] args) {
		Cache cache = new Cache(20);
		cache.setLoggingEnabled(true);

		int testRuns = 100;
		for (int i = 1; i <= testRuns; i++) {

			//randomize: max: 50 values, cache size limit: 20 
			int x = (int) (50*(Math.random()));
			Integer ix = new Integer(x);
			cache.put(ix,ix);

			// Keys here go up to 99 while the puts above only reach 49, so many lookups miss and
			// insert.
			x = (int) (100*(Math.random()));
			ix = new Integer(x);
			if(cache.get(ix)== null){
				cache.put(ix,ix);
			}
		}

		System.out.println("Cache Log: \n" + cache.toString());
	}
}
