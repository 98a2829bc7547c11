/* Stand-in of the host platform: a time-of-day field (seconds). */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class TimeProp extends DynamicProperty {
    public TimeProp(String name) {
        super(name);
    }
}
