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

    /** A pool of up to maxSize threads at once; idle threads end after a minute. */
    public static ThreadPool newCachedThreadPool(String name, int coreSize, int maxSize) {
        java.util.concurrent.ThreadPoolExecutor executor = new java.util.concurrent.ThreadPoolExecutor(maxSize, maxSize,
            60, java.util.concurrent.TimeUnit.SECONDS, new java.util.concurrent.LinkedBlockingQueue<>(), r -> {
                Thread thread = new Thread(r, name);
                thread.setDaemon(true);
                return thread;
            });
        executor.allowCoreThreadTimeOut(true);
        return new ThreadPool(executor);
    }
}
