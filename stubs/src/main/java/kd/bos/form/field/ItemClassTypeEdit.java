// Stand-in for the platform's editor of the type field of a multi-type base data field.
package kd.bos.form.field;

public class ItemClassTypeEdit extends ComboEdit {
    private ComboItem selected;

    public void selectedStore(ComboItem item) {
        this.selected = item;
    }
}
