// Part of the stand-in platform: the in-memory store, one per run: entity name -> id -> record.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;

/**
 * Records are kept as copies; a base data reference is kept as the referenced id and read back
 * from the store when it is used.
 */
public final class Store {
    private static final Pattern DIGITS = Pattern.compile("-?(\\d{1,18}|[1-8]\\d{18})");
    private static final AtomicLong IDS = new AtomicLong(100000);
    private static final Map<String, Map<Object, DynamicObject>> TABLES = new ConcurrentHashMap<>();

    private Store() {
    }

    /** Empties the store and starts the ids again (a new run). */
    public static void reset() {
        TABLES.clear();
        Database.reset();
        IDS.set(100000);
        Links.reset();
    }

    /** The records held in memory as they stand, for a transaction to go back to. */
    static Map<String, Map<Object, DynamicObject>> snapshot() {
        synchronized (TABLES) {
            Map<String, Map<Object, DynamicObject>> copy = new HashMap<>();
            TABLES.forEach((entity, rows) -> copy.put(entity, new LinkedHashMap<>(rows)));
            return copy;
        }
    }

    /** Rolls the records held in memory back to a snapshot. */
    static void rollback(Map<String, Map<Object, DynamicObject>> snapshot) {
        synchronized (TABLES) {
            TABLES.clear();
            TABLES.putAll(snapshot);
        }
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    /** The form of an id that the store keys records by: whole numbers as Long, the rest as text. */
    public static Object key(Object pk) {
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        if (pk instanceof DynamicObject) {
            return key(((DynamicObject) pk).getPkValue());
        }
        String text = pk == null ? "" : pk.toString();
        try {
            // the platform's ids run to 19 digits
            return DIGITS.matcher(text).matches() ? (Object) Long.parseLong(text) : text;
        } catch (NumberFormatException e) {
            return text;
        }
    }

    static boolean isEmptyId(Object pk) {
        Object key = key(pk);
        return "".equals(key) || Long.valueOf(0L).equals(key);
    }

    /** The database table an entity's metadata names, or null for an entity held in memory. */
    private static String dbTable(String entity) {
        Meta meta = Meta.get(entity);
        return meta == null ? null : (String) meta.attr("table");
    }

    private static Map<Object, DynamicObject> table(String entity) {
        String dbTable = dbTable(entity);
        if (dbTable != null) {
            return Database.read(EntityMetadataCache.getDataEntityType(entity), dbTable);
        }
        return TABLES.computeIfAbsent(entity, e -> {
            Map<Object, DynamicObject> rows = new LinkedHashMap<>();
            Platform.fill(e, rows);
            return rows;
        });
    }

    /** The stored records of an entity, not copied: for reading only. */
    static Collection<DynamicObject> rows(String entity) {
        synchronized (TABLES) {
            return new ArrayList<>(table(entity).values());
        }
    }

    /** A copy of the stored record, or null. */
    public static DynamicObject load(String entity, Object pk) {
        if (pk == null) {
            return null;
        }
        DynamicObject row;
        synchronized (TABLES) {
            row = table(entity).get(key(pk));
        }
        return row == null ? null : copy(row, false);
    }

    /** A copy of the stored record held in a type of the form's own (an entity type a plug-in extended), or null. */
    public static DynamicObject load(DynamicObjectType type, Object pk) {
        DynamicObject row = load(type.getName(), pk);
        if (row == null || row.getDataEntityType() == type) {
            return row;
        }
        DynamicObject typed = new DynamicObject(type);
        for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
            if (p instanceof DynamicComplexProperty) {
                typed.set(p.getName() + "_id", row.get(p.getName() + "_id"));
            } else if (p instanceof DynamicCollectionProperty) {
                ((DynamicObjectCollection) typed.get(p.getName())).addAll((DynamicObjectCollection) row.get(p));
            } else {
                typed.set(p.getName(), row.get(p));
            }
        }
        return typed;
    }

