// Stand-in for the platform's base data reference check.
package kd.bos.basedataref;

import kd.bos.entity.BasedataEntityType;
import kd.bos.host.References;

/**
 * Looks through the stored records of every entity the metadata describes for a base data field
 * that holds the record.
 */
public class BaseDataCheckRefrence {
    public BaseDataCheckRefrenceResult checkRef(BasedataEntityType type, Object pk) {
        return new BaseDataCheckRefrenceResult(References.isReferenced(type.getName(), pk));
    }
}
