/*
 * Turns contract-type variable settings into field descriptors and form field metadata.
 * getConTypeHeadVarObj loads the given contract types with their dynamic entry rows. Through
 * getConTypeVarList it fetches each referenced variable's stored default-value JSON, parses it,
 * and uses getDefaultVal to pick the default that matches the field type. The result is a list of
 * DynField descriptors for header-level variables. createField then maps a descriptor's field type
 * to a metadata Field built by one of the private create methods, which read length, scale, combo
 * items or base-data entity id from the descriptor.
 */
package kd.conc.conbs.business.helper;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.entity.commonfield.DateField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.MulComboField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.conc.conbs.common.enums.VariableFiledTypeEnum;
import kd.conc.conbs.common.pojo.VariableFiledTypeInfo;
import kd.conc.conbs.common.pojo.dyn.ContractTypeCfg.DynField;

import org.apache.commons.lang3.ObjectUtils;

public class DynFieldHelper {

    /**
     * Types that fall to the default branch give null, so callers must handle a null field.
     */
    public static  Field createField(DynField dynField){

        String fieldType = dynField.getFieldType();
        Field field = null;
        switch (VariableFiledTypeEnum.valuesOf(fieldType)){
            case TEXT:
                field = createTextField(dynField);
                break;
            case DECIMAL:
                field = createDecimalField(dynField);
                break;
            case DATE:
                field = createDateField(dynField);
                break;
            case COMBO:
                field = createComboField(dynField);
                break;
            case MUL_COMBO:
                field = createMulComboField(dynField);
                break;
            case BASE_DATA:
                field = createBaseDataField(dynField);
                break;
            case CHECKBOX:
                field = createCheckboxField(dynField);
                break;
            default:
                break;
        }
        return field;
    }




    /**
     * Only the length bounds are copied; the default text is not placed on the field.
     */
    private static Field createTextField(DynField dynField){

        TextField textField = new TextField();
        textField.setMaxLength(dynField.getMaxLength());
        textField.setMinLength(dynField.getMinLength());
        return  textField;
    }

    /**
     * Data scope and scale come from the descriptor, which getConTypeHeadVarObj fills only for
     * DECIMAL variables.
     */
    private static Field createDecimalField(DynField dynField){
        DecimalField decimalField = new DecimalField();
        decimalField.setDataScope(dynField.getDecimalDataScope());
        decimalField.setScale(dynField.getDecimalScale());
        return decimalField;
    }

    /**
     * Date and checkbox fields take no settings from the descriptor.
     */
    private static Field createDateField(DynField dynField){
        return new DateField();
    }

    private static Field createCheckboxField(DynField dynField){
        return new CheckBoxField();
    }

    /**
     * The default value is normally the map that getDefaultVal builds for BASE_DATA; anything else
     * leaves the entity id unset. Only its
     * "basedataentityid" entry is used here. The number and id are not applied to the field.
     */
    private static Field createBaseDataField(DynField dynField){
        BasedataField baseField = new BasedataField();
        Map<String, Object> baseData = dynField.getDefaultVal() instanceof Map
                ? (Map<String, Object>) dynField.getDefaultVal() : Collections.emptyMap();
        String baseDataEntityId = (String)baseData.get("basedataentityid");
        baseField.setBaseEntityId(baseDataEntityId);
        return baseField;
    }



    /**
     * Items come from the default value, which may be a fastjson JSONArray or an already typed
     * List; any other value, including null, gives a field with no items.
     */
    private static Field createComboField(DynField dynField){
        ComboField comboField = new ComboField();
        List<VariableFiledTypeInfo.ComboFieldInfo> defaultVal = null;
        Object defVal = dynField.getDefaultVal();
        // JSONArray is tested first because it also implements List; toJavaList converts its
        // elements to ComboFieldInfo instead of casting the raw JSON entries.
        if(defVal instanceof JSONArray ){
            JSONArray comboList = (JSONArray)dynField.getDefaultVal();
            defaultVal = comboList.toJavaList(VariableFiledTypeInfo.ComboFieldInfo.class);
        }else if(defVal instanceof List){
            defaultVal = (List<VariableFiledTypeInfo.ComboFieldInfo>)dynField.getDefaultVal();
        }

        List<ComboItem> valList = new ArrayList<>(16);
        if(defaultVal!=null ){
            ComboItem comboItem = null;
            // Each entry becomes one item, in list order, with comboName as the caption and
            // comboKey as the stored value.
            for (VariableFiledTypeInfo.ComboFieldInfo val:defaultVal) {
                comboItem = new ComboItem();
                comboItem.setCaption(new LocaleString(val.getComboName()));
                comboItem.setValue(val.getComboKey());
                valList.add(comboItem);
            }
        }
        comboField.setItems(valList);
        return comboField;
    }

