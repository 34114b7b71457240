package oracle.spatial.network;

import java.util.HashMap;

import oracle.spatial.geometry.JGeometry;

/**
 * A portion of a reference path that runs from a fraction of the start link to a fraction of the
 * end link. Percentages are fractions from 0.0 to 1.0, measured in the link's own direction, so
 * 0.3 on a reversed link lies 0.7 along it in path order. Cost and duration are cached and
 * refreshed only by computeCost and computeDuration, never by the setters.
 */
class SubPathImpl implements SubPath
{
  /**
   * Covers the whole path. The start of a reversed first link becomes 1.0, and the end of a
   * reversed last link becomes 0.0.
   */
  public SubPathImpl( Path p) throws NetworkDataException
  {
    if( p == null )
      throw new NetworkDataException("Null Reference Path!");

    p_path = p;
    p_startLinkIndex = 0;
    p_endLinkIndex = p_path.getNoOfLinks()-1;
    p_path.getLinkAt( p_startLinkIndex );
    p_path.getLinkAt( p_endLinkIndex );
    p_startPercentage = 0.0;
    p_endPercentage = 1.0;
    if( p_path.isLinkReversed( p_startLinkIndex ) == true )
      p_startPercentage = 1.0-p_startPercentage;
    if( p_path.isLinkReversed( p_endLinkIndex ) == true )
      p_endPercentage = 1.0-p_endPercentage;

    // Compute the cost and duration of this subpath
    p_cost = computeCost();
    p_duration = computeDuration();
  }

  
  /**
   * A null argument leaves every default: no path, indexes 0, percentages 0 and 1. Cost and
   * duration are copied, not recomputed. Geometry and user data are not carried over.
   */
  public SubPathImpl( SubPath subPath ) throws NetworkDataException
  {
    if( subPath != null )
    {
      p_path = subPath.getReferencePath();
      p_id = subPath.getID();
      p_name = subPath.getName();
      p_type = subPath.getType();

      p_startLinkIndex = subPath.getStartLinkIndex();
      p_endLinkIndex = subPath.getEndLinkIndex();
      p_startPercentage = subPath.getStartPercentage();
      p_endPercentage = subPath.getEndPercentage();
      p_cost = subPath.getCost();
      p_duration = subPath.getDuration();
    }
  }

  /**
   * This public constructor creates a subpath object with
   * the specified reference path, startLinkIndex, startPercentage
   * endLinkIndex and endPercentage.
   * Note: If subpath violates any constraints a Network Exception is 
   * thrown.
   */
  public SubPathImpl( Path p, 
                      int sLinkIndex, double sPerc,
                      int eLinkIndex, double ePerc ) throws NetworkDataException
  {
    // Input Validation
    if( p == null )
      throw new NetworkDataException("Null Reference Path!");
    // These checks match isValid except for the same-link percentage order. That case is caught
    // when computeCost calls isValid and throws.
    if( ePerc < 0.0 || ePerc > 1.0 || sPerc < 0.0 || sPerc > 1.0 )
      throw new NetworkDataException("Incorrect subpath percentage information!");
    if( sLinkIndex < 0 || sLinkIndex >= p.getNoOfLinks() ||
        eLinkIndex < 0 || eLinkIndex >= p.getNoOfLinks() || sLinkIndex > eLinkIndex )
      throw new NetworkDataException("Incorrect subpath link indexes information!");
    p_path = p;
    p_startLinkIndex = sLinkIndex;
    p_endLinkIndex = eLinkIndex;
    p_startPercentage = sPerc;
    p_endPercentage = ePerc;
    // Compute the cost and duration of this subpath
    p_cost = computeCost();
    p_duration = computeDuration();
  }

  public SubPathImpl( int id, String name, String type, Path p, 
                      int sLinkIndex, double sPerc,
                      int eLinkIndex, double ePerc ) throws NetworkDataException
  {
    // Input Validation
    if( p == null )
      throw new NetworkDataException("Null Reference Path!");
    if( ePerc < 0.0 || ePerc > 1.0 || sPerc < 0.0 || sPerc > 1.0 )
      throw new NetworkDataException("Incorrect subpath percentage information!");
    if( sLinkIndex < 0 || sLinkIndex >= p.getNoOfLinks() ||
        eLinkIndex < 0 || eLinkIndex >= p.getNoOfLinks() || sLinkIndex > eLinkIndex )
      throw new NetworkDataException("Incorrect subpath link indexes information!");

    p_path = p;
    p_id = id;
    p_name = name;
    p_type = type;
    p_startLinkIndex = sLinkIndex;
    p_endLinkIndex = eLinkIndex;
    p_startPercentage = sPerc;
    p_endPercentage = ePerc;
    // Compute the cost and duration of this subpath
    p_cost = computeCost();
    p_duration = computeDuration();
  }
  
