/*
 * Defines a multi-dimensional point with an SRID: ordinate access, Euclidean and geodetic
 * distance, box or radius tests, and conversion to JGeometry or SDO_GEOMETRY text. MDPointImpl
 * implements it, and MBRImpl holds its corners through it.
 */
package oracle.spatial.network;

import java.io.Serializable;

import oracle.spatial.geometry.JGeometry;

/**
 * MDPoint interface 
 */
public interface MDPoint extends Cloneable, Serializable {
    public int getNoOfDims();
    public double[] getOrd();
    public void setOrd(int dim, double value);
    public double getOrd(int dim);
    public void setSrid(int srid);    
    public int getSrid();
    public double distance(MDPoint point);
    public double geodeticDistanceInMeters(MDPoint point);
    public double[] toArray();
    public boolean inside(MDPoint lower, MDPoint upper);
    public boolean inside(MDPoint point, double tolerance);
    public JGeometry toGeometry();
    public String toSDOGeometry(int srid);
}
