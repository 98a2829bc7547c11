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

    /**
     * The type argument is ignored here, so each object is saved whole; the platform saves the
     * objects by the type it is given.
     */
    public static Object[] save(kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type, DynamicObject[] dataEntities) {
        return save(dataEntities);
    }

    public static Object[] save(kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type, Object[] dataEntities) {
        DynamicObject[] objs = new DynamicObject[dataEntities.length];
        System.arraycopy(dataEntities, 0, objs, 0, objs.length);
        return save(objs);
    }

    /** Runs the entity's save operation on the objects. */
    public static kd.bos.entity.operate.result.OperationResult saveOperate(String entity, DynamicObject[] dataEntities,
            kd.bos.dataentity.OperateOption option) {
        return OperationServiceHelper.executeOperate("save", entity, dataEntities, option);
    }

    public static void update(DynamicObject[] dataEntities) {
        save(dataEntities);
    }

    public static void update(DynamicObject dataEntity) {
        save(new DynamicObject[]{dataEntity});
    }
}
