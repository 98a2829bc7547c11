/*
 * Shows only audited quality review bills and controls the confirm flow. A "tblconfirm" click is
 * cancelled when no bill id is selected or the bill's cfmstatus is no longer A. After a successful
 * "confirm" operation, srm_qualitycfm opens as a modal page with the close callback "callbackid".
 * closedCallBack refreshes the list when that page closes.
 */
package kd.scm.srm.formplugin.list;

import java.util.List;

import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.common.util.QueryRecordUtil;
import kd.scm.common.util.SrmCommonUtil;

/**
 * @desc 质量审查单
 */
public class SrmQualityList extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
    	super.setFilter(e);
        List<QFilter> qFilterList = e.getQFilters();
        // 只显示已审核的单据
        qFilterList.add(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getVal()));
    }
    
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        if(StringUtils.equals("tblconfirm", key)){
            BillList billList = (BillList)this.getView().getControl("billlistap");
            // An id of 0 means no usable selection; cancelling stops the confirm operation before
            // it runs.
            long billId = SrmCommonUtil.getBillSelectedId(getView(), billList);
            if (billId == 0) {
                evt.setCancel(true);
                return;
            }

            // Looks up the bill by id together with cfmstatus A. A null result means the bill is
            // no longer pending, so the click is cancelled with an error.
            DynamicObject obj = QueryRecordUtil.queryRecordSet("srm_quality", "id", "id", billId, "cfmstatus", "A", null, null, null, null, null, "queryOne", null);
            if (obj == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("该单据已审批，不能再次审批。", "SrmQualityList_0", "scm-srm-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // "callbackid" is the id given to the CloseCallBack when srm_qualitycfm is opened below,
        // so only the closing of that page triggers the refresh.
        if(closedCallBackEvent.getActionId().equals("callbackid")) {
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
                if(operationResult.isSuccess()) {
                    // Only the first successful primary key is opened, so one operation opens a
                    // single confirmation page.
                    OpenFormUtil.openBillPage(this.getView(), "srm_qualitycfm", operationResult.getSuccessPkIds().get(0), BillOperationStatus.EDIT, ShowType.Modal, null, new CloseCallBack(this, "callbackid"));
                }
                break;
            default:
        }
    }


}
