/*
 * Builds the inputs for contract review rules from a review task by following the task's
 * source-bill reference to a drafted contract. Each overridden method reads reviewsourceid and
 * reviewsourceentity from the task and does its work only when the id is non-zero, the entity name
 * is non-empty and EntityCheckHelper.isInheritOfficeFormTpl accepts that entity; otherwise it
 * returns null or leaves the target item untouched. The position and contract-type lookups read
 * the contract through the cache, while the clause parameters load it through loadSingle. Clause
 * parameters combine two things: the red-line clauses of the contract's model contract, and the
 * real file path of the first attachment on the task's main-contract entries.
 */
package kd.conc.conbs.business.service.inspect.builder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.fileservice.extension.FileServiceExtFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.conc.conbs.business.helper.EntityCheckHelper;
import kd.conc.conbs.common.pojo.inspect.SignRole;
import kd.conc.conbs.common.pojo.inspect.Subject;
import kd.conc.conbs.common.pojo.inspect.SubjectEntityType;
import kd.conc.conbs.common.pojo.inspect.item.ClauseInspectItem;
import kd.conc.conbs.common.pojo.inspect.item.SubjectInspectItem;

/**
 * 审核任务的审查规则Schema构造器
 *
 */
public class ReviewTaskInspectSchemaBuilder extends AbstractInspectSchemaBuilder {

    // ================ CompliPostion 审核岗位 ================
    /**
     * 获取审查岗位数据
     *
     * @param reviewTask 审核任务
     * @return String
     */
    @Override
    protected String getInspectPosition(DynamicObject reviewTask) {
        // Stays null unless the source is an accepted contract whose selfposition value matches
        // one of the combo items.
        String position = null; // 审查岗位
        if (reviewTask != null) {
            long srcId = reviewTask.getLong("reviewsourceid"); // 源单id
            String srcEntity = reviewTask.getString("reviewsourceentity"); // 源单标识
            // 如果是草拟合同
            if (srcId != 0 && StringUtils.isNotEmpty(srcEntity) && EntityCheckHelper.isInheritOfficeFormTpl(srcEntity)) {
                // Reads the contract through the cache; the party lookup for the position is done
                // on this loaded object.
                DynamicObject contract = BusinessDataServiceHelper.loadSingleFromCache(srcId, srcEntity);
                if (contract != null) {
                    String positionName = contract.getString("selfposition"); // 我方签约岗位
                    // The cast requires the contract type to declare selfposition as a combo
                    // property, because the display name comes from its combo items rather than
                    // from the stored value.
                    ComboProp positionProp = (ComboProp) contract.getDynamicObjectType().getProperty("selfposition");
                    List<ValueMapItem> comboItems = positionProp.getComboItems();
                    for (ValueMapItem comboItem : comboItems) {
                        String value = comboItem.getValue();
                        // The stored value is compared with each item's value, and the matching
                        // item's localized name becomes the position; for example, a stored "B"
                        // whose item is named Party B gives "Party B".
                        if (StringUtils.isNotEmpty(value) && value.equals(positionName)) {
                            position = comboItem.getName().getLocaleValue();
                            String part = null; // 获取具体的代签公司字段
                            // Codes A to D select the matching party field (parta to partd); any
                            // other code leaves part null, so only the position name is returned.
                            switch (value) {
                                case "A":
                                    part = "parta";
                                    break;
                                case "B":
                                    part = "partb";
                                    break;
                                case "C":
                                    part = "partc";
                                    break;
                                case "D":
                                    part = "partd";
                                    break;
                            }
                            if (StringUtils.isNotEmpty(part)) {
                                DynamicObject selfPart = contract.getDynamicObject(part); // 具体的代签公司
                                if (selfPart != null) {
                                    ILocaleString selfPartName = selfPart.getLocaleString("name");
                                    if (selfPartName != null) {
                                        String name = selfPartName.getLocaleValue();
                                        // With a matched party the result reads like "Party
                                        // B(Company X)"; if the party or its name is missing, the
                                        // bare position name is kept.
                                        position = position + "(" + name + ")"; // 岗位名称+代签公司名称
                                    }
                                }
                            }
                            // Stops at the first matching item, so a duplicate value later in the
                            // combo list is never used.
                            break;
                        }
                    }
                }
            }

        }
        return position;
    }

