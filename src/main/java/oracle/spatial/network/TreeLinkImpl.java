package oracle.spatial.network;

import oracle.spatial.geometry.JGeometry;

/**
 * A link is regular only when both percentages are NaN. If just one is NaN, the link is partial.
 */
class TreeLinkImpl implements TreeLink
{
    private Link p_link;
    /**
     * Percentages are fractions from 0 to 1. NaN marks a regular link.
     */
    private double p_startPercentage = Double.NaN;
    private double p_endPercentage = Double.NaN;

    /**
     * Construct a <code>TreeLinkImpl</code> from an existing <code>Link</code>
     */

    public TreeLinkImpl(Link link)
    {
        this.p_link = link;
        this.p_startPercentage = Double.NaN;
        this.p_endPercentage = Double.NaN;
    }

    /**
     * Construct a <code>TreeLinkImpl</code> from a given link and start and 
     * end percentage defining the portion of the underlined physical link.
     * A link is partial unless both of these parameters are NaN.
     */
    public TreeLinkImpl(Link link, double startPercentage, double endPercentage)
    {
        this.p_link = link;
        this.p_startPercentage = startPercentage;
        this.p_endPercentage = endPercentage;
    }

    /**
     * Expose if this tree link is regular
     */
    public boolean isRegularLink()
    {
        return (Double.isNaN(this.p_startPercentage) && Double.isNaN(this.p_endPercentage));
    }

    /**
     * Return true if this is a partial link
     */
    public boolean isPartialLink()
    {
        return !this.isRegularLink();
    }

    /**
     * Returns the underlying link of this partial link
     */
    public Link getLink()
    {
        return this.p_link;
    }

    /**
     * Return the start percentage fraction of this link
     */
    public double getStartPercentage()
    {
        return this.p_startPercentage;
    }

    /**
     * Return the end percentage fraction of this link
     */
    public double getEndPercentage()
    {
        return this.p_endPercentage;
    }

    /**
     * Determines whether this <code>TreeLinkImpl</code> is "equal" to another object
     *
     * @param o -- <code>Object</code> to compare
     */
    public boolean equals(Object o)
    {
        if (this == o) return true;
        // Requires the exact same class, so an instance of a subclass never equals this one.
        if ((o == null) || (o.getClass() != this.getClass()))
          return false;

        TreeLink that = (TreeLink)o;
        if (this.isRegularLink() && that.isRegularLink())
        {
          // Regular links are equal by link id alone. Both links must be non-null.
          return (this.getLink().getID() == that.getLink().getID());
        }
        else if (this.isPartialLink() && that.isPartialLink())
        {
          // Percentages are compared with ==. If one is NaN the comparison fails, so such a link
          // equals only itself, through the identity check.
          return (this.getLink().getID() == that.getLink().getID()) &&
                 (this.getStartPercentage() == that.getStartPercentage()) &&
                 (this.getEndPercentage() == that.getEndPercentage());
        }
        else
          return false;
    }

    /**
     * Mixes the link id with the bits of each percentage, folded as Double.hashCode does. A NaN
     * percentage adds 0. For a regular link with id 5: 31*7+5 = 222.
     */
    public int hashCode()
    {
        int hash = 7;
        if (this.isRegularLink())
          hash = 31*hash + (this.getLink() == null ? 0 : this.getLink().getID());
        else
        {
            int linkIdHash = 0;
            if (this.getLink() != null) linkIdHash = this.getLink().getID();
            int startHash = 0;
            if (Double.isNaN(this.getStartPercentage()) == false)
            {
                long startBits = Double.doubleToLongBits(this.getStartPercentage());
                startHash = (int)(startBits ^ (startBits >>> 32));
            }
            int endHash = 0;
            if (Double.isNaN(this.getEndPercentage()) == false)
            {
                long endBits = Double.doubleToLongBits(this.getEndPercentage());
                endHash = (int)(endBits ^ (endBits >>> 32));
            }
             
            hash = 31*hash + linkIdHash + startHash + endHash;
        }
       return hash;
    }

    /**
     * Return the cost of this <code>TreeLink</code>; the cost of this tree
     * link is derived from the cost of the network link represented by this
     * tree link given that it does hold true that tree links are never inverted.
     */
    public double getCost()
    {
        if (this.p_link == null) 
          return 0.0;
        double cost = this.p_link.getCost();
        if (this.isPartialLink())
        {
            // Cost is scaled by the covered fraction. abs keeps it positive when start is after
            // end. Cost 20 over 0.75 to 0.25 gives 10.
            cost *= (java.lang.Math.abs(this.p_endPercentage - this.p_startPercentage)) / 1.0;
        }
        return cost;
    }

    public String toString()
    {
        if (this.isRegularLink())
          return " Link[" + p_link.getID() + "] ";
        else
          return " Link[" + p_link.getID() + "] @ (" + p_startPercentage * 100 + " % ~ " + p_endPercentage * 100 + " %) ";
    }

    /**
     * Return the geometry of this <code>TreeLink</code> (geoidentical with the
     * network geometry md)
     */
    public JGeometry getGeometry()
    {
        if (this.p_link == null) return null;
        // A logical link has no geometry, so null is returned.
        if (this.p_link.isLogical()) 
          return null;
        if (this.isRegularLink())
        {
          return this.p_link.getGeometry(); 
        }

        // this is a partial link; clip geometry in the link 
        // lower-left coordinate frame
        return NetworkUtility.clipGeometry(this.p_link.getGeometry(),
                                          (double)this.p_startPercentage / (double)1,
                                          (double)this.p_endPercentage / (double)1);
    }

    public double getDuration()
    {
        if (this.p_link == null) 
          return 0.0;
        double cost = this.p_link.getDuration();
        // Scaled by the covered fraction, with abs as in getCost. Duration 8 over 0.25 to 0.75 gives 4.
        if (this.isPartialLink())
          cost *= (java.lang.Math.abs(this.p_endPercentage - this.p_startPercentage)) / 1.0;
        return cost;
    }
}
