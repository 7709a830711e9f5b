// Stand-in for the platform's service dispatcher: calls go to the stand-in's services.
package kd.bos.servicehelper;

import kd.bos.host.Services;

public class DispatchServiceHelper {
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        return Services.invoke(cloudId, appId, serviceName, methodName, params);
    }
}
