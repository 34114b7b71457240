/*
 * Accumulates link ids and a summed cost vector for a tree, then freezes the ids into an array on
 * complete.
 */
package oracle.spatial.network.lod;

import java.util.ArrayList;

public class SpanningTree
{
  private ArrayList<Long> linkList=new ArrayList<Long>();
  private long[] links=null;
  private double[] costs=null;
  private boolean completed=false;

  /**
   * costs is sized from the first cost array; each call adds cost element by element, so costs
   * holds the sum over all added links.
   */
  public void addLink(long linkId, double[] cost){
	  linkList.add(linkId);
	  if(costs==null)
		  costs=new double[cost.length];
	  for(int i=0; i<costs.length; i++) 
		  costs[i]+=cost[i];
  }
	
  public void complete(){
	    completed=true;
	    links=new long[linkList.size()];
	    for(int i=0;i<links.length;i++)
	       links[i]=linkList.get(i);
	    linkList.clear();
	}

 /**
  * Before complete, rebuilds the array from the list on every call.
  */
 public long[] getLinks(){
	   if(!completed){
		   links=new long[linkList.size()];
		   for(int i=0;i<links.length;i++)
			   links[i]=linkList.get(i);
	   }
	   return links;
	}
 public double[] getCosts(){
	 return costs;
 }
}
