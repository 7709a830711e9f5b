/*
 * Turns a contract inspection run, stored as an mscon_examinerecord record, into the structures
 * the inspection page shows. getInspectMetaInfo reads the saved plan JSON and builds ordered
 * groups of "waiting" placeholder items. queryInspectResult reads each entry row's item JSON and
 * raw result JSON, then sends it through convertInspectResult to one converter per tool, which
 * sets status, level, risks and HTML snippets. Both paths build the same group key (group number,
 * "_", group type) and the same item ids (itemId, optionally "_" plus role or bookmark), so their
 * outputs line up. accurateLocate and fuzzyLocate separately find paragraphs that match a text,
 * and escapeHtml protects text placed into HTML fragments.
 */
package kd.conc.conbs.business.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.conc.conbs.common.pojo.inspect.InspectTool;
import kd.conc.conbs.common.pojo.inspect.SignRole;
import kd.conc.conbs.common.pojo.inspect.Subject;
import kd.conc.conbs.common.pojo.inspect.SubjectEntityType;
import kd.conc.conbs.common.pojo.inspect.item.ClauseInspectItem;
import kd.conc.conbs.common.pojo.inspect.item.InspectItem;
import kd.conc.conbs.common.pojo.inspect.item.SensitiveInspectItem;
import kd.conc.conbs.common.pojo.inspect.item.SubjectInspectItem;
import kd.conc.conbs.common.pojo.inspect.vo.ClauseInspectItemVo;
import kd.conc.conbs.common.pojo.inspect.vo.CompanyInspectItemVo;
import kd.conc.conbs.common.pojo.inspect.vo.CustomInspectItemVo;
import kd.conc.conbs.common.pojo.inspect.vo.Group;
import kd.conc.conbs.common.pojo.inspect.vo.InspectItemVo;
import kd.conc.conbs.common.pojo.inspect.vo.LLMInspectItemVo;
import kd.conc.conbs.common.pojo.inspect.vo.Risk;
import kd.conc.conbs.common.pojo.inspect.vo.TaskResult;

/**
 * Holds no state of its own: every method is static and the only shared field is the logger, so
 * the methods can be called in any order.
 */
public class InspectFormHelper {
    private static final Log logger = LogFactory.getLog(InspectFormHelper.class);

    /**
     * 查询指定单据的审查方案信息
     * @param bill 审查单据
     * @return 任务结果
     */
    public static TaskResult getInspectMetaInfo(DynamicObject bill) {
        // Uses the bill's type name as the source entity number and its "id" as the bill id, so
        // the bill must be non-null and already carry both.
        return getInspectMetaInfo(bill.getDynamicObjectType().getName(), bill.getLong("id"));
    }

