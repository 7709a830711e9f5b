/*
 * Builds a side-by-side view of values extracted for a source bill and writes the values a user
 * has checked back to the extraction record. The constructor fixes the bill id and entity name
 * that every method uses. returnExtractData reads the variable order from the extraction scheme,
 * turns the enabled business mapping into a field-to-variable map with getBizField4VarDataMap, and
 * then assembles header values (getBizHeadData) and entry tables (getBizEntryData). Each of these
 * pairs source values formatted by getBizValue with extracted candidates formatted by
 * getExtractValue. writeBackExtractRecord goes the other way: it stores submitted values on
 * extinfoentry rows, adds or marks child rows, drops rows that are blank across an entry, and
 * saves in a new transaction.
 */
package kd.conc.conbs.business.service.extract;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.conc.conbs.business.helper.TextConvertHelper;

/**
 * @title 抽取记录解析服务
 */
public class ExtractRecordAnalysisService {
    private static final Log logger = LogFactory.getLog(ExtractRecordAnalysisService.class);
    /**
     * Marker stored in verifyextractresult for a row whose checked value is empty or was removed.
     * Readers turn it back into an empty string, and it is one of the conditions that lets a child
     * row be removed.
     */
    private static final String EXTRACT_RECORD_ROW_DELETE = "delete";

    /**
     * Together with entityName, this identifies the source bill. It is used to load the bill, to
     * read entity metadata and to pick the business mapping, and it is also part of the record
     * lookup filter.
     */
    private final long billId;
    private final String entityName;

    public ExtractRecordAnalysisService(long billId, String entityName) {
        this.billId = billId;
        this.entityName = entityName;
    }

    /**
     * 返回业务绑定后的字段结果
     * @param extractRecord 抽取记录
     * @return 抽取结果
     */
    public Map<String, Object> returnExtractData(DynamicObject extractRecord) {
        // The scheme comes from cache by the record's pickscheme id. The order of its extractentry
        // rows fixes the variable order, and getBizField4VarDataMap keeps that order, so header
        // fields come out in scheme order.
        DynamicObject extractScheme = BusinessDataServiceHelper.loadSingleFromCache(extractRecord.getLong("pickscheme.id"), "mscon_aiextractscheme");
        DynamicObjectCollection extractEntry = extractScheme.getDynamicObjectCollection("extractentry");
        List<String> varDataOrderNumbers = new ArrayList<>(16);
        for (DynamicObject row : extractEntry) {
            varDataOrderNumbers.add(row.getString("contractvardata.number"));
        }
        // The LinkedHashMap keeps "head" before "entrys" when the result is serialized.
        Map<String, Object> dataMap = new LinkedHashMap<>(8);
        Map<String, Map<String, String>> bizField4VarDataMap = getBizField4VarDataMap(varDataOrderNumbers);
        logger.info("bizField4VarDataMap : " + SerializationUtils.toJsonString(bizField4VarDataMap));
        // The whole source bill is loaded so that getBizValue can read any mapped header field and
        // getBizEntryData can walk its entry collections.
        DynamicObject sourceBill = BusinessDataServiceHelper.loadSingle(billId, entityName);
        dataMap.put("head", getBizHeadData(extractRecord, bizField4VarDataMap, sourceBill));
        dataMap.put("entrys", getBizEntryData(extractRecord, bizField4VarDataMap, sourceBill));
        return dataMap;
    }

    /**
     * 返回业务绑定后的字段结果
     * @return 抽取结果
     */
    public Map<String, Object> returnExtractData() {
        // Matches records extracted from this entity and bill whose executionstatus is "0" or "2".
        QFilter filter = new QFilter("extractsrcentity.number", "=", entityName);
        filter.and(new QFilter("extractsrcbillid", "=", billId));
        filter.and(new QFilter("executionstatus", "in", Arrays.asList("0", "2")));
        String selectors = "extractsrcentity,executionstatus,vardata,llmextractresult_tag,nlpextractresult_tag," +
                "bmextractresult_tag,bfbillresult_tag,extinfoentry.pid,billno,verifyextractresult," +
                "createtime,pickscheme";
        // Sorting by createtime descending with a limit of 1 means that only the newest matching
        // record is analysed.
        DynamicObject[] extractRecords = BusinessDataServiceHelper.load("mscon_extractrecord", selectors, new QFilter[] {filter},
                "createtime desc", 1);
        // With no matching record the caller gets an empty map, which has no "head" or "entrys"
        // keys, rather than null.
        if (ObjectUtils.isEmpty(extractRecords)) {
            return new HashMap<>();
        }
        return returnExtractData(extractRecords[0]);
    }

