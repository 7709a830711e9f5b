/*
 * Extracts contract-variable values from a Word document's bookmarks and writes extraction results
 * back to an extraction record. bookMarkExtract reads the attachment through the file service.
 * getBookMarks walks the document XML for bookmark start nodes, collects the run text up to the
 * next bookmark end, and renames variable-prefixed bookmarks to var_text_ keys using the template
 * and business-field mappings. getMarkBook_KeyPointMapping then resolves each bookmark name to a
 * variable number and name. The result is a map whose extract_head entry maps variable numbers to
 * value lists, the shape that mergeExtractResult combines and that log consumes when it writes
 * head values onto parent entry rows and entry values onto child rows linked by pid.
 */
package kd.conc.conbs.business.service.extract.executor;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;
import kd.conc.conbs.common.pojo.extract.ExtractItem;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class AbstractExtractor implements Extractor {

    /**
     * Static, so one pool named extract_executor is shared by every subclass and instance rather
     * than created per extractor.
     */
    public static ExecutorService executorService = ThreadPools.newCachedExecutorService("extract_executor", 0, 8);

    private static Log logger = LogFactory.getLog(AbstractExtractor.class);

    /**
     * WordprocessingML element and attribute names compared against DOM node names; the comparison
     * uses the prefixed qualified name, so these checks only match elements written with the w:
     * prefix.
     */
    private static final String RUN_NODE_NAME = "w:r";

    private static final String TEXT_NODE_NAME = "w:t";

    private static final String BOOKMARK_START_TAG = "w:bookmarkStart";

    private static final String BOOKMARK_END_TAG = "w:bookmarkEnd";

    private static final String BOOKMARK_ID_ATTR_ID = "w:id";

    private static final String NODENAME_BODY = "w:body";

    private static final String NODENAME_PARAGRAPH = "w:p";

    private static final String BOOKMARK_ID_ATTR_NAME = "w:name";

    private static final String STYLE_NODE_NAME = "w:rPr";

    private static final String PARAGRAPH_PROPERTIES_NAME = "w:pPr";

    /**
     * Writes one extractor's result map onto the extraction record whose billno is taskId. type
     * picks the target column: bookmark, nlp and llm each write their own result tag, while fill
     * writes bfbillresult_tag, skips placeholder answers and also closes the record with status,
     * timing and count. Any other type writes no values but still adds child rows as needed,
     * renumbers and saves.
     */
    public void log(Map<String, Object> data, String type, String taskId) {
        // A null map means nothing was extracted, so the record is neither loaded nor saved.
        if (data == null) {
            return;
        }
        // If no record carries this billno, the method does nothing.
        DynamicObject extractResult = BusinessDataServiceHelper.loadSingle("mscon_extractrecord", new QFilter[]{new QFilter("billno", "=", taskId)});
        if (extractResult != null) {
            Map<String, List<Object>> headValues = (Map<String, List<Object>>) data.get("extract_head");
            Map<String, List<Object>> entryValues = (Map<String, List<Object>>) data.get("extract_entry");
            // Localized phrases that an extractor may return instead of a real value; under type
            // fill a value equal to one of these is not written, so such an answer is not counted
            // as extracted.
            List<String> emptyValue = Arrays.asList(
                    ResManager.loadKDString("不知道", "AbstractExtractor_0", "conc-conbs"),
                    ResManager.loadKDString("未提供", "AbstractExtractor_1", "conc-conbs"),
                    ResManager.loadKDString("不明确", "AbstractExtractor_2", "conc-conbs"),
                    ResManager.loadKDString("无法确定", "AbstractExtractor_3", "conc-conbs"),
                    ResManager.loadKDString("不清楚", "AbstractExtractor_4", "conc-conbs"),
                    ResManager.loadKDString("无法得知", "AbstractExtractor_5", "conc-conbs"),
                    ResManager.loadKDString("不可用", "AbstractExtractor_6", "conc-conbs"),
                    ResManager.loadKDString("缺失", "AbstractExtractor_7", "conc-conbs"),
                    ResManager.loadKDString("不可知", "AbstractExtractor_8", "conc-conbs"),
                    ResManager.loadKDString("未确定", "AbstractExtractor_9", "conc-conbs"),
                    ResManager.loadKDString("不适用", "AbstractExtractor_10", "conc-conbs"));
            DynamicObjectCollection extinfoentry = extractResult.getDynamicObjectCollection("extinfoentry");
            // 数据准备 表头数据回写
            Map<String, Long> varEntryIdMap = new HashMap<>(); // 表体变量PID记录
            // First pass over all rows: header values go onto the row whose vardata number matches
            // a head key, and rows whose number is an entry key have their id remembered as the
            // parent id for child rows.
            for (DynamicObject entry : extinfoentry) {
                DynamicObject varData = entry.getDynamicObject("vardata");
                if (varData != null) {
                    String varNumber = varData.getString("number");
                    if (headValues != null && headValues.containsKey(varNumber)) {
                        List<Object> values = headValues.get(varNumber);
                        if (values != null && values.size() > 0) {
                            // Values are joined with semicolons, skipping empty strings, so ["A",
                            // "", "B"] becomes "A;B"; a list that joins to an empty string leaves
                            // the row untouched.
                            StringJoiner sj = new StringJoiner(";");
                            for (Object value : values) {
                                String v = String.valueOf(value);
                                if (StringUtils.isNotEmpty(v)) {
                                    sj.add(v);
                                }
                            }
                            String text = sj.toString();
                            if (StringUtils.isNotEmpty(text)) {
                                if ("bookmark".equalsIgnoreCase(type)) {
                                    entry.set("bmextractresult_tag", text);
                                } else if ("nlp".equalsIgnoreCase(type)) {
                                    entry.set("nlpextractresult_tag", text);
                                } else if ("llm".equalsIgnoreCase(type)) {
                                    entry.set("llmextractresult_tag", text);
                                } else if ("fill".equalsIgnoreCase(type) && !emptyValue.contains(text)) {
                                    entry.set("bfbillresult_tag", text);
                                }
                            }
                        }
                    }
                    if (entryValues != null && entryValues.containsKey(varNumber)) {
                        varEntryIdMap.put(varNumber, entry.getLong("id"));
                    }
                }
            }
            // 表体数据回写
            if (!ObjectUtils.isEmpty(entryValues)) {
                // Groups existing child rows by their pid; rows with pid 0 are treated as
                // top-level rows and are not attached to any variable.
                Map<Long, List<DynamicObject>> varNumber4SonRowMap = new HashMap<>(8);
                for (DynamicObject row : extinfoentry) {
                    long pid = row.getLong("pid");
                    if (pid == 0L) {
                        continue;
                    }
                    List<DynamicObject> sonRows = varNumber4SonRowMap.getOrDefault(pid, new ArrayList<>(8));
                    sonRows.add(row);
                    varNumber4SonRowMap.put(pid, sonRows);
                }
                for (Map.Entry<String, List<Object>> entrySet : entryValues.entrySet()) {
                    String varNumber = entrySet.getKey();
                    List<Object> values = entrySet.getValue();
                    long pid = varEntryIdMap.get(varNumber);
                    List<DynamicObject> sonRows = varNumber4SonRowMap.getOrDefault(pid, new ArrayList<>(8));
                    // Adds child rows until there are at least as many as values: with 3 values
                    // and 1 existing child, 2 rows are added under the parent pid; with more
                    // children than values the difference is negative and none are added.
                    int addNewRowSize = values.size() - sonRows.size();
                    for (int i = 0; i < addNewRowSize; i++) {
                        DynamicObject newSonRow = extinfoentry.addNew();
                        newSonRow.set("pid", pid);
                        sonRows.add(newSonRow);
                    }
                    varNumber4SonRowMap.put(pid, sonRows);
                }
                // Second pass writes the i-th value into the i-th child row; a variable is skipped
                // when it has no values, no children, or more children than values, since the
                // counts then do not line up.
                for (Map.Entry<String, List<Object>> entrySet : entryValues.entrySet()) {
                    String varNumber = entrySet.getKey();
                    List<Object> values = entrySet.getValue();
                    Long pid = varEntryIdMap.get(varNumber);
                    List<DynamicObject> sonRows = varNumber4SonRowMap.get(pid);
                    if (ObjectUtils.isEmpty(values) || ObjectUtils.isEmpty(sonRows)
                            || values.size() != sonRows.size()) {
                        continue;
                    }
                    for (int i = 0; i < sonRows.size(); i++) {
                        DynamicObject sonRow = sonRows.get(i);
                        Object value = values.get(i);
                        // Child values are written as the raw objects, unlike header values, which
                        // are joined into text; under fill, only values equal to one of the
                        // placeholder strings are skipped.
                        if ("bookmark".equalsIgnoreCase(type)) {
                            sonRow.set("bmextractresult_tag", value);
                        } else if ("nlp".equalsIgnoreCase(type)) {
                            sonRow.set("nlpextractresult_tag", value);
                        } else if ("llm".equalsIgnoreCase(type)) {
                            sonRow.set("llmextractresult_tag", value);
                        } else if ("fill".equalsIgnoreCase(type) && !emptyValue.contains(value)) {
                            sonRow.set("bfbillresult_tag", value);
                        }
                    }
                }
            }
            // Only the fill step finishes the record: status is set to "0", the end time is
            // stamped, and the elapsed seconds and filled-row count are recorded.
            if ("fill".equalsIgnoreCase(type)) {
                extractResult.set("executionstatus", "0");
                Date bizTimeEnd = new Date();
                extractResult.set("biztimeend", bizTimeEnd);
                Date bizTimeBegin = extractResult.getDate("biztimebegin");
                // Elapsed time is whole seconds rounded down and stored as at least 1, so 400 ms
                // gives 0 and is stored as 1, while 2,500 ms gives 2; biztimebegin must already be
                // set on the record.
                Long timeconsum = (bizTimeEnd.getTime() - bizTimeBegin.getTime()) / 1000;
                extractResult.set("timeconsum", timeconsum.intValue() >= 1 ? timeconsum.intValue() : 1);
                // extractcount counts every row, parent or child, whose bfbillresult_tag is
                // non-empty after this call, including values already stored on the loaded record.
                int extractcount = 0;
                for (int i = 0; i < extinfoentry.size(); i++) {
                    String bfbillresult = extinfoentry.get(i).getString("bfbillresult_tag");
                    if (StringUtils.isNotEmpty(bfbillresult)) {
                        extractcount++;
                    }
                }
                extractResult.set("extractcount", extractcount);
            }
            // 重排行号
            for (int i = 0; i < extinfoentry.size(); i++) {
                // Sequence numbers are rewritten 1..n in collection order, so child rows appended
                // above get numbers following the existing rows.
                extinfoentry.get(i).set("seq", i + 1);
            }
            // A single save persists the header changes, new child rows and sequence numbers
            // together.
            SaveServiceHelper.save(new DynamicObject[]{extractResult});
        }
    }

    /**
     * Combines several extractor results into one map with fresh extract_head and extract_entry
     * maps. Results are processed in argument order, and a later result replaces an earlier one's
     * list for the same key only if it has at least one surviving value, so empty answers never
     * erase earlier ones. Null results are skipped.
     */
    public Map<String, Object> mergeExtractResult(Map<String, Object>... extractResults) {
        Map<String, Object> data = new HashMap<>();
        Map<String, List<Object>> headValues = new HashMap<>();
        Map<String, List<Object>> entryValues = new HashMap<>();
        data.put("extract_head", headValues);
        data.put("extract_entry", entryValues);
        List<String> emptyValue = Arrays.asList(
                ResManager.loadKDString("不知道", "AbstractExtractor_0", "conc-conbs"),
                ResManager.loadKDString("未提供", "AbstractExtractor_1", "conc-conbs"),
                ResManager.loadKDString("不明确", "AbstractExtractor_2", "conc-conbs"),
                ResManager.loadKDString("无法确定", "AbstractExtractor_3", "conc-conbs"),
                ResManager.loadKDString("不清楚", "AbstractExtractor_4", "conc-conbs"),
                ResManager.loadKDString("无法得知", "AbstractExtractor_5", "conc-conbs"),
                ResManager.loadKDString("不可用", "AbstractExtractor_6", "conc-conbs"),
                ResManager.loadKDString("缺失", "AbstractExtractor_7", "conc-conbs"),
                ResManager.loadKDString("不可知", "AbstractExtractor_8", "conc-conbs"),
                ResManager.loadKDString("未确定", "AbstractExtractor_9", "conc-conbs"),
                ResManager.loadKDString("不适用", "AbstractExtractor_10", "conc-conbs"));
        for (Map<String, Object> extractResult : extractResults) {
            if (extractResult == null) {
                continue;
            }
            Map<String, List<Object>> extract_head = (Map<String, List<Object>>) extractResult.get("extract_head");
            if (extract_head != null) {
                for (Map.Entry<String, List<Object>> entry : extract_head.entrySet()) {
                    String key = entry.getKey();
                    List<Object> values = entry.getValue();
                    if (values != null) {
                        List<Object> nValues = new ArrayList<>();
                        for (Object value : values) {
                            // Header values are stringified and all whitespace is removed, so " 12
                            // 3 " becomes "123"; the cleaned string is what gets stored.
                            String v = String.valueOf(value);
                            // 去掉空格
                            v = v.trim().replaceAll("\\s+", "");
                            // A header value is dropped if it is a placeholder phrase, empty, a
                            // lone slash, or already in the list, so header lists hold distinct
                            // cleaned strings.
                            if (!emptyValue.contains(v) && !StringUtils.isEmpty(v) && !nValues.contains(v)
                                    && !v.trim().equals("/")) {
                                nValues.add(v);
                            }
                        }
                        if (nValues.size() > 0) {
                            headValues.put(key, nValues);
                        }
                    }
                }
            }
            Map<String, List<Object>> extract_entry = (Map<String, List<Object>>) extractResult.get("extract_entry");
            if (extract_entry != null) {
                for (Map.Entry<String, List<Object>> entry : extract_entry.entrySet()) {
                    String key = entry.getKey();
                    List<Object> value = entry.getValue();
                    if (value != null) {
                        List<Object> vs = new ArrayList<>();
                        for (Object item : value) {
                            // Entry values use the same cleanup only as a test: null items are
                            // dropped, the original object is kept rather than the stripped text,
                            // and duplicates stay because log writes each value to its own child
                            // row.
                            if (item != null) {
                                String v = String.valueOf(item);
                                // 去掉空格
                                v = v.trim().replaceAll("\\s+", "");
                                if (!emptyValue.contains(v) && !StringUtils.isEmpty(v)) {
                                    vs.add(item);
                                }
                            }
                        }
                        if (vs.size() > 0) {
                            entryValues.put(key, vs);
                        }
                    }
                }
            }
        }
        return data;
    }

    /**
     * Reads the file at url and returns a map whose extract_head maps each requested variable
     * number to the bookmark texts found for it. An empty url or a null extractElements returns an
     * empty map with no extract_head key; a missing file or read error yields an empty
     * extract_head.
     */
    protected Map<String, Object> bookMarkExtract(String entityName, String url, List<ExtractItem> extractElements) {
        Map<String, Object> map = new HashMap<>();
        if (StringUtils.isNotEmpty(url) && extractElements != null) {
            List<Map<String, String>> bookMarks = null;
            FileService fileService = FileServiceFactory.getAttachmentFileService();
            // Both the existence check and the parse are guarded, so any failure is logged at info
            // level and treated as a document without bookmarks.
            try {
                if (fileService.exists(url)) {
                    try (InputStream inputStream = fileService.getInputStream(url)) {
                        bookMarks = getBookMarks(entityName, inputStream);
                    } catch (Exception e) {
                        logger.info("解析文件获取书签失败", e);
                    }
                }
            } catch (Exception e) {
                logger.info("解析文件获取书签失败", e);
            }
            // Only variables requested in extractElements are kept in the result.
            Set<String> extractElementKeys =
                    extractElements.stream().map(element -> element.getNumber()).collect(Collectors.toSet());
            Map<String, List<Object>> extract_head = new HashMap<>();
            if (bookMarks != null && bookMarks.size() > 0) {

                List<String> bookmarks =
                        bookMarks.stream().map(bookMarkEntry -> bookMarkEntry.get("key")).collect(Collectors.toList());

                // Maps each bookmark name to its variable's number and name; for var_text_ and
                // variable bookmarks the value is a single map, which the cast below relies on.
                Map<String, Object> markBook_keyPointMapping = getMarkBook_KeyPointMapping(bookmarks);

                if (markBook_keyPointMapping != null) {
                    // 填充抽取数据，表头数据
                    for (Map<String, String> bookMarkInfo : bookMarks) {
                        String key = bookMarkInfo.get("key");
                        String text = bookMarkInfo.get("value");
                        // Keeps text bookmarks whose content is not an unfilled placeholder:
                        // "${amount}" starts with ${ and ends with }, so it is skipped, while
                        // "${amount" or "1000" are kept.
                        if (StringUtils.isNotEmpty(key) && StringUtils.isNotEmpty(text) && (key.startsWith("var_text_")
                                || key.startsWith("variable")) && (!text.startsWith("${") || !text.endsWith("}"))) {
                            Map<String, String> keyPointInfo = (Map<String, String>)markBook_keyPointMapping.get(key);
                            if (keyPointInfo != null) {
                                String number = keyPointInfo.get("number");
                                String value = text.trim();
                                if (StringUtils.isNotEmpty(number) && extractElementKeys.contains(number)
                                        && StringUtils.isNotEmpty(value)) {
                                    // Several bookmarks resolving to the same variable number
                                    // accumulate in one list, which log later joins with
                                    // semicolons.
                                    List<Object> values = extract_head.computeIfAbsent(number, k -> new ArrayList<>());
                                    values.add(value);
                                }
                            }
                        }
                    }
                }
            }
            map.put("extract_head", extract_head);

        }
        logger.info("书签提取结果：" + SerializationUtils.toJsonString(map));
        return map;
    }

    /**
     * Builds a map from template variable number to source field across all conm_template records,
     * reading each attachment row's subentryentity. Rows with vartype B, or with a blank varnum or
     * srcfield, are left out, and a varnum seen twice keeps the last srcfield. getBookMarks uses
     * it for variable bookmarks with a numeric suffix.
     */
    private Map<String, String> getConmBookmark() {
        Map<String, String> result = new HashMap<>();
        DynamicObject[] conmTemplates =
                BusinessDataServiceHelper.load("conm_template", "varnum,vartype,srcfield", new QFilter[] {});
        for (DynamicObject conmTemplate : conmTemplates) {
            DynamicObjectCollection attachmentEntry = conmTemplate.getDynamicObjectCollection("attachmententry");
            for (DynamicObject attachmentRow : attachmentEntry) {
                DynamicObjectCollection subentryEntity = attachmentRow.getDynamicObjectCollection("subentryentity");
                for (DynamicObject subRow : subentryEntity) {
                    if ("B".equals(subRow.getString("vartype"))) {
                        continue;
                    }
                    String varNum = subRow.getString("varnum");
                    String srcField = subRow.getString("srcfield");
                    if (!ObjectUtils.isEmpty(varNum) && !ObjectUtils.isEmpty(srcField)) {
                        result.put(subRow.getString("varnum"), srcField);
                    }
                }
            }
        }
        return result;
    }


    /**
     * Resolves bookmark names to variable metadata. Text bookmarks (var_text_ and variable
     * prefixes) map to a {number, name} map whose number is the text after the last underscore.
     * Table bookmarks (var_table_) map to a list of such maps taken from the mark record's
     * details. Other prefixes, and numbers with no matching mscon_vardata, get no entry.
     */
    private Map<String, Object> getMarkBook_KeyPointMapping(List<String> bookmarks){

        Map<String, Object> markBook_KeyPointMapping = new HashMap<>();

        // 拆分变量包含表格和简单单值变量的书签
        Set<String> tableMarkBookSet = new HashSet<>();
        Map<String, String> headMarkBookMap = new HashMap<>();
        for (String bookmark : bookmarks) {
            if(bookmark.startsWith("var_text_")) {
                // For "var_text_123_V001" the key point is "V001", so the middle part that
                // getBookMarks inserts is ignored.
                String keyPoint = bookmark.substring(bookmark.lastIndexOf('_')+1);
                headMarkBookMap.put(bookmark,keyPoint);
            }else if(bookmark.startsWith("var_table_")){
                tableMarkBookSet.add(bookmark);
            }else if(bookmark.startsWith("variable")){
                String keyPoint = bookmark.substring(bookmark.lastIndexOf('_')+1);
                headMarkBookMap.put(bookmark,keyPoint);
            }
        }

        // One query loads every referenced variable instead of one query per bookmark; each
        // bookmark then takes the first loaded variable whose number equals its key point.
        if(headMarkBookMap.size()>0) {
            // 获取简单单值变量的编码、名称
            DynamicObject[] varDatas = BusinessDataServiceHelper.load("mscon_vardata",
                    "number,name,vartype", new QFilter[]{new QFilter("number", "in", headMarkBookMap.values())});
            if (varDatas != null && varDatas.length > 0) {
                for (Map.Entry<String, String> bookMarkPoint : headMarkBookMap.entrySet()) {
                    String bookMark = bookMarkPoint.getKey();
                    String keyPoint = bookMarkPoint.getValue();
                    for (DynamicObject varData : varDatas) {
                        String keyPointNumber = varData.getString("number");
                        if (keyPointNumber.equals(keyPoint)) {
                            Map<String, String> keyPointInfo = new HashMap<>();
                            keyPointInfo.put("number", keyPointNumber);
                            keyPointInfo.put("name", varData.getLocaleString("name").getLocaleValue());
                            markBook_KeyPointMapping.put(bookMark, keyPointInfo);
                            break;
                        }
                    }
                }
            }
        }

        if(tableMarkBookSet.size()>0) {
            // 拿到表格变量编码 + (变量文本+变量名)
            DynamicObject[] markRecords = BusinessDataServiceHelper.load("mscon_markrecord",
                    "markbook,marktype,markdetail,settings_tag",
                    new QFilter[]{new QFilter("markbook", "in", tableMarkBookSet)});

            for (DynamicObject markRecord : markRecords) {
                String markbook = markRecord.getString("markbook");
                markRecord.getString("marktype");
                String settings = markRecord.getString("settings_tag");
                Map<String, String> varText = new HashMap<>();
                if (StringUtils.isNotEmpty(settings)) {
                    // settings_tag holds a JSON list of objects; each displayName, keyed by its
                    // id, overrides the variable's own name below.
                    List<Map<String, String>> settingMap = SerializationUtils.fromJsonString(settings, List.class);
                    if (settingMap != null) {
                        for (Map<String, String> varSetting : settingMap) {
                            String text = varSetting.get("displayName");
                            String id = varSetting.get("id");
                            varText.put(id, text);
                        }
                    }
                }
                DynamicObjectCollection markDetails = markRecord.getDynamicObjectCollection("markdetail");
                if (markDetails != null) {
                    List<Map<String, String>> list = new ArrayList<>();
                    for (DynamicObject keyPoint : markDetails) {
                        DynamicObject fbasedataid = keyPoint.getDynamicObject("fbasedataid");
                        Map<String, String> keyPointInfo = new HashMap<>();
                        String number = fbasedataid.getString("number");
                        keyPointInfo.put("number", number);
                        // The referenced variable's primary key, as a string, is matched against
                        // the id strings from the settings JSON; without a display name there, the
                        // variable's localized name is used.
                        String id = fbasedataid.getPkValue().toString();
                        String text = varText.get(id);
                        if (StringUtils.isNotEmpty(text)) {
                            keyPointInfo.put("name", text);
                        } else {
                            keyPointInfo.put("name", fbasedataid.getLocaleString("name").getLocaleValue());
                        }
                        list.add(keyPointInfo);
                    }
                    // Table bookmarks map to a list, not a map; bookMarkExtract only casts values
                    // for var_text_ and variable keys.
                    markBook_KeyPointMapping.put(markbook, list);
                }
            }
        }

        return markBook_KeyPointMapping;

    }

    /**
     * Parses the document and collects every recognised bookmark's text, then returns {key, value}
     * maps for var_text and variable bookmarks only, the latter renamed to var_text_ keys.
     * Bookmark names are map keys, so when a name repeats, the later start node's text wins. A
     * parse failure is logged and gives an empty list.
     */
    private List<Map<String, String>> getBookMarks(String entityName, InputStream inputStream) {
        List<Map<String, String>> marks = new ArrayList<>();
        Map<String, Object> bookMarks = new HashMap<>();
        XWPFDocument document = null;
        try {
            document = new XWPFDocument(inputStream);
        } catch (IOException e) {
            logger.error("获取书签失败", e);
        }
        if (document != null) {
            List<Node> startBookmarks = getBookmarkStartNodes(document);
            for (Node startBookmarkNode : startBookmarks) {
                Map<String, String> bookMark = getBookMarks(startBookmarkNode);
                if (!bookMark.isEmpty()) {
                    bookMarks.putAll(bookMark);
                }
            }
        }
        // The template and business-field mappings are queried only when at least one bookmark was
        // found, since they serve only to rename variable bookmarks.
        if (!bookMarks.isEmpty()) {
            Map<String, String> conmBookmarkMap = getConmBookmark();
            logger.info("getBookMarks conmBookmarkMap : " + conmBookmarkMap);
            Map<String, String> bizMapping = getBizMapping(entityName);
            logger.info("getBookMarks bizMapping : " + bizMapping);
            for (Map.Entry<String, Object> mark : bookMarks.entrySet()) {
                String key = mark.getKey();
                Object value = mark.getValue();

                if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(key) && key.startsWith("var_text")) {
                    Map<String, String> bookmark = new HashMap<>();
                    bookmark.put("key", key);
                    bookmark.put("value", String.valueOf(value));
                    marks.add(bookmark);
                }
                // Variable bookmarks are renamed so that the text after the last underscore is a
                // variable number. For "variable_contractName" the suffix is not numeric, so
                // contractName is the business field looked up in bizMapping. For "variable_12345"
                // the suffix parses as a long, so the full bookmark name is first looked up in the
                // template map to find its source field.
                if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(key) && key.startsWith("variable")) {
                    String keyPoint = key.substring(key.indexOf("_") + 1);
                    boolean isEncipher = false;
                    try {
                        Long.parseLong(keyPoint);
                        isEncipher = true;
                    } catch (Exception e) {
                        isEncipher = false;
                    }
                    String srcField = "";
                    if (isEncipher) {
                        srcField = conmBookmarkMap.getOrDefault(key, "");
                    } else {
                        srcField = keyPoint;
                    }
                    // The middle part is the current time in milliseconds and the last part is the
                    // mapped variable number, which is all that getMarkBook_KeyPointMapping reads;
                    // when srcField has no business mapping, that part becomes the text null and
                    // the bookmark later matches no variable.
                    String newKey = "var_text_" + System.currentTimeMillis() + "_" + bizMapping.get(srcField);
                    Map<String, String> bookmark = new HashMap<>();
                    bookmark.put("key", newKey);
                    bookmark.put("value", String.valueOf(value));
                    marks.add(bookmark);
                }
            }
        }
        return marks;
    }

    /**
     * Returns business field number to variable number for the enabled mapping of the given
     * entity, read through the cache; with no such mapping the map is empty, so every lookup in it
     * yields null.
     */
    private Map<String, String> getBizMapping(String entityName) {
        QFilter filter = new QFilter("enable", "=", true);
        filter.and(new QFilter("entity", "=", entityName));
        DynamicObject bizMapping = BusinessDataServiceHelper.loadSingleFromCache("mscon_bizmapping",
                "entryentity.vardata,entryentity.bizfieldnumber", new QFilter[] {filter});
        Map<String, String> result = new HashMap<>(8);
        if (bizMapping == null) {
            return result;
        }
        DynamicObjectCollection entryEntity = bizMapping.getDynamicObjectCollection("entryentity");
        for (DynamicObject row : entryEntity) {
            result.put(row.getString("bizfieldnumber"), row.getString("vardata.number"));
        }
        return result;
    }

    /**
     * 获取文档所有起始书签节点
     */
    private List<Node> getBookmarkStartNodes(XWPFDocument docx) {
        // The walk starts from the body element, so bookmarks in headers and footers, which XWPF
        // keeps in separate parts, are not collected.
        Node bodyNode = docx.getDocument().getBody().getDomNode();
        List<Node> bookmarkNodeList = new ArrayList<>();
        getBookmarkStartNodes(bodyNode, bookmarkNodeList);
        return bookmarkNodeList;
    }

    /**
     * 递归收集节点下所有起始书签节点
     */
    private void getBookmarkStartNodes(Node node, List<Node> startNodes) {
        // Depth-first walk in document order; bookmark starts are collected without descending
        // into them, and bookmark ends and paragraph properties are not searched.
        if (node.getNodeName().equals(BOOKMARK_START_TAG)) {
            startNodes.add(node);
        } else if (!node.getNodeName().equals(BOOKMARK_END_TAG) && !node.getNodeName().equals(PARAGRAPH_PROPERTIES_NAME)) {
            NodeList childNodes = node.getChildNodes();
            int j = childNodes.getLength();
            for (int i = 0; i < j; i++) {
                Node childNode = childNodes.item(i);
                getBookmarkStartNodes(childNode, startNodes);
            }
        }
    }

    /**
     * Returns the bookmark's name mapped to the text of the runs that follow it among its
     * siblings, up to the first bookmarkEnd sibling or the end of its parent. Only names with the
     * var_text_, variable, risk_point_ or const_ prefixes are returned; otherwise the map is
     * empty.
     */
    private Map<String, String> getBookMarks(Node startNode) {
        Map<String, String> bookMarks = new HashMap<>();
        String bookmarkName = startNode.getAttributes().getNamedItem(BOOKMARK_ID_ATTR_NAME).getNodeValue();
        Node nextNode = startNode.getNextSibling();
        StringBuilder sb = new StringBuilder();
        // The scan stops at any bookmarkEnd, not only the one with this bookmark's id, and text in
        // a later paragraph is not reached because only siblings are visited.
        while (nextNode != null && !nextNode.getNodeName().equals(BOOKMARK_END_TAG)) {
            if ("w:bookmarkStart".equalsIgnoreCase(nextNode.getNodeName())) {
                String bookmark = nextNode.getAttributes().getNamedItem(BOOKMARK_ID_ATTR_NAME).getNodeValue();
                if ("_GoBack".equalsIgnoreCase(bookmark)) {
                    nextNode = nextNode.getNextSibling();
                }
            } else {
                // 获取书签内文本
                append(nextNode, sb);
            }
            nextNode = nextNode.getNextSibling();
        }
        if (bookmarkName.startsWith("var_text_") || bookmarkName.startsWith("variable")
                || bookmarkName.startsWith("risk_point_") || bookmarkName.startsWith("const_"))
            bookMarks.put(bookmarkName, sb.toString());
        return bookMarks;
    }

    /**
     * Only w:r runs and w:ins insertion wrappers contribute text, so text in deleted revisions and
     * in other siblings such as w:hyperlink is not included.
     */
    private void append(Node node, StringBuilder valueBuilder) {
        if (node.getNodeName().equals("w:ins")) {
            appendWR(node, valueBuilder);
        } else if (node.getNodeName().equals("w:r")) {
            appendWR(node, valueBuilder);
        } else if (node.getNodeName().equals("w:del")) {

        }
    }

    /**
     * Appends the text children of a run; when given a w:ins wrapper, its nested w:r children are
     * visited recursively, so inserted text is kept in order.
     */
    private void appendWR(Node node, StringBuilder valueBuilder) {
        NodeList runChildNodes = node.getChildNodes();
        for (int i = 0; i < runChildNodes.getLength(); i++) {
            Node childNode = runChildNodes.item(i);
            if (childNode.getNodeName().equals(AbstractExtractor.RUN_NODE_NAME)) {
                appendWR(childNode, valueBuilder);
            }
            if (childNode.getNodeName().equals(AbstractExtractor.TEXT_NODE_NAME)) {
                appendWT(childNode, valueBuilder);
            }
        }
    }

    /**
     * Appends the value of each child node of a w:t element, which is its character data.
     */
    private void appendWT(Node node, StringBuilder valueBuilder) {
        NodeList childNodes = node.getChildNodes();
        for (int k = 0; k < childNodes.getLength(); k++) {
            Node childNode = childNodes.item(k);
            String nodeValue = childNode.getNodeValue();
            valueBuilder.append(nodeValue);
        }
    }
}
