// Stand-in for the platform's DataSet: a cursor over the flat rows of a query, read once.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    private final List<Row> rows;
    private int next;

    /** A data set over the flat rows that a query of the store returns. */
    public DataSet(List<DynamicObject> records) {
        rows = new ArrayList<>();
        for (DynamicObject record : records) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (IDataEntityProperty property : record.getDataEntityType().getProperties()) {
                values.put(property.getName(), record.get(property));
            }
            rows.add(new Row(values));
        }
    }

    DataSet(List<Row> rows, boolean own) {
        this.rows = rows;
    }

    @Override
    public boolean hasNext() {
        return next < rows.size();
    }

    @Override
    public Row next() {
        return rows.get(next++);
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    /** A data set of the rows not read yet; this one is left as it is. */
    public DataSet copy() {
        return new DataSet(new ArrayList<>(rows.subList(next, rows.size())), true);
    }

    public DataSet filter(FilterFunction function) {
        List<Row> kept = new ArrayList<>();
        while (hasNext()) {
            Row row = next();
            if (function.test(row)) {
                kept.add(row);
            }
        }
        return new DataSet(kept, true);
    }

    /** The number of rows left (of distinct values of the field, if distinct); reads them all. */
    public int count(String field, boolean distinct) {
        List<Object> seen = new ArrayList<>();
        int count = 0;
        while (hasNext()) {
            Object value = next().get(field);
            if (!distinct || !seen.contains(value)) {
                seen.add(value);
                count++;
            }
        }
        return count;
    }

    public GroupbyDataSet groupBy(String[] fields) {
        List<Row> left = new ArrayList<>();
        while (hasNext()) {
            left.add(next());
        }
        return new GroupbyDataSet(left, fields);
    }

    @Override
    public void close() {
        next = rows.size();
    }
}