  /**
   * Returns true if this subPath is logically valid otherwise invalid.
   */
  public boolean isValid()
  {
    // Don't allow percentage values below 0.0 or above 1.0 or absurd indexes 
    // For reversed links reverse will occur below 
    if( p_path == null )
      return false;
    if( p_startPercentage < 0.0 || p_startPercentage > 1.0 || p_endPercentage < 0.0 || p_endPercentage > 1.0 )
      return false;
    if( p_startLinkIndex < 0 || p_startLinkIndex >= p_path.getNoOfLinks() ||
        p_endLinkIndex < 0 || p_endLinkIndex >= p_path.getNoOfLinks() || p_startLinkIndex > p_endLinkIndex )
      return false;
    // Check if the start percentage is lower than the end percentage
    // for subPaths defined using the same link
    if( p_startLinkIndex == p_endLinkIndex )
    {
      p_path.getLinkAt( p_startLinkIndex );
      p_path.getLinkAt( p_endLinkIndex );

      // Compare the two percentages in path order. On a reversed link, 0.8 to 0.2 becomes 0.2 to
      // 0.8 and passes. On a forward link the same values fail. Equal values are allowed.
      double tmp_sPerc = p_startPercentage;
      double tmp_ePerc = p_endPercentage;
      // Flip percentages if the links are reversed
      if( p_path.isLinkReversed( p_startLinkIndex )
          == true )
         tmp_sPerc = 1.0-p_startPercentage;
      if( p_path.isLinkReversed( p_endLinkIndex )
          == true )
        tmp_ePerc = 1.0-p_endPercentage;

      if( tmp_sPerc > tmp_ePerc )
        return false;
    }
    
    return true;
  }  
  
  /**
   * Returns true if this subpath represents the full portion
   * of the reference code path otherwise false.
   */
  public boolean isFullPath()
  {
    // Without a reference path this counts as full.
    if( p_path == null )
      return true;
    p_path.getLinkAt( p_startLinkIndex );
    p_path.getLinkAt( p_endLinkIndex );

    double tmp_sPerc = p_startPercentage;
    double tmp_ePerc = p_endPercentage;
    // Flip percentages if the links are reversed
    if( p_path.isLinkReversed( p_startLinkIndex )
        == true )
       tmp_sPerc = 1.0-p_startPercentage;
    if( p_path.isLinkReversed( p_endLinkIndex )
        == true )
      tmp_ePerc = 1.0-p_endPercentage;

    // Exact double equality is used, so only flipped values of exactly 0.0 and 1.0 count as full.
    // For example, a reversed first link stored at 1.0 qualifies.
    if( p_startLinkIndex == 0 && p_endLinkIndex == p_path.getNoOfLinks()-1
        && tmp_sPerc == 0.0 && tmp_ePerc == 1.0 )
      return true;
    else return false;
  }
  
  /**
   * Returns the ID of this subpath.
   */
  public int getID()
  {
    return p_id;
  }

  /**
   * Sets the ID of this subpath.
   * @param id The ID of this subpath.
   */
  public void setID( int id )
  {
      p_id = id;
  }
  
  /**
   * Returns the name of this subpath.
   */
  public String getName()
  {
    return p_name;
  }

  /**
   * Sets the name of this subpath.
   * @param name The name of this subpath.
   */
  public void setName( String name )
  {
      p_name = name;
  }

  /**
   * Returns the Type of this subpath.
   */
  public String getType()
  {
    return p_type;
  }
  
  /**
   * Sets the type of this subpath.
   * @param type The type of this subpath.
   */
  public void setType( String type )
  {
      p_type = type;
  }

  /**
   * Returns true if this path is currently part of an active or in use network model.
   */
  public boolean isActive()
  {
    if( p_path == null )
      return false;
    else return p_path.isActive();
  }

