/*
 * Represents an axis-aligned box in any number of dimensions as a low and a high corner point plus
 * a dimension count. The point-based constructors pass through the double[] constructor, which
 * copies the ordinates and orders each dimension so that low never exceeds high. Getters hand out
 * copies, while setLow and setHigh with a point store that point as given. Containment and
 * interaction tests check corner points against the box with a small default tolerance. Operations
 * such as grow, split, intersect and unite build new boxes rather than changing this one.
 */
package oracle.spatial.network;

import oracle.spatial.geometry.JGeometry;

/**
 * Minimum Bounding Rectangle (MBR) implementation
 */

class MBRImpl implements MBR {
    /**
     * Default slack added on both sides of each bound by the contains and interacts overloads that
     * take no tolerance.
     */
    private final static double MBR_TOLERANCE = 0.00001;
    /**
     * Number of dimensions that every loop here walks; setDimNo changes only this count, not the
     * stored points.
     */
    private int p_dimNo;
    /**
     * Lower corner; constructors build it from copied arrays, but setLow(MDPoint) stores the
     * caller's point itself, so later changes to that point show up here.
     */
    private MDPoint p_low;
    private MDPoint p_high;

    /**
     * public MBRImpl() // Constructor
     */
    public MBRImpl() {
        // Defaults to a two-dimensional box with both corners at the origin.
        this(2);
    }

    /**
     * public MBRImpl(int dimNo) // Constructor
     */
    public MBRImpl(int dimNo) {
        p_dimNo = dimNo;
        double[] tmp = new double[p_dimNo];
        for (int i = 0; i < dimNo; i++) {
            tmp[i] = 0;
        }
        // Low and high each copy tmp, so they never share an array.
        p_low = new MDPointImpl(tmp);
        p_high = new MDPointImpl(tmp);
    }

    public MBRImpl(JGeometry geom) {
        // The MBR array holds the low ordinates first and then the high ones; for 2 dimensions,
        // entries 0-1 are low and 2-3 are high. Unlike the array constructor, no reordering is
        // done here, and both corners keep the geometry's SRID.
        double[] a = geom.getMBR();
        int srid = geom.getSRID();
        int noOfDim = geom.getDimensions();

        double[] low = new double[noOfDim];
        double[] high = new double[noOfDim];

        for (int i = 0; i < noOfDim; i++) {
            low[i] = a[i];
            high[i] = a[i + noOfDim];
        }

        p_dimNo = noOfDim;
        p_low = new MDPointImpl(low, srid);
        p_high = new MDPointImpl(high, srid);
    }

    /**
     * public MBRImpl(MDPoint low) // Constructor
     */
    public MBRImpl(MDPoint low) {
        // A degenerate box: high is a copy of low, so every side length is zero.
        this(low, new MDPointImpl(low));
    }

    /**
     * public MBRImpl(MDPoint low, MDPoint high) // Constructor
     */
    public MBRImpl(MDPoint low, MDPoint high) {
        // The given points are read through toArray, and the new corners are built without an
        // SRID.
        this(low.toArray(), high.toArray());
    }

    /**
     * public MBRImpl(double[] dVecLow, double[] dVecHigh) // Constructor
     */
    public MBRImpl(double[] dVecLow, double[] dVecHigh) {
        int i;

        // dimension of both vector must be equal !!!
        double[] tmpLow = new double[dVecLow.length];
        for (i = 0; i < dVecLow.length; i++) {
            // Per dimension the smaller value becomes low and the larger becomes high, so swapped
            // corners are fixed: low {3,1} and high {1,4} give (1,1)-(3,4).
            tmpLow[i] = dVecLow[i] > dVecHigh[i] ? dVecHigh[i] : dVecLow[i];
        }

        double[] tmpHigh = new double[dVecHigh.length];
        for (i = 0; i < dVecLow.length; i++) {
            tmpHigh[i] = dVecLow[i] < dVecHigh[i] ? dVecHigh[i] : dVecLow[i];
        }

        p_dimNo = dVecLow.length;
        p_low = new MDPointImpl(tmpLow);
        p_high = new MDPointImpl(tmpHigh);

        tmpLow = null;
        tmpHigh = null;
    }

