// Stand-in for the platform's data entity property interface.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    String getName();

    IDataEntityType getParent();

    int getOrdinal();

    LocaleString getDisplayName();

    String getAlias();

    Object getValue(Object dataEntity);

    Object getValueFast(Object dataEntity);

    void setValueFast(Object dataEntity, Object value);
}
