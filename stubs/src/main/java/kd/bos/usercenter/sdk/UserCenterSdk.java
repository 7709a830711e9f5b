// Stand-in for the user centre's client.
package kd.bos.usercenter.sdk;

import java.util.ArrayList;
import java.util.List;

import kd.bos.host.Session;
import kd.bos.usercenter.sdk.model.Agent;
import kd.bos.usercenter.sdk.model.Product;
import kd.bos.usercenter.sdk.model.ProductInstance;
import kd.bos.usercenter.sdk.model.Tenant;
import kd.bos.usercenter.sdk.model.User;
import kd.bos.usercenter.sdk.model.UserCenterSdkResult;

/**
 * The user centre can't be had here; each call is printed and answered with a well-formed failed
 * or empty answer.
 */
public class UserCenterSdk {
    /**
     * The token is ignored and the answer always fails here, unlike the real client, which asks
     * the user centre about that token.
     */
    public static UserCenterSdkResult<User> getCurrentUser(String token) {
        return failed("getCurrentUser");
    }

    public static UserCenterSdkResult<Tenant> getCurrentTenant(String token) {
        return failed("getCurrentTenant");
    }

    public static UserCenterSdkResult<ProductInstance> getCurrentProduct(String token, boolean isQueryTenant) {
        return failed("getCurrentProduct");
    }

    public static List<Agent> getUserAgents(String token) {
        print("getUserAgents");
        return new ArrayList<>();
    }

    public static List<Agent> getUserAgentLicense(String token) {
        print("getUserAgentLicense");
        return new ArrayList<>();
    }

    /**
     * A fixed false here, so every agent permission check is refused.
     */
    public static boolean checkUserAgentPerm(String token, String agentNum, String permItemId) {
        print("checkUserAgentPerm " + agentNum + " " + permItemId);
        return false;
    }

    public static Product getProductInfo(String token) {
        print("getProductInfo");
        return null;
    }

    private static <T> UserCenterSdkResult<T> failed(String call) {
        print(call);
        return new UserCenterSdkResult<>(false, "User centre not available", null);
    }

    private static void print(String call) {
        if (Session.current() != null) {
            Session.current().print("[usercenter] " + call);
        }
    }
}
