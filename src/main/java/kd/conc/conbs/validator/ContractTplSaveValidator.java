/*
 * Enforces mandatory input for dynamic contract fields and components on save and submit, driven
 * by option variables. Nothing is checked unless the option "dyn_var" is set to something other
 * than "false". On save, each mandatory header field from the JSON field list is read from every
 * entity, and the names of empty fields, together with the component tips, go into one error per
 * entity. On submit only the component tips are reported.
 */
package kd.conc.conbs.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.conc.conbs.common.enums.VariableFiledTypeEnum;
import kd.conc.conbs.common.pojo.dyn.ContractTypeCfg;
import kd.conc.conbs.common.utils.CommonUtils;

/**
 * 保存校验
 */
public class ContractTplSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        String operateKey = this.getOperateKey();

        // Defaults to "false" when the variable is absent, so the check runs only when the caller
        // sets it.
        String dynVar = this.getOption().getVariableValue("dyn_var","false");
        // 是否存在动态字段
        if("false".equals(dynVar)) { return; }

        // 动态组件必录提示列表
        String dynConpMustInputList = this.getOption().getVariableValue("dynconp_mustinput_list","[]");
        // A JSON array of already formatted tips, which are appended as they are.
        List<String> dynComponentTipList = SerializationUtils.fromJsonStringToList(dynConpMustInputList,String.class );

        // 保存
        if("save".equals(operateKey)){
            // 头层动态字段必填
            String dynFieldMustInputList = this.getOption().getVariableValue("dynfield_mustinput_list","[]");
            List<ContractTypeCfg.DynField> formDynFieldList = SerializationUtils.fromJsonStringToList(dynFieldMustInputList, ContractTypeCfg.DynField.class );
            ExtendedDataEntity[] dataEntities = this.getDataEntities();
            for (ExtendedDataEntity extData : dataEntities) {
                List<String> fieldNameTipList = new ArrayList(16);
                DynamicObject con = extData.getDataEntity();
                for (ContractTypeCfg.DynField dynField : formDynFieldList) {
                    if (dynField.getMustInput()) {
                        Object value = con.get(dynField.getFieldKey());
                        String fieldType = dynField.getFieldType();

                        // Falls back to the field name when no display name is set.
                        String showName = dynField.getFieldShowName() == null ? dynField.getFieldName() : dynField.getFieldShowName();
                        // 必录 但是值empty
                        if (VariableFiledTypeEnum.DECIMAL.getValue().equals(fieldType)) {
                            // A decimal counts as empty when null or zero, e.g. 0.00 compares
                            // equal to ZERO and is reported.
                            BigDecimal smallNum = (BigDecimal)value;
                            if (smallNum != null && smallNum.compareTo(BigDecimal.ZERO) != 0) { continue; }
                            fieldNameTipList.add("“" + showName + "”");
                        } else if (CommonUtils.isNull(value)) {
                            fieldNameTipList.add("“" + showName + "”");
                        }

                    }
                }
                // The component tips go into every entity's list, so a non-empty tip list raises
                // an error even when all fields are filled.
                fieldNameTipList.addAll(dynComponentTipList);
                if (fieldNameTipList.size() > 0) {
                    // Names are joined with "、", e.g. “A”、“B”, into one message per entity.
                    this.addErrorMessage(extData, String.format(ResManager.loadKDString("请按要求填写%s。", "ContractTplSaveValidator_0", "conc-conbs"), String.join("、",fieldNameTipList).trim()));
                }
            }
        }
        // 提交
        // 分录必录又一次验证
        if("submit".equals(operateKey)) {
            // Every entity gets the same message built from the component tips.
            for (ExtendedDataEntity extData : this.dataEntities) {
                if (dynComponentTipList != null && dynComponentTipList.size() > 0) {
                    this.addErrorMessage(extData, String.format(ResManager.loadKDString("请按要求填写%s。", "ContractTplSaveValidator_0", "conc-conbs"), String.join("、",dynComponentTipList).trim()));
                }
            }
        }
    }

}
