/* Stand-in of the host platform: listens before an attachment is removed. */
package kd.bos.form.control.events;

public interface BeforeAttachmentRemoveListener {
    void beforeAttachmentRemove(BeforeAttachmentRemoveEvent e);
}
