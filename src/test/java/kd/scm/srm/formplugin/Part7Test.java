package kd.scm.srm.formplugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.container.Tab;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;

/** Helpers of the Part 7 tests (qualification reviews, quality and improvement). */
abstract class Part7Test extends Fixture {
    static final Map<String, Class<? extends Control>> CONTROLS = new HashMap<>();

    static {
        CONTROLS.put("sceneresult", ComboEdit.class);
        CONTROLS.put("accordance", ComboEdit.class);
        CONTROLS.put("issatisfied", FieldEdit.class);
        CONTROLS.put("billlistap", BillList.class);
        CONTROLS.put("tabap", Tab.class);
        CONTROLS.put("splitcontainerap", SplitContainer.class);
        CONTROLS.put("btnok", Button.class);
    }

    /** A form with the controls of those keys: a lookup unless CONTROLS names another kind. */
    static FormView form(String entity, AbstractFormPlugin plugin, String... keys) {
        FormView v = new FormView(entity, plugin);
        for (String k : keys) {
            v.control(k, CONTROLS.getOrDefault(k, BasedataEdit.class));
        }
        return v;
    }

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

    /** Declares fields of an entity as its metadata would: "entry.field" or "field", a reference as "...=refEntity". */
    static void declare(String entity, String... fields) {
        for (String f : fields) {
            String[] p = f.split("=");
            if (p.length > 1) {
                MemoryStore.declareRef(entity, p[0], p[1]);
            } else {
                MemoryStore.declare(entity, f, new DynamicProperty(f.substring(f.indexOf('.') + 1)));
            }
        }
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
