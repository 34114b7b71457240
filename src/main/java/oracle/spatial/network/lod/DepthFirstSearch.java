package oracle.spatial.network.lod;

import oracle.spatial.util.Logger;

/**
 *  DepthFirstSearch provides methods to apply Depth-First search to the input network.
 *
 */
class DepthFirstSearch extends NetworkSearch {

    private static final Logger logger = Logger.getLogger(DepthFirstSearch.class.getName());

	/** Constructor
	 * @param ne a network explorer to access network data
	 * @param lccs LinkCostCalculator objects
	 * @param nccs NodeCostCalculator objects
	 * @param lls a link level selector to obtain the analysis level
	 */
	DepthFirstSearch(NetworkExplorer ne, LinkCostCalculator[] lccs,
        NodeCostCalculator[] nccs,LinkLevelSelector lls) {
		    // A LIFO queue makes the search expand the most recently added node first, which gives
		    // depth-first order.
		    super(ne, lccs, nccs, lls, new IdentifiableLIFOQueue());
	}
	
    static class IdentifiableLIFOQueue<E extends Identifiable & Comparable > extends 
    BreadthFirstSearch.IdentifiableFIFOQueue<E> implements IdentifiablePriorityQueue<E> {
	    LongLinkedHashMap<E> map = null;
	    
	    IdentifiableLIFOQueue() {
	        super();
		    map = new LongLinkedHashMap<E>();
	    }
        
	    public void insert(E elem) {
            // Entries are keyed by id. Reinserting an existing id replaces its value, and whether
            // that changes its position depends on LongLinkedHashMap.
            map.put(elem.getId(), elem);
	    }   
	    
        // returns the latest added element without removing it
	    public E findMin() {
		    // The priority order is ignored. The minimum is simply the newest entry, found by
		    // iterating in reverse insertion order.
		    return map.isEmpty() ? null : map.valuesReverseIterator().next();
	    }
        
        // always return the latest element (last added)
	    public E deleteMin() {
            if (map.isEmpty()) return null;
            Identifiable ret = (Identifiable)map.valuesReverseIterator().next();
            // The entry is removed by id, so ids must be unique for the queue to stay consistent.
            map.remove(ret.getId());
		    return (E)ret;
	    }
    }
}
