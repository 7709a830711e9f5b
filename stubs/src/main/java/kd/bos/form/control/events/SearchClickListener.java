// Stand-in for the platform's listener to a filter panel's search.
package kd.bos.form.control.events;

public interface SearchClickListener {
    default void click(SearchClickEvent e) {
    }
}
