// Stand-in for the platform's row filter of a DataSet.
package kd.bos.algo;

public abstract class FilterFunction {
    public abstract boolean test(Row row);
}
