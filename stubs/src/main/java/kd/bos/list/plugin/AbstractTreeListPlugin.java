// Stand-in for the platform's tree list plug-in: a list with a tree of groups beside it.
package kd.bos.list.plugin;

import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.mvc.list.ListView;

public abstract class AbstractTreeListPlugin extends AbstractListPlugin {
    public Object getTreeModel() {
        return ((ListView) getView()).getTreeModel();
    }

    public void refreshNode(RefreshNodeEvent e) {
    }
}
