// Stand-in for the platform's entry grid: shows an entry's rows; rows can be locked.
package kd.bos.form.control;

import java.util.Set;
import java.util.TreeSet;

public class EntryGrid extends Control {
    private final Set<Integer> lockedRows = new TreeSet<>();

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
}
