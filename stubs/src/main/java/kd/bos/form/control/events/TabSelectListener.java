/* Stand-in of the host platform: listens to the pages of a tab control being selected. */
package kd.bos.form.control.events;

public interface TabSelectListener {
    void tabSelected(TabSelectEvent e);
}
