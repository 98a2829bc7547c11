/*
 * Stand-in of the host platform: a tab control; it keeps the page made active. select() plays a
 * user choosing a page: it becomes active and the tab-select listeners hear of it.
 */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {
    private final List<TabSelectListener> tabSelectListeners = new ArrayList<>();
    private String currentTab;

    public void addTabSelectListener(TabSelectListener listener) {
        tabSelectListeners.add(listener);
    }

    public void activeTab(String tabKey) {
        currentTab = tabKey;
    }

    public void selectTab(String tabKey) {
        currentTab = tabKey;
    }

    public String getCurrentTab() {
        return currentTab;
    }

    public void select(String tabKey) {
        currentTab = tabKey;
        for (TabSelectListener l : tabSelectListeners) {
            l.tabSelected(new TabSelectEvent(this, tabKey));
        }
    }
}
