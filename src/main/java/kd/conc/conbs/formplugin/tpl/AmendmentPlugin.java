/*
 * Governs how the entry rows of a bill are edited as amendment changes, but only when the model's
 * conmprop field is "C". AmendmentHelper supplies a JSON map keyed by entry key, which is kept in
 * the page cache under "billEntryInfo". Each inner map names that entry's change-type and srcid
 * fields and its toolbar keys. The grid-bind, row-click, add-row, delete-row and toolbar handlers
 * read that map back. Each row's change-type value decides which columns are locked or editable.
 * The genamendment operation goes through a confirm dialog and a re-invocation. After success it
 * opens the bill it produced, and changecontent opens a single drawer page listing the logged
 * changes.
 */
package kd.conc.conbs.formplugin.tpl;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryData;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.conc.conbs.business.change.XlogHelper;
import kd.conc.conbs.business.helper.AmendmentHelper;
import kd.conc.conbs.common.enums.ChangeTypeEnum;
import kd.conc.conbs.common.utils.CommonUtils;
import kd.mpscmm.msbd.common.enums.StatusEnum;

/**
 * Implements the row-click and grid-bind listener interfaces so that it can add itself to every
 * entry grid named in the cached map, both in initialize and in registerListener.
 */
public class AmendmentPlugin extends AbstractBillPlugIn implements RowClickEventListener, EntryGridBindDataListener {

    public static Log logger = LogFactory.getLog(AmendmentPlugin.class);

    /**
     * Option variable key that beforeDoOperation looks for; confirmCallBack sets the same literal
     * "afterconfirm" on the re-invoked genamendment so that the second pass skips the prompt.
     */
    private static final String OPPARAM_AFTERCONFIRM = "afterconfirm";
    /**
     * Page-cache key read by beforeDeleteRow: when it holds "true", one mixed-change-type delete
     * is cancelled without the tip and the key is removed, so the suppression lasts for a single
     * delete.
     */
    private static final String DELETEROWNOTSHOWMSG = "deleteRowNotShowMsg";

