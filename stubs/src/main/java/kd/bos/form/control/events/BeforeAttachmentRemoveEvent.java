/* Stand-in of the host platform: before an attachment is removed; a cancel stops it. */
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.Map;

public class BeforeAttachmentRemoveEvent extends EventObject {
    private boolean cancel;

    private final Map<String, Object> attachment;
    private String msg;

    /** The removal of that attachment (its values: uid, url, name, ...) from the source field. */
    public BeforeAttachmentRemoveEvent(Object source, Map<String, Object> attachment) {
        super(source);
        this.attachment = attachment;
    }

    public Map<String, Object> getAttachemnt() {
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
