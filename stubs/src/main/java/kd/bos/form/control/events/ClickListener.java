/* Stand-in of the host platform: listens to a control's clicks. */
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {
    default void beforeClick(BeforeClickEvent e) {
    }

    default void click(EventObject e) {
    }
}