    /**
     * 查询指定单据的审查方案信息
     * @param entityName 单据类型编号
     * @param billId 单据ID
     * @return 任务结果
     */
    public static TaskResult getInspectMetaInfo(String entityName, long billId) {
        // Stays null when no record is found or the plan JSON is empty, and both cases are only
        // logged, so callers must handle a null result.
        TaskResult taskResult = null;
        // A record is matched by both the source entity number and the source bill id, so a bill
        // id alone is not enough to find its run.
        QFilter filter = new QFilter("examsrcentity.number", "=", entityName)
                .and(new QFilter("examsrcbillid", "=", billId));
        // This read goes through the cache, while queryInspectResult reads the same entity with
        // loadSingle.
        DynamicObject record = BusinessDataServiceHelper.loadSingleFromCache("mscon_examinerecord", new QFilter[] { filter });
        if (record != null) {
            String examineplanjson_tag = record.getString("examineplanjson_tag");
            if (StringUtils.isNotEmpty(examineplanjson_tag)) {
                // 提取审查项信息，生成前端数据结构的审查方案
                @SuppressWarnings("unchecked")
                Map<String, Object> schema = (Map<String, Object>) SerializationUtils.fromJsonString(examineplanjson_tag, Map.class);
                // "init" and the record's billno form the header; groups are added only when the
                // plan holds at least one item.
                taskResult = new TaskResult();
                taskResult.setTaskId(record.getString("billno"));
                taskResult.setMethod("init");
                // 确定每个分组下有哪些审查项
                @SuppressWarnings("unchecked")
                List<Map<String, Object>> inspectItemList = (List<Map<String, Object>>) schema.get("items");
                // With a missing or empty "items" list, the result keeps its task id and method
                // but never gets data.
                if (inspectItemList != null && inspectItemList.size() > 0) {
                    // A HashMap does not keep insertion order, so this list records each group key
                    // in first-seen order without duplicates, and that order sets the group
                    // sequence numbers below.
                    List<String> groupNumbers = new ArrayList<>();
                    Map<String, String> groupTypeMap = new HashMap<>(inspectItemList.size());
                    Map<String, List<Map<String, Object>>> groupItems = new HashMap<>();
                    for (Map<String, Object> inspectItem : inspectItemList) {
                        String inspectGroupNumber = (String) inspectItem.get("groupNumber");
                        String tool = (String) inspectItem.get("inspectTool");
                        // Any tool not named below, including a null tool, falls into an LLM
                        // group. The tool match ignores case.
                        String groupType = "llmInspect";
                        if ("llm".equalsIgnoreCase(tool)) {
                            groupType = "llmInspect";
                        }
                        if ("custom".equalsIgnoreCase(tool)) {
                            groupType = "cusInspect";
                        }
                        if ("subject".equalsIgnoreCase(tool)) {
                            // 企业审查组与自定义审查项分开放
                            groupType = "partInspect";
                        }
                        if ("clause".equalsIgnoreCase(tool)) {
                            // 条款内容合规性审查与自定义审查项分开放
                            groupType = "termInspect";
                        }
                        if ("sensitive".equalsIgnoreCase(tool)) {
                            // 敏感词审查与自定义审查项放一起
                            groupType = "cusInspect";
                        }
                        // One group number can split into several groups by type. For example,
                        // items in group "G1" with tools llm, custom and sensitive give
                        // "G1_llmInspect" and "G1_cusInspect", and the last two share a group. A
                        // null group number becomes the text "null" in the key.
                        String inspectGroupKey = inspectGroupNumber + "_" + groupType;
                        // Re-putting the same key is harmless, because the key already ends with
                        // its type and so always maps to the same value.
                        groupTypeMap.put(inspectGroupKey, groupType);
                        if (!groupNumbers.contains(inspectGroupKey)) {
                            groupNumbers.add(inspectGroupKey);
                        }
                        // Items keep plan order inside each group because each list only grows by
                        // appending.
                        List<Map<String, Object>> inspectItems = groupItems.computeIfAbsent(inspectGroupKey, l -> new ArrayList<>());
                        inspectItems.add(inspectItem);
                    }
                    List<Group> groups = new ArrayList<>(groupNumbers.size());
                    for (int i = 0; i < groupNumbers.size(); i++) {
                        String groupKey = groupNumbers.get(i);
                        Group group;
                        // The group title ends up as the groupName of the last item in the group.
                        // It stays "" only if that field is absent.
                        String gName = "";
                        String gType = groupTypeMap.get(groupKey);
                        List<Map<String, Object>> inspectItems = groupItems.get(groupKey);
                        List<InspectItemVo> inspectItemVos = new ArrayList<>();
                        // The 1-based position of the plan item within its group. Every display
                        // item expanded from one plan item, such as one per role or per clause,
                        // shares this number.
                        int j = 0;
                        // 在每个分组下，根据审查工具类型生成审查项
                        for (Map<String, Object> inspectItem : inspectItems) {
                            j++;
                            gName = (String) inspectItem.get("groupName");
                            String tool = (String) inspectItem.get("inspectTool");
                            if ("llm".equalsIgnoreCase(tool)) {
                                InspectItemVo llmInspectItemVo = new LLMInspectItemVo();
                                llmInspectItemVo.setItemId((String) inspectItem.get("itemId"));
                                llmInspectItemVo.setItemSeq(j);
                                llmInspectItemVo.setTitle((String) inspectItem.get("name"));
                                llmInspectItemVo.setStatus("waiting");
                                inspectItemVos.add(llmInspectItemVo);
                            } else if ("subject".equalsIgnoreCase(tool)) {
                                List<InspectItemVo> companyInspectItemVos = new ArrayList<>();
                                // Converts the raw map so the roles come back as SignRole values.
                                // Roles that match no enum value come back null.
                                SubjectInspectItem subjectInspectItem = convertMapToSubjectItem(inspectItem);
                                List<Subject> subjects = subjectInspectItem.getSubjects();
                                if (subjects != null) {
                                    for (Subject companyInfo : subjects) {
                                        // The role value picks the title. Values other than parta
                                        // to partd leave the title unset.
                                        String position = companyInfo.getSubjectRole().getValue();
                                        InspectItemVo partInspectItemVo = new CompanyInspectItemVo();
                                        // 企业审查项按各方角色，生成不同的itemId
                                        partInspectItemVo.setItemId(inspectItem.get("itemId") + "_" + position);
                                        partInspectItemVo.setItemSeq(j);
                                        switch (position) {
                                            case "parta" :
                                                partInspectItemVo.setTitle(ResManager.loadKDString("甲方企业信息审查", "InspectFormHelper_0", "conc-conbs"));
                                                break;
                                            case "partb" :
                                                partInspectItemVo.setTitle(ResManager.loadKDString("乙方企业信息审查", "InspectFormHelper_1", "conc-conbs"));
                                                break;
                                            case "partc" :
                                                partInspectItemVo.setTitle(ResManager.loadKDString("丙方企业信息审查", "InspectFormHelper_2", "conc-conbs"));
                                                break;
                                            case "partd" :
                                                partInspectItemVo.setTitle(ResManager.loadKDString("丁方企业信息审查", "InspectFormHelper_3", "conc-conbs"));
                                                break;
                                            default:
                                                break;
                                        }
                                        partInspectItemVo.setStatus("waiting");
                                        companyInspectItemVos.add(partInspectItemVo);
                                    }
                                }
                                // The subject list was null or empty, so one placeholder with the
                                // bare itemId stands in. This matches the bare-id item that
                                // convertCompanyResults returns when there are no subjects.
                                if (companyInspectItemVos.size() == 0) {
                                    // 用户没有勾选任何一个角色，生成一个默认名称
                                    CompanyInspectItemVo emptyInspectResult = new CompanyInspectItemVo();
                                    emptyInspectResult.setItemId((String) inspectItem.get("itemId"));
                                    emptyInspectResult.setItemSeq(j);
                                    emptyInspectResult.setTitle(ResManager.loadKDString("企业信息审查", "InspectFormHelper_4", "conc-conbs"));
                                    emptyInspectResult.setStatus("waiting");
                                    companyInspectItemVos.add(emptyInspectResult);
                                }
                                inspectItemVos.addAll(companyInspectItemVos);
                            } else if ("clause".equalsIgnoreCase(tool)) {
                                // Each configured clause gets its own placeholder, with id itemId
                                // plus "_" plus its bookmark and its summary as title. With no
                                // clauses, one placeholder uses the plan item's name.
                                ClauseInspectItem clauseInspectItem = convertMapToClauseItem(inspectItem);
                                List<Map<String, String>> clauseInfos = clauseInspectItem.getClauses();
                                if (clauseInfos != null && clauseInfos.size() > 0) {
                                    for (Map<String, String> clauseInspectInfo : clauseInfos) {
                                        String bookmark = clauseInspectInfo.get("bookmark");
                                        String title = clauseInspectInfo.get("summary");
                                        InspectItemVo clauseInspectItemVo = new ClauseInspectItemVo();
                                        clauseInspectItemVo.setItemId(inspectItem.get("itemId") + "_" + bookmark);
                                        clauseInspectItemVo.setItemSeq(j);
                                        clauseInspectItemVo.setTitle(title);
                                        clauseInspectItemVo.setStatus("waiting");
                                        inspectItemVos.add(clauseInspectItemVo);
                                    }
                                } else {
                                    InspectItemVo clauseInspectItemVo = new ClauseInspectItemVo();
                                    clauseInspectItemVo.setItemId((String) inspectItem.get("itemId"));
                                    clauseInspectItemVo.setItemSeq(j);
                                    clauseInspectItemVo.setTitle((String) inspectItem.get("name"));
                                    clauseInspectItemVo.setStatus("waiting");
                                    inspectItemVos.add(clauseInspectItemVo);
                                }
                            } else if ("sensitive".equalsIgnoreCase(tool)) {
                                // Sensitive-word items use the same view type as custom items,
                                // which matches their shared cusInspect group.
                                InspectItemVo customInspectItemVo = new CustomInspectItemVo();
                                customInspectItemVo.setItemId((String) inspectItem.get("itemId"));
                                customInspectItemVo.setItemSeq(j);
                                customInspectItemVo.setTitle((String) inspectItem.get("name"));
                                customInspectItemVo.setStatus("waiting");
                                inspectItemVos.add(customInspectItemVo);
                            } else if ("custom".equalsIgnoreCase(tool)) {
                                InspectItemVo customInspectItemVo = new CustomInspectItemVo();
                                customInspectItemVo.setItemId((String) inspectItem.get("itemId"));
                                customInspectItemVo.setItemSeq(j);
                                customInspectItemVo.setTitle((String) inspectItem.get("name"));
                                customInspectItemVo.setStatus("waiting");
                                inspectItemVos.add(customInspectItemVo);
                            }
                        }
                        // The group id is the composite key, so it is unique per group number and
                        // type. seq is 1-based in first-seen order.
                        group = new Group();
                        group.setId(groupKey);
                        group.setSeq(i + 1);
                        group.setTitle(gName);
                        group.setType(gType);
                        // Only party groups carry the hint text; other group types leave tips
                        // unset.
                        if ("partInspect".equals(gType)) {
                            group.setTips(ResManager.loadKDString("若文档中找不到相对方，则可能是合同信息模块和文档不一致，可先前往调整再重新审查", "InspectFormHelper_5", "conc-conbs"));
                        }
                        group.setItems(inspectItemVos);
                        groups.add(group);
                    }
                    taskResult.setData(groups);
                }
            } else {
                logger.info("审查结果中的审查方案Json数据为空。");
            }
        } else {
            logger.info("未查询到审查结果。");
        }
        return taskResult;
    }

    /**
     * 把一个map类型转换成条款合规性审查项
     * @param item 条款合规性审查项
     * @return 条款合规性审查项
     */
    private static ClauseInspectItem convertMapToClauseItem(Map<String, Object> item) {
        // Clauses and url are copied only when present and non-empty. Otherwise they are left
        // unset, and the caller checks for null and empty before use.
        ClauseInspectItem clauseInspectItem = new ClauseInspectItem();
        clauseInspectItem.setInspectTool(InspectTool.CLAUSE);
        @SuppressWarnings("unchecked")
        List<Map<String, String>> clauseInspectInfos = (List<Map<String, String>>) item.get("clauses");
        if (clauseInspectInfos != null && clauseInspectInfos.size() > 0) {
            clauseInspectItem.setClauses(clauseInspectInfos);
        }
        String fileUrl = (String) item.get("url");
        if (StringUtils.isNotEmpty(fileUrl)) {
            clauseInspectItem.setUrl(fileUrl);
        }
        return clauseInspectItem;
    }

