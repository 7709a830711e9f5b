// Stand-in for the platform's filterable field of an entity: its key, caption and property.
package kd.bos.entity.filter;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class FilterField {
    private final IDataEntityProperty srcFieldProp;

    public FilterField(IDataEntityProperty srcFieldProp) {
        this.srcFieldProp = srcFieldProp;
    }

    public IDataEntityProperty getSrcFieldProp() {
        return srcFieldProp;
    }

    public String getSrcFieldKey() {
        return srcFieldProp.getName();
    }

    public LocaleString getCaption() {
        return srcFieldProp.getDisplayName();
    }
}
