/* Replacement of another module's code: reads field names and values of data objects and forms. */
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;

public class DynamicObjectUtil {
    /** The keys of the controls laid out in the container, and in the containers inside it. */
    public static List<String> getContainerProperties(Container container) {
        List<String> keys = new ArrayList<>();
        for (Control item : container.getItems()) {
            if (item instanceof Container) {
                keys.addAll(getContainerProperties((Container) item));
            } else {
                keys.add(item.getKey());
            }
        }
        return keys;
    }

    /** The entity's fields as a select string ("id,name,..."); with entries, their fields too ("entry.field"). */
    public static String getSelectfields(String entity, boolean withEntry) {
        List<String> names = new ArrayList<>();
        names.add("id");
        for (IDataEntityProperty p : kd.bos.orm.MemoryStore.type(entity).getProperties()) {
            if (!(p instanceof kd.bos.entity.property.EntryProp)) {
                names.add(p.getName());
            } else if (withEntry) {
                for (IDataEntityProperty f : ((kd.bos.entity.property.EntryProp) p).getDynamicCollectionItemPropertyType().getProperties()) {
                    names.add(p.getName() + "." + f.getName());
                }
            }
        }
        return String.join(",", new java.util.LinkedHashSet<>(names));
    }

    /** A query row's values by field name. */
    public static Map<String, Object> object2MapByQuery(DynamicObject row) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
            map.put(p.getName(), row.get(p.getName()));
        }
        return map;
    }

    /** The names of an entry's fields. */
    public static List<String> getEntryentityProperties(DynamicObjectType type) {
        List<String> names = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            names.add(p.getName());
        }
        return names;
    }
}
