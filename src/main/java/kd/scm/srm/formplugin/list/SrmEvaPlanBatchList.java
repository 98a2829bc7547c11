/*
 * Handles the evaluation plan batch list. Some toolbar actions are limited to one bill, and
 * successful operations trigger follow-ups. After pushandsave, the sendmsg operation runs on
 * srm_evaplan_batch for the selected rows. After queryreport, a report opens in a new tab with the
 * first selected id and a comma-joined list of distinct ids. After terminate, the
 * srm_evaplanbatch_end form opens modally in edit mode, and the list refreshes when it closes.
 */
package kd.scm.srm.formplugin.list;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.common.util.SrmCommonUtil;

/**
* @Description 评估计划列表插件
*/ 
public class  SrmEvaPlanBatchList extends AbstractListPlugin {


	public void beforeItemClick(BeforeItemClickEvent evt) {
		String key = evt.getItemKey();
		ListSelectedRowCollection selectedRows = this.getSelectedRows();
		// Collecting keys into a set counts distinct bills, so several rows that share one primary
		// key count as one record.
		Set<Object> pkSet = new HashSet<>(16);
	    for (ListSelectedRow row : selectedRows) {
	    	Object primaryKeyValue = row.getPrimaryKeyValue();
	    	pkSet.add(primaryKeyValue);
	    }
		switch (key) {
		case "tblunpush":
		case "tblpush":
		case "tblurgemsg":
		case "tblterminate":
			// Unpush, push, urge and terminate are refused for more than one bill; an empty
			// selection is not blocked here.
			if(pkSet.size() > 1) {
				this.getView().showTipNotification(ResManager.loadKDString("一次只能选择一条记录。", "SrmEvaPlanBatchList_0", "scm-srm-formplugin",  new Object[0]));
				evt.setCancel(true);
				return;
			}
		}
	}
	
	@Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs){
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // Each follow-up runs only when the operation returned a result and that result succeeded.
        if("pushandsave".equals(operateKey) && Objects.nonNull(operationResult)){
            boolean success = operationResult.isSuccess();
            if(success){
            	ListSelectedRowCollection selectedRows = this.getSelectedRows();
            	Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
            	OperateOption option = OperateOption.create();
            	// sendmsg runs on the same selection that was just pushed and saved, so messages
            	// concern those plans.
            	OperationServiceHelper.executeOperate("sendmsg", "srm_evaplan_batch", primaryKeyValues, option);
            }
        }else if("queryreport".equals(operateKey) && Objects.nonNull(operationResult)) {
        	boolean success = operationResult.isSuccess();
        	if(success) {
        		ListSelectedRowCollection selectedRows = this.getSelectedRows();
        		StringBuilder pkStr = new StringBuilder();
        		// Distinct keys are joined in set order; rows for bills 11, 11 and 12 give a
        		// string such as "11,12".
        		Set<Object> pkSet = new HashSet<>(16);
        	    for (ListSelectedRow row : selectedRows) {
        	    	Object primaryKeyValue = row.getPrimaryKeyValue();
        	    	pkSet.add(primaryKeyValue);
        	    }
        	    for(Iterator<Object> iterator = pkSet.iterator();iterator.hasNext();) {
        	    	Object next = iterator.next();
        	    	if(pkStr.length()>0){
        	    		pkStr.append(",");
                    }
                    pkStr.append(next.toString());
        	    }
        	    // evplan.id carries only the first selected row's key, while evplanIdStr carries
        	    // every distinct key.
        	    Object billId = selectedRows.get(0).getPrimaryKeyValue();
        	    ReportShowParameter reportShowParameter = new ReportShowParameter();
        	    reportShowParameter.setHasRight(true);
        	    reportShowParameter.setFormId("srm_evaplanbatchreport");
        	    reportShowParameter.setStatus(OperationStatus.ADDNEW);
        	    reportShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        	    reportShowParameter.setCustomParam("evplan.id", billId);
        	    reportShowParameter.setCustomParam("evplanIdStr", pkStr.toString());
        	    this.getView().showForm(reportShowParameter);
        	}
        }else if("terminate".equals(operateKey) && Objects.nonNull(operationResult)) {
        	boolean success = operationResult.isSuccess();
        	if(success) {
        		// Terminate was already limited to one bill in beforeItemClick, so the selected id
        		// names the plan to close out.
        		long billId = SrmCommonUtil.getBillSelectedId(this.getView(),this.getControl("billlistap"));
        		OpenFormUtil.openBillPage(this.getView(),"srm_evaplanbatch_end",billId,BillOperationStatus.EDIT, ShowType.Modal, null, new CloseCallBack(this,"callbackid"));
        	}
        }
    }
	
	@Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // callbackid marks the end form, so any close of it reloads the list.
        if (closedCallBackEvent.getActionId().equals("callbackid")) {
            this.getView().invokeOperation("refresh");
        }
    }
	
	
}
