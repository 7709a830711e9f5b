// Stand-in for the platform's tree list model: the query parameters of the tree's nodes.
package kd.bos.mvc.list;

import java.util.HashMap;
import java.util.Map;

public class TreeListModel {
    private final Map<String, Object> queryParas = new HashMap<>();

    public Map<String, Object> getQueryParas() {
        return queryParas;
    }
}
