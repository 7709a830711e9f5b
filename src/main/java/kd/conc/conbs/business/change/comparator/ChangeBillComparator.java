/*
 * Compares a source bill with its change bill, starting at the header and then descending through
 * every nested entry level, and records one LogEntryInfo per changed field in the inherited
 * resultMap. entryAndOp tells, for each entry, which field holds a row's change type and which
 * holds its source row id; rows are paired on that id. Each recursive call reports whether it or
 * any descendant changed, so a source row whose only changes lie in its sub-entries still gets a
 * row-level log.
 */
package kd.conc.conbs.business.change.comparator;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.servicehelper.DBServiceHelper;
import kd.conc.conbs.business.change.XlogHelper;
import kd.conc.conbs.business.change.pojo.LevelFieldsInfo;
import kd.conc.conbs.business.change.pojo.LogEntryInfo;
import kd.mpscmm.msbd.changemodel.common.enums.BizChangeTypeEnum;
import kd.mpscmm.msbd.common.enums.ChangeTypeEnum;
import kd.mpscmm.msbd.common.utils.CommonUtils;

/**
 * @description 比较原单据与变更单据
 */
public class ChangeBillComparator extends AbstractBillComparator {

    /**
     * 主表和分录的状态、srcid和原表主键的相对字段的绑定
     */
    private Map<String, Map<String,String>> entryAndOp;


    public ChangeBillComparator(DynamicObject srcBill, DynamicObject changeBill, Set<String> logFields,Map<String, Map<String,String>> entryAndOp) {
        this.logFields = logFields;
        this.srcBill = srcBill;
        this.changeBill = changeBill;
        this.entryAndOp = entryAndOp;
    }

