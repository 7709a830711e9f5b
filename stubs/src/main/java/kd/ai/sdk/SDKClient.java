// Stand-in for the AI SDK client: the agent flows can't be had here, so each run is printed and answers no messages.
package kd.ai.sdk;

import java.util.ArrayList;
import java.util.List;

import kd.ai.sdk.model.agent.FlowMessage;
import kd.ai.sdk.model.agent.RunFlowRequest;
import kd.bos.host.Session;

public class SDKClient {
    private SDKClient() {
    }

    public static SDKClient create() {
        return new SDKClient();
    }

    public AgentService getAgentService() {
        return new AgentService();
    }

    public static final class AgentService {
        public List<FlowMessage> runFlow(RunFlowRequest request) {
            Session session = Session.current();
            if (session != null) {
                session.print("[ai] agent runFlow " + request);
            }
            return new ArrayList<>();
        }
    }
}
