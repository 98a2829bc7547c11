/* Stand-in of the host platform: saves objects to the in-memory store. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] dataEntities) {
        Object[] ids = new Object[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            ids[i] = MemoryStore.save(dataEntities[i]);
        }
        return ids;
    }

    public static void update(DynamicObject[] dataEntities) {
        save(dataEntities);
    }
}
