/* Stand-in of the host platform: loads whole objects from the in-memory store. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(MemoryStore.type(entityName));
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null);
    }

    /**
     * selectProperties is ignored here, so whole stored objects come back, unlike the platform,
     * which loads only the listed properties.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        List<DynamicObject> found = MemoryStore.find(entityName, filters);
        MemoryStore.sort(found, orderBy);
        return found.toArray(new DynamicObject[0]);
    }

    /** The stored objects of that type with these ids, in the order of the ids; missing ones are left out. */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> found = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject obj = MemoryStore.get(type.getName(), pk);
            if (obj != null) {
                found.add(obj);
            }
        }
        return found.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return MemoryStore.get(type.getName(), pk);
    }

    /** The stored objects of that type passing the filters, by id. */
    public static Map<Object, DynamicObject> loadFromCache(DynamicObjectType type, QFilter[] filters) {
        return loadFromCache(type.getName(), null, filters);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return MemoryStore.get(entityName, pk);
    }

    /**
     * selectProperties is ignored here, unlike the platform, which loads only the listed
     * properties.
     */
    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return MemoryStore.get(entityName, pk);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> found = MemoryStore.find(entityName, filters);
        return found.isEmpty() ? null : found.get(0);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return MemoryStore.get(entityName, pk);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, selectProperties, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        return loadFromCache(entityName, null, new QFilter[]{new QFilter("id", "in", pks)});
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return loadFromCache(entityName, null, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject obj : MemoryStore.find(entityName, filters)) {
            result.put(obj.getPkValue(), obj);
        }
        return result;
    }
}
