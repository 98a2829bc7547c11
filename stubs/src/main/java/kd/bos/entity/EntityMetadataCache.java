/*
 * Stand-in of the host platform: entities' metadata. An entity's type is the store's type of
 * that entity: its fields are those its metadata resource declares (metadata/<entity>.txt on the
 * class path, read once) and those its stored data, or the run, have named. An entity that
 * nothing names is unknown (null).
 *
 * A resource line is "field kind [refEntity | items] display name", where field is "name",
 * "entry.name" or "entry.subentry.name" and kind one of text, long, decimal, boolean, datetime, time, org, basedata,
 * mulbasedata (with the referred entity), combo (with items "value=name;value=name"), attachment (with "maxCount,maxSize") or entry.
 * The other lines are the form's and its operations' metadata:
 * - "op key type name": an operation of the entity; its type (save, submit, audit, unsubmit,
 *   unaudit, delete) says what it does to the bills, any other type does nothing to them; for
 *   type newentry, insertentry (a row before the current one) or deleteentry the entry's key
 *   stands in place of the name;
 * - "plugin class [operation key | list | form]": a plug-in: an edit plug-in serves the form, a list
 *   plug-in (AbstractListPlugin) the entity's list, an operation plug-in the operation named; "list"
 *   or "form" says which of the two a form plug-in serves where its class does not;
 * - "control key class [parent=key] [operation=key]": a control of the form's layout and its class,
 *   laid out in the parent (a container's control, a grid's column), a button with its operation;
 * - "entity displayName": the entity's display name (else its number);
 * - "default field value": the value of the field on a new object;
 * - "tree groupEntity": the list's group tree, over that entity's stored rows;
 * - "column fieldKey": a column of the list, in the list's order;
 * - "filter common|fast fieldName": a column of the list's filter panel, a common or a fast filter;
 * - "table entity": the form (or list) works on the data of that entity (its table), as a form
 *   made over another entity's bill does;
 * - "params appId": a parameter form, opened on that application's stored parameters
 *   ("bos_appparameter" of that "appid").
 * "#" starts a comment.
 */
package kd.bos.entity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.orm.MemoryStore;

public class EntityMetadataCache {
    private static final Map<String, List<Map<String, Object>>> OPERATIONS = new HashMap<>();
    private static final Map<String, List<String[]>> FORM_LINES = new HashMap<>();

    public static MainEntityType getDataEntityType(String number) {
        MainEntityType type = (MainEntityType) MemoryStore.type(number);
        boolean known = !type.getProperties().isEmpty() || !MemoryStore.find(number).isEmpty();
        return known ? type : null;
    }

    /** The entity's operations (key, name, type), as its metadata declares them. */
    public static List<Map<String, Object>> getDataEntityOperate(String number) {
        MemoryStore.type(number);
        return OPERATIONS.getOrDefault(number, new ArrayList<>());
    }

    /** The form's lines of that kind (plugin, control, tree, table, column, filter, params): each the words after the kind. */
    public static List<String[]> getFormLines(String number, String kind) {
        MemoryStore.type(number);
        List<String[]> lines = new ArrayList<>();
        for (String[] w : FORM_LINES.getOrDefault(number, new ArrayList<>())) {
            if (w[0].equals(kind)) {
                lines.add(java.util.Arrays.copyOfRange(w, 1, w.length));
            }
        }
        return lines;
    }

    /** The entity whose bills the form shows: the one its "table" line names, else the form's own. */
    public static String getFormEntity(String form) {
        List<String[]> lines = getFormLines(form, "table");
        return lines.isEmpty() ? form : lines.get(0)[0];
    }

    /** The operation of that key (key, name, type), as the entity's metadata declares it, else null. */
    public static Map<String, Object> getOperation(String number, String key) {
        for (Map<String, Object> op : getDataEntityOperate(number)) {
            if (key.equals(op.get("key"))) {
                return op;
            }
        }
        return null;
    }

