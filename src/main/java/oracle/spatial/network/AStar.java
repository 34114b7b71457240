package oracle.spatial.network;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Generic best-first search over AStarNode graphs. Open nodes are ordered by the queue's
 * deleteMin, and each pop takes the lowest f cost. A solution is rebuilt by following parent links
 * from the goal back to the start.
 */
class AStar
{

  /**
   * This method will search for the goal starting from the
   * start state <p>
   *
   * This is a generic search algorithm which can be used
   * for any node system that implements the methods specified
   * in the AStarNode Interface.
   *
   * @param start the start state for the search
   *
   * @return an <code>AStarSolution</code> object that holds the solution
   * if one exists. If no solution exists a null is return.
   *
   * @see AStarNode
   *
   */
  protected static AStarSolution search(AStarNode start)
  {
    return AStar.search(start,null,null,1.0);
  }

  /**
   * This method will search for the goal starting from the
   * start state <p>
   *
   * This is a generic search algorithm which can be used
   * for any node system that implements the methods specified
   * in the AStarNode Interface.
   *
   * @param start the start state for the search
   * @param goal the goal state for the search
   *
   * @return an <code>AStarSolution</code> object that holds the solution
   * if one exists. If no solution exists a null is return.
   *
   * @see AStarNode
   *
   */
  protected static AStarSolution search(AStarNode start,AStarNode goal)
  {
    return AStar.search(start,goal,null,1.0);
  }

  /**
   * This method will search for the goal starting from the
   * start state <p>
   *
   * This is a generic search algorithm which can be used
   * for any node system that implements the methods specified
   * in the AStarNode Interface.
   *
   * @param start the start state for the search
   * @param goal the goal state for the search
   *
   * @return an <code>AStarSolution</code> object that holds the solution
   * if one exists. If no solution exists a null is return.
   *
   * @see AStarNode
   *
   */
  protected static AStarSolution search(AStarNode start, 
                                        AStarNode goal,
				     AStarCostFunction costFunction,
		    	             double weight)
  {
    int i;
    int nodeVisited=0;
    Object p;
    AStarNode currentNode=null;

    Object q=null;
    HashSet closedList=new HashSet();

    int debug=0;

    // A null start returns null before any state is touched; with a null goal the node's own
    // goal test is used.
    if(start==null) return null;

    // Put start node on OPEN
    // Set g(start) = 0
    PriorityQueue openList=new PriorityQueue();
    openList.insert(start);
    // The g cost is set after insert, so the queue must not rely on the start's cost at insert
    // time; with g = 0, f(start) is the weighted heuristic alone.
    if(goal != null) {
      start.setGCost(0.0,goal,costFunction,weight);
    } else {
      start.setGCost(0.0);
    }

    while(openList.isEmpty()==false){
      // Remove lowest f cost node
      p=openList.deleteMin();
      currentNode = (AStarNode) p;

      // Ignore if the node has been visited
      if(currentNode.isMarked(closedList)==true){
	continue;
      }
      // Mark the node --> indicates it is being expanded
      currentNode.markNode(closedList);
      nodeVisited++;

      // Found a solution
      boolean isGoal=false;
      // With a null goal, the node's own goal test decides instead.
      if(goal!=null){
        isGoal=currentNode.isGoal(goal);
      }else{
        isGoal=currentNode.isGoal();
      }
      if(isGoal==true){
        Vector nodeVec=new Vector();
	 // Walks parent links back to the start and prepends each node, so the vector runs start to
	 // goal. This relies on the start being reachable through getParent from every expanded node.
	 while(!currentNode.equals(start)){
	   nodeVec.add(0,currentNode);
	   currentNode=currentNode.getParent();
	 }
        // The loop stops at start without adding it, so start is added here as element 0.
        nodeVec.add(0,start);
	 AStarSolution solution=new AStarSolution(nodeVec);
        if(debug!=0){
          System.out.println(closedList.size() + " Nodes Expanded...");
	   System.out.println(nodeVisited + " Nodes Visited...");
	   System.out.println(openList.size() + " Nodes in the OPEN List...");
        }
	 // The queue and closed set are cleared and released before returning, so the nodes they
	 // reference are not retained.
	 openList.clear();
	 openList=null;
	 closedList.clear();
	 closedList=null;
	 return solution;
      }

      // Expand Node
      Vector nodeVector = currentNode.expandToVector();
      // Add kids / children / neighbor / expanded nodes to openList
      if(nodeVector!=null){
	  // nodeVisited counts expansions plus every generated child, including children skipped below
	  // as already closed.
	  nodeVisited += nodeVector.size();
	  for(i=0;i<nodeVector.size();i++){
	    q = nodeVector.get(i);
	    AStarNode node = (AStarNode) q;

	    if(node.isMarked(closedList)==true){
	      continue;
	    }
	    // g(child) = g(parent) + edge cost. For example, a parent with g = 5 and kCost = 3 gives
	    // the child g = 8.
	    double gCost = currentNode.gCost() + currentNode.kCost(node);
	    // The parent is overwritten on every generation, so a node's path back is whatever parent
	    // set it last.
	    node.setParent(currentNode);
	    if(goal != null) {
 	      node.setGCost(gCost,goal,costFunction,weight);
	    } else {
 	      node.setGCost(gCost);
	  }
	    openList.insert(node);
        }
	  nodeVector = null;
      } // end if nodeVector != null
    } //end while openList is not empty

    if(debug!=0){
      System.out.println(closedList.size() + " Nodes Expanded...");
      System.out.println(nodeVisited + " Nodes Visited...");
      System.out.println(openList.size() + " Nodes in the OPEN List...");
    }
    openList.clear();
    openList=null;
    closedList.clear();
    closedList=null;

    // The open list was exhausted without reaching the goal, so there is no path.
    return null;
  }

