/*
 * Runs Algorithm computations on a shared fixed-size thread pool owned by one lazily created
 * instance. Callers get the instance from getAnalysisEngine and call startup, which builds the
 * pool with the thread count from the engine configuration. They then submit work through compute,
 * which wraps the algorithm and its arguments in a DefaultCallable and returns the Future.
 * shutdown discards the pool, and a later startup can build a new one.
 */
package oracle.spatial.network.lod;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import oracle.spatial.network.lod.algo.Algorithm;
import oracle.spatial.network.lod.config.ConfigManager;

/**
 * This class is responsible to run the Algorithm computation in a parallel way.
 * It is a singleton class.
 */
public class AnalysisEngine  {
  
  private static AnalysisEngine instance = null;
  
  private ExecutorService executor;
  
  private long timeout = 60*60l;
  
  private boolean isRunning = false;

  private AnalysisEngine() {
      
  }
  
  public static AnalysisEngine getAnalysisEngine() {
      if (instance == null)
          instance = new AnalysisEngine();
      return instance;
  }
  
  public boolean isRunning() {
      return isRunning;
  }
  
  /**
   * The executor is assigned only in startup, so startup must run before this call.
   */
  public Future compute(Algorithm a_algo, Object...input) {
      DefaultCallable callable = new DefaultCallable(a_algo, input);
      Future future = executor.submit(callable);
      return future;
  }
  
  /**
   * Calling this again while running does nothing and keeps the current pool.
   */
  public void startup() {
      if (isRunning) return;
      executor = Executors.newFixedThreadPool(ConfigManager.getConfigManager().getEngineConfig().getNumThreads());
      isRunning = true;
  }
  
  /**
   * shutdownNow interrupts running tasks and drops queued ones.
   */
  public void shutdown() {
      if (isRunning) {
          executor.shutdownNow(); 
          isRunning = false;
      }
  }
  
  public static class DefaultCallable implements Callable {
          
      private Algorithm algo = null;
          
      private Object[] input;
          
      public DefaultCallable (Algorithm a_algo, Object...a_input) {
          algo = a_algo;
          input = a_input;
      }
          
      /**
       * An exception thrown by the algorithm reaches the caller through Future.get, wrapped in an
       * ExecutionException.
       */
      public Object call() throws LODNetworkException {
          return algo.compute(input);
      }
        
  }
}
