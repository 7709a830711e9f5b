// Stand-in for the platform's multi-choice combo property: the chosen values joined by commas.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

public class MulComboProp extends ComboProp {
    /** The names of the chosen items, separated by spaces. */
    @Override
    public String getItemByName(String value) {
        List<String> names = new ArrayList<>();
        for (String one : value == null ? new String[0] : value.split(",")) {
            String name = one.isEmpty() ? "" : super.getItemByName(one);
            if (!name.isEmpty()) {
                names.add(name);
            }
        }
        return String.join(" ", names);
    }
}
