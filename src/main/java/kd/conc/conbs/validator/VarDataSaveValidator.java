/*
 * Checks each variable bill on save. First it checks that the number is 1–20 letters or digits and
 * does not start with a digit. It then applies one rule based on fieldtype: COMBO and MUL_COMBO
 * need at least one entry row, DECIMAL needs a well-formed range when one is given, and TEXT needs
 * minlength not above maxlength. Each failed rule adds its own error to the same entity, so one
 * bill can collect several messages.
 */
package kd.conc.conbs.validator;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.util.StringUtils;
import kd.conc.conbs.common.enums.VariableFiledTypeEnum;

public class VarDataSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            String number = bill.getString("number");
            // matches() must cover the whole string. "ab12" passes, while "ab-1", the empty string
            // and any 21-character value fail.
            if (!number.matches("[a-zA-Z0-9]{1,20}")) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("编码只允许输入字母、数字，并且长度不超20个字符。", "VarDataSaveValidator_0", "conc-conbs", new Object[0]));
            }
            // This is a separate check from the regex, so "1abc" passes the pattern but still gets
            // this error. The isEmpty guard keeps charAt(0) from running on an empty number.
            boolean isNum = !number.isEmpty() && Character.isDigit(number.charAt(0));
            if (isNum) {
                String errorMsg = String.format(ResManager.loadKDString("编码“%s”不符合规范，不能以数字开头。", "VarDataSaveValidator_1", "conc-conbs", new Object[0]),number);
                this.addErrorMessage(dataEntity,errorMsg);
            }

            String fieldType = bill.getString("fieldtype");
            //如果字段类型是选项类型，设置分录不能为空
            if (VariableFiledTypeEnum.COMBO.getValue().equals(fieldType) ||
                    VariableFiledTypeEnum.MUL_COMBO.getValue().equals(fieldType)) {
                DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
                // A field of type COMBO or MUL_COMBO with no entry rows fails this check.
                if (ObjectUtils.isEmpty(entries)) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("字段控件设置分录不能为空。", "VarDataSaveValidator_2", "conc-conbs", new Object[0]));
                }
            }

            if (VariableFiledTypeEnum.DECIMAL.getValue().equals(fieldType)) {
                String dataScope = bill.getString("decimaldatascope");
                // An empty range is allowed and skips the format check.
                if (StringUtils.isNotEmpty(dataScope)) {
                    if (!this.isMatch(dataScope)) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("数据范围格式不正确。", "VarDataSaveValidator_3", "conc-conbs", new Object[0]));
                    }
                }
            }

            if (VariableFiledTypeEnum.TEXT.getValue().equals(fieldType)) {
                int maxLength = bill.getInt("maxlength");
                int minLength = bill.getInt("minlength");
                // Equal lengths pass: min 5 with max 5 is accepted, while min 6 with max 5 is
                // rejected.
                if (minLength>maxLength) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("最小长度必须小于等于最大长度。", "VarDataSaveValidator_4", "conc-conbs", new Object[0]));
                }
            }
        }
    }

    //数据范围须为 [a,b]、(a,b)、(a,b]、[a,b) 之一，a、b 为整数
    private boolean isMatch(String dataScope) {
        // Whitespace is allowed only after the comma. "[1, 10]" matches, but "[ 1,10]", "[1 ,10]"
        // and "[1.5,10]" do not.
        String regexStyleOne = "\\[(\\d+),\\s*(\\d+)\\]";
        Pattern pattern1 = Pattern.compile(regexStyleOne);
        Matcher matcherOne = pattern1.matcher(dataScope);

        String regexStyleTwo = "\\((\\d+),\\s*(\\d+)\\)";
        Pattern pattern2 = Pattern.compile(regexStyleTwo);
        Matcher matcherTwo = pattern2.matcher(dataScope);

        String regexStyleThree = "\\((\\d+),\\s*(\\d+)\\]";
        Pattern pattern3 = Pattern.compile(regexStyleThree);
        Matcher matcherThree = pattern3.matcher(dataScope);

        String regexStyleFour = "\\[(\\d+),\\s*(\\d+)\\)";
        Pattern pattern4 = Pattern.compile(regexStyleFour);
        Matcher matcherFour = pattern4.matcher(dataScope);

        // Each matcher tests the whole string, so "(3,8]" passes only through matcherThree.
        // Trailing text, as in "[1,2]x", makes all four fail.
        return matcherOne.matches() || matcherTwo.matches() || matcherThree.matches() || matcherFour.matches();
    }
}
