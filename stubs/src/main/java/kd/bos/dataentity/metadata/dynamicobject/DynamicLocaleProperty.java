// Stand-in for the platform's multi-language property class.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicLocaleProperty extends DynamicSimpleProperty {
}
