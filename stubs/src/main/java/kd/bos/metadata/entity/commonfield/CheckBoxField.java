// Stand-in for the platform's check box field in entity metadata.
package kd.bos.metadata.entity.commonfield;

public class CheckBoxField extends Field {
}
