/*
 * Stand-in of the host platform: the data model behind a form. Setting a value fires
 * propertyChanged at the form's plug-ins (which may set values again); adding and deleting entry
 * rows fires the row events. A field that no property names yet is taken as one of the entry last
 * worked on when a row is given, else of the header. An id set into a reference field is read as
 * the stored object. A new object or entry row takes the defaults its properties declare.
 */
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.MemoryStore;

public abstract class AbstractFormDataModel implements IDataModel {
    private final String entityId;
    private final Consumer<Consumer<AbstractFormPlugin>> plugins;
    private DynamicObject dataEntity;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private String lastEntry;
    private boolean dataChanged;
    private boolean initializing;

    /** plugins: hands an event to each of the form's plug-ins in turn. */
    protected AbstractFormDataModel(String entityId, Consumer<Consumer<AbstractFormPlugin>> plugins) {
        this.entityId = entityId;
        this.plugins = plugins;
        this.dataEntity = new DynamicObject(MemoryStore.type(entityId));
    }

    @Override
    public void createNewData() {
        // This stub only builds a fresh object and fills its declared defaults, firing no plug-in
        // event, unlike the platform, where making new data raises the new-data events
        // (createNewData, afterCreateNewData) at the form's plug-ins.
        dataEntity = new DynamicObject(MemoryStore.type(entityId));
        setDefaults(dataEntity);
    }

