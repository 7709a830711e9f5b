/*
 * Turns a contract type record of entity "mscon_type" into a configuration of dynamic form fields
 * and components. createConTypeCfg loads the record and hands it to createInstance. createInstance
 * turns the "dynamicentryentity" rows into DynField objects and the "componententry" rows into
 * DynComponent objects, keeping only enabled rows whose references resolve. Each field's limits
 * and default value come from a JSON config on its "mscon_vardata" variable, which getDefaultVal
 * maps by field type. The constructor is private, so instances come only from that factory path,
 * and both lists start as the immutable empty list until createInstance replaces them.
 */
package kd.conc.conbs.common.pojo.dyn;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.conc.conbs.common.enums.VariableFiledTypeEnum;
import kd.conc.conbs.common.pojo.VariableFiledTypeInfo;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 动态表单字段
 */
@SuppressWarnings("unchecked")
public class ContractTypeCfg implements Serializable, AutoCloseable {

    // 动态表单字段实体
    private List<DynField> formDynFieldList = Collections.EMPTY_LIST;
    // 合同类型ID
    private Long conTypeId;
    // 动态表单组件列表
    private List<DynComponent> formDynComponentList = Collections.EMPTY_LIST;

    /**
     * 构造
     */
    private ContractTypeCfg() {
    }


    /**
     * 创建
     *
     * @param conTpId 合同类型ID
     * @return 合同类型配置
     */
    public static ContractTypeCfg createConTypeCfg(Long conTpId) {
        // Returns null when the loaded contract type is null, because createInstance checks that
        // first, so callers must handle a null result.
        return createInstance(getConType(conTpId));
    }

    /**
     * 获取合同类型对象
     *
     * @param conTpId 合同类型ID
     * @return DynamicObject
     */
    private static DynamicObject getConType(Long conTpId) {
        // Reads the "mscon_type" record directly by primary key, while the variable records below
        // come from loadSingleFromCache.
        return BusinessDataServiceHelper.loadSingle(conTpId, "mscon_type");
    }


