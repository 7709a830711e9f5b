// Stand-in for the AI SDK's task-flow request: the flow number, the query and the flow parameters.
package kd.ai.sdk.model.agent;

import java.util.Map;

public class RunFlowRequest {
    private final String flowNumber;
    private final String query;
    private final Map<String, String> params;

    private RunFlowRequest(String flowNumber, String query, Map<String, String> params) {
        this.flowNumber = flowNumber;
        this.query = query;
        this.params = params;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String toString() {
        return "RunFlowRequest{flowNumber=" + flowNumber + ", query=" + query + ", params=" + params + "}";
    }

    public static final class Builder {
        private String flowNumber;
        private String query;
        private Map<String, String> params;

        public Builder flowNumber(String flowNumber) {
            this.flowNumber = flowNumber;
            return this;
        }

        public Builder query(String query) {
            this.query = query;
            return this;
        }

        public Builder params(Map<String, String> params) {
            this.params = params;
            return this;
        }

        public RunFlowRequest build() {
            return new RunFlowRequest(flowNumber, query, params);
        }
    }
}
