/*
 * Stand-in of the host platform: a data object that keeps its values by property name. Typed
 * getters read as the host's do: a missing decimal is 0, a number 0, a boolean false. A dotted
 * name ("evatype.number") reads through references; an id kept in a reference property is read
 * as the stored object.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.MemoryStore;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private DataEntityState state;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        if (state == null) {
            state = new DataEntityState();
        }
        return state;
    }

    public boolean containsProperty(String name) {
        return type.getProperties().containsKey(name);
    }

    /** The names that hold a value. */
    public Map<String, Object> values() {
        return values;
    }

    public Object getPkValue() {
        Object id = values.get("id");
        return id == null ? Long.valueOf(0L) : id;
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    /**
     * A name the type lacks reads as null here, or through a reference when dotted, where the
     * host's object throws on a property its type does not have.
     */
    public Object get(String name) {
        if (!values.containsKey(name) && refOfId(name) != null) {
            Object ref = values.get(refOfId(name));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
        }
        if (values.containsKey(name) || name.indexOf('.') < 0) {
            Object value = values.get(name);
            IDataEntityProperty p = type.getProperty(name);
            if (p instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
                return MemoryStore.get(((BasedataProp) p).getBaseEntityId(), value);
            }
            return value;
        }
        int dot = name.indexOf('.');
        Object head = get(name.substring(0, dot));
        String rest = name.substring(dot + 1);
        if (head instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) head;
            return "id".equals(rest) ? ref.getPkValue() : ref.get(rest);
        }
        if (head instanceof DynamicObjectCollection && !((DynamicObjectCollection) head).isEmpty()) {
            return ((DynamicObjectCollection) head).get(0).get(rest);
        }
        return null;
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    /**
     * An undeclared name is added to the type on first set, where the host's object throws on a
     * property its type lacks.
     */
    public void set(String name, Object value) {
        if (refOfId(name) != null) {
            name = refOfId(name);
        }
        type.addProperty(name, value);
        if (value instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) value).setParent(this);
        }
        values.put(name, value);
    }

    /** For "x_id", the reference field x whose id it names; else null. */
    private String refOfId(String name) {
        String ref = name.endsWith("_id") ? name.substring(0, name.length() - 3) : null;
        return ref != null && type.getProperty(ref) instanceof BasedataProp ? ref : null;
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public BigDecimal getBigDecimal(String name) {
        return toDecimal(get(name));
    }

    public int getInt(String name) {
        return toDecimal(get(name)).intValue();
    }

    public long getLong(String name) {
        return toDecimal(get(name)).longValue();
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = values.get(name);
        if (v == null) {
            IDataEntityProperty p = type.getProperty(name);
            DynamicObjectType rowType = p instanceof EntryProp
                    ? ((EntryProp) p).getDynamicCollectionItemPropertyType() : new DynamicObjectType(name);
            if (p instanceof MulBasedataProp) { // a row's "fbasedataid_id" is the id of its reference "fbasedataid"
                rowType.addProperty(new BasedataProp("fbasedataid", ((MulBasedataProp) p).getBaseEntityId()));
            }
            v = p instanceof MulBasedataProp ? new MulBasedataDynamicObjectCollection(rowType, this) : new DynamicObjectCollection(rowType, this);
            set(name, v);
        }
        return (DynamicObjectCollection) v;
    }

    static BigDecimal toDecimal(Object v) {
        if (v == null || "".equals(v)) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof DynamicObject) {
            return toDecimal(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        return new BigDecimal(v.toString().trim());
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
