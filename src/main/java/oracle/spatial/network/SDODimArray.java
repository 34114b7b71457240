package oracle.spatial.network;

/**
 * This class represents the dimension array of a 
 * given NetModel.
 */
 
public class SDODimArray
{
  /**
   * These are four parallel arrays indexed by dimension. getNoOfDims counts p_names only, so the
   * other three arrays must be at least that long.
   */
  String[] p_names;
  double[] p_lowerBounds;
  double[] p_upperBounds;
  double[] p_tolerances;

  /**
   * Public constructor that allows the programmer
   * to create SDODimArrays easily. 
   */
  public SDODimArray( int noOfDims, double lb, double ub, double tolerance )
  {
     p_names = new String[noOfDims];
     p_lowerBounds = new double[noOfDims];
     p_upperBounds = new double[noOfDims];
     p_tolerances = new double[noOfDims];

     // If 2D, 3D or 4D, set names
     if( noOfDims == 2 || noOfDims == 3 || noOfDims == 4 )
     {
       // X/Y Dims
       p_names[0] = "X";
       p_names[1] = "Y";
     }
     if( noOfDims == 3 || noOfDims == 4 )
       p_names[2] = "Z";

     if( noOfDims == 4 )
       p_names[3] = "M";

     for( int i=0; i<noOfDims; i++ )
     {
       p_lowerBounds[i] = lb;
       p_upperBounds[i] = ub;
       p_tolerances[i] = tolerance;
     } 
  }
  
  /**
   * Public constructor that allows the programmer
   * to create SDODimArrays easily. 
   */
  public SDODimArray( String[] names,
                      double[] lowerBounds,
                      double[] upperBounds,
                      double[] tolerances )
  {
     // The arrays are stored as passed, not copied, so later changes by the caller show through.
     p_names = names;
     p_lowerBounds = lowerBounds;
     p_upperBounds = upperBounds;
     p_tolerances = tolerances;
  }

  /**
   * Returns the number of dimensions.
   */
  public int getNoOfDims()
  {
    // A null name array counts as zero dimensions.
    if( p_names == null )
      return 0;
    else  return p_names.length;

  }
  
  /**
   * Returns the dim. name for the given dim. index. 
   */
  public String getDimName( int i )
  {
     return p_names[i];
  }

  /**
   * Returns the upper bound (area in which this model
   * extends ) for the given dim. index. 
   */
  public double getUpperBound( int i )
  {
    return p_upperBounds[i];
  }
  
  /**
   * Returns the lower bound (area in which this model
   * extends ) for the given dim. index. 
   */
  public double getLowerBound( int i )
  {
    return p_lowerBounds[i];
  }
  
  /**
   * Returns the tolerance for the given dim. index. 
   */
  public double getTolerance( int i )
  {
    return p_tolerances[i];
  }

  /**
   * Returns the String representation of the DimArray.
   * @return The String representation of the DimArray.
   */
  public String toString()
  {
    StringBuffer newBuff = new StringBuffer();

    if( p_names == null )
      return "Null SDODimArray ...";

    for( int i=0; i<p_names.length; i++ )
      newBuff.append("Dim["+p_names[i]+"]: "+ "LB: "+p_lowerBounds[i]+" UB: "+p_upperBounds[i]+" Tol.: "+p_tolerances[i]+"\n");

    return newBuff.toString();
  }    
  
  /**
   * Returns the SDO_DIM_ARRAY string for this model.
   * Useful for creating database queries. 
   */
  public String toSQLString()
  {    
    // Two dimensions with bounds 0 to 100 and tolerance 0.05 give
    // MDSYS.SDO_DIM_ARRAY(MDSYS.SDO_DIM_ELEMENT('X',0.0,100.0,0.05),MDSYS.SDO_DIM_ELEMENT('Y',0.0,100.0,0.05))
    // followed by a newline.
    StringBuffer newBuff = new StringBuffer();
    newBuff.append("MDSYS.SDO_DIM_ARRAY(");
    for( int i=0; i<p_names.length; i++ )
    {
      newBuff.append("MDSYS.SDO_DIM_ELEMENT('"+p_names[i].toUpperCase()+"',"+
                      p_lowerBounds[i] +"," +
                      p_upperBounds[i] +"," +
                      p_tolerances[i]+")");
      // The comma goes only between elements, never after the last.
      if( i != p_names.length-1 )
        newBuff.append(",");
    }
    newBuff.append(")\n");
    return newBuff.toString();
  }
}
