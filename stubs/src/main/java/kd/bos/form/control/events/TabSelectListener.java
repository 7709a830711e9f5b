// Stand-in for the platform's listener to a tab page chosen.
package kd.bos.form.control.events;

public interface TabSelectListener {
    default void tabSelected(TabSelectEvent e) {
    }
}
