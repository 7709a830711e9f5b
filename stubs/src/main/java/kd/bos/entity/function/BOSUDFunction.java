// Stand-in for the platform's user-defined formula function.
package kd.bos.entity.function;

import kd.bos.formula.excel.UDFunction;

public abstract class BOSUDFunction implements UDFunction {
}
