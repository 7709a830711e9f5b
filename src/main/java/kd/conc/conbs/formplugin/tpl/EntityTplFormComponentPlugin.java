/*
 * Shapes a component sub-form shown inside a contract bill, which is its parent view, from the
 * contract type's component settings. After data binding, and when "conttype" changes to a
 * non-null value, it builds a tree of control nodes from the contract type's component entry row
 * given by the "componentEntryId" parameter. It then walks that tree, hiding controls, making
 * fields mandatory and replacing captions. Every change it makes is recorded in three maps that
 * are saved to the page cache as JSON, and the next walk undoes those changes first. On save or
 * submit it stores the parent bill's primary key and entity id in "parentid" and "parententityid".
 */
package kd.conc.conbs.formplugin.tpl;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.conc.conbs.business.helper.MetaDataHelper;
import kd.conc.conbs.common.pojo.ControlTreeNode;
import kd.conc.conbs.common.pojo.FormInfo;
import kd.conc.conbs.common.pojo.ViewStatus;

public class EntityTplFormComponentPlugin extends AbstractFormPlugin {

	/**
	 * Fields this walk made mandatory, mapped to false, their earlier state, so the next walk can
	 * clear the flag again.
	 */
	private Map<String, Boolean> preStepMustInput = new HashMap<>();

	/**
	 * Controls this walk hid, mapped to true so the next walk can show them again before deciding
	 * anew.
	 */
	private Map<String, Boolean> preStepVisible = new HashMap<>();

	/**
	 * Original captions of fields whose caption was replaced by the template's display name.
	 */
	private Map<String, String> preStepCaption = new HashMap<>();

	private static final Log log = LogFactory.getLog(EntityTplFormComponentPlugin.class);

