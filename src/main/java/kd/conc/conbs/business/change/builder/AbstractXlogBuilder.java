/*
 * Base builder for change-log records of a source bill: one record per source-bill version, with
 * header identity fields and one entry row per changed field, plus a version-0 record that keeps
 * each field's original value. The constructor asks XlogHelper for the latest version and either
 * creates a new current-version record at that version plus one, or reloads the existing record by
 * source id and version. Callers then set valueMap and call buildFirstVersionLog,
 * buildHeadBaseInfo and buildEntry, which edit the records held in firstVerXlog and curVerXlog.
 * Rows are matched across records by rowid and fieldkey joined into one string, the same form as
 * the valueMap keys.
 */
package kd.conc.conbs.business.change.builder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.conc.conbs.business.change.XlogHelper;
import kd.conc.conbs.business.change.pojo.LogEntryInfo;
import kd.mpscmm.msbd.common.utils.CommonUtils;

/**
 * 变更日志构造类
 */
public abstract class AbstractXlogBuilder {
    /**
     * 源单据
     */
    protected DynamicObject srcBill;
    /**
     * 变更单据
     */
    protected DynamicObject changeBill;
    /**
     * 第一个版本的变更日志对象
     */
    protected DynamicObject firstVerXlog;
    /**
     * 当前版本的变更日志对象
     */
    protected DynamicObject curVerXlog;
    /**
     * 变更日志实体
     */
    protected String xLogEntity = "plat_xbilllog";
    /**
     * 变更日志中源关联单据的版本
     */
    protected Integer srcBillVersion;
    /**
     * 是否生成新版本变更日志
     */
    protected Boolean isNewVersion = Boolean.TRUE;
    /**
     * 单据的变更状态
     */
    protected String changeStatus;
    /**
     * key:单据行标识+字段标识  value:变更日志实体分录信息
     */
    protected Map<String, LogEntryInfo> valueMap = new LinkedHashMap<>(8);

    /**
     * 变更日志构造
     * @param srcBill 源对象
     * @param changeBill 变更对象
     * @param xLogEntity 日志实体
     * @param changeStatus 变更状态
     */
    public AbstractXlogBuilder(DynamicObject srcBill, DynamicObject changeBill, String xLogEntity, String changeStatus){
        // With a null srcBill the version fields are left unset and curVerXlog stays null.
        this.changeStatus = changeStatus;
        this.srcBill = srcBill;
        this.changeBill = changeBill;
        // A null entity name keeps the default log entity.
        if(xLogEntity != null){
            this.xLogEntity = xLogEntity;
        }
        if (srcBill != null){
            Map<String, Object> latestVersion = XlogHelper.getLatestVersion(srcBill.getPkValue(), this.xLogEntity);
            srcBillVersion = (Integer) latestVersion.get("srcbillversion");
            isNewVersion = (Boolean) latestVersion.get("isNewVersion");
            if(Boolean.TRUE.equals(isNewVersion)){
                // E.g. latest stored version 3 with isNewVersion true gives a new record for
                // version 4; the header is filled later by buildHeadBaseInfo.
                srcBillVersion += 1;
                EntityType xlogdt = MetadataServiceHelper.getDataEntityType(this.xLogEntity);
                curVerXlog = new DynamicObject(xlogdt);
            } else {
                QFilter q1 = new QFilter("srcbillid", "=",srcBill.getPkValue());
                QFilter q2 = new QFilter("srcbillversion", "=",srcBillVersion);
                // Reuses the record already stored for this source bill and version, whose
                // existing rows buildEntry then merges with.
                curVerXlog = BusinessDataServiceHelper.loadSingleFromCache(this.xLogEntity, new QFilter[]{q1,q2});
            }
        }
    }

    /**
     * 构建表头基本信息
     */
    public void buildHeadBaseInfo() {
        // Identity fields are written only on a new record; a reloaded record already holds them.
        if(Boolean.TRUE.equals(isNewVersion)){
            curVerXlog.set("srcbillid", srcBill.getPkValue());
            curVerXlog.set("srcbillentity", srcBill.getDataEntityType().getName());
            curVerXlog.set("srcbillno", srcBill.getString(((BillEntityType)srcBill.getDataEntityType()).getBillNo()));
            curVerXlog.set("srcbillversion", srcBillVersion);
        }
        curVerXlog.set("changestatus", changeStatus);
        // Each call overwrites creator and biztime with the current user and time.
        DynamicObject changer = BusinessDataServiceHelper.loadSingleFromCache(UserServiceHelper.getCurrentUserId(),"bos_user");
        curVerXlog.set("creator",changer);
        curVerXlog.set("biztime", TimeServiceHelper.now());
    }

