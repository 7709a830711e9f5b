/*
 * Provides static entry points for pulling contract element values out of a document in three
 * ways: a delegated AI extraction task whose results are remapped to business fields, a bookmark
 * scan of a Word file read from attachment storage, and a polled NLP task whose fields are
 * remapped to element numbers. Extraction schemes are loaded from mscon_aiextractscheme records
 * into ExtractSchema objects, either by matching a bill against each scheme's enable condition or
 * by primary key. Each call queries the mapping tables (mscon_bizmapping, mscon_vardata,
 * mscon_markrecord, mscon_pickmapping, conm_template) again, and no state is shared between calls
 * apart from the logger.
 */
package kd.conc.conbs.business.helper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
import kd.bos.util.StringUtils;
import kd.conc.conbs.business.service.ConditionEvaluator;
import kd.conc.conbs.business.service.extract.ExtractServiceImpl;
import kd.conc.conbs.common.pojo.extract.ExtractItem;
import kd.conc.conbs.common.pojo.extract.ExtractResult;
import kd.conc.conbs.common.pojo.extract.ExtractSchema;
import kd.conc.conbs.common.pojo.extract.LLMExtractConfig;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * All members are static, and the class keeps no per-call state in fields.
 */
public class ExtractServiceHelper {
    private static Log log = LogFactory.getLog(ExtractServiceHelper.class);


    /** 文档节点名 */
    private final static String RUN_NODE_NAME = "w:r";
    /**
     * Node names are compared as full qualified names including the "w:" prefix, so only documents
     * whose WordprocessingML elements carry that prefix are recognised.
     */
    private final static String TEXT_NODE_NAME = "w:t";
    /**
     * A bookmark's text is taken from the sibling nodes that lie between its start element and the
     * next end element at the same level.
     */
    private final static String BOOKMARK_START_TAG = "w:bookmarkStart";
    private final static String BOOKMARK_END_TAG = "w:bookmarkEnd";
    private final static String BOOKMARK_ID_ATTR_ID = "w:id";
    private final static String NODENAME_BODY = "w:body";
    private final static String NODENAME_PARAGRAPH = "w:p";
    /**
     * The bookmark name is read from this attribute and becomes the key that identifies the
     * element a bookmark stands for.
     */
    private final static String BOOKMARK_ID_ATTR_NAME = "w:name";
    private final static String STYLE_NODE_NAME = "w:rPr";
    private final static String PARAGRAPH_PROPERTIES_NAME = "w:pPr";


    /**
     * 创建AI提取任务
     * @param url 源文件地址
     * @return 任务执行结果
     */
    public static Map<String, Object> createExtractTask(String url,String entity,Object pkId) {
        // A new ExtractServiceImpl is created on each call, and its result map is returned
        // unchanged.
        return new ExtractServiceImpl().createExtractTask(url,entity,pkId);
    }

    /**
     * 创建AI提取任务
     * @param url 源文件地址
     * @param params 任务参数
     * @return 任务执行结果
     */
    public static Map<String, Object> createExtractTask(String url,String entity,Object pkId,Map<String, Object> params) {
        // Same as the overload above, but passes the extra task parameters through to the service.
        return new ExtractServiceImpl().createExtractTask(url,entity,pkId,params);
    }

    /**
     * 查询提取任务的结果
     * @param taskId 任务编号
     * @return 任务执行结果：任务状态（success，error），任务的错误信息msg(如果status=error的话)，AI提取结果：ExtractResult实体类
     */
    public static Map<String, Object> queryExtractTask(String taskId) {

        // Only used for the not-found error and for a successful result; any other service result
        // is returned directly instead.
        Map<String, Object> data = new HashMap<>();

        // The extract record is found by billno equal to the task id; when none exists, the
        // service is never queried and an error status with a localized message is returned.
        DynamicObject taskResult = BusinessDataServiceHelper.loadSingle("mscon_extractrecord",
                new QFilter[]{new QFilter("billno", "=", taskId)});
        if (taskResult == null) {
            data.put("status","error");
            data.put("msg",ResManager.loadKDString("未查询到提取任务。","ExtractServiceHelper_0","conc-conbs",new Object[0]));

        } else  {
            Map<String, Object> extractResult = new ExtractServiceImpl().queryExtractTask(taskId);

            String status = (String) extractResult.get("status");
            // Any status other than "success", including a missing status, returns the service map
            // as it is, so callers see the service's own status and msg.
            if (!"success".equalsIgnoreCase(status)){
                return extractResult;
            }else {
                data.put("status","success");
                // Each entry is expected to hold "number", "type" and "value" keys; when the list
                // is missing, the result is a success with no "data" key.
                List<Map<String, Object>> extractValues = (List<Map<String, Object>>) extractResult.get("data");
                if (extractValues != null){
                    // The source entity number on the record selects which business-field mapping
                    // applies; when it is empty, the result is again a success without "data".
                    String entity = taskResult.getString("extractsrcentity.number");
                    if (StringUtils.isNotEmpty(entity)){
                        //构建提取结果，处理要素提取的适配
                        ExtractResult extractInfo = new ExtractResult();
                        Map<String, List<String>> headValues = new HashMap<>();
                        Map<String, List<String>> entryValues = new HashMap<>();


                        //查询要素映射
                        Map<String, String> keyPoint_bizFieldMapping = getKeyPoint_BizFieldMapping(entity);
                        for (Map<String, Object> varInfo : extractValues) {
                            String number = (String) varInfo.get("number");
                            if (StringUtils.isNotEmpty(number)){
                                // Elements with no mapped business field are dropped silently.
                                String bizField = keyPoint_bizFieldMapping.get(number);
                                if (StringUtils.isNotEmpty(bizField)){
                                    String type = (String) varInfo.get("type");
                                    List<String> values = (List<String>) varInfo.get("value");
                                    // Type "A" values go to the text values and type "B" values to
                                    // the table values; other types are ignored, and two elements
                                    // mapping to the same business field leave only the later one.
                                    if ("A".equalsIgnoreCase(type)){
                                        headValues.put(bizField,values);
                                    } else if ("B".equalsIgnoreCase(type)){
                                        entryValues.put(bizField,values);
                                    }
                                }
                            }
                        }

                        extractInfo.setTextValues(headValues);
                        extractInfo.setTableValues(entryValues);

                        data.put("data",extractInfo);
                    }

                }
                return data;
            }
        }

        // Reached only when no extract record was found, so the map holds status "error" and msg.
        return data;
    }

