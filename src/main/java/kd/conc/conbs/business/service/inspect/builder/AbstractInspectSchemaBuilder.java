/*
 * Turns a stored AI examine scheme and a loaded bill into an InspectSchema whose items each carry
 * what one inspection tool needs. build loads both records and copies header data. It then passes
 * each examineentry row to buildInspectItem, which picks the item type and fills the shared
 * fields. Bill-specific values come from four abstract hooks, which subclasses may take from the
 * request that build stores in bulidSchemaParam before any hook runs.
 */
package kd.conc.conbs.business.service.inspect.builder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BillEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.conc.conbs.common.pojo.inspect.BulidSchemaParam;
import kd.conc.conbs.common.pojo.inspect.InspectSchema;
import kd.conc.conbs.common.pojo.inspect.InspectTool;
import kd.conc.conbs.common.pojo.inspect.WarningLevel;
import kd.conc.conbs.common.pojo.inspect.item.ClauseInspectItem;
import kd.conc.conbs.common.pojo.inspect.item.CustomInspectItem;
import kd.conc.conbs.common.pojo.inspect.item.InspectItem;
import kd.conc.conbs.common.pojo.inspect.item.LLMInspectItem;
import kd.conc.conbs.common.pojo.inspect.item.SensitiveInspectItem;
import kd.conc.conbs.common.pojo.inspect.item.SubjectInspectItem;

/**
 *  检查方案构建服务抽象类
 */
public abstract class AbstractInspectSchemaBuilder implements InspectSchemaBuilder {

    /**
     * Assigned by build before any item is built, so subclass hooks can read request values from
     * it; it keeps the last request after build returns.
     */
    protected BulidSchemaParam bulidSchemaParam;

    /* 构建检查Schema */
    @Override
    public InspectSchema build(BulidSchemaParam bulidSchemaParam) {
        String content = bulidSchemaParam.getContent();
        String entity = bulidSchemaParam.getEntity();
        Object billId = bulidSchemaParam.getBillId();
        Object schemaId = bulidSchemaParam.getInspectSchemaId();
        Map<String, String> privacyInfo = bulidSchemaParam.getPrivacyInfo();

        this.bulidSchemaParam = bulidSchemaParam;

        //加载检查方案
        DynamicObject schemaObj = BusinessDataServiceHelper.loadSingle(schemaId, "mscon_aiexaminescheme");
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, entity);