    /**
     * 回写抽取结果至抽取记录
     * @param taskId 任务ID
     * @param vardata4BackValueMap 变量数据回写值
     */
    public void writeBackExtractRecord(String taskId, Map<String, Object> vardata4BackValueMap) {
        logger.info("taskId:{},vardata4BackValueMap:{}", taskId, SerializationUtils.toJsonString(vardata4BackValueMap));
        // Nothing is loaded or saved when either the values or the task id is empty.
        if (ObjectUtils.isEmpty(vardata4BackValueMap) || ObjectUtils.isEmpty(taskId)) {
            return;
        }
        // The record is found by billno equal to taskId, so the task id doubles as the record
        // number.
        DynamicObject extractRecord = BusinessDataServiceHelper.loadSingle("mscon_extractrecord", new QFilter[] {new QFilter("billno", "=", taskId)});
        DynamicObjectCollection extinfoEntry = extractRecord.getDynamicObjectCollection("extinfoentry");
        // The first pass indexes rows whose variable is of type "B" in both directions: row id to
        // variable number, and variable number to row id. Child rows point at these parent rows
        // through pid.
        Map<Long, String> pid4VarDataMap = new HashMap<>(8);
        Map<String, Long> varData4PidMap = new HashMap<>(8);
        for (DynamicObject extractRow : extinfoEntry) {
            DynamicObject varData = extractRow.getDynamicObject("vardata");
            if (varData != null && "B".equals(varData.getString("vartype"))) {
                pid4VarDataMap.put(extractRow.getLong("id"), varData.getString("number"));
                varData4PidMap.put(varData.getString("number"), extractRow.getLong("id"));
            }
        }
        logger.info("pid4VarDataMap : " + SerializationUtils.toJsonString(pid4VarDataMap));
        Map<String, List<DynamicObject>> varData4SonRowsMap = new HashMap<>(8);
        // The second pass sets values on "A" rows directly and groups the rows that have no
        // variable but do have a parent under that parent's variable number, keeping extinfoentry
        // order.
        for (DynamicObject extractRow : extinfoEntry) {
            long pid = extractRow.getLong("pid");
            DynamicObject varData = extractRow.getDynamicObject("vardata");
            if (varData != null && "A".equals(varData.getString("vartype"))) {
                Object value = vardata4BackValueMap.get(varData.getString("number"));
                // For an "A" variable the submitted value is cast to String. A missing or empty
                // value becomes the delete marker, so the header value reads back as empty.
                if (value != null && StringUtils.isNotEmpty((String)value)) {
                    extractRow.set("verifyextractresult", value);
                } else {
                    extractRow.set("verifyextractresult", EXTRACT_RECORD_ROW_DELETE);
                }
            }
            // A child whose pid is not one of the indexed "B" rows is grouped under a null key,
            // which the loop below never looks up.
            if (varData == null && pid != 0) {
                String number = pid4VarDataMap.get(pid);
                List<DynamicObject> sonRows = varData4SonRowsMap.getOrDefault(number, new ArrayList<>(8));
                sonRows.add(extractRow);
                varData4SonRowsMap.put(number, sonRows);
            }
        }
        // When no "B" parent rows exist, only header values changed, so the record is saved
        // without any child-row work.
        if (ObjectUtils.isEmpty(varData4PidMap)) {
            saveExtractRecord(extractRecord);
            return;
        }
        // Only "B" variable numbers are passed in, so the mapping and the entry-field grouping
        // hold just the fields tied to child rows.
        Map<String, Map<String, String>> bizField4VarDataMap = getBizField4VarDataMap(new ArrayList<>(varData4PidMap.keySet()));
        logger.info("bizField4VarDataMap : " + SerializationUtils.toJsonString(bizField4VarDataMap));
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(this.entityName);
        Map<String, List<String>> bizEntryFieldsMap = getBizEntryFieldsMap(bizField4VarDataMap, entityType);
        logger.info("bizEntryFieldsMap : " + SerializationUtils.toJsonString(bizEntryFieldsMap));
        List<Long> needDeleteEntryIds = new ArrayList<>(8);
        // The highest seq among the existing rows. New child rows are numbered upward from it. The
        // collection cannot be empty here, because at least one "B" row was found.
        List<Integer> seqList = extinfoEntry.stream().map(row -> row.getInt("seq")).collect(Collectors.toList());
        int largeSeq = Collections.max(seqList);
        for (Map.Entry<String, List<String>> entrySet : bizEntryFieldsMap.entrySet()) {
            String key = entrySet.getKey();
            List<String> bizFields = entrySet.getValue();
            // Header fields were already handled through their "A" rows above.
            if (this.entityName.equals(key)) {
                continue;
            }
            // Each mapped field of this entry lines up its child rows with the list submitted for
            // its variable.
            for (String bizField : bizFields) {
                String number = bizField4VarDataMap.get(bizField).get("vardata");
                List<DynamicObject> sonRows = varData4SonRowsMap.getOrDefault(number, new ArrayList<>(2));
                List<DynamicObject> newSonRows = new ArrayList<>(16);
                newSonRows.addAll(sonRows);
                // For a "B" variable the submitted value is expected to be a List. An empty or
                // missing list marks every existing child row for deletion.
                List<Object> writeBackValues = (List<Object>)vardata4BackValueMap.get(number);
                if (ObjectUtils.isEmpty(writeBackValues)) {
                    for (DynamicObject sonRow : sonRows) {
                        sonRow.set("verifyextractresult", EXTRACT_RECORD_ROW_DELETE);
                    }
                    continue;
                }
                // Example: 2 existing child rows and 3 values give addNewRow = 1, so one row is
                // added with a new global id, the parent row's id as pid and seq largeSeq + 1.
                // With fewer values than rows, nothing is added and the extra rows are marked in
                // the loop below.
                int addNewRow = writeBackValues.size() - sonRows.size();
                if (addNewRow > 0) {
                    for (int i = 0; i < addNewRow; i++) {
                        DynamicObject sonRow = extinfoEntry.addNew();
                        sonRow.set("id", DB.genGlobalLongId());
                        sonRow.set("pid", varData4PidMap.get(number));
                        largeSeq++;
                        sonRow.set("seq", largeSeq);
                        newSonRows.add(sonRow);
                    }
                }
                // Value i goes to the i-th child row. Rows beyond the end of the list, and rows
                // whose value is null or empty, get the delete marker.
                for (int i = 0; i < newSonRows.size(); i++) {
                    DynamicObject sonRow = newSonRows.get(i);
                    if (writeBackValues.size() - 1 < i) {
                        sonRow.set("verifyextractresult", EXTRACT_RECORD_ROW_DELETE);
                    } else {
                        Object writeBackValue = writeBackValues.get(i);
                        if (writeBackValue != null && StringUtils.isNotEmpty((String)writeBackValue)) {
                            sonRow.set("verifyextractresult", writeBackValue);
                        } else {
                            sonRow.set("verifyextractresult", EXTRACT_RECORD_ROW_DELETE);
                        }
                    }
                }
                // The extended list replaces the old one, so the blank-row scan below sees the
                // rows that were just added.
                varData4SonRowsMap.put(number, newSonRows);
            }
            // A child row counts as blank only when it carries the delete marker, has no bill, NLP
            // or LLM result, and has no variable of its own. The positions of blank rows are
            // collected per variable and also as a union across variables.
            Map<String, Set<Integer>> vardata4NullRowIndexMap = new HashMap<>(8);
            Set<Integer> allNullRowIndexs = new HashSet<>(4);
            for (String bizField : bizFields) {
                String number = bizField4VarDataMap.get(bizField).get("vardata");
                List<DynamicObject> sonRows = varData4SonRowsMap.getOrDefault(number, new ArrayList<>(2));
                Set<Integer> nullRowIndexs = new HashSet<>(4);
                for (int i = 0; i < sonRows.size(); i++) {
                    DynamicObject sonRow = sonRows.get(i);
                    if (EXTRACT_RECORD_ROW_DELETE.equals(sonRow.getString("verifyextractresult")) &&
                            StringUtils.isEmpty(sonRow.getString("bfbillresult_tag")) &&
                            StringUtils.isEmpty(sonRow.getString("nlpextractresult_tag")) &&
                            StringUtils.isEmpty(sonRow.getString("llmextractresult_tag")) &&
                            ObjectUtils.isEmpty(sonRow.getDynamicObject("vardata"))) {
                        nullRowIndexs.add(i);
                        allNullRowIndexs.add(i);
                    }
                }
                vardata4NullRowIndexMap.put(number, nullRowIndexs);
            }
            // A position is removed only when it is blank for every variable of this entry.
            // Example: for fields x and y, x is blank at {1, 2} and y at {2}, so only position 2
            // is removed, for both.
            Set<Integer> needDeleteRowIndexs = new HashSet<>(4);
            for (Integer nullRowIndex : allNullRowIndexs) {
                boolean isAllNull = true;
                for (Map.Entry<String, Set<Integer>> entrySet1 : vardata4NullRowIndexMap.entrySet()) {
                    Set<Integer> tempNullRowIndexs = entrySet1.getValue();
                    if (!tempNullRowIndexs.contains(nullRowIndex)) {
                        isAllNull = false;
                        break;
                    }
                }
                if (isAllNull) {
                    needDeleteRowIndexs.add(nullRowIndex);
                }
            }
            if (needDeleteRowIndexs.isEmpty()) {
                continue;
            }
            // Each removed position occurs in every variable's blank set, so every list here has a
            // row at that index. The row ids are gathered and then deleted together after all
            // entries are processed.
            for (String bizField : bizFields) {
                String number = bizField4VarDataMap.get(bizField).get("vardata");
                List<DynamicObject> sonRows = varData4SonRowsMap.get(number);
                for (Integer needDeleteRowIndex : needDeleteRowIndexs) {
                    needDeleteEntryIds.add(sonRows.get(needDeleteRowIndex).getLong("id"));
                }
            }
        }
        logger.info("needDeleteEntryIds : " + SerializationUtils.toJsonString(needDeleteEntryIds));
        // Rows are removed through the iterator so the collection is modified safely while it is
        // being traversed.
        if (!needDeleteEntryIds.isEmpty()) {
            Iterator<DynamicObject> iterator = extinfoEntry.iterator();
            while (iterator.hasNext()) {
                DynamicObject entry = iterator.next();
                if (needDeleteEntryIds.contains(entry.getLong("id"))) {
                    iterator.remove();
                }
            }
        }
        saveExtractRecord(extractRecord);
    }


