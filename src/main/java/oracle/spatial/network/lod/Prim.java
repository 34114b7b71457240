/*
 * Builds a minimum spanning tree over one link level by reusing NetworkSearch's best-first
 * expansion with a binary heap. The search starts from an arbitrary node supplied by the network
 * IO and expands it. It then repeatedly removes the cheapest queued node and adds the link by
 * which that node was reached to a SpanningTree, until the queue is empty. computeNextElementCost
 * keys each node by the cost of its last link only, not by the accumulated path cost, which is
 * what turns the shortest-path expansion into Prim's cheapest-edge rule.
 */
package oracle.spatial.network.lod;

import oracle.spatial.util.Logger;

/**
 * Prim class implements MinimumSpanningTree interface by the classic Prim algorithm.
 * 
 */
class Prim extends NetworkSearch implements MinimumSpanningTree {
	private static final Logger logger = Logger.getLogger(Prim.class.getName());
	
        /**
         * Starting size for both the heap and the visited-node map.
         */
        private static final int initialCapacity = 1024;
        
        public Prim(NetworkExplorer ne, LinkCostCalculator[] lccs, 
            NodeCostCalculator[] nccs) {
              // Link level 1 is only the value set at construction; each call replaces the
              // selector with one for its requested level.
              super(ne, lccs, nccs, new DummyLinkLevelSelector(1), 
                new IdentifiableBinaryHeap(initialCapacity));          
	}

	/**
	 * @param linkLevel
	 * @param networkConstraint
	 */
	public SpanningTree minimumSpanningTree(int linkLevel, 
          LODNetworkConstraint networkConstraint) throws LODNetworkException{
          // Clears constraint and search state left by an earlier call, so one instance can be
          // reused.
          if(networkConstraint != null)
          {
            networkConstraint.reset();
          }
          reset();
          super.setLinkLevelSelector(new DummyLinkLevelSelector(linkLevel));
          final LongHashMap visitedNodes = new LongHashMap(initialCapacity);
          int nodeLevels = ne.getNetworkIO().readNumberOfLinkLevels();
          final Statistics statistics = new Statistics(nodeLevels);
          final Object comparator = null;
          final Object nodeList = null;
          LODAnalysisInfo currentAnalysisInfo = new LODAnalysisInfo(lccs, nccs, 1);          
          LODAnalysisInfo initialAnalysisInfo = this.initialAnalysisInfo;
          if(this.initialAnalysisInfo != null){
            initialAnalysisInfo = new LODAnalysisInfo(lccs, nccs, 1);
          }else{
            initialAnalysisInfo = currentAnalysisInfo;
          }
          // Categories needed by the constraint and the cost calculators, merged with this class's
          // own (none), are passed to every node read.
          int[] categories = AnalysisUtility.getUserDataCategories(networkConstraint,
              null, lccs, nccs, null, null);
          categories = AnalysisUtility.mergeAscendingIntArray(
             categories, getUserDataCategories());

          //create root node
          LogicalNode node = ne.getNetworkIO().readArbitraryLogicalNode(linkLevel, categories);
          HeavyPointOnNet currentPoint = new HeavyPointOnNet(node, (CategorizedUserData)null);
          HeavyPointOnNet[] points = new HeavyPointOnNet[1];
          points[0] = currentPoint;
          // direction 0: any, so the tree spans whatever node is picked as root
          int direction = 0;
          double limit = Double.POSITIVE_INFINITY;
          // Seeds the queue with the root; an infinite limit means no cost cutoff stops the
          // expansion.
          initialize(points, null, categories,  
                  null, currentAnalysisInfo, initialAnalysisInfo, networkConstraint, 
                  limit, null, null, direction);
          SpanningTree spanningTree = new SpanningTree();
          // The root is removed and expanded first but adds no link, since nothing leads to it.
          VisitedNode bestNode = queue.deleteMin();
          if(bestNode != null){
            expand(bestNode, null, null, visitedNodes, categories, 
                   currentAnalysisInfo, currentAnalysisInfo, Double.POSITIVE_INFINITY, null, 
                   null, networkConstraint, direction, statistics, null, null, false, true);     
          }
          
          // level 0 is the finest logging level
          if(logger.getLevel() == 0){
            logger.finest("Link->Node added in sequence:");
          }
          bestNode = queue.deleteMin();
          while(bestNode != null)
          {
            if(logger.getLevel() == 0){
              logger.finest(bestNode.getPrevLink() + "->" + bestNode.getId());
            }
            double[] bestNodeCosts = bestNode.getCosts();
            // Each node after the root adds the link it was reached by, together with that node's
            // costs.
            spanningTree.addLink(bestNode.getPrevLink(), bestNodeCosts);
            //continue expanding
            expand(bestNode, null, null, visitedNodes, categories,  
                 currentAnalysisInfo, initialAnalysisInfo,  Double.POSITIVE_INFINITY, 
                 null, null, networkConstraint, direction, statistics, 
                 null, null, false, true);  
            bestNode = queue.deleteMin();
          }  
          // Called once, after the queue has emptied.
          spanningTree.complete();
          return spanningTree;
	}

