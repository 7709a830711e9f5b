// Part of the stand-in platform.
package kd.bos.host;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Who is working: the first stored user and organisation (bos_user, bos_org), one tenant and
 * account, and the request (one shell command) under way.
 */
public final class Who {
    public static final String TENANT = "tenant";
    public static final String ACCOUNT = "account";
    public static final String SESSION = UUID.randomUUID().toString().replace("-", "");
    private static String request = UUID.randomUUID().toString().replace("-", "");

    private Who() {
    }

    /** The current user's record, or null while no user is stored. */
    public static DynamicObject user() {
        return first("bos_user");
    }

    /** The current organisation's record, or null while no organisation is stored. */
    public static DynamicObject org() {
        return first("bos_org");
    }

    /** The org ids a user's record lists in "permorgs" (comma-separated): the orgs it may use; null where it lists none (every org). */
    public static Set<String> permOrgs(DynamicObject user) {
        String granted = user == null || !user.containsProperty("permorgs") ? "" : user.getString("permorgs");
        return granted.isEmpty() ? null : new HashSet<>(Arrays.asList(granted.split(",")));
    }

    public static String request() {
        return request;
    }

    /** A shell command starts a new request. */
    public static void newRequest() {
        request = UUID.randomUUID().toString().replace("-", "");
    }

    private static DynamicObject first(String entity) {
        List<DynamicObject> found = Store.find(entity, null, null, 1);
        return found.isEmpty() ? null : found.get(0);
    }
}
