/*
 * Drives the contract bill form: it narrows lookup lists, keeps tax, amount and payment-plan
 * fields consistent as the user edits, checks imported rows, and prepares or guards document
 * operations. Field edits arrive in propertyChanged, which dispatches by field name to private
 * handlers. Those handlers write derived values between stopChange() and startChange(), and
 * propertyChanged returns at once while isStopChange() is true. Two operations, bizclose and
 * bizcancel, run twice: beforeDoOperation cancels the first pass and opens a confirm form, and
 * closedCallBack re-invokes them with the "isbgop" option and stores the reason. The import lookup
 * cache and currentUser are instance fields, so they persist between the import rows handled by
 * one plugin instance.
 */
package kd.conc.conbs.formplugin.tpl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.LayoutControlInfo;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BillTypeProp;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ORMUtil;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.conc.conbs.business.helper.BookMarkVarValidateHelper;
import kd.conc.conbs.business.helper.ConAttachmentHelper;
import kd.conc.conbs.business.helper.ConEntityTplHelper;
import kd.conc.conbs.business.helper.ConRenewValidateHelper;
import kd.conc.conbs.business.helper.ContractTermHelper;
import kd.conc.conbs.business.helper.ContractTypeHelper;
import kd.conc.conbs.business.helper.DynamicObjectHelper;
import kd.conc.conbs.business.helper.LicenseHelper;
import kd.conc.conbs.business.helper.ModelContractHelper;
import kd.conc.conbs.business.helper.PerformAmountHelper;
import kd.conc.conbs.common.enums.ContractStatus;
import kd.conc.conbs.common.pojo.TdaAttachInfo;
import kd.conc.conbs.common.pojo.TdaCacheInfo;
import kd.mpscmm.msbd.common.utils.BigDecimalUtil;

import org.apache.commons.collections.ListUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 合同单实体 formplugin
 */
public class EntityTplFormPlugin extends AbstractConBillPlugIn implements IContractMainInfoPlugin {

    // logger
    private final static Log log = LogFactory.getLog(EntityTplFormPlugin.class);

    /**
     * F7过滤项注册
     */
    @Override
    public void registerListener(EventObject e) {
        // 设置f7过滤
        this.addBeforeF7SelectListener("conttype", "relatedcont", "modelcontract",
                "dept",
                "parta", "partb", "partc", "partd",
                "taxrateid", "apporg"
        );
    }

    /**
     * 创建新的空数据之后
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 如果是导入，返回
        if (isImport()) {
            // An imported bill skips the interactive defaults here; afterImportData fills defaults
            // later for rows whose billcretype is "1" or "3".
            return;
        }
        // 初始化默认值
        initDefaultValues();
    }

    /**
     * 绑定数据之后
     */
    @Override
    public void afterBindData(EventObject e) {
        // 调整按钮可见性
        updateButtonVisible();
        // 过滤主体类型项
        filterMainPartTypeItemsByConType((DynamicObject) getModel().getValue("conttype"));
        // 初始化合同续签时合同名称标签
        ConEntityTplHelper.initContractNameLabel(this.getView(), this.getModel());
        // 初始化适用范围分录
        initOrgScopeEntry();
    }

    /**
     * 基础资料过滤
     *
     * @param beforeF7SelectEvent 事件
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // 获取模型对象
        IDataModel model = getModel();
        // 获取属性名
        IDataEntityProperty property = beforeF7SelectEvent.getProperty();
        // The property name selects the branch below. Every name except "performstage" is one of
        // the fields passed to addBeforeF7SelectListener in registerListener.
        String name = property.getName();
        // 获取列表过滤项
        ListShowParameter showParameter =
                (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        switch (name) {
            case "conttype": { // 合同类型
                // Contract types are limited to those whose category entity equals this bill's
                // entity name. The filter is passed to isEmptyMainOrg as a callback rather than
                // added directly.
                isEmptyMainOrg(beforeF7SelectEvent,
                        () -> showParameter.getListFilterParameter().getQFilters()
                                .add(new QFilter("category.entity", "=",
                                        model.getDataEntityType().getName())));
                break;
            }
            case "relatedcont": // 关联合同
                // Related contracts are limited to bills whose srcbillentity matches this form's
                // entity, so only contracts of the same bill kind can be linked.
                isEmptyMainOrg(beforeF7SelectEvent,
                        () -> showParameter.getListFilterParameter().getQFilters()
                                .add(new QFilter("srcbillentity", "=",
                                        model.getDataEntityType().getName())));
                break;
            case "dept": // 合同签订部门
                // setDeptF7Filter adds no condition when the bill has no organisation, so in that
                // case the lambda leaves the department list as it is.
                isEmptyMainOrg(beforeF7SelectEvent,
                        () -> setDeptF7Filter(showParameter));
                break;
            case "parta": // A方主体
            case "partb": // B方主体
            case "partc": // C方主体
            case "partd": // D方主体
                // All four party fields share one filter routine, which receives the field name so
                // it can tell which party is being chosen.
                mainPartBeforeF7Filter(showParameter, name);
                break;
            // A tax rate qualifies when it has started on or before biztime and either has no
            // expdate or expires after biztime. A rate that expires exactly on the bill date is
            // therefore excluded.
            case "taxrateid": // 税率ID
                //获取当前日期biztime
                Date bizTime = (Date) model.getValue("biztime");
                //税率起始日期<=单据日期
                QFilter activeFilter = new QFilter("activedate", "<=", bizTime);
                //成效截止日期为空 或者 成效截止日期>单据日期
                QFilter expFilter = QFilter.isNull("expdate").or("expdate", ">", bizTime);
                //两个条件按照"与"组织
                QFilter qFilter = activeFilter.and(expFilter);
                //过滤条件添加到基础资料F7的过滤
                showParameter.getListFilterParameter().getQFilters().add(qFilter);
                break;
            case "apporg":
                // buildAppOrgFilter removes organisations already listed in the scope entry, so
                // the same organisation cannot be picked twice.
                QFilter appOrgFilter = buildAppOrgFilter(model);
                showParameter.getListFilterParameter().getQFilters().add(appOrgFilter);
                break;
            case "modelcontract":
                // A model contract can only be chosen once a contract type is set. Without one,
                // the tip names the conttype field by its display name and the lookup is cancelled
                // before any filter is built. With one, the list is limited to the model contract
                // ids that ModelContractHelper returns for that type's primary key.
                DynamicObject conType = (DynamicObject) this.getModel().getValue("conttype");
                if (conType == null) {
                    this.getView().showTipNotification(String.format(
                            ResManager.loadKDString("请先选择%s。", "EntityTplFormPlugin_0", "conc-conbs"),
                            this.getModel().getProperty("conttype").getDisplayName().getLocaleValue()));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                //合同类型为传参，查询对应的模板
                showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", ModelContractHelper.listModelContractIdByContractType(((Long) conType.getPkValue()).longValue())));
                break;
            // Only stage records whose enable flag is "1" are offered.
            case "performstage":
                // 过滤项 是否有效
                QFilter performStageTypeFilter = new QFilter("enable", "=", "1");
                showParameter.getListFilterParameter().getQFilters().add(performStageTypeFilter);
                break;
            default:
                break;
        }
    }

    /**
     * 构造适用组织过滤条件
     *
     * @param model 模型
     * @return 适用组织过滤条件
     */
    private QFilter buildAppOrgFilter(IDataModel model) {
        // The filter starts as "1=1", so an empty scope entry, or one where no row qualifies,
        // yields a filter that passes every organisation.
        QFilter appOrgFilter = QFilter.of("1=1");
        // The scope rows are read from the bill's data entity, so rows typed in but not yet saved
        // are also counted.
        DynamicObjectCollection orgScopeEntry = model.getDataEntity(true).getDynamicObjectCollection("orgscopeentry");
        if (!ObjectUtils.isEmpty(orgScopeEntry)) {
            List<Object> appOrgIdList = new ArrayList<>(8);
            for (DynamicObject entryRow : orgScopeEntry) {
                DynamicObject appOrg = entryRow.getDynamicObject("apporg");
                String changeType = entryRow.getString("changetype");
                // Rows without an organisation, and rows whose changetype is "C", are left out.
                // For example, rows holding organisation 101 with no changetype and organisation
                // 102 with changetype "C" give the condition id not in [101], so 102 stays
                // selectable.
                if (appOrg != null && !"C".equals(changeType)) {
                    appOrgIdList.add(appOrg.getPkValue());
                }
            }
            if (!ObjectUtils.isEmpty(appOrgIdList)) {
                // The exclusion is attached to the starting filter through and(...), and that same
                // filter object is returned.
                appOrgFilter.and("id", "not in", appOrgIdList);
            }
        }
        return appOrgFilter;
    }


