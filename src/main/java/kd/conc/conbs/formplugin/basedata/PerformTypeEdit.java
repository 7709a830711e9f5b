/*
 * Drives the perform type form: a "componententry" grid of fixed and dynamic component rows, and
 * two tree entries, "fixedtreeentry" and "dynamictreeentry", that mirror the grid. Picking a
 * perform entity replaces the fixed rows with one row per tab page of that entity's component tab,
 * and it rebuilds the fixed tree. Changing, enabling or deleting dynamic rows rebuilds the dynamic
 * tree, grouped by "belongpanle". Two fields carry state between paired events:
 * canDeleteFixedComponentRow lets the plugin's own deletion through beforeDeleteRow, and
 * isUpdateDynamicEntry tells afterDeleteRow to rebuild. Move operations pass the moved entity
 * numbers from beforeDoOperation to afterDoOperation through an operation option variable.
 */
package kd.conc.conbs.formplugin.basedata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.conc.conbs.business.helper.ComponentDefineHelper;
import kd.conc.conbs.business.helper.ContractTypeHelper;
import kd.conc.conbs.business.helper.MetaDataHelper;
import kd.conc.conbs.business.helper.PerformTypeHelper;
import kd.conc.conbs.common.pojo.ControlTreeNode;

/**
 * desc: 履约方式表单插件
 */
public class PerformTypeEdit extends AbstractBasePlugIn implements BeforeF7SelectListener {

    /**
     * Key suffix used to find the component tab in the perform entity's form metadata. It is also
     * the "belongpanle" value written on every fixed row.
     */
    private final static String KEY_COMPONENT_TAB = "componenttabap";

    /** 可删除固定组件行吗？ */
    private boolean canDeleteFixedComponentRow;

    /** 是否更新动态组件树？ */
    private boolean isUpdateDynamicEntry;