  /**
   * Returns true if this path was created temporarily.
   */
  public boolean isTemporary()
  {
    if( p_path == null )
      return false;
    else return p_path.isTemporary();
  }

  /**
   * A null argument is ignored. Cost, duration and geometry are not recomputed.
   */
  public void setReferencePath( Path p )
  {
    if( p != null )
      p_path = p;
  }
  
  public Path getReferencePath( )
  {
    return p_path;
  }
    
  /**
   * Values outside 0.0 to 1.0 are dropped silently and nothing is recomputed. setEndPercentage
   * behaves the same way.
   */
  public void setStartPercentage( double perc )
  {
    if( perc >= 0.0 && perc <= 1.0 )
      p_startPercentage = perc;
  }
  public double getStartPercentage( )
  {
    return p_startPercentage;
  }
  
  public void setEndPercentage( double perc )
  {
    if( perc >= 0.0 && perc <= 1.0 )
      p_endPercentage = perc;
  }
  
  public double getEndPercentage( )
  {
    return p_endPercentage;
  }

  /**
   * Returns the cost of this subPath, as last computed by computeCost.
   * @see computeCost
   */
  public double getCost()
  {
    return p_cost;
  }

  /**
   * Returns the duration of this subPath, as last computed by computeDuration.
   * @see computeDuration
   */
  public double getDuration()
  {
    return p_duration;
  }

  /**
   * Recomputes the cost field for this subPath. 
   * This method requires a reference code Path to be set beforehand.
   * @see getCost
   * @exception NetworkDataException If this subPath is an invalid representation of a path.
   */
  public double computeCost( ) throws NetworkDataException
  {
    if( isValid() == false )
      throw new NetworkDataException("Invalid subPath!");

    double sum = 0.0;
    Link[] links = p_path.getLinkArray();
    Node[] nodes = p_path.getNodeArray();
    // A null link array stores and returns 0.0.
    if( links != null )
    {
      // If the array length disagrees with getNoOfLinks, 0.0 is returned and p_cost is left
      // unchanged.
      if( p_startLinkIndex <0 || p_startLinkIndex >= links.length ||
          p_endLinkIndex < 0 || p_endLinkIndex >= links.length ||
          p_startLinkIndex > p_endLinkIndex )
        return 0.0;
      if( p_startLinkIndex == p_endLinkIndex )
      {
        // The raw percentages suffice here because abs ignores direction: a cost of 10 from 0.2 to
        // 0.7 gives 5.0. A node cost is added only when the subpath reaches a link end. The ==
        // test checks whether the link's start node is the path node at this index.
        sum = links[p_startLinkIndex].getCost()*Math.abs(p_endPercentage-p_startPercentage)/1.0;
        // The real question becomes where do I have to add a node cost and where not
        if( links[p_startLinkIndex].getStartNode() == nodes[p_startLinkIndex] )
        {
          if( p_startPercentage == 0.0 )
            sum += nodes[p_startLinkIndex].getCost();
          if( p_endPercentage == 1.0 )
            sum += nodes[p_startLinkIndex+1].getCost();
        }
        else
        {
          if( p_endPercentage == 0.0 )
            sum += nodes[p_startLinkIndex+1].getCost();
          if( p_startPercentage == 1.0 )
            sum += nodes[p_startLinkIndex].getCost();
        }
      }
      else
      {
        // Each interior link adds its full cost plus the cost of node i+1. For links 0 to 3, this
        // loop adds links 1 and 2 with nodes 2 and 3.
        for( int i=p_startLinkIndex+1; i<=p_endLinkIndex-1; i++)
          sum += links[i].getCost()+nodes[i+1].getCost();
        sum += nodes[p_startLinkIndex+1].getCost();

        double sPerc = p_startPercentage; 
        double ePerc = p_endPercentage;

        // Flip percentages if the links are reversed
        if( p_path.isLinkReversed( p_startLinkIndex ) == true )
          sPerc = 1.0-p_startPercentage;

        if( p_path.isLinkReversed( p_endLinkIndex ) == true )
          ePerc = 1.0-p_endPercentage;

        // The start link contributes the part after sPerc and the end link the part before ePerc.
        // A start link of cost 10 at 0.25 adds 7.5. If that link is reversed, it flips to 0.75 and
        // adds 2.5.
        sum += links[p_startLinkIndex].getCost()*(1.0-sPerc)/1.0;
        sum += links[p_endLinkIndex].getCost()*ePerc/1.0;

        // The outermost nodes count only when they are reached exactly, after flipping.
        if( sPerc == 0.0 )
          sum += nodes[p_startLinkIndex].getCost();

        if( ePerc == 1.0 )
          sum += nodes[p_endLinkIndex+1].getCost();
      }
    }

    p_cost = sum;
    return sum;
  }  

