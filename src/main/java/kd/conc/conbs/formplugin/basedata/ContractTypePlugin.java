/*
 * Form plugin for contract type base data. It restricts the F7 pick lists of the related type,
 * category, parent, variable and performance plan fields, mostly by the current pay direction. It
 * cascades defaults and visibility when category, parent, pay direction, close or warning flags,
 * or a variable row change. Choosing a parent reloads that parent and copies its settings,
 * category and re-keyed tree rows into the current record. Two page cache keys coordinate the
 * flow: "billcretype" marks an import so new-data defaults are skipped, and "stopChange" silences
 * the pay direction cascade while a parent is copied. Save and submit are cancelled when a custom
 * field row points at a variable whose fieldkind is not DEF_F.
 */
package kd.conc.conbs.formplugin.basedata;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;
import kd.conc.conbs.business.helper.ContractTypeHelper;
import kd.conc.conbs.business.helper.WarnSettingsHelper;
import kd.conc.conbs.common.enums.PayDirectEnum;
import kd.conc.conbs.common.pojo.ControlTreeNode;

/**
 * @Description: 合同类型基础资料表单插件
 */
public class ContractTypePlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {

    /**
     * Records exceptions thrown while reading a category's entity; they are logged at info level
     * and processing continues as if no entity were found.
     */
    private static final Log logger = LogFactory.getLog(ContractTypePlugin.class);

    // 页签标识
    private static final String DEFINE_FIELD_AP = "dynamicfieldpagetab";
    /**
     * Every setVisible call in this class passes these two tab keys together, so the custom field
     * tab and the component field tab are always shown or hidden as a pair.
     */
    private static final String COMPONENT_FIELD_AP = "componentfieldpagetab";

    /**
     * Registers this plugin as the F7 listener on five reference fields, so beforeF7Select
     * receives all of them and switches on the property name; each null check lets the plugin run
     * on a layout that lacks that control.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 关联合同类型列表过滤
        BasedataEdit relContTypeEdit = (BasedataEdit) this.getView().getControl("relconttype");
        if (null != relContTypeEdit) {
            relContTypeEdit.addBeforeF7SelectListener(this);
        }

        // 合同分类监听
        BasedataEdit category = (BasedataEdit) this.getView().getControl("category");
        if (null != category) {
            category.addBeforeF7SelectListener(this);
        }

        // 上级合同类型列表过滤
        BasedataEdit parentEdit = (BasedataEdit) this.getView().getControl("parent");
        if (null != parentEdit) {
            parentEdit.addBeforeF7SelectListener(this);
        }

        // 条目工具栏
        this.addItemClickListeners("advcontoolbarap");
        // 表格绑定VarNumber字典F7监听
        BasedataEdit varNumberEdit = (BasedataEdit) this.getView().getControl("varnumber");
        if (null != varNumberEdit) {
            varNumberEdit.addBeforeF7SelectListener(this);
        }
        // 履约方案列表过滤
        BasedataEdit performTypeEdit = (BasedataEdit) this.getView().getControl("performtype");
        if (null != performTypeEdit) {
            performTypeEdit.addBeforeF7SelectListener(this);
        }
    }

    /**
     * 初始化新数据
     */
    public void afterCreateNewData(EventObject e) {
        // The "billcretype" cache key is written by initImportData, so imported records skip the
        // parent defaults here and get their tree rebuilt in afterImportData instead.
        if (Boolean.valueOf(StringUtils.isNotEmpty(getPageCache().get("billcretype")))) {
            // 导入数据时不在此处处理
            return;
        }
        // Applies a pre-filled parent's settings to the new record; updateByParent returns at once
        // when the parent is null.
        updateByParent((DynamicObject) this.getModel().getValue("parent"));
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 立刻关闭和预警时间点
        this.handleCloseRefDateComboItems();
        // The show parameter is cast to BaseShowParameter to read the bill status; EDIT is
        // compared by enum name, ignoring case.
        BillOperationStatus billStatus = ((BaseShowParameter) this.getView().getFormShowParameter()).getBillStatus();
        // Only in edit status does a referenced contract type get its key fields locked; the same
        // check runs again after unsubmit and unaudit in afterDoOperation.
        if ("EDIT".equalsIgnoreCase(billStatus.name())) {
            // 修改时校验是否被引用
            this.checkIsRefrence();
        }
        // 根据paydirect变化控制分组 履约方案引用字段可见性
        this.handleVisibilityByCategoryAndPayDirect();
    }

