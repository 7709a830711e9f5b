/*
 * Compares a source bill with its changed bill. The public entry resolves the hierarchy of the
 * fields to compare and passes both bills to the recursive compareDiff, whose implementation
 * collects one log per difference.
 */
package kd.conc.conbs.business.change.comparator;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.conc.conbs.business.change.XlogHelper;
import kd.conc.conbs.business.change.pojo.LevelFieldsInfo;
import kd.conc.conbs.business.change.pojo.LogEntryInfo;

/**
 * @description 单据之间的对比关系基类
 */
public abstract class AbstractBillComparator {

    /**
     * 需要进行比较的字段
     */
    protected Set<String> logFields;

    protected DynamicObject srcBill;

    protected DynamicObject changeBill;

    /**
     * Results accumulate in insertion order across calls; implementations choose the keys.
     */
    protected Map<String, LogEntryInfo> resultMap = new LinkedHashMap<>(8);


    /**
     * 统一的对比入口
     */
    public void compareDiff(){
        // Nothing is compared without a source bill; comparison starts at the header with parent
        // id "0".
        if(srcBill != null ){
            LevelFieldsInfo levelFields = XlogHelper.getLevelFields(srcBill.getDataEntityType().getName(),logFields);
            compareDiff(levelFields,srcBill, changeBill,"0");
        }
    }

    /**
     * 比较两个单据是否一致
     * @param levelFields 比较字段的层级关系
     * @param srcDyn 源单据
     * @param changeDyn 目标单据
     * @param parentId 寻找父单据的唯一键
     * @return 是否存在差异
     */
    abstract boolean compareDiff(LevelFieldsInfo levelFields, DynamicObject srcDyn, DynamicObject changeDyn,Object parentId);


    public Map<String, LogEntryInfo> getResultMap() {
        return resultMap;
    }
}
