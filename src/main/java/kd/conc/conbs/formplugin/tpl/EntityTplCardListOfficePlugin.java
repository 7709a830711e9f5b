/*
 * Extends a contract bill list with two tab strips, one grouping contracts by status and one by
 * whether the current user created them. Each tab is labelled with its record count, and the list
 * is filtered by the tabs that are selected. setFilter turns the selected tabs into query filters.
 * afterBindData recounts every tab from the list's own filters with the tab-driven ones removed,
 * so the counts do not collapse to the current tab. Card operations narrow the selection to one
 * row, stash the original row keys in the page cache, then run "syncop"; afterDoOperation restores
 * those rows. Close and cancel first open a confirmation modal, whose callback reruns the
 * operation silently and writes the reason, user and date onto the saved records.
 */
package kd.conc.conbs.formplugin.tpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.IListDataProvider;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;
import kd.conc.conbs.common.enums.ContractStatus;

/**
 * 合同列表插件，按合同状态分组及创建人显示页签与数目
 */
public class EntityTplCardListOfficePlugin extends AbstractListPlugin implements RowClickEventListener, ClickListener, TabSelectListener {

    private static final Log log = LogFactory.getLog(EntityTplCardListOfficePlugin.class);
    /**
     * Page-cache key that carries the saved row keys from beforeDoOperation to afterDoOperation
     * for "syncop"; the literal "select_row_key" used when writing holds the same text.
     */
    private static final String selectRowKey = "select_row_key";

