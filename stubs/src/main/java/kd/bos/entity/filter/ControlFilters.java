// Stand-in for the platform's values chosen in a list's filter panel, by filter field.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ControlFilters {
    private final Map<String, List<Object>> filters = new HashMap<>();

    /** The values chosen for the field; empty where none was chosen. */
    public List<Object> getFilter(String fieldName) {
        return filters.computeIfAbsent(fieldName, k -> new ArrayList<>());
    }

    /** The fields that have chosen values, with them. */
    public Map<String, List<Object>> chosen() {
        Map<String, List<Object>> chosen = new HashMap<>();
        filters.forEach((field, values) -> {
            if (!values.isEmpty()) {
                chosen.put(field, values);
            }
        });
        return chosen;
    }
}
