package oracle.spatial.network.lod;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * This class presents the IO processing for pairwise path result from/to a file
 * on local disk.
 * 
 */
public class FilePairwisePathResultIO implements PairwisePathResultIO
{
  private String fileName;
  
  private int numEndPoints;
  
  /**
   * Constructs a FilePairwisePathResultIO using the given file name and number
   * of the end points.
   * 
   * @param fileName The file name
   * @param numEndPoints The number of the end points
   */
  public FilePairwisePathResultIO(String fileName, int numEndPoints)
  {
    this.fileName = fileName;
    this.numEndPoints = numEndPoints;
  }
  
  public void openPairwisePathResultIO()
  {}
  
  public void closePairwisePathResultIO()
  {}
  
  /**
   * Truncates the file to zero length, creating it if absent, so every stored cost is discarded.
   */
  public synchronized void resetPairwisePathResultIO() throws LODNetworkException
  {
    try
    {
      RandomAccessFile raf = new RandomAccessFile(this.fileName, "rw");
      raf.setLength(0);
      raf.close();
    }
    catch(IOException e)
    {
      throw new LODNetworkException(e);
    }
  }

  //Transfer a double value to a byte array.
  private static byte[] doubleToBytes(double value)
  {
    long bits = Double.doubleToLongBits(value);
    byte[] bytes = new byte[8];
    bytes [7] = (byte) (bits);
    bytes [6] = (byte) (bits >>> 8);
    bytes [5] = (byte) (bits >>> 16);
    bytes [4] = (byte) (bits >>> 24);
    bytes [3] = (byte) (bits >>> 32);
    bytes [2] = (byte) (bits >>> 40);
    bytes [1] = (byte) (bits >>> 48);
    bytes [0] = (byte) (bits >>> 56);
    return bytes;
  }

  /**
   * The arrays are parallel: entry i writes costs[i] into cell (startPointIndices[i],
   * endPointIndices[i]).
   */
  public void writeSubPathCosts(int[] startPointIndices, int[] endPointIndices, 
      double[] costs) throws LODNetworkException
  {
    
    RandomAccessFile raf = null;

    try
    {
      raf = new RandomAccessFile(this.fileName, "rw");
      int ppos, epos;
      for (int i = 0; i < startPointIndices.length; i++)
      {
        
        ppos = startPointIndices[i];
        epos = endPointIndices[i];
        
        //Each pairwise sub path cost is stored as 8 bytes in the pairwise path file.
        //The offset position is calculated for each pairwise subpath result sub_path[x, y].
        long apos = ((long)ppos * (long)this.numEndPoints + (long)epos) * (long)8;
        
        if (apos < 0)
          System.out.println("Negative position: " + apos + 
              ". startPointIndex[i]=" + startPointIndices[i] + 
              ", endPointIndex[i]=" + endPointIndices[i] +
              ", numEndPoints=" + this.numEndPoints);
          
        // Seeking past the end grows the file on write, so cells may be written in any order.
        raf.seek(apos);
        raf.writeDouble(costs[i]);
      }
    }
    catch (IOException e)
    {
      throw new LODNetworkException(e);
    }
    finally
    {
      closeFile(raf);
    }
  }

  /**
   * Uses the same offset rule as writeSubPathCosts; reading a cell beyond the file end throws,
   * which is wrapped.
   */
  public double readSubPathCost(int startPointIndex, int endPointIndex)
      throws LODNetworkException
  {
    RandomAccessFile raf = null;

    try
    {
      raf = new RandomAccessFile(this.fileName, "r");
      //The offset position is calculated for the pairwise subpath result sub_path[startPointIndex, endPointIndex].
      raf.seek(((long)startPointIndex*this.numEndPoints + endPointIndex)*8);

      //Read the cost stored at the offset.
      return raf.readDouble();

    }
    catch (IOException e)
    {
      throw new LODNetworkException(e);
    }
    finally
    {
      if (raf != null)
        closeFile(raf);
    }
  }

  private void closeFile(RandomAccessFile raf)
  {
    try
    {
      raf.close();
    }
    catch(Exception e) 
    {
    }
  }

}
