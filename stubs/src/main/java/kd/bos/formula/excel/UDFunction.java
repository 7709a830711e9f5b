// Stand-in for the platform's user-defined function of a formula.
package kd.bos.formula.excel;

public interface UDFunction {
    String getName();

    Object call(Object... params);
}