    /**
     * Saves in a new transaction separate from any caller's transaction. Any throwable marks the
     * transaction for rollback and is rethrown, and try-with-resources closes the handle
     * afterwards.
     */
    private void saveExtractRecord(DynamicObject extractRecord) {
        try (TXHandle tx = TX.requiresNew("writeBackExtractRecord")) {
            try {
                SaveServiceHelper.save(new DynamicObject[] {extractRecord});
            } catch (Throwable e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * Builds one block per entry entity. Each block holds the source field titles and row values,
     * the mapped variables, and the extracted rows aligned by index.
     */
    private Object getBizEntryData(DynamicObject extractRecord, Map<String, Map<String, String>> bizField4VarDataMap, DynamicObject sourceBill) {
        List<Map<String, Object>> entrys = new ArrayList<>(16);
        DynamicObjectCollection extinfoEntry = extractRecord.getDynamicObjectCollection("extinfoentry");
        Map<Long, String> entryId4VarDataMap = new HashMap<>(16);
        Set<Long> allPids = new HashSet<>(32);
        // Rows with pid 0 are top-level and are indexed by row id to their variable number. Every
        // non-zero pid is collected, so a top-level row can be told apart by whether it has
        // children.
        for (DynamicObject row : extinfoEntry) {
            long pid = row.getLong("pid");
            if (pid == 0L) {
                DynamicObject varData = row.getDynamicObject("vardata");
                entryId4VarDataMap.put(row.getLong("id"), varData.getString("number"));
            } else {
                allPids.add(pid);
            }
        }
        logger.info("entryId4VarDataMap : " + SerializationUtils.toJsonString(entryId4VarDataMap));
        Map<String, List<String>> varData4FillResultMap = new HashMap<>(16);
        // On a first fill the bill-side result is shown. Otherwise the checked result is shown,
        // with the delete marker read as empty.
        boolean isFirstFill = judgeFirstFill(extractRecord);
        for (DynamicObject row : extinfoEntry) {
            DynamicObject varData = row.getDynamicObject("vardata");
            String fillResult = "";
            if (isFirstFill) {
                fillResult = row.getString("bfbillresult_tag");
            } else {
                String verifyResult = row.getString("verifyextractresult");
                fillResult = EXTRACT_RECORD_ROW_DELETE.equals(verifyResult) ? "" : verifyResult;
            }
            // keep child rows and entry-type rows without child rows
            boolean judgeStart2Or3 = varData == null || ("B".equals(varData.getString("vartype")) &&
                    !allPids.contains(row.getLong("id")));
            if (!judgeStart2Or3) {
                continue;
            }
            // A top-level "B" row without children uses its own variable. A child row uses its
            // parent's variable through pid. A child whose parent is not top-level gets null and
            // is skipped.
            String number = null;
            if (varData != null && row.getLong("pid") == 0L) {
                number = varData.getString("number");
            } else {
                number = entryId4VarDataMap.get(row.getLong("pid"));
            }
            if (number == null) {
                continue;
            }
            // Results are appended in extinfoentry order, so a list index becomes the row index of
            // the entry table built below.
            List<String> fillResults = varData4FillResultMap.getOrDefault(number, new ArrayList<>(4));
            fillResults.add(fillResult);
            varData4FillResultMap.put(number, fillResults);
        }
        logger.info("varData4FillResultMap : " + SerializationUtils.toJsonString(varData4FillResultMap));
        // With no child or entry-type results, no entry blocks are produced at all.
        if (varData4FillResultMap.isEmpty()) {
            return entrys;
        }
        // Loads the names of all mapped variables in one query and re-keys them by number for the
        // field headers.
        Map<Object, DynamicObject> varDataMap = BusinessDataServiceHelper.loadFromCache("mscon_vardata", "name,number", new QFilter[] {
                new QFilter("number", "in", bizField4VarDataMap.entrySet().stream().map(e -> e.getValue().get("vardata")).collect(Collectors.toList()))
        });
        Map<String, DynamicObject> varDataNumberMap = new HashMap<>(8);
        varDataMap.forEach((key, value1) -> {
            varDataNumberMap.put(value1.getString("number"), value1);
        });
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(this.entityName);
        Map<String, EntityType> allEntities = entityType.getAllEntities();
        Map<String, List<String>> bizEntryFieldsMap = getBizEntryFieldsMap(bizField4VarDataMap, entityType);
        logger.info("bizEntryFieldsMap : " + SerializationUtils.toJsonString(bizEntryFieldsMap));
        // Entities come in the order of getBizEntryFieldsMap. The header entity is skipped because
        // getBizHeadData covers it.
        for (Map.Entry<String, List<String>> entrySet : bizEntryFieldsMap.entrySet()) {
            String entryName = entrySet.getKey();
            List<String> bizEntryFields = entrySet.getValue();
            if (this.entityName.equals(entryName)) {
                continue;
            }
            Map<String, Object> entryValueMap = new LinkedHashMap<>(8);
            EntityType entryType = allEntities.get(entryName);
            entryValueMap.put("srctitle", entryType.getDisplayName().getLocaleValue());
            entryValueMap.put("srcnumber", entryName);
            List<Object> srcFields = new ArrayList<>(16);
            List<Object> fields = new ArrayList<>(16);
            // Only the part of a dotted path before the first dot is looked up in metadata for the
            // title. The full path stays as the number and is used to read the value.
            for (String bizEntryField : bizEntryFields) {
                String bizEntryShortField = bizEntryField.contains(".") ? bizEntryField.split("\\.")[0] : bizEntryField;
                Map<String, Object> srcFieldMap = new LinkedHashMap<>(2);
                srcFieldMap.put("name", entityType.findProperty(bizEntryShortField).getDisplayName().getLocaleValue());
                srcFieldMap.put("number", bizEntryField);
                srcFields.add(srcFieldMap);
                if (ObjectUtils.isEmpty(bizField4VarDataMap.get(bizEntryField))) {
                    continue;
                }
                String varDataNumber = bizField4VarDataMap.get(bizEntryField).get("vardata");
                DynamicObject varData = varDataNumberMap.get(varDataNumber);
                Map<String, Object> fieldMap = new LinkedHashMap<>(2);
                fieldMap.put("name", varData.getString("name"));
                fieldMap.put("number", varDataNumber);
                fields.add(fieldMap);
            }
            List<Object> srcValues = new ArrayList<>(16);
            // Produces one srcValues map per source entry row, keyed by the full field path, with
            // every value turned into a string.
            DynamicObjectCollection srcEntry = sourceBill.getDynamicObjectCollection(entryName);
            for (DynamicObject srcRow : srcEntry) {
                Map<String, Object> srcValueMap = new LinkedHashMap<>(8);
                for (String bizEntryField : bizEntryFields) {
                    if (ObjectUtils.isEmpty(bizField4VarDataMap.get(bizEntryField))) {
                        continue;
                    }
                    String bizEntryShortField = bizEntryField.contains(".") ? bizEntryField.split("\\.")[0] : bizEntryField;
                    IDataEntityProperty fieldProperty = entityType.findProperty(bizEntryShortField);
                    Object srcValue = getBizValue(srcRow, bizEntryField, fieldProperty,
                            bizField4VarDataMap.get(bizEntryField).get("format"));
                    srcValueMap.put(bizEntryField, String.valueOf(srcValue));
                }
                srcValues.add(srcValueMap);
            }
            // The number of extracted rows comes from the first mapped field's result list.
            // Example: with 3 results for the first field and 2 for the second, 3 rows are built
            // and the second field is "" in the third row. A longer list on a later field is cut
            // at 3.
            int extractRowBigSize = 0;
            for (String bizEntryField : bizEntryFields) {
                if (!ObjectUtils.isEmpty(bizField4VarDataMap.get(bizEntryField))) {
                    String varDataNumber = bizField4VarDataMap.get(bizEntryField).get("vardata");
                    List<String> fillResults = varData4FillResultMap.get(varDataNumber);
                    extractRowBigSize = fillResults == null ? 0 : fillResults.size();
                    break;
                }
            }
            List<Object> values = new ArrayList<>(16);
            for (int i = 0; i < extractRowBigSize; i++) {
                Map<String, Object> valueMap = new LinkedHashMap<>(8);
                for (String bizEntryField : bizEntryFields) {
                    String bizEntryShortField = bizEntryField.contains(".") ?
                            bizEntryField.split("\\.")[0] : bizEntryField;
                    Map<String, String> bizFieldInfoMap = bizField4VarDataMap.get(bizEntryField);
                    if (ObjectUtils.isEmpty(bizFieldInfoMap)) {
                        continue;
                    }
                    String varDataNumber = bizFieldInfoMap.get("vardata");
                    String format = bizFieldInfoMap.get("format");
                    List<String> fillResults = varData4FillResultMap.get(varDataNumber);
                    if (ObjectUtils.isEmpty(fillResults) || fillResults.size() - 1 < i) {
                        valueMap.put(varDataNumber, "");
                    } else {
                        String value = fillResults.get(i);
                        // An empty result skips conversion. getExtractValue then returns "" for
                        // null.
                        Object convert = StringUtils.isEmpty(value) ? null : TextConvertHelper.convert(
                                entityType, bizEntryField, value);
                        IDataEntityProperty fieldProperty = entityType.findProperty(bizEntryShortField);
                        Object formatValue = ExtractRecordAnalysisService.this.getExtractValue(convert, sourceBill,
                                bizEntryField, fieldProperty, format);
                        valueMap.put(varDataNumber, String.valueOf(formatValue));
                    }
                }
                // A row is kept only if at least one variable has a non-empty formatted value.
                boolean isHaveValueRow = valueMap.entrySet().stream().filter(entry -> !StringUtils.isEmpty(String.valueOf(entry.getValue()))).findFirst().isPresent();
                if (isHaveValueRow) {
                    values.add(valueMap);
                }
            }
            entryValueMap.put("srcfields", srcFields);
            entryValueMap.put("srcvalues", srcValues);
            entryValueMap.put("fields", fields);
            entryValueMap.put("values", values);
            entrys.add(entryValueMap);
        }
        return entrys;
    }

    /**
     * Builds one header item per mapped field whose variable has an "A" row. If two "A" rows share
     * a variable number, the later row wins.
     */
    private Object getBizHeadData(DynamicObject extractRecord, Map<String, Map<String, String>> bizField4VarDataMap, DynamicObject sourceBill) {
        List<Map<String, Object>> headFields = new ArrayList<>(16);
        DynamicObjectCollection extinfoEntry = extractRecord.getDynamicObjectCollection("extinfoentry");
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(this.entityName);
        Map<String, DynamicObject> varData4ExtractRowMap = new HashMap<>(16);
        for (DynamicObject row : extinfoEntry) {
            DynamicObject varData = row.getDynamicObject("vardata");
            if (varData != null && "A".equals(varData.getString("vartype"))) {
                varData4ExtractRowMap.put(varData.getString("number"), row);
            }
        }
        boolean isFirstFill = judgeFirstFill(extractRecord);
        for (Map.Entry<String, Map<String, String>> entrySet : bizField4VarDataMap.entrySet()) {
            String bizFieldNumber = entrySet.getKey();
            Map<String, String> varDataMap = entrySet.getValue();
            String bizShortField = bizFieldNumber.contains(".") ? bizFieldNumber.split("\\.")[0] : bizFieldNumber;
            String number = varDataMap.get("vardata");
            String format = varDataMap.get("format");
            DynamicObject row = varData4ExtractRowMap.get(number);
            // Fields without an "A" row, such as entry variables, are skipped, and so are fields
            // whose first path segment has no property in the metadata.
            if (row == null) {
                continue;
            }
            String llmResult = row.getString("llmextractresult_tag");
            String nlpResult = row.getString("nlpextractresult_tag");
            String bmResult = row.getString("bmextractresult_tag");
            String verifyResult = row.getString("verifyextractresult");
            verifyResult = EXTRACT_RECORD_ROW_DELETE.equals(verifyResult) ? "" : verifyResult;
            IDataEntityProperty fieldProperty = entityType.findProperty(bizShortField);
            if(fieldProperty == null){
                continue;
            }
            Map<String, Object> headFieldValue = new LinkedHashMap<>(8);
            headFieldValue.put("srctitle", fieldProperty.getDisplayName().getLocaleValue());
            headFieldValue.put("srcnumber", bizFieldNumber);
            // The source value is formatted the same way as the entry values, using the configured
            // date or amount format.
            Object srcValue = getBizValue(sourceBill, bizFieldNumber, fieldProperty, format);
            headFieldValue.put("srcvalue", String.valueOf(srcValue));
            headFieldValue.put("title", row.getString("vardata.name"));
            headFieldValue.put("number", number);
            List<String> values = new ArrayList<>(4);
            // Candidate order on a first fill is the BM, NLP and then LLM result, each only if
            // non-empty. On later fills the checked value comes first even when it is empty. All
            // whitespace is removed, so " 1 000 " becomes "1000".
            if (isFirstFill) {
                if (StringUtils.isNotEmpty(bmResult)) {
                    values.add(bmResult.trim().replaceAll("\\s+", ""));
                }
                if (StringUtils.isNotEmpty(nlpResult)) {
                    values.add(nlpResult.trim().replaceAll("\\s+", ""));
                }
                if (StringUtils.isNotEmpty(llmResult)) {
                    values.add(llmResult.trim().replaceAll("\\s+", ""));
                }
            } else {
                values.add(verifyResult.trim().replaceAll("\\s+", ""));
                if (StringUtils.isNotEmpty(bmResult)) {
                    values.add(bmResult.trim().replaceAll("\\s+", ""));
                }
                if (StringUtils.isNotEmpty(nlpResult)) {
                    values.add(nlpResult.trim().replaceAll("\\s+", ""));
                }
                if (StringUtils.isNotEmpty(llmResult)) {
                    values.add(llmResult.trim().replaceAll("\\s+", ""));
                }
            }
            List<String> formatValues = new ArrayList<>(4);
            for (String value : values) {
                // A multi-select combo value is converted as a whole. Other values are split on
                // ";" and each piece is converted on its own. Duplicate formatted strings keep
                // only their first occurrence.
                if (fieldProperty instanceof MulComboProp) {
                    Object convert = TextConvertHelper.convert(entityType, bizFieldNumber, value);
                    String formatValue = String.valueOf(getExtractValue(convert, sourceBill, bizFieldNumber, fieldProperty, format));
                    if (!formatValues.contains(formatValue)) {
                        formatValues.add(formatValue);
                    }
                } else {
                    String[] valueList = value.split(";");
                    for (String v : valueList) {
                        Object convert = TextConvertHelper.convert(entityType, bizFieldNumber, v);
                        String formatValue = String.valueOf(getExtractValue(convert, sourceBill, bizFieldNumber, fieldProperty, format));
                        if (!formatValues.contains(formatValue)) {
                            formatValues.add(formatValue);
                        }
                    }
                }
            }
            // The shown value is the first candidate taken before empties are removed. Example: a
            // checked "" followed by an LLM "abc" shows "", and combovalues ends up empty because
            // only one non-empty candidate is left.
            headFieldValue.put("value", formatValues.isEmpty() ? "" : formatValues.get(0));
            Iterator<String> iterator = formatValues.iterator();
            while (iterator.hasNext()) {
                String next = iterator.next();
                if (StringUtils.isEmpty(next)) {
                    iterator.remove();
                }
            }
            // Alternatives are offered only when at least two distinct non-empty candidates
            // remain.
            if (formatValues.isEmpty() || formatValues.size() == 1) {
                headFieldValue.put("combovalues", new ArrayList<>(2));
            } else {
                headFieldValue.put("combovalues", formatValues);
            }
            headFields.add(headFieldValue);
        }
        return headFields;
    }

    /**
     * Groups mapped field paths under the entity, header or entry, whose getFields contains the
     * path's first segment. When several mapped paths share that segment, the last one in map
     * order is used.
     */
    private Map<String, List<String>> getBizEntryFieldsMap(Map<String, Map<String, String>> bizField4VarDataMap, MainEntityType entityType) {
        Map<String, List<String>> entryKey4FieldsMap = new LinkedHashMap<>(16);
        Map<String, EntityType> allEntities = entityType.getAllEntities();
        for (Map.Entry<String, EntityType> entrySet : allEntities.entrySet()) {
            String key = entrySet.getKey();
            List<String> fieldNumbers = entryKey4FieldsMap.getOrDefault(key, new ArrayList<>(8));
            Map<String, IDataEntityProperty> fields = entrySet.getValue().getFields();
            for (String fieldNumber : fields.keySet()) {
                String bizFiledNumer = null;
                for (String bizField : bizField4VarDataMap.keySet()) {
                    String tempBizField = bizField.contains(".") ? bizField.split("\\.")[0] : bizField;
                    if (tempBizField.equals(fieldNumber)) {
                        bizFiledNumer = bizField;
                    }
                }
                if (bizFiledNumer != null && !fieldNumbers.contains(bizFiledNumer)) {
                    fieldNumbers.add(bizFiledNumer);
                }
            }
            // The list is rebuilt in mapping order, so fields follow the scheme order. Entities
            // with no matched fields are left out.
            if (!fieldNumbers.isEmpty()) {
                List<String> newFieldNumbers = new ArrayList<>(fieldNumbers.size());
                for (Map.Entry<String, Map<String, String>> entrySet1 : bizField4VarDataMap.entrySet()) {
                    String bizField = entrySet1.getKey();
                    Map<String, String> value = entrySet1.getValue();
                    if (fieldNumbers.contains(bizField)) {
                        newFieldNumbers.add(bizField);
                    }
                }
                entryKey4FieldsMap.put(key, newFieldNumbers);
            }
        }
        return entryKey4FieldsMap;
    }

    /**
     * Reads the stored value by its full path, so a dotted path reaches a property of the
     * referenced basedata, and formats it for display. A null value becomes "". Decimals lose
     * trailing zeros, so 12.500 becomes "12.5".
     */
    private Object getBizValue(DynamicObject bizObj, String bizFieldName, IDataEntityProperty fieldProperty, String format) {
        Object value = bizObj.get(bizFieldName);
        if (value == null) {
            return "";
        }
        if (fieldProperty instanceof BasedataProp) {
            if (value instanceof DynamicObject) {
                return ((DynamicObject) value).getString("name");
            }
            if (value instanceof BigDecimal) {
                return ((BigDecimal) value).stripTrailingZeros().toPlainString();
            }
            return value;
        }
        // The combo display text is split on spaces and joined with ";", which matches the
        // splitting done in getBizHeadData.
        if (fieldProperty instanceof MulComboProp) {
            MulComboProp property = (MulComboProp)fieldProperty;
            String[] values = property.getItemByName(String.valueOf(value)).split(" ");
            return String.join(";", values);
        }
        if (fieldProperty instanceof DecimalProp) {
            DecimalProp property = (DecimalProp)fieldProperty;
            boolean zeroShow = property.isZeroShow();
            BigDecimal tempValue = new BigDecimal(String.valueOf(value));
            // A zero decimal is shown as "" unless the property is set to show zero.
            if (zeroShow) {
                return tempValue.stripTrailingZeros().toPlainString();
            }
            if (tempValue.compareTo(BigDecimal.ZERO) == 0) {
                return "";
            }
            return tempValue.stripTrailingZeros().toPlainString();
        }
        if (fieldProperty instanceof ComboProp) {
            return ((ComboProp)fieldProperty).getItemByName(String.valueOf(value));
        }
        if (fieldProperty instanceof MuliLangTextProp) {
            OrmLocaleValue ormLocaleValue = (OrmLocaleValue)value;
            return ormLocaleValue.isEmpty() ? "" : ormLocaleValue.getLocaleValue();
        }
        if (fieldProperty instanceof DateTimeProp) {
            SimpleDateFormat formatter = null;
            // Without a configured format, dates use a fixed year-month-day pattern.
            if (format == null) {
                formatter = new SimpleDateFormat("yyyy年MM月dd日");
            } else {
                formatter = new SimpleDateFormat(format);
            }
            return formatter.format((Date)value);
        }
        return value;
    }

    /**
     * Formats a converted extracted value for display. The branch order matters: item-class fields
     * are checked before basedata fields, and multi-select combos before plain combos.
     */
    private Object getExtractValue(Object value, DynamicObject bizBill, String bizFieldNumber,
                                   IDataEntityProperty fieldProperty, String format) {
        if (value == null) {
            return "";
        }
        if (fieldProperty instanceof ItemClassProp) {
            // For a dotted path, the referenced object is reloaded from cache by its id and its
            // own entity name, and the second segment is read from it. The mapping drops paths
            // with more than two segments, so split[1] is the last segment.
            String[] split = bizFieldNumber.split("\\.");
            if (split.length > 1) {
                DynamicObject tempBaseData = (DynamicObject) value;
                DynamicObject baseData = BusinessDataServiceHelper.loadSingleFromCache(tempBaseData.getLong("id"),
                        tempBaseData.getDynamicObjectType().getName());
                if (baseData == null) {
                    return "";
                }
                return baseData.getString(split[1]);
            }
            return value;
        }
        if (fieldProperty instanceof BasedataProp) {
            BasedataProp property = (BasedataProp)fieldProperty;
            String[] split = bizFieldNumber.split("\\.");
            // Basedata paths are reloaded through the property's base entity id. A BigDecimal
            // result loses trailing zeros, and anything else is turned into a string.
            if (split.length > 1) {
                DynamicObject baseData = BusinessDataServiceHelper.loadSingleFromCache(((DynamicObject) value).getLong("id"),
                        property.getBaseEntityId());
                if (baseData == null) {
                    return "";
                }
                Object tempValue = baseData.get(split[1]);
                if (tempValue instanceof BigDecimal) {
                    return ((BigDecimal) tempValue).stripTrailingZeros().toPlainString();
                }
                return String.valueOf(tempValue);
            }
            return value;
        }
        if (fieldProperty instanceof DecimalProp) {
            DecimalProp property = (DecimalProp)fieldProperty;
            BigDecimal tempValue = new BigDecimal(String.valueOf(value));
            if (property.isZeroShow()) {
                return tempValue.stripTrailingZeros().toPlainString();
            }
            if (tempValue.compareTo(BigDecimal.ZERO) == 0) {
                return "";
            }
            return tempValue.stripTrailingZeros().toPlainString();
        }
        if (fieldProperty instanceof DateTimeProp) {
            SimpleDateFormat formatter = null;
            if (format == null) {
                formatter = new SimpleDateFormat("yyyy年MM月dd日");
            } else {
                formatter = new SimpleDateFormat(format);
            }
            return formatter.format((Date)value);
        }
        if (fieldProperty instanceof MulComboProp) {
            MulComboProp property = (MulComboProp)fieldProperty;
            String[] values = property.getItemByName(String.valueOf(value)).split(" ");
            return String.join(";", values);
        }
        if (fieldProperty instanceof ComboProp) {
            return ((ComboProp)fieldProperty).getItemByName(String.valueOf(value));
        }
        return value;
    }

    /**
     * Returns true only when no row has any checked result. An empty entry also returns true. Any
     * non-empty value, including the delete marker, switches reads to checked values.
     */
    private boolean judgeFirstFill(DynamicObject extractRecord) {
        DynamicObjectCollection extinfoEntry = extractRecord.getDynamicObjectCollection("extinfoentry");
        for (DynamicObject row : extinfoEntry) {
            if (StringUtils.isNotEmpty(row.getString("verifyextractresult"))) {
                return false;
            }
        }
        return true;
    }


    /**
     * Loads from cache the enabled mapping for this entity and keeps only rows whose variable
     * appears in the given list. If two mapping rows name the same variable, the later one is
     * used. Output follows the order of the list.
     */
    private Map<String, Map<String, String>> getBizField4VarDataMap(List<String> varDataOrderNumbers) {
        QFilter filter = new QFilter("enable", "=", Boolean.TRUE);
        filter.and(new QFilter("entity", "=", this.entityName));
        DynamicObject bizMapping = BusinessDataServiceHelper.loadSingleFromCache("mscon_bizmapping",
                "entryentity.vardata,entryentity.bizfieldnumber,entryentity.settings_tag",
                new QFilter[] {filter});
        Map<String, Map<String, String>> bizField4VarDataMap = new LinkedHashMap<>(32);
        DynamicObjectCollection entryEntity = bizMapping.getDynamicObjectCollection("entryentity");
        Map<String, DynamicObject> varNum4RowMap = new LinkedHashMap<>();
        for (DynamicObject row : entryEntity) {
            String varDataNumber = row.getString("vardata.number");
            if (!varDataOrderNumbers.contains(varDataNumber)) {
                continue;
            }
            varNum4RowMap.put(varDataNumber, row);
        }
        for (String varDataOrderNumber : varDataOrderNumbers) {
            DynamicObject row = varNum4RowMap.get(varDataOrderNumber);
            if (row == null) {
                continue;
            }
            String bizFieldNumber = row.getString("bizfieldnumber");
            // Example: "a.b" is kept and "a.b.c" is skipped, so at most one dot reaches the
            // formatters.
            if (bizFieldNumber.contains(".") && bizFieldNumber.split("\\.").length > 2) {
                continue;
            }
            String varDataNumber = row.getString("vardata.number");
            String settingsTag = row.getString("settings_tag");
            if (StringUtils.isNotEmpty(bizFieldNumber)) {
                // Keyed by field path. If two variables map to the same path, the later variable
                // overwrites "vardata" in the same map, and an earlier "format" survives when the
                // later row has no settings.
                Map<String, String> valueMap = bizField4VarDataMap.getOrDefault(bizFieldNumber, new HashMap<>(8));
                valueMap.put("field", bizFieldNumber);
                valueMap.put("vardata", varDataNumber);
                if (StringUtils.isNotEmpty(settingsTag)) {
                    // settings_tag is parsed as JSON. amountformat is preferred and dateformat is
                    // used when it is absent.
                    Map<String, String> settingsTagMap = (Map<String, String>)SerializationUtils.fromJsonString(settingsTag, Map.class);
                    valueMap.put("format", (settingsTagMap.get("amountformat")) == null ?
                            settingsTagMap.get("dateformat") : settingsTagMap.get("amountformat"));
                }
                bizField4VarDataMap.put(bizFieldNumber, valueMap);
            }
        }
        return bizField4VarDataMap;
    }
}
