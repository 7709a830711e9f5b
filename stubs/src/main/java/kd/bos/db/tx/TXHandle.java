// Stand-in for the platform's transaction handle.
package kd.bos.db.tx;

/**
 * The in-memory store has no transactions: a rollback mark is kept, and closing does nothing.
 */
public class TXHandle implements AutoCloseable {
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
    }
}
