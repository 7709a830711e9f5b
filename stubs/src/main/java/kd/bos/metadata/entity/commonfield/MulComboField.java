// Stand-in for the platform's multi-choice combo field in entity metadata.
package kd.bos.metadata.entity.commonfield;

public class MulComboField extends ComboField {
}
