// Stand-in for the platform's close call-back.
package kd.bos.form;

/**
 * The plug-in (or its class name) and the action id that the parent form hears when the shown form
 * closes.
 */
public class CloseCallBack {
    private final Object plugin;
    private final String actionId;

    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    /** The plug-in instance, or its class name. */
    public Object getPlugin() {
        return plugin;
    }

    public String getActionId() {
        return actionId;
    }
}