    /**
     * 把一个相对方审查项的map对象转换成SubjectInspectItem对象
     * @param item 相对方审查项
     * @return 相对方审查项
     */
    private static SubjectInspectItem convertMapToSubjectItem(Map<String, Object> item) {
        // Subject type and role strings are matched against enum values ignoring case. Because
        // equalsIgnoreCase returns false for null, a missing or unknown string leaves that field
        // null rather than failing.
        SubjectInspectItem subjectInspectItem = new SubjectInspectItem();
        subjectInspectItem.setInspectTool(InspectTool.SUBJECT);
        List<Subject> subjectList = new ArrayList<>();
        @SuppressWarnings("unchecked")
        List<Map<String, String>> subjects = (List<Map<String, String>>) item.get("subjects");
        if (subjects != null) {
            for (Map<String, String> subjectInfo : subjects) {
                String subjectName = subjectInfo.get("subjectName");
                String subjectType = subjectInfo.get("subjectType");
                SubjectEntityType subjectEntityType = null;
                for (SubjectEntityType value : SubjectEntityType.values()) {
                    if (value.getValue().equalsIgnoreCase(subjectType)) {
                        subjectEntityType = value;
                        break;
                    }
                }
                String subjectRole = subjectInfo.get("subjectRole");
                SignRole signRole = null;
                for (SignRole value : SignRole.values()) {
                    if (value.getValue().equalsIgnoreCase(subjectRole)) {
                        signRole = value;
                        break;
                    }
                }
                Subject subject = new Subject();
                subject.setSubjectName(subjectName);
                subject.setSubjectType(subjectEntityType);
                subject.setSubjectRole(signRole);
                subjectList.add(subject);
            }
        }
        // An empty or missing "subjects" list leaves the subjects unset instead of setting an
        // empty list, which callers treat as "no subjects".
        if (subjectList.size() > 0) {
            subjectInspectItem.setSubjects(subjectList);
        }
        return subjectInspectItem;
    }

    /**
     * 查询审查结果
     * @param taskId 任务编号
     * @return 查询结果对象
     */
    public static Map<String, Object> queryInspectResult(String taskId) {
        // The response map carries "status", plus "msg" on errors and "data" when rows are read.
        Map<String, Object> map = new HashMap<>();
        QFilter filter = new QFilter("billno", "=", taskId);
        // This reads the record by its task number with loadSingle, not the cached read that
        // getInspectMetaInfo uses.
        DynamicObject record = BusinessDataServiceHelper.loadSingle("mscon_examinerecord", new QFilter[] { filter });
        if (record != null) {
            // Maps the stored code to a status word: "0" success, "1" error, "2" running, "3"
            // terminal. Any other code leaves the status as an empty string.
            String status = "";
            String executionStatus = (String) record.get("executionstatus");
            if ("0".equals(executionStatus)) {
                status = "success";
            }
            if ("1".equals(executionStatus)) {
                status = "error";
                map.put("msg", ResManager.loadKDString("系统错误，请联系管理员。", "InspectFormHelper_6", "conc-conbs"));
            }
            if ("2".equals(executionStatus)) {
                status = "running";
            }
            if ("3".equals(executionStatus)) {
                status = "terminal";
            }
            map.put("status", status);

            // An error record returns only status and message. No rows are read, so "data" is
            // absent.
            if (status.equals("error")){
                return map;
            }

            // Keyed by the plan item id, so a later row with the same itemId replaces an earlier
            // one. The map is put into the response before filling, so entries added before an
            // exception stay in it.
            Map<String, Map<String, Object>> data = new HashMap<>();
            map.put("data", data);
            DynamicObjectCollection examineentry = record.getDynamicObjectCollection("examineentry");
            try {
                List<Object> rowIds = new ArrayList<>();
                List<Object> displayRowIds = new ArrayList<>();
                for (DynamicObject row : examineentry) {
                    rowIds.add(row.getPkValue());
                    // A non-empty examinestatus marks a row that has run. Such a row is shown only
                    // when both its item JSON and its result JSON are present.
                    String examinestatus = row.getString("examinestatus");
                    if (StringUtils.isNotEmpty(examinestatus)) {
                        String iteminfo_tag = row.getString("iteminfo_tag");
                        String inspectData = row.getString("inspectdata_tag");
                        if (StringUtils.isNotEmpty(iteminfo_tag)) {
                            if (StringUtils.isNotEmpty(inspectData)) {
                                // A null result here means the item JSON could not be turned into
                                // an item. The row is then logged and skipped, and the overall
                                // status is left unchanged.
                                InspectItem inspectItem = InspectSchemaHelper.fromJsonString(iteminfo_tag);
                                if (inspectItem != null) {
                                    String itemId = inspectItem.getItemId();
                                    InspectTool inspectTool = inspectItem.getInspectTool();
                                    String tool = inspectTool.getValue();
                                    String groupNumber = inspectItem.getGroupNumber();
                                    String groupName = inspectItem.getGroupName();
                                    // An empty group number becomes "0", so such items still form
                                    // a valid group key.
                                    if (StringUtils.isEmpty(groupNumber)) {
                                        groupNumber = "0";
                                    }
                                    // Same tool-to-group mapping as in getInspectMetaInfo. Here
                                    // the tool comes from the enum value and is compared with
                                    // case.
                                    String groupType = "llmInspect";
                                    if ("custom".equals(tool)) {
                                        groupType = "cusInspect";
                                    }
                                    if ("subject".equals(tool)) {
                                        groupType = "partInspect";
                                    }
                                    if ("clause".equals(tool)) {
                                        groupType = "termInspect";
                                    }
                                    if ("sensitive".equals(tool)) {
                                        // 敏感词审查与自定义审查项放一起
                                        groupType = "cusInspect";
                                    }
                                    String groupKey = groupNumber + "_" + groupType;
                                    Map<String, Object> itemResult = new HashMap<>();
                                    itemResult.put("item", inspectItem);
                                    itemResult.put("groupId", groupKey);
                                    itemResult.put("groupName", groupName);
                                    itemResult.put("groupType", groupType);
                                    // Both the raw JSON and its converted list are returned.
                                    // "result" is null when conversion fails or the tool has no
                                    // converter.
                                    itemResult.put("result_json", inspectData);
                                    // 解析返回的结果数据，准备传回浏览器
                                    itemResult.put("result", convertInspectResult(tool, inspectData, inspectItem));
                                    logger.info("数据行：" + row.getPkValue() + "," + SerializationUtils.toJsonString(itemResult));
                                    // Rows counted here are used only by the summary log below.
                                    displayRowIds.add(row.getPkValue());
                                    data.put(itemId, itemResult);
                                } else {
                                    logger.info("审查项大文本反序列化异常：" + row.getPkValue() + ", " + iteminfo_tag);
                                }
                            } else {
                                // A finished row that lacks result text forces the overall status
                                // to "running", even if the record said "success" or "terminal".
                                map.put("status", "running");
                                logger.info("审查项结果大文本为空：" + row.getPkValue() + ",status:" + examinestatus + ",data:" + inspectData);
                            }
                        } else {
                            // A finished row that lacks item text also forces "running".
                            map.put("status", "running");
                            logger.info("审查项大文本为空：" + row.getPkValue() + ",status:" + examinestatus);
                        }
                    } else {
                        // A row that never started is shown only once the whole run is terminal.
                        // Otherwise it is skipped and the status is not changed.
                        if ("terminal".equals(status)) {
                            String iteminfo_tag = row.getString("iteminfo_tag");
                            if (StringUtils.isNotEmpty(iteminfo_tag)) {
                                InspectItem inspectItem = InspectSchemaHelper.fromJsonString(iteminfo_tag);
                                if (inspectItem != null) {
                                    String itemId = inspectItem.getItemId();
                                    InspectTool inspectTool = inspectItem.getInspectTool();
                                    String tool = inspectTool.getValue();
                                    String groupNumber = inspectItem.getGroupNumber();
                                    String groupName = inspectItem.getGroupName();
                                    if (StringUtils.isEmpty(groupNumber)) {
                                        groupNumber = "0";
                                    }
                                    String groupType = "llmInspect";
                                    if ("custom".equals(tool)) {
                                        groupType = "cusInspect";
                                    }
                                    if ("subject".equals(tool)) {
                                        groupType = "partInspect";
                                    }
                                    if ("clause".equals(tool)) {
                                        groupType = "termInspect";
                                    }
                                    if ("sensitive".equals(tool)) {
                                        // 敏感词审查与自定义审查项放一起
                                        groupType = "cusInspect";
                                    }
                                    // Builds a synthetic result {"status":"error","msg":...}. It
                                    // passes through the same converter, so each tool produces its
                                    // normal error shape for rows that timed out.
                                    Map<String, Object> inspectDataMap = new HashMap<>();
                                    inspectDataMap.put("status", "error");
                                    inspectDataMap.put("msg", ResManager.loadKDString("审查超时，请稍后再试。", "InspectFormHelper_7", "conc-conbs"));
                                    String inspectData = SerializationUtils.toJsonString(inspectDataMap);
                                    String groupKey = groupNumber + "_" + groupType;
                                    Map<String, Object> itemResult = new HashMap<>();
                                    itemResult.put("item", inspectItem);
                                    itemResult.put("groupId", groupKey);
                                    itemResult.put("groupName", groupName);
                                    itemResult.put("groupType", groupType);
                                    itemResult.put("result_json", inspectData);
                                    // 解析返回的结果数据，准备传回浏览器
                                    itemResult.put("result", convertInspectResult(tool, inspectData, inspectItem));
                                    logger.info("数据行：" + row.getPkValue() + "," + SerializationUtils.toJsonString(itemResult));
                                    displayRowIds.add(row.getPkValue());
                                    data.put(itemId, itemResult);
                                } else {
                                    logger.info("审查项大文本反序列化异常：" + row.getPkValue() + ", " + iteminfo_tag);
                                }
                            } else {
                                // A terminal run with a row that has no item text still reports
                                // "running".
                                map.put("status", "running");
                                logger.info("审查项大文本为空：" + row.getPkValue() + ",status:" + examinestatus);
                            }
                        }
                    }
                }
                logger.info("查询到的所有数据行："+SerializationUtils.toJsonString(rowIds));
                logger.info("符合展示条件的数据行："+SerializationUtils.toJsonString(displayRowIds));
            } catch (Exception e) {
                logger.error("解析审查结果错误", e);
                map.put("msg", ResManager.loadKDString("系统错误，请联系管理员。", "InspectFormHelper_6", "conc-conbs"));
                map.put("status", "error");
                return map;
            }
        } else {
            // Unlike the other branches, "data" here is a JSON string holding a "systemError"
            // method and message rather than a map of items.
            logger.info("未查询到审查结果");
            Map<String, String> errorData = new HashMap<>();
            errorData.put("method", "systemError");
            errorData.put("msg", ResManager.loadKDString("系统错误，请联系管理员。", "InspectFormHelper_6", "conc-conbs"));
            map.put("data", SerializationUtils.toJsonString(errorData));
            map.put("status", "error");
            return map;
        }
        return map;
    }