    /**
     * 获取要素与业务字段映射集合
     * @return 要素与业务字段映射集合
     */
    private static Map<String, String> getKeyPoint_BizFieldMapping(String entityId){
        // Keyed by element (vardata) number, with the business field number as the value; this
        // direction is the reverse of getBizMapping.
        Map<String, String> keyPoint_BizFieldMap = new HashMap<>();

        QFilter entityFilter = new QFilter("entity.number", "=", entityId);
        QFilter enableFilter = new QFilter("enable", "=","1");
        // Only an enabled mapping for the given entity is read, and when there is none the map
        // stays empty.
        DynamicObject bizMapping = BusinessDataServiceHelper.loadSingle("mscon_bizmapping", new QFilter[]{entityFilter,enableFilter});

        if (bizMapping != null){
            DynamicObjectCollection entrys = bizMapping.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry :entrys) {
                DynamicObject vardata = entry.getDynamicObject("vardata");
                String bizFieldNumber = entry.getString("bizfieldnumber");
                // Rows without an element are skipped; a null business field number is still
                // stored, and queryExtractTask then filters it out through its isNotEmpty check.
                if (vardata != null){
                    String varNumber = vardata.getString("number");
                    keyPoint_BizFieldMap.put(varNumber,bizFieldNumber);
                }

            }
        }

