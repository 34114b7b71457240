/*
 * Computes shortest paths from every source to every target by submitting one single-source task
 * per source to the shared AnalysisEngine and then collecting the futures in source order. Each
 * task runs on its own clone of the template algorithm, with the source's points, all targets, the
 * constraint and the cached-path option. Row i of every result holds source i's answers for all
 * targets. Results can come back as full paths, light paths or a cost array, or be streamed row by
 * row to a PairwisePathResultIO. The engine must already be running, and a failed or timed-out
 * task ends the call with an LODNetworkException.
 */
package oracle.spatial.network.lod;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import oracle.spatial.network.lod.algo.AlgorithmImpl;
import oracle.spatial.util.Logger;

/** Calculates multiple shortest paths in a pair-wise fashion with parallel processing.
 */
public class ParallelPairwiseShortestPaths implements PairwiseShortestPaths{

	private static Logger logger = Logger.getLogger(ParallelPairwiseShortestPaths.class.getName());
	/**
	 * Template algorithm. It is never run directly; only its clones are submitted, one per source.
	 */
	private SingleSourceShortestPaths ssspAlgorithm;
	/**
	 * Upper bound in seconds for each single future's get, not for the whole call.
	 */
	private long timeout = 3600; //second

	public ParallelPairwiseShortestPaths(SingleSourceShortestPaths ssspAlgorithm){
		this.ssspAlgorithm = ssspAlgorithm;
	}//end of constructor
	
	@Override
	public void setNetworkAnalyst(NetworkAnalyst na) {
	}

	@Override
	public Matrix<LogicalSubPath> shortestPaths(PointOnNet[][] sources,
			PointOnNet[][] targets, LODNetworkConstraint constraint, 
			Matrix<Integer> precomputedIntervals, int cachedPathOption) throws LODNetworkException {
		int sn = sources.length;
		int tn = targets.length; 
		Future[] fresult = new Future[sn];
		for (int i=0; i<sn; i++){
			// A fresh clone per task keeps concurrent tasks from sharing one algorithm instance.
			SingleSourceShortestPaths sssp = ssspAlgorithm.clone();
			// The method name and parameter types must match the arguments passed to compute
			// below: sources[i], targets, constraint, and the int option.
			AlgorithmImpl algoImpl = new AlgorithmImpl(sssp, "shortestPaths", PointOnNet[].class, PointOnNet[][].class, LODNetworkConstraint.class, int.class);
			AnalysisEngine analysisEngine = AnalysisEngine.getAnalysisEngine();
			// The check runs before every submission, so an engine that stops partway aborts the
			// call after earlier tasks were already submitted.
			if(!analysisEngine.isRunning()){
				throw new LODNetworkException("AnalysisEngine must be running in order to carry out parallel computation.");
			}
			try{
				// each task gets its own clone of the single source algorithm
				fresult[i] = analysisEngine.compute(algoImpl, sources[i], targets, constraint, cachedPathOption);
			}catch(Exception e){
				throw new LODNetworkException(e);
			}
		}
		Matrix<LogicalSubPath> paths = new Matrix<LogicalSubPath>(sn, tn, LogicalSubPath.class);
		// Futures are drained in source order, and each get has its own timeout. With sn = 3 the
		// call can wait up to 3 × 3600 seconds.
		for (int i=0; i<sn; i++){
			LogicalSubPath[] p = null;
			logger.finest(Thread.currentThread().getName() + ": Geting path starting with " + i + "...");
			LogicalLightSubPath[] pj = null;
			try{
				// A timeout, an interruption or an exception thrown by the task all surface here
				// and are wrapped as LODNetworkException.
				pj = (LogicalLightSubPath[]) fresult[i].get(this.timeout, TimeUnit.SECONDS);
			}catch(Exception e){
				throw new LODNetworkException(e);
			}
			// The returned array is indexed by target, so entry j belongs to target j.
			p = AnalysisUtility.lightSubPathsToSubPaths(pj);
			for (int j=0; j<tn; j++){
				// The task's array must hold at least tn entries, or the loop fails with an index
				// error.
				paths.set(i,j,p[j]); 
			}
		}
		return paths;
	}

	@Override
	public Matrix<LogicalLightSubPath> shortestPathsLight(
			PointOnNet[][] sources, PointOnNet[][] targets,
			LODNetworkConstraint constraint, 
			Matrix<Integer> precomputedIntervals, int cachedPathOption) throws LODNetworkException {
		int sn = sources.length;
		int tn = targets.length; 

		Future[] fresult = new Future[sn];
		for (int i=0; i<sn; i++){
			SingleSourceShortestPaths sssp = ssspAlgorithm.clone();
			AlgorithmImpl algoImpl = new AlgorithmImpl(sssp, "shortestPathsLight", PointOnNet[].class, PointOnNet[][].class, LODNetworkConstraint.class, Integer.TYPE);
			AnalysisEngine analysisEngine = AnalysisEngine.getAnalysisEngine();
			if(!analysisEngine.isRunning()){
				throw new LODNetworkException("AnalysisEngine must be running in order to carry out parallel computation.");
			}

			fresult[i] = analysisEngine.compute(algoImpl, sources[i], targets, constraint, cachedPathOption);
		}

		Matrix<LogicalLightSubPath> paths = new Matrix<LogicalLightSubPath>(sn, tn, LogicalLightSubPath.class);
		for (int i=0; i<sn; i++){
			LogicalLightSubPath[] p = null;
			// The debug message is only built when the logger level is at most 3.
			if(logger.getLevel() <= 3) logger.debug(Thread.currentThread().getName() + ": Getting path starting with " + i + "...");
			try{
				// Unlike shortestPaths, the light arrays go into the matrix without conversion.
				p = (LogicalLightSubPath[]) fresult[i].get(this.timeout, TimeUnit.SECONDS);
			}catch(Exception e){
				throw new LODNetworkException(e);
			}
			for (int j=0; j<tn; j++){
				paths.set(i, j, p[j]);
			}
		}
		return paths;
	}//end of shortestPaths
	
