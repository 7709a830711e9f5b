/*
 * Builds logs for bill revisions, adding the same localized reason text to the xreason field
 * whenever a new current-version log header is built; in every other respect it behaves like the
 * base builder.
 */
package kd.conc.conbs.business.change.builder;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * 单据变更日志构造类
 */
public class ReviseXlogBuilder extends AbstractXlogBuilder {
    public ReviseXlogBuilder(DynamicObject srcBill, DynamicObject changeBill, String xLogEntity, String changeStatus, Set<String> needLogFields) {
        super(srcBill, changeBill, xLogEntity, changeStatus);
    }

    @Override
    public void buildHeadBaseInfo() {
        super.buildHeadBaseInfo();
        if(Boolean.TRUE.equals(isNewVersion)){
            curVerXlog.set("xreason", ResManager.loadKDString("单据更正","ReviseXlogBuilder_0","conc-conbs"));
        }
    }

}
