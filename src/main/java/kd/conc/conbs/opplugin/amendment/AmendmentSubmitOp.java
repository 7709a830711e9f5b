/*
 * Operation plugin that, after submit, records a change log for amendment bills whose conmprop is
 * "C". beforeExecuteOperationTransaction caches the comma-separated log field list under
 * "logfields" in the operation option, and endOperationTransaction reads it for each matching
 * bill. For each such bill, the source bill found by amdsourcebillid and the amendment itself are
 * reloaded and passed to saveChangeXlog with the ChangeStatusEnum CHANGING status.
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
import kd.conc.conbs.common.enums.ChangeStatusEnum;

/**
 * @description 变更修订单提交事务后插件
 */
public class AmendmentSubmitOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("amdsourcebillid");
        e.getFieldKeys().add("conmprop");
    }
    /**
     * The configuration is fetched once per operation so that every bill in the batch shares one
     * value.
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
            // Bills with any other conmprop value, including null, produce no log.
            if("C".equals(conmprop)) {
                //合同文本变更时记录变更日志
                long sourceBillId = bill.getLong("amdsourcebillid");
                // The source id is loaded with the amendment's entity type, so source and
                // amendment must share that type.
                DynamicObject srcBill = BusinessDataServiceHelper.loadSingle(sourceBillId, bill.getDataEntityType().getName());
                DynamicObject xBill = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), bill.getDataEntityType().getName());
                // For example, "name,amount" becomes the list [name, amount] of fields to log.
                String logfields = getOption().getVariableValue("logfields");
                AmendmentHelper.saveChangeXlog(srcBill, xBill, ChangeStatusEnum.CHANGING.getValue(), Arrays.asList(logfields.split(",")));
            }
        }
    }
}