    /**
     * 创建动态表单管理模版实例
     *
     * @param conType 合同类型
     * @return 合同模版信息
     */
    private static ContractTypeCfg createInstance(DynamicObject conType) {
        if (conType == null)
            return null;
        // The private constructor leaves both lists as the shared immutable empty list, so they
        // must be replaced through the setters, not appended to.
        ContractTypeCfg typeFieldCfg = new ContractTypeCfg();
        // Two child collections drive the result: "dynamicentryentity" rows become DynField
        // objects and "componententry" rows become DynComponent objects.
        DynamicObjectCollection entryRows = conType.getDynamicObjectCollection("dynamicentryentity");
        DynamicObjectCollection componentEntry = conType.getDynamicObjectCollection("componententry");

        // 如果动态表单字段和组件都不存在则不处理
        if (ObjectUtils.isEmpty(entryRows) && ObjectUtils.isEmpty(componentEntry)) {
            // This early result keeps the empty default lists and sets only conTypeId.
            typeFieldCfg.setConTypeId((Long) conType.getPkValue());
            return typeFieldCfg;
        }

        // Each row that passes the checks below adds one DynField, in the order the rows appear.
        List<DynField> dynFieldList = new ArrayList<>(16);
        // 遍历动态表单字段实体
        for (final DynamicObject row : entryRows) {
            // 启用字段是否勾选
            boolean isEnableField = row.getBoolean("isenablefield");
            // Disabled rows are dropped, so every DynField in the result has enableField true.
            if (!isEnableField) {
                continue;
            }
            DynamicObject var = row.getDynamicObject("varnumber");
            // Rows with no variable reference are skipped.
            if (var == null) {
                continue;
            }
            // Replaces the row's reference with the "mscon_vardata" record loaded from cache by
            // its primary key; the number, name, types and default config below are all read from
            // that loaded record.
            var = BusinessDataServiceHelper.loadSingleFromCache(var.getPkValue(), "mscon_vardata");
            // The field key is the variable number in lower case; for example a number
            // "ContractAmt" becomes the key "contractamt".
            String number = var.getString("number").toLowerCase();
            String name = var.getString("name");
            String fieldType = var.getString("fieldtype");
            String varType = var.getString("vartype");
            String defaultValue = (String) var.get("defaultfieldvalue_tag");
            // A variable without a default-value JSON config is left out of the list entirely, not
            // added with a null default.
            if (StringUtils.isEmpty(defaultValue)) {
                continue;
            }
            // Parses the JSON config into VariableFiledTypeInfo, which supplies both the limits
            // and the default value below.
            VariableFiledTypeInfo filedTypeInfo = SerializationUtils.fromJsonString(defaultValue, VariableFiledTypeInfo.class);
            DynField dynField = new DynField();

            // Only text fields get minLength and maxLength, and only decimal fields get
            // decimalScale and decimalDataScope; for other types these stay null.
            if (fieldType.equals(VariableFiledTypeEnum.TEXT.getValue())) {
                dynField.setMinLength(filedTypeInfo.getTextMinLength());
                dynField.setMaxLength(filedTypeInfo.getTextMaxLength());
            }
            if (fieldType.equals(VariableFiledTypeEnum.DECIMAL.getValue())) {
                dynField.setDecimalScale(filedTypeInfo.getDecimalScale());
                dynField.setDecimalDataScope(filedTypeInfo.getDecimalDataScope());
            }

            // getDefaultVal picks the default from the parsed config by field type; for example a
            // checkbox field gets the config's check flag and a base-data field gets a map.
            Object defVal = getDefaultVal(fieldType, filedTypeInfo);
            // 设置动态表单字段
            dynField.setFieldKey(number).setFieldName(name)
                    .setFieldShowName(row.getString("showname"))
                    .setVarVisible(row.getString("varvisible"))
                    .setVarLock(row.getString("varenable"))
                    .setEnableField(row.getBoolean("isenablefield"))
                    .setMustInput(row.getBoolean("ismustinput"))
                    .setVarType(varType)
                    .setDefaultVal(defVal)
                    .setFieldType(fieldType);
            // The chained setters fill the key, names, visibility, lock, flags, type and default;
            // varId, belongEntry and basedata are not set here and stay null.
            dynFieldList.add(dynField);
        }
        // 设置动态表单字段实体
        typeFieldCfg.setFormDynFieldList(dynFieldList);
        // 动态表单组件列表
        List<DynComponent> dcList = new ArrayList<>(componentEntry.size());
        // Component rows follow the same pattern: disabled rows and rows without a component
        // definition are skipped.
        for (DynamicObject componentDefineRow : componentEntry) {
            boolean isEnableComponent = componentDefineRow.getBoolean("isenablecomponent");
            if (!isEnableComponent) {
                continue;
            }
            DynamicObject componentDefine = componentDefineRow.getDynamicObject("component");
            if (componentDefine == null) {
                continue;
            }
            DynComponent dc = new DynComponent();
            // The entry and definition keys are cast to Long, so a key of another type throws
            // ClassCastException here.
            dc.setComponentEntryId((Long) componentDefineRow.getPkValue());
            dc.setComponentDefineId((Long) componentDefine.getPkValue());
            dc.setComponentDefineNumber(componentDefine.getString("number"));
            dc.setComponentDefineName(componentDefine.getString("name"));

            // A definition without a component entity is skipped even though dc already holds its
            // definition data, so that dc is dropped and not added.
            DynamicObject component = componentDefine.getDynamicObject("componententity");
            if (component == null) {
                continue;
            }
            // Unlike the two ids above, the component entity's key is cast to String.
            dc.setComponentEntityId((String) component.getPkValue());
            dc.setComponentEntityNumber(component.getString("number"));
            dc.setComponentEntityName(component.getString("name"));
            // componentVarList is never filled on this path and stays null.
            dcList.add(dc);
        }
        // 设置动态表单组件实体
        typeFieldCfg.setFormDynComponentList(dcList);
        // 设置合同类型ID
        typeFieldCfg.setConTypeId((Long) conType.getPkValue());
        // conTypeId is set on this full path and on the early return.
        return typeFieldCfg;
    }


    /**
     * 获取默认值
     *
     * @param fieldType    字段类型
     * @param filedTypeInfo 动态表单字段实体
     * @return java.lang.Object
     */
    private static Object getDefaultVal(String fieldType, VariableFiledTypeInfo filedTypeInfo) {
        // The result starts as an empty string, so the default branch and a base-data config with
        // an empty entity id both return that empty string.
        Object defVal = "";
        // The field type string is turned into a VariableFiledTypeEnum constant, and the switch
        // reads the one matching getter from filedTypeInfo.
        switch (VariableFiledTypeEnum.valuesOf(fieldType)) {
            case TEXT:
                defVal = filedTypeInfo.getText();
                break;
            case DECIMAL:
                defVal = filedTypeInfo.getDecimal();
                break;
            case DATE:
                defVal = filedTypeInfo.getDate();
                break;
            case CHECKBOX:
                defVal = filedTypeInfo.isCheck();
                break;
            case BASE_DATA:
                // A base-data default is built only when an entity id is present, as a map with
                // the keys basedataentityid, basedatanumber and basedataid holding the config's
                // values.
                if (StringUtils.isNotEmpty(filedTypeInfo.getBaseDataEntityId())) {
                    Map<String, Object> base = new HashMap<>(4);
                    base.put("basedataentityid", filedTypeInfo.getBaseDataEntityId());
                    base.put("basedatanumber", filedTypeInfo.getBaseDataNumber());
                    base.put("basedataid", filedTypeInfo.getBaseDataId());
                    defVal = base;
                }
                break;
            case COMBO:
            // Single and multiple combo types share one branch and both return the config's combo
            // list.
            case MUL_COMBO:
                defVal = filedTypeInfo.getComboList();
                break;
            default:
        }
        return defVal;
    }

