// Part of the stand-in platform: a query's flat rows read as a data set.
package kd.bos.host;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;

public class QueryDataSet implements DataSet {
    private final Iterator<DynamicObject> rows;

    public QueryDataSet(List<DynamicObject> rows) {
        this.rows = rows.iterator();
    }

    @Override
    public boolean hasNext() {
        return rows.hasNext();
    }

    @Override
    public Row next() {
        return new QueryRow(rows.next());
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return QueryDataSet.this.hasNext();
            }

            @Override
            public Row next() {
                return QueryDataSet.this.next();
            }
        };
    }

    @Override
    public void close() {
    }

    /** One flat row; a number is given in the type asked for. */
    static class QueryRow implements Row {
        private final DynamicObject row;

        QueryRow(DynamicObject row) {
            this.row = row;
        }

        @Override
        public Object get(String field) {
            return row.get(field);
        }

        @Override
        public String getString(String field) {
            Object value = get(field);
            return value == null ? null : value.toString();
        }

        @Override
        public Long getLong(String field) {
            Object value = get(field);
            return value == null ? null : value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
        }

        @Override
        public Integer getInteger(String field) {
            Object value = get(field);
            return value == null ? null : value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString());
        }

        @Override
        public BigDecimal getBigDecimal(String field) {
            Object value = get(field);
            return value == null ? null : value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
        }

        @Override
        public Date getDate(String field) {
            return (Date) get(field);
        }
    }
}
