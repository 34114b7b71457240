package oracle.spatial.network.lod;

/**
 * This is a dummy implementation that does nothing. Use it if intermediate end to end path results don't have to be stored. 
 */
public class InMemoryPairwisePathResultIO implements PairwisePathResultIO
{

  /**
   * Length and width are ignored and nothing is stored.
   */
  public InMemoryPairwisePathResultIO(int length, int width)
  {

  }

  @Override
  public void resetPairwisePathResultIO()
  {
  
  }

  /**
   * Always 0, because written costs are discarded.
   */
  @Override
  public double readSubPathCost(int fromIndex, int toIndex)
  {
    return 0;
  }

  @Override
  public void writeSubPathCosts(int[] fromIndices, int[] toIndices, double[] fromToPathCosts)
  {

  }

}
