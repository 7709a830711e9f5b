/*
 * Static helpers for performance-type data: one follows a performance type's performentity
 * reference to read its number, and the other builds a control tree root node that uses one given
 * key as both its item id and item key.
 */
package kd.conc.conbs.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.conc.conbs.common.pojo.ControlTreeNode;

/**
 * 履约类型帮助类
 *
 */
public class PerformTypeHelper {

	/**
	 * 获取履约类型关联的履约实体编号
	 * 
	 * @param performType 履约类型
	 * @return String 履约实体编号
	 */
	public static String getPerformEntityNumber(DynamicObject performType) {
		// Returns null rather than failing when either the type or its referenced performance
		// entity is missing.
		if (performType == null) {
			return null;
		}

		DynamicObject performEntity = performType.getDynamicObject("performentity");
		if (performEntity == null) {
			return null;
		}

		return performEntity.getString("number");
	}

	/**
	 * 生成树根节点
	 * 
	 * @param key         标识
	 * @param displayName 显示名称
	 * @return ControlTreeNode
	 */
	public static ControlTreeNode genRootDynamicTreeNode(String key, LocaleString displayName) {
		ControlTreeNode rootDynamicTreeNode = new ControlTreeNode();
		rootDynamicTreeNode.setItemId(key);
		rootDynamicTreeNode.setItemKey(key);
		rootDynamicTreeNode.setItemName(displayName);
		return rootDynamicTreeNode;
	}

}