  /**
   * Recomputes the duration field for this subPath. 
   * This method requires a reference code Path to be set beforehand.
   * @see getDuration
   * @exception NetworkDataException If this subPath is an invalid representation of a path.
   */
  public double computeDuration( ) throws NetworkDataException
  {
    // This mirrors computeCost using durations, so the two methods must change together.
    if( isValid() == false )
      throw new NetworkDataException("Invalid subPath!");

    double sum = 0.0;
    Link[] links = p_path.getLinkArray();
    Node[] nodes = p_path.getNodeArray();
    if( links != null )
    {
      if( p_startLinkIndex <0 || p_startLinkIndex >= links.length ||
          p_endLinkIndex < 0 || p_endLinkIndex >= links.length ||
          p_startLinkIndex > p_endLinkIndex )
        return 0.0;
      if( p_startLinkIndex == p_endLinkIndex )
      {
        sum = links[p_startLinkIndex].getDuration()*Math.abs(p_endPercentage-p_startPercentage)/1.0;
        // The real question becomes where do I have to add a node duration and where not
        if( links[p_startLinkIndex].getStartNode() == nodes[p_startLinkIndex] )
        {
          if( p_startPercentage == 0.0 )
            sum += nodes[p_startLinkIndex].getDuration();
          if( p_endPercentage == 1.0 )
            sum += nodes[p_startLinkIndex+1].getDuration();
        }
        else
        {
          if( p_endPercentage == 0.0 )
            sum += nodes[p_startLinkIndex+1].getDuration();
          if( p_startPercentage == 1.0 )
            sum += nodes[p_startLinkIndex].getDuration();
        }
      }
      else
      {
        for( int i=p_startLinkIndex+1; i<=p_endLinkIndex-1; i++)
          sum += links[i].getDuration()+nodes[i+1].getDuration();
        sum += nodes[p_startLinkIndex+1].getDuration();

        double sPerc = p_startPercentage; 
        double ePerc = p_endPercentage;

        // Flip percentages if the links are reversed
        if( p_path.isLinkReversed( p_startLinkIndex ) == true )
          sPerc = 1.0-p_startPercentage;

        if( p_path.isLinkReversed( p_endLinkIndex ) == true )
          ePerc = 1.0-p_endPercentage;

        sum += links[p_startLinkIndex].getDuration()*(1.0-sPerc)/1.0;
        sum += links[p_endLinkIndex].getDuration()*ePerc/1.0;

        if( sPerc == 0.0 )
          sum += nodes[p_startLinkIndex].getDuration();

        if( ePerc == 1.0 )
          sum += nodes[p_endLinkIndex+1].getDuration();
      }
    }

    p_duration = sum;
    return sum;
  }  

  /**
   * Returns the start index of this subpath
   */
  public int getStartLinkIndex( )
  {
    return p_startLinkIndex;
  }

  /**
   * Returns the end index of this subpath
   */
  public int getEndLinkIndex( )
  {
    return p_endLinkIndex;
  }
  
  /**
   * There is no range check here. A bad index surfaces later, when isValid fails, computeCost
   * throws and toString returns an empty string.
   */
  public void setStartLinkIndex( int startLinkIndex )
  {
    p_startLinkIndex = startLinkIndex;
  }

  public void setEndLinkIndex( int endLinkIndex )
  {
    p_endLinkIndex = endLinkIndex;
  }

  /**
   * Returns String description of this subPath object 
   */
  public String toString( )
  {
    if( isValid() == false )
      return "";

    if( p_path != null )
    {
      StringBuffer buf = new StringBuffer();
      buf.append("SubPath:\n");
      buf.append("ID: "+p_id);
      if( p_name != null )
        buf.append(", Name:"+p_name);
      if( p_type != null )
        buf.append(" ,Type:"+p_type);
      buf.append("\n");

      // Percentages print as raw fractions, for example 0.3 rather than 30.
      buf.append("Start Link Index:"+p_startLinkIndex+"["+p_startPercentage+"%] "+
             "End Link Index:"+p_endLinkIndex+"["+p_endPercentage+"%]\n");
      double cost = getCost();
      buf.append("Cost: "+cost+"\n");
  
      buf.append(p_path.toString()); // returns the path string
      return (new String(buf));
    } 
    else return null;
  }

