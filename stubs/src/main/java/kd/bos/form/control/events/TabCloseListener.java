// Stand-in for the platform's listener to a tab page closed.
package kd.bos.form.control.events;

public interface TabCloseListener {
    default void tabClose(TabCloseEvent e) {
    }
}
