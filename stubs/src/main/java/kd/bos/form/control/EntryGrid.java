/* Stand-in of the host platform: the grid of an entry. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.mvc.form.FormView;

public class EntryGrid extends AbstractGrid {
    /** A row clicked, as the user would click it (see FormView.clickRow). */
    public void entryRowClick(int row) {
        ((FormView) view).clickRow(key, row, null);
    }

    /** Listens to the items of the grid's own toolbar: the view's clickItem reaches the plug-ins already. */
    public void addItemClickListener(ItemClickListener listener) {
    }

    private final Map<String, Object> columnProperties = new HashMap<>();

    /** The rows the grid shows: the entry's rows (of the parent entry's current row, for an entry of an entry). */
    public EntryData getEntryData() {
        List<DynamicObject> rows = view.getModel().getEntryEntity(key);
        return new EntryData(rows == null ? new DynamicObject[0] : rows.toArray(new DynamicObject[0]));
    }

    /** Sets a property ("visible", ...) of a column; kept as "column.property". */
    public void setColumnProperty(String column, String property, Object value) {
        columnProperties.put(column + "." + property, value);
    }

    public Object getColumnProperty(String column, String property) {
        return columnProperties.get(column + "." + property);
    }

    private final List<EntryGridBindDataListener> dataBindListeners = new ArrayList<>();

    public void addDataBindListener(EntryGridBindDataListener listener) {
        dataBindListeners.add(listener);
    }

    /** The grid binds its rows (the form shows or updates the entry): its data-bind listeners hear of it. */
    public void bindData() {
        for (EntryGridBindDataListener l : dataBindListeners) {
            l.entryGridBindData(new EntryGridBindDataEvent(this));
        }
    }

    /** Forgets the client's state of the grid (its selection). */
    public void clearEntryState() {
        selectRows(new int[0], -1);
    }

    private final List<Control> items = new ArrayList<>();
    private boolean splitPage;

    public List<Control> getItems() {
        return items;
    }

    /** The entry the grid shows: here always the one of the grid's key. */
    public void setEntryKey(String entryKey) {
    }

    public void setSplitPage(boolean splitPage) {
        this.splitPage = splitPage;
    }

    public boolean isSplitPage() {
        return splitPage;
    }

    /** The rows a page shows. */
    public int getPageRow() {
        return 20;
    }

    /** A page of rows asked for; a paged grid fills it. */
    protected boolean onFetchPageData(int pageIndex, int pageRows) {
        return false;
    }

    /** The user turns to a page (from 1). */
    public boolean fetchPage(int pageIndex) {
        return onFetchPageData(pageIndex, getPageRow());
    }
}
