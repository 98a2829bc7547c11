/*
 * Link base-data plugin: when saving, it rejects more than nine entry rows, showing a message and
 * cancelling the save.
 */
package kd.scm.srm.formplugin.edit;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;

public class SrmLinkEdit extends AbstractBasePlugIn {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        AbstractOperate op = (AbstractOperate) e.getSource();
        String operationKey = op.getOperateKey();
        if ("save".equals(operationKey)) {
            DynamicObjectCollection entryentity = getModel().getEntryEntity("entryentity");
            // Ten or more rows cancel the save, so nine rows is the most that can be stored.
            if (entryentity.size() > 9) {
                getView().showMessage(ResManager.loadKDString("链接新增不能超过九条。", "SrmLinkEdit_0", "scm-srm-formplugin", new Object[0]));
                e.setCancel(true);
            }
        }
    }
}
