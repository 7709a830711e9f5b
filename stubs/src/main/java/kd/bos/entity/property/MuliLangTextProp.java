// Stand-in for the platform's multi-language text property: its value is an OrmLocaleValue, empty when cleared.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;

public class MuliLangTextProp extends TextProp {
    public MuliLangTextProp() {
        setPropertyType(ILocaleString.class);
    }

    @Override
    public Object getDefaultValue() {
        return new OrmLocaleValue();
    }

    @Override
    public Object convert(Object value) {
        if (value instanceof OrmLocaleValue) {
            return value;
        }
        OrmLocaleValue localeValue = new OrmLocaleValue();
        if (value == null) {
            return localeValue;
        } else if (value instanceof ILocaleString) {
            localeValue.putAll((ILocaleString) value);
        } else {
            localeValue.setLocaleValue(value.toString());
        }
        return localeValue;
    }
}
