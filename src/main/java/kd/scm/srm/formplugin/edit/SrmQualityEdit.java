/*
 * Guards and follows up the confirm step of a quality bill. Before the bar_confirm button acts,
 * the bill status is read from the database and the click is cancelled with a tip unless the
 * status is C. After a successful confirm operation, the srm_qualitycfm bill for the first
 * returned key opens as a modal in edit mode. When that modal closes, its callback id triggers a
 * refresh of this bill so it shows what was saved there.
 */
package kd.scm.srm.formplugin.edit;

import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.OpenFormUtil;

public class SrmQualityEdit extends AbstractBillPlugIn {
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();

        switch (itemKey) {
            case "bar_confirm":
                // Reads the persisted status by the current primary key, so unsaved edits in the
                // page model do not affect the check.
                DynamicObject dynamicObject = QueryServiceHelper.queryOne(getView().getEntityId(), "billstatus", new QFilter[]{
                        new QFilter("id", "=", getModel().getDataEntity().getPkValue())
                });

                // Blocks only when a record exists with a non-null status other than C; a missing
                // record or null status lets the click go on.
                if (Objects.nonNull(dynamicObject) && Objects.nonNull(dynamicObject.getString("billstatus")) &&
                        !"C".equals(dynamicObject.getString("billstatus"))) {
                    getView().showTipNotification(ResManager.loadKDString("该单据状态不为已审核，不能审批。", "SrmQualityEdit_1", "scm-srm-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }

                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Only the modal opened after confirm carries this action id, so other closed child forms
        // do not cause a refresh.
        if (closedCallBackEvent.getActionId().equals("callbackid")) {
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        String operateKey = afterDoOperationEventArgs.getOperateKey();

        switch (operateKey) {
            case "confirm":
                if (operationResult.isSuccess()) {
                    // Opens the bill for the first successful primary key only; with several keys
                    // the rest are not opened.
                    OpenFormUtil.openBillPage(this.getView(), "srm_qualitycfm", operationResult.getSuccessPkIds().get(0), BillOperationStatus.EDIT, ShowType.Modal, null, new CloseCallBack(this, "callbackid"));
                }
                break;
            default:
                break;
        }
    }
}
