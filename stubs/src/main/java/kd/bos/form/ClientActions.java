// Stand-in for the platform's client actions: commands built for the browser and sent through the view's client proxy.
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class ClientActions {
    public static WebOfficeActionBuilder createWebOfficeActionBuilder() {
        return new WebOfficeActionBuilder();
    }

    /** Stand-in for the platform's builder of a call on a browser document editor control. */
    public static class WebOfficeActionBuilder {
        private String event;
        private Object data;

        public WebOfficeActionBuilder setEvent(String event) {
            this.event = event;
            return this;
        }

        public WebOfficeActionBuilder setData(Object data) {
            this.data = data;
            return this;
        }

        public void invokeControlMethod(IClientViewProxy proxy, String key) {
            Map<String, Object> call = new LinkedHashMap<>();
            call.put("key", key);
            call.put("event", event);
            call.put("data", data);
            proxy.addAction("invokeControlMethod", call);
        }
    }
}
