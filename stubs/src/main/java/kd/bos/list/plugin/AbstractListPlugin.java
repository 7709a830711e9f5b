// Stand-in for the platform's list plug-in.
package kd.bos.list.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractListPlugin extends AbstractFormPlugin {
    public void filterContainerInit(FilterContainerInitArgs args) {
    }

    /** The main organisations chosen in the list's organisation filter; none is chosen here. */
    protected List<Long> getSelectedMainOrgIds() {
        return new ArrayList<>();
    }
}