  /**
   * Finds up to maxPathNum paths from start to goal
   */
  protected static AStarSolution[] searchAll(AStarNode start,
                                             AStarNode goal,
                                             int maxDepth,
                                             double maxCost,
                                             int maxPathNum)
  {
    // Wraps the depth and cost limits in a SystemConstraint and delegates to the constraint
    // overload.
    SystemConstraint sysconstraint = new SystemConstraint(null);
    sysconstraint.setMaxCost(maxCost);
    sysconstraint.setMaxDepth(maxDepth);


    return searchAll(start, goal, sysconstraint, maxPathNum);
  }

  /**
   * Finds up to maxPathNum paths from start to goal
   */
  protected static AStarSolution[] searchAll(AStarNode start,
                                             AStarNode goal,
                                             NetworkConstraint sysconstraint,
                                             int maxPathNum)
  {
    AStarNode currentNode=null;
    int nodeVisited=0;
    Object p;
    Vector solutionVec = new Vector();
    Hashtable markList = new Hashtable();

    int debug=0;
    Vector expanded = new Vector();
    // Returns null for a null end, or when the first search below finds no path at all.
    if((start==null)||(goal==null)) return null;
    // The start hands the constraint on to every node expanded from it.
    ((NetNode) start).setConstraint(sysconstraint);

    // Get Optimal
    AStarSolution opt_solution = AStar.search(start, goal);
    if(opt_solution==null) return null;
    // 20% above the optimal cost. For example, an optimum of 10 gives 12.
    double opt = opt_solution.getCost() * 1.2;

    // Put start node on OPEN
    // Set g(start) = 0
    PriorityQueue openList=new PriorityQueue();
    openList.insert(start);
    // This uses the default heuristic; the costFunction overload below uses the weighted form
    // instead.
    start.setGCost(0.0,goal);

    while(openList.isEmpty()==false){
      // Remove lowest f cost node
      p=openList.deleteMin();
      currentNode = (AStarNode) p;

      // Node Visited
      nodeVisited ++;
      expanded.addElement(currentNode);
      // Found a solution
      if(((NetNode) currentNode).equals(goal) == true){
        Vector nodeVec=new Vector();
	 // The parent chain is followed at this moment. The parents of shared node objects may since
	 // have been reassigned by other expansions, so the rebuilt path reflects the current links.
	 while(!currentNode.equals(start)){
	   nodeVec.add(0,currentNode);
	   currentNode=currentNode.getParent();
	 }
       nodeVec.add(0,start);
       AStarSolution solution=new AStarSolution(nodeVec);
        if(debug!=0){
          System.out.println(expanded.size() + " Nodes Expanded...");
	   System.out.println(nodeVisited +
                              " Nodes Visited...");
	   System.out.println(openList.size() +
                              " Nodes in the OPEN List...");
        }
	 solutionVec.addElement(solution);
        // Stop once enough paths are found
	 if(solutionVec.size() >= maxPathNum){
           break;
        }
        // A goal node is recorded but never expanded, so paths do not continue through the goal.
        continue;
      }

      {
      // Check for cycle
      int curDep = 1;
      // Walks the ancestor chain and drops this node if it reappears as an ancestor, which keeps
      // paths loop-free. Each check costs one step per ancestor.
      AStarNode checkNode = currentNode;
      boolean cycle = false;
      while(checkNode.getParent() != null){
        curDep ++;
        checkNode = checkNode.getParent();
        if (currentNode.equals(checkNode.getParent())){
          cycle = true;
          break;
        } // end if
      } //end while

      if (cycle) continue;

      // Expand Node
      int i=0;

      Vector nodeVector = currentNode.expandToVector();
      // Add kids / children / neighbor / expanded nodes to openList
      if(nodeVector!=null){
	  nodeVisited += nodeVector.size();
	  for(i=0;i<nodeVector.size();i++){
	    AStarNode q = (AStarNode) nodeVector.get(i);
	   // Set cost
	   double gCost = currentNode.gCost() + currentNode.kCost(q);
	   q.setParent(currentNode);
	   q.setGCost(gCost,goal);
	     openList.insert(q);
	 } //end for
      } // end if nodeVector != null
      nodeVector = null;
     }
    } //end while openList is not empty

    openList=null;
    expanded = null;
    markList = null;
    // No path found gives null, never an empty array.
    if(solutionVec.size() == 0) return null;
    return (AStarSolution[]) solutionVec.toArray(new AStarSolution[0]);
  }