	/**
	 * Since the costs of Prim algorithm is the weight costs on edges, therefore user defined cost
	 * won't take effect here..
	 */
	protected double computeNextElementCost(VisitedNode node, double currNodeCost, double nextLinkCost)
			{
		// For example, a node at cost 7 reached over a link of cost 2 gets key 2, not 9.
		return nextLinkCost;
	}

	/**
	 * @see oracle.spatial.network.lod.NetworkSearch#createInitialElement(long, oracle.spatial.network.lod.HeavyPointOnNet, oracle.spatial.network.lod.HeavyPointOnNet[], double[], double[], long, oracle.spatial.network.lod.VisitedNode, int, int, int)
	 */
	protected VisitedNode createInitialElement(long nodeID, HeavyPointOnNet startPoint,
			HeavyPointOnNet[] endPoints, double[] costs,
			double[] nodeCosts, long prevLinkID, VisitedNode prevNode, int depth, 
                        int linkLevel, int partitionId) {
              return new AnalysisUtility.DefaultVisitedNode(nodeID, costs, nodeCosts,
                  prevLinkID, prevNode, depth, linkLevel, partitionId, null);
	}

        /**
	 * @param currElement
	 * @param currAnalysisInfo
	 * @param nextCost
	 * @param currNodeCost
	 * @param nextLinkLevel
	 * @return
	 */
	protected VisitedNode createNextElement(VisitedNode currElement,
        LODAnalysisInfo currAnalysisInfo, Object nextUserObject, double nextCost,
        double currNodeCost, int nextLinkLevel, int nextPartitionId, 
        HeavyPointOnNet[] endPoints, int direction){
          // Both arrays are sized by the number of link cost calculators; index 0 takes the
          // passed-in costs, and the other node cost entries stay 0.
          double[] nodeCosts = new double[this.lccs.length];
          double[] costs = new double[this.lccs.length];
          costs[0] = nextCost;
          nodeCosts[0] = currNodeCost;
          //compute the remaining link costs
          for(int i = 1; i < this.lccs.length; i++){
              // Secondary costs come from calculators 1 onward, evaluated on the current analysis
              // info.
              costs[i] = lccs[i].getLinkCost(currAnalysisInfo);
          }
          LogicalLink link = currAnalysisInfo.getNextLink();
          LogicalNode node = currAnalysisInfo.getNextNode();
          // The new element points back to its parent and sits one level deeper, which is how the
          // previous link is recovered when the element is dequeued.
          return new AnalysisUtility.DefaultVisitedNode(node.getId(), costs, nodeCosts,
                   link.getId(), currElement, currElement.getDepth() + 1, 
                     nextLinkLevel, nextPartitionId, nextUserObject);
	}

    protected int[] getUserDataCategories() {
        // Null adds no categories in the merge within minimumSpanningTree.
        return null;
    }

}
