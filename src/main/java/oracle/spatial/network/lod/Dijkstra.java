package oracle.spatial.network.lod;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import oracle.spatial.util.Logger;

import org.w3c.dom.Element;

/**
 *  Dijkstra extends the {@link BreadthFirstSearch} class and employs Dijkstra's algorithm to calculate
 *  shortest paths or to calculate the costs radiating from given sources. 
 */
public class Dijkstra extends BreadthFirstSearch implements ShortestPath, SingleSourceShortestPaths, XMLConfigurable 
{
	private static final Logger logger = Logger.getLogger(Dijkstra.class.getName());

    private static final int initialCapacity = 1024;

	/** Constructor. Typically a default constructor. If a Dijkstra instance is constructed by
     *  this constructor, it must be initialized by the init(Element) method. For details, check
     *  the {@link XMLConfigurable} interface. 
     */
	public Dijkstra() {
        super();
    }
    
	/** Constructor
	 * @param ne a network explorer to access network data
	 * @param lccs LinkCostCalculator objects
	 * @param nccs NodeCostCalculator objects
	 * @param lls a link level selector to obtain the analysis level
	 */
	public Dijkstra(NetworkExplorer ne, LinkCostCalculator[] lccs,
        NodeCostCalculator[] nccs,LinkLevelSelector lls) {
        // A binary heap keeps nodes ordered by cost, which Dijkstra's algorithm relies on.
        super(ne, lccs, nccs, lls, new IdentifiableBinaryHeap<VisitedNode>(initialCapacity));
	}
    
    /** Initialize the Dijkstra instance with a XML document.  
     *  @param element an DOM element from which a Dijkstra instance is created. 
     */
    public void init(Element element) {
        super.init(element);
        // use a binary heap as the priority queue
        super.setPriorityQueue(new IdentifiableBinaryHeap<VisitedNode>(initialCapacity));
    }
	
	public Dijkstra clone() { 
		// The clone shares the explorer and calculators but gets a fresh heap, so its search state
		// is separate.
		return new Dijkstra(ne, lccs, nccs, lls);
	}

    /**
     * This removes, in every entry, each point array that contains endPoint. Null sets and null
     * arrays are skipped.
     */
    private void removeEndPoint(HashMap<Long, HashSet<HeavyPointOnNet[]>> paths,
                        HeavyPointOnNet endPoint)
    {
        Iterator<Map.Entry<Long, HashSet<HeavyPointOnNet[]>>> itr =
            paths.entrySet().iterator();

        while (itr.hasNext()) {
            HashSet<HeavyPointOnNet[]> points = itr.next().getValue();
            if (points == null) continue;
            Iterator<HeavyPointOnNet[]> itrPt = points.iterator();
            while (itrPt.hasNext()) {
                HeavyPointOnNet[] path = itrPt.next();
                if (path == null) continue;
                for (int i = 0; i < path.length; i++) {
                    if (endPoint.equals(path[i])) {
                        // The iterator's own remove is used, which avoids a
                        // ConcurrentModificationException. The break stops checking an array that
                        // has already been removed.
                        itrPt.remove();
                        break;                    
                    } 
                }
            }
        }
    }

}
