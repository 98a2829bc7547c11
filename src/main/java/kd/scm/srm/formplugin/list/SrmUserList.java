/*
 * Guards the SRM user list (srm_user). Before the list opens, it cancels the form when the current
 * user has no feature license. Before a delete, it cancels the operation with a prompt unless
 * exactly one row is selected.
 */
package kd.scm.srm.formplugin.list;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.scm.common.util.FeatureCheckUtil;

public class SrmUserList extends AbstractListPlugin {

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        evt.getItemKey();
    }
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // A null check result lets the list open; only an explicit missing license cancels it and
        // swaps in the form from the license result.
        LicenseCheckResult checkResult =FeatureCheckUtil.checkSRMFeatureByVersion("XV1IC150UR4","srm_user", RequestContext.get().getCurrUserId(), "7.0");
        if(checkResult!=null && !checkResult.getHasLicense()){
            e.setCancel(true);
            e.setCancelMessage(checkResult.getMsg());
            e.setCancelFormShowParameter(checkResult.getCancelFormShowParameter());
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The key comes from the event source cast to AbstractOperate; only delete is checked, and
        // every other key passes.
        String operateKey=((AbstractOperate)args.getSource()).getOperateKey();
        switch (operateKey){
            case "delete":
                BillList list = (BillList) this.getView().getControl("billlistap");
                Object[] objects = list.getSelectedRows().getPrimaryKeyValues();
                // A null key array or any count other than one, including zero, cancels the
                // delete, so rows are deleted one at a time.
                if(objects==null||objects.length!=1){
                    this.getView().showTipNotification(ResManager.loadKDString("只能选择一条数据操作。","SrmUserList_1","scm-srm-formplugin", new Object[0]));
                   args.setCancel(true);
                }
                break;
            default:
                break;
        }
    }
}
