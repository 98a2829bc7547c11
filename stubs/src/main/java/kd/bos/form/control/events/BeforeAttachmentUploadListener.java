/* Stand-in of the host platform: listens before an attachment is uploaded. */
package kd.bos.form.control.events;

public interface BeforeAttachmentUploadListener {
    void beforeAttachmentUpload(BeforeAttachmentUploadEvent e);
}
