package oracle.spatial.network;

import java.io.Serializable;

import oracle.spatial.geometry.JGeometry;

/**
 * Minimum bounding rectangle interface that extends Cloneable and Serializable.
 * @see oracle.spatial.geometry.JGeometry
 **/
public interface MBR extends Cloneable, Serializable{
    /**
     * This method is used to fetch the dimensionality of 
     * the MBR object.
     * @return the dimensionality 
     **/
	int getNoOfDims();
	
    /**
     * This method is used to fetch the low point of the MBR.
     * @return MDPoint at the low point
     **/
	MDPoint getLow();
	
    /**
     * This method is used to fetch the coordinate of 
     * the low point for the given dimension.
     * @param dim The dimension
     * @return the coordinate of the low point
     **/
	double getLow(int dim);
	
    /**
     * This method is used to fetch the high point for the MBR
     * @return MDPoint at the high point
     **/
	MDPoint getHigh();
	
    /**
     * This method is used to fetch the coordinate of 
     * the high point for the given dimension.
     * @param dim The dimension
     * @return the coordinate of the high point
     **/
	double getHigh(int dim);
	
    /**
     * This method is used to fetch the length of the MBR
     * @return the length
     **/
	MDPoint getLength();
	
    /**
     * This method is used to fetch the length of the indicated dimension
     * @param dim The dimension for which the length is returned
     * @return the length
     **/
	double getLength(int dim);
	
    /**
     * This method is used to set the low point
     * @param pt at the low point
     **/
	void setLow(MDPoint pt);
	
    /**
     * This method is used to set the low point
     * @param dim The dimension
     * @param oval The low value for the given dimension
     **/
	void setLow(int dim, double oval);
	
    /**
     * This method is used to set the high point
     * @param pt at the high point
     **/
	void setHigh(MDPoint pt);
	
    /**
     * This method is used to set the high point
     * @param dim The dimension
     * @param oval The high value for the given dimension
     **/
	void setHigh(int dim, double oval);
	
	/**
	 * Overloads without a tolerance argument are the exact forms of the ones that take one.
	 */
	boolean contains(MBR mbr, double tolerance);
	
	boolean contains(MBR mbr);
	
	boolean contains(MDPoint pt, double tolerance);
	
	boolean contains(MDPoint pt);

	boolean contains(double[] coord, double tolerance);
	
	boolean contains(double[] coord);
	
	/**
	 * Interaction is a looser test than containment, true when the rectangles share any area or
	 * boundary.
	 */
	boolean interacts(MBR mbr, double tolerance);
	
	boolean interacts(MBR mbr);
	
	MBR intersect(MBR mbr);
	
	MBR unite(MBR mbr);
	
	/**
	 * The srid is written into the returned geometry text or object.
	 */
	String toSDOGeometry(int srid);
	
	JGeometry toGeometry(int srid);
}
