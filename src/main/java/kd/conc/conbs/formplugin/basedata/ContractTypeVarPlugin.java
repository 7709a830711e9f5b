/*
 * Form plugin for contract types. Picking a component in a componententry row rebuilds that row's
 * componententry_d detail as a flattened tree of the component entity's controls, built by
 * refreshTreeEntry, updateTreeEntry and addEntrySeq. Picking a variable enables belongentry on
 * that row only for vartype B. The component picker hides components already used in any row. Once
 * the type is referenced, the entry edit buttons are disabled and all rows in both entries are
 * locked. Setting the page cache key stopChange to "true" turns propertyChanged off.
 */
package kd.conc.conbs.formplugin.basedata;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.conc.conbs.business.helper.ContractTypeHelper;
import kd.conc.conbs.common.pojo.ControlTreeNode;

/**
 * @Description 合同类型表单界面插件
 */   
public class ContractTypeVarPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
	private static final String COMPONENT_ENTRY = "componententry";
	/**
	 * Detail sub-entry held inside each componententry row; it holds one row per control node.
	 */
	private static final String COMPONENT_ENTRY_DETAIL = "componententry_d";
	private static final String COMPONENT = "component";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 组件F7过滤
		BasedataEdit varNumberEdit = this.getView().getControl("component");
		if (varNumberEdit != null) {
			varNumberEdit.addBeforeF7SelectListener(this);
		}
		// 所属分录F7监听
		BasedataEdit belongEntryEdit = this.getView().getControl("belongentry");
		if (belongEntryEdit != null) {
			belongEntryEdit.addBeforeF7SelectListener(this);
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		// The reference check decides whether the type is read-only; an unreferenced type keeps
		// every button and row editable.
		if (ContractTypeHelper.isRefrence(getModel().getDataEntity())) {
			// 合同类型被引用后，不允许修改
			this.getView().setEnable(Boolean.valueOf(false), new String[]{"deletedynamicentry", "movedynamicentryup", "movedynamicentrydown", "deleteentry_com",
					"moveentryup_up", "moveentrydown_down"});

			this.disableEntryRow("dynamicentryentity");
			this.disableEntryRow("componententry");
		}
	}

	/**
	 * Locks every row, indexes 0 to count minus 1. An empty entry produces an empty index array.
	 */
	private void disableEntryRow(String entrySymbol) {
		EntryGrid entryGrid = this.getControl(entrySymbol);
		int rowCount = this.getModel().getEntryRowCount(entrySymbol);
		int[] rowIndexes = new int[rowCount];
		for(int i = 0;i < rowCount;i++) {
			rowIndexes[i] = i;
		}
		entryGrid.setRowLock(true, rowIndexes);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Code that sets many values in a row can set this cache flag to "true" to skip the
		// handling below.
		String stopChange = this.getPageCache().get("stopChange");
		if ("true".equals(stopChange)) {
			return;
		}
		IDataEntityProperty property = e.getProperty();
		String fieldName = property.getName();
		// Only the first change in the set is handled, so a batch change acts on its first row
		// alone.
		Object oldValue = e.getChangeSet()[0].getOldValue();
		Object newValue = e.getChangeSet()[0].getNewValue();
		int rowIndex = e.getChangeSet()[0].getRowIndex();
		switch (fieldName) {
			case "component":
				IDataModel model = getModel();
				// 取得当前页面数据
				DynamicObject entity = model.getDataEntity(true);
				DynamicObject componentEntryRow = entity.getDynamicObjectCollection(COMPONENT_ENTRY).get(rowIndex);
				// Clearing the component empties that row's detail. newValue == oldValue compares
				// references.
				if (newValue == null || newValue == oldValue) {
					DynamicObjectCollection entry = componentEntryRow.getDynamicObjectCollection(COMPONENT_ENTRY_DETAIL);
					entry.clear();
				} else {
					DynamicObject componentEntity =  (DynamicObject) newValue;
					// The control tree is read from the metadata of the component's
					// componententity.
					String entityNumber = componentEntity.getString("componententity.number");
					ControlTreeNode controlData = ContractTypeHelper.getFormMetaControlData(entityNumber);
					refreshTreeEntry(componentEntryRow, COMPONENT_ENTRY_DETAIL, controlData);
				}
				// The detail grid is refreshed because its rows were changed on the data object
				// directly.
				this.getView().updateView("componententry_d");
				break;
			case "varnumber":
				if (newValue == null || newValue == oldValue) {
				} else {
					DynamicObject var = (DynamicObject) newValue;
					String varType = var.getString("vartype");
					// Any vartype other than B clears belongentry on that row and disables it; B
					// re-enables it.
					if (!"B".equals(varType)) {
						this.getModel().setValue("belongentry", null, rowIndex);
						this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"belongentry"});
					} else {
						this.getView().setEnable(Boolean.TRUE, rowIndex, new String[]{"belongentry"});
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * The detail is cleared first so that rebuilds do not pile up. The root is added with parent
	 * id 0, and sequence numbers are assigned after the whole tree is in place.
	 */
	private void refreshTreeEntry(DynamicObject componentEntryRow, String entryName, ControlTreeNode treeNode) {
		DynamicObjectCollection entry = componentEntryRow.getDynamicObjectCollection(entryName);
		entry.clear();
		this.updateTreeEntry(treeNode, 0, entry);
		this.addEntrySeq(entry);
	}

	private void addEntrySeq(DynamicObjectCollection entry) {
		IFormView view = this.getView();
		// Rows appear in depth-first pre-order, so seq follows that order starting at 1. Rows
		// whose control is must-input have the fieldismustinput cell locked at index i.
		for(int i=0; i<entry.size(); i++) {
			DynamicObject row = entry.get(i);
			row.set("seq", i+1);
			if (row.getBoolean("fieldismustinput")) {
				view.setEnable(Boolean.FALSE, i, new String[] {"fieldismustinput"});
			}
		}
	}

	/**
	 * Recursive pre-order walk. Each node gets a fresh id from ORM, and its children use that id
	 * as pid. For example, a root with id 101 has pid 0, and its two children both have pid 101.
	 */
	private void updateTreeEntry(ControlTreeNode treeNode, Object pid, DynamicObjectCollection entry) {
		if (treeNode == null) {
			return;
		}
		DynamicObject row = entry.addNew();
		DynamicObjectType dynamicObjectType = entry.getDynamicObjectType();
		long id = ORM.create().genLongId(dynamicObjectType);
		row.set("id", id);
		row.set("controlid", treeNode.getItemId());
		row.set("controlpid", treeNode.getItemPid());
		row.set("fieldkey", treeNode.getItemKey());
		ILocaleString name = treeNode.getItemName();
		if (name!=null) {
			row.set("fieldname", name.getLocaleValue());
			row.set("fieldshowname", name.getLocaleValue());
		}
		row.set("fieldismustinput", treeNode.isMustInput());
		String itemtype = treeNode.getItemType();
		if (StringUtils.isNotEmpty(itemtype)) {
			// The item type is stored in upper case; null or empty types are stored unchanged.
			itemtype = itemtype.toUpperCase();
		}
		row.set("fieldkind", itemtype);
		row.set("pid", pid);
		row.set("ishidden", treeNode.getVisible());

		List<ControlTreeNode> childNodes = treeNode.getItems();
		if (childNodes!=null && childNodes.size()>0) {
			for (ControlTreeNode childNode : childNodes) {
				updateTreeEntry(childNode, id, entry);
			}
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String key = beforeF7SelectEvent.getProperty().getName();
		if ("component".equals(key)) {
			// 排除已选组件
			ListShowParameter formShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
			DynamicObjectCollection componentEntryEntity = getModel().getDataEntity(true).getDynamicObjectCollection(COMPONENT_ENTRY);
			// Holds the primary keys of components already placed in any componententry row.
			Set<Long> excludeComponentIds = new HashSet<>(componentEntryEntity.size());
			if (!ObjectUtils.isEmpty(componentEntryEntity)) {
				for (DynamicObject entryRow : componentEntryEntity) {
					DynamicObject component = entryRow.getDynamicObject(COMPONENT);
					if (component != null) {
						excludeComponentIds.add((Long)component.getPkValue());
					}
				}
			}
			List<QFilter> f7Filters = formShowParameter.getListFilterParameter().getQFilters();
			// Adding not in to the existing picker filters hides the components that are already
			// used.
			QFilter filter = new QFilter("id", "not in", excludeComponentIds);
			f7Filters.add(filter);
		}
	}
}
