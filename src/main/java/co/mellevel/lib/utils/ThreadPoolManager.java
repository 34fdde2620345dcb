/*
 * Runs submitted tasks on one cached pool, shared through a single instance created when the class
 * loads. Idle threads are reused, and new ones are created as needed with no limit on their
 * number.
 */
package co.mellevel.lib.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One shared pool for the library's background tasks.
 */
public class ThreadPoolManager {
    private static final ThreadPoolManager instance = new ThreadPoolManager();
    /**
     * Threads idle for 60 seconds end, so an unused pool holds no threads.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public static ThreadPoolManager getInstance() {
        return instance;
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }
}