    /** A new object or row takes the default values that its properties declare. */
    private static void setDefaults(DynamicObject obj) {
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            if (p instanceof DynamicProperty && ((DynamicProperty) p).getDefaultValue() != null) {
                obj.set(p.getName(), ((DynamicProperty) p).getDefaultValue());
            }
        }
    }

    /** Puts an existing object (a loaded bill) in the model. */
    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        // This stub ignores includeEntry and always returns the same object, unlike the platform,
        // where passing true makes sure the entry rows are loaded into the returned object.
        return dataEntity;
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return dataEntity.getDataEntityType();
    }

    /** The entry that holds the field, or null for the header. */
    private String entryOf(String key, int row) {
        DynamicObjectType type = dataEntity.getDataEntityType();
        IDataEntityProperty p = type.getProperty(key);
        if (p != null && !(p instanceof EntryProp)) {
            return null;
        }
        for (IDataEntityProperty e : type.getProperties()) {
            if (e instanceof EntryProp && ((EntryProp) e).getDynamicCollectionItemPropertyType().getProperty(key) != null) {
                return e.getName();
            }
        }
        for (IDataEntityProperty e : type.getProperties()) {
            for (IDataEntityProperty sub : e instanceof EntryProp ? ((EntryProp) e).getDynamicCollectionItemPropertyType().getProperties()
                    : new java.util.ArrayList<IDataEntityProperty>()) {
                if (sub instanceof EntryProp && ((EntryProp) sub).getDynamicCollectionItemPropertyType().getProperty(key) != null) {
                    return sub.getName(); // a field of an entry of an entry: of the parent's current row
                }
            }
        }
        return row >= 0 ? lastEntry : null;
    }

    /** The entry of that name: of the header, or an entry of an entry's rows. */
    private EntryProp entryProp(String entryKey) {
        IDataEntityProperty p = dataEntity.getDataEntityType().getProperty(entryKey);
        for (IDataEntityProperty e : dataEntity.getDataEntityType().getProperties()) {
            if (p == null && e instanceof EntryProp) {
                p = ((EntryProp) e).getDynamicCollectionItemPropertyType().getProperty(entryKey);
            }
        }
        return p instanceof EntryProp ? (EntryProp) p : null;
    }

    private DynamicObject holder(String key, int row) {
        String entry = entryOf(key, row);
        if (entry == null) {
            return dataEntity;
        }
        int r = row >= 0 ? row : getEntryCurrentRowIndex(entry);
        DynamicObjectCollection rows = getEntryEntity(entry);
        return r >= 0 && r < rows.size() ? rows.get(r) : null;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        IDataEntityProperty p = dataEntity.getDataEntityType().getProperty(key);
        String entry = p == null ? entryOf(key, 0) : null;
        if (entry != null) {
            DynamicObjectCollection rows = getEntryEntity(entry); // none for an entry of an entry without a parent row
            p = rows == null ? dataEntity.getDataEntityType().findProperty(key) : rows.getDynamicObjectType().getProperty(key);
        }
        return p;
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject holder = holder(key, row);
        return holder == null ? null : holder.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject holder = holder(key, row);
        if (holder == null) {
            return;
        }
        String ref = key.endsWith("_id") ? key.substring(0, key.length() - 3) : null;
        if (ref != null && holder.getDataEntityType().getProperty(ref) instanceof BasedataProp) {
            key = ref; // "x_id" sets the reference x by its id
        }
        IDataEntityProperty p = holder.getDataEntityType().getProperty(key);
        if (p instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
            value = MemoryStore.get(((BasedataProp) p).getBaseEntityId(), value);
        }
        if (p instanceof MulBasedataProp && (value instanceof Object[] || value == null)) {
            DynamicObjectCollection rows = new MulBasedataDynamicObjectCollection(
                    holder.getDynamicObjectCollection(key).getDynamicObjectType(), holder);
            for (Object id : value == null ? new Object[0] : (Object[]) value) { // null: none chosen
                DynamicObject selected = rows.addNew();
                selected.set("fbasedataid", MemoryStore.get(((MulBasedataProp) p).getBaseEntityId(), id));
                selected.set("fbasedataid_id", id);
            }
            value = rows;
        }
        Object old = holder.get(key);
        if (old instanceof BigDecimal && value instanceof Number && !(value instanceof BigDecimal)) {
            value = new BigDecimal(value.toString());
        }
        if (sameValue(old, value)) {
            return;
        }
        holder.set(key, value);
        if (initializing) {
            return;
        }
        dataChanged = true;
        int rowIndex = holder == dataEntity ? -1 : getEntryEntity(entryOf(key, row)).indexOf(holder);
        PropertyChangedArgs args = new PropertyChangedArgs(holder.getDataEntityType().getProperty(key),
                new ChangeData[]{new ChangeData(holder, rowIndex, old, value)});
        plugins.accept(plugin -> plugin.propertyChanged(args));
    }

    private static boolean sameValue(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return ((DynamicObject) a).getPkValue().equals(((DynamicObject) b).getPkValue());
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        DynamicObjectType type = dataEntity.getDataEntityType();
        for (IDataEntityProperty e : type.getProperties()) {
            if (e instanceof EntryProp && ((EntryProp) e).getDynamicCollectionItemPropertyType().getProperty(entryKey) instanceof EntryProp) {
                // an entry of an entry: the rows under the parent entry's current row, none without one
                DynamicObject parent = getEntryRowEntity(e.getName(), getEntryCurrentRowIndex(e.getName()));
                return parent == null ? null : parent.getDynamicObjectCollection(entryKey);
            }
        }
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    public DynamicObjectCollection getEntityEntity(String entryKey) {
        return getEntryEntity(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, getEntryRowCount(entryKey) > 0 ? 0 : -1);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        lastEntry = entryKey;
        currentRows.put(entryKey, row);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return insertEntryRow(entryKey, getEntryRowCount(entryKey));
    }

    @Override
    public int insertEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        EntryProp prop = entryProp(entryKey);
        DynamicObject added = new DynamicObject(rows.getDynamicObjectType());
        setDefaults(added);
        RowDataEntity[] rowData = {new RowDataEntity(row, added)};
        plugins.accept(plugin -> plugin.beforeAddRow(new BeforeAddRowEventArgs()));
        rows.add(Math.min(row, rows.size()), added);
        lastEntry = entryKey;
        currentRows.put(entryKey, row);
        plugins.accept(plugin -> plugin.afterAddRow(new AfterAddRowEventArgs(prop, rowData)));
        return row;
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        EntryProp prop = entryProp(entryKey);
        BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs(prop);
        plugins.accept(plugin -> plugin.beforeDeleteRow(before));
        if (before.isCancel() || row < 0 || row >= rows.size()) {
            return;
        }
        rows.remove(row);
        plugins.accept(plugin -> plugin.afterDeleteRow(new AfterDeleteRowEventArgs(prop)));
    }

    /** Deletes the rows given (fired as one delete of those rows). */
    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        EntryProp prop = entryProp(entryKey);
        if (rowIndexes.length == 0) {
            return;
        }
        BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs(prop);
        plugins.accept(plugin -> plugin.beforeDeleteRow(before));
        if (before.isCancel()) {
            return;
        }
        int[] sorted = rowIndexes.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            rows.remove(sorted[i]);
        }
        plugins.accept(plugin -> plugin.afterDeleteRow(new AfterDeleteRowEventArgs(prop)));
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
    }

    /** From here to endInit, values are set without events. */
    public void beginInit() {
        initializing = true;
    }

    public void endInit() {
        initializing = false;
    }

    /** Adds a row for each row of the setter, with its values (an id in a reference field is read as the stored object). */
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        int[] rows = new int[setter.getRows().size()];
        DynamicObjectCollection entry = getEntryEntity(entryKey);
        for (int i = 0; i < rows.length; i++) {
            DynamicObject row = entry.addNew();
            for (Map.Entry<String, Object> v : setter.getRows().get(i).entrySet()) {
                row.set(v.getKey(), v.getValue());
            }
            rows[i] = entry.size() - 1;
        }
        lastEntry = entryKey;
        return rows;
    }

    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        return batchCreateNewEntryRow(entryKey, new TableValueSetter() {
            {
                for (int i = 0; i < count; i++) {
                    set("seq", i + 1, i);
                }
            }
        });
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public boolean isDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
    }
}