    /**
     * 获取动态表单字段
     *
     * @return 动态表单字段列表
     */
    public List<DynField> getFormDynFieldList() {
        // Before a setter runs this is the immutable empty list, which is what the early-return
        // path in createInstance leaves, so adding to it throws UnsupportedOperationException.
        return formDynFieldList;
    }

    /**
     * 设置动态表单字段
     *
     * @param formDynFieldList 动态表单字段列表
     */
    public ContractTypeCfg setFormDynFieldList(List<DynField> formDynFieldList) {
        // Stores the given list itself and returns this for chaining.
        this.formDynFieldList = formDynFieldList;
        return this;
    }


    /**
     * 设置合同类型
     *
     * @param conTypeId 合同类型
     */
    public ContractTypeCfg setConTypeId(Long conTypeId) {
        this.conTypeId = conTypeId;
        return this;
    }

    /**
     * 获取合同类型id
     *
     * @return 合同类型id
     */
    public long getConTypeId() {
        // Unboxes conTypeId to a primitive long, so it throws NullPointerException if conTypeId
        // was never set; both createInstance paths set it before returning.
        return this.conTypeId;
    }

    /**
     * 获取动态表单组件
     *
     * @return 动态表单组件列表
     */
    public List<DynComponent> getFormDynComponentList() {
        return formDynComponentList;
    }

    /**
     * 设置动态表单组件
     *
     * @param formDynComponentList 动态表单组件列表
     */
    public ContractTypeCfg setFormDynComponentList(List<DynComponent> formDynComponentList) {
        // Stores the given list itself; the early-return path never calls this, so the immutable
        // empty default stays in place there.
        this.formDynComponentList = formDynComponentList;
        return this;
    }


    /**
     * 动态表单字段实体
     */
    public static class DynField implements Serializable {

        /**
         * 字段id
         */
        private Long varId;

        /**
         * 字段key
         */
        private String fieldKey;

        /**
         * 字段名称
         */
        private String fieldName;

        /**
         * 所属分录
         */
        private Long belongEntry;

        /**
         * 字段显示名称
         */
        private String fieldShowName;

        /**
         * 是否必填
         */
        private Boolean isMustInput;

        /**
         * 字段可见性
         */
        private String varVisible;

        /**
         * 字段可修改性
         */
        private String varLock;

        /**
         * 启用字段是否勾选
         */
        private Boolean isEnableField;

        /**
         * 字段类型
         */
        private String fieldType;


        /**
         * 表变量类型
         */
        private String varType;

        /**
         * 文本字段最小长度
         */
        private Integer minLength;

        /**
         * 文本字段最大长度
         */
        private Integer maxLength;

        /**
         * 数值精度
         */
        private Integer decimalScale;

        /**
         * 精度范围
         */
        private String decimalDataScope;

        /**
         * 默认值
         */
        private Object defaultVal;

        /**
         * 基础资料字段默认值
         */
        private Map<String, Object> basedata;

        /**
         * isMustInput starts as FALSE; every other field starts null until its setter runs.
         */
        public DynField() {
            this.isMustInput = Boolean.FALSE;
        }

        public String getFieldName() {
            return fieldName;
        }

        /**
         * DynField setters return this, so createInstance can set all properties in one chain.
         */
        public DynField setFieldName(String fieldName) {
            this.fieldName = fieldName;
            return this;
        }

        public String getFieldType() {
            return fieldType;
        }

        public DynField setFieldType(String fieldType) {
            this.fieldType = fieldType;
            return this;
        }

        public String getFieldShowName() {
            return fieldShowName;
        }

        public DynField setFieldShowName(String fieldShowName) {
            this.fieldShowName = fieldShowName;
            return this;
        }

        public String getFieldKey() {
            return fieldKey;
        }

        public DynField setFieldKey(String fieldKey) {
            this.fieldKey = fieldKey;
            return this;
        }

        public Long getVarId() {
            return varId;
        }

        public DynField setVarId(Long varId) {
            this.varId = varId;
            return this;
        }

        /**
         * For a DynField built by createInstance this is never null, since ismustinput is read
         * there as a primitive boolean; otherwise it starts at FALSE.
         */
        public Boolean getMustInput() {
            return isMustInput;
        }

        public DynField setMustInput(Boolean mustInput) {
            isMustInput = mustInput;
            return this;
        }

        public Object getDefaultVal() {
            // Holds whatever getDefaultVal chose: the config's text, decimal, date, check flag,
            // base-data map or combo list, or an empty string.
            return defaultVal;
        }

