/* Stand-in of the host platform: the data model of a bill or form. */
package kd.bos.mvc.bill;

import java.util.function.Consumer;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;

public class BillModel extends AbstractFormDataModel {
    public BillModel(String entityId, Consumer<Consumer<AbstractFormPlugin>> plugins) {
        super(entityId, plugins);
    }

    public Object getPKValue() {
        return getDataEntity().getPkValue();
    }

    /** Reads the stored bill of that id into the model again. */
    public void load(Object pk) {
        setDataEntity(kd.bos.orm.MemoryStore.get(getDataEntityType().getName(), pk));
    }
}
