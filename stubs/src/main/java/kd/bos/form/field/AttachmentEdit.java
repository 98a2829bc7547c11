/* Stand-in of the host platform: an attachment field's edit control, keeping its listeners. */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.BeforeAttachmentRemoveListener;
import kd.bos.form.control.events.BeforeAttachmentUploadListener;

public class AttachmentEdit extends MulBasedataEdit {
    private final List<BeforeAttachmentUploadListener> beforeUploadListeners = new ArrayList<>();
    private final List<BeforeAttachmentRemoveListener> beforeRemoveListeners = new ArrayList<>();

    public void addBeforeUploadListener(BeforeAttachmentUploadListener listener) {
        beforeUploadListeners.add(listener);
    }

    public void addBeforeRemoveListener(BeforeAttachmentRemoveListener listener) {
        beforeRemoveListeners.add(listener);
    }

    /** Where the field's attachments are kept: the form's entity and the field's key. */
    public String getTableName() {
        return view.getEntityId() + "_" + key;
    }

    public List<BeforeAttachmentUploadListener> getBeforeUploadListeners() {
        return beforeUploadListeners;
    }

    public List<BeforeAttachmentRemoveListener> getBeforeRemoveListeners() {
        return beforeRemoveListeners;
    }
}
