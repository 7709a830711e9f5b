/*
 * Keeps each performance entry row's rate and amount consistent with the contract total, then
 * refreshes the entry's summary bar. The ispayrate flag picks the direction: when it is true,
 * amounts are derived from rates, and otherwise rates are derived from amounts. Data binding,
 * field edits and row additions or deletions all lead into these calculations or into the plain
 * summary refresh. Rows whose change type counts as cancelled are not given a new rate. Model
 * writes are wrapped in stopChange and startChange so that propertyChanged ignores the plugin's
 * own updates.
 */
package kd.conc.conbs.formplugin.tpl;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.conc.conbs.business.helper.PerformAmountHelper;
import kd.conc.conbs.common.enums.ChangeTypeEnum;
import kd.conc.conbs.common.utils.BigDecimalUtil;

/**
 * 履约金额 - 基础插件
 */
public class PerformAmountPlugin extends AbstractConBillPlugIn {

    @Override
    public void afterBindData(EventObject e){
        this.updatePerformEntryCountValues();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        // Returns before the change set is read while the stopChange guard is on, as during the
        // performrate writes in calcAllPerformRate; without this, each of those writes would start
        // another rate calculation.
        if (this.isStopChange()) {
            return;
        }

        // Only the first entry of the change set is read, and its old and new values are used only
        // in the change-type case.
        ChangeData changeData = e.getChangeSet()[0];
        Object oldValue = changeData.getOldValue();
        Object newValue = changeData.getNewValue();
        int rowIndex = changeData.getRowIndex();

        switch (name){
        case "settlecurrency":
            // 结算币种变化，刷新统计栏
            this.updatePerformEntryCountValues();
            break;
        case "performrate":
            this.changePerformRate();
            break;
        case "performamount":
            this.changePerformAmount();
            break;
        case "totalallamount":
            this.changeTotalAllAmount();
            break;
        case "perentrychangetype":
            this.changePerEntryChangeType((String)oldValue, (String)newValue);
            break;
            default:
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        String entryName = e.getEntryProp().getName();
        if ("performentry".equals(entryName)) {
            this.updatePerformEntryCountValues();
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        String entryName = e.getEntryProp().getName();
        if ("performentry".equals(entryName)) {
            IDataModel model = this.getModel();
            Object totalAllAmount = model.getValue("totalallamount");
            // With a contract total, a deleted row reruns the full recalculation for the remaining
            // rows. Without a total there is nothing to derive from, so only the summary is
            // refreshed.
            if(BigDecimalUtil.isNotBlank((BigDecimal)totalAllAmount)){
                this.updatePerformEntry();
            } else {
                this.updatePerformEntryCountValues();
            }
        }
    }

    /**
     * 改变合同总金额，重新计算履约金额和比例
     */
    private void changeTotalAllAmount(){
        this.updatePerformEntry();
    }

    /**
     * 修改了履约比例
     */
    private void changePerformRate(){
        IDataModel model = this.getModel();
        Object totalAllAmount = model.getValue("totalallamount");
        // Amounts can only be derived from rates when a total exists; a blank total leaves amounts
        // as they are and only refreshes the summary.
        if(BigDecimalUtil.isNotBlank((BigDecimal)totalAllAmount)){
            this.calcAllPerformAmount();
        } else {
            this.updatePerformEntryCountValues();
        }
    }

    /**
     * 修改履约金额
     */
    private void changePerformAmount(){
        this.calcAllPerformRate();
    }

    /**
     * 履约变更类型变化
     *
     * @param oldValue 变化前
     * @param newValue 变化后
     */
    private void changePerEntryChangeType(String oldValue, String newValue){
        IDataModel model = this.getModel();
        Object totalAllAmount = model.getValue("totalallamount");
        // Only a move into or out of the cancelled state changes which rows are calculated. Any
        // other change, or a blank total, does nothing here, not even a summary refresh.
        if(ChangeTypeEnum.isCancel(oldValue) || ChangeTypeEnum.isCancel(newValue)){
            if(BigDecimalUtil.isNotBlank((BigDecimal)totalAllAmount)){
                this.updatePerformEntry();
            }
        }
    }

    /**
     * 计算履约比例：履约金额 => 履约比例
     */
    private void calcAllPerformRate(){
        IDataModel model = this.getModel();
        int performEntrySize = model.getEntryRowCount("performentry");
        if(performEntrySize == 0){
            return;
        }

        // 合同总价款
        BigDecimal  totalAllAmount = (BigDecimal)model.getValue("totalallamount");

        // Guard on, so the performrate writes below do not re-enter propertyChanged; it is
        // switched off before the tail and summary steps.
        this.stopChange();
        for (int i = 0; i < performEntrySize; i++) {
            // 履约变更类型！=取消
            if(!ChangeTypeEnum.isCancel((String)model.getValue("perentrychangetype", i))){
                // The rate comes from PerformAmountHelper.calcPerformRate using the total and this
                // row's amount; cancelled rows keep their current rate.
                model.setValue("performrate", PerformAmountHelper.calcPerformRate(totalAllAmount, (BigDecimal)model.getValue("performamount", i)), i);
            }

        }
        this.startChange();
        this.calcTailDiff();
        this.updatePerformEntryCountValues();
    }

    /**
     * 计算履约金额：履约比例 => 履约金额
     */
    private void calcAllPerformAmount(){
        IDataModel model = this.getModel();
        int performEntrySize = model.getEntryRowCount("performentry");
        if(performEntrySize == 0){
            return;
        }

        // The helper is given the data entity rather than working through model.setValue, so each
        // row's rate and amount cells are repainted explicitly below.
        PerformAmountHelper.calcAllPerformAmount(model.getDataEntity(true));
        for (int i = 0; i < performEntrySize; i++) {
            this.getView().updateView("performrate", i);
            this.getView().updateView("performamount", i);
        }
        this.updatePerformEntryCountValues();
    }

    /**
     * 更新合同履约方式规则体模块统计栏
     */
    private void updatePerformEntryCountValues(){
        this.updateEntryCountValues("performentry", "perentrychangetype",
            "performrate", "performamount");
    }

    /**
     * 处理履约明细数据改变
     */
    private void updatePerformEntry(){
        // A null flag counts as false, so rates are derived from amounts unless the flag is
        // explicitly true.
        Boolean isPayRate = (Boolean)this.getModel().getValue("ispayrate");
        if(isPayRate != null && isPayRate){
            this.calcAllPerformAmount();
        } else {
            this.calcAllPerformRate();
        }
    }

    /**
     * 处理尾差数据
     */
    private void calcTailDiff(){
        IDataModel model = this.getModel();
        int performEntrySize = model.getEntryRowCount("performentry");
        if(performEntrySize > 1){
            int lastIndex = PerformAmountHelper.calcTailDiff(model.getDataEntity(true));
            // The helper returns the index of the adjusted row; only a positive index repaints
            // that row's amount and rate.
            if(lastIndex > 0){
                this.getView().updateView("performamount", lastIndex);
                this.getView().updateView("performrate", lastIndex);
            }
        }
    }
}
