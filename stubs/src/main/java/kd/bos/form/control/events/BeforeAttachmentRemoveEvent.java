/* Stand-in of the host platform: before an attachment is removed; a cancel stops it. */
package kd.bos.form.control.events;

import java.util.EventObject;

public class BeforeAttachmentRemoveEvent extends EventObject {
    private boolean cancel;

    public BeforeAttachmentRemoveEvent(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