    /**
     * 过滤字典
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String key = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        // 收付款方向
        String payDirect = (String) this.getModel().getValue("paydirect");
        switch (key) {
            case "relconttype":
                // 关联合同类型列表只显示单据分类下的合同类型
                QFilter qFilter = new QFilter("entity.id", "=", "mscon_xcontract");
                Set<Long> ids = new HashSet<>();
                Map<Object, DynamicObject> loadFromCache = BusinessDataServiceHelper.loadFromCache("mscon_category",
                        "id", new QFilter[]{qFilter});
                if (null != loadFromCache && loadFromCache.size() > 0) {
                    for (DynamicObject categoryData : loadFromCache.values()) {
                        ids.add((Long) categoryData.getPkValue());
                    }
                }
                QFilter categoryIdFilter = new QFilter("category.id", "in", ids);
                // 叶子节点
                QFilter leafFilter = new QFilter("isleaf", "in", true);
                Set<Long> typeIds = new HashSet<>();
                QFilter payDirectFilter;
                // An empty pay direction yields the never-true filter, so typeMap is empty,
                // typeIds stays empty and the else branch below also adds 1!=1, which leaves the
                // list empty.
                if (StringUtils.isEmpty(payDirect)) {
                    // 收付方向为空时不返回任何数据
                    payDirectFilter = QFilter.of("1!=1");
                } else {
                    // 按收付方向过滤
                    payDirectFilter = new QFilter("paydirect", "=", payDirect);
                }
                // 查合同类型，需要过滤分类和是否叶子节点
                Map<Object, DynamicObject> typeMap = BusinessDataServiceHelper.loadFromCache("mscon_type",
                        "id", new QFilter[]{categoryIdFilter, leafFilter, payDirectFilter});
                if (null != typeMap && typeMap.size() > 0) {
                    for (DynamicObject typeData : typeMap.values()) {
                        typeIds.add((Long) typeData.getPkValue());
                    }
                }
                // With matches, setFilter replaces the list filter with an id-in clause; with
                // none, a never-true clause is appended to the existing QFilters instead.
                if (typeIds.size() > 0) {
                    QFilter filter = new QFilter("id", "in", typeIds);
                    formShowParameter.getListFilterParameter().setFilter(filter);
                } else {
                    formShowParameter.getListFilterParameter().getQFilters().add(QFilter.of("1!=1"));
                }
                break;
            case "varnumber":
                List<QFilter> qFilters = formShowParameter.getListFilterParameter().getQFilters();
                // 自定义字段分录VarNumber不能重复,添加重复过滤条件
                DynamicObjectCollection dynamicEntryEntity = this.getModel().getDataEntity(true)
                        .getDynamicObjectCollection("dynamicentryentity");
                // Collects the variables already chosen in any row and excludes them, so one
                // variable cannot be used twice; for example, rows holding variables 101 and 102
                // produce "id not in {101, 102}", including the value of the row being edited.
                Set<Long> excludeVarIds = new HashSet<>(dynamicEntryEntity.size());
                if (!ObjectUtils.isEmpty(dynamicEntryEntity)) {
                    for (DynamicObject entryRow : dynamicEntryEntity) {
                        DynamicObject varData = entryRow.getDynamicObject("varnumber");
                        if (varData != null) {
                            excludeVarIds.add((Long) varData.getPkValue());
                        }
                    }
                }
                QFilter varFilter = new QFilter("id", "not in", excludeVarIds);
                // 自定义字段字典中只有已启用、已审核、自定义字段分录的可以加入下拉中进行选择
                varFilter.and("enable", "=", "1");
                varFilter.and("status", "=", "C");
                varFilter.and("fieldkind", "=", "DEF_F");
                qFilters.add(varFilter);
                break;
            case "performtype":
                List<QFilter> filters = formShowParameter.getListFilterParameter().getQFilters();
                // 根据收付方向确定履约单据标识
                String entityNumber = "";
                // PAY maps to mscon_performplanout and REC to mscon_performplanin; any other
                // value, including empty, leaves entityNumber empty and cancels the F7 with a tip.
                if (PayDirectEnum.PAY.getValue().equals(payDirect)) {
                    entityNumber = "mscon_performplanout";
                } else if (PayDirectEnum.REC.getValue().equals(payDirect)) {
                    entityNumber = "mscon_performplanin";
                }
                if (StringUtils.isNotEmpty(entityNumber)) {
                    QFilter performTypeFilter = new QFilter("performentity.id", "=", entityNumber);
                    filters.add(performTypeFilter);
                } else {
                    // 提示选择收付方向
                    beforeF7SelectEvent.setCancel(true);
                    getView().showTipNotification(ResManager.loadKDString("请先选择收付方向。",
                            "ContractTypePlugin_0", "conc-conbs", new Object[0]));
                }
                break;
            case "category":
                List<QFilter> categoryFilters = formShowParameter.getListFilterParameter().getQFilters();
                // Category and parent pickers both exclude the mscon_xcontract category, which is
                // the only category the relconttype list draws from.
                QFilter categoryFilter = new QFilter("entity.number", "!=",
                        "mscon_xcontract");
                categoryFilters.add(categoryFilter);
                break;
            case "parent":
                List<QFilter> parentFilters = formShowParameter.getListFilterParameter().getQFilters();
                QFilter parentFilter = new QFilter("category.entity.number", "!=",
                        "mscon_xcontract");
                parentFilters.add(parentFilter);
                break;
            default:
                break;
        }
    }

    /**
     * propertyChanged 根据被修改的值处理其他相关字段的显隐性
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // updateByParent sets "stopChange" to "true" around its pay direction write, and while it
        // is set no field change is handled here.
        String stopChange = getPageCache().get("stopChange");
        if ("true".equals(stopChange)) {
            return;
        }
        IDataEntityProperty property = e.getProperty();
        String fieldName = property.getName();
        // Only the first entry of the change set is read, both for the old value and the new
        // value.
        Object oldValue = e.getChangeSet()[0].getOldValue();
        Object newValue = e.getChangeSet()[0].getNewValue();
        // flag becomes true only when the new category's entity key is mscon_xcontract; clearing
        // the category leaves it false, so relconttype is enabled again.
        boolean flag = false;
        switch (fieldName) {
            case "category":
                // 获取合同单据导航树形列表结构
                if (null != newValue) {
                    DynamicObject category = (DynamicObject) newValue;
                    // 获取当前元数据编号
                    String conEntity = category.getString("entity.number");
                    // 获取前端组件树形控件的元数据信息
                    ControlTreeNode controlData = ContractTypeHelper.getFormMetaControlData(conEntity);
                    // 刷新界面展示
                    ContractTypeHelper.refreshTreeEntry(this.getModel().getDataEntity(true), "treeentryentity", controlData);
                    // 判断是否是单据分类维护,如果是维护的是合同列表不可选择"关联合同类型"
                    DynamicObject entity = null;
                    if (category == null) {
                        // 未选中分类时不显示
                        this.handleTabVisibilityAndActivity();
                        return;
                    }
                    // A failure reading the entity is logged and leaves flag false, which treats
                    // the category as an ordinary one.
                    try {
                        entity = category.getDynamicObject("entity");
                    } catch (Exception ex) {
                        flag = false;
                        logger.info("获取实体异常:" + ex.getMessage(), ex);
                    }
                    if (entity != null) {
                        String entityType = (String) entity.getPkValue();
                        flag = "mscon_xcontract".equals(entityType);
                    }
                    // 刷新树形分录
                    this.getView().updateView("treeentryentity");
                }
                // For the mscon_xcontract category, the related contract type is cleared first and
                // then disabled by the next line.
                if (flag) {
                    // 清空关联合同类型
                    this.getModel().setValue("relconttype", null);
                }
                this.getView().setEnable(!flag, "relconttype");
                handleVisibilityByCategoryAndPayDirect();
                break;
            case "parent":
                // Copies the chosen parent's settings into this record, then recomputes field and
                // tab visibility from the resulting category and pay direction.
                this.updateByParent((DynamicObject) newValue);
                handleVisibilityByCategoryAndPayDirect();
                break;
            case "paydirect":
                // 清空履约方案
                this.getModel().setValue("performtype", null);
                // 清空关联合同类型
                this.getModel().setValue("relconttype", null);
                // 根据paydirect变化控制分组 履约方案引用字段可见性
                this.handleVisibilityByCategoryAndPayDirect();
                // 立刻关闭和预警时间点
                this.handleCloseRefDateComboItems();
                // REC or PAY sets the defaults biztimeend for closerefdate, performdate for
                // endrefdate and 7 warning days; any other value, such as NAN or empty, clears the
                // two reference dates and the three flags.
                if (PayDirectEnum.REC.getValue().equals(newValue) || PayDirectEnum.PAY.getValue().equals(newValue)) {
                    // 业务结束日期
                    this.getModel().setValue("closerefdate", "biztimeend");
                    // 业务结束预警参照时间
                    this.getModel().setValue("endrefdate", "performdate");
                    // 预警提前天数 默认7天
                    this.getModel().setValue("forwardays", 7);
                } else {
                    this.getModel().setValue("endrefdate", null);
                    this.getModel().setValue("closerefdate", null);
                    this.getModel().setValue("isautoshut", null);
                    this.getModel().setValue("isprogresswarn", null);
                    this.getModel().setValue("ispaidend", null);
                }
                break;
            case "isautoshut":
                // Turning auto-close on rebuilds the combo items and then defaults the close
                // reference date to biztimeend; turning it off clears that date.
                if (Boolean.TRUE.equals(newValue)) {
                    // 立刻关闭和预警时间点
                    this.handleCloseRefDateComboItems();
                    // 业务结束日期
                    this.getModel().setValue("closerefdate", "biztimeend");
                } else {
                    this.getModel().setValue("closerefdate", null);
                }
                break;
            case "ispaidend":
                // Turning the paid-end warning on defaults the reference date to performdate with
                // 7 days ahead; turning it off clears the date and sets the days to 0.
                if (Boolean.TRUE.equals(newValue)) {
                    // 立刻关闭和预警时间点
                    this.handleCloseRefDateComboItems();
                    // 业务结束预警参照时间
                    this.getModel().setValue("endrefdate", "performdate");
                    // 预警提前天数 默认7天
                    this.getModel().setValue("forwardays", 7);
                } else {
                    this.getModel().setValue("endrefdate", null);
                    this.getModel().setValue("forwardays", 0);
                }
                break;
            case "varnumber":
                ChangeData changeData = e.getChangeSet()[0];
                // The row index from the change data targets the row-level setValue calls below at
                // the row that changed.
                int rowIndex = changeData.getRowIndex();
                if (newValue != oldValue) {
                    // When a row's variable changes, its visible and enabled lists of status keys
                    // are reset to fixed comma-led strings.
                    this.getModel().setValue("varvisible", ",init,new,edit,view,submit,audit", rowIndex);
                    this.getModel().setValue("varenable", ",submit,audit", rowIndex);
                    // showname自动带出字段名称
                    if (null != newValue) {
                        DynamicObject var = (DynamicObject) newValue;
                        // The display name is copied from the chosen variable's name and cleared
                        // when the variable is removed.
                        this.getModel().setValue("showname", var.getString("name"), rowIndex);
                    } else {
                        this.getModel().setValue("showname", null, rowIndex);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 处理关闭参照日期 以及业务结束参照日期
     */
    private void handleCloseRefDateComboItems() {
        // 获取履约单据标识
        String performEntityNumber = ContractTypeHelper.getPerformEntityNumber(this.getModel().getDataEntity());
        // Both controls are cast to ComboEdit; with no performance entity number both item lists
        // are set to null, and a missing "head" or "entry" key leaves that combo's items
        // unchanged.
        ComboEdit closeRefComboEdit = (ComboEdit) this.getControl("closerefdate");
        ComboEdit endRefComboEdit = (ComboEdit) this.getControl("endrefdate");
        if (StringUtils.isNotEmpty(performEntityNumber)) {
            // 获取合同头表+主履约单据头表动态ap 行关闭参照时间
            Map<String, List<ComboItem>> controlAp = WarnSettingsHelper.getEntityContorlAp(this.getModel()
                    .getDataEntity(true), performEntityNumber);
            // 头部实体 行关闭参照时间
            List<ComboItem> headComboItems = controlAp.get("head");
            if (null != headComboItems) {
                closeRefComboEdit.setComboItems(headComboItems);
            }
            // 主要实体 业务结束参照时间
            List<ComboItem> entryComboItems = controlAp.get("entry");
            if (null != entryComboItems) {
                endRefComboEdit.setComboItems(entryComboItems);
            }
        } else {
            closeRefComboEdit.setComboItems(null);
            endRefComboEdit.setComboItems(null);
        }
    }

