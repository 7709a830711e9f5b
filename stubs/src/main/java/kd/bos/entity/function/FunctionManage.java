// Stand-in for the platform's registry of user-defined formula functions: none are registered here.
package kd.bos.entity.function;

public class FunctionManage {
    private static final FunctionManage INSTANCE = new FunctionManage();

    public static FunctionManage get() {
        return INSTANCE;
    }
}
