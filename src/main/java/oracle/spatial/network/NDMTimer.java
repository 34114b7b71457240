package oracle.spatial.network;

/******************************************************************************
 **
 **        NDMTimer implements an accurate time measuring with millisecond 
 **                    precision
 **
 **           1. public NDMTimer()
 **           2. public double duration()
 **           3. public double deltaDuration()
 **           4. public void   reset()
 **
 ******************************************************************************/

public class  NDMTimer 
  {
   /**************************************************************************/
   /* public NDMTimer()
    <BR>Constructor
    <BR>NDMTimer is a simple timer that keeps track of elapsed time from the
    <BR>construction of instance. It supports millisecond precision.
   */
   public NDMTimer()
     {
      // Both marks begin at construction time, so the first deltaDuration equals duration.
      p_currentTime = System.currentTimeMillis();
      p_lastTime = p_currentTime;
     }
    
   /**************************************************************************/
   /* public double duration()
    <BR>Returns elapsed time in seconds from the constructor.
   */
   public double duration()
     {
      // Wall-clock millisecond time; adjusting the system clock changes the result, and it can
      // even go negative.
      return ((System.currentTimeMillis() - p_currentTime) /1000.0);
     }
    
   /**************************************************************************/
   /* public double deltaDuration()
    <BR>Returns time elapsed , in seconds, since last call of this method
   */
   public double deltaDuration()
     {
      // The clock is read twice, so any time that passes between the two reads is never counted in
      // a delta.
      double retValue = (System.currentTimeMillis() - p_lastTime) /1000.0;
      p_lastTime = System.currentTimeMillis();
      return retValue;
     }
    
   /**************************************************************************/
   /* public void reset()
    <BR>Resets the timer
   */
   public void reset()
     {
      // Restarts both the total time and the delta time from now.
      p_currentTime = System.currentTimeMillis();
      p_lastTime = p_currentTime;
     }
      
   private long p_currentTime;
   private long p_lastTime;
  }
