/*
 * Walks a source bill and its revised copy level by level and records each field difference as a
 * LogEntryInfo in the inherited resultMap. compareDiff takes one LevelFieldsInfo node and a pair
 * of matching objects, logs that node's fields, then pairs the child entry rows by primary key and
 * recurses with the parent's primary key. A row on both sides yields updates, a row only in the
 * revised bill yields additions, and a row only in the source yields cancellations. Revised rows
 * without a primary key get a new id during the walk, so the revised bill is modified.
 */
package kd.conc.conbs.business.change.comparator;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.servicehelper.DBServiceHelper;
import kd.conc.conbs.business.change.XlogHelper;
import kd.conc.conbs.business.change.pojo.LevelFieldsInfo;
import kd.conc.conbs.business.change.pojo.LogEntryInfo;
import kd.mpscmm.msbd.common.enums.ChangeTypeEnum;
import kd.mpscmm.msbd.common.utils.CommonUtils;

/**
 * 修订单据的比较实现类
 */
public class ReviseBillComparator extends AbstractBillComparator {

    /**
     * Stores the inputs in inherited fields; compareDiff reads neither bill itself and works only
     * on the objects passed to it.
     */
    public ReviseBillComparator(DynamicObject srcBill, DynamicObject changeBill, Set<String> logFields) {
        this.logFields = logFields;
        this.srcBill = srcBill;
        this.changeBill = changeBill;
    }

