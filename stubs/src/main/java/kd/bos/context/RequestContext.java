// Stand-in for the platform's request context.
package kd.bos.context;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Who;
import kd.bos.lang.Lang;

/**
 * Who is working, in which organisation, tenant and language; answered from the run's current user
 * and organisation.
 */
public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        DynamicObject user = Who.user();
        return user == null ? 0L : user.getLong("id");
    }

    public String getUserName() {
        DynamicObject user = Who.user();
        return user == null ? null : user.getString("name");
    }

    public long getOrgId() {
        DynamicObject org = Who.org();
        return org == null ? 0L : org.getLong("id");
    }

    public String getTenantId() {
        return Who.TENANT;
    }

    public String getAccountId() {
        return Who.ACCOUNT;
    }

    public String getGlobalSessionId() {
        return Who.SESSION;
    }

    public String getRequestId() {
        return Who.request();
    }

    public Lang getLang() {
        return Lang.get();
    }
}
