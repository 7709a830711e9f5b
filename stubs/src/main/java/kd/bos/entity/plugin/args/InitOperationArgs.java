// Stand-in for the platform's event that starts an operation: a plug-in may cancel it.
package kd.bos.entity.plugin.args;

public class InitOperationArgs {
    private boolean cancel;
    private String cancelMessage;

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }
}
