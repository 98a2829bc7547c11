/* Stand-in of the host platform: the base of list plug-ins. */
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractListPlugin extends AbstractFormPlugin {
    public void setFilter(SetFilterEvent e) {
    }

    /** The list's filter panel is set up; a plug-in may set its columns' defaults. */
    public void filterContainerInit(kd.bos.form.events.FilterContainerInitArgs args) {
    }

    /** A filter column of the list is set up, with its combo items. */
    public void listColumnCompareTypesSet(kd.bos.form.events.ListColumnCompareTypesSetEvent e) {
    }

    /** The list's columns before they are made; a plug-in may remove or change them. */
    public void beforeCreateListColumns(kd.bos.form.events.BeforeCreateListColumnsArgs args) {
    }

    /** A hyperlink column of the list clicked; a cancel stops the default opening of the bill. */
    public void billListHyperLinkClick(kd.bos.form.events.HyperLinkClickArgs args) {
    }

    /** The rows chosen in the list. */
    public ListSelectedRowCollection getSelectedRows() {
        return ((IListView) getView()).getSelectedRows();
    }
}
