package oracle.spatial.network;

import java.io.Serializable;

import oracle.spatial.geometry.JGeometry;

/**
 * This interface defines a Subpath in a given NetModel.
 */
 
 
 /**
  * A subpath represents the logical net geometry of a given
  * portion of a given path. Given below are some examples of subpaths.
  * 
  * Examples of Subpaths:
  * ^^^_^^ <- Two link path with user assigned weights.
  * 
  * S + E <- +'s represent nodes
  *          
  * Subpath 2 1 30% 90%
  * ^^^___^^^^ <- Three link path
  * 
  * S + + + E <- +'s represent nodes
  *         P1 <-<- Reversed Link Subpath 1 1 40% 90% 
  * ^^^_^^^^^__ <- Four link path
  * 
  * S + + + + E <- +'s represent nodes
  * 
  **/
public interface SubPath extends java.lang.Cloneable, Serializable, Comparable 
{
  /**
   * Allows users to set their reference path after they have created it.
   * This does not check the validity of the Path for this implementation.
   */
  public void setReferencePath( Path p );
  
  /**
   * Returns the path whose link and node arrays the link indexes and percentages refer to. Cost,
   * duration and geometry are all derived from this path, so they depend on it being set.
   */
  public Path getReferencePath( );

  /**
   * Sets the start percentage of this subpath
   */
  public void setStartPercentage( double sPerc );
  
  /**
   * Sets the start link index of this subpath
   */
  public void setStartLinkIndex( int startLinkIndex );
  
  /**
   * Returns the start link index of this subpath
   */
  public int getStartLinkIndex();
  
  /**
   * Returns the start percentage of this subpath
   */
  public double getStartPercentage();

  /**
   * Sets the end link index of this subpath
   */
  public void setEndLinkIndex( int endLinkIndex );

  /**
   * Returns the end link index of this subpath
   */
  public int getEndLinkIndex();

  /**
   * Sets the end percentage of this subpath
   */
  public void setEndPercentage( double ePerc );
  
  /**
   * Returns the end percentage of this subpath
   */
  public double getEndPercentage();
  
  /**
   * Returns the cost of this sub path
   */
  public double getCost();

  /**
   * Returns the duration of this sub path
   */
  public double getDuration();
  
  /**
   * Recomputes the geometry for this subPath. 
   * This method requires a reference code Path to be set beforehand.
   * @param tolerance The tolerance to use for the creating the new subpath geometry
   * @exception NetworkDataException If this subPath is an invalid representation of a path.
   */
  public void computeGeometry( double tolerance ) throws NetworkDataException;

  /**
   * Returns the JGeometry that represents this subPath. 
   * This field has to be computed by the parent object through
   * the computeGeometry method call.
   * @see computeGeometry
   */
  public JGeometry getGeometry( );


  /**
   * Returns true if this subpath represents the full portion
   * of the reference code path otherwise false.
   */
  public boolean isFullPath();

  /**
   * Returns true if this subPath is logically valid otherwise invalid.
   */
  public boolean isValid();
  
  /**
   * In SubPathImpl these identity fields take no part in validity, cost or geometry. Ordering
   * through Comparable uses cost first, then the IDs of the start and end links, so two subpaths
   * with different IDs or names can still compare as equal.
   */
  public int getID();
  public String getName();
  public String getType();
  public void setID( int id );
  public void setName( String name );
  public void setType( String type );
  
  /**
   * Returns true if this path is currently part of an active or in use network model.
   */
  public boolean isActive();

  /**
   * Returns true if this path was created temporarily.
   */
  public boolean isTemporary();

  /**
   * Sets user data for this subpath
   */
  public void setUserData( Object oraObj );
  
  /**
   * Gets user data from this subpath
   */
  public Object getUserData();

  /**
   * Sets a key-value pair; the value can be any type
   */
  public void setUserData( String key, Object value );

  /**
   * Gets the value for a key
   */
  public Object getUserData( String key );
  
}
