/*
 * Shared state for one conversion run, passed from the service to the engine. The engine's
 * constructor stores the loaded rules here, and each convert call leaves its merged result here.
 * The service stores the entities to save before converting and reads the result afterwards to
 * choose which ones to save.
 */
package kd.conc.conbs.business.service.fieldconvert;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class FieldConvertContext {

    /**
     * 实体标识
     */
    private String entityName;

    /**
     * 转换类型标识key
     */
    private String convertKey;

    /**
     * 字段转换规则数组
     */
    private DynamicObject[] rules;

    /**
     * 要转换的实体数据
     */
    private List<DynamicObject> entities;

    /**
     * 转换结果
     */
    private ConvertResult result;

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getConvertKey() {
        return convertKey;
    }

    public void setConvertKey(String convertKey) {
        this.convertKey = convertKey;
    }

    public List<DynamicObject> getEntities() {
        return entities;
    }

    public void setEntities(List<DynamicObject> entities) {
        this.entities = entities;
    }

    public DynamicObject[] getRules() {
        return rules;
    }

    public void setRules(DynamicObject[] rules) {
        this.rules = rules;
    }

    public ConvertResult getResult() {
        return result;
    }

    public void setResult(ConvertResult result) {
        this.result = result;
    }

    /**
     * Rules, entities and result stay null until the engine or the service sets them.
     */
    public FieldConvertContext(String entityName, String convertKey){
        this.entityName = entityName;
        this.convertKey = convertKey;
    }
}
