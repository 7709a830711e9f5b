/*
 * Keeps the tax-related amounts of a contract bill consistent as the user edits them.
 * propertyChanged routes each field change to one of three paths: per-row recalculation of
 * objectentry lines, a full recalculation when the tax mode or currency changes, or two-way
 * linkage between the head totals totalamount, totaltaxamount and totalallamount. When
 * isentrysumamt is on, head totals come only from the rows and manual head edits are ignored.
 * Otherwise istax decides whether the amount with tax or the amount without tax leads. The
 * arithmetic lives in ConPerformTplHelper, and this class refreshes the view and entry counts
 * afterwards.
 */
package kd.conc.conbs.formplugin.tpl;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.conc.conbs.business.helper.ConEntityTplHelper;
import kd.conc.conbs.business.helper.ConPerformTplHelper;
import kd.conc.conbs.common.utils.BigDecimalUtil;

/**
 * 协议内容金额重算
 *
 */
public class AmountCalcPlugin extends AbstractConBillPlugIn {

    @Override
    public void registerListener(EventObject e) {
        // Only the tax-rate picker gets a listener, so beforeF7Select below is reached here for
        // taxrateid alone.
        addBeforeF7SelectListener( "taxrateid");

    }

    @Override
    public void afterBindData(EventObject e) {
        // Runs after data is bound so the entry counts reflect the loaded rows.
        updateObjectEntryCountValues();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        IDataModel model = getModel();
        IDataEntityProperty property = beforeF7SelectEvent.getProperty();
        String name = property.getName();
        ListShowParameter showParameter =
                (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        // Example: a rate active from an earlier day with no expiry date passes, while one
        // expiring on the biztime day itself does not, since the expiry must be strictly later.
        if ("taxrateid".equals(name)) {// 当前业务日期处于税率库的[启用日期 ~ 过期日期]
                Date bizTime = (Date)model.getValue("biztime");
                // 启用日期 <= 当前业务日期
                QFilter activeFilter = new QFilter("activedate", "<=", bizTime);
                // 过期日期为空 或 过期日期 > 当前业务日期
                QFilter expFilter =
                        QFilter.isNull("expdate").or("expdate", ">", bizTime);
                QFilter qFilter = activeFilter.and(expFilter);
                // The filter is appended to the picker's existing list filters rather than
                // replacing them.
                showParameter.getListFilterParameter().getQFilters().add(qFilter);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // A stopChange call on this form silences all linkage below until startChange clears the
        // flag.
        if (isStopChange()) {
            // 联动已暂停
            return;
        }
        String name = e.getProperty().getName();
        // Only the first entry of the change set is used, so a batch change across several rows
        // recalculates just one row.
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        Object oldValue = changeData.getOldValue();
        Object newValue = changeData.getNewValue();
        switch (name) {
            // 税率基础资料变化 带出税率
            case "taxrateid":
                changeTaxRateId((DynamicObject)newValue, rowIndex);
                break;
            // 标的清单分录数量、不含税单价、含税单价、税率变化
            case "qty":
            case "price":
            case "priceandtax":
            case "taxrate":
                calcAmount(rowIndex);
                break;
            // 联动标的清单金额
            case "istax":
            // Switching the tax mode or the settlement currency recalculates every row, not just
            // one.
            case "settlecurrency":
                calcAllAmount();
                break;
            // Turning entry summing on pulls the head totals from the rows; turning it off leaves
            // the head values as they are.
            case "isentrysumamt":
                updateHeadAmountByObjectEntry();
                break;
            // 税额手动录入时 联动 金额
            case "totaltaxamount":
                changeTotalTaxAmount((BigDecimal)oldValue, (BigDecimal)newValue);
                break;
            // 不含税金额，反算手动录入时 联动 含税金额
            case "totalamount":
                changeTotalAmount((BigDecimal)oldValue, (BigDecimal)newValue);
                break;
            // 含税金额，反算手动录入时 联动 不含税金额
            case "totalallamount":
                changeTotalAllAmount((BigDecimal)oldValue, (BigDecimal)newValue);
                break;
            // 标的清单变更类型变化
            case "objectentrychangetype":
                // A new change type on a row reruns both the head sums and the entry counts.
                updateHeadAmountByObjectEntry();
                updateObjectEntryCountValues();
                break;
            default:break;
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        String name = e.getEntryProp().getName();
        // Adding or removing objectentry rows recomputes the head totals and counts; changes to
        // other entries are ignored.
        if ("objectentry".equals(name)) {
            updateHeadAmountByObjectEntry();
            updateObjectEntryCountValues();
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        String name = e.getEntryProp().getName();
        if ("objectentry".equals(name)) {
            updateHeadAmountByObjectEntry();
            updateObjectEntryCountValues();
        }
    }

    /**
     * 判断是否含税
     * @return
     */
    private boolean isTax() {
        // Unboxes istax directly, so the field must hold a Boolean. isentrysumamt below is
        // compared null-safely instead.
        return (boolean)getModel().getValue("istax");
    }

    private boolean isEntrySum() {
        return Boolean.TRUE.equals(getModel().getValue("isentrysumamt"));
    }

    /**
     * 不含税金额变更联动 含税金额 只允许不含税状态下有此业务
     *
     * @param oldValue 变更前
     * @param newValue 变更后
     */
    private void changeTotalAmount(BigDecimal oldValue,BigDecimal newValue) {
        if (isEntrySum()) {
            // 明细求和、不支持手动录入
            return;
        }
        if (isTax()) {
            // 含税状态 含税金额为主 不含税金额联动
            return;
        }
        // An emptied field counts as zero, so the amount with tax is derived from zero and the
        // current tax.
        if (newValue == null) {
            newValue = BigDecimal.ZERO;
        }
        IDataModel model = getModel();
        // The current tax is kept, and the amount with tax is rebuilt from the new amount without
        // tax and that tax.
        model.setValue("totalallamount", ConPerformTplHelper
            .calcAmountAndTaxByTax(newValue, BigDecimalUtil.getNotNull(model.getValue("totaltaxamount"))));
    }

    /**
     * 含税金额变更联动 不含税金额变更 只允许含税状态下有此业务
     *
     * @param oldValue 变更前
     * @param newValue 变更后
     */
    private void changeTotalAllAmount(BigDecimal oldValue, BigDecimal newValue) {
        if (isEntrySum()) {
            // 明细求和、不支持手动录入
            return;
        }
        if (!isTax()) {
            // 不含税状态 不含税金额为主 含税金额联动
            return;
        }
        if (newValue == null) {
            newValue = BigDecimal.ZERO;
        }
        IDataModel model = getModel();
        BigDecimal totalTaxAmount = BigDecimalUtil.getNotNull(model.getValue("totaltaxamount"));
        // The tax may not exceed the amount with tax. Example: tax 10, old value 50, new value 5
        // gives 10 > 5, so the tip shows, and since 10 is not above 50 the old 50 is restored. Had
        // the old value been 8, the amount would instead be rebuilt from totalamount and the tax.
        if (BigDecimalUtil.largeThan(totalTaxAmount, newValue)) {
            // 提示文本：税额应小于等于总金额(含税)。
            getView().showTipNotification(ResManager.loadKDString("税额应小于等于总金额(含税)。", "AmountCalcPlugin_0", "conc-conbs"));
            // 此处含税金额开启手工录入 不直接把不含税金额置成0
            model.setValue("totalallamount",
                BigDecimalUtil.largeThan(totalTaxAmount, oldValue)
                    ? ConPerformTplHelper.calcAmountAndTaxByTax(
                        BigDecimalUtil.getNotNull(model.getValue("totalamount")), totalTaxAmount)
                    : oldValue);
        } else {
            // In range, the tax is kept and the amount without tax is derived from the new amount
            // with tax.
            model.setValue("totalamount", ConPerformTplHelper.calcAmountByTax(newValue, totalTaxAmount));
        }
    }

    /**
     * 税额变更联动 含税金额、不含税金额 总税额 &gt; 总金额（含税）
     */
    private void changeTotalTaxAmount(BigDecimal oldValue, BigDecimal newValue) {
        if (isEntrySum()) {
            // 明细求和、不支持手动录入
            return;
        }
        if (newValue == null) {
            newValue = BigDecimal.ZERO;
        }
        IDataModel model = getModel();
        // 含税状态下 总金额含税->总金额不含税 税额修改
        if (isTax()) {
            // 总金额(含税) 允许为空录入
            BigDecimal totalAllAmount = BigDecimalUtil.getNotNull(model.getValue("totalallamount"));
            // A nonzero tax with a blank amount with tax is rejected; a zero tax passes through.
            if (BigDecimalUtil.isNotZero(newValue) && BigDecimalUtil.isBlank(totalAllAmount)) {
                // 提示文本：请先录入“总金额(含税)”。
                getView().showTipNotification(ResManager.loadKDString("请先录入“总金额(含税)”。", "AmountCalcPlugin_1", "conc-conbs"));
                // 若用于置换的字段置换成了原值 则置成0表清除，若原值为NULL表数据初始状态则跟随置成NULL
                model.setValue("totaltaxamount", oldValue == null ? null : BigDecimal.ZERO);
                return;
            }
            // Example: amount with tax 100, old tax 20, new tax 150. Since 150 exceeds 100 the tip
            // shows, and since 20 does not, 20 is restored; an old tax of 120 would reset the tax
            // to zero.
            if (BigDecimalUtil.largeThan(newValue, totalAllAmount)) {
                // 提示文本：税额应小于等于总金额(含税)。
                getView().showTipNotification(ResManager.loadKDString("税额应小于等于总金额(含税)。", "AmountCalcPlugin_0", "conc-conbs"));
                // 原值同样超出时置成0，否则恢复原值
                model.setValue("totaltaxamount",
                    BigDecimalUtil.largeThan(oldValue, totalAllAmount) ? BigDecimal.ZERO : oldValue);
            } else {
                // In range, the amount with tax stays fixed and the amount without tax is rebuilt
                // from it and the new tax.
                model.setValue("totalamount", ConPerformTplHelper.calcAmountByTax(totalAllAmount, newValue));
            }
        } else {
            // In without-tax mode the amount without tax leads, so a new tax changes only the
            // amount with tax.
            model.setValue("totalallamount",
                ConPerformTplHelper.calcAmountAndTaxByTax(BigDecimalUtil.getNotNull(model.getValue("totalamount")), newValue));
        }
    }

    /**
     * 税率变化
     */
    private void changeTaxRateId(DynamicObject newValue, int rowIndex) {
        // 带出税率值
        getModel().setValue("taxrate", ConEntityTplHelper.getTaxRate(newValue), rowIndex);
    }

    /**
     * 标的清单分录的数量、不含税单价、含税单价、税率变化联动其他金额字段
     */
    private void calcAmount(int rowIndex) {
        IDataModel model = getModel();
        IFormView view = getView();
        // 金额发生联动的标的清单行
        Map<String, BigDecimal> amountCalcResult =
                ConPerformTplHelper.calcAmount(model.getDataEntity(true), rowIndex);
        // The helper works on the raw data entity passed in, not through model.setValue, so the
        // five row fields are refreshed by hand.
        view.updateView("price", rowIndex);
        view.updateView("priceandtax", rowIndex);
        view.updateView("taxamount", rowIndex);
        view.updateView("amount", rowIndex);
        view.updateView("amountandtax", rowIndex);
        updateObjectEntryCountValues();
        // Head totals are resummed only when the helper returns amounts, and then only in
        // entry-sum mode.
        if (!amountCalcResult.isEmpty()) {
            updateHeadAmountByObjectEntry();
        }
    }

    private void calcTotalAmount() {
        IDataModel model = getModel();
        // Each key of the returned map is used as a head field name, so setValue writes each
        // summed total straight into that field.
        Map<String, BigDecimal> cumulativeAmount = ConPerformTplHelper.calcTotalAmount(model.getDataEntity(true));
        Set<Map.Entry<String, BigDecimal>> entries = cumulativeAmount.entrySet();
        for (Map.Entry<String, BigDecimal> item : entries) {
            model.setValue(item.getKey(), item.getValue());
        }
    }

    private void updateHeadAmountByObjectEntry() {
        // Outside entry-sum mode, head totals are user-entered and left untouched.
        if (isEntrySum()) {
            calcTotalAmount();
        }
    }

    /**
     * 不含税、含税联动切换汇聚联动头信息金额
     */
    private void calcAllAmount() {
        IDataModel model = getModel();
        // The helper works on every row for the new mode and returns head totals, which are
        // applied only when entry summing is on.
        Map<String, BigDecimal> headAmountResult = ConPerformTplHelper.calcAllAmount(model.getDataEntity(true));
        if (isEntrySum()) {
            // 更新合同金额（不含税）、合同金额（含税）、总税额的值
            Set<Map.Entry<String, BigDecimal>> entrySet = headAmountResult.entrySet();
            for (Map.Entry<String, BigDecimal> entry : entrySet) {
                model.setValue(entry.getKey(), entry.getValue());
            }
        }
        // The whole objectentry grid is refreshed because any row may have changed.
        getView().updateView("objectentry");
        // 更新数量合计
        updateObjectEntryCountValues();
    }

    private void updateObjectEntryCountValues() {
        // Goes through the base hook, which does nothing in AbstractConBillPlugIn, so counts only
        // update when a subclass overrides it.
        this.updateEntryCountValues("objectentry", "objectentrychangetype",
            "amount", "taxamount", "amountandtax",
            "objrelatedconfirmamount", "objconfirmedamount");
    }
}
