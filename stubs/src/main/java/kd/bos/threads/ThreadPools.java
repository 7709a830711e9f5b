// Stand-in for the platform's thread pools: real pools of daemon threads.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPools {
    private static final ExecutorService ONCE = Executors.newCachedThreadPool(ThreadPools::daemon);

    private static Thread daemon(Runnable task) {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        return thread;
    }

    public static void executeOnce(String name, Runnable task) {
        ONCE.execute(task);
    }

    public static ExecutorService newCachedExecutorService(String name, int coreSize, int maxSize) {
        return new ThreadPoolExecutor(coreSize, maxSize, 60, TimeUnit.SECONDS, new SynchronousQueue<>(),
                ThreadPools::daemon, new ThreadPoolExecutor.CallerRunsPolicy());
    }
}
