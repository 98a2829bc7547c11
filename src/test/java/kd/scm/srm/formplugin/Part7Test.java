package kd.scm.srm.formplugin;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;

/** Helpers of the Part 7 tests (qualification reviews, quality and improvement). */
abstract class Part7Test extends Fixture {
    /** A form whose keys are lookups, but "sceneresult" (a combo), "issatisfied" (a field) and "billlistap" (the list). */
    static FormView form(String entity, AbstractFormPlugin plugin, String... keys) {
        FormView v = new FormView(entity, plugin);
        for (String k : keys) {
            Class<? extends Control> c = k.equals("sceneresult") ? ComboEdit.class : k.equals("issatisfied") ? FieldEdit.class
                    : k.equals("billlistap") ? BillList.class : BasedataEdit.class;
            v.control(k, c);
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

    static Object[] r(Object... pairs) {
        return pairs;
    }

    /** The supplier-management parameters. */
    static void params(Object... pairs) {
        DynamicObject p = save("bos_appparameter", "appid", "XV1IC150UR4");
        for (int i = 0; i < pairs.length; i += 2) {
            p.set((String) pairs[i], pairs[i + 1]);
        }
        MemoryStore.save(p);
    }

    /** The names of the rows of the entity that the lookup opened on the field shows. */
    static String lookup(FormView v, String field, int row, String entity) {
        return names(FormView.listRows(entity, (ListShowParameter) v.selectF7(field, row).getFormShowParameter()));
    }

    static String names(List<DynamicObject> rows) {
        return rows.stream().map(o -> o.getString("name")).collect(Collectors.joining(","));
    }

    static Object id(DynamicObject o) {
        return o.getPkValue();
    }
}
