// Stand-in for the platform's AI assistant action: the assistant calls it with an action key and parameters.
package kd.bos.form.gpt;

import java.util.Map;

public interface IGPTAction {
    Map<String, String> invokeAction(String actionKey, Map<String, String> params);
}
