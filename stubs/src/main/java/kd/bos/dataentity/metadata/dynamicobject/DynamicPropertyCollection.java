// Stand-in for the platform's collection of dynamic properties.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicPropertyCollection extends DataEntityPropertyCollection {
    private static final long serialVersionUID = 1L;
}
