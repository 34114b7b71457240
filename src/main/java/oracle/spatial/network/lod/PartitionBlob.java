/*
 * Mutable holder that pairs a partition id and its java.sql.Blob with six node and link counts and
 * a flag saying whether user data is included. The constructor sets every field, and each field
 * has a plain getter and setter. Nothing is validated, so negative counts or a null blob are
 * stored as given. The counts are never checked against the blob's content or against each other.
 */
package oracle.spatial.network.lod;

/**
 * This class holds the BLOB of a partition together with the numbers of nodes
 * and links of the partition and whether user data is included.
 */

public class PartitionBlob{

  private int partitionId;
  /**
   * Only the reference is kept. This class never reads, opens or frees the blob.
   */
  private java.sql.Blob blob;
  /**
   * Internal and external node counts are stored separately; readers that need all nodes add the
   * two.
   */
  private int numberOfInternalNodes;
  private int numberOfExternalNodes;
  /**
   * Internal and boundary link counts likewise sum to the total link count.
   */
  private int numberOfInternalLinks;
  private int numberOfBoundaryLinks;
  private int numberOfIncomingLinks;
  private int numberOfOutgoingLinks;
  private boolean isUserDataIncluded;

  public PartitionBlob(int partitionId, java.sql.Blob blob, int numberOfInternalNodes, 
                       int numberOfExternalNodes, int numberOfInternalLinks, 
                       int numberOfBoundaryLinks, int numberOfIncomingLinks, 
                       int numberOfOutgoingLinks, 
                       boolean isUserDataIncluded) {
    this.partitionId = partitionId;
    this.blob = blob;
    this.numberOfInternalNodes = numberOfInternalNodes;
    this.numberOfExternalNodes = numberOfExternalNodes;
    this.numberOfInternalLinks = numberOfInternalLinks;
    this.numberOfBoundaryLinks = numberOfBoundaryLinks;
    this.numberOfIncomingLinks = numberOfIncomingLinks;
    this.numberOfOutgoingLinks = numberOfOutgoingLinks;
    this.isUserDataIncluded = isUserDataIncluded;
  }

  public void setPartitionId(int partitionId) {
    this.partitionId = partitionId;
  }

  public int getPartitionId() {
    return partitionId;
  }

  /**
   * Replacing the reference does nothing to the previous blob.
   */
  public void setBlob(java.sql.Blob blob) {
    this.blob = blob;
  }

  public java.sql.Blob getBlob() {
    return blob;
  }

  public void setNumberOfInternalNodes(int numberOfInternalNodes) {
    this.numberOfInternalNodes = numberOfInternalNodes;
  }

  public int getNumberOfInternalNodes() {
    return numberOfInternalNodes;
  }

  public void setNumberOfExternalNodes(int numberOfExternalNodes) {
    this.numberOfExternalNodes = numberOfExternalNodes;
  }

  public int getNumberOfExternalNodes() {
    return numberOfExternalNodes;
  }

  public void setNumberOfInternalLinks(int numberOfInternalLinks) {
    this.numberOfInternalLinks = numberOfInternalLinks;
  }

  public int getNumberOfInternalLinks() {
    return numberOfInternalLinks;
  }

  public void setNumberOfBoundaryLinks(int numberOfBoundaryLinks) {
    this.numberOfBoundaryLinks = numberOfBoundaryLinks;
  }

  public int getNumberOfBoundaryLinks() {
    return numberOfBoundaryLinks;
  }

  public void setNumberOfIncomingLinks(int numberOfIncomingLinks) {
    this.numberOfIncomingLinks = numberOfIncomingLinks;
  }

  public int getNumberOfIncomingLinks() {
    return numberOfIncomingLinks;
  }

  public void setNumberOfOutgoingLinks(int numberOfOutgoingLinks) {
    this.numberOfOutgoingLinks = numberOfOutgoingLinks;
  }

  public int getNumberOfOutgoingLinks() {
    return numberOfOutgoingLinks;
  }

  public void setIsUserDataIncluded(boolean isUserDataIncluded) {
    this.isUserDataIncluded = isUserDataIncluded;
  }

  /**
   * The getter name keeps the field's "is" prefix after the usual one, so callers must use this
   * exact name.
   */
  public boolean isIsUserDataIncluded() {
    return isUserDataIncluded;
  }
}
