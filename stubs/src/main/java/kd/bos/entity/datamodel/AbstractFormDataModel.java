// Stand-in for the platform's form data model.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.host.ModelListener;
import kd.bos.host.Store;

/**
 * Holds the record a form edits, sets values with their change events, and keeps the entries' rows
 * and current rows.
 */
public class AbstractFormDataModel implements IDataModel {
    private final MainEntityType type;
    private final ModelListener listener;
    private DynamicObject dataEntity;
    private boolean dataChanged;
    private int initDepth;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final Map<String, Object> contextVariables = new HashMap<>();

    public AbstractFormDataModel(MainEntityType type, ModelListener listener) {
        this.type = type;
        this.listener = listener;
        this.dataEntity = new DynamicObject(type);
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        // includeEntry is ignored here and the same record, entries and all, is returned either
        // way; in the platform, true asks for the entries' rows to come with the record.
        return dataEntity;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        IDataEntityProperty property = type.findProperty(key);
        int dot = key.indexOf('.');
        if (property == null && dot > 0 && type.findProperty(key.substring(0, dot)) instanceof EntryProp) {
            // "entry.field": a field of the entry's rows, such as the row id
            property = ((EntryProp) type.findProperty(key.substring(0, dot))).getItemType().getProperties().get(key.substring(dot + 1));
        }
        return property;
    }

    /** Loads a stored record into the form; false where there is none. */
    public boolean load(Object pk) {
        DynamicObject loaded = Store.load(type, pk);
        if (loaded == null) {
            return false;
        }
        dataEntity = loaded;
        currentRows.clear();
        dataChanged = false;
        return true;
    }

    @Override
    public Object createNewData() {
        dataEntity = new DynamicObject(type);
        for (IDataEntityProperty property : type.getProperties()) {
            Object value = kd.bos.host.Meta.runDefault((kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) property);
            if (value != null) {
                dataEntity.set(property.getName(), value);
            }
        }
        currentRows.clear();
        if (listener != null) {
            listener.afterCreateNewData();
        }
        dataChanged = false;
        return dataEntity;
    }

    /** The copy operation's new data: the current data copied as a new record. */
    public void copyAsNew() {
        dataEntity = Store.copyAsNew(dataEntity);
        currentRows.clear();
        dataChanged = true;
    }

    /** The record that holds a property: the head, or the given (or current) row of its entry. */
    private DynamicObject owner(IDataEntityProperty property, int rowIndex) {
        IDataEntityType parent = property.getParent();
        if (!(parent instanceof EntryType)) {
            return dataEntity;
        }
        DynamicObjectCollection rows = getEntryEntity(parent.getName());
        int row = rowIndex >= 0 ? rowIndex : getEntryCurrentRowIndex(parent.getName());
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    /** With a row, a field of an entry that has one of this name (an entry field may share a head field's key). */
    private IDataEntityProperty property(String key, int rowIndex) {
        if (rowIndex >= 0) {
            for (IDataEntityProperty entry : type.getProperties()) {
                if (entry instanceof EntryProp && ((EntryProp) entry).getItemType().getProperty(key) != null) {
                    return ((EntryProp) entry).getItemType().getProperty(key);
                }
            }
        }
        return property(key);
    }

    private IDataEntityProperty property(String key) {
        IDataEntityProperty property = getProperty(key);
        if (property == null) {
            throw new IllegalArgumentException("No field " + key + " in " + type.getName());
        }
        return property;
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    @Override
    public Object getValue(String key, int rowIndex) {
        if (key.endsWith("_id") && getProperty(key) == null && getProperty(key.substring(0, key.length() - 3)) != null) {
            // "<base data field>_id": the referenced record's id (0 when empty), as the platform's model answers
            Object ref = getValue(key.substring(0, key.length() - 3), rowIndex);
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : 0L;
        }
        IDataEntityProperty property = property(key, rowIndex);
        DynamicObject owner = owner(property, rowIndex);
        return owner == null ? null : owner.get(property);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        IDataEntityProperty property = property(key, rowIndex);
        DynamicObject owner = owner(property, rowIndex);
        if (owner == null) {
            return;
        }
        Object oldValue = owner.get(property);
        owner.set(property, resolve(property, value, owner));
        Object newValue = owner.get(property);
        if (same(oldValue, newValue)) {
            return;
        }
        dataChanged = true;
        IDataEntityType parent = property.getParent();
        int row = parent instanceof EntryType ? getEntryEntity(parent.getName()).indexOf(owner) : 0;
        if (initDepth == 0 && listener != null) {
            listener.propertyChanged(new PropertyChangedArgs(property, new ChangeData[] {new ChangeData(row, owner, oldValue, newValue)}));
        }
    }

    /** A base data value given by id becomes the stored record (or none); a multi-select one, its rows. */
    private Object resolve(IDataEntityProperty property, Object value, DynamicObject owner) {
        if (property instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
            return ((BasedataProp) property).resolve(owner, value);
        }
        if (property instanceof MulBasedataProp && value != null && !(value instanceof DynamicObjectCollection)) {
            MulBasedataProp prop = (MulBasedataProp) property;
            DynamicObjectCollection rows = prop.newCollection(owner);
            Collection<?> items = value instanceof Collection ? (Collection<?>) value
                    : value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
            for (Object item : items) {
                DynamicObject ref = item instanceof DynamicObject ? (DynamicObject) item : Store.load(prop.getBaseEntityId(), item);
                if (ref != null) {
                    rows.addNew().set("fbasedataid", ref);
                }
            }
            return rows;
        }
        return value;
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        return a != null && !(a instanceof DynamicObjectCollection) && a.equals(b) || a == null && b == null;
    }

    @Override
    public void setItemValueByID(String key, Object id) {
        setValue(key, id);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        IDataEntityProperty property = property(entryKey);
        IDataEntityType parent = property.getParent();
        if (parent instanceof EntryType) {
            DynamicObject parentRow = owner(property, -1);
            return parentRow == null ? new DynamicObjectCollection(((EntryProp) property).getItemType(), null)
                    : parentRow.getDynamicObjectCollection(entryKey);
        }
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        int size = getEntryRowCount(entryKey);
        Integer row = currentRows.get(entryKey);
        return row != null && row < size ? row : size > 0 ? 0 : -1;
    }

    /** Moves the focus of an entry to a row, as a click on the row does. */
    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey, rowIndex);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return insertEntryRow(entryKey, getEntryRowCount(entryKey));
    }

