// Stand-in for the platform's split panel: which of its panels are hidden or collapsed.
package kd.bos.form.control;

import java.util.HashMap;
import java.util.Map;

public class SplitContainer extends Control {
    private final Map<String, Boolean> collapsed = new HashMap<>();

    public void hidePanel(SplitDirection direction, boolean hide) {
        collapsed.put(direction.name(), hide);
    }

    public void setCollapse(String panelKey, boolean collapse) {
        collapsed.put(panelKey, collapse);
    }
}