    /**
     * public int getNoOfDims()
     */
    public int getNoOfDims() {
        return p_dimNo;
    }

    /**
     * public void setDimNo(int dimNo)
     */
    public void setDimNo(int dimNo) {
        p_dimNo = dimNo;
    }

    /**
     * public MDPoint getLow()
     */
    public MDPoint getLow() {
        // Returns a fresh copy, so callers can edit the result without moving this box.
        return new MDPointImpl(p_low);
    }

    /**
     * public double getLow(int dim)
     */
    public double getLow(int dim) {
        // will return Double.NaN if dim is out of range
        return p_low.getOrd(dim);
    }

    /**
     * public void setLow(MDPoint point)
     */
    public void setLow(MDPoint point) {
        // the number of dimensions of point is not checked
        p_low = point;
    }

    /**
     * public void setLow(int dim, double dVal)
     */
    public void setLow(int dim, double dVal) {
        // dim out of range --> nothing is set
        p_low.setOrd(dim, dVal);
    }

    /**
     * public MDPoint getHigh()
     */
    public MDPoint getHigh() {
        return new MDPointImpl(p_high);
    }

    /**
     * public double getHigh(int dim)
     */
    public double getHigh(int dim) {
        // will return Double.NaN if dim is out of range
        return p_high.getOrd(dim);
    }

    /**
     * public void setHigh(MDPoint point)
     */
    public void setHigh(MDPoint point) {
        // the number of dimensions of point is not checked
        p_high = point;
    }

    /**
     * public void setHigh(int dim, double dVal)
     */
    public void setHigh(int dim, double dVal) {
        // dim out of range --> nothing is set
        p_high.setOrd(dim, dVal);
    }

    /**
     * public MDPoint getLength()
     */
    public MDPoint getLength() {
        double[] tmp = new double[p_dimNo];
        for (int i = 0; i < p_dimNo; i++) {
            // The absolute difference keeps the length non-negative even if setLow or setHigh left
            // low above high; for example, low 1 and high 4 give 3.
            tmp[i] = Math.abs(p_high.getOrd(i) - p_low.getOrd(i));
        }

        MDPoint lengthPt = new MDPointImpl(tmp);

        tmp = null;

        return lengthPt;
    }

    /**
     * public double getLength(int dim)
     */
    public double getLength(int dim) {
        // With MDPointImpl corners, an out-of-range dim makes getOrd return NaN, so the result is
        // NaN.
        return Math.abs(p_high.getOrd(dim) - p_low.getOrd(dim));
    }

    public int getNoOfCornerPts() {
        // Four corners for a 2-dimensional box and eight for any other dimension count;
        // getCornerPt, contains(MBR) and interacts all loop over this number.
        if (p_dimNo == 2) {
            return 4;
        } else {
            return 8;
        }
    }

    public MDPoint getCornerPt(int idx) {
        int noOfCornerPoints = getNoOfCornerPts();
        if (idx < 0 || idx >= noOfCornerPoints) {
            return null;
        }

        double[] tmp = null;

        if (p_dimNo == 2) {
            // 2-D corners go low, (highX, lowY), high, (lowX, highY), which is around the
            // rectangle in order.
            if (idx == 0) {
                return getLow();
            } else if (idx == 1) {
                tmp = getLow().toArray();
                tmp[0] = getHigh(0);
                return new MDPointImpl(tmp);
            } else if (idx == 2) {
                return getHigh();
            } else if (idx == 3) {
                tmp = getLow().toArray();
                tmp[1] = getHigh(1);
                return new MDPointImpl(tmp);
            }
        } else {
            // 3-D corners 0-3 have low y and 4-7 have high y; index 0 is low and 6 is high, and
            // the others swap x or z between low and high, e.g. 2 is (highX, lowY, highZ).
            if (idx == 0) {
                return getLow();
            } else if (idx == 1) {
                tmp = getLow().toArray();
                tmp[2] = getHigh(2);
                return new MDPointImpl(tmp);
            } else if (idx == 2) {
                tmp = getLow().toArray();
                tmp[0] = getHigh(0);
                tmp[2] = getHigh(2);
                return new MDPointImpl(tmp);
            } else if (idx == 3) {
                tmp = getLow().toArray();
                tmp[0] = getHigh(0);
                return new MDPointImpl(tmp);
            } else if (idx == 4) {
                tmp = getHigh().toArray();
                tmp[0] = getLow(0);
                tmp[2] = getLow(2);
                return new MDPointImpl(tmp);
            } else if (idx == 5) {
                tmp = getHigh().toArray();
                tmp[0] = getLow(0);
                return new MDPointImpl(tmp);
            } else if (idx == 6) {
                return getHigh();
            } else if (idx == 7) {
                tmp = getHigh().toArray();
                tmp[2] = getLow(2);
                return new MDPointImpl(tmp);
            }
        }

        return null;
    }
    
