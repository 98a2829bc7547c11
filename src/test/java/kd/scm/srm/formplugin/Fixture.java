/* Shared fixture: an empty store before each test, and short ways to put data in it and open forms. */
package kd.scm.srm.formplugin;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public abstract class Fixture {
    @BeforeEach
    void emptyStore() {
        MemoryStore.clear();
        OperationServiceHelper.clear();
        kd.bos.servicehelper.DispatchServiceHelper.clear();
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

    /** A form of the entity with its plug-in, opened on a new object (pk null) or a stored one. */
    protected static FormView open(String entity, Object pk, AbstractFormPlugin plugin, Object... controls) {
        FormView view = view(entity, plugin, controls);
        view.open(pk);
        return view;
    }

    @SuppressWarnings("unchecked")
    protected static FormView view(String entity, AbstractFormPlugin plugin, Object... controls) {
        FormView view = new FormView(entity, plugin);
        for (int i = 0; i < controls.length; i += 2) {
            view.control((String) controls[i], (Class<? extends kd.bos.form.control.Control>) controls[i + 1]);
        }
        return view;
    }
}