	@Override
	public void shortestPathsLight(PointOnNet[][] sources, PointOnNet[][] targets, LODNetworkConstraint constraint, Matrix<Integer> precomputedIntervals, int cachedPathOption, 
			PairwisePathResultIO pathResultIO) throws LODNetworkException {
		int sn = sources.length;
		int tn = targets.length; 

		Future[] fresult = new Future[sn];
		for (int si=0; si<sn; si++){
			SingleSourceShortestPaths sssp = ssspAlgorithm.clone();
			AlgorithmImpl algoImpl = new AlgorithmImpl(sssp, "shortestPathsLight", PointOnNet[].class, PointOnNet[][].class, LODNetworkConstraint.class, Integer.TYPE);
			AnalysisEngine analysisEngine = AnalysisEngine.getAnalysisEngine();
			if(!analysisEngine.isRunning()){
				throw new LODNetworkException("AnalysisEngine must be running in order to carry out parallel computation.");
			}
			fresult[si] = analysisEngine.compute(algoImpl, sources[si], targets, constraint, cachedPathOption);
		}

		Matrix<LogicalLightSubPath> paths = new Matrix<LogicalLightSubPath>(sn, tn, LogicalLightSubPath.class);
		for (int si=0; si<sn; si++){
			LogicalLightSubPath[] p = null;
			if(logger.getLevel() <= 3) logger.debug(Thread.currentThread().getName() + ": Getting path starting with " + si + "...");
			try{
				p = (LogicalLightSubPath[]) fresult[si].get(this.timeout, TimeUnit.SECONDS);
			}catch(Exception e){
				throw new LODNetworkException(e);
			}
			// Each write carries tn triples: indexI holds the source index and indexJ the target
			// index. For si = 2 and tn = 3 this gives indexI {2,2,2}, indexJ {0,1,2}.
			int indexI[] = new int[tn];
			int indexJ[] = new int[tn];
			double costs[] = new double[tn];
			// Each row is written as soon as its source's future completes. If a later source
			// fails, the rows already written stay written.
			for (int ti=0; ti<tn; ti++){
				indexI[ti] = si;
				indexJ[ti] = ti;
				if(p[ti] != null){
					// Only the first element of the path's cost array is used as its cost.
					costs[ti] = p[ti].getCosts()[0];
				}else{
					// A target with no result gets an infinite cost rather than an error, so
					// consumers must handle infinity.
					costs[ti] = Double.POSITIVE_INFINITY;
				}
			}
			// This is one write per source, in source order, each covering all tn targets.
			pathResultIO.writeSubPathCosts(indexI, indexJ, costs);
		}
	}//end of shortestPathsLight

	@Override
	public double[][] shortestPathCosts(PointOnNet[][] sources,
			PointOnNet[][] targets, LODNetworkConstraint constraint, 
			Matrix<Integer> precomputedIntervals, int cachedPathOption) throws LODNetworkException {
		int sn = sources.length;
		int tn = targets.length; 

		Future[] fresult = new Future[sn];
		for (int i=0; i<sn; i++){
			SingleSourceShortestPaths sssp = ssspAlgorithm.clone();
			AlgorithmImpl algoImpl = new AlgorithmImpl(sssp, "shortestPathsLight", PointOnNet[].class, PointOnNet[][].class, 
					LODNetworkConstraint.class, Integer.TYPE);
			AnalysisEngine analysisEngine = AnalysisEngine.getAnalysisEngine();
			if(!analysisEngine.isRunning()){
				throw new LODNetworkException("AnalysisEngine must be running in order to carry out parallel computation.");
			}

			fresult[i] = analysisEngine.compute(algoImpl, sources[i], targets, constraint, cachedPathOption);
		}

		double[][] costs = new double[sn][tn];
		for (int i=0; i<sn; i++){
			LogicalLightSubPath[] p = null;
			if(logger.getLevel() <= 3) logger.debug(Thread.currentThread().getName() + ": Getting path starting with " + i + "...");
			try{
				p = (LogicalLightSubPath[]) fresult[i].get(this.timeout, TimeUnit.SECONDS);
			}catch(Exception e){
				throw new LODNetworkException(e);
			}
			for (int j=0; j<tn; j++){
				if(p[j] != null){
					// This uses the same rule as the streamed variant: the first cost element, or
					// infinity when the entry is null.
					costs[i][j] = p[j].getCosts()[0];
				}else{
					costs[i][j] = Double.POSITIVE_INFINITY;
				}
			}
		}
		return costs;
	}//end of shortestPathCosts
}
