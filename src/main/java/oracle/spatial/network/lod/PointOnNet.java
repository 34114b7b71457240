package oracle.spatial.network.lod;

/**
 * PointOnNet represents a point on Network. it can be a point on Node 
 * which can be represented by a node id. It can also be a point on link. In 
 * that case, a link id and a percentage on that link need to be given to 
 * represent the PointOnNet.
 * 
 * <p>PointOnNet can have user data, which may be accessed via the 
 * UserData interface (getting and setting).
 * 
 * 
 *
 */
public  class  PointOnNet extends UserDataHolderImpl {
	/**
	 * id holds a node ID or a link ID, depending on isNode. percentage has meaning only for link
	 * points and stays 0 for node points.
	 */
	private long id;
	private double percentage;
	private boolean isNode;

        /**
         * Constructs a PointOnNet object with the specified node Id.
         * @param nodeId
         */
        public PointOnNet(long nodeId){
          this(nodeId, (CategorizedUserData)null);
        }
        
        /**
         * Constructs a PointOnNet opbject with the specified link id
         * and location on the link.
         * @param linkId
         * @param percentage the distance along the link that this point 
         * lies from this link's start node, expressed as a percentage of 
         * the total link length (0 being at the start node, 1 being at the
         * end node).
         */
        public PointOnNet(long linkId, double percentage){
          this(linkId, percentage, (CategorizedUserData)null);
        }        

        /**
         * Constructs a PointOnNet object with the specified node Id.
         * @param id
         */
        public PointOnNet(long id, CategorizedUserData categorizedUserData){
          super(categorizedUserData);
          this.id = id;
          isNode = true;
        }
        /**
         * Constructs a PointOnNet object with the specified node Id.
         * @param nodeId Node Id
         */
        public PointOnNet(long nodeId, UserData userData){
          this(nodeId, (CategorizedUserData)null);      

          // A null userData still installs a CategorizedUserDataImpl, built from a null array.
          UserData[] list = null;
              if(userData != null) {
                list = new UserData[1];
                list[0] = userData;
              }
          super.setCategorizedUserData(new CategorizedUserDataImpl(list));
        }        
        /**
         * Constructs a PointOnNet opbject with the specified link id
         * and location on the link.
         * @param linkId
         * @param percentage the distance along the link that this point 
         * lies from this link's start node, expressed as a percentage of 
         * the total link length (0 being at the start node, 1 being at the
         * end node).
         */
        public PointOnNet(long linkId, double percentage, CategorizedUserData categorizedUserData){
          super(categorizedUserData);
          this.id = linkId;
          this.percentage = percentage;
          isNode = false;
        }

        /**
         * Constructs a PointOnNet opbject with the specified link id
         * and location on the link.
         * @param linkId
         * @param percentage the distance along the link that this point 
         * lies from this link's start node, expressed as a percentage of 
         * the total link length (0 being at the start node, 1 being at the
         * end node).
         */
        public PointOnNet(long linkId, double percentage, UserData userData){
          this(linkId, percentage, (CategorizedUserData)null);      

          UserData[] list = null;
              if(userData != null) {
                list = new UserData[1];
                list[0] = userData;
              }
          super.setCategorizedUserData(new CategorizedUserDataImpl(list));
        }

	/**
	 * @return if this is a node.
	 */
	public boolean isNode() {
		return isNode;
	}

        /**
         * Determines whether this PointOnNet is located on a link.
         * @return true if this PointOnNet is located on a link (isNode is false).
         */
        public boolean isPointOnLink(){
          return !isNode();
        }

	/**
	 * @return node id for this PointOnNet.
	 */
	public long getNodeId() {
		return id;
	}

	/**
	 * @return link id for this PointOnNet.
	 */
	public long getLinkId(){
          return id;
        }

	/**
	 * @return percentage.
	 */
	public double getPercentage() {
		return percentage;
	}

        /**
         * Gets the UserData associated with category "0" of this DataPoint,
         * if any. PointOnNets may have only one category "0".
         * @return the UserData associated with the default category
         * of this PointOnNet, or null if not loaded.
         */
        public UserData getUserData() {
         return super.getUserData(0);
        }
    
        /**
         * Sets the UserData of this PointOnNet.
         * @param data the UserData to set.
         */
        public void setUserData(UserData data) {
        super.setUserData(0, data);
        }

        /**
         * Removes UserData from this PointOnNet.
         */
        public void removeUserData() {
            // This clears every category, not just category 0.
            super.setCategorizedUserData(null);
        }
        
	
	/**
	 * Two PointOnNets are equal if both are nodes with the same id, or
	 * both lie on the same link at the same percentage.
	 */
	public boolean equals(Object o) {
		if (o != null && (o instanceof PointOnNet)) {
			PointOnNet p = (PointOnNet) o;
                        // A node point never equals a link point with the same id. Percentages are
                        // compared with ==, so 0.5 and a computed 0.4999 differ, and NaN never
                        // matches.
                        if(isNode){
                          return (p.isNode && this.id == p.id); 
                        }else{
                          return (!p.isNode && this.id == p.id  && 
                                  this.percentage == p.percentage);  
                        }
			
		}
		return false;
	}

	public int hashCode() {
          long code = id;
          if(!isNode){
            // For link points, id times percentage is truncated to int. For example, id 10 at 0.25
            // hashes to 2, and any percentage below 1/id hashes to 0.
            code = (int)((id)*(percentage));
          }
          
          // For node points the code is id modulo Integer.MAX_VALUE. For example, id 2147483648
          // gives 1, and negative ids give negative codes.
          return (int)(code%Integer.MAX_VALUE);
	}
  public String toString(){
    try{
      if (isNode()){     
        return ""+getNodeId();
      }else{
        return ""+getLinkId()+"@"+getPercentage();
      }
    }catch(Exception e){
      //should not be here
    }
    return null;
  }
}
