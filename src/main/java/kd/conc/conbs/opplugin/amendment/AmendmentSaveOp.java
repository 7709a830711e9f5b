/*
 * Operation plugin that, after save, records a change log for amendment bills whose conmprop is
 * "C". beforeExecuteOperationTransaction runs first and stores the comma-separated log field list
 * in the operation option under "logfields". endOperationTransaction reads that list back for each
 * matching bill. For each such bill, the source bill and the saved amendment are reloaded and
 * passed to saveChangeXlog with the BizChangeStatusEnum CHANGING status.
 */
package kd.conc.conbs.opplugin.amendment;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.conc.conbs.business.helper.AmendmentHelper;
import kd.mpscmm.msbd.changemodel.common.enums.BizChangeStatusEnum;

/**
 * @description 变更修订单页面保存后
 */
public class AmendmentSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("amdsourcebillid");
        e.getFieldKeys().add("conmprop");
    }
    /**
     * Reading the configuration once here lets every bill in the batch reuse the same value
     * instead of querying it per bill.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e){
        //多次使用提前读配置
        getOption().setVariableValue("logfields", AmendmentHelper.getLogFields());
    }
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        if(e.getDataEntities()==null||e.getDataEntities().length==0) return;
        DynamicObject[] bills=e.getDataEntities();
        for(int i=0;i<bills.length;i++) {
            DynamicObject bill=bills[i];
            String conmprop = bill.getString("conmprop");
            // Bills with any other conmprop value, including null, are skipped and get no log.
            if("C".equals(conmprop)) {
                //合同文本变更时记录变更日志
                long sourceBillId = bill.getLong("amdsourcebillid");
                // The source id is looked up under the amendment's own entity type, so the source
                // bill must be of that same type.
                DynamicObject srcBill = BusinessDataServiceHelper.loadSingle(sourceBillId, bill.getDataEntityType().getName());
                DynamicObject xBill = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), bill.getDataEntityType().getName());
                // For example, a value of "name,amount" is split into the list [name, amount], the
                // fields handed to the log.
                String logfields = getOption().getVariableValue("logfields");
                AmendmentHelper.saveChangeXlog(srcBill, xBill, BizChangeStatusEnum.CHANGING.getValue(), Arrays.asList(logfields.split(",")));
            }
        }
    }
}
