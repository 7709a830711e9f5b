// Stand-in for the platform's listener to clicks on a list's rows.
package kd.bos.list.events;

public interface ListRowClickListener {
    default void listRowClick(ListRowClickEvent e) {
    }
}
