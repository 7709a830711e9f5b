// Stand-in for the platform's user service: the session's user and its department from the store (bos_user).
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class UserServiceHelper {
    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    /** The department of the user's first entry row (or of its dpt field); 0 when the store has none. */
    public static long getUserMainOrgId(long userId) {
        DynamicObject user = Store.load("bos_user", userId);
        if (user == null) {
            return 0L;
        }
        Object dpt = user.containsProperty("entryentity") && !user.getDynamicObjectCollection("entryentity").isEmpty()
                ? user.getDynamicObjectCollection("entryentity").get(0).get("dpt") : user.get("dpt");
        Object key = dpt == null ? 0L : Store.key(dpt);
        return key instanceof Long ? (Long) key : 0L;
    }
}
