/* Stand-in of the host platform: a tab control; it keeps the page made active. */
package kd.bos.form.control;

public class Tab extends Control {
    private String currentTab;

    public void activeTab(String tabKey) {
        currentTab = tabKey;
    }

    public String getCurrentTab() {
        return currentTab;
    }
}
