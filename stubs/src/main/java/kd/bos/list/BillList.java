/* Stand-in of the host platform: the list control of a list form; its rows chosen are the view's. */
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

public class BillList extends Control {
    private final java.util.List<kd.bos.list.events.ListHyperLinkClickListener> listHyperLinkClickListeners = new java.util.ArrayList<>();

    public void addListHyperLinkClickListener(kd.bos.list.events.ListHyperLinkClickListener listener) {
        listHyperLinkClickListeners.add(listener);
    }

    /** The focused row: the first row chosen, or null. */
    public ListSelectedRow getCurrentSelectedRowInfo() {
        ListSelectedRowCollection rows = getSelectedRows();
        return rows.isEmpty() ? null : rows.get(0);
    }

    public ListSelectedRowCollection getSelectedRows() {
        return ((IListView) view).getSelectedRows();
    }
}
