/* Stand-in of the host platform: after rows were picked in a base-data lookup; the source is the field's edit. */
package kd.bos.form.field.events;

import java.util.EventObject;

public class AfterF7SelectEvent extends EventObject {
    public AfterF7SelectEvent(Object source) {
        super(source);
    }
}