    /**
     * public boolean contains(MDPoint testPt, double tolerance)
     */
    public boolean contains(MDPoint mdPt, double tolerance) {
        // A null point is never inside.
        if (mdPt == null) {
            return false;
        }

        double dVal;
        double dMinLow;
        double dMaxHigh;
        double dToler = tolerance;

        for (int i = 0; i < p_dimNo; i++) {
            dVal = mdPt.getOrd(i);
            dMinLow = p_low.getOrd(i);
            dMaxHigh = p_high.getOrd(i);

            // Bounds are inclusive and widened by the tolerance: with low 0, high 10 and tolerance
            // 0.00001, 10.000005 passes and 10.1 fails. A NaN ordinate, as MDPointImpl returns for
            // a missing dimension, fails both comparisons and so counts as outside.
            if (!(dVal >= dMinLow - dToler && dVal <= dMaxHigh + dToler)) {
                return false;
            }
        }

        return true;
    }

    /**
     * public boolean contains(double[] mdPt)
     */
    public boolean contains(double[] mdPt) {
        return contains(mdPt, MBR_TOLERANCE);
    }

    /**
     * public boolean contains(double[] mdPt, double tolerance)
     */
    public boolean contains(double[] mdPt, double tolerance) {
        boolean response = contains(new MDPointImpl(mdPt), tolerance);
        return response;
    }

    /**
     * public boolean contains(MDPoint point)
     */
    public boolean contains(MDPoint point) {
        return contains(point, MBR_TOLERANCE);
    }

    /**
     * public boolean contains(MBR mbr, double tolerance)
     */
    public boolean contains(MBR mbr, double tolerance) {
        // A null box counts as contained.
        if (mbr == null) {
            return true;
        }

        // Because a box is convex, having every corner of mbr inside means all of mbr is inside;
        // mbr must be an MBRImpl, or the cast throws ClassCastException.
        for (int i = 0; i < getNoOfCornerPts(); i++) {
            if (!contains(((MBRImpl) mbr).getCornerPt(i), tolerance)) {
                return false;
            }
        }

        return true;
    }

    /**
     * public boolean contains(MBR mbr)
     */
    public boolean contains(MBR mbr) {
        return contains(mbr, MBR_TOLERANCE);
    }

    /**
     * public boolean interacts(MBR mbr, double tolerance)
     */
    public boolean interacts(MBR mbr, double tolerance) {
        // A null mbr returns true here because contains(null) is true, so mbr is never
        // dereferenced.
        if (contains(mbr, tolerance) || mbr.contains(this, tolerance)) {
            return true;
        }

        // Next, any corner of this box inside mbr, or any corner of mbr inside this box, means
        // overlap; touching within the tolerance counts.
        for (int i = 0; i < getNoOfCornerPts(); i++) {
            if (mbr.contains(getCornerPt(i), tolerance)) {
                return true;
            }
        }

        for (int i = 0; i < ((MBRImpl) mbr).getNoOfCornerPts(); i++) {
            if (contains(((MBRImpl) mbr).getCornerPt(i), tolerance)) {
                return true;
            }
        }

        // Boxes crossing like a plus sign hold no corner of each other, yet they overlap.
        return intersect(mbr) != null;
    }