    @Override
    protected boolean compareDiff(LevelFieldsInfo levelFields, DynamicObject srcDyn, DynamicObject changeDyn,Object parentId) {
        // A null change row, such as a source row with no counterpart, ends the branch with no log
        // and no descent into its children.
        if(CommonUtils.isNull(levelFields) || changeDyn == null || entryAndOp == null){
            return false;
        }

        DynamicObjectType dynType = changeDyn.getDynamicObjectType();
        Map<String, LogEntryInfo> curDiffMap = new LinkedHashMap(8);

        // Entry rows are logged according to the change type they carry, while the header in the
        // else branch is compared field by field.
        if(changeDyn.getDataEntityType() instanceof EntryType){

            if(entryAndOp.size() > 0 && entryAndOp.get(changeDyn.getDataEntityType().getName()) != null){

                String entryKey = changeDyn.getDataEntityType().getName();
                String entryChangeType = entryAndOp.get(entryKey).get("changetype");

                if(StringUtils.isNotBlank(entryChangeType)){
                    // Only differing fields are logged, keyed by source row id plus field key; for
                    // example, row 1001 with field qty going from 5 to 6 gives key "1001qty".
                    if( BizChangeTypeEnum.UPDATE.getValue().equals(changeDyn.getString(entryChangeType)) && srcDyn != null){
                        String rowid = srcDyn.getPkValue().toString();
                        for(String field:levelFields.getFields()){
                            if(!XlogHelper.compareField(srcDyn.get(field),changeDyn.get(field))){
                                String oldValue = XlogHelper.displayFieldValue(srcDyn.get(field),dynType.getProperty(field));
                                String newValue = XlogHelper.displayFieldValue(changeDyn.get(field),dynType.getProperty(field));
                                oldValue = XlogHelper.subStringValue(oldValue);
                                newValue = XlogHelper.subStringValue(newValue);
                                LogEntryInfo oldLog = new LogEntryInfo(rowid,parentId.toString(),entryKey,field,oldValue,newValue, ChangeTypeEnum.UPDATE.getValue());
                                curDiffMap.put(rowid+field,oldLog);
                            }
                        }
                    }
                    // A cancelled row logs every compared field with its old value and a null new
                    // value.
                    if( BizChangeTypeEnum.CANCEL.getValue().equals(changeDyn.getString(entryChangeType))&& srcDyn != null){
                        String rowid = srcDyn.getPkValue().toString();
                        for(String field:levelFields.getFields()){
                            String oldValue = XlogHelper.displayFieldValue(srcDyn.get(field),dynType.getProperty(field));
                            oldValue = XlogHelper.subStringValue(oldValue);
                            LogEntryInfo oldLog = new LogEntryInfo(rowid,parentId.toString(),entryKey,field,oldValue,null, ChangeTypeEnum.CANCEL.getValue());
                            curDiffMap.put(rowid+field,oldLog);
                        }
                    }
                    if(BizChangeTypeEnum.ADDNEW.getValue().equals(changeDyn.getString(entryChangeType))){
                        // An added row has no source row, so its id is read from the change row's
                        // srcid field.
                        String rowid = String.valueOf(changeDyn.get(entryAndOp.get(entryKey).get("srcid")));
                        for(String field:levelFields.getFields()){
                            String newValue = XlogHelper.displayFieldValue(changeDyn.get(field),dynType.getProperty(field));
                            newValue = XlogHelper.subStringValue(newValue);
                            // Blank values and "0" are left out, so an added row logs only the
                            // fields that hold a value.
                            if(StringUtils.isNotBlank(newValue) && !("0".equals(newValue))){
                                LogEntryInfo newLog = new LogEntryInfo(rowid,parentId.toString(),entryKey,field,null,newValue, ChangeTypeEnum.ADDNEW.getValue());
                                curDiffMap.put(rowid+field,newLog);
                            }
                        }
                    }
                }
            }

        }else{
            // Header logs use an empty row id and the field key alone as key; srcDyn is set here
            // because the public entry runs only with a source bill.
            for(String field:levelFields.getFields()){
                if(!XlogHelper.compareField(srcDyn.get(field),changeDyn.get(field))){
                    String oldValue = XlogHelper.displayFieldValue(srcDyn.get(field), dynType.getProperty(field));
                    String newValue = XlogHelper.displayFieldValue(changeDyn.get(field),dynType.getProperty(field));
                    oldValue = XlogHelper.subStringValue(oldValue);
                    newValue = XlogHelper.subStringValue(newValue);
                    LogEntryInfo oldLog = new LogEntryInfo("",parentId.toString(),"",field,oldValue,newValue, ChangeTypeEnum.UPDATE.getValue());
                    curDiffMap.put(field,oldLog);
                }
            }
        }

        if(curDiffMap.size() > 0){
            resultMap.putAll(curDiffMap);
        }

        boolean isHasSon = false;

        if(levelFields.getNextLeves() != null) {
            for (LevelFieldsInfo level : levelFields.getNextLeves()) {
                String curEntryKey = level.getCurrentApKey();
                // Either side may be null, for an added or unmatched row, and then contributes no
                // children.
                DynamicObjectCollection srcEntry = srcDyn == null ? null : srcDyn.getDynamicObjectCollection(curEntryKey);
                DynamicObjectCollection changeEntry = changeDyn == null ? null : changeDyn.getDynamicObjectCollection(curEntryKey);


                Map<Object, DynamicObject> srcPkMap = new LinkedHashMap<>(8);
                Map<Object, DynamicObject> changePkMap = new LinkedHashMap<>(8);

                if (srcEntry != null && srcEntry.size() > 0) {
                    srcPkMap = srcEntry.stream()
                            .collect(Collectors.toMap(DataEntityBase::getPkValue, k -> k));
                }
                if (changeEntry != null && changeEntry.size() > 0) {
                    Map entryOpMap = entryAndOp.get(changeEntry.getDynamicObjectType().getName());
                    // Without a mapping for this entry, the whole level is skipped, source rows
                    // included.
                    if (entryOpMap == null) {
                        continue;
                    }
                    String entrySrcId = (String) entryOpMap.get("srcid");
                    String entryChangeType = (String) entryOpMap.get("changetype");
                    for (DynamicObject entry : changeEntry) {
                        if (StringUtils.isNotBlank(entryChangeType)) {
                            String changeType = (String) entry.get(entryChangeType);
                            if (ChangeTypeEnum.ADDNEW.getValue().equals(changeType)) {
                                // An added row is keyed by its own id; one lacking a primary key
                                // (null or 0L) first gets a new global id, written into its "id"
                                // field, so it stays distinct from other new rows and its children
                                // get a real parent id.
                                if (entry.getPkValue() == null || entry.getPkValue().equals(0L)) {
                                    long id = DBServiceHelper.genGlobalLongId();
                                    entry.set("id", id);
                                    changePkMap.put(id, entry);
                                } else {
                                    changePkMap.put(entry.getPkValue(), entry);
                                }
                            } else {
                                // Other rows are keyed by their source row id so they meet the
                                // matching source row; for example, a change row whose srcid field
                                // holds 1001 is compared with source row 1001.
                                changePkMap.put(entry.get(entrySrcId), entry);
                            }
                        }
                    }
                }

                // The union of keys sends matched pairs, source-only rows and added rows through
                // the same recursion.
                Set pks = new LinkedHashSet(8);
                pks.addAll(srcPkMap.keySet());
                pks.addAll(changePkMap.keySet());


                // Children record this row's id as their parent: the source id, or the change
                // row's id for an added row.
                Object ptId = srcDyn != null ? srcDyn.getPkValue():changeDyn.getPkValue();
                for (Object id : pks) {
                    boolean isDiff = compareDiff(level, srcPkMap.get(id), changePkMap.get(id), ptId);
                    if (isDiff) {
                        isHasSon = true;
                    }
                }
            }
            // A source entry row with no field changes but a changed descendant gets a log with
            // empty field and values, keyed by its primary key, so the row still appears.
            if (curDiffMap.size() == 0 && isHasSon && srcDyn != null && srcDyn.getDataEntityType() instanceof EntryType) {
                LogEntryInfo entryLog = new LogEntryInfo(srcDyn.getPkValue().toString(),parentId.toString(),srcDyn.getDataEntityType().getName(),"","","", ChangeTypeEnum.UPDATE.getValue());
                resultMap.put(srcDyn.getPkValue().toString(), entryLog);
            }
        }

        // The parent uses this result to decide on its own row-level log.
        if(curDiffMap.size() <= 0 && isHasSon == false){
            return false;
        }

        return true;
    }
}
