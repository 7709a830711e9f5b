// Stand-in for the platform's SQL parameter: a name, a java.sql.Types code and a value.
package kd.bos.dataentity;

public class SqlParameter {
    private final Object value;

    public SqlParameter(String name, int dbType, Object value) {
        // This stub drops name and dbType and keeps only the value, while the platform's
        // SqlParameter keeps all three.
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