    /**
     * Each control is hooked only if the form has it, so forms lacking the label or either tab
     * strip still open.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Label label = (Label) this.getView().getControl("labelap");
        if(label!=null){
            label.addClickListener(this);
        }
        Tab tab = this.getView().getControl("tabap");
        if(tab!=null){
            tab.addTabSelectListener(this);
        }
        Tab tab_plus = this.getView().getControl("tabap_plus");
        if(tab_plus!=null){
            tab_plus.addTabSelectListener(this);
        }
    }

    /**
     * Selection is cleared first so rows picked under the old tab are not kept, then the list
     * reloads under the filters setFilter builds from the newly chosen tab.
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        BillList billList = (BillList) this.getControl("billlistap");
        billList.clearSelection();
        billList.refresh();
    }

    @Override
    public void beforeBindData(EventObject e) {
        BillList billList = (BillList) this.getControl("billlistap");
        ListShowParameter showParameter = (ListShowParameter) this.getView().getFormShowParameter();
        if (showParameter.isLookUp()) {
            billList.setDefaultView("gridview");
        }
    }

    /**
     * Counts are rebuilt on every bind, so tab labels follow any change to the list's filter
     * scheme or search.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        BillList billList = (BillList) this.getControl("billlistap");
        if (billList != null) {
            //Tab签页显示单据数目的设置
            IListModel listModel = billList.getListModel();
            IListDataProvider provider = listModel.getProvider();
            if (provider != null) {
                List<QFilter> list = provider.getQFilters();
                List<QFilter> queryList = new ArrayList<>();
                for (QFilter filter: list) {
                    // Filters on "contstatus.tabgroup" and "creator" are dropped because setFilter
                    // adds them for the current tabs; keeping them would make each tab's count
                    // reflect only the tab already open.
                    if (filter != null && !("contstatus.tabgroup".equals(filter.getProperty()) || "creator".equals(filter.getProperty()))) {
                        queryList.add(filter);
                    }
                }
                //Tab签页处理
                String billFormId = billList.getEntityId();
                if (StringUtils.isNotEmpty(billFormId)) {
                    // The status tabs are counted before the creator tabs, each from the same
                    // stripped filter list.
                    handleTab(billFormId, queryList,true);
                    handleTab_plus(billFormId, queryList);
                }
            }
        }

    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        Tab tab = this.getView().getControl("tabap");
        if(tab!=null){
            //按当前页签过滤 tabgroup 字段
            String currentTab = tab.getCurrentTab();
            QFilter qFilter = new QFilter("contstatus.tabgroup","=",currentTab);
            if(!"tab_0".equals(currentTab)){
                e.getBasedataCoreQFilters().add(qFilter);
            }
        }
        Tab tab_plus = this.getView().getControl("tabap_plus");
        if (null != tab_plus) {
            String currentTab = tab_plus.getCurrentTab();
            long currUserId = RequestContext.get().getCurrUserId();
            if ("belong_tab".equals(currentTab)) {
                e.getQFilters().add(new QFilter("creator", "=", currUserId));
            } else if ("canview_tab".equals(currentTab)) {
                e.getQFilters().add(new QFilter("creator", "!=", currUserId));
            }
        }
    }

    /**
     * With flag false nothing is counted or relabelled; the only call here passes true.
     */
    private void handleTab(String entityName, List<QFilter> filters,boolean flag) {
        if (!flag) {
            return;
        }
        // The enabled status records are loaded once and passed to both mapping builders, so tab
        // groups and tab names come from the same data.
        Map<Object, DynamicObject> loadData = BusinessDataServiceHelper.loadFromCache("mscon_status",
                "id,tabgroup", new QFilter[] { new QFilter("enable", "=", "1") });
        // A copy is taken so the creator filter added below stays out of the caller's list, which
        // handleTab_plus reuses afterwards.
        List<QFilter> tabFilterList = new ArrayList<>(filters);
        // Status-tab counts follow the creator tab that is open, so with "belong_tab" selected
        // every status count covers only the current user's contracts.
        Tab tab = this.getView().getControl("tabap_plus");
        if (tab != null) {
            String currentTab = tab.getCurrentTab();
            long currUserId = RequestContext.get().getCurrUserId();
            if ("belong_tab".equals(currentTab)) {
                tabFilterList.add(new QFilter("creator", "=", currUserId));
            } else if ("canview_tab".equals(currentTab)) {
                tabFilterList.add(new QFilter("creator", "!=", currUserId));
            }
        }
        // Every tab group that has at least one enabled status gets a count, and "tab_0" always
        // does.
        Map<String, Integer> countInfo = getDataCountInfo(entityName,generatePresetTabMapping(entityName,loadData), tabFilterList);
        Map<String, String> nameMapping = generatePresetTabNameMapping(loadData);
        // The name map comes from all combo items of "tabgroup". A tab whose group has no enabled
        // status has no count and is hidden instead of being shown as zero. For example, items
        // tab_1, tab_2, tab_3 with enabled statuses only in tab_1 and tab_2 leave tab_3 hidden.
        for (Map.Entry<String, String> entry: nameMapping.entrySet()) {
            String key = entry.getKey();
            Map<String, Object> map = new HashMap<>(2);
            Map<String, Object> mulLanguageObj = new HashMap<>(2);
            Integer count = countInfo.get(key);
            if ( count != null) {
                String value = entry.getValue();
                // A tab named "X" with 5 matching records is relabelled "X(5)" in the current
                // language only.
                String pageTabMsg = String.format("%1$s(%2$d)", value, count);
                mulLanguageObj.put(Lang.get().name(), pageTabMsg);
                map.put("text", mulLanguageObj);
                getView().updateControlMetadata(key, map);
            } else {
                getView().setVisible(false,key);
            }
        }
    }

    /**
     * Tab keys from the count map are used directly as control keys for the three creator tabs.
     */
    private void handleTab_plus(String entityName, List<QFilter> filters){
        Map<String, Integer> countInfo = getDataCountInfo_plus(entityName, filters);
        for (Map.Entry<String, Integer> entry : countInfo.entrySet()) {
            String key = entry.getKey();
            if ("all_tab".equals(key) || "belong_tab".equals(key) || "canview_tab".equals(key)) {
                Map<String, Object> mulLangeDetail = new HashMap<>(2);
                Map<String, Object> mulLangeObj = new HashMap<>(4);
                String pageTabMsg = "";
                if ("all_tab".equals(key)) {
                    // Each label is a localized template with the count filled in, in the same
                    // form as the status tabs.
                    pageTabMsg = String.format(ResManager.loadKDString("全部合同(%d)", "EntityTplCardListOfficePlugin_0", "conc-conbs", new Object[0]), entry.getValue());
                } else if ("belong_tab".equals(key)) {
                    pageTabMsg = String.format(ResManager.loadKDString("我创建的合同(%d)", "EntityTplCardListOfficePlugin_1", "conc-conbs", new Object[0]), entry.getValue());
                } else if ("canview_tab".equals(key)) {
                    pageTabMsg = String.format(ResManager.loadKDString("可查看的合同(%d)", "EntityTplCardListOfficePlugin_2", "conc-conbs", new Object[0]), entry.getValue());
                }
                String currentLanguageName = Lang.get().name();
                mulLangeObj.put(currentLanguageName, pageTabMsg);
                mulLangeDetail.put("text", mulLangeObj);
                getView().updateControlMetadata(key, mulLangeDetail);
            } else {
                getView().setVisible(false, key);
            }
        }
    }

