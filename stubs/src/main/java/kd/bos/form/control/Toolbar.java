/* Stand-in of the host platform: a toolbar; upload() plays files uploaded through it. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class Toolbar extends Control {
    private final List<UploadListener> uploadListeners = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    public void upload(Object... urls) {
        UploadEvent e = new UploadEvent(this, urls);
        for (UploadListener l : uploadListeners) {
            l.afterUpload(e);
        }
    }
}
