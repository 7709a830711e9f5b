/*
 * Uses a bill comparator and a change-log builder to produce and persist change-log records for a
 * source bill. constructXlog chooses one of three paths from the builder's change status and the
 * stored status of the current log. It either refreshes only the header, or runs a full diff that
 * fills both the version-0 log and the current-version log. saveXlog must run after constructXlog;
 * it saves whichever logs were produced in one transaction, so a failure on the second save also
 * undoes the first.
 */
package kd.conc.conbs.business.change;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.conc.conbs.business.change.builder.AbstractXlogBuilder;
import kd.conc.conbs.business.change.comparator.AbstractBillComparator;
import kd.mpscmm.msbd.changemodel.common.enums.BizChangeStatusEnum;

/**
 * 变更日志指挥者类
 */
public class XlogDirector {
    /**
     * 比较差异类
     */
    private AbstractBillComparator comparator;
    /**
     * 变更日志对象构造类
     */
    private AbstractXlogBuilder builder;
    /**
     * 第一个版本的变更日志对象
     */
    protected DynamicObject firstVerXlog;
    /**
     * 当前版本的变更日志对象
     */
    protected DynamicObject curVerXlog;

    public XlogDirector(AbstractXlogBuilder builder, AbstractBillComparator comparator){
        this.comparator = comparator;
        this.builder = builder;
    }

    /**
     * 依据变更状态，判断是否需要构造变更日志对象
     */
    public void constructXlog(){
        // With no builder or comparator both log fields stay null, and saveXlog then saves
        // nothing.
        if(builder == null || comparator == null){
            return;
        }
        DynamicObject xlog = builder.getCurVerXlog();
        //正在变更且日志已提交时，只更新日志表头信息
        if (BizChangeStatusEnum.REVISING.getValue().equals(builder.getChangeStatus()) && BizChangeStatusEnum.SUBMIT.getValue().equals(xlog.getString("changestatus"))) {
            // A submitted log that is being revised keeps its entry rows; only header fields such
            // as change status, creator and time are rewritten.
            builder.buildHeadBaseInfo();
            curVerXlog = builder.getCurVerXlog();
        } else if (BizChangeStatusEnum.CHANGED.getValue().equals(builder.getChangeStatus())) {
            builder.buildHeadBaseInfo();
            curVerXlog = builder.getCurVerXlog();
        } else {
            // compareDiff must run before getResultMap is read.
            comparator.compareDiff();
            //没有差异时不构造日志
            if (comparator.getResultMap().size() == 0){
                // Returning here leaves both log fields null, so no log is saved for an unchanged
                // bill.
                return;
            }
            builder.setValueMap(comparator.getResultMap());
            // valueMap must be set before the build steps that read it, and the version-0 log must
            // exist before buildEntry, which in ChangeXlogBuilder prunes its rows.
            builder.buildFirstVersionLog();
            builder.buildHeadBaseInfo();
            builder.buildEntry();
            firstVerXlog = builder.getFirstVerXlog();
            curVerXlog = builder.getCurVerXlog();
        }
    }

    /**
     * 保存日志
     */
    public void saveXlog() {
        try (TXHandle h = TX.required()) {
            try {
                if (firstVerXlog != null) {
                    SaveServiceHelper.save(new DynamicObject[]{this.firstVerXlog});
                }
                if (curVerXlog != null) {
                    SaveServiceHelper.save(new DynamicObject[]{this.curVerXlog});
                }
            } catch (Exception e) {
                // Marks the transaction for rollback and rethrows, so a failed save is not
                // committed.
                h.markRollback();
                throw e;
            }
        }
    }

    public DynamicObject getFirstVerXlog() {
        return firstVerXlog;
    }

    public DynamicObject getCurVerXlog() {
        return curVerXlog;
    }

}
