// Stand-in for the platform's listener to clicks on a grid's hyperlinks.
package kd.bos.form.events;

public interface HyperLinkClickListener {
    default void hyperLinkClick(HyperLinkClickEvent e) {
    }
}
