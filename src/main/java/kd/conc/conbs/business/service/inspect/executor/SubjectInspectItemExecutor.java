/*
 * Runs an enterprise-information check for each named subject (counterparty) on a bill and folds
 * the per-subject outcomes into one SubjectInspectResult. execute validates and loads the bill,
 * then calls companyInfoQuery for every subject. companyInfoQuery calls companyInspect, which
 * resolves the bill to inspect and calls queryCompanyInfo to reach the remote business-rules
 * service. Each layer returns a plain map keyed by "status", "name", "code", "msg" and sometimes
 * "data" or "changes", and the layer above reads those keys. When the loaded bill is a review task
 * (mscon_reviewtask), both helper paths follow its reviewsourceid and reviewsourceentity fields to
 * the source bill and inspect that bill instead.
 */
package kd.conc.conbs.business.service.inspect.executor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.conc.conbs.common.pojo.Result;
import kd.conc.conbs.common.pojo.inspect.SignRole;
import kd.conc.conbs.common.pojo.inspect.Subject;
import kd.conc.conbs.common.pojo.inspect.item.SubjectInspectItem;
import kd.conc.conbs.common.pojo.inspect.param.SubjectInspectParam;
import kd.conc.conbs.common.pojo.inspect.result.SubjectInspectResult;

/**
 * <pre>
 * 对单据中的每一个主体进行企业信息审查
 * <pre>
 *
 */
public class SubjectInspectItemExecutor implements InspectItemExecutor<SubjectInspectItem, SubjectInspectParam> {

    private static final Log logger = LogFactory.getLog(SubjectInspectItemExecutor.class);

