// Stand-in for the platform's display of a flex field's value: the flex values are not kept here.
package kd.bos.form.flex;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.FlexProp;

public class FlexValueFormatUtils {
    public static String getReportDisplayValue(DynamicObject dataEntity, FlexProp property) {
        return "";
    }
}
