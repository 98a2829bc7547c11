/*
 * Stand-in of the host platform: the workflow engine's records, answered from the store. An
 * approval record is a stored "wf_approvalrecord" (businesskey, processinstanceid, activityid,
 * message, decisiontype); the records of one process instance make one group, in the order stored. A bill is in
 * a process while a stored "wf_processinstance" of its businesskey is not "ended".
 */
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;

public class WorkflowServiceHelper {
    public static List<IApprovalRecordGroup> getAllApprovalRecord(String businessKey) {
        Map<String, List<IApprovalRecordItem>> groups = new LinkedHashMap<>();
        for (DynamicObject r : MemoryStore.find("wf_approvalrecord", new QFilter("businesskey", "=", businessKey))) {
            IApprovalRecordItem item = new IApprovalRecordItem() {
                @Override
                public String getActivityId() {
                    return r.getString("activityid");
                }

                @Override
                public String getMessage() {
                    return r.getString("message");
                }

                @Override
                public String getDecisionType() {
                    return r.getString("decisiontype");
                }
            };
            groups.computeIfAbsent(r.getString("processinstanceid"), k -> new ArrayList<>()).add(item);
        }
        List<IApprovalRecordGroup> result = new ArrayList<>();
        for (List<IApprovalRecordItem> items : groups.values()) {
            result.add(() -> items);
        }
        return result;
    }

    /** The id of the bill's last process instance (ended or not), or null when it never entered one. */
    public static String getProcessInstanceIdByBusinessKey(String businessKey) {
        List<DynamicObject> found = MemoryStore.find("wf_processinstance", new QFilter("businesskey", "=", businessKey));
        return found.isEmpty() ? null : String.valueOf(found.get(found.size() - 1).getPkValue());
    }

    public static boolean inProcess(String businessKey) {
        return !MemoryStore.find("wf_processinstance", new QFilter("businesskey", "=", businessKey), new QFilter("ended", "!=", true)).isEmpty();
    }
}