  /**
   * Recomputes the geometry for this subPath. 
   * This method requires a reference code Path to be set beforehand.
   * @param tolerance The tolerance to use for the creating the new subpath geometry
   * @exception NetworkDataException If this subPath is an invalid representation of a path.
   */
  public void computeGeometry( double tol ) throws NetworkDataException
  {
    if( isValid() == false )
      throw new NetworkDataException("Invalid subPath!");
    // Compute the geometry of the reference path first
    p_path.computeGeometry( tol );
    // Then clip the first beginning and last end
    JGeometry fullGeom = p_path.getGeometry();
    // A full subpath shares the path's geometry object. Clipping requires p_path to be a PathImpl.
    if( isFullPath() == true )
    { 
       p_geometry = fullGeom;
    }
    else
    {
      p_geometry = ((PathImpl)p_path).clipGeometry( p_startLinkIndex, p_startPercentage,
                                                 p_endLinkIndex, p_endPercentage, tol );
    }
  }

  public JGeometry getGeometry( )
  {
    return p_geometry;
  }  
  
  public void setGeometry( JGeometry geom )
  {
    p_geometry = geom;
  }

  /**
   * Sets user data for this subpath
   */
  public void setUserData( Object oraObj )
  {
    p_userData = oraObj;
  }
  
  /**
   * Gets user data from this subpath
   */
  public Object getUserData()
  {
    return p_userData;
  }
  
  /**
   * Sets a key-value pair; the value can be any type
   */
  public void setUserData( String key, Object value )
  {
    // The map is created on first use. This method needs a reference path. Afterwards the owning
    // network, if there is one, is told through modifyElement.
    if( p_data == null )
      p_data = new HashMap();
    p_data.put( key, value );
    Network p_net = p_path.getNetwork();
    // Check p_net here in case it is null
    if( p_net != null )
      ((NetworkImpl)p_net).modifyElement( this );
  }

  /**
   * Gets the value for a key
   */
  public Object getUserData( String key )
  {
    if( p_data == null )
      return null;
    return p_data.get( key );
  }
  
  ///////////////////////////// Property Fields /////////////////////////////

  private Path p_path;  ///reference path whose links and nodes contain this subPath 
  /**
   * Set only by computeGeometry or setGeometry. Changing the indexes or percentages does not
   * refresh it.
   */
  private JGeometry p_geometry; ///geometry for this subpath
  private int p_startLinkIndex; ///First link index of subpath 
  private int p_endLinkIndex; ///Last link index of subPath
  private double p_startPercentage = 0; ///Start percentage of subPath
  private double p_endPercentage = 1; ///End percentage of subPath
  private String p_name;
  private String p_type;
  private int p_id;
  private Object p_userData=null;
  private HashMap p_data=null;

  /**
   * Contains the weight of the subPath for the given weight dimension
   */
  private double p_cost = 0.0;

  /**
   * Contains the duration of the subPath
   */
  private double p_duration = 0.0;

  /**
   * Compares cost, then start link id and end link id
   */
  public int compareTo(Object ob) 
  {
    // Ties on cost are broken by comparing the text startID:endID, so "10:4" sorts before "9:4".
    // Percentages are ignored, and both subpaths need a reference path.
    if( p_cost > ((SubPath)ob).getCost() )
      return 1;
    if( p_cost < ((SubPath)ob).getCost() )
      return -1;
    // Cost is equal. Compare the start and end link ids as text.
    Path p1 = this.getReferencePath();
    Path p2 = ((SubPath)ob).getReferencePath();
    Link l1 = p1.getLinkAt(this.getEndLinkIndex());
    Link l2 = p2.getLinkAt((((SubPath)ob).getEndLinkIndex()));
    Link l3 = p1.getLinkAt(this.getStartLinkIndex());
    Link l4 = p2.getLinkAt((((SubPath)ob).getStartLinkIndex()));

    String ids1 = new String(l3.getID() + ":" + l1.getID());
    String ids2 = new String(l4.getID() + ":" + l2.getID());
    return ids1.compareTo(ids2);
    
  }
  
}
