// Part of the stand-in platform.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.TextProp;

/**
 * Reads the form and entity metadata in src/main/resources/metadata and builds the entity types
 * from it (fields, entries, base data, parent inheritance).
 */
public final class Meta {
    private static final String FOLDER = "metadata";
    private static final Map<String, Meta> METAS = new ConcurrentHashMap<>();
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static List<String> ids;
    /** Defaults the platform works out when new data is created: "today", "curorg", "curuser", a base data id. */
    private static final Map<DynamicProperty, String> RUN_DEFAULTS = java.util.Collections.synchronizedMap(new java.util.IdentityHashMap<>());

    private final String id;
    private final JSONObject json;
    private final Meta parent;

    private Meta(String id, JSONObject json, Meta parent) {
        this.id = id;
        this.json = json;
        this.parent = parent;
    }

    /** The metadata of a form or entity, or null where no file describes it. */
    public static Meta get(String id) {
        if (id == null) {
            return null;
        }
        Meta meta = METAS.get(id);
        if (meta == null) {
            JSONObject json = read(id);
            if (json == null) {
                return null;
            }
            meta = new Meta(id, json, get(json.getString("parent")));
            METAS.put(id, meta);
        }
        return meta;
    }

    private static JSONObject read(String id) {
        // Metadata comes only from JSON files on the class path, not from the platform's published
        // metadata. A form or entity with no file here gives null, or an open type from type.
        try (InputStream in = Meta.class.getClassLoader().getResourceAsStream(FOLDER + "/" + id + ".json")) {
            return in == null ? null : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read metadata " + id, e);
        }
    }

    /** The ids of all metadata files. */
    public static synchronized List<String> ids() {
        if (ids == null) {
            TreeSet<String> found = new TreeSet<>();
            try {
                Enumeration<URL> folders = Meta.class.getClassLoader().getResources(FOLDER);
                while (folders.hasMoreElements()) {
                    URL url = folders.nextElement();
                    if ("file".equals(url.getProtocol())) {
                        try (Stream<Path> files = Files.list(Paths.get(url.toURI()))) {
                            files.map(f -> f.getFileName().toString()).filter(n -> n.endsWith(".json"))
                                    .forEach(n -> found.add(n.substring(0, n.length() - 5)));
                        }
                    }
                }
            } catch (IOException | URISyntaxException e) {
                throw new IllegalStateException("Cannot list metadata", e);
            }
            ids = new ArrayList<>(found);
        }
        return ids;
    }

    public String id() {
        return id;
    }

    public String name() {
        String name = json.getString("name");
        return name != null ? name : parent != null ? parent.name() : id;
    }

    /** The ids of the ancestors, nearest first. */
    public List<String> ancestors() {
        List<String> list = new ArrayList<>();
        for (Meta m = parent; m != null; m = m.parent) {
            list.add(m.id);
        }
        return list;
    }

    public boolean isTemplate() {
        return json.getBooleanValue("istemplate");
    }

    /** A top-level key of this file, or of the nearest ancestor that has it. */
    public Object attr(String key) {
        return json.containsKey(key) ? json.get(key) : parent != null ? parent.attr(key) : null;
    }

    /** The fields, the ancestors' first; an entry is a nested object. */
    public Map<String, Object> fields() {
        Map<String, Object> fields = parent != null ? parent.fields() : new LinkedHashMap<>();
        JSONObject own = json.getJSONObject("fields");
        if (own != null) {
            fields.putAll(own);
        }
        return fields;
    }

    /** The controls tree, the ancestors' controls first. */
    public List<JSONObject> controls() {
        List<JSONObject> controls = parent != null ? parent.controls() : new ArrayList<>();
        JSONArray own = json.getJSONArray("controls");
        if (own != null) {
            own.forEach(c -> controls.add((JSONObject) c));
        }
        return controls;
    }

    public List<String> plugins() {
        return strings("plugins");
    }

    public List<String> listPlugins() {
        return strings("listPlugins");
    }

    /** The controls only the entity's list has ("listControls"), the ancestors' first. */
    public List<JSONObject> listControls() {
        List<JSONObject> controls = parent != null ? parent.listControls() : new ArrayList<>();
        JSONArray own = json.getJSONArray("listControls");
        if (own != null) {
            own.forEach(c -> controls.add((JSONObject) c));
        }
        return controls;
    }

