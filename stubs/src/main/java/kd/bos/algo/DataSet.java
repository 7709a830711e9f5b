// Stand-in for the platform's data set: rows read one after another.
package kd.bos.algo;

public interface DataSet extends Iterable<Row>, AutoCloseable {
    boolean hasNext();

    Row next();

    @Override
    void close();
}
