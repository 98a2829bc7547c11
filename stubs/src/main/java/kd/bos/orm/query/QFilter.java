/*
 * Stand-in of the host platform: a filter condition, joined to others with and/or. The stand-in
 * evaluates it over stored objects: a dotted path reads through references and entry rows (any
 * row that matches counts), a reference compares by its id.
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QFilter implements Serializable {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter filter) {
        if (filter == null) {
            return this;
        }
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter == null) {
            return this;
        }
        nests.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /** A filter written as an expression; the stand-in evaluates a constant comparison such as "1=1". */
    public static QFilter of(String expression, Object... params) {
        // The params are ignored here, unlike the platform, which fills them into the expression's
        // ? placeholders.
        return new QFilter(expression, "expr", null);
    }

    /** The filter split into its and-joined parts (itself when an or joins them). */
    public QFilter[] recombine() {
        List<QFilter> parts = new ArrayList<>();
        parts.add(new QFilter(property, cp, value));
        for (Object[] nest : nests) {
            if (!"and".equals(nest[0])) {
                return new QFilter[]{this};
            }
            parts.addAll(Arrays.asList(((QFilter) nest[1]).recombine()));
        }
        return parts.toArray(new QFilter[0]);
    }

    /** The properties read by this filter and the filters joined to it. */
    public List<String> properties() {
        List<String> all = new ArrayList<>();
        all.add(property);
        for (Object[] nest : nests) {
            all.addAll(((QFilter) nest[1]).properties());
        }
        return all;
    }

    /** A join of the entity's reference field to another entity ("entity.id"): references are read through already, so every row passes. */
    public static QFilter join(String property, String joinProperty) {
        return new QFilter(property, "join", joinProperty);
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Whether the object passes; paths under entryName are read from entryRow alone when given. */
    public boolean test(DynamicObject obj, String entryName, DynamicObject entryRow) {
        boolean result = testSelf(obj, entryName, entryRow);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(obj, entryName, entryRow);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    public boolean test(DynamicObject obj) {
        return test(obj, null, null);
    }

    private boolean testSelf(DynamicObject obj, String entryName, DynamicObject entryRow) {
        if ("expr".equals(cp)) {
            String[] sides = property.split("!=|<>|=");
            return sides.length == 2 && sides[0].trim().equals(sides[1].trim()) == !property.matches(".*(!=|<>).*");
        }
        List<Object> found = new ArrayList<>();
        if (entryRow != null && property.startsWith(entryName + ".")) {
            collect(entryRow, property.substring(entryName.length() + 1), found);
        } else {
            collect(obj, property, found);
        }
        if (found.isEmpty()) {
            found.add(null);
        }
        boolean negative = cp.startsWith("not") || cp.equals("!=") || cp.equals("<>") || cp.equals("is not null");
        boolean any = false;
        for (Object v : found) {
            any = any || compare(v);
        }
        return any != negative;
    }

    private boolean compare(Object actual) {
        actual = plain(actual);
        switch (cp) {
            case "join":
                return true;
            case "=":
            case "!=":
            case "<>":
                return same(actual, plain(value));
            case "in":
            case "not in":
                for (Object item : items(value)) {
                    if (same(actual, plain(item))) {
                        return true;
                    }
                }
                return false;
            case "like":
            case "not like":
            case "ftlike":
                String pattern = String.valueOf(value).replace("%", ".*").replace("_", ".");
                return actual != null && String.valueOf(actual).matches(cp.equals("ftlike") ? ".*" + pattern + ".*" : pattern);
            case "match":
                return actual != null && Arrays.asList(String.valueOf(actual).split(",")).contains(String.valueOf(value));
            case "is null":
            case "is not null":
                return actual == null || "".equals(actual) || BigDecimal.ZERO.equals(actual);
            default:
                int c = order(actual, plain(value));
                return cp.equals(">") ? c > 0 : cp.equals(">=") ? c >= 0 : cp.equals("<") ? c < 0 : c <= 0;
        }
    }

    private static Collection<?> items(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                list.add(java.lang.reflect.Array.get(value, i));
            }
            return list;
        }
        return Arrays.asList(value);
    }

    /** Values found at a dotted path, through references and every entry row. */
    public static void collect(Object from, String path, List<Object> found) {
        if (from instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) from) {
                collect(row, path, found);
            }
            return;
        }
        if (!(from instanceof DynamicObject)) {
            return;
        }
        DynamicObject obj = (DynamicObject) from;
        if (obj.values().containsKey(path)) {
            found.add(obj.get(path));
            return;
        }
        int dot = path.indexOf('.');
        if (dot < 0) {
            found.add("id".equals(path) ? obj.getPkValue() : obj.get(path));
            return;
        }
        collect(obj.get(path.substring(0, dot)), path.substring(dot + 1), found);
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString()).stripTrailingZeros();
        }
        if (v instanceof Date) {
            return BigDecimal.valueOf(((Date) v).getTime());
        }
        if (v instanceof String && ((String) v).matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal((String) v).stripTrailingZeros();
        }
        return v == null ? null : v.toString();
    }

    private static boolean same(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int order(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a.getClass() != b.getClass()) {
            return a.toString().compareTo(b.toString());
        }
        return ((Comparable) a).compareTo(b);
    }

    /** The filter as JSON text (property, cp, value, and the filters joined to it), as it is kept. */
    public String toSerializedString() {
        com.alibaba.fastjson.JSONObject json = new com.alibaba.fastjson.JSONObject(true);
        json.put("property", property);
        json.put("cp", cp);
        json.put("value", value);
        com.alibaba.fastjson.JSONArray joined = new com.alibaba.fastjson.JSONArray();
        for (Object[] nest : nests) {
            joined.add(new Object[]{nest[0], com.alibaba.fastjson.JSON.parse(((QFilter) nest[1]).toSerializedString())});
        }
        json.put("nests", joined);
        return json.toJSONString();
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder(property + " " + cp + " " + value);
        for (Object[] nest : nests) {
            s.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return s.toString();
    }
}
