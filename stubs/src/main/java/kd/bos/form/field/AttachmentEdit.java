// Stand-in for the platform's attachment field editor: the files of an attachment field.
package kd.bos.form.field;

public class AttachmentEdit extends FieldEdit {
    /** The table the field's files are recorded against: the entity of the form. */
    public String getTableName() {
        return getView().getEntityId();
    }
}