    /**
     * public boolean interacts(MBR mbr)
     */
    public boolean interacts(MBR mbr) {
        return interacts(mbr, MBR_TOLERANCE);
    }

    /**
     * public MBR merge(MBR mbr)
     */
    public MBR merge(MBR mbr) {
        // A null argument returns this instance itself, not a copy.
        if (mbr == null) {
            return this;
        } else if (this == null) {
            return mbr;
        }

        // Boxes with different dimension counts are not merged and give null.
        if (getNoOfDims() != mbr.getNoOfDims()) {
            return null;
        }

        double[] p_vecLow = getLow().toArray();
        double[] p_vecHigh = getHigh().toArray();

        // Per dimension keep the smaller low and the larger high: (0,0)-(2,2) merged with
        // (1,-1)-(3,1) gives (0,-1)-(3,2).
        for (int i = 0; i < getNoOfDims(); i++) {
            if (p_vecLow[i] > mbr.getLow(i)) {
                p_vecLow[i] = mbr.getLow(i);
            }

            if (p_vecHigh[i] < mbr.getHigh(i)) {
                p_vecHigh[i] = mbr.getHigh(i);
            }
        }

        MBR mbRect = new MBRImpl(p_vecLow, p_vecHigh);

        p_vecLow = null;
        p_vecHigh = null;

        return mbRect;
    }

    /**
     * public MDPoint getCenterPt()
     */
    public MDPoint getCenterPt() {
        double[] tmp = new double[p_dimNo];
        for (int i = 0; i < p_dimNo; i++) {
            // Midpoint of each side; for example, low 2 and high 6 give 4.
            tmp[i] = (p_low.getOrd(i) + p_high.getOrd(i)) * 0.5;
        }

        MDPoint centerPt = new MDPointImpl(tmp);

        tmp = null;

        return centerPt;
    }

    /**
     * public MBR grow(double factor)
     */
    public MBR grow(double factor) {
        // A negative factor yields null.
        if (factor < 0) {
            return null;
        }

        MDPoint centerPt = getCenterPt();
        double[] low0 = centerPt.toArray();
        double[] len0 = getLength().toArray();
        double[] low = new double[p_dimNo];
        double[] high = new double[p_dimNo];

        // Each side is scaled about the center: low 0, high 4 and factor 2 give center 2 and
        // length 8, so the side runs from -2 to 6; factor 0 collapses the box to its center point.
        for (int i = 0; i < p_dimNo; i++) {
            len0[i] *= factor;
            low[i] = low0[i] - len0[i] * 0.5;
            high[i] = low0[i] + len0[i] * 0.5;
        }

        MBR mbr = new MBRImpl(low, high);

        centerPt = null;
        len0 = null;
        low = null;
        high = null;

        return mbr;
    }

    /**
     * public String toString()
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();

        // Gives text like "MBR: (0.0 0.0 ),(1.0 1.0 )", with each ordinate followed by a space.
        sb.append("MBR: ");
        sb.append("(");

        for (int i = 0; i < p_dimNo; i++) {
            sb.append(p_low.getOrd(i) + " ");
        }

        sb.append("),(");

        for (int i = 0; i < p_dimNo; i++) {
            sb.append(p_high.getOrd(i) + " ");
        }

        sb.append(")");

        return sb.toString();
    }

    /**
     * public Object clone()
     */
    public Object clone() {
        // Goes through toArray and the array constructor, so the copy owns new corner points that
        // the extend methods can edit freely; the copy's corners carry no SRID.
        return new MBRImpl(p_low, p_high);
    }

