// Stand-in for the platform's entry grid: shows an entry's rows; rows can be locked, selected and clicked.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {
    private final Set<Integer> lockedRows = new TreeSet<>();
    private final List<EntryGridBindDataListener> dataBindListeners = new ArrayList<>();
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();
    private final EntryState entryState = new EntryState();
    private final Set<Integer> selectRows = new TreeSet<>();
    private final Set<String> mustInput = new TreeSet<>();

    public String getEntryKey() {
        return getKey();
    }

    public void setRowLock(boolean lock, int[] rowIndexes) {
        for (int row : rowIndexes) {
            if (lock) {
                lockedRows.add(row);
            } else {
                lockedRows.remove(row);
            }
        }
    }

    public Set<Integer> getLockedRows() {
        return lockedRows;
    }

    public void addDataBindListener(EntryGridBindDataListener listener) {
        dataBindListeners.add(listener);
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperClickListeners.add(listener);
    }

    public EntryState getEntryState() {
        return entryState;
    }

    public int[] getSelectRows() {
        return selectRows.stream().mapToInt(Integer::intValue).toArray();
    }

    /** A user's ctrl-click adding a row to the selection. */
    public void selectRow(int row) {
        selectRows.add(row);
    }

    /** The rows selected after a change of the rows, the first one focused. */
    public void selectRows(int[] rows) {
        selectRows.clear();
        Arrays.stream(rows).forEach(selectRows::add);
        entryState.setFocusRow(rows.length > 0 ? rows[0] : -1);
    }

    /** The grid shows the entry's rows: its bind listeners hear them. */
    public void bindData() {
        List<RowDataEntity> rows = new ArrayList<>();
        DynamicObjectCollection entry = getModel().getEntryEntity(getKey());
        for (int i = 0; i < entry.size(); i++) {
            rows.add(new RowDataEntity(i, entry.get(i)));
        }
        EntryGridBindDataEvent e = new EntryGridBindDataEvent(this, rows);
        for (EntryGridBindDataListener listener : new ArrayList<>(dataBindListeners)) {
            listener.entryGridBindData(e);
        }
    }

    /** A user's click on a row: it becomes the focused and only selected row, then the listeners hear it. */
    public void clickRow(int row) {
        entryState.setFocusRow(row);
        selectRows.clear();
        selectRows.add(row);
        RowClickEvent e = new RowClickEvent(this, row);
        for (RowClickEventListener listener : new ArrayList<>(rowClickListeners)) {
            listener.entryRowClick(e);
        }
    }

    /** A user's click on a hyperlink cell of a row: the hyperlink listeners hear it. */
    public void hyperLinkClick(int row) {
        HyperLinkClickEvent e = new HyperLinkClickEvent(this, row);
        for (HyperLinkClickListener listener : new ArrayList<>(hyperClickListeners)) {
            listener.hyperLinkClick(e);
        }
    }

    /** The keys of the sub-entries shown under this entry's rows, from the form's metadata. */
    public List<String> getSubEntryGrids() {
        List<String> keys = new ArrayList<>();
        IDataEntityProperty entry = getModel().getProperty(getKey());
        if (entry instanceof EntryProp) {
            for (IDataEntityProperty property : ((EntryProp) entry).getDynamicCollectionItemPropertyType().getProperties()) {
                if (property instanceof EntryProp) {
                    keys.add(property.getName());
                }
            }
        }
        return keys;
    }

    /** The rows shown: all of the entry's rows, on one page. */
    public EntryData getEntryData() {
        DynamicObjectCollection rows = getModel().getEntryEntity(getKey());
        return new EntryData(rows.toArray(new DynamicObject[0]), 0, 1);
    }

    public boolean isSplitPage() {
        return false;
    }

    public void setMustInput(String fieldKey, boolean mustInput) {
        if (mustInput) {
            this.mustInput.add(fieldKey);
        } else {
            this.mustInput.remove(fieldKey);
        }
    }
}
