// Stand-in for the platform's combo (drop-down) property: its value is the chosen item's value.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ComboProp extends FieldProp {
    private List<ValueMapItem> comboItems = new ArrayList<>();

    public ComboProp() {
        setPropertyType(String.class);
        setDefaultValue("");
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ValueMapItem> comboItems) {
        this.comboItems = comboItems;
    }

    @Override
    public Object convert(Object value) {
        return value == null || value instanceof String ? value : value.toString();
    }

    /** The name of the item of this value; empty where no item has it. */
    public String getItemByName(String value) {
        for (ValueMapItem item : comboItems) {
            if (item.getValue().equals(value)) {
                return item.getName() == null ? "" : item.getName().getLocaleValue();
            }
        }
        return "";
    }
}
