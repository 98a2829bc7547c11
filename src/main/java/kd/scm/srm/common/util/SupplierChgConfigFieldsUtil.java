/*
 * The configured fields of the supplier change. Each stored "srm_chgfieldconfig" names one field:
 * "fieldtype" ("attachment" for an attachment panel), "fieldkey" (the panel holding the new
 * files, on the change form and the change bill), "oldfieldkey" (the panel of the change bill
 * holding the files before the change) and "container" (the container of the new panel on the
 * change bill).
 */
package kd.scm.srm.common.util;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class SupplierChgConfigFieldsUtil {
    private static List<DynamicObject> attachFields() {
        return MemoryStore.find("srm_chgfieldconfig", new QFilter("fieldtype", "=", "attachment"));
    }

    /** The keys of the new attachment panels. */
    public static Set<String> getNewAttachFields() {
        Set<String> keys = new LinkedHashSet<>();
        for (DynamicObject f : attachFields()) {
            keys.add(f.getString("fieldkey"));
        }
        return keys;
    }

    /** New panel key -> old panel key; with oldToNew, old -> new. */
    public static Map<String, String> getChgAttachFieldsMap(boolean oldToNew) {
        Map<String, String> map = new LinkedHashMap<>();
        for (DynamicObject f : attachFields()) {
            String newKey = f.getString("fieldkey");
            String oldKey = f.getString("oldfieldkey");
            map.put(oldToNew ? oldKey : newKey, oldToNew ? newKey : oldKey);
        }
        return map;
    }

    /** New panel key -> the key of its container. */
    public static Map<String, String> getChgAttachAdvconapMap() {
        Map<String, String> map = new LinkedHashMap<>();
        for (DynamicObject f : attachFields()) {
            map.put(f.getString("fieldkey"), f.getString("container"));
        }
        return map;
    }
}