    /**
     * Builds tab group → set of status ids. When no preloaded map is given, it loads the enabled
     * statuses itself.
     */
    private Map<String,Set<Long>> generatePresetTabMapping(String entityId, Map<Object, DynamicObject> load) {
        QFilter qFilter = new QFilter("enable", "=", "1");
        if (load == null) {
            load = BusinessDataServiceHelper.loadFromCache("mscon_status",
                    "id,tabgroup", new QFilter[] { qFilter });
        }
        Map<String,Set<Long>> tabStatusMapping = new HashMap<>();
        for (Map.Entry<Object, DynamicObject> entry : load.entrySet()) {
            Object pkVal = entry.getKey();
            DynamicObject data = entry.getValue();
            String tabKey = data.getString("tabgroup");
            // Statuses with an empty "tabgroup" belong to no tab and are left out of every count
            // except "tab_0".
            if ( StringUtils.isNotEmpty(tabKey) ) {
                Set<Long> set = tabStatusMapping.get(tabKey);
                if (set == null || set.size() <= 0) {
                    set = new HashSet<>();
                }
                // 合同实体下排除该状态
                if ("mscon_xcontract".equals(entityId)){
                    // The map key is cast to Long, so status primary keys are expected to be Long
                    // values.
                    if (ContractStatus.CLOSED.getId() == (Long) pkVal) {
                        continue;
                    }
                }
                set.add((Long) pkVal);
                tabStatusMapping.put(tabKey, set);
            }
        }
        // tab_0 为全部页签
        tabStatusMapping.put("tab_0", new HashSet<>(Collections.singletonList(0L)));
        return tabStatusMapping;
    }

    /**
     * Builds tab key → display name from the "tabgroup" combo items. Entries sharing a type write
     * the same keys again, so the result does not depend on how many statuses were loaded.
     */
    private  Map<String, String> generatePresetTabNameMapping (Map<Object, DynamicObject> loadData) {
        Map<String,String> tabStatusMapping = new HashMap<>();
        for ( Map.Entry<Object, DynamicObject> entry : loadData.entrySet() ) {
            IDataEntityType type = entry.getValue().getDataEntityType();
            IDataEntityProperty tabgroup = type.getProperties().get("tabgroup");
            if (tabgroup instanceof ComboProp) {
                ComboProp comboProp = (ComboProp) tabgroup;
                List<ValueMapItem> items = comboProp.getComboItems();
                for (ValueMapItem item : items) {
                    // The name is taken for the current language only; a language without a
                    // translation yields a null name.
                    tabStatusMapping.put(item.getValue(), item.getName().get(Lang.get().name()));
                }
            }
        }
        //default
        tabStatusMapping.put("tab_0", ResManager.loadKDString("全部", "EntityTplCardListOfficePlugin_3", "conc-conbs", new Object[0]));
        return tabStatusMapping;
    }