    public MBR[] split(int dim, double dVal) {
        MBR[] mbRects = null;
        // A cut value outside the box's range in that dimension gives null.
        if (dVal < getLow(dim) || dVal > getHigh(dim)) {
            return mbRects;
        }
        mbRects = new MBR[2];
        double[] a = getHigh().toArray();
        // The first half runs from low to high with dim capped at dVal. The array is then reused
        // with every other dimension reset to low, which makes the second half's low corner.
        // Splitting (0,0)-(4,2) in dim 0 at 1 gives (0,0)-(1,2) and (1,0)-(4,2), which share the
        // cut line.
        a[dim] = dVal;
        mbRects[0] = new MBRImpl(getLow().toArray(), a);
        for (int i = 0; i < p_dimNo; i++) {
            if (i != dim) {
                a[i] = getLow(i);
            }
        }
        mbRects[1] = new MBRImpl(a, getHigh().toArray());
        a = null;
        return mbRects;
    }

    public MBR extend(int dim, double dVal1, double dVal2) {
        // Works on a clone so this box is unchanged; an out-of-range dim changes nothing because
        // setOrd ignores it.
        MBR mbRect = (MBR) clone();
        // Low is moved down by dVal1 and high up by dVal2.
        mbRect.setLow(dim, mbRect.getLow(dim) - dVal1);
        mbRect.setHigh(dim, mbRect.getHigh(dim) + dVal2);
        return mbRect;
    }

    public MBR extend(int dim, double dVal) {
        MBR mbRect = (MBR) clone();
        mbRect.setLow(dim, mbRect.getLow(dim) - dVal);
        mbRect.setHigh(dim, mbRect.getHigh(dim) + dVal);
        return mbRect;
    }

    public MBR extend(double dVal) {
        MBR mbRect = (MBR) clone();
        // Every dimension grows by dVal on each side: (0,0)-(1,1) with 0.5 gives
        // (-0.5,-0.5)-(1.5,1.5).
        for (int i = 0; i < p_dimNo; i++) {
            mbRect.setLow(i, mbRect.getLow(i) - dVal);
            mbRect.setHigh(i, mbRect.getHigh(i) + dVal);
        }
        return mbRect;
    }

    public double coverage() {
        MDPoint a = getLength();
        double area = 1.0;
        // The product of side lengths is the area for 2 dimensions and the volume for 3; any
        // zero-length side gives 0, and zero dimensions give 1.0.
        for (int i = 0; i < p_dimNo; i++) {
            area *= a.getOrd(i);
        }
        return area;
    }

    public MBR intersect(MBR mbr) {
        MBR mbRect = null;
        if (this == null || mbr == null) {
            return mbRect;
        }
        // Only dimensions that both boxes have are compared, so the result has the smaller
        // dimension count.
        int dim = p_dimNo;
        if (mbr.getNoOfDims() < dim) {
            dim = mbr.getNoOfDims();
        }
        double[] low, high;
        low = new double[dim];
        high = new double[dim];
        // Overlap per dimension runs from the larger low to the smaller high: (0,0)-(2,2) and
        // (1,1)-(3,3) give (1,1)-(2,2). Any empty dimension means the boxes are disjoint, giving
        // null; boxes that only touch give a zero-width box, not null.
        for (int i = 0; i < dim; i++) {
            if (getLow().getOrd(i) > mbr.getLow().getOrd(i)) {
                low[i] = getLow().getOrd(i);
            } else {
                low[i] = mbr.getLow().getOrd(i);
            }
            if (getHigh().getOrd(i) < mbr.getHigh().getOrd(i)) {
                high[i] = getHigh().getOrd(i);
            } else {
                high[i] = mbr.getHigh().getOrd(i);
            }
            if (low[i] > high[i]) {
                low = null;
                high = null;
                return null;
            }
        }
        mbRect = new MBRImpl(low, high);
        low = null;
        high = null;
        return mbRect;
    }

