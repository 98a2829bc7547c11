/*
 * Stand-in of the host platform: entities' metadata. An entity's type is the store's type of
 * that entity: its fields are those its metadata resource declares (metadata/<entity>.txt on the
 * class path, read once) and those its stored data, or the run, have named. An entity that
 * nothing names is unknown (null).
 *
 * A resource line is "field kind [refEntity | items] display name", where field is "name",
 * "entry.name" or "entry.subentry.name" and kind one of text, long, decimal, boolean, datetime, time, org, basedata,
 * mulbasedata (with the referred entity), combo (with items "value=name;value=name") or entry;
 * a line "op key type name" declares an operation of the entity. "#" starts a comment.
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

    /** The type of the entity, with the fields its metadata resource declares, if it has one. */
    public static MainEntityType load(String number) {
        MainEntityType type = new MainEntityType(number);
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
        boolean withArg = w[1].matches("basedata|mulbasedata|combo");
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
        DynamicObjectType owner = type;
        for (int i = 0; i < path.length - 1; i++) {
            owner = ((EntryProp) owner.getProperty(path[i])).getDynamicCollectionItemPropertyType();
        }
        owner.addProperty(p);
    }
}
