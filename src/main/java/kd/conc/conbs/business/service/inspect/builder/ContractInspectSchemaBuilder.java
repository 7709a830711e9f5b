/*
 * Supplies inspection values for template-based contract bills by reading them from the bill and
 * its related records. LLM items get a position label and the contract type. Company checks get
 * the bill key, entity, main organisation and the qualifying parties A to D. Clause checks get the
 * model contract's red-line terms and a real path to the bill's main attachment. Both clause
 * lookups reload records with BusinessDataServiceHelper, so they reflect stored data.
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
import kd.conc.conbs.common.pojo.inspect.SignRole;
import kd.conc.conbs.common.pojo.inspect.Subject;
import kd.conc.conbs.common.pojo.inspect.SubjectEntityType;
import kd.conc.conbs.common.pojo.inspect.item.ClauseInspectItem;
import kd.conc.conbs.common.pojo.inspect.item.SubjectInspectItem;

/**
 *  合同检查方案构建器：
 */
public class ContractInspectSchemaBuilder extends AbstractInspectSchemaBuilder {

    /**
     * Uses the localised caption of the option matching the selfposition value, followed by the
     * name of the party in the matching parta to partd field when set. For example, value "B" with
     * caption P and partb name N gives "P(N)". A null bill or a value with no matching option
     * returns null.
     */
    @Override
    protected String getInspectPosition(DynamicObject officeTplBill) {
        //检查立场
        String position = null;
        if (officeTplBill != null) {
            String positionName = officeTplBill.getString("selfposition");
            // The cast assumes selfposition is declared as a combo field on this entity type.
            ComboProp positionProp = (ComboProp) officeTplBill.getDynamicObjectType().getProperty("selfposition");

            List<ValueMapItem> comboItems = positionProp.getComboItems();
            for (ValueMapItem comboItem : comboItems) {
                String value = comboItem.getValue();
                if (StringUtils.isNotEmpty(value) && value.equals(positionName)) {
                    position = comboItem.getName().getLocaleValue();
                    String part = null;
                    // Only codes A to D map to a party field; any other code keeps the caption
                    // alone.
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
                        DynamicObject selfPart = officeTplBill.getDynamicObject(part);
                        if (selfPart != null) {
                            ILocaleString selfPartName = selfPart.getLocaleString("name");
                            if (selfPartName != null) {
                                String name = selfPartName.getLocaleValue();
                                position += "(" + name + ")";
                            }
                        }
                    }

                    // Stops at the first matching option.
                    break;
                }
            }
        }
        return position;
    }

    /**
     * Returns the localised name of the referenced contract type, or null when the bill or that
     * name is missing.
     */
    @Override
    protected String getTypeOfContract(DynamicObject officeTplBill) {
        //合同类型
        String typeOfContract = null;
        if (officeTplBill != null) {
            ILocaleString contTypeLocaleName = officeTplBill.getLocaleString("conttype.name");
            if (contTypeLocaleName != null) {
                typeOfContract = contTypeLocaleName.getLocaleValue();
            }
        }
        return typeOfContract;
    }

    //设置企业信息
    @Override
    protected void setCompanyInspectParams(DynamicObject officeTplBill,
                                           SubjectInspectItem subjectInspectItem) {

        // A null bill leaves the item untouched.
        if (officeTplBill != null) {
            subjectInspectItem.setBillId(officeTplBill.getPkValue());
            subjectInspectItem.setEntity(officeTplBill.getDataEntityType().getName());
            // The organisation id is set only if the entity type declares a main organisation
            // field and the bill references one; the cast assumes a MainEntityType.
            String mainOrg = ((MainEntityType) officeTplBill.getDataEntityType()).getMainOrg();
            if (StringUtils.isNotEmpty(mainOrg)) {
                DynamicObject org = officeTplBill.getDynamicObject(mainOrg);
                if (org != null) {
                    Object orgId = org.getPkValue();
                    subjectInspectItem.setOrgId(orgId);
                }
            }

            List<Subject> companyInfos = new ArrayList<>();
            String partaname = officeTplBill.getString("parta.name");
            String patype = officeTplBill.getString("patype");
            // A party counts only when its type and name are both filled and its type is not
            // bos_org. Types bd_customer and bd_supplier set the subject type; any other type
            // leaves it unset. Example: patype bd_customer with pbtype bos_org gives one PARTA
            // subject of type CUSTOMER.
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
            String partbname = officeTplBill.getString("partb.name");
            String pbtype = officeTplBill.getString("pbtype");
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
            String partcname = officeTplBill.getString("partc.name");
            String pctype = officeTplBill.getString("pctype");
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
            String partdname = officeTplBill.getString("partd.name");
            String pdtype = officeTplBill.getString("pdtype");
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

            // Subjects are set only when at least one party qualified; otherwise the item's
            // subjects are left untouched.
            if (companyInfos.size() > 0) {
                subjectInspectItem.setSubjects(companyInfos);
            }
        }
    }

    //设置条款检查的参数：
    @Override
    protected void setClauseInspectParams(DynamicObject officeTplBill,
                                          ClauseInspectItem cluaseInspectItem) {
        // Clauses and file path are set independently; each stays unset when there are no
        // qualifying red terms or no main attachment.
        if (officeTplBill != null) {
            List<Map<String, String>> clauseInspectInfos = getClauseInspectInfos(officeTplBill);
            if (clauseInspectInfos != null && clauseInspectInfos.size() > 0) {
                cluaseInspectItem.setClauses(clauseInspectInfos);
            }

            String fileUrl = getClauseInspectFileUrl(officeTplBill);
            if (StringUtils.isNotEmpty(fileUrl)) {
                // The stored attachment URL is turned into a real path through the attachment file
                // service extension.
                String realPath = FileServiceExtFactory.getAttachFileServiceExt().getRealPath(fileUrl);
                cluaseInspectItem.setUrl(realPath);
            }
        }
    }

    /**
     * Returns the model contract's red-line terms as maps with keys bookmark, content and summary.
     * The result is an empty list, never null, when there is no model contract or no qualifying
     * term.
     */
    private List<Map<String, String>> getClauseInspectInfos(DynamicObject officeTplBill) {

        List<Map<String, String>> redTermInfoList = new ArrayList<>();
        if (officeTplBill != null) {
            DynamicObject modelContract = officeTplBill.getDynamicObject("modelcontract");
            if (modelContract != null) {
                // Loads the model contract by its key and entity name so its redtermentity rows
                // come from stored data.
                DynamicObject modelContractFromDb = BusinessDataServiceHelper.loadSingle(modelContract.getPkValue(), modelContract.getDataEntityType().getName());

                if (modelContractFromDb != null) {
                    DynamicObjectCollection redtermentity = modelContractFromDb.getDynamicObjectCollection("redtermentity");
                    for (DynamicObject entry : redtermentity) {
                        String bookmark = entry.getString("bookmark");
                        String redterm = entry.getString("redterm");
                        String termsummary = entry.getString("redtermtype.name");
                        boolean isRedterm = entry.getBoolean("isredterm");
                        // Only rows flagged isredterm with non-empty term text are kept.
                        if (StringUtils.isNotEmpty(redterm) && isRedterm) {
                            Map<String, String> redTermInfo = new HashMap<>();
                            redTermInfo.put("bookmark", bookmark);
                            // Each carriage return becomes a line feed, so "a\r\nb" turns into
                            // "a\n\nb".
                            redTermInfo.put("content", redterm.replaceAll("\\\r", "\\\n"));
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
     * Returns the URL of the first attachment found in attentry rows flagged ismain, in stored
     * order, or null when there is none.
     */
    private String getClauseInspectFileUrl(DynamicObject officeTplBill) {
        List<Map<String, Object>> attachments = new ArrayList<>();
        if (officeTplBill != null) {
            // Reloads the bill by key and type so the attentry rows come from stored data.
            DynamicObject officeTplBillFromDb = BusinessDataServiceHelper.loadSingle(officeTplBill.getPkValue(), officeTplBill.getDynamicObjectType());
            if (officeTplBillFromDb != null) {
                DynamicObjectCollection entryentity = officeTplBillFromDb.getDynamicObjectCollection("attentry");
                for (DynamicObject entry : entryentity) {
                    boolean ismain = entry.getBoolean("ismain");
                    if (ismain) {
                        DynamicObjectCollection attachmentList = entry.getDynamicObjectCollection("attachment");
                        if (attachmentList != null) {
                            for (DynamicObject attach : attachmentList) {
                                // Attachment rows without a linked fbasedataid record are skipped.
                                DynamicObject fbasedataid = attach.getDynamicObject("fbasedataid");
                                if (fbasedataid != null) {
                                    Map<String, Object> attachInfo = new HashMap<>();
                                    String url = fbasedataid.getString("url");
                                    String name = fbasedataid.getString("name");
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
        return attachments.size() > 0 ? (String) attachments.get(0).get("url") : null;
    }
}
