// Stand-in for the platform's change-tracking state of a data entity.
package kd.bos.dataentity.entity;

import java.util.BitSet;

public class DataEntityState {
    private final BitSet dirtyFlags = new BitSet();
    private final BitSet bizChangeFlags = new BitSet();

    public void setDirty(int ordinal, boolean dirty) {
        dirtyFlags.set(ordinal, dirty);
    }

    public void setDirty(boolean dirty) {
        if (dirty) {
            dirtyFlags.set(0, 1024);
        } else {
            dirtyFlags.clear();
        }
    }

    public BitSet getDirtyFlags() {
        return (BitSet) dirtyFlags.clone();
    }

    public void setBizChanged(boolean changed) {
        if (changed) {
            bizChangeFlags.set(0, 1024);
        } else {
            bizChangeFlags.clear();
        }
    }

    public void setBizChanged(int ordinal, boolean changed) {
        bizChangeFlags.set(ordinal, changed);
    }

    public void setBizChangeFlags(BitSet flags) {
        bizChangeFlags.clear();
        bizChangeFlags.or(flags);
    }
}
