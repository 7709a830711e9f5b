// Stand-in for the platform's confirm call-back listener: the call-back id and who hears the answer.
package kd.bos.form;

public class ConfirmCallBackListener {
    private final String callBackId;
    private final IConfirmCallBack plugin;
    private final String pluginName;

    public ConfirmCallBackListener(String callBackId, IConfirmCallBack plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
        this.pluginName = null;
    }

    /** A call-back heard by the form's plug-in of this class name; an empty name, by all its plug-ins. */
    public ConfirmCallBackListener(String callBackId, String pluginName) {
        this.callBackId = callBackId;
        this.plugin = null;
        this.pluginName = pluginName;
    }

    public String getPluginName() {
        return pluginName;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public IConfirmCallBack getPlugin() {
        return plugin;
    }
}
