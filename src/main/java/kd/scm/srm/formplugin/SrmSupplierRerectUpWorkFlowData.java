/*
 * Writes the non-approve opinions from the last approval record group into the auditopinion field
 * of the srm_supplierreg record given by the business key. notify fetches all approval record
 * groups and picks the final group in the list. It joins the messages of that group's items whose
 * decision type is not "approve", logs the result and hands it to dealMesage. dealMesage quotes
 * the text, caps its length and saves it.
 */
package kd.scm.srm.formplugin;

import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;

public class SrmSupplierRerectUpWorkFlowData implements IWorkflowPlugin {
	
	/**
	 * 流程走到下一个节点时 更新最后一个节点为当前节点的流程信息。
	 * @param execution execution
	 */
	@Override
	public void notify(AgentExecution execution) {
		String businessKey = execution.getBusinessKey();
		List<IApprovalRecordGroup> allApprovalRecord = WorkflowServiceHelper.getAllApprovalRecord(businessKey);
		BizLog.log("SrmSupplierRerectUpWorkFlowData begin deal message");
		 //allApprovalRecord must not be empty
		if(CollectionUtils.isEmpty(allApprovalRecord)) {
			return;
		}
		//getLastApproval Node
		IApprovalRecordGroup iApprovalRecordGroup = allApprovalRecord.get(allApprovalRecord.size()-1);
		if(Objects.nonNull(iApprovalRecordGroup)) {
			List<IApprovalRecordItem> children = iApprovalRecordGroup.getChildren();
			//approval info must not be empty
			if(CollectionUtils.isEmpty(children)) {
				return;
			}
			StringBuilder message = new StringBuilder(32);
			
			for(IApprovalRecordItem iApprovalRecordItem :children){
				// Null items are skipped. Items whose decision type is "approve" are left out,
				// while a null or any other decision type is included, each message followed by
				// ';'.
				if (Objects.nonNull(iApprovalRecordItem) && !"approve".equals(iApprovalRecordItem.getDecisionType())) {
					message.append(iApprovalRecordItem.getMessage()).append(';');
				}
			}
            // When every item approved, nothing is written and any existing auditopinion value
            // stays unchanged.
            if (message.length() > 0) {
            	StringBuilder logMsg = new StringBuilder("SrmSupplierRerectUpWorkFlowData  deal message :");
            	logMsg.append(message);logMsg.append("key");logMsg.append(businessKey);
            	BizLog.log(logMsg.toString());
            	this.dealMesage(message, businessKey);
            }
		}
		
	}
	/**
	 * deal the message save mesage and key to db
	 *
	 * @param messages    messages
	 * @param businessKey businessKey
	 */
	protected void dealMesage(StringBuilder messages, String businessKey) {
		if (!StringUtils.isEmpty(messages.toString()) && !StringUtils.isEmpty(businessKey)) {
			String message = messages.toString();
			String subMessage = "";
			// 首尾加双引号
			if (message.length() >= 253) {
				subMessage = "\"" +  message.substring(0, 253) + "\"";
			} else {
				subMessage = "\"" + message + "\"";
			}
			// The business key must be numeric, or Long.valueOf throws before the record is
			// loaded.
			QFilter[] qFilters = new QFilter[]{new QFilter("id", "=", Long.valueOf(businessKey))};
			DynamicObject srm_supplierreg = BusinessDataServiceHelper.loadSingle("srm_supplierreg", "auditopinion,id", qFilters);
			if (Objects.nonNull(srm_supplierreg)) {
				srm_supplierreg.set("auditopinion", subMessage);
				SaveServiceHelper.update(srm_supplierreg);
			}
		}
	}


}
