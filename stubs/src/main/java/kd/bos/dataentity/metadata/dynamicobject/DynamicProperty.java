/* Stand-in of the host platform: a plain property; the type it belongs to adds it on first use. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private IDataEntityType parent;

    private Object defaultValue;

    public DynamicProperty(String name) {
        this.name = name;
    }

    /** A property whose value on a new object is the default given (the value type is not kept). */
    public DynamicProperty(String name, Class<?> type, Object defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    private kd.bos.dataentity.entity.LocaleString displayName;

    @Override
    public kd.bos.dataentity.entity.LocaleString getDisplayName() {
        return displayName != null ? displayName : new kd.bos.dataentity.entity.LocaleString(name);
    }

    public void setDisplayName(kd.bos.dataentity.entity.LocaleString displayName) {
        this.displayName = displayName;
    }
}
