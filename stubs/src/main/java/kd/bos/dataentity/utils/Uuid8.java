// Stand-in for the platform's short unique id maker.
package kd.bos.dataentity.utils;

import java.util.UUID;

public class Uuid8 {
    /** Eight characters of a random UUID. */
    public static String generateShortUuid() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 8);
    }
}