    /**
     * 属性值改变事件
     *
     * @param e 事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Handlers below write fields of their own between stopChange() and startChange(); this
        // early return is what stops those writes from running the switch again.
        if (isStopChange()) {
            return;
        }
        // 属性
        IDataEntityProperty property = e.getProperty();
        // Only the first entry of the change set is used, so its row index, old value and new
        // value drive every branch.
        ChangeData changeData = e.getChangeSet()[0];
        // 旧值和新值
        Object oldValue = changeData.getOldValue();
        Object newValue = changeData.getNewValue();
        // 行
        int rowIndex = changeData.getRowIndex();
        // 属性名
        String name = property.getName();
        // 获取模型对象
        IDataModel model = getModel();
        switch (name) {
            // 合同类型
            case "conttype":
                // 切换合同类型
                changeConType((DynamicObject) newValue, (DynamicObject) oldValue);
                //切换合同类型，更新条款内容
                changeConTypeTerm((DynamicObject) newValue);
                break;
            case "user": // 经办人
                // 切换经办人
                changeUser((DynamicObject) newValue);
                break;
            case "selfposition": { // 本方定位
                // 切换本方定位
                changeSelfPosition((String) oldValue, (String) newValue);
                break;
            }
            case "mainpartamount": { // 合同主体金额比例
                // 合同主体金额比例改变
                changeMainPartAmount((String) oldValue, (String) newValue);
                break;
            }
            case "patype": // A 方主体角色
            case "pbtype": // B 方主体角色
            case "pctype": // C 方主体角色
            case "pdtype": // D 方主体角色
                // The changed role field's own name is passed on, and the self-position is then
                // realigned to the new role value.
                updateMainPartInfo(name);
                updateSelfPositionByMainPartType(name, (String) oldValue, (String) newValue);
                break;
            case "parta": // A 方主体
            case "partb": // B 方主体
            case "partc": // C 方主体
            case "partd": // D 方主体
                // 切换主体
                changePart(name);
                break;
            case "settlecurrency": // 结算币别
                // 切换结算币别
                changeSettleCurrency((DynamicObject) newValue);
                break;
            case "iscomptaxrate": // 是否综合税率
                // 切换是否综合税率
                changeIsCompTaxRate();
                break;
            case "istax": // 是否含税
                // 切换是否含税
                changeIsTax();
                break;
            case "taxrateid": // 税率ID
                // 切换税率ID
                changeTaxRateId((DynamicObject) newValue);
                break;
            case "taxrate": // 税率
                // 切换税率
                changeTaxRate();
                break;
            case "signallamount": // 签约金额
                // 切换签约全额
                changeSignAllAmount((BigDecimal) oldValue, (BigDecimal) newValue);
                break;
            case "signamount": // 签约不含税金额
                // 切换签约金额
                changeSignAmount((BigDecimal) oldValue, (BigDecimal) newValue);
                break;
            case "signtaxamount": // 签约税额
                // 切换签约税额
                changeSignTaxAmount((BigDecimal) oldValue);
                break;
            case "attachment":
                // The whole ChangeData is passed because the handler needs the row index as well
                // as the new attachment collection.
                changeAttachment(changeData);
                break;
            case "biztimebegin": {
                //触发续签业务校验
                StringBuilder builder = new StringBuilder();
                // Both the date check and the renewal validation run, and their messages are
                // joined with a line break. For example, a date tip "X" with no renewal message
                // gives "X\r\n", which trim() turns into "X".
                String tip = ConEntityTplHelper.checkBizDataTime(model, name);
                if (tip != null) {
                    builder.append(tip);
                    builder.append("\r\n");
                }
                String resultMsg = ConRenewValidateHelper.validate(this.getModel().getDataEntity());
                if (resultMsg != null) {
                    builder.append(resultMsg);
                }
                tip = builder.toString().trim();
                // Any message from either check rejects the new start date: the message is shown
                // and the field is set back to its previous value.
                if (!"".equals(tip)) {
                    this.getView().showMessage(tip);
                    this.getModel().setValue(name, oldValue);
                }
                break;
            }
            case "biztime": // 单据日期
            case "biztimeend": {
                // Bill date and end date use only the date check; on failure the field is set back
                // to the old value.
                String tip = ConEntityTplHelper.checkBizDataTime(model, name);
                if (tip != null) {
                    this.getView().showMessage(tip);
                    this.getModel().setValue(name, oldValue);
                }
                break;
            }
            case "billname": { // 合同名称
                // 初始化合同续签时合同名称标签
                ConEntityTplHelper.initContractNameLabel(this.getView(), this.getModel());
                break;
            }
            case "conmprop": {
                //合同主体性质发生变化时，修改适用范围默认值
                /**
                 * A 集团                        适用范围 可修改 默认值为所属组织 显示
                 * B 行政组织或采购组织或财务组织 适用范围 不可编辑显示 默认值为所属组织 不显示
                 * C 法人组织                    适用范围 不可编辑显示 默认值为所属组织 不显示
                 */
                model.setValue("orgscope", "A");
                changeOrgScopeInfo(newValue, getView(), model);
                break;
            }
            case "orgscope": {
                //适用范围分录是否显示
                setOrgScopeEntryVisibility(newValue, getView(), model);  //设置是否显示
                // Visibility is applied first, then the scope rows are added or cleared, and the
                // grid is redrawn last so it shows both results.
                setOrgScopeEntryInfo(newValue); // 如果适用范围改为 B , 分录应该插入一行
                this.getView().updateView("orgscopeentry");
                break;
            }
            case "performstagetype": {
                //预定付款名称获取选中项，切换选中项之后为预定付款名称赋默认值 null
                model.setValue("performstage", null, rowIndex);
                break;
            }
            default:
                break;
        }
    }

    /**
     * 切换结算币别
     *
     * @param newValue 结算币别
     */
    private void changeSettleCurrency(DynamicObject newValue) {
        // 计算全额等金额
        calcAllAmount();
    }

    /**
     * 根据签约金额(不含税)和签约税额计算签约金额(含税)和总含税金额
     */
    private void calcAllAmount() {
        // Each helper call below reads the values that the preceding setValue calls wrote into
        // this same data entity, so the order of the writes decides the result.
        IDataModel model = getModel();
        DynamicObject entity = model.getDataEntity(true);
        // 停止发送改变事件
        stopChange();
        // With a composite rate, the header amounts are recomputed first and the rate is then
        // derived from them, so the rate table link is cleared. Otherwise the rate comes from the
        // selected rate record, the tax amount is computed from it, and the header amounts follow.
        if (isComTaxRate()) {
            // 更新合同金额信息
            for (Map.Entry<String, Object> entry : ConEntityTplHelper.calcHeadAmountWithUpper(entity).entrySet()) {
                model.setValue(entry.getKey(), entry.getValue());
            }
            // 计算税率
            model.setValue("taxrate", ConEntityTplHelper.calcTaxRate(entity));
            // 将 税率ID 设为空
            model.setValue("taxrateid", null);
        } else {
            // 将税率更改为 税率表对应的税率
            model.setValue("taxrate", ConEntityTplHelper.getTaxRate(entity.getDynamicObject("taxrateid")));
            // 计算 签约税额
            model.setValue("signtaxamount", ConEntityTplHelper.calcSignTaxAmount(entity));
            // 更新合同金额信息
            for (Map.Entry<String, Object> entry : ConEntityTplHelper.calcHeadAmountWithUpper(entity).entrySet()) {
                model.setValue(entry.getKey(), entry.getValue());
            }
        }
        // 开启发送改变事件
        startChange();
        // 更新预定付款分录信息
        PerformAmountHelper.updatePerformEntryByTotalAllAmount(entity);
        getView().updateView("performentry");
        // 更新预定付款汇总信息
        updateEntryCountValues("performentry", "perentrychangetype", "performrate", "performamount");
    }

    /**
     * 初始化适用范围分录
     */
    private void initOrgScopeEntry() {
        // Both values are read from the loaded bill when it is bound. Enable rules come from the
        // subject nature and panel visibility from the stored scope, so an opened bill shows the
        // same state as one edited live.
        Object conProp = getModel().getValue("conmprop");
        Object orgScope = getModel().getValue("orgscope");
        //合同主体性质发生变化时，修改适用范围默认值
        /**
         * A 集团                        适用范围 可修改 默认值为所属组织 显示
         * B 行政组织或采购组织或财务组织 适用范围 不可编辑显示 默认值为所属组织 不显示
         * C 法人组织                    适用范围 不可编辑显示 默认值为所属组织 不显示
         */
        changeOrgScopeInfo(conProp, getView(), getModel());
        //设置是否显示
        setOrgScopeEntryVisibility(orgScope, getView(), getModel());
    }

    /**
     * 适用范围分录是否显示
     *
     * @param orgScope 适用范围
     * @param view     单据页面
     * @param model    模型
     */
    private void setOrgScopeEntryVisibility(Object orgScope, IFormView view, IDataModel model) {
        // A missing scope is handled like "C", so the entry panel stays hidden.
        if (orgScope == null) {
            orgScope = "C";
        }
        model.getDataEntity(true).getDynamicObjectCollection("orgscopeentry");
        EntryGrid orgScopeEntryGrid = this.getControl("orgscopeentry");
        // Only scope "B" shows the entry panel and makes the organisation column mandatory. Any
        // other value hides the panel and drops the requirement, so hidden rows cannot block
        // saving.
        if ("B".equals(orgScope)) {
            //集团客户
            view.setVisible(true, "orgscopeentryap");
            orgScopeEntryGrid.setMustInput("apporg", true);
        } else { //行政组织  法人组织
            view.setVisible(false, "orgscopeentryap");
            orgScopeEntryGrid.setMustInput("apporg", false);
        }
    }

    /**
     * 如果适用范围改为 B , 分录应该插入一行
     *
     * @param orgScope 适用范围
     */
    private void setOrgScopeEntryInfo(Object orgScope) {
        // As in the visibility routine, a null scope counts as "C", which clears the entry.
        if (orgScope == null) {
            orgScope = "C";
        }
        IDataModel model = getModel();
        String conProp = (String) model.getValue("conmprop");
        DynamicObjectCollection orgScopeEntryCol = getModel().getDataEntity(true).getDynamicObjectCollection("orgscopeentry");
        // For scope "B", a single blank row is added only when the entry is empty, so rows already
        // entered are kept. For any other scope every row is removed, so no stale organisations
        // remain.
        if ("B".equals(orgScope)) {
            //集团客户
            if (ObjectUtils.isEmpty(orgScopeEntryCol)) {
                getModel().appendEntryRow("orgscopeentry", 1, 1);
                getView().updateView("orgscopeentry");
            }
        } else { //行政组织  法人组织
            orgScopeEntryCol.clear();
            getView().updateView("orgscopeentry");
        }
    }

    /**
     * 根据合同主体性质 设置适用范围的默认值和是否可编辑
     *
     * @param conProp 合同主体性质
     * @param view    单据页面
     * @param model   模型
     */
    private void changeOrgScopeInfo(Object conProp, IFormView view, IDataModel model) {
        // A null nature changes nothing, so the scope keeps its current enable and visibility
        // state.
        if (conProp == null) {
            return;
        }
        // Nature "A" makes the scope editable. "B" and "C" lock it and hide the entry panel. Any
        // other value leaves the controls unchanged.
        if ("A".equals(conProp)) { //集团客户
            //修改适用范围默认值
            view.setEnable(true, "orgscope");
        } else if ("B".equals(conProp)
                || "C".equals(conProp)) { //行政组织  法人组织
            //修改适用范围默认值
            view.setEnable(false, "orgscope");
            view.setVisible(false, "orgscopeentryap");
        }
    }

    /**
     * 操作前事件
     *
     * @param args 事件
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The base class handles the operation first; the branches below then add checks for
        // specific operation keys.
        super.beforeDoOperation(args);
        // 操作标识
        String key = ((AbstractOperate) args.getSource()).getOperateKey();
        switch (key) {
            // 合同附件机审
            case "tdahistory":
            case "tda":
                // 校验ICAG许可
                Map<String, Object> checkResult = LicenseHelper.checkICAGLicense();
                if (Boolean.TRUE.equals(checkResult.get("status"))) {
                    DynamicObject dataEntity = this.getModel().getDataEntity(true);
                    Object pkValue = dataEntity.getPkValue();
                    // An unsaved bill has no primary key, so the review is refused until the bill
                    // is saved.
                    if (pkValue == null) {
                        this.getView().showMessage(ResManager.loadKDString("请先保存单据。", "EntityTplFormPlugin_1", "conc-conbs"));
                        args.setCancel(true);
                        return;
                    } else {
                        List<TdaAttachInfo> attDataList = new ArrayList<>();
                        // 获取合同附件
                        DynamicObjectCollection attEntity = dataEntity.getDynamicObjectCollection("attentry");
                        TdaAttachInfo attData;
                        // Every attachment in every attachment-entry row is converted into a
                        // TdaAttachInfo. Entries without a linked file record are skipped, and the
                        // creator name stays null when the creator or its name is absent.
                        for (DynamicObject row : attEntity) {
                            DynamicObjectCollection attachmentList = row.getDynamicObjectCollection("attachment");
                            if (attachmentList != null) {
                                for (DynamicObject attach : attachmentList) {
                                    DynamicObject fbasedataid = attach.getDynamicObject("fbasedataid");
                                    if (fbasedataid == null) {
                                        continue;
                                    }
                                    String url = fbasedataid.getString("url");
                                    String fileName = fbasedataid.getString("name");
                                    String uid = fbasedataid.getString("number");
                                    String type = fbasedataid.getString("type");
                                    DynamicObject creatorInfo = fbasedataid.getDynamicObject("creator");
                                    String creator = null;
                                    if (creatorInfo != null) {
                                        ILocaleString tempName = creatorInfo.getLocaleString("name");
                                        if (tempName != null) {
                                            creator = tempName.getLocaleValue();
                                        }
                                    }
                                    String size = fbasedataid.getString("size");
                                    Date createTime = fbasedataid.getDate("createtime");
                                    // 对象转化
                                    attData = new TdaAttachInfo(uid, creator, createTime,
                                            url, fileName, type, String.valueOf(size), null);
                                    attDataList.add(attData);
                                }
                            }
                        }

                        // 最终结果
                        List<TdaCacheInfo> tdaCacheList = new ArrayList<>(16);
                        // 日志
                        log.info("tdaList:" + JSON.toJSONString(attDataList));

                        // 调整结构
                        if (!attDataList.isEmpty()) {
                            // All bill attachments form a single group keyed "billAttach". The
                            // group is added only when at least one attachment was found.
                            TdaCacheInfo tdaCacheInfo = new TdaCacheInfo();
                            tdaCacheInfo.setData(attDataList);
                            tdaCacheInfo.setKey("billAttach");
                            tdaCacheInfo.setName(ResManager.loadKDString("附件信息", "EntityTplFormPlugin_2", "conc-conbs"));
                            // 日志
                            log.info("tda:" + JSON.toJSONString(tdaCacheInfo));
                            tdaCacheList.add(tdaCacheInfo);
                        }
                        // 合同范本
                        DynamicObject modelContact = dataEntity.getDynamicObject("modelcontract");
                        if (!ObjectUtils.isEmpty(modelContact)) {
                            // The model contract contributes a second group, but only when the
                            // helper returns data for it.
                            TdaCacheInfo contractCacheInfo = ModelContractHelper.buildTdaByModelContract(modelContact.getLong("id"));
                            if (!ObjectUtils.isEmpty(contractCacheInfo.getData())) {
                                tdaCacheList.add(contractCacheInfo);
                            }
                        }
                        // 数据调整
                        if (tdaCacheList.size() == 0) {
                            this.getView().getPageCache().removeBigObject("contractAtt");
                            break;
                        }
                        // 只有一份时缓存单个对象
                        if (tdaCacheList.size() == 1) {
                            this.getView().getPageCache().putBigObject("contractAtt", JSON.toJSONString(tdaCacheList.get(0)));
                            break;
                        }
                        this.getView().getPageCache().putBigObject("contractAtt", JSONArray.toJSONString(tdaCacheList));
                    }
                } else {
                    // Without a licence, the licence check's own message becomes the cancel
                    // message and a purchase tip is shown.
                    args.setCancel(true);
                    args.setCancelMessage((String) checkResult.get("msg"));
                    this.getView().showTipNotification(ResManager.loadKDString("尚未购买该功能对应的许可，请购买后再使用。", "EntityTplFormPlugin_16", "conc-conbs"));
                }
                break;
            //业务暂停
            case "bizclose":
            //业务终止
            case "bizcancel": {
                // Pause and stop run in two passes. The first call carries no "isbgop" option, so
                // it is cancelled and the confirm form opens. closedCallBack then re-invokes the
                // operation with "isbgop" set to "true", and that second pass goes through here
                // without a dialog.
                boolean isCancel = true;
                FormOperate operate = (FormOperate) args.getSource();
                if (operate != null) {
                    String opval = operate.getOption().getVariableValue("isbgop", "defval");
                    if ("true".equals(opval)) {
                        isCancel = false;
                    }
                }
                args.setCancel(isCancel);
                if (isCancel) {
                    FormShowParameter parameter = new FormShowParameter();
                    parameter.setFormId("mscon_operate_confirm");
                    parameter.getOpenStyle().setShowType(ShowType.Modal);
                    // The action id "close_cancel_model" is what closedCallBack matches to finish
                    // the operation.
                    CloseCallBack closeCallBackForModel = new CloseCallBack(getPluginName(), "close_cancel_model");
                    parameter.setCloseCallBack(closeCallBackForModel);
                    Object billname = getModel().getValue("billno");
                    // The operation key is passed to the confirm form and returned as "opkey", so
                    // the callback knows which operation to run. The bill number is passed under
                    // "contnoinfo".
                    parameter.setCustomParam("opkey", key);
                    parameter.setCustomParam("contnoinfo", billname);
                    this.getView().showForm(parameter);
                }
                break;
            }
            // 提交操作
            case "submit":
                // Submit is blocked when the contract text has lost model variables, or when a
                // required text variable maps to an empty field.
                checkModelContractVar(args);
                break;
            default:
                break;
        }
    }

    /**
     * Applies only to contract form "A" when the page cache holds the document's bookmark names.
     * It first blocks submit if any text variable of the model contract is missing from the
     * document. It then blocks submit if a required text bookmark maps to a bill field with no
     * value. Either failure shows an error and cancels the operation; any missing mapping data
     * ends the check without blocking.
     */
    private void checkModelContractVar(BeforeDoOperationEventArgs args) {
        // 获取单据
        DynamicObject bill = this.getModel().getDataEntity(true);
        // 单据形态
        String contform = bill.getString("contform");
        log.info("合同形态：{}", contform);
        // 仅合同形态为 A 时才进行校验
        if (!StringUtils.equalsIgnoreCase("A", contform)) {
            return;
        }
        // 获取文本标
        String bookCache = this.getPageCache().get("document_all_bookmarks_cache");
        log.info("bookCache:{}", bookCache);
        if (kd.bos.util.StringUtils.isEmpty(bookCache)) {
            return;
        }
        // The cached bookmarks are a JSON array of strings. An empty array, like an empty cache,
        // skips the whole check.
        List<String> bookMarkList = JSON.parseArray(bookCache, String.class);
        if (CollectionUtils.isEmpty(bookMarkList)) {
            return;
        }
        log.info("bookMarkList:{}", bookMarkList);
        // 获取合同范本
        DynamicObject modelContract = bill.getDynamicObject("modelcontract");
        log.info("modelcontract:{}", modelContract);
        Object modelContractId = null;
        if (modelContract != null) {
            modelContractId = modelContract.getPkValue();
        }
        log.info("modelcontract id:{}", modelContractId);
        // 书签与业务字段映射
        Map<String, Object> markBookBizFieldMapping =
                BookMarkVarValidateHelper.getMarkBookBizFieldMapping(bookMarkList, this.getView().getEntityId(), modelContractId);
        // Without any bookmark-to-field mapping nothing can be checked, so submit is allowed.
        if (markBookBizFieldMapping == null || markBookBizFieldMapping.isEmpty()) {
            return;
        }
        log.info("markBookBizFieldMapping:{}", markBookBizFieldMapping);
        // 获取文本书签要素
        Map<String, Object> markBooKeyPointMapping =
                BookMarkVarValidateHelper.getMarkBookKeyPointMapping(bookMarkList, modelContractId);
        if (markBooKeyPointMapping == null) {
            // Missing key-point data is replaced by an empty map, so the later lookups return null
            // and those bookmarks are skipped instead of failing.
            markBooKeyPointMapping = Collections.EMPTY_MAP;
        }
        log.info("markBooKeyPointMapping:{}", markBooKeyPointMapping);
        // 获取文本型标
        List<String> textBookMarkList = bookMarkList.stream().filter(bookMark -> bookMark.startsWith("var_text_")).collect(Collectors.toList());
        // 合同范本文本型标集合
        Map<String, Boolean> textBookmarkMap = BookMarkVarValidateHelper.queryModelContractTextVar(modelContractId);
        log.info("根据范本ID查询书签变量是否必填textBookMarkMap:{}", textBookmarkMap);
        List<String> modelContractTextVarList = new ArrayList<>(textBookmarkMap.keySet());
        // 比较合同书签和范本书签的差异
        List<String> diff = ListUtils.subtract(modelContractTextVarList, textBookMarkList);
        log.info("合同书签和范本书签差异：{}", diff);
        if (!CollectionUtils.isEmpty(diff)) {
            // 差异书签的要素映射
            Map<String, Object> diffMarkMapping = BookMarkVarValidateHelper.getMarkBookKeyPointMapping(diff, modelContractId);
            // 合同书签被删除deleteFieldNames
            String deleteFieldNames = "";
            // Removed variables are named by their key-point "name" when key-point data exists.
            // Without that data, the text after the last underscore of the bookmark is used, so
            // var_text_amount is reported as "amount".
            if (diffMarkMapping != null) {
                // 字段名称
                List<String> fieldNames = new ArrayList<>(0);
                for (String bookMark : diff) {
                    // A removed variable without key-point info is left out of the list of names.
                    Map<String, String> keyPointInfo = (Map<String, String>) diffMarkMapping.get(bookMark);
                    if (keyPointInfo == null || keyPointInfo.isEmpty()) {
                        continue;
                    }
                    String fileName = keyPointInfo.get("name");
                    fieldNames.add(fileName);
                }
                deleteFieldNames = StringUtils.join(fieldNames, ",");
            } else {
                List<String> fields = diff.stream().map(bookMark -> bookMark.substring(bookMark.lastIndexOf("_") + 1)).collect(Collectors.toList());
                deleteFieldNames = StringUtils.join(fields, ",");
            }
            log.info("合同书签被删除deleteFieldNames：{}", deleteFieldNames);
            // Any removed variable cancels the submit, and the required-value loop is not reached.
            this.getView().showErrorNotification(ResManager.loadKDString(String.format("合同范本中的字段变量 '%s' 在合同中被删除,请检查后重试。", deleteFieldNames), "EntityTplFormPlugin_13", "conc-conbs"));
            args.setCancel(true);
            return;
        }
        log.info("textBookMarkList: {}", textBookMarkList);
        for (String bookMark : textBookMarkList) {
            // 获取文本结构
            Map<String, String> keyPointInfo = (Map<String, String>) markBooKeyPointMapping.get(bookMark);
            // A bookmark with no key-point info is skipped, and the later bookmarks are still
            // checked.
            if (keyPointInfo == null || keyPointInfo.isEmpty()) {
                continue;
            }
            log.info("keyPointInfo: {}", keyPointInfo);
            // 是否必填
            boolean isMust = Boolean.parseBoolean(Optional.ofNullable(keyPointInfo.get("must")).orElseGet(() -> "false"));
            if (!isMust) {
                continue;
            }
            String contractFieldName = keyPointInfo.get("name");
            // The suffix after the last underscore is the fallback name for the error message.
            String field = bookMark.substring(bookMark.lastIndexOf("_") + 1);
            // 获取字段映射信息
            Map<String, String> bizFieldInfo = (Map<String, String>) markBookBizFieldMapping.get(bookMark);
            // A required bookmark without a field mapping is only logged and does not block the
            // submit.
            if (bizFieldInfo == null || bizFieldInfo.isEmpty()) {
                log.info(ResManager.loadKDString(String.format("合同要素'%s'未配置字段映射,无法获取字段值，请检查后重试。", contractFieldName), "EntityTplFormPlugin_14", "conc-conbs"));
                continue;
            }
            String bizField = bizFieldInfo.get("field");
            // The value is read from the bill header through the mapping. A mapping without a
            // field name is not checked.
            if (kd.bos.util.StringUtils.isNotEmpty(bizField)) {
                Object value = DynamicObjectHelper.getValue4Head(bill, bizFieldInfo, Boolean.FALSE);
                if (ObjectUtils.isEmpty(value)) {
                    // 获取字段名称
                    String fieldName = field;
                    if (keyPointInfo != null && !keyPointInfo.isEmpty()) {
                        fieldName = keyPointInfo.get("name");
                    }
                    // The first required bookmark with an empty value stops the loop and cancels
                    // the submit, so at most one such error is shown.
                    this.getView().showErrorNotification(ResManager.loadKDString(String.format("字段'%s'值不能为空。", fieldName), "EntityTplFormPlugin_12", "conc-conbs"));
                    args.setCancel(true);
                    return;
                }
            }
        }
    }

    /**
     * 取消
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        //CloseCallBack 设置的 actionId
        String id = e.getActionId();
        e.getVarMap();
        //returnData 取消的原因
        Object returnData = e.getReturnData();
        switch (id) {
            case "close_cancel_model":
                // The confirm form returns a map: "data" holds the reason text entered by the user
                // and "opkey" the operation to run. A null return, meaning the dialog was closed
                // without confirming, does nothing.
                if (null != returnData) {
                    Map<String, String> map = (Map<String, String>) returnData;
                    Object tempAttaObj = map.get("data");
                    String operationKey = map.get("opkey");
                    if (null == operationKey || "".equalsIgnoreCase(operationKey)) {
                        return;
                    }
                    String reasonKey;
                    // Pause stores its reason in "closereason"; stop, or any other key, uses
                    // "cancelreason".
                    if ("bizclose".equalsIgnoreCase(operationKey)) {
                        reasonKey = "closereason";
                    } else {
                        reasonKey = "cancelreason";
                    }
                    String tempAttaStr = tempAttaObj == null ? null : tempAttaObj.toString();
                    String formId = this.getView().getEntityId();
                    //设置参数，
                    OperateOption operateOption = OperateOption.create();
                    // This option is what beforeDoOperation checks, so the re-invoked operation
                    // runs instead of opening the dialog again.
                    operateOption.setVariableValue("isbgop", "true");
                    OperationResult operationResult = this.getView().invokeOperation(operationKey, operateOption);
                    if (operationResult != null) {
                        // Only bills the operation succeeded on are updated. Each one is loaded
                        // with the reason and closer fields, given the reason, the current user
                        // and the current time, and saved through SaveServiceHelper.update.
                        List<Object> pkIds = operationResult.getSuccessPkIds();
                        if (pkIds != null && pkIds.size() > 0) {
                            QFilter qFilter = new QFilter("id", "in", pkIds);
                            List<DynamicObject> list = new ArrayList<>();
                            Map<Object, DynamicObject> loadFromCache = BusinessDataServiceHelper.loadFromCache(formId,
                                    new StringBuilder().append("id,").append(reasonKey).append(",concloser,conclosedate").toString(),
                                    new QFilter[]{qFilter});
                            if (loadFromCache != null && loadFromCache.size() > 0) {
                                for (DynamicObject arg : loadFromCache.values()) {
                                    arg.set(reasonKey, tempAttaStr);
                                    arg.set("concloser", UserServiceHelper.getCurrentUserId());
                                    arg.set("conclosedate", new Date(System.currentTimeMillis()));
                                    list.add(arg);
                                }
                            }
                            SaveServiceHelper.update(list.toArray(new DynamicObject[0]));
                        }
                    }
                }
                break;
            default:
                break;
        }
    }


    /**
     * 操作之后事件
     *
     * @param afterDoOperationEventArgs 事件
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // 操作 key
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // 操作结果
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // Failed or missing results leave the form unchanged.
        if (operationResult == null || !operationResult.isSuccess()) {
            return;
        }
        // 更新合同状态
        if (!"saveop".equals(operateKey)) {
            this.getModel().updateCache();
            this.getView().updateView("contstatus");
        }
        // 调整按钮可见性
        if (!"refresh".equals(operateKey)) {
            // Button visibility follows the status, so it is recomputed after every successful
            // operation except refresh.
            updateButtonVisible();
        }
        // 调整修改时间
        updateModifyTime();
        // After a push, the first link found is opened. An empty result suppresses the platform's
        // message and shows a tip about the contract type or conversion setup instead.
        if ("pushperform".equals(operateKey)) {
            // 生成并打开履约单
            Map<Long, String> performEntityIdMap = getPerformEntityId();
            if (performEntityIdMap == null || performEntityIdMap.isEmpty()) {
                afterDoOperationEventArgs.getOperationResult().setShowMessage(false);
                this.getView().showTipNotification(ResManager.loadKDString("生成履约失败，请检查合同类型或单据转换配置。", "EntityTplFormPlugin_3", "conc-conbs"));
                return;
            }
            // When several linked perform bills exist, only the first entry of the map is opened.
            Map.Entry<Long, String> next = performEntityIdMap.entrySet().iterator().next();
            openContractPerform(next.getValue(), next.getKey());
        }
    }

    /**
     * 删除分录之前事件
     *
     * @param e 事件
     */
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        // 字段名
        String name = e.getEntryProp().getName();
        // 行数组
        int[] rowIndexes = e.getRowIndexs();
        // Deleting attachment rows is checked row by row. One selected row flagged as main cancels
        // the whole deletion. The tip shows the row 1-based, so row index 2 appears as row 3.
        if ("attentry".equals(name)) { // 附件信息
            String isMainConDisplayName = getModel().getProperty("ismain").getDisplayName().getLocaleValue();
            // 如果存在主合同的话不能删除
            for (int rowIndex : rowIndexes) {
                if ((Boolean) getModel().getValue("ismain", rowIndex)) {
                    e.setCancel(true);
                    this.getView().showTipNotification(String.format(
                            ResManager.loadKDString("附件信息第%1$s行，%2$s为“是”，不允许删行。", "EntityTplFormPlugin_4", "conc-conbs"),
                            rowIndex + 1,
                            isMainConDisplayName)
                    );
                    return;
                }
            }
        }
    }

    /**
     * 导入初始化事件
     *
     * @param e 事件
     */
    @Override
    public void initImportData(InitImportDataEventArgs e) {
        // Import setup is delegated to the base class's initImport.
        super.initImport(e);
    }

    /**
     * 导入之前事件
     *
     * @param e 事件
     */
    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        // 源数据
        Map<String, Object> data = e.getSourceData();
        // 仅处理单据生成方式为 3 的数据
        String billCreType = String.valueOf(data.get("billcretype"));
        // Only rows whose generation type is "3" are checked. String.valueOf turns a missing value
        // into "null", so such rows pass unchecked.
        if (!"3".equals(billCreType)) {
            return;
        }
        // 校验消息
        List<String> errorMessageList = new ArrayList<>();
        // 校验所属组织
        DynamicObject org = getDynamicObjectFromImportData(data, importDynamicObjectCache.computeIfAbsent("bos_org", key -> new HashMap<>(16)), "org", "bos_org", null);
        if (org != null) {
            if (hasPermissionOrgIds == null || !hasPermissionOrgIds.contains((Long) org.getPkValue())) {
                errorMessageList.add(String.format(
                        ResManager.loadKDString("所属组织“%1$s”不在用户权限范围内。", "EntityTplFormPlugin_5", "conc-conbs"),
                        getImportValueFromImportData(data, "org")
                ));
            }
        }
        // 校验 部门
        DynamicObject dept = getDynamicObjectFromImportData(data, importDynamicObjectCache.get("bos_org"), "dept", "bos_org", null);
        if (dept != null) {
            // 获取人员
            DynamicObject user = getDynamicObjectFromImportData(data, importDynamicObjectCache.computeIfAbsent("bos_user", key -> new HashMap<>(16)), "user", "bos_user", "id,entryentity.dpt");
            if (user == null) {
                if (currentUser == null) {
                    currentUser = BusinessDataServiceHelper.loadSingle(
                            RequestContext.get().getCurrUserId(),
                            "bos_user",
                            "id,entryentity.dpt"
                    );
                }
                user = currentUser;
            }
            // A department is accepted when it belongs to the user's departments or to those
            // visible to the row's organisation. Without a resolved organisation, only the user's
            // departments count.
            Set<Long> permissionDeptIds = new HashSet<>(ConEntityTplHelper.getUserDeptIds(user));
            // 添加组织可见部门
            if (org != null) {
                permissionDeptIds.addAll(ConEntityTplHelper.getDeptIds((Long) org.getPkValue()));
            }
            if (!permissionDeptIds.contains((Long) dept.getPkValue())) {
                errorMessageList.add(String.format(
                        ResManager.loadKDString("部门“%1$s”不是所属组织可用的行政组织或当前人员所在的部门。", "EntityTplFormPlugin_6", "conc-conbs")
                        , getImportValueFromImportData(data, "dept")
                ));
            }
        }
        // Any error cancels the row, attaches the messages, and stops the after-import event for
        // it.
        if (!errorMessageList.isEmpty()) {
            e.setCancel(true);
            // 添加提示信息
            e.setCancelMessages(0, 0, errorMessageList);
            // 不触发导入后事件
            e.setFireAfterImportData(false);
        }
    }

    /**
     * 导入之后事件
     *
     * @param e 事件
     */
    @Override
    public void afterImportData(ImportDataEventArgs e) {
        // Rows created with type "1" or "3" get their remaining defaults filled by the helper
        // after import, because afterCreateNewData skipped them for imports.
        String billCreType = (String) this.getModel().getValue("billcretype");
        if ("1".equals(billCreType) || "3".equals(billCreType)) {
            // 获取模型
            IDataModel model = getModel();
            // 补全默认值
            ConEntityTplHelper.completeDefaultValues(Collections.singletonList(model.getDataEntity(true)));
        }
    }

    /**
     * 初始化默认值
     */
    private void initDefaultValues() {
        // 初始化结算币别
        initSettleCurrency();
        // 初始化结算方式
        initSettleType();
        // 初始化是否预览合同
        initIsReview();
        // 初始化签约模式
        initSignModel();
        // 初始化用户信息
        initUserInfo();
        // 根据本方定位更新主体类型
        updateMainPartTypeBySelfPosition((String) getModel().getValue("selfposition"));
    }

    /**
     * 初始化签约模式
     */
    private void initSignModel() {
        // The sign model follows the contract type that is present when the bill is created.
        updateSignModel((DynamicObject) getModel().getValue("conttype"));
    }

    /**
     * 初始化用户信息
     */
    private void initUserInfo() {
        // The department is always replaced with the handler's default department, whatever was
        // set before.
        getModel().setValue("dept", ConEntityTplHelper.getUserDefaultDeptId((DynamicObject) getModel().getValue("user")));
    }

    /**
     * 初始化结算方式
     */
    private void initSettleType() {
        getModel().setValue("settletype", ConEntityTplHelper.getDefaultSettleType());
    }

    /**
     * 初始化是否预览合同
     */
    private void initIsReview() {
        IDataModel model = getModel();
        // 模型设置默认值
        updateIsReview((String) model.getValue("contform"), (DynamicObject) model.getValue("conttype"));
    }

    /**
     * 初始化结算币别
     */
    private void initSettleCurrency() {
        IDataModel model = getModel();
        // An existing currency is kept. Otherwise the organisation's default is used, and a null
        // default leaves the field empty.
        if (model.getValue("settlecurrency") == null) {
            // 初始化结算币别
            Long defaultSettleTypeId = ConEntityTplHelper.getOrgDefaultSettleCurrencyId((DynamicObject) model.getValue("org"));
            if (defaultSettleTypeId != null) {
                model.setValue("settlecurrency", defaultSettleTypeId);
            }
        }
    }

    /**
     * 更新是否预览合同默认值
     *
     * @param conForm 合同形态
     * @param conType 合同类型
     */
    private void updateIsReview(String conForm, DynamicObject conType) {
        // The preview flag depends on both the contract form and the type, so it is recomputed
        // whenever the type changes.
        getModel().setValue("ispreview", ConEntityTplHelper.getDefaultIsReview(conForm, conType));
    }

    /**
     * 更新签约模式默认值
     *
     * @param conType 合同类型
     */
    private void updateSignModel(DynamicObject conType) {
        String signModel = ContractTypeHelper.getSignModel(conType);
        // An empty sign model from the type keeps the current value.
        if (kd.bos.util.StringUtils.isNotEmpty(signModel)) {
            getModel().setValue("signmodel", signModel);
        }
    }

    /**
     * 验证此合同类型的合同是否有不存在于现有合同类型下的转单信息
     *
     * @param conType  当前切换的合同类型
     * @param oldValue 切换前的合同类型
     */
    private void validateTargetBills(DynamicObject conType, DynamicObject oldValue) {
        // Unsaved bills have no downstream documents, so the check is skipped.
        Long id = (Long) this.getModel().getDataEntity().getPkValue();
        if (id == null) {
            return;
        }
        // 合同已单据转换数据
        Map<String, HashSet<Long>> targetBillsMap = BFTrackerServiceHelper.findTargetBills("mscon_contract", new Long[]{id});
        if (targetBillsMap == null || targetBillsMap.isEmpty()) {
            return;
        }
        // 合同类型对应的履约单据
        String performEntityType = conType == null ? null : (String) conType.get("performentity_id");
        // 为空时不校验
        if (kd.bos.util.StringUtils.isEmpty(performEntityType)) {
            return;
        }
        // 校验履约单据
        targetBillsMap.remove(performEntityType);
        if (!targetBillsMap.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("切换后的合同类型与关联的履约单据不一致，请修改。", "EntityTplFormPlugin_7", "conc-conbs"));
            // 单据调整
            this.getModel().setValue("conttype", oldValue);
        }
    }

    /**
     * 更新按钮可见性
     */
    private void updateButtonVisible() {
        IFormView view = getView();
        IDataModel model = getModel();
        // 合同状态
        DynamicObject conStatus = (DynamicObject) model.getValue("contstatus");
        // 起草中
        view.setVisible(ContractStatus.match(conStatus, ContractStatus.DRAFTING), new String[]{"bar_draw"});
        // 重新起草
        view.setVisible(ContractStatus.match(conStatus, ContractStatus.PRE_APPROVED), new String[]{"bar_redraft"});
        // 签署中
        boolean enableSign = !"C".equals(model.getValue("signmodel"));
        view.setVisible(enableSign && ContractStatus.match(conStatus, ContractStatus.APPROVED),
                new String[]{"bar_signstart"});
        // 完成签署
        view.setVisible(!enableSign && ContractStatus.match(conStatus, ContractStatus.APPROVED),
                new String[]{"bar_signfinish"});
        // 存档中
        boolean enableFiling = ContractTypeHelper.enableFiling((DynamicObject) model.getValue("conttype"));
        view.setVisible(enableFiling && ContractStatus.match(conStatus, ContractStatus.SIGNING_AND_FILING),
                new String[]{"bar_filingstart"});
        // 完成存档
        view.setVisible(enableFiling && ContractStatus.match(conStatus, ContractStatus.FILING),
                new String[]{"bar_filingfinish"});
    }

    /**
     * 切换合同类型
     *
     * @param newValue 切换后的合同类型
     * @param oldValue 切换前的合同类型
     */
    private void changeConType(DynamicObject newValue, DynamicObject oldValue) {
        // 初始化是否预览合同
        updateIsReview((String) getModel().getValue("contform"), newValue);
        // 初始化签约模式
        updateSignModel(newValue);
        // 过滤主体类型项
        filterMainPartTypeItemsByConType(newValue);
        // 验证履约单据
        validateTargetBills(newValue, oldValue);
    }

    /**
     * 切换经办人，更新部门
     *
     * @param newValue 切换后的经办人
     */
    private void changeUser(DynamicObject newValue) {
        // A new handler always replaces the department with that handler's default one.
        getModel().setValue("dept", ConEntityTplHelper.getUserDefaultDeptId(newValue));
    }

    /**
     * 切换综合税率
     */
    private void changeIsCompTaxRate() {
        IDataModel model = getModel();
        // 停止改变事件
        stopChange();
        // Switching to a composite rate derives the rate from the amounts. Switching back reloads
        // the rate from the selected rate record and recomputes the tax amount from it.
        if (isComTaxRate()) {
            // 计算税率
            calcTaxRate();
        } else {
            model.setValue("taxrate", ConEntityTplHelper.getTaxRate((DynamicObject) model.getValue("taxrateid")));
            // 计算 签约税额
            calcSignTaxAmount();
        }
        // 开启改变事件
        startChange();
    }

    /**
     * 计算签约税额
     */
    private void calcSignTaxAmount() {
        // 计算签约税额
        updateSignTaxAmount();
        // 更新合同金额相关信息
        updateHeadAmount();
    }

    /**
     * 切换是否含税
     */
    private void changeIsTax() {
        // With a composite rate the entered tax amount is kept as it is, so a change of the
        // tax-inclusive flag recalculates only for table rates.
        if (!isComTaxRate()) {
            stopChange();
            // 计算 签约税额
            calcSignTaxAmount();
            startChange();
        }
    }

    /**
     * 切换税率ID
     *
     * @param newValue 切换后的税率ID
     */
    private void changeTaxRateId(DynamicObject newValue) {
        if (!isComTaxRate()) {
            BigDecimal taxRate = ConEntityTplHelper.getTaxRate(newValue);
            // 停止改变事件
            stopChange();
            // A missing rate record or rate is written as zero, so the tax calculation below never
            // sees null.
            getModel().setValue("taxrate", taxRate == null ? BigDecimal.ZERO : taxRate);
            // 计算签约税额
            calcSignTaxAmount();
            // 开启改变事件
            startChange();
        }
    }

    /**
     * 切换税率
     */
    private void changeTaxRate() {
        // A hand-edited rate recalculates tax only for table rates; with a composite rate the rate
        // itself is derived from the amounts.
        if (!isComTaxRate()) {
            // 停止改变事件
            stopChange();
            // 计算签约税额
            calcSignTaxAmount();
            // 开启改变事件
            startChange();
        }
    }

    /**
     * 切换签约全额
     *
     * @param oldValue 切换前的签约全额
     * @param newValue 切换后的签约全额
     */
    private void changeSignAllAmount(BigDecimal oldValue, BigDecimal newValue) {
        IDataModel model = getModel();
        // The total amount drives the calculation only when the amounts include tax. Otherwise the
        // change is ignored.
        if (!isTax()) {
            return;
        }
        // 签约税额
        BigDecimal signTaxAmount = BigDecimalUtil.getNotNull(model.getValue("signtaxamount"));
        // 校验金额，不通过时恢复原值
        if (isErrorAmount("signallamount")) {
            // 停止改变事件
            stopChange();
            // 防止界面显示异常
            model.setValue("signallamount", oldValue);
            // 开启改变事件
            startChange();
            return;
        }
        // 停止改变事件
        stopChange();
        // With a composite rate the entered tax is kept, and only its sign is flipped when
        // compareDirect reports that it differs from the new total; for example, a tax of 13 with
        // a new total of -113 becomes -13 if compareDirect reports a mismatch. With a table rate,
        // the tax amount is recomputed instead.
        if (isComTaxRate()) {
            // 根据签约全额调整签约税额的符号
            if (!ConEntityTplHelper.compareDirect(
                    signTaxAmount,
                    newValue
            )) {
                // 取反
                signTaxAmount = signTaxAmount.negate();
                model.setValue("signtaxamount", signTaxAmount);
            }
            // 更新合同金额相关信息
            updateHeadAmount();
        } else {
            // 计算签约税额
            calcSignTaxAmount();
        }
        // 开启改变事件
        startChange();
    }

    /**
     * 切换签约金额
     *
     * @param oldValue 切换前的签约金额
     * @param newValue 切换后的签约金额
     */
    private void changeSignAmount(BigDecimal oldValue, BigDecimal newValue) {
        // 含税时不处理
        if (isTax()) {
            // The net amount drives the calculation only when the amounts exclude tax.
            return;
        }
        IDataModel model = getModel();
        // 防止界面显示异常
        if (isErrorAmount("signamount")) {
            // 停止改变事件
            stopChange();
            model.setValue("signamount", oldValue);
            // 开启改变事件
            startChange();
            return;
        }
        // 签约税额
        BigDecimal signTaxAmount = (BigDecimal) model.getValue("signtaxamount");
        // 停止改变事件
        stopChange();
        // Same as for the total: a composite rate keeps the tax but matches its sign to the new
        // net amount, while a table rate recomputes the tax amount.
        if (isComTaxRate()) {
            // 根据签约金额调整签约税额的符号
            if (!ConEntityTplHelper.compareDirect(
                    signTaxAmount,
                    newValue
            )) {
                // 取反
                signTaxAmount = signTaxAmount.negate();
                model.setValue("signtaxamount", signTaxAmount);
            }
            // 更新合同金额相关信息
            updateHeadAmount();
        } else {
            // 计算签约税额
            calcSignTaxAmount();
        }
        // 开启改变事件
        startChange();
    }

    /**
     * 切换签约税额
     *
     * @param oldValue 切换前的签约税额
     */
    private void changeSignTaxAmount(BigDecimal oldValue) {
        IDataModel model = getModel();
        // 防止界面显示异常
        if (isErrorAmount("signtaxamount")) {
            // 停止改变事件
            stopChange();
            model.setValue("signtaxamount", oldValue);
            // 开启改变事件
            startChange();
            return;
        }
        // 停止改变事件
        stopChange();
        // 更新合同金额相关信息
        updateHeadAmount();
        // 开启改变事件
        startChange();
    }

    /**
     * 计算税率
     */
    private void calcTaxRate() {
        IDataModel model = getModel();
        DynamicObject entity = model.getDataEntity();
        // The rate link is cleared before the derived rate is written, so the field shows a
        // computed rate rather than a table entry.
        model.setValue("taxrateid", null);
        model.setValue("taxrate", ConEntityTplHelper.calcTaxRate(entity));
    }

    /**
     * 更新合同金额相关信息
     */
    private void updateHeadAmount() {
        IDataModel model = getModel();
        DynamicObject entity = model.getDataEntity(true);
        // 更新所有合同金额相关字段
        for (Map.Entry<String, Object> entry : ConEntityTplHelper.calcHeadAmountWithUpper(
                entity
        ).entrySet()) {
            model.setValue(entry.getKey(), entry.getValue());
        }
        // 更新预定付款分录信息
        PerformAmountHelper.updatePerformEntryByTotalAllAmount(entity);
        getView().updateView("performentry");
        // 更新预定付款汇总信息
        updateEntryCountValues("performentry", "perentrychangetype", "performrate", "performamount");
        // A composite rate is derived from the amounts, so it is recomputed after they change.
        if (isComTaxRate()) {
            // 计算税率
            calcTaxRate();
        }
    }

    /**
     * 校验金额：非补签合同不能录入负数；综合税率时校验签约金额、签约税额、签约全额的大小和数值方向
     */
    private boolean isErrorAmount(String key) {
        // 模型
        IDataModel model = getModel();
        // 单据体
        DynamicObject entity = model.getDataEntity();
        // 非补签合同时金额不能为负
        if (!ConEntityTplHelper.isAmendmentContract(entity)) {
            // 金额
            if (BigDecimalUtil.lessThan((BigDecimal) model.getValue(key), BigDecimalUtil.ZERO)) {
                this.getView().showTipNotification(String.format(
                        ResManager.loadKDString("%1$s为“%2$s”时，才能录入负数。", "EntityTplFormPlugin_8", "conc-conbs"),
                        getPropertyDisplayName("conmprop"),
                        getComboItemDisplayName("conmprop", "C")
                ));
                return true;
            }
        }
        // 获取 签约税额
        BigDecimal signTaxAmount = BigDecimalUtil.getNotNull(model.getValue("signtaxamount"));
        // 非综合税率或签约税额为 0 不校验
        if (!isComTaxRate() || BigDecimalUtil.isBlank(signTaxAmount)) {
            // The size and direction checks apply only to a composite rate with a non-zero tax
            // amount.
            return false;
        }
        // 签约全额
        BigDecimal signAllAmount = BigDecimalUtil.getNotNull(model.getValue("signallamount"));
        boolean isTax = Boolean.TRUE.equals(model.getValue("istax"));
        String noLargeMessageTemp = ResManager.loadKDString("“%1$s”应小于等于“%2$s”。", "EntityTplFormPlugin_9", "conc-conbs");
        String numberDirectTemp = ResManager.loadKDString("“%1$s”、“%2$s”和“%3$s”的数值方向需保持一致。", "EntityTplFormPlugin_10", "conc-conbs");
        // When the tax amount is edited on a tax-inclusive bill, the total must already be
        // entered.
        if ("signtaxamount".equals(key)) {
            // 要校验的属性是 签约税额
            if (isTax) {
                // 如果含税
                if (BigDecimalUtil.isBlank(signAllAmount)) {
                    // 先录入 签约全额
                    String inputMessageTemp = ResManager.loadKDString("请先录入“%s”。", "EntityTplFormPlugin_11", "conc-conbs");
                    this.getView().showTipNotification(String.format(
                            inputMessageTemp,
                            model.getProperty("signallamount").getDisplayName().getLocaleValue()
                    ));
                    return true;
                }
                // 如果录入的 签约税额为正
                if (BigDecimalUtil.largeZero(signTaxAmount)) {
                    // 如果 签约全额 或 签约金额 为负
                    if (BigDecimalUtil.lessThan(signAllAmount, BigDecimal.ZERO) || BigDecimalUtil.lessThan(entity.getBigDecimal("signamount"), BigDecimal.ZERO)) {
                        this.getView().showTipNotification(String.format(
                                numberDirectTemp,
                                model.getProperty("signamount").getDisplayName().getLocaleValue(),
                                model.getProperty("signtaxamount").getDisplayName().getLocaleValue(),
                                model.getProperty("signallamount").getDisplayName().getLocaleValue()
                        ));
                        return true;
                    }
                    // 签约税额比签约全额大时提示
                    if (BigDecimalUtil.largeThan(signTaxAmount, signAllAmount)) {
                        this.getView().showTipNotification(String.format(
                                noLargeMessageTemp,
                                getPropertyDisplayName("signtaxamount"),
                                getPropertyDisplayName("signallamount")
                        ));
                        return true;
                    }
                } else {
                    // 如果 签约全额 为正
                    // 如果 录入的签约税额 比 签约全额 小
                    if (BigDecimalUtil.largeZero(signAllAmount) || BigDecimalUtil.lessThan(signTaxAmount, signAllAmount)) {
                        this.getView().showTipNotification(String.format(
                                numberDirectTemp,
                                model.getProperty("signamount").getDisplayName().getLocaleValue(),
                                model.getProperty("signtaxamount").getDisplayName().getLocaleValue(),
                                model.getProperty("signallamount").getDisplayName().getLocaleValue()
                        ));
                        return true;
                    }
                }
            } else {
                // 不含税时，校验签约金额、签约税额、签约全额的数值方向
                if (!ConEntityTplHelper.compareDirect(
                        (BigDecimal) model.getValue("signamount"),
                        (BigDecimal) model.getValue("signtaxamount"),
                        (BigDecimal) model.getValue("signallamount")
                )) {
                    this.getView().showTipNotification(String.format(
                            numberDirectTemp,
                            model.getProperty("signamount").getDisplayName().getLocaleValue(),
                            model.getProperty("signtaxamount").getDisplayName().getLocaleValue(),
                            model.getProperty("signallamount").getDisplayName().getLocaleValue()
                    ));
                    return true;
                }
            }
        } else {
            // 要校验的属性是 签约全额
            if (!isTax) {
                return false;
            }
            // Only a total edit is checked: the tax's absolute value must not exceed the total's.
            // With both signs non-negative the "too large" tip appears, for example tax 15 with
            // total 10. Otherwise the direction tip appears, for example tax -15 with total 10.
            if ("signallamount".equals(key) && BigDecimalUtil.largeThan(signTaxAmount.abs(), signAllAmount.abs())) {
                if (signTaxAmount.signum() > -1 && signAllAmount.signum() > -1) {
                    this.getView().showTipNotification(String.format(
                            noLargeMessageTemp,
                            getPropertyDisplayName("signtaxamount"),
                            getPropertyDisplayName("signallamount")
                    ));
                } else {
                    this.getView().showTipNotification(String.format(
                            numberDirectTemp,
                            model.getProperty("signamount").getDisplayName().getLocaleValue(),
                            model.getProperty("signtaxamount").getDisplayName().getLocaleValue(),
                            model.getProperty("signallamount").getDisplayName().getLocaleValue()
                    ));
                }
                return true;
            }
        }
        return false;
    }

    /**
     * 更新签约税额
     */
    private void updateSignTaxAmount() {
        // 计算签约税额
        getModel().setValue("signtaxamount", ConEntityTplHelper.calcSignTaxAmount(getModel().getDataEntity()));
    }

    /**
     * 更新总税额
     */
    private void updateTotalTaxAmount() {
        // 计算总税额
        getModel().setValue("totaltaxamount", ConEntityTplHelper.calcTotalTaxAmount(getModel().getDataEntity()));
    }

    /**
     * 附件变更事件
     *
     * @param changeData 更新事件
     */
    private void changeAttachment(ChangeData changeData) {
        // When the parent page cached a generation type of copy or isnew, the row's name, uploader
        // and time are not updated.
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            String generationtype = parentView.getPageCache().get("generationtype");
            if ("copy".equalsIgnoreCase(generationtype) || "isnew".equalsIgnoreCase(generationtype)) {
                //复制或新增时，不需要设置附件信息中的字段
                return;
            }
        }
        // 行索引
        int rowIndex = changeData.getRowIndex();
        // The name field lists every attachment in the row, while uploader and time come from the
        // last one. An empty or null collection clears all three fields.
        MulBasedataDynamicObjectCollection newValue = (MulBasedataDynamicObjectCollection) changeData.getNewValue();
        // 文件名
        String fileName = null;
        // 上传者
        Long uploaderId = null;
        // 上传时间
        Date uploadTime = null;
        if (newValue != null && !newValue.isEmpty()) {
            // 取最后一个附件
            DynamicObject attachment = newValue.get(newValue.size() - 1).getDynamicObject("fbasedataid");
            // 上传者
            uploaderId = attachment.getLong("creator_id");
            // 上传时间
            uploadTime = attachment.getDate("createtime");
            // 附件名
            fileName = ConAttachmentHelper.buildAttachmentNames(newValue);
        }
        // 赋值到字段
        IDataModel model = getModel();
        model.setValue("attachname", fileName, rowIndex);
        model.setValue("uploader", uploaderId, rowIndex);
        model.setValue("uploadtime", uploadTime, rowIndex);
    }

    /**
     * 切换主体
     */
    private void changePart(String name) {
        // The party field name is first turned into a party type, then that party's defaults are
        // rewritten.
        String type = ConEntityTplHelper.getMainPartType(name);
        updateMainPartInfo(type);
    }

    /**
     * 更新主体默认值
     *
     * @param type 主体类型
     */
    private void updateMainPartInfo(String type) {
        // The helper returns field-to-value pairs for the given party, and each pair is written to
        // the header.
        IDataModel model = getModel();
        for (Map.Entry<String, Object> entry : ConEntityTplHelper.getMainPartDefaultValues(
                model.getDataEntity(true),
                ConEntityTplHelper.convertMainPartByType(type)
        ).entrySet()) {
            model.setValue(entry.getKey(), entry.getValue());
        }
    }


    /**
     * 清理恢复表单数据
     *
     * @param formView         view
     * @param mainOrgProName   新主组织字段名
     * @param newOrgValue      新主组织
     */
    @SuppressWarnings({"checkstyle:Indentation", "checkstyle:MethodLength"})
    private void clearBill(IFormView formView, String mainOrgProName, String newOrgValue) {

        IDataModel model = formView.getService(IDataModel.class);
        FormShowParameter formShowParameter = formView.getFormShowParameter();
        // Nothing happens when the model's context sets IGNORE_RELOADDATAMODEL to true, or when
        // the form was not opened with bill parameters.
        if (Boolean.TRUE.equals(model.getContextVariable("IGNORE_RELOADDATAMODEL"))
            || !(formShowParameter instanceof BillShowParameter)) {
            return;
        }

        // 清除缓存pageId，下次启动认为是新的界面
        ((BillShowParameter) formShowParameter).setCachePageId(null);

        // 使用布局方式
        if (LayoutControlInfo.isBillTypeLayout()) {
            billTypeClearBill(formView, mainOrgProName, newOrgValue, model, formShowParameter);
        } else {
            billLayoutClearBill(formView, mainOrgProName, newOrgValue, model, formShowParameter);
        }
    }

    private void billTypeClearBill(IFormView formView, String mainOrgProName, String newOrgValue,
                                   IDataModel model, FormShowParameter formShowParameter) {

        BillShowParameter billShowParameter = (BillShowParameter) formShowParameter;
        String layoutFormId = billShowParameter.getFormId();
        BillEntityType type = (BillEntityType) model.getDataEntityType();
        String billType = type.getBillType();
        // The target layout starts as the current form id. It is replaced by the form of the
        // entity's default bill type when one exists.
        if (billType != null) {
            BillTypeProp billTypeProp = (BillTypeProp) type.getProperty(
                    billType);
            // 自己单据类型,如果存在
            Long billTypeId = billTypeProp.queryDefaultBillType(type.getName());
            if (billTypeId != null) {
                // 默认单据类型不为空
                layoutFormId = ORMUtil.getFormIdByBillTypeId(billTypeId);
            }
        }
        // When the layout stays the same, the model is recreated in place with the new main
        // organisation passed in context variables. Those variables are removed afterwards, and
        // the client is told to reset its status and buttons. A different layout instead reopens
        // the form in the current page, with the organisation passed as "mainOrgId".
        if (billShowParameter.getFormId().equals(layoutFormId)) {
            model.putContextVariable("mainOrgProName", mainOrgProName);
            model.putContextVariable("newOrgValue", newOrgValue);
            model.beginInit();
            model.createNewData();
            model.endInit();

            // 移除预置上下文变量，以便下次使用
            model.removeContextVariable("isChangingMainOrg");
            model.removeContextVariable("mainOrgProName");
            model.removeContextVariable("newOrgValue");

            IClientViewProxy clientViewProxy = formView.getService(IClientViewProxy.class);
            clientViewProxy.addAction("setBillStatus", billShowParameter.getStatus().getValue());
            clientViewProxy.addAction("reset", null);
            formView.updateView();
        } else {
            billShowParameter.setFormId(layoutFormId);
            // 单据主组织ID
            billShowParameter.setCustomParam("mainOrgId", newOrgValue);
            billShowParameter.getOpenStyle().setShowType(ShowType.InCurrentForm);

            getView().showForm(billShowParameter);
        }
    }

    private void billLayoutClearBill(IFormView formView, String mainOrgProName, String newOrgValue,
                                     IDataModel model, FormShowParameter formShowParameter) {


        // The new organisation is passed to createNewData through context variables. Those
        // variables are removed right after it runs, so later data creation does not inherit them.
        model.putContextVariable("mainOrgProName", mainOrgProName);
        model.putContextVariable("newOrgValue", newOrgValue);


        long billTypeId = getLayoutBillTypeId(formShowParameter);

        // A zero id means no bill type could be found, so no default bill type is forced.
        if (billTypeId != 0) {
            // 如果支持多单据类型，则设置默认单据类型为声明单据类型
            model.putContextVariable("DEFAULT_BILLTYPE_ID", billTypeId);
        }

        model.beginInit();
        model.createNewData();
        model.endInit();

        // 移除预置上下文变量，以便下次使用
        model.removeContextVariable("isChangingMainOrg");
        model.removeContextVariable("mainOrgProName");
        model.removeContextVariable("newOrgValue");

        // 更新前端界面
        IClientViewProxy clientViewProxy = formView.getService(IClientViewProxy.class);
        clientViewProxy.addAction("setBillStatus", formShowParameter.getStatus().getValue());
        // 重置已经点亮的按钮
        clientViewProxy.addAction("reset", null);
        formView.updateView();
    }


    private long getLayoutBillTypeId(FormShowParameter formShowParameter) {
        // 读出billType并转换，如果没有获取到，则从当前模型(声明单据)上去取
        long billTypeId = 0L;
        // The bill type id from the show parameter is used first. Without it, the id comes from
        // the bill type field of the current model, and 0 is returned when neither exists.
        String billType = ((BillShowParameter) formShowParameter).getBillTypeId();
        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(billType)) {
            billTypeId = getSafeBillTypeId(billType);
        } else {
            BillEntityType dt = (BillEntityType) getModel().getDataEntityType();
            String billTypeKey = dt.getBillType();
            if (kd.bos.dataentity.utils.StringUtils.isNotBlank(billTypeKey)) {
                DynamicObject billTypeObj = (DynamicObject) getModel().getValue(billTypeKey);
                if (billTypeObj != null && billTypeObj.getPkValue() != null) {
                    billTypeId = (Long) billTypeObj.getPkValue();
                }
            }
        }

        return billTypeId;
    }

    private long getSafeBillTypeId(String billType) {
        if (kd.bos.dataentity.utils.StringUtils.isBlank(billType)) {
            return 0;
        }
        long billTypeId;
        try {
            // Text that is not a number is logged and gives 0; for example, "123" gives 123 and
            // "abc" gives 0.
            billTypeId = Long.parseLong(billType);
        } catch (Exception ex) {
            log.info(ex.getMessage());
            billTypeId = 0L;
        }
        return billTypeId;
    }

    /**
     * 是不是综合税率
     *
     * @return boolean
     */
    private boolean isComTaxRate() {
        // Boolean.TRUE.equals makes a null flag count as false.
        return Boolean.TRUE.equals(getModel().getValue("iscomptaxrate"));
    }

    /**
     * 是不是含税
     *
     * @return boolean
     */
    private boolean isTax() {
        return Boolean.TRUE.equals(getModel().getValue("istax"));
    }

    // 导入时使用的基础数据缓存，按实体名分组，内层 key 为 {字段名}_{属性名}_{值}
    private final Map<String, Map<String, List<DynamicObject>>> importDynamicObjectCache = new HashMap<>();

    // 当前人员信息
    private DynamicObject currentUser;

    /**
     * 在导入数据中获取基础数据
     *
     * @param importData        导入数据
     * @param tempCache         导入缓存的值 ===> 可传 null 不缓存
     * @param key               Key
     * @param baseDataEntity    BaseData实体
     * @param properties        查询字段，为空时只查 id
     * @return 基础数据
     */
    private DynamicObject getDynamicObjectFromImportData(Map<String, Object> importData, Map<String, List<DynamicObject>> tempCache, String key, String baseDataEntity, String properties) {
        // KV
        Map.Entry<String, Object> entry = getImportKeyValueFromImportData(importData, key);
        // A row without this column returns null before any cache or query is used.
        if (entry == null) return null;
        if (tempCache != null) {
            // 取缓存
            List<DynamicObject> cache = tempCache.get(key + "_" + entry.getKey() + "_" + entry.getValue());
            if (cache != null) {
                return cache.isEmpty() ? null : cache.get(0);
            }
        }
        // Without a property list only the id is loaded.
        if (kd.bos.util.StringUtils.isEmpty(properties)) {
            properties = "id";
        }
        // 获取数据
        DynamicObject loadData =
                BusinessDataServiceHelper.loadSingleFromCache(baseDataEntity, properties, new QFilter(entry.getKey(), "=", entry.getValue()).toArray());
        if (tempCache != null) {
            tempCache.put(key + "_" + entry.getKey() + "_" + entry.getValue(),
                    loadData == null ? Collections.emptyList() : Collections.singletonList(loadData)
            );
        }
        return loadData;
    }

    /**
     * 从导入数据中获取 KV
     */
    private Map.Entry<String, Object> getImportKeyValueFromImportData(Map<String, Object> importData, String key) {
        // Each imported lookup column is a map of a single property to its value. The first entry
        // is used, and an absent or empty map gives null.
        Map<String, Object> map = (Map<String, Object>) importData.get(key);
        if (map == null || map.isEmpty()) {
            return null;
        }
        return map.entrySet().iterator().next();
    }

    /**
     * 获取导入数据的值
     */
    private Object getImportValueFromImportData(Map<String, Object> importData, String key) {
        Map.Entry<String, Object> entry = getImportKeyValueFromImportData(importData, key);
        if (entry == null) return null;
        return entry.getValue();
    }

    /**
     * 获取合同和履约连接id
     *
     * @return 合同和履约连接id
     */
    private Map<Long, String> getPerformEntityId() {
        // Only the first contract's map of perform-bill links is returned. An empty result gives
        // an empty map, which afterDoOperation reports as a failed push.
        Map<Long, Map<Long, String>> map = ConEntityTplHelper.getConPerformLinkIdMap(getModel().getDataEntity());
        if (map.isEmpty()) {
            return Collections.emptyMap();
        }
        return map.entrySet().iterator().next().getValue();
    }

    /**
     * 设置部门过滤条件 ==> 此组织可见和行政组织
     *
     * @param showParameter 显示参数
     */
    private void setDeptF7Filter(ListShowParameter showParameter) {
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        // Without an organisation no filter is added, so the department list is not narrowed.
        if (org == null) {
            return;
        }
        // The allowed departments are those visible to the organisation plus the departments of
        // the current handler.
        List<Long> deptIds = ConEntityTplHelper.getDeptIds((Long) org.getPkValue());
        // 获取用户对应的部门
        DynamicObject user = (DynamicObject) getModel().getValue("user");
        if (user != null) {
            deptIds.addAll(ConEntityTplHelper.getUserDeptIds(user));
        }
        showParameter.getListFilterParameter().getQFilters().add(
                new QFilter("id", "in", deptIds)
        );
    }

    /**
     * 打开下游履约单据
     */
    private void openContractPerform(String entityNumber, Long performEntityId) {
        // A null id opens nothing. Otherwise the perform bill opens in a new main tab, using the
        // entity number as its form id.
        if (performEntityId == null) {
            return;
        }
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(entityNumber);
        showParameter.setPkId(performEntityId);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }

    /**
     * 切换合同类型，条款内容加载且重新渲染
     */
    private void changeConTypeTerm(DynamicObject newValue) {
        //获取新合同类型的条款内容
        if (newValue != null) {
            long contTypeId = newValue.getLong("id");
            //获取当前用户id
            long userId = RequestContext.get().getCurrUserId();
            JSONObject jsonObject = ContractTermHelper.getContractTermJsonData(contTypeId, userId);
            // The term data is kept in the page cache under "_term_content_cache_", then sent to
            // the custom control as an "init" message. The message carries a timestamp, the data
            // and the current contract status.
            this.getPageCache().put("_term_content_cache_", JSONObject.toJSONString(jsonObject));
            JSONObject initData = new JSONObject();
            initData.put("timestamp", System.currentTimeMillis());
            initData.put("data", jsonObject);
            initData.put("type", "init");
            //获取合同状态数据
            JSONObject statusData = ContractTermHelper.getConStatusData(this.getModel());
            initData.put("params", statusData);
            // 设置条款控件数据
            CustomControl custom = this.getView().getControl("contermctrlap");
            custom.setData(initData);
        }
    }
}
