/*
 * Two null-aware checks for form code. isNull treats null and empty text, collections, object
 * arrays and maps as absent, and isRealChanged tells whether an old and a new field value really
 * differ. The ChangeData overload unpacks the old and new values and hands them to the two-value
 * overload. That overload compares BigDecimals by value, DynamicObjects by primary key,
 * OrmLocaleValues by getLocaleValue() and anything else by equals.
 */
package kd.conc.conbs.common.utils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class CommonUtils {
	private static final Log log = LogFactory.getLog(CommonUtils.class);
	public static boolean isNull(Object o) {
		if (o == null) {
			return true;
		}

		// Only these types are tested for emptiness; any other non-null object, such as a blank
		// string, a StringBuilder or an empty int array, counts as not null.
		if (o instanceof String) {
			if (((String) o).length() == 0) {
				return true;
			}
		} else if (o instanceof StringBuffer) {
			if (((StringBuffer) o).length() == 0) {
				return true;
			}
		} else if (o instanceof List) {
			if (((List<?>) o).isEmpty()) {
				return true;
			}
		} else if (o instanceof Collection) {
			if (((Collection<?>) o).isEmpty()) {
				return true;
			}
		} else if (o instanceof Object[]) {
			if (((Object[]) o).length == 0) {
				return true;
			}
		} else if (o instanceof Map) {
			if (((Map<?, ?>) o).size() == 0) {
				return true;
			}
		}

		return false;
	}

	/**
	 * 该方法专门用于处理EventArgs中ChangeData是否有实际全局参数或字段是否发生实际改变。 下面是实例
	 * ChangeData changeData = args.getChangeSet()[i];
	 * if(!isRealChanged(changeData)) {
	 * continue;
	 * }
	 *
	 * @param changeSet EventArgs中getChangeSet获得的ChangeData，如果为null则直接意味着无变化。
	 * @return true代表字段或全局参数存在波动，false代表没有波动。
	 */
	public static boolean isRealChanged(ChangeData changeSet) {
		if (changeSet == null) {
			return false;
		}
		Object oldObject = changeSet.getOldValue();
		Object newObject = changeSet.getNewValue();
		return isRealChanged(oldObject, newObject);
	}

	/**
	 * 该方法判断两个对象是否是真实的发生改变
	 * @param oldObject 旧值
	 * @param newObject 新值
	 * @return true描述新旧值发生了变化, false代表无变化
	 */
	public static boolean isRealChanged(Object oldObject, Object newObject) {
		if (oldObject == null && newObject == null) {
			return false;// 旧值新值都是null
		} else if (oldObject == null) {
			return true;// 旧值为null,新值不为null
		} else if (newObject == null) {
			return true;// 旧值不为null,新值为null
		}

		// With a BigDecimal old value, a BigDecimal new value is compared by value. A String new
		// value is parsed first and throws NumberFormatException if it cannot be parsed, and any
		// other type reports no change.
		if (oldObject instanceof BigDecimal) {
			// 用BigDecimal比较：避免0.0和0这种数值相等但精度不同引发的多次修改
			if (newObject instanceof BigDecimal &&
					((BigDecimal) oldObject).compareTo((BigDecimal) newObject) != 0) {
				return true;
			}
			if (newObject instanceof String &&
					((BigDecimal) oldObject).compareTo(new BigDecimal(newObject.toString())) != 0) {
				return true;
			}
		} else {
			Class<?> oldClass = oldObject.getClass();
			Class<?> newClass = newObject.getClass();
			// A new value whose class is neither the old one nor a subclass of it, such as a Long
			// after an Integer, reports no change.
			if (oldClass.isAssignableFrom(newClass)) {// 添加此判断，排除类型不一样比较
				// Only primary keys are compared, so edits to other properties of the same record
				// do not count as a change.
				if (newObject instanceof DynamicObject) {// 添加此判断，对于动态加载的表的比较
					if (!((DynamicObject) newObject).getPkValue().equals(((DynamicObject) oldObject).getPkValue())) {
						return true;
					}
				} else if (newObject instanceof OrmLocaleValue && oldObject instanceof OrmLocaleValue) {// 添加此判断，对于多语言文本字段的比较
					// A null locale value on either side counts as a change, even when both are
					// null.
					if (((OrmLocaleValue) newObject).getLocaleValue() == null) {
						return true;
					} else if (((OrmLocaleValue) oldObject).getLocaleValue() == null) {
						return true;
					} else if (!((OrmLocaleValue) oldObject).getLocaleValue().equals(((OrmLocaleValue) newObject).getLocaleValue())) {
						return true;// 多语言文本字段的当前语言值发生了修改
					}
				} else if (!oldObject.equals(newObject)) {
					return true;
				}
			}
		}
		return false;
	}
}
