/*
 * Stores a point with any number of double ordinates, plus an SRID, in one array. The array is
 * null when the point is built from a null point or from a geometry without point data.
 * getNoOfDims gives 0, getOrd gives NaN and setOrd does nothing in that case, while toArray and
 * toGeometry use the array directly. Constructors and toArray copy arrays, but getOrd() returns
 * the internal array itself.
 */
package oracle.spatial.network;

import oracle.spatial.geometry.JGeometry;

/**
 * MultiDimensional Point
 */

class MDPointImpl implements MDPoint {
    private double p_ord[] = null;   // points coordinates
    /**
     * Defaults to 0, which toSDOGeometry writes as NULL.
     */
    private int p_srid = 0;
    
    
    /**
     * public MDPointImpl() // Constructor
     */
    public MDPointImpl() {
        p_ord = new double[2];
        p_ord[1] = p_ord[0] = 0.0;
    }

    /**
     * public MDPointImpl(int noOfDims, double minOrd, double maxOrd) // Constructor
     */
    public MDPointImpl(final int nDim, double min, double max) {
        p_ord = new double[nDim];

        for (int i = 0; i < nDim; i++) {
            // Each ordinate is uniform in [min, max) because Math.random is in [0,1): min 10, max
            // 20 and a draw of 0.25 give 12.5.
            p_ord[i] = min + Math.random() * (max - min);
        }
    }

    public MDPointImpl(final double[] ordVec) {
        p_ord = new double[ordVec.length];
        // Copies the array, so later writes to ordVec do not move the point.
        System.arraycopy(ordVec, 0, p_ord, 0, ordVec.length);
    }

    public MDPointImpl(final double[] ordVec, final int srid) {
        p_ord = new double[ordVec.length];
        System.arraycopy(ordVec, 0, p_ord, 0, ordVec.length);
        p_srid = srid;
    }
    
    public MDPointImpl(double a) {
        p_ord = new double[1];
        p_ord[0] = a;
    }
    
    public MDPointImpl(double a, double b) {
        p_ord = new double[2];
        p_ord[0] = a;
        p_ord[1] = b;
    }
    
    
    
    public MDPointImpl(double a, double b, double c) {
        p_ord = new double[3];
        p_ord[0] = a;
        p_ord[1] = b;
        p_ord[2] = c;
    }
    

    /**
     * public MDPointImpl(final MDPoint mdPoint) // Constructor
     */
    public MDPointImpl(final MDPoint mdPoint) {
        // A null source leaves the point empty, with zero dimensions and SRID 0.
        if (mdPoint != null) {
            p_ord = new double[mdPoint.getNoOfDims()];
            System.arraycopy(mdPoint.toArray(), 0, p_ord, 0, mdPoint.getNoOfDims());
            p_srid = mdPoint.getSrid();
        }
    }
    
    
    public void setSrid(int srid) {
        p_srid = srid;
    }
    
    public int getSrid() {
        return p_srid;
    }
    
    /**
     * public MDPointImpl(JGeometry point) // Constructor
     */
    public MDPointImpl(final JGeometry point) {
        if (point == null) {
            return;
        }

        double[] xyz = point.getPoint();

        // When the geometry gives no point ordinates, the point stays empty.
        if (xyz != null) {
            p_ord = new double[xyz.length];
            System.arraycopy(xyz, 0, p_ord, 0, xyz.length);
            p_srid = point.getSRID();
        }

        xyz = null;
    }

    /**
     * public JGeometry toGeometry()
     */
    public JGeometry toGeometry() {
        JGeometry point = null;
        // The dimension count is the array length; an empty point makes p_ord.length throw
        // NullPointerException.
        point = JGeometry.createPoint(p_ord, p_ord.length, p_srid);
        return point;
    }

    /**
     * public int getNoOfDims()
     */
    public int getNoOfDims() {
        if (p_ord == null) {
            return 0;
        }

        return p_ord.length;
    }