    /**
     *
     * 根据分类以及收付款方向对履约方案进行显隐控制
     *
     */
    private void handleVisibilityByCategoryAndPayDirect() {
        // No category, an unreadable entity or a null entity all end the same way: the performance
        // plan is hidden, the tabs are reset and the two field tabs are hidden.
        DynamicObject category = (DynamicObject) this.getModel().getValue("category");
        String payDirect = (String) this.getModel().getValue("paydirect");
        if (category == null) {
            this.handleTabVisibilityAndActivity();
            this.getView().setVisible(false, DEFINE_FIELD_AP, COMPONENT_FIELD_AP);
            return;
        }
        DynamicObject categoryEntity;
        try {
            categoryEntity = category.getDynamicObject("entity");
        } catch (Exception e) {
            this.handleTabVisibilityAndActivity();
            this.getView().setVisible(false, DEFINE_FIELD_AP, COMPONENT_FIELD_AP);
            logger.info("获取实体异常:" + e.getMessage(), e);
            return;
        }
        if (categoryEntity == null) {
            this.handleTabVisibilityAndActivity();
            this.getView().setVisible(false, DEFINE_FIELD_AP, COMPONENT_FIELD_AP);
            return;
        }
        String entityType = (String) categoryEntity.getPkValue();
        boolean flag = "mscon_xcontract".equals(entityType);
        // 关联合同类型
        this.getView().setEnable(!flag, "relconttype");
        // 若是单据分类则隐藏当前的自定义字段控件以及默认字段控件
        if (flag) {
            // 选中的是单据分类
            this.getView().setVisible(false, DEFINE_FIELD_AP, COMPONENT_FIELD_AP);
        } else {
            // 选中的是其他类型分类
            this.getView().setVisible(true, DEFINE_FIELD_AP, COMPONENT_FIELD_AP);
        }
        // For a category that is not mscon_xcontract with pay direction PAY or REC, the field tabs
        // and the performance plan are all shown; an mscon_xcontract category, an empty direction
        // or NAN hides the plan.
        if (flag || StringUtils.isEmpty(payDirect) || "NAN".equalsIgnoreCase(payDirect)) {
            // 非收入支出或者收付款方向未填值的情况下，取消履约方案的可见
            this.handleTabVisibilityAndActivity();
        } else {
            // 履约方案
            this.getView().setVisible(true, "performtype", "tabpageap1");
        }
    }

