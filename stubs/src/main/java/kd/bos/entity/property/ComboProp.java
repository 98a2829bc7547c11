/* Stand-in of the host platform: a combo field with its items (value and name). */
package kd.bos.entity.property;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ComboProp extends DynamicProperty {
    private final Map<String, String> items = new LinkedHashMap<>();

    public ComboProp(String name) {
        super(name);
    }

    /** Adds an item, as the field's metadata would. */
    public ComboProp item(String value, String name) {
        items.put(value, name);
        return this;
    }

    /** The items, in order. */
    public java.util.List<kd.bos.entity.ValueMapItem> getComboItems() {
        java.util.List<kd.bos.entity.ValueMapItem> list = new java.util.ArrayList<>();
        for (Map.Entry<String, String> e : items.entrySet()) {
            list.add(new kd.bos.entity.ValueMapItem(null, e.getKey(), new kd.bos.dataentity.entity.LocaleString(e.getValue())));
        }
        return list;
    }

    /** The name of the item of that value, or "". */
    public String getItemByName(String value) {
        return items.getOrDefault(value, "");
    }
}
