// Stand-in for one message of an AI SDK task-flow run (none is ever produced here).
package kd.ai.sdk.model.agent;

public class FlowMessage {
    private boolean endOutput;
    private ErrorData errorData;

    public boolean isEndOutput() {
        return endOutput;
    }

    public boolean isError() {
        return errorData != null;
    }

    public ErrorData getErrorData() {
        return errorData;
    }

    public static final class ErrorData {
        private String desc;

        public String getDesc() {
            return desc;
        }
    }
}
