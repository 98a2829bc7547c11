/*
 * Backs the dialog where an end opinion for a group evaluation plan is entered. The confirm and
 * reject buttons are refused while cfmopinion is blank; otherwise the bill is saved before the
 * click proceeds. itemClick then hands the opinion back to the opening form and closes the dialog.
 */
package kd.scm.srm.formplugin.edit;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;

/**
* 描述：集团评估方案结束编辑界面
*/
public class SrmGroupEvaPlanEndEdit extends AbstractBillPlugIn{

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        if(StringUtils.equals("bar_confirm",key) || StringUtils.equals("bar_reject",key)){
            String cfmopinion = this.getModel().getDataEntity().getString("cfmopinion");
            if(StringUtils.isBlank(cfmopinion)){
                this.getView().showTipNotification(ResManager
                        .loadKDString("请填写终止意见。", "SrmGroupEvaPlanEndEdit_0", "scm-srm-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            // Saving happens here in beforeItemClick, so the opinion is stored before itemClick
            // returns it to the parent and closes the view.
            if(!this.getView().invokeOperation("save").isSuccess()){
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if(StringUtils.equals("bar_confirm",key) || StringUtils.equals("bar_reject",key)){
            DynamicObject obj = this.getModel().getDataEntity(true);
            String cfmOption = obj.getString("cfmopinion");
            // Both confirm and reject return only the opinion text, so the parent cannot tell from
            // this value which button was pressed.
            this.getView().returnDataToParent(cfmOption);
            this.getView().close();
        }
    }
}
