/*
 * Builds logs for a change bill: a new current-version header also gets the change bill's id,
 * entity name and bill number. After the base entry merge, unless the status is CHANGED, rows
 * whose key is no longer in the diff are removed from the current log. Matching rows in the
 * version-0 log are removed too, but only when their before value equals that of the stale current
 * row.
 */
package kd.conc.conbs.business.change.builder;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BillEntityType;
import kd.mpscmm.msbd.changemodel.common.enums.BizChangeStatusEnum;

/**
 * 变更归档
 */
public class ChangeXlogBuilder extends AbstractXlogBuilder {
    public ChangeXlogBuilder(DynamicObject srcBill, DynamicObject changeBill, String xLogEntity, String changeStatus) {
        super(srcBill, changeBill, xLogEntity, changeStatus);
    }

    @Override
    public void buildHeadBaseInfo() {
        super.buildHeadBaseInfo();
        // A reloaded record already carries these change-bill fields.
        if(Boolean.TRUE.equals(isNewVersion)){
            curVerXlog.set("xbillid", changeBill.getPkValue());
            curVerXlog.set("xbillentity", changeBill.getDataEntityType().getName());
            curVerXlog.set("xbillno", changeBill.getString(((BillEntityType)changeBill.getDataEntityType()).getBillNo()));
        }
    }

    @Override
    public void buildEntry() {
        // The base merge runs first, so pruning sees rows that were just added or updated.
        super.buildEntry();
        if (!BizChangeStatusEnum.CHANGED.getValue().equals(changeStatus)){
            DynamicObjectCollection entrys = curVerXlog.getDynamicObjectCollection("entryentity");
            if (entrys != null) {
                // Collects current rows whose key is absent from valueMap, i.e. fields logged
                // earlier that are no longer different.
                Map<String, DynamicObject> needClearEntryMap = new HashMap<>(8);
                for (DynamicObject entry : entrys) {
                    String key = entry.getString("rowid") + entry.getString("fieldkey");
                    if(valueMap.get(key) == null){
                        needClearEntryMap.put(key,entry);
                    }
                }
                // firstVerXlog is set only if buildFirstVersionLog ran earlier, as the director
                // does before buildEntry.
                if(firstVerXlog != null){
                    Iterator<DynamicObject> entryIt;
                    DynamicObjectCollection firstXlogEntry = firstVerXlog.getDynamicObjectCollection("entryentity");
                    entryIt = firstXlogEntry.iterator();
                    DynamicObject entry;
                    while(entryIt.hasNext()) {
                        entry = entryIt.next();
                        String key = entry.getString("rowid") + entry.getString("fieldkey");
                        DynamicObject clearEntry = needClearEntryMap.get(key);
                        if (clearEntry != null) {
                            String beforeValue = clearEntry.getString("beforevalue");
                            // E.g. a stale current row and a version-0 row that both have before
                            // value "A" cause the version-0 row to be removed; a null before value
                            // keeps it.
                            if (beforeValue != null && beforeValue.equals(entry.getString("beforevalue"))) {
                                //第一条日志和当前日志的前值一致时，排除该条日志
                                entryIt.remove();
                            }
                        }
                    }
                }
                // The stale rows are then removed from the current log itself.
                Iterator<DynamicObject> entryIt = entrys.iterator();
                while(entryIt.hasNext()) {
                    DynamicObject entry = entryIt.next();
                    String key = entry.getString("rowid") + entry.getString("fieldkey");
                    if(valueMap.get(key) == null){
                        entryIt.remove();
                    }
                }
            }
        }
    }
}
