// Stand-in for the platform's grouping of a DataSet: one row per distinct group key, with counts.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupbyDataSet {
    private final Map<List<Object>, List<Row>> groups = new LinkedHashMap<>();
    private final String[] fields;
    private final List<String> counts = new ArrayList<>();

    GroupbyDataSet(List<Row> rows, String[] fields) {
        this.fields = fields;
        for (Row row : rows) {
            List<Object> key = new ArrayList<>();
            for (String field : fields) {
                key.add(row.get(field));
            }
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
        }
    }

    /** Adds a column of the number of rows of each group. */
    public GroupbyDataSet count(String alias) {
        counts.add(alias);
        return this;
    }

    public DataSet finish() {
        List<Row> rows = new ArrayList<>();
        for (Map.Entry<List<Object>, List<Row>> group : groups.entrySet()) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (int i = 0; i < fields.length; i++) {
                values.put(fields[i], group.getKey().get(i));
            }
            counts.forEach(alias -> values.put(alias, group.getValue().size()));
            rows.add(new Row(values));
        }
        return new DataSet(rows, true);
    }
}
