/* Stand-in of the host platform: a reference to another entity's object. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {
    private String baseEntityId;

    public BasedataProp(String name, String baseEntityId) {
        super(name);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /** The type of the referenced entity. */
    public kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType getDynamicComplexPropertyType() {
        return kd.bos.orm.MemoryStore.type(baseEntityId);
    }
}
