// Stand-in for the platform's main entity type: the head of a form's data, with its entries.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.host.Meta;

public class MainEntityType extends EntityType {
    private String mainOrg;

    public MainEntityType(String name) {
        super(name);
    }

    /** The head and every entry and sub-entry type, by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> entities = new LinkedHashMap<>();
        entities.put(getName(), this);
        collect(this, entities);
        return entities;
    }

    private static void collect(DynamicObjectType type, Map<String, EntityType> entities) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                DynamicObjectType rowType = ((EntryProp) p).getItemType();
                entities.put(rowType.getName(), (EntityType) rowType);
                collect(rowType, entities);
            }
        }
    }

    public String getMainOrg() {
        return mainOrg;
    }

    public void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg;
    }

    /** The form's name from its metadata. */
    @Override
    public LocaleString getDisplayName() {
        Meta meta = Meta.get(getName());
        return new LocaleString(meta == null ? getName() : meta.name());
    }

    /** The application the metadata names ("app"); null where it names none. */
    public String getAppId() {
        Meta meta = Meta.get(getName());
        return meta == null ? null : (String) meta.attr("app");
    }

    /** The ids of the forms this one inherits from, nearest first, joined by commas. */
    public String getInheritPath() {
        Meta meta = Meta.get(getName());
        return meta == null ? "" : String.join(",", meta.ancestors());
    }

    public void registerSimpleProperty(FieldProp property) {
        addProperty(property);
    }

    public void registerComplexProperty(BasedataProp property) {
        addProperty(property);
    }
}
