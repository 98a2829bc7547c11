/* Stand-in of the host platform: listens to an entry grid's row clicks. */
package kd.bos.form.control.events;

public interface RowClickEventListener {
    default void entryRowClick(RowClickEvent e) {
    }

    default void entryRowDoubleClick(RowClickEvent e) {
    }
}