    /**
     * Same conversion as createComboField, producing a multi-select field.
     */
    private static Field createMulComboField(DynField dynField){
        MulComboField mulComboField = new MulComboField();
        List<VariableFiledTypeInfo.ComboFieldInfo> defaultMulVal = null;
        Object defVal = dynField.getDefaultVal();
        if(defVal instanceof JSONArray ){
            JSONArray comboList = (JSONArray)dynField.getDefaultVal();
            defaultMulVal = comboList.toJavaList(VariableFiledTypeInfo.ComboFieldInfo.class);
        }else if(defVal instanceof List){
            defaultMulVal = (List<VariableFiledTypeInfo.ComboFieldInfo>)dynField.getDefaultVal();
        }
        List<ComboItem> valMulList = new ArrayList<>(16);
        if(defaultMulVal!=null ){
            ComboItem comboItem = null;
            for (VariableFiledTypeInfo.ComboFieldInfo val:defaultMulVal) {
                comboItem = new ComboItem();
                comboItem.setCaption(new LocaleString(val.getComboName()));
                comboItem.setValue(val.getComboKey());
                valMulList.add(comboItem);
            }
        }
        mulComboField.setItems(valMulList);
        return mulComboField;
    }

    /**
     * conTypeSet holds contract type ids. Types not returned by the load are absent from the
     * result. Types with no entry rows get no map entry at all. A type whose rows are all filtered
     * out maps to an empty list.
     */
    public static Map<Long,List<DynField>> getConTypeHeadVarObj(Set<Object> conTypeSet){
        // 1.获取合同类型数据
        QFilter filter = new QFilter("id", "in",conTypeSet);
        // Only the entry columns from getConTypeHeadFieldList are loaded, joined into one
        // comma-separated selector.
        DynamicObject[] conTypeList = BusinessDataServiceHelper.load("mscon_type", String.join(",",getConTypeHeadFieldList()), filter.toArray());
        //根据字段key 获取变量字段对应的配置信息
        Map<Long, List<DynField>> conTypeHeadVarObj = new HashMap<>(conTypeSet.size());
        DynamicObjectCollection entryRows = null;
        for (DynamicObject contractType : conTypeList) {
            entryRows = contractType.getDynamicObjectCollection("dynamicentryentity");
            if (ObjectUtils.isEmpty(entryRows)) {
                continue;
            }
            List<DynField> dynFieldList = new ArrayList<>(16);
            //取变量配置数据
            Map<Object, DynamicObject> conTypeVarList = getConTypeVarList(entryRows);
            for (DynamicObject row : entryRows) {
                boolean isEnableField = row.getBoolean("isenablefield");
                // Disabled rows are skipped before any parsing.
                if (!isEnableField) {
                    continue;
                }
                DynamicObject var = row.getDynamicObject("varnumber");
                if (var == null) {
                    continue;
                }
                long varId = var.getLong("id");
                // The lower-cased variable number becomes the field key; for example, "Amount"
                // becomes "amount".
                String number = var.getString("number").toLowerCase();
                String name = var.getString("name");
                String fieldType = var.getString("fieldtype");
                String varType = var.getString("vartype");
                // var is rebound to the cached variable record that holds the default JSON; the
                // id, number, name and types were read from the row's reference first.
                var = conTypeVarList.get(var.getPkValue());
                String defaultValue = (String) var.get("defaultfieldvalue_tag");
                // Variables with no stored default JSON are dropped, even when they are enabled.
                if (StringUtils.isEmpty(defaultValue)) {
                    continue;
                }
                // The same JSON carries the type settings (length, scale, data scope) and the
                // default value itself.
                VariableFiledTypeInfo filedTypeInfo = SerializationUtils.fromJsonString(defaultValue, VariableFiledTypeInfo.class);
                DynField dynField = new DynField();
                // Length bounds are copied only for TEXT, and scale and data scope only for
                // DECIMAL; other types leave them unset.
                if (fieldType.equals(VariableFiledTypeEnum.TEXT.getValue())) {
                    dynField.setMinLength(filedTypeInfo.getTextMinLength());
                    dynField.setMaxLength(filedTypeInfo.getTextMaxLength());
                }
                if (fieldType.equals(VariableFiledTypeEnum.DECIMAL.getValue())) {
                    dynField.setDecimalScale(filedTypeInfo.getDecimalScale());
                    dynField.setDecimalDataScope(filedTypeInfo.getDecimalDataScope());
                }
                Object defVal = getDefaultVal(fieldType, filedTypeInfo);
                // The setters return the descriptor, so one chain fills it; the enable flag set
                // here is always true because disabled rows were skipped above.
                dynField.setVarId(varId).setFieldKey(number).setFieldName(name)
                        .setFieldShowName(row.getString("showname"))
                        .setVarVisible(row.getString("varvisible"))
                        .setVarLock(row.getString("varenable"))
                        .setEnableField(row.getBoolean("isenablefield"))
                        .setMustInput(row.getBoolean("ismustinput"))
                        .setVarType(varType)
                        .setDefaultVal(defVal)
                        .setFieldType(fieldType);
                // Rows that point to a belongentry are parsed but left out, so the list holds only
                // header-level variables.
                DynamicObject belongEntry = row.getDynamicObject("belongentry");
                if (belongEntry == null) {
                    dynFieldList.add(dynField);
                }
            }
            conTypeHeadVarObj.put((Long) contractType.getPkValue(), dynFieldList);
        }
        return conTypeHeadVarObj;
    }

