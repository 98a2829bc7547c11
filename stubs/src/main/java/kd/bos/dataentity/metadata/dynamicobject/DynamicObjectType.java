/*
 * Stand-in of the host platform: an entity type. Its properties are added on first use, a
 * reference as a BasedataProp and an entry collection as an EntryProp.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

public class DynamicObjectType implements IDataEntityType {
    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    /** The property of that name, of this type or of one of its entries. */
    public IDataEntityProperty findProperty(String name) {
        IDataEntityProperty p = properties.get(name);
        for (int i = 0; p == null && i < properties.size(); i++) {
            if (properties.get(i) instanceof EntryProp) {
                p = ((EntryProp) properties.get(i)).getDynamicCollectionItemPropertyType().findProperty(name);
            }
        }
        return p;
    }

    /** Adds a plain property of that name (its value type, default and storage are not kept apart). */
    public DynamicProperty registerProperty(String name, Class<?> type, Object defaultValue, boolean dbIgnore) {
        return (DynamicProperty) addProperty(name, null);
    }

    /** The property of that name, added with a kind that fits the value when it is new. */
    public IDataEntityProperty addProperty(String name, Object value) {
        IDataEntityProperty p = properties.get(name);
        if (p == null) {
            DynamicProperty added;
            if (value instanceof DynamicObjectCollection) {
                added = new EntryProp(name, ((DynamicObjectCollection) value).getDynamicObjectType());
            } else if (value instanceof DynamicObject) {
                added = new BasedataProp(name, ((DynamicObject) value).getDataEntityType().getName());
            } else {
                added = new DynamicProperty(name);
            }
            added.setParent(this);
            properties.add(added);
            p = added;
        } else if (value instanceof DynamicObject && p instanceof BasedataProp && ((BasedataProp) p).getBaseEntityId() == null) {
            ((BasedataProp) p).setBaseEntityId(((DynamicObject) value).getDataEntityType().getName());
        }
        return p;
    }

    /** Adds a property made beforehand, as the entity's metadata would name it. */
    public void addProperty(DynamicProperty property) {
        properties.remove(properties.get(property.getName()));
        property.setParent(this);
        properties.add(property);
    }

    private kd.bos.dataentity.entity.LocaleString displayName;

    @Override
    public kd.bos.dataentity.entity.LocaleString getDisplayName() {
        return displayName != null ? displayName : new kd.bos.dataentity.entity.LocaleString(name);
    }

    public void setDisplayName(kd.bos.dataentity.entity.LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public String toString() {
        return name;
    }
}
