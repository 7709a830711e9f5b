/*
 * Holds tree-structure information for one model form. It stores the form and entity ids, per-key
 * maps of must-input, visible and caption settings, and two indexes over control nodes, one by key
 * and one by id. getRootNode derives the root from the key index alone, so that map must be filled
 * for the root to be found.
 */
package kd.conc.conbs.common.pojo;

import java.util.Map;

/**
 * 模型表单树状结构信息
 *
 */
public class FormInfo {

    /**
     * 表单id
     */
    private String formId;

    /**
     * 对应实体id
     */
    private String entityId;

    /**
     * 当前的必填页签
     * key:表单key ; value：是否必填
     */
    private Map<String,Boolean> mustInputInfoMap;

    /**
     * 当前的可见页签
     * key:表单key ; value：是否可见
     */
    private Map<String,Boolean> visibleInfoMap;

    /**
     * 当前的控件名称等
     * key:表单key ; value：名称
     */
    private Map<String,String> captionInfoMap;

    /**
     * key:key, value:节点
     */
    private Map<String,ControlTreeNode> keyNodeMap;

    /**
     * key:id, value:节点
     */
    private Map<String,ControlTreeNode> idNodeMap;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    /**
     * Scans the key index and returns the first node whose parent id is the string "0". It returns
     * null when the map is null or no node matches. If several nodes carry "0", which one comes
     * back depends on the map's iteration order. idNodeMap is not consulted.
     */
    public ControlTreeNode getRootNode() {
        if(keyNodeMap != null){
            for(Map.Entry<String, ControlTreeNode> nodeEntry : keyNodeMap.entrySet()){
                ControlTreeNode node = nodeEntry.getValue();
                String itemPid = node.getItemPid();
                if("0".equals(itemPid)){
                    return node;
                }
            }
        }
        return null;
    }

    public Map<String, Boolean> getMustInputInfoMap() {
        return mustInputInfoMap;
    }

    public void setMustInputInfoMap(Map<String, Boolean> mustInputInfoMap) {
        this.mustInputInfoMap = mustInputInfoMap;
    }

    public Map<String, Boolean> getVisibleInfoMap() {
        return visibleInfoMap;
    }

    public void setVisibleInfoMap(Map<String, Boolean> visibleInfoMap) {
        this.visibleInfoMap = visibleInfoMap;
    }

    public Map<String, String> getCaptionInfoMap() {
        return captionInfoMap;
    }

    public void setCaptionInfoMap(Map<String, String> captionInfoMap) {
        this.captionInfoMap = captionInfoMap;
    }

    public Map<String, ControlTreeNode> getKeyNodeMap() {
        return keyNodeMap;
    }

    public void setKeyNodeMap(Map<String, ControlTreeNode> keyNodeMap) {
        this.keyNodeMap = keyNodeMap;
    }
    

    public Map<String, ControlTreeNode> getIdNodeMap() {
        return idNodeMap;
    }

    public void setIdNodeMap(Map<String, ControlTreeNode> idNodeMap) {
        this.idNodeMap = idNodeMap;
    }

}