    /**
     * Paths into the dynamicentryentity entry; every row field read in getConTypeHeadVarObj
     * appears here, and any new field read from a row must be added here to be loaded.
     */
    private static List<String> getConTypeHeadFieldList() {
        List<String> requireFieldList = new ArrayList<>(16);
        requireFieldList.add("dynamicentryentity.varnumber");
        requireFieldList.add("dynamicentryentity.varvisible");
        requireFieldList.add("dynamicentryentity.varenable");
        requireFieldList.add("dynamicentryentity.isenablefield");
        requireFieldList.add("dynamicentryentity.belongentry");
        requireFieldList.add("dynamicentryentity.showname");
        requireFieldList.add("dynamicentryentity.ismustinput");
        return requireFieldList;
    }
    /**
     * Collects the distinct variable ids from the rows' varnumber references, skipping rows
     * without one, and loads id and default JSON for them from the cache, keyed by primary key.
     */
    public static Map<Object, DynamicObject> getConTypeVarList(DynamicObjectCollection entryRowList) {
        Set<Long> allVarIdList = new HashSet<>(entryRowList.size());
        DynamicObject row = null;
        for (DynamicObject obj : entryRowList) {
            row = obj.getDynamicObject("varnumber");
            if (row != null) {
                allVarIdList.add((Long) row.getPkValue());
            }
        }
        QFilter filter = new QFilter("id", "in", allVarIdList);
        Map<Object, DynamicObject> varDataMap = BusinessDataServiceHelper.loadFromCache("mscon_vardata",
                "id,defaultfieldvalue_tag",
                filter.toArray());
        return varDataMap;
    }

    /**
     * Starts from an empty string, so types with no case, and BASE_DATA without an entity id, give
     * an empty string rather than null.
     */
    public static Object getDefaultVal(String fieldType, VariableFiledTypeInfo filedTypeInfo) {
        Object defVal = "";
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
            case COMBO:
            case MUL_COMBO:
                defVal = filedTypeInfo.getComboList();
                break;
            case BASE_DATA:
                // A three-entry map is built only when an entity id is present;
                // createBaseDataField later reads its basedataentityid entry.
                if (StringUtils.isNotEmpty(filedTypeInfo.getBaseDataEntityId())){
                    Map<String, Object> base = new HashMap<>(4);
                    base.put("basedataentityid",filedTypeInfo.getBaseDataEntityId());
                    base.put("basedatanumber",filedTypeInfo.getBaseDataNumber());
                    base.put("basedataid",filedTypeInfo.getBaseDataId());
                    defVal = base;
                }
                break;
            case CHECKBOX:
                // Checkbox defaults are the boolean check flag, autoboxed into the Object result.
                defVal = filedTypeInfo.isCheck();
                break;
            default:
                break;
        }
        return defVal;
    }

}