    /**
     * public double[] getOrd()
     */
    public double[] getOrd() {
        // Returns the internal array itself, so writes through it change this point; toArray
        // returns a copy instead.
        return p_ord;
    }

    /**
     * public double getOrd(int dim)
     */
    public double getOrd(final int dim) {
        if (p_ord == null || dim < 0 || dim >= p_ord.length) {
            return Double.NaN;
        }

        return p_ord[dim];
    }

    /**
     * public double distance(MDPoint pt) // euclidean distance
     */
    public double distance(final MDPoint pt) {
        // we decide that the no of dim will be the less one !!!
        int dim;

        // Only shared dimensions count: (0,0,5) against (3,4) gives 5, and the third ordinate is
        // ignored.
        if (getNoOfDims() > pt.getNoOfDims()) {
            dim = pt.getNoOfDims();
        } else {
            dim = getNoOfDims();
        }

        double sum = 0.0;
        double diff;

        for (int i = 0; i < dim; i++) {
            diff = getOrd(i) - pt.getOrd(i);
            sum += diff * diff;
        }

        return Math.sqrt(sum);
    }

    public double geodeticDistanceInMeters(final MDPoint pt) {
        if (pt == null) {
            return(0.0);
        }
        // Uses only the first two ordinates of each point; a null argument gives 0.
        return NetworkUtility.geodeticDistanceInMeters(getOrd(0), getOrd(1), pt.getOrd(0), pt.getOrd(1));

    }
    
    /**
     * public boolean inside(MDPoint pt1, MDPoint pt2)
     */
    public boolean inside(final MDPoint pt1, final MDPoint pt2) {
        // Bounds are inclusive with no tolerance. For an MDPointImpl bound with fewer dimensions,
        // getOrd gives NaN, both comparisons are false, and that dimension never rejects the
        // point.
        for (int i = 0; i < getNoOfDims(); i++) {
            if ((getOrd(i) < pt1.getOrd(i)) || (getOrd(i) > pt2.getOrd(i))) {
                return false;
            }
        }

        return true;
    }

    /**
     * public boolean inside(MDPoint pt1, double distance)
     */
    public boolean inside(final MDPoint pt1, double distance) {
        // True when the Euclidean distance is at most the radius, with the boundary included.
        if (distance(pt1) <= distance) {
            return true;
        }

        return false;
    }

    /**
     * public double[] toArray()
     */
    public double[] toArray() {
        double[] ord = new double[p_ord.length];
        // Makes a fresh copy on each call and needs a non-null array.
        System.arraycopy(p_ord, 0, ord, 0, p_ord.length);
        return ord;
    }

    /**
     * public void setOrd(int dim, double dValue) // will be set only if p_ord != null and dim is in range
     */
    public void setOrd(final int dim, double dValue) {
        if (p_ord == null || dim < 0 || dim >= p_ord.length) {
            return;
        }

        p_ord[dim] = dValue;
    }

    /**
     * public String toString()
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();

        if (p_ord == null) {
            return "()";
        }

        sb.append("(");

        // Ordinates are joined with ", ", e.g. (1.0, 2.0).
        for (int i = 0; i < p_ord.length; i++) {
            if (i != p_ord.length - 1) {
                sb.append(p_ord[i] + ", ");
            } else {
                sb.append(p_ord[i]);
            }
        }

        sb.append(")");

        return sb.toString();
    }

    public String toSDOGeometry(final int srid) {
        StringBuffer sb = new StringBuffer();
        // Builds SDO_GEOMETRY point text from the first two ordinates; it writes the srid argument
        // rather than this point's own SRID, with 0 written as NULL.
        sb.append("MDSYS.SDO_GEOMETRY(2001," + (srid == 0 ? "NULL" : String.valueOf(srid)) + ",NULL,");
        sb.append("MDSYS.SDO_ELEM_INFO_ARRAY(1,1,1),");     
        sb.append("MDSYS.SDO_ORDINATE_ARRAY(" +  
                getOrd(0) + "," +
                getOrd(1) + "))"
                );
        return sb.toString();
    }
}
