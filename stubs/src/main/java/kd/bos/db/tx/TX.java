// Stand-in for the platform's transaction scopes.
package kd.bos.db.tx;

public class TX {
    public static TXHandle requiresNew() {
        return new TXHandle();
    }

    /** A new scope named for the logs. */
    public static TXHandle requiresNew(String name) {
        return new TXHandle();
    }

    public static TXHandle required() {
        return new TXHandle();
    }
}