    private List<String> strings(String key) {
        List<String> list = parent != null ? parent.strings(key) : new ArrayList<>();
        JSONArray own = json.getJSONArray(key);
        if (own != null) {
            own.forEach(p -> list.add((String) p));
        }
        return list;
    }

    /**
     * The plug-ins and validators of an operation, the ancestors' first (a form extends what it
     * inherits); an operation the metadata names has a list.
     */
    public List<String> operation(String key) {
        List<String> list = parent != null ? parent.operation(key) : null;
        JSONObject own = json.getJSONObject("operations");
        if (own != null && own.containsKey(key)) {
            list = list == null ? new ArrayList<>() : list;
            for (Object p : own.getJSONArray(key)) {
                if (!list.contains(p)) {
                    list.add((String) p);
                }
            }
        }
        return list;
    }

    /** The standard operation an operation key runs as ("operationTypes": {"saveop": "save"}); the key itself by default. */
    public String opType(String key) {
        JSONObject own = json.getJSONObject("operationTypes");
        return own != null && own.containsKey(key) ? own.getString(key) : parent != null ? parent.opType(key) : key;
    }

    /** The entity type of a form or entity; an open type where no metadata describes it. */
    public static MainEntityType type(String id) {
        MainEntityType type = TYPES.get(id);
        if (type == null) {
            Meta meta = get(id);
            type = meta == null ? openType(id) : meta.build();
            TYPES.put(id, type);
        }
        return type;
    }

    private static MainEntityType openType(String id) {
        MainEntityType type = new MainEntityType(id);
        type.setOpen(true);
        type.setPrimaryKey(type.addProperty(new DynamicSimpleProperty("id", Object.class, null)));
        return type;
    }

    private MainEntityType build() {
        List<String> kinds = ancestors();
        kinds.add(0, id);
        MainEntityType type = kinds.contains("bos_bill") ? new BillEntityType(id)
                : kinds.contains("bd_base") ? new BasedataEntityType(id) : new MainEntityType(id);
        type.setMainOrg((String) attr("mainOrg"));
        fill(type, fields(), 0);
        for (int i = kinds.size() - 1; i >= 0; i--) {
            JSONObject comboItems = get(kinds.get(i)).json.getJSONObject("comboItems");
            if (comboItems != null) {
                comboItems.forEach((name, items) -> ((ComboProp) type.findProperty(name)).setComboItems(items(items)));
            }
        }
        JSONArray dbIgnore = json.getJSONArray("dbIgnore");
        if (dbIgnore != null) {
            dbIgnore.forEach(name -> ((DynamicProperty) type.findProperty((String) name)).setDbIgnore(true));
        }
        for (Meta m = this; m != null; m = m.parent) {
            JSONArray mustInput = m.json.getJSONArray("mustInput");
            if (mustInput != null) {
                mustInput.forEach(name -> mustInput(type.findProperty((String) name)));
            }
        }
        return type;
    }

