// Stand-in for the platform's base data reference check.
package kd.bos.servicehelper.basedata;

import kd.bos.host.References;

/**
 * Whether any stored record's base data field (in its head or an entry) points at a record.
 */
public class BaseDataRefrenceHelper {
    public static boolean isRefrenced(String entityName, Object pk) {
        return References.isReferenced(entityName, pk);
    }
}