    /**
     * 同一个实体只查询一次，再按分组标签统计数目
     * @param entityName 实体标识
     * @param tabStatusMapping 分组标签映射，key为标签标识，value为对应的标签包含的状态ID
     * @param filters   查询过滤条件
     * @return 各标签对应的数目
     */
    private Map<String, Integer> getDataCountInfo (String entityName, Map<String,Set<Long>> tabStatusMapping, List<QFilter> filters) {
        DataSet dataSet = null;
        DataSet memoryDataSet = null;
        Map<String, Integer> resMap = new HashMap<>();
        try {
            // For "mscon_xcontract", rows whose changestatus is "D" are left out of the counts.
            // The condition is added to the list the caller passed in unless that list is null or
            // empty, in which case a fresh list is used.
            if ("mscon_xcontract".equals(entityName)) {
                if (filters == null || filters.size() <= 0) {
                    filters = new ArrayList<>();
                }
                QFilter f = new QFilter("changestatus","!=","D");
                filters.add(f);
            }
            // Only id and contstatus are read, which is all that the per-tab counting below needs.
            dataSet = QueryServiceHelper.queryDataSet(getClass().getName(),
                    entityName,
                    "id,contstatus",
                    filters.toArray( new QFilter[0]), "");
            memoryDataSet = dataSet.copy();
            // One query serves all tabs. Each count works on its own copy, so the held
            // memoryDataSet is still intact for the next tab.
            for (Map.Entry<String,Set<Long>> entry : tabStatusMapping.entrySet()) {
                Set<Long> value = entry.getValue();
                String key = entry.getKey();
                int count = 0;
                if (key.equals("tab_0")) {
                    count = memoryDataSet.copy().count("id",true);
                } else {
                    // A row counts toward a tab when its contstatus id is in that tab's status
                    // set. For a set {3, 4}, rows with status 3 or 4 match and all others are
                    // skipped.
                    count =  memoryDataSet.copy().filter(new FilterFunction() {
                        @Override
                        public boolean test(Row row) {
                            if (value.contains(row.getLong("contstatus"))) {
                                return true;
                            }
                            return false;
                        }
                    }).count("id",true);
                }
                resMap.put(entry.getKey(), count);
            }
        } finally {
            // Both data sets are closed even when the query or a count throws; the counts already
            // put in resMap are lost with the exception.
            if (memoryDataSet != null) {
                memoryDataSet.close();
            }
            if (dataSet != null) {
                dataSet.close();
            }
        }
        return resMap;
    }

    /**
     * Counts all rows and the rows created by the current user from one query, with the same
     * changestatus rule as getDataCountInfo. When the passed list is not empty, that condition is
     * added to it in place.
     */
    private Map<String, Integer> getDataCountInfo_plus(String entityName, List<QFilter> filters) {
        DataSet dataSet = null;
        DataSet memoryDataSet = null;
        Map<String, Integer> resMap = new HashMap<>();
        try {
            if ("mscon_xcontract".equals(entityName)) {
                if (null == filters || filters.size() <= 0) {
                    filters = new ArrayList<>();
                }
                QFilter f = new QFilter("changestatus","!=","D");
                filters.add(f);
            }
            dataSet = QueryServiceHelper.queryDataSet(getClass().getName(),
                    entityName,
                    "id,creator",
                    filters.toArray( new QFilter[0]), "");
            memoryDataSet = dataSet.copy();
            int alldata = memoryDataSet.copy().count("id", true);
            resMap.put("all_tab", alldata);
            // The user id is compared as text with the creator column read as a string, so the
            // column must hold the raw user id.
            String userId = String.valueOf(RequestContext.get().getCurrUserId());
            int count = memoryDataSet.copy().filter(new FilterFunction() {
                @Override
                public boolean test(Row row) {
                    if (userId.equals(row.getString("creator"))) {
                        return true;
                    }
                    return false;
                }
            }).count("id", true);
            resMap.put("belong_tab", count);
            // The viewable count is derived instead of queried. For example, 10 rows with 4
            // created by the user give belong_tab 4 and canview_tab 6.
            resMap.put("canview_tab", alldata - count);
        } finally {
            if (memoryDataSet != null) {
                memoryDataSet.close();
            }
            if (dataSet != null) {
                dataSet.close();
            }
        }
        return resMap;
    }

    /**
     * Falls back to the list view's entity type when the form has no "billlistap" control.
     */
    private String getContractEntityNumber(){
        BillList billList = (BillList) this.getControl("billlistap");
        if(billList==null){
            return ((ListView) this.getView()).getEntityTypeId();
        }
        return billList.getEntityId();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
    }

