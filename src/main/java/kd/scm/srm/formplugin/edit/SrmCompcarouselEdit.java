/*
 * Refuses to save the carousel configuration when its entryentity holds more than six rows, by
 * showing a localized message and cancelling the operation.
 */
package kd.scm.srm.formplugin.edit;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;

public class SrmCompcarouselEdit extends AbstractBasePlugIn {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        AbstractOperate op =  (AbstractOperate)e.getSource();
        // Only the save operation is checked; every other operation passes through.
        if ("save".equals(op.getOperateKey())) {
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
            // 轮播图最多六张
            if (entryentity.size() > 6) {
                this.getView().showMessage(ResManager.loadKDString("轮播图新增不能超过六张。","SrmCompcarouselEdit_0",
                        "scm-srm-formplugin",new Object[0]));
                // Cancelling stops the save, so seven or more rows are never stored; exactly six
                // still pass.
                e.setCancel(true);
            }
        }
    }
}
