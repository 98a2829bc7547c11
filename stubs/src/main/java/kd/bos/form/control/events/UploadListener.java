/* Stand-in of the host platform: listens to uploads. */
package kd.bos.form.control.events;

public interface UploadListener {
    default void afterUpload(UploadEvent e) {
    }

    /** A file removed from the control; a cancel keeps it. */
    default void remove(UploadEvent e) {
    }
}
