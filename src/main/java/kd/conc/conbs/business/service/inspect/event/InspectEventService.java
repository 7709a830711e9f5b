/*
 * Handles a business event whose source is a JSON list of variable maps, and starts a contract
 * review for the first taskId found in that list. The taskId keys a cached map that holds the text
 * to review ("content") and a schema as nested maps ("schema"); the entry is removed from the
 * cache and the schema is rebuilt into an InspectSchema with typed inspect items. The inspect
 * service is then run with the content and schema. The event id is returned on every path;
 * failures of the inspection itself are logged, not thrown.
 */
package kd.conc.conbs.business.service.inspect.event;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.conc.conbs.business.helper.MsconAppCacheHelper;
import kd.conc.conbs.business.service.inspect.InspectService;
import kd.conc.conbs.business.service.inspect.InspectServiceFactory;
import kd.conc.conbs.common.pojo.inspect.InspectSchema;
import kd.conc.conbs.common.pojo.inspect.InspectTool;
import kd.conc.conbs.common.pojo.inspect.SignRole;
import kd.conc.conbs.common.pojo.inspect.Subject;
import kd.conc.conbs.common.pojo.inspect.SubjectEntityType;
import kd.conc.conbs.common.pojo.inspect.WarningLevel;
import kd.conc.conbs.common.pojo.inspect.item.ClauseInspectItem;
import kd.conc.conbs.common.pojo.inspect.item.CustomInspectItem;
import kd.conc.conbs.common.pojo.inspect.item.InspectItem;
import kd.conc.conbs.common.pojo.inspect.item.LLMInspectItem;
import kd.conc.conbs.common.pojo.inspect.item.SensitiveInspectItem;
import kd.conc.conbs.common.pojo.inspect.item.SubjectInspectItem;

/**
 * 审查事件服务
 *
 */
public class InspectEventService implements IEventServicePlugin {
    // 定义logger
    private static final Log logger = LogFactory.getLog(InspectEventService.class);

    /**
     * Returns the event id whether or not a task was found, the cache entry existed or the
     * inspection succeeded.
     */
    @Override
    public Object handleEvent(KDBizEvent evt) {
        // 获取任务Id列表，并进行处理
        String variables = evt.getSource();
        if (StringUtils.isNotEmpty(variables)) {
            String taskId = null;
            // The source must be a JSON array; the first map holding a taskId key wins, and that
            // value must be a String or the cast fails.
            List<Map<String, Object>> variableInfos = (List<Map<String, Object>>) SerializationUtils.fromJsonString(variables, List.class);
            if (variableInfos != null) {
                for (Map<String, Object> variableInfo : variableInfos) {
                    if (variableInfo.containsKey("taskId")) {
                        taskId = (String) variableInfo.get("taskId");
                        break;
                    }
                }
            }
            if (StringUtils.isNotEmpty(taskId)) {
                // 读取缓存信息content,inspectSchema
                Map<String, Object> inspectInfo = MsconAppCacheHelper.get(taskId, Map.class);
                if (inspectInfo != null) {
                    // 删除缓存taskId
                    MsconAppCacheHelper.remove(taskId);
                    String content = (String) inspectInfo.get("content");
                    Map<String, Object> schemaMap = (Map<String, Object>) inspectInfo.get("schema");
                    InspectSchema inspectSchema = convertToSchema(schemaMap);

                    if (inspectSchema != null) {
                        // Only the inspection call is guarded; cast errors while converting the
                        // schema propagate out of handleEvent.
                        try {
                            InspectService inspectService = InspectServiceFactory.getInspectService();
                            inspectService.inspect(content, inspectSchema);
                        } catch (Exception e) {
                            logger.error("审查启动异常。", e);
                        }
                    }
                }
            }
        }
        return evt.getEventId();
    }

    // ================= util method =================

