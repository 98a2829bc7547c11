/* Replacement of another module's code: helpers of bill forms. */
package kd.scm.common.util;

import kd.bos.form.IFormView;
import kd.bos.form.control.Tab;

public class BillFormUtil {
    /** Makes the page with that key the active one of the tab control. */
    public static void activeTab(IFormView view, String tabKey, String pageKey) {
        Tab tab = view.getControl(tabKey);
        tab.activeTab(pageKey);
    }
}
