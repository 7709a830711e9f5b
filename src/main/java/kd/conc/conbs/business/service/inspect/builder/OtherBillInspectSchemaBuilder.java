/*
 * Fills LLM, clause and company items from the request held in bulidSchemaParam instead of from
 * the bill.
 */
package kd.conc.conbs.business.service.inspect.builder;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.conc.conbs.common.pojo.inspect.item.ClauseInspectItem;
import kd.conc.conbs.common.pojo.inspect.item.SubjectInspectItem;

/**
 *  其他单据（除了合同之外的单据）检查方案构建器
 */
public class OtherBillInspectSchemaBuilder extends AbstractInspectSchemaBuilder {

    /**
     * The bill argument is ignored here and in the other hooks, which rely on build having stored
     * bulidSchemaParam first.
     */
    @Override
    protected String getInspectPosition(DynamicObject bill) {
        //检查立场，从请求参数中获取
        return bulidSchemaParam.getInspectPosition();
    }

    @Override
    protected String getTypeOfContract(DynamicObject bill) {
        //合同类型，从请求参数中获取
        return bulidSchemaParam.getContractType();
    }

    /**
     * Clauses and URL are copied only when ObjectUtils.isEmpty reports them non-empty; otherwise
     * the item keeps them unset.
     */
    @Override
    protected void setClauseInspectParams(DynamicObject bill, ClauseInspectItem cluaseInspectItem) {
        //红线条款信息
        if(!ObjectUtils.isEmpty(bulidSchemaParam.getRedClauseMapList())){
            cluaseInspectItem.setClauses(bulidSchemaParam.getRedClauseMapList());
        }
        //模板文件下载路径
        if(!ObjectUtils.isEmpty(bulidSchemaParam.getUrl())){
            cluaseInspectItem.setUrl(bulidSchemaParam.getUrl());
        }
    }

    @Override
    protected void setCompanyInspectParams(DynamicObject reviewTask, SubjectInspectItem subjectInspectItem) {
        // The bill key and entity come from the request, and all three values are set only when
        // subjects were supplied.
        if(!ObjectUtils.isEmpty(bulidSchemaParam.getSubjects())){
            subjectInspectItem.setBillId(bulidSchemaParam.getBillId());
            subjectInspectItem.setEntity(bulidSchemaParam.getEntity());
            subjectInspectItem.setSubjects(bulidSchemaParam.getSubjects());
        }

    }
}
