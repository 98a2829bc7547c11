/* Stand-in of the host platform: an entry grid bound its rows; the source is the grid. */
package kd.bos.form.control.events;

import java.util.EventObject;

public class EntryGridBindDataEvent extends EventObject {
    public EntryGridBindDataEvent(Object source) {
        super(source);
    }
}
