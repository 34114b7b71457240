package oracle.spatial.network;

import oracle.spatial.geometry.JGeometry;

// implementations of this interface should be immutable
public interface TreeLink extends java.lang.Cloneable,
                                    java.io.Serializable
{
    /**
     * Check if this <code>TreeLink</code> is a partial link ?; A partial link does
     * not represent the real physical bounded link as contained in the network data.
     * A partial tree link is always bounded by a from and to "percentage" of the link cost
     * where a percentage of 0% indicates the start of the link, and 100% the end of the
     * link.
     */
    public boolean isPartialLink();

    /**
     * Check if this <code>TreeLink</code> is a regular link ?; A regular link represents
     * the real physical bounded link as contained in the network data 
     */
    public boolean isRegularLink();

    /**
     * Return the <code>Link</code> represented by this tree link
     */
     public Link getLink();

    /**
     * Return the start percentage represented by this tree link. The 
     * percentage is computed along the direction of the underlined network
     * link (not inverse).
     */
    public double getStartPercentage();

    /**
     * Return the end percentage represented by this tree link. The 
     * percentage is computed along the direction of the underlined network
     * link (not inverse).
     */
    public double getEndPercentage();

    /**
     * Return the cost of this <code>TreeLink</code>; the cost of this tree
     * link is derived from the cost of the network link represented by this
     * tree link given that it does hold true that tree links are never inverted.
     */
    public double getCost();

    /**
     * Return the geometry of this <code>TreeLink</code> (geoidentical with the
     * network geometry md)
     */
    public JGeometry getGeometry();

    /**
     * The duration of the part of the network link that this tree link covers.
     */
    public double getDuration();
}