    /**
     * 构建分录，如果已经存在的则更新，不存在则新增
     */
    public void buildEntry() {
        // Maps each existing row's key to its position in the collection, so matching rows can be
        // found and removed by index.
        DynamicObjectCollection entrys = curVerXlog.getDynamicObjectCollection("entryentity");
        Map<String, Integer> fieldsMap = new HashMap<>(8);
        int i = 0;
        for (DynamicObject entry : entrys) {
            fieldsMap.put(entry.getString("rowid") + entry.getString("fieldkey"), i++);
        }
        Iterator<Map.Entry<String, LogEntryInfo>> it = valueMap.entrySet().iterator();
        List<Integer> indexesToRemove = new ArrayList<>();
        Map.Entry<String, LogEntryInfo> row;
        while (it.hasNext()) {
            row = it.next();
            LogEntryInfo logEntryInfo = row.getValue();
            // A key not yet logged gets a new row holding both the before and the after value.
            if (fieldsMap.get(row.getKey()) == null) {
                DynamicObject entry = entrys.addNew();
                entry.set("rowid", logEntryInfo.getRowid());
                entry.set("parentid", logEntryInfo.getParentid());
                entry.set("entrykey", logEntryInfo.getEntryKey());
                entry.set("fieldkey", logEntryInfo.getFieldkey());
                entry.set("beforevalue", logEntryInfo.getBeforeValue());
                entry.set("aftervalue", logEntryInfo.getAfterValue());
                entry.set("changetype", logEntryInfo.getChangetype());
            } else {
                DynamicObject entry = entrys.get(fieldsMap.get(row.getKey()));
                //记录字段修改
                if(StringUtils.isNotBlank(logEntryInfo.getFieldkey())){
                    // If the new after value differs from the row's stored before value, the row
                    // is updated; otherwise the field is back at its original value and the row is
                    // queued for removal, e.g. before "A", after "A".
                    if(CommonUtils.isRealChanged(logEntryInfo.getAfterValue(),entry.getString("beforevalue"))){
                        entry.set("aftervalue", logEntryInfo.getAfterValue());
                        entry.set("changetype", logEntryInfo.getChangetype());
                    }else {
                        indexesToRemove.add(fieldsMap.get(row.getKey()));
                    }
                }

            }
        }
        if (indexesToRemove.size() > 0){
            // Removing from the highest index down keeps earlier indexes valid, e.g. for [1, 3],
            // row 3 goes first and then row 1.
            indexesToRemove.sort(Comparator.naturalOrder());
            int index;
            for(int k = indexesToRemove.size()-1;k>=0;k--){
                index = indexesToRemove.get(k);
                entrys.remove(index);
            }
        }
    }

    /**
     * 构建第一条变更日志
     */
    public void buildFirstVersionLog() {
        DynamicObjectCollection entrys;
        QFilter q1 = new QFilter("srcbillid", "=",srcBill.getPkValue());
        QFilter q2;
        // These two log entities are filtered with version as the string "0"; all others use the
        // number 0.
        if("pm_xpurplanbilllog".equals(xLogEntity) || "pm_xpurapplybilllog".equals(xLogEntity)){
            q2 = new QFilter("srcbillversion", "=","0");
        }else {
            q2 = new QFilter("srcbillversion", "=",0);
        }
        firstVerXlog = BusinessDataServiceHelper.loadSingleFromCache(xLogEntity, new QFilter[]{q1,q2});
        // A missing version-0 record is created here; it is persisted only when the director saves
        // it.
        if(firstVerXlog == null){
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(xLogEntity);
            firstVerXlog = new DynamicObject(dataEntityType);
            firstVerXlog.set("srcbillid", srcBill.getPkValue());
            firstVerXlog.set("srcbillentity", srcBill.getDataEntityType().getName());
            firstVerXlog.set("srcbillno", srcBill.getString(((BillEntityType)srcBill.getDataEntityType()).getBillNo()));
            firstVerXlog.set("srcbillversion", 0);
        }
        // Keys already in the version-0 record are skipped, so the first original value recorded
        // for a field is never overwritten.
        Set<String> fields = new HashSet<>(8);
        entrys = firstVerXlog.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entrys) {
            fields.add(entry.getString("rowid") + entry.getString("fieldkey"));
        }
        Iterator<Map.Entry<String, LogEntryInfo>> it = valueMap.entrySet().iterator();
        Map.Entry<String, LogEntryInfo> row;
        while(it.hasNext()){
            row = it.next();
            if(!fields.contains(row.getKey())){
                LogEntryInfo logEntryInfo = row.getValue();
                DynamicObject entry = entrys.addNew();
                entry.set("rowid", logEntryInfo.getRowid());
                entry.set("parentid", logEntryInfo.getParentid());
                entry.set("entrykey", logEntryInfo.getEntryKey());
                entry.set("fieldkey", logEntryInfo.getFieldkey());
                entry.set("beforevalue", logEntryInfo.getBeforeValue());
                // Both values are set to the before value, so the version-0 row shows the original
                // state on both sides.
                entry.set("aftervalue", logEntryInfo.getBeforeValue());
            }
        }
    }

    public DynamicObject getFirstVerXlog() {
        return firstVerXlog;
    }

    public DynamicObject getCurVerXlog() {
        return curVerXlog;
    }

    public void setValueMap(Map<String, LogEntryInfo> valueMap) {
        // Stores the caller's map itself, so later changes to it affect the builder.
        this.valueMap = valueMap;
    }

    public String getChangeStatus() {
        return changeStatus;
    }
}