    /** Copies of the records that pass all the filters, in the order they were first saved. */
    public static List<DynamicObject> find(String entity, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject row : rows(entity)) {
            if (Filters.test(filters, row, null)) {
                found.add(row);
            }
        }
        sort(found, orderBy);
        List<DynamicObject> copies = new ArrayList<>();
        for (DynamicObject row : found) {
            if (top >= 0 && copies.size() >= top) {
                break;
            }
            copies.add(copy(row, false));
        }
        return copies;
    }

    /**
     * A query's flat rows: one per record, or one per row of the entry the selected fields reach
     * into, keyed by the selected field names ("a as b" keys it b). Base data read as a field give
     * the referenced id; multi-language text gives its current text.
     */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        MainEntityType rowType = new MainEntityType(entity);
        rowType.setOpen(true);
        String[][] fields = selectFields(selectFields);
        String entry = null;
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        for (String[] field : fields) {
            DynamicProperty first = type.getProperty(field[0].split("\\.")[0]);
            if (first instanceof DynamicCollectionProperty && !(first instanceof MulBasedataProp)) {
                entry = first.getName();
                break;
            }
        }
        List<Object[]> found = new ArrayList<>();
        for (DynamicObject record : rows(entity)) {
            List<DynamicObject> entryRows = entry == null ? null : record.getDynamicObjectCollection(entry);
            for (int i = 0; i < (entry == null ? 1 : entryRows.size()); i++) {
                Map<String, DynamicObject> context = new HashMap<>();
                if (entry != null) {
                    context.put(entry, entryRows.get(i));
                }
                if (!Filters.test(filters, record, context)) {
                    continue;
                }
                DynamicObject row = new DynamicObject(rowType);
                for (String[] field : fields) {
                    Object value = Filters.first(record, field[0], context);
                    row.set(field[1], value instanceof ILocaleString ? ((ILocaleString) value).getLocaleValue() : value);
                }
                found.add(new Object[] {row, record, context});
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            // a query orders by any field of the entity, selected or not
            Comparator<Object[]> order = null;
            for (String part : orderBy.split(",")) {
                String[] words = part.trim().split("\\s+");
                Comparator<Object[]> one = Comparator.comparing(p -> orderValue(p, words[0]), Filters::compare);
                order = order == null ? (words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? one.reversed() : one)
                        : order.thenComparing(words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? one.reversed() : one);
            }
            found.sort(order);
        }
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (Object[] pair : found) {
            DynamicObject row = (DynamicObject) pair[0];
            if (top >= 0 && result.size() >= top) {
                break;
            }
            result.add(row);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static Object orderValue(Object[] pair, String field) {
        DynamicObject row = (DynamicObject) pair[0];
        return row.containsProperty(field) ? row.get(field) : Filters.first((DynamicObject) pair[1], field, (Map<String, DynamicObject>) pair[2]);
    }

    private static String[][] selectFields(String selectFields) {
        List<String[]> fields = new ArrayList<>();
        for (String part : (selectFields == null || selectFields.trim().isEmpty() ? "id" : selectFields).split(",")) {
            String[] words = part.trim().split("\\s+(?:(?i)as\\s+)?");
            fields.add(new String[] {words[0].trim(), (words.length > 1 ? words[1] : words[0]).trim()});
        }
        return fields.toArray(new String[0][]);
    }

    /** Sorts records by "field [asc|desc], ..." as a query's order by does. */
    static void sort(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> order = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<DynamicObject> one = (a, b) -> Filters.compare(Filters.first(a, words[0], null), Filters.first(b, words[0], null));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                one = one.reversed();
            }
            order = order == null ? one : order.thenComparing(one);
        }
        rows.sort(order);
    }

    /** Saves the records: new ones (id 0 or empty) get an id, entry rows too; returns them. */
    public static DynamicObject[] save(DynamicObject... objects) {
        for (DynamicObject object : objects) {
            assignIds(object);
            String entity = object.getDataEntityType().getName();
            DynamicProperty parent = object.getDataEntityType().getProperty("parent");
            boolean tree = object.containsProperty("isleaf") && parent instanceof BasedataProp
                    && entity.equals(((BasedataProp) parent).getBaseEntityId());
            if (tree) {
                // tree base data: a leaf while no stored record names it as its parent
                object.set("isleaf", rows(entity).stream().noneMatch(r -> Filters.same(r.get("parent_id"), object.getPkValue())));
            }
            DynamicObject copy = copy(object, true);
            String dbTable = dbTable(entity);
            if (dbTable != null) {
                Database.write(dbTable, copy);
            } else {
                synchronized (TABLES) {
                    table(entity).put(key(object.getPkValue()), copy);
                }
            }
            DynamicObject up = tree ? load(entity, object.get("parent_id")) : null;
            if (up != null && up.getBoolean("isleaf")) {
                save(up);
            }
        }
        return objects;
    }

    private static void assignIds(DynamicObject object) {
        DynamicProperty pk = object.getDataEntityType().getPrimaryKey();
        if (pk != null && isEmptyId(object.getPkValue())) {
            object.set(pk, String.class.equals(javaType(pk)) ? String.valueOf(newId()) : newId());
        }
        for (IDataEntityProperty property : object.getDataEntityType().getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                int seq = 0;
                for (DynamicObject row : (DynamicObjectCollection) object.get(property)) {
                    seq++;
                    if (row.containsProperty("seq") && row.getInt("seq") == 0) {
                        row.set("seq", seq);
                    }
                    assignIds(row);
                }
            }
        }
    }

    private static Class<?> javaType(DynamicProperty pk) {
        return pk instanceof DynamicSimpleProperty
                ? ((DynamicSimpleProperty) pk).getPropertyType() : Object.class;
    }

    /** Deletes the records with these ids; returns how many there were. */
    public static int delete(String entity, Object... pks) {
        int count = 0;
        synchronized (TABLES) {
            Map<Object, DynamicObject> table = table(entity);
            String dbTable = dbTable(entity);
            for (Object pk : pks) {
                if (table.remove(key(pk)) != null) {
                    count++;
                    if (dbTable != null) {
                        Database.delete(dbTable, key(pk));
                    }
                }
            }
        }
        return count;
    }

    public static boolean exists(String entity, Object pk) {
        synchronized (TABLES) {
            return pk != null && table(entity).containsKey(key(pk));
        }
    }

    /**
     * A deep copy: entry rows are copied, base data references are kept as the referenced id. A copy
     * to store leaves out the properties the metadata keeps out of the database.
     */
    private static DynamicObject copy(DynamicObject source, boolean toStore) {
        DynamicObjectType type = source.getDataEntityType();
        DynamicObject copy = new DynamicObject(type);
        for (IDataEntityProperty p : new ArrayList<>(type.getProperties())) {
            String name = p.getName();
            if (toStore && ((DynamicProperty) p).isDbIgnore()) {
                continue;
            }
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = (DynamicObjectCollection) copy.get(p);
                for (DynamicObject row : (DynamicObjectCollection) source.get(p)) {
                    rows.add(copy(row, toStore));
                }
            } else if (p instanceof DynamicComplexProperty) {
                copy.set(name + "_id", source.get(name + "_id"));
            } else {
                Object value = source.get(p);
                if (value instanceof ILocaleString) {
                    OrmLocaleValue locale = new OrmLocaleValue();
                    locale.putAll((ILocaleString) value);
                    value = locale;
                }
                copy.set(p, value);
            }
        }
        return copy;
    }

    /** A copy of a record as a new one: the head and its entry rows have no ids yet. */
    public static DynamicObject copyAsNew(DynamicObject source) {
        DynamicObject copy = copy(source, false);
        clearIds(copy);
        return copy;
    }

    private static void clearIds(DynamicObject record) {
        DynamicObjectType type = record.getDataEntityType();
        if (type.getPrimaryKey() != null) {
            record.set(type.getPrimaryKey(), type.getPrimaryKey().getDefaultValue());
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                ((DynamicObjectCollection) record.get(p)).forEach(Store::clearIds);
            }
        }
    }

    /** A new record of an entity, as the metadata describes it. */
    public static DynamicObject create(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }
}