    private InspectSchema convertToSchema(Map<String, Object> schemaMap) {
        // A null schema map gives null, which handleEvent treats as nothing to inspect.
        if (schemaMap != null) {
            Object id = schemaMap.get("id");
            String name = (String) schemaMap.get("name");
            String entity = (String) schemaMap.get("entity");
            Object billId = schemaMap.get("billId");
            String billNo = (String) schemaMap.get("billNo");
            InspectSchema inspectSchema = new InspectSchema();
            inspectSchema.setEntity(entity);
            inspectSchema.setName(name);
            inspectSchema.setId(id);
            inspectSchema.setBillId(billId);
            inspectSchema.setBillNo(billNo);

            List<InspectItem> inspectItems = new ArrayList<>();
            // The items list must be present; a schema map without "items" makes the loop fail on
            // null.
            List<Map<String, Object>> items = (List<Map<String, Object>>) schemaMap.get("items");
            for (Map<String, Object> item : items) {
                String inspectTool = (String) item.get("inspectTool"); // 审查工具
                String itemNumber = (String) item.get("number"); // 审查项约定号
                InspectItem inspectItem = null;
                // The tool name is compared case-insensitively with each InspectTool value; a null
                // or unknown tool leaves inspectItem null, so that item is dropped.
                if (InspectTool.LLM.getValue().equalsIgnoreCase(inspectTool)) {
                    LLMInspectItem llmInspectItem = new LLMInspectItem();
                    llmInspectItem.setInspectTool(InspectTool.LLM);
                    llmInspectItem.setSearchRule((String) item.get("searchRule"));
                    llmInspectItem.setInspectRule((String) item.get("inspectRule"));
                    llmInspectItem.setPosition((String) item.get("position"));
                    llmInspectItem.setBizType((String) item.get("bizType"));
                    llmInspectItem.setKeyword((String) item.get("keyword"));
                    // Privacy info is set only when present, so the item keeps its own default
                    // otherwise.
                    Map<String, String> privacyInfo = (Map<String, String>) item.get("privacyInfo");
                    if (privacyInfo != null) {
                        llmInspectItem.setPrivacyInfo(privacyInfo);
                    }
                    inspectItem = llmInspectItem;
                } else if (InspectTool.CUSTOM.getValue().equalsIgnoreCase(inspectTool)) {
                    CustomInspectItem cusInspectItem = new CustomInspectItem();
                    cusInspectItem.setInspectTool(InspectTool.CUSTOM);
                    cusInspectItem.setContent((String) item.get("content")); // 自定义审查内容
                    cusInspectItem.setEntity((String) item.get("entity")); // 自定义审查内容来源于数据库时候的查询实体
                    cusInspectItem.setBillId(item.get("billId")); // 自定义审查内容来源于数据库时候的查询单据id
                    inspectItem = cusInspectItem;
                } else if (InspectTool.CLAUSE.getValue().equalsIgnoreCase(inspectTool)) {
                    ClauseInspectItem clauseInspectItem = new ClauseInspectItem();
                    clauseInspectItem.setInspectTool(InspectTool.CLAUSE);
                    // Clauses and url are copied only when non-empty; the url here is already the
                    // real path produced by the schema builder.
                    List<Map<String, String>> clauseInspectInfos = (List<Map<String, String>>) item.get("clauses");
                    if (clauseInspectInfos != null && clauseInspectInfos.size() > 0) {
                        clauseInspectItem.setClauses(clauseInspectInfos);
                    }
                    String fileUrl = (String) item.get("url");
                    if (StringUtils.isNotEmpty(fileUrl)) {
                        clauseInspectItem.setUrl(fileUrl);
                    }
                    inspectItem = clauseInspectItem;
                } else if (InspectTool.SUBJECT.getValue().equalsIgnoreCase(inspectTool)) {
                    SubjectInspectItem subjectInspectItem = new SubjectInspectItem();
                    subjectInspectItem.setInspectTool(InspectTool.SUBJECT);
                    // Entity and bill id come from the schema level, not from the item map, so
                    // every subject item points at the schema's bill.
                    subjectInspectItem.setEntity(entity);
                    subjectInspectItem.setBillId(billId);
                    subjectInspectItem.setOrgId(item.get("orgId"));
                    List<Subject> subjectList = new ArrayList<>();
                    List<Map<String, String>> subjects = (List<Map<String, String>>) item.get("subjects");
                    if (subjects != null) {
                        for (Map<String, String> subjectInfo : subjects) {
                            String subjectName = subjectInfo.get("subjectName");
                            String subjectType = subjectInfo.get("subjectType");
                            SubjectEntityType subjectEntityType = null;
                            // Type and role are matched case-insensitively against the enum
                            // values; an unknown or missing value leaves that field null instead
                            // of failing.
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
                    // An empty subject list is not set, leaving the item's subjects at their
                    // default.
                    if (subjectList.size() > 0) {
                        subjectInspectItem.setSubjects(subjectList);
                    }
                    inspectItem = subjectInspectItem;
                } else if (InspectTool.SENSITIVE.getValue().equalsIgnoreCase(inspectTool)) {
                    SensitiveInspectItem sensitiveInspectItem = new SensitiveInspectItem();
                    sensitiveInspectItem.setInspectTool(InspectTool.SENSITIVE);
                    List<String> sensitiveWords = (List<String>) item.get("sensitiveWords");
                    if (sensitiveWords != null && sensitiveWords.size() > 0) {
                        sensitiveInspectItem.setSensitiveWords(sensitiveWords);
                    }
                    inspectItem = sensitiveInspectItem;
                }
                if (inspectItem != null) {
                    // These shared fields are filled for every recognized tool after the
                    // tool-specific ones.
                    inspectItem.setId(item.get("id")); // 审查项id
                    inspectItem.setItemId((String) item.get("itemId")); // 审查项自定义id
                    // 填充基本信息
                    inspectItem.setName((String) item.get("name"));
                    inspectItem.setNumber(itemNumber);
                    String groupNumber = (String) item.get("groupNumber");
                    // A missing or empty group number falls back to "0".
                    inspectItem.setGroupNumber(StringUtils.isNotEmpty(groupNumber) ? groupNumber : "0");
                    String groupName = (String) item.get("groupName");
                    inspectItem.setGroupName(groupName);
                    // 获取风险等级，未指定时默认为高
                    String level = (String) item.get("level");
                    WarningLevel warningLevel = null;
                    // A level that matches no enum value stays null; only a missing or empty level
                    // is replaced by HIGH.
                    for (WarningLevel levelEnum : WarningLevel.values()) {
                        if (levelEnum.getValue().equalsIgnoreCase(level)) {
                            warningLevel = levelEnum;
                            break;
                        }
                    }
                    // For example, a level of null or "" gives HIGH, while an unrecognized
                    // non-empty text gives a null level.
                    if (StringUtils.isEmpty(level)) {
                        warningLevel = WarningLevel.HIGH;
                    }
                    inspectItem.setLevel(warningLevel);
                    inspectItems.add(inspectItem);
                }
            }
            // The items list can be empty when no item had a recognized tool; the schema is still
            // returned and inspected.
            inspectSchema.setItems(inspectItems);
            return inspectSchema;
        }
        return null;
    }
}
