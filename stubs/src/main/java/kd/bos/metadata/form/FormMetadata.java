// Stand-in for the platform's form metadata: the controls tree of a form, built from its metadata file.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.TextProp;
import kd.bos.host.Meta;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.DateField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.MulComboField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.control.WebOfficeAp;

/**
 * Controls come from "controls" (their "type" names the kind; a field key stands for that field's
 * control); head fields and entries the tree does not place go under the root, entry fields under
 * their entry grid.
 */
public class FormMetadata {
    private final FormAp rootAp = new FormAp();
    private final MainEntityType type;
    private final Set<String> placed = new HashSet<>();

    public FormMetadata(Meta meta) {
        type = EntityMetadataCache.getDataEntityType(meta.id());
        rootAp.setId(meta.id());
        rootAp.setKey(meta.id());
        rootAp.setName(new LocaleString(meta.name()));
        for (JSONObject control : meta.controls()) {
            add(rootAp, control);
        }
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp) {
                EntryAp grid = (EntryAp) find(property.getName());
                if (grid == null) {
                    grid = place(rootAp, new EntryAp(), property.getName(), null);
                }
                for (IDataEntityProperty field : ((EntryProp) property).getItemType().getProperties()) {
                    placeField(grid, field);
                }
            } else {
                placeField(rootAp, property);
            }
        }
    }

    public ContainerAp<?> getRootAp() {
        return rootAp;
    }

    /** Every control of the form, the root first, in tree order. */
    public List<ControlAp<?>> getItems() {
        List<ControlAp<?>> items = new ArrayList<>();
        collect(rootAp, items);
        return items;
    }

    /** The fields are bound from the entity when the form is read, so nothing is left to bind. */
    public void bindEntityMetadata(EntityMetadata metadata) {
    }

    private static void collect(ControlAp<?> control, List<ControlAp<?>> items) {
        items.add(control);
        if (control instanceof ContainerAp) {
            ((ContainerAp<?>) control).getItems().forEach(item -> collect(item, items));
        }
    }

    private ControlAp<?> find(String key) {
        return getItems().stream().filter(c -> key.equalsIgnoreCase(c.getKey())).findFirst().orElse(null);
    }

    private void add(ContainerAp<?> parent, JSONObject json) {
        String key = json.getString("key");
        String kind = json.getString("type");
        IDataEntityProperty property = kind == null ? type.findProperty(key) : null;
        ControlAp<?> control;
        if (property != null && !(property instanceof EntryProp)) {
            FieldAp fieldAp = parent instanceof EntryAp ? new EntryFieldAp() : new FieldAp();
            fieldAp.setField(field(property));
            control = fieldAp;
        } else if ("Tab".equals(kind)) {
            control = new TabAp();
        } else if ("TabPage".equals(kind)) {
            control = new TabPageAp();
        } else if ("FlexPanel".equals(kind)) {
            control = new FlexPanelAp();
        } else if ("EntryGrid".equals(kind) || "TreeEntryGrid".equals(kind) || property instanceof EntryProp) {
            control = new EntryAp();
        } else if ("WebOffice".equals(kind)) {
            control = new WebOfficeAp();
        } else {
            control = json.containsKey("items") ? new ContainerAp<Object>() : new ControlAp<Object>();
        }
        place(parent, control, key, json);
        JSONArray items = json.getJSONArray("items");
        if (items != null && control instanceof ContainerAp) {
            items.forEach(item -> add((ContainerAp<?>) control, (JSONObject) item));
        }
    }

    private <C extends ControlAp<?>> C place(ContainerAp<?> parent, C control, String key, JSONObject json) {
        control.setId(key);
        control.setKey(key);
        control.setParentId(parent.getId());
        IDataEntityProperty property = type.findProperty(key);
        if (json != null && json.getString("name") != null) {
            control.setName(new LocaleString(json.getString("name")));
        } else if (property != null) {
            control.setName(property.getDisplayName());
        }
        if (json != null && json.getString("visible") != null) {
            control.setVisible(json.getString("visible"));
        }
        if (json != null) {
            control.setInvisible(json.getBooleanValue("invisible"));
            control.setHidden(json.getBooleanValue("hidden"));
        }
        parent.getItems().add(control);
        placed.add(key.toLowerCase());
        return control;
    }

    private void placeField(ContainerAp<?> parent, IDataEntityProperty property) {
        DynamicObjectType owner = (DynamicObjectType) property.getParent();
        if (property == owner.getPrimaryKey() || "seq".equals(property.getName()) || placed.contains(property.getName().toLowerCase())) {
            return;
        }
        FieldAp fieldAp = parent instanceof EntryAp ? new EntryFieldAp() : new FieldAp();
        fieldAp.setField(field(property));
        place(parent, fieldAp, property.getName(), null);
    }

    private static Field field(IDataEntityProperty property) {
        Field field;
        if (property instanceof MulComboProp) {
            field = new MulComboField();
        } else if (property instanceof ComboProp) {
            field = new ComboField();
        } else if (property instanceof DateProp) {
            field = new DateField();
        } else if (property instanceof DateTimeProp) {
            field = new DateTimeField();
        } else if (property instanceof BooleanProp) {
            field = new CheckBoxField();
        } else if (property instanceof DecimalProp) {
            field = new DecimalField();
        } else if (property instanceof TextProp) {
            field = new TextField();
        } else if (property instanceof BasedataProp) {
            BasedataField basedata = new BasedataField();
            basedata.setBaseEntityId(((BasedataProp) property).getBaseEntityId());
            field = basedata;
        } else {
            field = new Field();
        }
        field.setId(property.getName());
        field.setKey(property.getName());
        return field;
    }
}
