/* Stand-in of the host platform: removes objects from the in-memory store. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static int delete(String entityName, QFilter[] filters) {
        int count = 0;
        for (DynamicObject obj : MemoryStore.find(entityName, filters)) {
            count += MemoryStore.delete(entityName, obj.getPkValue()) ? 1 : 0;
        }
        return count;
    }
}