    /**
     * Parses the raw result JSON and picks a converter by the exact tool value. A tool with no
     * converter, or any exception during parsing or conversion (for example a ClassCastException
     * on an unexpected JSON shape), is logged and returns null.
     */
    private static List<InspectItemVo> convertInspectResult(String tool, String inspectData, InspectItem inspectItem) {
        try {
            @SuppressWarnings("unchecked")
            Map<String, Object> inspectResultMap = (Map<String, Object>) SerializationUtils.fromJsonString(inspectData, Map.class);
            if ("llm".equals(tool)){
                return convertLLMResults(inspectResultMap, inspectItem);
            } else if ("custom".equals(tool)) {
                return convertCustomResults(inspectResultMap, inspectItem);
            } else if ("subject".equals(tool)) {
                return convertCompanyResults(inspectResultMap, inspectItem);
            } else if ("clause".equals(tool)) {
                return convertClauseResults(inspectResultMap, inspectItem);
            } else if ("sensitive".equals(tool)) {
                return convertSensitiveResults(inspectResultMap, inspectItem);
            }
        } catch (Exception e) {
            logger.error("审查结果解析失败", e);
        }
        return null;
    }

    public static List<InspectItemVo> convertCustomResults(Map<String, Object> inspectResultMap, InspectItem inspectItem) {
        return null;
    }

    /**
     * Always produces exactly one view item. Level comes from status: "success" gives "pass" and
     * "error" gives "error". Any other status, such as "fail", uses the item's configured level
     * value, or "high" when that value is empty.
     */
    public static List<InspectItemVo> convertLLMResults(Map<String, Object> inspectResultMap, InspectItem inspectItem) {
        String status = (String) inspectResultMap.get("status");
        LLMInspectItemVo inspectResult = new LLMInspectItemVo();
        inspectResult.setItemId(inspectItem.getItemId());
        inspectResult.setTitle(inspectItem.getName());
        inspectResult.setIgnore(false);
        inspectResult.setStatus(status);
        inspectResult.setMsg((String) inspectResultMap.get("msg"));
        String level = "high";
        if ("success".equals(status)) {
            level = "pass";
        } else if ("error".equals(status)) {
            level = "error";
        } else {
            String itemLevel = inspectItem.getLevel().getValue();
            if (StringUtils.isNotEmpty(itemLevel)) {
                level = itemLevel;
            }
        }
        inspectResult.setLevel(level);

        @SuppressWarnings("unchecked")
        Map<String, Object> data = (Map<String, Object>) inspectResultMap.get("data");
        if (data != null) {
            inspectResult.setExplain((String) data.get("explain"));
            inspectResult.setSuggest((String) data.get("suggest"));
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> positionInfos = (List<Map<String, Object>>) data.get("positions");
            // Each non-null position adds a numbered, HTML-escaped paragraph, joined by two line
            // breaks. For example, two positions give "<b>原文1：</b>…<br/><br/><b>原文2：</b>…" with
            // the default text. Null entries are skipped without using up a number.
            StringJoiner allParagraph = new StringJoiner("<br/><br/>");
            if (positionInfos != null) {
                int i = 1;
                for (Map<String, Object> positionInfo : positionInfos) {
                    if (positionInfo != null) {
                        Map<String, Object> position = new HashMap<>();
                        position.put("id", positionInfo.get("id"));
                        position.put("source", positionInfo.get("source"));
                        allParagraph.add(ResManager.loadKDString("<b>原文%1$s：</b>%2$s", "InspectFormHelper_8", "conc-conbs", i++, escapeHtml(positionInfo.get("source").toString())));
                        inspectResult.addPosition(position);
                    }
                }
            }
            // With no positions the joiner yields an empty string, so srcInnerHtml is always set
            // when "data" exists.
            inspectResult.setSrcInnerHtml(allParagraph.toString());
        } else {
            // Without a detail block, a successful result shows its top-level message as the
            // explanation.
            if ("success".equals(status)) {
                inspectResult.setExplain((String) inspectResultMap.get("msg"));
            }
        }
        // The returned list is immutable.
        return Collections.singletonList(inspectResult);
    }