    private static void fill(DynamicObjectType type, Map<String, Object> fields, int depth) {
        Object pk = fields.get("id");
        type.setPrimaryKey(type.addProperty(pk == null ? named(new LongProp(), "id") : property("id", pk.toString())));
        if (depth > 0 && !fields.containsKey("seq")) {
            type.addProperty(named(new IntegerProp(), "seq"));
        }
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            String key = field.getKey();
            Object spec = field.getValue();
            if ("id".equals(key)) {
                continue;
            }
            if (spec instanceof Map) {
                EntryType rowType = depth == 0 ? new EntryType(key) : new SubEntryType(key);
                @SuppressWarnings("unchecked")
                Map<String, Object> rowFields = (Map<String, Object>) spec;
                fill(rowType, rowFields, depth + 1);
                rowType.setParent(type);
                type.addProperty(depth == 0 ? new EntryProp(key, rowType) : new SubEntryProp(key, rowType));
            } else if (spec instanceof List) {
                String entity = (String) ((List<?>) spec).get(0);
                type.addProperty(new MulBasedataProp(key, refRows(key, entity), entity));
            } else if ("attachment".equals(spec)) {
                type.addProperty(new AttachmentProp(key, refRows(key, "bd_attachment")));
            } else {
                type.addProperty(property(key, spec.toString()));
            }
        }
    }

    /** A combo's items, "value": "name" in the metadata's "comboItems". */
    private static List<ValueMapItem> items(Object spec) {
        List<ValueMapItem> items = new ArrayList<>();
        ((JSONObject) spec).forEach((value, name) -> {
            ValueMapItem item = new ValueMapItem();
            item.setValue(value);
            item.setName(new LocaleString((String) name));
            items.add(item);
        });
        return items;
    }

    /** The row type of a multi-select base data field: each row's "fbasedataid" references the entity. */
    private static DynamicObjectType refRows(String key, String entity) {
        EntryType rowType = new EntryType(key);
        rowType.setPrimaryKey(rowType.addProperty(named(new LongProp(), "pkid")));
        rowType.addProperty(property("fbasedataid", entity));
        return rowType;
    }

    /**
     * A field of a scalar word ("text", "text(50)" with its maximum length, or "text=default"), of
     * an entity id (base data), or "itemclass=typeField" (base data of the entity that the type
     * field names).
     */
    private static DynamicProperty property(String key, String spec) {
        int eq = spec.indexOf('=');
        String word = eq < 0 ? spec : spec.substring(0, eq);
        int length = 0;
        if (word.endsWith(")") && word.contains("(")) {
            length = Integer.parseInt(word.substring(word.indexOf('(') + 1, word.length() - 1));
            word = word.substring(0, word.indexOf('('));
        }
        DynamicProperty property;
        switch (word) {
            case "text": property = new TextProp(); break;
            case "multilangtext": property = new MuliLangTextProp(); break;
            case "largetext": property = new LargeTextProp(); break;
            case "int": property = new IntegerProp(); break;
            case "long": property = new BigIntProp(); break;
            case "decimal": property = new DecimalProp(); break;
            case "amount": property = new AmountProp(); break;
            case "qty": property = new QtyProp(); break;
            case "price": property = new PriceProp(); break;
            case "boolean": property = new BooleanProp(); break;
            case "date": property = new DateProp(); break;
            case "datetime": property = new DateTimeProp(); break;
            case "combo": property = new ComboProp(); break;
            case "mulcombo": property = new MulComboProp(); break;
            case "picture": property = new PictureProp(); break;
            case "itemclasstype": property = new ItemClassTypeProp(); break;
            case "itemclass":
                ItemClassProp itemClass = new ItemClassProp();
                itemClass.setTypePropName(spec.substring(eq + 1));
                return named(itemClass, key);
            default:
                BasedataProp ref = new BasedataProp();
                ref.setBaseEntityId(word);
                property = ref;
        }
        named(property, key);
        if (length > 0 && property instanceof TextProp) {
            ((TextProp) property).setMaxLenth(length);
        }
        if (eq >= 0 && (spec.substring(eq + 1).matches("today|curorg|curuser") || property instanceof BasedataProp)) {
            RUN_DEFAULTS.put(property, spec.substring(eq + 1));
        } else if (eq >= 0 && property instanceof DynamicSimpleProperty) {
            ((DynamicSimpleProperty) property).setDefaultValue(property.convert(spec.substring(eq + 1)));
        }
        return property;
    }

    private static void mustInput(Object property) {
        if (property instanceof FieldProp) {
            ((FieldProp) property).setMustInput(true);
        } else if (property instanceof BasedataProp) {
            ((BasedataProp) property).setMustInput(true);
        }
    }

    /** The value of a "today", "curorg" or "curuser" default for new data; null for other properties. */
    public static Object runDefault(DynamicProperty property) {
        String token = RUN_DEFAULTS.get(property);
        if (token == null) {
            return null;
        }
        if (property instanceof BasedataProp && token.matches("\\d+")) {
            return Store.load(((BasedataProp) property).getBaseEntityId(), Long.valueOf(token));
        }
        if ("today".equals(token)) {
            return java.util.Date.from(java.time.LocalDate.now().atStartOfDay(java.time.ZoneId.systemDefault()).toInstant());
        }
        return "curorg".equals(token) ? Who.org() : Who.user();
    }

    /** A property's copy (in a cloned type) keeps the property's default for new data. */
    public static void copyRunDefault(DynamicProperty property, DynamicProperty copy) {
        String token = RUN_DEFAULTS.get(property);
        if (token != null) {
            RUN_DEFAULTS.put(copy, token);
        }
    }

    private static <T extends DynamicProperty> T named(T property, String name) {
        property.setName(name);
        return property;
    }

    @Override
    public String toString() {
        return id;
    }
}