  /**
   * Finds up to maxPathNum paths from start to goal
   */
  protected static AStarSolution[] searchAll(AStarNode start,
                                             AStarNode goal,
                                             NetworkConstraint sysconstraint,
                                             int maxPathNum,
                                             AStarCostFunction costFunction,
                                             double weight)
  {
    AStarNode currentNode=null;
    int nodeVisited=0;
    Object p;
    Vector solutionVec = new Vector();
    Hashtable markList = new Hashtable();

    int debug=0;
    Vector expanded = new Vector();
    if((start==null)||(goal==null)) return null;
    ((NetNode) start).setConstraint(sysconstraint);


    // Put start node on OPEN
    // Set g(start) = 0
    PriorityQueue openList=new PriorityQueue();
    openList.insert(start);
    // Same as the overload above, but the heuristic comes from the costFunction, scaled by weight.
    start.setGCost(0.0,goal,costFunction,weight);

    while(openList.isEmpty()==false){
      // Remove lowest f cost node
      p=openList.deleteMin();
      currentNode = (AStarNode) p;

      // Node Visited
      nodeVisited ++;
      expanded.addElement(currentNode);
      // Found a solution
      if(((NetNode) currentNode).equals(goal) == true){
        Vector nodeVec=new Vector();
	 while(!currentNode.equals(start)){
	   nodeVec.add(0,currentNode);
	   currentNode=currentNode.getParent();
	 }
       nodeVec.add(0,start);
       AStarSolution solution=new AStarSolution(nodeVec);
        if(debug!=0){
          System.out.println(expanded.size() + " Nodes Expanded...");
	   System.out.println(nodeVisited +
                              " Nodes Visited...");
	   System.out.println(openList.size() +
                              " Nodes in the OPEN List...");
        }
	 solutionVec.addElement(solution);
        // Stop once enough paths are found
	 if(solutionVec.size() >= maxPathNum){
           break;
        }
        continue;
      }

      {
      // Check for cycle
      int curDep = 1;
      // Nodes whose own position repeats in their ancestor chain are skipped, so no looping path
      // is extended.
      AStarNode checkNode = currentNode;
      boolean cycle = false;
      while(checkNode.getParent() != null){
        curDep ++;
        checkNode = checkNode.getParent();
        if (currentNode.equals(checkNode.getParent())){
          cycle = true;
          break;
        } // end if
      } //end while

      if (cycle) continue;

      // Expand Node
      int i=0;

      Vector nodeVector = currentNode.expandToVector();
      // Add kids / children / neighbor / expanded nodes to openList
      if(nodeVector!=null){
	  nodeVisited += nodeVector.size();
	  for(i=0;i<nodeVector.size();i++){
	    AStarNode q = (AStarNode) nodeVector.get(i);
	   // Set cost
	   double gCost = currentNode.gCost() + currentNode.kCost(q);
	   q.setParent(currentNode);
	   q.setGCost(gCost,goal,costFunction,weight);
	     openList.insert(q);
	 } //end for
      } // end if nodeVector != null
      nodeVector = null;
     }
    } //end while openList is not empty

    openList=null;
    expanded = null;
    markList = null;
    // Null, not an empty array, when nothing was found.
    if(solutionVec.size() == 0) return null;
    return (AStarSolution[]) solutionVec.toArray(new AStarSolution[0]);
  }


}
