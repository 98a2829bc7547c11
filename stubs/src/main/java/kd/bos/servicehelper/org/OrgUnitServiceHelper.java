/* Stand-in of the host platform: the org structure, from the stored "bos_org" rows (the root has no parent). */
package kd.bos.servicehelper.org;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class OrgUnitServiceHelper {
    public static long getRootOrgId() {
        for (DynamicObject org : MemoryStore.find("bos_org", new QFilter("parent", "is null", null))) {
            return (Long) org.getPkValue();
        }
        return 0L;
    }
}
