/* Stand-in of the host platform: a panel of a form, holding the controls laid out in it. */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class Container extends Control {
    private final List<Control> items = new ArrayList<>();

    public List<Control> getItems() {
        return items;
    }

    private final java.util.Set<String> deletedControls = new java.util.LinkedHashSet<>();

    /** Takes the controls of those keys out of the container. */
    public void deleteControls(String... keys) {
        for (String key : keys) {
            items.removeIf(c -> key.equals(c.getKey()));
            deletedControls.add(key);
        }
    }

    public java.util.Set<String> getDeletedControls() {
        return deletedControls;
    }
}