    // ================ TypeOfContract 合同类型 ================
    /**
     * 获取合同类型数据
     *
     * @param reviewTask 审核任务
     * @return String 合同类型
     */
    @Override
    protected String getTypeOfContract(DynamicObject reviewTask) {
        // Null when the task is null, its source is not an accepted contract, the contract cannot
        // be loaded or it has no contract type name.
        String typeOfContract = null; // 合同类型
        if (reviewTask != null) {
            long srcId = reviewTask.getLong("reviewsourceid"); // 源单id
            String srcEntity = reviewTask.getString("reviewsourceentity"); // 源单标识
            // 如果是草拟合同
            if (srcId != 0 && StringUtils.isNotEmpty(srcEntity) && EntityCheckHelper.isInheritOfficeFormTpl(srcEntity)) {
                DynamicObject contract = BusinessDataServiceHelper.loadSingleFromCache(srcId, srcEntity);
                if (contract != null) {
                    // The dotted path reads the name through the contract's conttype reference, so
                    // a contract with no type gives null here.
                    ILocaleString contTypeLocaleName = contract.getLocaleString("conttype.name"); // 合同类型名称
                    if (contTypeLocaleName != null) {
                        typeOfContract = contTypeLocaleName.getLocaleValue();
                    }
                }
            }
        }
        return typeOfContract;
    }

    // ================ CompanyInspectParams 审查主体 ================
    /**
     * 设置公司审查参数
     *
     * @param reviewTask     审核任务
     * @param subjectInspect 公司审查
     */
    @Override
    protected void setCompanyInspectParams(DynamicObject reviewTask, SubjectInspectItem subjectInspect) {

        // The task is used without a null check, so callers must pass a non-null review task.
        long srcId = reviewTask.getLong("reviewsourceid"); // 源单id
        String srcEntity = reviewTask.getString("reviewsourceentity"); // 源单标识
        // 如果是草拟合同
        if (srcId != 0 && StringUtils.isNotEmpty(srcEntity) && EntityCheckHelper.isInheritOfficeFormTpl(srcEntity)) {
            DynamicObject contract = BusinessDataServiceHelper.loadSingleFromCache(srcId, srcEntity);
            if (contract != null) {
                // Bill id and entity are taken from the contract itself, not from the review task,
                // so the subject check runs against the drafted contract.
                subjectInspect.setBillId(contract.getPkValue()); // 草拟合同id
                subjectInspect.setEntity(contract.getDataEntityType().getName()); // 草拟合同标识
                // 设置组织
                String mainOrg = ((MainEntityType) contract.getDataEntityType()).getMainOrg();
                if (StringUtils.isNotEmpty(mainOrg)) {
                    DynamicObject org = contract.getDynamicObject(mainOrg);
                    if (org != null) {
                        Object orgId = org.getPkValue();
                        subjectInspect.setOrgId(orgId);
                    }
                }

                // Collects the counterparties; parties A to D are each handled with the same rule.
                List<Subject> companyInfos = new ArrayList<>();
                // a方
                String partaname = contract.getString("parta.name");
                String patype = contract.getString("patype");
                // A party is added only when its type is set, is not bos_org and it has a name;
                // types other than bd_customer and bd_supplier still add a subject but leave its
                // subject type unset.
                if (StringUtils.isNotEmpty(patype) && !"bos_org".equals(patype) && StringUtils.isNotEmpty(partaname)) {
                    Subject subject = new Subject();
                    subject.setSubjectName(partaname);
                    if ("bd_customer".equals(patype)) {
                        subject.setSubjectType(SubjectEntityType.CUSTOMER);
                    }
                    if ("bd_supplier".equals(patype)) {
                        subject.setSubjectType(SubjectEntityType.SUPPLIER);
                    }
                    subject.setSubjectRole(SignRole.PARTA);
                    companyInfos.add(subject);
                }
                // b方
                String partbname = contract.getString("partb.name");
                String pbtype = contract.getString("pbtype");
                if (StringUtils.isNotEmpty(pbtype) && !"bos_org".equals(pbtype) && StringUtils.isNotEmpty(partbname)) {
                    Subject subject = new Subject();
                    subject.setSubjectName(partbname);
                    if ("bd_customer".equals(pbtype)) {
                        subject.setSubjectType(SubjectEntityType.CUSTOMER);
                    }
                    if ("bd_supplier".equals(pbtype)) {
                        subject.setSubjectType(SubjectEntityType.SUPPLIER);
                    }
                    subject.setSubjectRole(SignRole.PARTB);
                    companyInfos.add(subject);
                }
                // c方
                String partcname = contract.getString("partc.name");
                String pctype = contract.getString("pctype");
                if (StringUtils.isNotEmpty(pctype) && !"bos_org".equals(pctype) && StringUtils.isNotEmpty(partcname)) {
                    Subject subject = new Subject();
                    subject.setSubjectName(partcname);
                    if ("bd_customer".equals(pctype)) {
                        subject.setSubjectType(SubjectEntityType.CUSTOMER);
                    }
                    if ("bd_supplier".equals(pctype)) {
                        subject.setSubjectType(SubjectEntityType.SUPPLIER);
                    }
                    subject.setSubjectRole(SignRole.PARTC);
                    companyInfos.add(subject);
                }
                // d方
                String partdname = contract.getString("partd.name");
                String pdtype = contract.getString("pdtype");
                if (StringUtils.isNotEmpty(pdtype) && !"bos_org".equals(pdtype) && StringUtils.isNotEmpty(partdname)) {
                    Subject subject = new Subject();
                    subject.setSubjectName(partdname);
                    if ("bd_customer".equals(pdtype)) {
                        subject.setSubjectType(SubjectEntityType.CUSTOMER);
                    }
                    if ("bd_supplier".equals(pdtype)) {
                        subject.setSubjectType(SubjectEntityType.SUPPLIER);
                    }
                    subject.setSubjectRole(SignRole.PARTD);
                    companyInfos.add(subject);
                }
                // With no qualifying party, subjectInspect keeps whatever subjects it already had
                // instead of getting an empty list.
                if (companyInfos.size() > 0) {
                    subjectInspect.setSubjects(companyInfos);
                }
            }
        }
    }

