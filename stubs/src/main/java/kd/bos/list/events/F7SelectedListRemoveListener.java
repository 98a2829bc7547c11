/* Stand-in of the host platform: hears of items removed from a selected-items list. */
package kd.bos.list.events;

public interface F7SelectedListRemoveListener {
    void RemoveClick(F7SelectedListRemoveEvent e);
}
