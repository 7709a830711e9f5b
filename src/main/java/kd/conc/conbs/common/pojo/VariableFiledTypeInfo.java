/*
 * Holds the value and constraints of a dynamically managed field across several value types: text
 * with minimum and maximum length, a decimal with scale and a data scope string, a date, a check
 * flag, a basedata reference by entity id, number and id, and a list of combo options. Each type
 * has its own fields, and nothing in the class records which type applies. Unset numeric fields
 * read as 0, the check flag as false and the object fields as null.
 */
package kd.conc.conbs.common.pojo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

/**
 * 动态字段管理插件vm
 *
 */
public class VariableFiledTypeInfo {

    private String text;

    private int textMaxLength;

    private int textMinLength;

    private BigDecimal decimal;

    private int decimalScale;

    private String decimalDataScope;

    private Date date;

    private boolean isCheck;

    private String baseDataEntityId;

    private String baseDataNumber;

    /**
     * Primitive long, so an unset basedata id reads as 0 rather than null.
     */
    private long baseDataId;

    /**
     * Holds the options in the order the caller supplied them. The list is stored by reference,
     * not copied.
     */
    private List<ComboFieldInfo> comboList;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public BigDecimal getDecimal() {
        return decimal;
    }

    public void setDecimal(BigDecimal decimal) {
        this.decimal = decimal;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public boolean isCheck() {
        return isCheck;
    }

    public void setCheck(boolean check) {
        isCheck = check;
    }


    public String getBaseDataNumber() {
        return baseDataNumber;
    }

    public void setBaseDataNumber(String baseDataNumber) {
        this.baseDataNumber = baseDataNumber;
    }

    public String getBaseDataEntityId() {
        return baseDataEntityId;
    }

    public void setBaseDataEntityId(String baseDataEntityId) {
        this.baseDataEntityId = baseDataEntityId;
    }

    public long getBaseDataId() {
        return baseDataId;
    }

    public int getTextMaxLength() {
        return textMaxLength;
    }

    public void setTextMaxLength(int textMaxLength) {
        this.textMaxLength = textMaxLength;
    }

    public int getTextMinLength() {
        return textMinLength;
    }

    public void setTextMinLength(int textMinLength) {
        this.textMinLength = textMinLength;
    }

    public int getDecimalScale() {
        return decimalScale;
    }

    public void setDecimalScale(int decimalScale) {
        this.decimalScale = decimalScale;
    }

    public String getDecimalDataScope() {
        return decimalDataScope;
    }

    public void setDecimalDataScope(String decimalDataScope) {
        this.decimalDataScope = decimalDataScope;
    }

    public void setBaseDataId(long baseDataId) {
        this.baseDataId = baseDataId;
    }

    public List<ComboFieldInfo> getComboList() {
        return comboList;
    }

    public void setComboList(List<ComboFieldInfo> comboList) {
        this.comboList = comboList;
    }

    /**
     * One option of a combo field: its key, its display name and whether it is the default. Each
     * flag is set independently, so more than one option in a list may be marked default.
     */
    public static class ComboFieldInfo{

        private String comboKey;

        private String comboName;

        private boolean isDefault;

        public String getComboKey() {
            return comboKey;
        }

        public void setComboKey(String comboKey) {
            this.comboKey = comboKey;
        }

        public String getComboName() {
            return comboName;
        }

        public void setComboName(String comboName) {
            this.comboName = comboName;
        }

        public boolean isDefault() {
            return isDefault;
        }

        public void setDefault(boolean aDefault) {
            isDefault = aDefault;
        }
    }
}
