/*
 * Copies the approval opinions recorded at one workflow node into the cfmopinion field of the
 * srm_supchange record whose id is the process business key. notify reads the node id from the
 * "lastUserDealNode" process variable and fetches every approval record group for the business
 * key. getMessage keeps only the items whose activity id equals that node id, and dealMesage
 * quotes and truncates the joined text, then saves it. Each step is a protected method, so a
 * subclass can replace one step and keep the rest of the flow.
 */
package kd.scm.srm.formplugin;

import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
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

public class SrmSupplierChangeUpDateWorkFlowData implements IWorkflowPlugin {
    /**
     * 流程走到下一个节点时 更新最后一个节点为当前节点的流程信息。
     * @param execution execution
     */
    @Override
    public void notify(AgentExecution execution) {
        // The variable may be absent; getMessage then matches no item and dealMesage skips the
        // save.
        Object auditopinionNode = this.getVariable(execution);
        String businessKey = execution.getBusinessKey();
        List<IApprovalRecordGroup> allApprovalRecord = WorkflowServiceHelper.getAllApprovalRecord(businessKey);
        StringBuilder message = this.getMessage(allApprovalRecord, auditopinionNode);
        this.dealMesage(message,businessKey);
    }

    /**
     * 获取流程最后一个节点变量
     *
     * @param execution
     */
    protected Object getVariable(AgentExecution execution){
        return execution.getVariable("lastUserDealNode");
    }


    /**
     * 根据最后一个节点的节点id过滤流程审批记录message信息。
     * @param allApprovalRecord
     * @param auditopinionNode
     */
    protected StringBuilder getMessage(List<IApprovalRecordGroup> allApprovalRecord,Object auditopinionNode) {
        StringBuilder message = new StringBuilder(32);
        if(!CollectionUtils.isEmpty(allApprovalRecord)){
            //all review info
            String auditopinionNodeNumBer = "";
            if (Objects.nonNull(auditopinionNode)) {
                auditopinionNodeNumBer =  auditopinionNode.toString();
            }
            for(IApprovalRecordGroup iApprovalRecordGroup : allApprovalRecord){
                List<IApprovalRecordItem> children = iApprovalRecordGroup.getChildren();
                if(!CollectionUtils.isEmpty(children)){
                    //review info by one approval time
                    for(IApprovalRecordItem iApprovalRecordItem :children){
                        String activityId = iApprovalRecordItem.getActivityId();
                        // Matching is exact string equality, and a blank node id matches nothing.
                        // Each match adds its message plus ';'. For example, messages "ok" and
                        // "agree" give "ok;agree;". A null message is appended as the text null.
                        if(!StringUtils.isEmpty(auditopinionNodeNumBer) && auditopinionNodeNumBer.equals(activityId)){
                            message.append(iApprovalRecordItem.getMessage()).append(';');
                        }
                    }
                }
            }
        }
        return message;
    }



    /**
     * deal the message sava mesage and key to db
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
            // Long.valueOf throws NumberFormatException if the business key is not a decimal
            // number.
            QFilter[] qFilters = new QFilter[]{new QFilter("id", "=", Long.valueOf(businessKey))};
            DynamicObject srm_supchange = BusinessDataServiceHelper.loadSingle("srm_supchange", "cfmopinion,id", qFilters);
            // Only cfmopinion and id are loaded. If no record has this id, nothing is written.
            if (Objects.nonNull(srm_supchange)) {
                srm_supchange.set("cfmopinion", subMessage);
                SaveServiceHelper.update(srm_supchange);
            }
        }
    }

}
