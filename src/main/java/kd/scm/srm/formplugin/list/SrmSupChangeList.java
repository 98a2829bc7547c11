/*
 * Drives a supplier change bill list: it narrows the rows shown, and after a successful toolbar
 * operation it either opens a modal confirm page for the selected bill or opens the supplier
 * change page for a quick change. The confirm path stores the selected id in the page cache and
 * opens the modal with callback id "callbackid". When the modal closes, it runs the agree or
 * disagree operation from the returned data, then refreshes the list.
 */
package kd.scm.srm.formplugin.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.ConfirmStatusEnum;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.common.util.QueryRecordUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.common.util.SupplierChangeValidator;

public class SrmSupChangeList extends AbstractListPlugin {



    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilterList=e.getQFilters();
        List<String> billStatusList=new ArrayList<>();
        billStatusList.add(BillStatusEnum.AUDIT.getVal());
        billStatusList.add(BillStatusEnum.CLOSED.getVal());
        billStatusList.add(BillStatusEnum.CANCELED.getVal());
        // Rows with origin "2" appear in any status, while rows with origin "1" appear only when
        // audited, closed or canceled. For example, an origin "1" bill in any other status is
        // hidden.
        qFilterList.add(new QFilter("origin","=","2").or(new QFilter("origin","=","1").and(new QFilter("billstatus","in",billStatusList))));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        OperationResult result = afterDoOperationEventArgs.getOperationResult();
        // Only successful operations are handled; a null or failed result does nothing further.
        if (null!=result&&result.isSuccess()) {
            String opKey = afterDoOperationEventArgs.getOperateKey();
            if ("chgeffect".equals(opKey)) {
                long billId = SrmCommonUtil.getBillSelectedId(this.getView(), (BillList) this.getView().getControl("billlistap"));
                if (0 == billId) {
                    return;
                }

                DynamicObject obj=QueryRecordUtil.queryRecordSet("srm_supchange","billstatus,cfmstatus","id",billId,null,null,null,null,null,null,null,"queryOne",null);
                if(obj==null){
                    return;
                }
                // The bill must be audited and still unconfirmed; otherwise a tip is shown and no
                // confirm page opens.
                if(!obj.getString("billstatus").equals(BillStatusEnum.AUDIT.getVal())||!obj.getString("cfmstatus").equals(ConfirmStatusEnum.UNCONFIRM.getVal())){
                    this.getView().showTipNotification(ResManager.loadKDString("只有单据状态为已审核, 生效状态为待处理的变更单才能进行生效处理。", "SrmSupChangeList_0", "scm-srm-formplugin"));
                    return;
                }
                // The selected id is kept in the page cache under "billid" before the confirm page
                // opens.
                this.getPageCache().put("billid", String.valueOf(billId));
                confirm();
            }
            if("quickchange".equals(opKey)){
                long billId = SrmCommonUtil.getBillSelectedId(this.getView(), (BillList) this.getView().getControl("billlistap"));
                if (0 == billId) {
                    return;
                }
                // The validator decides whether a quick change is allowed and supplies the
                // supplier id; a false result stops here.
                SupplierChangeValidator.Message message = SupplierChangeValidator.validQuickChange(this.getView(),billId,"srm_supchange");
                if(!message.getResult()){
                    return;
                }
                long supplierId = message.getSupplierId();
                Map<String, Object> paramMap = new HashMap<>();
                paramMap.put("supchange_id", billId);
                DynamicObject query = QueryServiceHelper.queryOne("srm_supchange", "billstatus,billno",
                        new QFilter[] { new QFilter("id", "=", billId) });
                String billstatus = query.getString("billstatus");
                // The bill number is passed on only when the change bill status is "A", while the
                // change bill id is always passed.
                if ("A".equals(billstatus)) {
                	paramMap.put("supchange_billno", query.get("billno"));
                }
                OpenFormUtil.openBasePage(this.getView(),"srm_supplierchg", supplierId,
                        BillOperationStatus.EDIT, ShowType.MainNewTabPage, paramMap, null);
            }
        }
    }


    /**
     * Opens the modal confirm page; its close comes back to closedCallBack under the action id
     * "callbackid".
     */
    public void confirm(){
        OpenFormUtil.openDynamicPage(this.getView(),"srm_supchgcfm",
                ShowType.Modal,null,
                new CloseCallBack(this, "callbackid"));
    }
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (closedCallBackEvent.getActionId().equals("callbackid")) {
            Map<String, String> paramMap = (Map<String, String>) closedCallBackEvent.getReturnData();
            if(paramMap!=null){
                // Only a returned opKey of "confirm" runs an operation. A result of "B" invokes
                // the agree operation and any other result invokes the disagree one, each carrying
                // the returned opinion as the "opinion" variable.
                if("confirm".equals(paramMap.get("opKey"))){
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue("opinion",paramMap.get("opinion"));
                    if("B".equals(paramMap.get("result"))){
                        getView().invokeOperation("cfgcfmagree",operateOption);
                    }else{
                        getView().invokeOperation("cfgcfmunagree",operateOption);
                    }
                }
            }
            // The list refreshes after every close of the confirm page, even when the page
            // returned no data.
            getView().invokeOperation("refresh");
        }
    }
}