    @Override
    public void packageData(PackageDataEvent e) {
        Object source = e.getSource();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The operate key picks a branch below; any other key passes through unchanged.
        String key = ((AbstractOperate)args.getSource()).getOperateKey();
        BillList list = this.getView().getControl("billlistap");
        ListSelectedRowCollection rows = list.getSelectedRows();
        ListSelectedRow listSelectedRow = null;
        IListView view = (IListView) this.getView();
        // The focus row is an index across all pages, so it is reduced modulo the page size before
        // picking from the current page's rows.
        int focusRow = view.getFocusRow();
        if (null != list) {
            listSelectedRow = list.getCurrentSelectedRowInfo();
        }
        Integer pageRows = list.getEntryState().getPageRows();
        switch (key) {
            case "card_trackdown":
            case "card_showreviewtask":
            case "card_viewflowchart": {
                // Collects the single row the card operation will act on.
                ListSelectedRowCollection test = new ListSelectedRowCollection();
                List<Integer> selectList = new ArrayList<>();
                for (ListSelectedRow selectedRow: rows) {
                    // Row keys are parsed as integers, so a non-numeric row key throws here.
                    selectList.add(Integer.valueOf(selectedRow.getRowKey()));
                }
                if (selectList.size() > 0) {
                    // The original multi-selection is stashed only when something was selected;
                    // afterDoOperation for "syncop" reads it back.
                    this.getPageCache().put("select_row_key", SerializationUtils.toJsonString(selectList));
                }
                ListSelectedRowCollection allRowCollection = view.getCurrentListAllRowCollection();
                if (null != allRowCollection && allRowCollection.size() > 0) {
                    // With a selection, the row holding the current-row info is used, and the
                    // focus row only when that info is absent. With no selection, the focus row is
                    // used directly.
                    if (rows.size() > 0) {
                        list.clearSelection();
                        if (null != listSelectedRow) {
                            test.add(listSelectedRow);
                        } else {
                            if (focusRow >= 0 && pageRows > 0) {
                                // For example, focusRow 23 with 20 rows per page gives index 3,
                                // the fourth row on the current page; an index past the page's row
                                // count selects nothing.
                                int index = focusRow % pageRows;
                                if (allRowCollection.size() > index) {
                                    ListSelectedRow row = view.getCurrentListAllRowCollection().get(focusRow % pageRows);
                                    row.setSelected(true);
                                    test.add(row);
                                }
                            }
                        }
                    } else {
                        if (focusRow >= 0 && pageRows > 0) {
                            int index = focusRow % pageRows;
                            if (allRowCollection.size() > index) {
                                ListSelectedRow row = view.getCurrentListAllRowCollection().get(focusRow % pageRows);
                                row.setSelected(true);
                                test.add(row);
                            }
                        }
                    }
                    // "syncop" is run only when a row was found; otherwise the list keeps its
                    // cleared selection and nothing is restored from the cache.
                    if (test.size() > 0) {
                        list.putSelectedRows(test);
                        list.refresh();
                        this.getView().invokeOperation("syncop");
                    }
                } else {
                    // An empty current page raises a business error, which stops the operation.
                    throw new KDBizException(ResManager.loadKDString("获取当前行信息为空。", "EntityTplCardListOfficePlugin_4", "conc-conbs", new Object[0]));
                }
                break;
            }
            case "bizclose":
            case "bizcancel": {
                // 操作参数 isbgop 为 true 时静默处理，不弹窗
                boolean isCancel = true;
                // Only the "isbgop" option value "true" lets close or cancel run directly; a
                // missing option reads as "defval" and is treated as interactive.
                FormOperate operate = (FormOperate)args.getSource();
                if (operate != null) {
                    OperateOption option = operate.getOption();
                    if (option!= null) {
                        String opval = option.getVariableValue("isbgop","defval");
                        if("true".equals(opval)){
                            isCancel = false;
                        }
                    }
                }
                // The interactive run is cancelled here and done later from closedCallBack once
                // the user confirms.
                args.setCancel(isCancel);
                if (isCancel) {
                    FormShowParameter parameter = new FormShowParameter();
                    parameter.setFormId("mscon_operate_confirm");
                    parameter.getOpenStyle().setShowType(ShowType.Modal);
                    CloseCallBack closeCallBackForModel = new CloseCallBack(getPluginName(), "close_cancel_model");
                    parameter.setCloseCallBack(closeCallBackForModel);
                    // Bill numbers of the selected rows are passed for display, skipping rows
                    // without one; "opkey" tells the callback which operation to rerun.
                    ListSelectedRowCollection selectedData = args.getListSelectedData();
                    List<String> billnoList = new ArrayList<>();
                    for (ListSelectedRow selectedRow: selectedData) {
                        String billNo = selectedRow.getBillNo();
                        if (StringUtils.isNotEmpty(billNo)) {
                            billnoList.add(billNo);
                        }
                    }
                    parameter.setCustomParam("opkey", key);
                    parameter.setCustomParam("contnoinfo", billnoList);
                    this.getView().showForm(parameter);
                }
                break;
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String id = e.getActionId();
        Map<String, Object> varMap = e.getVarMap();
        Object returnData = e.getReturnData();
        switch (id) {
            case "close_cancel_model":{
                if (null != returnData) {
                    // The modal returns a map whose "opkey" names the operation and whose "data"
                    // holds the reason text; a null return means it was closed without confirming.
                    Map<String,String> map = (Map) returnData;
                    Object tempAttaObj = map.get("data");
                    String operationKey = map.get("opkey");
                    if ( null == operationKey || "".equalsIgnoreCase(operationKey)  ) {
                        return;
                    }
                    //判断是 关闭动作 还是  取消动作
                    String reasonKey;
                    // "bizclose" in any letter case writes closereason; every other key, including
                    // "bizcancel", writes cancelreason.
                    if ("bizclose".equalsIgnoreCase(operationKey)) {
                        reasonKey = "closereason";
                    } else {
                        reasonKey = "cancelreason";
                    }
                    String tempAttaStr = tempAttaObj == null ? null : tempAttaObj.toString();
                    String billFormId = this.getContractEntityNumber();
                    OperateOption operateOption = OperateOption.create();
                    // 避免正常操作关闭、废弃按钮再次弹窗， 此处静默操作， 否则栈溢出
                    operateOption.setVariableValue("isbgop", "true");
                    OperationResult operationResult = this.getView().invokeOperation(operationKey,operateOption);

                    if (operationResult != null) {
                        // Only records that the operation reported as successful are updated, so
                        // failed rows keep their old reason.
                        List<Object> pkIds = operationResult.getSuccessPkIds();
                        if (pkIds != null && pkIds.size() > 0) {
                            QFilter qFilter = new QFilter("id", "in", pkIds);
                            List<DynamicObject> list = new ArrayList<>();
                            // Records are reloaded from the database after the operation, so the
                            // fields set below are added to the post-operation state.
                            DynamicObject[] load = BusinessDataServiceHelper.load(billFormId, "id,closereason,concloser,conclosedate,cancelreason",
                                    new QFilter[] { qFilter });
                            if (load != null) {
                                for (DynamicObject arg: load) {
                                    // Both close and cancel record the current user in "concloser"
                                    // and the current time in "conclosedate".
                                    arg.set(reasonKey, tempAttaStr);
                                    arg.set("concloser", UserServiceHelper.getCurrentUserId());
                                    arg.set("conclosedate", new Date(System.currentTimeMillis()));
                                    list.add(arg);
                                }
                            }
                            // The saved records keep the fields set above, and the list is not
                            // refreshed here.
                            SaveServiceHelper.update(list.toArray(new DynamicObject[list.size()]));
                        }
                    }
                }
                break;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            case "syncop":
            {
                // Restores the selection stashed before the card operation, then removes it so a
                // later "syncop" does not reuse stale rows.
                String selectRow = this.getPageCache().get(selectRowKey);
                if (StringUtils.isNotEmpty(selectRow)) {
                    List<Integer> listinfo = SerializationUtils.fromJsonString(selectRow, List.class);
                    BillList list = this.getView().getControl("billlistap");
                    // Null entries in the stored list are skipped before the row indexes are
                    // reselected.
                    int[] arrays = listinfo.stream().filter(integer -> integer!=null).mapToInt(i -> i).toArray();
                    list.selectRows(arrays);
                    this.getPageCache().remove(selectRowKey);
                }
                break;
            }
        }
    }
}