    /**
     * Builds one view item per subject that has a role. Subjects whose role is null produce
     * nothing. The result's "data" is a list of per-party results, each with position, status,
     * name, changes and msg, matched to the subject by role value.
     */
    public static List<InspectItemVo> convertCompanyResults(Map<String, Object> companyInspectResult, InspectItem inspectItem) {
        List<InspectItemVo> itemResults = new ArrayList<>();
        SubjectInspectItem subjectInspectItem = (SubjectInspectItem) inspectItem;
        List<Subject> subjects = subjectInspectItem.getSubjects();
        if (subjects != null && subjects.size() > 0){
            // Metadata for the business-info entity gives the display names of the properties
            // listed in "changes".
            MainEntityType entityType = EntityMetadataCache.getDataEntityType("pbd_business_info");
            // 第一个循环是为了处理用户在相对方角色分组中选择了多个角色（甲、乙、丙、丁）
            for (int i = 0; i < subjects.size(); i++) {
                Subject subject = subjects.get(i);
                SignRole subjectRole = subject.getSubjectRole();
                if (subjectRole != null) {
                    String partRole = subjectRole.getValue();
                    Map<String, Object> curPartInspectResult = null;
                    @SuppressWarnings("unchecked")
                    List<Map<String, Object>> data = (List<Map<String, Object>>) companyInspectResult.get("data");
                    // 第二个循环是为了在返回的多个角色审查结果中找到当前角色
                    if (data != null) {
                        // The first party result whose position equals the subject's role is used,
                        // and any later duplicates are ignored.
                        for (Map<String, Object> partInspectResult : data) {
                            String position = (String) partInspectResult.get("position");
                            if (partRole.equals(position)) {
                                curPartInspectResult = partInspectResult;
                                break;
                            }
                        }
                    }
                    if (curPartInspectResult != null) {
                        String queryStatus = (String) curPartInspectResult.get("status");
                        String position = (String) curPartInspectResult.get("position");
                        String name = (String) curPartInspectResult.get("name");
                        // 标题
                        String title = "";
                        if ("parta".equals(position)) {
                            title = ResManager.loadKDString("甲方(%1$s)企业信息审查", "InspectFormHelper_9", "conc-conbs", name);
                        }
                        if ("partb".equals(position)) {
                            title = ResManager.loadKDString("乙方(%1$s)企业信息审查", "InspectFormHelper_10", "conc-conbs", name);
                        }
                        if ("partc".equals(position)) {
                            title = ResManager.loadKDString("丙方(%1$s)企业信息审查", "InspectFormHelper_11", "conc-conbs", name);
                        }
                        if ("partd".equals(position)) {
                            title = ResManager.loadKDString("丁方(%1$s)企业信息审查", "InspectFormHelper_12", "conc-conbs", name);
                        }
                        CompanyInspectItemVo partInspectItemVO = new CompanyInspectItemVo();
                        partInspectItemVO.setTitle(title);
                        partInspectItemVO.setStatus(queryStatus);
                        partInspectItemVO.setItemId(inspectItem.getItemId() + "_" + position);
                        // Uses the subject's zero-based index in the subject list as the sequence
                        // number.
                        partInspectItemVO.setItemSeq(i);
                        // Only "success" and "fail" carry risk details. Any other party status
                        // becomes "error" with the party's message.
                        if ("success".equals(queryStatus) || "fail".equals(queryStatus)) {
                            if ("success".equals(queryStatus)) {
                                partInspectItemVO.setLevel("pass");
                            } else {
                                String level = "high";
                                String itemLevel = inspectItem.getLevel().getValue();
                                if (StringUtils.isNotEmpty(itemLevel)) {
                                    level = itemLevel;
                                }
                                partInspectItemVO.setLevel(level);
                            }
                            partInspectItemVO.setStatus(queryStatus);

                            @SuppressWarnings("unchecked")
                            List<String> changes = (List<String>) curPartInspectResult.get("changes");
                            List<Risk> risks = new ArrayList<>();
                            if (changes != null && changes.size() > 0) {
                                // The business record is looked up once per party by a supplier
                                // name equal to the party name. It may be null, in which case
                                // every change counts zero records.
                                DynamicObject company = BusinessDataServiceHelper.loadSingle("pbd_business_info", new QFilter[]{new QFilter("suppliername", "=", name)});
                                for (int j = 0; j < changes.size(); j++) {
                                    String property = changes.get(j);
                                    // The count is the number of rows in the named entry
                                    // collection of the business record. It is 0 when no record
                                    // was found or the collection is null.
                                    int recordQty = 0;
                                    if (company != null) {
                                        DynamicObjectCollection entry = company.getDynamicObjectCollection(property);
                                        if (entry != null) {
                                            recordQty = entry.size();
                                        }
                                    }
                                    String entryName = "";
                                    if (StringUtils.isNotEmpty(property)) {
                                        IDataEntityProperty entryProperty = entityType.findProperty(property);
                                        if (entryProperty != null) {
                                            entryName = entryProperty.getDisplayName().getLocaleValue();
                                        }
                                    }
                                    // For example, with entry display name "X" and 3 rows, the
                                    // text says the company has 3 records in "X", the risk fails
                                    // and it is clickable. An empty property gives an empty entry
                                    // name.
                                    String content = ResManager.loadKDString("企业在\"%1$s\"存在%2$s条记录", "InspectFormHelper_13", "conc-conbs", entryName, recordQty);
                                    Risk risk = new Risk();
                                    risk.setRiskId(property);
                                    risk.setRiskSeq(j);
                                    // Zero records means the change holds nothing to show, so the
                                    // risk passes and cannot be clicked.
                                    if (recordQty == 0) {
                                        risk.setStatus("success");
                                        risk.setLevel("pass");
                                        risk.setClickable(false);
                                    } else {
                                        risk.setStatus("fail");
                                        String level = "high";
                                        String itemLevel = inspectItem.getLevel().getValue();
                                        // Unlike the other converters, the configured level value
                                        // is mapped here: "A" gives high, "B" gives middle, and
                                        // anything else, including an empty value, gives low.
                                        if ("A".equals(itemLevel)) {
                                            level = "high";
                                        } else if ("B".equals(itemLevel)) {
                                            level = "middle";
                                        } else {
                                            level = "low";
                                        }
                                        risk.setLevel(level);
                                        risk.setClickable(true);
                                    }
                                    risk.setContent(content);
                                    // Link data is attached only when both a party name and a
                                    // business record exist, and it holds the property and the
                                    // name.
                                    if (StringUtils.isNotEmpty(name) && company != null) {
                                        Map<String, Object> linkData = new HashMap<>();
                                        linkData.put("property", property);
                                        linkData.put("name", name);
                                        risk.setLinkData(linkData);
                                    }
                                    risks.add(risk);
                                }
                            } else {
                                // 没有变更项，企业不存在异常记录
                                String content = ResManager.loadKDString("企业不存在异常记录", "InspectFormHelper_14", "conc-conbs");
                                Risk risk = new Risk();
                                risk.setRiskId("0");
                                risk.setRiskSeq(0);
                                risk.setStatus("success");
                                risk.setLevel("pass");
                                risk.setClickable(false);
                                risk.setContent(content);
                                risks.add(risk);
                            }
                            partInspectItemVO.setRisks(risks);
                        } else {
                            // The error branch sets only status and message, with no level or
                            // risks.
                            partInspectItemVO.setStatus("error");
                            partInspectItemVO.setMsg((String) curPartInspectResult.get("msg"));
                        }
                        itemResults.add(partInspectItemVO);
                    } else {
                        // 没找到合同各方，可能是合同中和合同主体中的方不一致导致
                        CompanyInspectItemVo partInspectItemVO = new CompanyInspectItemVo();
                        // No party result matched this role. The title quotes the subject name,
                        // and the message comes from the top-level result or falls back to a
                        // default text.
                        partInspectItemVO.setTitle("“" + subject.getSubjectName() + ResManager.loadKDString("”企业信息审查", "InspectFormHelper_15", "conc-conbs"));
                        String msg = (String) companyInspectResult.get("msg");
                        if (StringUtils.isEmpty(msg)) {
                            msg = ResManager.loadKDString("审查异常", "InspectFormHelper_16", "conc-conbs");
                        }
                        partInspectItemVO.setStatus("error");
                        String level = "high";
                        String itemLevel = inspectItem.getLevel().getValue();
                        if (StringUtils.isNotEmpty(itemLevel)) {
                            level = itemLevel;
                        }
                        // The item's level is "error", while the risk below carries the configured
                        // level, or "high" when that level is empty.
                        partInspectItemVO.setLevel("error");
                        partInspectItemVO.setMsg(msg);

                        String number = inspectItem.getNumber();
                        Risk risk = new Risk();
                        risk.setRiskId(number);
                        risk.setRiskSeq(0);
                        risk.setStatus("error");
                        risk.setLevel(level);
                        risk.setContent(msg);

                        // The id is suffixed with the subject's role, so it matches the
                        // placeholder id built in getInspectMetaInfo.
                        partInspectItemVO.setItemId(inspectItem.getItemId() + "_" + partRole);
                        partInspectItemVO.setItemSeq(0);
                        partInspectItemVO.setRisks(Collections.singletonList(risk));
                        itemResults.add(partInspectItemVO);
                    }
                }
            }
        } else {
            // With no subjects there is nothing to check. One passing item with the bare item id
            // and a single clickable risk says the company list is empty.
            CompanyInspectItemVo partInspectItemVO = new CompanyInspectItemVo();
            partInspectItemVO.setTitle(inspectItem.getName());
            partInspectItemVO.setStatus("success");
            partInspectItemVO.setLevel("pass");

            String number = inspectItem.getNumber();

            partInspectItemVO.setItemId(inspectItem.getItemId());
            partInspectItemVO.setItemSeq(0);
            Risk risk = new Risk();
            risk.setRiskId(number);
            risk.setRiskSeq(0);
            risk.setStatus("success");
            risk.setLevel("pass");
            risk.setContent(ResManager.loadKDString("待审查企业列表为空。", "InspectFormHelper_17", "conc-conbs"));
            risk.setClickable(true);

            partInspectItemVO.setRisks(Collections.singletonList(risk));
            itemResults.add(partInspectItemVO);
        }
        return itemResults;
    }

