// Stand-in for the platform's distributed lock: one lock per key within this process.
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class DLock {
    private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();
    private final ReentrantLock lock;
    private final boolean reentrant;

    private DLock(String key, boolean reentrant) {
        this.lock = LOCKS.computeIfAbsent(key, k -> new ReentrantLock());
        this.reentrant = reentrant;
    }

    public static DLock create(String key) {
        return new DLock(key, false);
    }

    public static DLock createReentrant(String key) {
        return new DLock(key, true);
    }

    /** Waits up to the given milliseconds; a lock that is not reentrant is not taken twice by one thread. */
    public boolean tryLock(long timeoutMillis) {
        if (!reentrant && lock.isHeldByCurrentThread()) {
            return false;
        }
        try {
            return lock.tryLock(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    public void unlock() {
        if (lock.isHeldByCurrentThread()) {
            lock.unlock();
        }
    }
}