    /**
     * Runs each time rows of a registered grid are bound and reapplies the per-row lock rules.
     * UPDATE rows get the locked list disabled and the editable list enabled. CANCEL rows get both
     * lists disabled. Rows with any other change type, such as ADDNEW, are left as they are.
     */
    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        // 仅对 conmprop 为 C 的单据执行
        String conmprop = (String)this.getModel().getValue("conmprop");
        if (!"C".equals(conmprop)) {
            return;
        }
        List<RowDataEntity> rows = e.getRows();
        if (rows == null || rows.size() == 0) {
            // 没有数据需要绑定时不处理
            return;
        }
        String billEntryInfo = getPageCache().get("billEntryInfo");
        // The cached string is parsed again on every call, so each handler sees whatever
        // beforeBindData or initialize last stored.
        Map<String, Map<String, String>> billEntryInfoMap =
                (Map<String, Map<String, String>>)SerializationUtils.fromJsonString(billEntryInfo, Map.class);
        if (billEntryInfoMap != null && !billEntryInfoMap.isEmpty()) {
            EntryGrid entryGrid = (EntryGrid)e.getSource();
            String entryEntity = entryGrid.getKey();
            // Grids whose key is absent from the map have no change-type field, so their rows are
            // left untouched.
            if (!billEntryInfoMap.containsKey(entryEntity)) {
                return;
            }
            Map<String, String> xBillEntry = billEntryInfoMap.get(entryEntity);
            // Property lists come from the entry's own row type, so the names passed to setEnable
            // are that entry's fields rather than header fields.
            DynamicObjectType dt = getModel().getEntryEntity(entryEntity).getDynamicObjectType();
            DynamicObject conttype = (DynamicObject)this.getModel().getValue("conttype");

            // The locked list depends on the contract type's primary key; null is passed when
            // conttype is empty.
            String[] unEnableEntryPropertys = AmendmentHelper.getUnEnableProperty(dt, conttype == null ? null : (Long)conttype.getPkValue());
            String[] enableEntryProperrtys = AmendmentHelper.getEnableProperty(dt);

            for (RowDataEntity row : rows) {
                int index = row.getRowIndex();
                // 变更方式-变更类型
                String changeType = (String)this.getModel().getValue(xBillEntry.get("changetype"), index);
                // 变更类型-修改
                if (ChangeTypeEnum.UPDATE.getValue().equals(changeType)) {
                    // The locked list is applied first and the editable list second, always in
                    // this order on the same row index.
                    this.getView().setEnable(Boolean.FALSE, index, unEnableEntryPropertys);
                    this.getView().setEnable(Boolean.TRUE, index, enableEntryProperrtys);
                } else if (ChangeTypeEnum.CANCEL.getValue().equals(changeType)){ // 变更类型-取消
                    this.getView().setEnable(Boolean.FALSE, index, unEnableEntryPropertys);
                    this.getView().setEnable(Boolean.FALSE, index, enableEntryProperrtys);
                }
            }
        }
    }

    /**
     * Refreshes the cached entry map before every bind, replacing the copy initialize may already
     * have stored, so that the grid-bind and row handlers that follow read current data.
     */
    @Override
    public void beforeBindData(EventObject e) {
        // 仅对 conmprop 为 C 的单据执行
        String conmprop = (String)this.getModel().getValue("conmprop");
        if (!"C".equals(conmprop)) {
            return;
        }
        // 获取补充协议可录入的单据分录信息
        String billEntryInfo = AmendmentHelper.getBillEntryInfo();
        // 将补充协议可录入的单据分录信息加入页面缓存
        getPageCache().put("billEntryInfo", billEntryInfo);
    }

    /**
     * For a newly created bill, every existing row of every top-level entry and of each row's
     * sub-entries is flagged dirty and business-changed. That way, rows carried into the new data
     * count as changed without being edited.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 仅对 conmprop 为 C 的单据执行
        String conmprop = (String)this.getModel().getValue("conmprop");
        if (!"C".equals(conmprop)) {
            return;
        }
        // 将所有分录及子分录标记为已变更
        IDataModel bill = this.getModel();
        for (IDataEntityProperty entityProperty : bill.getDataEntityType().getProperties()) {
            // Sub-entry properties are skipped at bill level; sub-entries are reached below
            // through each top-level row's own type, so every sub-row is visited once under its
            // parent.
            if (!(entityProperty instanceof SubEntryProp)) {
                // 如果是分录且非子分录
                if (entityProperty instanceof EntryProp) {
                    DynamicObjectCollection entrys = (DynamicObjectCollection)bill.getValue(entityProperty.getName());
                    for (DynamicObject entry : entrys) {
                        entry.getDataEntityState().setDirty(true);
                        entry.getDataEntityState().setBizChanged(true);
                        // The business-change flags are copied from the dirty flags after
                        // setDirty(true), so the fields now marked dirty are exactly the ones
                        // reported as business changes.
                        entry.getDataEntityState().setBizChangeFlags(entry.getDataEntityState().getDirtyFlags());
                        for (IDataEntityProperty subEntityProperty : entry.getDataEntityType().getProperties()) {
                            if (subEntityProperty instanceof SubEntryProp) {
                                DynamicObjectCollection subEntrys = entry.getDynamicObjectCollection(subEntityProperty.getName());
                                for (DynamicObject subEntry : subEntrys) {
                                    subEntry.getDataEntityState().setDirty(true);
                                    subEntry.getDataEntityState().setBizChanged(true);
                                    subEntry.getDataEntityState().setBizChangeFlags(subEntry.getDataEntityState().getDirtyFlags());
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies the same lock lists to header fields once data is bound, then hides toolbar entries
     * that are not offered on this kind of bill.
     */
    @Override
    public void afterBindData(EventObject e) {
        // 仅对 conmprop 为 C 的单据执行
        String conmprop = (String)this.getModel().getValue("conmprop");
        if (!"C".equals(conmprop)) {
            return;
        }
        EntityType dt = (EntityType)this.getModel().getDataEntity().getDataEntityType();
        DynamicObject conttype = (DynamicObject)this.getModel().getValue("conttype");
        String[] unEnablePropertys = AmendmentHelper.getUnEnableProperty(dt, conttype == null ? null : (Long)conttype.getPkValue());
        String[] enablePropertys = AmendmentHelper.getEnableProperty(dt);
        // The isNull guards keep setEnable from being called with a null or empty property list.
        if (!CommonUtils.isNull(unEnablePropertys)) {
            this.getView().setEnable(Boolean.FALSE, unEnablePropertys);
        }
        if (!CommonUtils.isNull(enablePropertys)) {
            this.getView().setEnable(Boolean.TRUE, enablePropertys);
        }
        // 隐藏工具栏快捷入口
        this.getView().setVisible(Boolean.FALSE, "bar_genamendment","bar_changecontent", "bar_pushperform", "bar_draw");
    }

    /**
     * Reapplies lock rules after a click: to the clicked row of the clicked grid, and to the rows
     * currently held by each of that grid's sub-entry grids that appears in the cached map.
     */
    @Override
    public void entryRowClick(RowClickEvent e) {
        // 仅对 conmprop 为 C 的单据执行
        String conmprop = (String)this.getModel().getValue("conmprop");
        if (!"C".equals(conmprop)) {
            return;
        }
        // The interface's default handler is called first, then the clicked grid and its sub-entry
        // grids are processed.
        RowClickEventListener.super.entryRowClick(e);

        int row = e.getRow();
        // A negative row index, or a click from a control that is not an EntryGrid, leaves the
        // rows unchanged.
        if (e.getSource() instanceof EntryGrid && row > -1) {
            EntryGrid entrygrid = (EntryGrid)e.getSource();
            String clickEntryKey = entrygrid.getKey();
            List<String> clickEntryAndSubList = new ArrayList<>();
            clickEntryAndSubList.add(clickEntryKey);
            // Sub-entry grid keys are added after the clicked grid's key, so the parent row is
            // handled first and each sub-grid after it.
            List<String> subEntryGrids = entrygrid.getSubEntryGrids();
            if (subEntryGrids != null)
                clickEntryAndSubList.addAll(subEntryGrids);
            String billEntryInfo = getPageCache().get("billEntryInfo");
            Map<String, Map<String, String>> billEntryInfoMap =
                    (Map<String, Map<String, String>>)SerializationUtils.fromJsonString(billEntryInfo, Map.class);
            for (String entryKey : clickEntryAndSubList) {
                // Here the map is assumed to be present; keys it lacks are skipped one by one
                // instead of ending the loop.
                if (!billEntryInfoMap.containsKey(entryKey)) {
                    continue;
                }
                Map<String, String> xBillEntry = billEntryInfoMap.get(entryKey);
                DynamicObjectType dt = getModel().getEntryEntity(entryKey).getDynamicObjectType();
                DynamicObject conttype = (DynamicObject)this.getModel().getValue("conttype");
                String[] unEnableEntryPropertys = AmendmentHelper.getUnEnableProperty(dt, conttype == null ? null : (Long)conttype.getPkValue());
                String[] enableEntryProperrtys = AmendmentHelper.getEnableProperty(dt);
                // Only the clicked grid uses the clicked row index; sub-entry grids are walked
                // over the rows they currently hold.
                if (entryKey.equals(clickEntryKey)) {
                    String changeType = (String)this.getModel().getValue(xBillEntry.get("changetype"), row);
                    if (ChangeTypeEnum.UPDATE.getValue().equals(changeType)) {
                        this.getView().setEnable(Boolean.FALSE, row, unEnableEntryPropertys);
                        this.getView().setEnable(Boolean.TRUE, row, enableEntryProperrtys);
                    } else if (ChangeTypeEnum.CANCEL.getValue().equals(changeType)) {
                        this.getView().setEnable(Boolean.FALSE, row, unEnableEntryPropertys);
                        this.getView().setEnable(Boolean.FALSE, row, enableEntryProperrtys);
                    }
                } else {
                    EntryGrid subEntrygrid = (EntryGrid)this.getControl(entryKey);
                    if(subEntrygrid != null && subEntrygrid.getEntryData()!=null) {
                        EntryData subEntryData = subEntrygrid.getEntryData();
                        boolean isSplitPage = subEntrygrid.isSplitPage();
                        int pageCount =subEntryData.getPageCount();
                        // A paged sub-grid is walked from its start index up to, but not
                        // including, its end index. For example, start 20 and end 40 covers rows
                        // 20 to 39. A page count of zero skips the loop.
                        if( isSplitPage ) {
                            if( pageCount > 0 ) {
                                int startIdx = subEntryData.getStartIndex();
                                int endIdx = subEntryData.getEndIndex();
                                for (int i = startIdx; i < endIdx; i++) {
                                    String changeType = (String)this.getModel().getValue(xBillEntry.get("changetype"), i);
                                    if (ChangeTypeEnum.UPDATE.getValue().equals(changeType)) {
                                        this.getView().setEnable(Boolean.FALSE, i, unEnableEntryPropertys);
                                        this.getView().setEnable(Boolean.TRUE, i, enableEntryProperrtys);
                                    } else if (ChangeTypeEnum.CANCEL.getValue().equals(changeType)) {
                                        this.getView().setEnable(Boolean.FALSE, i, unEnableEntryPropertys);
                                        this.getView().setEnable(Boolean.FALSE, i, enableEntryProperrtys);
                                    }
                                }
                            }
                        } else {
                            // A grid without paging is walked from index 0 to one less than the
                            // number of data entities it holds; a null or empty array leaves it
                            // untouched.
                            if(subEntryData.getDataEntitys()!=null) {
                                DynamicObject[] dynamicObjects = subEntryData.getDataEntitys();
                                if( dynamicObjects.length > 0) {
                                    for (int i = 0; i < dynamicObjects.length; i++) {
                                        // The same UPDATE and CANCEL rules as the clicked row are
                                        // applied to each index, using that sub-entry's
                                        // change-type field name.
                                        String changeType = (String)this.getModel().getValue(xBillEntry.get("changetype"), i);
                                        if (ChangeTypeEnum.UPDATE.getValue().equals(changeType)) {
                                            this.getView().setEnable(Boolean.FALSE, i, unEnableEntryPropertys);
                                            this.getView().setEnable(Boolean.TRUE, i, enableEntryProperrtys);
                                        } else if (ChangeTypeEnum.CANCEL.getValue().equals(changeType)) {
                                            this.getView().setEnable(Boolean.FALSE, i, unEnableEntryPropertys);
                                            this.getView().setEnable(Boolean.FALSE, i, enableEntryProperrtys);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 分录新增行之后
     * 1. 设置新增行的变更方式为新增
     * 2. 设置新增行的id和源id为全局id
     * @param evt
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs evt) {
        // 仅对 conmprop 为 C 的单据执行
        String conmprop = (String)this.getModel().getValue("conmprop");
        // Rows added to other bills keep their defaults.
        if (!"C".equals(conmprop)) {
            return;
        }
        IDataModel xBill = getModel();
        String entryEntity = evt.getEntryProp().getName();
        String billEntryInfo = getPageCache().get("billEntryInfo");
        Map<String, Map<String, String>> billEntryInfoMap =
                (Map<String, Map<String, String>>)SerializationUtils.fromJsonString(billEntryInfo, Map.class);
        // Entries absent from the cached map have no change-type field, so added rows there keep
        // their defaults.
        Map<String, String> xBillEntry = billEntryInfoMap.get(entryEntity);
        if (xBillEntry == null) {
            return;
        }

        RowDataEntity[] rowDataEntitys = evt.getRowDataEntities();
        DynamicObjectType dt = getModel().getEntryEntity(entryEntity).getDynamicObjectType();
        DynamicObject conttype = (DynamicObject)this.getModel().getValue("conttype");
        // Only the locked list is fetched here, because new rows enable it in full rather than
        // splitting it the way UPDATE rows do.
        String[] unEnableEntryPropertys = AmendmentHelper.getUnEnableProperty(dt, conttype == null ? null : (Long)conttype.getPkValue());
        for (RowDataEntity rowDataEntity : rowDataEntitys) {
            int rowindex = rowDataEntity.getRowIndex();
            // 设置当前行的“变更方式”为“新增”
            xBill.setValue(xBillEntry.get("changetype"), ChangeTypeEnum.ADDNEW.getValue(), rowindex);
            // 设置当前行的id为全局id
            xBill.setValue(entryEntity + ".id", DBServiceHelper.genGlobalLongId(), rowindex);
            // srcid gets its own newly generated global id, so each new row receives two distinct
            // ids: one for the row and one for its source reference.
            xBill.setValue(xBillEntry.get("srcid"), DBServiceHelper.genGlobalLongId(), rowindex);
            // Unlike UPDATE rows, an ADDNEW row opens the contract-type-specific locked fields for
            // input, since the whole row is new content.
            this.getView().setEnable(Boolean.TRUE, rowindex, unEnableEntryPropertys);
        }
    }

    /**
     * 删除行之前
     * 变更方式为修改或取消的行不删除，而是将其变更方式设为“取消”并锁定
     * @param e
     */
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        // 仅对 conmprop 为 C 的单据执行
        String conmprop = (String)this.getModel().getValue("conmprop");
        // For bills other than "C", rows are deleted normally.
        if (!"C".equals(conmprop)) {
            return;
        }
        IDataModel xBill = getModel();
        String entryEntity = e.getEntryProp().getName();
        IDataEntityType dt = getModel().getDataEntity().getDataEntityType();
        String billEntryInfo = getPageCache().get("billEntryInfo");
        Map<String, Map<String, String>> billEntryInfoMap =
                (Map<String, Map<String, String>>)SerializationUtils.fromJsonString(billEntryInfo, Map.class);
        // Deleting from an entry absent from the cached map goes ahead without checks.
        Map<String, String> xBillEntry = billEntryInfoMap.get(entryEntity);
        if (xBillEntry == null) {
            return;
        }

        // 选择的数据只能是相同的变更类型
        String[] allEntryProperties = AmendmentHelper.getProperty4Entry(dt, entryEntity);
        // Collects the distinct change-type values of the selected rows. For example, one UPDATE
        // row and one ADDNEW row give a set of size 2, and the whole delete is cancelled. Null
        // values count as one more distinct value.
        Set<Object> changeTypeNumber = new HashSet<>(8);
        for (int curRow : e.getRowIndexs()) {
            changeTypeNumber.add(xBill.getValue(xBillEntry.get("changetype"), curRow));
        }
        if (changeTypeNumber.size() > 1) {
            // The suppression flag is consumed by this check, so a later mixed delete shows the
            // tip again.
            if ("true".equals(getPageCache().get(DELETEROWNOTSHOWMSG))) {
                getPageCache().remove(DELETEROWNOTSHOWMSG);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请选择变更方式相同的分录行。", "AmendmentPlugin_0", "conc-conbs", new Object[0]));
            }
            // Cancelling here removes no row at all, so a mixed selection never ends up partly
            // deleted and partly marked.
            e.setCancel(true);
            return;
        }

        // The selection now shares one change type, so either every row is turned into CANCEL and
        // locked with the whole delete cancelled, or none is. For example, two ADDNEW rows leave
        // the event uncancelled and are physically removed.
        for (int curRow : e.getRowIndexs()) {
            if (ChangeTypeEnum.UPDATE.getValue().equals(xBill.getValue(xBillEntry.get("changetype"), curRow))
                    || ChangeTypeEnum.CANCEL.getValue().equals(xBill.getValue(xBillEntry.get("changetype"), curRow))
            ) {
                xBill.setValue(xBillEntry.get("changetype"), ChangeTypeEnum.CANCEL.getValue(), curRow);
                // Every property of the entry, as listed by getProperty4Entry for this bill type
                // and entry key, is disabled, so a cancelled row can no longer be edited until
                // btn_modify sets it back to UPDATE.
                this.getView().setEnable(Boolean.FALSE, curRow, allEntryProperties);
                e.setCancel(true);
            }
        }
    }

    /**
     * 注册监听
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        // Runs whatever conmprop holds; the map read here must already be in the page cache, which
        // initialize fills when it is absent.
        String billEntryInfo = getPageCache().get("billEntryInfo");
        Map<String, Map<String, String>> billEntryInfoMap =
                (Map<String, Map<String, String>>)SerializationUtils.fromJsonString(billEntryInfo, Map.class);
        for (Map.Entry<String, Map<String, String>> entry : billEntryInfoMap.entrySet()) {
            String entryEntity = entry.getKey();
            Control entryGrid = this.getView().getControl(entryEntity);
            if (entryGrid instanceof EntryGrid) {
                ((EntryGrid)entryGrid).addDataBindListener(this);
                ((EntryGrid)entryGrid).addRowClickListener(this);
                // Registers the toolbar key that the map gives for this entry, so beforeItemClick
                // and itemClick receive its btn_modify and btn_delete clicks.
                addItemClickListeners(new String[]{entry.getValue().get("entry_toolbar")});
            }
        }
    }

    @Override
    public void initialize() {
        // The cache is filled only when empty, so a page that already holds the map reuses it
        // instead of asking AmendmentHelper again.
        String billEntryInfo = getPageCache().get("billEntryInfo");
        if (billEntryInfo == null) {
            // 获取补充协议可录入的单据分录信息
            billEntryInfo = AmendmentHelper.getBillEntryInfo();
            // 将补充协议可录入的单据分录信息加入页面缓存
            getPageCache().put("billEntryInfo", billEntryInfo);
        }
        Map<String, Map<String, String>> billEntryInfoMap =
                (Map<String, Map<String, String>>)SerializationUtils.fromJsonString(billEntryInfo, Map.class);
        for (Map.Entry<String, Map<String, String>> entry : billEntryInfoMap.entrySet()) {
            String entryEntity = entry.getKey();
            Control entryGrid = this.getView().getControl(entryEntity);
            // Map keys without an EntryGrid control on this view are skipped; only the grid-bind
            // listener is added here, while registerListener also adds row-click and toolbar
            // listeners.
            if (!(entryGrid instanceof EntryGrid)) {
                continue;
            }
            ((EntryGrid)entryGrid).addDataBindListener(this);
        }
    }

    /**
     * Before any entry's btn_modify or btn_delete runs, the click is cancelled with a tip when
     * nothing is selected in that entry's grid; other toolbar items pass through.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // 仅对 conmprop 为 C 的单据执行
        String conmprop = (String)this.getModel().getValue("conmprop");
        if (!"C".equals(conmprop)) {
            return;
        }
        super.beforeItemClick(evt);
        String evtItemKey = evt.getItemKey();
        String billEntryInfo = getPageCache().get("billEntryInfo");
        Map<String, Map<String, String>> billEntryInfoMap =
                (Map<String, Map<String, String>>)SerializationUtils.fromJsonString(billEntryInfo, Map.class);
        for (Map.Entry<String, Map<String, String>> entry : billEntryInfoMap.entrySet()) {
            // Items other than this entry's btn_modify and btn_delete are skipped, so one button
            // triggers the check only for the entry it belongs to.
            if (!evtItemKey.equals(entry.getValue().get("btn_modify")) && !evt.getItemKey().equals(entry.getValue().get("btn_delete"))) {
                continue;
            }
            String entryEntity = entry.getKey();
            Control entryGrid = this.getView().getControl(entryEntity);
            if (entryGrid instanceof EntryGrid) {
                int[] selectRows = ((EntryGrid)entryGrid).getSelectRows();
                // An empty selection cancels the click. Since the loop goes on, more than one
                // matching entry could each show the tip.
                if (selectRows.length <= 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择分录行。", "AmendmentPlugin_1", "conc-conbs", new Object[0]));
                    evt.setCancel(true);
                }
            }
        }
    }

    /**
     * Handles btn_modify by turning selected rows into UPDATE rows and applying the UPDATE lock
     * rules to them. A tip is shown when no selected row could be changed.
     */
    @Override
    public void itemClick(ItemClickEvent e) {
        // 仅对 conmprop 为 C 的单据执行
        String conmprop = (String)this.getModel().getValue("conmprop");
        if (!"C".equals(conmprop)) {
            return;
        }
        String billEntryInfo = getPageCache().get("billEntryInfo");
        Map<String, Map<String, String>> billEntryInfoMap =
                (Map<String, Map<String, String>>)SerializationUtils.fromJsonString(billEntryInfo, Map.class);

        IDataModel xBill = getModel();
        for (Map.Entry<String, Map<String, String>> entry : billEntryInfoMap.entrySet()) {
            if (e.getItemKey().equals(entry.getValue().get("btn_modify"))) {
                String entryEntity = entry.getKey();
                Control entryGrid = this.getView().getControl(entryEntity);
                if (entryGrid instanceof EntryGrid) {
                    // 获取选中行的索引
                    int[] selectRows = ((EntryGrid)entryGrid).getSelectRows();
                    if (selectRows.length > 0) {
                        // 为true说明选中的行中没有可改为“修改”的分录行
                        boolean nocanmodidataflag = true;
                        DynamicObjectType dt = getModel().getEntryEntity(entryEntity).getDynamicObjectType();
                        DynamicObject conttype = (DynamicObject)this.getModel().getValue("conttype");
                        String[] unEnableProperty = AmendmentHelper.getUnEnableProperty(dt, conttype == null ? null : (Long)conttype.getPkValue());
                        String[] enableProperty = AmendmentHelper.getEnableProperty(dt);
                        for (int selectRow : selectRows) {
                            // Rows already ADDNEW or UPDATE are skipped; any other value, such as
                            // CANCEL or empty, is switched to UPDATE. For example, selecting one
                            // CANCEL row and one ADDNEW row converts only the CANCEL row and shows
                            // no tip.
                            if (!(ChangeTypeEnum.ADDNEW.getValue().equals(this.getModel().getValue(billEntryInfoMap.get(entryEntity).get("changetype"), selectRow)) ||
                                    ChangeTypeEnum.UPDATE.getValue().equals(this.getModel().getValue(billEntryInfoMap.get(entryEntity).get("changetype"), selectRow)))) {
                                xBill.setValue(billEntryInfoMap.get(entryEntity).get("changetype"), ChangeTypeEnum.UPDATE.getValue(), selectRow);
                                this.getView().setEnable(Boolean.FALSE, selectRow, unEnableProperty);
                                this.getView().setEnable(Boolean.TRUE, selectRow, enableProperty);
                                nocanmodidataflag = false;
                            }
                        }
                        // The flag stays true only when every selected row was ADDNEW or UPDATE;
                        // the return then also stops checking the remaining map entries.
                        if (nocanmodidataflag) {
                            this.getView().showTipNotification(ResManager.loadKDString("请选择变更方式为“取消”状态的分录行进行修改操作。", "AmendmentPlugin_2", "conc-conbs", new Object[0]));
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Intercepts genamendment until the user confirms, and blocks changecontent when no logged
     * change exists for the current bill's primary key.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        if ("genamendment".equals(operate.getOperateKey())) {
            RefObject<String> afterConfirm = new RefObject<>();
            // Only the presence of the variable is checked, not its value; the first invocation
            // lacks it, so a Yes/No confirm is shown and the operation is cancelled.
            if (!operate.getOption().tryGetVariableValue(OPPARAM_AFTERCONFIRM, afterConfirm)) {
                //生成补充协议前会给提示
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("genamendment", this);
                String confirmTip = ResManager.loadKDString("请确认是否生成补充协议？", "AmendmentPlugin_3", "conc-conbs", new Object[0]);
                this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                args.setCancel(true);
            }
        } else if ("changecontent".equals(operate.getOperateKey())) {
            Object pkId = this.getView().getModel().getDataEntity().getPkValue();
            Map<String, Map<String, List<String>>> logFieldsMap = XlogHelper.getLogFields(pkId, null, true);
            // A null or empty result from XlogHelper.getLogFields for this primary key cancels the
            // operation, so the drawer is never opened with nothing to show.
            if (logFieldsMap == null || logFieldsMap.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("暂时没有可以进行展示的变更内容。", "AmendmentPlugin_4", "conc-conbs", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // Only a Yes answer re-invokes genamendment, now carrying the afterconfirm variable; No
        // leaves the cancelled operation as it is.
        if (evt.getCallBackId().equals("genamendment") && evt.getResult() == MessageBoxResult.Yes) {
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("afterconfirm", "true");
            this.getView().invokeOperation("genamendment", operateOption);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        // conmprop is read here but used only by the final branch, which hides bar_draw.
        String conmprop = (String)this.getModel().getValue("conmprop");
        // A missing or failed operation result skips all follow-up, including opening forms and
        // hiding bar_draw.
        if (args.getOperationResult() == null || !args.getOperationResult().isSuccess()) {
            return;
        }
        if ("genamendment".equals(operateKey)) {
            OperationResult opRes = args.getOperationResult();
            // For each bill the operation succeeded on, one row of this view's entity is queried
            // by amdsourcebillid. Only a saved row whose contstatus.number differs from "CA-012"
            // is opened in a new main tab with this form's id.
            List<Object> billPks = opRes.getSuccessPkIds();
            String srcBillEntity = this.getView().getEntityId();
            if (!billPks.isEmpty()) {
                for (Object billPk : billPks) {
                    QFilter q1 = new QFilter("amdsourcebillid", "=", billPk);
                    QFilter q2 = new QFilter("billstatus", "=", StatusEnum.SAVE.getValue());
                    QFilter q3 = new QFilter("contstatus.number", "!=", "CA-012");
                    // queryOne returns at most one id, so one generated bill per source is opened,
                    // and nothing opens when no row matches.
                    DynamicObject xbill = QueryServiceHelper.queryOne(srcBillEntity, "id", new QFilter[] {q1, q2, q3});
                    if (xbill != null) {
                        BillShowParameter fsp = new BillShowParameter();
                        fsp.setFormId(this.getView().getFormShowParameter().getFormId());
                        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                        fsp.setPkId(xbill.get("id"));
                        this.getView().showForm(fsp);
                    }
                }
            }
        } else if ("changecontent".equals(operateKey)) {
            // 记录子页面id，已打开时不再重复打开
            BillShowParameter curBillShowParam = (BillShowParameter)this.getView().getFormShowParameter();
            // The custom parameter holds the page id of a change-content drawer opened earlier; if
            // that view still exists, no second drawer is opened.
            String childPageId = (String)curBillShowParam.getCustomParam("contentview_pageid");
            if (StringUtils.isNotBlank(childPageId) && this.getView().getView(childPageId) != null) {
                return;
            }
            // A fresh global id becomes the drawer's page id and is stored on this form's show
            // parameter. cacheFormShowParameter then persists it, so the next changecontent call
            // can find the open drawer.
            Long pageId = DBServiceHelper.genGlobalLongId();
            curBillShowParam.setCustomParam("contentview_pageid", String.valueOf(pageId));
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("conbs_changecontent");
            showParameter.getOpenStyle().setShowType(ShowType.PageDrawer);
            showParameter.setPageId(String.valueOf(pageId));
            // The drawer receives this page's id as parentPageId so it can refer back to the bill
            // that opened it.
            showParameter.setCustomParam("parentPageId", this.getView().getPageId());
            this.getView().cacheFormShowParameter();
            this.getView().showForm(showParameter);
        } else if ("C".equals(conmprop) && ("save".equals(operateKey) || "unsubmit".equals(operateKey) || "unaudit".equals(operateKey))) {
            this.getView().setVisible(Boolean.FALSE, "bar_draw");
        }
    }

}
