// Stand-in for the platform's multi-select combo field editor.
package kd.bos.form.field;

public class MulComboEdit extends FieldEdit {
}
