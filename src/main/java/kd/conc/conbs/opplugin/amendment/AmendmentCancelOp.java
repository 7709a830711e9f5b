/*
 * Operation plugin for the amendment bill's unaudit. When the transaction ends it passes all the
 * operation's bills to AmendmentHelper.deleteXlog. onPreparePropertys first adds amdsourcebillid
 * and conmprop to the loaded fields so that those values are present on the bills handed over.
 */
package kd.conc.conbs.opplugin.amendment;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.conc.conbs.business.helper.AmendmentHelper;

/**
 * @description 变更修订单反审核后
 */
public class AmendmentCancelOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("amdsourcebillid");
        e.getFieldKeys().add("conmprop");
    }
    /**
     * @description 删除源单新增的日志记录
     * @param e 操作事务参数
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // A null or empty batch returns at once, so deleteXlog is only called with at least one
        // bill.
        if(e.getDataEntities()==null||e.getDataEntities().length==0) return;
        AmendmentHelper.deleteXlog(e.getDataEntities());
    }
}
