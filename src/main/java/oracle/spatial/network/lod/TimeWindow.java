package oracle.spatial.network.lod;

/**
 * A time window, from a start to an end time, within which a point is to be visited. Both bounds
 * are in the unit of the time cost they are compared with.
 */
public class TimeWindow {
  private double start;
  private double end;

  /**
   * The bounds are not checked; start may be greater than end.
   */
  public TimeWindow(double start, double end) {
    this.start = start;
    this.end = end;
  }

  public double getStart() {
    return start;
  }

  public double getEnd() {
    return end;
  }

  public String toString() {
    return "[" + start + ", " + end + "]";
  }
}
