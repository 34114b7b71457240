package oracle.spatial.network.lod;

/**
 * The <code>TspAnalysisInfo</code> class encapsulates the Tsp order and cost computed during tour contruction process.
 */

public class TspAnalysisInfo extends LODAnalysisInfo{

     /**
      * The order is stored by reference, not copied. Tsp2Opt reverses it in place after the
      * constraint check.
      */
     private int[] tspOrder;
     private double[][] tspCosts;

     /**
      * Size is the number of cost slots. Entries are indexed by node index and stay null until
      * set.
      */
     public TspAnalysisInfo(int size) {
         tspCosts = new double[size][];
     }


     public int[] getTspOrder(){
         return tspOrder;
     }
     public void setTspOrder(int[] tspOrder) {
         this.tspOrder = tspOrder;
     }
     
     public double[] getTspCosts(int index) {
         return tspCosts[index];
     }

     /**
      * Stores the reference. Tsp2Opt creates a new vector for each entry.
      */
     public void setTspCosts(int index, double[] costs) {
         tspCosts[index] = costs;
     }
}