    /**
     * Returns "error" with the bill-missing text when the entity name or id is absent, the id is
     * zero, or the record does not exist or does not load; all three paths use the same message.
     * If the inspect bill cannot be resolved or item is null, the result keeps status "success"
     * with no message and no subject results.
     */
    @Override
    public Result execute(SubjectInspectItem item, SubjectInspectParam subjectInspectData) {
        SubjectInspectResult subjectInspectResult = new SubjectInspectResult();
        subjectInspectResult.setStatus("success");
        String entity = subjectInspectData.getEntity();
        Object billId= subjectInspectData.getBillId();
        // billId is cast to Long here, so the zero check expects a Long id.
        if(StringUtils.isEmpty(entity) || billId == null || (Long)billId == 0){
            subjectInspectResult.setStatus("error");
            subjectInspectResult.setMsg(ResManager.loadKDString("相对方所在的单据不存在。","SubjectInspectItemExecutor_3","conc-conbs"));
        }else if(!QueryServiceHelper.exists(entity, billId)){
            subjectInspectResult.setStatus("error");
            subjectInspectResult.setMsg(ResManager.loadKDString("相对方所在的单据不存在。","SubjectInspectItemExecutor_3","conc-conbs"));
        }else{
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId,entity);
            if(bill != null){
                // The returned bill only decides whether to go on; companyInspect resolves the
                // same bill again on its own.
                DynamicObject inspectBill = getInspectCompanyBill(bill);
                if(inspectBill != null && item != null){
                    List<Subject> subjects = subjectInspectData.getSubjects();
                    logger.info("SubjectInspectItemExecutor subjects : " + (subjects == null ? subjects : subjects.size()));
                    List<Map<String,Object>> partInspectResults = new ArrayList<>();
                    if(subjects != null){
                        for(Subject subject : subjects){
                            String subjectName = subject.getSubjectName();
                            SignRole subjectRole = subject.getSubjectRole();
                            logger.info("SubjectInspectItemExecutor subjectName : " + subjectName + " , subjectRole : " + subjectRole);
                            // Subjects with an empty name are skipped entirely, so they add no
                            // entry to the results.
                            if(StringUtils.isNotEmpty(subjectName)){
                                Map<String,Object> partInspectResult = new HashMap<>();
                                // "position" records the subject's role value so each entry can be
                                // matched back to its signing role.
                                partInspectResult.put("position",subjectRole.getValue());
                                try {
                                    // The operate key is "riskreview_" followed by the role value,
                                    // so a role value v gives "riskreview_v", which is passed
                                    // unchanged to the remote query.
                                    Map<String,Object> companyInfoQuery = companyInfoQuery(bill,subjectName,"riskreview" + ("_"+subjectRole.getValue()));
                                    if(companyInfoQuery != null){
                                        String code = (String) companyInfoQuery.get("code");
                                        // 企业名称为空的主体不计入结果
                                        if(!"5003".equals(code)){
                                            partInspectResult.putAll(companyInfoQuery);
                                            partInspectResults.add(partInspectResult);
                                        }
                                    }
                                }catch (Exception e){
                                    // Any exception from the query becomes an "error" entry
                                    // carrying the exception message. The entry has no "name" key,
                                    // so it makes the overall status "error" but adds no name to
                                    // the message.
                                    logger.info("companyInfoQuery : " + e);
                                    partInspectResult.put("status", "error");
                                    partInspectResult.put("msg",ResManager.loadKDString("微服务执行异常：%1$s。","SubjectInspectItemExecutor_0","conc-conbs",new Object[]{e.getMessage()}));
                                    partInspectResults.add(partInspectResult);
                                }
                            }
                        }
                    }

                    // Names of subjects whose status is "error" are joined with "、", and the
                    // query-failure text is appended as the last element. For example, failing
                    // subjects A and B give "A、B、" followed by that text.
                    StringJoiner msg = new StringJoiner("、");
                    String resultStatus = "success";
                    logger.info("partInspectResults : " + partInspectResults);
                    if( partInspectResults != null && partInspectResults.size() > 0){
                        // resultStatus is overwritten by each "error" or "fail" entry in list
                        // order, so the last such entry wins: [error, fail] ends as "fail" and
                        // [fail, error] ends as "error"; "success" entries never reset it.
                        for(Map<String,Object> partInspectResult : partInspectResults){
                            String status = (String) partInspectResult.get("status");
                            String name = (String) partInspectResult.get("name");
                            if("error".equals(status)){
                                resultStatus = "error";
                                if(StringUtils.isNotEmpty(name)){
                                    msg.add(name);
                                }
                            }
                            if("fail".equals(status)){
                                resultStatus = "fail";
                            }
                        }
                        // The failure text is added only when at least one erroring entry had a
                        // non-empty name.
                        if(msg.length() > 0){
                            msg.add(ResManager.loadKDString("企业信息查询失败。","SubjectInspectItemExecutor_1","conc-conbs"));
                        }
                    }else{
                        // With no entries the status stays "success" and only the empty-list
                        // message is set.
                        msg.add(ResManager.loadKDString("待审查企业列表为空。","SubjectInspectItemExecutor_2","conc-conbs"));
                    }
                    subjectInspectResult.setSubjectResults(partInspectResults);
                    subjectInspectResult.setStatus(resultStatus);
                    subjectInspectResult.setMsg(msg.toString());
                }
            }else{
                subjectInspectResult.setStatus("error");
                subjectInspectResult.setMsg(ResManager.loadKDString("相对方所在的单据不存在。","SubjectInspectItemExecutor_3","conc-conbs"));
            }

        }
        return subjectInspectResult;
    }

    /**
     * For a review task the source bill is loaded from cache by reviewsourceid and
     * reviewsourceentity, and stays null when the id is 0 or the entity is empty. Any other bill
     * is reloaded by its own primary key and entity name.
     */
    private DynamicObject getInspectCompanyBill(DynamicObject reviewTaskBill){
        DynamicObject inspectBill = null;
        if("mscon_reviewtask".equals(reviewTaskBill.getDataEntityType().getName())){
            long srcId = reviewTaskBill.getLong("reviewsourceid");
            String srcEntity = reviewTaskBill.getString("reviewsourceentity");
            if(srcId != 0 && StringUtils.isNotEmpty(srcEntity)){
                inspectBill = BusinessDataServiceHelper.loadSingleFromCache(srcId, srcEntity);
            }
        }else{
            inspectBill =  BusinessDataServiceHelper.loadSingle(reviewTaskBill.getPkValue(),reviewTaskBill.getDataEntityType().getName());
        }
        return inspectBill;
    }

    private Map<String,Object> companyInfoQuery(DynamicObject bill,String companyName,String operate){
        // Converts companyInspect's raw map into the per-subject entry. Status, name and code are
        // copied, then status is recomputed; a non-success status becomes "error" and its message
        // is copied through.
        Map<String,Object> companyInspectResult = new HashMap<>();
        Map<String,Object> companyCheckInfo = companyInspect(bill,companyName,operate);
        logger.info("companyInfoQuery   : " + companyCheckInfo);
        String status = (String) companyCheckInfo.get("status");
        String name = (String) companyCheckInfo.get("name");
        String code = (String) companyCheckInfo.get("code");
        companyInspectResult.put("status",status);
        companyInspectResult.put("name",name);
        companyInspectResult.put("code",code);
        if("success".equals(status)){
            // In the success case "data" is a list of maps whose keys are compared with the
            // properties of the pbd_business_info entity.
            List<Map<String,Object>> data = (List<Map<String,Object>>) companyCheckInfo.get("data");
            if(data != null){
                MainEntityType cordEntityType = EntityMetadataCache.getDataEntityType("pbd_business_info");
                List<String> changes = new ArrayList<>();
                for(Map<String,Object> info : data){
                    if(info != null){
                        Set<Map.Entry<String,Object>> entries = info.entrySet();
                        // For each map, the first key that names an entry-collection property
                        // (EntryProp) of that entity is recorded and the scan of that map stops,
                        // so each map adds at most one key.
                        for(Map.Entry<String,Object> entry : entries){
                            String key = entry.getKey();
                            IDataEntityProperty property = cordEntityType.findProperty(key);
                            if(property instanceof EntryProp) {
                                changes.add(key);
                                break;
                            }
                        }
                    }
                }
                // Any recorded key marks the subject "fail" and lists the keys under "changes".
                // For example, two maps where only the second has such a key give changes holding
                // that one key and status "fail". Without data, or with no such keys, status is
                // "success".
                if(changes.size() > 0){
                    companyInspectResult.put("changes",changes);
                    companyInspectResult.put("status","fail");
                }else{
                    companyInspectResult.put("status","success");
                }

            }else{
                companyInspectResult.put("status","success");
            }
        }else {
            companyInspectResult.put("status","error");
            companyInspectResult.put("msg",companyCheckInfo.get("msg"));
        }

        return companyInspectResult;
    }

    /**
     * 企业信息审查
     */
    private Map<String,Object> companyInspect(DynamicObject bill,String companyName,String operateKey){
        // Starts as success with code "0". Each check below that fails overwrites status with
        // "error", its own code and a message, in this order: entity and id, resolvable bill,
        // organization, company name, then service result.
        Map<String,Object> taskResult = new HashMap<>(3);
        taskResult.put("status","success");
        taskResult.put("code","0");
        Long billId = (Long) bill.getPkValue();
        String entityId = bill.getDataEntityType().getName();
        if(kd.bos.util.StringUtils.isNotEmpty(entityId) && billId != null && billId != 0){
            DynamicObject inspectBill = null;
            // Same source-bill resolution as getInspectCompanyBill.
            if("mscon_reviewtask".equals(entityId)){
                long srcId = bill.getLong("reviewsourceid");
                String srcEntity = bill.getString("reviewsourceentity");
                if(srcId != 0 && kd.bos.util.StringUtils.isNotEmpty(srcEntity)){
                    inspectBill = BusinessDataServiceHelper.loadSingleFromCache(srcId, srcEntity);
                }
            }else{
                inspectBill = BusinessDataServiceHelper.loadSingle(billId, entityId);
            }

            if(inspectBill != null){
                // The organization is read from the resolved bill's "org.id" field, and a null or
                // zero value yields code 5004. "name" is set only once a bill is resolved, so
                // results with codes 5005 and 5006 carry no name.
                Long orgId = inspectBill.getLong("org.id");
                taskResult.put("name",companyName);
                logger.info("companyInspect，orgId ： " + orgId + ",companyName :" + companyName);
                if(orgId != null && orgId != 0){
                    if(kd.bos.util.StringUtils.isNotEmpty(companyName)){
                        // entityId is the loaded bill's own entity, so for a review task the
                        // service receives the review task's entity name together with the
                        // resolved source bill.
                        Map<String,Object> companyInspectResult = queryCompanyInfo(entityId,inspectBill, orgId,operateKey);
                        if(companyInspectResult != null){
                            // The service map is read for a Boolean "success" and a "message" that
                            // is only logged. Its "data" is passed on under the same key.
                            Boolean status = (Boolean) companyInspectResult.get("success");
                            if(!status){
                                taskResult.put("status","error");
                                taskResult.put("code","5001");
                                String message = (String) companyInspectResult.get("message");
                                logger.error("企业信息审查失败", message);
                                taskResult.put("msg",ResManager.loadKDString("企业信息审查失败。","SubjectInspectItemExecutor_4","conc-conbs"));
                            }else{
                                taskResult.put("data",companyInspectResult.get("data"));
                            }
                        }else{
                            taskResult.put("status","error");
                            taskResult.put("code","5002");
                            taskResult.put("msg",ResManager.loadKDString("相对方信息查询微服务返回为空。","SubjectInspectItemExecutor_5","conc-conbs"));
                        }
                    }else{
                        taskResult.put("status","error");
                        taskResult.put("code","5003");
                        taskResult.put("msg",ResManager.loadKDString("企业名称为空。","SubjectInspectItemExecutor_6","conc-conbs"));
                    }

                }else{
                    taskResult.put("status","error");
                    taskResult.put("code","5004");
                    taskResult.put("msg",ResManager.loadKDString("请选择主业务组织。","SubjectInspectItemExecutor_7","conc-conbs"));
                }

            }else{
                taskResult.put("status","error");
                taskResult.put("code","5005");
                taskResult.put("msg",ResManager.loadKDString("单据不存在。","SubjectInspectItemExecutor_8","conc-conbs"));
            }
        }else{
            taskResult.put("status","error");
            taskResult.put("code","5006");
            taskResult.put("msg",ResManager.loadKDString("智能审查失败，缺失实体信息。","SubjectInspectItemExecutor_9","conc-conbs"));
        }
        return taskResult;
    }

    /**
     * 企业信息查询
     */
    private Map<String,Object> queryCompanyInfo(String entityId,DynamicObject inspectBill,Long orgId,String operateKey){
        logger.info("企业信息查询入参，entityId ：" + entityId + " , orgId : " + orgId + ",operateKey : " + operateKey);
        // Calls the "query" method of IBusinessRulesService in the scm/pbd service by name,
        // passing organization id, entity name, operate key and the bill in that order. The
        // untyped result is cast to a map and may be null, which companyInspect reports as code
        // 5002.
        Map<String,Object> companyInfo =  (Map<String,Object>) DispatchServiceHelper.invokeBizService("scm", "pbd", "IBusinessRulesService", "query", new Object[]{orgId,entityId,operateKey,inspectBill});
        logger.info("企业信息查询结果："+ SerializationUtils.toJsonString(companyInfo));
        return companyInfo;
    }
}