    /**
     * 处理页签是否可见以及激活
     */
    private void handleTabVisibilityAndActivity() {
        // Hides the performance plan field and its tab, then activates fixed pages in two tab
        // containers.
        this.getView().setVisible(false, "performtype", "tabpageap1");
        this.handleTabPageActivity("tabpageap", "tabap");
        this.handleTabPageActivity("contracttabpageap", "controltabap");
    }

    /**
     * 激活页签容器中的指定页签
     *
     * @param childKey 页签标识
     * @param parentKey 页签容器标识
     */
    private void handleTabPageActivity(String childKey, String parentKey) {
        Tab controlTab = this.getControl(parentKey);
        // A container missing from the layout is skipped instead of failing.
        if (null != controlTab) {
            controlTab.activeTab(childKey);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // controltabap is assumed present; the toolbar acts only while its current tab is
        // contracttabpageap, and any other item key does nothing.
        Tab controlTab = this.getControl("controltabap");
        String currentTab = controlTab.getCurrentTab();
        if ("contracttabpageap".equals(currentTab)) {
            String treeEntryKey = "treeentryentity";
            TreeEntryGrid control = this.getControl(treeEntryKey);
            // Collapse and expand apply to every row of the tree entry grid at once.
            if ("bar_collapse".equals(itemKey)) {
                // 收缩所有
                control.setCollapse(true);
            } else if ("bar_expand".equals(itemKey)) {
                // 展开所有
                control.setCollapse(false);
            }
            return;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The event source is cast to FormOperate to read the operation key.
        FormOperate operate = (FormOperate) args.getSource();
        String key = operate.getOperateKey();
        switch (key) {
            case "save":
            case "submit":
                // 保存与提交前，校验自定义字段列表 中的引用字段是否是"自定义字段"类型的字段
                args.setCancel(!this.validateVarData());
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // 获取操作结果
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // A failed operation skips the follow-up work; a null result is treated as success.
        if (null != operationResult && !operationResult.isSuccess()) {
            return ;
        }
        switch (operateKey) {
            // After update, both the tree entry and the custom field entry are pushed to the
            // client again.
            case "update":
                this.getView().updateView("treeentryentity");
                this.getView().updateView("dynamicentryentity");
                break;
            case "unsubmit":
            // Once unsubmit or unaudit succeeds the record can be edited, so the reference check
            // runs again to lock fields of a referenced type.
            case "unaudit":
                // 校验是否被引用
                this.checkIsRefrence();
                break;
            default:
                break;
        }
    }

    /**
     *
     * 初始化导入数据事件
     *
     */
    public void initImportData(InitImportDataEventArgs e) {
        // 插入导入数据请求标识
        getPageCache().put("billcretype", "1");
    }

    /**
     *
     * 导入完毕事件
     * 刷新显示树形列表
     *
     */
    public void afterImportData(ImportDataEventArgs e) {
        // The trace span is closed by try-with-resources; the tree is rebuilt from the contract
        // entity number that the helper derives from the imported data entity.
        try(TraceSpan span = Tracer.create("ContractTypePlugin", "afterImportData")) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            // 更新显示树形列表
            ContractTypeHelper.updateControlTree(dataEntity, "treeentryentity",
                    ContractTypeHelper.getContractEntityNumber(dataEntity));
        }
    }

    /**
     * 过滤PluginCombo的ComboItems
     *
     * @param key 下拉字段标识
     * @param filteredValues 保留的下拉值
     */
    private void filterComboItem(String key, Set<String> filteredValues) {
        // Keeps only the combo items whose value is in the set, in their declared order; for
        // example, items A, B, C with the set {C, A} become A, C. A null set, a control that is
        // not a ComboEdit, or a property that is not a ComboProp leaves the combo unchanged.
        if (filteredValues == null) {
            return;
        }
        Control control = this.getControl(key);
        if (!(control instanceof ComboEdit)) {
            return;
        }
        List<ValueMapItem> allComboItems = getAllComboItems(key);
        if (allComboItems == null) {
            return;
        }
        List<ValueMapItem> filteredItems = allComboItems
                .stream()
                .filter(item -> filteredValues.contains(item.getValue()))
                .collect(Collectors.toList());

        ComboEdit comboEdit = (ComboEdit) control;
        updateComboItems(comboEdit, filteredItems);
    }

    private void updateComboItems(ComboEdit comboEdit, List<ValueMapItem> filteredItems) {
        // Each ValueMapItem becomes a ComboItem with the same value and its name as the caption;
        // an empty list sets an empty combo.
        int vLength = filteredItems.size();
        List<ComboItem> items = new ArrayList<>(vLength);
        for (ValueMapItem filteredItem : filteredItems) {
            ComboItem comboItem = new ComboItem();
            comboItem.setValue(filteredItem.getValue());
            comboItem.setCaption(filteredItem.getName());
            items.add(comboItem);
        }
        comboEdit.setComboItems(items);
    }

    /**
     *
     * 获取全部的ComboItem
     *
     * @param key 下拉字段标识
     * @return 全部的ValueMapItem
     */
    private List<ValueMapItem> getAllComboItems(String key) {
        // Returns null when the field is not a combo property, which filterComboItem treats as
        // "leave unchanged".
        IDataEntityProperty property = this.getModel().getProperty(key);
        if (property instanceof ComboProp) {
            ComboProp comboProp = (ComboProp) property;
            return comboProp.getComboItems();
        }
        return null;
    }

    /**
     *
     * 根据上级更新当前合同分类
     *
     * @param parent 上级合同类型
     */
    private void updateByParent(DynamicObject parent) {
        // A null parent changes nothing.
        if (parent == null) {
           return;
        }
        IDataModel model = this.getModel();
        // Reloads the parent record by primary key from this form's own entity type before reading
        // its fields.
        parent = BusinessDataServiceHelper.loadSingleFromCache(parent.getPkValue(),model.getDataEntityType().getName());
        // 回写评审流程数据
        model.setValue("contreview", parent.getBoolean("contreview"));
        // 签约方式
        model.setValue("signmodel", parent.getString("signmodel"));
        // 合同归档
        model.setValue("archive", parent.getBoolean("archive"));
        // 合同分类
        DynamicObject category = parent.getDynamicObject("category");
        DynamicObject entity = model.getDataEntity(true);
        DynamicObjectCollection treeEntry = entity.getDynamicObjectCollection("treeentryentity");
        // The category and the copied tree rows are taken only when the parent's category is
        // present with enable "1"; otherwise the current tree is left as it is. The category is
        // written straight to the data entity rather than through setValue.
        if ((null != category) && "1".equals(category.getString("enable"))) {
            entity.set("category", category);
            updateTreeEntry(parent.getDynamicObjectCollection("treeentryentity"), treeEntry);
        }

        String payDirect = parent.getString("paydirect");
        // PAY or REC is set normally so the pay direction cascade in propertyChanged runs; any
        // other value is written with "stopChange" set, so that cascade does not clear fields or
        // reset dates.
        if ("PAY".equalsIgnoreCase(payDirect)
                || "REC".equalsIgnoreCase(payDirect)) {
            model.setValue("paydirect",payDirect);
        } else {
            // 设置临时标识，阻止收付方向变化事件的处理
            getPageCache().put("stopChange", "true");
            model.setValue("paydirect", payDirect);
            getPageCache().put("stopChange", "false");
        }
        // Refreshes the model's cache for the tree entry after its rows were replaced.
        model.updateEntryCache(treeEntry);
        DynamicObject categoryEntity;
        try {
            // A null category or a failing entity read both leave categoryEntity null, and the
            // related type check is skipped.
            categoryEntity = category == null ? null : category.getDynamicObject("entity");
        } catch (Exception e) {
            categoryEntity = null;
            logger.info("获取实体异常:" + e.getMessage(), e);
        }
        if (categoryEntity != null) {
            String entityType = (String) categoryEntity.getPkValue();
            // Under the mscon_xcontract category, the related contract type is cleared.
            if ("mscon_xcontract".equals(entityType)) {
                // 关联合同类型清空不可录入
                this.getModel().setValue("relconttype", null);
            }
        }
        // 履约方案
        model.setValue("performtype", parent.get("performtype"));
        // Pushes the category and tree entry written straight to the data entity out to the
        // client.
        this.getView().updateView("category");
        this.getView().updateView("treeentryentity");
    }

    /**
     * 更新合同树形列表数据
     *
     * @param sourceTreeEntry 来源树形分录
     * @param targetTreeEntry 目标树形分录
     */
    private void updateTreeEntry(DynamicObjectCollection sourceTreeEntry, DynamicObjectCollection targetTreeEntry) {
        // The target is emptied first, so a null or empty source leaves it empty.
        targetTreeEntry.clear();
        if (sourceTreeEntry == null) {
            return;
        }
        int size = sourceTreeEntry.size();
        if (size == 0) {
            return;
        }
        // One new id is generated per source row; the map links each old row id to its new id.
        long[] newIds = DBServiceHelper.genLongIds(null, size);
        Map<Long, Long> idReplaceMap = new HashMap<>(size << 1);
        for (int i = 0; i < sourceTreeEntry.size(); i++) {
            DynamicObject parentRow = sourceTreeEntry.get(i);
            long newId = newIds[i];
            idReplaceMap.put((Long) parentRow.getPkValue(), newId);
            // The source rows' own ids are overwritten with the new ids before copying.
            parentRow.set("id", newId);
        }
        for (DynamicObject parentRow : sourceTreeEntry) {
            // Parent links are re-pointed to the new ids, and a pid not found among the rows
            // becomes 0; for example, rows 11 (pid 0) and 12 (pid 11) with new ids 501 and 502
            // become 501 (pid 0) and 502 (pid 501).
            parentRow.set("pid", idReplaceMap.getOrDefault(parentRow.getLong("pid"), 0L));
            DynamicObject addNew = targetTreeEntry.addNew();
            // Each property is copied onto the new row; multilingual text is rebuilt as a new
            // LocaleString from getLocaleValue, with a null becoming an empty one, and nested
            // collection properties are not copied.
            for (IDataEntityProperty property : parentRow.getDynamicObjectType().getProperties()) {
                // 多语言文本属性复制为新的LocaleString
                if (property instanceof MuliLangTextProp) {
                    ILocaleString localeString = parentRow.getLocaleString(property.getName());
                    property.setValueFast(addNew, localeString == null ? new LocaleString("")
                            : new LocaleString(localeString.getLocaleValue()));
                } else if (!(property instanceof DynamicCollectionProperty)) {
                    property.setValueFast(addNew, property.getValueFast(parentRow));
                }
            }
        }
    }

    /**
     * 校验单据是否被引用
     *
     */
    private void checkIsRefrence() {
        // When the helper reports the type as referenced, pay direction, category, parent,
        // belongentry and registerbyrow are disabled; nothing in this class enables them again.
        if (ContractTypeHelper.isRefrence(this.getModel().getDataEntity())) {
            this.getView().setEnable(Boolean.FALSE, "paydirect", "category", "parent", "belongentry", "registerbyrow");
        }
    }

    /**
     * 校验自定义字段列表 中的引用字段是否是"自定义字段"类型的字段
     *
     * @return 校验是否通过
     */
    private boolean validateVarData() {
        DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("dynamicentryentity");
        // An empty custom field entry passes at once.
        if (entryEntity.size() > 0) {
            // 当前合同类型关联的VarData的主键IDs
            Set<Long> varDataIdSet = entryEntity.stream().map(it -> {
                DynamicObject varData1 = it.getDynamicObject("varnumber");
                if (ObjectUtils.isEmpty(varData1)) {
                    return null;
                }
                return (Long) varData1.getPkValue();
            }).collect(Collectors.toSet());
            // 查询VarData中对应的数据，将不是“自定义字段”类型的数据筛选出来
            QFilter qFilter = new QFilter("id", "in", varDataIdSet);
            // Loads only the chosen variables whose fieldkind is not DEF_F, so an empty result
            // means every row is valid.
            qFilter.and("fieldkind", "!=", "DEF_F");
            Map<Object, DynamicObject> varDatas = BusinessDataServiceHelper.loadFromCache("mscon_vardata",
                    "id, fieldkind",
                    new QFilter[]{qFilter});
            if (ObjectUtils.isEmpty(varDatas)) {
                // 所选字段均为“自定义字段”类型的字段，通过校验返回
                return true;
            }
            // 若关联的是非自定义字段类型的合同要素，汇总所有行号一起提示
            StringBuilder builder = new StringBuilder();
            // Row numbers are 1-based and joined with "、"; for example, bad variables in rows 2
            // and 5 produce "2、5" in the message.
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject entryRow = entryEntity.get(i);
                DynamicObject varData = entryRow.getDynamicObject("varnumber");
                if (varData != null && varDatas.containsKey(varData.getPkValue())) {
                    if (builder.length() > 0) {
                        builder.append("、");
                    }
                    builder.append(i + 1);
                }
            }
            // If no row matched the loaded variables, the builder stays empty and the check
            // passes.
            if (builder.length() > 0) {
                String cancelMsg = String.format(ResManager.loadKDString("自定义字段分录第%s行，只允许选择字段类型为“自定义字段”的合同要素。",
                        "ContractTypePlugin_1", "conc-conbs", new Object[0]), builder);
                this.getView().showTipNotification(cancelMsg);
                return false;
            }
        }
        return true;
    }
}
