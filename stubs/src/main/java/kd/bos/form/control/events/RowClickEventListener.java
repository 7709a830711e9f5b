// Stand-in for the platform's listener to clicks on an entry grid's rows.
package kd.bos.form.control.events;

public interface RowClickEventListener {
    default void entryRowClick(RowClickEvent e) {
    }
}
