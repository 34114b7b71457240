/*
 * Runs the main method of each of seven demonstration classes with an empty argument array. Each
 * run goes through quietly, which points System.out at a stream that discards everything and puts
 * the previous stream back afterwards. An exception from any main fails the test, and the mains
 * after it do not run.
 */
package oracle.spatial.network;

import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.Test;

import oracle.spatial.network.clustering.AngularClustering;
import oracle.spatial.network.clustering.BisectClustering;
import oracle.spatial.network.clustering.HilbertClustering;
import oracle.spatial.network.clustering.KMeansClustering;

/**
 * The demonstration mains of the legacy package run to the end (their output is dropped).
 */
public class MainsTest {

    /**
     * Like Runnable, but run may throw checked exceptions, so lambdas that call main methods
     * declaring Exception fit.
     */
    private interface Main {
        void run() throws Exception;
    }

    private static void quietly(Main main) throws Exception {
        PrintStream out = System.out;
        System.setOut(new PrintStream(OutputStream.nullOutputStream()));
        try {
            main.run();
        } finally {
            // Restoring in finally brings output back for later tests even when a main throws.
            System.setOut(out);
        }
    }

    @Test
    public void mainsRunToTheEnd() throws Exception {
        final String[] none = new String[0];
        quietly(() -> Cache.main(none));
        quietly(() -> ConvexHull.main(none));
        quietly(() -> MBRImpl.main(none));
        quietly(() -> AngularClustering.main(none));
        quietly(() -> BisectClustering.main(none));
        quietly(() -> HilbertClustering.main(none));
        // also writes /tmp/km_cluster.dat
        quietly(() -> KMeansClustering.main(none));
    }
}