        public DynField setDefaultVal(Object defaultVal) {
            this.defaultVal = defaultVal;
            return this;
        }

        public Map<String, Object> getBasedata() {
            return basedata;
        }

        public DynField setBasedata(Map<String, Object> basedata) {
            this.basedata = basedata;
            return this;
        }

        public Long getBelongEntry() {
            return belongEntry;
        }

        public DynField setBelongEntry(Long belongEntry) {
            this.belongEntry = belongEntry;
            return this;
        }

        public String getVarVisible() {
            return varVisible;
        }

        public DynField setVarVisible(String varVisible) {
            this.varVisible = varVisible;
            return this;
        }

        public String getVarLock() {
            return varLock;
        }

        public DynField setVarLock(String varLock) {
            this.varLock = varLock;
            return this;
        }

        public Boolean getEnableField() {
            return isEnableField;
        }

        public DynField setEnableField(Boolean enableField) {
            isEnableField = enableField;
            return this;
        }

        public String getVarType() {
            return varType;
        }

        public DynField setVarType(String varType) {
            this.varType = varType;
            return this;
        }

        public Integer getMinLength() {
            return minLength;
        }

        public DynField setMinLength(Integer minLength) {
            this.minLength = minLength;
            return this;
        }

        public Integer getMaxLength() {
            return maxLength;
        }

        public DynField setMaxLength(Integer maxLength) {
            this.maxLength = maxLength;
            return this;
        }

        public Integer getDecimalScale() {
            return decimalScale;
        }

        public DynField setDecimalScale(Integer decimalScale) {
            this.decimalScale = decimalScale;
            return this;
        }

        public String getDecimalDataScope() {
            return decimalDataScope;
        }

        public DynField setDecimalDataScope(String decimalDataScope) {
            this.decimalDataScope = decimalDataScope;
            return this;
        }

    }

    /**
     * 动态表单组件定义
     */
    public static class DynComponent implements Serializable {

        /**
         * 组件定义分录id
         */
        private Long componentEntryId;

        /**
         * 组件定义id
         */
        private Long componentDefineId;

        /**
         * 组件定义编码
         */
        private String componentDefineNumber;

        /**
         * 组件定义名称
         */
        private String componentDefineName;

        /**
         * 组件实体id
         */
        private String componentEntityId;

        /**
         * 组件实体编码
         */
        private String componentEntityNumber;

        /**
         * 组件实体名称
         */
        private String componentEntityName;

        /**
         * 组件关联变量集合
         */
        private List<?> componentVarList;


        public DynComponent() {
        }

        public Long getComponentDefineId() {
            return componentDefineId;
        }

        /**
         * DynComponent setters return void, unlike DynField's, so createInstance sets each
         * property in a separate statement.
         */
        public void setComponentDefineId(Long componentDefineId) {
            this.componentDefineId = componentDefineId;
        }

        public String getComponentDefineNumber() {
            return componentDefineNumber;
        }

        public void setComponentDefineNumber(String componentDefineNumber) {
            this.componentDefineNumber = componentDefineNumber;
        }

        public String getComponentDefineName() {
            return componentDefineName;
        }

        public void setComponentDefineName(String componentDefineName) {
            this.componentDefineName = componentDefineName;
        }

        public String getComponentEntityId() {
            return componentEntityId;
        }

        public void setComponentEntityId(String componentEntityId) {
            this.componentEntityId = componentEntityId;
        }

        public String getComponentEntityNumber() {
            return componentEntityNumber;
        }

        public void setComponentEntityNumber(String componentEntityNumber) {
            this.componentEntityNumber = componentEntityNumber;
        }

        public String getComponentEntityName() {
            return componentEntityName;
        }

        public void setComponentEntityName(String componentEntityName) {
            this.componentEntityName = componentEntityName;
        }

        public Long getComponentEntryId() {
            return componentEntryId;
        }

        public void setComponentEntryId(Long componentEntryId) {
            this.componentEntryId = componentEntryId;
        }

        @Override
        public String toString() {
            // The text lists the definition and entity ids, numbers and names but leaves out
            // componentEntryId and componentVarList.
            return "{" +
                    "componentDefineId=" + componentDefineId +
                    ", componentDefineNumber='" + componentDefineNumber + '\'' +
                    ", componentDefineName='" + componentDefineName + '\'' +
                    ", componentEntityId='" + componentEntityId + '\'' +
                    ", componentEntityNumber='" + componentEntityNumber + '\'' +
                    ", componentEntityName='" + componentEntityName + '\'' +
                    '}';
        }
    }

    /**
     * Has an empty body, so closing an instance, for example in try-with-resources, releases
     * nothing and changes no state.
     */
    @Override
    public void close() throws Exception {

    }
}
