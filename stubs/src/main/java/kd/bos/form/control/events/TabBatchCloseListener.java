// Stand-in for the platform's listener to tab pages closed together.
package kd.bos.form.control.events;

public interface TabBatchCloseListener {
    default void tabBatchClose(TabBatchCloseEvent e) {
    }
}