    /**
     * 比较数据差异
     */
    @Override
    protected boolean compareDiff(LevelFieldsInfo levelFields, DynamicObject srcDyn, DynamicObject changeDyn, Object parentId) {
        // A missing level, or a pair where both objects are missing, has nothing to compare and
        // reports no difference.
        if (CommonUtils.isNull(levelFields)) {
            return false;
        }
        if (srcDyn == null && changeDyn == null) {
            return false;
        }
        // Differences of this object alone, keyed by row id plus field key: row 1001 and field qty
        // give 1001qty. For the bill head the row id is empty, so the key is the field key alone.
        Map<String, LogEntryInfo> curDiffMap = new LinkedHashMap<>(8);
        if (srcDyn != null && changeDyn != null) {
            String entryKey = srcDyn.getDataEntityType() instanceof EntryType ? srcDyn.getDataEntityType().getName() : "";
            String rowid = srcDyn.getDataEntityType() instanceof EntryType ? srcDyn.getPkValue().toString() : "";
            DynamicObjectType dynType = srcDyn.getDynamicObjectType();
            for (String field : levelFields.getFields()) {
                // Only fields that XlogHelper.compareField does not treat as equal are logged,
                // with both sides shown as display text shortened by subStringValue.
                if (!XlogHelper.compareField(srcDyn.get(field), changeDyn.get(field))) {
                    String oldValue = XlogHelper.displayFieldValue(srcDyn.get(field), dynType.getProperty(field));
                    String newValue = XlogHelper.displayFieldValue(changeDyn.get(field), dynType.getProperty(field));
                    oldValue = XlogHelper.subStringValue(oldValue);
                    newValue = XlogHelper.subStringValue(newValue);

                    LogEntryInfo log = new LogEntryInfo(rowid, parentId.toString(), entryKey, field, oldValue, newValue, ChangeTypeEnum.UPDATE.getValue());
                    curDiffMap.put(rowid + field, log);
                }
            }
        } else if (srcDyn == null && changeDyn != null) {
            String entryKey = changeDyn.getDataEntityType() instanceof EntryType ? changeDyn.getDataEntityType().getName() : "";
            String rowid = changeDyn.getDataEntityType() instanceof EntryType ? changeDyn.getPkValue().toString() : "";
            DynamicObjectType dynType = changeDyn.getDynamicObjectType();
            for (String field : levelFields.getFields()) {
                String newValue = XlogHelper.displayFieldValue(changeDyn.get(field), dynType.getProperty(field));
                newValue = XlogHelper.subStringValue(newValue);
                // Added rows skip fields whose display text is blank or "0", so a new row with
                // only empty or zero fields logs nothing.
                if (StringUtils.isNotBlank(newValue) && !"0".equals(newValue)) {
                    LogEntryInfo newLog = new LogEntryInfo(rowid, parentId.toString(), entryKey, field, null, newValue, ChangeTypeEnum.ADDNEW.getValue());
                    curDiffMap.put(rowid + field, newLog);
                }

            }
        } else {//srcDyn != null
            String entryKey = srcDyn.getDataEntityType() instanceof EntryType ? srcDyn.getDataEntityType().getName() : "";
            String rowid = srcDyn.getDataEntityType() instanceof EntryType ? srcDyn.getPkValue().toString() : "";
            DynamicObjectType dynType = srcDyn.getDynamicObjectType();
            // A row found only in the source is logged as cancelled for every field of the level,
            // whatever its old value.
            for (String field : levelFields.getFields()) {
                String oldValue = XlogHelper.displayFieldValue(srcDyn.get(field), dynType.getProperty(field));
                oldValue = XlogHelper.subStringValue(oldValue);
                LogEntryInfo oldLog = new LogEntryInfo(rowid, parentId.toString(), entryKey, field, oldValue, null, ChangeTypeEnum.CANCEL.getValue());
                curDiffMap.put(rowid + field, oldLog);
            }

        }
        if (curDiffMap.size() > 0) {
            resultMap.putAll(curDiffMap);
        }
        boolean isHasSon = false;
        if (levelFields.getNextLeves() != null) {
            for (LevelFieldsInfo level : levelFields.getNextLeves()) {
                String entryKey = level.getCurrentApKey();
                DynamicObjectCollection srcEntry = srcDyn == null ? null : srcDyn.getDynamicObjectCollection(entryKey);
                DynamicObjectCollection changeEntry = changeDyn == null ? null : changeDyn.getDynamicObjectCollection(entryKey);
                Map<Object, DynamicObject> srcPkMap = new LinkedHashMap<>(8);
                Map<Object, DynamicObject> changePkMap = new LinkedHashMap<>(8);
                if (srcEntry != null) {
                    for (DynamicObject entry : srcEntry) {
                        srcPkMap.put(entry.getPkValue(), entry);
                    }
                }
                if (changeEntry != null) {
                    for (DynamicObject entry : changeEntry) {
                        // A revised row with a null or 0 primary key is new. It gets a fresh
                        // global id written into its id field so it can be keyed, and with no
                        // source match it is logged as an addition.
                        if (entry.getPkValue() == null || entry.getPkValue().equals(0L)) {
                            long id = DBServiceHelper.genGlobalLongId();
                            entry.set("id", id);
                            changePkMap.put(id, entry);
                        } else {
                            changePkMap.put(entry.getPkValue(), entry);
                        }

                    }
                }
                // Source keys come first, then keys found only in the revised bill; either row of
                // a pair may be null.
                Set<Object> pks = new LinkedHashSet<>(8);
                pks.addAll(srcPkMap.keySet());
                pks.addAll(changePkMap.keySet());
                // The early return above guarantees changeDyn is non-null whenever srcDyn is null.
                Object ptId = srcDyn == null ? changeDyn.getPkValue() : srcDyn.getPkValue();
                for (Object id : pks) {
                    boolean isDiff = compareDiff(level, srcPkMap.get(id), changePkMap.get(id), ptId);
                    if (isDiff) {
                        isHasSon = true;
                    }
                }
            }
            // An entry row with no changes of its own but with changed child rows still gets an
            // UPDATE marker, with an empty field key and empty values, keyed by its primary key
            // alone. The head object gets no such marker.
            if (curDiffMap.size() == 0 && isHasSon) {
                if (srcDyn != null && srcDyn.getDataEntityType() instanceof EntryType) {
                    LogEntryInfo entryLog = new LogEntryInfo(srcDyn.getPkValue().toString(), parentId.toString(), srcDyn.getDataEntityType().getName(), "", "", "", ChangeTypeEnum.UPDATE.getValue());
                    resultMap.put(srcDyn.getPkValue().toString(), entryLog);
                }
            }
        }
        if (curDiffMap.size() > 0 || isHasSon) {
            return true;
        } else {
            return false;
        }
    }
}
