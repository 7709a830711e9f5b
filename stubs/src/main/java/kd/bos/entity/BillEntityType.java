// Stand-in for the platform's bill entity type; its bill number field is "billno".
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BillTypeProp;
import kd.bos.entity.property.MainOrgProp;

public class BillEntityType extends MainEntityType {
    public BillEntityType(String name) {
        super(name);
    }

    public String getBillNo() {
        return "billno";
    }

    /** The name of the bill type field; null where the bill has none. */
    public String getBillType() {
        for (IDataEntityProperty property : getProperties()) {
            if (property instanceof BillTypeProp) {
                return property.getName();
            }
        }
        return null;
    }

    /** The main organisation field the metadata names ("mainOrg"); null where it names none. */
    public MainOrgProp getMainOrgProperty() {
        IDataEntityProperty field = getMainOrg() == null ? null : getProperty(getMainOrg());
        if (!(field instanceof BasedataProp)) {
            return null;
        }
        MainOrgProp property = new MainOrgProp();
        property.setName(field.getName());
        property.setBaseEntityId(((BasedataProp) field).getBaseEntityId());
        return property;
    }
}