    /**
     * When the top-level status is "success" or "fail", each configured clause is matched to the
     * result entry whose first position equals its bookmark. Clauses with an empty bookmark or no
     * matching entry produce no item. Any other top-level status gives one error item per
     * configured clause, or a single error item when no clauses are configured.
     */
    public static List<InspectItemVo> convertClauseResults(Map<String, Object> clauseModifyInspectResult, InspectItem inspectItem) {
        List<InspectItemVo> clauseResults = new ArrayList<>();

        String clauseItemStatus = (String) clauseModifyInspectResult.get("status");

        @SuppressWarnings("unchecked")
        List<Map<String, Object>> clausesModifies = (List<Map<String, Object>>) clauseModifyInspectResult.get("data");
        ClauseInspectItem clauseInspectItem = (ClauseInspectItem) inspectItem;
        List<Map<String, String>> clauseMetaList = clauseInspectItem.getClauses();
        if ("success".equals(clauseItemStatus) || "fail".equals(clauseItemStatus)) {
            if (clauseMetaList != null && clauseMetaList.size() > 0) {
                // 用户配置了1个或多个条款
                // 逐个条款获取审查结果并生成审查项
                for (Map<String, String> clauseMeta : clauseMetaList) {
                    String srcBookmark = clauseMeta.get("bookmark");
                    if (StringUtils.isNotEmpty(srcBookmark)) {
                        // Scans the result entries for this bookmark and stops at the first match,
                        // so at most one item is made per clause.
                        for (Map<String, Object> clausesModify : clausesModifies) {
                            String clauseStatus = (String) clausesModify.get("status");
                            @SuppressWarnings("unchecked")
                            List<String> positions = (List<String>) clausesModify.get("positions");
                            String bookmark= "";
                            if (positions != null && positions.size() > 0) {
                                bookmark = positions.get(0);
                            }
                            if (srcBookmark.equals(bookmark)) {
                                ClauseInspectItemVo clauseInspectItemVO = new ClauseInspectItemVo();
                                // Level stays null for an entry whose status is neither "success"
                                // nor "fail". Such an entry still takes the "fail" branch below.
                                String level = null;
                                if ("success".equals(clauseStatus)) {
                                    level = "pass";
                                }
                                if ("fail".equals(clauseStatus)) {
                                    // A failed clause uses the configured level value, or "high"
                                    // when that value is empty.
                                    String itemLevel = inspectItem.getLevel().getValue();
                                    if (StringUtils.isNotEmpty(itemLevel)) {
                                        level = itemLevel;
                                    }
                                    if (StringUtils.isEmpty(level)) {
                                        level = "high";
                                    }
                                }
                                clauseInspectItemVO.setLevel(level);
                                // The bookmark suffix keeps the id equal to the clause placeholder
                                // built in getInspectMetaInfo.
                                clauseInspectItemVO.setItemId(inspectItem.getItemId() + "_" + bookmark);
                                // A passing clause points at its source text. A failing one shows
                                // both source and target HTML and points its position at the
                                // target text.
                                if ("success".equals(clauseStatus)) {
                                    clauseInspectItemVO.setStatus("success");
                                    clauseInspectItemVO.setTitle((String) clausesModify.get("title"));
                                    clauseInspectItemVO.setExplain((String) clausesModify.get("explain"));

                                    Map<String, Object> positionInfo = new HashMap<>(2);
                                    positionInfo.put("id", bookmark);
                                    positionInfo.put("source", clausesModify.get("srcContent"));
                                    clauseInspectItemVO.addPositions(positionInfo);
                                } else{
                                    clauseInspectItemVO.setStatus("fail");
                                    clauseInspectItemVO.setTitle((String) clausesModify.get("title"));
                                    clauseInspectItemVO.setExplain((String) clausesModify.get("explain"));
                                    clauseInspectItemVO.setSrcInnerHtml((String) clausesModify.get("srcContent"));
                                    String trgContent = (String) clausesModify.get("trgContent");
                                    clauseInspectItemVO.setTrgInnerHtml(trgContent);

                                    Map<String, Object> positionInfo = new HashMap<>(2);
                                    positionInfo.put("id", bookmark);
                                    positionInfo.put("source", trgContent);
                                    clauseInspectItemVO.addPositions(positionInfo);
                                }
                                clauseResults.add(clauseInspectItemVO);
                                break;
                            }
                        }
                    }
                }
            } else {
                // 用户未配置条款
                ClauseInspectItemVo clauseInspectItemVO = new ClauseInspectItemVo();
                clauseInspectItemVO.setTitle(inspectItem.getName());
                clauseInspectItemVO.setLevel("pass");
                clauseInspectItemVO.setExplain((String) clauseModifyInspectResult.get("msg"));

                clauseInspectItemVO.setItemId(inspectItem.getItemId());
                clauseInspectItemVO.setStatus("success");
                clauseResults.add(clauseInspectItemVO);
            }
        } else {
            // 审查结果异常
            if (clauseMetaList != null && clauseMetaList.size() > 0) {
                // 用户配置了1个或多个条款，逐个条款生成异常审查项
                for (Map<String, String> clauseInspectInfo : clauseMetaList) {
                    // The title falls back to the item name when the clause has no summary. The
                    // position uses the configured clause content, because the result carries no
                    // text for it.
                    String bookmark = clauseInspectInfo.get("bookmark");
                    String title = clauseInspectInfo.get("summary");
                    if (StringUtils.isEmpty(title)) {
                        title = inspectItem.getName();
                    }
                    String content = clauseInspectInfo.get("content");

                    ClauseInspectItemVo clauseInspectItemVO = new ClauseInspectItemVo();
                    clauseInspectItemVO.setTitle(title);
                    clauseInspectItemVO.setLevel("error");
                    clauseInspectItemVO.setItemId(inspectItem.getItemId() + "_" + bookmark);
                    clauseInspectItemVO.setStatus("error");
                    clauseInspectItemVO.setMsg((String) clauseModifyInspectResult.get("msg"));

                    Map<String, Object> positionInfo = new HashMap<>(2);
                    positionInfo.put("id", bookmark);
                    positionInfo.put("source", content);
                    clauseInspectItemVO.addPositions(positionInfo);
                    clauseResults.add(clauseInspectItemVO);
                }
            } else {
                // 用户未配置条款
                ClauseInspectItemVo clauseInspectItemVO = new ClauseInspectItemVo();
                clauseInspectItemVO.setItemId(inspectItem.getItemId());
                clauseInspectItemVO.setTitle(inspectItem.getName());
                clauseInspectItemVO.setStatus("error");
                clauseInspectItemVO.setLevel("error");
                clauseInspectItemVO.setMsg((String) clauseModifyInspectResult.get("msg"));
                clauseResults.add(clauseInspectItemVO);
            }
        }
        return clauseResults;
    }