    // ================ ContractTemplateClauseInspectParams 合同模型审查条款以及审核任务 ================
    /**
     * 设置合同模型审查条款以及审核任务
     *
     * @param reviewTask    审核任务
     * @param clauseInspect 条款审查
     */
    @Override
    protected void setClauseInspectParams(DynamicObject reviewTask, ClauseInspectItem clauseInspect) {
        // The task is used without a null check, so callers must pass a non-null review task.
        long srcId = reviewTask.getLong("reviewsourceid"); // 源单id
        String srcEntity = reviewTask.getString("reviewsourceentity"); // 源单标识
        // 如果是草拟合同
        if (srcId != 0 && StringUtils.isNotEmpty(srcEntity) && EntityCheckHelper.isInheritOfficeFormTpl(srcEntity)) {
            // Unlike the other methods here, this loads the contract through loadSingle rather
            // than loadSingleFromCache.
            DynamicObject contract = BusinessDataServiceHelper.loadSingle(srcId, srcEntity);
            if (contract != null) {
                // 获取红线条款
                List<Map<String, String>> clauseInspectInfos = getContractTemplateClauseInspectInfos(contract);
                // Clauses are set only when at least one red-line entry qualified; an empty result
                // leaves the item's clauses unchanged.
                if (clauseInspectInfos != null && clauseInspectInfos.size() > 0) {
                    clauseInspect.setClauses(clauseInspectInfos);
                }
                // 获取文件地址
                String fileUrl = getClauseInspectFileUrl(reviewTask);
                if (StringUtils.isNotEmpty(fileUrl)) {
                    // 将文件服务地址转换为实际路径
                    String realPath = FileServiceExtFactory.getAttachFileServiceExt().getRealPath(fileUrl);
                    clauseInspect.setUrl(realPath);
                }
            }
        }
    }

    // ================ 工具方法 ================

