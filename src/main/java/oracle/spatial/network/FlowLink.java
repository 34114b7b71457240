/*
 * Tracks flow on a Link against a fixed capacity and keeps residual capacity equal to capacity
 * minus flow; addFlow and setFlow update both values, while setResidualCapacity changes only the
 * residual.
 */
package oracle.spatial.network;

class FlowLink {
  private long pCapacity;
  private long pFlow;
  private Link pLink;
  private long pResidualCapacity;
  private boolean pImaginative;

  public FlowLink(Link pLink, long pCapacity, boolean pImaginative) {
    this.pLink = pLink;
    this.pCapacity = pCapacity;
    pFlow = 0l;
    pResidualCapacity = this.pCapacity;
    this.pImaginative = pImaginative;
  }

  /**
   * Both values move by the same amount, so a negative argument removes flow; for example,
   * capacity 10 with flow 4 and addFlow(3) gives flow 7 and residual 3.
   */
  public void addFlow(long flow) {
    pFlow += flow;
    pResidualCapacity -= flow;
  }

  long getCapacity() {
    return pCapacity;
  }

  long getFlow() {
    return pFlow;
  }

  Link getLink() {
    return pLink;
  }

  long getResidualCapacity() {
    return pResidualCapacity;
  }

  public boolean isImaginative() {
    return pImaginative;
  }

  /**
   * A link whose residual capacity has reached zero or gone below it is not residual.
   */
  public boolean isResidualLink() {
    return pResidualCapacity > 0;
  }

  public void setFlow(long pFlow) {
    this.pFlow = pFlow;
    pResidualCapacity = pCapacity - this.pFlow;
  }

  public void setResidualCapacity(long pResidualCapacity) {
    this.pResidualCapacity = pResidualCapacity;
  }

  @Override
  public String toString() {
    StringBuffer tmp = new StringBuffer();
    tmp.append("Link: " + pLink + " [capacity: " + pCapacity);
    tmp.append(", flow: " + pFlow);
    tmp.append(", residual capacity: " + pResidualCapacity + "]\n");

    return tmp.toString();
  }
}
