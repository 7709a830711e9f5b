// Stand-in for the platform's maker of a formula's user-defined functions.
package kd.bos.entity.function;

import java.util.Set;

import kd.bos.entity.formula.BOSExpressionContext;

public class ExprFuncCreator {
    /** The registered functions among those named; the registry holds none, so none (the engine's own functions still work). */
    public static BOSUDFunction[] createUDFunctions(Set<String> funcs, FunctionManage functionManage, BOSExpressionContext context) {
        return new BOSUDFunction[0];
    }
}
