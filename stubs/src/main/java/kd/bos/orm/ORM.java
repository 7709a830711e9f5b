// Stand-in for the platform's object-relational mapper: here only its id maker.
package kd.bos.orm;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    /** A new id for a record of the type (the store's id maker). */
    public long genLongId(DynamicObjectType type) {
        return Store.newId();
    }
}