    /**
     * Always returns a single view item. The configured words are joined with "、" so they can be
     * quoted in the "not detected" text, or in the "detected" text when the result names no words.
     */
    public static List<InspectItemVo> convertSensitiveResults(Map<String, Object> result, InspectItem inspectItem) {
        List<InspectItemVo> clauseResults = new ArrayList<>();
        SensitiveInspectItem sensitiveInspectItem = (SensitiveInspectItem) inspectItem;
        String name = sensitiveInspectItem.getName();
        StringJoiner sj = new StringJoiner("、");
        List<String> sensitiveWords = sensitiveInspectItem.getSensitiveWords();
        if (sensitiveWords != null) {
            for (String sensitiveWord : sensitiveWords) {
                sj.add(sensitiveWord);
            }
        }
        String itemStatus = (String) result.get("status");
        CustomInspectItemVo customInspectResult = new CustomInspectItemVo();
        customInspectResult.setStatus(itemStatus);
        customInspectResult.setItemId(inspectItem.getItemId());
        customInspectResult.setItemSeq(0);
        customInspectResult.setTitle(name);
        clauseResults.add(customInspectResult);
        // "success" gives "pass". "fail" uses the configured level value, or "high" when it is
        // empty. Every other status, including null, gives "error".
        String level = "";
        if ("success".equals(itemStatus)) {
            level = "pass";
        } else if ("fail".equals(itemStatus)) {
            String itemLevel = inspectItem.getLevel().getValue();
            if (StringUtils.isNotEmpty(itemLevel)) {
                level = itemLevel;
            }
            if (StringUtils.isEmpty(level)) {
                level = "high";
            }
        } else {
            level = "error";
        }
        customInspectResult.setLevel(level);

        // An error result shows only its message and has no innerHtml or positions.
        if ("error".equals(itemStatus)) {
            String msg = (String) result.get("msg");
            customInspectResult.setMsg(msg);
        } else {
            @SuppressWarnings("unchecked")
            Map<String, Object> data = (Map<String, Object>) result.get("data");
            // When a non-error result has no detail block, the "not detected" text is shown,
            // whatever the status.
            if (data != null) {
                // 正常返回或普通异常返回
                if ("success".equals(itemStatus)) {
                    // 用户设置的敏感词列表
                    customInspectResult.setInnerHtml(ResManager.loadKDString("未检测到敏感词“%1$s”。","InspectFormHelper_18", "conc-conbs", escapeHtml(sj.toString())));
                }
                if ("fail".equals(itemStatus)) {
                    @SuppressWarnings("unchecked")
                    List<String> words = (List<String>) data.get("words");
                    // Prefers the words actually found, joined with "，". With an empty or missing
                    // list it quotes the configured words instead. Both are HTML-escaped.
                    if (words != null && words.size() > 0) {
                        // 具体检测到的敏感词，以逗号分隔显示
                        StringJoiner wordJoiner = new StringJoiner("，");
                        for (String word : words) {
                            wordJoiner.add(word);
                        }
                        customInspectResult.setInnerHtml(ResManager.loadKDString("检测到敏感词“%1$s”。", "InspectFormHelper_19", "conc-conbs", escapeHtml(wordJoiner.toString())));
                    } else {
                        // 用户设置的敏感词列表
                        customInspectResult.setInnerHtml(ResManager.loadKDString("检测到敏感词“%1$s”。", "InspectFormHelper_19", "conc-conbs", escapeHtml(sj.toString())));
                    }
                    @SuppressWarnings("unchecked")
                    List<Map<String, Object>> positionInfos = (List<Map<String, Object>>) data.get("positions");
                    if (positionInfos != null) {
                        StringJoiner allParagraph = new StringJoiner("<br/><br/>");
                        int i = 1;
                        // Every position is attached as-is. Only those with a "paragraph" add
                        // numbered, escaped text, so the numbers stay consecutive even when some
                        // are missing.
                        for (Map<String, Object> positionInfo : positionInfos) {
                            customInspectResult.addPosition(positionInfo);
                            Object paragraph = positionInfo.get("paragraph");
                            if (paragraph != null) {
                                allParagraph.add(ResManager.loadKDString("<b>原文%1$s：</b>%2$s", "InspectFormHelper_8", "conc-conbs", i++, escapeHtml(paragraph.toString())));
                            }
                        }
                        customInspectResult.setSrcInnerHtml(allParagraph.toString());
                    }
                }
                if ("error".equals(itemStatus)) {
                    String msg = (String) result.get("msg");
                    customInspectResult.setInnerHtml(msg);
                }
            } else {
                // 用户设置的敏感词列表
                customInspectResult.setInnerHtml(ResManager.loadKDString("未检测到敏感词“%1$s”。","InspectFormHelper_18", "conc-conbs", escapeHtml(sj.toString())));
            }
        }
        return clauseResults;
    }

