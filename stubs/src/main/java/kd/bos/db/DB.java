// Stand-in for the platform's raw SQL access: runs the SQL on the in-memory H2 database.
package kd.bos.db;

import kd.bos.dataentity.SqlParameter;
import kd.bos.host.Database;
import kd.bos.host.Store;

public class DB {
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return Database.query(sql, params, handler);
    }

    public static int update(DBRoute route, String sql, SqlParameter[] params) {
        return Database.update(sql, values(params));
    }

    public static boolean execute(DBRoute route, String sql, SqlParameter[] params) {
        Database.update(sql, values(params));
        return true;
    }

    /** A new id, unique in this run (the store's id maker). */
    public static long genGlobalLongId() {
        return Store.newId();
    }

    public static long genLongId(String tableName) {
        return Store.newId();
    }

    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.newId();
        }
        return ids;
    }

    private static Object[] values(SqlParameter[] params) {
        Object[] values = new Object[params == null ? 0 : params.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = params[i].getValue();
        }
        return values;
    }
}
