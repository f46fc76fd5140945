/*
 * Provides one process-wide single-thread executor, so database writes submitted to it run one at
 * a time in submission order. It also provides a shutdown that waits briefly before forcing the
 * executor to stop.
 */
package ZallaTia.Replication;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class DBExecutor {
    /**
     * The field is static final, so after shutdownExecutor runs, the executor stays terminated and
     * rejects any further tasks.
     */
    private static final ExecutorService databaseWriteExecutor = Executors.newSingleThreadExecutor();

    public static ExecutorService getDatabaseWriteExecutor() {
        return DBExecutor.databaseWriteExecutor;
    }

    public static void shutdownExecutor() {
        ExecutorService executorService = DBExecutor.databaseWriteExecutor;

        executorService.shutdown();
        try {
            // Queued writes get 3 seconds to finish. If the wait times out or is interrupted,
            // shutdownNow interrupts the running task and drops the queued ones.
            if (!executorService.awaitTermination(3, TimeUnit.SECONDS))
                executorService.shutdownNow();
        } catch (InterruptedException e) {
            DBExecutor.databaseWriteExecutor.shutdownNow();
        }
    }
}
