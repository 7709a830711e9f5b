// Stand-in for the platform's entity metadata cache: types built from the metadata files.
package kd.bos.entity;

import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.host.Meta;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityNumber) {
        return Meta.type(entityNumber);
    }

    /** The table of an entity with metadata; its id is fixed by the entity's number. */
    public static TableDefine loadTableDefine(String entityNumber, String tableKey) {
        return Meta.get(entityNumber) == null ? null : new TableDefine(entityNumber.hashCode() & 0xffffffffL);
    }
}
