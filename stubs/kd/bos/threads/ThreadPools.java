/* Stand-in for the platform host: its thread pools, on java.util.concurrent. */
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPools {

    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r);
        thread.setDaemon(true);
        return thread;
    });

    public static void executeOnce(String name, Runnable runnable) {
        POOL.execute(runnable);
    }

    public static ThreadPool newFixedThreadPool(String name, int size) {
        return new ThreadPool(java.util.concurrent.Executors.newFixedThreadPool(size, r -> {
            Thread thread = new Thread(r, name);
            thread.setDaemon(true);
            return thread;
        }));
    }
}
