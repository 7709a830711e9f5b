// Stand-in for the platform's event that all rows of an entry were deleted.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.entity.property.EntryProp;

public class AfterDeleteEntryEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;

    public AfterDeleteEntryEventArgs(EntryProp entryProp) {
        super(entryProp);
    }

    public EntryProp getEntryProp() {
        return (EntryProp) getSource();
    }
}
