// Stand-in for the platform's row model of a formula: reads fields from a row, its parents and the base data they reference ("org.number").
package kd.bos.entity.formula;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.IBasedataField;

public class RowDataModel {
    private DynamicObject rowContext;

    /**
     * Both arguments are ignored here, while the platform's row model is built over that entity
     * and entry. This stub reads only from whatever row setRowContext was given.
     */
    public RowDataModel(String entryName, MainEntityType mainEntityType) {
    }

    public void setRowContext(DynamicObject rowContext) {
        this.rowContext = rowContext;
    }

    /** The property a dotted path ends on, following base data references; null where there is none. */
    public static IDataEntityProperty findProperty(MainEntityType type, String path) {
        String[] names = path.split("\\.");
        IDataEntityProperty property = type.findProperty(names[0]);
        for (int i = 1; i < names.length && property != null; i++) {
            property = property instanceof IBasedataField && ((IBasedataField) property).getComplexType() != null
                    ? ((IBasedataField) property).getComplexType().getProperty(names[i]) : null;
        }
        return property;
    }

    /** The value of a dotted path seen from the row: its own fields first, then its parents'. */
    public Object getValue(String path) {
        String[] names = path.split("\\.");
        Object holder = rowContext;
        while (holder instanceof DynamicObject && !((DynamicObject) holder).containsProperty(names[0])) {
            holder = ((DynamicObject) holder).getParent();
        }
        Object value = holder instanceof DynamicObject ? ((DynamicObject) holder).get(names[0]) : null;
        for (int i = 1; i < names.length; i++) {
            value = value instanceof DynamicObject && ((DynamicObject) value).containsProperty(names[i])
                    ? ((DynamicObject) value).get(names[i]) : null;
        }
        return value;
    }
}
