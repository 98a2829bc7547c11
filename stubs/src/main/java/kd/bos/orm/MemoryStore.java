/*
 * Stand-in of the host platform: the in-memory store behind the service helpers. Tables are kept
 * by entity number (a form over another entity's bill shares that entity's table); saving gives
 * long ids to new objects and their entry rows. A load gives whole copies with their references
 * read afresh; a query gives flat rows named by the selected fields.
 */
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

public final class MemoryStore {
    private static final Map<String, Map<Object, DynamicObject>> TABLES = new HashMap<>();
    private static final Map<String, DynamicObjectType> TYPES = new HashMap<>();
    private static long nextId = 1000L;

    private MemoryStore() {
    }

    /** Empties every table; types stay. */
    public static void clear() {
        TABLES.clear();
    }

    public static DynamicObjectType type(String entity) {
        return TYPES.computeIfAbsent(entity, kd.bos.entity.EntityMetadataCache::load);
    }

    public static long newId() {
        return ++nextId;
    }

    private static Map<Object, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(tableOf(entity), k -> new LinkedHashMap<>());
    }

    /** The table that holds the entity's data: its own, or the one its metadata names (a form over another entity's bill). */
    private static String tableOf(String entity) {
        return kd.bos.entity.EntityMetadataCache.getFormEntity(entity);
    }

    /**
     * Stores a copy of the object, giving ids to it and its entry rows where they have none. Entry
     * rows are written by their ids: a row with an id that the stored object no longer holds stays dropped.
     */
    public static Object save(DynamicObject obj) {
        Map<Object, DynamicObject> table = table(obj.getDataEntityType().getName());
        List<Object> dropped = new ArrayList<>();
        droppedRows(obj, table.get(key(obj.getPkValue())), dropped);
        giveIds(obj);
        DynamicObject copy = copy(obj, 0);
        removeRows(copy, dropped);
        table.put(key(obj.getPkValue()), copy);
        return obj.getPkValue();
    }

    /** The ids of the object's entry rows (and their entries' rows) that the stored object no longer holds. */
    private static void droppedRows(DynamicObject obj, DynamicObject stored, List<Object> dropped) {
        if (stored == null) {
            return;
        }
        for (Map.Entry<String, Object> e : obj.values().entrySet()) {
            if (!(e.getValue() instanceof DynamicObjectCollection) || e.getValue() instanceof MulBasedataDynamicObjectCollection) {
                continue;
            }
            Map<Object, DynamicObject> storedRows = new HashMap<>();
            Object storedValue = stored.values().get(e.getKey());
            for (DynamicObject row : storedValue instanceof DynamicObjectCollection ? (DynamicObjectCollection) storedValue
                    : new ArrayList<DynamicObject>()) {
                storedRows.put(key(row.getPkValue()), row);
            }
            for (DynamicObject row : (DynamicObjectCollection) e.getValue()) {
                Object id = key(row.getPkValue());
                if (!id.equals(0L) && !storedRows.containsKey(id)) {
                    dropped.add(id);
                }
                droppedRows(row, storedRows.get(id), dropped);
            }
        }
    }

    private static void removeRows(DynamicObject obj, List<Object> ids) {
        for (Object v : obj.values().values()) {
            if (v instanceof DynamicObjectCollection && !(v instanceof MulBasedataDynamicObjectCollection)) {
                ((DynamicObjectCollection) v).removeIf(row -> ids.contains(key(row.getPkValue())));
                ((DynamicObjectCollection) v).forEach(row -> removeRows(row, ids));
            }
        }
    }

    private static void giveIds(DynamicObject obj) {
        if (key(obj.getPkValue()).equals(0L)) {
            obj.set("id", newId());
        }
        for (Object v : obj.values().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    giveIds(row);
                }
            }
        }
    }

    private static Object key(Object id) {
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        if (id instanceof String && ((String) id).matches("\\d+")) {
            return Long.valueOf((String) id);
        }
        return id;
    }

    public static DynamicObject get(String entity, Object id) {
        if (entity == null || id instanceof DynamicObject) {
            return (DynamicObject) id;
        }
        Map<Object, DynamicObject> table = TABLES.get(tableOf(entity));
        DynamicObject stored = table == null ? null : table.get(key(id));
        return stored == null ? null : copy(stored, 0);
    }

    public static boolean delete(String entity, Object id) {
        Map<Object, DynamicObject> table = TABLES.get(tableOf(entity));
        return table != null && table.remove(key(id)) != null;
    }

    /** Copies of the stored objects that pass every filter, the conditions on an entry on one same row. */
    public static List<DynamicObject> find(String entity, QFilter... filters) {
        List<DynamicObject> result = new ArrayList<>();
        Map<Object, DynamicObject> table = TABLES.get(tableOf(entity));
        if (table == null) {
            return result;
        }
        List<String> paths = paths(filters);
        for (DynamicObject stored : table.values()) {
            DynamicObject obj = copy(stored, 0);
            if (joinedPasses(obj, filters, paths)) {
                result.add(obj);
            }
        }
        return result;
    }

    private static List<String> paths(QFilter[] filters) {
        List<String> paths = new ArrayList<>();
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null) {
                paths.addAll(f.properties());
            }
        }
        return paths;
    }

    /** As a join does: the object passes when one same row of the entries the filters read passes them all. */
    private static boolean joinedPasses(DynamicObject obj, QFilter[] filters, List<String> filterPaths) {
        for (DynamicObject view : rowViews(obj, filterPaths)) {
            if (passes(view, filters, null, null)) {
                return true;
            }
        }
        return false;
    }

    private static boolean passes(DynamicObject obj, QFilter[] filters, String entryName, DynamicObject row) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(obj, entryName, row)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Flat rows named by the selected fields ("supplier.name", or the alias after "as"), a
     * reference given as its id. A field in an entry gives a row for each entry row.
     */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        List<String[]> fields = SelectExpr.fields(selectFields);
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(entity), null);
        Map<Object, DynamicObject> table = TABLES.get(tableOf(entity));
        if (table == null) {
            return rows;
        }
        List<String> paths = new ArrayList<>();
        for (String[] f : fields) {
            if (!SelectExpr.isExpression(f[0])) {
                paths.add(f[0]);
            }
        }
        List<String> filterPaths = paths(filters);
        List<DynamicObject> ordered = new ArrayList<>(table.values());
        sort(ordered, orderBy); // by the stored fields, selected or not; the flat rows keep this order where they lack the field
        for (DynamicObject stored : ordered) {
            for (DynamicObject view : rowViews(copy(stored, 0), paths)) {
                if (!joinedPasses(view, filters, filterPaths)) {
                    continue;
                }
                DynamicObject flat = rows.addNew();
                for (String[] f : fields) {
                    List<Object> found = new ArrayList<>();
                    if (SelectExpr.isExpression(f[0])) {
                        found.add(SelectExpr.eval(f[0], view));
                    } else {
                        QFilter.collect(view, f[0], found);
                    }
                    Object v = found.isEmpty() ? null : found.get(0);
                    if (v == null && !SelectExpr.isExpression(f[0]) && isRef(view.getDataEntityType(), f[0])) {
                        v = 0L;
                    }
                    flat.set(f[1], v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
                }
            }
        }
        sort(rows, orderBy);
        return rows;
    }

    /** Whether the path ends at a reference (or its id), which a query gives as 0 when unset, as a database does. */
    private static boolean isRef(DynamicObjectType type, String path) {
        String[] segments = path.split("\\.");
        for (int i = 0; i < segments.length; i++) {
            IDataEntityProperty p = type.getProperty(segments[i]);
            if (p instanceof BasedataProp) {
                if (i == segments.length - 1 || i == segments.length - 2 && "id".equals(segments[i + 1])) {
                    return true;
                }
                type = type(((BasedataProp) p).getBaseEntityId());
            } else if (p instanceof EntryProp) {
                type = ((EntryProp) p).getDynamicCollectionItemPropertyType();
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * The object as each flat row of a query sees it: every entry (and entry of an entry) that a
     * selected path runs through holds one row only, for each row in turn; an empty entry gives
     * one view with no row.
     */
    private static List<DynamicObject> rowViews(DynamicObject holder, List<String> paths) {
        List<DynamicObject> views = new ArrayList<>();
        String entry = null;
        for (String p : paths) {
            int dot = p.indexOf('.');
            if (dot > 0 && holder.get(p.substring(0, dot)) instanceof DynamicObjectCollection
                    && !p.substring(dot + 1).startsWith("fbasedataid")) {
                entry = p.substring(0, dot);
                break;
            }
        }
        DynamicObjectCollection entryRows = entry == null ? null : holder.getDynamicObjectCollection(entry);
        if (entryRows == null || entryRows.isEmpty()) {
            views.add(holder);
            return views;
        }
        List<String> inner = new ArrayList<>();
        for (String p : paths) {
            if (p.startsWith(entry + ".")) {
                inner.add(p.substring(entry.length() + 1));
            }
        }
        for (DynamicObject row : entryRows) {
            for (DynamicObject rowView : rowViews(row, inner)) {
                DynamicObject view = new DynamicObject(holder.getDataEntityType());
                view.values().putAll(holder.values());
                DynamicObjectCollection one = new DynamicObjectCollection(entryRows.getDynamicObjectType(), view);
                one.add(rowView);
                view.values().put(entry, one);
                views.add(view);
            }
        }
        return views;
    }

    /** Sorts by "field [asc|desc], ..." as an order-by clause does. */
    public static void sort(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> order = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<DynamicObject> c = (a, b) -> QFilter.order(a.get(words[0]), b.get(words[0]));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                c = c.reversed();
            }
            order = order == null ? c : order.thenComparing(c);
        }
        rows.sort(order);
    }

    /** A detached copy; references are read afresh from their tables, a few levels deep. */
    static DynamicObject copy(DynamicObject src, int depth) {
        return copy(src, depth, new HashMap<>());
    }

    /** refs: the references copied so far in this load, by entity and id; one record is one object throughout a load. */
    private static DynamicObject copy(DynamicObject src, int depth, Map<String, DynamicObject> refs) {
        DynamicObject copy = new DynamicObject(src.getDataEntityType());
        for (Map.Entry<String, Object> e : src.values().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                DynamicObjectCollection rowsCopy = rows instanceof MulBasedataDynamicObjectCollection
                        ? new MulBasedataDynamicObjectCollection(rows.getDynamicObjectType(), copy)
                        : new DynamicObjectCollection(rows.getDynamicObjectType(), copy);
                for (DynamicObject row : rows) {
                    rowsCopy.add(copy(row, depth, refs));
                }
                v = rowsCopy;
            } else if (v instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) v;
                Map<Object, DynamicObject> t = TABLES.get(tableOf(ref.getDataEntityType().getName()));
                DynamicObject stored = t == null ? null : t.get(key(ref.getPkValue()));
                String refKey = ref.getDataEntityType().getName() + "/" + key(ref.getPkValue());
                if (depth > 3) {
                    v = ref;
                } else if (stored != null && refs.containsKey(refKey)) {
                    v = refs.get(refKey);
                } else {
                    v = copy(stored == null ? ref : stored, depth + 1, refs);
                    if (stored != null) {
                        refs.put(refKey, (DynamicObject) v);
                    }
                }
            }
            copy.set(e.getKey(), v);
        }
        return copy;
    }
}
