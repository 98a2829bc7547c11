/* Stand-in of the host platform: before an attachment is removed; a cancel stops it. */
package kd.bos.form.control.events;

import java.util.EventObject;

public class BeforeAttachmentRemoveEvent extends EventObject {
    private boolean cancel;

    private java.util.Map<String, Object> attachment;
    private String msg;

    public BeforeAttachmentRemoveEvent(Object source) {
        super(source);
    }

    /** The removal of that attachment (its values: uid, url, name, ...) from the source field. */
    public BeforeAttachmentRemoveEvent(Object source, java.util.Map<String, Object> attachment) {
        super(source);
        this.attachment = attachment;
    }

    public java.util.Map<String, Object> getAttachemnt() {
        return attachment;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
