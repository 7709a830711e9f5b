/*
 * Operation plugin that, on the "signfinish" operation, writes amendment data back to the source
 * bills and logs the change. beforeExecuteOperationTransaction caches two JSON configurations in
 * the operation option: bill-entry info and write-back properties. endOperationTransaction parses
 * both into maps and passes them with the bills to AmendmentHelper.wbSBill, which returns the
 * source bills to save. After saving, each amendment is matched to its source bill through
 * amdsourcebillid, and a CHANGED log entry is written for it.
 */
package kd.conc.conbs.opplugin.amendment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.conc.conbs.business.helper.AmendmentHelper;
import kd.conc.conbs.common.enums.ChangeStatusEnum;

/**
 * @description 变更修订单签章完成后
 */
public class AmendmentSingFinishOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("amdsourcebillid");
        e.getFieldKeys().add("conmprop");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        //多次使用的参数提前读
        getOption().setVariableValue("billEntryInfo", AmendmentHelper.getBillEntryInfo());
        getOption().setVariableValue("wbProps", AmendmentHelper.getWritebackProps());
    }

    /**
     * @description 变更数据写入源单
     * @param e 操作事务对象
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        //单据操作key
        if (!"signfinish".equals(e.getOperationKey())) return;
        DynamicObject[] bills = e.getDataEntities();
        String billEntryInfo = getOption().getVariableValue("billEntryInfo");
        // The JSON is parsed as a raw Map, so the declared nested generic types are not checked at
        // runtime.
        Map<String, Map<String, String>> billEntryInfoMap = SerializationUtils.fromJsonString(billEntryInfo, Map.class);
        String wbProps = getOption().getVariableValue("wbProps");
        Map<String, List<String>> wbPropsMap = SerializationUtils.fromJsonString(wbProps, Map.class);
        //获取源单数据
        DynamicObject[] srcBills = AmendmentHelper.wbSBill(bills, billEntryInfoMap, wbPropsMap);
        if (srcBills != null && srcBills.length > 0) {
            //变更回写--记录修改日志
            Map<Long, DynamicObject> srcBillMap = new HashMap<>(8);
            for (DynamicObject srcBill : srcBills) {
                // Keys are primary keys cast to Long; the lookup below passes getLong's long,
                // which autoboxes to a matching Long.
                srcBillMap.put((Long) srcBill.getPkValue(), srcBill);
            }
            // The write-back is persisted before any log entry is created.
            SaveServiceHelper.save(srcBills);
            for(DynamicObject bill:bills){
                DynamicObject srcBill=srcBillMap.get(bill.getLong("amdsourcebillid"));
                // An amendment whose source bill was not returned by wbSBill gets no log entry.
                if(srcBill!=null) {
                    // An empty field list is passed here, whereas save and submit pass the
                    // configured logfields.
                    AmendmentHelper.saveChangeXlog(srcBill, bill, ChangeStatusEnum.CHANGED.getValue(),new ArrayList<>());
                }
            }
        }
    }
}
