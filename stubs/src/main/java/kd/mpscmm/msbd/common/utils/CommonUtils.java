// Stand-in for the module's common checks: emptiness of a value and whether a field value really changed.
package kd.mpscmm.msbd.common.utils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;

public class CommonUtils {
    /** Null, an empty string, collection, map or object array. */
    public static boolean isNull(Object value) {
        return value == null
                || value instanceof CharSequence && ((CharSequence) value).length() == 0
                || value instanceof Collection && ((Collection<?>) value).isEmpty()
                || value instanceof Map && ((Map<?, ?>) value).isEmpty()
                || value instanceof Object[] && ((Object[]) value).length == 0;
    }

    public static boolean isRealChanged(ChangeData changeData) {
        return changeData != null && isRealChanged(changeData.getOldValue(), changeData.getNewValue());
    }

    /** Numbers compare by value (0.0 = 0), base data by primary key, anything else by equals. */
    public static boolean isRealChanged(Object oldValue, Object newValue) {
        if (oldValue == null || newValue == null) {
            return oldValue != newValue;
        }
        if (oldValue instanceof BigDecimal && newValue instanceof BigDecimal) {
            return ((BigDecimal) oldValue).compareTo((BigDecimal) newValue) != 0;
        }
        if (oldValue instanceof DynamicObject && newValue instanceof DynamicObject) {
            return !Objects.equals(((DynamicObject) oldValue).getPkValue(), ((DynamicObject) newValue).getPkValue());
        }
        return !oldValue.equals(newValue);
    }
}