    @Override
    public int insertEntryRow(String entryKey, int rowIndex) {
        return addRows(entryKey, rowIndex, 1)[0];
    }

    /** Adds rows after the given row (at the end where it is -1 or past the last row). */
    @Override
    public int[] appendEntryRow(String entryKey, int rowIndex, int rowCount) {
        int size = getEntryRowCount(entryKey);
        return addRows(entryKey, rowIndex < 0 ? size : Math.min(rowIndex + 1, size), rowCount);
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
        return addRows(entryKey, getEntryRowCount(entryKey), rowCount);
    }

    /** Adds a row for each row of values, the values set field by field. */
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter values) {
        int[] indexes = addRows(entryKey, getEntryRowCount(entryKey), values.getRows().size());
        for (int i = 0; i < indexes.length; i++) {
            Object[] row = values.getRows().get(i);
            for (int f = 0; f < values.getFields().size() && f < row.length; f++) {
                getEntryEntity(entryKey).get(indexes[i]).set(values.getFields().get(f), row[f]);
            }
        }
        return indexes;
    }

    private int[] addRows(String entryKey, int at, int count) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        EntryProp property = (EntryProp) property(entryKey);
        int[] indexes = new int[count];
        RowDataEntity[] added = new RowDataEntity[count];
        for (int i = 0; i < count; i++) {
            DynamicObject row = new DynamicObject(property.getItemType());
            rows.add(at + i, row);
            indexes[i] = at + i;
            added[i] = new RowDataEntity(at + i, row);
        }
        renumber(rows);
        currentRows.put(entryKey, at + count - 1);
        dataChanged = true;
        if (initDepth == 0 && listener != null) {
            listener.afterAddRow(new AfterAddRowEventArgs(property, added));
        }
        return indexes;
    }

    /**
     * Moves rows of an entry one place up (or down), each past the neighbour that is not moved with
     * it, as the platform's entry-row moves do (the first becomes the current row); returns the rows' new indexes.
     */
    public int[] moveEntryRows(String entryKey, int[] rowIndexes, boolean up) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] moved = Arrays.stream(rowIndexes).filter(i -> i >= 0 && i < rows.size()).sorted().toArray();
        int limit = up ? 0 : rows.size() - 1;
        for (int k = 0; k < moved.length; k++) {
            int i = up ? k : moved.length - 1 - k;
            int to = moved[i] == limit ? limit : moved[i] + (up ? -1 : 1);
            rows.add(to, rows.remove(moved[i]));
            moved[i] = to;
            limit = to + (up ? 1 : -1);
        }
        renumber(rows);
        if (moved.length > 0) {
            currentRows.put(entryKey, moved[0]);
        }
        dataChanged = true;
        return moved;
    }

    private static void renumber(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).containsProperty("seq")) {
                rows.get(i).set("seq", i + 1);
            }
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
        dataChanged = true;
        if (initDepth == 0 && listener != null) {
            listener.afterDeleteEntry(new AfterDeleteEntryEventArgs((EntryProp) property(entryKey)));
        }
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        EntryProp property = (EntryProp) property(entryKey);
        if (initDepth == 0 && listener != null) {
            BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs(property, rowIndexes);
            listener.beforeDeleteRow(before);
            if (before.isCancel()) {
                return;
            }
        }
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        List<DynamicObject> removed = new ArrayList<>();
        for (int index : rowIndexes) {
            if (index >= 0 && index < rows.size()) {
                removed.add(rows.get(index));
            }
        }
        rows.removeAll(removed);
        renumber(rows);
        dataChanged = true;
        if (initDepth == 0 && listener != null) {
            listener.afterDeleteRow(new AfterDeleteRowEventArgs(property));
        }
    }

    /**
     * Does nothing here, since the model's data lives only in this object; the platform's model
     * writes its data to the page cache so that later requests of the form see it.
     */
    @Override
    public void updateCache() {
    }

    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
        for (IDataEntityProperty property : dataEntity.getDataEntityType().getProperties()) {
            if (property instanceof EntryProp && ((EntryProp) property).getItemType() == rows.getDynamicObjectType()) {
                DynamicObjectCollection current = dataEntity.getDynamicObjectCollection(property.getName());
                if (current != rows) {
                    List<DynamicObject> copy = new ArrayList<>(rows);
                    current.clear();
                    current.addAll(copy);
                }
            }
        }
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    @Override
    public void putContextVariable(String key, Object value) {
        contextVariables.put(key, value);
    }

    @Override
    public Object getContextVariable(String key) {
        return contextVariables.get(key);
    }

    @Override
    public void removeContextVariable(String key) {
        contextVariables.remove(key);
    }
}
