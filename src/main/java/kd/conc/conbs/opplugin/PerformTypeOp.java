/*
 * For perform types, componentupdate rebuilds two control trees on each bill. fixedtreeentry is
 * built from the perform entity's form metadata. dynamictreeentry is built from the enabled,
 * non-fixed rows of componententry, grouped under one root node per owning panel. A map keyed by
 * entity number is shared across all bills, so each entity's metadata loads once per operation.
 * Panel display names come from the first bill that has a componententry and are reused for the
 * rest.
 */
package kd.conc.conbs.opplugin;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.property.ComboProp;
import kd.conc.conbs.business.helper.ComponentDefineHelper;
import kd.conc.conbs.business.helper.ContractTypeHelper;
import kd.conc.conbs.business.helper.PerformTypeHelper;
import kd.conc.conbs.common.pojo.ControlTreeNode;

/**
 * 履行类型
 */
public class PerformTypeOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();
		// Only componentupdate adds fields; other operations keep the default list.
		String key = (String) operateMeta.get("key");
		if ("componentupdate".equals(key)) {
			fieldKeys.add("performentity");
			fieldKeys.add("isfixedcomponent");
			fieldKeys.add("componentdefine");
			fieldKeys.add("belongpanle");
			fieldKeys.add("entryenable");

			//动态组件控制项
			fieldKeys.add("dynamicitemid");
			fieldKeys.add("dynamicitemkey");
			fieldKeys.add("dynamicitemname");
			fieldKeys.add("dynamicitemtype");
			fieldKeys.add("dynamicdisplayname");
			fieldKeys.add("dynamicmustinput");
			fieldKeys.add("dynamichidden");


			fieldKeys.add("dynamicitempid");
			fieldKeys.add("dynamiccomment");

			//动态组件entityTree
			fieldKeys.add("dynamictreeentry.pid");
			fieldKeys.add("dynamictreeentry.seq");

			//固定组件控制项
			fieldKeys.add("itemid");
			fieldKeys.add("itemkey");
			fieldKeys.add("itemname");
			fieldKeys.add("itemtype");
			fieldKeys.add("displayname");
			fieldKeys.add("mustinput");
			fieldKeys.add("hidden");
			fieldKeys.add("itempid");
			fieldKeys.add("comment");


			//固定组件entityTree
			fieldKeys.add("fixedtreeentry.pid");
			fieldKeys.add("fixedtreeentry.seq");
		}

	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		String operationKey = e.getOperationKey();
		if ("componentupdate".equals(operationKey)) {
			beginOfComponentUpdate(e.getDataEntities());
		}
	}

	private void beginOfComponentUpdate(DynamicObject[] dataEntities) {
		// Shared by fixed and dynamic lookups, so an entity used both as a perform entity and as a
		// component loads once.
		Map<String, ControlTreeNode> controlTreeNodeMap = new HashMap<>(dataEntities.length << 1);
		Map<String, String> belongPanelDisplayNames = null;
		for (DynamicObject dataEntity : dataEntities) {
			// 1: 固定组件加载到指定树节点上。
			ControlTreeNode fixedComponentTreeNode = getControlTreeNode(controlTreeNodeMap,
					PerformTypeHelper.getPerformEntityNumber(dataEntity));
			// 更新树节点
			ContractTypeHelper.updateControlTree(dataEntity, "fixedtreeentry", fixedComponentTreeNode);
			// 所属面板名称只取一次
			if (belongPanelDisplayNames == null) {
				// Read once from the first bill's belongpanle combo items. A null result, returned
				// when that bill has no componententry, makes the next bill try again.
				belongPanelDisplayNames = getBelongPanelDisplayNameMap(dataEntity);
			}
			// 2: 加载动态组件树信息
			Map<String, ControlTreeNode> dynamicComponentTreeNodes = genDynamicComponentTree(dataEntity, controlTreeNodeMap, belongPanelDisplayNames);
			// 无数据时清空动态组件树
			if (dynamicComponentTreeNodes == null) {
				// No enabled dynamic component produced a tree node, so the old dynamic tree is
				// emptied and left without a root.
				dataEntity.getDynamicObjectCollection("dynamictreeentry").clear();
				continue;
			}
			// 更新树节点
			ContractTypeHelper.updateControlTree(dataEntity, "dynamictreeentry", "dynamic",
					dynamicComponentTreeNodes.values().toArray(new ControlTreeNode[0]));
		}
	}

	private Map<String, ControlTreeNode> genDynamicComponentTree(DynamicObject dataEntity,
																 Map<String, ControlTreeNode> controlTreeNodeMap, Map<String, String> belongPanelDisplayNames) {
		// Stays null until the first node is found, so a null result means no row was usable.
		Map<String, ControlTreeNode> dynamicComponentTreeNodes = null;
		DynamicObjectCollection dynamicEntry = dataEntity.getDynamicObjectCollection("componententry");
		if (dynamicEntry != null) {
			for (DynamicObject row : dynamicEntry) {
				// A row counts only if it is not fixed, is enabled, has a non-empty panel key, and
				// its component definition yields a tree node.
				if (!row.getBoolean("isfixedcomponent") && row.getBoolean("entryenable")) {
					String belongPanel = row.getString("belongpanle");
					if (StringUtils.isEmpty(belongPanel)) {
						continue;
					}
					LocaleString displayName;
					if (belongPanelDisplayNames == null) {
						displayName = new LocaleString("");
					} else {
						// A panel key missing from the combo items gets an empty display name.
						displayName = new LocaleString(belongPanelDisplayNames.getOrDefault(belongPanel, ""));
					}
					ControlTreeNode dynamicComponentTreeNode = getControlTreeNode(controlTreeNodeMap, ComponentDefineHelper.getComponentEntityNumber(
							row.getDynamicObject("componentdefine")));
					if (dynamicComponentTreeNode != null) {
						if (dynamicComponentTreeNodes == null) {
							dynamicComponentTreeNodes = new LinkedHashMap<>(16);
						}
						// A root is created per panel on that panel's first row, and LinkedHashMap
						// keeps panels in first-seen order. For example, rows for panels A, B and
						// A give roots A then B, with A holding two nodes.
						ControlTreeNode rootNode = dynamicComponentTreeNodes.computeIfAbsent(belongPanel, key -> PerformTypeHelper.genRootDynamicTreeNode(key,
								displayName));
						rootNode.addItem(dynamicComponentTreeNode);
					}
				}
			}
		}
		return dynamicComponentTreeNodes;
	}

	private Map<String, String> getBelongPanelDisplayNameMap(DynamicObject entity) {
		DynamicObjectCollection entry = entity.getDynamicObjectCollection("componententry");
		if (entry == null) {
			return null;
		}
		// Maps each combo value of belongpanle to its localized name, taken from the entry's
		// property definition rather than from row data.
		List<ValueMapItem> comboItems = ((ComboProp) entry.getDynamicObjectType().getProperty("belongpanle")).getComboItems();
		if (comboItems == null) {
			return Collections.emptyMap();
		}
		return comboItems.stream().collect(Collectors.toMap(ValueMapItem::getValue, item -> item.getName().getLocaleValue()));
	}

	/**
	 * 获取控制项树形结构
	 * @param controlTreeNodeMap 树形结构缓存
	 * @param entityNumber 实体
	 * @return 树形结构
	 */
	private ControlTreeNode getControlTreeNode(Map<String, ControlTreeNode> controlTreeNodeMap, String entityNumber) {
		// A null entity number yields null and adds no cache entry. Otherwise the node is loaded
		// once per entity number and reused from the map.
		if (entityNumber == null) {
			return null;
		}
		return controlTreeNodeMap.computeIfAbsent(entityNumber, key -> ContractTypeHelper.getFormMetaControlData(entityNumber));
	}


}
