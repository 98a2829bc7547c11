/* Stand-in of the host platform: listens to uploads. */
package kd.bos.form.control.events;

public interface UploadListener {
    default void afterUpload(UploadEvent e) {
    }
}
