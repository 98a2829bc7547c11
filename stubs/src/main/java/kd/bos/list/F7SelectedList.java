/*
 * Stand-in of the host platform: the list of chosen items beside a picker. It keeps the items
 * added; remove(value) and removeAll() play the user removing one or all: the item goes and the
 * remove listeners hear of it. removeAllItems() is the plug-in clearing the list: no listener hears.
 */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueTextItem;
import kd.bos.form.control.Control;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;

public class F7SelectedList extends Control {
    private final List<F7SelectedListRemoveListener> removeListeners = new ArrayList<>();
    private final List<F7SelectedListRemoveListener> removeAllListeners = new ArrayList<>();
    private final List<ValueTextItem> items = new ArrayList<>();

    public void addF7SelectedListRemoveListener(F7SelectedListRemoveListener listener) {
        removeListeners.add(listener);
    }

    public void addF7SelectedListRemoveAllListener(F7SelectedListRemoveListener listener) {
        removeAllListeners.add(listener);
    }

    public void addItems(List<ValueTextItem> added) {
        items.addAll(added);
    }

    public void removeAllItems() {
        items.clear();
    }

    public List<ValueTextItem> getItems() {
        return items;
    }

    public void remove(String value) {
        items.removeIf(i -> i.getValue().equals(value));
        for (F7SelectedListRemoveListener l : removeListeners) {
            l.RemoveClick(new F7SelectedListRemoveEvent(this, value));
        }
    }

    public void removeAll() {
        items.clear();
        for (F7SelectedListRemoveListener l : removeAllListeners) {
            l.RemoveClick(new F7SelectedListRemoveEvent(this, null));
        }
    }
}
