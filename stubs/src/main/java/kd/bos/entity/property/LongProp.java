/* Stand-in of the host platform: a whole-number field. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class LongProp extends DynamicProperty {
    public LongProp(String name) {
        super(name);
    }
}
