/* Shared fixture: an empty store before each test, and short ways to put data in it and open forms. */
package kd.scm.srm.formplugin;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public abstract class Fixture {
    @BeforeEach
    void emptyStore() {
        MemoryStore.clear();
        OperationServiceHelper.clear();
        kd.bos.context.RequestContext.get().setCurrUserId(1L);
        kd.bos.context.RequestContext.get().setOrgId(1L);
    }

    /** A stored object of the entity with the given name/value pairs. */
    protected static DynamicObject save(String entity, Object... pairs) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < pairs.length; i += 2) {
            obj.set((String) pairs[i], pairs[i + 1]);
        }
        MemoryStore.save(obj);
        return obj;
    }

    /** The form of that id, as its metadata makes it, opened on a new object (pk null) or a stored one. */
    protected static FormView open(String form, Object pk) {
        FormView view = new FormView(form);
        view.open(pk);
        return view;
    }

    /** The form (or list) of that id, as its metadata makes it, not yet opened. */
    protected static FormView view(String form) {
        return new FormView(form);
    }

    /** The form the view showed last. */
    @SuppressWarnings("unchecked")
    protected static <T extends FormShowParameter> T last(FormView v) {
        return (T) v.shownForms.get(v.shownForms.size() - 1);
    }

    /** The rows the lookup of the field (in that entry row) offers, from the entity's stored objects. */
    protected static List<DynamicObject> lookup(FormView v, String field, int row, String entity) {
        BeforeF7SelectEvent e = v.selectF7(field, row);
        assertFalse(e.isCancel());
        return FormView.listRows(entity, (ListShowParameter) e.getFormShowParameter());
    }

    /** The names of the rows, joined by ",". */
    protected static String names(Iterable<DynamicObject> rows) {
        StringBuilder s = new StringBuilder();
        rows.forEach(r -> s.append(s.length() == 0 ? "" : ",").append(r.getString("name")));
        return s.toString();
    }

    protected static boolean must(FormView v, String... keys) {
        for (String k : keys) {
            if (!((FieldEdit) v.getControl(k)).isMustInput()) {
                return false;
            }
        }
        return true;
    }

    protected static Map<String, Object> map(Object... pairs) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            m.put((String) pairs[i], pairs[i + 1]);
        }
        return m;
    }
}
