// Stand-in for the platform's click listener of a button or label.
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {
    default void click(EventObject e) {
    }
}
