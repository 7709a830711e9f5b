// Stand-in for the platform's event that a list packs a row's data for display.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class PackageDataEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    /**
     * This stub carries only its source, while the platform's event also carries the row data and
     * its format value.
     */
    public PackageDataEvent(Object source) {
        super(source);
    }
}