    /**
     * 获取合同模型审查条款
     *
     * @param contract 草拟合同
     * @return List<Map < String, String>>
     */
    private List<Map<String, String>> getContractTemplateClauseInspectInfos(DynamicObject contract) {
        // The result is never null; any missing contract, model contract or reloaded record yields
        // an empty list.
        List<Map<String, String>> redTermInfoList = new ArrayList<>();
        if (contract != null) {
            // 获取合同模型
            DynamicObject modelContract = contract.getDynamicObject("modelcontract");
            if (modelContract != null) {
                DynamicObject modelContractFromDb = BusinessDataServiceHelper.loadSingle(
                        modelContract.getPkValue(),
                        modelContract.getDataEntityType().getName());
                if (modelContractFromDb != null) {
                    // 获取合同模型中红线条款
                    DynamicObjectCollection redtermentity = modelContractFromDb.getDynamicObjectCollection("redtermentity");
                    for (DynamicObject entry : redtermentity) {
                        String bookmark = entry.getString("bookmark"); // 书签
                        String redterm = entry.getString("redterm"); // 红线条款内容
                        String termsummary = entry.getString("redtermtype.name"); // 条款概述
                        boolean isRedterm = entry.getBoolean("isredterm"); // 是否红线条件
                        // An entry is kept only when it is flagged isredterm and has non-empty
                        // content; bookmark and summary may still be null in the map.
                        if (StringUtils.isNotEmpty(redterm) && isRedterm) {
                            Map<String, String> redTermInfo = new HashMap<>();
                            redTermInfo.put("bookmark", bookmark);
                            // The regex matches a carriage return and the replacement inserts a
                            // line feed, so "a\r\nb" becomes "a\n\nb".
                            redTermInfo.put("content", redterm.replaceAll("\\\r", "\\\n")); // 将回车替换为换行
                            redTermInfo.put("summary", termsummary);
                            redTermInfoList.add(redTermInfo);
                        }
                    }
                }
            }
        }
        return redTermInfoList;
    }

    /**
     * 获取待审查合同附件url
     *
     * @param reviewTask 审核任务
     * @return String
     */
    private String getClauseInspectFileUrl(DynamicObject reviewTask) {
        // The result is the url of the first attachment collected, in entry order, or null when no
        // main-contract entry has a file record.
        List<Map<String, Object>> attachments = new ArrayList<>();
        if (reviewTask != null) {
            // The task is reloaded by its primary key and type so that the attachment entries are
            // read from the loaded record instead of the passed-in object.
            DynamicObject reviewTaskFromDb = BusinessDataServiceHelper.loadSingle(
                    reviewTask.getPkValue(),
                    reviewTask.getDynamicObjectType());
            if (reviewTaskFromDb != null) {
                DynamicObjectCollection entryentity = reviewTaskFromDb.getDynamicObjectCollection("attentry");
                for (DynamicObject entry : entryentity) {
                    // Only entries flagged ismaincon contribute attachments; every main-contract
                    // entry is scanned, not just the first.
                    boolean ismain = entry.getBoolean("ismaincon"); // 主合同
                    if (ismain) {
                        DynamicObjectCollection attachmentList = entry.getDynamicObjectCollection("attachment");
                        if (attachmentList != null) {
                            for (DynamicObject attach : attachmentList) {
                                // Each attachment row points to a file record through fbasedataid;
                                // rows without one are skipped.
                                DynamicObject fbasedataid = attach.getDynamicObject("fbasedataid");
                                if (fbasedataid != null) {
                                    Map<String, Object> attachInfo = new HashMap<>();
                                    String url = fbasedataid.getString("url"); // 文件url
                                    String name = fbasedataid.getString("name"); // 文件名
                                    String uid = fbasedataid.getString("uid");
                                    String type = fbasedataid.getString("type");
                                    attachInfo.put("url", url);
                                    attachInfo.put("name", name);
                                    attachInfo.put("uid", uid);
                                    attachInfo.put("type", type);
                                    attachments.add(attachInfo);
                                }
                            }
                        }
                    }
                }
            }
        }
        // 取第一个附件
        return attachments.size() > 0 ? (String) attachments.get(0).get("url") : null;
    }

}
