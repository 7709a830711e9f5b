// Stand-in for the platform's thread pools: real pools of daemon threads; a new run of the shell stops the background work of the one before.
package kd.bos.threads;

import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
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

    private static final List<Future<?>> RUNNING = new CopyOnWriteArrayList<>();

    public static void executeOnce(String name, Runnable task) {
        RUNNING.removeIf(Future::isDone);
        RUNNING.add(ONCE.submit(task));
    }

    /** Waits until the work started so far, and the work it starts, has finished (however it ended). */
    public static void awaitIdle() throws InterruptedException {
        while (RUNNING.stream().anyMatch(f -> !f.isDone())) {
            for (Future<?> f : RUNNING) {
                try {
                    f.get();
                } catch (ExecutionException | CancellationException e) {
                    // it ended by failing or by being stopped
                }
            }
        }
    }

    /** Interrupts the work started so far, as the end of a run of the platform would. */
    public static void interruptAll() {
        RUNNING.forEach(f -> f.cancel(true));
        RUNNING.clear();
    }

    public static ExecutorService newCachedExecutorService(String name, int coreSize, int maxSize) {
        return new ThreadPoolExecutor(coreSize, maxSize, 60, TimeUnit.SECONDS, new SynchronousQueue<>(),
                ThreadPools::daemon, new ThreadPoolExecutor.CallerRunsPolicy());
    }
}
