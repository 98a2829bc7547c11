package kd.scm.srm.formplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.MemoryStore;

/** Helpers of the Part 7 tests (qualification reviews, quality and improvement). */
abstract class Part7Test extends Fixture {
    /** Rows of the entity's entry, each given as name/value pairs. */
    static DynamicObjectCollection rows(String entity, String entry, Object[]... rows) {
        DynamicObjectCollection c = new DynamicObject(MemoryStore.type(entity)).getDynamicObjectCollection(entry);
        for (Object[] pairs : rows) {
            DynamicObject row = c.addNew();
            for (int i = 0; i < pairs.length; i += 2) {
                row.set((String) pairs[i], pairs[i + 1]);
            }
        }
        return c;
    }

    static Object[] r(Object... pairs) {
        return pairs;
    }

    /** The supplier-management parameters (in place of any set before). */
    static void params(Object... pairs) {
        MemoryStore.find("bos_appparameter").forEach(o -> MemoryStore.delete("bos_appparameter", o.getPkValue()));
        DynamicObject p = save("bos_appparameter", "appid", "XV1IC150UR4");
        for (int i = 0; i < pairs.length; i += 2) {
            p.set((String) pairs[i], pairs[i + 1]);
        }
        MemoryStore.save(p);
    }

    static Object id(DynamicObject o) {
        return o.getPkValue();
    }
}
