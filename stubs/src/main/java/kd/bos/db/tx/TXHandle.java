// Stand-in for the platform's transaction handle. The in-memory store has no transactions: a
package kd.bos.db.tx;

/**
 * rollback mark is kept, and closing does nothing.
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
