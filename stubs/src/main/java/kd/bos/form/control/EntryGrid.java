/* Stand-in of the host platform: the grid of an entry. */
package kd.bos.form.control;

public class EntryGrid extends AbstractGrid {
    /** A row clicked, as the user would click it (see FormView.clickRow). */
    public void entryRowClick(int row) {
        ((kd.bos.mvc.form.FormView) view).clickRow(key, row, null);
    }

    private final java.util.List<kd.bos.form.control.events.ItemClickListener> itemClickListeners = new java.util.ArrayList<>();

    /** Listens to the items of the grid's own toolbar. */
    public void addItemClickListener(kd.bos.form.control.events.ItemClickListener listener) {
        itemClickListeners.add(listener);
    }

    private final java.util.Map<String, Object> columnProperties = new java.util.HashMap<>();

    /** The rows the grid shows: the entry's rows (of the parent entry's current row, for an entry of an entry). */
    public EntryData getEntryData() {
        java.util.List<kd.bos.dataentity.entity.DynamicObject> rows = view.getModel().getEntryEntity(key);
        return new EntryData(rows == null ? new kd.bos.dataentity.entity.DynamicObject[0] : rows.toArray(new kd.bos.dataentity.entity.DynamicObject[0]));
    }

    /** Sets a property ("visible", ...) of a column; kept as "column.property". */
    public void setColumnProperty(String column, String property, Object value) {
        columnProperties.put(column + "." + property, value);
    }

    public Object getColumnProperty(String column, String property) {
        return columnProperties.get(column + "." + property);
    }

    private final java.util.List<kd.bos.form.control.events.EntryGridBindDataListener> dataBindListeners = new java.util.ArrayList<>();

    public void addDataBindListener(kd.bos.form.control.events.EntryGridBindDataListener listener) {
        dataBindListeners.add(listener);
    }

    /** The grid binds its rows (the form shows or updates the entry): its data-bind listeners hear of it. */
    public void bindData() {
        for (kd.bos.form.control.events.EntryGridBindDataListener l : dataBindListeners) {
            l.entryGridBindData(new kd.bos.form.control.events.EntryGridBindDataEvent(this));
        }
    }

    /** Forgets the client's state of the grid (its selection). */
    public void clearEntryState() {
        selectRows(new int[0], -1);
    }

    private final java.util.List<Control> items = new java.util.ArrayList<>();
    private boolean splitPage;

    public java.util.List<Control> getItems() {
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