    /**
     * 在段落列表中准确定位包含关键词的段落
     * @param keyWords 原文或目标文段中关键词
     * @param paragraphs 段落列表
     * @return 准确定位的位置信息
     */
    public static List<Map<String, Object>> accurateLocate(String keyWords, List<Map<String, Object>> paragraphs) {
        // Each paragraph's "text" must be a non-null String. Tabs are removed, "\r\n" and "\r"
        // become "\n", and other control characters are dropped before a plain substring test
        // against the unchanged keyWords. Every hit gets similarity 100, is returned in paragraph
        // order and carries the cleaned text.
        List<Map<String, Object>> positions = new ArrayList<>();
        // 去制表符，统一换行符，过滤掉控制字符
        for (Map<String, Object> paragraph : paragraphs) {
            String p_paragraph = ((String)paragraph.get("text"))
                    .replaceAll("\t", "")
                    .replaceAll("\r\n", "\n")
                    .replaceAll("\r", "\n")
                    .replaceAll("[\\p{Cntrl}&&[^\n]]", "");
            if (p_paragraph.contains(keyWords)) {
                Map<String, Object> positionInfo = new HashMap<>();
                positionInfo.put("text", p_paragraph);
                positionInfo.put("start", paragraph.get("start"));
                positionInfo.put("end", paragraph.get("end"));
                positionInfo.put("similar", 100F);
                positions.add(positionInfo);
            }
        }
        return positions;
    }

    /**
     * 在段落列表中模糊定位与关键词相似的段落
     * @param keyWords 原文或目标文段中关键词
     * @param paragraphs 段落列表
     * @return 模糊定位的位置信息
     */
    public static List<Map<String, Object>> fuzzyLocate(String keyWords, List<Map<String, Object>> paragraphs) {
        // Scores are on the 0–100 scale of getSimilarityRatio. A sentence counts as a hit only
        // when its score is strictly above 70.
        final int sentenceSimilarScore = 70; // 句子命中最小相似得分，大于这个最小相似度的句子才算命中
        List<Map<String, Object>> positions = new ArrayList<>();
        Date startTime = new Date();
        // 把keyWords中的控制字符过滤掉
        if (StringUtils.isNotEmpty(keyWords)) {
            // Control characters other than line breaks are removed, so the sentence split below
            // still sees line endings. A null or empty keyWords skips the search and returns an
            // empty list.
            keyWords = keyWords.replaceAll("[\\p{Cntrl}&&[^\n\r]]", "").trim();
            boolean hasPerfectHit = false;
            // Non-greedy and DOTALL, so each [%%...%%] marker is removed separately even when it
            // spans lines.
            Pattern pattern = Pattern.compile("\\[%%.*?%%\\]", Pattern.DOTALL);
            for (Map<String, Object> paragraph : paragraphs) {
                String text = (String) paragraph.get("text");
                if (StringUtils.isNotEmpty(text)) {
                    String p_paragraph = text.replaceAll("[\\p{Cntrl}&&[^\n\r]]", "").trim();
                    Matcher matcher = pattern.matcher(p_paragraph);
                    // 把段落中的[%%...%%]标记去除掉
                    p_paragraph = matcher.replaceAll("");
                    // 使用换行符和句子结束符切割成一个个句子
                    String[] p_sentences = p_paragraph.split("[。；\\r\\n]+");
                    float hitCharNumber = 0; // 命中句子的总长度
                    String[] kw_sentences = keyWords.split("[。；\\r\\n]+");
                    boolean hit = false;
                    float similar = 0F;
                    for (String kw_sentence : kw_sentences) {
                        // Stops after the first keyword sentence that hits, so similar holds the
                        // first score above 70, not the best one.
                        if (hit) break; // 该段落已经命中
                        for (String p_sentence : p_sentences) {
                            similar = getSimilarityRatio(kw_sentence, p_sentence);
                            if (similar > sentenceSimilarScore){
                                hit = true;
                                hitCharNumber += kw_sentence.length();
                                break;
                            }
                        }
                    }
                    // 如果有一个段落命中一个句子相似，就算该段落命中
                    if (hit) {
                        // 和关键词比较前，把段落中和关键词中所有的换行符都去掉
                        text = text.replaceAll("[\n\r]", "").trim();
                        String flatKeyWords = keyWords.replaceAll("[\n\r]", "").trim();
                        if (text.equals(flatKeyWords)) {
                            hasPerfectHit = true;
                        }
                        Map<String, Object> position = new HashMap<>();
                        position.put("text", text);
                        position.put("start", paragraph.get("start"));
                        position.put("end", paragraph.get("end"));
                        // An exact match with the flattened keywords is stored as 100. Otherwise
                        // the stored score is the one from the loop above.
                        position.put("similar", text.equals(flatKeyWords)? 100F : similar);
                        positions.add(position);
                    }
                }
            }
            // 有完全命中的段落时，只保留完全命中的段落
            if (hasPerfectHit) {
                // Once any paragraph equals the keywords exactly, partial matches are dropped and
                // only the 100 entries stay.
                positions = positions.stream().filter(p -> (float)p.get("similar") == 100F).collect(Collectors.toList());
            }
        }

        // 按相似度从高到低排序
        Collections.sort(positions, (a, b) -> {
            return Float.compare((float)b.get("similar"), (float)a.get("similar"));
        });
        Date endTime = new Date();
        long time = endTime.getTime() - startTime.getTime();
        // Elapsed time is divided as whole numbers, so a search under one second logs 0.
        logger.info(String.format("模糊搜索“%1$s”耗时：%2$d秒", keyWords, time / 1000));
        return positions;
    }

    /**
     * Replaces the five HTML-special characters with entities and returns null for null. For
     * example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
     */
    public static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int k = 0; k < text.length(); k++) {
            char c = text.charAt(k);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c); break;
            }
        }
        return sb.toString();
    }

    /**
     * Computes the Levenshtein edit distance with unit costs and turns it into a percentage of the
     * longer length. The table uses (n+1)×(m+1) ints, so long sentences cost quadratic memory.
     */
    private static float getSimilarityRatio(String source, String target) {
        int n = source.length(), m = target.length();
        // An empty side scores 0, which also avoids dividing by zero below.
        if (n == 0 || m == 0)
            return 0;
        int[][] d = new int[n + 1][m + 1];
        for (int i = 0; i <= n; i++)
            d[i][0] = i;
        for (int j = 0; j <= m; j++)
            d[0][j] = j;
        for (int i = 1; i <= n; i++) {
            char ch1 = source.charAt(i - 1);
            for (int j = 1; j <= m; j++) {
                char ch2 = target.charAt(j - 1);
                // Two characters count as equal when identical or when their codes differ by
                // exactly 32, which covers ASCII letter case, so "A" matches "a".
                int temp = (ch1 == ch2 || ch1 == ch2 + 32 || ch1 + 32 == ch2) ? 0 : 1;
                d[i][j] = Math.min(Math.min(d[i - 1][j] + 1, d[i][j - 1] + 1), d[i - 1][j - 1] + temp);
            }
        }
        // For example, "abc" and "abd" have distance 1, giving (1 - 1/3) × 100 ≈ 66.7, below
        // fuzzyLocate's threshold of 70. "abcd" and "abce" give 75 and count as a hit.
        return (1 - (float) d[n][m] / Math.max(source.length(), target.length())) * 100.0F;
    }
}