    public MBR unite(MBR mbr) {
        MBR mbRect = null;
        // With null the result is a copy of this box, whereas merge returns this itself.
        if (mbr == null) {
            mbRect = (MBR)clone();
            return mbRect;
        }
        // As in intersect, only shared dimensions are used, so differing dimension counts truncate
        // the result instead of giving null as merge does.
        int dim = p_dimNo;
        if (mbr.getNoOfDims() < dim) {
            dim = mbr.getNoOfDims();
        }
        double[] low, high;
        low = new double[dim];
        high = new double[dim];
        for (int i = 0; i < dim; i++) {
            if (getLow().getOrd(i) > mbr.getLow().getOrd(i)) {
                low[i] = mbr.getLow().getOrd(i);
            } else {
                low[i] = getLow().getOrd(i);
            }
            if (getHigh().getOrd(i) < mbr.getHigh().getOrd(i)) {
                high[i] = mbr.getHigh().getOrd(i);
            } else {
                high[i] = getHigh().getOrd(i);
            }
            if (low[i] > high[i]) {
                low = null;
                high = null;
                return null;
            }
        }
        mbRect = new MBRImpl(low, high);
        low = null;
        high = null;
        return mbRect;
    }

    public MBR extend(MDPoint mdPoint) {
        // A null point returns this instance itself.
        if (mdPoint == null) {
            return this;
        }
        // getLow and getHigh return copies, so editing them below leaves this box untouched.
        MDPoint low = getLow();
        MDPoint high = getHigh();
        // Loops over the point's dimensions; setOrd ignores any beyond the box's own. For example,
        // (0,0)-(1,1) extended by (2,-1) gives (0,-1)-(2,1).
        for (int i = 0; i < mdPoint.getNoOfDims(); i++) {
            if (low.getOrd(i) > mdPoint.getOrd(i)) {
                low.setOrd(i, mdPoint.getOrd(i));
            }
            if (high.getOrd(i) < mdPoint.getOrd(i)) {
                high.setOrd(i, mdPoint.getOrd(i));
            }
        }
        MBR mbRect = new MBRImpl(low, high);
        return mbRect;
    }

    /**
     * public String toSDOGeometry(int srid) 
     */
    public String toSDOGeometry(int srid) {
        StringBuffer sb = new StringBuffer();
        // Builds SDO_GEOMETRY constructor text for the box as a rectangle given by its low and
        // high corners, using only the first two dimensions; an srid of 0 is written as NULL.
        sb.append("MDSYS.SDO_GEOMETRY(2003," + (srid == 0 ? "NULL" : String.valueOf(srid)) + ",NULL,");
        sb.append("MDSYS.SDO_ELEM_INFO_ARRAY(1,1003,3)," );     
        sb.append("MDSYS.SDO_ORDINATE_ARRAY(" +  
                getLow().getOrd(0) + "," +
                getLow().getOrd(1) + "," +
                getHigh().getOrd(0) + "," +
                getHigh().getOrd(1) + "))"
                );
        return sb.toString();
    }
    
    /**
     * public JGeometry toGeometry(int srid) 
     */
    public JGeometry toGeometry(int srid) {
        if (this == null) {
            return null;
        }
        int gType = 2;
        double x1, y1, x2, y2;
        // Only x and y of the two corners are used, passed to JGeometry's rectangle constructor
        // with the given srid.
        x1 = getLow(0);
        y1 = getLow(1);
        x2 = getHigh(0);
        y2 = getHigh(1);
        return new JGeometry(x1, y1, x2, y2, srid);
    }

    public static void main(String[] args) {
        double a[] = {0.0, 0.0, 1.0, 1.0};
        int dim = 2;
        int srid = 8307;
        // Demonstration: prints the MBR of a line string from (0,0) to (1,1) with its SDO text,
        // then a geodetic distance between two fixed coordinate pairs.
        JGeometry geom = JGeometry.createLinearLineString(a, dim, srid);
        MBR mbr = new MBRImpl(geom);
        String s = mbr.toSDOGeometry(srid);
        System.out.println("MBR: " + mbr + "->" + s);
        double d = -73.84663;
        double f = 40.7697;
        double e = -73.84738;
        double g = 40.76979;
        System.out.println("Geodetic distance (m): (" + d + ", " + f + "), (" + e + ", " + g + ") = " +  
                NetworkUtility.geodeticDistanceInMeters(d, f, e, g));
    }
}
