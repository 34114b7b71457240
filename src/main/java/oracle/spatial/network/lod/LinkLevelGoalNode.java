package oracle.spatial.network.lod;

/**
 * Goal test that accepts a node once it touches an active link of at least the target link level.
 */
class LinkLevelGoalNode implements LODGoalNode
{
  private final static int MIN_LINK_LEVEL = 1;
  int linkLevel = MIN_LINK_LEVEL;
  int explorationDirection = 1;

  public LinkLevelGoalNode( int linkLevel, int explorationDirection )
  {
	this.linkLevel = linkLevel;
	this.explorationDirection = explorationDirection;
  }

  // ---------------------------------------------------------------------
  // Implementation of isGoal method of LODGoalNode. 
  // Every node is a goal if linkLevel is at most MIN_LINK_LEVEL.
  // Otherwise the node is a goal if an active incident link with level
  // linkLevel or above is found. Direction 2 checks in-links, direction 1
  // checks out-links, direction 0 checks both.
  // ---------------------------------------------------------------------
   
  public boolean isGoal(LogicalNetNode n) 
  {
	// Level 1 is the lowest level, so every node is a goal there.
	if(this.linkLevel <= MIN_LINK_LEVEL) 
		return true;
	LogicalNetLink[] links= null;

	if(this.explorationDirection == 2 || this.explorationDirection == 0)
	{  
	  links = n.getInLinks(false);
	  if (links != null)
	  {
	    for (int i=0; i<links.length; i++)
  	    {
        if (links[i] != null  && links[i].isActive())
        {
          if (links[i].getLevel() >= this.linkLevel)
          {
            return true;
          }
        }
      }
    }
  }	
  // Direction values other than 0, 1 and 2 skip both checks. Such a node is a goal only when
  // linkLevel is at most MIN_LINK_LEVEL.
  if(this.explorationDirection == 1 || this.explorationDirection == 0)
  {
    links = n.getOutLinks(true);
    if (links != null)
    {
      for (int i=0; i<links.length; i++)
      {
        if (links[i] != null && links[i].isActive())
        {
          if (links[i].getLevel() >= this.linkLevel)
          {
            return true;
          }
        }
      }
    }
   }
  return false;
 }

 public void setNetworkAnalyst(NetworkAnalyst analyst) {
   // nothing doing here
 }

  public int[] getUserDataCategories() {
    // Returns null because this goal test needs no user data categories.
    return null;
  }
}
