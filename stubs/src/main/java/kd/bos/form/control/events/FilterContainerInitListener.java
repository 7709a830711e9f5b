// Stand-in for the platform's listener to a filter panel being set up.
package kd.bos.form.control.events;

public interface FilterContainerInitListener {
    default void filterContainerInit(FilterContainerInitEvent e) {
    }
}
