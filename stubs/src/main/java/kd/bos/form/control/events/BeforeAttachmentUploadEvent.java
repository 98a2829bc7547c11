/* Stand-in of the host platform: before an attachment is uploaded; a cancel stops it. */
package kd.bos.form.control.events;

import java.util.EventObject;

public class BeforeAttachmentUploadEvent extends EventObject {
    private boolean cancel;

    public BeforeAttachmentUploadEvent(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
