package oracle.spatial.network.lod.util;

/**
 * Times taken by an analysis, in seconds: the total time and the part of it spent reading from
 * the database.
 */
public class PerformanceInfo
{
  private double totalTime;
  private double dbAccessTime;

  /**
   * Stored as given; nothing checks that dbAccessTime is at most totalTime.
   */
  public PerformanceInfo(double totalTime, double dbAccessTime)
  {
    this.totalTime = totalTime;
    this.dbAccessTime = dbAccessTime;
  }

  public double getTotalTime()
  {
    return totalTime;
  }

  public double getDBAccessTime()
  {
    return dbAccessTime;
  }
}