    /** The type of the entity, with the fields its metadata resource declares, if it has one. */
    public static MainEntityType load(String number) {
        MainEntityType type = new MainEntityType(number);
        OPERATIONS.remove(number);
        FORM_LINES.remove(number);
        InputStream in = EntityMetadataCache.class.getResourceAsStream("/metadata/" + number + ".txt");
        if (in == null) {
            return type;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] w = line.trim().split("\\s+", 4);
                if (w.length < 2 || w[0].startsWith("#")) {
                    continue;
                }
                if ("op".equals(w[0])) {
                    Map<String, Object> op = new HashMap<>();
                    op.put("key", w[1]);
                    op.put("type", w[2]);
                    op.put("name", w.length > 3 ? w[3] : null);
                    OPERATIONS.computeIfAbsent(number, k -> new ArrayList<>()).add(op);
                    continue;
                }
                if (w[0].matches("plugin|control|tree|table|column|filter|params")) {
                    FORM_LINES.computeIfAbsent(number, k -> new ArrayList<>()).add(line.trim().split("\\s+"));
                    continue;
                }
                if ("entity".equals(w[0])) {
                    type.setDisplayName(new LocaleString(line.trim().split("\\s+", 2)[1]));
                    continue;
                }
                if ("default".equals(w[0])) {
                    setDefault(type, w[1], line.trim().split("\\s+", 3)[2]);
                    continue;
                }
                declare(type, w);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return type;
    }

    private static void declare(MainEntityType type, String[] w) {
        String[] path = w[0].split("\\.");
        String name = path[path.length - 1];
        boolean withArg = w[1].matches("basedata|mulbasedata|combo|attachment");
        String display = withArg ? (w.length > 3 ? w[3] : name) : (w.length > 2 ? w[2] + (w.length > 3 ? " " + w[3] : "") : name);
        DynamicProperty p;
        switch (w[1]) {
            case "long": p = new LongProp(name); break;
            case "decimal": p = new DecimalProp(name); break;
            case "boolean": p = new BooleanProp(name); break;
            case "datetime": p = new DateTimeProp(name); break;
            case "time": p = new TimeProp(name); break;
            case "org": p = new OrgProp(name); break;
            case "basedata": p = new BasedataProp(name, w[2]); break;
            case "mulbasedata": p = new MulBasedataProp(name, w[2]); break;
            case "entry": p = new EntryProp(name, new EntryType(name)); break;
            case "attachment": p = new AttachmentProp(name, Integer.parseInt(w[2].split(",")[0]), Long.parseLong(w[2].split(",")[1])); break;
            case "combo":
                ComboProp combo = new ComboProp(name);
                for (String item : w[2].split(";")) {
                    String[] vn = item.split("=", 2);
                    combo.item(vn[0], vn.length > 1 ? vn[1] : vn[0]);
                }
                p = combo;
                break;
            default: p = new DynamicProperty(name);
        }
        p.setDisplayName(new LocaleString(display));
        if (p instanceof EntryProp) {
            ((EntryProp) p).getItemType().setDisplayName(p.getDisplayName());
        }
        owner(type, path).addProperty(p);
    }

    private static DynamicObjectType owner(DynamicObjectType type, String[] path) {
        DynamicObjectType owner = type;
        for (int i = 0; i < path.length - 1; i++) {
            owner = ((EntryProp) owner.getProperty(path[i])).getDynamicCollectionItemPropertyType();
        }
        return owner;
    }

    /** The default of a declared field, read as its kind's value (a plain field keeps the text). */
    private static void setDefault(MainEntityType type, String field, String value) {
        String[] path = field.split("\\.");
        DynamicProperty p = owner(type, path).getProperty(path[path.length - 1]);
        p.setDefaultValue(p instanceof BooleanProp ? (Object) Boolean.valueOf(value) : p instanceof DecimalProp ? new java.math.BigDecimal(value)
                : p instanceof LongProp ? (Object) Long.valueOf(value) : value);
    }
}
