/* Stand-in of the host platform: listens to an entry grid's cell clicks. */
package kd.bos.form.control.events;

public interface CellClickListener {
    void cellClick(CellClickEvent e);

    void cellDoubleClick(CellClickEvent e);
}