        return keyPoint_BizFieldMap;
    }

    /**
     * 匹配抽取方案，按修改时间从晚到早排序，返回第一个满足启用条件的提取方案
     * @param bill
     * @return 提取方案实体类：ExtractSchema，无匹配时为null
     */
    public static ExtractSchema matchExtractSchema(DynamicObject bill) {
        if (bill == null){
            return null;
        }

        // The bill's type name serves both as the filter value on entity.id and as the entity
        // given to the condition evaluator.
        String entityNumber = bill.getDynamicObjectType().getName();
        // Only schemes that are enabled and in status "C" are candidates.
        QFilter filter = new QFilter("entity.id", "=", entityNumber)
                .and("enable", "=", "1")
                .and(new QFilter("status", "=", "C"));

        Map<Object, DynamicObject> dataMap = BusinessDataServiceHelper.loadFromCache("mscon_aiextractscheme", filter.toArray());
        //提取方案集合
        List<DynamicObject> extractSchemes = dataMap.values().stream().sorted(Comparator.comparing(entity -> entity.getDate("modifytime"), Comparator.reverseOrder())).collect(Collectors.toList());

        if (extractSchemes.isEmpty()){
            return null;
        }

        ConditionEvaluator conditionEvaluator = new ConditionEvaluator(entityNumber);
        for (DynamicObject extractScheme :
                extractSchemes) {
            // Schemes are tried in sorted order and the first whose condition JSON matches the
            // bill is built and returned at once.
            if (conditionEvaluator.isMatch(bill, extractScheme.getString("enableconditionjson_tag"))) {
                ExtractSchema schema = new ExtractSchema(extractScheme.getPkValue());
                schema.setMethod(extractScheme.getString("method"));
                schema.setEntity(entityNumber);
                schema.setSchemaName(extractScheme.getString("name"));
                schema.setSchemaNumber(extractScheme.getString("number"));
                schema.setDesc(extractScheme.getString("comment"));

                //要素
                DynamicObjectCollection extractentry = extractScheme.getDynamicObjectCollection("extractentry");
                List<ExtractItem> extractItems = new ArrayList<>();
                for (DynamicObject row :
                        extractentry) {
                    String outputrule = row.getString("outputrule");
                    String extractrule = row.getString("extractrule");
                    DynamicObject vardata = row.getDynamicObject("contractvardata");
                    if (vardata != null) {
                       String number = vardata.getString("number");
                       String name = vardata.getString("name");
                       String vartype = vardata.getString("vartype");
                       Object group = vardata.get("group.id");
                        String groupNumber = vardata.getString("group.number");
                        ExtractItem extractInfo = new ExtractItem(number,name,vartype);
                       extractInfo.setOutPutRule(outputrule);
                       extractInfo.setExtractRule(extractrule);
                        // Group id and number are set only when the element has a group, so the
                        // item's group fields stay unset otherwise.
                        if (group != null){
                            extractInfo.setGroupNumber(groupNumber);
                            extractInfo.setGroupId(String.valueOf(group));
                        }

                        extractItems.add(extractInfo);
                    }
                }

                schema.setExtractItems(extractItems);
                //大模型设置
                LLMExtractConfig llmExtractConfig = ExtractLLMConfigHelper.parseLLMExtractConfig(extractScheme);
                schema.setLlmExtractConfig(llmExtractConfig);

                return schema;
             }

        }


        // Either no candidate scheme exists or none of their conditions matched the bill.
        return null;
    }


    /**
     * 构建提取方案实体类
     * @param schemaId
     * @return
     */
    public static ExtractSchema buildExtractSchema(Object schemaId) {
        // Loads the scheme by primary key without the enable or status checks that
        // matchExtractSchema applies.
        DynamicObject extractScheme = BusinessDataServiceHelper.loadSingle(schemaId, "mscon_aiextractscheme");

        if (extractScheme != null) {
            ExtractSchema schema = new ExtractSchema(extractScheme.getPkValue());
            schema.setMethod(extractScheme.getString("method"));
            // The entity comes from the scheme's own entity.number here, whereas
            // matchExtractSchema uses the bill's type name.
            schema.setEntity(extractScheme.getString("entity.number"));
            schema.setSchemaName(extractScheme.getString("name"));
            schema.setSchemaNumber(extractScheme.getString("number"));
            schema.setDesc(extractScheme.getString("comment"));

            //要素
            DynamicObjectCollection extractentry = extractScheme.getDynamicObjectCollection("extractentry");
            List<ExtractItem> extractItems = new ArrayList<>();
            for (DynamicObject row :
                    extractentry) {
                String outputrule = row.getString("outputrule");
                String extractrule = row.getString("extractrule");
                DynamicObject vardata = row.getDynamicObject("contractvardata");
                if (vardata != null) {
                    String number = vardata.getString("number");
                    String name = vardata.getString("name");
                    String vartype = vardata.getString("vartype");
                    Object group = vardata.get("group.id");
                    String groupNumber = vardata.getString("group.number");
                    ExtractItem extractInfo = new ExtractItem(number, name, vartype);
                    extractInfo.setOutPutRule(outputrule);
                    extractInfo.setExtractRule(extractrule);
                    if (group != null) {
                        extractInfo.setGroupNumber(groupNumber);
                        extractInfo.setGroupId(String.valueOf(group));
                    }
                    extractItems.add(extractInfo);
                }
            }

            schema.setExtractItems(extractItems);
            //大模型设置
            LLMExtractConfig llmExtractConfig = ExtractLLMConfigHelper.parseLLMExtractConfig(extractScheme);
            schema.setLlmExtractConfig(llmExtractConfig);

            return schema;
        }else {
            return null;
        }
    }



    /**
     * 书签方式提取
     * @param entityName
     * @param url
     * @param extractElements
     * @return
     */
    public static Map<String, Object> bookMarkExtract(String entityName,String url, List<ExtractItem> extractElements) {
        // The "extract_head" key is present only when a url and an item list are given; otherwise
        // an empty map is returned.
        Map<String,Object> map = new HashMap<>();

        if (StringUtils.isNotEmpty(url) && extractElements != null){

            List<Map<String, String>> bookMarks = null;
            FileService fileService = FileServiceFactory.getAttachmentFileService();
            try {
                // A missing file or any read or parse failure is only logged, which leaves
                // bookMarks null and yields an empty "extract_head".
                if (fileService.exists(url)) {
                    try (InputStream inputStream = fileService.getInputStream(url)) {
                        //根据输入，获取文档书签
                        bookMarks = getBookMarks(entityName,inputStream);
                    } catch (Exception e) {
                        log.info("解析文件获取书签失败",e);
                    }
                }
            } catch (Exception e) {
                log.info("解析文件获取书签失败",e);
            }

            //要抽取的要素key
            Set<String> extractElementKeys = extractElements.stream().map(item -> item.getNumber()).collect(Collectors.toSet());

            Map<String, List<Object>> extract_head = new HashMap<>();

            if(bookMarks != null && bookMarks.size() > 0) {
                //查询书签对应要素  书签的格式是 ： 前缀（var_text: 文本变量 ；var_table：表格变量 ；risk_point：风险点） _ 要素key

                List<String> bookmarks = bookMarks.stream().map(bookMark -> bookMark.get("key")).collect(Collectors.toList());


                // Text bookmarks map to a {number, name} map and table bookmarks to a list of such
                // maps, which is why the values are typed as Object and cast below.
                Map<String, Object> markBook_keyPointMapping = getMarkBook_KeyPointMapping(bookmarks);
                if (markBook_keyPointMapping != null){
                    for (Map<String, String> bookMarkInfo : bookMarks) {
                        String key = bookMarkInfo.get("key");
                        String text = bookMarkInfo.get("value");
                        if (StringUtils.isNotEmpty(key) && StringUtils.isNotEmpty(text)){
                            // Only text bookmarks are extracted; legacy "variable" bookmarks still
                            // arrive here, because getBookMarks renamed them to the var_text_
                            // form.
                            if (key.startsWith("var_text_")){

                                // Text still shaped like a placeholder, for example "${amount}",
                                // counts as unfilled and is skipped; text "1000 " is trimmed to
                                // "1000" and kept.
                                if (!(text.startsWith("${") && text.endsWith("}"))){
                                    Map<String, String> keyPointInfo = (Map<String, String>) markBook_keyPointMapping.get(key);
                                    if (keyPointInfo != null){
                                        String number = keyPointInfo.get("number");
                                        String value = text.trim();
                                        if (StringUtils.isNotEmpty(number) && extractElementKeys.contains(number) && StringUtils.isNotEmpty(value)){
                                            // Several bookmarks for the same element add their
                                            // values to one list, in the order of the bookmark
                                            // list.
                                            List<Object> values = extract_head.computeIfAbsent(number, headKey -> new ArrayList<>());
                                            values.add(value);

                                        }
                                    }
                                }

                            }
                        }
                    }
                }

            }

            map.put("extract_head",extract_head);
        }

        // The whole result is logged as JSON on every call, including an empty one.
        log.info("书签提取结果："+SerializationUtils.toJsonString(map));
        return map;
    }

    /**
     * Parses the Word stream and returns one {key, value} map per text bookmark, with legacy
     * bookmarks rewritten to the var_text_ key form.
     */
    private static List<Map<String, String>> getBookMarks(String entityName,InputStream inputStream) {
        List<Map<String, String>> marks = new ArrayList<>();
        // Keyed by bookmark name, so when two start nodes carry the same name, the text of the
        // later one replaces the earlier.
        Map<String, Object> bookMarks = new HashMap<>();

        XWPFDocument document = null;
        try {
            // An IOException leaves document null, so the method returns an empty list.
            document = new XWPFDocument(inputStream);
        } catch (IOException e) {
            log.error("获取书签失败", e);
        }
        if (document != null){
            List<Node> startBookmarks = getBookmarkStartNodes(document);
            for (Node startBookmarkNode : startBookmarks) {
                Map<String, String> bookMark = getBookMarks(startBookmarkNode);
                if(!bookMark.isEmpty()){//书签
                    bookMarks.putAll(bookMark);
                }
            }
        }
        if (!bookMarks.isEmpty()){


            //加密书签id -> srcField字段
            Map<String, String> conmBookmarkMap = getConmBookmark();
            log.info("getBookMarks conmBookmarkMap : " + conmBookmarkMap);

            //业务字段与要素编号关系
            Map<String, String> bizMapping = getBizMapping(entityName);
            log.info("getBookMarks bizMapping : " + bizMapping);

            for(Map.Entry<String, Object> mark: bookMarks.entrySet()){
                String key = mark.getKey();
                Object value = mark.getValue();

                //处理变量
                if(kd.bos.dataentity.utils.StringUtils.isNotEmpty(key) && key.startsWith("var_text")){
                    Map<String, String> bookmark = new HashMap<>();
                    bookmark.put("key",key);
                    bookmark.put("value",String.valueOf(value));
                    marks.add(bookmark);
                }
                // 旧数据兼容处理： 书签名：variable_100000001
                if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(key) && key.startsWith("variable")){
                    // The suffix after the first underscore is taken: "variable_100000001" gives
                    // "100000001", which parses as a long, so the source field is looked up in the
                    // template map by the full bookmark name; "variable_amount" gives "amount",
                    // which is used directly as the source field.
                    String keyPoint = key.substring(key.indexOf("_") + 1);
                    boolean isEncipher = false;
                    try {
                        Long.parseLong(keyPoint);
                        isEncipher = true;
                    }catch (Exception e){
                        isEncipher = false;
                    }

                    String srcField = "";
                    if(isEncipher) {
                        srcField = conmBookmarkMap.getOrDefault(key, "");
                    }else {
                        srcField = keyPoint;
                    }

                    // The rebuilt key has the form var_text_<current millis>_<element number>, so
                    // getMarkBook_KeyPointMapping can recover the element number as the text after
                    // the last underscore; for example, source field "amount" mapped to "E01" ends
                    // in "_E01".
                    String newKey = "var_text_"+ System.currentTimeMillis()+ "_" +bizMapping.get(srcField);

                    Map<String, String> bookmark = new HashMap<>();
                    bookmark.put("key",newKey);
                    bookmark.put("value",String.valueOf(value));

                    marks.add(bookmark);

                }
            }
        }

        return marks;
    }

    //加密书签id -> srcField字段

    private static Map<String, String> getConmBookmark(){
        // Reads every conm_template record with no filter, and later templates overwrite earlier
        // entries that share a variable number.
        Map<String, String> result = new HashMap<>();
        //查出对应的模板
        DynamicObject[] conmTemplates = BusinessDataServiceHelper.load("conm_template",
                "varnum,vartype,srcfield", new QFilter[]{});

        for (DynamicObject conmTemplate : conmTemplates) {
            //变量集合数据
            DynamicObjectCollection attachmentEntry = conmTemplate.getDynamicObjectCollection("attachmententry");
            // 获取子分录数据
            for (DynamicObject attachmentRow : attachmentEntry) {
                //子分录
                DynamicObjectCollection subentryEntity = attachmentRow.getDynamicObjectCollection("subentryentity");
                //子分录
                for (DynamicObject subRow : subentryEntity) {
                    //变量类型为数据表的变量，不存放到要素替换map中
                    if("B".equals(subRow.getString("vartype"))){
                        continue;
                    }
                    String varNum = subRow.getString("varnum");
                    String srcField = subRow.getString("srcfield");
                    if(ObjectUtils.isEmpty(varNum) || ObjectUtils.isEmpty(srcField)) {
                        continue;
                    }
                    result.put(subRow.getString("varnum"), srcField);
                }
            }
        }
        return result;
    }


    /**
     * 查询业务字段与要素关系
     * @param entityName
     * @return
     */
    private static Map<String, String> getBizMapping(String entityName) {
        // Only an enabled mapping for the entity is read, from cache, and only the two entry
        // fields needed here are selected.
        QFilter filter = new QFilter("enable", "=", Boolean.TRUE);

        filter.and(new QFilter("entity", "=", entityName));

        DynamicObject bizMapping = BusinessDataServiceHelper.loadSingleFromCache("mscon_bizmapping", "entryentity.vardata,entryentity.bizfieldnumber", new QFilter[]{filter});

        Map<String, String> result = new HashMap<>(8);
        if (bizMapping == null) {
            return result;
        }
        DynamicObjectCollection entryEntity = bizMapping.getDynamicObjectCollection("entryentity");
        for (DynamicObject row : entryEntity) {
            // Keyed by business field number; rows that share a field number keep only the last
            // element number.
            result.put(row.getString("bizfieldnumber"), row.getString("vardata.number"));
        }

        return result;
    }


    private static List<Node> getBookmarkStartNodes(XWPFDocument docx) {
        // The search starts at the body's DOM node, so bookmarks in parts outside the body are not
        // found.
        Node bodyNode = docx.getDocument().getBody().getDomNode();
        List<Node> bookmarkNodeList = new ArrayList<>();
        getBookmarkStartNodes(bodyNode, bookmarkNodeList);
        return bookmarkNodeList;
    }

    private static void getBookmarkStartNodes(Node node, List<Node> startNodes) {
        // Depth-first walk that collects bookmarkStart nodes in document order and does not
        // descend into bookmark end or paragraph-property nodes.
        if (node.getNodeName().equals(BOOKMARK_START_TAG)) {
            startNodes.add(node);
        } else if (node.getNodeName().equals(BOOKMARK_END_TAG)) {
        } else if (node.getNodeName().equals(PARAGRAPH_PROPERTIES_NAME)) {
        } else {
            NodeList childNodes = node.getChildNodes();
            int j = childNodes.getLength();
            for (int i = 0; i < j; i++) {
                Node childNode = childNodes.item(i);
                getBookmarkStartNodes(childNode, startNodes);
            }
        }
    }

    private static Map<String, String> getBookMarks(Node startNode) {
        Map<String, String> bookMarks = new HashMap<>();

        // The bookmark name attribute is read directly, so each start node is expected to carry a
        // w:name attribute.
        String bookmarkName = startNode.getAttributes().getNamedItem(BOOKMARK_ID_ATTR_NAME).getNodeValue();
        Node nextNode = startNode.getNextSibling();
        StringBuilder sb = new StringBuilder();
        // Capture stops at the first bookmarkEnd sibling whatever its id, or at the end of the
        // parent's children, so text in later paragraphs is not included.
        while (nextNode != null && !nextNode.getNodeName().equals(BOOKMARK_END_TAG)) {
            // A nested start adds no text; when it is named _GoBack, the sibling right after it is
            // skipped as well, so if that sibling is _GoBack's own end marker it does not stop the
            // capture.
            if (BOOKMARK_START_TAG.equalsIgnoreCase(nextNode.getNodeName())) {
                String bookmark = nextNode.getAttributes().getNamedItem(BOOKMARK_ID_ATTR_NAME).getNodeValue();
                if ("_GoBack".equalsIgnoreCase(bookmark)) {
                    nextNode = nextNode.getNextSibling();
                }
            } else {
                append(nextNode, sb);
            }
            nextNode = nextNode.getNextSibling();
        }
        //书签类型 var_text: 文本变量； var_table：表格变量；risk_point：风险点；const_：常量
        if (bookmarkName.startsWith("var_text_")
                || bookmarkName.startsWith("variable")//旧数据兼容
                || bookmarkName.startsWith("risk_point_")
                ||bookmarkName.startsWith("const_")) {
            bookMarks.put(bookmarkName, sb.toString());
        }
        return bookMarks;
    }

    private static void append(Node node, StringBuilder valueBuilder) {
        // Inserted and plain runs contribute text, while deleted runs and every other node type
        // contribute nothing, so tracked deletions never appear in the value.
        if (node.getNodeName().equals("w:ins")) {
            appendWR(node, valueBuilder);
        } else if (node.getNodeName().equals(RUN_NODE_NAME)) {
            appendWR(node, valueBuilder);
        } else if (node.getNodeName().equals("w:del")) {
        }
    }

    /**
     * Inside an insertion element this recurses into its runs, and inside a run it appends each
     * text element's content.
     */
    private static void appendWR(Node node, StringBuilder valueBuilder) {
        NodeList runChildNodes = node.getChildNodes();
        for (int i = 0; i < runChildNodes.getLength(); i++) {
            Node childNode = runChildNodes.item(i);
            if (childNode.getNodeName().equals(RUN_NODE_NAME)) {
                appendWR(childNode, valueBuilder);
            }
            if (childNode.getNodeName().equals(TEXT_NODE_NAME)) {
                appendWT(childNode, valueBuilder);
            }
        }
    }

    /**
     * Appends the value of every child of a text element, which for ordinary text is its character
     * data.
     */
    private static void appendWT(Node node, StringBuilder valueBuilder) {
        NodeList childNodes = node.getChildNodes();
        for (int k = 0; k < childNodes.getLength(); k++) {
            Node childNode = childNodes.item(k);
            String nodeValue = childNode.getNodeValue();
            valueBuilder.append(nodeValue);
        }
    }


    /**
     * AI提取实体要素
     * @param url
     * @param extractItems
     * @return
     */
    public static Map<String, Object> nlpExtract(String entity,String billId,String url, List<ExtractItem> extractItems, Integer confidence) {
        // Returns "extract_head" and "extract_entry" maps keyed by element number; with a null
        // item list neither key is present.
        Map<String,Object> map = new HashMap<>();

        if (extractItems != null){

            //要抽取的要素key
            Set<String> nlpExtractElements = extractItems.stream().map(item -> item.getNumber()).collect(Collectors.toSet());


            Map<String, List<Object>> extract_head = new HashMap<>();
            Map<String, List<Object>> extract_entry = new HashMap<>();

            // With an empty url no task is created, and both maps are returned empty.
            if (StringUtils.isNotEmpty(url)){
                //创建AI实体提取任务
                Long tieTaskId = AIServiceHelper.createTieTask(url,"all","ie_mp_A39B74A5",entity,billId);

                // A null or zero task id is treated as a failure to create the task, so it is
                // logged and the maps stay empty.
                if (tieTaskId != null && tieTaskId !=0L){
                    Boolean success = Boolean.FALSE;
                    // Allows 35 queries: timeOut goes 34 down to 0, and after each "running" reply
                    // the loop sleeps 4 seconds, so the worst case waits about 140 seconds and
                    // then returns empty maps.
                    int timeOut = 35;
                    do {
                        timeOut --;

                        //查询AI实体提取结果
                        Map<String, Object> tieTaskResult = AIServiceHelper.queryTieTaskResult(String.valueOf(tieTaskId),confidence);
                        // A null reply uses up one attempt without sleeping before the next query.
                        if (tieTaskResult !=null){
                            String status = (String) tieTaskResult.get("status");
                            // Any status other than "running", including an error, ends polling
                            // and is processed as the final result.
                            if (!"running".equalsIgnoreCase(status)){
                                success = Boolean.TRUE;

                                //提取字段-要素映射
                                Map<String, String> extractField_KeyPointMapping = getExtract_KeyPointMapping();

                                //抽取的结果（表头字段）
                                Map<String, List<Object>> tdaHeadResults = (Map<String, List<Object>>) tieTaskResult.get("tdaHeadResult");
                                if (tdaHeadResults != null && !tdaHeadResults.isEmpty()){
                                    for (Map.Entry<String, List<Object>> entry : tdaHeadResults.entrySet()) {
                                        String tdaKey = entry.getKey();
                                        List<Object> values = entry.getValue();

                                        String keyPoint = extractField_KeyPointMapping.get(tdaKey);
                                        // A head value is kept only when its extraction field maps
                                        // to a requested element and the list is non-empty; two
                                        // fields mapping to one element leave the later one.
                                        if (StringUtils.isNotEmpty(keyPoint) && nlpExtractElements.contains(keyPoint)){
                                            if (values != null && values.size() > 0){
                                                extract_head.put(keyPoint,values);
                                            }
                                        }

                                    }
                                }
                                //抽取的结果（表格字段）
                                List<Map<String, List<Object>>> tdaTableResults = (List<Map<String, List<Object>>>) tieTaskResult.get("tdaTableResult");
                                if (tdaTableResults != null && !tdaTableResults.isEmpty()){
                                    for (Map<String, List<Object>> tableInfo : tdaTableResults) {
                                        if (tableInfo != null){
                                            for (Map.Entry<String, List<Object>> tableFieldInfo : tableInfo.entrySet()) {
                                                String tdaKey = tableFieldInfo.getKey();
                                                List<Object> value = tableFieldInfo.getValue();

                                                String keyPoint = extractField_KeyPointMapping.get(tdaKey);
                                                if (StringUtils.isNotEmpty(keyPoint) && nlpExtractElements.contains(keyPoint)){
                                                    extract_entry.put(keyPoint,value);
                                                }
                                            }
                                        }
                                    }
                                }

                            }else {
                                try {
                                    // An interrupted sleep is only logged, and polling continues
                                    // with the next attempt.
                                    Thread.sleep(4000);
                                } catch (InterruptedException e) {
                                    log.info("睡眠被中断:"+e.getMessage());
                                }
                            }

                        }

                    }while (!success && timeOut>0);
                }else {
                    log.error("创建NLP提取任务失败");
                }

            }

            map.put("extract_head",extract_head);
            map.put("extract_entry",extract_entry);

        }

        log.info("NLP提取结果："+SerializationUtils.toJsonString(map));
        return map;
    }

    /**
     * Groups values keyed by an element's display name into head values for type "A" and entry
     * values for type "B"; both keys are always present in the result.
     */
    private static Map<String, Object> assortExtractResult(Map<String, List<Object>> extractResult) {
        Map<String,Object> map = new HashMap<>();
        Map<String, List<Object>> extract_head = new HashMap<>();
        Map<String, List<Object>> extract_entry = new HashMap<>();

        map.put("extract_head",extract_head);
        map.put("extract_entry",extract_entry);
        if (extractResult != null && extractResult.size()>0) {

            //获取要素 entity
            Map<String, Map<String, String>> keyPoints = getKeyPoints();

            for (Map.Entry<String, List<Object>> entry : extractResult.entrySet()) {
                String keyPointName = entry.getKey();
                List<Object> values = entry.getValue();
                if (values != null){
                    Map<String, String> keyPointInfo = keyPoints.get(keyPointName);
                    if (keyPointInfo != null){
                        String number = keyPointInfo.get("number");
                        if (StringUtils.isNotEmpty(number)){
                            String type = keyPointInfo.get("type");
                            // Head values are stringified one by one, skipping nulls and empty
                            // strings, while entry values are stored as the whole list.
                            if ("A".equalsIgnoreCase(type)){
                                for (Object value : values) {
                                    if(value != null){
                                        String vString = String.valueOf(value);
                                        if (StringUtils.isNotEmpty(vString)){
                                            List<Object> headFieldValues = extract_head.computeIfAbsent(number, headKey -> new ArrayList<>());
                                            headFieldValues.add(vString);
                                        }
                                    }
                                }
                            }else if ("B".equalsIgnoreCase(type)){
                                extract_entry.put(number,values);
                            }
                        }
                    }
                }
            }
        }

        log.info("提取结果分组："+SerializationUtils.toJsonString(map));
        return map;
    }

    /**
     * Builds a map from the localized name of each enabled element to its number and type;
     * elements with empty names are skipped, and duplicate names keep the last element loaded.
     */
    private static Map<String, Map<String, String>> getKeyPoints() {
        Map<String, Map<String,String>> keyPointInfos = new HashMap<>();
        DynamicObject[] varDatas = BusinessDataServiceHelper.load("mscon_vardata",
                "number,name,vartype", new QFilter[]{new QFilter("enable","=","1")});

        if (varDatas != null && varDatas.length > 0){
            for (DynamicObject varData : varDatas) {
                String keyPointNumber = varData.getString("number");
                String vartype = varData.getString("vartype");
                String name = varData.getLocaleString("name").getLocaleValue();
                if (StringUtils.isNotEmpty(name)){
                    Map<String, String> keyPointInfo = new HashMap<>();
                    keyPointInfo.put("number",keyPointNumber);
                    keyPointInfo.put("type",vartype);
                    keyPointInfos.put(name,keyPointInfo);
                }
            }
        }
        return keyPointInfos;

    }




    /**
     * 获取要素对应信息
     * @param bookmarks
     * @return
     */
    private static Map<String, Object> getMarkBook_KeyPointMapping(List<String> bookmarks){

        // Text bookmarks map to one {number, name} map, and table bookmarks map to a list of such
        // maps, one per detail row of their mark record.
        Map<String, Object> markBook_KeyPointMapping = new HashMap<>();

        //表格书签
        Set<String> tableMarkBookSet = new HashSet<>();
        //文本 书签key 与 业务标识映射关系
        Map<String, String> headMarkBookMap = new HashMap<>();

        for (String bookmark : bookmarks) {
            //文本
            if (bookmark.startsWith("var_text_")){
                // The element number is the text after the last underscore, for example
                // "var_text_12_E01" gives "E01", which is why element numbers here cannot contain
                // an underscore.
                String keyPoint = bookmark.substring(bookmark.lastIndexOf('_') + 1);
                headMarkBookMap.put(bookmark,keyPoint);
            }else if (bookmark.startsWith("var_table_")){
                tableMarkBookSet.add(bookmark);
            }

        }

        //文本要素信息
        if (headMarkBookMap.size() > 0){
            // One query covers all text bookmarks, and a bookmark whose number matches no element
            // is left out of the result.
            DynamicObject[] varDatas = BusinessDataServiceHelper.load("mscon_vardata",
                    "number,name,vartype", new QFilter[]{new QFilter("number","in",headMarkBookMap.values())});
            if (varDatas != null && varDatas.length > 0){
                for (Map.Entry<String, String> bookMarkPoint : headMarkBookMap.entrySet()) {

                    String bookMark = bookMarkPoint.getKey();
                    String keyPoint = bookMarkPoint.getValue();
                    for (DynamicObject varData : varDatas) {
                        String keyPointNumber = varData.getString("number");
                        // A linear scan per bookmark that stops at the first element with the same
                        // number.
                        if (keyPointNumber.equals(keyPoint)){
                            Map<String, String> keyPointInfo = new HashMap<>();
                            keyPointInfo.put("number",keyPointNumber);
                            keyPointInfo.put("name",varData.getLocaleString("name").getLocaleValue());
                            markBook_KeyPointMapping.put(bookMark,keyPointInfo);
                            break;
                        }
                    }
                }
            }
        }
        if (tableMarkBookSet.size() > 0){

            // Table bookmarks are resolved through mark records whose markbook equals the bookmark
            // name.
            DynamicObject[] markRecords = BusinessDataServiceHelper.load("mscon_markrecord",
                    "markbook,marktype,markdetail,settings_tag", new QFilter[]{new QFilter("markbook","in",tableMarkBookSet)});

            for (DynamicObject markRecord : markRecords) {
                String markbook = markRecord.getString("markbook");
                markRecord.getString("marktype");
                // The settings JSON is a list of objects with "id" and "displayName"; a display
                // name set for an element id replaces that element's localized name.
                String settings = markRecord.getString("settings_tag");

                Map<String, String> varText = new HashMap<>();
                if (StringUtils.isNotEmpty(settings)){
                    List<Map<String,String>> settingMap = (List<Map<String, String>>) SerializationUtils.fromJsonString(settings, List.class);
                    if (settingMap != null){
                        for (Map<String, String> varSetting : settingMap) {
                            String text = varSetting.get("displayName");
                            String id = varSetting.get("id");
                            varText.put(id,text);
                        }
                    }

                }

                DynamicObjectCollection markDetails = markRecord.getDynamicObjectCollection("markdetail");
                if (markDetails != null) {

                    List<Map<String, String>> list = new ArrayList<>();

                    for (DynamicObject keyPoint : markDetails) {
                        DynamicObject fbasedataid = keyPoint.getDynamicObject("fbasedataid");

                        Map<String, String> keyPointInfo = new HashMap<>();
                        // Each detail row's linked element is used without a null check, so every
                        // row is expected to reference an element.
                        String number = fbasedataid.getString("number");
                        keyPointInfo.put("number",number);

                        String id = fbasedataid.getPkValue().toString();
                        String text = varText.get(id);
                        if (StringUtils.isNotEmpty(text)){
                            keyPointInfo.put("name",text);
                        }else {
                            keyPointInfo.put("name",fbasedataid.getLocaleString("name").getLocaleValue());
                        }

                        list.add(keyPointInfo);
                    }
                    // A bookmark that appears in several mark records keeps the list from the last
                    // record loaded.
                    markBook_KeyPointMapping.put(markbook,list);
                }

            }
        }
        return markBook_KeyPointMapping;
    }


    /**
     * 获取提取字段与要素映射集合
     * @return 提取字段与要素映射集合
     */
    private static Map<String, String> getExtract_KeyPointMapping(){
        // Despite the variable name, this map is keyed by pick field number, with the element
        // number as the value, and only the enabled mapping with pick source "A" is read.
        Map<String, String> keyPoint_BizFieldMap = new HashMap<>();

        QFilter entityFilter = new QFilter("picksource", "=", "A");
        QFilter enableFilter = new QFilter("enable", "=","1");
        DynamicObject bizMapping = BusinessDataServiceHelper.loadSingle("mscon_pickmapping", new QFilter[]{entityFilter,enableFilter});

        if (bizMapping != null){
            DynamicObjectCollection entrys = bizMapping.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry :entrys) {
                DynamicObject vardata = entry.getDynamicObject("vardata");
                String pickFieldNumber = entry.getString("pickfieldnumber");
                // Rows missing either the element or the pick field number are skipped, so every
                // key in the map is non-empty.
                if (vardata != null && StringUtils.isNotEmpty(pickFieldNumber)){
                    String varNumber = vardata.getString("number");
                    keyPoint_BizFieldMap.put(pickFieldNumber,varNumber);
                }
            }
        }

        return keyPoint_BizFieldMap;
    }

}
