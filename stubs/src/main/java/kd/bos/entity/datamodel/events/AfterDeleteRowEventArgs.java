// Stand-in for the platform's event that rows of an entry were deleted.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.entity.property.EntryProp;

public class AfterDeleteRowEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;

    public AfterDeleteRowEventArgs(EntryProp entryProp) {
        super(entryProp);
    }

    public EntryProp getEntryProp() {
        return (EntryProp) getSource();
    }
}