        // Returns null when either the scheme from mscon_aiexaminescheme or the bill of the given
        // entity cannot be loaded.
        if (schemaObj != null && bill != null) {
            //构建schema
            InspectSchema inspectSchema = new InspectSchema();
            inspectSchema.setEntity(entity);
            inspectSchema.setName(schemaObj.getString("name"));
            inspectSchema.setId(schemaObj.getPkValue());
            inspectSchema.setBillId(billId);
            // The cast assumes the bill's type is a BillEntityType; the bill number is copied only
            // when that type declares a bill-number field.
            BillEntityType dataEntityType = (BillEntityType) bill.getDataEntityType();
            String billNoField = dataEntityType.getBillNo();

            if (StringUtils.isNotEmpty(billNoField)) {
                String billNo = bill.getString(billNoField);
                inspectSchema.setBillNo(billNo);
            }
            //添加检查项
            DynamicObjectCollection examineentry = schemaObj.getDynamicObjectCollection("examineentry");
            List<InspectItem> inspectItems = new ArrayList<>();
            // Rows whose examine item has no name are skipped. Rows that buildInspectItem does not
            // recognise return null and are dropped, so the list may be empty but holds no nulls.
            for (DynamicObject row : examineentry) {
                String itemName = row.getString("examineitem.name");
                if (StringUtils.isNotEmpty(itemName)) {
                    InspectItem inspectItem = buildInspectItem(content, row, bill, privacyInfo);
                    if (inspectItem != null) {
                        inspectItems.add(inspectItem);
                    }
                }
            }
            inspectSchema.setItems(inspectItems);
            return inspectSchema;
        }
        return null;
    }

    /**
     * Packs the five arguments into a BulidSchemaParam. Inspect position, contract type, clauses,
     * URL and subjects stay unset on it.
     */
    @Override
    public InspectSchema build(String content, String entity, Object billId, Object schemaId, Map<String, String> privacyInfo) {
        BulidSchemaParam bulidSchemaParam = new BulidSchemaParam();
        bulidSchemaParam.setContent(content);
        bulidSchemaParam.setEntity(entity);
        bulidSchemaParam.setBillId(billId);
        bulidSchemaParam.setInspectSchemaId(schemaId);
        bulidSchemaParam.setPrivacyInfo(privacyInfo);
        return build(bulidSchemaParam);
    }


    /**
     * 构建检查项：
     */
    protected InspectItem buildInspectItem(String content,
                                           DynamicObject examineRow, DynamicObject bill, Map<String, String> privacyInfo) {

        // The examineitem paths read through the referenced examine item, and examineitem.group
        // goes one level further to its group.
        String itemId = examineRow.getString("id");
        Object id = examineRow.get("examineitem.id");
        String itemNumber = examineRow.getString("examineitem.number");
        String itemName = examineRow.getString("examineitem.name");
        String groupNumber = examineRow.getString("examineitem.group.number");
        String groupName = examineRow.getString("examineitem.group.name");
        String inspectRule = examineRow.getString("examinerule");
        String searchRule = examineRow.getString("searchrule");
        String tool = examineRow.getString("examineitem.tool");
        String level = examineRow.getString("risklevel");
        String keyword = examineRow.getString("keyword");

        InspectItem inspectItem = null;
        // The tool code is checked before the item number. Tool "A" yields an LLM item and "B" a
        // custom item whatever the number. Only for other tools does the number select clause,
        // company or sensitive-word inspection; anything else returns null.
        if ("A".equals(tool)) {
            LLMInspectItem llmInspectItem = new LLMInspectItem();
            llmInspectItem.setInspectTool(InspectTool.LLM);
            llmInspectItem.setSearchRule(searchRule);
            llmInspectItem.setInspectRule(inspectRule);
            // Position and contract type come from subclass hooks; privacy info is attached only
            // when supplied.
            llmInspectItem.setPosition(getInspectPosition(bill));
            llmInspectItem.setBizType(getTypeOfContract(bill));

            if (privacyInfo != null) {
                llmInspectItem.setPrivacyInfo(privacyInfo);
            }
            inspectItem = llmInspectItem;
        } else if ("B".equals(tool)) {
            CustomInspectItem cusInspectItem = new CustomInspectItem();
            cusInspectItem.setInspectTool(InspectTool.CUSTOM);
            cusInspectItem.setContent(content);
            if (bill != null) {
                cusInspectItem.setEntity(bill.getDataEntityType().getName());
                cusInspectItem.setBillId(bill.getPkValue());
            }
            inspectItem = cusInspectItem;

        } else if ("RED_CLAUSE_MODIFY_INSPECT".equals(itemNumber)) {
            ClauseInspectItem clauseInspectItem = new ClauseInspectItem();
            clauseInspectItem.setInspectTool(InspectTool.CLAUSE);
            if (bill != null) {
                setClauseInspectParams(bill, clauseInspectItem);
            }
            inspectItem = clauseInspectItem;
        } else if ("COMPANY_INSPECT".equals(itemNumber)) {
            SubjectInspectItem subjectInspectItem = new SubjectInspectItem();
            subjectInspectItem.setInspectTool(InspectTool.SUBJECT);
            // Unlike the clause branch, this hook is called without a null check on bill, so each
            // implementation handles a null bill itself.
            setCompanyInspectParams(bill, subjectInspectItem);
            inspectItem = subjectInspectItem;
        } else if ("SENSITIVE_WORDS_INSPECT".equals(itemNumber)) {
            SensitiveInspectItem sensitiveInspectItem = new SensitiveInspectItem();
            sensitiveInspectItem.setInspectTool(InspectTool.SENSITIVE);
            if (StringUtils.isNotEmpty(inspectRule)) {
                // Words are split on the full-width comma only, so "x，y" gives [x, y] while "x,y"
                // stays one word. An empty rule leaves the word list unset.
                String[] words = inspectRule.split("，");
                sensitiveInspectItem.setSensitiveWords(Arrays.asList(words));
            }

            inspectItem = sensitiveInspectItem;
        }
        if (inspectItem != null) {
            inspectItem.setId(id);
            inspectItem.setItemId(itemId);
            inspectItem.setName(itemName);
            inspectItem.setNumber(itemNumber);
            // Items without a group number are placed in group "0".
            inspectItem.setGroupNumber(StringUtils.isNotEmpty(groupNumber) ? groupNumber : "0");
            inspectItem.setGroupName(groupName);
            inspectItem.setKeyword(keyword);

            // Risk level "B" maps to MIDDLE and "C" to LOW; "A", empty or any other code falls
            // back to HIGH.
            WarningLevel warningLevel = WarningLevel.HIGH;
            if ("B".equals(level)) {
                warningLevel = WarningLevel.MIDDLE;
            }
            if ("C".equals(level)) {
                warningLevel = WarningLevel.LOW;
            }
            inspectItem.setLevel(warningLevel);
        }

        return inspectItem;
    }

    /**
     * The first two hooks return values for LLM items; the last two fill clause and company items
     * in place.
     */
    abstract protected String getInspectPosition(DynamicObject bill);

    abstract protected String getTypeOfContract(DynamicObject bill);

    abstract protected void setClauseInspectParams(DynamicObject bill, ClauseInspectItem cluaseInspectItem);

    abstract protected void setCompanyInspectParams(DynamicObject bill, SubjectInspectItem subjectInspectItem);

}
