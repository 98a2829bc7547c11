/*
 * Stand-in of the host platform: a panel listing attachments. Until data is bound to it, it lists
 * the stored attachments of its form's object under its key.
 */
package kd.bos.form.control;

import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.AttachmentServiceHelper;

public class AttachmentPanel extends Control {
    private List<Map<String, Object>> attachmentData;

    private final java.util.List<kd.bos.form.control.events.UploadListener> uploadListeners = new java.util.ArrayList<>();

    public void addUploadListener(kd.bos.form.control.events.UploadListener listener) {
        uploadListeners.add(listener);
    }

    public java.util.List<kd.bos.form.control.events.UploadListener> getUploadListeners() {
        return uploadListeners;
    }

    public void bindData(List<Map<String, Object>> data) {
        attachmentData = data;
    }

    public List<Map<String, Object>> getAttachmentData() {
        if (attachmentData == null) {
            attachmentData = AttachmentServiceHelper.getAttachments(view.getModel().getDataEntityType().getName(), view.getModel().getDataEntity().getPkValue(), key);
        }
        return attachmentData;
    }
}