	@Override
	public void afterBindData(EventObject e) {
		updateControlStatus();
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		String key = ((FormOperate) e.getSource()).getOperateKey();
		// Only save and submit link the component to its parent contract; other operations pass
		// through untouched.
		if ("save".equals(key) || "submit".equals(key)) {
			// 单据保存建立组件配置和合同的关系
			IFormView parentView = getView().getParentView();
			try {
				// Any failure here is logged and shown on the parent view; the operation is not
				// cancelled.
				getModel().setValue("parentid", parentView.getModel().getDataEntity(true).getPkValue());
				getModel().setValue("parententityid", parentView.getEntityId());
			} catch (Exception exp) {
				log.error("组件绑定建议和合同关系时出现了如下异常信息", exp);

				// The resource text uses "{}" as its placeholder, so it becomes "%s" before
				// String.format inserts the form name.
				parentView.showErrorNotification(String.format(
						ResManager.loadKDString("组件:{}绑定建议和合同关系时出现了异常。", "EntityTplFormComponentPlugin_0",
								"conc-conbs", new Object[0]).replace("{}", "%s"),
						getView().getFormShowParameter().getFormName()));
			}
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String stopChange = getPageCache().get("stopChange");
		// While the page cache holds "true" under "stopChange", every property change is ignored.
		if ("true".equals(stopChange)) {
			return;
		}
		IDataEntityProperty property = e.getProperty();
		// Only the first change in the change set is read.
		ChangeData changeData = e.getChangeSet()[0];
		Object newValue = changeData.getNewValue();
		String name = property.getName();
		if ("conttype".equals(name)) {
			changeConType(newValue);
		}
	}

	/**
	 * 合同类型发生变更
	 * 
	 * @param newValue
	 */
	private void changeConType(Object newValue) {
		// Clearing the type does not redo the walk, so the last adjustments stay in place.
		if (newValue != null) {
			updateControlStatus();
		}
	}

	/**
	 * 当合同正确选择后，对合同的有关控件进行必录和隐藏处理，只针对合同类型的设置
	 */
	private void updateControlStatus() {
		// The order matters: the recorded maps are loaded, the tree is walked, and the maps are
		// saved again. Without the load, earlier changes could not be undone.
		beforeDealStepInfo();

		// The type is read from the parent contract's model. If it is empty, nothing is walked,
		// but the loaded maps are still written back.
		DynamicObject type = (DynamicObject) getView().getParentView().getModel().getValue("conttype");
		if (type != null) {

			FormInfo tplFormInfo = ComponentEntityHelper.getEntityComponentFormInfo(getView());

			ControlTreeNode rootNode = tplFormInfo.getRootNode();
			if (rootNode != null) {
				List<ControlTreeNode> items = rootNode.getItems();
				for (ControlTreeNode item : items) {
					// The root node itself is not adjusted. Each of its children starts visible
					// unless the root is marked hidden.
					updateControlStatus(item.getItemKey(), !rootNode.isHidden(), tplFormInfo);
				}
			}
		}
		afterDealStepInfo();
	}

	/**
	 * Recursively adjusts one control and then its children. isParentVisible is false when an
	 * ancestor was hidden by this walk; in that case the node is not hidden itself, but its
	 * earlier changes are still undone.
	 */
	private void updateControlStatus(String curItemKey, boolean isParentVisible, FormInfo tplFormInfo) {
		Map<String, ControlTreeNode> keyNodeMap = tplFormInfo.getKeyNodeMap();
		ControlTreeNode curNode = keyNodeMap.get(curItemKey);
		if (curNode != null) {
			boolean hidden = curNode.isHidden();
			String itemKey = curNode.getItemKey();
			Control control = getControl(curItemKey);
			if (control != null) {
				// 首先恢复内存中的设置信息
				Boolean preVisible = preStepVisible.get(curItemKey);
				// Earlier hiding is undone before the new decision, so switching to a type with
				// fewer hidden controls shows them again.
				if (preVisible != null) {
					getView().setVisible(preVisible, new String[] { curItemKey });
					preStepVisible.remove(curItemKey);
				}

				boolean visible = isParentVisible;
				if (isParentVisible) {
					Map<String, Boolean> visibleInfoMap = tplFormInfo.getVisibleInfoMap();
					// A control is hidden only when the template marks it hidden and the form
					// metadata makes it visible in the current bill status. For example,
					// hidden=true with a visible entry of true hides it and records true. With no
					// visible entry, the default is false and nothing changes.
					if (hidden && visibleInfoMap.getOrDefault(itemKey, Boolean.FALSE)) {
						visible = Boolean.FALSE;

						// 记录原可见状态以便下次恢复，再隐藏控件
						preStepVisible.put(curItemKey, Boolean.TRUE);
						getView().setVisible(Boolean.FALSE, new String[] { curItemKey });
					}
				}
				Map<String, Boolean> mustInputInfoMap = tplFormInfo.getMustInputInfoMap();
				// 对于控件元素的处理
				boolean tMustInput = curNode.isMustInput();
				if (control instanceof FieldEdit) {
					FieldEdit fieldEdit = (FieldEdit) control;

					Boolean preMustInput = preStepMustInput.get(curItemKey);
					// Earlier mandatory flags are cleared first. Fields of type ENTRYFIELDAP are
					// cleared through their parent EntryGrid using the column key; other fields
					// are cleared directly.
					if (preMustInput != null) {
						if ("ENTRYFIELDAP".equalsIgnoreCase(curNode.getItemType())) {
							ControlTreeNode pItem = keyNodeMap.get(curNode.getParentKey());
							if (pItem != null) {
								EntryGrid entry = (EntryGrid) getControl(pItem.getItemKey());
								if (entry != null) {
									entry.setMustInput(curItemKey, false);
								}
							}
						} else {
							fieldEdit.setMustInput(false);
						}
						preStepMustInput.remove(curItemKey);
					}
					Boolean rMustInput = mustInputInfoMap.get(itemKey);
					// A field is made mandatory only when the entity metadata knows the field,
					// says it is not mandatory, and the template says it is. Fields the metadata
					// already requires, or does not list, are left alone.
					if (rMustInput != null && !rMustInput && tMustInput) {
						if ("ENTRYFIELDAP".equalsIgnoreCase(curNode.getItemType())) {
							ControlTreeNode pItem = keyNodeMap.get(curNode.getParentKey());
							if (pItem != null) {
								EntryGrid entry = (EntryGrid) getControl(pItem.getItemKey());
								if (entry != null) {
									entry.setMustInput(curItemKey, true);
									preStepMustInput.put(curItemKey, false);
								}
							}
						} else {
							fieldEdit.setMustInput(true);
							preStepMustInput.put(curItemKey, false);
						}
					}

					// 恢复抬头
					String preCaption = preStepCaption.get(curItemKey);
					// The previous original caption is restored before any new override, so
					// captions do not pile up across walks.
					if (preCaption != null) {
						fieldEdit.setCaption(new LocaleString(preCaption));
						preStepCaption.remove(curItemKey);
					}

					ILocaleString displayName = curNode.getDisplayName();
					if (displayName != null && StringUtils.isNotEmpty(displayName.getLocaleValue())) {
						fieldEdit.setCaption(new LocaleString(displayName.getLocaleValue()));
						// The property's own display name is stored as the caption to restore on
						// the next walk.
						preStepCaption.put(curItemKey, fieldEdit.getProperty().getDisplayName().getLocaleValue());
					}
				}

				List<ControlTreeNode> items = curNode.getItems();
				if (items != null && items.size() > 0) {
					for (ControlTreeNode item : items) {
						// Children get this node's effective visibility, so descendants of a
						// control hidden here are not hidden one by one.
						updateControlStatus(item.getItemKey(), visible, tplFormInfo);
					}
				}
			}
		}
	}

	// 处理后把内存中的数据写回缓存
	private void afterDealStepInfo() {
		IPageCache pageCache = getView().getPageCache();
		// The maps are stored as JSON strings so the next walk can read them from the cache.
		pageCache.put("preStepMustInput", JSON.toJSONString(preStepMustInput));
		pageCache.put("preStepVisible", JSON.toJSONString(preStepVisible));
		pageCache.put("preStepCaption", JSON.toJSONString(preStepCaption));
	}

	// 处理前先把缓存中的数据放到内存中
	private void beforeDealStepInfo() {
		IPageCache pageCache = getView().getPageCache();
		// A missing or unparsable entry gives null, which is replaced by an empty map so the walk
		// can always read and write the maps.
		preStepMustInput = (Map<String, Boolean>) JSON.parseObject(pageCache.get("preStepMustInput"), Map.class);
		if (preStepMustInput == null) {
			preStepMustInput = new HashMap<>();
		}
		preStepVisible = (Map<String, Boolean>) JSON.parseObject(pageCache.get("preStepVisible"), Map.class);
		if (preStepVisible == null) {
			preStepVisible = new HashMap<>();
		}
		preStepCaption = (Map<String, String>) JSON.parseObject(pageCache.get("preStepCaption"), Map.class);
		if (preStepCaption == null) {
			preStepCaption = new HashMap<>();
		}
	}

	public static class ComponentEntityHelper {

		/**
		 * Gathers the metadata for one component form, plus its tree of control nodes, into a
		 * FormInfo.
		 */
		public static FormInfo getEntityComponentFormInfo(IFormView view) {
			FormInfo formInfo = new FormInfo();
			// 首先获取当前表单实体和格式ID
			String entityId = view.getEntityId();
			formInfo.setEntityId(entityId);
			String formId = view.getFormShowParameter().getFormId();
			formInfo.setFormId(formId);

			// 获取当前页面成员的必录以及可见配置，可见性根据单据状态取得
			Map<String, Boolean> mustInputFields = getMustInputFields(entityId);

			formInfo.setMustInputInfoMap(mustInputFields);
			formInfo.setVisibleInfoMap(
					getFormVisibleInfo(formId, ((BillShowParameter) view.getFormShowParameter()).getBillStatus().getValue()));
			formInfo.setCaptionInfoMap(getFormCaptionInfo(formId));

			// Both ids come from the custom parameters of whatever opened this form, and the casts
			// expect Long values.
			Long componentEntryId = (Long) view.getFormShowParameter().getCustomParam("componentEntryId");
			Long conTypeId = (Long) view.getFormShowParameter().getCustomParam("conTypeId");

			// 基于当前的合同类型组织控件树
			Map<String, Map<String, ControlTreeNode>> formTreeByType = getFormTreeByType(conTypeId, entityId,
					componentEntryId);
			formInfo.setKeyNodeMap(formTreeByType.get("key"));
			formInfo.setIdNodeMap(formTreeByType.get("id"));

			return formInfo;
		}

		/**
		 * 根据所属格式和合同类型获取本单据的内容树
		 * 
		 * @param conTypeId
		 * @param entityId
		 * @param componentEntryId
		 * @return
		 */
		private static Map<String, Map<String, ControlTreeNode>> getFormTreeByType(Long conTypeId, String entityId,
				Long componentEntryId) {
			DynamicObject msconType = BusinessDataServiceHelper.loadSingleFromCache(conTypeId,
					"mscon_type");
			return getFormTreeByType(msconType, entityId, componentEntryId);
		}

		private static Map<String, Map<String, ControlTreeNode>> getFormTreeByType(DynamicObject type, String entityId,
				Long componentEntryId) {
			Map<String, Map<String, ControlTreeNode>> controlTreeMap = new HashMap<>();

			Map<String, ControlTreeNode> keyMap = new HashMap<>();
			Map<String, ControlTreeNode> idMap = new HashMap<>();
			controlTreeMap.put("key", keyMap);
			controlTreeMap.put("id", idMap);
			DynamicObjectCollection entry = type.getDynamicObjectCollection("componententry");

			// Only the component entry row whose primary key equals componentEntryId is used; all
			// other rows are skipped.
			for (DynamicObject componentRow : entry) {
				Long entryId = (Long) componentRow.getPkValue();
				if (!componentEntryId.equals(entryId)) {
					continue;
				}
				DynamicObjectCollection componentEntry = componentRow.getDynamicObjectCollection("componententry_d");
				for (DynamicObject row : componentEntry) {

					// 因为节点的先后顺序，所以考虑根据ID和父亲的id进行判断

					ControlTreeNode curNode = new ControlTreeNode();
					String itemId = row.getString("controlid");
					curNode.setItemId(itemId);
					String controlPid = row.getString("controlpid");
					curNode.setItemPid(controlPid);
					String itemKey = row.getString("fieldkey");
					curNode.setItemKey(itemKey);
					curNode.setItemName(row.getLocaleString("fieldname"));
					curNode.setDisplayName(row.getLocaleString("fieldshowname"));
					curNode.setItemType(row.getString("fieldkind"));
					curNode.setHidden(row.getBoolean("ishidden"));
					curNode.setMustInput(row.getBoolean("fieldismustinput"));
					// 查询父亲节点，添加到父亲节点中
					ControlTreeNode parentItem = idMap.get(controlPid);
					if (parentItem != null) {
						parentItem.addItem(curNode);
					}
					keyMap.put(itemKey, curNode);
					idMap.put(itemId, curNode);
				}

			}
			return controlTreeMap;
		}

		private static Map<String, Boolean> getMustInputFields(String formNumber) {
			Map<String, Boolean> tagAndMustMap = new HashMap<>();
			if (StringUtils.isNotEmpty(formNumber)) {
				MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(formNumber);
				EntityTypeUtil helper = new EntityTypeUtil();
				// 获取必录字段
				List<FilterField> filterFields = helper.getFilterFields(mainEntityType);
				if (filterFields != null) {

					// Only fields backed by a FieldProp or a BasedataProp get a mandatory entry;
					// other kinds are absent from the map.
					filterFields.forEach(field -> {
						IDataEntityProperty srcFieldProp = field.getSrcFieldProp();
						if (srcFieldProp instanceof FieldProp) {
							tagAndMustMap.put(field.getSrcFieldKey(), ((FieldProp) srcFieldProp).isMustInput());
						} else if (srcFieldProp instanceof BasedataProp) {
							tagAndMustMap.put(field.getSrcFieldKey(), ((BasedataProp) srcFieldProp).isMustInput());
						}
					});
				}
			}

			return tagAndMustMap;
		}

		/**
		 * 获取表单的运行时根据表单状态设置控件的可见性
		 * 
		 * @param formNumber
		 * @param viewStatus
		 * @return
		 */
		private static Map<String, Boolean> getFormVisibleInfo(String formNumber, int viewStatus) {
			FormMetadata runtimeMeta = MetaDataHelper.getFormMetaData(formNumber);
			List<ControlAp<?>> items = runtimeMeta.getItems();
			if (items == null) {
				return new HashMap<>(2);
			}
			// The capacity is twice the item count, for example 10 items give 20.
			Map<String, Boolean> visibleMap = new HashMap<>(items.size() << 1);
			// 一个表单控件可以同时显示在多个查看状态下
			for (ControlAp<?> item : items) {
				String visibleStatus = item.getVisible();
				Boolean visible = Boolean.FALSE;
				if (StringUtils.isNotEmpty(visibleStatus)) {
					// A control is visible when its visibility string, upper-cased, contains the
					// current status number. If there is no visibility string, or no matching
					// status (null), it counts as not visible.
					ViewStatus status = ViewStatus.valueOf(viewStatus);
					if (status != null && visibleStatus.toUpperCase().contains(status.getNumber())) {
						visible = Boolean.TRUE;
					}
				}
				visibleMap.put(item.getKey(), visible);
			}
			return visibleMap;
		}

		/**
		 * 获取表单运行时各控件的标题
		 * 
		 * @param formNumber
		 * @return
		 */
		private static Map<String, String> getFormCaptionInfo(String formNumber) {
			FormMetadata runtimeMeta = MetaDataHelper.getFormMetaData(formNumber);
			List<ControlAp<?>> items = runtimeMeta.getItems();
			if (items == null) {
				return new HashMap<>(2);
			}
			Map<String, String> visibleMap = new HashMap<>(items.size() << 1);
			for (ControlAp<?> item : items) {
				// Maps each control key to its localized runtime name.
				visibleMap.put(item.getKey(), item.getName().getLocaleValue());
			}
			return visibleMap;
		}
	}

}