    /**
     * Hooks this plugin into the "performentity" F7 so that beforeF7Select can filter its list,
     * and it listens to clicks on the "componentkey" text field.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit performEntityF7 = (BasedataEdit) this.getControl("performentity");
        if (performEntityF7 != null) {
            performEntityF7.addBeforeF7SelectListener(this);
        }
        this.addClickListeners("componentkey");
    }

    @Override
    public void afterBindData(EventObject e) {
        BillOperationStatus billStatus = ((BaseShowParameter) this.getView().getFormShowParameter()).getBillStatus();
        // The reference check and field locking run only when the bill is opened in edit status,
        // and other statuses leave the perform fields editable.
        if (BillOperationStatus.EDIT.name().equalsIgnoreCase(billStatus.name())) {
            this.checkIsRefrence();
        }
    }

    /**
     * Limits the perform entity picker to entity metadata that inherits from the
     * "mscon_conperformtpl" template and is not itself a template.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty()
            .getName();
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        switch (name){
            // === 履约实体过滤 start === //
            case "performentity" :
                // 获取履约元数据模板根元数据编码
                String componentTplMetaDataNumber = "mscon_conperformtpl";
                // 根据元数据编码获取根元数据id
                String metaDataId = MetadataDao.getIdByNumber(componentTplMetaDataNumber, MetaCategory.Entity);
                // When the template metadata id cannot be found, the always-false filter makes the
                // picker show nothing instead of every entity.
                if (StringUtils.isEmpty(metaDataId)) {
                    showParameter.getListFilterParameter().getQFilters().add(QFilter.of("1!=1"));
                    return;
                }
                // "ftlike" on inheritpath matches metadata whose inheritance path contains the
                // template id, and rows flagged istemplate are dropped.
                QFilter filter = new QFilter("inheritpath", "ftlike", metaDataId).and("istemplate", "=", Boolean.FALSE);
                DynamicObjectCollection queryData = QueryServiceHelper.query("bos_formmeta", "number", filter.toArray());
                // No inheriting entity found is handled like a missing template: the list is
                // forced empty.
                if (queryData == null || queryData.isEmpty()) {
                    showParameter.getListFilterParameter().getQFilters().add(QFilter.of("1!=1"));
                    return;
                }
                // The picker's id is matched against the metadata numbers collected above.
                showParameter.getListFilterParameter().getQFilters().add(
                        new QFilter("id", "in", queryData.stream().map(row -> row.getString("number")).collect(Collectors.toList())));
            // The case has no break, so it falls into default, which only breaks.
            default:
                break;
            // === 履约实体过滤 end === //
        }
    }

    /**
     * A click on the "componentkey" text field opens the "componentdefine" F7, so the key is
     * chosen through a component definition and filled in by changeComponentDefine.
     */
    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        if (source instanceof TextEdit) {
            String key = ((TextEdit) source).getKey();
            if ("componentkey".equals(key)) {
                BasedataEdit componentDefine = (BasedataEdit) this.getControl("componentdefine");
                componentDefine.click();
            }
        }
    }

    /**
     * Each changed row is sent to the handler for the changed field. For the header field
     * "performentity", the row index is ignored.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        String name = e.getProperty()
            .getName();
        for (ChangeData changeData : changeSet) {
            int rowIndex = changeData.getRowIndex();
            Object newValue = changeData.getNewValue();
            Object oldValue = changeData.getOldValue();

            switch (name){
                case "componentkey" :
                    this.changeComponentKey((String) newValue, rowIndex);
                    break;
                case "performentity" :
                    this.changePerformEntity((DynamicObject) newValue);
                    break;
                case "componentdefine" :
                    this.changeComponentDefine((DynamicObject) newValue, (DynamicObject) oldValue, rowIndex);
                    break;
                case "entryenable" :
                    this.changeComponentEntryEnable((Boolean) newValue, rowIndex);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
    }

    /**
     * Cancels the deletion of fixed component rows unless canDeleteFixedComponentRow was set by
     * updateComponentEntryByPerformEntity. It also marks the dynamic tree for rebuild when an
     * enabled row is among those being deleted.
     */
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        String name = e.getEntryProp()
            .getName();
        int[] rowIndexes = e.getRowIndexs();
        if (!this.canDeleteFixedComponentRow && "componententry".equals(name)) {
            String componentEntryDisplayName = this.getModel()
                .getProperty("componententry")
                .getDisplayName()
                .getLocaleValue();
            String isFixedComponentDisplayName = this.getModel()
                .getProperty("isfixedcomponent")
                .getDisplayName()
                .getLocaleValue();
            // The scan stops at the first fixed row and cancels the whole delete. The tip shows
            // the 1-based row number, so index 2 is reported as row 3. Enabled rows before it may
            // already have set the rebuild flag.
            for (int rowIndex : rowIndexes) {
                if (Boolean.TRUE.equals(this.getModel()
                    .getValue("isfixedcomponent", rowIndex))) {
                    e.setCancel(true);
                    this.getView()
                        .showTipNotification(String.format(ResManager
                            .loadKDString("%1$s第%2$s行，%3$s为“是”，不允许删行。", "PerformTypeEdit_0", "conc-conbs",
                                new Object[0]), componentEntryDisplayName, rowIndex + 1, isFixedComponentDisplayName));
                    break;
                } else if (Boolean.TRUE.equals(this.getModel()
                    .getValue("entryenable", rowIndex))) {
                    // Only enabled rows have nodes in the dynamic tree, so only they cause a
                    // rebuild after deletion.
                    this.isUpdateDynamicEntry = true;
                }
            }
        }
        // Reset on every delete, for any entry, so one permission from
        // updateComponentEntryByPerformEntity covers one deletion only.
        this.canDeleteFixedComponentRow = false;
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        String name = e.getEntryProp()
            .getName();
        // The rebuild runs after the rows are removed so that the tree reflects only the rows
        // left. The flag is then cleared so that later deletes of disabled rows skip it.
        if (this.isUpdateDynamicEntry && "componententry".equals(name)) {
            this.updateDynamicTreeEntry();
            this.isUpdateDynamicEntry = false;
        }
    }

    /**
     * Checks a component move-up or move-down before it runs. It cancels moves of fixed rows or
     * moves into the fixed block, and it records which enabled dynamic components are moving.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        String key = operate.getOperateKey();
        IDataModel model = this.getModel();
        // 上移以及下移操作
        boolean isMoveUp = "componentmoveup".equals(key);
        if (isMoveUp || "componentmovedown".equals(key)) {
            int[] selectedRowIndexes = this.getEntrySelectedRowIndexes("componententry");
            // With no selected rows, nothing is checked or recorded, and the operation goes ahead
            // unchanged.
            if (selectedRowIndexes.length == 0) {
                return;
            }

            // 固定组件最后的索引
            int lastFixedComponentRowIndex = -1;
            // Only moving up can cross into the fixed block, so the last fixed index is looked up
            // only then; for move-down it stays -1 and the crossing check never fires.
            if (isMoveUp) {
                lastFixedComponentRowIndex = this.getLastFixedComponentRowIndex();
            }
            StringJoiner moveItemKeyJoiner = new StringJoiner(",", "", "");
            for (int selectedRowIndex : selectedRowIndexes) {
                // 固定行不允许移动
                if (Boolean.TRUE.equals(model.getValue("isfixedcomponent", selectedRowIndex))) {
                    args.setCancel(true);
                    this.getView()
                        .showTipNotification(ResManager.loadKDString("固定组件不允许移动。", "PerformTypeEdit_1", "conc-conbs", new Object[0]));
                    return;
                }
                // 跨过固定行
                if (lastFixedComponentRowIndex > -1 && lastFixedComponentRowIndex >= selectedRowIndex - 1) {
                    args.setCancel(true);
                    this.getView()
                        .showTipNotification(ResManager.loadKDString("动态组件应在固定组件之后。", "PerformTypeEdit_2", "conc-conbs", new Object[0]));
                    return;
                }
                // Disabled rows still move in the grid but have no tree node, so only enabled rows
                // add their component entity number.
                if (Boolean.TRUE
                    .equals(model.getValue("entryenable", selectedRowIndex))) {
                    String componentEntityNumber = ComponentDefineHelper.getComponentEntityNumber(
                        (DynamicObject) model.getValue("componentdefine", selectedRowIndex));
                    if (componentEntityNumber != null) {
                        moveItemKeyJoiner.add(componentEntityNumber);
                    }
                }
            }
            // The comma-joined entity numbers are stored as the "moveItemKeys" variable for
            // afterDoOperation. When no enabled row moved, nothing is stored and the tree is left
            // alone.
            if (moveItemKeyJoiner.length() != 0) {
                operate.getOption()
                    .setVariableValue("moveItemKeys", moveItemKeyJoiner.toString());
            }
        }
    }

    /**
     * After a move, applies the same move to the dynamic tree nodes. After unsubmit or unaudit, it
     * checks references again so that the perform fields stay locked while the data is referenced.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        boolean moveUp = false;
        switch (operateKey){
            case "componentmoveup" :
                // There is no break, so move-up falls through into the move-down code with moveUp
                // set to true.
                moveUp = true;
            case "componentmovedown" :
                FormOperate source = (FormOperate) afterDoOperationEventArgs.getSource();
                String moveItemKeyJoiner = source.getOption()
                    .getVariableValue("moveItemKeys", null);
                // No stored keys means no enabled dynamic row moved, so the tree is not touched.
                if (moveItemKeyJoiner == null) {
                    return;
                }
                this.treeEntryNodeMove(moveUp, moveItemKeyJoiner.split(","));
                break;
            case "unsubmit" :
            case "unaudit" :
                this.checkIsRefrence();
                break;
            default:
                break;
        }
    }

    /**
     * 获取最后固定组件行索引
     * @return 拾取固定组件行索引，没有就-1
     */
    private int getLastFixedComponentRowIndex() {
        // Scans the whole entry and keeps the index of the last fixed row seen, so the result is
        // correct even if fixed rows are not contiguous. It returns -1 when the entry is missing
        // or has no fixed row.
        int lastIndex = -1;
        DynamicObjectCollection entry = this.getModel()
            .getEntryEntity("componententry");
        if (entry == null) {
            return lastIndex;
        }
        for (int i = 0; i < entry.size(); i++) {
            DynamicObject row = entry.get(i);
            if (row.getBoolean("isfixedcomponent")) {
                lastIndex = i;
            }
        }
        return lastIndex;
    }

    /**
     * 获取分录选择的索引
     * @param entryName 分录属性名称
     * @return 所选择的索引
     */
    private int[] getEntrySelectedRowIndexes(String entryName) {
        // A missing grid control counts as no selection, which makes beforeDoOperation return
        // without checks.
        EntryGrid entryGrid = (EntryGrid) this.getControl(entryName);
        if (entryGrid == null) {
            return new int[0];
        }
        return entryGrid.getSelectRows();
    }

    /**
     * 树节点移动
     * @param moveUp true表示上移，false表示下移
     * @param moveItemKeys 动态组件item key
     */
    private void treeEntryNodeMove(boolean moveUp, String... moveItemKeys) {
        // 树转换为节点
        List<ControlTreeNode> treeNodes = ContractTypeHelper.treeEntryToTreeNode(
            this.getModel()
                .getEntryEntity("dynamictreeentry"),
            "dynamic");
        // Moving up walks the keys in the given order, and moving down walks them in reverse, so
        // in each case the node nearest the direction of travel is moved first. A node is
        // addressed by its row's "dynamicitemid", shifted by -1 or 1.
        if (moveUp) {
            for (String moveItemKey : moveItemKeys) {
                // Keys with no matching tree row are skipped.
                DynamicObject row = this.findDynamicEntryRowByItemKey(moveItemKey);
                if (row != null) {
                    ContractTypeHelper.treeEntryNodeMove(treeNodes, row.getString("dynamicitemid"), -1);
                }
            }
        } else {
            for (int i = moveItemKeys.length - 1; i >= 0; i--) {
                String moveItemKey = moveItemKeys[i];
                DynamicObject row = this.findDynamicEntryRowByItemKey(moveItemKey);
                if (row != null) {
                    ContractTypeHelper.treeEntryNodeMove(treeNodes, row.getString("dynamicitemid"), 1);
                }
            }
        }
        // 更新树形
        ContractTypeHelper.refreshTreeEntry(this.getModel()
            .getDataEntity(true), "dynamictreeentry", "dynamic",
            treeNodes.toArray(new ControlTreeNode[0]));
        // 更新动态树分录
        this.getView()
            .updateView("dynamictreeentry");
    }

    /**
     * 通过item key查找动态组件
     * @param itemKey item key
     * @return row
     */
    private DynamicObject findDynamicEntryRowByItemKey(String itemKey) {
        // Returns the first "dynamictreeentry" row whose "dynamicitemkey" equals the given
        // component entity number. It returns null for an empty key or when no row matches.
        if (StringUtils.isEmpty(itemKey)) {
            return null;
        }
        DynamicObjectCollection entry = this.getModel()
            .getEntryEntity("dynamictreeentry");
        for (DynamicObject row : entry) {
            if (itemKey.equals(row.getString("dynamicitemkey"))) {
                return row;
            }
        }
        return null;
    }

    /**
     * 动态组件key改变
     * @param newValue 新的值
     * @param rowIndex 组件分录行索引
     */
    private void changeComponentKey(String newValue, int rowIndex) {
        // Clearing the key also clears the component definition on that row.
        IDataModel model = this.getModel();
        if (StringUtils.isEmpty(newValue)) {
            model.setValue("componentdefine", null, rowIndex);
        }
        // 动态组件启用状态,才更新树+固定组件不更新树
        if (Boolean.FALSE.equals(model.getValue("isfixedcomponent", rowIndex))
            && Boolean.TRUE.equals(model.getValue("entryenable", rowIndex))) {
            // The tree is rebuilt only for enabled dynamic rows, because fixed rows and disabled
            // rows never appear in the dynamic tree.
            this.updateDynamicTreeEntry();
        }
    }

    /**
     * 组件分录启用状态改变，更新动态树
     * @param newValue 新的值
     * @param rowIndex 组件分录行索引
     */
    private void changeComponentEntryEnable(Boolean newValue, int rowIndex) {
        // 固定组件不更新树
        if (Boolean.TRUE.equals(this.getModel()
            .getValue("isfixedcomponent", rowIndex))) {
            // Fixed rows are not part of the dynamic tree. For dynamic rows, the tree is rebuilt
            // both when a row is enabled and when it is disabled.
            return;
        }
        this.updateDynamicTreeEntry();
    }

    /**
     * 组件定义改变
     * @param newValue 新的值
     * @param oldValue 原值
     * @param rowIndex 组件分录行索引
     */
    private void changeComponentDefine(DynamicObject newValue, DynamicObject oldValue, int rowIndex) {
        // Copies the chosen definition's number and name into the row's "componentkey" and
        // "componentname", or clears both when the definition is cleared. First it rejects a
        // definition whose component entity is already used on another row.
        IDataModel model = this.getModel();
        String newComponentKey;
        String newComponentName;
        if (newValue == null) {
            newComponentKey = null;
            newComponentName = null;
        } else {
            boolean componentDuplication = this.isComponentDuplication(newValue, rowIndex);
            if (componentDuplication) {
                // To roll back, the old definition is restored unless it also clashes with another
                // row, in which case the field is cleared. Either way, the key and name are left
                // as they were.
                if (this.isComponentDuplication(oldValue, rowIndex)) {
                    model.setValue("componentdefine", null, rowIndex);
                } else {
                    model.setValue("componentdefine", oldValue, rowIndex);
                }
                this.getView()
                    .showTipNotification(ResManager
                        .loadKDString("组件定义的组件实体不允许重复。", "PerformTypeEdit_3", "conc-conbs", new Object[0]));
                return;
            }

            newComponentKey = newValue.getString("number");
            newComponentName = newValue.getString("name");
        }
        model.setValue("componentkey", newComponentKey, rowIndex);
        model.setValue("componentname", new LocaleString(newComponentName), rowIndex);
    }

    /**
     * 是否存在组件实体重复？
     * @param newValue 新的组件定义
     * @param rowIndex 组件分录行索引
     * @return true表示组件实体重复，否则表示不重复
     */
    private boolean isComponentDuplication(DynamicObject newValue, int rowIndex) {
        // A null definition, or one with no component entity number, never counts as a duplicate.
        // Otherwise every other row's definition is compared by entity number, skipping rowIndex
        // itself.
        if (newValue == null) {
            return false;
        }
        String currentComponentEntityNumber = ComponentDefineHelper.getComponentEntityNumber(newValue);
        if (StringUtils.isEmpty(currentComponentEntityNumber)) {
            return false;
        }
        DynamicObjectCollection entry = this.getModel()
            .getEntryEntity("componententry");
        for (int i = 0; i < entry.size(); i++) {
            if (i != rowIndex) {
                if (currentComponentEntityNumber.equals(
                    ComponentDefineHelper.getComponentEntityNumber(entry.get(i).getDynamicObject("componentdefine")))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 更新动态组件树分录
     */
    private void updateDynamicTreeEntry() {
        // Rebuilds the dynamic tree from scratch. Each enabled, non-fixed row with a definition,
        // an entity and control data adds its node under one root per "belongpanle" value. A root
        // is created the first time its panel appears, using that panel's combo caption. The roots
        // are kept in a HashMap, so their order in the refreshed tree does not follow row order.
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        // 根节点树map，使用所属面板作为key
        Map<String, ControlTreeNode> rootTreeNodeMap = new HashMap<>(8);
        DynamicObjectCollection componentEntry = dataEntity.getDynamicObjectCollection("componententry");
        if (componentEntry != null) {
            // Maps each panel value to its caption so that generated root nodes can be labelled.
            Map<String, LocaleString> comboItemMap = this.getComboItemMap("belongpanle");
            for (DynamicObject row : componentEntry) {
                // 是固定组件或未启用，过滤掉
                if (row.getBoolean("isfixedcomponent") || !row.getBoolean("entryenable")) {
                    continue;
                }
                // 获取组件定义
                DynamicObject componentDefine = row.getDynamicObject("componentdefine");
                if (componentDefine == null) {
                    continue;
                }
                // 获取组件实体
                DynamicObject componentEntity = componentDefine.getDynamicObject("componententity");
                if (componentEntity == null) {
                    continue;
                }
                // 根据实体number获取节点的项
                ControlTreeNode treeNode = ContractTypeHelper.getFormMetaControlData(componentEntity.getString("number"));
                // Rows whose entity yields no control data are skipped without any message.
                if (treeNode == null) {
                    continue;
                }
                // 获取/生成根节点
                ControlTreeNode rootNode = rootTreeNodeMap.computeIfAbsent(row.getString("belongpanle"),
                    key -> PerformTypeHelper.genRootDynamicTreeNode(key, comboItemMap.get(key)));
                // 添加项
                rootNode.addItem(treeNode);
            }
        }
        // 更新动态树分录
        ContractTypeHelper.refreshTreeEntry(dataEntity, "dynamictreeentry", "dynamic",
                rootTreeNodeMap.values().toArray(new ControlTreeNode[0]));
        this.getView()
                .updateView("dynamictreeentry");
    }

    /**
     * 获取组合项
     * @param key 属性key
     * @return 关系map
     */
    private Map<String, LocaleString> getComboItemMap(String key) {
        // Builds a value-to-caption map from the property's combo items. A property that is not a
        // combo, or that has no items, gives an empty map. Collectors.toMap throws if two items
        // share a value.
        IDataEntityProperty property = this.getModel()
            .getProperty(key);
        if (property instanceof ComboProp) {
            ComboProp comboProp = (ComboProp) property;
            List<ValueMapItem> comboItems = comboProp.getComboItems();
            if (comboItems != null) {
                return comboItems.stream()
                    .collect(Collectors.toMap(ValueMapItem::getValue, ValueMapItem::getName));
            }
        }
        return Collections.emptyMap();
    }

    /**
     * 履约实体改动变
     * @param newValue 新的值
     */
    private void changePerformEntity(DynamicObject newValue) {
        // The fixed rows are replaced first, and then the fixed tree is refreshed from the same
        // entity. A null entity removes the fixed rows and inserts none.
        this.updateComponentEntryByPerformEntity(newValue);
        this.updateTreeEntryByPerformEntity(newValue);
    }

    /**
     * 根据履约实体改动变化固定树变化
     * @param newValue 新值
     */
    private void updateTreeEntryByPerformEntity(DynamicObject newValue) {
        // A null entity passes a null number to the control data lookup.
        ControlTreeNode controlData = ContractTypeHelper.getFormMetaControlData(
            newValue == null ? null : newValue.getString("number"));
        ContractTypeHelper.refreshTreeEntry(this.getModel()
            .getDataEntity(true), "fixedtreeentry", controlData);
        this.getView()
            .updateView("fixedtreeentry");
    }

    /**
     * 根据履约实体的选择更新固定组件
     * @param performEntity 履约实体
     */
    private void updateComponentEntryByPerformEntity(DynamicObject performEntity) {
        // Set before the delete so that beforeDeleteRow lets the fixed rows go, and
        // beforeDeleteRow resets it.
        this.canDeleteFixedComponentRow = true;
        // 删除固定组件行
        IDataModel model = this.getModel();
        model.deleteEntryRows("componententry", getFixedComponentRowIndexes());
        // 插入固定组件行
        if (performEntity != null) {
            // Only the first top-level tab whose key ends with KEY_COMPONENT_TAB supplies fixed
            // rows. If no such tab exists, no fixed rows are inserted.
            FormMetadata formMetaData = MetaDataHelper.getFormMetaData(performEntity.getString("number"));
            formMetaData.getItems()
                .stream()
                .filter(item -> item instanceof TabAp && item.getKey()
                    .endsWith(KEY_COMPONENT_TAB))
                .findFirst()
                .ifPresent(item -> this.updateFixedComponentRow((TabAp) item));
        }
        // 更新组件分录
        this.getView()
            .updateView("componententry");
    }

    /**
     * 获取固定组件的行索引
     * @return 固定组件的行索引
     */
    private int[] getFixedComponentRowIndexes() {
        DynamicObjectCollection entryEntity = this.getModel()
            .getEntryEntity("componententry");
        if (entryEntity == null) {
            return new int[0];
        }
        List<Integer> indexes = new ArrayList<>(entryEntity.size());
        // Indexes are collected in ascending row order and copied into a primitive array for
        // deleteEntryRows.
        for (int i = 0; i < entryEntity .size(); i++) {
            if (Boolean.TRUE.equals(entryEntity.get(i).getBoolean("isfixedcomponent"))) {
                indexes.add(i);
            }
        }
        int[] fixedComponentRowIndexes = new int[indexes.size()];
        for (int i = 0; i < indexes.size(); i++) {
            fixedComponentRowIndexes[i] = indexes.get(i);
        }
        return fixedComponentRowIndexes;
    }

    /**
     * 根据标签页ap更新固定组件行
     * @param controlAp 标签页ap
     */
    private void updateFixedComponentRow(TabAp controlAp) {
        List<ControlAp<?>> items = controlAp.getItems();
        // A tab with no page list adds no fixed rows.
        if (items == null) {
            return;
        }
        IDataModel model = this.getModel();
        for (int i = items.size() - 1; i >= 0; i--) {
            ControlAp<?> tabPageAp = items.get(i);
            // Only tab pages become rows, and other child controls of the tab are ignored.
            if (tabPageAp instanceof TabPageAp) {
                // 倒序遍历并在0位置插入，保持标签页顺序
                int index = model.insertEntryRow("componententry", 0);
                // 标签页Key
                model.setValue("componentkey", tabPageAp.getKey(), index);
                model.setValue("componentname", new LocaleString(tabPageAp.getName()
                    .getLocaleValue()), index);
                // New rows are flagged fixed and given the component tab as their panel. This
                // keeps them out of the dynamic tree and protects them from deletion and moves.
                model.setValue("isfixedcomponent", Boolean.TRUE, index);
                model.setValue("belongpanle", KEY_COMPONENT_TAB, index);
            }
        }
    }

    /**
     * 检查是否存在引用
     */
    private void checkIsRefrence() {
        // When the data is referenced, the perform entity, perform attribute and confirm switch
        // are disabled. Nothing here re-enables them.
        if (ContractTypeHelper.isRefrence(this.getModel()
            .getDataEntity())) {
            this.getView()
                .setEnable(Boolean.FALSE, "performentity", "performattribute",
                    "enableconfirm");
        }
    }
}
