/* Stand-in of the host platform: the data model of a bill or form. */
package kd.bos.mvc.bill;

import java.util.function.Consumer;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;

public class BillModel extends AbstractFormDataModel {
    public BillModel(String entityId, Consumer<Consumer<AbstractFormPlugin>> plugins) {
        super(entityId, plugins);
    }
}
